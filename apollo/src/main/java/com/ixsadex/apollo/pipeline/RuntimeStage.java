/*
 * Wraps one user-defined stage and links it to the next wrapper, forming the chain that messages
 * travel. For each message, process decides whether the stage runs: a skip flag, simulate mode
 * with side effects, or a condition script. It then either calls the delegate or forwards the
 * message through send. The delegate gets this wrapper as its output, so it calls send itself, and
 * the next stage runs inside the current one's call. init must run before messages arrive so the
 * condition script is compiled. Counts go both to static Prometheus counters labelled by pipeline
 * and to the per-stage Dropwizard registry.
 */
package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.collect.EvictingQueue;
import com.ixsadex.apollo.util.ScriptEngineFactory;
import com.ixsadex.cloud.error.FusionException;
import com.ixsadex.tracing.util.TraceHelper;

import io.prometheus.client.Counter;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a stage: handles skipping, conditions, signals and metrics, then passes messages on to the next stage.
 */
public class RuntimeStage<M> implements Stage<M,StageConfig>, com.ixsadex.apollo.pipeline.Lifecycle, StageOutput<M> {
    private final static Logger LOG = LoggerFactory.getLogger(RuntimeStage.class);

    /**
     * The Prometheus counters are static and registered with the default registry when the class
     * loads, so all wrappers share them and tell pipelines apart only through the pipelineId
     * label.
     */
    public final static Counter STAGE_SKIPPED_COUNTER = Counter.build()
        .name("stage_skipped_total")
        .help("Number of times a stage has been skipped")
        .labelNames("stageType", "pipelineId", "reason")
        .register();

    public final static Counter SIGNAL_COUNTER = Counter.build()
        .name("signal_total")
        .help("Number of signals that have been encountered")
        .labelNames("signal", "pipelineId")
        .register();

    public final static Counter STAGE_ERRORS = Counter.build()
        .name("stage_error_total")
        .help("Number of stage errors")
        .labelNames("stageType", "pipelineId")
        .register();

    public final static Counter STAGE_DONE = Counter.build()
        .name("stage_done_total")
        .help("Number of completed stages")
        .labelNames("stageType", "pipelineId")
        .register();

    /**
     * The outcome label takes "skip", "proceed", "bypass" (managed mode) or "error" in process.
     */
    public final static Counter CONDITION_OUTCOME = Counter.build()
        .name("stage_condition_total")
        .help("The outcome of condition evaluations")
        .labelNames("stageType", "pipelineId", "outcome")
        .register();

    private final Stage<M,StageConfig> delegate;
    private final StageConfig delegateConfig;
    /**
     * Empty for the last stage of the chain; send uses that to report completion instead of
     * forwarding.
     */
    private final Optional<RuntimeStage<M>> next;
    private final MetricRegistry metricRegistry;
    /**
     * Holds at most the 50 most recent entries; older ones are evicted on insert.
     */
    private final Collection<ThrowableAndMessage<M>> errors = EvictingQueue.create(50);
    /**
     * Counts calls that are inside delegate.process right now. Since downstream stages run inside
     * that call through send, their time counts here too.
     */
    private final AtomicInteger inflightMessages = new AtomicInteger(0);
    private final String pipelineId;
    /**
     * Cached from the delegate by initManagedModeEnabled, which both init and every non-signal
     * process call refresh.
     */
    private boolean managedMode;

    // Conditional script to control stage processing
    private Object evaluatedScript;
    /**
     * Set only by initConditionJs when the stage has a condition; stays null otherwise.
     */
    private ScriptEngine scriptEngine;

    /**
     * The type parameter C ties the delegate to its own config type at construction; after that
     * both are stored under the base StageConfig type through an unchecked cast.
     */
    public <C extends StageConfig> RuntimeStage(String pipelineId,
                                                Stage<M, C> delegate,
                                                C delegateConfig,
                                                Optional<RuntimeStage<M>> next,
                                                MetricRegistry metricRegistry) {
        super();
        this.pipelineId = pipelineId;
        this.delegate = (Stage<M, StageConfig>)delegate;
        this.delegateConfig = delegateConfig;
        this.next = next;
        this.metricRegistry = metricRegistry;
    }

