/*
 * Registers one metrics collection named "system_monitor" by passing AbstractCollectionRegistrar,
 * with the collection manager and the lock factory, a one-element list.
 */
package com.ixsadex.apollo.component;

import com.ixsadex.apollo.common.models.Collection;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Collections;

import javax.inject.Inject;

@AutoBindSingleton
public class SystemMonitorCollectionRegistrar extends AbstractCollectionRegistrar {

    public static final String COLLECTION_NAME = "system_monitor";

    @Inject
    public SystemMonitorCollectionRegistrar(CollectionManager collectionManager,
                                            InterProcessLockFactory lockFactory,
                                            ConfigurationComponent configurationComponent) {
        // The list's single entry has type METRICS, two package-style string identifiers, an empty
        // list, false, and a supplier that always yields true.
        super(
            collectionManager,
            lockFactory,
            Collections.singletonList(
                new CollectionToCreate(
                    COLLECTION_NAME,
                    Collection.CollectionType.METRICS,
                    "com.ixsadex.apollo.monitor",
                    "com.ixsadex.apollo.monitor.solr",
                    Collections.emptyList(),
                    false,
                    () -> true
                )
            )
        );
    }
}
