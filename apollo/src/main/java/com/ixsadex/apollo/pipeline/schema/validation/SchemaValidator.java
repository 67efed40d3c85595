package com.ixsadex.apollo.pipeline.schema.validation;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.pipeline.schema.AccessibleObjectProxy;
import com.ixsadex.apollo.pipeline.schema.AccessibleProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ArrayType;
import com.ixsadex.apollo.pipeline.schema.BooleanType;
import com.ixsadex.apollo.pipeline.schema.IntegerType;
import com.ixsadex.apollo.pipeline.schema.NumberType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.ReflectionUtils;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.apollo.security.crypto.StringEncryptor;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic Validator capable of validating a schema against a program instance. Validation can occur against POJOs
 * or Maps containing properties as declared in the provided ObjectType object for a schema.
 */
public class SchemaValidator {
    private static final Logger log = LoggerFactory.getLogger(SchemaValidator.class);

    private final ObjectMapper mapper;

    @Inject
    public SchemaValidator(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * @param mapper
     * @param encryptor
     */
    public SchemaValidator(ObjectMapper mapper, StringEncryptor encryptor) {
        this.mapper = mapper;
    }

    /**
     * Validation of an entire object. For this signature, the schema is generated from the class being validated.
     * @param instance
     * @throws IllegalAccessException
     * @throws NoSuchFieldException
     * @return
     */
    public ValidationResult validate(Object instance) throws IllegalAccessException, NoSuchFieldException
    {
        Class<?> clazz = instance.getClass();
        ObjectType schema = SchemaGenerator.processObject(clazz);
        return validate(instance, schema);
    }

    /**
     * Validation of an entire object. For this signature, we provide the schema.
     * @param instance
     * @param schema
     * @return
     */
    public ValidationResult validate(Object instance, ObjectType schema)
    {
        List<ValidationError> errors = new ArrayList<>();
        Object newInstance = validateObject(Optional.<String>absent(), instance, schema, errors);
        return new ValidationResult(newInstance, errors);
    }

    /**
     * Validation of a map properties. The purpose of this method is to validate without creating an instance of the object.
     * The declared schema provides type information needed during validation.
     *
     * @param instanceAsMap
     * @param schema
     * @throws IllegalAccessException
     * @return
     */
    public ValidationResult validate(Map<String, Object> instanceAsMap, ObjectType schema) throws NoSuchFieldException, IllegalAccessException {
        List<ValidationError> errors = new ArrayList<>();
        Map<String,Object> validatedProperties = (Map<String, Object>)validateObject(Optional.<String>absent(), instanceAsMap, schema, errors);
        return new ValidationResult(validatedProperties, errors);
    }

    /**
     * Create an instance of the desired stage config, with default values filled in and any provided in the properties map given.
     * @param clazz
     * @param properties
     * @return
     * @throws IOException
     * @throws NoSuchFieldException
     * @throws IllegalAccessException
     */
    public <T> T newDefaultStageConfig(Class<T> clazz, Map<String, Object> properties) throws IOException, NoSuchFieldException, IllegalAccessException {
        JsonTypeName jsonTypeName = clazz.getAnnotation(JsonTypeName.class);
        Annotations.Schema schema = clazz.getAnnotation(Annotations.Schema.class);
        assert jsonTypeName.value().equals(schema.type());
        String json = null;
        if (properties.size() > 0) {
            properties.put("type", jsonTypeName.value());
            json = mapper.writeValueAsString(properties);
        } else {
            json = "{\"type\": \"" + jsonTypeName.value() + "\"}";
        }
        T stageConfig = mapper.readValue(json, clazz);
        ValidationResult result = validate(stageConfig);
        if (result.isValid()) {
            return stageConfig;
        }
        throw new IOException("Could not create default instance for class " + clazz.getName() + ". Had validation errors: " + result.getErrors());
    }

    /**
     * Create a default instance of a stage config POJO by calling the other newDefaultStageConfig method, passing an empty map
     * @param clazz
     * @return
     * @throws IOException
     * @throws NoSuchFieldException
     * @throws IllegalAccessException
     */
    public <T> T newDefaultStageConfig(Class<T> clazz) throws IOException, NoSuchFieldException, IllegalAccessException {
        return newDefaultStageConfig(clazz, Collections.emptyMap());
    }

    /**
     * Helper method to validate a StageConfig
     * @param instance
     * @return
     * @throws ComponentError
     */
    public ValidationResult validateStageConfig(Object instance) throws ComponentError {

        Class<?> clazz = instance.getClass();
        ObjectType schema = SchemaGenerator.processObject(clazz);
        ValidationResult result = null;
        try {
            result = validate(instance, schema);
            if (!result.isValid()) {
                throw new RESTValidationError(result.getErrors());
            }
        } catch (RESTValidationError e) {
            throw new ComponentError(Errors.General, e).applyRecommendedHttpStatus(Response.Status.BAD_REQUEST);
        } catch (Exception e) {
            throw new ComponentError(Errors.General, e).applyRecommendedHttpStatus(Response.Status.INTERNAL_SERVER_ERROR);
        }
        return result;
    }

    /**
     * Validate the provided schema definition on the specified field.
     *
     * @param field - Describes the schema of the field. Must not be null.
     * @param parent  - the object to validate, and must not be null
     * @param parentName - prefix for any error messages. "." is inserted between this value and the name of the field.
     * @param schema - Schema definition for this field.
     * @param errors - The processing errors to be added to.
     */
    public void validateField(AccessibleProperty field, Object parent, Optional<String> parentName, AnyType schema, List<ValidationError> errors)
    {
        field.getAccessibleObject().setAccessible(true);
        String name = resolveName(parentName, field.getName());

        // obtain the field value (if there is any)
        Object value = ReflectionUtils.getValueForProperty(parent, field, name);
        // validate the field
        value = validateField1(name, value, field.getGenericType(), schema, errors);

        // set the validated value back if the property is backed by a java.lang.reflect.Field (directly or through
        // a proxy), or if the schema has a default value.
        if ( field.getAccessibleObject() instanceof Field
             || schema.getDefaultValue() != null
             || (field.getAccessibleObject() instanceof AccessibleObjectProxy
                  && ((AccessibleObjectProxy)field.getAccessibleObject()).getDelegate() instanceof Field)) {
            ReflectionUtils.setValueForProperty(parent, field, name, value);
        }
    }

    /**
     * Validate the value per the schema definition. Type information is provided for each object as needed.
     * @param name
     * @param value
     * @param type
     * @param schema
     * @param errors
     * @return
     */
    public Object validateField1(String name, Object value, Type type, AnyType schema, List<ValidationError> errors)
    {
        if ( schema instanceof StringType ) {
            try {
                StringType stringSchema = (StringType) schema;
                String format = stringSchema.getFormat();
                if (format != null) {
                    if (format.equalsIgnoreCase("date-time")) {
                        value = validateDate(name, value, (StringType) schema, errors);
                    } else if (format.equalsIgnoreCase("regex")) {
                        value = validateRegex(name, (Pattern) value, (StringType) schema, errors);
                    } else {
                        value = validateString(name, (String) value, (StringType) schema, errors);
                    }
                } else if (type instanceof Class) {
                    if (Enum.class.isAssignableFrom((Class<?>)type)) {
                        value = validateEnum(name, (Enum) value, type, stringSchema, errors);
                    } else {
                        value = validateString(name, (String)value, (StringType) schema, errors);
                    }
                } else {
                    value = validateString(name, (String)value, (StringType) schema, errors);
                }
            } catch (ClassCastException e) {
                errors.add(new ValidationError(name, value, "value.not.string"));
            }
        } else if ( schema instanceof IntegerType ) {
            try {
                value = validateInteger(name, (Number) value, type, (IntegerType) schema, errors);
            } catch (ClassCastException e) {
                errors.add(new ValidationError(name, value, "value.not.integer"));
            }
        } else if ( schema instanceof NumberType ) {
            try {
                value = validateNumber(name, (Number) value, type, (NumberType) schema, errors);
            } catch (ClassCastException e) {
                errors.add(new ValidationError(name, value, "value.not.number"));
            }
        } else if ( schema instanceof ArrayType ) {
            try {
                value = validateArray(name, (Collection<?>) value, type, (ArrayType) schema, errors);
            } catch (ClassCastException e) {
                errors.add(new ValidationError(name, value, "value.not.array"));
            }
        } else if ( schema instanceof ObjectType ) {
            if (((ObjectType) schema).getAdditionalProperties() instanceof AnyType) {
                try {
                    value = validateMap(name, (Map<String, ?>) value, type, (ObjectType) schema, errors);
                } catch (ClassCastException e) {
                    errors.add(new ValidationError(name, value, "value.not.map"));
                }
            } else {
                boolean isAbstractObject = false;
                if (type instanceof Class) {
                    isAbstractObject = Modifier.isAbstract(((Class<?>) type).getModifiers());
                }
                if (isAbstractObject && value != null) {
                    AnyType concreteSchema = SchemaGenerator.processObject(value.getClass());
                    value = validateObject(Optional.of(name), value, (ObjectType)concreteSchema, errors);
                } else {
                    value = validateObject(Optional.of(name), value, (ObjectType)schema, errors);
                }
            }
        } else if ( schema instanceof BooleanType ) {
            try {
                value = validateBoolean(name, (Boolean) value, (BooleanType) schema, errors);
            } catch (ClassCastException e) {
                errors.add(new ValidationError(name, value, "value.not.boolean"));
            }
        }
        return value;
    }

    /**
     * Validate the provided bean or Map object, as appropriate
     * @param name
     * @param value
     * @param schema
     * @param errors
     * @return
     */
    public Object validateObject(Optional<String> name, Object value, ObjectType schema, List<ValidationError> errors)
    {
        if ( value == null ) {
            return value;
        }
        Class<?> clazz = value.getClass();
        if ( Map.class.isAssignableFrom(clazz) ) {
            value = validateObjectMap(name, (Map<String,Object>)value, schema, errors);
        } else {
            value = validateObjectReflect(name, value, schema, errors);
        }
        return value;
    }

    /**
     * Validate an object from the provided Map
     * @param parent
     * @param value
     * @param schema
     * @param errors
     * @return
     */
    public Map<String,Object> validateObjectMap(Optional<String> parent, Map<String,Object> value, ObjectType schema, List<ValidationError> errors) {

        if ( value == null ) {
            return null;
        }
        Map<String, Object> validatedProperties = new HashMap<String, Object>();
        validatedProperties.putAll(value);   // so that additional properties aren't stripped

        for(String name : schema.getProperties().keySet()) {
            String resolvedName = resolveName(parent, name);
            Object property = value.get(name);
            if (property == null) {
                validatedProperties.put(name, null);
                continue;
            }

            AnyType propertySchema = schema.getProperties().get(name);
            Object validatedProperty = null;
            if (propertySchema instanceof ObjectType && property instanceof Map) {
                validatedProperty = validateObjectMap(Optional.of(resolvedName), (Map<String, Object>) property,
                        (ObjectType)schema.getProperties().get(name), errors);
            } else {
                validatedProperty = validateField1(resolvedName, property, property.getClass().getGenericSuperclass(),
                        schema.getProperties().get(name), errors);
            }
            validatedProperties.put(name, validatedProperty);
        }

        if (schema.getRequired() != null) {
            for(String fieldName : schema.getRequired()) {
                Object fieldValue = validatedProperties.get(fieldName);
                if (fieldValue == null) {
                    errors.add(new ValidationError(resolveName(parent, fieldName), fieldValue, "value.required"));
                }
            }
        }

        return validatedProperties;
    }

    /**
     * Uses reflection to examine the object properties
     * @param name
     * @param value
     * @param schema
     * @param errors
     * @return
     */
    public Object validateObjectReflect(Optional<String> name, Object value, ObjectType schema, List<ValidationError> errors)
    {
        if ( value == null ) {
            return null;
        }
        for(String fieldName : schema.getProperties().keySet()) {
            AnyType fieldSchema = schema.getProperties().get(fieldName);
            AccessibleProperty property = fieldSchema.getAccessibleProperty();
            Class<?> clazz = value.getClass();
            if ( property == null ) {
                property = SchemaGenerator.createSchemaFromBaseField(  fieldName, clazz, clazz.getSuperclass() );
                if ( property == null ) {
                    errors.add(new ValidationError(resolveName(name, fieldName), null, "field.not.allowed"));
                    continue;
                }
            }

            validateField(property, value, name, fieldSchema, errors);
        }

        if (schema.getRequired() != null) {
            for(String fieldName : schema.getRequired()) {
                // if the property is not found or not set, report an error
                AnyType fieldSchema = schema.getProperties().get(fieldName);
                AccessibleProperty field = fieldSchema.getAccessibleProperty();
                if (field == null ) {
                    // check base class if not defined in this class
                    Class<?> clazz = value.getClass();
                    field = SchemaGenerator.createSchemaFromBaseField(fieldName, clazz, clazz.getSuperclass());
                    if (field == null) {
                        throw new RuntimeException("Class " + clazz.getName() + " does not have required field " + fieldName);
                    }
                }
                field.getAccessibleObject().setAccessible(true);
                Object fieldValue = ReflectionUtils.getValueForProperty(value, field, fieldName);
                if (fieldValue == null) {
                    errors.add(new ValidationError(resolveName(name, fieldName), null, "value.required"));
                }
            }
        }

        return value;
    }

    /**
     * lookup the field using the provided name. Checks if the name specified matches (in this order):
     *  1. the java name of the field (the name of the field as declared in the java class)
     *  2. the name declared by a SchemaProperty annotation on the field
     *  3. the camel case form of a dashed name, for fields without a SchemaProperty annotation
     * Superclasses are searched if the field is not found.
     *
     * @param clazz
     * @param fieldName
     * @return
     * @throws java.lang.NoSuchFieldException
     */
    private Field getField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
           try {
               Field[] fields = clazz.getDeclaredFields();

               String camelCaseFieldName = null;
               if ( fieldName.contains("-")) {
                   camelCaseFieldName = camelCase(fieldName);
               }

               for (Field field : fields) {

                   if (field.getName().equals(fieldName)) {
                       return field;
                   }
                   else if (field.isAnnotationPresent(Annotations.SchemaProperty.class)) {
                       Annotations.SchemaProperty sp = field.getAnnotation(Annotations.SchemaProperty.class);
                       if (sp.name() != null && sp.name().equals(fieldName))
                           return field;
                   }
                   else if ( camelCaseFieldName != null && field.getName().equals(camelCaseFieldName) )
                       return field;

               }

               for(Method method : clazz.getDeclaredMethods()) {
                   if ( method.isAnnotationPresent(Annotations.SchemaProperty.class)) {
                   }
               }


               return clazz.getDeclaredField(fieldName);
           } catch (NoSuchFieldException e) {
               if (clazz.getSuperclass() != null) {
                   return getField(clazz.getSuperclass(), fieldName);
               }
               throw e;
           }
    }

