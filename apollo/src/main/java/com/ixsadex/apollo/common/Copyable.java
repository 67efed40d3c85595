package com.ixsadex.apollo.common;

/**
 * An object that can make an independent copy of itself.
 */
public interface Copyable<T> {

  T copyOf();
}
