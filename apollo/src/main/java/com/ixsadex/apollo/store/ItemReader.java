package com.ixsadex.apollo.store;

import java.io.IOException;

/**
 * Reads an item from the bytes kept in a store
 */
public interface ItemReader<T> {
    T read(byte[] bytes) throws IOException;
}
