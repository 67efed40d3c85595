package com.ixsadex.apollo.resources.validators;

import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationResult;

/**
 * Checks of an entity beyond its JSON schema, run by a CRUD resource before the entity is created or updated
 */
public abstract class AbstractCrudEntityValidator<E extends Entity> {
  public abstract ValidationResult validate(E entity);
}
