/*
 * Handles each CRUD event by letting every registered listener decide which constraints must hold,
 * then running those constraints through their solvers. Solvers are looked up by the exact
 * constraint class. Constraints registered without a group run first, on the calling thread.
 * Grouped ones run in a fixed thread pool, one task per group, and the caller waits for all of
 * them. Configuration under com.ixsadex.apollo.orchestrator picks the mode: with multithread set
 * to false there is no pool, and grouped constraints join the main list. The caller's
 * authorization context is passed into each pooled task and cleared after it.
 */
package com.ixsadex.apollo.orchestrator;

import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.orchestrator.constraints.Constraint;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintRegistry;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintState;
import com.ixsadex.apollo.orchestrator.listeners.ConstraintRegisteringEventListener;
import com.ixsadex.apollo.orchestrator.solvers.Solver;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.AuthorizationContextThreadLocal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultOrchestrator implements Orchestrator {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultOrchestrator.class);

    private static final int DEFAULT_THREADS_NUM = 5;

    private static final String CONFIG_SUBSET = "com.ixsadex.apollo.orchestrator";

    private static final String THREADS_NUM = "threads.num";
    private static final String MULTI_THREAD = "multithread";

    /**
     * Keyed by each solver's declared constraint type; if two solvers declare the same type, the
     * one met later in the injected set replaces the earlier.
     */
    private final Map<Class<? extends Constraint>, Solver<? extends Constraint>> delegateSolvers = new HashMap<>();

    /**
     * Listeners are called in the order of the injected set for every event.
     */
    private final List<ConstraintRegisteringEventListener> eventListeners = new ArrayList<>();

    private final ExecutorService executor;

    @Inject
    public DefaultOrchestrator(Set<Solver<? extends Constraint>> allSolvers,
                               Set<ConstraintRegisteringEventListener> allListeners,
                               ConfigurationComponent conf) {
        allSolvers.forEach(solver -> delegateSolvers.put(solver.getConstraintType(), solver));

        eventListeners.addAll(allListeners);

        // The value is read from the configuration subset, with the default "true" when it is
        // absent.
        String multithreadString = ConfigurationComponent.getPropertyFromConfigurations(
                MULTI_THREAD, String.valueOf(Boolean.TRUE),
                conf.getConfiguration().subset(CONFIG_SUBSET));
        boolean multithread = true;
        try {
            multithread = Boolean.valueOf(multithreadString);
        } catch (Exception ex) {
            LOG.warn("Can't convert \"" + CONFIG_SUBSET + "." + MULTI_THREAD +
                    "\" value " + multithreadString + " to boolean, will use default " + multithread, ex);
        }
        if (multithread) {
            String threadsNumString = ConfigurationComponent.getPropertyFromConfigurations(
                    THREADS_NUM, String.valueOf(DEFAULT_THREADS_NUM),
                    conf.getConfiguration().subset(CONFIG_SUBSET));
            int threadsNum = DEFAULT_THREADS_NUM;
            try {
                // A non-numeric value throws NumberFormatException and the default of 5 threads is
                // kept.
                threadsNum = Integer.valueOf(threadsNumString);
            } catch (Exception ex) {
                LOG.warn("Can't convert \"" + CONFIG_SUBSET + "." + THREADS_NUM +
                        "\" value " + threadsNumString + " to int, will use default " + threadsNum, ex);
            }
            LOG.info("Orchestrator will use " + threadsNum + " threads");
            // newFixedThreadPool rejects counts below one with IllegalArgumentException, which
            // would fail construction.
            executor = Executors.newFixedThreadPool(threadsNum);
        } else {
            LOG.info("Orchestrator is in single thread mode");
            // A null executor marks single-thread mode; the registry in handleEvent tests it for
            // every grouped registration.
            executor = null;
        }
    }

    @Override
    public void register(Constraint constraint) {
    }

    @Override
    public void register(Constraint constraint, String asynchGroup) {
    }

    @Override
    public void unregister(String constraintId) {
    }

    @Override
    public CrudEventResult handleEvent(CrudEvent crudEvent) {
        // These lists are local to each call, so concurrent events do not share registrations.
        List<Constraint> newConstraints = new ArrayList<>();
        final Map<String, List<Constraint>> groups = new HashMap<>();
        List<String> deletedConstraints = new ArrayList<>();

        // Each listener gets a registry that records into this call's lists; every constraint
        // registered during the call is processed after all listeners have run.
        eventListeners.forEach(eventListener -> eventListener.handleEvent(crudEvent, new ConstraintRegistry() {
            @Override
            public void register(Constraint constraint) {
                newConstraints.add(constraint);
                DefaultOrchestrator.this.register(constraint);
            }

            @Override
            public void register(Constraint constraint, String asynchGroup) {
                // The unqualified call goes to this anonymous registry's own register, so in
                // single-thread mode a grouped constraint joins newConstraints and is solved with
                // the main ones.
                if (executor == null) { // no multi-threading
                    register(constraint);
                } else {
                    // Constraints with the same group name share one list and run in order within
                    // one pooled task.
                    List<Constraint> constraints = groups.get(asynchGroup);
                    if (constraints == null) {
                        constraints = new ArrayList<>();
                        groups.put(asynchGroup, constraints);
                    }
                    constraints.add(constraint);
                    DefaultOrchestrator.this.register(constraint);
                }
            }

            @Override
            public void unregister(String constraintId) {
                deletedConstraints.add(constraintId);
                DefaultOrchestrator.this.unregister(constraintId);
            }
        }));

        // Ungrouped constraints are solved here, on the calling thread, before any grouped task is
        // started.
        List<ConstraintAndState> results = processConstraints(newConstraints, "main");
        List<ConstraintAndState> totalResult = new ArrayList<>(results);
        if (groups.size() > 0) {
            // The context is read on the calling thread because the pooled threads have their own
            // thread-local values.
            AuthorizationContext context = AuthorizationContextThreadLocal.getOrDefault();
            Collection<CompletableFuture<List<ConstraintAndState>>> futures = new LinkedList<>();
            for (String groupName: groups.keySet()) {
                // One task per group; groups run in parallel up to the pool size.
                futures.add(CompletableFuture.supplyAsync(() -> processConstraints(groups.get(groupName), groupName, context), executor));
            }
            CompletableFuture<Void> combinedFuture = CompletableFuture.allOf(futures.toArray(new CompletableFuture[]{}));
            try {
                combinedFuture.get();
                // Results are appended after the main results, in the order the group names came
                // from the map's key set, which a HashMap does not fix.
                for (CompletableFuture<List<ConstraintAndState>> future: futures) {
                    totalResult.addAll(future.get());
                }
            } catch (InterruptedException | ExecutionException e) {
                // Restores the interrupt flag before rethrowing so callers further up can still
                // see the interruption.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                LOG.error("Error while waiting for asynch orchestrator operation", e);
                // Any failure in a group discards all results, including the main ones, and is
                // thrown as IllegalStateException.
                throw new IllegalStateException("Error while waiting for asynch orchestrator operation", e);
            }
        }

        return new CrudEventResult(totalResult);
    }

    private List<ConstraintAndState> processConstraints(List<Constraint> constraints, String groupName,
                                                         AuthorizationContext context) {
        // Sets the caller's context on the pooled thread and clears it in finally, so a reused
        // thread does not keep it for the next task.
        AuthorizationContextThreadLocal.set(context);
        try {
            return processConstraints(constraints, groupName);
        } finally {
            AuthorizationContextThreadLocal.set(null);
        }
    }

    private List<ConstraintAndState> processConstraints(List<Constraint> constraints, String groupName) {
        long start = System.currentTimeMillis();
        List<ConstraintAndState> results = new ArrayList<>();
        for (Constraint constraint : constraints) {
            results.add(new ConstraintAndState(constraint, doTrySolve(constraint)));
        }
        long duration = System.currentTimeMillis() - start;
        // Runs taking under one millisecond are not logged.
        if (duration > 0) {
            LOG.info("processConstraints: finished " + groupName + "  total time: "
                    + (System.currentTimeMillis() - start));
        }
        return results;
    }

    private ConstraintState doTrySolve(Constraint constraint) {
        // The lookup uses the exact runtime class, so a subclass of a constraint type with no
        // solver of its own finds none and gets ERROR.
        Solver<Constraint> solver = (Solver<Constraint>) delegateSolvers.get(constraint.getClass());
        if (solver != null) {
            ConstraintState state = solver.getState(constraint);
            int i = 0;
            // Retries up to three times while the state is UNSATISFIED or ERROR; for example,
            // states UNSATISFIED, ERROR, ERROR, UNSATISFIED make three trySolve calls and return
            // UNSATISFIED, while a first state that is neither returns at once with no call.
            while (i < 3 && (state.equals(ConstraintState.UNSATISFIED) || state.equals(ConstraintState.ERROR))) {
                state = solver.trySolve(constraint);
                i++;
            }
            return state;
        }
        return ConstraintState.ERROR;
    }
}
