/*
 * Contract for building an application system from a configuration and a list of Guice modules.
 * FusionSystem is the pair of injector and LifecycleManager it returns.
 */
package com.ixsadex.apollo.service;

import com.google.inject.Injector;
import com.google.inject.Module;
import com.netflix.governator.lifecycle.LifecycleManager;

import java.util.List;

import org.apache.commons.configuration.AbstractConfiguration;

public interface FusionFactory {

  /**
   * A plain value holder with final fields. Either field may be null, and equals, hashCode and
   * toString all handle that.
   */
  public class FusionSystem {
    private final Injector injector;
    private final LifecycleManager lifecycleManager;

    public FusionSystem(Injector injector, LifecycleManager lifecycleManager) {
      this.injector = injector;
      this.lifecycleManager = lifecycleManager;
    }

    public Injector getInjector() {
      return injector;
    }

    public LifecycleManager getLifecycleManager() {
      return lifecycleManager;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof FusionSystem)) return false;

      FusionSystem that = (FusionSystem) o;

      // Two systems are equal only when both their injectors and their lifecycle managers are
      // equal, where two nulls count as equal. hashCode combines the same two fields with the
      // factor 31, so the two methods stay consistent.
      if (injector != null ? !injector.equals(that.injector) : that.injector != null) return false;
      if (lifecycleManager != null ? !lifecycleManager.equals(that.lifecycleManager) : that.lifecycleManager != null)
        return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = injector != null ? injector.hashCode() : 0;
      result = 31 * result + (lifecycleManager != null ? lifecycleManager.hashCode() : 0);
      return result;
    }

    public String toString() {
      return "FusionSystem{" +
          "injector=" + injector +
          ", lifecycleManager=" + lifecycleManager +
          '}';
    }
  }

  public FusionSystem createSystem(AbstractConfiguration configuration, List<Module> modules);

}
