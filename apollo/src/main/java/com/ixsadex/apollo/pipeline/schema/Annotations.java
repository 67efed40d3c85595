package com.ixsadex.apollo.pipeline.schema;

import com.ixsadex.apollo.names.FusionResourceType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotations from which {@link SchemaGenerator} builds the JSON schema of a class.
 */
public final class Annotations {

  private Annotations() {
  }

  /**
   * The schema of a class: its type name, title and description.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface Schema {
    String type() default "";

    String title() default "";

    String description() default "";
  }

  /**
   * Makes a field (or a getter) a property of the schema. The name defaults to the field name; the
   * default value is given as a string and converted to the type of the property. The hint
   * "secret" marks a string that is stored encrypted and shown redacted.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.FIELD, ElementType.METHOD})
  public @interface SchemaProperty {
    String name() default "";

    String title() default "";

    String description() default "";

    boolean required() default false;

    String defaultValue() default "";

    String[] hints() default {};
  }

  /**
   * Constraints of a string property (or of the strings of a list); a reference names the resource
   * type (e.g. collection) whose id the string holds.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.FIELD, ElementType.METHOD})
  public @interface StringProperty {
    int minLength() default -1;

    int maxLength() default -1;

    FusionResourceType reference() default FusionResourceType.NULL;
  }

  /**
   * Marks a class whose schema groups its properties.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface UseSchemaGrouping {
  }
}
