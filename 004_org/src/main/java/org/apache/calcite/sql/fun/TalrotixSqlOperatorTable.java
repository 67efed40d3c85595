/*
 * Supplies the operator table that SQL names are resolved against. Calcite's reflective base
 * collects the public static operator fields declared here, and private helpers turn type names
 * reported by the server into Calcite types, families and return-type rules. The synchronized
 * instance() builds the singleton and calls init() first so those static operators are in place.
 * Then, unless the connection options hold preload_request, it calls addMidaDexFunctions and, when
 * enable_graph_server is true, addGraphFunctions. Catalogue names already taken here or in most of
 * the standard table are skipped, and adjacent same-name rows become one SqlFunction. Two static
 * flags record which registration finished, so later calls retry only the missing one.
 */
package org.apache.calcite.sql.fun;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.midadex.protocol.ShowFunctionsResponse;
import com.midadex.protocol.ShowGraphGrammarResponse;
import com.talrotix.planner.MetadataUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.calcite.avatica.util.TimeUnit;
import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.model.ModelHandler;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeFactoryImpl;
import org.apache.calcite.rel.type.RelDataTypeSystem;
import org.apache.calcite.schema.AggregateFunction;
import org.apache.calcite.schema.Function;
import org.apache.calcite.schema.FunctionParameter;
import org.apache.calcite.schema.ScalarFunction;
import org.apache.calcite.schema.TableFunction;
import org.apache.calcite.schema.TableMacro;
import org.apache.calcite.schema.impl.ScalarFunctionImpl;
import org.apache.calcite.sql.AsofOperandTypeChecker;
import org.apache.calcite.sql.SqlAggFunction;
import org.apache.calcite.sql.SqlBinaryOperator;
import org.apache.calcite.sql.SqlCreateorAlterGraphFunction;
import org.apache.calcite.sql.SqlFilterByStringFunction;
import org.apache.calcite.sql.SqlFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlGenerateEmbeddingScalarFunction;
import org.apache.calcite.sql.SqlGenerateEmbeddingsFunction;
import org.apache.calcite.sql.SqlGenerateIsochroneFunction;
import org.apache.calcite.sql.SqlGenerateSeriesFunction;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlInputTablesOperator;
import org.apache.calcite.sql.SqlKMeansFunction;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlMatchGraphFunction;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlOperatorBinding;
import org.apache.calcite.sql.SqlOperatorTable;
import org.apache.calcite.sql.SqlOutliersFunction;
import org.apache.calcite.sql.SqlOutputTablesOperator;
import org.apache.calcite.sql.SqlPredictFunction;
import org.apache.calcite.sql.SqlPrefixOperator;
import org.apache.calcite.sql.SqlQueryGraphFunction;
import org.apache.calcite.sql.SqlSolveGraphFunction;
import org.apache.calcite.sql.SqlSyntax;
import org.apache.calcite.sql.SqlTableFunction;
import org.apache.calcite.sql.SqlTrackDWithinFunction;
import org.apache.calcite.sql.SqlTrackIntersectsFunction;
import org.apache.calcite.sql.SqlUnnestJsonArrayOperator;
import org.apache.calcite.sql.SqlUnnestJsonObjectOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.FamilyOperandTypeChecker;
import org.apache.calcite.sql.type.InferTypes;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlOperandCountRanges;
import org.apache.calcite.sql.type.SqlOperandTypeChecker;
import org.apache.calcite.sql.type.SqlOperandTypeInference;
import org.apache.calcite.sql.type.SqlReturnTypeInference;
import org.apache.calcite.sql.type.SqlTypeFactoryImpl;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeTransforms;
import org.apache.calcite.sql.util.ListSqlOperatorTable;
import org.apache.calcite.sql.util.ReflectiveSqlOperatorTable;
import org.apache.calcite.sql.validate.SqlUserDefinedAggFunction;
import org.apache.calcite.sql.validate.SqlUserDefinedFunction;
import org.apache.calcite.sql.validate.SqlUserDefinedTableFunction;
import org.apache.calcite.sql.validate.SqlUserDefinedTableMacro;
import org.apache.calcite.util.Litmus;
import org.apache.calcite.util.Optionality;
import org.apache.logging.log4j.Logger;

/**
 * Operator table that adds MidaDex-specific functions.
 */
public class TalrotixSqlOperatorTable extends ReflectiveSqlOperatorTable {
	//~ Static fields/initializers ---------------------------------------------

    private static TalrotixSqlOperatorTable instance;
    
    /**
     * Maps the upper-cased name of each function built from the server catalogue to its
     * SqlFunction. addMidaDexFunctions fills it right after registering the same object on the
     * instance, so every entry is also resolvable through the table. Entries are only added here,
     * never removed or replaced, because alreadyRegistered stops a second registration of a name.
     */
    private static final Map<String, SqlFunction> registeredFunctions = new HashMap<>();
    
    private static Logger logger = null;

    /**
     * Gives a VARCHAR(256) that is not nullable on its own. CHAR256 appends TO_NULLABLE to it,
     * while USER_NAME uses it unchanged, so USER_NAME is typed NOT NULL even when its operand is
     * nullable.
     */
    private static final SqlReturnTypeInference VARCHAR_MAX_MIDADEX_CHARS =
            ReturnTypes.explicit(SqlTypeName.VARCHAR, 256);

    /**
     * Becomes true only after addMidaDexFunctions got a non-null response with a non-null name
     * list. While it stays false, each instance() call without preload_request asks the server for
     * the catalogue again.
     */
    private static boolean midadexFunctionsRegistered = false;

    /**
     * Fixed, non-nullable GEOMETRY result shared by the two ordered-points line-string aggregates,
     * so their declared type never depends on their operand types or operand nullability.
     */
    private static final SqlReturnTypeInference GEOMETRY_TYPE = ReturnTypes.explicit(SqlTypeName.GEOMETRY);

    /**
     * Gets the first operator with the passed-in name regardless of type
     * @param name - name of operator to search
     * @return instance of matched operator
     */
    public static synchronized SqlOperator getRegisteredOperator(String name) {
    	// Before the first instance() call there is no table to search, so callers get null, the
    	// same answer as for an unknown name, rather than an exception.
    	if (instance == null)
    		return null;
    	
    	// A one-slot array lets the lookup callback record a match, because a lambda may only
    	// capture effectively final locals. The null check inside the callback keeps the first
    	// operator reported and ignores any later overloads or same-named operators of another
    	// syntax. The false argument asks for a match that ignores case, so "ceil" and "CEIL" find
    	// the same operator.
    	final SqlOperator[] found = new SqlOperator[1];
    	found[0] = null;
    	// Not super efficient, but it gets the job done
    	instance.lookUpOperators(name, false, op -> { if (found[0] == null) found[0] = op; });
    	
    	// Still null when the lookup reported nothing, so callers must handle a null result both
    	// for unknown names and for a table that was never built.
    	return found[0];
    }
    
    /**
     * Like every public static operator field in this class, ATTR becomes visible to queries only
     * through the reflective scan that init() performs, and instance() runs that scan before any
     * server-backed registration.
     */
    public static final SqlFunction ATTR = new SqlAttrFunction("ATTR");

    /**
     * Operand 0 is the condition and takes no part in the result type. subList(1, 3) picks the two
     * branch types at indexes 1 and 2, since the end index is exclusive. Tracing IF(c, INTEGER,
     * BIGINT): the list is [INTEGER, BIGINT] and leastRestrictive gives BIGINT. If the two
     * branches share no common type, leastRestrictive returns null.
     */
    private static RelDataType inferIfReturnType(SqlOperatorBinding opBinding) {
        return opBinding.getTypeFactory()
            .leastRestrictive(opBinding.collectOperandTypes().subList(1, 3));
    }

    /**
     * The family checker only fixes the operand count at three, since each position is ANY. The
     * branch types are therefore reconciled solely by inferIfReturnType, and a mismatch shows up
     * as a missing return type rather than as an operand-type error.
     */
    public static final SqlFunction IF =
        new SqlFunction(
            "IF",
            SqlKind.OTHER_FUNCTION,
            TalrotixSqlOperatorTable::inferIfReturnType,
            null,
            OperandTypes.family(
                ImmutableList.of(SqlTypeFamily.ANY,
                    SqlTypeFamily.ANY, SqlTypeFamily.ANY)),
            SqlFunctionCategory.SYSTEM) {
            // Every operand count is rejected through the litmus, so any check asking whether IF
            // may appear directly in a row expression fails with the message "not a rex operator".
            // If the litmus is the throwing kind, that check raises the error instead of returning
            // false.
            @Override public boolean validRexOperands(int count, Litmus litmus) {
                return litmus.fail("not a rex operator");
            }
        };

    /**
     * The <code>CURRENT_DATETIME</code> function. This function
     * returns the current system time
     *
     * <p>It is language-specific to MidaDex.
     */
    public static final SqlFunction KI_CURRENT_DATETIME =
        new SqlKIAbstractTimeFunction("CURRENT_DATETIME", SqlTypeName.TIMESTAMP);

    /**
     * The <code>NOW</code> function. This function
     * returns the current system time
     *
     * It is language-specific to MidaDex.
     */
    public static final SqlFunction KI_NOW =
            new SqlKIAbstractTimeFunction("NOW", SqlTypeName.TIMESTAMP);

    /**
     * The <code>CLOCK_TIMESTAMP</code> function. This function
     * returns the current system time
     *
     * It is language-specific to MidaDex.
     */
    public static final SqlFunction KI_CLOCK_TIMESTAMP =
            new SqlAbstractTimeFunction("CLOCK_TIMESTAMP", SqlTypeName.TIMESTAMP);
    
    /**
     * The <code>CURRENT_DATE</code> function. This function
     * returns the current date of the system
     *
     * It is language-specific to MidaDex.
     */
    public static final SqlFunction KI_CURRENT_DATE =
            new SqlKiCurrentDateFunction();

    /**
     * The <code>LOCALTIME</code> function. This function
     * returns the current time of the system
     *
     * It is language-specific to MidaDex.
     */
    public static final SqlFunction KI_LOCALTIME =
            new SqlKIAbstractTimeFunction("LOCALTIME", SqlTypeName.TIME);

    /**
     * The <code>LOCALTIMESTAMP</code> function. This function
     * returns the current timestamp of the system
     *
     * It is language-specific to MidaDex.
     */
    public static final SqlFunction KI_LOCALTIMESTAMP =
            new SqlKIAbstractTimeFunction("LOCALTIMESTAMP",
                                          SqlTypeName.TIMESTAMP);

    /**
     * The <code>CURRENT_TIME</code> function. This function
     * returns the current time of the system
     *
     * It is language-specific to MidaDex.
     */
    public static final SqlFunction KI_CURRENT_TIME =
            new SqlKIAbstractTimeFunction("CURRENT_TIME", SqlTypeName.TIME);

    /**
     * The <code>CURRENT_TIMESTAMP</code> function. This function
     * returns the current timestamp of the system
     *
     * It is language-specific to MidaDex.
     */
    public static final SqlFunction KI_CURRENT_TIMESTAMP =
            new SqlKIAbstractTimeFunction("CURRENT_TIMESTAMP",
                                          SqlTypeName.BIGINT);

    /**
     * The <code>USER</code> function. This function
     * returns the current user
     *
     * It is language-specific to MidaDex.
     */
    public static final SqlFunction KI_USER =
            new SqlKIStringContextVariable("USER");

    /**
     * The <code>CURRENT_USER</code> function. This function
     * returns the current user
     *
     * It is language-specific to MidaDex.
     */
    public static final SqlFunction KI_CURRENT_USER =
            new SqlKIStringContextVariable("CURRENT_USER");

    /**
     * The <code>SESSION_USER</code> function. This function
     * returns the current user
     *
     * It is language-specific to MidaDex.
     */
    public static final SqlFunction KI_SESSION_USER =
            new SqlKIStringContextVariable("SESSION_USER");

    /**
     * The <code>SYSTEM_USER</code> function. This function
     * returns the current user
     *
     * It is language-specific to MidaDex.
     */
    public static final SqlFunction KI_SYSTEM_USER =
            new SqlKIStringContextVariable("SYSTEM_USER");

    /**
     * The <code>CURRENT_PATH</code> function. This function
     * returns the current path
     *
     * It is language-specific to MidaDex.
     */
    public static final SqlFunction KI_CURRENT_PATH =
            new SqlKIStringContextVariable("CURRENT_PATH");

    /**
     * The <code>CURRENT_ROLE</code> function. This function
     * returns the current role
     *
     * It is language-specific to MidaDex.
     */
    public static final SqlFunction KI_CURRENT_ROLE =
            new SqlKIStringContextVariable("CURRENT_ROLE");

    /**
     * The <code>CURRENT_CATALOG</code> function. This function
     * returns the current catalog
     *
     * It is language-specific to MidaDex.
     */
    public static final SqlFunction KI_CURRENT_CATALOG =
            new SqlKIStringContextVariable("CURRENT_CATALOG");

    /**
     * The <code>CURRENT_SCHEMA</code> function. This function
     * returns the current schema
     *
     * It is language-specific to MidaDex.
     */
    public static final SqlFunction KI_CURRENT_SCHEMA =
            new SqlKIStringContextVariable("CURRENT_SCHEMA",
                                           SqlTypeName.VARCHAR, 128);

    /**
     * The <code>CURRENT_DATABASE</code> function. This function
     * returns the current database
     *
     * It is language-specific to MidaDex.
     */
    public static final SqlFunction CURRENT_DATABASE =
            new SqlFunction(
                    "CURRENT_DATABASE",
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.explicit(SqlTypeName.VARCHAR),
                    null,
                    OperandTypes.NILADIC,
                    SqlFunctionCategory.USER_DEFINED_FUNCTION);


