/*
 * Pre-update step that checks the entity against a JSON schema generated from its runtime class
 * and, when one is supplied, a custom AbstractCrudEntityValidator. It merges both results and
 * throws before the update runs if the merged result is invalid; when validation passes, the
 * entity and version are returned as they came.
 */
package com.ixsadex.apollo.component.crud;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationResult;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationResultUtility;
import com.ixsadex.apollo.resources.validators.AbstractCrudEntityValidator;
import com.ixsadex.apollo.store.ItemReadStore;

import java.util.Optional;

public class SchemaValidatingUpdateStrategy<E extends Entity> implements UpdateFunction.PreUpdate<E> {

  private final ObjectMapper objectMapper;

  private final Optional<AbstractCrudEntityValidator<E>> abstractCrudEntityValidatorOptional;

  /**
   * Schema-only variant: with no custom validator supplied, only the generated schema is checked.
   */
  public SchemaValidatingUpdateStrategy(ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
    this.abstractCrudEntityValidatorOptional = Optional.empty();
  }

  public SchemaValidatingUpdateStrategy(ObjectMapper objectMapper,
                                        Optional<AbstractCrudEntityValidator<E>> optionalAbstractCrudEntityValidator) {
    this.objectMapper = objectMapper;
    this.abstractCrudEntityValidatorOptional = optionalAbstractCrudEntityValidator;
  }

  @Override
  public ItemReadStore.ItemAndVersion<E> apply(ItemReadStore.ItemAndVersion<E> entityAndVersion) throws ComponentError {
    return entityAndVersion.map((entity, version) -> {
      // Validate against the JSON schema of the entity
      SchemaValidator validator = new SchemaValidator(objectMapper);
      // The schema comes from the runtime class, so a subclass of E is checked against its own
      // schema rather than the schema of E.
      Class<?> clazz = entity.getClass();
      // A new validator and schema are built on every call; nothing is cached between updates.
      ObjectType schema = SchemaGenerator.processObject(clazz);
      ValidationResult result = validator.validate(entity, schema);

      // Validate against any custom validations
      if (abstractCrudEntityValidatorOptional.isPresent()) {
        AbstractCrudEntityValidator<E> abstractCrudEntityValidator = abstractCrudEntityValidatorOptional.get();
        ValidationResult abstractCrudEntityValidationResult = abstractCrudEntityValidator.validate(entity);
        // The custom check runs even when the schema check has failed, because the throw happens
        // only after the two results are merged.
        result = ValidationResultUtility.merge(result, abstractCrudEntityValidationResult);
      }

      // Throw if the validation failed
      result.throwIfNotValid();
      return entity;
    });
  }
}
