/*
 * Runs after an entity update and replaces the links that this strategy recorded for the entity
 * with those a schema-based extractor finds in its new version. Existing links involving the
 * entity are filtered to those tagged with this class's name as originator; those are deleted,
 * then every newly extracted link is added. Links from other originators are left untouched.
 */
package com.ixsadex.apollo.component;

import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.component.crud.UpdateFunction;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkExtractor;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.SchemaLinkExtractor;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.store.ItemReadStore;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class LinkExtractingUpdateStrategy<T extends Entity> implements UpdateFunction.PostUpdate<T> {
  private final LinkManager linkManager;

  public static final String LINK_ORIGIN = LinkExtractingUpdateStrategy.class.getName();

  public LinkExtractingUpdateStrategy(LinkManager linkManager) {
    this.linkManager = linkManager;
  }

  @Override
  public ItemReadStore.ItemAndVersion<T> apply(ItemReadStore.ItemAndVersion<T> entityAndVersion) {
    return entityAndVersion.map((entity, version) -> {
      FusionResource thisResource = FusionResource.of(entity, entity.getId());
      LinkExtractor linkExtractor = new SchemaLinkExtractor(LINK_ORIGIN);
      List<Link> newLinks = linkExtractor.extract(entity, entity.getId());

      // Filtering on the originator keeps links that other sources attached to the same resource.
      Set<Link> toRemove = linkManager.getLinksInvolving(thisResource)
          .filter(link -> link.getOriginator().equals(LINK_ORIGIN)).collect(Collectors.toSet());

      // Deleting before adding matters: a link present in both the old and new sets would be
      // removed again if the order were reversed.
      toRemove.forEach(linkManager::deleteLink);
      newLinks.forEach(linkManager::addLink);

      return entity;
    });
  }
}