    private final static Pattern DASH_PATTERN = Pattern.compile("-");

    /**
     * Converts a dash separated name to camel case.
     * @param fieldName
     * @return camelCase
     */
    public static String camelCase(final String fieldName) {
        if ( fieldName == null ) {
            return null;
        }
        StringBuilder ret = new StringBuilder(fieldName.length());
        boolean first = true;
        for (String word : DASH_PATTERN.split(fieldName)) {
            if ( ! word.isEmpty() ) {
                if (first) {
                    first = false;
                    ret.append(word);
                } else {
                    ret.append(Character.toUpperCase(word.charAt(0)));
                    ret.append(word.substring(1));
                }
            }
        }
        return ret.toString();
    }

    /**
     * Validate and return the Map in the provided value.
     * @param name
     * @param value
     * @param schema
     * @param errors
     * @return
     */
    public Map<String,?> validateMap(String name, Map<String,?> value, Type type, ObjectType schema, List<ValidationError> errors)
    {
        if ( value == null ) {
            return value;
        }

        if ( schema.getMinProperties() != null && value.size() < schema.getMinProperties()) {
            errors.add( new ValidationError(name, Collections.unmodifiableMap(value),  "map.too.small"));
        }
        if ( schema.getMaxProperties() != null && value.size() > schema.getMaxProperties()) {
            errors.add( new ValidationError(name, Collections.unmodifiableMap(value),  "map.too.large"));
        }

        // generate a new value for the Map
        Map<String,Object> newValue = new LinkedHashMap<>(value.size());

        // Now validate the additional properties
        if (schema.getAdditionalProperties() instanceof AnyType) {
            AnyType valueSchema = (AnyType) schema.getAdditionalProperties();
            Type valueType = getMapValueType(type);
            for (Map.Entry<String, ?> entry : value.entrySet()) {
                newValue.put(entry.getKey(), validateField1(resolveName(Optional.of(name), entry.getKey()), entry.getValue(),  valueType, valueSchema, errors));
            }
            return newValue;
        } else {
            throw new UnsupportedOperationException("Only schema values are allowed for \"additionalProperties\"");
        }
    }

