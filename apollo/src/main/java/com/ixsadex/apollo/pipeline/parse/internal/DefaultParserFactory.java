/*
 * Turns a parser stage config into a ready RuntimeParser. The config's type string picks a Parser
 * class from the injected map, the Spring BeanFactory supplies the instance, init receives the
 * config, and DefaultRuntimeParser wraps the result with metrics and logging context. The same map
 * also answers which types exist and, through each class's Parser type argument, which config
 * class a type expects.
 */
package com.ixsadex.apollo.pipeline.parse.internal;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableMap;
import com.google.common.reflect.TypeToken;
import com.ixsadex.apollo.pipeline.parse.api.Parser;
import com.ixsadex.apollo.pipeline.parse.api.ParserStageConfig;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultParserFactory implements ParserFactory {

    private final Map<String, Class<? extends Parser>> parserClasses;
    private final MetricRegistry defaultMetricRegistry;
    private final BeanFactory beanFactory;

    @Inject
    public DefaultParserFactory(Map<String, Class<? extends Parser>> parserClasses, BeanFactory beanFactory, MetricRegistry metricRegistry) {
        // Copied into an immutable map, so later changes to the injected map do not affect
        // lookups; copyOf also rejects null keys or values.
        this.parserClasses = ImmutableMap.copyOf(parserClasses);
        this.beanFactory = beanFactory;
        this.defaultMetricRegistry = metricRegistry;
    }
    @Override
    public RuntimeParser create(ParserStageConfig parserStageConfig) {
        // Uses the injected registry when the caller does not supply one.
        return create(parserStageConfig, defaultMetricRegistry);
    }

    @Override
    public RuntimeParser create(ParserStageConfig parserStageConfig,
                                MetricRegistry metricRegistry) {
        Class<? extends Parser> parserClass = parserClasses.get(parserStageConfig.getType());
        if (parserClass == null) {
            throw new IllegalArgumentException("Unknown parser type '" + parserStageConfig.getType() + "'");
        }

        // NOTE: Spring specific solution:
        Parser<ParserStageConfig> parser = beanFactory.getBean(parserClass);

        // Each instance this method obtains is given its config through init before it is wrapped.
        parser.init(parserStageConfig);
        return DefaultRuntimeParser.create(parser, parserStageConfig, metricRegistry);
    }

    @Override
    public Set<String> getParserTypes() {
        // A view of the immutable map, so callers cannot change the set of registered types
        // through it.
        return parserClasses.keySet();
    }

    @Override
    public Class<? extends ParserStageConfig> getConfigClass(String type) {
        Class<? extends Parser> parserClass = parserClasses.get(type);
        if (parserClass == null) {
            throw new IllegalArgumentException("Unknown parser type '" + type + "'");
        }
        Class<? extends ParserStageConfig> parserConfigClass = getConfigClass(parserClass);
        return parserConfigClass;
    }

    private static Class<? extends ParserStageConfig> getConfigClass(Class<? extends Parser> clazz) {
        // resolve the config type parameter of Parser for the given parser class
        TypeToken<?> token = TypeToken.of(clazz);
        // Resolves Parser's type variable against the given class; for example, XmlParser
        // implements Parser<XmlParserStageConfig>, so the result is XmlParserStageConfig.
        TypeToken<?> resolved = token.resolveType(Parser.class.getTypeParameters()[0]);
        return cast(resolved.getRawType());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> Class<? extends T> cast(final Class<?> type) {
        // An unchecked raw cast that only narrows the static type, with no check at runtime.
        return (Class)type;
    }

}
