/*
 * Narrows list and count results to resources linked to the contexts named in the "context" query
 * parameters. The set overload does the graph work and returns ids. The list overload reuses it
 * and then keeps entities whose ids survived.
 */
package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.links.DirectedLinkGraph;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.FusionResource;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.ws.rs.core.MultivaluedMap;

/**
 * A {@link ListFunction.ListFilter} that filters entities based on the context resource
 *
 */
public class InContextListFilterStrategy<E extends Entity> implements ListFunction.ListFilter<E> {

    private final Supplier<MultivaluedMap<String, String>> queryParamSupplier;

    private final LinkManager linkManager;

    /**
     * Built lazily on first use with a context and then kept for this instance's lifetime, so
     * later link changes are not seen by it.
     */
    private DirectedLinkGraph graph;

    public InContextListFilterStrategy(Supplier<MultivaluedMap<String, String>> queryParamSupplier, LinkManager linkManager) {
        this.queryParamSupplier = queryParamSupplier;
        this.linkManager = linkManager;
    }

    @Override
    public Set<String> filterList(Set<FusionResource> resources) {
        // A missing parameter yields the empty list, and then every id passes through unfiltered.
        List<String> contexts = queryParamSupplier.get().getOrDefault("context", Collections.emptyList());
        if (contexts.size() == 0) {
            // No context filtering
            return resources.stream().map(FusionResource::getId).collect(Collectors.toSet());
        }

        Set<FusionResource> resourcesSet = resources.stream().collect(Collectors.toSet());

        if (graph == null) {
            graph = linkManager.newLinkStreamBuilder().setBypassCache(false).buildDirectedGraph();
        }
        // Duplicate context strings collapse into one resource.
        Set<FusionResource> contextResources = contexts.stream().map(FusionResource::fromString).collect(Collectors.toSet());

        return graph.filterByContext(resourcesSet, contextResources).stream().map(FusionResource::getId).collect(Collectors.toSet());
    }

    @Override
    public List<E> filterList(List<E> list) {
        // Filtering keeps the original list order and matches only by id, e.g. entities with ids
        // a, b, c where the graph keeps {a, c} gives [a, c].
        Set<String> result = filterList(list.stream().map(FusionResource::of).collect(Collectors.toSet()));
        return list.stream().filter(e -> result.contains(e.getId())).collect(Collectors.toList());
    }
}
