/*
 * Makes objects that never announce themselves ready by polling for them. watch hands a named task
 * to the scheduler, with 0 and retryPeriod in timeUnit as its timing arguments. The task calls the
 * supplied callable; a present value is passed to DependencyManager.isReady and the task returns
 * true. An absent value or a thrown exception returns false.
 */
package com.ixsadex.apollo.startup;

import com.google.common.base.Optional;
import com.ixsadex.apollo.component.ScheduledRunnableComponent;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * a utility method to poll external dependencies, that might not envelope our notification code.
 *
 */
public class ExternalDependencyPoller {

  private static final Logger log = LoggerFactory.getLogger(ExternalDependencyPoller.class);
  protected final ScheduledRunnableComponent schedulerComponent;
  protected final DependencyManager dependencyManager;

  @Inject
  public ExternalDependencyPoller(ScheduledRunnableComponent schedulerComponent, DependencyManager dependencyManager) {

    this.schedulerComponent = schedulerComponent;
    this.dependencyManager = dependencyManager;
  }

  public void watch(final Callable<Optional<?>> watcher, int retryPeriod, TimeUnit timeUnit) {
    /**
     * runs the watcher work on a scheduler, and notifies the DependencyManager
     */
    final String taskName = watcher.getClass() + ".watcher." + UUID.randomUUID().toString();
    schedulerComponent.scheduleUntilSuccessful(taskName, new Callable<Boolean>() {
      public Boolean call() {
        try {
          log.debug("Running " + taskName);
          // A null result makes o.isPresent() throw a NullPointerException, which the catch below
          // logs and turns into false.
          Optional<?> o = watcher.call();
          if (o.isPresent()) {
            dependencyManager.isReady(o.get());
            return true;
          }
        } catch (Exception e) {
          log.error("Error in " + watcher.toString() + " while watching for dependencies to become available; we will retry: ", e);
        }
        return false;
      }
    }, 0, retryPeriod, timeUnit);
  }
}
