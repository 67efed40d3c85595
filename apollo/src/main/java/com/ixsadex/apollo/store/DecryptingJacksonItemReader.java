/*
 * Reads a T from JSON bytes with Jackson, then runs a schema processor built around a decrypting
 * visitor over the result to decrypt its secret values. DecryptingPipelineReader also uses the
 * decryption step by itself on each stage config of a pipeline it has already parsed.
 */
package com.ixsadex.apollo.store;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.pipeline.schema.CryptoSchemaVisitors;
import com.ixsadex.apollo.pipeline.schema.SchemaProcessor;
import com.ixsadex.apollo.pipeline.schema.SchemaProcessorFactory;
import com.ixsadex.apollo.security.crypto.StringDecryptor;

import java.io.IOException;

/**
 * Uses Jackson to read a T from a byte[], decrypting any secrets found on schema objects
 *
 * @param <T>
 * @see ItemReader
 */
public class DecryptingJacksonItemReader<T> implements ItemReader<T> {
    private final ObjectMapper mapper;
    private final Class<T> clazz;
    private final StringDecryptor decryptor;
    private final SchemaProcessorFactory schemaProcessorFactory;

    public DecryptingJacksonItemReader(final ObjectMapper mapper,
                                       final Class<T> clazz,
                                       final StringDecryptor decryptor,
                                       final SchemaProcessorFactory schemaProcessorFactory) {
        this.mapper = mapper;
        this.clazz = clazz;
        this.decryptor = decryptor;
        this.schemaProcessorFactory = schemaProcessorFactory;
    }

    /**
     * This factory returns the reader typed as the ItemReader interface.
     */
    public static <T> ItemReader<T> newDecryptingJacksonReader(final ObjectMapper mapper,
                                                               final Class<T> clazz,
                                                               final StringDecryptor decryptor,
                                                               final SchemaProcessorFactory schemaProcessorFactory) {
        return new DecryptingJacksonItemReader<T>(mapper, clazz, decryptor, schemaProcessorFactory);
    }

    @Override
    public T read(byte[] bytes) throws IOException {
        // Parse errors surface as IOException from readValue, before any decryption is attempted.
        final T obj = mapper.readValue(bytes, clazz);
        return decryptProperties(obj);
    }

    protected T decryptProperties(final T obj) {
        // The object goes through the mapper's convertValue into clazz. A new processor wrapping
        // the decryptor is then built for each call and applied to the converted object, which is
        // what gets returned.
        final T copy = mapper.convertValue(obj, clazz);
        final SchemaProcessor processor = schemaProcessorFactory.create(new CryptoSchemaVisitors.DecryptingVisitor(decryptor));
        processor.process(copy);
        return copy;
    }
}
