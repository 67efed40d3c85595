/*
 * Builds a point-in-time summary of one Pipeline: its identifiers, state, start time, running time
 * and a flat map of metric counts read from its metric registry. Every count is read once in the
 * constructor, so later metric changes do not show in an existing instance. Instances come from
 * create or from the TRANSFORMER function, which both call the private constructor.
 */
package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.google.common.base.Function;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class PipelineStatus {
    public final String instanceId;
    public final String pipelineId;
    public final Pipeline.State state;
    public final Date startTime;
    public final long runningTimeMs;
    public final Map<String,Long> counts;

    private PipelineStatus(Pipeline<?> p) {
        // Counters, meters and timers are merged into one map keyed by metric name, each reduced
        // to its count. The loops run in that order, so on a duplicate name the later kind wins: a
        // timer named "x" replaces a meter or counter named "x".
        final Map<String,Long> counts = new HashMap<>();
        for (Map.Entry<String, Counter> counterEntry : p.getMetrics().getCounters().entrySet()) {
            counts.put(counterEntry.getKey(), counterEntry.getValue().getCount());
        }
        for (Map.Entry<String, Meter> meterEntry : p.getMetrics().getMeters().entrySet()) {
            counts.put(meterEntry.getKey(), meterEntry.getValue().getCount());
        }
        for (Map.Entry<String, Timer> timerEntry : p.getMetrics().getTimers().entrySet()) {
            counts.put(timerEntry.getKey(), timerEntry.getValue().getCount());
        }

        this.instanceId = p.getInstanceId();
        this.pipelineId = p.getPipelineId();
        this.state = p.getState();
        this.counts = counts;
        // Stays null when the pipeline reports no start time.
        this.startTime = p.getStartTime().orElse(null);
        this.runningTimeMs = p.getRunningTimeMs();
    }

    /**
     * Guava Function form of create, for use with Guava's collection transforms. It builds the
     * same status as create.
     */
    public static final Function<Pipeline<?>, PipelineStatus> TRANSFORMER = new Function<Pipeline<?>, PipelineStatus>() {
        @Nullable
        @Override
        public PipelineStatus apply(Pipeline<?> input) {
            return new PipelineStatus(input);
        }
    };

    public static PipelineStatus create(Pipeline<?> p) {
        return new PipelineStatus(p);
    }

    @Override
    public String toString() {
        return "PipelineStatus{" +
                "instanceId=" + instanceId +
                ", counts=" + counts +
                ", pipelineId='" + pipelineId + '\'' +
                ", state=" + state +
                ", startTime=" + startTime +
                ", runningTime=" + runningTimeMs +
                '}';
    }

}
