package com.ixsadex.apollo.common.pipeline;

import java.util.Map;

/**
 * What one stage of a pipeline debug run produced: the context, the document, or an error.
 */
public class ContextAndDoc {
  public Map<String, String> context;
  public PipelineDocument doc;
  public String error;
}
