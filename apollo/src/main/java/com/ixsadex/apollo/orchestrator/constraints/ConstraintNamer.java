/*
 * Hands out constraint names scoped to an originating class and an event name. A namer is made
 * once per class/event pair through newNamer, and each get call builds a ConstraintName and
 * registers it in one static set shared by all namers. The name's of method then renders the final
 * string for a given resource.
 */
package com.ixsadex.apollo.orchestrator.constraints;

import com.google.common.base.Preconditions;
import com.ixsadex.apollo.names.FusionResource;

import java.util.HashSet;
import java.util.Set;

public class ConstraintNamer {

	/**
	 * Shared by every namer and never cleared, so each allocated name stays recorded for the life
	 * of the class.
	 */
	private static final Set<ConstraintName> names = new HashSet<>();

    /**
     * Synchronized because all namers write to the same HashSet; it throws
     * IllegalArgumentException when the set already contains the new name, and otherwise adds it
     * and returns it.
     */
    private static synchronized ConstraintName allocate(Class<?> originatingClass, String eventName, String constraintName) {
        ConstraintName name = new ConstraintName(originatingClass, eventName, constraintName);
        if (names.contains(name)) {
            throw new IllegalArgumentException("ConstraintNamer " + name + " has already been allocated");
        } else {
            names.add(name);
            return name;
        }
    }

    private final Class<?> originatingClass;

    private final String eventName;

    private ConstraintNamer(Class<?> originatingClass, String eventName) {
        Preconditions.checkNotNull(originatingClass);
        Preconditions.checkNotNull(eventName);
        this.originatingClass = originatingClass;
        this.eventName = eventName;
    }

    public ConstraintName get(String constraintName) {
        return allocate(originatingClass, eventName, constraintName);
    }

    public static ConstraintNamer newNamer(Class<?> originatingClass, String eventName) {
        return new ConstraintNamer(originatingClass, eventName);
    }

	public static class ConstraintName {
		private final Class<?> originatingClass;
		private final String eventName;
		private final String constraintName;

		private ConstraintName(Class<?> originatingClass, String eventName, String constraintName) {
			Preconditions.checkNotNull(originatingClass);
			Preconditions.checkNotNull(eventName);
			Preconditions.checkNotNull(constraintName);
			this.originatingClass = originatingClass;
			this.eventName = eventName;
			this.constraintName = constraintName;
		}

		/**
		 * Joins the four parts with hyphens: class Indexer, event "created", a resource whose
		 * simple name is "docs" and constraint "schema" give "Indexer-created-docs-schema".
		 */
		public String of(FusionResource originatingResource) {
			return String.format("%s-%s-%s-%s",
					originatingClass.getSimpleName(), eventName, originatingResource.getSimpleName(),
					constraintName);
		}
	}

}
