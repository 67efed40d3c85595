/*
 * Query contract over an undirected link graph. It covers links between two resources or around
 * one, with transitive variants that follow paths, all paths between two resources, and derived
 * graphs that drop resources or link types or keep only chosen resources.
 */
package com.ixsadex.apollo.links;

import com.ixsadex.apollo.names.FusionResource;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Stream;

public interface LinkGraph {

    Stream<Link> getLinksBetween(FusionResource source, FusionResource target, boolean transitive);

    Collection<Stream<Link>> getAllPathsBetween(FusionResource source, FusionResource target);

    Stream<Link> getLinksOf(FusionResource start, boolean transitive);

    LinkGraph filteredGraph(LinkType... excludeTypes);

    LinkGraph subGraph(Set<FusionResource> includeResources);

    LinkGraph filteredGraph(FusionResource... excludeResources);

    Stream<Link> getAllLinks();

}
