/*
 * Names one object by a resource type and a non-empty ID, in the string forms "type:id" and
 * "urn:type:id". Every factory ends in create, whose constructor checks both parts. of takes the
 * type from a map adaptor's own type or from the entity's class, and fromString parses either
 * string form. Jackson writes the simple name and reads it back through fromString. Equality goes
 * by type and ID only.
 */
package com.ixsadex.apollo.names;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.common.objects.MapEntityAdaptor;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.Optional;

/**
 * Names one administrative object by its type and ID. Its string form (simple name) is
 * "type:id", e.g. "collection:products"; the canonical name adds the "urn:" scheme. Both forms
 * are read by {@link #fromString(String)}.
 */
public final class FusionResource {

    private static final String SEPARATOR = ":";
    private static final String URN_PREFIX = "urn:";

    private final FusionResourceType type;
    private final String id;

    private FusionResource(FusionResourceType type, String id) {
        Preconditions.checkNotNull(type, "resource type may not be null");
        // Empty IDs are rejected, so fromString("collection:") fails here.
        Preconditions.checkArgument(id != null && !id.isEmpty(), "resource id may not be empty");
        this.type = type;
        this.id = id;
    }

    public static FusionResource create(FusionResourceType type, String id) {
        return new FusionResource(type, id);
    }

    public static FusionResource of(Entity entity) {
        return of(entity, entity.getId());
    }

    public static FusionResource of(Object entity, String id) {
        // A map adaptor's type comes from getResourceType rather than from its class.
        if (entity instanceof MapEntityAdaptor) {
            return create(((MapEntityAdaptor) entity).getResourceType(), id);
        }
        return of(entity.getClass(), id);
    }

    public static FusionResource of(Class<?> entityClass, String id) {
        return create(FusionResourceType.of(entityClass), id);
    }

    /**
     * @throws IllegalArgumentException if the value is not "type:id" (optionally with "urn:") of a known type
     */
    @JsonCreator
    public static FusionResource fromString(String value) {
        Preconditions.checkArgument(value != null, "resource string may not be null");
        // Only a lowercase "urn:" prefix is stripped. For "URN:app:x" the type part becomes "URN",
        // which FusionResourceType.of rejects.
        String name = value.startsWith(URN_PREFIX) ? value.substring(URN_PREFIX.length()) : value;
        int separator = name.indexOf(SEPARATOR);
        // A result of -1 means there is no colon, and 0 means the type part is empty; both are
        // rejected.
        if (separator <= 0) {
            throw new IllegalArgumentException("'" + value + "' is not of the form type" + SEPARATOR + "id");
        }
        // The value is split at the first colon only, so the ID may hold more colons:
        // "urn:blob:a:b" gives type blob and ID "a:b".
        return create(FusionResourceType.of(name.substring(0, separator)), name.substring(separator + 1));
    }

    public static FusionResource collection(String id) {
        return create(FusionResourceType.COLLECTION, id);
    }

    public static FusionResource app(String id) {
        return create(FusionResourceType.APP, id);
    }

    public static FusionResource group(String id) {
        return create(FusionResourceType.GROUP, id);
    }

    public static FusionResource blob(String id) {
        return create(FusionResourceType.BLOB, id);
    }

    public static FusionResource task(String id) {
        return create(FusionResourceType.TASK, id);
    }

    public static FusionResource indexPipeline(String id) {
        return create(FusionResourceType.INDEX_PIPELINE, id);
    }

    public static FusionResource parser(String id) {
        return create(FusionResourceType.PARSER, id);
    }

    public FusionResourceType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    @JsonValue
    public String getSimpleName() {
        return type.getName() + SEPARATOR + id;
    }

    public String getCanonicalName() {
        return URN_PREFIX + getSimpleName();
    }

    /** The path of this object on its REST endpoint, relative to the API root, if this service serves it */
    public Optional<URI> getURI() {
        // Types without a REST path, such as task, give no URI.
        if (type.getRestPath() == null) {
            return Optional.empty();
        }
        try {
            // With no scheme or host, this URI constructor quotes characters that are not legal in
            // a path. For example, ID "my app" on collections gives "collections/my%20app".
            return Optional.of(new URI(null, null, type.getRestPath() + "/" + id, null));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid resource id: " + id, e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FusionResource)) return false;
        FusionResource that = (FusionResource) o;
        return type == that.type && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, id);
    }

    @Override
    public String toString() {
        return getSimpleName();
    }
}