    public Stage<M, ? extends StageConfig> getDelegate() {
        return delegate;
    }

    public StageConfig getDelegateConfig() {
        return delegateConfig;
    }

    public Optional<RuntimeStage<M>> getNext() {
        return next;
    }

    @Override
    public String getStageType() {
        return delegate.getStageType();
    }

    @Override
    public void process(M m, Context context, StageOutput<M> unused) {

        // Tags log lines with this stage's id. Each downstream stage overwrites the value, and
        // only the last stage's send removes it.
        org.slf4j.MDC.put("stageId", getId());

        // Signals bypass conditions and the delegate's process method: the stage handles the
        // signal and then passes the same message on, so every stage in the chain sees it.
        if (context.isSignal()) {
            Optional<Context.Signal> signalOpt = context.getSignal();
            if (signalOpt.isPresent()) {
                // In the signal path the skip and simulate checks only record metrics;
                // handleSignal and send below still run whatever they find.
                if (getConfiguration().isSkip()) {
                    STAGE_SKIPPED_COUNTER.labels(getStageType(), pipelineId, "signal-skip").inc();
                    metricRegistry.meter("signal-skip").mark();
                } else if (context.getBoolean("simulate", false) && delegate instanceof WithSideEffects) {
                    WithSideEffects withSideEffects = (WithSideEffects)delegate;
                    if (withSideEffects.hasSideEffects()) {
                        STAGE_SKIPPED_COUNTER.labels(getStageType(), pipelineId, "signal-skip-side-effects").inc();
                        metricRegistry.meter("signal-skip-side-effects").mark();
                    }
                }

                // The Dropwizard meter is named after the signal itself, so each distinct signal
                // gets its own meter.
                metricRegistry.meter(signalOpt.get().getSignal()).mark();
                SIGNAL_COUNTER.labels(signalOpt.get().getSignal(), pipelineId).inc();
                try (TraceHelper trace = new TraceHelper("signal." + delegate.getClass().getSimpleName().toLowerCase())
                     .tag("stage", delegate.getClass().getName()).withinScope()) {
                    handleSignal(signalOpt.get().getSignal(), signalOpt.get().getValue(), context);
                }
                send(m, context);
                return;
            } else {
                throw new IllegalStateException("Context said it was a signal, but no signal was returned");
            }
        }

        // Decides in order: a skip flag wins, then simulate mode with a side-effecting delegate,
        // and only then the condition script. The first match sets shouldSkip and the later checks
        // are not made.
        boolean shouldSkip = false;
        if (getConfiguration().isSkip()) {
            STAGE_SKIPPED_COUNTER.labels(getStageType(), pipelineId, "skip").inc();
            metricRegistry.meter("skip").mark();
            shouldSkip = true;
        } else if (context.getBoolean("simulate", false) && delegate instanceof WithSideEffects
                && ((WithSideEffects)delegate).hasSideEffects()) {
            STAGE_SKIPPED_COUNTER.labels(getStageType(), pipelineId, "skip-side-effects").inc();
            metricRegistry.meter("skip-side-effects").mark();
            shouldSkip = true;
        } else {
            try {
                if (!initManagedModeEnabled()) {
                    // The lambda returns true when the script says false, so the value cast to
                    // boolean is already the skip decision.
                    shouldSkip = (boolean)new TraceHelper("condition." + delegate.getClass().getSimpleName().toLowerCase())
                        .tag("stage", delegate.getClass().getName()).execute((sc)-> {
                            boolean result = evaluateConditionalScript(m, context);
                            if (!result) {
                                // Script said no
                                metricRegistry.meter("condition-fail").mark();
                                sc.tag("result", "false");
                                sc.tag("skip", "true");
                                return true;
                            } else {
                                sc.tag("result", "true");
                                sc.tag("skip", "false");
                                return false;
                            }
                        });
                    CONDITION_OUTCOME.labels(getStageType(), pipelineId, (shouldSkip ? "skip" : "proceed")).inc();
                } else {
                    // Managed mode enabled.  Conditional scripting is not supported.
                    metricRegistry.meter("condition-bypass").mark();
                    CONDITION_OUTCOME.labels(getStageType(), pipelineId, "bypass").inc();
                }
            } catch (Exception e) {
                metricRegistry.meter("condition-error").mark();
                CONDITION_OUTCOME.labels(getStageType(), pipelineId, "error").inc();

                // If conditional script fails - tell callback about error, stop processing, propagate exception to upstream stage
                context.getStageCallback().onStageError(m, context, delegate.getId(),
                    getConfiguration(), e);

                // The callback has already been told about the error. The new StageException is
                // rethrown unchanged by any upstream wrapper, which stops the whole chain for this
                // message.
                throw new StageException("Stage " + getConfiguration().getId() + " encountered an error evaluating the conditional script", e);
            }
        }

        if (shouldSkip) {
            send(m, context);
        } else {
            // Example: config type "regex", id "s1" and label "main" give "process.regex.s1.main";
            // with a null label the timer is "process.regex.s1".
            String timerName = String.format("process.%s.%s", delegateConfig.getType(), getId());

            if (delegateConfig.getLabel() != null) {
                timerName += "." + delegateConfig.getLabel();
            }

            final Timer.Context timer = metricRegistry.timer(timerName).time();

            Throwable throwable = null;
            try {
                inflightMessages.getAndIncrement();
                // Passing this as the output means the delegate forwards results by calling send.
                // It may call send zero times, to drop the message, or several times.
                delegate.process(m, context, this);
            } catch(Throwable t) {
                LOG.trace("Runtime Stage exception", t);
                throwable = t;
            } finally {
                inflightMessages.getAndDecrement();
                timer.stop();
            }

            if (throwable != null) {
                // A StageException here may come from a downstream stage reached through send.
                // That stage has already called the callback, so it is rethrown as is and not
                // counted or reported again.
                if(throwable instanceof StageException) {
                    // Rethrow stage exceptions as they are
                    throw (StageException)throwable;
                } else {
                    STAGE_ERRORS.labels(getStageType(), pipelineId).inc();
                    metricRegistry.meter("error").mark();
                    context.getStageCallback().onStageError(m, context, delegate.getId(), getConfiguration(), throwable);

                    // Without throwOnError the error is recorded and swallowed. Nothing here calls
                    // send, so the message goes no further unless the delegate already sent it.
                    if(context.getBoolean("throwOnError", false)) {
                        // Don't proceed if exception thrown. Propagation of exception will cause all stages to stop.
                        throw new StageException("Stage " + getConfiguration().getId() + " encountered an error", throwable);
                    }
                }
            }
        }
    }

