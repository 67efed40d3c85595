/*
 * Configures the orchestrator for Guice, and Governator's auto-binding picks the module up. It
 * collects the solvers and the event listeners into sets that the DefaultOrchestrator constructor
 * takes. It also binds the autocomplete helpers and a constraint store, and makes
 * DefaultOrchestrator the CrudEventListener, built when the injector starts. A new constraint type
 * needs a solver added to the set here, or the orchestrator finds no solver for it and reports
 * ERROR.
 */
package com.ixsadex.apollo.orchestrator;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.ixsadex.apollo.autocomplete.impl.DefaultAutocompleteDocumentFactory;
import com.ixsadex.apollo.autocomplete.impl.DefaultAutocompleteEntityViewer;
import com.ixsadex.apollo.common.AutocompleteDocumentFactory;
import com.ixsadex.apollo.common.AutocompleteEntityViewer;
import com.ixsadex.apollo.orchestrator.constraints.Constraint;
import com.ixsadex.apollo.orchestrator.listeners.AppEventListener;
import com.ixsadex.apollo.orchestrator.listeners.CollectionEventListener;
import com.ixsadex.apollo.orchestrator.listeners.ConstraintRegisteringEventListener;
import com.ixsadex.apollo.orchestrator.listeners.PublishFusionCrudEventListener;
import com.ixsadex.apollo.orchestrator.listeners.SystemAutocompleteEventListener;
import com.ixsadex.apollo.orchestrator.solvers.EnsureCollectionFeatureSolver;
import com.ixsadex.apollo.orchestrator.solvers.EnsureLinkConstraintSolver;
import com.ixsadex.apollo.orchestrator.solvers.EnsureObjectConstraintSolver;
import com.ixsadex.apollo.orchestrator.solvers.ObjectNonExistenceConstraintSolver;
import com.ixsadex.apollo.orchestrator.solvers.PublishConstraintSolver;
import com.ixsadex.apollo.orchestrator.solvers.PulsarNamespaceConstraintSolver;
import com.ixsadex.apollo.orchestrator.solvers.Solver;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.apollo.store.ItemReadWriteStoreProvider;
import com.netflix.governator.annotations.AutoBindSingleton;

@AutoBindSingleton
public class OrchestratorModule extends AbstractModule {
    @Override
    protected void configure() {
        // The TypeLiteral keeps the wildcard generic type, so the set injected as Set<Solver<?
        // extends Constraint>> in DefaultOrchestrator is this one.
        Multibinder<Solver<? extends Constraint>> constraintBinder =
                Multibinder.newSetBinder(binder(), new TypeLiteral<Solver<? extends Constraint>>() {});
        constraintBinder.addBinding().to(EnsureObjectConstraintSolver.class);
        constraintBinder.addBinding().to(EnsureLinkConstraintSolver.class);
        constraintBinder.addBinding().to(ObjectNonExistenceConstraintSolver.class);
        constraintBinder.addBinding().to(EnsureCollectionFeatureSolver.class);
        constraintBinder.addBinding().to(PublishConstraintSolver.class);
        constraintBinder.addBinding().to(PulsarNamespaceConstraintSolver.class);

        bind(AutocompleteEntityViewer.class).to(DefaultAutocompleteEntityViewer.class);
        bind(AutocompleteDocumentFactory.class).to(DefaultAutocompleteDocumentFactory.class);

        // The listeners in this set are copied into the orchestrator's list and consulted for
        // every event.
        Multibinder<ConstraintRegisteringEventListener> listenerBinder =
                Multibinder.newSetBinder(binder(), ConstraintRegisteringEventListener.class);
        listenerBinder.addBinding().to(AppEventListener.class);
        listenerBinder.addBinding().to(CollectionEventListener.class);
        listenerBinder.addBinding().to(SystemAutocompleteEventListener.class);
        listenerBinder.addBinding().to(PublishFusionCrudEventListener.class);

        // The constraint store is served by a provider instance tied to the Constraint class and
        // the /constraints path.
        bind(new TypeLiteral<ItemReadWriteStore<Constraint>>(){}).toProvider(new ItemReadWriteStoreProvider(Constraint.class, "/constraints"));

        // Eager, so the orchestrator and its thread pool are created at injector startup; no
        // binding to Orchestrator itself is made here.
        bind(CrudEventListener.class).to(DefaultOrchestrator.class).asEagerSingleton();
    }
}
