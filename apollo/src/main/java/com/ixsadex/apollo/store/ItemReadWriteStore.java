package com.ixsadex.apollo.store;

import java.util.List;

public interface ItemReadWriteStore<T> extends ItemReadStore<T> {

    /**
     * Creates the item, or replaces it when it exists and has the given version
     * @return the new version
     */
    int putItem(String id, T item, int version) throws ItemStoreException;

    /**
     * Creates the item when exclusive is set (failing if it exists), else replaces the given version
     * @return the new version
     */
    int putItem(String id, T item, int version, boolean exclusive) throws ItemStoreException;

    /**
     * Creates the item, or replaces whatever version is stored (-1 matches any version in ZooKeeper)
     */
    default int putItem(String id, T item) throws ItemStoreException {
        return putItem(id, item, -1);
    }

    int createItem(String id, T item) throws ItemStoreException;

    int replaceItem(String id, T item, int version) throws ItemStoreException;

    /**
     * @return false when there was no such item
     */
    boolean deleteItem(String id, int version) throws ItemStoreException;

    default boolean deleteItem(String id) throws ItemStoreException {
        return deleteItem(id, -1);
    }

    /**
     * @return the ids of the deleted items
     */
    List<String> deleteAllItems() throws ItemStoreException;
}
