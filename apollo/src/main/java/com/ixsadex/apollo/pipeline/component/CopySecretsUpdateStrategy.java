package com.ixsadex.apollo.pipeline.component;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.component.crud.UpdateFunction;
import com.ixsadex.apollo.pipeline.PipelineDefinition;
import com.ixsadex.apollo.pipeline.PipelineDefinitionMergeUtil;
import com.ixsadex.apollo.pipeline.schema.DefaultSchemaProcessorFactory;
import com.ixsadex.apollo.pipeline.schema.SchemaProcessorFactory;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * copies in the system secrets to replace any marked "redacted" in the update payload for
 * updates to {@link PipelineDefinition}s.
 * <p>
 * Replacement of "redacted" values is done during update because redaction is enabled
 * whenever writing out secrets.  This allows us to support external access to pipelines
 * without exposing secrets, but allowing them to write pipelines that reference existing
 * secrets.
 */
public class CopySecretsUpdateStrategy<T extends PipelineDefinition<T>> implements UpdateFunction.PreUpdate<T> {

  private final static Logger LOG = LoggerFactory.getLogger(CopySecretsUpdateStrategy.class);
  private final ItemReadWriteStore<T> pipelineDefinitionRegistry;
  private final ObjectMapper mapper;
  private final SchemaProcessorFactory schemaProcessorFactory;

  public CopySecretsUpdateStrategy(ItemReadWriteStore<T> pipelineDefinitionRegistry) {
    this(pipelineDefinitionRegistry, null, new DefaultSchemaProcessorFactory());
  }

  public CopySecretsUpdateStrategy(ItemReadWriteStore<T> pipelineDefinitionRegistry, ObjectMapper mapper, SchemaProcessorFactory schemaProcessorFactory) {
    this.pipelineDefinitionRegistry = pipelineDefinitionRegistry;
    this.mapper = mapper;
    this.schemaProcessorFactory = schemaProcessorFactory;
  }

  @Override
  public ItemReadStore.ItemAndVersion<T> apply(ItemReadStore.ItemAndVersion<T> entityAndVersion) throws ComponentError {
    return entityAndVersion.map((pipeline, version) -> {
      Object passwordSourcePipelineId = pipeline.getProperties().remove("secretSourcePipelineId");
      if (passwordSourcePipelineId != null) {
        ItemReadStore.ItemAndVersion<T> sourcePipeline = pipelineDefinitionRegistry.getItem(passwordSourcePipelineId.toString());
        if (!sourcePipeline.isPresent()) {
          LOG.warn("Specified Pipeline for sourcing secrets '" + passwordSourcePipelineId + "' does not exist, will not import any secrets");
          copySecrets(null, pipeline);
        } else {
          // copy secrets from origin pipeline
          copySecrets(sourcePipeline.get(), pipeline);
        }
      } else {
        // ensure no secrets in payload are "redacted" -- just copy in from existing if they exist
        copySecrets(null, pipeline);
      }

      return pipeline;
    });
  }

  private void copySecrets(T source, T target) {
    if (mapper != null) {
      PipelineDefinitionMergeUtil.copySecretsFromOther(source, target, mapper, schemaProcessorFactory);
    } else {
      PipelineDefinitionMergeUtil.copySecretsFromOther(source, target);
    }
  }
}
