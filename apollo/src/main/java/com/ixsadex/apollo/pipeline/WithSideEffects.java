package com.ixsadex.apollo.pipeline;

/**
 * Interface allowing stages to advertise the side effect properties
 * of their operation.
 * <p>
 * Default methods return appropriate defaults that are safe for stages
 * to start with if they don't fit the definitions of the available
 * capabilities.  These should be explicitly overriden for greater
 * capabilitiy.
 */
public interface WithSideEffects {

  /**
   * Whether the stage has side effects.  Defaults to true; stages can
   * override if they know definitively from configuration whether they
   * have side effects.
   */
  default boolean hasSideEffects(){
    return true;
  }
}
