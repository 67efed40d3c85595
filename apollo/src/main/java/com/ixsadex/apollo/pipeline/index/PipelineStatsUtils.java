package com.ixsadex.apollo.pipeline.index;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.RuntimeStage;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PipelineStatsUtils {

  public static final String STAGE = "stage";
  public static final String COUNTERS = "counters";
  public static final String STAGES = "stages";
  public static final String OTHER = "other";
  public static final String STATS = "stats";
  public static final String EVENTS = "events";
  public static final String PIPELINE = "pipeline";
  public static final String CONTEXT = "context";
  public static final String EMPTY_COUNTER = "processed";

  // Constants to use when building keys
  public static final String PIPELINE_IN = "pipeline.in";
  public static final String PIPELINE_OUT = "pipeline.out";
  public static final String PIPELINE_COMPLETE = "pipeline.complete";

  /**
   * Groups every counter in the registry by its name prefix and returns a map with "stats" and
   * "events". Stage counters come out as a list in the order of pipelineStages, and all other
   * groups are kept by id under "other".
   */
  public static Map<String, Object> extractPipelineStats (MetricRegistry metricRegistry, List<String> pipelineStages, List<HistoryEvent> events) {
    final Map<String, Counter> counters = metricRegistry.getCounters ();

    Map<String, Object> stats = new LinkedHashMap<> ();    
    String [] stages = pipelineStages.toArray (new String [0]);

    // group counters as appropriate
    // pseudo types
    // o stage for stage and connector counters
    // o pipeline for pipeline events like in, out
    // o context for context counters
    // o other otherwise
    if (counters != null) {
      LinkedHashMap<String, Map<String, Object>> perId = new LinkedHashMap<> ();
      List<String> names = new ArrayList<> (counters.keySet ());
      // prescan to group
      for (String name : names) {
        String id;
        String key;

        if (name.startsWith ("stage.") || name.startsWith ("connector.")) {
          // Names holding ".status." are grouped by everything before it. For example,
          // "stage.x.status.ok" goes to id "stage.x" with key "ok".
          int idx = name.indexOf (".status.");

          if (idx != -1) {
            id = name.substring (0, idx);
            // 8 is the length of ".status.".
            key = name.substring (idx + 8);
          }
          else {
            // new pipeline style, activity's are embedded in the stats themselves
            id = STAGE;
            key = name.substring (name.indexOf ('.') + 1);
          }
        }
        else if (name.startsWith ("pipeline.")) {
          id = PIPELINE;
          // 9 is the length of "pipeline.".
          key = name.substring (9);
        }
        else if (name.startsWith ("context.")) {
          id = CONTEXT;
          // 8 is the length of "context.".
          key = name.substring (8);
        }
        else {
          id = OTHER;
          key = name;
        }

        Map<String, Object> vals = perId.get (id);

        if (vals == null) {
          vals = new LinkedHashMap<> ();
          perId.put (id, vals);
        }

        // add counter to map
        Counter counter = counters.get (name);

        vals.put (key, counter.getCount ());
      }
      // start gathering data
      // this list will store the stage values in the order they run in the pipeline
      List<Map<String, Object>> ordered = new ArrayList<>();

      for (String ps : stages) {
        // Removing each match keeps a stage from also being listed under "other". The key must
        // equal "stage." plus the "type::id" names built by getPipelineStagesForStats.
        Map<String, Object> v = perId.remove (STAGE + "."+ps);

        if (v == null) {
          // it's probably an empty stage without any counters, so we give it one to get it included in results
          v = Collections.singletonMap(EMPTY_COUNTER,0L);
        }
        
        Map<String, Object> st = new LinkedHashMap<>();

        st.put ("stage", ps);
        st.put ("counters", v);

        ordered.add (st);
      }

      stats.put (STAGES, ordered);
      //send the rest of what is in perId
      stats.put (PipelineStatsUtils.OTHER, perId);
    }

    Map<String, Object> res = new LinkedHashMap<>();
    res.put(STATS, stats);
    res.put (EVENTS, events);
    return res;
  }

  /**
   * Builds the stage names in run order, with the automatic field mapping stage first when it is
   * configured. Throws IllegalArgumentException for a null pipeline; a null fieldMappingConfig is
   * allowed.
   */
  public static List<String> getPipelineStagesForStats(Pipeline<PipelineDocument> pipeline,
                                                       FieldMappingConfig fieldMappingConfig) {
    if (null == pipeline) {
      throw new IllegalArgumentException("The pipeline may not be null");
    }

    List<String> stages = new ArrayList<String>();

    // Verify if we are running the automatic field mapping stage
    if (null != fieldMappingConfig) {
      stages.add(fieldMappingConfig.getType() + "::" + getId(fieldMappingConfig));
    }

    for (RuntimeStage rtStage : pipeline.getStages()) {
      StageConfig stageConfig = rtStage.getConfiguration();
      stages.add(stageConfig.getType() + "::" + getId(stageConfig));
    }

    return stages;
  }

  /**
   * If a stage id is null or empty return the same string that the pipeline uses to be able to reference stages
   */
  private static String getId (StageConfig stageConfig) {
    if ((stageConfig.getId () == null) || stageConfig.getId ().isEmpty ()) {
      // The fallback id uses hashCode, so it matches the pipeline's reference only while the
      // config's hashCode stays the same.
      return "anonymous@" + Integer.toHexString (stageConfig.hashCode ());
    }
    return stageConfig.getId ();
  }
}
