/*
 * Static helpers used while turning planned relational expressions into endpoint operators and
 * execution plans. They map field names and SQL types to the database's column names, type names
 * and column properties, read dynamic parameters out of plans, and reshape the operator list of an
 * ExecutionPlan for DDL statements, new roots and procedure batches, keeping each plan's
 * clear-table lists aligned by position with its operators. Placeholder tables and schemas let
 * later statements of a batch resolve objects that earlier ones create, and the remote-query
 * helpers render a node as SQL for an external JDBC source. The only shared state is static: the
 * vector pattern, the dialect alias table and a lazily built set of portable function names.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.MidaDexException;
import com.midadex.Type;
import com.midadex.protocol.ShowDatasourceResponse;
import com.midadex.protocol.base_table_info;
import com.midadex.protocol.execute_sql_internal_response;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.MetadataUtils;
import com.talrotix.planner.PlannerSettings;
import com.talrotix.planner.PlannerUtils;
import com.talrotix.planner.TalrotixPlannerContext;
import com.talrotix.planner.TalrotixQueryPlanner;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.utils.MVUnderConstructionException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.calcite.parser.ParseException;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.DynamicParamShuttle;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelVisitor;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.TableModify;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.metadata.RelColumnOrigin;
import org.apache.calcite.rel.rel2sql.RelToSqlConverter;
import org.apache.calcite.rel.rules.RemoteQueryRelToSqlConverter;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexDynamicParam;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.schema.ColumnStrategy;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlExplain;
import org.apache.calcite.sql.SqlFunction;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.ddl.MidaDexDataType;
import org.apache.calcite.sql.ddl.SqlPartitionInfo;
import org.apache.calcite.sql.dialect.AnsiSqlDialect;
import org.apache.calcite.sql.fun.SqlLibrary;
import org.apache.calcite.sql.fun.SqlLibraryOperatorTableFactory;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.util.SqlBasicVisitor;
import org.apache.calcite.tools.RelConversionException;
import org.apache.calcite.tools.ValidationException;
import org.apache.calcite.util.Util;

/**
 * Static helpers shared by the endpoint operators, the converter, the rules and the DDL nodes:
 * column names and types of the database, qualified names, query objects, placeholder objects
 * while a procedure is planned, and the fix-ups that turn a query plan into a DDL plan.
 */
public class EndpointOpUtil {

    /** Precision and scale of a decimal cast; filled by getTalrotixCastType. */
    public static class DecimalInfo {
        /**
         * Set to true only by the DECIMAL case; a non-decimal type leaves all three fields as they
         * were.
         */
        public boolean isDecimal;
        public int precision;
        public int scale;
    }

    private EndpointOpUtil() {
    }

    // ---------------------------------------------------------------------------------------
    // Names
    // ---------------------------------------------------------------------------------------

    /** A name as a column or table of the database takes it: '$' becomes '_'. */
    public static String normalizeObjectName(String name, PlannerSettings plannerSettings) {
        // Only '$' is rewritten, e.g. a generated name EXPR$0 becomes EXPR_0; a null name throws
        // NullPointerException.
        return name.replace("$", "_");
    }

    /**
     * One normalized name per field, in field order.
     */
    public static ArrayList<String> getColumnNames(List<RelDataTypeField> fieldList, PlannerSettings plannerSettings) {
        ArrayList<String> names = new ArrayList<>(fieldList.size());
        for (RelDataTypeField field : fieldList) {
            names.add(normalizeObjectName(field.getName(), plannerSettings));
        }
        return names;
    }

    /** Index-to-name map of the input fields that the expressions reference. */
    public static HashMap<Integer, String> getFieldMap(List<RexNode> exprs, RelDataType inputRowType,
                                                       PlannerSettings plannerSettings) {
        // InputFinder gathers every input index referenced anywhere in the expressions; null
        // entries in the list are skipped.
        RelOptUtil.InputFinder inputFinder = new RelOptUtil.InputFinder();
        for (RexNode expr : exprs) {
            if (expr != null) {
                expr.accept(inputFinder);
            }
        }
        HashMap<Integer, String> fieldMap = new HashMap<>();
        List<String> names = inputRowType.getFieldNames();
        // build() gives the distinct referenced indices, so each appears once; e.g. [$0 + $2, $2]
        // over fields (A, B, C) yields {0=A, 2=C}.
        for (int index : inputFinder.build()) {
            fieldMap.put(index, normalizeObjectName(names.get(index), plannerSettings));
        }
        return fieldMap;
    }

    public static Map<Integer, String> getFieldMap(List<RelDataTypeField> fieldList, String prefix,
                                                   Map<Integer, String> oldFieldMap) {
        // Passes null settings to the four-argument version.
        return getFieldMap(fieldList, prefix, oldFieldMap, null);
    }

    /** The old map followed by the fields, numbered on from the old map's size. */
    public static HashMap<Integer, String> getFieldMap(List<RelDataTypeField> fieldList, String prefix,
                                                       Map<Integer, String> oldFieldMap,
                                                       PlannerSettings plannerSettings) {
        // Insertion order is kept, so iteration follows the old entries and then the new fields.
        LinkedHashMap<Integer, String> fieldMap = new LinkedHashMap<>();
        if (oldFieldMap != null) {
            fieldMap.putAll(oldFieldMap);
        }
        // Numbering continues after the old map, which presumes its keys run 0 to size-1; e.g. old
        // {0=A, 1=B}, prefix "r." and field X give {0=A, 1=B, 2=r.X}.
        int i = fieldMap.size();
        for (RelDataTypeField field : fieldList) {
            fieldMap.put(i++, prefix + normalizeObjectName(field.getName(), plannerSettings));
        }
        return fieldMap;
    }

    /** The table that a [schema.]table name (or a scan's path under the root schema) resolves to, or null. */
    public static TalrotixTable getQualifiedTable(List<String> names, TalrotixSchema rootSchema) {
        // Null or empty names or a null root schema give null instead of an exception.
        if (names == null || names.isEmpty() || rootSchema == null) {
            return null;
        }
        TalrotixSchema schema = rootSchema;
        // Only the last two names matter: [a, b, c] looks up table c in sub-schema b; with one
        // name, or when the schema part equals the root schema's name ignoring case, the root
        // schema itself is searched.
        if (names.size() > 1 && !names.get(names.size() - 2).equalsIgnoreCase(rootSchema.getSchemaName())) {
            schema = (TalrotixSchema) rootSchema.getSubSchema(names.get(names.size() - 2));
            // An unknown schema name gives null.
            if (schema == null) {
                return null;
            }
        }
        org.apache.calcite.schema.Table table = schema.getTable(names.get(names.size() - 1));
        // A table of another class counts as not found.
        return (table instanceof TalrotixTable) ? (TalrotixTable) table : null;
    }

