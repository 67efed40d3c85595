/*
 * Turns the current request's query string into a BlobFilterParams for injection. The keys
 * subtype, resourceType and hidden become typed fields. Every other key except context, recurse
 * and showdirs is stored as a generic filter entry. The instance holds no state between calls, and
 * dispose does nothing.
 */
package com.ixsadex.apollo.common.blobs;

import javax.inject.Inject;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.glassfish.hk2.api.Factory;

public class BlobFiltersProvider implements Factory<BlobFilterParams> {

  private final UriInfo uriInfo;

  @Inject
  BlobFiltersProvider(UriInfo uriInfo) {
    this.uriInfo = uriInfo;
  }

  @Override
  public BlobFilterParams provide() {
    final BlobFilterParams blobFilters = new BlobFilterParams();
    // Removals below act on this copy, so the map returned by uriInfo is never changed.
    final MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();
    queryParams.putAll(uriInfo.getQueryParameters());

    // Blob type and hidden filters are added to typed fields
    if (queryParams.containsKey("subtype")) {
      blobFilters.setBlobType(queryParams.getFirst("subtype"));
      queryParams.remove("subtype");
    }
    // This runs after the subtype check, so when both keys are present resourceType wins:
    // ?subtype=a&resourceType=b gives blob type b.
    if (queryParams.containsKey("resourceType")) {
      blobFilters.setBlobType(queryParams.getFirst("resourceType"));
      queryParams.remove("resourceType");
    }
    if (queryParams.containsKey("hidden")) {
      final String hiddenString = queryParams.getFirst("hidden");
      // Boolean.valueOf yields true only for "true" in any letter case, so "1" or "yes" turns
      // hidden blobs off.
      blobFilters.setShowingHiddenBlobs(Boolean.valueOf(hiddenString));
      queryParams.remove("hidden");
    }
    // Only the first value of each remaining key is kept, so ?tag=x&tag=y stores tag=x.
    queryParams.entrySet().stream()
        .filter(entry -> !entry.getKey().equals("context"))
        .filter(entry -> !entry.getKey().equals("recurse"))
        .filter(entry -> !entry.getKey().equals("showdirs"))
        .forEach(entry -> blobFilters.put(entry.getKey(), entry.getValue().get(0)));
    return blobFilters;
  }

  @Override
  public void dispose(BlobFilterParams instance) {

  }
}
