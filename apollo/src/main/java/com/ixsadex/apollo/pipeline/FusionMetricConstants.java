package com.ixsadex.apollo.pipeline;

public class FusionMetricConstants {
  /**
   * Kind of counter that keeps track of messages that are bypassed because a stage's condition script resolved to false.
   */
  public static final String CONDITION_BYPASS = "condition-bypass";

  public static final String MANAGED_MODE_BYPASS = "managed-mode-bypass";
}
