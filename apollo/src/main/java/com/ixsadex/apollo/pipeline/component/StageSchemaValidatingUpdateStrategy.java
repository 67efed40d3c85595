/*
 * Checks a pipeline definition before it is stored. It rejects duplicate stage IDs, clears
 * redaction through PipelineDefinitionMergeUtil, validates each stage configuration against its
 * schema, and rejects stage types outside the known set. Failures are raised as ComponentError
 * with a 400 status. On success the same pipeline object is returned.
 */
package com.ixsadex.apollo.pipeline.component;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.component.crud.UpdateFunction;
import com.ixsadex.apollo.pipeline.PipelineDefinition;
import com.ixsadex.apollo.pipeline.PipelineDefinitionMergeUtil;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.SchemaProcessorFactory;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollo.store.ItemReadStore;

import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Response;

public class StageSchemaValidatingUpdateStrategy<T extends PipelineDefinition<T>> implements UpdateFunction.PreUpdate<T> {

    private final SchemaValidator validator;
    private final Set<String> stageTypes;
    private final SchemaProcessorFactory schemaProcessorFactory;

    public StageSchemaValidatingUpdateStrategy(ObjectMapper objectMapper, Set<String> stageTypes, SchemaProcessorFactory schemaProcessorFactory) {
        this.validator = new SchemaValidator(objectMapper);
        this.stageTypes = stageTypes;
        this.schemaProcessorFactory = schemaProcessorFactory;
    }

    @Override
    public ItemReadStore.ItemAndVersion<T> apply(ItemReadStore.ItemAndVersion<T> entityAndVersion) throws ComponentError {
        return entityAndVersion.map((pipeline, version) -> {
            List<StageConfig> stageConfigurations = pipeline.getStageConfigurations();
            if (!stageConfigurations.isEmpty()) {
                // Example: stage IDs a, b, a give a list size of 3 but only 2 distinct IDs, so the
                // update is rejected.
                long numberOfUniqueStageIds = stageConfigurations.stream().map(StageConfig::getId).distinct().count();
                if (stageConfigurations.size() != numberOfUniqueStageIds) {
                    throw new ComponentError(Errors.General, "Stages with duplicate IDs are not allowed").applyRecommendedHttpStatus(Response.Status.BAD_REQUEST);
                }
            }
            // Runs after the duplicate check and before the per-stage loop, so schema validation
            // sees the configurations as they are after redaction has been cleared.
            PipelineDefinitionMergeUtil.clearRedactionFromPipeline(pipeline, schemaProcessorFactory);

            for (StageConfig initialStageConfig : pipeline.getStageConfigurations()) {
                // Schema validation comes before the type check, so a stage with an invalid config
                // fails here even if its type is also unknown.
                validator.validateStageConfig(initialStageConfig);

                String type = initialStageConfig.getType();
                // A null type passes this check. Only a non-null type missing from stageTypes is
                // rejected, and the error message lists the full valid set.
                if (type != null && !stageTypes.contains(type)) {
                    throw new ComponentError(Errors.General, "Unknown stage type '" + type + "'. Valid stage types: " + stageTypes).applyRecommendedHttpStatus(Response.Status.BAD_REQUEST);
                }
            }

            return pipeline;
        });
    }

}
