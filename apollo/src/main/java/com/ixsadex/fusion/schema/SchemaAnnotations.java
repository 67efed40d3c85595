package com.ixsadex.fusion.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotations of the methods of a {@link Model} describing its properties.
 */
public final class SchemaAnnotations {

  private SchemaAnnotations() {
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface Property {
    String title() default "";

    String description() default "";

    String[] hints() default {};
  }

  /**
   * Marks a model nested in another.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface ObjectSchema {
  }

  /**
   * A number property; its default value is used when the data has none.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface NumberSchema {
    double defaultValue();

    double minimum() default Double.NEGATIVE_INFINITY;

    double maximum() default Double.POSITIVE_INFINITY;
  }

  /**
   * A boolean property; its default value is used when the data has none.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface BooleanSchema {
    boolean defaultValue();
  }
}