    @Override
    public void send(M m, Context context) {
        // The emit callback's last argument is true only at the end of the chain, where the
        // message is also counted as done.
        if (next.isPresent()) {
            context.getStageCallback().onStageEmit(m, context, delegate.getId(), getDelegateConfig(), false);
            // The output argument is ignored by process, because each wrapper uses itself as
            // output.
            next.get().process(m, context, null);
        } else {
            context.getStageCallback().onStageEmit(m, context, delegate.getId(), getDelegateConfig(), true);
            STAGE_DONE.labels(getStageType(), pipelineId).inc();
            metricRegistry.meter("done").mark();

            org.slf4j.MDC.remove("stageId");
        }
    }

    @Override
    public void handleSignal(String signal, String value, Context context) {
        delegate.handleSignal(signal, value, context);
    }

    @Override
    public ContextFactory getContextFactory() {
        return delegate.getContextFactory();
    }

    @Override
    public String getId() {
        return delegate.getId();
    }

    @Override
    public Class<M> getMessageClass() {
        return delegate.getMessageClass();
    }

    @Override
    public MetricRegistry getMetricRegistry() {
        return delegate.getMetricRegistry();
    }

    @Override
    public boolean managedModeEnabled() {
        return delegate.managedModeEnabled();
    }

    @Override
    public StageConfig getConfiguration() {
        return delegate.getConfiguration();
    }

