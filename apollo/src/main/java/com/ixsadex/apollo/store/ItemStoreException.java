package com.ixsadex.apollo.store;

/**
 * Base of the errors raised by the item stores
 *
 */
public class ItemStoreException extends RuntimeException {

    public ItemStoreException(String message) {
        super(message);
    }

    public ItemStoreException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The underlying storage (ZooKeeper) failed
     */
    public static class ItemStorageException extends ItemStoreException {
        public ItemStorageException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * An item could not be written as bytes
     */
    public static class ItemSerializationException extends ItemStoreException {
        public ItemSerializationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Stored bytes could not be read as an item
     */
    public static class ItemDeserializationException extends ItemStoreException {
        public ItemDeserializationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * An item with the same id is already stored
     */
    public static class ItemAlreadyExistsException extends ItemStoreException {
        public ItemAlreadyExistsException(String message) {
            super(message);
        }
    }

    /**
     * The given version does not match the stored version of the item
     */
    public static class ItemVersionException extends ItemStoreException {
        public ItemVersionException(String message) {
            super(message);
        }

        public ItemVersionException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
