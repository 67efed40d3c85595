/*
 * Supplies ItemReader implementations that turn stored bytes into items: a pass-through reader, a
 * Jackson reader that binds JSON to a given class, and a wrapper that decompresses gzip data
 * before handing the bytes to another reader. newGzipJacksonReader chains the last two, so both
 * compressed and plain JSON can be read.
 */
package com.ixsadex.apollo.store;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import org.apache.commons.io.IOUtils;

public class ItemReaders {
    public static class GzipReaderWrapper<T> implements ItemReader<T> {
        private final ItemReader<T> delegate;

        public GzipReaderWrapper(ItemReader<T> delegate) {
            this.delegate = delegate;
        }

        /**
         * Only a ZipException is swallowed, and because the reassignment happens only after the
         * whole stream has been read, the delegate then gets the original bytes; other
         * IOExceptions, such as one from a truncated stream, propagate out of read.
         */
        @Override
        public T read(byte[] bytes) throws IOException {
            // check the first two bytes for the gzip magic number
            if (bytes.length > 1 && (0xff & bytes[0]) == 0x1f && (0xff & bytes[1]) == 0x8b) {
                try {
                    // looks like GZIP, so see if we can unzip it
                    try (GZIPInputStream gzipInput = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                        bytes = IOUtils.toByteArray(gzipInput);
                    }
                } catch (ZipException ignoreAsLooksNotZipped) {}
            }
            return delegate.read(bytes);
        }
    }

    public static class JacksonItemReader<T> implements ItemReader<T> {
        private final ObjectMapper mapper;
        private final Class<T> clazz;

        public JacksonItemReader(ObjectMapper mapper, Class<T> clazz) {
            this.mapper = mapper;
            this.clazz = clazz;
        }

        @Override
        public T read(byte[] bytes) throws IOException {
            return mapper.readValue(bytes, clazz);
        }
    }

    /**
     * One shared instance that returns the very array it receives.
     */
    private static ItemReader<byte[]> DEFAULT_READER =  new ItemReader<byte[]>() {
        @Override
        public byte[] read(byte[] bytes) throws IOException {
            return bytes;
        }
    };


    public static ItemReader<byte[]> newDefaultReader() {
        return DEFAULT_READER;
    }

    public static <T> ItemReader<T> newJacksonReader(ObjectMapper mapper, Class<T> clazz) {
        return new JacksonItemReader<T>(mapper, clazz);
    }

    public static <T> ItemReader<T> newGzipJacksonReader(ObjectMapper mapper, Class<T> clazz) {
        return new GzipReaderWrapper<T>(new JacksonItemReader<T>(mapper, clazz));
    }
}
