/*
 * Edge type that lets JGraphT graphs carry links: it holds either a whole Link or, through the
 * deprecated constructor, only a LinkType. asLink turns the edge back into a Link. Equality and
 * hash use only the link type and endpoints, so two edges with the same type and the same pair of
 * resources count as one edge.
 */
package com.ixsadex.apollo.links;

import com.google.common.base.Preconditions;
import com.ixsadex.apollo.names.FusionResource;

import org.jgrapht.graph.DefaultEdge;

/**
 * This is used for passing the LinkType to the Default Undirected/Directed Graph Implementations
 */
public class LinkEdge extends DefaultEdge {
    private LinkType linkType;
    private Link link;

    @Deprecated
    LinkEdge(LinkType linkType) {
        this.linkType = linkType;
    }

    public LinkEdge(Link link) {
        this.link = link;
    }

    public LinkType getLinkType() {
        return link == null ? linkType : link.getLinkType();
    }

    public Link asLink() {
        if (link != null) {
            // The stored link must run the same way the edge was added; a reversed addEdge makes
            // this throw IllegalStateException.
            Preconditions.checkState(link.getSubject().equals(getSource()), "Link edge source is not equal link subject");
            Preconditions.checkState(link.getObject().equals(getTarget()), "Link edge target is not equal link object");
            return link;
        } else {
            // A type-only edge rebuilds its link from the endpoints the graph assigned.
            return Link.create((FusionResource) getSource(), (FusionResource) getTarget(), linkType);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LinkEdge)) return false;

        LinkEdge linkEdge = (LinkEdge) o;

        if (getLinkType() != linkEdge.getLinkType()) return false;
        // Endpoints are null until a graph adds the edge, hence the null-safe comparisons.
        if (getSource() != null ? !getSource().equals(linkEdge.getSource()) : linkEdge.getSource() != null) return false;
        return getTarget() != null ? getTarget().equals(linkEdge.getTarget()) : linkEdge.getTarget() == null;

    }

    @Override
    public int hashCode() {
        int result = getLinkType() != null ? getLinkType().hashCode() : 0;
        result = 31 * result + (getSource() != null ? getSource().hashCode() : 0);
        result = 31 * result + (getTarget() != null ? getTarget().hashCode() : 0);
        return result;
    }
}
