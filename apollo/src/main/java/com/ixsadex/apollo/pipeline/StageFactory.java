package com.ixsadex.apollo.pipeline;

import java.util.Set;

public interface StageFactory<M> {

    Stage<M, ? extends StageConfig> createStage(String stageName, StageAssistFactoryParams params);
    Class<? extends StageConfig> getConfigClass(String stageName);

    // List of stages that this factory can create
    Set<String> getStageTypes();

}
