/*
 * Lists the kinds of named objects. Each kind has a lowercase name used in resource strings and
 * JSON, a display name, an optional REST path and the class names of its entities. of(String)
 * matches either that name or the constant name, ignoring case, and throws for anything else.
 * of(Class) walks a class and its superclasses, checking each one and its directly declared
 * interfaces against the class-name lists. The class names are kept as strings, so the listed
 * classes need not be loaded here.
 */
package com.ixsadex.apollo.names;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

/**
 * The kinds of administrative objects. Each has a name (used in resource strings such as
 * "collection:products"), a pretty name for messages, and, for the objects this service serves,
 * the REST path of its endpoint and the classes of its entities.
 */
public enum FusionResourceType {
    /**
     * Only these first four types have a REST path, so only they give a URI in FusionResource.
     */
    APP("app", "App", "apps", "com.ixsadex.apollo.common.models.FusionApp"),
    COLLECTION("collection", "Collection", "collections", "com.ixsadex.apollo.common.models.Collection"),
    GROUP("group", "Object Group", "groups", "com.ixsadex.apollo.common.models.ObjectGroup"),
    BLOB("blob", "Blob", "blobs", "com.ixsadex.apollo.common.models.Blob"),
    TASK("task", "Task", null, "com.ixsadex.apollo.common.models.Task"),
    PARSER("parser", "Parser", null, "com.ixsadex.apollo.pipeline.parse.api.ParserConfig"),
    /**
     * From here on no type lists an entity class, so of(Class) never returns any of them.
     */
    INDEX_PIPELINE("index_pipeline", "Index Pipeline", null),
    QUERY_PIPELINE("query_pipeline", "Query Pipeline", null),
    INDEX_PROFILE("index_profile", "Index Profile", null),
    QUERY_PROFILE("query_profile", "Query Profile", null),
    DATASOURCE("datasource", "Datasource", null),
    SPARK_JOB("spark", "Spark Job", null),
    EXPERIMENT("experiment", "Experiment", null),
    CUSTOM_RULE_TYPE("custom_rule_type", "Custom Rule Type", null),
    APPKIT_APP("appkit_app", "Appkit App", null),
    SUBSCRIPTION("subscription", "Subscription", null),
    DATA_MODEL("data_model", "Data Model", null),
    TEMPLATE("template", "Template", null),
    ZONE("zone", "Zone", null),
    TEMPLATE_SETTINGS("template_settings", "Template Settings", null),
    RESOURCE("resource", "Resource", null),
    NULL("null", "Unknown", null);

    private final String name;
    private final String prettyName;
    private final String restPath;
    /**
     * This array is empty for types given no class names and is never null, because varargs passes
     * an empty array.
     */
    private final String[] entityClassNames;

    FusionResourceType(final String name, final String prettyName, final String restPath, final String... entityClassNames) {
        this.name = name;
        this.prettyName = prettyName;
        this.restPath = restPath;
        this.entityClassNames = entityClassNames;
    }

    @JsonValue
    public String getName() {
        return this.name;
    }

    public String getPrettyName() {
        return this.prettyName;
    }

    /** Path of the REST endpoint that serves this kind of object, or null */
    String getRestPath() {
        return this.restPath;
    }

    @JsonCreator
    public static FusionResourceType of(final String name) {
        if (null == name) throw new IllegalArgumentException("name may not be null");

        for (final FusionResourceType type : values()) {
            // Both "index_pipeline" and "INDEX_PIPELINE" match, and so do "spark" and "SPARK_JOB".
            if (name.equalsIgnoreCase(type.getName()) || name.equalsIgnoreCase(type.name())) {
                return type;
            }
        }

        throw new IllegalArgumentException("Unknown type: " + name);
    }

    /** The type of the entities of the given class (or of one of its super types) */
    public static FusionResourceType of(final Class<?> entityClass) {
        // For example, a subclass of Collection is not listed itself, so the loop moves up to
        // Collection and returns COLLECTION. Super-interfaces of the declared interfaces are not
        // checked.
        for (Class<?> c = entityClass; c != null; c = c.getSuperclass()) {
            FusionResourceType type = forClassName(c.getName());
            for (int i = 0; type == null && i < c.getInterfaces().length; i++) {
                type = forClassName(c.getInterfaces()[i].getName());
            }
            if (type != null) {
                return type;
            }
        }
        throw new IllegalArgumentException("No resource type for " + entityClass.getName());
    }

    private static FusionResourceType forClassName(final String className) {
        for (final FusionResourceType type : values()) {
            // This is a linear scan over all types, and the first type that lists the name wins.
            if (Arrays.asList(type.entityClassNames).contains(className)) {
                return type;
            }
        }
        return null;
    }
}
