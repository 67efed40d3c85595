/*
 * Keeps a cache of Collection items read as JSON from "/core/collections" through the ItemCache
 * base class. The base class's add, update and remove callbacks are passed on to registered
 * CollectionChangeAware listeners as collection ids. The listener list is guarded by synchronizing
 * on the list itself. Each notification iterates over a copy taken under that lock, so a listener
 * can register another during a callback without a ConcurrentModificationException. A static
 * helper finds the app a collection is linked to by querying the link graph.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemStoreException;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class CollectionComponent extends ItemCache<Collection> {

    private static final Logger log = LoggerFactory.getLogger(CollectionComponent.class);

    /**
     * Kept as a LinkedList because cloneListeners relies on its clone method. Every access must
     * hold this list's monitor.
     */
    protected LinkedList<CollectionChangeAware> collectionChangeListeners = new LinkedList<>();

    @Inject
    public CollectionComponent(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
        super(curator, metricRegistry, "/core/collections", ItemReaders.newJacksonReader(mapper, Collection.class));
    }

    public java.util.Collection<Collection> listCollections() throws ItemStoreException {
        return super.getItems();
    }

    public boolean hasCollection(String collectionId) {
        return super.hasItem(collectionId);
    }

    public Optional<Collection> getCollection(String id) throws ItemStoreException {
        ItemReadStore.ItemAndVersion<Collection> iv = getItem(id);
        // Turns the store's ItemAndVersion into a java.util.Optional and drops the version.
        return iv.isPresent() ? Optional.of(iv.get()) : Optional.empty();
    }

    public int getTotalCollectionCount() throws SolrAPIException, IOException {
        return super.listItems().size();
    }

    public void addCollectionChangeListener(CollectionChangeAware listener) {
        synchronized (collectionChangeListeners) {
            collectionChangeListeners.add(listener);
        }
    }

    protected List<CollectionChangeAware> cloneListeners() {
        List<CollectionChangeAware> list;
        synchronized (collectionChangeListeners) {
            // Shallow copy: a new list holding the same listener objects. A listener added after
            // the copy is taken misses the event that is being sent.
            list = (List<CollectionChangeAware>)collectionChangeListeners.clone();
        }
        return list;
    }

    @Override
    protected void onItemRemoved(String itemPath, ItemReadStore.ItemAndVersion<Collection> item) {
        // Listeners run in registration order on the calling thread, so an exception from one
        // stops the later ones for that event.
        for (CollectionChangeAware listener : cloneListeners()) {
            listener.onCollectionRemoved(item.get().getId());
        }
    }

    @Override
    protected void onItemAdded(String itemPath, ItemReadStore.ItemAndVersion<Collection> item) {
        for (CollectionChangeAware listener : cloneListeners()) {
            listener.onCollectionAdded(item.get().getId());
        }
    }

    @Override
    protected void onItemUpdated(String itemPath, ItemReadStore.ItemAndVersion<Collection> item) {
        for (CollectionChangeAware listener : cloneListeners()) {
            listener.onCollectionUpdated(item.get().getId());
        }
    }

    public interface CollectionChangeAware {
        void onCollectionRemoved(String collectionId);
        void onCollectionAdded(String collectionId);
        void onCollectionUpdated(String collectionId);
    }

    @NotNull
    public static Optional<String> getAppName(String collectionId, LinkManager linkManager) {
        // Reads the collection's direct links fresh from the link store, bypassing the cache and
        // skipping transitive links.
        FusionResource collectionResource = FusionResource.collection(collectionId);
        List<Link> links = linkManager.newLinkStreamBuilder()
                .setSubjectValue(collectionResource)
                .setBypassCache(true)
                .setReturnTransitive(false)
                .build()
                .filter(link -> link.getObject().getType().equals(FusionResourceType.APP))
                .filter(link -> link.getLinkType().normalize().equals(LinkType.InContextOf.normalize()))
                .collect(Collectors.toList());

        // Exactly one in-context-of link to an app gives that app's id. With zero or with two or
        // more such links the result is empty, so a collection linked to two apps has no app name.
        if (links.size() == 1) {
            Link appLink = links.get(0);
            FusionResource appResource = appLink.getObject();
            return Optional.of(appResource.getId());
        }

        return Optional.empty();
    }
}
