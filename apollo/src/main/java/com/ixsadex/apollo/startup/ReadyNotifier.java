package com.ixsadex.apollo.startup;

/**
 * Announces that an object is ready to be used by the objects that depend on it
 */
public interface ReadyNotifier {
  void ready(Object o);
}
