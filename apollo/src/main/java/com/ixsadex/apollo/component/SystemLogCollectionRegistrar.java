/*
 * Registers one log collection named "system_logs" by handing AbstractCollectionRegistrar,
 * together with the collection manager and the lock factory, a one-element list.
 */
package com.ixsadex.apollo.component;

import com.ixsadex.apollo.common.models.Collection;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Collections;

import javax.inject.Inject;

@AutoBindSingleton
public class SystemLogCollectionRegistrar extends AbstractCollectionRegistrar {

    public static final String COLLECTION_NAME = "system_logs";

    @Inject
    public SystemLogCollectionRegistrar(CollectionManager collectionManager,
                                        InterProcessLockFactory lockFactory,
                                        ConfigurationComponent configurationComponent) {
        // The list's only entry has type LOGS, two package-style string identifiers, an empty
        // list, false, and a supplier that always returns true.
        super(
            collectionManager,
            lockFactory,
            Collections.singletonList(
                new CollectionToCreate(
                    COLLECTION_NAME,
                    Collection.CollectionType.LOGS,
                    "com.ixsadex.apollo.logs",
                    "com.ixsadex.apollo.logs.solr",
                    Collections.emptyList(),
                    false,
                    () -> true
                )
            )
        );
    }
}
