package com.talrotix.planner;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.midadex.protocol.CreateTableExternalResponse;
import com.midadex.protocol.generate_sql_internal_response;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlBasicTypeNameSpec;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlDynamicParam;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlInputTablesOperator;
import org.apache.calcite.sql.SqlJdbcDataTypeName;
import org.apache.calcite.sql.SqlJdbcFunctionCall;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLambda;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlNumericLiteral;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlUnnestOperator;
import org.apache.calcite.sql.SqlUnresolvedFunction;
import org.apache.calcite.sql.SqlUserDefinedTypeNameSpec;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.fun.SqlArrayValueConstructor;
import org.apache.calcite.sql.fun.SqlCursorConstructor;
import org.apache.calcite.sql.fun.SqlQuantifyOperator;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.util.SqlShuttle;
import org.apache.calcite.util.TimestampString;
import org.apache.calcite.util.Util;

/**
 * Static helpers that rewrite a parsed Calcite SQL tree before planning, mapping PG catalog
 * functions, casts and set-returning idioms onto operators this planner supports.
 */
public class QueryRewriteUtils {
    // PG array columns whose ITEM access is rewritten to ARRAY_ITEM(arr, i)
    private static final Set<String> PG_ONE_BASED_ARRAY_COLUMNS = ImmutableSet.of("conkey", "confkey");

