package com.talrotix.planner;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.ShowSecurityResponse;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.utils.MVUnderConstructionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.prepare.TalrotixPlannerImpl;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelVisitor;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.TableModify;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.rel2endpointop.EndpointOpUtil;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GetRecordsByColumnOp;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.TalrotixTypeSystemImpl;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.ColumnDef;
import org.apache.calcite.sql.JoinConditionType;
import org.apache.calcite.sql.JoinType;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlColumnAttributeNode;
import org.apache.calcite.sql.SqlColumnDefNode;
import org.apache.calcite.sql.SqlExplain;
import org.apache.calcite.sql.SqlFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlJoin;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlPrepareStmt;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.ddl.MidaDexDataType;
import org.apache.calcite.sql.ddl.SqlTieredStrategy;
import org.apache.calcite.sql.dialect.CalciteSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlTypeFactoryImpl;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.tools.RelConversionException;
import org.apache.calcite.tools.ValidationException;
import org.apache.calcite.util.Util;

/**
 * Static helpers shared by the planner, the statement nodes and the rules.
 */
public final class PlannerUtils {

    // Access rights recorded with the objects a statement uses (base_table_info permissions).
    public static final String TABLE_READ = "table_read";
    public static final String TABLE_INSERT = "table_insert";
    public static final String TABLE_UPDATE = "table_update";
    public static final String TABLE_DELETE = "table_delete";
    public static final String GRAPH_READ = "graph_read";
    public static final String PROC_EXECUTE = "proc_execute";
    public static final String SQL_PROC_EXECUTE = "sql_proc_execute";

    /** Where a resource group is ranked relative to an adjoining group; NONE gives no ranking. */
    public enum RankType_et {
        FIRST, LAST, BEFORE, AFTER, NONE;

        @Override
        public String toString() {
            return this == NONE ? "" : name();
        }
    }

    /** Mode operand of ASOF: MIN picks the closest point by minimizing, MAX by maximizing. */
    public enum AsOfMode { MIN, MAX }

    // Name of the single SHOW result column used by statements that show no definition text.
    private static final String DDL_COLUMN = "DDL";

    // Temporary object that non-literal column defaults are resolved against (see SqlCreateTable).
    private static final String FAKE_TYPE_TABLE = "ki_home.__FAKE_T";

    private static final List<String> KI_FUNCTIONS =
            ImmutableList.of("KI_SHARD_KEY", "KI_REPLICATE", "KI_MATCH_COLUMN");
    private static final List<String> KI_REMOVE_FUNCTIONS =
            ImmutableList.of("KI_SHARD_KEY_REMOVE", "KI_REPLICATE_REMOVE", "KI_MATCH_COLUMN_REMOVE");

    // Graph identifiers, the names given to the columns of graph nodes and edges.
    private static final List<String> VERTEX_ID_FIELDS = ImmutableList.of("NODE", "NODE_ID", "NODE_NAME");
    private static final List<String> EDGE_SRC_ID_FIELDS = ImmutableList.of("NODE1", "NODE1_ID", "NODE1_NAME");
    private static final List<String> EDGE_TGT_ID_FIELDS = ImmutableList.of("NODE2", "NODE2_ID", "NODE2_NAME");
    private static final List<String> LABEL_FIELDS = ImmutableList.of("LABEL", "NODE_LABEL", "EDGE_LABEL");

    private PlannerUtils() {
    }

    // ---------------------------------------------------------------------------------------
    // Options and value lists
    // ---------------------------------------------------------------------------------------

    /** Text of an option key or value: bare names, unquoted literal values, else the SQL text. */
    private static String nodeText(SqlNode node) {
        if (node instanceof SqlIdentifier) {
            return node.toString();
        }
        if (node instanceof SqlLiteral) {
            return ((SqlLiteral) node).toValue();
        }
        return node.toString();
    }

