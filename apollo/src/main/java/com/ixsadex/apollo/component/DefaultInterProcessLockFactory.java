/*
 * Hands out Curator InterProcessSemaphoreMutex locks whose ZooKeeper paths are forced under
 * /core/locks.
 */
package com.ixsadex.apollo.component;

import com.google.inject.Singleton;

import javax.inject.Inject;

import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;

@Singleton
public class DefaultInterProcessLockFactory implements InterProcessLockFactory {

  private final CuratorComponent curatorComponent;

  @Inject
  public DefaultInterProcessLockFactory(CuratorComponent curatorComponent) {
    this.curatorComponent = curatorComponent;
  }



  @Override
  public InterProcessLock createInterProcessLock(String path) {

    // Examples: jobs becomes /jobs and then /core/locks/jobs; /core/locks/jobs is kept;
    // /core/locksx becomes /core/locks/core/locksx.
    if (!path.startsWith("/")) {
      path = "/" + path;
    }

    if(!path.startsWith("/core/locks/")) {
      path = "/core/locks" + path;
    }

    return new InterProcessSemaphoreMutex(curatorComponent.get(), path);
  }
}
