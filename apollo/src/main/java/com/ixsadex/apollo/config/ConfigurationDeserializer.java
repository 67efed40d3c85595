/*
 * Builds an instance of an annotated class from a Commons Configuration. deserialize copies the
 * configuration into a tree with list splitting off, narrows it to the class's keyPrefix, and
 * turns it into nested maps with toMap. It then overlays values named by @Key on constructor
 * parameters, fields or getters, found through Jackson introspection. Jackson converts the merged
 * map into the target type.
 */
package com.ixsadex.apollo.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.BasicBeanDescription;
import com.fasterxml.jackson.databind.introspect.BasicClassIntrospector;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Executable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.tree.ConfigurationNode;
import org.apache.commons.lang.text.StrSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create an object from an injected {@link org.apache.commons.configuration.Configuration}.
 *
 * Properties annotated with {@link com.ixsadex.apollo.config.Key} are read from the given configuration key.
 */
public class ConfigurationDeserializer {
  /**
   * A regex matching a comma or a semicolon.
   */
  protected static final String DEFAULT_DELIMITER = "[,;]";
  /**
   * Splits the root value that toMap uses as a key filter, dropping blanks and trimming: " a;
   * b,,c" gives a, b and c.
   */
  private static final Splitter defaultSplitter =  Splitter.onPattern(DEFAULT_DELIMITER).omitEmptyStrings().trimResults();

  private static final Logger log = LoggerFactory.getLogger(ConfigurationDeserializer.class);

  final ObjectMapper mapper;

  public ConfigurationDeserializer(ObjectMapper mapper) {
    this.mapper = mapper;
  }

  public <T> T deserialize(Configuration config, Class<T> configClass) throws IOException {
    HierarchicalConfiguration hierarchicalConfiguration = toHierarchicalConfiguration(config);
    ConfigurationObject annotation = configClass.getAnnotation(ConfigurationObject.class);
    String baseKey = null;
    if(annotation != null) {
      baseKey = annotation.keyPrefix();
    }

    HierarchicalConfiguration subset;
    if(baseKey != null) {
      subset = hierarchicalConfiguration.configurationAt(baseKey);
    } else {
      subset = hierarchicalConfiguration;
    }
    // Tree values go in first, so a @Key value put under the same property name replaces them.
    Map<String, Object> allProps = new HashMap<>();
    allProps.putAll(toMap(subset));
    Map<String, Object> props = findAllKeyAnnotations(config, configClass);
    allProps.putAll(props);
    // Tree leaves arrive as comma-joined strings, so Jackson has to coerce them to the target
    // field types.
    JsonNode node = mapper.valueToTree(allProps);
    return mapper.treeToValue(node, configClass);
  }

  /**
   * The copy keeps each value whole ("a,b" stays a single string) and can resolve ${} through the
   * source's parent interpolator.
   */
  protected static HierarchicalConfiguration toHierarchicalConfiguration(Configuration config) {
    HierarchicalConfiguration hierarchicalConfiguration = new HierarchicalConfiguration() {
      // Substitutor built on this configuration's interpolator
      StrSubstitutor substitutor = new SmarterStringSubstitutor(createInterpolator());

      @Override
      public synchronized StrSubstitutor getSubstitutor() {
        return substitutor;
      }
    };
    // Don't split up comma-separated properties.
    hierarchicalConfiguration.setDelimiterParsingDisabled(true);
    //link up the interpolator to the parent, this will allow for interpolator refs in the contained config properties
    //via ${} to go up to the originating config
    if(config instanceof AbstractConfiguration && ((AbstractConfiguration) config).getInterpolator().getParentInterpolator() != null) {
      log.debug("Hierarchical parent interp: " + hierarchicalConfiguration.getInterpolator().getParentInterpolator() + " changed to " + ((AbstractConfiguration)config).getInterpolator().getParentInterpolator() );
      // Set only when the source already has a parent, for example one that
      // ConfigurationBuilder.build attached with useBaseConfigurationAsDefault, so ${} lookups can
      // reach the base configuration.
      hierarchicalConfiguration.getInterpolator().setParentInterpolator(((AbstractConfiguration) config).getInterpolator().getParentInterpolator());
    }

    for (Iterator<String> keys = config.getKeys(); keys.hasNext(); ) {
      String key = keys.next();
      // Null or empty keys are skipped, because an empty key would address the root node itself.
      if (key != null && !key.isEmpty()) {
        hierarchicalConfiguration.setProperty(key, config.getProperty(key));
      }
    }
    return hierarchicalConfiguration;
  }

