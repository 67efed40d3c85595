/*
 * After an update, adds an InContextOf link from the saved entity to the resource named by the
 * request's context query parameter, and hands back the entity it received so later strategies see
 * it unchanged.
 */
package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.store.ItemReadStore;

import java.util.function.Supplier;

import javax.ws.rs.core.UriInfo;

public class ContextLinkUpdateStrategy<E extends Entity> implements UpdateFunction.PostUpdate<E> {
  private final Supplier<UriInfo> uriInfo;
  private final LinkManager linkManager;

  public ContextLinkUpdateStrategy(Supplier<UriInfo> uriInfo, LinkManager linkManager) {
    this.uriInfo = uriInfo;
    this.linkManager = linkManager;
  }

  @Override
  public ItemReadStore.ItemAndVersion<E> apply(ItemReadStore.ItemAndVersion<E> entityAndVersion) {
    return entityAndVersion.map((entity, version) -> {
      // Without a context parameter no link is made; with one, only its first value is parsed,
      // e.g. ?context=X&context=Y links to X alone, and the query parameters are re-read from the
      // supplier for each entity.
      if (uriInfo.get().getQueryParameters().containsKey("context")) {
        FusionResource contextResource = FusionResource.fromString(uriInfo.get().getQueryParameters().getFirst("context"));
        FusionResource resource = FusionResource.of(entity);

        linkManager.addLink(Link.create(resource, contextResource, LinkType.InContextOf));
      }
      return entity;
    });
  }
}
