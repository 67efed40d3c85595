package com.ixsadex.apollo.links;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.ixsadex.apollo.names.FusionResource;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Responsible for handling the Links that describe relationships between various entities such as
 * who has ownership of what, what is in an App, what depends on what, etc.
 */
public interface LinkManager {

    /** Create a new LinkStreamBuilder for querying the Link store.  You must call .stream() on
     * the builder to get results.
     * @return a new LinkStreamBuilder */
    default LinkStreamBuilder newLinkStreamBuilder() {
        return new LinkStreamBuilder(this);
    }

    /**
     * @return A stream of all Links
     */
    default Stream<Link> getLinks() {
        return getLinks(false);
    }

    /**
     * @param bypassCache if true pull directly from Zookeeper, otherwise use the cache
     * @return A stream of all Links
     */
    Stream<Link> getLinks(boolean bypassCache);

    /**
     * Add a Link to the store.  If it already exists, the prior version will be overwritten.
     * @param link the Link to be added/overwritten.
     */
    void addLink(Link link);

    /**
     * Check for the existence of the Link.
     * @param link the Link to be searched for.
     * @return whether exactly this Link (from one resource to another of a given type) exists
     */
    boolean hasLink(Link link);

    /**
     * Check for the existence of the Link
     * @param subject the Resource which is the source of the Link
     * @param object the Resource which is the destination of the Link
     * @param linkType the type of the Link
     * @return whether exactly this Link exists (from one resource to another of a given type) exists
     */
    default boolean hasLink(FusionResource subject, FusionResource object, LinkType linkType) {
        return hasLink(Link.create(subject, object, linkType));
    }

    /**
     * Add the Link unless it already exists.
     * @param link the Link to check/add
     * @return if the Link was added
     */
    boolean addLinkIfNotExists(Link link);

    /**
     * Add the Link unless it already exists.
     * @return if the Link was added
     */
    default boolean addLinkIfNotExists(FusionResource subject, FusionResource object, LinkType linkType) {
        return addLinkIfNotExists(Link.create(subject, object, linkType));
    }

    /**
     * Remove the Link from the store.
     * @param link the exact Link to remove
     * @return If the Link was removed
     */
    boolean deleteLink(Link link);

    /** Link 2 FusionResources with the given relationship */
    default void link(FusionResource from, LinkType linkType, FusionResource to) {
        Link link = Link.create(from, to, linkType);
        addLink(link);
    }

    /** Unlink 2 FusionResources with the given relationship
     * @return true if the Link was deleted */
    default boolean unlink(FusionResource from, LinkType linkType, FusionResource to) {
        Link link = Link.create(from, to, linkType);
        return deleteLink(link);
   }

   default int unlink(FusionResource from, FusionResource to) {
       return getLinksBetween(from, to, true)
               .map(this::deleteLink)
               .mapToInt(LinkManager::boolToInt)
               .sum();
   }


    default int unlink(FusionResource resource) {
        return getLinksInvolving(resource, true)
                .map(this::deleteLink)
                .mapToInt(LinkManager::boolToInt)
                .sum();
    }

    static int boolToInt(boolean aBoolean) {
        return aBoolean ? 1 : 0;
    }

    /**
     * @param resource the FusionResource to find Links with
     * @return a stream of all Links impacting the given FusionResource
     */
    default Stream<Link> getLinksInvolving(FusionResource resource) {
        return getLinksInvolving(resource, false);
    }

    /**
     * @param resource the FusionResource to find Links with
     * @param bypassCache if true pull directly from Zookeeper, otherwise use the cache
     * @return a stream of all Links impacting the given FusionResource
     */
    default Stream<Link> getLinksInvolving(FusionResource resource, boolean bypassCache) {
        return getLinks(bypassCache)
                .filter(link -> link.getSubject().equals(resource) ||
                                link.getObject().equals(resource))
                .map(link -> {
                    if (link.getSubject().equals(resource)) {
                        return link;
                    } else {
                        return link.reverse();
                    }
                });
    }

    default Stream<Link> getLinksBetween(FusionResource firstResource, FusionResource secondResource) {
        return getLinksBetween(firstResource, secondResource, false);
    }

    /**
     * @param firstResource the first FusionResource
     * @param secondResource the second FusionResource
     * @param bypassCache if true pull directly from Zookeeper, otherwise use the cache
     * @return a stream of all links that relate these two resources
     */
    default Stream<Link> getLinksBetween(FusionResource firstResource, FusionResource secondResource,
                                         boolean bypassCache) {
        return getLinks(bypassCache)
                .filter(link -> link.getSubject().equals(firstResource) && link.getObject().equals(secondResource) ||
                                link.getSubject().equals(secondResource) && link.getObject().equals(firstResource))
                .map( link -> {
                    if (link.getSubject().equals(firstResource)) {
                        return link;
                    } else {
                        return link.reverse();
                    }
                });
    }

    default void replaceLinks(FusionResource resource, Collection<Link> links) {
        Preconditions.checkArgument(
                links.stream().allMatch(link -> link.getSubject().equals(resource)),
                "All Links passed here should have " + resource.getSimpleName() + " as the subject");
        Set<Link> newLinks = Sets.newHashSet(links);
        Set<Link> oldLinks = getLinksInvolving(resource, true).collect(Collectors.toSet());
        Set<Link> linksToAdd = Sets.difference(newLinks, oldLinks);
        for (Link link : linksToAdd) {
            this.link(link.getSubject(), link.getLinkType(), link.getObject());
        }
        Set<Link> linksToRemove = Sets.difference(oldLinks, newLinks);
        for (Link link : linksToRemove) {
            this.unlink(link.getSubject(), link.getLinkType(), link.getObject());
        }
    }

}
