/*
 * Builds a stream of Link objects by loading the links a LinkManager returns into a JGraphT
 * multigraph and then querying that graph. The setters record the query (subject, object,
 * transitivity, direction, shared-group handling, cache bypass) and return the builder for
 * chaining, and build reads that state once. Undirected queries load every link. Directed queries
 * first drop some RelatesTo links and reverse links of certain types, then add the rest as
 * directed edges.
 */
package com.ixsadex.apollo.links;

import com.google.common.collect.ImmutableSet;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;

import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.jgrapht.DirectedGraph;
import org.jgrapht.UndirectedGraph;
import org.jgrapht.graph.DirectedMultigraph;
import org.jgrapht.graph.Multigraph;

public class LinkStreamBuilder {

   /**
    * Null or "*" means wildcard for both subject and object. Both start as wildcards, so calling
    * build with no setters returns every undirected link.
    */
   private String subjectValue = null;
   private String objectValue = null;
   private boolean returnTransitive = false;
   /**
    * Left false unless set, which makes build take the undirected path; skipSharedGroup likewise
    * starts false.
    */
   private boolean directionalLinks;
   private boolean skipSharedGroup;
   /**
    * Passed to LinkManager.getLinks each time a graph is built.
    */
   private boolean bypassCache = false;

   private final LinkManager linkManager;

   public LinkStreamBuilder(LinkManager linkManager) {
      this.linkManager = linkManager;
   }

   /**
    * Used to build a fully qualified {@link FusionResource#id} string (e.g. "pipeline/test")
    */
   public LinkStreamBuilder setSubjectValue(String subjectValue) {
      this.subjectValue = subjectValue;
      return this;
   }

   /**
    * Used to build a fully qualified {@link FusionResource#id} string (e.g. "index_pipelines/default")
    */
   public LinkStreamBuilder setSubjectValue(FusionResource subjectResource) {
      // Stores the resource's simple name, which build later turns back into a resource with
      // FusionResource.fromString.
      return setSubjectValue(subjectResource.getSimpleName());
   }

   public LinkStreamBuilder setObjectValue(String objectValue) {
      this.objectValue = objectValue;
      return this;
   }

   public LinkStreamBuilder setObjectValue(FusionResource objectResource) {
      return setObjectValue(objectResource.getSimpleName());
   }

   public LinkStreamBuilder setReturnTransitive(boolean returnTransitive) {
      this.returnTransitive = returnTransitive;
      return this;
   }

   public LinkStreamBuilder setDirectionalLinks(boolean directionalLinks) {
      this.directionalLinks = directionalLinks;
      return this;
   }

   public LinkStreamBuilder setSkipSharedGroup(boolean skipSharedGroup) {
      this.skipSharedGroup = skipSharedGroup;
      return this;
   }

   public LinkStreamBuilder setBypassCache(boolean bypassCache) {
      this.bypassCache = bypassCache;
      return this;
   }

   public Stream<Link> build() {
      if(directionalLinks) {
         DirectedLinkGraph linkGraph = buildDirectedGraph();
         // The directed graph only answers queries from one concrete subject: a wildcard subject
         // or a concrete object throws UnsupportedOperationException, and this check runs after
         // the graph has already been built.
         if (isNullOrWildCard(subjectValue) || !isNullOrWildCard(objectValue)) {
            throw new UnsupportedOperationException();
         }

         FusionResource subjectFusionResource = FusionResource.fromString(subjectValue);
         return linkGraph.getLinksOf(subjectFusionResource, returnTransitive);
      } else {
         Stream<Link> linkStream;
         LinkGraph linkGraph = buildGraph();

         // There are four cases, chosen by which side is a wildcard. For example, subject "*" with
         // object "pipeline/test" takes the third branch and returns the links of the object,
         // through the same getLinksOf call a subject-only query uses.
         if (isNullOrWildCard(subjectValue) && isNullOrWildCard(objectValue)) {
            linkStream = linkGraph.getAllLinks();
         } else if (!isNullOrWildCard(subjectValue) && isNullOrWildCard(objectValue)) {
            FusionResource subjectFusionResource = FusionResource.fromString(subjectValue);
            linkStream = linkGraph.getLinksOf(subjectFusionResource, returnTransitive);
         } else if (isNullOrWildCard(subjectValue) && !isNullOrWildCard(objectValue)) {
            FusionResource objectFusionResource = FusionResource.fromString(objectValue);
            linkStream = linkGraph.getLinksOf(objectFusionResource, returnTransitive);
         } else {
            FusionResource subjectFusionResource = FusionResource.fromString(subjectValue);
            FusionResource objectFusionResource = FusionResource.fromString(objectValue);
            linkStream = linkGraph.getLinksBetween(subjectFusionResource, objectFusionResource, returnTransitive);
         }
         return linkStream;
      }
   }

   /***
    * Build a {@link LinkGraph} object containing the links in the {@link LinkManager}
    */
   public LinkGraph buildGraph() {
      // A multigraph keeps one edge per Link even when several links join the same pair. addVertex
      // leaves an existing vertex in place, so a resource named by many links appears once.
      UndirectedGraph<FusionResource, LinkEdge> graph = new Multigraph<>(LinkEdge.class);

      linkManager.getLinks(bypassCache)
         .forEach(
            link -> {
               graph.addVertex(link.getSubject());
               graph.addVertex(link.getObject());
               graph.addEdge(link.getSubject(), link.getObject(), new LinkEdge(link));
            });
      return new DefaultLinkGraph(graph);
   }