    /**
     * Validate the array within the value object
     * @param name
     * @param value
     * @param schema
     * @param errors
     * @return
     */
    public Collection<?> validateArray(String name, Collection<?> value, Type type, ArrayType schema, List<ValidationError> errors)
    {
        if ( value == null && schema.getDefaultValue() != null ) {
            if (schema.getDefaultValue() instanceof Collection) {
                value = (Collection<?>)schema.getDefaultValue();
            } else {
                value = Collections.singleton(schema.getDefaultValue());
            }
        }

        if ( value == null ) {
            return null;
        }

        if ( schema.getMinItems() != null && value.size() < schema.getMinItems()) {
            errors.add( new ValidationError(name, Collections.unmodifiableCollection(value), "array.too.small"));
        }
        if ( schema.getMaxItems() != null && value.size() > schema.getMaxItems()) {
            errors.add( new ValidationError(name, Collections.unmodifiableCollection(value), "array.too.large"));
        }

        Collection<Object> newValue = new ArrayList<>(value.size());

        // items of an abstract type are validated against the schema of their concrete class
        Type itemType = getArrayItemType(type);
        boolean isAbstractObject = false;
        if (itemType instanceof Class) {
            isAbstractObject = Modifier.isAbstract(((Class<?>) itemType).getModifiers());
        }
        int i = 0;
        for(Object item : value) {
            String itemName = name + "[" + i++ + "]";
            if ( isAbstractObject ) {
                AnyType itemSchema = SchemaGenerator.processObject(item.getClass());
                newValue.add(validateField1(itemName, item, itemType, itemSchema, errors));
            } else {
                newValue.add(validateField1(itemName, item, itemType, schema.getItems(), errors));
            }
        }
        return newValue;
    }

