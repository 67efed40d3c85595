/*
 * Contract for startup dependency tracking: subscribers register callbacks with the types they
 * need, isReady announces an object, and the manager reports what is still unsatisfied. Guice
 * binds it to EventBusDependencyManager by default.
 */
package com.ixsadex.apollo.startup;

import com.google.inject.ImplementedBy;

import java.util.Collection;
import java.util.List;
import java.util.Map;

@ImplementedBy(EventBusDependencyManager.class)
public interface DependencyManager {

  void registerDependencies(Object subscriber, Collection<DependencyCallback> methodsWithDeps);


  void isReady(Object obj);

  Map<Class<?>, Collection<Class<?>>> getUnsatisfiedDependencyMap();

  //after  all dependencies have been satisfied
  //startup complete
  boolean dependenciesSatisfied();

  //all dependencies known at init time have been satisfied
  boolean dependenciesSatisfiedOnStartup();

  /**
   * Pairs the classes a handler needs with the ReadyCallback to run once they exist. It uses
   * identity equality, since equals is not overridden.
   */
  class DependencyCallback {
    List<Class<?>> dependencies;
    ReadyCallback callback;

    public DependencyCallback(List<Class<?>> dependencies, ReadyCallback callback) {
      this.dependencies = dependencies;
      this.callback = callback;
    }

    public List<Class<?>> getDependencies() {
      return dependencies;
    }

    public ReadyCallback getCallback() {
      return callback;
    }

    @Override
    public String toString() {
      return "DependencyEntry{" +
        "dependencies=" + dependencies +
        '}';
    }
  }
}