   public static boolean isNullOrWildCard(String value) {
      return null == value || "*".contentEquals(value);
   }

   /**
    * Matches the third branch of build, where only the object is given and the lookup starts from
    * it.
    */
   public static boolean willReverse(String subjectValue, String objectValue) {
      return isNullOrWildCard(subjectValue) && !isNullOrWildCard(objectValue);
   }

   // Keeps non-RelatesTo links, non-shared group links and profile/collection associations
   private final static Predicate<Link> filterUnidirectionalLinksWithSkipSharedGroup = link ->
      link.getLinkType() != LinkType.RelatesTo
         || linkIsGroup(link, false)
         || (linkMatchesResourceTypes(link, FusionResourceType.INDEX_PROFILE, FusionResourceType.COLLECTION))
         || (linkMatchesResourceTypes(link, FusionResourceType.QUERY_PROFILE, FusionResourceType.COLLECTION)) ;

   // Checks both directions between the two types
   static boolean linkMatchesResourceTypes(Link link, FusionResourceType subjectType, FusionResourceType objectType) {
      // For example, a link from COLLECTION to QUERY_PROFILE matches a call with (QUERY_PROFILE,
      // COLLECTION).
      return (link.getSubject().getType() == subjectType && link.getObject().getType() == objectType) ||
         link.getSubject().getType() == objectType && link.getObject().getType() == subjectType;
   }

   // True when exactly one side of the link is a group; the shared group only counts if includeSharedGroup is set
   static boolean linkIsGroup(Link link, boolean includeSharedGroup) {
      // Example: a subject of QUERY_PIPELINE with a GROUP object whose id is "_shared" gives false
      // when includeSharedGroup is false and true when it is set. A GROUP-to-GROUP link is always
      // false.
      return  (link.getObject().getType() == FusionResourceType.GROUP &&
         link.getSubject().getType() != FusionResourceType.GROUP &&
         (!"_shared".equals(link.getObject().getId()) || includeSharedGroup)) ||
         (link.getObject().getType() != FusionResourceType.GROUP &&
            link.getSubject().getType() == FusionResourceType.GROUP &&
            (!"_shared".equals(link.getSubject().getId()) || includeSharedGroup));
   }
   /**
    * Same as the predicate above, except that links to the "_shared" group also pass. In both
    * predicates every link whose type is not RelatesTo passes.
    */
   private final static Predicate<Link> filterUnidirectionalLinks = link ->
        link.getLinkType() != LinkType.RelatesTo
           || linkIsGroup(link, true)
           || (linkMatchesResourceTypes(link, FusionResourceType.INDEX_PROFILE, FusionResourceType.COLLECTION))
           || (linkMatchesResourceTypes(link, FusionResourceType.QUERY_PROFILE, FusionResourceType.COLLECTION)) ;

   /**
    * Links of these types are replaced by link.reverse() before being added to the directed graph.
    */
   private static final Set<LinkType> wrongDirection = ImmutableSet.of(
      LinkType.InContextOf,
      LinkType.IsPartOf,
      LinkType.Supports
   );

   /**
    * Used by build when directionalLinks is set; skipSharedGroup picks which of the two predicates
    * filters RelatesTo links first.
    */
   public DirectedLinkGraph buildDirectedGraph() {
      DirectedGraph<FusionResource, LinkEdge> graph =
         new DirectedMultigraph<>(LinkEdge.class);

      // Filtering runs on the links as stored, and the mapping runs afterwards. A link is reversed
      // when its type is in wrongDirection, or when it is RelatesTo and its subject is a group,
      // index or query profile, index or query pipeline, or datasource. For example, RelatesTo
      // from GROUP to COLLECTION passes the filter and is reversed, while RelatesTo from
      // COLLECTION to GROUP is kept as is.
      linkManager.getLinks(bypassCache)
         .filter(skipSharedGroup ? filterUnidirectionalLinksWithSkipSharedGroup : filterUnidirectionalLinks)
         .map(link -> !wrongDirection.contains(link.getLinkType()) &&
            !(link.getLinkType() == LinkType.RelatesTo && link.getSubject().getType() == FusionResourceType.GROUP) &&
            !(link.getLinkType() == LinkType.RelatesTo && link.getSubject().getType() == FusionResourceType.INDEX_PROFILE) &&
            !(link.getLinkType() == LinkType.RelatesTo && link.getSubject().getType() == FusionResourceType.INDEX_PIPELINE) &&
            !(link.getLinkType() == LinkType.RelatesTo && link.getSubject().getType() == FusionResourceType.QUERY_PROFILE) &&
            !(link.getLinkType() == LinkType.RelatesTo && link.getSubject().getType() == FusionResourceType.QUERY_PIPELINE) &&
            !(link.getLinkType() == LinkType.RelatesTo && link.getSubject().getType() == FusionResourceType.DATASOURCE)? link : link.reverse())
         .forEach(
            link -> {
               graph.addVertex(link.getSubject());
               graph.addVertex(link.getObject());
               // Each surviving link becomes one directed edge from its subject to its object,
               // after any reversal.
               graph.addEdge(link.getSubject(), link.getObject(), new LinkEdge(link));
            });
      return new DefaultDirectedLinkGraph(graph);
   }
}