    /**
     * Validate and return the date in the provided value.
     * @param name
     * @param value
     * @param schema
     * @param errors
     * @return
     */
    public Object validateDate(String name, Object value, StringType schema, List<ValidationError> errors)
    {
        if (value == null) {
            if (schema.getDefaultValue() != null) {
                try {
                    return parseDate(name, schema.getDefaultValue(), mapper);
                } catch (RESTValidationError restValidationError) {
                    errors.addAll(restValidationError.getValidationErrors());
                }
            }
            return null;
        }
        if ( ! (value instanceof Date) ) {
            try {
                return parseDate(name, value.toString(), mapper);
            } catch (RESTValidationError restValidationError) {
                errors.addAll(restValidationError.getValidationErrors());
            }
        } else {
            return value;
        }
        return value;
    }

    /**
     * Parse a date from the provided string
     * @param name
     * @param value
     * @param mapper
     * @return
     * @throws RESTValidationError
     */
    public static Date parseDate(String name, String value, ObjectMapper mapper) throws RESTValidationError
    {
        try {
            // the value is written as a JSON string so that quotes in it can't alter the document
            String json = "{\"date\": " + mapper.writeValueAsString(value) + "}";
            DateHolder holder = mapper.readValue(json, DateHolder.class);
            return holder.date;
        } catch (IOException e) {
            throw new RESTValidationError(new ValidationError(name, value,  "invalid.date", e));
        }
    }

