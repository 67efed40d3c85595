package com.talrotix.planner;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlNode;

/**
 * Symbol table for stored procedure variables.
 * 
 * Tracks variable declarations (name, type) within a stored procedure,
 * including those introduced by FOR loops. Provides variable substitution
 * in SQL expressions by replacing identifiers matching variable
 * names with CAST($N AS TYPE) parameter references.
 */
public class VariableContext {

    // variable name -> declared SQL type (null for FOR loop vars)
    private final Map<String, SqlDataTypeSpec> declaredVars = new LinkedHashMap<>();
    // variable name -> normalized type string for CAST
    private final Map<String, String> varTypeStrings = new LinkedHashMap<>();
    // variable name -> default value SQL string
    private final Map<String, String> varDefaults = new LinkedHashMap<>();
    // counter for unique condition variable names
    private int condIdCounter = 0;

    /** Base offset for parameter indices produced by variable substitution. */
    public static final int VAR_PARAM_BASE = 1000;

    // =========================================================================
    // Variable declarations
    // =========================================================================

    /**
     * Register a declared variable with optional default.
     * Also used for FOR loop variables with null dataType and null defaultExpr.
     */
    public void declare(SqlIdentifier name, SqlDataTypeSpec dataType, SqlNode defaultExpr) {
        // Only the last part of the identifier is used, so a qualified name registers under its
        // final segment.
        String varName = name.getSimple();
        // Redeclaring a name replaces its type in place and keeps its original position in
        // iteration order.
        declaredVars.put(varName, dataType);
        if (dataType != null) {
            String typeStr = normalizeType(dataType.toString());
            varTypeStrings.put(varName, typeStr);
        } else {
            // FOR loop variables have no declared type, so substitution casts them to VARCHAR.
            varTypeStrings.put(varName, "VARCHAR");  // default for FOR loop vars
        }
        // A redeclaration without a default keeps any earlier default for the same name.
        if (defaultExpr != null) {
            varDefaults.put(varName, defaultExpr.toString());
        }
    }

    /**
     * Declare a variable by name and SQL type string.
     * Used for FOR loop variables, hidden variables, local cursor parameters, etc.
     */
    public void declareByString(String name, String sqlTypeString) {
        // The declared type is stored as null, so getType returns null for these names while
        // getTypeString still returns the normalized string.
        declaredVars.put(name, null);
        varTypeStrings.put(name, normalizeType(sqlTypeString != null ? sqlTypeString : "VARCHAR"));
    }

    public boolean isDeclared(String name) {
        return declaredVars.containsKey(name);
    }

    public SqlDataTypeSpec getType(String name) {
        return declaredVars.get(name);
    }

    public String getTypeString(String name) {
        // Falls back to VARCHAR for unknown names, the same as for a null or absent type.
        return varTypeStrings.getOrDefault(name, "VARCHAR");
    }

    public String getDefault(String name) {
        return varDefaults.get(name);
    }

    /** Generate a unique variable name for IF condition evaluation */
    public String nextCondTag() {
        // Each call returns a new name; for example, the first two calls give "@__if_cond_0" and
        // then "@__if_cond_1". Only the counter makes them unique, so names may repeat across
        // separate contexts.
        return "@__if_cond_" + (condIdCounter++);
    }

    /** Get all declared variable names */
    public Iterable<String> getVariableNames() {
        return declaredVars.keySet();
    }

