/*
 * Binds one asynchronous Guava event bus that runs its handlers on a new `ForkJoinPool`, together
 * with a dependency manager and an init-status holder that subscribe to it. A type listener
 * matching every type hands each object Guice injects to both the bus and the annotated dependency
 * finder. That is how ordinary injected components receive bus events without registering
 * themselves. The pool and the dependency manager are added to `CloseableRegistry` so they can be
 * shut down with the application.
 */
package com.ixsadex.apollo.service;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;
import com.ixsadex.apollo.common.CloseableRegistry;
import com.ixsadex.apollo.resources.SystemResource;
import com.ixsadex.apollo.startup.AnnotatedDependencyFinder;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;

import java.io.Closeable;
import java.util.concurrent.ForkJoinPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhenReadyModule extends AbstractModule {
    private static final Logger log = LoggerFactory.getLogger(WhenReadyModule.class);

	@Override
	protected void configure() {
        final ForkJoinPool pool = new ForkJoinPool();
        log.debug("Pool: " + pool + " ("+pool.getFactory().toString()+")");
        // `shutdownNow` interrupts running handlers instead of waiting for them, so pool threads
        // do not outlive the registry's shutdown.
        CloseableRegistry.register(() -> pool.shutdownNow());

        // Because the bus is asynchronous, `post` returns right away and subscribers run later on
        // pool threads.
        final EventBus eventBus = new AsyncEventBus(pool);
        SystemResource.GuiceInitStatusHolder initStatusHolder = new SystemResource.GuiceInitStatusHolder();
        eventBus.register(initStatusHolder);
        bind(SystemResource.GuiceInitStatusHolder.class).toInstance(initStatusHolder);

        final AnnotatedDependencyFinder finder = new AnnotatedDependencyFinder(eventBus);

        final DependencyManager dependencyManager = new EventBusDependencyManager(eventBus);
        // The cast relies on `EventBusDependencyManager` implementing `Closeable`; otherwise it
        // throws `ClassCastException` during `configure`.
        CloseableRegistry.register((Closeable) dependencyManager);

        eventBus.register(dependencyManager);

        bind(EventBus.class).toInstance(eventBus);
        bind(DependencyManager.class).toInstance(dependencyManager);

        // `Matchers.any()` fires for every type Guice injects members into, so the afterInjection
        // hook below runs for each such instance after its fields and methods are injected.
        bindListener(Matchers.any(), new TypeListener() {
            @Override
            public <I> void hear(final TypeLiteral<I> typeLiteral, final TypeEncounter<I> typeEncounter) {
                typeEncounter.register(new InjectionListener<I>() {
                    @Override
                    public void afterInjection(final I i) {
                        eventBus.register(i);
                        finder.register(i);
                    }
                });
            }
        });
	}
}