    /**
     * Turns a flat key, value, key, value option list into a map in list order; a repeated key
     * keeps the last value and a trailing key without a value is dropped. Keys are lower-cased
     * when asked. A null list gives an empty map.
     */
    public static LinkedHashMap<String, String> getMapOptions(SqlNodeList options, boolean lowerCaseKeys) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if (options == null) {
            return map;
        }
        for (int i = 0; i + 1 < options.size(); i += 2) {
            String key = nodeText(options.get(i));
            map.put(lowerCaseKeys ? key.toLowerCase(Locale.ROOT) : key, nodeText(options.get(i + 1)));
        }
        return map;
    }

    public static Map<String, String> getLowerCaseKeys(Map<String, String> options) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : options.entrySet()) {
            map.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue());
        }
        return map;
    }

    public static List<String> getStringList(List<SqlNode> nodes) {
        List<String> strings = new ArrayList<>();
        for (SqlNode node : nodes) {
            strings.add(nodeText(node));
        }
        return strings;
    }

    /**
     * Maps each column named in a constraint to the spelling of its column definition, matching
     * without regard to case; a name with no definition is kept as written.
     */
    public static List<String> getOriginalColumnNames(List<SqlNode> columnNames, List<String> originalColumnNames) {
        List<String> names = new ArrayList<>();
        for (String name : getStringList(columnNames)) {
            String original = name;
            for (String candidate : originalColumnNames) {
                if (candidate.equalsIgnoreCase(name)) {
                    original = candidate;
                    break;
                }
            }
            names.add(original);
        }
        return names;
    }

    /**
     * Writes a value list as the partition and index options take it: with {@code bare} the values
     * joined by commas, e.g. "a,b"; otherwise the prefix, the values in parentheses and a space,
     * e.g. "MIN(0) ".
     */
    public static String getValueListAsString(SqlNodeList values, String prefix, boolean bare) {
        List<String> texts = new ArrayList<>();
        for (SqlNode value : values) {
            texts.add(value.toString());
        }
        String joined = String.join(",", texts);
        return bare ? prefix + joined : prefix + "(" + joined + ") ";
    }

    /** Several value lists, e.g. "VALUES((1,'a'),(2,'b')) " for a list partition over two keys. */
    public static String getMultiValueListAsString(List<SqlNodeList> valueLists, String prefix) {
        List<String> texts = new ArrayList<>();
        for (SqlNodeList values : valueLists) {
            texts.add("(" + getValueListAsString(values, "", true) + ")");
        }
        return prefix + "(" + String.join(",", texts) + ") ";
    }

    /** Each group of tier strategies in parentheses, the groups separated by commas. */
    public static String getTierStrategiesStr(List<List<SqlTieredStrategy>> tieredStrategies) {
        List<String> groups = new ArrayList<>();
        for (List<SqlTieredStrategy> group : tieredStrategies) {
            List<String> strategies = new ArrayList<>();
            for (SqlTieredStrategy strategy : group) {
                strategies.add(strategy.toString());
            }
            groups.add("(" + String.join(", ", strategies) + ")");
        }
        return String.join(", ", groups);
    }

    /**
     * The value of a named table-function argument ({@code name => value}), or else of the
     * argument at the given position: a literal's value, otherwise its SQL text.
     */
    public static String getParameterValueLiteral(String name, List<SqlNode> operands, int index) {
        for (SqlNode operand : operands) {
            if (operand.getKind() == SqlKind.ARGUMENT_ASSIGNMENT
                    && ((SqlCall) operand).operand(1).toString().equalsIgnoreCase(name)) {
                return nodeText(((SqlCall) operand).operand(0));
            }
        }
        if (index < operands.size() && operands.get(index).getKind() != SqlKind.ARGUMENT_ASSIGNMENT) {
            return nodeText(operands.get(index));
        }
        throw new RuntimeException("Missing argument '" + name + "'");
    }

    /**
     * The 1-based result_table_index option of a graph function, read from its options argument
     * at the given position; 1 when not given.
     */
    public static int getGraphResultTableIndex(List<SqlNode> operands, int optionsIndex) {
        if (optionsIndex < operands.size()) {
            SqlNode options = operands.get(optionsIndex);
            if (options != null && options.getKind() == SqlKind.ARGUMENT_ASSIGNMENT) {
                options = ((SqlCall) options).operand(0);
            }
            if (options instanceof SqlCall) {
                String index = getMapOptions(SqlNodeList.of(SqlParserPos.ZERO, ((SqlCall) options).getOperandList()), true)
                        .get("result_table_index");
                if (index != null) {
                    return Integer.parseInt(index.trim());
                }
            }
        }
        return 1;
    }

    /**
     * Finds a keyword in statement text as a whole word, ignoring case and the text of quoted
     * strings, identifiers and comments; the first or the last occurrence, or -1.
     */
    public static int indexOfKeyword(String text, String keyword, boolean last) {
        int found = -1;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\'' || c == '"') {
                i = endOfQuoted(text, i);
            } else if (text.startsWith("--", i)) {
                int end = text.indexOf('\n', i);
                i = end < 0 ? text.length() : end + 1;
            } else if (text.startsWith("/*", i)) {
                int end = text.indexOf("*/", i + 2);
                i = end < 0 ? text.length() : end + 2;
            } else if (text.regionMatches(true, i, keyword, 0, keyword.length())
                    && (i == 0 || !isWordChar(text.charAt(i - 1)))
                    && (i + keyword.length() == text.length() || !isWordChar(text.charAt(i + keyword.length())))) {
                if (!last) {
                    return i;
                }
                found = i;
                i += keyword.length();
            } else {
                i++;
            }
        }
        return found;
    }

    /** The index after the quoted text starting at {@code start}; a doubled quote is part of it. */
    public static int endOfQuoted(String text, int start) {
        char quote = text.charAt(start);
        int i = start + 1;
        while (i < text.length()) {
            if (text.charAt(i) == quote) {
                if (i + 1 < text.length() && text.charAt(i + 1) == quote) {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return text.length();
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /** Replaces each block comment but a hint by a space; quoted text and line comments are kept as they are. */
    public static String removeComments(String query) {
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < query.length()) {
            char c = query.charAt(i);
            if (c == '\'' || c == '"' || query.startsWith("--", i)) {
                int end = c == '-' ? query.indexOf('\n', i) : endOfQuoted(query, i);
                end = end < 0 ? query.length() : end;
                result.append(query, i, end);
                i = end;
            } else if (query.startsWith("/*", i) && !query.startsWith("/*+", i)) {
                // SQL hints (/*+ ... */) stay for the parser.
                int end = query.indexOf("*/", i + 2);
                i = end < 0 ? query.length() : end + 2;
                result.append(' ');
            } else {
                result.append(c);
                i++;
            }
        }
        return result.toString();
    }

    // ---------------------------------------------------------------------------------------
    // Statements
    // ---------------------------------------------------------------------------------------

    /**
     * The row type of a SHOW or DESCRIBE result, all columns VARCHAR: the given columns for
     * DESCRIBE and for statements whose SHOW has no definition text of its own (those pass "DDL"),
     * otherwise the one definition column.
     */
    public static RelDataType getDescribeRowType(TalrotixSchema rootSchema, boolean isDescribe,
            List<String> columnNames, String definitionColumn) {
        RelDataTypeFactory typeFactory = rootSchema.getQueryPlanner().getPlanner().getTypeFactory();
        RelDataType varchar = typeFactory.createTypeWithNullability(
                typeFactory.createSqlType(SqlTypeName.VARCHAR), true);
        List<String> names = !columnNames.isEmpty() && (isDescribe || DDL_COLUMN.equals(definitionColumn))
                ? columnNames : ImmutableList.of(definitionColumn);
        RelDataTypeFactory.Builder builder = typeFactory.builder();
        for (String name : names) {
            builder.add(name, varchar);
        }
        return builder.build();
    }

    /** The group a statement runs in: QUERY, DML or DDL, judged on the statement explained or prepared. */
    public static String getQueryType(ExecutionPlan executionPlan, SqlNode parsedNode, PlannerSettings plannerSettings) {
        SqlNode node = parsedNode;
        if (node instanceof SqlExplain) {
            node = ((SqlExplain) node).getExplicandum();
        } else if (node instanceof SqlPrepareStmt) {
            node = ((SqlPrepareStmt) node).getStmt();
        }
        if (node.getKind().belongsTo(SqlKind.QUERY)) {
            return "QUERY";
        }
        return node.getKind().belongsTo(SqlKind.DML) ? "DML" : "DDL";
    }

    /**
     * Marks the query's results cachable when result caching is on and every object it reads is
     * a table of the database's own that is neither external, nor a catalog table, nor temporary.
     */
    public static void checkQueryCachability(TalrotixSchema rootSchema, PlannerSettings plannerSettings, List<String> objects) {
        boolean cachable = plannerSettings.isQueryCachingEnabled() && !objects.isEmpty();
        for (String object : objects) {
            if (!cachable) {
                break;
            }
            List<String> names = Arrays.asList(object.split("\\."));
            TalrotixTable table = NameUtils.resolveIdentifier(new SqlIdentifier(names, SqlParserPos.ZERO),
                    rootSchema, false, false, false);
            cachable = table != null && !table.isExternalTable() && !table.isMetadataTable()
                    && !table.isTempObject() && !TalrotixSchema.SYSTEM_SCHEMAS.stream().anyMatch(names.get(0)::equalsIgnoreCase);
        }
        plannerSettings.setQueryResultCachable(cachable);
    }

    /**
     * Resolves the named tables (or views) to their qualified names. A name that is missing is an
     * error when the table must exist, otherwise it is qualified with the default schema; a
     * resolved object must be a view exactly when views are asked for.
     */
    public static List<String> resolveAndValidateTableNames(List<SqlIdentifier> tableNames, TalrotixSchema rootSchema,
            boolean mustExist, boolean isView) {
        List<String> names = new ArrayList<>();
        for (SqlIdentifier tableName : tableNames) {
            TalrotixTable table = NameUtils.resolveIdentifier(tableName, rootSchema, mustExist, true, true);
            if (table == null) {
                NameUtils.resolveNewObject(tableName, rootSchema, false);
                names.add(NameUtils.getIdentifierNameAsString(tableName));
                continue;
            }
            boolean view = table.isLogicalView() || table.isMaterializedView();
            if (view != isView) {
                throw new RuntimeException("'" + table.getQualifiedTableName() + "' is "
                        + (isView ? "not a view" : "a view"));
            }
            names.add(table.getQualifiedTableName());
        }
        return names;
    }

    /** Resolves each named table, which must exist, and adds its qualified name. */
    public static void resolveQualifiedTableNames(List<SqlIdentifier> tableNames, List<String> qualifiedNames,
            TalrotixSchema rootSchema) {
        for (SqlIdentifier tableName : tableNames) {
            NameUtils.resolveObject(tableName, rootSchema, object_info_kind.table, true);
            qualifiedNames.add(NameUtils.getIdentifierNameAsString(tableName));
        }
    }

    /** The default schema of a user as the database's security information holds it, or "". */
    public static String getDfltSchemaOfUsr(String userName, Map<String, String> connectionOptions) {
        ShowSecurityResponse response = MetadataUtils.showSecurity(userName, new HashMap<>(), connectionOptions);
        Map<String, String> info = response.getInfo() == null ? null : response.getInfo().get(userName);
        String schema = info == null ? null : info.get("default_schema");
        return schema == null ? "" : schema;
    }

    /**
     * The query behind SHOW WAL: the WAL state of the named tables (all with a star), with their
     * WAL settings joined in when asked.
     */
    public static SqlNode transformShowWalQuery(List<SqlIdentifier> tableNames, boolean isStar, boolean showSettings,
            SqlParserPos pos) {
        SqlNode from = new SqlIdentifier(ImmutableList.of("ki_catalog", "ki_table_wal"), pos);
        if (showSettings) {
            from = new SqlJoin(pos, from, SqlLiteral.createBoolean(false, pos), JoinType.LEFT.symbol(pos),
                    new SqlIdentifier(ImmutableList.of("ki_catalog", "ki_table_wal_settings"), pos),
                    JoinConditionType.USING.symbol(pos),
                    SqlNodeList.of(new SqlIdentifier("table_name", pos)));
        }
        SqlNode where = null;
        if (!isStar) {
            SqlNodeList names = new SqlNodeList(pos);
            for (SqlIdentifier tableName : tableNames) {
                names.add(SqlLiteral.createCharString(NameUtils.getIdentifierNameAsString(tableName), pos));
            }
            // Qualified: a USING column named alone in WHERE is ambiguous to the validator.
            where = SqlStdOperatorTable.IN.createCall(pos,
                    new SqlIdentifier(ImmutableList.of("ki_table_wal", "table_name"), pos), names);
        }
        return new SqlSelect(pos, null, SqlNodeList.of(SqlIdentifier.star(pos)), from, where,
                null, null, null, null, null, null, null);
    }

    /** Wraps a query as {@code SELECT * FROM (query) AS __KI_CURSOR_<tag>}. */
    public static SqlNode wrapQueryInSelect2(SqlNode query, String tag) {
        SqlNode from = SqlStdOperatorTable.AS.createCall(SqlParserPos.ZERO, query,
                new SqlIdentifier("__KI_CURSOR_" + tag, SqlParserPos.ZERO));
        return new SqlSelect(SqlParserPos.ZERO, null, SqlNodeList.of(SqlIdentifier.star(SqlParserPos.ZERO)), from,
                null, null, null, null, null, null, null, null);
    }

    /**
     * Plans {@code SELECT columns FROM table WHERE where} (all columns when none are given) with
     * the query planner. The plan's parsed node is the validated select, whose names are
     * qualified; the qualified where clause is appended to {@code qualifiedWhere}. The final row
     * type of the statement being planned is kept.
     */
    public static ExecutionPlan getDummyPlan(SqlIdentifier tableName, SqlNodeList columns, String where,
            TalrotixSchema rootSchema, Planner planner, StringBuilder qualifiedWhere)
            throws SqlParseException, ValidationException, RelConversionException, MVUnderConstructionException {
        TalrotixQueryPlanner queryPlanner = rootSchema.getQueryPlanner();
        SqlNode condition = where == null || where.isEmpty() ? null
                : SqlParser.create(where, queryPlanner.getCalciteFrameworkConfig().getParserConfig()).parseExpression();
        SqlNodeList selectList = columns == null || columns.size() == 0
                ? SqlNodeList.of(SqlIdentifier.star(SqlParserPos.ZERO)) : columns;
        SqlSelect select = new SqlSelect(SqlParserPos.ZERO, null, selectList,
                new SqlIdentifier(tableName.names, SqlParserPos.ZERO), condition, null, null, null, null, null, null, null);
        TalrotixPlannerImpl plannerImpl = (TalrotixPlannerImpl) planner;
        RelDataType finalRowType = queryPlanner.getPlannerContext().getFinalRowType();
        plannerImpl.setParsedState();
        ExecutionPlan executionPlan = queryPlanner.dmlHandler(queryPlanner.sqlTreeToRel(plannerImpl, select));
        queryPlanner.getPlannerContext().setFinalRowType(finalRowType);
        executionPlan.setParsedSqlNode(select);
        if (select.getWhere() != null) {
            qualifiedWhere.append(select.getWhere().toSqlString(CalciteSqlDialect.DEFAULT).getSql());
        }
        return executionPlan;
    }

    /**
     * Converts a SQL expression over a table into the database's expression syntax by planning a
     * select of it; "" when it cannot be converted.
     */
    public static String sqlExpressionToMidadex(TalrotixSchema rootSchema, String sqlExpression, String tableName) {
        try {
            TalrotixQueryPlanner queryPlanner = rootSchema.getQueryPlanner();
            SqlNode expression = SqlParser.create(sqlExpression,
                    queryPlanner.getCalciteFrameworkConfig().getParserConfig()).parseExpression();
            ExecutionPlan plan = getDummyPlan(new SqlIdentifier(Arrays.asList(tableName.split("\\.")), SqlParserPos.ZERO),
                    SqlNodeList.of(expression), "", rootSchema, queryPlanner.getPlanner(), new StringBuilder());
            List<EndpointOperator> steps = plan.getRelList();
            EndpointOperator last = steps.get(steps.size() - 1);
            if (!(last instanceof GetRecordsByColumnOp)) {
                return "";
            }
            // The projected column reads "<expression> AS <name>".
            String column = ((GetRecordsByColumnOp) last).getColumn_names().get(0);
            int alias = column.lastIndexOf(" AS ");
            return (alias < 0 ? column : column.substring(0, alias)).trim();
        } catch (Exception e) {
            return "";
        }
    }

    // ---------------------------------------------------------------------------------------
    // Table types
    // ---------------------------------------------------------------------------------------

    public static void getTypeDefinition(SqlNodeList columnDefs, List<String> pkList, List<String> shardKeyList,
            boolean isSoftPk, Map<String, List<String>> propertiesMap, Map<String, Object> typeDefinition,
            List<String> warnings, List<List<String>> typeList) {
        getTypeDefinition(columnDefs, pkList, shardKeyList, isSoftPk, propertiesMap, typeDefinition, warnings,
                typeList, null);
    }

    /**
     * Builds the type of a table from its column definitions: the Avro record schema into
     * {@code typeDefinition}, each column's properties into {@code propertiesMap} and one
     * {@code [name, data type, properties...]} entry per column into {@code typeList}. Key
     * columns get primary_key (soft_primary_key for a soft key) and shard_key; defaults become
     * default(expression) properties, a non-literal one converted against the temporary type
     * object when a root schema is given.
     */
    public static void getTypeDefinition(SqlNodeList columnDefs, List<String> pkList, List<String> shardKeyList,
            boolean isSoftPk, Map<String, List<String>> propertiesMap, Map<String, Object> typeDefinition,
            List<String> warnings, List<List<String>> typeList, TalrotixSchema rootSchema) {
        if (columnDefs == null || columnDefs.size() == 0) {
            return;
        }
        List<Map<String, Object>> fields = new ArrayList<>();
        for (SqlNode node : columnDefs) {
            ColumnDef def = ((SqlColumnDefNode) node).columnDef;
            String name = def.getColumnDefName();
            MidaDexDataType dataType = MidaDexDataType.getMidaDexDataType(def.getDataType(), "",
                    def.getPrecision(), def.getScale(), def.isArray(), def.getArrayDims());
            List<String> properties = new ArrayList<>();
            if (dataType.getProperty() != null && !dataType.getProperty().isEmpty()) {
                properties.add(dataType.getProperty());
            }
            for (SqlNode attribute : def.getAttributeList()) {
                String property = ((SqlColumnAttributeNode) attribute).AttributeString;
                if (property != null && !properties.contains(property)) {
                    properties.add(property);
                }
            }
            String keyProperty = isSoftPk ? "soft_primary_key" : "primary_key";
            if (pkList.contains(name) && !properties.contains(keyProperty)) {
                properties.add(keyProperty);
            }
            if (shardKeyList.contains(name) && !properties.contains("shard_key")) {
                properties.add("shard_key");
            }
            SqlNode defaultValue = def.getDefaultValue();
            if (defaultValue != null && !properties.contains("init_with_now") && !properties.contains("init_with_uuid")) {
                String expression = defaultValue.toSqlString(CalciteSqlDialect.DEFAULT).getSql();
                if (!(defaultValue instanceof SqlLiteral) && rootSchema != null) {
                    String converted = sqlExpressionToMidadex(rootSchema, expression, FAKE_TYPE_TABLE);
                    if (!converted.isEmpty()) {
                        expression = converted;
                    }
                }
                properties.add("default(" + expression + ")");
            }
            propertiesMap.put(name, properties);

            Map<String, Object> field = new LinkedHashMap<>();
            field.put("name", name);
            field.put("type", properties.contains("nullable")
                    ? ImmutableList.of(dataType.getDataType(), "null") : dataType.getDataType());
            fields.add(field);

            List<String> column = new ArrayList<>();
            column.add(name);
            column.add(dataType.getDataType());
            column.addAll(properties);
            typeList.add(column);
        }
        typeDefinition.put("type", "record");
        typeDefinition.put("name", "type_name");
        typeDefinition.put("fields", fields);
    }

    // ---------------------------------------------------------------------------------------
    // Functions and expressions
    // ---------------------------------------------------------------------------------------

    public static boolean isKIFunction(String name) {
        return KI_FUNCTIONS.stream().anyMatch(name::equalsIgnoreCase);
    }

    public static boolean isKIRemoveFunction(String name) {
        return KI_REMOVE_FUNCTIONS.stream().anyMatch(name::equalsIgnoreCase);
    }

    private static boolean containsCall(RexNode expr, Predicate<RexCall> matches) {
        try {
            expr.accept(new RexVisitorImpl<Void>(true) {
                @Override
                public Void visitCall(RexCall call) {
                    if (matches.test(call)) {
                        throw Util.FoundOne.NULL;
                    }
                    return super.visitCall(call);
                }
            });
            return false;
        } catch (Util.FoundOne e) {
            return true;
        }
    }

    /** Whether any expression calls a KI distribution function or its removed form. */
    public static boolean containsKIFunctions(List<RexNode> exprs) {
        for (RexNode expr : exprs) {
            if (containsCall(expr, call -> isKIFunction(call.getOperator().getName())
                    || isKIRemoveFunction(call.getOperator().getName()))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the expression calls an operator of the Talrotix operator table. */
    public static boolean containsTalrotixFunction(RexNode expr) {
        return containsCall(expr,
                call -> TalrotixSqlOperatorTable.getRegisteredOperator(call.getOperator().getName()) == call.getOperator());
    }

    public static boolean areDeterministicExprs(List<RexNode> exprs) {
        for (RexNode expr : exprs) {
            if (!RexUtil.isDeterministic(expr)) {
                return false;
            }
        }
        return true;
    }

    /** The index of every input reference in the expressions, repeated as often as it is used. */
    public static List<Integer> gatherRexInputRefRefIndexes(List<RexNode> exprs) {
        List<Integer> indexes = new ArrayList<>();
        for (RexNode expr : exprs) {
            expr.accept(new RexVisitorImpl<Void>(true) {
                @Override
                public Void visitInputRef(RexInputRef inputRef) {
                    indexes.add(inputRef.getIndex());
                    return null;
                }
            });
        }
        return indexes;
    }

    /**
     * Vetoes pushing an expression past a project when it references a project expression that
     * is not deterministic or calls a KI function, which would then be evaluated again.
     */
    public static boolean vetoPushPastProject(RexNode node, Project project) {
        List<Integer> indexes = gatherRexInputRefRefIndexes(ImmutableList.of(node));
        for (Integer index : indexes) {
            RexNode projected = project.getProjects().get(index);
            if (!RexUtil.isDeterministic(projected) || containsKIFunctions(ImmutableList.of(projected))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A cast function of the database to the given type, as a call of one operand; its result is
     * nullable when asked.
     */
    public static SqlOperator getTalrotixCastOp(SqlTypeName typeName, int precision, boolean nullable) {
        RelDataTypeFactory typeFactory = new SqlTypeFactoryImpl(TalrotixTypeSystemImpl.DEFAULT);
        RelDataType type = typeName.allowsPrec() && precision >= 0
                ? typeFactory.createSqlType(typeName, precision) : typeFactory.createSqlType(typeName);
        type = typeFactory.createTypeWithNullability(type, nullable);
        String name = EndpointOpUtil.getTalrotixCastType(type, new EndpointOpUtil.DecimalInfo());
        return new SqlFunction(name.toUpperCase(Locale.ROOT), SqlKind.OTHER_FUNCTION, ReturnTypes.explicit(type),
                null, OperandTypes.ANY, SqlFunctionCategory.SYSTEM);
    }

    /**
     * The condition for the input of a CTE spool read under several filters: the disjunction of
     * their conditions, or TRUE when some reader has no filter (a null entry).
     */
    public static RexNode combineConditions(RelOptCluster cluster, List<LogicalFilter> filters) {
        RexBuilder rexBuilder = cluster.getRexBuilder();
        List<RexNode> conditions = new ArrayList<>();
        for (LogicalFilter filter : filters) {
            if (filter == null) {
                return rexBuilder.makeLiteral(true);
            }
            conditions.add(filter.getCondition());
        }
        return RexUtil.composeDisjunction(rexBuilder, conditions);
    }

    // ---------------------------------------------------------------------------------------
    // Graphs and trees
    // ---------------------------------------------------------------------------------------

    private static int indexOfField(List<String> fieldNames, List<String> candidates) {
        for (int i = 0; i < fieldNames.size(); i++) {
            String fieldName = fieldNames.get(i);
            if (candidates.stream().anyMatch(fieldName::equalsIgnoreCase)) {
                return i;
            }
        }
        return -1;
    }

    public static int getVertexIdFieldIndex(List<String> fieldNames) {
        return indexOfField(fieldNames, VERTEX_ID_FIELDS);
    }

    public static int getEdgeSrcIdFieldIndex(List<String> fieldNames) {
        return indexOfField(fieldNames, EDGE_SRC_ID_FIELDS);
    }

    public static int getEdgeTgtIdFieldIndex(List<String> fieldNames) {
        return indexOfField(fieldNames, EDGE_TGT_ID_FIELDS);
    }

    public static int getLabelFieldIndex(List<String> fieldNames) {
        return indexOfField(fieldNames, LABEL_FIELDS);
    }

    /** The number of levels of the plan tree; a single node is 1. */
    public static Integer getTreeDepth(RelNode rel) {
        int depth = 0;
        for (RelNode input : rel.getInputs()) {
            depth = Math.max(depth, getTreeDepth(input));
        }
        return depth + 1;
    }

    /** Whether every table the plan scans or modifies is a replicated table. */
    public static boolean areAllTablesReplicated(RelNode rel) {
        List<RelOptTable> tables = new ArrayList<>();
        new RelVisitor() {
            @Override
            public void visit(RelNode node, int ordinal, RelNode parent) {
                if (node instanceof TableScan || node instanceof TableModify) {
                    tables.add(node.getTable());
                }
                super.visit(node, ordinal, parent);
            }
        }.go(rel);
        for (RelOptTable table : tables) {
            TalrotixTable talrotixTable = table.unwrap(TalrotixTable.class);
            if (talrotixTable == null || !talrotixTable.isReplicated()) {
                return false;
            }
        }
        return true;
    }
}
