package com.ixsadex.apollo.common;

/**
 * A response entity that can merge the entities (or errors) of the same request answered by
 * other nodes of the cluster.
 */
public interface Combinable<T> {

  T combine(Object other);

  T combineError(Throwable error);
}