    /**
     * Asks the delegate again on each call rather than using the cached field, then stores the
     * answer.
     */
    public boolean initManagedModeEnabled() {
        this.managedMode = delegate.managedModeEnabled();
        return this.managedMode;
    }

    @Override
    public void init() {
        // A skipped stage is neither given a condition script nor initialized. process still
        // forwards its messages because skip is checked before the delegate is called.
        if(!getConfiguration().isSkip()) {
            // Only initialize if stage is not skipped
            if(!initManagedModeEnabled()) {
                // Condition Javascript is not supported when managed mode is enabled
                initConditionJs();
            }
            delegate.init();
        }
    }

    @Override
    public void start() {
        // Lifecycle calls are passed on only when the delegate implements Lifecycle; otherwise
        // they do nothing.
        if(delegate instanceof Lifecycle) {
            ((Lifecycle)delegate).start();
        }
    }

    @Override
    public void stop() {
        if(delegate instanceof Lifecycle) {
            ((Lifecycle)delegate).stop();
        }
    }

    public static class ThrowableAndMessage<M> {
        public final M message;
        public final Throwable t;

        public ThrowableAndMessage(M message, Throwable t) {
            this.message = message;
            this.t = t;
        }
    }

    public int getInflightMessageCount() {
        return inflightMessages.get();
    }

    public Collection<ThrowableAndMessage<M>> getRecentErrors() {
        return errors;
    }

    /**
     * Turns the configured condition into evaluatedScript. The source is compiled, or held as raw
     * source when the engine cannot compile, and then evaluated once. A Boolean result becomes a
     * constant condition. Another object is kept as a function to call per message. A script error
     * instead triggers wrapping the snippet in the stage's function template.
     */
    private void initConditionJs() {

        // Scripts may be optional on particular stages

        final String script = getConfiguration().getCondition();

        if(script == null || script.isEmpty()) {
            return;
        }

        this.scriptEngine = ScriptEngineFactory.get();

        javax.script.CompiledScript compiledScript;
        try {
            if (ScriptEngineFactory.isCompilable()) {
                compiledScript = ((javax.script.Compilable) scriptEngine).compile(script);
            } else {
                compiledScript = new NotReallyCompiledScript(script);
            }
        } catch (javax.script.ScriptException e) {
            // Compile errors fail initialization, so a stage with a syntax error in its condition
            // never starts.
            throw new FusionException("Could not compile javascript", e);
        }

        final ScriptContext ctx = scriptEngine.getContext();

        // Register logger and console for scripts.
        // Note: Both delegate to Logger
        ctx.setAttribute("logger", LOG, ScriptContext.ENGINE_SCOPE);
        // Both names point at the same SLF4J logger, so scripts can log through either.
        ctx.setAttribute("console", LOG, ScriptContext.ENGINE_SCOPE);

        try {
            evaluatedScript = compiledScript.eval(ctx);
            if (evaluatedScript == null) {
                // A null result would be taken as "no condition" by evaluateConditionalScript, so
                // it is rejected here.
                throw new FusionException("Could not run javascript '" + script + "', it returned null value");
            } else if (evaluatedScript instanceof Boolean) {
                LOG.debug("Javascript '{}' returned boolean result '{}', treating it as a constant value", script, evaluatedScript);
            } else {
                LOG.debug("Javascript '{}' returned '{}' which might be a function definition, not wrapping it / calling as is", script, evaluatedScript.getClass());
            }
        } catch (javax.script.ScriptException e) {
            LOG.debug("Javascript '{}' threw '{}', treating it as a snippet that needs to be wrapped into a function", script, e.getMessage(), e);
            // A bare expression that fails when run at load time, such as one that uses names
            // bound only per message, is retried inside the wrapper.
            evaluatedScript = wrapScript(script, ctx);
        }
    }