    /**
     * Normalize a column type to a standard SQL type for CAST.
     * Handles Calcite SqlDataTypeSpec quirks and common type name aliases.
     */
    private static String normalizeType(String typeStr) {
        if (typeStr == null) return "VARCHAR";
        // Strip attributes like "VARCHAR SHARD KEY" → "VARCHAR"
        // Keep "VARCHAR(256)" intact → uppercase only
        String upper = typeStr.toUpperCase().trim();
        // Remove known attributes
        int spaceIdx = upper.indexOf(' ');
        int parenIdx = upper.indexOf('(');
        if (parenIdx >= 0 && parenIdx < spaceIdx) {
            // Skip spaces inside a size list such as "DECIMAL(10, 2)".
            spaceIdx = upper.indexOf(' ', Math.max(spaceIdx, upper.indexOf(')', parenIdx)));
        }
        // Only a space after the first character counts, because trim has already removed leading
        // spaces. "VARCHAR(256) SHARD KEY" becomes "VARCHAR(256)", but a type written with an
        // internal space such as "DOUBLE PRECISION" is cut down to "DOUBLE".
        if (spaceIdx > 0) {
            upper = upper.substring(0, spaceIdx);  // strip SHARD KEY, DICT, etc.
        }
        // Map common aliases to SQL-standard names
        switch (upper) {
            // Matching uses the whole token, so a sized alias such as "TEXT(10)" falls through to
            // the default and is returned unchanged.
            case "TEXT": case "STRING": return "VARCHAR";
            case "INT": return "INTEGER";
            case "INT2": return "SMALLINT";
            case "INT4": return "INTEGER";
            case "INT8": return "BIGINT";
            case "FLOAT": return "DOUBLE";
            case "FLOAT4": return "REAL";
            case "FLOAT8": return "DOUBLE";
            default: return upper;
        }
    }

    // =========================================================================
    // Variable substitution
    // =========================================================================

    /**
     * Result of variable substitution.
     */
    public static class SubstitutionResult {
        public final String sql;
        public final Map<Integer, String> paramToVarName;

        public SubstitutionResult(String sql, Map<Integer, String> paramToVarName) {
            this.sql = sql;
            this.paramToVarName = paramToVarName;
        }

        public boolean hasSubstitutions() {
            // The mapping is empty when the input was null, when there were no variables, or when
            // nothing matched.
            return !paramToVarName.isEmpty();
        }

        /** Encode as "paramIndex:varName,paramIndex:varName,..." */
        public String encodeAsOption() {
            StringBuilder sb = new StringBuilder();
            // The mapping is a HashMap, so the order of entries in the output string is not
            // guaranteed.
            for (java.util.Map.Entry<Integer, String> e : paramToVarName.entrySet()) {
                if (sb.length() > 0) sb.append(",");
                sb.append(e.getKey()).append(":").append(e.getValue());
            }
            return sb.toString();
        }
    }

    /**
     * Substitute all declared variables in a SQL expression string with
     * CAST($N AS TYPE) parameter references. Returns the modified SQL and a
     * mapping from param index to variable name.
     *
     * Words or double-quoted identifiers matching a declared variable name
     * (case-insensitive) are replaced, skipping content inside '...'.
     *
     * Parameter indices start at VAR_PARAM_BASE to avoid collisions with any
     * real query parameters.
     */
    public SubstitutionResult substituteVariables(String sqlExpr) {
        // With no declared variables the input is returned unchanged, including null.
        if (sqlExpr == null || declaredVars.isEmpty()) {
            return new SubstitutionResult(sqlExpr, new HashMap<>());
        }

        Map<Integer, String> mapping = new HashMap<>();
        String result = substituteOutsideStrings(sqlExpr, mapping);
        return new SubstitutionResult(result, mapping);
    }

    /**
     * Walk through SQL text char-by-char. Outside of string literals ('...'),
     * find identifiers and check if they match a variable name. Replace matches
     * with CAST($N AS TYPE) for type dispatch and record the mapping.
     * Variables are provided as JDBC parameters at $VAR_PARAM_BASE+.
     * Inside string literals, preserve everything as-is.
     */
    private String substituteOutsideStrings(String input, Map<Integer, String> mapping) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        int n = input.length();
        // The counter starts again at VAR_PARAM_BASE on every call, so indices are unique within
        // one expression only. Each occurrence gets its own index, even when the same variable
        // appears twice.
        int paramCounter = VAR_PARAM_BASE;
        // Track whether we just emitted a '.' to skip qualified names
        // (e.g. "u.status" should NOT substitute "status")
        char lastNonWs = ' ';
        char prevNonWs = ' ';

