/*
 * HK2 factory that turns the relatedObjectIds query param of the injected UriInfo into an
 * ObjectTypesWithIds set. convertToQueryParams does the reverse: it writes such a set back into
 * that query param for a call to another service.
 */
package com.ixsadex.apollo.rest.providers;

import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.rest.ObjectTypesWithIds;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.glassfish.hk2.api.Factory;

/**
 * Reads the comma separated "type:id" values of the "relatedObjectIds" query param
 */
public class ObjectTypesWithIdsProvider implements Factory<ObjectTypesWithIds> {
  public static final String RELATED_OBJECT_IDS = "relatedObjectIds";

  private final UriInfo uriInfo;

  @Inject
  ObjectTypesWithIdsProvider(UriInfo uriInfo) {
    this.uriInfo = uriInfo;
  }

  @Override
  public ObjectTypesWithIds provide() {
    ObjectTypesWithIds objects = new ObjectTypesWithIds();
    // Every occurrence of the param is read. Example: "?relatedObjectIds=a:1,
    // b:2&relatedObjectIds=,c:3" yields a:1, b:2 and c:3, since blank pieces between commas are
    // dropped.
    List<String> values = uriInfo.getQueryParameters().get(RELATED_OBJECT_IDS);
    // Without the param the result is an empty set, not null.
    if (values != null) {
      values.stream()
          .flatMap(value -> Stream.of(value.split(",")))
          .map(String::trim)
          .filter(value -> !value.isEmpty())
          .map(FusionResource::fromString)
          .forEach(objects::add);
    }
    return objects;
  }

  @Override
  public void dispose(ObjectTypesWithIds instance) {
  }

  public static MultivaluedMap<String, String> convertToQueryParams(ObjectTypesWithIds objects) {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    if (!objects.isEmpty()) {
      // Writes one comma-joined value built from each resource's simple name; an empty set adds no
      // param at all.
      params.putSingle(RELATED_OBJECT_IDS,
          objects.stream().map(FusionResource::getSimpleName).collect(Collectors.joining(",")));
    }
    return params;
  }
}