    /**
     * Validate and return the regex pattern in the provided value.
     * @param name
     * @param value
     * @param schema
     * @param errors
     * @return
     */
    public Pattern validateRegex(String name, Pattern value, StringType schema, List<ValidationError> errors)
    {
        if ( value == null && schema.getDefaultValue() != null ) {
            try {
                value = parseRegex(name, schema.getDefaultValue());
            } catch (RESTValidationError restValidationError) {
                errors.addAll(restValidationError.getValidationErrors());
            }
        }
        return value;
    }

    /**
     * Parse a regex pattern from the provided string
     * @param name
     * @param value
     * @return
     * @throws RESTValidationError
     */
    public static Pattern parseRegex(String name, String value) throws RESTValidationError
    {
        try {
            return Pattern.compile(value);
        } catch (PatternSyntaxException e) {
            throw new RESTValidationError(new ValidationError(name, value,  "invalid.regex", e));
        }
    }

    @SuppressWarnings("unchecked")
    public Object validateEnum(String name, Enum value, Type type, StringType schema, List<ValidationError> errors)
    {
        if ( value == null && schema.getDefaultValue() != null ) {
            value = Enum.valueOf((Class)type, schema.getDefaultValue().toUpperCase());
        }
        return value;
    }

    public String validateString(String name, String value, StringType schema, List<ValidationError> errors)
    {
        if ( value == null && schema.getDefaultValue() != null ) {
            value = schema.getDefaultValue();
        }

        if ( value == null ) {
            return value;
        }

        if ( schema.getAllowedValues() != null && ! schema.getAllowedValues().contains(value) ) {
            errors.add( new ValidationError(name, value, "value.not.allowed"));
        }
        if ( schema.getMinLength() != null && value.length() < schema.getMinLength() ) {
            errors.add( new ValidationError(name, value, "string.too.short"));
        }
        if ( schema.getMaxLength() != null && value.length() > schema.getMaxLength() ) {
            errors.add( new ValidationError(name, value, "string.too.long"));
        }
        if ( schema.getPattern() != null && ! Pattern.matches(schema.getPattern(), value)) {
            errors.add( new ValidationError(name, value, "string.no.match"));
        }
        if ( schema.getFormat() != null
             && ! schema.getFormat().equalsIgnoreCase("email")
             && ! schema.getFormat().equalsIgnoreCase("hostname")
             && ! schema.getFormat().equalsIgnoreCase("ipv4")
             && ! schema.getFormat().equalsIgnoreCase("ipv6")) {
            if ( schema.getFormat().equalsIgnoreCase("url") ) {
                try {
                    URL url = new URL(value);
                } catch (MalformedURLException e) {
                    errors.add( new ValidationError(name, value, "invalid.url", e));
                }
            } else if ( schema.getFormat().equalsIgnoreCase("uri") ) {
                try {
                    URI uri = new URI(value);
                } catch (URISyntaxException e) {
                    errors.add( new ValidationError(name, value, "invalid.uri", e));
                }
            }
        }
        if ( schema.getReference() != null ) {
        }
        return value;
    }

