/*
 * Contract for redacting a given entity of type T; nothing is returned.
 */
package com.ixsadex.apollo.rest.providers;

public interface MessageBodyRedactor<T> {
  void redactEntity(final T entity);
}
