/*
 * Binds the link services for Guice and marks the module for Governator's auto-binding. It maps
 * the link cache, the link store and the link manager to their concrete classes.
 */
package com.ixsadex.apollo.modules;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.component.ItemCache;
import com.ixsadex.apollo.links.DefaultLinkManager;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkCache;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkStore;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.netflix.governator.annotations.AutoBindSingleton;

@AutoBindSingleton
public class LinkModule extends AbstractModule {
    @Override
    protected void configure() {
        // LinkCache is made a singleton here, so the ItemCache<Link> binding below resolves to the
        // same single cache instance.
        bind(LinkCache.class).in(Singleton.class);
        bind(new TypeLiteral<ItemCache<Link>>() {
        }).to(LinkCache.class);
        bind(new TypeLiteral<ItemReadWriteStore<Link>>() {
        }).to(LinkStore.class);
        bind(LinkManager.class).to(DefaultLinkManager.class);
    }
}
