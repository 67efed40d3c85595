package com.ixsadex.apollo.store;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.pipeline.PipelineDefinition;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.SchemaProcessorFactory;
import com.ixsadex.apollo.security.crypto.StringEncryptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts a pipeline definition from java to a serialized format with any secrets encrypted.
 *
 * Can't just use a generic class here because we need to be able to convert the stage config class to the corresponding
 * string config domain object.
 *
 * @param <T>
 */
public class EncryptingPipelineWriter<T extends PipelineDefinition<T>> implements ItemWriter<T> {
    private final ObjectMapper mapper;
    private final EncryptingJacksonItemWriter<StageConfig> stageWriter;
    private final Class<T> clazz;

    public EncryptingPipelineWriter(final ObjectMapper mapper,
                                    final StringEncryptor encryptor,
                                    final Class<T> clazz,
                                    final SchemaProcessorFactory schemaProcessorFactory) {
        this.mapper = mapper;
        this.stageWriter = new EncryptingJacksonItemWriter<>(mapper, StageConfig.class, encryptor, schemaProcessorFactory);
        this.clazz = clazz;
    }

    @Override
    public byte[] write(T item) throws IOException {
        final List<StageConfig> encryptedStages = new ArrayList<>();
        for(final StageConfig stageConfig : item.getStageConfigurations()) {
            encryptedStages.add(stageWriter.encryptProperties(stageConfig));
        }

        final T encryptedPipeline = item.getFactory().newPipelineDefinition(
                item.getId(),
                encryptedStages,
                item.getProperties(),
                item.getAdditionalProperties()
        );

        return mapper.writeValueAsBytes(encryptedPipeline);
    }
}
