package com.ixsadex.apollo.store;

import java.io.IOException;

/**
 * Writes an item to the bytes kept in a store
 */
public interface ItemWriter<T> {
    byte[] write(T item) throws IOException;
}
