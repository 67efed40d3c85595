/*
 * Answers reachability questions over a directed graph of resources whose edges carry links. It
 * gives the outgoing and incoming links of a node, everything reachable from a node, and which
 * context nodes (by default APP resources) have a directed path to given resources. Each query
 * first drops inputs that are not vertices and returns an empty result for them, then runs a
 * JGraphT breadth-first walk or all-paths search over the wrapped graph. The graph is kept by
 * reference, so later changes to it show up in later results.
 */
package com.ixsadex.apollo.links;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jgrapht.DirectedGraph;
import org.jgrapht.GraphPath;
import org.jgrapht.alg.shortestpath.AllDirectedPaths;
import org.jgrapht.graph.DirectedSubgraph;
import org.jgrapht.traverse.BreadthFirstIterator;
import org.jgrapht.traverse.GraphIterator;

/**
 * A Directed Link Graph
 */
public class DefaultDirectedLinkGraph implements DirectedLinkGraph {
    private final DirectedGraph<FusionResource, LinkEdge> graph;

    public DefaultDirectedLinkGraph(DirectedGraph<FusionResource, LinkEdge> graph) {
        this.graph = graph;
    }

    @Override
    public Stream<Link> getLinksOf(FusionResource start, boolean transitive) {
        // An unknown start gives an empty stream here, because JGraphT's edge lookups below throw
        // for a vertex that is not in the graph.
        if (!graph.containsVertex(start)) {
            return Stream.empty();
        }
        if (transitive) {
            // For transitive links, collect all vertices reachable from the start
            // and return every edge of the subgraph induced by those vertices.
            GraphIterator<FusionResource, LinkEdge> iterator = new BreadthFirstIterator<>(graph, start);
            // The breadth-first walk follows edge direction, so the set holds start plus
            // everything reachable from it. The induced subgraph keeps every edge whose two ends
            // are both in the set, including edges that point back to start. Example: edges A->B,
            // B->C, C->A, D->A explored from A give {A,B,C} and links A->B, B->C, C->A, but not
            // D->A.
            Set<FusionResource> vertexList = Sets.newHashSet(iterator);
            DirectedSubgraph<FusionResource, LinkEdge> subgraph = new DirectedSubgraph<>(graph, vertexList);
            return subgraph.edgeSet().stream().map(LinkEdge::asLink);
        } else {
            return graph.outgoingEdgesOf(start).stream().map(LinkEdge::asLink);
        }
    }

    @Override
    public Stream<Link> getIncomingLinksOf(FusionResource start) {
        if (!graph.containsVertex(start)) {
            return Stream.empty();
        }
        return graph.incomingEdgesOf(start).stream().map(LinkEdge::asLink);
    }

    @Override
    public Stream<FusionResource> getAllResources() {
        return graph.vertexSet().stream();
    }

    @Override
    public boolean belongsToContext(FusionResource resource, Set<FusionResource> contexts) {
        if (!graph.vertexSet().contains(resource)) {
            return false;
        }
        // Contexts that are not in the graph are discarded, and if none remain no path can exist.
        Set<FusionResource> inGraphContexts = Sets.intersection(contexts, graph.vertexSet());
        if (inGraphContexts.isEmpty()) {
            return false;
        }
        // Enumerates simple paths of any length from any context to the resource. Only whether the
        // list is empty decides the answer, not how many paths there are.
        AllDirectedPaths allDirectedPaths = new AllDirectedPaths<>(graph);
        List<GraphPath<FusionResource, LinkEdge>> graphPaths = allDirectedPaths.getAllPaths(inGraphContexts, Collections.singleton(resource), true, null);
        return !graphPaths.isEmpty();
    }

    @Override
    public Set<FusionResource> filterByContext(Set<FusionResource> resources, Set<FusionResource> contexts) {
        Set<FusionResource> inGraphResources = Sets.intersection(resources, graph.vertexSet());
        if (inGraphResources.isEmpty()) {
            return Collections.emptySet();
        }
        Set<FusionResource> inGraphContexts = Sets.intersection(contexts, graph.vertexSet());
        if (inGraphContexts.isEmpty()) {
            return Collections.emptySet();
        }
        AllDirectedPaths<FusionResource, LinkEdge> allDirectedPaths = new AllDirectedPaths<>(graph);
        // Each path ends at a reachable resource, so collecting end vertices into a set removes
        // duplicates from multiple paths, and resources with no path are left out. Example:
        // contexts {X}, resources {S,T} and the single edge X->S give {S}.
        return allDirectedPaths.getAllPaths(inGraphContexts, inGraphResources, true, null)
                .stream()
                .map(GraphPath::getEndVertex)
                .collect(Collectors.toSet());
    }

    @Override
    public Map<FusionResource, Set<FusionResource>> findContexts(Set<FusionResource> contexts, Set<FusionResource> resources) {
        Set<FusionResource> inGraphResources = Sets.intersection(resources, graph.vertexSet());
        if (inGraphResources.isEmpty()) {
            return Collections.emptyMap();
        }

        Set<FusionResource> inGraphContexts;
        if (contexts.isEmpty()) {
            // With no contexts given, every APP resource in the graph serves as a candidate
            // context.
            inGraphContexts = graph.vertexSet().stream().filter(fusionResource -> FusionResourceType.APP == fusionResource.getType()).collect(Collectors.toSet());
        } else {
            inGraphContexts = Sets.intersection(contexts, graph.vertexSet());
        }
        if (inGraphContexts.isEmpty()) {
            return Collections.emptyMap();
        }
        AllDirectedPaths<FusionResource, LinkEdge> allDirectedPaths = new AllDirectedPaths<>(graph);
        // Groups paths by end vertex and collects their distinct start vertices. A resource
        // reached from no context gets no key rather than an empty set. Example: edges X->S, Y->M,
        // M->S give {S: {X, Y}}.
        return allDirectedPaths.getAllPaths(inGraphContexts, inGraphResources, true, null)
                .stream()
                .collect(Collectors.groupingBy(path -> path.getEndVertex(),
                        Collectors.mapping(path -> path.getStartVertex(), Collectors.toSet())));
    }

}
