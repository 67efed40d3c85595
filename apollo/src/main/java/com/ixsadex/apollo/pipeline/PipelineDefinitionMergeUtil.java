package com.ixsadex.apollo.pipeline;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.pipeline.schema.AccessibleProperty;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.DefaultSchemaProcessorFactory;
import com.ixsadex.apollo.pipeline.schema.ReflectionUtils;
import com.ixsadex.apollo.pipeline.schema.SchemaProcessor;
import com.ixsadex.apollo.pipeline.schema.SchemaProcessorFactory;
import com.ixsadex.apollo.pipeline.schema.StringType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineDefinitionMergeUtil {
  private static final ObjectMapper mapper = ObjectMapperFactory.create();
  private static final Logger log = LoggerFactory.getLogger(PipelineDefinitionMergeUtil.class);

  /**
   * Convert from List[StageConfig] to Map[StageId, StageConfig]
   */
  public static <T extends PipelineDefinition<T>> Map<String, StageConfig> stagesAsMap(T pipeline) {
    Map<String, StageConfig> stageMap = new HashMap<String,StageConfig>();
    for (StageConfig stageConfig : pipeline.getStageConfigurations()) {
      stageMap.put(stageConfig.getId(), stageConfig);
    }
    return stageMap;
  }

  private static final Set<String> UpdateFieldBlacklist = Sets.newHashSet("id", "type");

  /**
   * Copies over secret properties from old stage that were redacted on new stage.
   * @param oldNode the old node
   * @param newNode new node which might have some properties written over
   */
  public static void copyStageSecretsFromOldSelf(ObjectNode oldNode, ObjectNode newNode) {
    for (Iterator<String> fields = newNode.fieldNames(); fields.hasNext(); ) {
      String field = fields.next();
      JsonNode newChild = newNode.get(field);
      JsonNode oldChild = oldNode.get(field);
      if (oldChild != null) {
        if (!oldChild.getClass().equals(newChild.getClass())) {
          // If the new config has a different type than the old one, then don't copy anything
          log.warn("Old node does not match new node type, skipping");
          continue;
        }
        if (newChild.isObject()) {
          // If the node is an object, then recurse deeper
          copyStageSecretsFromOldSelf((ObjectNode)oldChild, (ObjectNode)newChild);
        } else if (newChild.isValueNode()) {
          if (!UpdateFieldBlacklist.contains(field) && newChild.isTextual() && newChild.asText().equals("xXx-Redacted-xXx")) {
            newNode.put(field, oldChild);
          }
        }
      }
    }
  }

  /**
   * Copies over secret properties from existing pipeline version to new pipeline definition that were redacted on new pipeline.
   * @param oldPipeline the old pipeline
   * @param newPipeline new pipeline which might have some stage properties set to xXx-Redacted-xXx
   * @return new pipeline definition with secrets merged in from existing pipeline
   */
  public static <T extends PipelineDefinition<T>> T copyPipelineSecretsFromOldSelf(T oldPipeline, T newPipeline) {
    return copyPipelineSecretsFromOldSelf(oldPipeline, newPipeline, mapper);
  }

  public static <T extends PipelineDefinition<T>> T copyPipelineSecretsFromOldSelf(T oldPipeline, T newPipeline, ObjectMapper mapper) {
    Preconditions.checkState(oldPipeline.getId().equals(newPipeline.getId()), "Pipelines must have the same ID in order merge them");
    
    // Create map of old stage definitions
    Map<String, StageConfig> existingStages = stagesAsMap(oldPipeline);
    
    // For each stage in new pipeline, see if we can copy secrets from old stage definition, otherwise just add new stage.
    List<StageConfig> mergedStages = new ArrayList<>();
    for (StageConfig newStage : newPipeline.getStageConfigurations()) {
      StageConfig existingStage = existingStages.get(newStage.getId());
      StageConfig stageToAdd;
      if (existingStage == null) {
        stageToAdd = newStage;
      } else {
        ObjectNode newStageNode = mapper.convertValue(newStage, ObjectNode.class);
        ObjectNode existingStageNode = mapper.convertValue(existingStage, ObjectNode.class);
        copyStageSecretsFromOldSelf(existingStageNode, newStageNode);
        stageToAdd = mapper.convertValue(newStageNode, newStage.getClass());
      }
      mergedStages.add(stageToAdd);
    }

    // Copy pipeline properties from old and new, with new overriding
    Map<String,String> mergedProperties = new HashMap<String, String>(oldPipeline.getProperties());
    mergedProperties.putAll(newPipeline.getProperties());

    // Copy pipeline additional properties from old and new, with new overriding
    Map<String,Object> mergedAdditionalProperties = new HashMap<String, Object>(oldPipeline.getAdditionalProperties());
    mergedAdditionalProperties.putAll(newPipeline.getAdditionalProperties());

    return oldPipeline.getFactory().newPipelineDefinition(newPipeline.getId(), mergedStages, mergedProperties, mergedAdditionalProperties);
  }

  /**
   * Derive redaction markers using type definitions on the stage itself and copy back secrets from related stages
   * @param sourcePipeline source pipeline to copy secrets from (optional)
   * @param targetPipeline target pipeline with redaction markers to replace with secrets from <tt>sourcePipeline</tt> where possible
   */
  public static <T extends PipelineDefinition<T>> void copySecretsFromOther(@Nullable T sourcePipeline, T targetPipeline) {
    copySecretsFromOther(sourcePipeline, targetPipeline, mapper, new DefaultSchemaProcessorFactory());
  }

  public static <T extends PipelineDefinition<T>> void copySecretsFromOther(@Nullable T sourcePipeline, T targetPipeline, ObjectMapper mapper, SchemaProcessorFactory schemaProcessorFactory) {
    Preconditions.checkNotNull(targetPipeline, "Pipeline which we are copying secrets into cannot be null");
    for (StageConfig stageConfig : targetPipeline.getStageConfigurations()) {
      String passwordSourceStageId = (String) stageConfig.getAdditionalProperties().remove("secretSourceStageId");
      Optional<StageConfig> sourceStage;
      if (sourcePipeline == null || passwordSourceStageId == null) {
        sourceStage = Optional.empty();
      } else {
        sourceStage = sourcePipeline.getStageConfigurations().stream().filter((sc) -> sc.getId().equals(passwordSourceStageId)).findFirst();
      }
      if (sourceStage.isPresent()) {
        // Build a map with the current secret values
        Map<String, Object> sourceStageAsMap = mapper.convertValue(sourceStage.get(), new TypeReference<Map<String, Object>>(){});
        SchemaProcessor schemaProcessor = schemaProcessorFactory.create(new SchemaProcessor.Visitor() {
          @Override
          public void visitProperty(Object object, String name, @Nullable Object value, AccessibleProperty property, AnyType anyType) {
            if (anyType instanceof StringType && ((StringType) anyType).isEncrypted() && (value == null || value.equals("xXx-Redacted-xXx"))) {
              String replacementValue = (String) sourceStageAsMap.get(name);
              ReflectionUtils.setValueForProperty(object, property, name, replacementValue);
            }
          }
        });
        // Walk each field in the schema; encrypted string fields that are missing or redacted get the value from the source stage
        schemaProcessor.process(stageConfig);
      }
    }
  }

  public static <T extends PipelineDefinition<T>> void clearRedactionFromPipeline(T targetPipeline, SchemaProcessorFactory schemaProcessorFactory) {
    for (StageConfig stageConfig : targetPipeline.getStageConfigurations()) {
      SchemaProcessor schemaProcessor = schemaProcessorFactory.create(new SchemaProcessor.Visitor() {
        @Override
        public void visitProperty(Object object, String name, @Nullable Object value, AccessibleProperty property, AnyType anyType) {
          if (anyType instanceof StringType && ((StringType) anyType).isEncrypted() && value != null && value.equals("xXx-Redacted-xXx")) {
            ReflectionUtils.setValueForProperty(object, property, name, null);
          }
        }
      });
      // Walk each field in the schema; encrypted string fields holding the redaction marker are cleared
      schemaProcessor.process(stageConfig);
    }
  }

}