    /**
     * Validates an integer number. The return value may change based on the declared type and the type of the
     * incoming value object.
     * @param name
     * @param value
     * @param schema
     * @param errors
     * @return
     */
    public Number validateInteger(String name, Number value, Type type, IntegerType schema, List<ValidationError> errors)
    {
        if ( value == null && schema.getDefaultValue() != null ) {
            value = schema.getDefaultValue();
        }

        if ( value == null ) {
            return value;
        }

        // If the declared type is not a class, use the value's type: Integer stays Integer, anything else becomes Long.
        Class<?> valueType = value.getClass();

        long longValue = value.longValue();

        if ( schema.getAllowedValues() != null && ! schema.getAllowedValues().contains(longValue) ) {
            errors.add( new ValidationError(name, longValue, "value.not.allowed"));
        }
        if ( schema.getMinimum() != null
                && ( (schema.getExclusiveMinimum() && longValue <= schema.getMinimum() ) || ( ! schema.getExclusiveMinimum() && longValue < schema.getMinimum() ) ) ) {
            errors.add( new ValidationError(name, longValue, "number.too.small"));
        }
        if ( schema.getMaximum() != null
                && ( (schema.getExclusiveMaximum() && longValue >= schema.getMaximum() ) || ( ! schema.getExclusiveMaximum() && longValue > schema.getMaximum() ) ) ) {
            errors.add( new ValidationError(name, longValue, "number.too.large"));
        }
        if ( schema.getMultipleOf() != null
                && longValue % schema.getMultipleOf() != 0L) {
            errors.add( new ValidationError(name, longValue, "number.not.multiple"));
        }

        if ( type instanceof Class) {
            if (Integer.class.isAssignableFrom((Class<?>)type)) {
                return new Integer((int) longValue);
            } else {
                return new Long(longValue);
            }
        }

        if (Integer.class.isAssignableFrom(valueType)) {
            return new Integer((int) longValue);
        } else {
            return new Long(longValue);
        }
    }

