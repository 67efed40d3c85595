/*
 * Copies the values of fields annotated with Governator's @Configuration into one named layer of
 * the Archaius aggregated configuration, after Guice injects each object. A type listener
 * registered for every type adds an injection listener. Once an instance has been injected, each
 * field with that annotation in its class hierarchy is read reflectively and written under the
 * annotation's key. Supplier-valued fields are unwrapped, and null values are skipped, so nothing
 * is written for them.
 */
package com.ixsadex.apollo.service;

import com.google.common.base.Supplier;
import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;
import com.netflix.config.AggregatedConfiguration;
import com.netflix.config.ConfigurationManager;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationModule implements Module {

  private static final Logger log = LoggerFactory.getLogger(ConfigurationModule.class);

  @Override
  public void configure(Binder binder) {
    // The cast assumes the global config instance is an AggregatedConfiguration. Values are
    // written to the layer named here, not to the aggregate itself.
    final Configuration config = ((AggregatedConfiguration) ConfigurationManager.getConfigInstance())
        .getConfiguration("hard-coded default");
    // Matchers.any() makes the listener fire for every type Guice encounters, so every injected
    // object gets a reflective field scan.
    binder.bindListener(Matchers.any(), new TypeListener() {

      public <I> void hear(TypeLiteral<I> type, TypeEncounter<I> encounter) {
        encounter.register(new InjectionListener<I>() {

          public void afterInjection(I injectee) {
            // getAllFieldsList includes fields inherited from superclasses, so annotated fields
            // declared in a parent class are picked up too.
            List<Field> allFields = FieldUtils.getAllFieldsList(injectee.getClass());
            for (Field field : allFields) {
              if (field.isAnnotationPresent(com.netflix.governator.annotations.Configuration.class)) {
                handleConfigurationField(field, injectee);
              }
            }
          }

          private void handleConfigurationField(Field field, I injectee) {
            com.netflix.governator.annotations.Configuration annotation =
                field.getAnnotation(com.netflix.governator.annotations.Configuration.class);
            String key = annotation.value();
            try {
              // The accessible flag is reset afterwards only if it was off to begin with, leaving
              // the field as it was found.
              boolean acc = field.isAccessible();
              field.setAccessible(true);
              Object value = field.get(injectee);
              if (!acc) {
                field.setAccessible(false);
              }
              // The supplier's get() is called twice: once for the null check and once for the
              // value that is stored.
              if (value instanceof Supplier) {
                if (((Supplier) value).get() != null) {
                  config.setProperty(key, ((Supplier) value).get());
                }
              } else {
                if (value != null) {
                  config.setProperty(key, value);
                }
              }
            } catch (IllegalAccessException e) {
              // Only IllegalAccessException is caught here. That field is then left out of the
              // configuration, and injection of the object carries on.
              log.warn("Cannot access " + key +
                  ". This is not fatal, but this configuration option won't show up in the Configuration REST endpoint. " +
                  "Error was: ", e);
            }
          }
        });
      }
    });
  }
}
