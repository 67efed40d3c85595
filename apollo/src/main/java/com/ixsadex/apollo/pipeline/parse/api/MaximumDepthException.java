package com.ixsadex.apollo.pipeline.parse.api;

import java.io.IOException;

/**
 * Nested parsing went deeper than the context allows.
 */
public class MaximumDepthException extends IOException {
  private final int depth;

  public MaximumDepthException(String message, int depth) {
    super(message + " (depth " + depth + ")");
    this.depth = depth;
  }

  public int getDepth() {
    return depth;
  }
}
