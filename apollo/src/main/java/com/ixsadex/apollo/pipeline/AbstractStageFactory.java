/*
 * Indexes stage classes by the type named in their @AutoDiscover annotation, recording for each
 * its config class and a Guice assisted-factory provider built by the subclass. createStage looks
 * the type up and asks that provider's factory to build the stage from the given parameters.
 */
package com.ixsadex.apollo.pipeline;

import com.google.common.reflect.TypeToken;
import com.google.inject.Provider;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractStageFactory<M> implements StageFactory<M> {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractStageFactory.class);
  protected final Map<String, StageImpl<M>> stages = new HashMap<String,StageImpl<M>>();

  public AbstractStageFactory(Set<Class<?>> classes) {
    for (Class<?> cl : classes) {
      Class<? extends Stage> clazz = cast(cl);
      String type = getType(clazz);
      Provider<StageAssistFactory<M, Stage<M, StageConfig>>> guiceAssistedFactoryProvider = buildGuiceAssistedFactoryProvider(clazz);
      stages.put(type, new StageImpl<>(type, clazz, getConfigClass(clazz), guiceAssistedFactoryProvider));
    }
  }

  private String getType(Class<? extends Stage> clazz) {
    AutoDiscover autoDiscover = clazz.getAnnotation(AutoDiscover.class);
    return autoDiscover.type();
  }

  private Class<? extends StageConfig> getConfigClass(Class<? extends Stage> clazz) {
    TypeToken<?> token = TypeToken.of(clazz);
    // Resolves Configurable's type variable against the class's hierarchy, so a stage class whose
    // Configurable parameter is bound to FooConfig yields FooConfig.
    TypeToken<?> resolved = token.resolveType(Configurable.class.getTypeParameters()[0]);
    return cast(resolved.getRawType());
  }
  
  static <T> Class<? extends T> cast(Class<?> type) { return (Class<? extends T>) type; }

  protected abstract Provider<StageAssistFactory<M, Stage<M, StageConfig>>> buildGuiceAssistedFactoryProvider(Class<? extends Stage> clazz);

  @Override
  public Stage<M, StageConfig> createStage(String type, StageAssistFactoryParams params) {
    // The type must be one returned by getStageTypes; the provider is asked for a factory on every
    // call.
    Provider<StageAssistFactory<M, Stage<M, StageConfig>>> factoryProvider = stages.get(type).guiceAssistedFactoryProvider;
    return factoryProvider.get().create(params);
  }

  @Override
  public Set<String> getStageTypes() {
    // Returns the map's live key view, not a copy.
    return stages.keySet();
  }

  @Override
  public Class<? extends StageConfig> getConfigClass(String type) {
    return stages.get(type).configClass;
  }

  public static class StageImpl<M> {
    public final String type;
    public final Class<? extends Stage> clazz;
    public final Class<? extends StageConfig> configClass;
    public final Provider<StageAssistFactory<M, Stage<M, StageConfig>>> guiceAssistedFactoryProvider;

    public StageImpl(String type, Class<? extends Stage> clazz, Class<? extends StageConfig> configClass, Provider<StageAssistFactory<M, Stage<M, StageConfig>>> guiceAssistedFactoryProvider) {
      this.type = type;
      this.clazz = clazz;
      this.configClass = configClass;
      this.guiceAssistedFactoryProvider = guiceAssistedFactoryProvider;
    }
  }
}
