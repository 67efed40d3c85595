package com.ixsadex.apollo.pipeline.parse.api;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

/**
 * An error that writes its details into the document marking a failed parse.
 */
public interface MarkableError {

  void accept(PipelineDocument document);
}
