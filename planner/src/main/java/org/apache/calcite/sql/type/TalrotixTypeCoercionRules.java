package org.apache.calcite.sql.type;

import com.google.common.collect.ImmutableSet;

import java.util.Map;

/**
 * Installs the Talrotix type coercion rules, built from the lenient default
 * rules with extra implicit casts into a few target types.
 */
public abstract class TalrotixTypeCoercionRules {
    //~ Constructors -----------------------------------------------------------

    // Suppresses default constructor, ensuring that it cannot be
    // instantiated.
    private TalrotixTypeCoercionRules() {}

    /**
     * Copies the lenient mapping and adds numeric sources for VARBINARY, character and binary
     * sources for GEOMETRY, and ARRAY for VARCHAR. A target missing from the lenient mapping gets
     * no entry. The rules are set only for the calling thread, so each thread that needs them must
     * call this.
     */
    public static synchronized void initTalrotixDefaultCasts() {
        final SqlTypeMappingRules.Builder builder = SqlTypeMappingRules.builder();
        final SqlTypeCoercionRule defaultRules = SqlTypeCoercionRule.lenientInstance();

        // Copy the lenient mapping, widening the source types allowed for a few target types
        for (Map.Entry<SqlTypeName, ImmutableSet<SqlTypeName>> entry: defaultRules.getTypeMapping().entrySet()) {
            if (entry.getKey().equals(SqlTypeName.VARBINARY)) {
                SqlTypeName toTypeName = entry.getKey();
                final ImmutableSet<SqlTypeName> fromTypes = entry.getValue();
                final ImmutableSet<SqlTypeName> newFromTypes = ImmutableSet.<SqlTypeName>builder()
                        .addAll(fromTypes)
                        .addAll(SqlTypeName.NUMERIC_TYPES)
                        .build();
                builder.add(toTypeName, newFromTypes);
            } else if (entry.getKey().equals(SqlTypeName.GEOMETRY)) {
                SqlTypeName toTypeName = entry.getKey();
                final ImmutableSet<SqlTypeName> fromTypes = entry.getValue();
                final ImmutableSet<SqlTypeName> newFromTypes = ImmutableSet.<SqlTypeName>builder()
                        .addAll(fromTypes)
                        .addAll(SqlTypeName.CHAR_TYPES)
                        .addAll(SqlTypeName.BINARY_TYPES)
                        .build();
                builder.add(toTypeName, newFromTypes);
            } else if (entry.getKey().equals(SqlTypeName.VARCHAR)) {
                SqlTypeName toTypeName = entry.getKey();
                final ImmutableSet<SqlTypeName> fromTypes = entry.getValue();
                final ImmutableSet<SqlTypeName> newFromTypes = ImmutableSet.<SqlTypeName>builder()
                        .addAll(fromTypes)
                        .add(SqlTypeName.ARRAY)
                        .build();
                builder.add(toTypeName, newFromTypes);
            } else {
                builder.add(entry.getKey(), entry.getValue());
            }
        }

        // Built from the builder's accumulated map, which holds every target type copied above.
        final SqlTypeCoercionRule typeCoercionRules = SqlTypeCoercionRule.instance(builder.map);

        // Install the rules for the current thread
        SqlTypeCoercionRule.THREAD_PROVIDERS.set(typeCoercionRules);
    }

}