    private Object wrapScript(String script, ScriptContext ctx) {

        // The stage's wrapper is a format string with one %s, into which the raw condition is
        // inserted. This path needs the delegate to be an AbstractStage and the engine to be
        // Compilable; otherwise the casts throw.
        final String wrappedScript = String.format(((AbstractStage)delegate).getConditionScriptFuncWrapper(), script);
        LOG.debug("Wrapping javascript snippet '{}' into a function: '{}'", script, wrappedScript);

        try {
            javax.script.CompiledScript compiledWrappedScript = ((javax.script.Compilable) scriptEngine).compile(wrappedScript);
            return compiledWrappedScript.eval(ctx);
        } catch (Exception e) {
            throw new FusionException("Could not evaluate script '" + wrappedScript + "'", e);
        }
    }

    public boolean evaluateConditionalScript(M m, Context context) {
        // No condition means the stage always runs.
        if (evaluatedScript == null) {
            // There's no script so there's no condition
            return true;
        }

        LOG.debug("Running conditional script for stage " + this.getClass().getSimpleName());

        // Run the script
        final Object res;
        try {
            // Support callback supplied function that may operate on message and provide context to the javascript
            if (evaluatedScript instanceof Boolean) {
                // This is a constant working as a condition
                res = (boolean)evaluatedScript;
            } else {
                // Otherwise call the script as a function with the stage's arguments
                Object args[] = ArrayUtils.addAll(new Object[]{evaluatedScript},
                    ((AbstractStage) delegate).getConditionScriptFuncArguments(m, context));

                res = ((javax.script.Invocable) scriptEngine).invokeMethod(evaluatedScript, "call", args);
            }

            LOG.debug("Conditional script result: " + res);
        } catch (Throwable e) {
            // Any script failure becomes a StageException, which process catches, reports and
            // rethrows.
            throw new StageException("Failed to run conditional script on stage " + this.getClass().getSimpleName(), e);
        }
        if (res == null) {
            throw new StageException("Result from conditional script for stage " + this.getClass().getSimpleName() + " is null when should be boolean");
        }

        // Only a Boolean counts as an answer; the value is also stored in the context under
        // "conditionalScriptResult", even for a constant condition.
        if (res instanceof Boolean) {
            // It's good - script run...
            context.set("conditionalScriptResult", res);
            return (Boolean) res;
        } else {
            // Any non-boolean result is an error
            throw new StageException("Result from conditional script for stage " + this.getClass().getSimpleName() + " is " + res.getClass().getSimpleName() + " when should be boolean");
        }
    }

    /**
     * Stands in for a compiled script when the engine cannot compile: each eval runs the stored
     * source again with the engine from ScriptEngineFactory.get.
     */
    private static class NotReallyCompiledScript extends javax.script.CompiledScript {

        private final String script;

        public NotReallyCompiledScript(String script) {
            this.script = script;
        }

        @Override
        public Object eval(ScriptContext context) throws ScriptException {
            return ScriptEngineFactory.get().eval(script, context);
        }

        @Override
        public javax.script.ScriptEngine getEngine() {
            return ScriptEngineFactory.get();
        }
    }

    /**
     * process uses this type as a marker: a StageException is rethrown unchanged by upstream
     * wrappers, while any other throwable is counted and reported first.
     */
    public static class StageException extends FusionException {
        public StageException(String s, Throwable f) {
            super(s, f);
        }

        public StageException(String s) {
            super(s);
        }
    }
}
