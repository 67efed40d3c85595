/*
 * Groups two enums used for autocomplete. Each constant carries a name, a display name and a
 * numeric priority. Each enum's of method turns a string back into a constant by matching it
 * against the name field, ignoring case.
 */
package com.ixsadex.apollo.names;

public class AutocompleteEnum {
    public enum EntityType {
        DOCUMENTATION("documentation", "Live Documentation", 1),
        PANEL("pannel", "UI Panel", 2),
        Object("object", "Fusion Object", 3),
        /**
         * NONE has priority -1, the only negative value; the other constants count up from 1.
         */
        NONE("none", "No Prioirity", -1);

        private final String name;
        private final String prettyName;
        private final int priority;

        EntityType(final String name, final String prettyName, final int priority) {
            this.name = name;
            this.prettyName = prettyName;
            this.priority = priority;
        }

        public String getName() {
            return this.name;
        }

        public String getPrettyName() {
            return this.prettyName;
        }

        public int getPriority() {
            return this.priority;
        }

        /**
         * Compares the input with the first constructor argument, not the constant's Java name,
         * and returns the first match in declaration order; for example of("OBJECT") returns
         * Object. A null or unknown input throws IllegalArgumentException.
         */
        public static EntityType of(final String name) {
            if (null == name) throw new IllegalArgumentException("name may not be null");

            for (final EntityType type : values()) {
                if (name.equalsIgnoreCase(type.getName())) {
                    return type;
                }
            }

            throw new IllegalArgumentException("Unknown type: " + name);
        }
    }

    public enum FusionPropertyType {
        /**
         * Here the first argument holds the longer label and the second the short word, so of
         * matches "Fusion Property Name" but not "name".
         */
        ID("ID", "id", 1),
        NAME("Fusion Property Name", "name", 2),
        DESCRIPTION("Fusion Property Description", "description", 3),
        OTHER_TEXT("Other Text", "other", 4);

        private final String name;
        private final String prettyName;
        private final int priority;

        FusionPropertyType(final String name, final String prettyName, final int priority) {
            this.name = name;
            this.prettyName = prettyName;
            this.priority = priority;
        }

        public String getName() {
            return this.name;
        }

        public String getPrettyName() {
            return this.prettyName;
        }

        public int getPriority() {
            return this.priority;
        }

        /**
         * Matches case-insensitively against the name field only; for example of("other text")
         * returns OTHER_TEXT, while of("other") throws IllegalArgumentException, as does null.
         */
        public static FusionPropertyType of(final String name) {
            if (null == name) throw new IllegalArgumentException("name may not be null");

            for (final FusionPropertyType type : values()) {
                if (name.equalsIgnoreCase(type.getName())) {
                    return type;
                }
            }

            throw new IllegalArgumentException("Unknown type: " + name);
        }
    }
}
