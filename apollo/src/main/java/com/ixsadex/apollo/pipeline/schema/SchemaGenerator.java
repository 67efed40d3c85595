/*
 * Builds an ObjectType for a class by reflection: each non-static field and each non-static
 * no-argument method carrying SchemaProperty becomes a property whose schema comes from its Java
 * type, with title, description, hints, default and string limits taken from the annotations.
 * Classes are walked from the topmost superclass down, so base properties are added first.
 * schemaOf maps a Java type to a schema and recurses into element types, map value types and
 * nested classes; the inProgress set, shared through one call of the public processObject, stops a
 * class that refers to itself from being expanded without end.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.ixsadex.apollo.names.FusionResourceType;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Builds the JSON schema of a class from its fields and getters annotated with
 * {@link Annotations.SchemaProperty}; the properties of superclasses come first.
 */
public class SchemaGenerator {

  private SchemaGenerator() {
  }

  public static ObjectType processObject(Class<?> clazz) {
    return processObject(clazz, new HashSet<>());
  }

  private static ObjectType processObject(Class<?> clazz, Set<Class<?>> inProgress) {
    ObjectType schema = ObjectType.create();
    Annotations.Schema annotation = clazz.getAnnotation(Annotations.Schema.class);
    if (annotation != null) {
      schema.withTitle(emptyToNull(annotation.title())).withDescription(emptyToNull(annotation.description()));
    }
    schema.withUseSchemaGrouping(clazz.getAnnotation(Annotations.UseSchemaGrouping.class));
    // a class met again while its own schema is built (a recursive type) stays an empty object
    if (!inProgress.add(clazz)) {
      return schema;
    }
    // addFirst puts the topmost superclass at the front; Object itself is left out.
    LinkedList<Class<?>> hierarchy = new LinkedList<>();
    for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
      hierarchy.addFirst(c);
    }
    for (Class<?> c : hierarchy) {
      for (Field field : c.getDeclaredFields()) {
        Annotations.SchemaProperty property = field.getAnnotation(Annotations.SchemaProperty.class);
        if (property != null && !Modifier.isStatic(field.getModifiers())) {
          addProperty(schema, propertyName(property, field.getName()), field, field.getGenericType(), inProgress);
        }
      }
      for (Method method : c.getDeclaredMethods()) {
        Annotations.SchemaProperty property = method.getAnnotation(Annotations.SchemaProperty.class);
        if (property != null && !Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 0) {
          // getMaxRows gives MaxRows here and maxRows below, and isEnabled gives enabled; a name
          // without a get or is prefix, such as size, is kept as it is.
          String fieldName = method.getName().replaceFirst("^(get|is)(.)", "$2");
          fieldName = Character.toLowerCase(fieldName.charAt(0)) + fieldName.substring(1);
          Field backingField = findField(c, fieldName);
          // A getter whose backing field exists is wrapped together with that field, so writes can
          // reach the field when there is no setter.
          AccessibleObject accessible = backingField != null ? new AccessibleObjectProxy(method, backingField) : method;
          addProperty(schema, propertyName(property, fieldName), accessible, method.getGenericReturnType(), inProgress);
        }
      }
    }
    // Removed on the way out, so only a class repeated along the current nesting path is cut
    // short; the same class met again in a sibling property is expanded fully.
    inProgress.remove(clazz);
    return schema;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static void addProperty(ObjectType schema, String name, AccessibleObject accessible, Type type, Set<Class<?>> inProgress) {
    Annotations.SchemaProperty property = accessible.getAnnotation(Annotations.SchemaProperty.class);
    AnyType propertySchema = schemaOf(type, inProgress);
    // The recorded accessor is what SchemaProcessor later uses to read and write this property's
    // value.
    propertySchema.withAccessibleProperty(new AccessibleProperty(name, accessible, type));
    propertySchema.withTitle(emptyToNull(property.title())).withDescription(emptyToNull(property.description()));
    if (property.hints().length > 0) {
      propertySchema.withHints(property.hints());
    }
    // An empty default string means no default, since annotation attributes cannot be null.
    if (!property.defaultValue().isEmpty()) {
      setDefaultValue(propertySchema, property.defaultValue());
    }
    Annotations.StringProperty stringProperty = accessible.getAnnotation(Annotations.StringProperty.class);
    // For a list, the string limits go to the item schema, so on a List<String> a maxLength of 10
    // limits each item.
    AnyType stringSchema = propertySchema instanceof ArrayType ? ((ArrayType) propertySchema).getItems() : propertySchema;
    if (stringProperty != null && stringSchema instanceof StringType) {
      StringType string = (StringType) stringSchema;
      // A negative length means the limit is not set.
      if (stringProperty.minLength() >= 0) {
        string.withMinLength(stringProperty.minLength());
      }
      if (stringProperty.maxLength() >= 0) {
        string.withMaxLength(stringProperty.maxLength());
      }
      // NULL marks a property that refers to no resource type.
      if (stringProperty.reference() != FusionResourceType.NULL) {
        string.withReference(stringProperty.reference().getName());
      }
    }
    if (property.required()) {
      schema.withRequired(name);
    }
    schema.withProperty(name, propertySchema);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static void setDefaultValue(AnyType schema, String value) {
    if (schema instanceof ArrayType) {
      // a single default item; the validator turns it into a list
      AnyType items = ((ArrayType) schema).getItems();
      ArrayType array = (ArrayType) schema;
      // Trace for List<Long> with default "5": the Long item schema gets 5L, the array takes 5L as
      // its default, and the item's default is cleared again. With object items the raw string is
      // kept as the array default.
      if (items != null && !(items instanceof ObjectType)) {
        setDefaultValue(items, value);
        array.withDefaultValue(items.getDefaultValue());
        items.withDefaultValue(null);
      } else {
        array.withDefaultValue(value);
      }
    } else if (schema instanceof IntegerType) {
      // Text that is not a whole number throws NumberFormatException, which ends the whole schema
      // build.
      schema.withDefaultValue(Long.valueOf(value));
    } else if (schema instanceof NumberType) {
      schema.withDefaultValue(Double.valueOf(value));
    } else if (schema instanceof BooleanType) {
      // Boolean.valueOf yields true only for "true" in any letter case; any other text gives
      // false.
      schema.withDefaultValue(Boolean.valueOf(value));
    } else if (schema instanceof StringType) {
      schema.withDefaultValue(value);
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  static AnyType schemaOf(Type type, Set<Class<?>> inProgress) {
    // The checks run in order and the first match wins: char, Character and boolean are matched
    // before the primitive test, and the integer types before the Number test, so float, double
    // and BigDecimal end up as NumberType.
    Class<?> raw = rawClass(type);
    if (raw == String.class || raw == char.class || raw == Character.class) {
      return new StringType();
    } else if (raw.isEnum()) {
      return new StringType().withAllowedValues(Arrays.stream(raw.getEnumConstants()).map(Object::toString).collect(Collectors.toList()));
    } else if (raw == Pattern.class) {
      return new StringType().withFormat("regex");
    } else if (Date.class.isAssignableFrom(raw)) {
      return new StringType().withFormat("date-time");
    } else if (raw == boolean.class || raw == Boolean.class) {
      return new BooleanType();
    } else if (raw == int.class || raw == long.class || raw == short.class || raw == byte.class || raw == Integer.class
               || raw == Long.class || raw == Short.class || raw == Byte.class || raw == BigInteger.class) {
      return new IntegerType();
    } else if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
      return new NumberType();
    } else if (Collection.class.isAssignableFrom(raw)) {
      ArrayType array = new ArrayType();
      // A raw collection has no type argument and gets an empty object as its item schema.
      array.items = schemaOf(typeArgument(type, 0), inProgress);
      return array;
    } else if (Map.class.isAssignableFrom(raw)) {
      // Keys are not described; the second type argument sets the schema of every value.
      return ObjectType.create().withAdditionalProperties(schemaOf(typeArgument(type, 1), inProgress));
    } else if (raw == Object.class) {
      return ObjectType.create();
    }
    // Any other class is described by its own annotated properties.
    return processObject(raw, inProgress);
  }

  private static Class<?> rawClass(Type type) {
    if (type instanceof Class) {
      return (Class<?>) type;
    } else if (type instanceof ParameterizedType) {
      return rawClass(((ParameterizedType) type).getRawType());
    } else if (type instanceof WildcardType) {
      // ? extends Foo resolves to Foo and a plain ? to Object; type variables and generic arrays
      // fall through to Object.
      return rawClass(((WildcardType) type).getUpperBounds()[0]);
    }
    return Object.class;
  }

  private static Type typeArgument(Type type, int index) {
    if (type instanceof ParameterizedType && ((ParameterizedType) type).getActualTypeArguments().length > index) {
      return ((ParameterizedType) type).getActualTypeArguments()[index];
    }
    return Object.class;
  }

  /**
   * Finds the field of a property by its Java name or by the name its SchemaProperty declares,
   * in the class and then in the base classes from the given one up.
   *
   * @return the property, or null if no class declares it
   */
  public static AccessibleProperty createSchemaFromBaseField(String fieldName, Class<?> clazz, Class<?> superClazz) {
    // The loop visits clazz, then jumps to superClazz and climbs from there: for C extends B
    // extends A with superClazz A it searches C, A and Object, never B.
    for (Class<?> c = clazz; c != null; c = c == clazz ? superClazz : c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        Annotations.SchemaProperty property = field.getAnnotation(Annotations.SchemaProperty.class);
        if (field.getName().equals(fieldName) || (property != null && property.name().equals(fieldName))) {
          // The returned property takes the requested name, not the field's Java name.
          return new AccessibleProperty(fieldName, field, field.getGenericType());
        }
      }
    }
    return null;
  }

  private static Field findField(Class<?> clazz, String name) {
    for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
      try {
        return c.getDeclaredField(name);
      } catch (NoSuchFieldException e) {
        // look in the base class
      }
    }
    return null;
  }

  private static String propertyName(Annotations.SchemaProperty property, String javaName) {
    return property.name().isEmpty() ? javaName : property.name();
  }

  /**
   * Turns unset annotation text into null, so an empty title or description is passed on as null.
   */
  private static String emptyToNull(String value) {
    return value == null || value.isEmpty() ? null : value;
  }
}
