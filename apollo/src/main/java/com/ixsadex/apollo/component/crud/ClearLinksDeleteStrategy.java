/*
 * After a resource is deleted, removes its links through the LinkManager unless the request asks
 * to ignore them, and returns true whatever the link outcome.
 */
package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.FusionResource;

import java.util.function.Supplier;

import javax.ws.rs.core.UriInfo;

public class ClearLinksDeleteStrategy implements DeleteFunction.PostDelete {

  public static final String IGNORE_LINKS = "ignoreLinks";
  private final LinkManager linkManager;
  private final Supplier<UriInfo> uriInfo;

  public ClearLinksDeleteStrategy(LinkManager linkManager, Supplier<UriInfo> uriInfo) {
    this.linkManager = linkManager;
    this.uriInfo = uriInfo;
  }

  @Override public boolean apply(FusionResource deletedResource, int version) throws ComponentError {
    // Only the first ignoreLinks value counts and case is ignored, so ignoreLinks=TRUE skips
    // unlinking while a missing or any other value unlinks.
    if (!"true".equalsIgnoreCase(uriInfo.get().getQueryParameters().getFirst(IGNORE_LINKS))) {
      linkManager.unlink(deletedResource);
    }
    return true;
  }
}