    /**
     * Validates a number. The return value may change based on the declared type and the type of the incoming
     * value object.
     * @param name
     * @param value
     * @param schema
     * @param errors
     * @return
     */
    public Number validateNumber(String name, Number value, Type type, NumberType schema, List<ValidationError> errors)
    {
        if ( value == null && schema.getDefaultValue() != null ) {
            value = schema.getDefaultValue();
        }

        if ( value == null ) {
            return value;
        }

        // If the declared type is not a class, use the value's type: Float stays Float, anything else becomes Double.
        Class<?> valueType = value.getClass();

        double doubleValue = value.doubleValue();

        if ( schema.getAllowedValues() != null && ! schema.getAllowedValues().contains(doubleValue) ) {
            errors.add( new ValidationError(name, doubleValue, "value.not.allowed"));
        }
        if ( schema.getMinimum() != null
                && ( (schema.getExclusiveMinimum() && doubleValue <= schema.getMinimum() ) || ( ! schema.getExclusiveMinimum() && doubleValue < schema.getMinimum() ) ) ) {
            errors.add( new ValidationError(name, doubleValue, "number.too.small"));
        }
        if ( schema.getMaximum() != null
                && ( (schema.getExclusiveMaximum() && doubleValue >= schema.getMaximum() ) || ( ! schema.getExclusiveMaximum() && doubleValue > schema.getMaximum() ) ) ) {
            errors.add( new ValidationError(name, doubleValue, "number.too.large"));
        }
        if ( schema.getMultipleOf() != null
                && doubleValue % schema.getMultipleOf() != 0L) {
            errors.add( new ValidationError(name, doubleValue, "number.not.multiple"));
        }

        if ( type instanceof Class) {
            if (Float.class.isAssignableFrom((Class<?>)type)) {
                return new Float((float) doubleValue);
            } else {
                return new Double(doubleValue);
            }
        }

        if (Float.class.isAssignableFrom(valueType)) {
            return new Float((float) doubleValue);
        } else {
            return new Double(doubleValue);
        }
    }

    public Boolean validateBoolean(String name, Boolean value, BooleanType schema, List<ValidationError> errors)
    {
        if ( value == null && schema.getDefaultValue() != null ) {
            value = schema.getDefaultValue();
        }
        return value;
    }

    /**
     * compose a new name based on the parent name and the name provided.
     * @param parentName
     * @param childName
     * @return
     */
    public static String resolveName(Optional<String> parentName, String childName)
    {
        if ( parentName.isPresent() ) {
            return parentName.get() + "." + childName;
        } else {
            return childName;
        }
    }

    /**
     * If the provided type is a ParameterizedType, then return the type argument specified for the Collection type.
     * Assumes Collections only have one argument in the type parameters.
     *
     * @param type
     * @return
     */
    public static Type getArrayItemType(Type type)
    {
        if ( type instanceof ParameterizedType ) {
            Type rawType = ((ParameterizedType)type).getRawType();
            if ( ! Collection.class.isAssignableFrom((Class<?>)((ParameterizedType) type).getRawType())) {
                throw new IllegalArgumentException("Expected a Type for a Collection class");
            }
            Type[] typeParams = ((ParameterizedType) type).getActualTypeArguments();
            if ( typeParams.length != 1) {
                throw new IllegalArgumentException("Only expected one type argument for a Collection type");
            }
            return typeParams[0];
        } else {
            throw new IllegalArgumentException("Expected a ParameterizedType for a Collection's type arguments");
        }
    }

    /**
     * If the provided type is a ParameterizedType, then return the type argument specified for the Value in a Map.
     * Assumes types for Maps are specified like: Map<String,T> where T can be anything.
     *
     * @param type
     * @return
     */
    public static Type getMapValueType(Type type)
    {
        if ( type instanceof ParameterizedType ) {
            if ( ! Map.class.isAssignableFrom((Class<?>)((ParameterizedType) type).getRawType())) {
                throw new IllegalArgumentException("Expected a Type for a Map class");
            }
            Type[] typeParams = ((ParameterizedType) type).getActualTypeArguments();
            if ( typeParams.length != 2) {
                throw new IllegalArgumentException("Only expected two type arguments for a Map type");
            }
            if ( ! String.class.isAssignableFrom((Class<?>)typeParams[0])) {
                throw new IllegalArgumentException("Expected first type argument to be a String for Map type");
            }
            return typeParams[1];
        } else {
            throw new IllegalArgumentException("Expected a ParameterizedType for a Map's type arguments");
        }
    }

    /**
     * Holder used to let the mapper deserialize a single date value.
     */
    private static class DateHolder {
        public Date date;
    }

}
