package com.ixsadex.apollo.pipeline;

public interface Configurable<C extends StageConfig> {
  C getConfiguration();
  void init();
  /**
   * @deprecated use or override {@link #getConfiguration()} instead.
   */
  @Deprecated default public Class<C> getStageConfigClass() { return null; }
}