    /**
     * <code>CORR</code> aggregate function.
     */
    public static final SqlAggFunction CORR =
            new SqlAggFunction(
                    "CORR",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0_NULLABLE, null,
                    OperandTypes.NUMERIC_NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>CORRELATION</code> aggregate function.
     */
    public static final SqlAggFunction CORRELATION =
            new SqlAggFunction(
                    "CORRELATION",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0_NULLABLE, null,
                    OperandTypes.NUMERIC_NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>CORRCOEF</code> aggregate function.
     */
    public static final SqlAggFunction CORRCOEF =
            new SqlAggFunction(
                    "CORRCOEF",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0_NULLABLE, null,
                    OperandTypes.NUMERIC_NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>COV</code> aggregate function.
     */
    public static final SqlAggFunction COV =
            new SqlAggFunction(
                    "COV",
                    null,
                    SqlKind.COVAR_POP,
                    ReturnTypes.COVAR_REGR_FUNCTION, null,
                    OperandTypes.NUMERIC_NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>COVAR</code> aggregate function.
     */
    public static final SqlAggFunction COVAR =
            new SqlAggFunction(
                    "COVAR",
                    null,
                    SqlKind.COVAR_POP,
                    ReturnTypes.COVAR_REGR_FUNCTION, null,
                    OperandTypes.NUMERIC_NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>COVARIANCE</code> aggregate function.
     */
    public static final SqlAggFunction COVARIANCE =
            new SqlAggFunction(
                    "COVARIANCE",
                    null,
                    SqlKind.COVAR_POP,
                    ReturnTypes.COVAR_REGR_FUNCTION, null,
                    OperandTypes.NUMERIC_NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>JSON_COLLECT_SET</code> aggregate function.
     */
    public static final SqlAggFunction JSON_COLLECT_SET =
            new SqlAggFunction(
                    "JSON_COLLECT_SET",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.VARCHAR_2000.andThen(SqlTypeTransforms.TO_NULLABLE),
                    InferTypes.ANY_NULLABLE,
                    OperandTypes.ANY,
                    SqlFunctionCategory.SYSTEM,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>JSON_COLLECT_LIST</code> aggregate function.
     */
    public static final SqlAggFunction JSON_COLLECT_LIST =
            new SqlAggFunction(
                    "JSON_COLLECT_LIST",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.VARCHAR_2000.andThen(SqlTypeTransforms.TO_NULLABLE),
                    InferTypes.ANY_NULLABLE,
                    OperandTypes.ANY,
                    SqlFunctionCategory.SYSTEM,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>KURT</code> aggregate function.
     */
    public static final SqlAggFunction KURT =
            new SqlAggFunction(
                    "KURT",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.AVG_AGG_FUNCTION, null,
                    OperandTypes.NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>KURTOSIS</code> aggregate function.
     */
    public static final SqlAggFunction KURTOSIS =
            new SqlAggFunction(
                    "KURTOSIS",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.AVG_AGG_FUNCTION, null,
                    OperandTypes.NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>KURTOSIS_POP</code> aggregate function.
     */
    public static final SqlAggFunction KURTOSIS_POP =
            new SqlAggFunction(
                    "KURTOSIS_POP",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.AVG_AGG_FUNCTION, null,
                    OperandTypes.NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>KURTOSIS_SAMP</code> aggregate function.
     */
    public static final SqlAggFunction KURTOSIS_SAMP =
            new SqlAggFunction(
                    "KURTOSIS_SAMP",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.AVG_AGG_FUNCTION, null,
                    OperandTypes.NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>KURT_POP</code> aggregate function.
     */
    public static final SqlAggFunction KURT_POP =
            new SqlAggFunction(
                    "KURT_POP",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.AVG_AGG_FUNCTION, null,
                    OperandTypes.NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>KURT_SAMP</code> aggregate function.
     */
    public static final SqlAggFunction KURT_SAMP =
            new SqlAggFunction(
                    "KURT_SAMP",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.AVG_AGG_FUNCTION, null,
                    OperandTypes.NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>SKEW</code> aggregate function.
     */
    public static final SqlAggFunction SKEW =
            new SqlAggFunction(
                    "SKEW",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.AVG_AGG_FUNCTION, null,
                    OperandTypes.NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>SKEWNESS</code> aggregate function.
     */
    public static final SqlAggFunction SKEWNESS =
            new SqlAggFunction(
                    "SKEWNESS",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.AVG_AGG_FUNCTION, null,
                    OperandTypes.NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>SKEWNESS_POP</code> aggregate function.
     */
    public static final SqlAggFunction SKEWNESS_POP =
            new SqlAggFunction(
                    "SKEWNESS_POP",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.AVG_AGG_FUNCTION, null,
                    OperandTypes.NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>SKEWNESS_SAMP</code> aggregate function.
     */
    public static final SqlAggFunction SKEWNESS_SAMP =
            new SqlAggFunction(
                    "SKEWNESS_SAMP",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.AVG_AGG_FUNCTION, null,
                    OperandTypes.NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>SKEW_POP</code> aggregate function.
     */
    public static final SqlAggFunction SKEW_POP =
            new SqlAggFunction(
                    "SKEW_POP",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.AVG_AGG_FUNCTION, null,
                    OperandTypes.NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>SKEW_SAMP</code> aggregate function.
     */
    public static final SqlAggFunction SKEW_SAMP =
            new SqlAggFunction(
                    "SKEW_SAMP",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.AVG_AGG_FUNCTION, null,
                    OperandTypes.NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>PRODUCT</code> aggregate function.
     */
    public static final SqlAggFunction PRODUCT =
            new SqlAggFunction(
                    "PRODUCT",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0_NULLABLE, null,
                    OperandTypes.NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>ST_CLUSTERDBSCAN</code> aggregate function.
     */
    public static final SqlAggFunction ST_CLUSTERDBSCAN =
            new SqlAggFunction(
                    "ST_ClusterDBSCAN",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.BIGINT.andThen(SqlTypeTransforms.TO_NULLABLE),
                    null,
                    OperandTypes.family(
                            ImmutableList.of(SqlTypeFamily.ANY,
                                    SqlTypeFamily.NUMERIC,
                                    SqlTypeFamily.NUMERIC)),
                    SqlFunctionCategory.SYSTEM,
                    false,
                    false,
                    Optionality.FORBIDDEN) {
                // Returning false makes the validator reject a ROWS or RANGE frame when this
                // aggregate is used with OVER. Partitioning and ordering remain allowed, so each
                // row's cluster label is computed over its whole partition.
                @Override public boolean allowsFraming() {
                    return false;
                }
            };

    /**
     * <code>STXY_CLUSTERDBSCAN</code> aggregate function.
     */
    public static final SqlAggFunction STXY_CLUSTERDBSCAN =
            new SqlAggFunction(
                    "STXY_ClusterDBSCAN",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.BIGINT.andThen(SqlTypeTransforms.TO_NULLABLE),
                    null,
                    OperandTypes.family(
                            ImmutableList.of(
                                    SqlTypeFamily.NUMERIC,SqlTypeFamily.NUMERIC,
                                    SqlTypeFamily.NUMERIC,
                                    SqlTypeFamily.NUMERIC)),
                    SqlFunctionCategory.SYSTEM,
                    false,
                    false,
                    Optionality.FORBIDDEN) {
                // Follows the same no-framing rule as ST_CLUSTERDBSCAN. This variant takes four
                // numeric operands where the other takes a value of any type followed by two
                // numerics.
                @Override public boolean allowsFraming() {
                    return false;
                }
            };

    /**
     * <code>JSON_ARRAYAGG_DISTINCT</code> aggregate function.
     */
    public static final SqlAggFunction JSON_ARRAYAGG_DISTINCT =
            new SqlAggFunction(
                    "JSON_ARRAYAGG_DISTINCT",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.VARCHAR_2000,
                    InferTypes.ANY_NULLABLE,
                    OperandTypes.family(ImmutableList.of(SqlTypeFamily.ANY)),
                    SqlFunctionCategory.SYSTEM,
                    false,
                    false,
                    Optionality.OPTIONAL) {};

    /**
     * <code>STRING_AGG_DISTINCT</code> aggregate function.
     */
    public static final SqlAggFunction STRING_AGG_DISTINCT =
            new SqlAggFunction(
                    "STRING_AGG_DISTINCT",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.VARCHAR,
                    InferTypes.ANY_NULLABLE,
                    OperandTypes.family(ImmutableList.of(SqlTypeFamily.ANY)),
                    SqlFunctionCategory.SYSTEM,
                    false,
                    false,
                    Optionality.OPTIONAL) {};

    /**
     * Shared by ARRAY_AGG and ARRAY_AGG_DISTINCT. stripOrderBy runs first and removes any ORDER BY
     * operands of the ordered-function syntax, so the inner lambda sees the aggregated value at
     * index 0 whether or not the call was ordered.
     */
    private static final SqlReturnTypeInference ARRAY_AGG_RETURN_TYPE =
            ReturnTypes.andThen(ReturnTypes::stripOrderBy, opBinding -> {
                RelDataType elementType = opBinding.getOperandType(0);
                // If the element type is already an ARRAY (or ANY) then we want to make a
                // VARCHAR, otherwise we create an ARRAY of the incoming type
                if (elementType.getSqlTypeName() != SqlTypeName.ARRAY &&
                        elementType.getSqlTypeName() != SqlTypeName.ANY) {
                    // TO_ARRAY wraps operand 0's type in an array. For example, aggregating an
                    // INTEGER column gives INTEGER ARRAY, and aggregating a VARCHAR(10) column
                    // gives VARCHAR(10) ARRAY.
                    return ReturnTypes.TO_ARRAY.inferReturnType(opBinding);
                } else {
                    RelDataTypeFactory tf = opBinding.getTypeFactory();
                    // Nested arrays and ANY inputs get a nullable VARCHAR(2000), the same width
                    // that ReturnTypes.VARCHAR_2000 gives the JSON collection aggregates, rather
                    // than an ARRAY of ARRAY.
                    return tf.createTypeWithNullability(
                            tf.createSqlType(SqlTypeName.VARCHAR,
                                    2000),
                            true);
                }
            });

    /**
     * <code>ARRAY_AGG</code> aggregate function.
     */
    public static final SqlAggFunction ARRAY_AGG =
            SqlBasicAggFunction
                    .create("ARRAY_AGG", SqlKind.ARRAY_AGG, ARRAY_AGG_RETURN_TYPE,
                            OperandTypes.ANY)
                    .withFunctionType(SqlFunctionCategory.SYSTEM)
                    .withSyntax(SqlSyntax.ORDERED_FUNCTION)
                    .withAllowsNullTreatment(true);

    /**
     * <code>ARRAY_AGG_DISTINCT</code> aggregate function.
     */
    public static final SqlAggFunction ARRAY_AGG_DISTINCT =
            SqlBasicAggFunction
                    .create("ARRAY_AGG_DISTINCT", SqlKind.ARRAY_AGG, ARRAY_AGG_RETURN_TYPE,
                            OperandTypes.ANY)
                    .withFunctionType(SqlFunctionCategory.SYSTEM)
                    .withSyntax(SqlSyntax.ORDERED_FUNCTION)
                    .withAllowsNullTreatment(true);

    /**
     * <code>VAR</code> aggregate function.
     */
    public static final SqlAggFunction VAR =
            new SqlAvgAggFunction("VAR", SqlKind.VAR_POP);

    /**
     * <code>VARIANCE_POP</code> aggregate function.
     */
    public static final SqlAggFunction VARIANCE_POP =
            new SqlAvgAggFunction("VARIANCE_POP", SqlKind.VAR_POP);

    /**
     * <code>VARIANCE_SAMP</code> aggregate function.
     */
    public static final SqlAggFunction VARIANCE_SAMP =
            new SqlAvgAggFunction("VARIANCE_SAMP", SqlKind.VAR_SAMP);

    /**
     * <code>MEAN</code> aggregate function.
     */
    public static final SqlAggFunction MEAN =
            new SqlAvgAggFunction("MEAN", SqlKind.AVG);

    /**
     * <code>REGR_AVGX</code> aggregate function.
     */
    public static final SqlAggFunction REGR_AVGX =
            new SqlAggFunction(
                    "REGR_AVGX",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0_NULLABLE, null,
                    OperandTypes.NUMERIC_NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>REGR_AVGY</code> aggregate function.
     */
    public static final SqlAggFunction REGR_AVGY =
            new SqlAggFunction(
                    "REGR_AVGY",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0_NULLABLE, null,
                    OperandTypes.NUMERIC_NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>REGR_COUNT</code> aggregate function.
     */
    public static final SqlAggFunction REGR_COUNT =
            new SqlAggFunction(
                    "REGR_COUNT",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0_NULLABLE, null,
                    OperandTypes.NUMERIC_NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>REGR_INTERCEPT</code> aggregate function.
     */
    public static final SqlAggFunction REGR_INTERCEPT =
            new SqlAggFunction(
                    "REGR_INTERCEPT",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0_NULLABLE, null,
                    OperandTypes.NUMERIC_NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>REGR_R2</code> aggregate function.
     */
    public static final SqlAggFunction REGR_R2 =
            new SqlAggFunction(
                    "REGR_R2",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0_NULLABLE, null,
                    OperandTypes.NUMERIC_NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>REGR_SLOPE</code> aggregate function.
     */
    public static final SqlAggFunction REGR_SLOPE =
            new SqlAggFunction(
                    "REGR_SLOPE",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0_NULLABLE, null,
                    OperandTypes.NUMERIC_NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>REGR_SXX</code> aggregate function.
     */
    public static final SqlAggFunction REGR_SXX =
            new SqlAggFunction(
                    "REGR_SXX",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0_NULLABLE, null,
                    OperandTypes.NUMERIC_NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>REGR_SXY</code> aggregate function.
     */
    public static final SqlAggFunction REGR_SXY =
            new SqlAggFunction(
                    "REGR_SXY",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0_NULLABLE, null,
                    OperandTypes.NUMERIC_NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>REGR_SYY</code> aggregate function.
     */
    public static final SqlAggFunction REGR_SYY =
            new SqlAggFunction(
                    "REGR_SYY",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0_NULLABLE, null,
                    OperandTypes.NUMERIC_NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>KI_REPLICATE_GROUP_BY</code> aggregate function.
     */
    public static final SqlAggFunction KI_REPLICATE_GROUP_BY =
            new SqlAggFunction(
                    "KI_REPLICATE_GROUP_BY",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.INTEGER,
                    null,
                    OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.NILADIC),
                    SqlFunctionCategory.SYSTEM,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>APPROX_PERCENTILE</code> aggregate function.
     */
    public static final SqlAggFunction APPROX_PERCENTILE =
            new SqlAggFunction(
                    "APPROX_PERCENTILE",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.DOUBLE,
                    null,
                    OperandTypes.NUMERIC_NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>APPROX_MEDIAN</code> aggregate function.
     */
    public static final SqlAggFunction APPROX_MEDIAN =
            new SqlAggFunction(
                    "APPROX_MEDIAN",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.DOUBLE,
                    null,
                    OperandTypes.NUMERIC,
                    SqlFunctionCategory.NUMERIC,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>ARG_MIN</code> aggregate function.
     */
    public static final SqlAggFunction ARG_MIN =
            new SqlAggFunction(
                    "ARG_MIN",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG1_NULLABLE,
                    null,
                    OperandTypes.family(ImmutableList.of(SqlTypeFamily.ANY,
                            SqlTypeFamily.ANY)),
                    SqlFunctionCategory.SYSTEM,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>ARG_MAX</code> aggregate function.
     */
    public static final SqlAggFunction ARG_MAX =
            new SqlAggFunction(
                    "ARG_MAX",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG1_NULLABLE,
                    null,
                    OperandTypes.family(ImmutableList.of(SqlTypeFamily.ANY,
                            SqlTypeFamily.ANY)),
                    SqlFunctionCategory.SYSTEM,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>FIRST</code> aggregate function.
     */
    public static final SqlAggFunction FIRST =
            new SqlAggFunction("FIRST",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG1_NULLABLE,
                    null,
                    OperandTypes.family(ImmutableList.of(SqlTypeFamily.ANY, SqlTypeFamily.ANY)),
                    SqlFunctionCategory.SYSTEM,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>LAST</code> aggregate function.
     */
    public static final SqlAggFunction LAST =
            new SqlAggFunction("LAST",
                    null,
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG1_NULLABLE,
                    null,
                    OperandTypes.family(ImmutableList.of(SqlTypeFamily.ANY, SqlTypeFamily.ANY)),
                    SqlFunctionCategory.SYSTEM,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>STDEV</code> aggregate function.
     */
    public static final SqlAggFunction STDEV =
            new SqlAvgAggFunction("STDEV", SqlKind.STDDEV_POP);

    /**
     * <code>STDEV_POP</code> aggregate function.
     */
    public static final SqlAggFunction STDEV_POP =
            new SqlAvgAggFunction("STDEV_POP", SqlKind.STDDEV_POP);

    /**
     * <code>STDEV_SAMP</code> aggregate function.
     */
    public static final SqlAggFunction STDEV_SAMP =
            new SqlAvgAggFunction("STDEV_SAMP", SqlKind.STDDEV_SAMP);

    /**
     * <code>ST_Extent</code> aggregate function.
     */
    public static final SqlAggFunction ST_EXTENT =
            new SqlAggFunction("ST_EXTENT", null, SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0_NULLABLE,
                    null,
                    OperandTypes.ANY,
                    SqlFunctionCategory.SYSTEM,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>ST_AGGREGATE_COLLECT</code> aggregate function.
     */
    public static final SqlAggFunction ST_AGGREGATE_COLLECT =
            new SqlAggFunction("ST_AGGREGATE_COLLECT", null, SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0_NULLABLE,
                    null,
                    OperandTypes.ANY,
                    SqlFunctionCategory.SYSTEM,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>ST_AGGREGATE_INTERSECTION </code> aggregate function.
     */
    public static final SqlAggFunction ST_AGGREGATE_INTERSECTION =
            new SqlAggFunction("ST_AGGREGATE_INTERSECTION", null, SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0_NULLABLE,
                    null,
                    OperandTypes.ANY,
                    SqlFunctionCategory.SYSTEM,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>ST_COLLECT_AGGREGATE</code> aggregate function.
     */
    public static final SqlAggFunction ST_COLLECT_AGGREGATE =
            new SqlAggFunction("ST_COLLECT_AGGREGATE", null, SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0_NULLABLE,
                    null,
                    OperandTypes.ANY,
                    SqlFunctionCategory.SYSTEM,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>ST_DISSOLVE</code> aggregate function.
     */
    public static final SqlAggFunction ST_DISSOLVE =
            new SqlAggFunction("ST_DISSOLVE", null, SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0_NULLABLE,
                    null,
                    OperandTypes.ANY,
                    SqlFunctionCategory.SYSTEM,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>ST_UNION_AGGREGATE</code> aggregate function.
     */
    public static final SqlAggFunction ST_UNION_AGGREGATE =
            new SqlAggFunction("ST_UNION_AGGREGATE", null, SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0_NULLABLE,
                    null,
                    OperandTypes.ANY,
                    SqlFunctionCategory.SYSTEM,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>ST_DISSOLVEOVERLAPPING</code> aggregate function.
     */
    public static final SqlAggFunction ST_DISSOLVEOVERLAPPING =
            new SqlAggFunction("ST_DISSOLVEOVERLAPPING", null, SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0_NULLABLE,
                    null,
                    OperandTypes.ANY,
                    SqlFunctionCategory.SYSTEM,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>ST_INTERSECTION_AGGREGATE</code> aggregate function
     */
    public static final SqlAggFunction ST_INTERSECTION_AGGREGATE =
            new SqlAggFunction("ST_INTERSECTION_AGGREGATE", null, SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0_NULLABLE,
                    null,
                    OperandTypes.ANY,
                    SqlFunctionCategory.SYSTEM,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>ST_LINESTRINGFROMORDEREDPOINTS</code> aggregate function
     */
    public static final SqlAggFunction ST_LINESTRINGFROMORDEREDPOINTS =
            new SqlAggFunction("ST_LINESTRINGFROMORDEREDPOINTS", null, SqlKind.OTHER_FUNCTION,
                    GEOMETRY_TYPE,
                    null,
                    OperandTypes.family(ImmutableList.of(SqlTypeFamily.ANY,SqlTypeFamily.ANY,SqlTypeFamily.ANY)),
                    SqlFunctionCategory.SYSTEM,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>ST_LINESTRINGFROMORDEREDPOINTS3D</code> aggregate function
     */
    public static final SqlAggFunction ST_LINESTRINGFROMORDEREDPOINTS3D =
            new SqlAggFunction("ST_LINESTRINGFROMORDEREDPOINTS3D", null, SqlKind.OTHER_FUNCTION,
                    GEOMETRY_TYPE,
                    null,
                    OperandTypes.family(ImmutableList.of(SqlTypeFamily.ANY,SqlTypeFamily.ANY,SqlTypeFamily.ANY,SqlTypeFamily.ANY)),
                    SqlFunctionCategory.SYSTEM,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>ST_POLYGONIZE</code> aggregate function
     */
    public static final SqlAggFunction ST_POLYGONIZE =
            new SqlAggFunction("ST_POLYGONIZE", null, SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0_NULLABLE,
                    null,
                    OperandTypes.ANY,
                    SqlFunctionCategory.SYSTEM,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>ST_TRACKDURATION</code> aggregate function.
     */
    public static final SqlAggFunction ST_TRACKDURATION =
            new SqlAggFunction("ST_TRACKDURATION", null, SqlKind.OTHER_FUNCTION,
                    ReturnTypes.INTEGER,
                    null,
                    OperandTypes.variadic(SqlOperandCountRanges.from(1)),
                    SqlFunctionCategory.SYSTEM,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * <code>ST_TRACKLENGTH</code> aggregate function.
     */
    public static final SqlAggFunction ST_TRACKLENGTH =
            new SqlAggFunction("ST_TRACKLENGTH", null, SqlKind.OTHER_FUNCTION,
                    ReturnTypes.DOUBLE,
                    null,
                    OperandTypes.variadic(SqlOperandCountRanges.from(3)),
                    SqlFunctionCategory.SYSTEM,
                    false,
                    false,
                    Optionality.FORBIDDEN) {};

    /**
     * The GREATEST function
     */
    public static final SqlFunction GREATEST =
            new SqlFunction("GREATEST", SqlKind.OTHER_FUNCTION, ReturnTypes.ARG0_NULLABLE, null,
                    OperandTypes.SAME_SAME, SqlFunctionCategory.SYSTEM);

    /**
     * Each JSON unnest operator is declared twice, differing only in the constructor flag. The
     * flag is true for the field named WITH_ORDINALITY, so both spellings resolve through the
     * reflective scan.
     */
    public static final SqlUnnestJsonArrayOperator UNNEST_JSON_ARRAY =
            new SqlUnnestJsonArrayOperator(false);

    public static final SqlUnnestJsonArrayOperator UNNEST_JSON_ARRAY_WITH_ORDINALITY =
            new SqlUnnestJsonArrayOperator(true);

    public static final SqlUnnestJsonObjectOperator UNNEST_JSON_OBJECT =
            new SqlUnnestJsonObjectOperator(false);

    public static final SqlUnnestJsonObjectOperator UNNEST_JSON_OBJECT_WITH_ORDINALITY =
            new SqlUnnestJsonObjectOperator(true);

    /**
     * LEAST_RESTRICTIVE picks the wider of the two operand types, and TO_NULLABLE_ALL makes the
     * result nullable only when both operands are nullable. NVL(nullable INTEGER, BIGINT NOT NULL)
     * therefore gives BIGINT NOT NULL. SAME_SAME requires exactly two operands of comparable
     * types.
     */
    public static final SqlFunction NVL =
            new SqlFunction("NVL", SqlKind.NVL,
                    ReturnTypes.cascade(ReturnTypes.LEAST_RESTRICTIVE, SqlTypeTransforms.TO_NULLABLE_ALL),
                    null,
                    OperandTypes.SAME_SAME, SqlFunctionCategory.SYSTEM);

    /**
     * Calcite's three-argument TRANSLATE function, placed in a public static field so the
     * reflective scan registers it in this table.
     */
    public static final SqlFunction TRANSLATE3 = new SqlTranslate3Function();

    /**
     * Pointing a public static field at the existing library operator is enough for init() to
     * register DECODE here, with no new operator object created.
     */
    public static final SqlFunction DECODE = SqlLibraryOperators.DECODE;

    /**
     * Each MIDADEX_* and KI_* positional function from here through KI_TOM is built by
     * SqlKIFunction with a nullable INTEGER result. The operand rules come from that class,
     * because its constructor here receives only the name and the return inference.
     */
    public static final SqlFunction MIDADEX_CHUNK =
            new SqlKIFunction("MIDADEX_CHUNK", ReturnTypes.INTEGER_NULLABLE);

    public static final SqlFunction MIDADEX_PARTITION =
            new SqlKIFunction("MIDADEX_PARTITION", ReturnTypes.INTEGER_NULLABLE);

    public static final SqlFunction MIDADEX_RANK =
            new SqlKIFunction("MIDADEX_RANK", ReturnTypes.INTEGER_NULLABLE);

    public static final SqlFunction MIDADEX_TOM =
            new SqlKIFunction("MIDADEX_TOM", ReturnTypes.INTEGER_NULLABLE);

    public static final SqlFunction KI_CHUNK =
            new SqlKIFunction("KI_CHUNK", ReturnTypes.INTEGER_NULLABLE);

    public static final SqlFunction KI_CHUNK_ID =
            new SqlKIFunction("KI_CHUNK_ID", ReturnTypes.INTEGER_NULLABLE);

    public static final SqlFunction KI_CHUNK_INDEX =
            new SqlKIFunction("KI_CHUNK_INDEX", ReturnTypes.INTEGER_NULLABLE);

    public static final SqlFunction KI_CHUNK_OFFSET =
            new SqlKIFunction("KI_CHUNK_OFFSET", ReturnTypes.INTEGER_NULLABLE);

    public static final SqlFunction KI_MATCH_COLUMN =
            new SqlKIFunction("KI_MATCH_COLUMN", ReturnTypes.INTEGER_NULLABLE);

    public static final SqlFunction KI_MATCH_COLUMN_REMOVE =
            new SqlKIFunction("KI_MATCH_COLUMN_REMOVE", ReturnTypes.INTEGER_NULLABLE);

    public static final SqlFunction KI_PARTITION =
            new SqlKIFunction("KI_PARTITION", ReturnTypes.INTEGER_NULLABLE);

    public static final SqlFunction KI_RANK =
            new SqlKIFunction("KI_RANK", ReturnTypes.INTEGER_NULLABLE);

    public static final SqlFunction KI_REPLICATE =
            new SqlKIFunction("KI_REPLICATE", ReturnTypes.INTEGER_NULLABLE);

    public static final SqlFunction KI_REPLICATE_REMOVE =
            new SqlKIFunction("KI_REPLICATE_REMOVE", ReturnTypes.INTEGER_NULLABLE);

    public static final SqlFunction KI_TOM =
            new SqlKIFunction("KI_TOM", ReturnTypes.INTEGER_NULLABLE);

    /**
     * The result has exactly operand 0's type and nullability. Reporting the call as
     * non-deterministic and dynamic keeps Calcite's expression reduction from treating it as a
     * constant it may fold at plan time, so each call reaches execution as written.
     */
    public static final SqlFunction KI_GRAPH_CONST_OP =
            new SqlFunction("KI_GRAPH_CONST_OP", SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0, null,
                    OperandTypes.ANY,
                    SqlFunctionCategory.SYSTEM) {
                 public boolean isDeterministic() {
                    return false;
                 }
                 @Override
                 public boolean isDynamicFunction() {
                     return true;
                 }
            };

    /**
     * Takes no operands and returns a non-nullable VARCHAR(64). A separate table-function class
     * for VERSION is declared further down.
     */
    public static final SqlFunction VERSION =
            new SqlFunction("VERSION", SqlKind.OTHER_FUNCTION, ReturnTypes.explicit(SqlTypeName.VARCHAR, 64),
                    null, OperandTypes.NILADIC, SqlFunctionCategory.SYSTEM);

    /**
     * Accepts any number of operands of any type. FORCE_NULLABLE in the cascade makes the
     * VARCHAR(64) result nullable in every case, even when every operand is NOT NULL.
     */
    public static final SqlFunction EXCLUDE_LIST =
            new SqlFunction("EXCLUDE_LIST", SqlKind.OTHER_FUNCTION, ReturnTypes.cascade(
                    ReturnTypes.explicit(SqlTypeName.VARCHAR, 64),
                    SqlTypeTransforms.FORCE_NULLABLE),
                    null,
                    OperandTypes.VARIADIC,
                    SqlFunctionCategory.SYSTEM);

    /**
     * Needs at least one operand of any type and yields BIGINT NOT NULL, whatever the operands'
     * nullability.
     */
    public static final SqlFunction KI_RECORD_ID =
            new SqlFunction("KI_RECORD_ID", SqlKind.OTHER_FUNCTION, ReturnTypes.explicit(SqlTypeName.BIGINT),
                    null, OperandTypes.ONE_OR_MORE, SqlFunctionCategory.SYSTEM);

    /**
     * KI_SHARD_KEY and KI_SHARD_KEY_REMOVE share this shape: one or more operands of any type and
     * an INTEGER result that is declared NOT NULL.
     */
    public static final SqlFunction KI_SHARD_KEY =
            new SqlFunction("KI_SHARD_KEY", SqlKind.OTHER_FUNCTION, ReturnTypes.INTEGER,
                    null, OperandTypes.ONE_OR_MORE, SqlFunctionCategory.NUMERIC);

    public static final SqlFunction KI_SHARD_KEY_REMOVE =
            new SqlFunction("KI_SHARD_KEY_REMOVE", SqlKind.OTHER_FUNCTION, ReturnTypes.INTEGER,
                    null, OperandTypes.ONE_OR_MORE, SqlFunctionCategory.NUMERIC);

    /**
     * KI_CHUNK_MIN and KI_CHUNK_MAX return operand 0's type, made nullable when any operand is
     * nullable. KI_CHUNK_MIN(DOUBLE NOT NULL) gives DOUBLE NOT NULL.
     */
    public static final SqlFunction KI_CHUNK_MIN =
            new SqlFunction("KI_CHUNK_MIN", SqlKind.OTHER_FUNCTION, ReturnTypes.ARG0_NULLABLE,
                    null, OperandTypes.ONE_OR_MORE, SqlFunctionCategory.NUMERIC);

    public static final SqlFunction KI_CHUNK_MAX =
            new SqlFunction("KI_CHUNK_MAX", SqlKind.OTHER_FUNCTION, ReturnTypes.ARG0_NULLABLE,
                    null, OperandTypes.ONE_OR_MORE, SqlFunctionCategory.NUMERIC);

    /**
     * The result is operand 1's type unchanged, including its nullability. Unlike
     * KI_GRAPH_CONST_OP, it reports itself as deterministic, but the dynamic flag still keeps its
     * calls from being folded into constants during planning.
     */
    public static final SqlFunction KI_SSQ_VAR =
            new SqlFunction("KI_SSQ_VAR", SqlKind.OTHER_FUNCTION, ReturnTypes.ARG1,
                    null,
                    OperandTypes.family(ImmutableList.of(SqlTypeFamily.ANY, SqlTypeFamily.ANY)),
                    SqlFunctionCategory.SYSTEM) {
    public boolean isDeterministic() {
        return true;
    }

    @Override
    public boolean isDynamicFunction() {
        return true;
    }
   };

   /**
    * Any number of operands of at least one is accepted. The VARCHAR(32) result is nullable
    * exactly when some operand is nullable.
    */
   public static final SqlFunction TO_CHAR =
            new SqlFunction("TO_CHAR", SqlKind.OTHER_FUNCTION,
                    ReturnTypes.explicit(SqlTypeName.VARCHAR, 32)
                            .andThen(SqlTypeTransforms.TO_NULLABLE),
                    null,
                    OperandTypes.ONE_OR_MORE, SqlFunctionCategory.SYSTEM);

   /**
    * The result takes the type of the third operand, made nullable if any operand is. When operand
    * 2 is a DATE the result is a DATE, and calls with fewer than three operands pass the checker
    * but leave no operand at index 2 for the return inference.
    */
   public static final SqlFunction DATEADD =
           new SqlFunction("DATEADD", SqlKind.OTHER_FUNCTION,
                   ReturnTypes.ARG2_NULLABLE,
                   null,
                   OperandTypes.ONE_OR_MORE, SqlFunctionCategory.SYSTEM);

   /**
    * Returns INTEGER NOT NULL for any one or more operands, so a NULL input still yields a column
    * declared non-nullable.
    */
   public static final SqlFunction DATE_PART =
           new SqlFunction("DATE_PART", SqlKind.OTHER_FUNCTION,
                   ReturnTypes.INTEGER,
                   null,
                   OperandTypes.ONE_OR_MORE, SqlFunctionCategory.SYSTEM);

   /**
    * The result is operand 1's type, made nullable when any operand is nullable. For example, a
    * TIMESTAMP second operand gives a TIMESTAMP result.
    */
   public static final SqlFunction DATE_TRUNC =
           new SqlFunction("DATE_TRUNC", SqlKind.OTHER_FUNCTION,
                   ReturnTypes.ARG1_NULLABLE,
                   null,
                   OperandTypes.ONE_OR_MORE, SqlFunctionCategory.SYSTEM);

   /**
    * Returns INTEGER, made nullable when any operand is nullable. Only the operand count is
    * checked here, at least one operand of any type.
    */
   public static final SqlFunction DATEDIFF =
           new SqlFunction("DATEDIFF", SqlKind.OTHER_FUNCTION,
                   ReturnTypes.INTEGER_NULLABLE,
                   null,
                   OperandTypes.ONE_OR_MORE, SqlFunctionCategory.SYSTEM);

   /**
    * REGEXP_LIKE and REGEXP_MATCH both return BOOLEAN NOT NULL and check only that at least one
    * operand is present. Pattern and argument types are not validated at this layer.
    */
   public static final SqlFunction REGEXP_LIKE =
           new SqlFunction("REGEXP_LIKE", SqlKind.OTHER_FUNCTION,
                   ReturnTypes.BOOLEAN,
                   null,
                   OperandTypes.ONE_OR_MORE, SqlFunctionCategory.SYSTEM);

   public static final SqlFunction REGEXP_MATCH =
           new SqlFunction("REGEXP_MATCH", SqlKind.OTHER_FUNCTION,
                   ReturnTypes.BOOLEAN,
                   null,
                   OperandTypes.ONE_OR_MORE, SqlFunctionCategory.SYSTEM);

   /**
    * Accepts a single operand of any type and returns VARBINARY, nullable when that operand is
    * nullable.
    */
   public static final SqlFunction BYTES =
           new SqlFunction("BYTES", SqlKind.OTHER_FUNCTION,
                   ReturnTypes.explicit(SqlTypeName.VARBINARY).andThen(SqlTypeTransforms.TO_NULLABLE), null,
                   OperandTypes.ANY,
                   SqlFunctionCategory.STRING);

   /**
    * Operands must be string, string, integer. ARG0_NULLABLE_VARYING keeps operand 0's character
    * length but makes it varying and nullable as needed, so SPLIT on a CHAR(10) column gives
    * VARCHAR(10).
    */
   public static final SqlFunction SPLIT =
           new SqlFunction("SPLIT", SqlKind.OTHER_FUNCTION,
                   ReturnTypes.ARG0_NULLABLE_VARYING, null,
                   OperandTypes.STRING_STRING_INTEGER,
                   SqlFunctionCategory.STRING);

   /**
    * The width comes from VARCHAR_MAX_MIDADEX_CHARS, which is 256.
    */
   public static final SqlFunction CHAR256 =
           new SqlFunction("CHAR256", SqlKind.OTHER_FUNCTION,
        		   // Limit is VARCHAR_MAX_MIDADEX_CHARS
           			VARCHAR_MAX_MIDADEX_CHARS.andThen(SqlTypeTransforms.TO_NULLABLE),
           		null,
                   OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.CHARACTER),
                   SqlFunctionCategory.STRING);

    /**
     * Each CHARn function takes one numeric or character operand and returns VARCHAR of the named
     * width. That width is nullable when the operand is, so CHAR16 on an INTEGER NOT NULL column
     * gives VARCHAR(16) NOT NULL.
     */
    public static final SqlFunction CHAR128 =
            new SqlFunction("CHAR128", SqlKind.OTHER_FUNCTION,
            		// Limit is 128
            		ReturnTypes.explicit(SqlTypeName.VARCHAR, 128).andThen(SqlTypeTransforms.TO_NULLABLE),
            		null,
                    OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.CHARACTER),
                    SqlFunctionCategory.STRING);

    public static final SqlFunction CHAR64 =
            new SqlFunction("CHAR64", SqlKind.OTHER_FUNCTION,
            		// Limit is 64
            		ReturnTypes.explicit(SqlTypeName.VARCHAR, 64).andThen(SqlTypeTransforms.TO_NULLABLE),
            		null,
                    OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.CHARACTER),
                    SqlFunctionCategory.STRING);

    public static final SqlFunction CHAR32 =
            new SqlFunction("CHAR32", SqlKind.OTHER_FUNCTION,
            		// Limit is 32
                    ReturnTypes.explicit(SqlTypeName.VARCHAR, 32).andThen(SqlTypeTransforms.TO_NULLABLE),
                    null,
                    OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.CHARACTER),
                    SqlFunctionCategory.STRING);

    public static final SqlFunction CHAR16 =
            new SqlFunction("CHAR16", SqlKind.OTHER_FUNCTION,
            		// Limit is 16
                    ReturnTypes.explicit(SqlTypeName.VARCHAR, 16).andThen(SqlTypeTransforms.TO_NULLABLE),
                    null,
                    OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.CHARACTER),
                    SqlFunctionCategory.STRING);


    public static final SqlFunction CHAR8 =
            new SqlFunction("CHAR8", SqlKind.OTHER_FUNCTION,
            		// Limit is 8
                    ReturnTypes.explicit(SqlTypeName.VARCHAR, 8).andThen(SqlTypeTransforms.TO_NULLABLE),
                    null,
                    OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.CHARACTER),
                    SqlFunctionCategory.STRING);


    public static final SqlFunction CHAR4 =
            new SqlFunction("CHAR4", SqlKind.OTHER_FUNCTION,
            		// Limit is 4
                    ReturnTypes.explicit(SqlTypeName.VARCHAR, 4).andThen(SqlTypeTransforms.TO_NULLABLE),
                    null,
                    OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.CHARACTER),
                    SqlFunctionCategory.STRING);


    public static final SqlFunction CHAR2 =
            new SqlFunction("CHAR2", SqlKind.OTHER_FUNCTION,
            		// Limit is 2
                    ReturnTypes.explicit(SqlTypeName.VARCHAR, 2).andThen(SqlTypeTransforms.TO_NULLABLE),
                    null,
                    OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.CHARACTER),
                    SqlFunctionCategory.STRING);
    
    public static final SqlFunction CHAR1 =
            new SqlFunction("CHAR1", SqlKind.OTHER_FUNCTION,
            		// Limit is 1
                    ReturnTypes.explicit(SqlTypeName.VARCHAR, 1).andThen(SqlTypeTransforms.TO_NULLABLE),
                    null,
                    OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.CHARACTER),
                    SqlFunctionCategory.STRING);

    /**
     * CHAR is built exactly like CHAR1, so both names give the same VARCHAR(1) result and the same
     * operand rules.
     */
    public static final SqlFunction CHAR =
            new SqlFunction("CHAR", SqlKind.OTHER_FUNCTION,
            		// Limit is 1
                    ReturnTypes.explicit(SqlTypeName.VARCHAR, 1).andThen(SqlTypeTransforms.TO_NULLABLE),
                    null,
                    OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.CHARACTER),
                    SqlFunctionCategory.STRING);

    /**
     * The width is 257, one more than VARCHAR_MAX_MIDADEX_CHARS.
     */
    public static final SqlFunction STRING =
            new SqlFunction("STRING", SqlKind.OTHER_FUNCTION,
                    ReturnTypes.explicit(SqlTypeName.VARCHAR, 257).andThen(SqlTypeTransforms.TO_NULLABLE),
                    null,
                    OperandTypes.ANY,
                    SqlFunctionCategory.STRING);

    /**
     * Takes one datetime or character operand. ReturnTypes.TIME followed by TO_NULLABLE gives a
     * TIME that is nullable only when the operand is.
     */
    public static final SqlFunction TIME =
            new SqlFunction("TIME", SqlKind.OTHER_FUNCTION,
                    ReturnTypes.cascade(ReturnTypes.TIME, SqlTypeTransforms.TO_NULLABLE),
                    null,
                    OperandTypes.or(OperandTypes.DATETIME, OperandTypes.CHARACTER),
                    SqlFunctionCategory.TIMEDATE);

    /**
     * The outer or() wraps a single checker, so the accepted operands are exactly one datetime or
     * one character value.
     */
    public static final SqlFunction DATE =
            new SqlFunction("DATE", SqlKind.OTHER_FUNCTION,
                    ReturnTypes.explicit(SqlTypeName.DATE).andThen(SqlTypeTransforms.TO_NULLABLE),
                    null,
                    OperandTypes.or(OperandTypes.or(OperandTypes.DATETIME, OperandTypes.CHARACTER)),
                    SqlFunctionCategory.TIMEDATE);

    /**
     * Any single operand is accepted, and the GEOMETRY result follows that operand's nullability.
     */
    public static final SqlFunction GEOMETRY =
            new SqlFunction("GEOMETRY", SqlKind.OTHER_FUNCTION,
                    ReturnTypes.explicit(SqlTypeName.GEOMETRY).andThen(SqlTypeTransforms.TO_NULLABLE),
                    null,
                    OperandTypes.ANY,
                    SqlFunctionCategory.STRING);

    /**
     * Accepts one datetime, numeric or character operand. The result is BIGINT rather than a
     * TIMESTAMP type, while DATETIME is the variant that yields TIMESTAMP(3).
     */
    public static final SqlFunction TIMESTAMP =
            new SqlFunction("TIMESTAMP", SqlKind.OTHER_FUNCTION,
                    ReturnTypes.explicit(SqlTypeName.BIGINT).andThen(SqlTypeTransforms.TO_NULLABLE),
                    null,
                    OperandTypes.or(
                    		OperandTypes.or(
                    				OperandTypes.DATETIME,
                    				OperandTypes.NUMERIC,
                    				OperandTypes.CHARACTER)),
                    SqlFunctionCategory.TIMEDATE);

    /**
     * Ignores the operands entirely and builds TIMESTAMP with precision 3, meaning three
     * fractional-second digits, as a non-nullable type. Callers add any nullability, as DATETIME
     * does with TO_NULLABLE.
     */
    protected static final SqlReturnTypeInference TIMESTAMP_RETURN_TYPE = new SqlReturnTypeInference()
    {
        @Override public RelDataType inferReturnType(SqlOperatorBinding opBinding) {
            RelDataTypeFactory typeFactory = opBinding.getTypeFactory();

            final RelDataType type = typeFactory.createSqlType(
                    SqlTypeName.TIMESTAMP, 3);
            return type;
        }
    };

    /**
     * Accepts the same operand families as TIMESTAMP but returns TIMESTAMP(3), nullable when the
     * operand is.
     */
    public static final SqlFunction DATETIME =
            new SqlFunction("DATETIME", SqlKind.OTHER_FUNCTION,
            		TIMESTAMP_RETURN_TYPE.andThen(SqlTypeTransforms.TO_NULLABLE),
            		null,
                    OperandTypes.or(
                    		OperandTypes.or(OperandTypes.DATETIME, OperandTypes.NUMERIC, OperandTypes.CHARACTER)),
                    SqlFunctionCategory.TIMEDATE);

    /**
     * Calcite's date-part function, so DAY(x) is handled like EXTRACT(DAY FROM x) with the DAY
     * time unit.
     */
    public static final SqlFunction DAY =
        new SqlDatePartFunction("DAY", TimeUnit.DAY);

    /**
     * LONG and ULONG accept numeric, character, boolean or datetime operands. They differ only in
     * the result, BIGINT versus UBIGINT, each nullable when the operand is.
     */
    public static final SqlFunction LONG =
    		new SqlFunction("LONG", SqlKind.OTHER_FUNCTION,
                    ReturnTypes.BIGINT.andThen(SqlTypeTransforms.TO_NULLABLE),
                    null,
                    OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.CHARACTER, OperandTypes.BOOLEAN, OperandTypes.DATETIME),
                    SqlFunctionCategory.NUMERIC);

    public static final SqlFunction ULONG =
    		new SqlFunction("ULONG", SqlKind.OTHER_FUNCTION,
    				ReturnTypes.explicit(SqlTypeName.UBIGINT).andThen(SqlTypeTransforms.TO_NULLABLE),
    				null,
    				OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.CHARACTER, OperandTypes.BOOLEAN, OperandTypes.DATETIME),
    				SqlFunctionCategory.NUMERIC);

    /**
     * Unlike LONG, a datetime operand is not accepted. Only numeric, character or boolean operands
     * convert to DOUBLE.
     */
    public static final SqlFunction DOUBLE =
    		new SqlFunction("DOUBLE", SqlKind.OTHER_FUNCTION,
    				ReturnTypes.DOUBLE.andThen(SqlTypeTransforms.TO_NULLABLE),
    				null,
                    OperandTypes.or(OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.CHARACTER, OperandTypes.BOOLEAN)),
                    SqlFunctionCategory.NUMERIC);

    /**
     * Accepts a numeric, string or boolean operand. BOOLEAN_NULLABLE makes the result nullable
     * when the operand is.
     */
    public static final SqlFunction BOOL =
    		new SqlFunction("BOOL", SqlKind.OTHER_FUNCTION,
    				ReturnTypes.BOOLEAN_NULLABLE,
    				null,
                    OperandTypes.or(OperandTypes.or(OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.STRING),
                    		OperandTypes.BOOLEAN)),
                    	SqlFunctionCategory.NUMERIC);

    /**
     * Any single operand is accepted, and the VARBINARY result is nullable when the operand is
     * nullable.
     */
    public static final SqlFunction ST_WKTTOWKB =
            new SqlFunction(
                    "ST_WKTTOWKB",
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.explicit(SqlTypeName.VARBINARY).andThen(SqlTypeTransforms.TO_NULLABLE),
                    null,
                    OperandTypes.ANY,
                    SqlFunctionCategory.SYSTEM);

    /**
     * Returns operand 0's type, made nullable when any operand is, and checks only that at least
     * one operand is given.
     */
    public static final SqlFunction ST_SIMPLIFY =
            new SqlFunction("ST_SIMPLIFY", SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0_NULLABLE,
                    null,
                    OperandTypes.ONE_OR_MORE, SqlFunctionCategory.SYSTEM);

    /**
     * Operand validation is delegated wholly to AsofOperandTypeChecker, while the result is a
     * non-nullable BOOLEAN.
     */
    public static final SqlFunction ASOF =
        new SqlFunction(
            "ASOF",
            SqlKind.OTHER_FUNCTION,
            ReturnTypes.BOOLEAN,
            null,
            new AsofOperandTypeChecker(),
            SqlFunctionCategory.SYSTEM);

    /**
     * Has the same BOOLEAN result as ASOF, but only the operand count is checked, at least one
     * operand, with no AsofOperandTypeChecker involved.
     */
    public static final SqlFunction ASOF_INTERNAL =
            new SqlFunction(
                "ASOF_INTERNAL",
                SqlKind.OTHER_FUNCTION,
                ReturnTypes.BOOLEAN,
                null,
                OperandTypes.ONE_OR_MORE,
                SqlFunctionCategory.SYSTEM);

    /**
     * Registered as an ordinary function call named BETWEEN taking one or more operands. It is
     * separate from the standard BETWEEN operator, which uses its own special syntax.
     */
    public static final SqlFunction BETWEEN =
            new SqlFunction(
                "BETWEEN",
                SqlKind.OTHER_FUNCTION,
                ReturnTypes.BOOLEAN,
                null,
                OperandTypes.ONE_OR_MORE,
                SqlFunctionCategory.SYSTEM);

    /**
     * MINIMIZE and MAXIMIZE are declared identically, returning BOOLEAN NOT NULL for one or more
     * operands of any type.
     */
    public static final SqlFunction MINIMIZE =
            new SqlFunction(
                "MINIMIZE",
                SqlKind.OTHER_FUNCTION,
                ReturnTypes.BOOLEAN,
                null,
                OperandTypes.ONE_OR_MORE,
                SqlFunctionCategory.SYSTEM);

    public static final SqlFunction MAXIMIZE =
            new SqlFunction(
                "MAXIMIZE",
                SqlKind.OTHER_FUNCTION,
                ReturnTypes.BOOLEAN,
                null,
                OperandTypes.ONE_OR_MORE,
                SqlFunctionCategory.SYSTEM);

    public static final SqlFunction MASK =
            new SqlFunction(
                "MASK",
                SqlKind.OTHER_FUNCTION,
                ReturnTypes.ARG0_NULLABLE,
                null,
                OperandTypes.ONE_OR_MORE,
                SqlFunctionCategory.SYSTEM);

    public static final SqlFunction OBFUSCATE =
            new SqlFunction(
                "OBFUSCATE",
                SqlKind.OTHER_FUNCTION,
                ReturnTypes.ARG0_NULLABLE,
                null,
                OperandTypes.ONE_OR_MORE,
                SqlFunctionCategory.SYSTEM);

    /**
     * Takes either one numeric operand or none. The VARCHAR(256) from VARCHAR_MAX_MIDADEX_CHARS is
     * used without TO_NULLABLE, so the result is declared NOT NULL.
     */
    public static final SqlFunction USER_NAME =
            new SqlFunction("USER_NAME", SqlKind.OTHER_FUNCTION, VARCHAR_MAX_MIDADEX_CHARS, null,
                    OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.NILADIC),
                    SqlFunctionCategory.SYSTEM);

    /**
     * Takes either one string operand or none, and returns a nullable INTEGER in both cases.
     */
    public static final SqlFunction USER_ID =
            new SqlFunction("USER_ID", SqlKind.OTHER_FUNCTION, ReturnTypes.INTEGER_NULLABLE, null,
                    OperandTypes.or(OperandTypes.STRING, OperandTypes.NILADIC),
                    SqlFunctionCategory.SYSTEM);

    /**
     * IS_MEMBER and IS_ROLEMEMBER share this shape: one or more operands of any type and a
     * nullable INTEGER result.
     */
    public static final SqlFunction IS_MEMBER =
            new SqlFunction("IS_MEMBER", SqlKind.OTHER_FUNCTION, ReturnTypes.INTEGER_NULLABLE, null,
                    OperandTypes.ONE_OR_MORE,
                    SqlFunctionCategory.SYSTEM);

    public static final SqlFunction IS_ROLEMEMBER =
            new SqlFunction("IS_ROLEMEMBER", SqlKind.OTHER_FUNCTION, ReturnTypes.INTEGER_NULLABLE, null,
                    OperandTypes.ONE_OR_MORE,
                    SqlFunctionCategory.SYSTEM);

    /**
     * Operands are a string then an integer, and the result copies the integer operand's type. For
     * example, an INTEGER position gives INTEGER, nullable when either operand is.
     */
    public static final SqlFunction IPV4_PART =
            new SqlFunction("IPV4_PART", SqlKind.OTHER_FUNCTION, ReturnTypes.ARG1_NULLABLE, null,
                    OperandTypes.STRING_INTEGER,
                    SqlFunctionCategory.SYSTEM);

    /**
     * ARG0_FORCE_NULLABLE keeps operand 0's type but always marks it nullable, so a NOT NULL input
     * still yields a nullable column.
     */
    public static final SqlFunction NULL_IF_ERROR =
            new SqlFunction("NULL_IF_ERROR", SqlKind.OTHER_FUNCTION, ReturnTypes.ARG0_FORCE_NULLABLE, null,
                    OperandTypes.ANY,
                    SqlFunctionCategory.SYSTEM);

    /**
     * Takes one integer operand and returns a VARCHAR declared NOT NULL.
     */
    public static final SqlFunction SPACE =
            new SqlFunction("SPACE", SqlKind.OTHER_FUNCTION, ReturnTypes.VARCHAR, null,
                    OperandTypes.INTEGER,
                    SqlFunctionCategory.SYSTEM);

    /**
     * The field name differs from the SQL name: queries call RAND, and the result is typed FLOAT.
     */
    public static final SqlKIFunction KI_RAND =
            new SqlKIFunction("RAND", ReturnTypes.explicit(SqlTypeName.FLOAT));

    /**
     * Takes one string operand. The UUID-typed result is nullable when that operand is nullable.
     */
    public static final SqlFunction UUID =
            new SqlFunction("UUID", SqlKind.OTHER_FUNCTION,
                    ReturnTypes.explicit(SqlTypeName.UUID).andThen(SqlTypeTransforms.TO_NULLABLE),
                    null,
                    OperandTypes.STRING,
                    SqlFunctionCategory.SYSTEM);

    /**
     * OPTIONS and PARAMS both return operand 0's type, made nullable when any operand is, for one
     * or more operands of any type.
     */
    public static final SqlFunction OPTIONS =
            new SqlFunction("OPTIONS", SqlKind.OTHER_FUNCTION, ReturnTypes.ARG0_NULLABLE, null,
                    OperandTypes.ONE_OR_MORE,
                    SqlFunctionCategory.SYSTEM);

    public static final SqlFunction PARAMS =
            new SqlFunction("PARAMS", SqlKind.OTHER_FUNCTION, ReturnTypes.ARG0_NULLABLE, null,
                    OperandTypes.ONE_OR_MORE,
                    SqlFunctionCategory.SYSTEM);

    /** &lt;&lt; operator. */
    public static final SqlBinaryOperator BITWISE_LEFT_SHIFT =
            new SqlMonotonicBinaryOperator("<<",
                    SqlKind.OTHER,
                    40,
                    true,
                    ReturnTypes.ARG0,
                    InferTypes.FIRST_KNOWN,
                    OperandTypes.or(OperandTypes.NUMERIC_NUMERIC, OperandTypes.STRING_STRING));

    /** &gt;&gt; operator. */
    public static final SqlBinaryOperator BITWISE_RIGHT_SHIFT =
            new SqlMonotonicBinaryOperator(">>",
                    SqlKind.OTHER,
                    40,
                    true,
                    ReturnTypes.ARG0,
                    InferTypes.FIRST_KNOWN,
                    OperandTypes.or(OperandTypes.NUMERIC_NUMERIC, OperandTypes.STRING_STRING));

    /** &amp; operator. */
    public static final SqlBinaryOperator BITWISE_AND =
            new SqlMonotonicBinaryOperator("&",
                    SqlKind.OTHER,
                    40,
                    true,
                    ReturnTypes.ARG0,
                    InferTypes.FIRST_KNOWN,
                    OperandTypes.or(OperandTypes.NUMERIC_NUMERIC, OperandTypes.STRING_STRING));

    /** | operator. */
    public static final SqlBinaryOperator BITWISE_OR =
            new SqlMonotonicBinaryOperator("BITWISE_OR",
                    SqlKind.OTHER,
                    40,
                    true,
                    ReturnTypes.ARG0,
                    InferTypes.FIRST_KNOWN,
                    OperandTypes.or(OperandTypes.NUMERIC_NUMERIC, OperandTypes.STRING_STRING));

    /** ^ operator. */
    public static final SqlBinaryOperator BITWISE_XOR =
            new SqlMonotonicBinaryOperator("^",
                    SqlKind.OTHER,
                    40,
                    true,
                    ReturnTypes.ARG0,
                    InferTypes.FIRST_KNOWN,
                    OperandTypes.or(OperandTypes.NUMERIC_NUMERIC, OperandTypes.STRING_STRING));

    /** ~ operator. */
    public static final SqlPrefixOperator BITWISE_NOT =
            new SqlPrefixOperator("~",
            SqlKind.OTHER,
            40,
            ReturnTypes.ARG0,
            InferTypes.RETURN_TYPE,
            OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.STRING));


    /**
     * Precedence 40 with left associativity, shared with the bitwise operators above, puts && at
     * the level of Calcite's + and -, above = at 30. So a && b = TRUE parses as (a && b) = TRUE.
     * Both operands must be in the GEO family.
     */
    public static final SqlBinaryOperator GEOM_OVERLAPS =
            new SqlBinaryOperator("&&",
                    SqlKind.OTHER,
                    40,
                    true,
                    ReturnTypes.BOOLEAN,
                    InferTypes.BOOLEAN,
                    OperandTypes.family(SqlTypeFamily.GEO, SqlTypeFamily.GEO));

    /**
     * Accepts either two geo values or two binary values and returns a non-nullable DOUBLE.
     * RETURN_TYPE inference gives an unknown operand, such as a bare parameter, the DOUBLE result
     * type.
     */
    public static final SqlBinaryOperator DISTANCE_OP =
            new SqlBinaryOperator("<->",
                    SqlKind.OTHER,
                    40,
                    true,
                    ReturnTypes.DOUBLE,
                    InferTypes.RETURN_TYPE,
                    OperandTypes.or(OperandTypes.family(SqlTypeFamily.GEO, SqlTypeFamily.GEO), OperandTypes.BINARY_BINARY));

    /**
     * Takes exactly two binary operands and returns a non-nullable DOUBLE, binding at the same
     * precedence as + and -.
     */
    public static final SqlBinaryOperator COSINE_DISTANCE_OP =
            new SqlBinaryOperator("<=>",
                    SqlKind.OTHER,
                    40,
                    true,
                    ReturnTypes.DOUBLE,
                    InferTypes.RETURN_TYPE,
                    OperandTypes.BINARY_BINARY);

    /**
     * Has the same operand and return rules as <=>: two binary operands and a DOUBLE result.
     */
    public static final SqlBinaryOperator DOT_PROD_OP =
            new SqlBinaryOperator("<#>",
                    SqlKind.OTHER,
                    40,
                    true,
                    ReturnTypes.DOUBLE,
                    InferTypes.RETURN_TYPE,
                    OperandTypes.BINARY_BINARY);
    
    /**
     * The binary and numeric operands may come in either order, so a vector times a scalar and a
     * scalar times a vector both pass. The DOUBLE result is nullable when an operand is.
     */
    public static final SqlBinaryOperator VECTOR_MULT_OP =
            new SqlBinaryOperator("VECTOR_MULT",
                    SqlKind.OTHER,
                    40,
                    true,
                    ReturnTypes.DOUBLE_NULLABLE,
                    InferTypes.RETURN_TYPE,
                    OperandTypes.family(SqlTypeFamily.BINARY, SqlTypeFamily.NUMERIC).or(
                                    	OperandTypes.family(SqlTypeFamily.NUMERIC, SqlTypeFamily.BINARY)));

    /**
     * Only a binary operand followed by a numeric one passes, so the reversed order accepted by
     * VECTOR_MULT is rejected here.
     */
    public static final SqlBinaryOperator VECTOR_DIV_OP =
            new SqlBinaryOperator("VECTOR_DIV",
                    SqlKind.OTHER,
                    40,
                    true,
                    ReturnTypes.DOUBLE_NULLABLE,
                    InferTypes.RETURN_TYPE,
                    OperandTypes.family(SqlTypeFamily.BINARY, SqlTypeFamily.NUMERIC));

    /**
     * Precedence 32 sits below + and - (40) but above comparison (30). So a + b AT TIME ZONE 'UTC'
     * groups as (a + b) AT TIME ZONE 'UTC', and the whole then compares as one operand. The result
     * is operand 0's type.
     */
    public static final SqlBinaryOperator AT_TIME_ZONE =
    		new SqlBinaryOperator("AT TIME ZONE",
                    SqlKind.OTHER,
                    32,
                    true,
                    ReturnTypes.ARG0_NULLABLE,
                    InferTypes.FIRST_KNOWN,
                    OperandTypes.family(SqlTypeFamily.ANY, SqlTypeFamily.CHARACTER));

    /**
     * Table function that accepts any number of operands and returns a cursor. Its row type is
     * fixed and does not depend on the operands.
     */
    public static class DedupFunction extends SqlFunction implements SqlTableFunction {
        public DedupFunction() {
            super("DEDUP",
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.CURSOR,
                    null,
                    OperandTypes.VARIADIC,
                    SqlFunctionCategory.USER_DEFINED_TABLE_FUNCTION);
        }

        /**
         * Every DEDUP call yields a single column NAME of type VARCHAR(1024), built fresh from the
         * binding's type factory.
         */
        @Override public SqlReturnTypeInference getRowTypeInference() {
            return opBinding -> opBinding.getTypeFactory().builder()
                    .add("NAME", SqlTypeName.VARCHAR, 1024)
                    .build();
        }
    }

    /**
     * Table function taking one numeric operand. Its rows always have a single INTEGER column I.
     */
    public static class RampFunction extends SqlFunction implements SqlTableFunction {
        public RampFunction() {
            super("RAMP",
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.CURSOR,
                    null,
                    OperandTypes.NUMERIC,
                    SqlFunctionCategory.USER_DEFINED_TABLE_FUNCTION);
        }

        /**
         * The row type ignores the operand's type, so RAMP(2.5) and RAMP(10) both produce the
         * column I INTEGER.
         */
        @Override public SqlReturnTypeInference getRowTypeInference() {
            return opBinding -> opBinding.getTypeFactory().builder()
                    .add("I", SqlTypeName.INTEGER)
                    .build();
        }
    }

    /**
     * Table-function form of VERSION taking no operands. It yields one VARCHAR column named
     * version.
     */
    public static class VersionFunction extends SqlFunction implements SqlTableFunction {
        public VersionFunction() {
            super("VERSION",
                    SqlKind.OTHER_FUNCTION,
                    ReturnTypes.CURSOR,
                    null,
                    OperandTypes.NILADIC,
                    SqlFunctionCategory.USER_DEFINED_TABLE_FUNCTION);
        }

        /**
         * The column name is lower case, unlike the upper-case columns of DEDUP and RAMP, so the
         * name's case is carried into the row type exactly as written.
         */
        @Override public SqlReturnTypeInference getRowTypeInference() {
            return opBinding -> opBinding.getTypeFactory().builder()
                    .add("version", SqlTypeName.VARCHAR)
                    .build();
        }
    }

    /**
     * RampFunction and DedupFunction become resolvable only through these instances, which the
     * reflective scan in init() registers.
     */
    public static final SqlFunction RAMP_FUNC = new RampFunction();

    public static final SqlFunction DEDUP_FUNC = new DedupFunction();

    /**
     * These operator classes are defined elsewhere. Holding one instance of each in a public
     * static field is what lets init() register them under their own names.
     */
    public static final SqlOperator OUTPUT_TABLES = new SqlOutputTablesOperator();

    public static final SqlOperator INPUT_TABLES = new SqlInputTablesOperator();

    public static final SqlOperator FILTER_BY_STRING = new SqlFilterByStringFunction();

    public static final SqlOperator PREDICT = new SqlPredictFunction();

    public static final SqlOperator OUTLIERS = new SqlOutliersFunction();

    public static final SqlOperator GENERATE_EMBEDDINGS = new SqlGenerateEmbeddingsFunction();

    public static final SqlOperator GENERATE_EMBEDDING = new SqlGenerateEmbeddingScalarFunction();

    public static final SqlOperator GENERATE_SERIES = new SqlGenerateSeriesFunction();

    public static final SqlOperator KMEANS = new SqlKMeansFunction();

    public static final SqlOperator ST_TRACKDWITHIN = new SqlTrackDWithinFunction();

    public static final SqlOperator ST_TRACKINTERSECTS = new SqlTrackIntersectsFunction();

    /**
     * Builds a separate table from the public methods of the named class, independent of the
     * singleton. Each method becomes a user-defined operator whose operands are all checked as
     * ANY.
     */
    public static SqlOperatorTable operatorTable(String className) {
    	// The root schema is created without the metadata schema and without caching, and serves
    	// only as a place to collect the class's functions.
    	CalciteSchema schema = CalciteSchema.createRootSchema(false, false);
    	// The "*" method name asks ModelHandler to add each public method of the class. The true
    	// flag stores the function names in upper case.
    	ModelHandler.addFunctions(schema.plus(), null, ImmutableList.of(), className, "*", true);
    	// A default type system is enough, because every parameter type is replaced by ANY in
    	// toOp.
    	SqlTypeFactoryImpl typeFactory = new SqlTypeFactoryImpl(RelDataTypeSystem.DEFAULT);
    	ListSqlOperatorTable table = new ListSqlOperatorTable();
    	
      // getFunctions returns each overload under a name, so overloaded methods produce several
      // operators that share one identifier.
      for (String name : schema.getFunctionNames()) {
        for (Function function : schema.getFunctions(name, true)) {
          final SqlIdentifier id = new SqlIdentifier(name, SqlParserPos.ZERO);
          // Each overload becomes one operator in the list table, so one name may resolve to
          // several operators there.
          table.add(toOp(typeFactory, id, function));
        }
      }
      
      return table;
    }

    /**
     * Converts one schema function into the matching user-defined operator kind. Every parameter
     * is typed as nullable ANY with family ANY, so validation checks only operand counts and
     * optional positions, while the return type still comes from the function itself.
     */
    private static SqlOperator toOp(final RelDataTypeFactory typeFactory,
    		final SqlIdentifier name, final Function function) {
      final List<RelDataType> argTypes = new ArrayList<>();
      final List<SqlTypeFamily> typeFamilies = new ArrayList<>();
      for (FunctionParameter o : function.getParameters()) {
        // The declared parameter type is fetched but replaced below, so a method taking an int
        // accepts any operand here.
        final RelDataType type = o.getType(typeFactory);
        // Every parameter is accepted as a nullable ANY instead of its
        // declared type
        RelDataType customType =
        		typeFactory.createTypeWithNullability(typeFactory.createSqlType(SqlTypeName.ANY), true);

        argTypes.add(customType);
        typeFamilies.add(SqlTypeFamily.ANY);
      }
      // The second argument marks which positions are optional. For a function with three
      // parameters where the last is optional, calls with two or three operands both pass.
      final FamilyOperandTypeChecker typeChecker =
          OperandTypes.family(typeFamilies, i ->
              function.getParameters().get(i).isOptional());
      // All entries are already nullable ANY, so this conversion leaves them as SQL ANY types.
      final List<RelDataType> paramTypes = toSql(typeFactory, argTypes);
      // The instanceof chain is order sensitive: a function implementing two interfaces becomes
      // the first kind it matches, scalar before aggregate, and table macro before table function.
      if (function instanceof ScalarFunction) {
        return new SqlUserDefinedFunction(name, infer((ScalarFunction) function),
            InferTypes.explicit(argTypes), typeChecker, paramTypes,
            function);
      } else if (function instanceof AggregateFunction) {
        // The flags and FORBIDDEN are fixed for every aggregate built here. The result is an
        // aggregate that needs no ordering or OVER clause and rejects WITHIN GROUP.
        return new SqlUserDefinedAggFunction(name, infer((AggregateFunction) function),
            InferTypes.explicit(argTypes), typeChecker,
            (AggregateFunction) function, false, false, Optionality.FORBIDDEN,
            typeFactory);
      } else if (function instanceof TableMacro) {
        return new SqlUserDefinedTableMacro(name, ReturnTypes.CURSOR,
            InferTypes.explicit(argTypes), typeChecker, paramTypes,
            (TableMacro) function);
      } else if (function instanceof TableFunction) {
        return new SqlUserDefinedTableFunction(name, ReturnTypes.CURSOR,
            InferTypes.explicit(argTypes), typeChecker, paramTypes,
            (TableFunction) function);
      } else {
        // Any other Function implementation stops the whole operatorTable build, because the error
        // is not caught here.
        throw new AssertionError("unknown function type " + function);
      }
    }

    /**
     * The returned rule is evaluated per call, so the return type is resolved against the call's
     * own type factory rather than the one used to build the table.
     */
    private static SqlReturnTypeInference infer(
        final ScalarFunction function) {
      return opBinding -> {
        final RelDataTypeFactory typeFactory = opBinding.getTypeFactory();
        final RelDataType type;
        // ScalarFunctionImpl can see the call's operand types through the binding. Other scalar
        // functions report a fixed return type.
        if (function instanceof ScalarFunctionImpl) {
          type = ((ScalarFunctionImpl) function)
              .getReturnType(typeFactory, opBinding);
        } else {
          type = function.getReturnType(typeFactory);
        }
        return toSql(typeFactory, type);
      };
    }

    /**
     * Aggregates always report a fixed return type, which is converted to a SQL type on each call.
     */
    private static SqlReturnTypeInference infer(
        final AggregateFunction function) {
      return opBinding -> {
        final RelDataTypeFactory typeFactory = opBinding.getTypeFactory();
        final RelDataType type = function.getReturnType(typeFactory);
        return toSql(typeFactory, type);
      };
    }

    /**
     * Guava's transform gives a lazy view, so each element is converted again on every access
     * instead of once.
     */
    private static List<RelDataType> toSql(
        final RelDataTypeFactory typeFactory, List<RelDataType> types) {
      return Lists.transform(types, type -> toSql(typeFactory, type));
    }

    /**
     * Maps Java-backed types to SQL types. A raw Object return maps to nullable ANY, while
     * everything else goes through Calcite's standard Java-to-SQL conversion.
     */
    private static RelDataType toSql(RelDataTypeFactory typeFactory,
        RelDataType type) {
      // A method returning Object carries no usable SQL type, so it is typed as nullable ANY
      // instead.
      if (type instanceof RelDataTypeFactoryImpl.JavaType
          && ((RelDataTypeFactoryImpl.JavaType) type).getJavaClass() == Object.class) {
        return typeFactory.createTypeWithNullability(typeFactory.createSqlType(SqlTypeName.ANY), true);
      }
      return JavaTypeFactoryImpl.toSql(typeFactory, type);
    }

    /**
     * Maps a server type name to a SQL type name. Names are matched exactly and case-sensitively.
     * Unknown names, plus "vector", fall back to ANY, and a null argument makes the string switch
     * throw NullPointerException.
     */
    private static SqlTypeName SqlTypeFromMidaDexType(String gt) {
      switch(gt) {
        case "int":
          return SqlTypeName.INTEGER;
        case "double":
          return SqlTypeName.DOUBLE;
        case "float":
          return SqlTypeName.FLOAT;
        case "long":
          return SqlTypeName.BIGINT;
        case "ulong":
          return SqlTypeName.UBIGINT;
        case "string":
        	return SqlTypeName.VARCHAR;
        case "bytes":
        	return SqlTypeName.VARBINARY;
        case "any":
          return SqlTypeName.ANY;
        case "ustring":
          return SqlTypeName.VARCHAR;
        case "bool":
          return SqlTypeName.BOOLEAN;
        case "date":
          return SqlTypeName.DATE;
        case "datetime":
          return SqlTypeName.TIMESTAMP;
        case "time":
          return SqlTypeName.TIME;
        // "timestamp" and "datetime" are kept distinct: "datetime" maps to plain TIMESTAMP, while
        // "timestamp" carries the local time zone.
        case "timestamp":
          return SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE;
        case "decimal":
          return SqlTypeName.DECIMAL;
        case "int8":
          return SqlTypeName.TINYINT;
        case "int16":
          return SqlTypeName.SMALLINT;
        case "geometry":
          return SqlTypeName.GEOMETRY;
        // Vectors have no SQL counterpart here, so they are typed ANY, like any name the switch
        // does not list.
        case "vector":
          return SqlTypeName.ANY;
        default:
    	  return SqlTypeName.ANY;
      }
    }

    /**
     * Here "string" and "ustring" are refined by their subtype. An empty subtype gives VARCHAR,
     * and an unrecognised non-empty subtype breaks out and returns ANY. Case does not matter for
     * the subtype. Unlike SqlTypeFromMidaDexType, base names such as "ulong", "int8", "time" or
     * "decimal" are not mapped here and fall to ANY.
     */
    private static SqlTypeName SqlTypeFromMidaDexTypeAndSubType(String gt, String subType) {
    	// For string columns the subtype selects a more specific type
        switch(gt) {
          // Only this fixed set of base names is recognised; anything else reaches the final
          // return and becomes ANY.
          case "any":
            return SqlTypeName.ANY;
          case "bool":
            return SqlTypeName.BOOLEAN;
          case "int":
            return SqlTypeName.INTEGER;
          case "double":
            return SqlTypeName.DOUBLE;
          case "float":
              return SqlTypeName.FLOAT;
          case "long":
            return SqlTypeName.BIGINT;
          case "string":
          case "ustring":
        	// A string without a subtype is a plain VARCHAR. Any non-empty subtype is matched
        	// against the list below, ignoring case, so "WKT" and "wkt" both give GEOMETRY.
        	if (subType.isEmpty() == true)
        		return SqlTypeName.VARCHAR;

        	// Example: type "string" with subtype "ulong" yields UBIGINT, while type "string" with
        	// subtype "uuid" matches no branch and ends as ANY.
        	if (subType.equalsIgnoreCase("datetime") == true)
        		return SqlTypeName.TIMESTAMP;
          	else if (subType.equalsIgnoreCase("timestamp") == true)
              return SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE;
          	else if (subType.equalsIgnoreCase("time") == true)
              return SqlTypeName.TIME;
          	else if (subType.equalsIgnoreCase("geometry") == true ||
          			 subType.equalsIgnoreCase("wkt") == true)
          		return SqlTypeName.GEOMETRY;
          	else if (subType.equalsIgnoreCase("ulong") == true)
          		return SqlTypeName.UBIGINT;
          	else if (subType.equalsIgnoreCase("decimal") == true)
          		return SqlTypeName.DECIMAL;
          	// Leaving the switch rather than returning sends an unmatched string subtype to the
          	// ANY result below.
          	break;
          case "bytes":
          	return SqlTypeName.VARBINARY;
          case "date":
              return SqlTypeName.DATE;
        }
        return SqlTypeName.ANY;
    }

    /**
     * Maps server type names to operand families for checking and for comparing overloads. Several
     * type names share a family, such as int, long, int8 and int16 all mapping to INTEGER, so
     * overloads differing only in those widths count as the same signature.
     */
    private static SqlTypeFamily SqlTypeFamilyFromMidaDexType(String gt) {
      switch(gt) {
        case "int":
          return SqlTypeFamily.INTEGER;
        case "double":
          return SqlTypeFamily.NUMERIC;
        case "float":
          return SqlTypeFamily.NUMERIC;
        case "long":
          return SqlTypeFamily.INTEGER;
        case "ulong":
          return SqlTypeFamily.UNSIGNED_NUMERIC;
        case "string":
        	return SqlTypeFamily.STRING;
        case "bytes":
        	return SqlTypeFamily.BINARY;
        case "any":
          return SqlTypeFamily.ANY;
        case "ustring":
          return SqlTypeFamily.STRING;
        case "bool":
          return SqlTypeFamily.BOOLEAN;
        // The fixed-width char names all collapse into the STRING family, so a charN parameter
        // accepts any string operand.
        case "char1":
        case "char2":
        case "char4":
        case "char8":
        case "char16":
        case "char32":
        case "char64":
        case "char128":
        case "char256":
            return SqlTypeFamily.STRING;
        case "date":
          return SqlTypeFamily.DATE;
        case "datetime":
          return SqlTypeFamily.TIMESTAMP;
        case "time":
          return SqlTypeFamily.TIME;
        case "timestamp":
          return SqlTypeFamily.TIMESTAMP;
        case "decimal":
          return SqlTypeFamily.NUMERIC;
        case "int8":
        	return SqlTypeFamily.INTEGER;
        case "int16":
        	return SqlTypeFamily.INTEGER;
        // Geometry is given the ANY family here, so a geometry parameter places no restriction on
        // the operand.
        case "geometry":
          return SqlTypeFamily.ANY;
        case "vector":
          return SqlTypeFamily.ANY;
        // Unlisted names, including "vector", accept operands of any family.
        default:
    	  return SqlTypeFamily.ANY;
      }
    }

    /**
     * Turns a catalogue return-type string into a return-type rule. An optional "nullable " prefix
     * is stripped, the base type is chosen from the rest, and nullability is decided last.
     * Example: "nullable char32" gives VARCHAR(32) that is always nullable, while "double" gives
     * DOUBLE that is nullable only when an operand is.
     */
    private static SqlReturnTypeInference returnTypeFromString(String rt, String functionName) {
      boolean nullable = false;
      // The prefix match includes the trailing space, so exactly nine characters are removed:
      // "nullable int" leaves "int".
      if (rt.startsWith("nullable ")) {
        nullable = true;
        rt = rt.substring(9);
      }

      // This default is overwritten on every path below, so it never reaches the result.
      SqlReturnTypeInference baseTypeInf = ReturnTypes.INTEGER;
      if (rt.startsWith("char")) {
        // The digits after "char" become the VARCHAR length, so "char128" gives VARCHAR(128). A
        // name like plain "char" with no digits makes parseInt throw NumberFormatException, and
        // that exception is not caught by the caller's loop.
        final int len = Integer.parseInt(rt.substring(4));
        baseTypeInf = ReturnTypes.explicit(SqlTypeName.VARCHAR, len);
      } else if (rt.startsWith("json")) {
        // JSON results are returned as VARCHAR
        baseTypeInf = ReturnTypes.explicit(SqlTypeName.VARCHAR, 2000);
      } else {
          // Unrecognised type names end up as ANY through SqlTypeFromMidaDexType's default case.
          baseTypeInf =
              ReturnTypes.explicit(SqlTypeFromMidaDexType(rt));
      }

      // An explicit nullable prefix wins over the null-eating rule, so a nullable is_null would
      // still be forced nullable.
      if (nullable) {
    	  return ReturnTypes.cascade(baseTypeInf, SqlTypeTransforms.FORCE_NULLABLE);
      } else {
    	  // If we don't know anything about nullable, we will have to just assume that
    	  // it could be nullable
	      if (isNullEatingFunction(functionName)) {
	    	  // If we know we are dealing with a null-eating function, we need to not
	    	  // make it nullable
	    	  return ReturnTypes.cascade(baseTypeInf, SqlTypeTransforms.TO_NOT_NULLABLE);
	      } else {
	    	  // TO_NULLABLE makes the result nullable exactly when some operand is nullable, so
	    	  // nulls flow through by default.
	    	  return baseTypeInf.andThen(SqlTypeTransforms.TO_NULLABLE);
	      }
      }
    }

    /**
     * Builds a family checker from catalogue parameter type names. The trailing optionalCount
     * positions are optional. Example: families [STRING, INTEGER, INTEGER] with optionalCount 1
     * make index 2 optional, so two or three operands pass.
     */
    private static SqlOperandTypeChecker operandTypeFromArray(List<String> operands, int optionalCount) {
      List<SqlTypeFamily> families = new ArrayList<SqlTypeFamily>();
      for (String op: operands) {
        families.add(SqlTypeFamilyFromMidaDexType(op));
      }
      // A count of zero marks nothing optional, because i >= size never holds for a valid index.
      if (optionalCount >= 0) {
          return OperandTypes.family(families, i -> i >= (families.size() - optionalCount));
      } else {
          // With a negative count, i < optionalCount is false for every non-negative index, so no
          // position is optional on this path either.
          return OperandTypes.family(families, i -> i < optionalCount);
      }
    }

    /**
     * Names are compared ignoring case, and only these two count. Functions matching either name
     * get a return type that is never nullable.
     */
    private static boolean isNullEatingFunction(String functionName) {
    	if (functionName.equalsIgnoreCase("is_null") ||
    		functionName.equalsIgnoreCase("remove_nullable"))
    		return true;

    	return false;
    }

    /**
     * Fetches the server's function catalogue and registers a SqlFunction for each eligible name
     * not already taken. Rows are parallel lists indexed by i for names, flags, return types,
     * parameters and optional counts, and all of them must have the same length. Rows sharing a
     * name must be adjacent to be merged into one function.
     */
    private static void addMidaDexFunctions(Map<String, String> connectionOptions, Logger log) {
        log.debug("Calling /show/functions");
        ShowFunctionsResponse response = new ShowFunctionsResponse();
        // Both options are sent as the string "false", which excludes the kinds named by those
        // keys from the catalogue.
        Map<String, String> options = new HashMap<String, String>();
        // We don't want to include any aggregate or user-defined functions
        options.put("show_user_defined_functions", "false");
        options.put("show_aggregate_functions", "false");
        // Any failure of the call is logged at debug level and swallowed, leaving response as the
        // default-constructed object, so startup continues without server functions.
        try {
            response = MetadataUtils.showFunctions(new ArrayList<String>(), options, connectionOptions);
            // The message reports how many names arrived, or the word null when the call returned
            // no response object.
            log.info("Call /show/functions received: " + (response != null ? response.getFunctionNames().size() : " null"));
        } catch (Exception ex) {
            log.debug("showFunctions API error: " + ex.getMessage());
        }

        // Certain functions should always be allowed to override existing std functions
        Set<String> allowOverride = new HashSet<String>(Arrays.asList("ASCII",
                "CONCAT",
                "CONTAINS",
                "COT",
                "IS_NULL",
                "LAST_DAY",
                "POW",
                "JSON_ARRAY",
                "JSON_OBJECT",
                "JSON_VALUE",
                "JSON_QUERY",
                "ST_SIMPLIFY",
                "TIMESTAMPADD",
                "TIMESTAMPDIFF"));
        // Keep track of those functions that have been registered so there is
        // not an attempt to override them
        Set<String> alreadyRegistered = new HashSet<String>();
        // Names are stored upper-cased so the later contains checks ignore case. The list includes
        // the static fields from init() plus anything registered on earlier calls, which is why a
        // retry never registers a name twice.
        for (SqlOperator op : instance.getOperatorList()) {
          // These function names have already been registered on instance,
          // so we have to avoid registering them again
          alreadyRegistered.add(op.getName().toUpperCase());
        }

        // Standard operator names are blocked unless they appear in allowOverride, which lets the
        // catalogue supply its own versions of those few names.
        for (SqlOperator op : SqlStdOperatorTable.instance().getOperatorList()) {
        	String name = op.getName().toUpperCase();
        	if (allowOverride.contains(name) == false)
        		alreadyRegistered.add(name);
        }

        // Without a name list nothing is registered and the completion flag stays false, so the
        // next instance() call retries.
        if (response != null && response.getFunctionNames() != null) {
            log.info("showFunctions received records: " + response.getFunctionNames().size());
            // A name is a cast if any of its rows has the 0x10 bit, because the set is collected
            // over all rows before any registration.
            int functionCount = response.getFunctionNames().size();
            Set<String> casts = new HashSet<String>();
            // Collect the cast functions first
            for (int i = 0; i < functionCount; i++) {
            	// A flag 0x10 marks a cast function
            	if ((response.getFlags().get(i) & 0x10) != 0) {
            		casts.add(response.getFunctionNames().get(i).toUpperCase());
            	}
            }
            // Example: flags 0x11 or 0x01 pass this test, flags 0x101 fail on the 0x100 bit, and
            // flags 0x100 fail on the first test.
            for (int i = 0; i < functionCount; i++) {
            	// Only register functions that have flag 0x01 or 0x10 set and flag 0x100 clear
            	if ((response.getFlags().get(i) & 0x11) != 0 &&
            		(response.getFlags().get(i) & 0x100) != 0x100) {
	  	            // Upper-casing here matches the case used in alreadyRegistered and
	  	            // registeredFunctions, so "sqrt" and "SQRT" count as one name.
	  	            String name = response.getFunctionNames().get(i).toUpperCase();
	  	            // Once a name is taken, every later row with that name is skipped. This
	  	            // includes rows that follow a different name and so were not merged into the
	  	            // first group.
	  	            if (alreadyRegistered.contains(name) == false) {
		              log.debug("Registering " + name);
		              String thisReturnType = response.getReturnTypes().get(i);
		              // This single-row rule is the starting point. It stays in force when every
		              // overload shares one return type, or when the name has no further rows.
		              SqlReturnTypeInference returnTypeInf = returnTypeFromString(thisReturnType, name);
		              SqlOperandTypeInference operandTypeInf = null;
		              // The family checker is built from row i only, and the overload logic below
		              // may replace it with a count-only checker.
		              SqlOperandTypeChecker operandTypes = operandTypeFromArray(response.getParameters().get(i), response.getOptionalParameterCount().get(i));
		              // The raw string is tested, so "nullable " has to be the very first
		              // characters for the later overload rules to force a nullable result.
		              boolean nullable_return = thisReturnType.startsWith("nullable ");
		              boolean usedWildCard = false;
		              // If this function is a cast, then we cannot impose any types on it
		              if (casts.contains(name)) {
		            	  operandTypes = OperandTypes.ANY;
		            	  // Additionally, we want to not do any more processing for cast functions
		            	  usedWildCard = true;
		              }

		              // Prefix-free forms are used to compare return types across overloads, so
		              // "nullable int" and "int" count as the same return type.
		              String thisCoreReturnType = thisReturnType.replaceAll("nullable ", "");
		              List<String> thisParams = response.getParameters().get(i);
		              // Only row i + 1 is compared, so a group is the run of adjacent rows with
		              // the same name, ignoring case.
		              if (i < functionCount - 1 && name.equalsIgnoreCase(response.getFunctionNames().get(i + 1))) {
		                  List<String> nextParams = response.getParameters().get(i + 1);
		                  String nextCoreReturnType = response.getReturnTypes().get(i+1).replaceAll("nullable ", "");
		            	  // Check whether the overloads with the same name share the same return type
		                  boolean same_return_types = thisCoreReturnType.equals(nextCoreReturnType);
		                  // When adjacent overloads return different types, the code looks for an
		                  // operand position whose type equals the return type in every overload.
		                  // Example: ABS(int) returns int and ABS(double) returns double. The
		                  // return types differ, operand 0 differs, and each operand 0 equals its
		                  // own return type, so all_match_1 becomes true.
		                  boolean all_match_1 = false;
		                  boolean all_match_2 = false;

		                  // Check for the first argument having the same type as the return type
		                  if (same_return_types == false && thisParams.size() > 0 && thisParams.get(0).equals(nextParams.get(0)) == false &&
		                          thisParams.get(0).equals(thisCoreReturnType) == true &&
		                          nextParams.get(0).equals(nextCoreReturnType) == true) {
		                      all_match_1 = true;
		                      // Rows i and i + 1 were checked in the condition above, so this loop
		                      // starts at i + 2. It stops at the first row with another name, or
		                      // at the first row whose first parameter differs from its return
		                      // type.
		                      for (int j = i + 2; all_match_1 && j < functionCount && name.equalsIgnoreCase(response.getFunctionNames().get(j)); j++) {
		                          List<String> hereParams = response.getParameters().get(j);
		                          String hereCoreReturnType = response.getReturnTypes().get(j).replaceAll("nullable ", "");
		                          all_match_1 &= hereParams.get(0).equals(hereCoreReturnType);
		                      }
		                  }
		                  // Tried only when operand 0 did not qualify. Example: f(string,int)
		                  // returns int and f(string,double) returns double. Operand 0 is the same
		                  // in both, but operand 1 tracks the return type, giving all_match_2.
		                  if (all_match_1 == false && same_return_types == false && thisParams.size() > 1 && thisParams.get(1).equals(nextParams.get(1)) == false &&
		                          thisParams.get(1).equals(thisCoreReturnType) == true &&
		                          nextParams.get(1).equals(nextCoreReturnType) == true) {
		                      all_match_2 = true;
		                      for (int j = i + 2; all_match_2 && j < functionCount && name.equalsIgnoreCase(response.getFunctionNames().get(j)); j++) {
		                          List<String> hereParams = response.getParameters().get(j);
		                          String hereCoreReturnType = response.getReturnTypes().get(j).replaceAll("nullable ", "");
		                          all_match_2 &= hereParams.get(1).equals(hereCoreReturnType);
		                      }
		                  }

		                  // If parameter n matches the return type in every overload
		                  if (all_match_1) {
		                      // Each branch keeps one rule: a nullable catalogue return forces
		                      // nullable, null-eating names force not null, and otherwise the
		                      // result is nullable when an operand is. The resolved type is
		                      // whatever the caller passes at that position.
		                      if (nullable_return) {
		                          returnTypeInf = ReturnTypes.ARG0_FORCE_NULLABLE;
		                      } else if (isNullEatingFunction(name)) {
		                          returnTypeInf = ReturnTypes.ARG0.andThen(SqlTypeTransforms.TO_NOT_NULLABLE);
		                      } else {
		                          returnTypeInf = ReturnTypes.ARG0_NULLABLE;
		                      }
		                  } else if (all_match_2) {
		                      if (nullable_return) {
		                          returnTypeInf = ReturnTypes.ARG1.andThen(SqlTypeTransforms.FORCE_NULLABLE);
		                      } else if (isNullEatingFunction(name)) {
		                          returnTypeInf = ReturnTypes.ARG1.andThen(SqlTypeTransforms.TO_NOT_NULLABLE);
		                      } else {
		                          returnTypeInf = ReturnTypes.ARG1_NULLABLE;
		                      }
		                  } else if (!same_return_types) {
		                      // different return type
		                	  if (nullable_return) {
		                		  // The return types differ and no operand tracks them, so the
		                		  // declared type falls back to ANY, with nullability chosen by
		                		  // the same three-way rule as above.
		                		  returnTypeInf = ReturnTypes.cascade(ReturnTypes.explicit(SqlTypeName.ANY), SqlTypeTransforms.TO_NULLABLE);
		                	  } else if (isNullEatingFunction(name)) {
		                		  returnTypeInf = ReturnTypes.cascade(ReturnTypes.explicit(SqlTypeName.ANY), SqlTypeTransforms.TO_NOT_NULLABLE);
		                	  } else {
		                		  // The default case for now, we will say that nulls propagate to output
			                      returnTypeInf = ReturnTypes.explicit(SqlTypeName.ANY).andThen(SqlTypeTransforms.TO_NULLABLE);
		                	  }
		                  }

		                  // startingIndex marks the group's first row, so each later overload is
		                  // compared only with earlier rows of the same name.
		                  int startingIndex = i;
		                  // This loop moves i to the group's last row. The outer loop's own
		                  // increment then lands on the next name, so each group yields one
		                  // SqlFunction.
		                  while (i < functionCount - 1 &&
		                		  name.equalsIgnoreCase(response.getFunctionNames().get(i + 1))) {
		                	  // Even if we aren't going to stitch things together, we still have to increment
		                	  // the counter
		                	  i++;
		                	  // Once a wildcard is in use, no overload may narrow the operand types again
		                	  if (usedWildCard == true)
		                		  continue;

		                      // Only parameter type families are compared, so foo(int8) and
		                      // foo(long) are the same signature here because both are INTEGER.
		                      List<String> iParams = response.getParameters().get(i);
		                      boolean foundMatch = false;
		                      // Look for an earlier overload whose parameter type families
		                      // are the same as this one's
		                      for (int j = startingIndex; j < i; j++) {
		                        List<String> jParams = response.getParameters().get(j);
		                        // Different parameter counts mark a difference at once, so
		                        // foo(int) and foo(int, int) never match each other.
		                        boolean foundDiff = iParams.size() != jParams.size();
		                        // Overloads with different parameter counts never match, and
		                        // positions are compared by family rather than by the exact server
		                        // type name.
		                        for (int k = 0; !foundDiff && k < iParams.size(); k++) {
		                          // A single position whose families differ is enough to rule out
		                          // this earlier row.
		                          if (SqlTypeFamilyFromMidaDexType(iParams.get(k)) != SqlTypeFamilyFromMidaDexType(jParams.get(k))) {
		                            // There is a mismatch between the types
		                            foundDiff = true;
		                            break;
		                          }
		                        }

		                        if (foundDiff == false) {
		                          foundMatch = true;
		                          break;
		                        }
		                      }

		                      // Every earlier row in the group matched a row with row i's
		                      // families, so the first row's checker still fits all overloads seen
		                      // so far. A row with a new signature forces the count-only checker.
		                      if (foundMatch == false) {
			                      // The overloads differ in their type families, so only the
			                      // number of operands is checked
			                      int optionalCount = response.getOptionalParameterCount().get(i);
			                      // Only this overload's parameter list decides. With 0 parameters
			                      // only zero operands pass. With 2 parameters and optional count
			                      // 2 any count passes. With 2 parameters and optional count 0 any
			                      // one or more operands pass.
			                      operandTypes = iParams.size() < 1 ? OperandTypes.NILADIC :
			                    	  							     (optionalCount >= iParams.size() ? OperandTypes.VARIADIC : OperandTypes.ONE_OR_MORE);
			                      usedWildCard = true;
		                      }
		                  }
		              } else if (thisCoreReturnType.equals("any") && thisParams.size() > 0) {
		            	  // Basically, if the function doesn't indicate a return type,
		            	  // we treat it as a function that returns the first parameter's
		            	  // type
						  returnTypeInf = ReturnTypes.ARG0;
					  }

		              // Catalogue functions get no operand type inference and the SYSTEM category.
		              // Their call rules come entirely from returnTypeInf and operandTypes.
		              SqlFunction fn = new SqlFunction(
		                  name,
		                  SqlKind.OTHER_FUNCTION,
		                  returnTypeInf,
		                  operandTypeInf,
		                  operandTypes,
		                  SqlFunctionCategory.SYSTEM);

		              // Registering on the shared instance makes the name resolvable at once,
		              // before the catalogue loop has finished.
		              instance.register(fn);
		              registeredFunctions.put(name, fn);
		              // Add that this has been added to alreadyRegistered so we don't ever add it again
		              alreadyRegistered.add(name);
	                }
            	}
            }

            // Set only on this path, after the loop has ended, so an exception thrown inside the
            // loop leaves the flag false and the next call retries.
            midadexFunctionsRegistered = true;

            log.info("Done registering functions");
        }
    }
    
    /**
     * Becomes true once a grammar response with non-empty JSON was received. While it stays false,
     * instance() calls without preload_request retry when graph support is enabled.
     */
    private static boolean graphFunctionsRegistered = false;

    /**
     * Reads the graph grammar JSON, derives the output row types of each graph endpoint and
     * registers one function per endpoint, then registers the create, modify and isochrone
     * functions. Any exception stops the rest of the try block, but the functions already
     * registered stay in the table.
     */
    private static void addGraphFunctions(Map<String, String> connectionOptions, Logger log) {
        log.debug("Starting to load graph functions");
        ShowGraphGrammarResponse showGraphGrammarResponse = new ShowGraphGrammarResponse();
        Map<String, String> showGraphOptions = new HashMap<String, String>();
        SqlTypeFactoryImpl typeFactory = new SqlTypeFactoryImpl(RelDataTypeSystem.DEFAULT);
        // Guava's ImmutableMap keeps insertion order, so endpoints are processed as solve, query,
        // then match. Each key is looked up under the JSON "endpoints" object, and each value
        // becomes the function name.
        Map<String, String> graphEndpoints = ImmutableMap.<String, String>builder()
                .put("/solve/graph", "solve_graph")
                .put("/query/graph", "query_graph")
                .put("/match/graph", "match_graph").build();
        try {
            // A missing response or missing JSON is turned into an exception, so control goes
            // straight to the catch and nothing is registered.
            showGraphGrammarResponse = MetadataUtils.showGraphGrammar(showGraphOptions, connectionOptions);
            if (showGraphGrammarResponse == null || showGraphGrammarResponse.getComponentsJson() == null) {
                throw new RuntimeException("Received empty show graph grammar response");
            }

            log.debug("/show/graph/grammar received");
            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonNode = mapper.readTree(showGraphGrammarResponse.getComponentsJson());
            // Without an "endpoints" object, rootNode is null and the first endpoint lookup
            // throws. The catch then logs the error and nothing further in this try is registered.
            final JsonNode rootNode = jsonNode.get("endpoints");
            log.debug("Show Grammar Output: " + showGraphGrammarResponse.getComponentsJson());

            SqlFunction fn = null;

            // finalTypes is rebuilt per endpoint and maps a lower-cased filter value to the row
            // types produced under that filter.
            for (Map.Entry endpoint : graphEndpoints.entrySet()) {
                final JsonNode graphEndpointNode = rootNode.get(endpoint.getKey().toString());
                // Each column node is read for the fields column, type, subtype and filtervalues,
                // and those fields decide the column's SQL type and which row type it joins.
                final JsonNode outputsNode = graphEndpointNode.get("outputs");
                Map<String, List<RelDataType>> finalTypes = new HashMap<String, List<RelDataType>>();

                // The solve endpoint merges all outputs into one row per filter value plus a
                // shared default row. The other endpoints build one row per output node instead.
                if (endpoint.getValue().toString().equalsIgnoreCase("solve_graph")) {
                    // solve/graph endpoints have a different output layout
                    Map<String, Map<String, SqlTypeName>> types = new HashMap<String, Map<String, SqlTypeName>>();
                    Map<String, SqlTypeName> defaultColumns = new HashMap<String, SqlTypeName>();

                    String columnName;
                    String avroType;
                    String subType;
                    List<String> filterValues;
                    Map<String, SqlTypeName> columnTypes = null;

                    for (JsonNode outputNode : outputsNode) {
                        for (JsonNode columnNode : outputNode) {
                            columnTypes = null;
                            columnName = columnNode.get("column").textValue();
                            avroType = columnNode.get("type").textValue();
                            subType = columnNode.get("subtype").textValue();
                            filterValues = mapper.convertValue(columnNode.get("filtervalues"), List.class);
                            // A column without filter values belongs to every output. A later
                            // column with the same name overwrites the earlier entry in
                            // defaultColumns.
                            if (filterValues.isEmpty()) {
                                columnTypes = defaultColumns;
                                columnTypes.put(columnName, SqlTypeFromMidaDexTypeAndSubType(avroType, subType));
                            } else {
                                for (String filterValue : filterValues) {
                                    // A column listing several filter values is added to each of
                                    // their maps, creating a map the first time a filter value
                                    // appears.
                                    columnTypes = types.get(filterValue);
                                    if (columnTypes == null) {
                                        columnTypes = new HashMap<String, SqlTypeName>();
                                        types.put(filterValue, columnTypes);
                                    }
    
                                    // A column name seen twice under one filter collapses to ANY,
                                    // because the two entries may disagree on type.
                                    if (columnTypes.get(columnName) != null) {
                                        columnTypes.put(columnName, SqlTypeName.ANY);
                                    } else {
                                        columnTypes.put(columnName, SqlTypeFromMidaDexTypeAndSubType(avroType, subType));
                                    }
                                }
                            }
                        }
                    }

                    columnTypes = null;

                    // The default columns are copied into each filter map. Example: if filter x
                    // has column cost INTEGER and defaults also have cost DOUBLE, cost becomes
                    // ANY, while a default column absent from x is copied with its own type.
                    for (Map.Entry entry : types.entrySet()) {
                        columnTypes = (Map<String, SqlTypeName>) entry.getValue();
                        for (Map.Entry defaultEntry : defaultColumns.entrySet()) {
                            if (columnTypes.get(defaultEntry.getKey()) != null) {
                                columnTypes.put((String) defaultEntry.getKey(), SqlTypeName.ANY);
                            } else {
                                columnTypes.put((String) defaultEntry.getKey(), (SqlTypeName) defaultEntry.getValue());
                            }
                        }
                    }

                    // The defaults are added after the merge so they also yield their own row type
                    // under the key "default".
                    types.put("default", defaultColumns);
                    // Columns come from HashMap iteration, so the field order in each row type
                    // follows hash order, not the order in the grammar.
                    for (Map.Entry entry : types.entrySet()) {
                        final RelDataTypeFactory.Builder builder = typeFactory.builder();
                        for (Map.Entry columnEntry : ((Map<String, SqlTypeName> ) entry.getValue()).entrySet()) {
                            builder.add(columnEntry.getKey().toString(), typeFactory.createSqlType((SqlTypeName) columnEntry.getValue()));
                        }
                        RelDataType rowType = builder.build();
                        // Keys are lower-cased, and for this endpoint each filter maps to a list
                        // holding exactly one row type.
                        finalTypes.put(entry.getKey().toString().toLowerCase(), new ArrayList<RelDataType>());
                        finalTypes.get(entry.getKey().toString().toLowerCase()).add(rowType);
                    }

                    // The solve function receives the per-filter row types along with its operand
                    // metadata object, and both are passed to its constructor together.
                    fn = new SqlSolveGraphFunction(endpoint.getValue().toString(), new SqlSolveGraphFunction.OperandMetadataImpl(), finalTypes);
                } else {
                    // This is for query/graph, match/graph
                    for (JsonNode outputNode : outputsNode) {
                        // filterType starts empty for each output node, so each output chooses its
                        // own filter key.
                        String filterType = "";
                        RelDataTypeFactory.Builder builder = typeFactory.builder();
                        Map<String, SqlTypeName> columnTypes = new HashMap<String, SqlTypeName>();
                        String columnName;
                        String avroType;
                        String subType;
                        List<String> filterValues;
                        for (JsonNode columnNode : outputNode) {
                            columnName = columnNode.get("column").textValue();
                            avroType = columnNode.get("type").textValue();
                            subType = columnNode.get("subtype").textValue();
                            filterValues = mapper.convertValue(columnNode.get("filtervalues"), List.class);

                            // The first column with non-empty filter values sets the output's key,
                            // lower-cased. Filter values on later columns do not change it.
                            if (!filterValues.isEmpty() && filterType.isEmpty()) {
                                filterType = mapper.convertValue(columnNode.get("filtervalues"), List.class).get(0).toString().toLowerCase();
                            }

                            // Within one output, a repeated column name collapses to ANY, which
                            // keeps only one field of that name in the row.
                            if (columnTypes.get(columnName) != null) {
                                columnTypes.put(columnName, SqlTypeName.ANY);
                            } else {
                                columnTypes.put(columnName, SqlTypeFromMidaDexTypeAndSubType(avroType, subType));
                            }
                        }

                        // Field order again follows HashMap iteration of columnTypes rather than
                        // the grammar's column order.
                        for (Map.Entry entry : columnTypes.entrySet()) {
                            builder.add(entry.getKey().toString(), typeFactory.createSqlType((SqlTypeName) entry.getValue()));
                        }
                        RelDataType rowType = builder.build();
                        // Outputs whose columns carry no filter values at all are filed under
                        // "default".
                        if (filterType.isEmpty()) {
                            filterType = "default";
                        }
                        // Several outputs with the same filter key add row types to one list, so a
                        // filter can map to more than one row type.
                        if (finalTypes.get(filterType) == null) {
                            finalTypes.put(filterType, new ArrayList<RelDataType>());
                        }
                        finalTypes.get(filterType).add(rowType);
                    }
                    // Only the query and match endpoints reach this branch. Each gets its own
                    // function class built from the same kind of row-type map.
                    if (endpoint.getValue().toString().equalsIgnoreCase("query_graph")) {
                        fn = new SqlQueryGraphFunction(endpoint.getValue().toString(), finalTypes);
                    } else if (endpoint.getValue().toString().equalsIgnoreCase("match_graph")) {
                        fn = new SqlMatchGraphFunction(endpoint.getValue().toString(), finalTypes);
                    }
                }
                log.info("Registering function: " + endpoint.getValue().toString());
                // Each endpoint is registered as soon as it is built, so a failure on a later
                // endpoint keeps the earlier ones.
                instance.register(fn);
            }

            // Registered only after all three endpoints were processed without an exception, since
            // any earlier failure jumps to the catch.
            SqlFunction createGraphFunction = new SqlCreateorAlterGraphFunction("create_graph");
            instance.register(createGraphFunction);
            SqlFunction modifyGraphFunction = new SqlCreateorAlterGraphFunction("modify_graph");
            instance.register(modifyGraphFunction);

            // Also skipped when anything above threw, because it sits inside the same try block.
            SqlFunction generateIsochroneFunction = new SqlGenerateIsochroneFunction("generate_isochrone");
            instance.register(generateIsochroneFunction);

        } catch (Exception ex) {
            // The error is logged at debug level only, and control falls through to the completion
            // check below.
            log.debug("showGraph API error: " + ex.getMessage());
        }

        // The flag depends only on having non-empty JSON, so a grammar that failed part-way
        // through parsing or registration still counts as done, and later calls do not retry it.
        if (showGraphGrammarResponse != null &&
            showGraphGrammarResponse.getComponentsJson() != null &&
            !showGraphGrammarResponse.getComponentsJson().isEmpty()) {

            graphFunctionsRegistered = true;

            log.info("Done registering functions");
        }
    }
    /**
     * Returns the one shared table, building it on the first call. Later calls return the same
     * object but retry any unfinished server-backed registration when the options lack
     * preload_request. Being synchronized keeps concurrent callers from building two tables or
     * registering the same catalogue at the same time.
     */
    public static synchronized TalrotixSqlOperatorTable instance(Map<String, String> connectionOptions,
                                                                 Properties configProps, Logger log) {
        if (instance == null) {
            if (log == null) {
                logger = log;
            }
            // The object is stored in the static field before any registration, because
            // addMidaDexFunctions and addGraphFunctions register through the static instance.
            instance = new TalrotixSqlOperatorTable();
            // init() must run before addMidaDexFunctions. That method reads the operator list filled
            // from the static fields to avoid registering over them.
            instance.init();
            
            // Add in functions if we don't take a preload request argument
            if (connectionOptions.containsKey("preload_request") == false) {
                // The presence of a preload_request key, whatever its value, is what skips the
                // server calls. connectionOptions must therefore not be null.
                addMidaDexFunctions(connectionOptions, log);
                // configProps must define enable_graph_server whenever this line runs, because
                // getProperty returns null for a missing key and calling equalsIgnoreCase on null
                // throws.
                if (configProps.getProperty("enable_graph_server").equalsIgnoreCase("true")) {
                    addGraphFunctions(connectionOptions, log);
                }
            }
        } else if (!connectionOptions.containsKey("preload_request")) {
            // The instance is already created, but we need to register functions if we don't have a preload_request
            if (midadexFunctionsRegistered == false) {
                // Runs only while the flag is false. A null response or a null name list on the
                // earlier try leaves it false, so this call asks the server again.
                addMidaDexFunctions(connectionOptions, log);
            }
            // Graph registration is retried independently of the catalogue, and only when graph
            // support is enabled in the same property checked above.
            if (graphFunctionsRegistered == false) {
                if (configProps.getProperty("enable_graph_server").equalsIgnoreCase("true")) {
                    addGraphFunctions(connectionOptions, log);
                }
            }
        }

        // Returns the shared table even when server registration failed, so callers may get a
        // table holding only the static operators.
        return instance;
    }

}
