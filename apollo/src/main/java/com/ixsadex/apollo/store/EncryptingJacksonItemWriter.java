/*
 * Writes a T to JSON bytes with Jackson after encrypting its secret values. The item is copied, a
 * schema processor built around an encrypting visitor runs over the copy, and the copy is
 * serialized. EncryptingPipelineWriter uses the encryption step by itself on each stage config
 * before it builds the encrypted pipeline.
 */
package com.ixsadex.apollo.store;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.pipeline.schema.CryptoSchemaVisitors;
import com.ixsadex.apollo.pipeline.schema.SchemaProcessor;
import com.ixsadex.apollo.pipeline.schema.SchemaProcessorFactory;
import com.ixsadex.apollo.security.crypto.StringEncryptor;

import java.io.IOException;

/**
 * Uses Jackson to write a T out to a byte[], encrypting any secrets found on schema objects
 *
 * @see ItemWriter
 */
public class EncryptingJacksonItemWriter<T> implements ItemWriter<T> {
    private final ObjectMapper mapper;
    private final Class<T> clazz;
    private final StringEncryptor encryptor;
    private final SchemaProcessorFactory schemaProcessorFactory;

    public EncryptingJacksonItemWriter(final ObjectMapper mapper,
                                       final Class<T> clazz,
                                       final StringEncryptor encryptor,
                                       final SchemaProcessorFactory schemaProcessorFactory) {
        this.mapper = mapper;
        this.clazz = clazz;
        this.encryptor = encryptor;
        this.schemaProcessorFactory = schemaProcessorFactory;
    }

    /**
     * This factory returns the writer typed as the ItemWriter interface.
     */
    public static <T> ItemWriter<T> newEncryptingJacksonWriter(final ObjectMapper mapper,
                                                               final Class<T> clazz,
                                                               final StringEncryptor encryptor,
                                                               final SchemaProcessorFactory schemaProcessorFactory) {
        return new EncryptingJacksonItemWriter<T>(mapper, clazz, encryptor, schemaProcessorFactory);
    }

    @Override
    public byte[] write(T item) throws IOException {
        // Each write serializes the item twice: once inside encryptProperties to copy it, and once
        // here for the result.
        final T encryptedItem = encryptProperties(item);
        return mapper.writeValueAsBytes(encryptedItem);
    }

    protected T encryptProperties(final T item) throws IOException {
        // Writing the item to bytes and reading them back into clazz gives a separate object, so
        // the visitor encrypts the copy and the caller's item keeps its plain values. A failure in
        // either direction throws IOException.
        final T copy = mapper.readValue(mapper.writeValueAsBytes(item), clazz);
        final SchemaProcessor processor = schemaProcessorFactory.create(new CryptoSchemaVisitors.EncryptingVisitor(encryptor));
        processor.process(copy);
        return copy;
    }
}