    /** The schema-qualified name of a table; an unresolved single name gets the default schema. */
    public static String getQualifiedName(List<String> names, TalrotixSchema rootSchema) {
        TalrotixTable table = getQualifiedTable(names, rootSchema);
        if (table != null) {
            return table.getQualifiedTableName();
        }
        // Unresolved names keep their text: one name gets the default schema prefix when one is
        // set, e.g. t becomes s.t, and longer names keep their last two parts, e.g. a.b.c gives
        // b.c.
        if (names.size() == 1) {
            String schema = rootSchema.getQueryPlanner().getPlannerSettings().getDefaultSchema();
            return (schema == null || schema.isEmpty()) ? names.get(0) : schema + "." + names.get(0);
        }
        return String.join(".", names.subList(names.size() - 2, names.size()));
    }

    /** Adds an object used by the query, merging the permissions of an object already listed. */
    public static void addQueryObject(Map<String, base_table_info> queryObjects, String name, base_table_info info) {
        // Keyed by the exact name string, so names that differ only in case are separate entries.
        base_table_info known = queryObjects.get(name);
        if (known == null) {
            // A new entry gets its own copy of the permission list, so later merges into it leave
            // the caller's info unchanged.
            queryObjects.put(name, new base_table_info(info.getObjectKind(), info.getOriginalTableName(),
                    new ArrayList<>(info.getPermissions())));
            return;
        }
        // Permissions merge as a union in first-seen order; e.g. known [select] plus [select,
        // insert] gives [select, insert].
        for (String permission : info.getPermissions()) {
            if (!known.getPermissions().contains(permission)) {
                known.getPermissions().add(permission);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Types
    // ---------------------------------------------------------------------------------------

    public static String getTalrotixCastType(RelDataType type, DecimalInfo decimalInfo) {
        // No extra character width.
        return getTalrotixCastType(type, decimalInfo, 0);
    }

    /**
     * The name of the database type (and cast function) for a SQL type: a VARCHAR(10) is char16,
     * longer or unbounded strings are string; extraSpaces widens a character type for multi-byte
     * characters. A decimal fills decimalInfo with its precision and scale.
     */
    public static String getTalrotixCastType(RelDataType type, DecimalInfo decimalInfo, int extraSpaces) {
        // Types are matched one by one; any unlisted type, such as an interval or an array, falls
        // to string.
        switch (type.getSqlTypeName()) {
        case BOOLEAN: return "bool";
        case TINYINT: return "int8";
        case SMALLINT: return "int16";
        case INTEGER: return "int";
        case BIGINT: return "long";
        case UBIGINT: return "ulong";
        case REAL:
        case FLOAT: return "float";
        case DOUBLE: return "double";
        case DECIMAL:
            // decimalInfo must be non-null for a DECIMAL type, since this case writes into it; no
            // other case touches it.
            decimalInfo.isDecimal = true;
            decimalInfo.precision = type.getPrecision();
            decimalInfo.scale = type.getScale();
            return "decimal";
        case DATE: return "date";
        case TIME: return "time";
        case TIMESTAMP: return "datetime";
        case TIMESTAMP_WITH_LOCAL_TIME_ZONE: return "timestamp";
        case GEOMETRY: return "geometry";
        case UUID: return "uuid";
        case BINARY:
        case VARBINARY: return "bytes";
        case CHAR:
        case VARCHAR:
            // For character types the precision is the declared length; an unbounded one reports
            // PRECISION_NOT_SPECIFIED and becomes string.
            int width = type.getPrecision();
            if (width != RelDataType.PRECISION_NOT_SPECIFIED) {
                width += extraSpaces;
                // Rounds the width up to a power of two from 1 to 256: width 1 gives char1, width
                // 10 with extraSpaces 7 becomes 17 and gives char32, and anything over 256 falls
                // through to string.
                for (int n = 1; n <= 256; n *= 2) {
                    if (width <= n) {
                        return "char" + n;
                    }
                }
            }
            return "string";
        default: return "string";
        }
    }

    /** The dimension count of a "vector(n)" column property, or -1 for any other property. */
    public static int getVectorTypeDimensions(String property) {
        // The property is trimmed and matched case-insensitively with spaces allowed inside the
        // parentheses, e.g. " Vector( 128 ) " gives 128; a digit run too large for an int makes
        // parseInt throw NumberFormatException.
        Matcher matcher = VECTOR_PROPERTY.matcher(property.trim());
        return matcher.matches() ? Integer.parseInt(matcher.group(1)) : -1;
    }

    /**
     * Compiled once; matches() requires the whole trimmed text to fit the pattern.
     */
    private static final Pattern VECTOR_PROPERTY = Pattern.compile("(?i)vector\\(\\s*(\\d+)\\s*\\)");

    /** True for the row type of a track table: TRACKID, TIMESTAMP, X and Y columns. */
    public static boolean isTrackType(RelDataType rowType) {
        // Names are upper-cased with the root locale so the check ignores case; other columns may
        // be present too.
        Set<String> names = new HashSet<>();
        for (String name : rowType.getFieldNames()) {
            names.add(name.toUpperCase(Locale.ROOT));
        }
        return names.contains("TRACKID") && names.contains("TIMESTAMP") && names.contains("X") && names.contains("Y");
    }

    public static Type getType(PlannerSettings plannerSettings, RelNode rel, List<RelDataTypeField> fieldList,
                               boolean inheritColumnProperties, List<String> shardKeyNames) {
        // Each key name is compared, ignoring case, with every field, so a name equal to two
        // fields adds both positions and an unmatched name adds none; key order follows
        // shardKeyNames.
        List<Integer> keys = new ArrayList<>();
        for (String name : shardKeyNames) {
            for (RelDataTypeField field : fieldList) {
                if (field.getName().equalsIgnoreCase(name)) {
                    keys.add(field.getIndex());
                }
            }
        }
        // No column strategies, so nullability comes only from the field types.
        return getType(plannerSettings, rel, fieldList, inheritColumnProperties, keys, null);
    }

    /**
     * The database type of a row: each field's Java class and column property as MidaDexDataType
     * gives them, "nullable" for nullable fields (or NULLABLE strategies) and "shard_key" for the
     * given key positions. With inheritColumnProperties, a field that comes straight from a table
     * column of the same class keeps that column's properties (dict, text_search, ...).
     */
    public static Type getType(PlannerSettings plannerSettings, RelNode rel, List<RelDataTypeField> fieldList,
                               boolean inheritColumnProperties, List<Integer> shardKeys,
                               List<ColumnStrategy> columnStrategies) {
        List<Type.Column> columns = new ArrayList<>();
        for (int i = 0; i < fieldList.size(); i++) {
            RelDataTypeField field = fieldList.get(i);
            RelDataType type = field.getType();
            // ARRAY fields are typed by their element type with the array flag set and no
            // precision or scale; other fields pass precision and scale clamped to 0, because an
            // unspecified value is negative.
            MidaDexDataType dataType = (type.getSqlTypeName() == SqlTypeName.ARRAY)
                    ? MidaDexDataType.getMidaDexDataType(type.getComponentType().getSqlTypeName().getName(), "",
                            0, 0, true, null)
                    : MidaDexDataType.getMidaDexDataType(type.getSqlTypeName().getName(), "",
                            Math.max(type.getPrecision(), 0), Math.max(type.getScale(), 0), false, null);
            List<String> properties = new ArrayList<>();
            // Properties are inherited only when asked and a relational node is given to trace
            // column origins from.
            Type.Column origin = inheritColumnProperties && rel != null ? originColumn(rel, i) : null;
            // Inherited only when the origin column's type class equals the new one; the primary
            // key, shard key and nullable flags are dropped because this row decides them again
            // below.
            if (origin != null && origin.getType() == dataType.getTypeClass()) {
                for (String property : origin.getProperties()) {
                    if (!property.equals("primary_key") && !property.equals("shard_key") && !property.equals("nullable")) {
                        properties.add(property);
                    }
                }
            } else if (!dataType.getProperty().isEmpty()) {
                // Otherwise the single property the data type mapping supplies is used, when it is
                // not empty.
                properties.add(dataType.getProperty());
            }
            // A field is nullable when its type is, or when a strategy list reaches position i and
            // marks it NULLABLE; fields past the end of a shorter list go by their type alone.
            boolean nullable = type.isNullable()
                    || (columnStrategies != null && i < columnStrategies.size()
                        && columnStrategies.get(i) == ColumnStrategy.NULLABLE);
            if (nullable) {
                properties.add("nullable");
            }
            // shardKeys holds field positions, e.g. [0, 2] marks the first and third columns.
            if (shardKeys != null && shardKeys.contains(i)) {
                properties.add("shard_key");
            }
            // The column name is normalized as getColumnNames does, so '$' becomes '_'.
            columns.add(new Type.Column(normalizeObjectName(field.getName(), plannerSettings),
                    dataType.getTypeClass(), properties));
        }
        return new Type(columns);
    }

    private static Type.Column originColumn(RelNode rel, int i) {
        // fieldList can be longer than the node's row type; positions past it have no origin.
        if (i >= rel.getRowType().getFieldCount()) {
            return null;
        }
        RelColumnOrigin origin = rel.getCluster().getMetadataQuery().getColumnOrigin(rel, i);
        // No single origin, or one from a computed expression, leaves nothing to inherit.
        if (origin == null || origin.isDerived()) {
            return null;
        }
        // unwrap gives null for a table that is not a TalrotixTable, which ends the lookup.
        TalrotixTable table = origin.getOriginTable().unwrap(TalrotixTable.class);
        // Also gives null when the origin ordinal lies beyond the table type's column count.
        if (table == null || origin.getOriginColumnOrdinal() >= table.getTableType().getColumnCount()) {
            return null;
        }
        return table.getTableType().getColumn(origin.getOriginColumnOrdinal());
    }

    /** The type definition (record schema) that a create type request takes. */
    public static String getTypeSchema(Type type) {
        return type.getSchema().toString();
    }

    /** Output column names, types and nullability (one byte per column) of the plan's result. */
    public static void setAvroTypes(ExecutionPlan executionPlan, SqlNode parseSqlNode,
                                    execute_sql_internal_response response, PlannerSettings plannerSettings) {
        List<String> names = new ArrayList<>();
        List<String> types = new ArrayList<>();
        // The final row type comes first, then the physical plan's row type, else there is none.
        RelDataType rowType = executionPlan.getFinalRowType() != null ? executionPlan.getFinalRowType()
                : executionPlan.getPlan() != null ? executionPlan.getPlan().getRowType() : null;
        if (parseSqlNode instanceof SqlExplain) {
            // For an EXPLAIN statement the response reports no output columns at all.
            rowType = null;
        }
        // One byte per output column, 1 for nullable and 0 otherwise; empty when there is no row
        // type.
        byte[] nullable = new byte[rowType == null ? 0 : rowType.getFieldCount()];
        if (rowType != null) {
            names.addAll(getColumnNames(rowType.getFieldList(), plannerSettings));
            for (RelDataTypeField field : rowType.getFieldList()) {
                // A throwaway DecimalInfo, since only the type name is reported.
                types.add(getTalrotixCastType(field.getType(), new DecimalInfo()));
                nullable[field.getIndex()] = (byte) (field.getType().isNullable() ? 1 : 0);
            }
        }
        response.setOutputColumnNames(names);
        response.setOutputColumnTypes(types);
        response.setOutputColumnNullable(ByteBuffer.wrap(nullable));
    }

    /** The database types of the dynamic parameters, in parameter order. */
    public static void setDynamicParamTypes(ExecutionPlan executionPlan, execute_sql_internal_response response,
                                            boolean isInPlanningProcedure) {
        // Sorted by parameter index; only the first type seen for each index is kept.
        Map<Integer, RelDataType> paramTypes = new TreeMap<>();
        // Prefers the physical plan and falls back to the logical one; with neither, every
        // parameter is reported as string.
        RelNode plan = executionPlan.getPlan() != null ? executionPlan.getPlan() : executionPlan.getLogicalPlan();
        if (plan != null) {
            collectDynamicParams(plan, paramTypes);
        }
        List<String> types = new ArrayList<>();
        // Walks indices 0 to getnDynamicParams()-1, so a parameter the plan never references, e.g.
        // index 1 when only 0 and 2 occur, is reported as string.
        for (int i = 0; i < executionPlan.getnDynamicParams(); i++) {
            RelDataType type = paramTypes.get(i);
            types.add(type == null ? "string" : getTalrotixCastType(type, new DecimalInfo()));
        }
        response.setDynamicParamTypes(types);
    }

    private static void collectDynamicParams(RelNode root, Map<Integer, RelDataType> paramTypes) {
        final DynamicParamShuttle collector = new DynamicParamShuttle();
        // The visitor reaches every node of the tree and each node runs the shared collector over
        // its own expressions, so parameters from all nodes land in one list.
        new RelVisitor() {
            @Override public void visit(RelNode node, int ordinal, RelNode parent) {
                node.accept(collector);
                // super.visit then continues into the node's inputs.
                super.visit(node, ordinal, parent);
            }
        }.go(root);
        for (RexDynamicParam param : collector.getDynamicParams()) {
            // When one index occurs with different types, the first reached in the walk wins.
            paramTypes.putIfAbsent(param.getIndex(), param.getType());
        }
    }

    public static boolean containsDynamicParam(RexNode expr) {
        if (expr == null) {
            return false;
        }
        try {
            // The visitor is deep, so parameters nested inside calls are found too.
            expr.accept(new RexVisitorImpl<Void>(true) {
                @Override public Void visitDynamicParam(RexDynamicParam param) {
                    // Throwing FoundOne stops the walk at the first parameter instead of visiting
                    // the rest.
                    throw Util.FoundOne.NULL;
                }
            });
            return false;
        } catch (Util.FoundOne e) {
            return true;
        }
    }

    public static boolean containsDynamicParam(List<? extends RexNode> exprs) {
        // A null list, like a null expression, counts as having no parameters.
        if (exprs != null) {
            for (RexNode expr : exprs) {
                if (containsDynamicParam(expr)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Operators and column lists
    // ---------------------------------------------------------------------------------------

    /** A Calc without a condition whose projections are all plain input fields. */
    public static boolean isSimpleCalc(RelNode rel) {
        // A Calc with a condition filters rows, so it is never simple.
        if (!(rel instanceof Calc) || ((Calc) rel).getProgram().getCondition() != null) {
            return false;
        }
        // expandList resolves local references to full expressions, so a projection that refers to
        // a computed local is seen as that computation and fails the check.
        for (RexNode expr : ((Calc) rel).getProgram().expandList(((Calc) rel).getProgram().getProjectList())) {
            if (!(expr instanceof org.apache.calcite.rex.RexInputRef)) {
                return false;
            }
        }
        return true;
    }

    /** The column list without the KI_DUMMY columns that stand for removed KI function calls. */
    public static List<String> fixUpKiFunctions(List<String> columns) {
        List<String> pruned = new ArrayList<>();
        for (String column : columns) {
            // Compared trimmed and upper-cased: "ki_dummy" and "KI_DUMMY AS x" are dropped, while
            // "KI_DUMMY_2" or a column aliased KI_DUMMY is kept.
            String upper = column.trim().toUpperCase(Locale.ROOT);
            if (!upper.equals("KI_DUMMY") && !upper.startsWith("KI_DUMMY AS ")) {
                pruned.add(column);
            }
        }
        return pruned;
    }

    /** The columns whose aliases are the key columns first, in key order, then the rest. */
    public static List<String> keyColumnsFirst(List<String> columns, List<String> keyColumnOrder) {
        List<String> ordered = new ArrayList<>();
        // For each key in order, the first column not yet taken whose alias matches it, ignoring
        // case, is moved forward; keys without a match are skipped.
        for (String key : keyColumnOrder) {
            for (String column : columns) {
                if (!ordered.contains(column) && columnAlias(column).equalsIgnoreCase(key)) {
                    ordered.add(column);
                    break;
                }
            }
        }
        // The remaining columns follow in their original order; e.g. columns [a AS x, b AS k] with
        // keys [k] give [b AS k, a AS x].
        for (String column : columns) {
            if (!ordered.contains(column)) {
                ordered.add(column);
            }
        }
        return ordered;
    }

    private static String columnAlias(String column) {
        // Uses the last " AS ", found case-insensitively, so an AS inside the expression does not
        // cut the alias short; e.g. CAST(c AS INT) AS "K" gives K.
        int as = column.toUpperCase(Locale.ROOT).lastIndexOf(" AS ");
        String alias = (as < 0 ? column : column.substring(as + 4)).trim();
        // Surrounding double quotes are removed; a column without AS is its own alias, trimmed.
        return (alias.length() > 1 && alias.startsWith("\"") && alias.endsWith("\""))
                ? alias.substring(1, alias.length() - 1) : alias;
    }

    /** The grouping column (among the first groupCount fields) with the narrowest type. */
    public static int pickGroupingColumnToKeep(List<RelDataTypeField> fields, int groupCount) {
        // Starts from the first grouping column and replaces it only with a strictly narrower one,
        // so ties keep the earlier column and a groupCount of 0 or 1 gives 0.
        int best = 0;
        for (int i = 1; i < groupCount; i++) {
            // e.g. VARCHAR(20), INTEGER and SMALLINT give widths 20, 4 and 2, so index 2 is kept.
            if (typeWidth(fields.get(i).getType()) < typeWidth(fields.get(best).getType())) {
                best = i;
            }
        }
        return best;
    }

    /**
     * An approximate byte width used only to compare grouping columns; unbounded or unlisted types
     * get Integer.MAX_VALUE, so any listed type is narrower.
     */
    private static int typeWidth(RelDataType type) {
        switch (type.getSqlTypeName()) {
        case BOOLEAN:
        case TINYINT: return 1;
        case SMALLINT: return 2;
        case INTEGER:
        case REAL:
        case FLOAT:
        case DATE:
        case TIME: return 4;
        case BIGINT:
        case UBIGINT:
        case DOUBLE:
        case TIMESTAMP:
        case TIMESTAMP_WITH_LOCAL_TIME_ZONE: return 8;
        // Decimals above 18 digits count as 16 bytes, others as 8.
        case DECIMAL: return type.getPrecision() > 18 ? 16 : 8;
        case CHAR:
        // Character types count one unit per declared character; an unspecified length counts as
        // widest.
        case VARCHAR: return type.getPrecision() > 0 ? type.getPrecision() : Integer.MAX_VALUE;
        default: return Integer.MAX_VALUE;
        }
    }

    /** A MAP-like call (PARAMS, OPTIONS, ...) of key, value, key, value operands as a map. */
    public static Map<String, String> convertSqlMapOperatorToJavaMap(RexNode mapOperator,
                                                                     RexToStringConverter rexToStringConverter) {
        // The argument must be a RexCall; anything else throws ClassCastException.
        List<RexNode> operands = ((RexCall) mapOperator).getOperands();
        // A single call operand is unwrapped, so a map constructor nested inside the named call is
        // read through.
        if (operands.size() == 1 && operands.get(0) instanceof RexCall) {
            operands = ((RexCall) operands.get(0)).getOperands();
        }
        Map<String, String> map = new LinkedHashMap<>();
        // Operands are read as key, value pairs; an odd last operand is ignored and a repeated key
        // keeps its last value.
        for (int i = 0; i + 1 < operands.size(); i += 2) {
            // Each operand is rendered to text by the converter and then unquoted.
            map.put(unquote(rexToStringConverter.convertExprToStr(null, operands.get(i), null)),
                    unquote(rexToStringConverter.convertExprToStr(null, operands.get(i + 1), null)));
        }
        return map;
    }

    private static String unquote(String text) {
        String s = text.trim();
        // Only text wrapped in single quotes is unquoted, with doubled quotes restored, e.g.
        // 'it''s' gives it's; other text is just trimmed.
        if (s.length() > 1 && s.startsWith("'") && s.endsWith("'")) {
            s = s.substring(1, s.length() - 1).replace("''", "'");
        }
        return s;
    }

    /** Operator options of a graph endpoint: its input tables and which result it returns. */
    public static Map<String, String> getGraphOperatorOptions(List<EndpointOperator> inputs, List<String> outputFieldNames,
                                                              String resultTable, int resultTableIndex) {
        // Each option is added only when it has a value, so the map can come back empty.
        Map<String, String> options = new HashMap<>();
        List<String> inputTables = new ArrayList<>();
        if (inputs != null) {
            for (EndpointOperator input : inputs) {
                // Null inputs and inputs with no output table are skipped.
                if (input != null && input.getOutputTableName() != null) {
                    inputTables.add(input.getOutputTableName());
                }
            }
        }
        if (!inputTables.isEmpty()) {
            options.put("input_tables", String.join(",", inputTables));
        }
        if (resultTable != null && !resultTable.isEmpty()) {
            options.put("result_table", resultTable);
        }
        // A negative index means no index is passed on.
        if (resultTableIndex >= 0) {
            options.put("result_table_index", Integer.toString(resultTableIndex));
        }
        if (outputFieldNames != null && !outputFieldNames.isEmpty()) {
            options.put("result_column_names", String.join(",", outputFieldNames));
        }
        return options;
    }

    /** Adds the estimated row count of the operator's relational node to its options. */
    public static void initQueryMetadata(RelNode node, Map<String, String> operatorOptions) {
        if (node == null) {
            return;
        }
        // The estimate is truncated to a whole number, e.g. 12.7 rows gives 12; a null estimate
        // adds nothing.
        Double rows = node.getCluster().getMetadataQuery().getRowCount(node);
        if (rows != null) {
            operatorOptions.put("estimated_row_count", Long.toString(rows.longValue()));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Distribution of a plan's result
    // ---------------------------------------------------------------------------------------

    public static boolean isReplicated(RelNode plan) {
        // Replicated only when the context was derived and is replicated; an underived context
        // counts as not replicated.
        TalrotixRelDistributionContext ctxt = TalrotixJoinUtils.getDerivedDistributionContextType(plan, false);
        return ctxt.isDerived() && ctxt.isReplicated();
    }

    /** The positions of the first hash distribution key of the plan's result, or an empty list. */
    public static List<Integer> getShardKeys(RelNode plan) {
        TalrotixRelDistributionContext ctxt = TalrotixJoinUtils.getDerivedDistributionContextType(plan, false);
        // Keys come only from a derived, non-replicated context; the first hash distribution with
        // keys wins, and its keys are returned in a new mutable list.
        if (ctxt.isDerived() && !ctxt.isReplicated()) {
            for (RelDistribution dist : TalrotixJoinUtils.flattenRelDistributionCtxDists2(ctxt, false)) {
                if (dist.getType() == RelDistribution.Type.HASH_DISTRIBUTED && !dist.getKeys().isEmpty()) {
                    return new ArrayList<>(dist.getKeys());
                }
            }
        }
        return new ArrayList<>();
    }

    // ---------------------------------------------------------------------------------------
    // DDL plans
    // ---------------------------------------------------------------------------------------

    /** Copies the PARTITION BY clause into the create table options. */
    public static void getPartitionOptions(SqlPartitionInfo partitionInfo, Map<String, String> options) {
        // A missing clause or a NONE type adds no options.
        if (partitionInfo == null || partitionInfo.getPartitionType() == SqlPartitionInfo.PartitionType.NONE) {
            return;
        }
        options.put("partition_type", partitionInfo.getPartitionType().name());
        options.put("partition_keys", partitionInfo.getPartitionKeys());
        // Definitions are trimmed, and blank ones are left out.
        String definitions = partitionInfo.getPartitionDefs();
        if (!definitions.trim().isEmpty()) {
            options.put("partition_definitions", definitions.trim());
        }
        if (partitionInfo.isAutomatic()) {
            options.put("is_automatic_partition", "true");
        }
    }

    /**
     * Makes the operator write the named table: its result table is renamed, and it gets the
     * create table options, "persist" unless temporary, "is_replicated" when replicated and, for a
     * view, "view_id". Only the final operator (isFinalTable) is renamed; other view members only
     * get the view options.
     */
    public static void updateViewProperties(EndpointOperator operator, String tableName, String schemaName,
                                            boolean tempTable, boolean vram, boolean replicated,
                                            PlannerSettings plannerSettings, Map<String, String> createTableOptions,
                                            boolean isView, boolean isFinalTable) {
        // Without a schema name the bare table name is used; e.g. table t in schema s becomes s.t.
        String qualifiedName = (schemaName == null || schemaName.isEmpty()) ? tableName : schemaName + "." + tableName;
        Map<String, String> options = new HashMap<>();
        if (isFinalTable) {
            // Only these operator classes can be given a new result table; for any other final
            // operator the result cannot be stored and a RuntimeException is thrown.
            if (operator instanceof CreateProjectionOp) {
                ((CreateProjectionOp) operator).setOutputTableName(qualifiedName);
            } else if (operator instanceof SetOp) {
                ((SetOp) operator).setOutputTableName(qualifiedName);
            } else if (operator instanceof AggregateOp) {
                ((AggregateOp) operator).setResultTableName(qualifiedName);
            } else if (operator instanceof JoinOp) {
                ((JoinOp) operator).setOutputTableName(qualifiedName);
            } else {
                throw new RuntimeException("The result of this query cannot be stored as " + qualifiedName);
            }
            // Create table options go in first, so the persist and replicated flags set below
            // replace keys of the same name.
            if (createTableOptions != null) {
                options.putAll(createTableOptions);
            }
            if (!tempTable) {
                options.put("persist", "true");
            }
            if (replicated) {
                options.put("is_replicated", "true");
            }
        }
        // A view tags each operator it owns, final or not, with its qualified name.
        if (isView) {
            options.put("view_id", qualifiedName);
        }
        // Called even with an empty map, as for the final operator of a plain table that is
        // neither persisted nor replicated and has no options.
        operator.addOptions(options);
    }

    /**
     * Turns the plan of a query into the plan of CREATE TABLE AS / CREATE MATERIALIZED VIEW: the
     * final operator writes the new table, the other table-creating operators become view members
     * for a view, the new table is never cleared and is the plan's new object.
     */
    public static ExecutionPlan fixDDLPlan(ExecutionPlan executionPlan, String tableName, String schemaName,
                                           boolean replaceable, boolean tempTable, boolean vram, boolean replicated,
                                           PlannerSettings plannerSettings, Map<String, String> createTableOptions,
                                           boolean isView) {
        List<EndpointOperator> relList = executionPlan.getRelList();
        // The last operator in the list is taken as the one producing the query result; an empty
        // list throws IndexOutOfBoundsException.
        EndpointOperator finalOp = relList.get(relList.size() - 1);
        // Read before the rename so that both the old result name and the new table name can be
        // taken out of the clear lists.
        String oldName = finalOp.getOutputTableName();
        updateViewProperties(finalOp, tableName, schemaName, tempTable, vram, replicated, plannerSettings,
                createTableOptions, isView, true);
        if (isView) {
            for (EndpointOperator operator : relList) {
                // Only materialized operators with an output table become view members, and they
                // keep their names.
                if (operator != finalOp && operator.isMaterialized() && operator.getOutputTableName() != null) {
                    updateViewProperties(operator, tableName, schemaName, tempTable, vram, replicated, plannerSettings,
                            createTableOptions, true, false);
                }
            }
        }
        String newName = finalOp.getOutputTableName();
        if (executionPlan.getClearTableList() != null) {
            for (List<String> clearTables : executionPlan.getClearTableList()) {
                // Removing both names keeps the plan from clearing the new table whichever name a
                // list held; e.g. a temporary result t1 renamed s.t leaves neither name in any
                // clear list.
                clearTables.remove(oldName);
                clearTables.remove(newName);
            }
        }
        List<String> newObjects = new ArrayList<>();
        newObjects.add(newName);
        // The new table replaces any earlier new-object list.
        executionPlan.setNewObjectsList(newObjects);
        return executionPlan;
    }

    /**
     * Makes the operator the root of the plan: it becomes the last step, over the previous last
     * step (a view that the plan's tables join, for instance). A clear of a table is the
     * exception: the table it removes is the one the plan builds again, so it runs first.
     * Operator ids follow the new positions.
     */
    public static void replaceRootInPlan(ExecutionPlan executionPlan, EndpointOperator operator) {
        // Works on copies of the lists and stores them back at the end.
        List<EndpointOperator> relList = new ArrayList<>(executionPlan.getRelList());
        List<List<String>> clearTableList = executionPlan.getClearTableList() == null ? null
                : new ArrayList<>(executionPlan.getClearTableList());
        // An empty plan also takes the operator as its only step, without inputs.
        if (operator instanceof ClearTableOp || relList.isEmpty()) {
            relList.add(0, operator);
            if (clearTableList != null) {
                // Each clear list belongs to the operator at the same position, so an empty one
                // goes in alongside to keep the two lists aligned.
                clearTableList.add(0, new ArrayList<>());
            }
        } else {
            List<EndpointOperator> inputs = new ArrayList<>();
            inputs.add(relList.get(relList.size() - 1));
            // The previous last operator becomes the sole input, replacing any inputs the operator
            // had.
            operator.setInputs(inputs);
            relList.add(operator);
            if (clearTableList != null) {
                clearTableList.add(new ArrayList<>());
            }
        }
        // Positions have shifted, so ids are reassigned.
        renumber(relList);
        executionPlan.setRelList(relList);
        if (clearTableList != null) {
            executionPlan.setClearTableList(clearTableList);
        }
    }

    // Ids follow list positions; scan operators keep theirs.
    private static void renumber(List<EndpointOperator> relList) {
        // e.g. an operator pushed from position 0 to 1 by an insertion at the front gets id 1.
        for (int i = 0; i < relList.size(); i++) {
            if (!(relList.get(i) instanceof ScanOp)) {
                relList.get(i).setOperatorId(i);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Objects made while a procedure is planned
    // ---------------------------------------------------------------------------------------

    /**
     * Registers a placeholder for an object that an earlier statement of the procedure creates, so
     * that later statements resolve it.
     */
    public static void fakeObject(String name, String schemaName, TalrotixSchema rootSchema, Type type,
                                  List<String> tableDescriptions, Map<String, String> additionalInfo,
                                  String viewSql, object_info_kind kind) {
        // Without a type there is nothing to register, and the call does nothing.
        if (type == null) {
            return;
        }
        TalrotixQueryPlanner queryPlanner = rootSchema.getQueryPlanner();
        if (schemaName == null || schemaName.isEmpty()) {
            // An unqualified object goes into the default schema.
            schemaName = queryPlanner.getPlannerSettings().getDefaultSchema();
        }
        // The caller's map is copied before the schema and kind keys are written over any given
        // values.
        Map<String, String> info = new HashMap<>(additionalInfo);
        info.put("collection_names", schemaName);
        info.put("object_kind", kind.toString());
        if (kind == object_info_kind.materialized_view) {
            // A materialized view's backing table name defaults to schema.name unless the caller
            // supplied one.
            info.putIfAbsent("view_table_name", schemaName + "." + name);
        }
        TalrotixTable table = new TalrotixTable(queryPlanner, type, name, new ArrayList<>(tableDescriptions), info,
                viewSql);
        // The schema is created on demand, so an object in a schema that the batch also creates
        // still resolves.
        fakeSchema(schemaName, rootSchema).addTable(table);
        queryPlanner.getPlannerContext().addFakeTable(table.getQualifiedTableName());
    }

    /** Registers a schema that an earlier statement of the procedure creates. */
    public static TalrotixSchema fakeSchema(String schemaName, TalrotixSchema rootSchema) {
        // Reuses an existing sub-schema of that name, so repeated calls for one schema return the
        // same object.
        TalrotixSchema schema = (TalrotixSchema) rootSchema.getSubSchema(schemaName);
        if (schema == null) {
            schema = new TalrotixSchema(rootSchema.getQueryPlanner(), schemaName);
            rootSchema.addSubSchema(schema);
        }
        return schema;
    }

    /**
     * Plans each statement of a batch (a procedure body) in turn, with the procedure's parameters,
     * and joins their plans into one; the objects used by all statements stay the planner's query
     * objects.
     */
    public static ExecutionPlan getBatchPlan(String batch, TalrotixSchema rootSchema, String stmtKind,
                                             Map<Integer, SqlNode> dynamicParameters)
            throws ParseException, SqlParseException, ValidationException, RelConversionException,
            MidaDexException, MVUnderConstructionException {
        TalrotixQueryPlanner queryPlanner = rootSchema.getQueryPlanner();
        TalrotixPlannerContext plannerContext = queryPlanner.getPlannerContext();
        // Saved so that a batch planned inside another procedure leaves the flag as it found it.
        boolean wasInPlanningProcedure = plannerContext.isInPlanningProcedure();
        String query = queryPlanner.getQuery();
        // Starts from the caller's query objects; each statement's objects are merged in and the
        // result is put back at the end.
        Map<String, base_table_info> queryObjects = new HashMap<>(queryPlanner.getQueryObjects());

        List<EndpointOperator> relList = new ArrayList<>();
        List<List<String>> clearTableList = new ArrayList<>();
        Set<String> baseTables = new LinkedHashSet<>();
        Set<String> baseViews = new LinkedHashSet<>();
        Set<String> newObjects = new LinkedHashSet<>();
        List<String> warnings = new ArrayList<>();
        ExecutionPlan last = null;
        boolean isParametrized = false;
        int nDynamicParams = 0;
        // Set before any statement is planned, so every statement of the batch is planned in
        // procedure mode.
        plannerContext.setInPlanningProcedure(true);
        try {
            for (String statement : splitStatements(batch)) {
                // Each statement gets a reset planner and its own query text, but all share the
                // procedure's parameters.
                queryPlanner.reset();
                queryPlanner.setQuery(statement);
                last = queryPlanner.parseAndPlan(dynamicParameters);
                // The statement's objects are merged right after it is planned, before the next
                // statement is planned.
                for (Map.Entry<String, base_table_info> object : queryPlanner.getQueryObjects().entrySet()) {
                    addQueryObject(queryObjects, object.getKey(), object.getValue());
                }
                List<EndpointOperator> stmtRels = last.getRelList();
                relList.addAll(stmtRels);
                // One clear list is added per operator so clearTableList stays index-aligned with
                // relList; an operator past the end of the statement's own list, or with none,
                // gets an empty one.
                for (int i = 0; i < stmtRels.size(); i++) {
                    List<List<String>> clears = last.getClearTableList();
                    clearTableList.add((clears != null && i < clears.size()) ? clears.get(i) : new ArrayList<>());
                }
                addAll(baseTables, last.getBaseTableList());
                addAll(baseViews, last.getBaseViewList());
                addAll(newObjects, last.getNewObjectsList());
                addAll(warnings, last.getWarnings());
                // The batch is parametrized if any statement is, and it declares as many
                // parameters as the statement that uses the most, since all share one parameter
                // map.
                isParametrized |= last.isParametrized();
                nDynamicParams = Math.max(nDynamicParams, last.getnDynamicParams());
            }
        } finally {
            // The finally block restores the flag, the query text and the merged objects even when
            // a statement fails to parse or plan.
            plannerContext.setInPlanningProcedure(wasInPlanningProcedure);
            queryPlanner.setQuery(query);
            queryPlanner.setQueryObjects(queryObjects);
        }
        // Operator ids were numbered per statement; renumbering makes them positions in the
        // combined list.
        renumber(relList);
        // The logical and physical plans and the final row type come from the last statement; an
        // empty batch leaves them null.
        ExecutionPlan plan = new ExecutionPlan(batch, relList, clearTableList, new ArrayList<>(baseTables),
                new ArrayList<>(baseViews), new ArrayList<>(newObjects), stmtKind,
                last == null ? null : last.getLogicalPlan(), last == null ? null : last.getPlan(),
                last == null ? null : last.getFinalRowType(), isParametrized);
        plan.setWarnings(warnings);
        plan.setnDynamicParams(nDynamicParams);
        return plan;
    }

    /**
     * A null source list is ignored.
     */
    private static <T> void addAll(java.util.Collection<T> to, List<T> from) {
        if (from != null) {
            to.addAll(from);
        }
    }

    /** The statements of a batch, split at semicolons outside quotes and comments. */
    static List<String> splitStatements(String batch) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int i = 0;
        while (i < batch.length()) {
            char c = batch.charAt(i);
            // end is where the next piece starts; by default one character is copied.
            int end = i + 1;
            if (c == '\'' || c == '"') {
                // Quoted text is copied as one piece up to the index endOfQuoted returns, so a
                // semicolon inside quotes does not split.
                end = PlannerUtils.endOfQuoted(batch, i);
            } else if (batch.startsWith("--", i)) {
                // A line comment runs to the newline, which is copied on the next pass; without
                // one it runs to the end of the batch.
                end = batch.indexOf('\n', i);
                end = end < 0 ? batch.length() : end;
            } else if (batch.startsWith("/*", i)) {
                end = batch.indexOf("*/", i + 2);
                end = end < 0 ? batch.length() : end + 2;
            } else if (c == ';') {
                // The semicolon ends the statement and is itself dropped; e.g. "a; ;b;" gives [a,
                // b].
                addStatement(statements, current);
                i++;
                continue;
            }
            current.append(batch, i, end);
            i = end;
        }
        // Flushes the text after the last semicolon, so a final statement needs no terminator.
        addStatement(statements, current);
        return statements;
    }

    private static void addStatement(List<String> statements, StringBuilder current) {
        // Statements are trimmed and blank ones are discarded; the builder is cleared either way.
        if (!current.toString().trim().isEmpty()) {
            statements.add(current.toString().trim());
        }
        current.setLength(0);
    }

    // ---------------------------------------------------------------------------------------
    // Remote queries
    // ---------------------------------------------------------------------------------------

    private static final Map<String, SqlDialect.DatabaseProduct> DIALECT_ALIASES = new HashMap<>();

    static {
        // Vendor names from JDBC URLs that differ from the DatabaseProduct constant names; keys
        // are upper-case.
        DIALECT_ALIASES.put("SQLSERVER", SqlDialect.DatabaseProduct.MSSQL);
        DIALECT_ALIASES.put("JTDS", SqlDialect.DatabaseProduct.MSSQL);
        DIALECT_ALIASES.put("MARIADB", SqlDialect.DatabaseProduct.MYSQL);
        DIALECT_ALIASES.put("POSTGRES", SqlDialect.DatabaseProduct.POSTGRESQL);
        DIALECT_ALIASES.put("HIVE2", SqlDialect.DatabaseProduct.HIVE);
        DIALECT_ALIASES.put("BIGQUERY", SqlDialect.DatabaseProduct.BIG_QUERY);
        DIALECT_ALIASES.put("DATABRICKS", SqlDialect.DatabaseProduct.SPARK);
        DIALECT_ALIASES.put("SPARKSQL", SqlDialect.DatabaseProduct.SPARK);
    }

    /** The SQL dialect of a database, by the (upper-case) name in its JDBC URL; ANSI otherwise. */
    public static SqlDialect getDialect(String databaseName) {
        // The alias table is checked first, then an exact DatabaseProduct constant name, so the
        // lookup is case-sensitive and expects an upper-case name.
        SqlDialect.DatabaseProduct product = DIALECT_ALIASES.get(databaseName);
        if (product == null) {
            for (SqlDialect.DatabaseProduct candidate : SqlDialect.DatabaseProduct.values()) {
                if (candidate.name().equals(databaseName)) {
                    product = candidate;
                }
            }
        }
        // No match and the UNKNOWN product both fall back to ANSI.
        return (product == null || product == SqlDialect.DatabaseProduct.UNKNOWN)
                ? AnsiSqlDialect.DEFAULT : product.getDialect();
    }

    /**
     * Built on first use and kept for later calls; holds upper-case operator names.
     */
    private static Set<String> portableFunctions;

    /**
     * The statement if every function it calls is one of standard SQL or of a known SQL library,
     * so that a remote database can run it; null if it calls one of this database's own functions.
     */
    public static SqlNode toRemotePortable(SqlNode node) {
        if (portableFunctions == null) {
            Set<String> names = new HashSet<>();
            // Collects the standard operators and those of every SqlLibrary, upper-cased, so the
            // check ignores case.
            for (SqlOperator op : SqlStdOperatorTable.instance().getOperatorList()) {
                names.add(op.getName().toUpperCase(Locale.ROOT));
            }
            for (SqlOperator op : SqlLibraryOperatorTableFactory.INSTANCE
                    .getOperatorTable(EnumSet.allOf(SqlLibrary.class)).getOperatorList()) {
                names.add(op.getName().toUpperCase(Locale.ROOT));
            }
            portableFunctions = names;
        }
        try {
            node.accept(new SqlBasicVisitor<Void>() {
                @Override public Void visit(SqlCall call) {
                    // Only function calls are checked; operators such as + or AND that are not
                    // SqlFunction instances pass regardless.
                    if (call.getOperator() instanceof SqlFunction
                            && !portableFunctions.contains(call.getOperator().getName().toUpperCase(Locale.ROOT))) {
                        // The first unknown function stops the walk.
                        throw Util.FoundOne.NULL;
                    }
                    return super.visit(call);
                }
            });
            // Returns the same node object, not a copy.
            return node;
        } catch (Util.FoundOne e) {
            return null;
        }
    }

    /**
     * The SQL that runs the relational node on the remote database of a logical external table
     * (its source query standing in for the table), or "" when it cannot be pushed down. With
     * namedColumns the query is wrapped so that its columns carry the node's field names.
     */
    public static String getExternalRemoteQuery(Map<String, String> externalTableOptions, RelNode rel,
                                                TalrotixSchema rootSchema, boolean namedColumns) {
        // These keys of the external table options carry the source query and the data source
        // name.
        String remoteQuery = externalTableOptions.get("remote_query");
        String dataSource = externalTableOptions.get("datasource_name");
        // The first TableScan found depth-first is the table whose place the remote query takes.
        TableScan scan = rel == null ? null : findScan(rel);
        if (scan == null || remoteQuery == null || remoteQuery.isEmpty() || dataSource == null) {
            return "";
        }
        // Looks up the data source definition to get its connection location.
        ShowDatasourceResponse response = MetadataUtils.showDataSource(dataSource, new HashMap<>(),
                rootSchema.getQueryPlanner().getEndpointOptions());
        List<Map<String, String>> info = response.getAdditionalInfo();
        String location = (info == null || info.isEmpty()) ? null : info.get(0).get("location");
        // Only JDBC data sources can take pushed-down SQL.
        if (location == null || !location.startsWith("jdbc")) {
            return "";
        }
        String[] parts = location.split(":");
        // Splits the URL at ':'; the vendor is the second part, or the third when the second is
        // the wrapper prefix checked here; e.g. jdbc:foo:rest gives FOO.
        String vendor = parts.length > 2 && parts[1].equalsIgnoreCase("cdata") ? parts[2] : parts[1];
        SqlDialect dialect = getDialect(vendor.toUpperCase(Locale.ROOT));
        Map<List<String>, String> tableToQueryMap = new HashMap<>();
        // Only the found scan's qualified name is mapped, so the converter writes the remote query
        // in place of that table.
        tableToQueryMap.put(scan.getTable().getQualifiedName(), remoteQuery);
        RelToSqlConverter converter = new RemoteQueryRelToSqlConverter(dialect, tableToQueryMap);
        // A statement that calls one of this database's own functions cannot be pushed down.
        SqlNode sqlNode = toRemotePortable(converter.visitRoot(rel).asStatement());
        if (sqlNode == null) {
            return "";
        }
        String sql = sqlNode.toSqlString(dialect).getSql();
        if (namedColumns) {
            // Wraps the query in a derived table dt_0 with a column list, so the remote result's
            // columns take the node's field names; e.g. fields A and B give SELECT * FROM ( ... )
            // dt_0 ( A,B).
            sql = "SELECT * FROM ( " + sql + ") dt_0 ( "
                    + String.join(",", getColumnNames(rel.getRowType().getFieldList(),
                            rootSchema.getQueryPlanner().getPlannerSettings())) + ")";
        }
        return sql;
    }

    private static TableScan findScan(RelNode rel) {
        // Checks the node before its inputs and returns the first scan found, leftmost input
        // first.
        if (rel instanceof TableScan) {
            return (TableScan) rel;
        }
        for (RelNode input : rel.getInputs()) {
            TableScan scan = findScan(input);
            if (scan != null) {
                return scan;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // INSERT ... VALUES with bound parameters
    // ---------------------------------------------------------------------------------------

    /**
     * The bound parameters of an INSERT whose source is a Calc over VALUES: how many there are,
     * the target column of each parameter given as a plain value, and whether some parameter is
     * used inside an expression.
     */
    public static class InsertBindParams {
        /**
         * One past the highest parameter index, not the number of distinct parameters.
         */
        public final int paramCount;
        public final boolean hasExprs;
        /**
         * Parameter index to target column name, only for parameters that make up a whole
         * projection.
         */
        public final Map<Integer, String> paramColumns;
        private final Map<Integer, RelDataType> paramTypes;

        private InsertBindParams(int paramCount, boolean hasExprs, Map<Integer, String> paramColumns,
                                 Map<Integer, RelDataType> paramTypes) {
            this.paramCount = paramCount;
            this.hasExprs = hasExprs;
            this.paramColumns = paramColumns;
            this.paramTypes = paramTypes;
        }

        /** Null when the source is not a Calc or has no parameters. */
        public static InsertBindParams of(TableModify modify) {
            // Only a Calc source, such as a projection over VALUES, is handled.
            if (!(modify.getInput() instanceof Calc)) {
                return null;
            }
            Calc calc = (Calc) modify.getInput();
            List<RexNode> projects = calc.getProgram().expandList(calc.getProgram().getProjectList());
            // Target columns are matched to projections by position, so projection i feeds column
            // i of the table.
            List<String> targetNames = modify.getTable().getRowType().getFieldNames();
            TreeMap<Integer, RelDataType> paramTypes = new TreeMap<>();
            Map<Integer, String> paramColumns = new HashMap<>();
            DynamicParamShuttle params = new DynamicParamShuttle();
            boolean hasExprs = false;
            for (int i = 0; i < projects.size(); i++) {
                RexNode expr = projects.get(i);
                // A bare parameter maps straight to its column; a parameter inside an expression
                // sets hasExprs instead.
                if (expr instanceof RexDynamicParam) {
                    paramColumns.put(((RexDynamicParam) expr).getIndex(), targetNames.get(i));
                } else if (containsDynamicParam(expr)) {
                    hasExprs = true;
                }
                // Every projection is scanned for parameters, bare or nested.
                expr.accept(params);
            }
            for (RexDynamicParam param : params.getDynamicParams()) {
                // The first type found for each index is kept, and the map orders the indices.
                paramTypes.putIfAbsent(param.getIndex(), param.getType());
            }
            if (paramTypes.isEmpty()) {
                return null;
            }
            // e.g. parameters 0 and 2 give paramCount 3 although index 1 never occurs.
            int paramCount = paramTypes.lastKey() + 1;
            return new InsertBindParams(paramCount, hasExprs, paramColumns, paramTypes);
        }

        /** The type of the parameter with the given index, nullable when asked. */
        public RelDataType getColumnType(TableModify modify, int index, boolean nullable) {
            RelDataType type = paramTypes.get(index);
            // An index with no recorded type, such as 1 in that example, is typed as VARCHAR.
            if (type == null) {
                type = modify.getCluster().getTypeFactory().createSqlType(SqlTypeName.VARCHAR);
            }
            // Nullability is set as requested either way.
            return modify.getCluster().getTypeFactory().createTypeWithNullability(type, nullable);
        }
    }
}
