/*
 * Links the client resource factory to the dependency model. For each @ServiceName interface that
 * some object waits on, it registers one onResourceAvailable callback, and that callback passes
 * the resource to DependencyManager.isReady. Such interfaces come from the manager's pending map
 * (at init and on a repeating task), from each DependencyEvent and from each
 * DependencyResolutionIncompleteEvent. The services map keeps these paths, which can run at the
 * same time, from adding a second listener. The repeating task cancels itself once the manager
 * reports that everything is satisfied.
 */
package com.ixsadex.apollo.startup;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.ixsadex.apollo.client.ClientResourceFactory;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ScheduledRunnableComponent;
import com.ixsadex.apollo.startup.events.DependencyEvent;
import com.ixsadex.apollo.startup.events.DependencyResolutionIncompleteEvent;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A special helper to make {@link com.ixsadex.apollo.client.ClientResourceFactory} integrate with this dependency model.
 *
 * Listens for any new dependencies created, and adds listeners for {@link com.ixsadex.apollo.common.ServiceName}-decorated dependencies, that will call {@link DependencyManager#isReady(Object)}.
 * This helper also loops, trying to add listeners whenever a new objects are added.
 *
 */
@AutoBindSingleton
public class ResourceClientDependencyHelper {
  private static final Logger log = LoggerFactory.getLogger(ResourceClientDependencyHelper.class);

  public static final String SCHEDULED_TASK_NAME = "resource-client-watcher";
  protected final DependencyManager dependencyManager;
  private final ClientComponent clientComponent;
  private final ScheduledRunnableComponent scheduler;
  /**
   * Interfaces that already have a listener. putIfAbsent is what removes duplicates.
   */
  ConcurrentMap<Class<?>, Boolean> services = Maps.newConcurrentMap();
  /**
   * Set only at the end of the synchronized init. newDependency reads it without the lock, and
   * init checks it again.
   */
  boolean initialized = false;

  @Inject
  public ResourceClientDependencyHelper(DependencyManager dependencyManager,
                                        ClientComponent clientComponent, ScheduledRunnableComponent scheduledRunnableComponent) {
    this.dependencyManager = dependencyManager;
    this.clientComponent = clientComponent;
    this.scheduler = scheduledRunnableComponent;
    log.debug("Constructed");
  }

  /**
   * Called after construction to look for resources already required and start the watcher task
   */
  @PostConstruct
  public synchronized void init() {
    if (!initialized) {
      log.debug("Initializing " + getClass().getSimpleName() + ". Looking for resources required by classes that have already been declared.");
      doInit();
      log.debug("Finished initializing");
      scheduler.scheduleWithFixedDelay(SCHEDULED_TASK_NAME, new Runnable() {
        public void run() {
          // Stops the repeating scan once no callback is pending.
          if (dependencyManager.dependenciesSatisfied()) {
            scheduler.cancelTask(SCHEDULED_TASK_NAME, false);
          } else {
            doInit();
          }
        }
      }, 3, 5, TimeUnit.SECONDS);
      initialized = true;
    }
  }

  private void doInit() {
    // Covers every class named by any pending entry, including ready ones. Repeats cost only a log
    // line, because services drops them.
    for (Collection<Class<?>> entry : dependencyManager.getUnsatisfiedDependencyMap().values()) {
      for (Class<?> c : entry) {
        checkAndAdd(c);
      }
    }
  }

  @Subscribe
  public void newDependency(DependencyEvent dependencyEvent) {
    // Events may arrive before the @PostConstruct call, so they start initialization themselves.
    if (!initialized) {
      init();
    }
    log.debug("New class " + dependencyEvent.getDependentObject().getClass().getSimpleName());

    HashSet<Class<?>> classes = Sets.newHashSet();
    for (DependencyManager.DependencyCallback dependencyCallback : dependencyEvent.getDependencies()) {
      for (Class<?> c : dependencyCallback.getDependencies()) {
        classes.add(c);
      }
    }

    // a new class has been declared. Let's take a closer look at it's needs and provide listeners for any new objects needed.
    for (Class<?> c : classes) {
      checkAndAdd(c);
    }
  }

  @Subscribe
  public void dependenciesUnsatisfied(DependencyResolutionIncompleteEvent dependencyResolutionIncompleteEvent) {
    // The watcher's report uses the root blocking classes as keys, so blockers found only that way
    // also get listeners.
    for (Class<?> clz : dependencyResolutionIncompleteEvent.getDependencyToDependantMap().keys()) {
      checkAndAdd(clz);
    }
  }

  private void checkAndAdd(Class<?> c) {
    if (isAServiceInterface(c)) {
      log.debug(" Found service interface " + c.getSimpleName());
      maybeAddListener(c);
    }
  }

  private void maybeAddListener(Class c) {
    // putIfAbsent returns null only for the first caller with a given interface, so it gets
    // exactly one listener.
    if (services.putIfAbsent(c, true) == null) { // we wanna add a listener
      log.info(" + adding a listener for " + c.getSimpleName());
      clientComponent.onResourceAvailable(c, new ClientResourceFactory.ResourceAvailableCallback() {
        @Override
        public void available(Object resource) {
          dependencyManager.isReady(resource);
        }
      });
    } else {
      log.debug(" - not adding " + c.getSimpleName() + "; already there");
    }
  }


  /**
   * Concrete classes and interfaces without the annotation are ignored.
   */
  private boolean isAServiceInterface(Class<?> c) {
    return c.isInterface() && c.isAnnotationPresent(ServiceName.class);
  }
}
