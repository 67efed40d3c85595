/*
 * Describes one create, update or delete on a resource. It holds the affected entity, which may be
 * null, request parameters and a flag for external origin. Action and resource are required. The
 * parameters are kept in a map owned by the event. mapEntity and testEntity give typed,
 * null-tolerant access to the entity. Equality covers action, resource and parameters only.
 */
package com.ixsadex.apollo.orchestrator;

import com.google.common.base.Preconditions;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.names.FusionResource;

import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

public class CrudEvent {
    private final CrudAction action;
    private final FusionResource resource;
    private final MultivaluedMap<String, String> params;
    private final Entity entity;
    private final boolean external;

    public CrudEvent(CrudAction action, Entity entity, FusionResource resource) {
        this(action, entity, resource, new MultivaluedHashMap<>());
    }

    public CrudEvent(CrudAction action, @Nullable Entity entity, FusionResource resource, MultivaluedMap<String, String> params) {
        this(action, entity, resource, params, false);
    }

    public CrudEvent(CrudAction action, @Nullable Entity entity, FusionResource resource, MultivaluedMap<String, String> params, boolean external) {
        // Both checks throw NullPointerException with the given message before any field is set.
        Preconditions.checkNotNull(action, "CrudAction cannot be null");
        Preconditions.checkNotNull(resource, "FusionResource cannot be null");

        this.action = action;
        this.resource = resource;
        // A new map is filled from params, so adding or removing keys in the caller's map
        // afterwards does not change this event; a null params becomes an empty map.
        if (params != null) {
            this.params = new MultivaluedHashMap<>();
            this.params.putAll(params);
        } else {
            this.params = new MultivaluedHashMap<>();
        }
        this.entity = entity;
        this.external = external;
    }

    public CrudAction getAction() {
        return this.action;
    }

    public Entity getEntity() {
        return this.entity;
    }

    /**
     * Returns defaultReturnValue when the entity is null or not an instance of entityClazz; for
     * example, with an entity of another class, mapEntity(SomeType.class, f, "x") returns "x" and
     * f is never called. The cast below runs only after the isAssignableFrom check.
     */
    public <T extends Entity, V> V mapEntity(Class<T> entityClazz, Function<T, V> valueFunction, V defaultReturnValue) {
        if (entity == null) {
            return defaultReturnValue;
        } else if (entityClazz.isAssignableFrom(entity.getClass())) {
            return valueFunction.apply((T) entity);
        } else {
            return defaultReturnValue;
        }
    }

    /**
     * A null entity yields false without calling the predicate.
     */
    public boolean testEntity(Predicate<Entity> predicate) {
        if (entity == null) {
            return false;
        } else {
            return predicate.test(entity);
        }
    }

    public FusionResource getResource() {
        return this.resource;
    }

    /**
     * Returns the event's own map, not a copy; changing it also changes this event's equals and
     * hashCode.
     */
    public MultivaluedMap<String, String> getParams() {
        return this.params;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof CrudEvent)) return false;

        final CrudEvent crudEvent = (CrudEvent) o;

        // CrudAction is an enum, so comparing by reference is enough; entity and external take no
        // part in equality, so two events that differ only in those are equal.
        if (getAction() != crudEvent.getAction()) return false;
        if (getResource() != null ? !getResource().equals(crudEvent.getResource()) : crudEvent.getResource() != null)
            return false;
        return getParams() != null ? getParams().equals(crudEvent.getParams()) : crudEvent.getParams() == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal events get equal hash codes.
        int result = getAction() != null ? getAction().hashCode() : 0;
        result = 31 * result + (getResource() != null ? getResource().hashCode() : 0);
        result = 31 * result + (getParams() != null ? getParams().hashCode() : 0);
        return result;
    }

    public boolean isExternal() {
        return external;
    }

    public enum CrudAction {
        CREATE, UPDATE, DELETE
    }
}
