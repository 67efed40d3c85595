/*
 * Tracks objects that wait for ready instances of given classes, and runs each waiting callback
 * once every class it lists has a ready object. Objects register lists of dependency classes with
 * callbacks, either directly or through a DependencyEvent. An object becomes ready through isReady
 * or a ReadyEvent: it is recorded under every type in its hierarchy, and pending entries waiting
 * on those types are checked again. When a dependent's last entry fires, that dependent is in turn
 * made ready, so readiness spreads in a chain. The pending entries and the reverse index are
 * changed while holding dependencyLock. A watcher started in the constructor polls for completion
 * and reports what is still blocked, and close stops it.
 */
package com.ixsadex.apollo.startup;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.reflect.TypeToken;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.ixsadex.apollo.startup.events.DependencyEvent;
import com.ixsadex.apollo.startup.events.DependencyResolutionCompleteEvent;
import com.ixsadex.apollo.startup.events.DependencyResolutionIncompleteEvent;
import com.ixsadex.apollo.startup.events.InitializationFailedEvent;
import com.ixsadex.apollo.startup.events.ReadyEvent;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventBusDependencyManager implements DependencyManager, Closeable {

  private static final Logger log = LoggerFactory.getLogger(EventBusDependencyManager.class);

  /**
   * Must be reentrant, because isReady calls itself while holding the lock, and
   * registerDependencies calls isReady while holding it.
   */
  final Lock dependencyLock = new ReentrantLock();

  /**
   * Each dependent's concrete class maps to its pending callback entries. An entry leaves once its
   * callback has run. Entries use identity equality, so two registrations of the same class stay
   * separate.
   */
  final SetMultimap<Class<?>, DependencyEntry> dependencies = Multimaps.synchronizedSetMultimap(HashMultimap.<Class<?>, DependencyEntry>create());

  /** map of dependency class to classes that depend on it */
  final SetMultimap<Class<?>, Class<?>> dependents = Multimaps.synchronizedSetMultimap(HashMultimap.<Class<?>, Class<?>>create());

  /**
   * Each type in a ready object's hierarchy maps to that object. A later ready object that shares
   * a type replaces the earlier one under that key.
   */
  final ConcurrentMap<Class<?>, Object> readyObjects = Maps.newConcurrentMap();

  /**
   * Concrete classes whose callback threw. The readiness chain in registerDependencies and isReady
   * skips these classes, so their dependents are not released through them.
   */
  final Set<Class<?>> failed = Sets.newHashSet();

  /**
   * The thread that watches for unsatisfied dependencies.
   */
  final ScheduledFuture watcherThread;

  /**
   * Set to true only by the watcher, when nothing is pending and no class has failed.
   */
  final AtomicBoolean dependenciesSatisfiedOnStartup = new AtomicBoolean(false);

  /**
   * Holds back the watcher's waiting report until SECONDS_UNTIL_WAITING_MESSAGE have passed since
   * construction.
   */
  final long startTime;

  /**
   * Starts at zero, so the first report is gated only by the startup delay.
   */
  private long lastWaitingMessage = 0;

  /**
   * How many seconds to wait before checking that we haven't met our dependencies and printing
   */
  private static final int SECONDS_UNTIL_WAITING_MESSAGE = 120;

  /**
   * verbosity level  -- how long to wait between the initial warning and further warnings.
   */
  private static final int SECONDS_BETWEEN_WAITING_MESSAGES = 30;

  /**
   * Caches, for each class, the set of that class plus all its raw superclasses and interfaces.
   * Weak keys compare classes by identity and let an entry be collected once its class is no
   * longer referenced.
   */
  private static final LoadingCache<Class<?>, Set<Class<?>>> flattenHierarchyCache =
          CacheBuilder.newBuilder().weakKeys().build(new CacheLoader<Class<?>, Set<Class<?>>>() {
            @Override
            public Set<Class<?>> load(Class<?> concreteClass) {
              // For example, ArrayList gives ArrayList, AbstractList, AbstractCollection, Object,
              // List, Collection, Iterable, RandomAccess, Cloneable and Serializable.
              return Collections.<Class<?>>unmodifiableSet(TypeToken.of(concreteClass).getTypes().rawTypes());
            }
          });

  final ScheduledExecutorService dependencyWatcherExecutor = Executors.newScheduledThreadPool(1, new ThreadFactoryBuilder().setNameFormat("dependency-watcher-%d").build());
  private final EventBus eventBus;

  /**
   * Schedules the watcher to run first after 30 seconds and then every 5 seconds. It then marks
   * this manager ready, so entries that list DependencyManager or Closeable get this instance.
   */
  public EventBusDependencyManager(EventBus eventBus) {
    this.eventBus = eventBus;
    DependencyWatcher watcher = new DependencyWatcher(SECONDS_UNTIL_WAITING_MESSAGE, SECONDS_BETWEEN_WAITING_MESSAGES);
    startTime = System.currentTimeMillis();
    // we check every 5 seconds to see if we're done.
    watcherThread = dependencyWatcherExecutor.scheduleAtFixedRate(watcher, 30, 5, TimeUnit.SECONDS);
    isReady(this);
  }

  /**
   * Runs only if this manager is subscribed to a bus. It forwards the event's object and callbacks
   * to registerDependencies.
   */
  @Subscribe
  public void handleDependencyEvent(DependencyEvent event) {
    log.debug("New class " + event.getDependentObject().getClass().getSimpleName());
    registerDependencies(event.getDependentObject(), event.getDependencies());
  }

  @Subscribe
  public void handleIsReadyEvent(ReadyEvent event) {
    isReady(event.getReadyObject());
  }

  /**
   * The dependent object has registered for a set of dependencies, each with a callback invoked through {@link com.ixsadex.apollo.startup.ReadyCallback#onReady(java.util.List)}.
   *
   * @param dependentObject the dependent object
   * @param depEntries      the list of dependencies for that object
   */
  @Override
  public void registerDependencies(Object dependentObject, Collection<DependencyCallback> depEntries) {
    // Each callback whose classes are all ready runs at once. Every other callback is stored and
    // indexed under each of its classes. The object is declared ready here only if all its
    // callbacks ran now and none threw; otherwise isReady declares it ready later, when its last
    // pending entry fires. An empty collection makes the object ready at once. For example,
    // callbacks [B] and [C] with only B ready: the first runs, the second waits, and the object
    // becomes ready only after C is.
    dependencyLock.lock();
    try {
      boolean allSatisfied = true;
      for (DependencyCallback d : depEntries) {
        if (!dependenciesSatisfied(d.dependencies)) {
          allSatisfied = false;
          Class<?> dependent = dependentObject.getClass();
          dependencies.put(dependent, new DependencyEntry(dependent, dependentObject, d.dependencies, d.callback));
          for (Class dep : d.dependencies)
            dependents.put(dep, dependent);
        } else {
          notifyObject(dependentObject, d.dependencies, d.callback);
        }
      }
      // every dependency of the newly registered object is already satisfied
      if (allSatisfied && !failed.contains(dependentObject.getClass()))
        isReady(dependentObject);
    } finally {
      dependencyLock.unlock();
    }
  }

  /**
   * Entries are keyed by concrete class, so this adds up the pending entries stored under every
   * type in the given class's hierarchy.
   */
  private int unsatisfiedCallbacks(Class<?> dependent) {
    int count = 0;
    for (Class<?> c : flattenHierarchy(dependent)) {
      count += dependencies.get(c).size();
    }
    return count;
  }

  /**
   * Declare that this class is ready, and enabled (alerting any dependency call-backs that would hear about it).
   */
  @Override
  public void isReady(Object readyObject) {

    // Types are recorded before the lock is taken and before any check, so dependenciesSatisfied
    // sees this object during the checks below.
    Set<Class<?>> classes = flattenHierarchy(readyObject.getClass());
    log.debug("Object of types " + classes + " is ready");
    for (Class<?> c : classes) {
      readyObjects.put(c, readyObject);
    }
    // A union, so a dependent waiting on two of this object's types is visited only once.
    Set<Class<?>> alldependants = new HashSet<Class<?>>();
    dependencyLock.lock();
    try {
      for (Class<?> aClass : classes) {
        alldependants.addAll(dependents.get(aClass));
      }
      for (Class d : alldependants) {
        Set<DependencyEntry> deps = dependencies.get(d);
        // Removals wait until the loop over deps ends, because deps is a live view of the multimap
        // and changing it during iteration would throw ConcurrentModificationException.
        Set<DependencyEntry> toRemove = new HashSet<DependencyEntry>();
        for (DependencyEntry dep : deps) {
          if (dependenciesSatisfied(dep.dependencies)) {
            log.debug("Class " + d + " now has its dependencies met. Notifying.");
            notifyObject(dep.object, dep.dependencies, dep.callback);
            toRemove.add(dep);
            for (Class<?> aClass : dep.dependencies) {
              dependents.remove(aClass, d);
            }
            // Entries fired in this pass stay in dependencies until after the loop, so the pending
            // count equals toRemove.size() only once every remaining entry has fired. For example,
            // with two entries both now satisfied: after the first the check is 2 vs 1, and after
            // the second it is 2 vs 2, which makes the object ready.
            if (unsatisfiedCallbacks(dep.clazz) == toRemove.size() && !failed.contains(dep.clazz)) { // callbacks popped in this pass still count
              log.trace("All dependencies for " + dep.clazz + " are met. ");
              isReady(dep.object);
            }
          } else {
            log.trace("Object " + readyObject.getClass() + " is ready, but " + d + " still isn't ready (it needs " + deps + ")");
          }
        }
        for (DependencyEntry dep : toRemove) {
          dependencies.remove(d, dep);
        }
      }
    } finally {
      dependencyLock.unlock();
    }
  }

  /**
   * Are all registered dependencies currently satisfied?
   *
   * @return true if no registered dependency is still unsatisfied. False otherwise.
   */
  @Override
  public boolean dependenciesSatisfied() {
    // False while any registered callback is still waiting, even if the classes it needs are
    // already ready.
    return getUnsatisfiedDependencyMap().isEmpty();
  }

  /**
   * Were all dependencies satisfied when startup completed?
   *
   * @return true if startup completed with all dependencies satisfied. False otherwise.
   */
  @Override
  public boolean dependenciesSatisfiedOnStartup() {
    return dependenciesSatisfiedOnStartup.get();
  }

  /**
   * Map of each dependent class to the dependencies it is still waiting for.
   */
  @Override
  public Map<Class<?>, Collection<Class<?>>> getUnsatisfiedDependencyMap() {
    dependencyLock.lock();
    try {
      // Builds a new multimap under the lock, so the returned map is a snapshot. It lists every
      // class of every pending entry, including ones already ready. ArrayListMultimap keeps
      // duplicates, so a class listed by two entries of one dependent appears twice.
      Multimap<Class<?>, Class<?>> map = ArrayListMultimap.create();
      for (Map.Entry<Class<?>, DependencyEntry> entry : dependencies.entries()) {
        map.putAll(entry.getKey(), entry.getValue().dependencies);
      }
      return map.asMap();
    } finally {
      dependencyLock.unlock();
    }
  }

  /**
   * Arguments match the order of deps, and each is the latest object recorded for that class. A
   * throwing callback is caught: its object's class is marked failed and an
   * InitializationFailedEvent is posted. The caller's loop therefore still runs the remaining
   * callbacks.
   */
  private void notifyObject(Object obj, List<Class<?>> deps, ReadyCallback callback) {
    List<Object> args = new ArrayList<>(deps.size());
    for (Class dep : deps) {
      args.add(readyObjects.get(dep));
    }
    try {
      callback.onReady(args);
    } catch (Throwable t) {
      log.error("Error while executing " + callback.toString() + ". If there are dependent services, they will not start!  ", t);
      failed.add(obj.getClass());
      eventBus.post(new InitializationFailedEvent(obj, deps, callback));
    }
  }

  /**
   * An empty collection counts as satisfied.
   */
  private boolean dependenciesSatisfied(Collection<Class<?>> deps) {
    for (Class dep : deps) {
      if (!readyObjects.containsKey(dep))
        return false;
    }
    return true;
  }

  /**
   * The loader declares no checked exceptions, so the wrapper is removed and the cause is rethrown
   * unchecked.
   */
  @VisibleForTesting
  Set<Class<?>> flattenHierarchy(Class<?> concreteClass) {
    try {
      return flattenHierarchyCache.getUnchecked(concreteClass);
    } catch (UncheckedExecutionException e) {
      throw Throwables.propagate(e.getCause()); // no checked exceptions for our loading cache
    }
  }

  @Override
  public void close() throws IOException {
    // Interrupts a running watcher pass, then stops the executor. Subscriptions and pending
    // entries are left as they are.
    watcherThread.cancel(true);
    dependencyWatcherExecutor.shutdownNow();
  }

  /**
   * One pending callback of one dependent object.
   */
  private static class DependencyEntry {
    Class<?> clazz;
    Object object;
    List<Class<?>> dependencies;
    ReadyCallback callback;

    private DependencyEntry(Class<?> clazz, Object object, List<Class<?>> dependencies, ReadyCallback callback) {
      this.clazz = clazz;
      this.object = object;
      this.dependencies = dependencies;
      this.callback = callback;
    }

    @Override
    public String toString() {
      return "DependencyEntry{" +
              "clazz=" + clazz +
              ", dependencies=" + dependencies +
              '}';
    }

  }

  /**
   * Follows the graph of unmet classes down to the classes with no unmet needs of their own, which
   * are the root blockers. For example, A→B and B→C with C absent from unmet gives {C}.
   */
  @VisibleForTesting
  protected Set<Class<?>> getUltimateDependency(Class<?> clazz, SetMultimap<Class<?>, Class<?>> unmet) {
    return getUltimateDependency(clazz, unmet, new HashSet<Class<?>>());
  }

  /**
   * The shared traversed set stops cycles and expands each class at most once. A cycle with no
   * exit, such as A→B and B→A, gives an empty set.
   */
  private Set<Class<?>> getUltimateDependency(Class<?> clazz, SetMultimap<Class<?>, Class<?>> unmet, Set<Class<?>> traversed) {
    if (unmet.containsKey(clazz)) {
      traversed.add(clazz);
      Set<Class<?>> unmetDeps = new HashSet<Class<?>>();
      for (Class<?> dependency : unmet.get(clazz)) {
        if (!traversed.contains(dependency)) {
          unmetDeps.addAll(getUltimateDependency(dependency, unmet, traversed));
        }
      }
      return unmetDeps;
    } else {
      // Not a key in unmet, so nothing it needs is missing. It is returned as the blocker itself.
      return Collections.<Class<?>>singleton(clazz);
    }
  }

  /**
   * The classes named by clz's pending entries that still have no ready object. The result is
   * empty when everything they need is ready but an entry has not been removed.
   */
  private Set<Class<?>> getUnmetDependencies(Class<?> clz) {
    Set<DependencyEntry> deps = dependencies.get(clz);
    Set<Class<?>> unmet = new HashSet<Class<?>>(deps.size());
    for (DependencyEntry dep : deps) {
      for (Class<?> dependency : dep.dependencies) {
        if (!readyObjects.containsKey(dependency))
          unmet.add(dependency);
      }
    }
    return unmet;
  }

  private class DependencyWatcher implements Runnable {
    private final int secondsUntilWaitingMesssage;
    private final int secondsBetweenWaitingMessages;

    private DependencyWatcher(int secondsUntilWaitingMesssage, int secondsBetweenWaitingMessages) {
      this.secondsUntilWaitingMesssage = secondsUntilWaitingMesssage;
      this.secondsBetweenWaitingMessages = secondsBetweenWaitingMessages;
    }

    /**
     * Runs on the single watcher thread. Once nothing is pending, it reports and cancels its own
     * schedule; otherwise it may report what is blocked.
     */
    public void run() {
      try {
        // An empty set means every registered callback has run. With failures, only an error is
        // logged: no completion event is posted and dependenciesSatisfiedOnStartup stays false.
        if (dependencies.isEmpty()) {
          if (!failed.isEmpty()) {
            log.error("Start up completed with failures. Failed classes list " + failed);
          } else {
            log.debug("All dependencies satisfied. Server startup complete.");
            dependenciesSatisfiedOnStartup.set(true);
            eventBus.post(new DependencyResolutionCompleteEvent());

          }
          // False lets the current pass finish.
          watcherThread.cancel(false);
        } else {
          long now = System.currentTimeMillis();
          // The report needs both 120 seconds since start and 30 seconds since the last report.
          // With 5-second ticks, the first report comes on the first tick past 120 seconds, and
          // later ones about every 30 seconds.
          if (now > startTime + TimeUnit.SECONDS.toMillis(secondsUntilWaitingMesssage) && now > lastWaitingMessage + TimeUnit.SECONDS.toMillis(secondsBetweenWaitingMessages)) {
            lastWaitingMessage = now;
            SetMultimap<Class<?>, Class<?>> ultimateDependencies = HashMultimap.create();
            SetMultimap<Class<?>, Class<?>> unmet = HashMultimap.create();
            Set<Class<?>> dead = new HashSet<Class<?>>();
            Set<Class<?>> executing = new HashSet<Class<?>>();

            buildUnmetDependencyMaps(unmet, dead, executing);

            // Each blocked class is mapped to its root blockers, and the map is then inverted so
            // each blocker lists its waiters. For example, A→C and B→C gives C with 2 waiting
            // classes, A and B.
            for (Class<?> d : unmet.keySet()) {
              ultimateDependencies.putAll(d, getUltimateDependency(d, unmet));
            }
            SetMultimap<Class<?>, Class<?>> ultimateDependents = HashMultimap.create();
            Multimaps.invertFrom(ultimateDependencies, ultimateDependents);
            log.info("We are waiting for the following classes to become ready: ");
            for (Class<?> key : ultimateDependents.keySet()) {
              Set<Class<?>> values = ultimateDependents.get(key);

              log.info("  - " + key.getSimpleName() + " (" + values.size() + (values.size() == 1 ? " class" : " classes") + " waiting: " + truncatedValues(values) + ")");
            }
            if (!executing.isEmpty()) {
              log.info("The following classes are currently initializing: ");
              for (Class<?> c : executing) {
                log.info(" - " + c.getSimpleName());
              }
            }
            if (!dead.isEmpty()) {
              log.info("The following classes have failed initialization: ");
              for (Class<?> c : dead) {
                log.info(" - " + c.getSimpleName());
              }
            }
            // Classes found dead among the pending entries are compared with the failed set. A
            // failed class that had no pending entries makes the two differ.
            if (!(dead.size() == failed.size() && dead.containsAll(failed))) {
              log.error("Mismatched view of classes that failed initialization. Dependency view has :\n" + dead + "\n\"Failed classes\" list has: \n" + failed);
            }
            if (!readyObjects.isEmpty()) {
              log.debug("The following classes have successfully initialized: ");
              for (Class<?> c : readyObjects.keySet()) {
                log.debug(" - " + c.getSimpleName());
              }
            }

            // The ready classes are passed as the concurrent map's live key-set view.
            eventBus.post(new DependencyResolutionIncompleteEvent(ultimateDependents, executing, dead, readyObjects.keySet()));
          }
        }
      } catch (Exception e) {
        log.error("Error while checking for unmet dependencies", e);
      }
    }

    /**
     * Joins the simple names of the first three classes in the set's iteration order. For example,
     * five classes give "A, B, C and 2 more".
     */
    private String truncatedValues(Set<Class<?>> values) {
      int limitSize = 3;
      String str = Joiner.on(", ").join(Iterables.transform(Iterables.limit(values, limitSize), new Function<Class<?>, String>() {
        @Override
        @Nullable
        public String apply(@Nullable Class<?> input) {
          if (input == null) return "null";
          return input.getSimpleName();
        }
      }));
      if (values.size() > limitSize) {
        return str + " and " + (values.size() - limitSize) + " more";
      } else {
        return str;
      }
    }
  }

  /**
   * Sorts each class that has pending entries. If some classes it needs are not ready, it goes
   * into unmet. If all are ready but an entry is still pending, it goes into dead when marked
   * failed and into executing otherwise.
   */
  @VisibleForTesting
  protected void buildUnmetDependencyMaps(SetMultimap<Class<?>, Class<?>> unmet, Set<Class<?>> dead, Set<Class<?>> executing) {
    for (Class<?> d : getUnsatisfiedDependencyMap().keySet()) {
      Set<Class<?>> unmetDependencies = getUnmetDependencies(d);
      if (unmetDependencies.isEmpty()) {
        if (!failed.contains(d))
          executing.add(d);
        else
          dead.add(d);
      } else {
        unmet.putAll(d, unmetDependencies);
      }
    }
  }
}
