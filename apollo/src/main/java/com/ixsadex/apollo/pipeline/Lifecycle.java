package com.ixsadex.apollo.pipeline;

public interface Lifecycle {
  /**
   * Attempt to start a Stage.
   * <p>
   * This method <b>must</b> be used internally to start the stage (i.e. from within the {@link Pipeline} that contains
   * this stage).  Should not be called externally.
   */
  void start();

  /**
   * Perform any clean up that is needed.  This method <b>must</b> be used internally to stop the stage (i.e. from
   * within the {@link Pipeline} that contains this stage).  Should not be called externally.
   */
  void stop();
}
