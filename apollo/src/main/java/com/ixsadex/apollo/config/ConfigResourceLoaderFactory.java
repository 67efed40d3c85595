/*
 * Loads typed configuration objects from a JSON resource on the classpath. The factory builds one
 * SchemaValidator from its ObjectMapper and passes both to every loader it returns. Each loader is
 * a Supplier that rereads and parses the resource on every get(). The resource must be a JSON
 * array of objects; each object is keyed by its "id" field, converted to T and validated. A
 * missing resource or a read error gives an empty map.
 */
package com.ixsadex.apollo.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigResourceLoaderFactory {

  private static final Logger LOG = LoggerFactory.getLogger(ConfigResourceLoaderFactory.class);

  private final ObjectMapper objectMapper;
  private final SchemaValidator schemaValidator;

  @Inject
  public ConfigResourceLoaderFactory(final ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
    // One validator is shared by all loaders this factory creates.
    schemaValidator = new SchemaValidator(objectMapper);
  }

  public <T> ConfigResourceLoader<T> loadConfigsFromResource(final String resourceName, final Class<T> clazz, final ClassLoader classLoader) {
    return new ConfigResourceLoader<>(objectMapper, schemaValidator, resourceName, clazz, classLoader);
  }

  public static class ConfigResourceLoader<T> implements Supplier<Map<String, T>> {

    private final ObjectMapper objectMapper;
    private final SchemaValidator schemaValidator;
    private final String resourceName;
    private final Class<T> clazz;
    private ClassLoader classLoader;

    ConfigResourceLoader(
            final ObjectMapper objectMapper,
            final SchemaValidator schemaValidator,
            final String resourceName,
            final Class<T> clazz,
            final ClassLoader classLoader) {
      this.objectMapper = objectMapper;
      this.schemaValidator = schemaValidator;
      this.resourceName = resourceName;
      this.clazz = clazz;
      // A null loader falls back to the context class loader of the thread constructing this
      // object, not the one later calling get.
      this.classLoader = classLoader == null ? Thread.currentThread().getContextClassLoader() : classLoader;
    }

    @Override
    public Map<String, T> get() {

      // A null stream means the resource does not exist, which returns an empty map below.
      InputStream inputStream = classLoader.getResourceAsStream(resourceName);
      if (inputStream != null) {
        try {
          final List<Map<String, Object>> genericConfigs = objectMapper.readValue(inputStream, new TypeReference<List<Map<String, Object>>>() {
          });

          // Null array elements are dropped. Two objects with the same id make toMap throw
          // IllegalStateException, which is not caught here and leaves get.
          Map<String, Map<String, Object>> genericConfigMap = genericConfigs.stream()
                  .filter(Objects::nonNull)
                  .collect(Collectors.toMap(config -> (String)config.get("id"), Function.identity()));

          return genericConfigMap.entrySet().stream().collect(Collectors.toMap(
                  Map.Entry::getKey,
                  entry -> {
                    // convertValue maps the generic map onto clazz and throws
                    // IllegalArgumentException on a mismatch. A validation failure is only logged,
                    // and the converted object is still put in the result.
                    final T typedConfig = objectMapper.convertValue(entry.getValue(), clazz);
                    try{
                      schemaValidator.validate(typedConfig);
                    }catch (Exception e1){
                      LOG.warn("Could not validate config " + entry.getKey() + ", skipping.", e1);
                    }
                    return typedConfig;
                  }
          ));
        } catch (IOException e) {
          // Malformed JSON raises JsonProcessingException, which is an IOException, so it also
          // ends here with an empty map.
          LOG.warn("Could not load default parsing configs from " + resourceName, e);
          return Collections.emptyMap();
        }

      } else {
        return Collections.emptyMap();
      }
    }
  }
}
