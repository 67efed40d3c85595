package com.ixsadex.apollo.links;

import com.ixsadex.apollo.names.FusionResource;

import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public interface DirectedLinkGraph {

    Stream<Link> getLinksOf(FusionResource start, boolean transitive);

    Stream<Link> getIncomingLinksOf(FusionResource start);

    Stream<FusionResource> getAllResources();

    /**
     * Checks whether the fusion resource belongs to at least one of the contexts.
     *
     * @param resource the fusion resource to check
     * @param contexts container fusion resources
     * @return whether a path leads from one of the contexts to the resource
     */
    boolean belongsToContext(FusionResource resource, Set<FusionResource> contexts);

    /**
     * Filters out from the provided set of resources, those who does not belongs to
     * at least one of contexts.
     *
     * @param resources fusion resources to filter
     * @param contexts  container fusion resource
     * @return the resources that belong to at least one of the contexts
     */
    Set<FusionResource> filterByContext(Set<FusionResource> resources, Set<FusionResource> contexts);

    /**
     * Finds the contexts each of the given resources belongs to.
     *
     * @param contexts  the contexts to consider, usually apps; if empty, all apps in the graph are considered
     * @param resources the resources to find contexts for
     * @return a map from each resource to the contexts it belongs to
     */
    Map<FusionResource, Set<FusionResource>> findContexts(Set<FusionResource> contexts, Set<FusionResource> resources);
}