  protected Map<String, Object> findAllKeyAnnotations(Configuration config, Class<?> configClass) {
    Map<String, Object> props = new HashMap<>();
    if(mapper != null) {
      BasicBeanDescription beanDescription
              = new BasicClassIntrospector().forDeserialization(mapper.getDeserializationConfig(), mapper.constructType(configClass), null);
      List<BeanPropertyDefinition> properties = beanDescription.findProperties();
      for (BeanPropertyDefinition property : properties) {
        //First check if it's a constructor param
        if (property.hasConstructorParameter() && property.getConstructorParameter().getMember() != null) {
          // Uses the property's parameter index to pick that parameter's annotations from the
          // constructor or factory method.
          Annotation[] annotations = ((Executable) property.getConstructorParameter().getMember()).getParameterAnnotations()[property.getConstructorParameter().getIndex()];
          Key k = getAnnotation(annotations, Key.class);
          if (maybeSetProperty(config, props, k, property.getName())) {
            continue;
          }
        }
        if (property.hasField() && property.getField().getAnnotated() != null) {
          Key k = property.getField().getAnnotated().getAnnotation(Key.class);
          if (maybeSetProperty(config, props, k, property.getName())) {
            continue;
          }
        }
        if(property.hasGetter() && property.getGetter().getAnnotated() != null) {
          Key k = property.getGetter().getAnnotated().getAnnotation(Key.class);
          maybeSetProperty(config, props, k, property.getName());
        }
      }
    }
    return props;
  }

  /**
   * Returns the first annotation whose exact type matches, or null.
   */
  private <T> T getAnnotation(Annotation[] paramWithAnnotation, Class<T> keyClass) {
    for (Annotation annotation : paramWithAnnotation) {
      if(annotation.annotationType().equals(keyClass)){
        return (T)annotation;
      }
    }
    return null;
  }

  private boolean maybeSetProperty(Configuration config, Map<String, Object> props, Key k, String fieldName) {
    if (k != null && k.value() != null && !k.value().isEmpty()) {
      props.put(fieldName, config.getProperty(k.value()));
      return true;
    }
    return false;
  }


  /**
   * A node with children becomes a nested map, and a leaf becomes its values joined with commas.
   * Keys "a.b"=x and "tags"=[x,y] give {a:{b:"x"}, tags:"x,y"}. A name that configurationAt cannot
   * resolve to exactly one node throws IllegalArgumentException; the error is logged and the entry
   * dropped.
   */
  protected Map<String, Object> toMap(HierarchicalConfiguration hierarchicalConfiguration) {
    ConfigurationNode node = hierarchicalConfiguration.getRootNode();
    Map<String, Object> map = new HashMap<>();
    for (ConfigurationNode configurationNode : node.getChildren()) {
      String name = configurationNode.getName();
      if (configurationNode.getChildrenCount() > 0) {
        try {
          map.put(name, toMap(hierarchicalConfiguration.configurationAt(name)));
        } catch (IllegalArgumentException e) {
          log.error("Error trying to turn configuration node '" + name + "' into a map: " + e.getMessage());
        }
      } else {
        try {
          String s = Joiner.on(",").join(hierarchicalConfiguration.getStringArray(name));
          map.put(name, s);
        } catch (IllegalArgumentException e) {
          log.error("Error trying to turn configuration node '" + name + "' into a map: " + e.getMessage());
        }
      }
    }
    // When the root has its own value and the map has children, that value names the children to
    // keep: root "a;b" with children a, b and c leaves a and b. The result is a filtered view of
    // the map.
    if (node.getValue() != null && !map.isEmpty()) {
      // The root node has its own value: treat it as a delimited list of the child keys to keep.
      Set<String> values = Sets.newHashSet(defaultSplitter.split(Strings.nullToEmpty(hierarchicalConfiguration.getString(""))));
      log.trace("Trimming configuration map {} to contain only {}", map.keySet(), values);
      // Just take the received values.
      map = Maps.filterKeys(map, values::contains);
    }
    return map;
  }

  /**
   * Converts any Configuration, with the same rules as above.
   */
  public Map<String, Object> toMap(Configuration configuration) {
    return toMap(toHierarchicalConfiguration(configuration));
  }
}