    /**
     * Returns null for null input. Besides rewriting, it creates backing tables for
     * EXECUTE_AI_QUERY / EXECUTE_REMOTE_QUERY and disables plan caching in plannerSettings when
     * any are present. It throws RuntimeException if that creation fails.
     */
    public static SqlNode fixUpQuery(SqlNode sqlQuery, PlannerSettings plannerSettings,
            Map<String, String> connectionOptions) {
        if (sqlQuery == null) return null;
        // Calls to these names become an always-true predicate whatever their arguments. Bare and
        // pg_catalog-qualified spellings are both listed, because the lookup is an exact match on
        // the lower-cased full name.
        Set<String> pg_true_functions =
                ImmutableSet.of("pg_table_is_visible",
                        "pg_catalog.pg_table_is_visible",
                        "pg_function_is_visible",
                        "pg_catalog.pg_function_is_visible",
                        "pg_collation_is_visible",
                        "pg_catalog.pg_collation_is_visible",
                        "pg_conversion_is_visible",
                        "pg_catalog.pg_conversion_is_visible",
                        "pg_opclass_is_visible",
                        "pg_catalog.pg_opclass_is_visible",
                        "pg_operator_is_visible",
                        "pg_catalog.pg_operator_is_visible",
                        "pg_opfamily_is_visible",
                        "pg_catalog.pg_opfamily_is_visible",
                        "pg_ts_config_is_visible",
                        "pg_catalog.pg_ts_config_is_visible",
                        "pg_ts_parser_is_visible",
                        "pg_catalog.pg_ts_parser_is_visible",
                        "pg_ts_template_is_visible",
                        "pg_catalog.pg_ts_template_is_visible",
                        "pg_type_is_visible",
                        "pg_catalog.pg_type_is_visible",
                        "has_database_privilege",
                        "pg_catalog.has_database_privilege",
                        "has_table_privilege",
                        "pg_catalog.has_table_privilege",
                        "pg_catalog.has_schema_privilege",
                        "has_schema_privilege",
                        "pg_catalog.has_function_privilege",
                        "has_function_privilege",
                        "pg_catalog.has_any_column_privilege",
                        "has_any_column_privilege",
                        "pg_catalog.has_column_privilege",
                        "has_column_privilege",
                        "pg_catalog.pg_has_role",
                        "pg_has_role"
                );

        // Calls to these names become the literal FALSE.
        Set<String > pg_false_functions =
                ImmutableSet.of("pg_is_in_recovery",
                        "pg_catalog.pg_is_in_recovery",
                        "has_sequence_privilege",
                        "pg_catalog.has_sequence_privilege",
                        "pg_is_other_temp_schema",
                        "pg_catalog.pg_is_other_temp_schema"
                );
        // Calls to these names become a NULL literal, unless an earlier branch, such as the
        // pg_get_indexdef column form, handles them first.
        Set<String> pg_null_returning_functions =
                ImmutableSet.of("age",
                        "pg_catalog.age",
                        "array_agg",
                        "pg_catalog.array_agg",
                        "pg_get_expr",
                        "pg_catalog.pg_get_expr",
                        "pg_get_constraintdef",
                        "pg_catalog.pg_get_constraintdef",
                        "pg_get_partkeydef",
                        "pg_catalog.pg_get_partkeydef",
                        "pg_get_ruledef",
                        "pg_catalog.pg_get_ruledef",
                        "pg_get_indexdef",
                        "pg_catalog.pg_get_indexdef",
                        "pg_catalog.pg_get_viewdef",
                        "pg_get_viewdef",
                        "pg_catalog.pg_relationi_size",
                        "pg_stat_get_numscans",
                        "pg_catalog.pg_stat_get_numscans",
                        "generate_subscripts",
                        "pg_catalog.generate_subscripts",
                        "pg_catalog.pg_sequence_parameters",
                        "pg_sequence_parameters",
                        "pg_get_serial_sequence",
                        "pg_catalog.pg_get_serial_sequence",
                        "pg_column_size",
                        "pg_catalog.pg_column_size",
                        "pg_database_size",
                        "pg_catalog.pg_database_size",
                        "pg_indexes_size",
                        "pg_catalog.pg_indexes_size",
                        "pg_relation_size",
                        "pg_catalog.pg_relation_size",
                        "pg_table_size",
                        "pg_catalog.pg_table_size",
                        "pg_tablespace_size",
                        "pg_catalog.pg_tablespace_size",
                        "pg_total_relation_size",
                        "pg_catalog.pg_total_relation_size",
                        "pg_tablespace_location",
                        "pg_catalog.pg_tablespace_location",
                        "pg_catalog.translate",
                        "translate",
                        "pg_catalog.pg_get_function_arguments",
                        "pg_get_function_arguments",
                        "pg_get_function_result",
                        "pg_catalog.pg_get_function_result"
                );
        // Object functions yield key/value rows and are mapped to UNNEST_JSON_OBJECT.
        Set<String> pgJsonObjectFunctions = ImmutableSet.of("jsonb_each", "jsonb_each_text", "json_each", "json_each_text");
        // Array functions yield value rows and are mapped to UNNEST_JSON_ARRAY.
        Set<String> pgJsonArrayFunctions = ImmutableSet.of("jsonb_array_elements", "jsonb_array_elements_text",
                "json_array_elements", "json_array_elements_text", "unnest", "pg_catalog.unnest");
        // Holds the KI_ST_INTERSECT_X/_Y IN-predicates replaced by TRUE during the visit. They are
        // matched up later, in pairs, by the AND/OR branch.
        List<SqlNode> kiExprs = new ArrayList<>();
        // Maps the generated sys_sql_temp identifier that replaces each EXECUTE_AI_QUERY /
        // EXECUTE_REMOTE_QUERY call to the original call. The backing tables are created only
        // after the whole traversal.
        Map<SqlIdentifier, SqlNode> plannerTableFunctions = new HashMap<>();
        Set<String> expandedArrayAliases = new HashSet<>();
        // Must run before the shuttle. The identifier rule and the DOT rule below both consult
        // this set while the tree is being visited.
        collectExpandArrayAliases(sqlQuery, expandedArrayAliases);
        sqlQuery = sqlQuery.accept(new SqlShuttle() {

            @Override public SqlNode visit(SqlIdentifier identifier) {
                // A simple identifier like "$3" becomes a zero-based dynamic parameter, so "$1"
                // maps to index 0 and "$3" to index 2. A non-numeric suffix such as "$abc" is
                // swallowed by the catch and handled as an ordinary identifier.
                if (identifier.isSimple() && identifier.names.get(0).startsWith("$")) {
                    try {
                        Integer index = Integer.parseInt(identifier.names.get(0).substring(1));
                        return new SqlDynamicParam(index - 1, SqlParserPos.ZERO);
                    } catch (Exception e) {
                    }
                }
                int n = identifier.names.size();
                // Drops a trailing "x" part when the part before it is an expanded-array alias, so
                // arr.x becomes arr. The alias check is on the lower-cased name and needs at least
                // two name parts.
                if (n >= 2 && "x".equalsIgnoreCase(identifier.names.get(n - 1)) && expandedArrayAliases.contains(identifier.names.get(n - 2).toLowerCase(Locale.ROOT))) {
                    return new SqlIdentifier(identifier.names.subList(0, n - 1), identifier.getParserPosition());
                }
                return super.visit(identifier);
            }

            @Override public SqlNode visit(SqlCall param) {
                // The SELECT-level rewrites are tried in this fixed order and only the first that
                // applies is used. super.visit then visits the replacement's operands, not the
                // replacement itself, so no second SELECT-level rewrite runs on it.
                if (param instanceof SqlSelect) {
                    SqlNode expanded = expandArrayInSelect((SqlSelect) param, expandedArrayAliases);
                    if (expanded != null) {
                        return super.visit((SqlCall) expanded);
                    }
                    SqlNode series = generateSeriesInSelect((SqlSelect) param);
                    if (series != null) {
                        return super.visit((SqlCall) series);
                    }
                    SqlNode unnested = unnestInSelect((SqlSelect) param);
                    if (unnested != null) {
                        return super.visit((SqlCall) unnested);
                    }
                }
                // Plain UNNEST and UNNEST WITH ORDINALITY are both turned into the JSON-array
                // unnest, keeping the ordinality variant. Operands are visited one by one and null
                // operands are kept in position.
                if (param.getOperator() == SqlStdOperatorTable.UNNEST
                        || param.getOperator() == SqlStdOperatorTable.UNNEST_WITH_ORDINALITY) {
                    SqlUnnestOperator jsonUnnest = param.getOperator() == SqlStdOperatorTable.UNNEST
                            ? TalrotixSqlOperatorTable.UNNEST_JSON_ARRAY
                            : TalrotixSqlOperatorTable.UNNEST_JSON_ARRAY_WITH_ORDINALITY;
                    List<SqlNode> unnestArgs = new ArrayList<>();
                    for (SqlNode operand : param.getOperandList()) {
                        unnestArgs.add(operand == null ? null : operand.accept(this));
                    }
                    return jsonUnnest.createCall(param.getParserPosition(), unnestArgs);
                }

                // Aliased FROM-clause table expression that may be a series generator
                if (param.getKind() == SqlKind.AS
                        && param.getOperandList().size() >= 2
                        && param.getOperandList().get(1) instanceof SqlIdentifier) {
                    // Operands after the alias (the column-name list) are passed through
                    // unchanged.
                    SqlNode ranged = generateSeriesFromClause(param.getOperandList().get(0),
                            (SqlIdentifier) param.getOperandList().get(1),
                            param.getOperandList().subList(2, param.getOperandList().size()));
                    if (ranged != null) {
                        return super.visit((SqlCall) ranged);
                    }
                }
                // Unaliased COLLECTION_TABLE that may be a series generator
                if (param.getKind() == SqlKind.COLLECTION_TABLE) {
                    // A bare COLLECTION_TABLE has no alias and no column list.
                    SqlNode ranged = generateSeriesFromClause(param, null, ImmutableList.of());
                    if (ranged != null) {
                        return super.visit((SqlCall) ranged);
                    }
                }
                // alias.field on an expanded-array alias resolves to the alias itself
                if (param.getKind() == SqlKind.DOT
                        && param.getOperandList().size() == 2
                        && param.getOperandList().get(0) instanceof SqlIdentifier
                        && !fieldIsOrdinal(param.getOperandList().get(1))) {
                    SqlIdentifier target = (SqlIdentifier) param.getOperandList().get(0);
                    if (expandedArrayAliases.contains(Util.last(target.names).toLowerCase(Locale.ROOT))) {
                        return target;
                    }
                }

                SqlNode op0 = null;
                SqlNode op1 = null;
                // op0 and op1 stay null when the operand is absent or null. Several branches below
                // dereference them without a null check and rely on the operator's arity.
                if (param.getOperandList() != null) {
                    int numOperands = param.getOperandList().size();
                    if (numOperands >= 1 && param.getOperandList().get(0) != null) {
                        op0 = param.getOperandList().get(0);
                    }
                    if (numOperands >= 2 && param.getOperandList().get(1) != null) {
                        op1 = param.getOperandList().get(1);
                    }
                }

                String operatorName = param.getOperator().getName().toUpperCase();

                // Turns "x op ANY(ARRAY[a, b])" into "x op ANY(a, b)". The array elements are
                // visited; the left operand is only cloned, not visited.
                if (param.getOperator() instanceof SqlQuantifyOperator
                        && op1 instanceof SqlNodeList
                        && ((SqlNodeList)(op1)).size() == 1
                        && ((SqlNodeList) op1).get(0) instanceof SqlCall
                        && ((SqlCall)(((SqlNodeList)(op1)).get(0))).getOperator() instanceof SqlArrayValueConstructor) {
                    SqlNodeList nodeList =
                            (SqlNodeList) visit(new SqlNodeList(((SqlCall) (((SqlNodeList) op1).get(0))).getOperandList(), SqlParserPos.ZERO));

                    SqlNode newNode =  new SqlBasicCall(param.getOperator(),
                            ImmutableList.of(op0.clone(SqlParserPos.ZERO), nodeList),
                            SqlParserPos.ZERO);
                    return newNode;
                }

                // Rewrite geometry intersect form into the correct KI_ST function
                if (param.getOperator().getKind() == SqlKind.IN
                        && op1 instanceof SqlNodeList
                        && ((SqlNodeList)(op1)).size() == 1
                        && ((SqlNodeList) op1).get(0) instanceof SqlCharStringLiteral
                        && (((SqlCharStringLiteral)(((SqlNodeList)(op1)).get(0))).getValueAs(String.class).startsWith("KI_ST_INTERSECT_X")
                        || ((SqlCharStringLiteral)(((SqlNodeList)(op1)).get(0))).getValueAs(String.class).startsWith("KI_ST_INTERSECT_Y")))
                {
                    // Keep such expressions so that they can be matched with similar
                    //  expressions having Y & combined to a single expression.
                    kiExprs.add(param);
                    // To avoid runtime issue - inserting always true expression to make the filter true for all records
                    return SqlLiteral.createBoolean(true, SqlParserPos.ZERO);
                }
                else if (param.getOperator().getKind() == SqlKind.IN
                        && op1 instanceof SqlNodeList
                        && ((SqlNodeList)(op1)).size() == 1
                        && ((SqlNodeList) op1).get(0) instanceof SqlCharStringLiteral
                        && (((SqlCharStringLiteral)(((SqlNodeList)(op1)).get(0))).getValueAs(String.class).startsWith("KI_ST_INTERSECT")))
                {
                    // The column under test stays the first argument. The literal, converted by
                    // rewriteBiToolCustomLiteral, becomes the second argument of ST_INTERSECTS.
                    SqlNode second_parameter = QueryRewriteUtils.rewriteBiToolCustomLiteral(((SqlNodeList)(op1)).get(0), "KI_ST_INTERSECT");
                    List<SqlNode> parameters = new ArrayList<>();
                    parameters.add(op0);
                    parameters.add(second_parameter);
                    SqlNode newNode = new SqlBasicCall(TalrotixSqlOperatorTable.getRegisteredOperator("ST_INTERSECTS"), parameters, SqlParserPos.ZERO);
                    return newNode;
                }
                else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION && PlannerUtils.isKIFunction(operatorName)) {
                    // KI_SHARD_KEY accepts only bare column identifiers. Any expression argument
                    // throws before aliasing.
                    if (operatorName.equalsIgnoreCase("KI_SHARD_KEY")) {
                        if (!param.getOperandList().stream().allMatch(a -> (a instanceof SqlIdentifier))) {
                            throw new RuntimeException("Expression cannot be passed as input parameter to function: "+operatorName);
                        }
                    }

                    // The KI function call is wrapped as "<call> AS __KI_FUNC" and its operands
                    // are not visited.
                    return SqlStdOperatorTable.AS.createCall(SqlParserPos.ZERO, param, new SqlIdentifier("__KI_FUNC", SqlParserPos.ZERO));

                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "LIKE")) {

                    // A LIKE that was parsed as a generic function becomes the standard LIKE
                    // operator, with its operands visited.
                    SqlNodeList nodeList =
                            (SqlNodeList) visit(new SqlNodeList(param.getOperandList(), SqlParserPos.ZERO));

                    return new SqlBasicCall(SqlStdOperatorTable.LIKE, nodeList, param.getParserPosition());

                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && pg_true_functions.contains(operatorName.toLowerCase())) {
                    // Replaces the call, whatever its arguments, with the predicate 0 = 0, which
                    // always holds.
                    return SqlStdOperatorTable.EQUALS.createCall(param.getParserPosition(),
                            SqlLiteral.createExactNumeric("0", SqlParserPos.ZERO),
                            SqlLiteral.createExactNumeric("0", SqlParserPos.ZERO));
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && pg_false_functions.contains(operatorName.toLowerCase())) {
                    return SqlLiteral.createBoolean(false, SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.CAST
                        && (operatorName.equalsIgnoreCase("::")
                        && (((SqlDataTypeSpec) op1).getTypeNameSpec() instanceof SqlUserDefinedTypeNameSpec)
                        && (((((SqlDataTypeSpec) op1).getTypeNameSpec().getTypeName().toString()).equalsIgnoreCase("char"))
                            || (((SqlDataTypeSpec) op1).getTypeNameSpec().getTypeName().toString()).equalsIgnoreCase("varchar")))) {
                    // A PG-style ::char or ::varchar to a user-defined type name becomes CAST(op0
                    // AS CHAR(1)). The operand is not visited.
                    SqlBasicTypeNameSpec typeNameSpec = new SqlBasicTypeNameSpec(SqlTypeName.CHAR, 1, SqlParserPos.ZERO);
                    List<SqlNode> parameters  = new ArrayList<>();
                    parameters.add(op0);
                    parameters.add(new SqlDataTypeSpec(typeNameSpec, SqlParserPos.ZERO));
                    SqlNode newNode = new SqlBasicCall(SqlStdOperatorTable.CAST, parameters, SqlParserPos.ZERO);
                    return newNode;
                } else if (param.getOperator().getKind() == SqlKind.CAST
                        && operatorName.equalsIgnoreCase("::")
                        && ((SqlDataTypeSpec) op1).getTypeNameSpec() instanceof SqlBasicTypeNameSpec
                        && ((SqlDataTypeSpec) op1).getTypeNameSpec().getTypeName().toString().equalsIgnoreCase("binary")) {
                    // ::binary becomes CAST(op0 AS BINARY(1)); the operand is not visited.
                    SqlBasicTypeNameSpec typeNameSpec =
                            new SqlBasicTypeNameSpec(SqlTypeName.BINARY, 1, SqlParserPos.ZERO);
                    List<SqlNode> parameters = new ArrayList<>();
                    parameters.add(op0);
                    parameters.add(new SqlDataTypeSpec(typeNameSpec, SqlParserPos.ZERO));
                    SqlNode newNode = new SqlBasicCall(SqlStdOperatorTable.CAST, parameters, SqlParserPos.ZERO);
                    return newNode;
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                            && operatorName.equalsIgnoreCase(  "pg_catalog.col_description")
                            || operatorName.equalsIgnoreCase(  "col_description")
                            || operatorName.equalsIgnoreCase( "pg_catalog.obj_description")
                            || operatorName.equalsIgnoreCase("obj_description")) {
                    // Comment lookups always yield the empty string.
                    return SqlLiteral.createCharString("", SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                            && operatorName.equalsIgnoreCase( "pg_catalog.lower")
                            || operatorName.equalsIgnoreCase("lower")) {

                    SqlNodeList nodeList =
                            (SqlNodeList) visit(new SqlNodeList(param.getOperandList(), SqlParserPos.ZERO));
                    return new SqlBasicCall(SqlStdOperatorTable.LOWER, nodeList, SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && (operatorName.equalsIgnoreCase( "pg_catalog.split_part")
                        || operatorName.equalsIgnoreCase("split_part"))) {

                    SqlNodeList nodeList =
                            (SqlNodeList) visit(new SqlNodeList(param.getOperandList(), SqlParserPos.ZERO));
                    return new SqlBasicCall(TalrotixSqlOperatorTable.SPLIT, nodeList, SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "txid_current")
                        || operatorName.equalsIgnoreCase( "pg_catalog.txid_current")
                        || operatorName.equalsIgnoreCase( "st_srid")
                        || operatorName.equalsIgnoreCase( "pg_my_temp_schema")
                        || operatorName.equalsIgnoreCase( "srid")) {
                    // These all yield the constant 0.
                    return SqlLiteral.createExactNumeric("0", SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "version")
                        || operatorName.equalsIgnoreCase( "pg_catalog.version")) {
                    // A fixed version string is returned to clients that parse it.
                    return SqlLiteral.createCharString("PostgreSQL 9.5 (Debian 9.0-1.pgdg90+1) on x86_64-pc-linux-gnu, compiled by gcc (Debian 6.3.0-18+deb9u1) 6.3.0 20170516, 64-bit", SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "pg_postmaster_start_time")
                        || operatorName.equalsIgnoreCase( "pg_catalog.pg_postmaster_start_time")) {
                    // Returns the time of the rewrite at millisecond precision, so each query sees
                    // a different value.
                    return SqlLiteral.createTimestamp(TimestampString.fromMillisSinceEpoch(Instant.now().toEpochMilli()), 3, SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "pg_encoding_to_char")
                        || operatorName.equalsIgnoreCase( "pg_catalog.pg_encoding_to_char")) {
                    return SqlLiteral.createCharString("UTF8", SqlParserPos.ZERO);
                }else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "pg_catalog.cardinality")) {
                    return SqlLiteral.createExactNumeric("0", SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "pg_catalog.current_database")) {
                    return TalrotixSqlOperatorTable.CURRENT_DATABASE.createCall(SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "current_schemas")
                        || operatorName.equalsIgnoreCase( "pg_catalog.current_schemas")) {
                    // Returns the default schema as a single string, not as an array.
                    return SqlLiteral.createCharString(
                            plannerSettings.getDefaultSchema(),
                            SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "pg_catalog.current_setting")
                        || operatorName.equalsIgnoreCase( "current_setting")) {
                    // Only the literal argument server_version_num gets a fixed number. Every
                    // other setting name returns "<default schema>, ki_home", e.g. "sales,
                    // ki_home".
                    if (op0 instanceof SqlLiteral
                            && ((SqlLiteral)(op0)).getValueAs(String.class).equals("server_version_num")) {
                        return SqlLiteral.createExactNumeric("170000", SqlParserPos.ZERO);
                    }
                    String defaultSchema = plannerSettings.getDefaultSchema() + ", ki_home";
                    return SqlLiteral.createCharString(defaultSchema, SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.ITEM
                        && operatorName.equalsIgnoreCase( "ITEM")) {
                    // current_schemas(...)[i] yields the default schema for any index. Together
                    // with array_upper(current_schemas(...), ...) returning 1, the schema list
                    // looks like one element.
                    if (op0.getKind() == SqlKind.OTHER_FUNCTION
                    && op0 instanceof SqlCall
                    && (((SqlCall)(op0)).getOperator().getName().equalsIgnoreCase("current_schemas")
                    || ((SqlCall)(op0)).getOperator().getName().equalsIgnoreCase("pg_catalog.current_schemas"))) {
                        return SqlLiteral.createCharString(
                                plannerSettings.getDefaultSchema(),
                                SqlParserPos.ZERO);
                    }
                    // conkey[i] / confkey[i] are rewritten to ARRAY_ITEM
                    if (op0 instanceof SqlIdentifier
                            && PG_ONE_BASED_ARRAY_COLUMNS.contains(Util.last(((SqlIdentifier) op0).names)
                            .toLowerCase(Locale.ROOT))) {
                        // Both the array and the index are visited. ITEM calls on any other column
                        // fall out of the chain to super.visit.
                        return new SqlBasicCall(
                                new SqlUnresolvedFunction(new SqlIdentifier("ARRAY_ITEM", SqlParserPos.ZERO),
                                        null, null, null, null, SqlFunctionCategory.USER_DEFINED_FUNCTION),
                                ImmutableList.of((SqlNode) op0.accept(this), (SqlNode) op1.accept(this)),
                                param.getParserPosition());
                    }
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "array_upper")) {
                    // array_upper on anything but current_schemas falls out of the chain
                    // unchanged.
                    if (op0.getKind() == SqlKind.OTHER_FUNCTION
                            && op0 instanceof SqlCall
                            && (((SqlCall)(op0)).getOperator().getName().equalsIgnoreCase("current_schemas")
                            || ((SqlCall)(op0)).getOperator().getName().equalsIgnoreCase("pg_catalog.current_schemas"))) {
                        return SqlLiteral.createExactNumeric("1", SqlParserPos.ZERO);
                    }
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "SYSTEM.postgis_lib_version")
                        || operatorName.equalsIgnoreCase( "postgis_lib_version")) {
                    // Fixed version strings for the PostGIS version probes.
                    return SqlLiteral.createCharString("3.0.0", SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "SYSTEM.postgis_version")
                        || operatorName.equalsIgnoreCase( "postgis_version")) {
                    return SqlLiteral.createCharString("3.0 USE_GEOS=1 USE_PROJ=1 USE_STATS=1", SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "SYSTEM.postgis_geos_version")
                        || operatorName.equalsIgnoreCase( "postgis_geos_version")) {
                    return SqlLiteral.createCharString("3.8.0-CAPI-1.13.1", SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "SYSTEM.postgis_proj_version")
                        || operatorName.equalsIgnoreCase( "postgis_proj_version")) {
                    return SqlLiteral.createCharString("6.3.1", SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "pg_get_userbyid")
                        || operatorName.equalsIgnoreCase("pg_catalog.pg_get_userbyid")) {
                    // pg_get_userbyid(arg) becomes the scalar subquery SELECT rolname FROM
                    // pg_roles WHERE oid = arg.
                    SqlNodeList selectList = new SqlNodeList(SqlParserPos.ZERO);
                    SqlNodeList conditionOperands = new SqlNodeList(SqlParserPos.ZERO);
                    selectList.add(new SqlIdentifier("rolname", SqlParserPos.ZERO));
                    conditionOperands.add(new SqlIdentifier("oid", SqlParserPos.ZERO));
                    conditionOperands.add(op0);
                    return new SqlSelect(param.getParserPosition(), null, selectList,
                            new SqlIdentifier("pg_roles", SqlParserPos.ZERO),
                            SqlStdOperatorTable.EQUALS.createCall(conditionOperands),
                            null, null, null, null, null, null,
                            SqlNodeList.EMPTY);

                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                    && operatorName.equalsIgnoreCase( "format_type")
                    || operatorName.equalsIgnoreCase("pg_catalog.format_type")) {
                    // format_type(type, modifier) is built entirely by buildFormatType.
                    return buildFormatType(op0, op1, param.getParserPosition());
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && (operatorName.equalsIgnoreCase( "pg_get_indexdef")
                        || operatorName.equalsIgnoreCase("pg_catalog.pg_get_indexdef"))
                        && op1 != null
                        && !(op1 instanceof SqlNumericLiteral && ((SqlNumericLiteral)op1).intValue(false) == 0)) {
                    return buildIndexColumnName(op0, op1, param.getParserPosition());
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && pg_null_returning_functions.contains(operatorName.toLowerCase(Locale.ROOT))) {
                    return SqlLiteral.createNull(SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.OTHER_FUNCTION
                        && operatorName.equalsIgnoreCase( "ST_EstimatedExtent")
                        || operatorName.equalsIgnoreCase("pg_catalog.ST_EstimatedExtent")) {
                    // ST_EstimatedExtent(schema, table, column) or (table, column) becomes SELECT
                    // ST_EXTENT(column) FROM [schema.]table. The arguments must be literals. An
                    // empty schema is left out of the name, and fewer than two arguments leave
                    // both table and column empty.
                    SqlNodeList selectList = new SqlNodeList(SqlParserPos.ZERO);
                    List<SqlNode> parameters = param.getOperandList();
                    String schemaName = "";
                    String tableName = "";
                    String geoColumnName = "";
                    if (parameters.size() >= 3) {
                        schemaName = ((SqlLiteral)(parameters.get(0))).getValueAs(String.class);
                        tableName = ((SqlLiteral)(parameters.get(1))).getValueAs(String.class);
                        geoColumnName = ((SqlLiteral)(parameters.get(2))).getValueAs(String.class);
                    } else if (parameters.size() == 2) {
                        tableName = ((SqlLiteral)(parameters.get(0))).getValueAs(String.class);
                        geoColumnName = ((SqlLiteral)(parameters.get(1))).getValueAs(String.class);
                    }
                    List<String> names  = new ArrayList<>();
                    if (!schemaName.isEmpty()) {
                        names.add(schemaName);
                    }
                    names.add(tableName);
                    SqlIdentifier tableIdentifier = new SqlIdentifier( names, SqlParserPos.ZERO);
                    List<String> names2  = new ArrayList<>();
                    names2.add(geoColumnName);
                    selectList.add(TalrotixSqlOperatorTable.ST_EXTENT.createCall(SqlParserPos.ZERO,
                            new SqlIdentifier(names2, SqlParserPos.ZERO)));
                    return new SqlSelect(param.getParserPosition(), null, selectList,
                            tableIdentifier,
                            null, null, null, null, null, null, null,
                             SqlNodeList.EMPTY);
                } else if (param.getOperator().getKind() == SqlKind.ARRAY_QUERY_CONSTRUCTOR) {
                    // Any ARRAY(subquery) is replaced by NULL.
                    return SqlLiteral.createNull(SqlParserPos.ZERO);
                } else if (param.getOperator().getKind() == SqlKind.AS
                    && param.getOperandList().get(0).getKind() == SqlKind.COLLECTION_TABLE
                    && ((SqlCall)(((SqlCall)(param.getOperandList().get(0))).getOperandList().get(0))).getOperator().getName().equalsIgnoreCase("string_to_array")) {
                    SqlNodeList selectList = new SqlNodeList(SqlParserPos.ZERO);
                    List<SqlNode> parameters  = new ArrayList<>();
                    parameters.add(((SqlCall)(op0)).getOperandList().get(0));
                    parameters.add(op1);
                    selectList.add(new SqlBasicCall(SqlStdOperatorTable.AS, parameters, SqlParserPos.ZERO));
                    SqlNode selectNode = new SqlSelect(param.getParserPosition(), null, selectList,
                            new SqlIdentifier("ITER", SqlParserPos.ZERO),
                            null, null, null, null, null, null, null,
                            SqlNodeList.EMPTY);
                    return visitNode(selectNode);
                } else if (param.getOperator().getKind() == SqlKind.AS &&
                            op0 != null &&
                            op0.getKind() == SqlKind.COLLECTION_TABLE &&
                            ((SqlCall)op0).getOperandList().size() > 0 &&
                            ((SqlCall)op0).getOperandList().get(0) instanceof SqlCall &&
                            (
                                pgJsonObjectFunctions.contains(((SqlCall)((SqlCall)op0).getOperandList().get(0)).getOperator().getName().toLowerCase())
                                || pgJsonArrayFunctions.contains(((SqlCall)((SqlCall)op0).getOperandList().get(0)).getOperator().getName().toLowerCase())
                            )) {

                    // Same rewrite as the bare COLLECTION_TABLE JSON branch below, except that the
                    // user's alias and column list are kept instead of generated ones.
                    SqlCall collectionTable = (SqlCall) op0;
                    SqlCall innerFunc = (SqlCall) collectionTable.getOperandList().get(0);
                    String innerFuncName = innerFunc.getOperator().getName().toLowerCase();
                    List<SqlNode> rewrittenArgs = new ArrayList<>();
                    for (SqlNode arg : innerFunc.getOperandList()) {
                        SqlNode visited = arg.accept(this);
                        if (visited instanceof SqlLambda) {
                            SqlLambda lambda = (SqlLambda) visited;
                            SqlNodeList lparams = lambda.getParameters();
                            // single parameter with a string-literal key becomes JSON_QUERY(source, '$.key')
                            if (lparams.size() == 1 && lambda.getExpression() instanceof SqlCharStringLiteral) {
                                SqlNode source = lparams.get(0);
                                String key = ((SqlCharStringLiteral) lambda.getExpression()).getValueAs(String.class);
                                SqlNode pathLiteral = SqlLiteral.createCharString("$." + key, SqlParserPos.ZERO);
                                SqlOperator jsonQueryOp = new SqlUnresolvedFunction(
                                        new SqlIdentifier("JSON_QUERY", SqlParserPos.ZERO), null, null, null,
                                        null, SqlFunctionCategory.USER_DEFINED_FUNCTION);
                                // E.g. a lambda x -> 'tags' becomes JSON_QUERY(x, '$.tags').
                                visited = jsonQueryOp.createCall(SqlParserPos.ZERO, source, pathLiteral);
                            }
                        }
                        rewrittenArgs.add(visited);
                    }
                    SqlUnnestOperator unnestOp = pgJsonObjectFunctions.contains(innerFuncName)
                        ? TalrotixSqlOperatorTable.UNNEST_JSON_OBJECT
                        : TalrotixSqlOperatorTable.UNNEST_JSON_ARRAY;
                    SqlNode unnestCall = unnestOp.createCall(param.getParserPosition(), rewrittenArgs);
                    List<SqlNode> asArgs = new ArrayList<>();
                    asArgs.add(unnestCall);
                    for (int i = 1; i < param.getOperandList().size(); i++) {
                        asArgs.add((SqlNode) param.getOperandList().get(i));
                    }
                    return SqlStdOperatorTable.AS.createCall(param.getParserPosition(), asArgs);

                } else if (param.getOperator().getKind() == SqlKind.COLLECTION_TABLE) {
                    // The collection table's first operand must be a function call. Names not
                    // handled below fall out to super.visit.
                    SqlCall functionNode = (SqlCall) op0;
                    SqlNode modifiedFunctionNode = null;
                    String functionName = functionNode.getOperator().getName();
                    if (functionName.equalsIgnoreCase("pg_get_keywords")) {
                        // pg_get_keywords is replaced by a constant VALUES table built by
                        // buildPgGetKeywordsValues.
                        return buildPgGetKeywordsValues(param.getParserPosition());
                    }
                    // Handle execute_ai_query and execute_remote_query as table function
                    if (functionName.equalsIgnoreCase("EXECUTE_AI_QUERY")
                        || functionName.equalsIgnoreCase("EXECUTE_REMOTE_QUERY")) {
                        // plannerTableFunctions key assignment
                        List<String> names  = new ArrayList<>();
                        // Each call gets a distinct name such as sys_sql_temp.AiQueryOp_<uuid>,
                        // with hyphens turned into underscores so the name stays a plain
                        // identifier. The AiQueryOp / ExtRemoteQueryOp prefix is what later picks
                        // the creation path, through contains("AiQueryOp").
                        names.add("sys_sql_temp");
                        if (functionName.equalsIgnoreCase("EXECUTE_REMOTE_QUERY")) {
                            names.add("ExtRemoteQueryOp" + "_" + UUID.randomUUID().toString().replace("-", "_"));
                        }else{
                            names.add("AiQueryOp" + "_" + UUID.randomUUID().toString().replace("-", "_"));
                        }
                        SqlIdentifier funcIdentifier = new SqlIdentifier(names, SqlParserPos.ZERO);
                        plannerTableFunctions.put(funcIdentifier, functionNode);
                        // The table-function call is replaced outright by the generated
                        // identifier, and its operands are not visited here.
                        return funcIdentifier;
                    }

                    // Each cursor subquery is wrapped by wrapQueryInSelect2 with a position tag.
                    // That is "i" for a cursor in argument i, and "i_j" for the j-th input table
                    // of argument i, so the second input table in argument 3 is tagged "3_1".
                    if (functionName.equalsIgnoreCase("CREATE_GRAPH") || functionName.equalsIgnoreCase("QUERY_GRAPH")
                                || functionName.equalsIgnoreCase("SOLVE_GRAPH")
                                    || functionName.equalsIgnoreCase("MATCH_GRAPH")
                                        || functionName.equalsIgnoreCase("GENERATE_ISOCHRONE")) {
                        List<SqlNode> parameters;
                        SqlFunctionCategory funcType = SqlFunctionCategory.USER_DEFINED_TABLE_FUNCTION;
                        int numOfParams = functionNode.getOperandList().size();
                        parameters = new ArrayList<>();
                        for (int i = 0; i < numOfParams; i++) {
                            SqlNode operand = (SqlNode) functionNode.getOperandList().get(i);

                            if (operand instanceof SqlCall) {
                                SqlOperator opr = ((SqlCall)operand).getOperator();
                                SqlOperator originalOpr = opr;
                                SqlNode originalOperand = operand;
                                // For a named argument (name => CURSOR(...)), the value is
                                // unwrapped and rewritten, then re-wrapped below with the original
                                // name operand.
                                if (opr.getKind() == SqlKind.ARGUMENT_ASSIGNMENT && ((SqlCall)operand).getOperandList().get(0) instanceof SqlCall ) {
                                    operand = (SqlNode)((SqlCall)operand).getOperandList().get(0);
                                    opr = ((SqlCall)operand).getOperator();
                                }
                                if (opr instanceof SqlInputTablesOperator) {
                                    List<SqlNode> inputTablesList = new ArrayList<>();
                                    for (int j = 0; j < ((SqlCall)operand).getOperandList().size(); j++) {
                                        SqlNode cursorOperand = (SqlNode) ((SqlCall)operand).getOperandList().get(j);
                                        cursorOperand = SqlStdOperatorTable.CURSOR.createCall(SqlParserPos.ZERO,
                                                PlannerUtils.wrapQueryInSelect2((SqlNode) ((SqlCall) cursorOperand).getOperandList().get(0), i+"_"+j));
                                        inputTablesList.add(cursorOperand);
                                    }
                                    operand = TalrotixSqlOperatorTable.INPUT_TABLES.createCall(SqlParserPos.ZERO, inputTablesList);
                                } else if (opr instanceof SqlCursorConstructor) {
                                    operand = SqlStdOperatorTable.CURSOR.createCall(SqlParserPos.ZERO,
                                            PlannerUtils.wrapQueryInSelect2((SqlNode) ((SqlCall) operand).getOperandList().get(0), String.valueOf(i)));
                                }

                                if (originalOpr != opr) {
                                    operand = SqlStdOperatorTable.ARGUMENT_ASSIGNMENT.createCall(SqlParserPos.ZERO, operand, (SqlNode)((SqlCall) originalOperand).getOperandList().get(1));
                                }
                            }
                            parameters.add(operand);
                        }
                        SqlOperator fun = new SqlUnresolvedFunction(new SqlIdentifier(functionName, SqlParserPos.ZERO),
                                null, null, null, null, funcType);
                        // super.visit rewrites the rebuilt call's operands before it is wrapped
                        // back in COLLECTION_TABLE.
                        modifiedFunctionNode = super.visit(fun.createCall(null, SqlParserPos.ZERO, parameters));
                        return SqlStdOperatorTable.COLLECTION_TABLE.createCall(SqlParserPos.ZERO, modifiedFunctionNode);
                    } else if (pgJsonObjectFunctions.contains(functionName.toLowerCase())
                            || pgJsonArrayFunctions.contains(functionName.toLowerCase())) {


                        // Rewrite PG JSON set-returning functions to UNNEST_JSON_OBJECT / UNNEST_JSON_ARRAY,
                        //  aliased by the function name so that references such as json_each.key and
                        //  json_each.value still resolve
                        List<SqlNode> rewrittenArgs = new ArrayList<>();
                        for (SqlNode arg : functionNode.getOperandList()) {
                            SqlNode visited = arg.accept(this);
                            if (visited instanceof SqlLambda) {
                                SqlLambda lambda = (SqlLambda) visited;
                                SqlNodeList params = lambda.getParameters();
                                if (params.size() == 1 && lambda.getExpression() instanceof SqlCharStringLiteral) {
                                    SqlNode source = params.get(0);
                                    String key = ((SqlCharStringLiteral) lambda.getExpression()).getValueAs(String.class);
                                    SqlNode pathLiteral = SqlLiteral.createCharString("$." + key, SqlParserPos.ZERO);
                                    SqlOperator jsonQueryOp = new SqlUnresolvedFunction(
                                            new SqlIdentifier("JSON_QUERY", SqlParserPos.ZERO), null, null, null,
                                            null, SqlFunctionCategory.USER_DEFINED_FUNCTION);
                                    visited = jsonQueryOp.createCall(SqlParserPos.ZERO, source, pathLiteral);
                                }
                            }
                            rewrittenArgs.add(visited);
                        }
                        SqlUnnestOperator unnestOp = pgJsonObjectFunctions.contains(functionName.toLowerCase())
                            ? TalrotixSqlOperatorTable.UNNEST_JSON_OBJECT
                            : TalrotixSqlOperatorTable.UNNEST_JSON_ARRAY;
                        SqlNode unnestCall = unnestOp.createCall(param.getParserPosition(), rewrittenArgs);
                        List<SqlNode> asArgs = new ArrayList<>();
                        asArgs.add(unnestCall);
                        // The alias is the lower-cased function name. Object functions expose key
                        // and value columns, array functions only value, so e.g. json_each.key
                        // resolves.
                        asArgs.add(new SqlIdentifier(functionName.toLowerCase(), SqlParserPos.ZERO));
                        if(pgJsonObjectFunctions.contains(functionName.toLowerCase())) {
                            asArgs.add(new SqlIdentifier("key", SqlParserPos.ZERO));
                            asArgs.add(new SqlIdentifier("value", SqlParserPos.ZERO));
                        } else {
                            asArgs.add(new SqlIdentifier("value", SqlParserPos.ZERO));
                        }
                        return SqlStdOperatorTable.AS.createCall(param.getParserPosition(), asArgs);
                    }
                } else if ( (param.getOperator().getKind() == SqlKind.CAST && op1!= null && op1 instanceof  SqlDataTypeSpec)
                            || operatorName.equalsIgnoreCase( "regoper" )
                            || operatorName.equalsIgnoreCase( "regoperator" )
                            || operatorName.equalsIgnoreCase( "regclass")
                            || operatorName.equalsIgnoreCase( "regproc")
                            || operatorName.equalsIgnoreCase( "regprocedure")
                            || operatorName.equalsIgnoreCase( "regtype")) {
                    String typeName;
                    if (param.getOperator().getKind() == SqlKind.CAST) {
                        SqlDataTypeSpec dataTypeSpec = (SqlDataTypeSpec) op1;
                        typeName = dataTypeSpec.getTypeName().getSimple();
                    } else {
                        typeName = operatorName;
                    }
                    // The UUID call is visited again so that its operand gets rewritten as well.
                    if (typeName.equalsIgnoreCase("UUID")) {
                        SqlCall convertNode = TalrotixSqlOperatorTable.UUID.createCall(SqlParserPos.ZERO,
                                op0);
                        return visit(convertNode);
                    }
                    if (typeName.equalsIgnoreCase("name")) {
                        // ::name becomes a VARCHAR cast of the visited operand.
                        return castToVarchar(op0.accept(this), param.getParserPosition());
                    }

                    if (typeName.equalsIgnoreCase("regoper")
                    || typeName.equalsIgnoreCase( "regoperator")) {
                        return SqlLiteral.createNull(SqlParserPos.ZERO);
                    } else if (typeName.equalsIgnoreCase("regclass")) {
                        // regclass is resolved by buildRegClassLookup against the default schema.
                        return buildRegClassLookup(op0, param.getParserPosition(), plannerSettings.getDefaultSchema());
                    } else if (typeName.equalsIgnoreCase("regproc")
                        || typeName.equalsIgnoreCase( "regprocedure")) {
                        // regproc / regprocedure look the name up in pg_proc and return proname,
                        // i.e. the name itself when a match exists.
                        SqlNodeList selectList = new SqlNodeList(SqlParserPos.ZERO);
                        SqlNodeList conditionOperands = new SqlNodeList(SqlParserPos.ZERO);
                        selectList.add(new SqlIdentifier("proname", SqlParserPos.ZERO));
                        conditionOperands.add(new SqlIdentifier("proname", SqlParserPos.ZERO));
                        conditionOperands.add(op0);
                        return new SqlSelect(param.getParserPosition(), null, selectList,
                                new SqlIdentifier("pg_proc", SqlParserPos.ZERO),
                                SqlStdOperatorTable.EQUALS.createCall(conditionOperands),
                                null, null, null, null, null, null,
                                SqlNodeList.EMPTY);
                    } else if (typeName.equalsIgnoreCase("regtype")) {
                        // regtype looks up typname in pg_type by oid.
                        SqlNodeList selectList = new SqlNodeList(SqlParserPos.ZERO);
                        SqlNodeList conditionOperands = new SqlNodeList(SqlParserPos.ZERO);
                        selectList.add(new SqlIdentifier("typname", SqlParserPos.ZERO));
                        conditionOperands.add(new SqlIdentifier("oid", SqlParserPos.ZERO));
                        conditionOperands.add(op0);
                        return new SqlSelect(param.getParserPosition(), null, selectList,
                                new SqlIdentifier("pg_type", SqlParserPos.ZERO),
                                SqlStdOperatorTable.EQUALS.createCall(conditionOperands),
                                null, null, null, null, null, null,
                                SqlNodeList.EMPTY);
                    }

                    // Other target types are matched by exact upper-case name to a JDBC type and
                    // turned into CONVERT, which is visited again. Unmatched types fall out to
                    // super.visit.
                    for (SqlJdbcDataTypeName jdbcDataTypeName : SqlJdbcDataTypeName.values()) {
                        if (jdbcDataTypeName.name().equals(typeName.toUpperCase())) {
                            SqlCall convertNode = new SqlJdbcFunctionCall("CONVERT").createCall(SqlParserPos.ZERO,
                                    op0, jdbcDataTypeName.symbol(SqlParserPos.ZERO));
                            return visit(convertNode);
                        }
                    }
                }
                else if (param.getOperator().kind == SqlKind.OR || param.getOperator().kind == SqlKind.AND ) {
                    // Create balanced entries on recursive OR or AND
                    // This is needed to avoid stack over flow exceptions.
                    List<SqlNode> nodesList = new ArrayList<>();
                    // Walks only the left spine of a chain of the same operator. For ((a AND b)
                    // AND c) AND d it collects d, c, b and finally a, stopping at the first left
                    // operand of a different kind. Right operands that are themselves AND/OR calls
                    // are kept as single entries.
                    SqlNode currentNode = param;
                    SqlNode finalNode = null;
                    boolean valid = true;
                    SqlKind nodeKind = param.getOperator().kind;
                    while (valid) {
                        if (currentNode.getKind() != nodeKind) {
                            nodesList.add(currentNode);
                            break;
                        }
                        SqlCall binaryNode = (SqlCall) currentNode;
                        nodesList.add(binaryNode.getOperandList().get(1));
                        currentNode = binaryNode.getOperandList().get(0);
                    }
                    // Only chains of three or more terms are rebalanced. One- or two-term calls
                    // fall through to the plain super.visit below, which keeps the tree shallow
                    // enough for deep filter lists without overflowing the stack.
                    if (nodesList.size()>2) {
                        // To maintain the original order in which filters are written, we reverse
                        // the recursive list in a way OR/AND entries would be created in
                        // original order again
                        Collections.reverse(nodesList);
                        // Operands are visited only after the reversal, so they come back in
                        // source order, e.g. [a, b, c, d]. Any KI_ST_INTERSECT placeholders among
                        // them are stashed in kiExprs before the pairing step below reads it.
                        SqlNode newNodesList = super.visit(new SqlNodeList(nodesList, SqlParserPos.ZERO));
                        // Now create a balanced tree with binary entries for this list.
                        finalNode = createBalancedCall(param.getOperator(), ((SqlNodeList) newNodesList).getList(), 0, nodesList.size());
                    }

                    // if finalNode not populated create it using super visitor
                    if (finalNode == null) {
                        finalNode = super.visit(param);
                    }

                    // Consumes the first two stashed intersect predicates on every AND visited
                    // while two or more remain. If the first one carries the _X prefix it supplies
                    // x and the second supplies y; otherwise the roles are swapped. The pair is
                    // removed even when the derived constants differ and no STXY_INTERSECTS is
                    // added.
                    if (kiExprs.size() > 1 && param.getOperator().kind == SqlKind.AND) {
                        SqlNode x = null;
                        SqlNode y = null;
                        SqlCall firstIn = (SqlCall) kiExprs.get(0);
                        SqlCall secondIn = (SqlCall) kiExprs.get(1);
                        SqlNode xConstant = null;
                        SqlNode yConstant = null;
                        kiExprs.remove(0);
                        kiExprs.remove(0);

                        if (firstIn.getOperandList().get(1) instanceof SqlNodeList
                            && ((SqlNodeList) firstIn.getOperandList().get(1)).size() == 1
                                && secondIn.getOperandList().get(1) instanceof SqlNodeList
                                    && ((SqlNodeList) secondIn.getOperandList().get(1)).size() == 1) {
                            if (((SqlNodeList) firstIn.getOperandList().get(1)).get(0) instanceof SqlCharStringLiteral
                                    && ((SqlCharStringLiteral)(((SqlNodeList) firstIn.getOperandList().get(1)).get(0))).getValueAs(String.class).startsWith("KI_ST_INTERSECT_X")) {
                                x = firstIn.getOperandList().get(0);
                                xConstant = QueryRewriteUtils.rewriteBiToolCustomLiteral(((SqlNodeList)(firstIn.getOperandList().get(1))).get(0),
                                        "KI_ST_INTERSECT_X");
                                y = secondIn.getOperandList().get(0);
                                yConstant = QueryRewriteUtils.rewriteBiToolCustomLiteral(((SqlNodeList)(secondIn.getOperandList().get(1))).get(0),
                                        "KI_ST_INTERSECT_Y");
                            } else {
                                x = secondIn.getOperandList().get(0);
                                xConstant = QueryRewriteUtils.rewriteBiToolCustomLiteral(((SqlNodeList)(secondIn.getOperandList().get(1))).get(0),
                                        "KI_ST_INTERSECT_X");
                                y = firstIn.getOperandList().get(0);
                                yConstant = QueryRewriteUtils.rewriteBiToolCustomLiteral(((SqlNodeList)(firstIn.getOperandList().get(1))).get(0),
                                        "KI_ST_INTERSECT_Y");
                            }
                        }

                        // The TRUE placeholders stay in finalNode. The combined predicate is ANDed
                        // on top, giving "<filters> AND STXY_INTERSECTS(x, y, constant)".
                        if (x != null && y != null && xConstant != null && xConstant.equals(yConstant)) {
                            // Create a new node using STXY_Intersects()
                            List<SqlNode> parameters = new ArrayList<>();
                            parameters.add(x);
                            parameters.add(y);
                            parameters.add(xConstant);
                            SqlCall newNode = new SqlBasicCall(TalrotixSqlOperatorTable.getRegisteredOperator("STXY_INTERSECTS"), parameters, SqlParserPos.ZERO);
                            // Combine with the existing finalNode using AND
                            List<SqlNode> andParameters = new ArrayList<>();
                            andParameters.add(finalNode);
                            andParameters.add(newNode);
                            SqlCall andNode = new SqlBasicCall(SqlStdOperatorTable.AND, andParameters, SqlParserPos.ZERO);
                            finalNode = andNode;
                        }
                    }
                    return finalNode;
                }
                return super.visit(param);
            }
        });

