/*
 * Defines the read side of an item store, where items are looked up by string id, and the
 * ItemAndVersion holder that single-item lookups return. An ItemAndVersion pairs an item with an
 * integer version and a has-children flag. A null item marks an absent result, and the accessors
 * throw, fall back to a default or convert to Optional in that case. getItemBytes returns the
 * stored bytes, while getItem returns the decoded item.
 */
package com.ixsadex.apollo.store;

import com.google.common.base.Throwables;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

public interface ItemReadStore<T> {

    boolean hasItem(String id) throws ItemStoreException;

    ItemAndVersion<T> getItem(String id) throws ItemStoreException;

    ItemAndVersion<byte[]> getItemBytes(String id) throws ItemStoreException.ItemStorageException;

    List<T> getItems() throws ItemStoreException;

    List<String> listItems() throws ItemStoreException;

    /**
     * The only marker of absence is a null item field, so a present result never carries a null
     * item.
     */
    public static class ItemAndVersion<T> {
        private final T item;
        private final boolean hasChildren;
        private final int version;

        public static <T> ItemAndVersion<T> of(T item, int version) {
            return new ItemAndVersion(item, false, version);
        }

        public static <T> ItemAndVersion<T> of(T item, boolean hasChildren, int version) {
            return new ItemAndVersion(item, hasChildren, version);
        }

        /**
         * Absent results use version 0 and no children, but get and version refuse to read them,
         * so this 0 is never handed out.
         */
        public static <T> ItemAndVersion<T> absent() {
            return new ItemAndVersion(null, false, 0);
        }

        public ItemAndVersion(T item, boolean hasChildren, int version) {
            this.item = item;
            this.hasChildren = hasChildren;
            this.version = version;
        }

        public T get() {
            if(this.item == null) {
                throw new IllegalStateException("Item is null");
            } else {
                return this.item;
            }
        }

        public int version() {
            if(this.item == null) {
                throw new IllegalStateException("Item is null");
            } else {
                return this.version;
            }
        }

        public boolean isPresent() {
            return this.item != null;
        }

        public boolean hasChildren() {
            return this.hasChildren;
        }

        @Nullable
        public T orNull() {
            return this.item == null?null:this.item;
        }

        /**
         * The default is checked even when an item is present, so passing null throws
         * IllegalStateException in every case.
         */
        public T or(T inst) {
            if(inst == null) {
                throw new IllegalStateException("Instance is null");
            } else {
                return this.item == null ? inst : this.item;
            }
        }

        /**
         * The callable runs only when the item is absent; Throwables.propagate passes unchecked
         * exceptions through and wraps checked ones in a RuntimeException.
         */
        public T or(Callable<T> callable) {
            if(this.item == null) {
                try {
                    return callable.call();
                } catch (Exception e) {
                    throw Throwables.propagate(e);
                }
            } else {
                return this.item;
            }
        }

        public <X extends Throwable> T orThrow(X throwable) throws X {
            if(this.item == null) {
                throw throwable;
            } else {
                return this.item;
            }
        }

        /**
         * An absent result stays absent without calling the mapper; otherwise the mapper gets the
         * item and its version, and the result keeps both the version and the has-children flag,
         * e.g. bytes at version 3 map to a decoded item at version 3.
         */
        public <R, X extends Throwable> ItemReadStore.ItemAndVersion<R> map(ItemReadStore.ItemAndVersion.ItemFunction<T, R, X> mapper) throws X {
            return this.item == null?absent():of(mapper.apply(this.item, this.version), this.hasChildren, this.version);
        }

        public Optional<T> toOptional() {
            return Optional.<T>ofNullable(this.item);
        }

        /**
         * Equality and hashCode use only the item and version, so two results that differ only in
         * hasChildren compare equal.
         */
        public boolean equals(@Nullable Object o) {
            if(this == o) {
                return true;
            } else if(o != null && this.getClass() == o.getClass()) {
                ItemAndVersion that = (ItemAndVersion)o;
                return this.version != that.version?false:(!Objects.equals(this.item, that.item)?false:true);
            } else {
                return false;
            }
        }

        public int hashCode() {
            int result = Objects.hashCode(this.item);
            result = 31 * result + this.version;
            return result;
        }

        public String toString() {
            return "ItemAndVersion{item=" + this.item + ", version=" + this.version + '}';
        }

        @FunctionalInterface
        public interface ItemFunction<T, R, X extends Throwable> {
            R apply(T item, int version) throws X;
        }
    }
}
