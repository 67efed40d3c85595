/*
 * Manages links kept in a read-write item store, with a cache serving normal reads. getLinks reads
 * from either source and hides self-links, and addLink refuses self-links and Self-type links.
 * Existence checks and deletes go straight to the store by link id.
 */
package com.ixsadex.apollo.links;

import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import java.util.stream.Stream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DefaultLinkManager implements LinkManager {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultLinkManager.class);

    private final ItemReadWriteStore<Link> store;
    private final LinkCache cache;

    @Inject
    DefaultLinkManager(ItemReadWriteStore<Link> store, LinkCache cache) {
        this.store = store;
        this.cache = cache;
    }

    @WhenReady
    public void init(CuratorComponent curatorComponent) {
    }

    @Override
    public Stream<Link> getLinks(boolean bypassCache) {
        Stream<Link> result;
        if (bypassCache) {
            result = store.getItems().stream();
        } else {
            result = cache.getItems().stream();
        }
        // Self-links are hidden whichever source is read, so any already present never reach
        // callers.
        return result.filter(link -> !link.getSubject().equals(link.getObject()));
    }

    @Override
    public void addLink(Link link) {
        // A link is refused when both ends are the same resource or its type is Self. Otherwise it
        // is written under its id, replacing any link stored with that id.
        if (link.getSubject().equals(link.getObject()) || (LinkType.Self == link.getLinkType())) {
            LOG.warn("Link not allowed and not created: " + link);
        } else {
            store.putItem(link.getId(), link);
        }
    }

    @Override
    public boolean hasLink(Link link) {
        // Existence is decided by id in the store, not in the cache.
        return store.hasItem(link.getId());
    }

    @Override
    public boolean addLinkIfNotExists(Link link) {
        if (hasLink(link)) {
            return false;
        } else {
            addLink(link);
            return true;
        }
    }


    @Override
    public boolean deleteLink(Link linkToDelete) {
        return store.deleteItem(linkToDelete.getId());
    }
}
