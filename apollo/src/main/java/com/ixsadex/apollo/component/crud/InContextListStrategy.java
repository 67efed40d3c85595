/*
 * Decides per entity or resource whether it falls within the "context" query parameters, using a
 * lazily built directed link graph. Without any context parameter every resource is accepted. A
 * NULL-typed context additionally admits resources that belong to no app at all.
 */
package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.links.DirectedLinkGraph;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.ws.rs.core.MultivaluedMap;

/**
 * A {@link ListFunction.PostList} used to filter the list of objects based on the 'context' query param.
 *
 */
public class InContextListStrategy<E extends Entity> implements ListFunction.PostList<E> {

    private final Supplier<MultivaluedMap<String, String>> queryParamSupplier;

    private final LinkManager linkManager;

    /**
     * Cached after the first context-bearing call, so one instance reuses the same graph snapshot.
     */
    private DirectedLinkGraph graph;

    public InContextListStrategy(Supplier<MultivaluedMap<String, String>> queryParamSupplier, LinkManager linkManager) {
        this.queryParamSupplier = queryParamSupplier;
        this.linkManager = linkManager;
    }

    @Override
    public boolean test(E entity) {
        FusionResource resource = FusionResource.of(entity);
        return test(resource);
    }

    public boolean test(FusionResource resource) {
        // The query map is read on every test, so the decision follows whatever the supplier
        // returns at call time.
        List<String> contexts = queryParamSupplier.get().getOrDefault("context", Collections.emptyList());
        if (contexts.size() == 0) {
            return true;
        }

        if (graph == null) {
            graph = linkManager.newLinkStreamBuilder().setBypassCache(false).buildDirectedGraph();
        }
        Set<FusionResource> contextResources = contexts.stream().map(FusionResource::fromString).collect(Collectors.toSet());

        // A NULL-typed context also admits resources that belong to no app
        Set<FusionResource> filteredContextResources = contextResources.stream().filter(res -> res.getType() != FusionResourceType.NULL).collect(Collectors.toSet());
        // Worked case: contexts {appA, a NULL-typed one} filter to {appA}, 1 < 2, so this branch
        // runs. A resource linked to no app returns true. One linked to some app falls through to
        // the check against {appA}.
        if (filteredContextResources.size() < contextResources.size()) {
            // Collects every APP-typed resource in the graph to test whether the resource belongs
            // to any app at all.
            Set<FusionResource> allApps = graph.getAllResources().filter(res -> FusionResourceType.APP == res.getType()).collect(Collectors.toSet());

            boolean belongsToContext = graph.belongsToContext(resource, allApps);
            if (!belongsToContext)
                return true;
        }

        return graph.belongsToContext(resource, filteredContextResources);
    }
}