        while (i < n) {
            char c = input.charAt(i);

            if (c == '\'') {
                // String literal — copy until closing quote, handling escaped quotes ('')
                int start = i;
                i++;
                while (i < n) {
                    if (input.charAt(i) == '\'') {
                        // A doubled quote stays inside the literal. An unterminated literal copies
                        // everything up to the end of the input.
                        if (i + 1 < n && input.charAt(i + 1) == '\'') {
                            i += 2; // escaped quote
                        } else {
                            i++; // closing quote
                            break;
                        }
                    } else {
                        i++;
                    }
                }
                out.append(input, start, i);
                // The whole literal counts as one token, so a '.' before it cannot mark a
                // following word as qualified.
                prevNonWs = lastNonWs;
                lastNonWs = '\'';
                continue;
            }

            if (c == '"') {
                // Quoted identifier: "varName" or "field name".
                // The contents after stripping the quotes is the identifier.
                // If casing matches a declared variable (case-insens), substitute.
                // Otherwise, pass through as a normal quoted identifier unchanged.
                int start = i;
                i++;
                int contentStart = i;
                int contentEnd = i;
                while (i < n) {
                    if (input.charAt(i) == '"') {
                        // An unterminated quoted identifier leaves contentEnd at its start, so its
                        // content is empty and the raw text up to the end of the input is emitted.
                        if (i + 1 < n && input.charAt(i + 1) == '"') {
                            // doubled quote — escaped, skip past
                            i += 2;
                        } else {
                            contentEnd = i;
                            i++;
                            break;
                        }
                    } else {
                        i++;
                    }
                }
                // Doubled quotes are still present in the content, so an identifier containing an
                // escaped quote never matches a variable name.
                String content = input.substring(contentStart, contentEnd);
                String matched = null;
                for (String varName : varTypeStrings.keySet()) {
                    if (varName.equalsIgnoreCase(content)) {
                        matched = varName;
                        break;
                    }
                }
                // Skip substitution if previous char is '.' (qualified name)
                boolean isQualified = lastNonWs == '.' && prevNonWs != '.';
                if (matched != null && !isQualified) {
                    String typeStr = varTypeStrings.get(matched);
                    int paramIdx = paramCounter++;
                    // The recorded key is 0-based and the emitted placeholder is 1-based. For
                    // example, the first match is stored as 1000 and emitted as CAST($1001 AS
                    // INTEGER).
                    int sqlIdx = paramIdx + 1; // 1-based for SQL
                    mapping.put(paramIdx, matched);
                    out.append("CAST($").append(sqlIdx).append(" AS ").append(typeStr).append(")");
                } else {
                    // Not a variable — emit the quoted identifier unchanged
                    out.append(input, start, i);
                }
                prevNonWs = lastNonWs;
                lastNonWs = '"';
                continue;
            }

            // Check for identifier start
            if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < n && (Character.isLetterOrDigit(input.charAt(i)) || input.charAt(i) == '_')) {
                    i++;
                }
                String ident = input.substring(start, i);

                // Case-insensitive check against declared variables
                String matched = null;
                for (String varName : varTypeStrings.keySet()) {
                    if (varName.equalsIgnoreCase(ident)) {
                        matched = varName;
                        break;
                    }
                }

                // Skip substitution if previous char is '.' (qualified name)
                boolean isQualified = lastNonWs == '.' && prevNonWs != '.';
                if (matched != null && !isQualified) {
                    String typeStr = varTypeStrings.get(matched);
                    int paramIdx = paramCounter++;
                    int sqlIdx = paramIdx + 1; // 1-based for SQL
                    mapping.put(paramIdx, matched);
                    out.append("CAST($").append(sqlIdx).append(" AS ").append(typeStr).append(")");
                } else {
                    out.append(ident);
                }
                prevNonWs = lastNonWs;
                // Only the last character of the word is kept, which is enough to tell whether the
                // next token follows a '.'.
                lastNonWs = ident.charAt(ident.length() - 1);
                continue;
            }

            out.append(c);
            // Whitespace does not update the trackers, so "u . status" is still treated as
            // qualified.
            if (!Character.isWhitespace(c)) {
                prevNonWs = lastNonWs;
                lastNonWs = c;
            }
            i++;
        }

        return out.toString();
    }

}
