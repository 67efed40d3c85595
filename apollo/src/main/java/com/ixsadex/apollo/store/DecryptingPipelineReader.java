package com.ixsadex.apollo.store;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.pipeline.PipelineDefinition;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.SchemaProcessorFactory;
import com.ixsadex.apollo.security.crypto.StringDecryptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts a pipeline definition from serialized JSON format into a java representation while also decrypting any
 * secrets configured in the stage configs.
 *
 * Can't just use a generic class here because we need to be able to convert the implicit string config domain objects
 * to the desired stage config class (helps with stage type to class mapping)
 *
 * @param <T>
 */
public class DecryptingPipelineReader<T extends PipelineDefinition<T>> implements ItemReader<T> {
    private final ObjectMapper mapper;
    private final DecryptingJacksonItemReader<StageConfig> stageReader;
    private final Class<T> clazz;

    public DecryptingPipelineReader(final ObjectMapper mapper,
                                    final StringDecryptor decryptor,
                                    final Class<T> clazz,
                                    final SchemaProcessorFactory schemaProcessorFactory) {
        this.mapper = mapper;
        this.stageReader = new DecryptingJacksonItemReader<StageConfig>(mapper, StageConfig.class, decryptor, schemaProcessorFactory);
        this.clazz = clazz;
    }

    @Override
    public T read(byte[] bytes) throws IOException {
        final T obj = mapper.readValue(bytes, clazz);
        final List<StageConfig> decryptedStages = new ArrayList<>();
        for(final StageConfig stage : obj.getStageConfigurations()) {
            decryptedStages.add(stageReader.decryptProperties(stage));
        }

        return obj.getFactory().newPipelineDefinition(
                obj.getId(),
                decryptedStages,
                obj.getProperties(),
                obj.getAdditionalProperties()
        );
    }
}
