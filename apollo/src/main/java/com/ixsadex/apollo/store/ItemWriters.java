/*
 * Builds item writers that serialize items with a Jackson ObjectMapper's writeValueAsBytes, so the
 * stored bytes take whatever format and settings that mapper has.
 */
package com.ixsadex.apollo.store;

import com.fasterxml.jackson.databind.ObjectMapper;

public class ItemWriters {
    public static class JacksonItemWriter<T> implements ItemWriter<T> {
        private final ObjectMapper mapper;

        public JacksonItemWriter(ObjectMapper mapper) {
            this.mapper = mapper;
        }

        @Override
        public byte[] write(T item) throws java.io.IOException {
            return mapper.writeValueAsBytes(item);
        }
    }

    public static <T> ItemWriter<T> newJacksonWriter(ObjectMapper mapper, Class<T> clazz) {
        return new JacksonItemWriter<T>(mapper);
    }
}
