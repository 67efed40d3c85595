/*
 * Answers link queries over an undirected graph of resources whose edges carry links. It gives
 * links between two resources, up to twenty shortest paths between them, links around one
 * resource, and filtered or restricted graphs. Stored links keep their own direction, so the pair
 * and neighbourhood queries pass each link through normalizeTo, making the queried resource the
 * subject wherever it is one end. Filtering builds a new SimpleGraph from getAllLinks, while
 * subGraph wraps the existing graph.
 */
package com.ixsadex.apollo.links;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.names.FusionResource;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jgrapht.GraphPath;
import org.jgrapht.UndirectedGraph;
import org.jgrapht.alg.shortestpath.KShortestPaths;
import org.jgrapht.graph.SimpleGraph;
import org.jgrapht.graph.UndirectedSubgraph;
import org.jgrapht.traverse.BreadthFirstIterator;
import org.jgrapht.traverse.GraphIterator;

public class DefaultLinkGraph implements LinkGraph {

    private final UndirectedGraph<FusionResource, LinkEdge> graph;

    public DefaultLinkGraph(UndirectedGraph<FusionResource, LinkEdge> graph) {
        this.graph = graph;
    }

    @Override
    public Stream<Link> getLinksBetween(FusionResource source, FusionResource target, boolean transitive) {
        if (!graph.containsVertex(source) || !graph.containsVertex(target)) {
            return Stream.empty();
        }
        if (transitive) {
            // For transitive links, we do a simple shortest path search starting from the source
            // to the target and return all the links as part of that path
            KShortestPaths<FusionResource, LinkEdge> shortestPathAlg = new KShortestPaths<>(graph, 1) ;
            // With k set to 1, at most one path comes back, the one with the fewest edges. An
            // empty list means the two resources are not connected.
            List<GraphPath<FusionResource, LinkEdge>> paths = shortestPathAlg.getPaths(source, target);
            if (paths.size() > 0) {
                // Only links that touch source are flipped; links further along the path keep
                // their stored direction. Example: for path A-B-C with stored links B->A and B->C,
                // querying from A yields A->B then B->C.
                return paths.get(0).getEdgeList().stream().map(LinkEdge::asLink).map(normalizeTo(source));
            } else {
                return Stream.empty();
            }
        } else {
            // getAllEdges returns every edge joining the two vertices, whichever way round each
            // one was added.
            return graph.getAllEdges(source, target)
                    .stream()
                    .map(LinkEdge::asLink)
                    .map(normalizeTo(source));
        }
    }

    @Override
    public Collection<Stream<Link>> getAllPathsBetween(FusionResource source, FusionResource target) {
        if (!graph.containsVertex(source) || !graph.containsVertex(target)) {
            return Collections.emptyList();
        }
        // Returns up to 20 paths, shortest first. Each path becomes its own stream of links,
        // oriented exactly as in the single-path case.
        KShortestPaths<FusionResource, LinkEdge> shortestPathAlg = new KShortestPaths<>(graph, 20) ;
        List<GraphPath<FusionResource, LinkEdge>> paths = shortestPathAlg.getPaths(source, target);
        return paths.stream()
                .map(path -> path.getEdgeList().stream().map(LinkEdge::asLink).map(normalizeTo(source)))
                .collect(Collectors.toList());
    }

    @Override
    public Stream<Link> getLinksOf(FusionResource start, boolean transitive) {
        if (!graph.containsVertex(start)) {
            return Stream.empty();
        }
        if (transitive) {
            // For transitive links, collect all vertices reachable from the start
            // and return every edge of the subgraph induced by those vertices.
            GraphIterator<FusionResource, LinkEdge> iterator = new BreadthFirstIterator<>(graph, start);
            // In an undirected graph the breadth-first walk covers start's whole connected
            // component, so the stream holds every link in that component.
            Set<FusionResource> vertexList = Sets.newHashSet(iterator);
            UndirectedSubgraph<FusionResource, LinkEdge> subgraph = new UndirectedSubgraph<>(graph, vertexList);
            return subgraph.edgeSet().stream().map(LinkEdge::asLink).map(normalizeTo(start));
        } else {
            // The non-transitive case returns only links with start as one end, each turned so
            // that start is the subject.
            return graph.edgesOf(start).stream().map(LinkEdge::asLink).map(normalizeTo(start));
        }
    }

    @Override
    public LinkGraph filteredGraph(FusionResource... excludeResources) {
        // A SimpleGraph allows at most one edge per pair of resources. addEdge returns false for
        // any later link joining the same two resources, so the link kept is the first one met in
        // getAllLinks order.
        UndirectedGraph<FusionResource, LinkEdge> newGraph = new SimpleGraph<>(LinkEdge.class);
        Set<FusionResource> excludedResourceSet = Sets.newHashSet(excludeResources);
        getAllLinks().forEach(link -> {
            // A link is dropped when either end is excluded. Vertices come only from surviving
            // links, so a resource whose every link touches an excluded one disappears too.
            if (!excludedResourceSet.contains(link.getSubject()) && !excludedResourceSet.contains(link.getObject())) {
                newGraph.addVertex(link.getSubject());
                newGraph.addVertex(link.getObject());
                newGraph.addEdge(link.getSubject(), link.getObject(), new LinkEdge(link));
            }
        });
        return new DefaultLinkGraph(newGraph);
    }

    @Override
    public LinkGraph subGraph(Set<FusionResource> includeResources) {
        // A view limited to includeResources and the edges among them; nothing is copied.
        return new DefaultLinkGraph(new UndirectedSubgraph<>(graph, includeResources));
    }

    @Override
    public LinkGraph filteredGraph(LinkType... excludeTypes) {
        UndirectedGraph<FusionResource, LinkEdge> newGraph = new SimpleGraph<>(LinkEdge.class);
        Set<LinkType> excludedTypeSet = Sets.newHashSet(excludeTypes);
        getAllLinks().forEach(link -> {
            // Same copy as the resource filter, but keyed on link type; resources left with no
            // surviving link disappear.
            if (!excludedTypeSet.contains(link.getLinkType())) {
                newGraph.addVertex(link.getSubject());
                newGraph.addVertex(link.getObject());
                newGraph.addEdge(link.getSubject(), link.getObject(), new LinkEdge(link));
            }
        });
        return new DefaultLinkGraph(newGraph);
    }

    @Override
    public Stream<Link> getAllLinks() {
        return graph.edgeSet().stream().map(LinkEdge::asLink);
    }

    /**
     * Orients links so that the given resource is their subject.
     */
    static Function<Link, Link> normalizeTo(FusionResource resource) {
        // Reverses only links whose object is the resource; links with the resource as subject, or
        // not touching it at all, pass through unchanged. Example: normalizeTo(A) maps B->A to
        // A->B.
        return link -> {
            if (link.getObject().equals(resource)) {
                return link.reverse();
            } else {
                return link;
            }
        };
    }

}
