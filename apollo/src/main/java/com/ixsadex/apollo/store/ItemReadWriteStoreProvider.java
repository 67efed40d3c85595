/*
 * Supplies item stores for one item class under one store path, using injected ZooKeeper access,
 * metrics, a Jackson mapper, string encryption and decryption, and a schema processor factory.
 * Each get call builds a new component-package ItemStore whose reader decrypts and whose writer
 * encrypts, so field injection must be complete before get is first called.
 */
package com.ixsadex.apollo.store;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.pipeline.schema.SchemaProcessorFactory;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;

import javax.inject.Inject;
import javax.inject.Provider;

public class ItemReadWriteStoreProvider<T> implements Provider<ItemReadWriteStore<T>> {

    @Inject
    private CuratorComponent curator;
    @Inject
    private MetricRegistry metricRegistry;
    @Inject
    private ObjectMapper mapper;
    @Inject
    private StringDecryptor decryptor;
    @Inject
    private StringEncryptor encryptor;
    @Inject
    private SchemaProcessorFactory schemaProcessorFactory;

    private final Class<T> clazz;
    private final String storePath;

    public ItemReadWriteStoreProvider(final Class<T> clazz, final String storePath) {
        this.clazz = clazz;
        this.storePath = storePath;
    }

    @Override
    public ItemReadWriteStore<T> get() {
        return new com.ixsadex.apollo.component.ItemStore<T>(curator, metricRegistry, storePath,
            DecryptingJacksonItemReader.newDecryptingJacksonReader(mapper, clazz, decryptor, schemaProcessorFactory),
            EncryptingJacksonItemWriter.newEncryptingJacksonWriter(mapper, clazz, encryptor, schemaProcessorFactory));
    }
}