        // Create the tables backing EXECUTE_AI_QUERY / EXECUTE_REMOTE_QUERY table functions
        if (plannerTableFunctions != null && plannerTableFunctions.size() > 0) {
            // The rewritten tree references table names generated fresh for this query, so its
            // plan cannot be reused for another execution.
            plannerSettings.setPlanCachingEnabled(false);

            for (Map.Entry entry : plannerTableFunctions.entrySet()) {
                SqlCall functionNode= (SqlCall)entry.getValue();
                int numOfParams = functionNode.getOperandList().size();
                String query = null;
                SqlNode optionsOperand = null;
                SqlNode literalOperand = null;
                Map<String, String> options = new java.util.HashMap<String, String>();
                // Access AST and fetch for name arguments
                for(int i = 0; i < numOfParams; i++ ) {
                    SqlNode operand = (SqlNode)functionNode.getOperandList().get(i);
                    if (operand instanceof SqlCall) {
                        SqlOperator opr = ((SqlCall)operand).getOperator();
                        if (opr.getKind() == SqlKind.ARGUMENT_ASSIGNMENT) {
                            if (((SqlCall)operand).getOperandList().get(0) instanceof SqlCall) {
                                optionsOperand = (SqlNode)((SqlCall)operand).getOperandList().get(0);
                            } else if (((SqlCall)operand).getOperandList().get(0) instanceof SqlLiteral) {
                                literalOperand = (SqlNode)((SqlCall)operand).getOperandList().get(0);
                            }
                        }
                    }
                }
                // Build required fields for remote query external table
                if (optionsOperand != null) {
                    // The options operand must alternate key, value, key, value. toString() keeps
                    // the surrounding quotes, which are cut off by dropping the first and last
                    // character, e.g. 'model' becomes model.
                    int i = 0;
                    int size = ((SqlCall)optionsOperand).getOperandList().size();
                    List<SqlNode> operandList = ((SqlCall)optionsOperand).getOperandList();
                    while(i < size) {
                        String key = operandList.get(i).toString();
                        String value = operandList.get(i+1).toString();
                        i = i+2;
                        // strip the surrounding quote characters from key and value
                        options.put(key.substring(1, key.length()-1), value.substring(1, value.length()-1));
                    }
                }
                if (literalOperand != null && literalOperand instanceof SqlLiteral) {
                    // Doubled single quotes in the SQL literal are unescaped, e.g. it''s becomes
                    // it's.
                    query = ((SqlLiteral)literalOperand).getValueAs(String.class).replace("''", "'");
                }
                String functionTblPrefix = NameUtils.getIdentifierNameAsString( (SqlIdentifier) entry.getKey());
                if (functionTblPrefix.contains("AiQueryOp")) {
                    options.put("result_table", functionTblPrefix);
                    // result_table tells generateSql which name to fill. A missing response, info
                    // map or result_table entry is treated as failure and aborts the rewrite.
                    generate_sql_internal_response response = MetadataUtils.generateSql(query, options, connectionOptions);
                    if (response != null && response.getInfo() != null && response.getInfo().get("result_table") != null) {
                        // Do not need to do anything
                    } else {
                        throw new RuntimeException("Couldn't execute execute_ai_query table function");
                    }
                } else {
                    // Remote queries become a logical external table under the generated name.
                    // Text that does not start with SELECT or WITH (case-insensitive, after
                    // trimming) is additionally flagged remote_query_no_split.
                    options.put("remote_query", query);
                    options.put("external_table_type", "logical");
                    String tempQuery = query.trim().toLowerCase();
                    if (!(tempQuery.startsWith("select") || tempQuery.startsWith("with"))) {
                        options.put("remote_query_no_split", "true");
                    }
                    CreateTableExternalResponse response = MetadataUtils.createExternalTable(functionTblPrefix, options, connectionOptions);
                    if (response == null) {
                        throw new RuntimeException("Couldn't execute execute_remote_query table function");
                    }
                }
            }
        }
        // Runs after the shuttle pass and after the table-function backing tables are created.
        sqlQuery = rewriteGenerateEmbeddingsDimensions(sqlQuery, connectionOptions);
        return sqlQuery;
    }
}
