package com.ixsadex.apollo.startup;

import java.util.List;

/**
 * Called when all dependencies of a registration are ready, with the ready objects in dependency order
 */
public interface ReadyCallback {
  void onReady(List<Object> args);
}
