/*
 * Builds the planner's extra SQL operator table: a reflective table whose public static operator
 * fields are registered by init, then extended at run time with functions the database reports.
 * The static instance method is the single entry point. It creates the shared table once under the
 * class lock, then loads the database's function listing and, if enabled, its graph grammar. Later
 * calls without a preload_request option retry whichever of those two loads has not yet set its
 * static flag. addMidaDexFunctions turns each run of same-named rows in the listing into one
 * SqlFunction, deriving return types and operand checkers through returnTypeFromString,
 * operandTypeFromArray and the string-width helpers. getRegisteredOperator reads the same shared
 * table by name, while operatorTable separately builds a list table from the Java methods of a
 * named class.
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
import java.util.NavigableMap;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.calcite.avatica.util.TimeUnit;
import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.model.ModelHandler;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeFactoryImpl;
import org.apache.calcite.rel.type.RelDataTypeSystem;
import org.apache.calcite.rel.type.TimeFrameSet;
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
import org.apache.calcite.sql.type.SqlTypeUtil;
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
 * Operator table holding Talrotix-specific functions and operators, extended at
 * run time with the functions reported by the database.
 */
@SuppressWarnings({"rawtypes", "unused"})
public class TalrotixSqlOperatorTable extends ReflectiveSqlOperatorTable {
    //~ Static fields/initializers ---------------------------------------------

    private static TalrotixSqlOperatorTable instance;
    // Every function built from the database listing, keyed by its upper-case name. It is written
    // only by addMidaDexFunctions and is never cleared, so it spans all calls to instance for the
    // life of the class.
    private static final Map<String, SqlFunction> registeredFunctions = new HashMap<>();
    // Set only by the first instance call, and only when that call passes a non-null logger. The
    // two loaders log through the logger argument of each call, not through this field.
    private static Logger logger = null;

    // VARCHAR(256) with no nullability transform of its own. CHAR256 appends TO_NULLABLE to it,
    // while USER_NAME uses it as is and so reports a non-null result even for a nullable operand.
    private static final SqlReturnTypeInference VARCHAR_MAX_MIDADEX_CHARS = ReturnTypes.explicit(SqlTypeName.VARCHAR, 256);

    // Becomes true once a listing with a non-null name list has been processed. While it is false,
    // every instance call without preload_request runs addMidaDexFunctions again. It is read and
    // written only inside the synchronized instance method.
    private static boolean midadexFunctionsRegistered = false;
    // Becomes true once a graph grammar response with non-empty components JSON has been received.
    // While it is false and the graph server property is true, instance calls addGraphFunctions
    // again.
    private static boolean graphFunctionsRegistered = false;

    // Plain GEOMETRY with no nullability change, so the line-string aggregates that use it report
    // a non-null result even when their inputs are nullable.
    private static final SqlReturnTypeInference GEOMETRY_TYPE = ReturnTypes.explicit(SqlTypeName.GEOMETRY);

    /**
     * Returns the first operator registered under the given name, or null if the
     * table has not been created yet or has no such operator.
     */
    public static synchronized SqlOperator getRegisteredOperator(String name){
        // Before the first instance call there is no table, so lookups return null rather than
        // building one without connection options.
        if(instance == null) return null;
        // A one-slot array lets the lambda below record its match, because a lambda may only
        // capture effectively final locals.
        final SqlOperator[] found = {null};
        // The lookup ignores case. The consumer is called once for each operator the table holds
        // under that name, so overloads arrive one after another.
        instance.lookUpOperators(name, false, op -> {
            // Only the first operator reported is kept and later overloads with the same name are
            // dropped. Callers that need one particular signature cannot pick it through this
            // method.
            if (found[0] == null)
                found[0] = op;
        });
        // Null when the table holds nothing under the name.
        return found[0];
    }

    /** The {@code RATIO_TO_REPORT} aggregate function. */
    public static final SqlAggFunction RATIO_TO_REPORT =
        new SqlRatioToReportAggFunction();

    /** The {@code ATTR} function. */
    public static final SqlFunction ATTR =
        new SqlAttrFunction("ATTR");

    // IF's result type is the least restrictive type of the two branch operands at indexes 1 and
    // 2; the condition at index 0 plays no part. Example: IF(c, INTEGER, BIGINT) gives BIGINT.
    // subList(1, 3) relies on the three-operand family checker having already rejected other
    // operand counts.
    private static RelDataType inferIfReturnType(SqlOperatorBinding opBinding) {
      return opBinding.getTypeFactory().leastRestrictive(
          opBinding.collectOperandTypes().subList(1, 3));
    }

    /** The {@code IF(condition, x, y)} function. */
    public static final SqlFunction IF =
        new SqlFunction("IF", SqlKind.OTHER_FUNCTION,
            TalrotixSqlOperatorTable::inferIfReturnType,
            null,
            OperandTypes.family(SqlTypeFamily.ANY, SqlTypeFamily.ANY,
                SqlTypeFamily.ANY),
            SqlFunctionCategory.SYSTEM) {
          // This returns the litmus failure for every operand count, so any check of IF as a
          // RexCall operator reports it invalid. IF is therefore accepted only during SQL
          // validation and has to be turned into another expression before relational expressions
          // are built.
          @Override  public boolean validRexOperands(int count, Litmus litmus) {
            return litmus.fail("not a rex operator");
          }
        };

    // Result type is ANY, made nullable when any operand is nullable.
    public static final SqlFunction KI_DEFAULT =
            new SqlKIFunction("KI_DEFAULT", ReturnTypes.cascade(ReturnTypes.explicit(SqlTypeName.ANY),
                    SqlTypeTransforms.TO_NULLABLE));

    // Registered under the SQL name CURRENT_DATETIME, not the field name. For every operator in
    // this class the first constructor argument is the name used for lookups, and init registers
    // the object under that name.
    public static final SqlFunction KI_CURRENT_DATETIME =
            new SqlKIAbstractTimeFunction("CURRENT_DATETIME", SqlTypeName.TIMESTAMP);

    // NOW is built from the same time-function class and TIMESTAMP type as CURRENT_DATETIME, so
    // the two differ only in name.
    public static final SqlFunction KI_NOW =
            new SqlKIAbstractTimeFunction("NOW", SqlTypeName.TIMESTAMP);

    // Unlike its neighbours, CLOCK_TIMESTAMP uses the standard SqlAbstractTimeFunction rather than
    // the KI variant.
    public static final SqlFunction KI_CLOCK_TIMESTAMP =
            new SqlAbstractTimeFunction("CLOCK_TIMESTAMP",SqlTypeName.TIMESTAMP);

    public static final SqlFunction KI_CURRENT_DATE =
            new SqlKiCurrentDateFunction();

    /**
     * The {@code LOCALTIME} function, which operates on no operands and returns a time
     * value.
     */
    public static final SqlFunction KI_LOCALTIME =
            new SqlKIAbstractTimeFunction("LOCALTIME", SqlTypeName.TIME);

    /**
     * The {@code LOCALTIMESTAMP} function, which operates on no operands and returns
     * a timestamp value.
     */
    public static final SqlFunction KI_LOCALTIMESTAMP =
            new SqlKIAbstractTimeFunction("LOCALTIMESTAMP",
            SqlTypeName.TIMESTAMP);

    /**
     * The {@code CURRENT_TIME} function, which operates on no operands and returns
     * a time value.
     */
    public static final SqlFunction KI_CURRENT_TIME =
            new SqlKIAbstractTimeFunction("CURRENT_TIME", SqlTypeName.TIME);

    /**
     * The {@code CURRENT_TIMESTAMP} function, which operates on no operands and returns
     * a timestamp value.
     */
    public static final SqlFunction KI_CURRENT_TIMESTAMP =
            new SqlKIAbstractTimeFunction("CURRENT_TIMESTAMP", SqlTypeName.BIGINT);

    // The string context variables from USER to CURRENT_CATALOG differ only in SQL name. Only
    // KI_CURRENT_SCHEMA uses the longer constructor, which fixes its type at VARCHAR(128).
    public static final SqlFunction KI_USER =
            new SqlKIStringContextVariable("USER");

    public static final SqlFunction KI_CURRENT_USER =
            new SqlKIStringContextVariable("CURRENT_USER");

    public static final SqlFunction KI_SESSION_USER =
            new SqlKIStringContextVariable("SESSION_USER");

    public static final SqlFunction KI_SYSTEM_USER =
            new SqlKIStringContextVariable("SYSTEM_USER");

    public static final SqlFunction KI_CURRENT_PATH =
            new SqlKIStringContextVariable("CURRENT_PATH");

    public static final SqlFunction KI_CURRENT_ROLE =
            new SqlKIStringContextVariable("CURRENT_ROLE");

    public static final SqlFunction KI_CURRENT_CATALOG =
            new SqlKIStringContextVariable("CURRENT_CATALOG");

    public static final SqlFunction KI_CURRENT_SCHEMA =
            new SqlKIStringContextVariable("CURRENT_SCHEMA", SqlTypeName.VARCHAR, 128);

    // Takes no operands and returns VARCHAR with no declared width and no nullability transform,
    // so it is non-null. Its category is user-defined function rather than system.
    public static final SqlFunction CURRENT_DATABASE =
            new SqlFunction("CURRENT_DATABASE", SqlKind.OTHER_FUNCTION,
                    ReturnTypes.explicit(SqlTypeName.VARCHAR), null,
                    OperandTypes.NILADIC, SqlFunctionCategory.USER_DEFINED_FUNCTION);

    /** The {@code CORR} function. */
    public static final SqlAggFunction CORR =
        new SqlAggFunction("CORR", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.ARG0_NULLABLE, null, OperandTypes.NUMERIC_NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    /** The {@code CORRELATION} function. */
    public static final SqlAggFunction CORRELATION =
        new SqlAggFunction("CORRELATION", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.ARG0_NULLABLE, null, OperandTypes.NUMERIC_NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    /** The {@code CORRCOEF} function. */
    public static final SqlAggFunction CORRCOEF =
        new SqlAggFunction("CORRCOEF", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.ARG0_NULLABLE, null, OperandTypes.NUMERIC_NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    /** The {@code COV} function. */
    public static final SqlAggFunction COV =
        new SqlAggFunction("COV", null, SqlKind.COVAR_POP,
            ReturnTypes.COVAR_REGR_FUNCTION, null, OperandTypes.NUMERIC_NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    /** The {@code COVAR} function. */
    public static final SqlAggFunction COVAR =
        new SqlAggFunction("COVAR", null, SqlKind.COVAR_POP,
            ReturnTypes.COVAR_REGR_FUNCTION, null, OperandTypes.NUMERIC_NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    /** The {@code COVARIANCE} function. */
    public static final SqlAggFunction COVARIANCE =
        new SqlAggFunction("COVARIANCE", null, SqlKind.COVAR_POP,
            ReturnTypes.COVAR_REGR_FUNCTION, null, OperandTypes.NUMERIC_NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    // The SqlAggFunction constructor is protected, so this aggregate and the others built with new
    // SqlAggFunction(...) are empty anonymous subclasses. The trailing arguments mean an ORDER BY
    // inside OVER is not required, OVER itself is not required, and WITHIN GROUP is forbidden. The
    // result is VARCHAR(2000), nullable when the operand is. An untyped operand such as a bare
    // NULL is inferred as nullable ANY.
    public static final SqlAggFunction JSON_COLLECT_SET =
        new SqlAggFunction("JSON_COLLECT_SET", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.VARCHAR_2000.andThen(SqlTypeTransforms.TO_NULLABLE),
            InferTypes.ANY_NULLABLE,
            OperandTypes.ANY, SqlFunctionCategory.SYSTEM, false, false, Optionality.FORBIDDEN) {
        };

    // Typed exactly like JSON_COLLECT_SET, with one operand of any type and a VARCHAR(2000)
    // result; only the SQL name differs.
    public static final SqlAggFunction JSON_COLLECT_LIST =
        new SqlAggFunction("JSON_COLLECT_LIST", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.VARCHAR_2000.andThen(SqlTypeTransforms.TO_NULLABLE),
            InferTypes.ANY_NULLABLE,
            OperandTypes.ANY, SqlFunctionCategory.SYSTEM, false, false, Optionality.FORBIDDEN) {
        };

    /** The {@code KURT} function (synonync for KURTOSIS). */
    public static final SqlAggFunction KURT =
        new SqlAggFunction("KURT", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.AVG_AGG_FUNCTION, null, OperandTypes.NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    /** The {@code KURTOSIS} function. */
    public static final SqlAggFunction KURTOSIS =
        new SqlAggFunction("KURTOSIS", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.AVG_AGG_FUNCTION, null, OperandTypes.NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    /** The {@code KURTOSIS_POP} function. */
    public static final SqlAggFunction KURTOSIS_POP =
        new SqlAggFunction("KURTOSIS_POP", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.AVG_AGG_FUNCTION, null, OperandTypes.NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    /** The {@code KURTOSIS_SAMP} function. */
    public static final SqlAggFunction KURTOSIS_SAMP =
        new SqlAggFunction("KURTOSIS_SAMP", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.AVG_AGG_FUNCTION, null, OperandTypes.NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    /** The {@code KURT_POP} function. */
    public static final SqlAggFunction KURT_POP =
        new SqlAggFunction("KURT_POP", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.AVG_AGG_FUNCTION, null, OperandTypes.NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    /** The {@code KURT_SAMP} function. */
    public static final SqlAggFunction KURT_SAMP =
        new SqlAggFunction("KURT_SAMP", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.AVG_AGG_FUNCTION, null, OperandTypes.NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    /** The {@code SKEW} function. */
    public static final SqlAggFunction SKEW =
        new SqlAggFunction("SKEW", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.AVG_AGG_FUNCTION, null, OperandTypes.NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    /** The {@code SKEWNESS} function. */
    public static final SqlAggFunction SKEWNESS =
        new SqlAggFunction("SKEWNESS", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.AVG_AGG_FUNCTION, null, OperandTypes.NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    /** The {@code SKEWNESS_POP} function. */
    public static final SqlAggFunction SKEWNESS_POP =
        new SqlAggFunction("SKEWNESS_POP", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.AVG_AGG_FUNCTION, null, OperandTypes.NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    /** The {@code SKEWNESS_SAMP} function. */
    public static final SqlAggFunction SKEWNESS_SAMP =
        new SqlAggFunction("SKEWNESS_SAMP", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.AVG_AGG_FUNCTION, null, OperandTypes.NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    /** The {@code SKEW_POP} function. */
    public static final SqlAggFunction SKEW_POP =
        new SqlAggFunction("SKEW_POP", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.AVG_AGG_FUNCTION, null, OperandTypes.NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    /** The {@code SKEW_SAMP} function. */
    public static final SqlAggFunction SKEW_SAMP =
        new SqlAggFunction("SKEW_SAMP", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.AVG_AGG_FUNCTION, null, OperandTypes.NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    /** The {@code PRODUCT} function. */
    public static final SqlAggFunction PRODUCT =
        new SqlAggFunction("PRODUCT", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.ARG0_NULLABLE, null, OperandTypes.NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    // Takes any value followed by two numerics and returns BIGINT, nullable when any operand is.
    // It may still be called without OVER, because requiresOver is false. The override below makes
    // the validator reject an explicit ROWS or RANGE frame when it is used as a window function.
    public static final SqlAggFunction ST_CLUSTERDBSCAN =
        new SqlAggFunction("ST_ClusterDBSCAN", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.BIGINT.andThen(SqlTypeTransforms.TO_NULLABLE), null,
            OperandTypes.family(SqlTypeFamily.ANY, SqlTypeFamily.NUMERIC, SqlTypeFamily.NUMERIC),
            SqlFunctionCategory.SYSTEM, false, false, Optionality.FORBIDDEN) {
          // Returning false marks this aggregate as one that may not be given a window frame, so a
          // frame clause in its OVER is a validation error.
          @Override
          public boolean allowsFraming() {
            return false;
          }
        };

    // Same result type and framing rule as ST_CLUSTERDBSCAN, but it takes four numeric operands
    // instead of a value and two numerics.
    public static final SqlAggFunction STXY_CLUSTERDBSCAN =
            new SqlAggFunction("STXY_ClusterDBSCAN", null, SqlKind.OTHER_FUNCTION,
                    ReturnTypes.BIGINT.andThen(SqlTypeTransforms.TO_NULLABLE), null,
                    OperandTypes.family(SqlTypeFamily.NUMERIC, SqlTypeFamily.NUMERIC,
                                    SqlTypeFamily.NUMERIC, SqlTypeFamily.NUMERIC),
                    SqlFunctionCategory.SYSTEM, false, false, Optionality.FORBIDDEN) {
                @Override
                public boolean allowsFraming() { return false; }
            };

    /** The {@code JSON_ARRAYAGG_DISTINCT} function. */
    public static final SqlAggFunction JSON_ARRAYAGG_DISTINCT =
        new SqlAggFunction("JSON_ARRAYAGG_DISTINCT", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.VARCHAR_2000, InferTypes.ANY_NULLABLE,
            OperandTypes.family(SqlTypeFamily.ANY), SqlFunctionCategory.SYSTEM, false, false, Optionality.OPTIONAL) {
        };

    /** The {@code STRING_AGG_DISTINCT} : ARRAY_AGG_DISTINCT output to string */
    public static final SqlAggFunction STRING_AGG_DISTINCT =
        new SqlAggFunction("STRING_AGG_DISTINCT", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.VARCHAR, InferTypes.ANY_NULLABLE,
            OperandTypes.family(SqlTypeFamily.ANY), SqlFunctionCategory.SYSTEM, false, false, Optionality.OPTIONAL) {
        };


    // Shared by ARRAY_AGG and ARRAY_AGG_DISTINCT. stripOrderBy runs first so that an ORDER BY
    // written inside the call is not counted as an operand, leaving the aggregated value at index
    // 0.
    private static final SqlReturnTypeInference ARRAY_AGG_RETURN_TYPE =
        ReturnTypes.andThen(ReturnTypes::stripOrderBy, opBinding -> {
          final RelDataType elementType = opBinding.getOperandType(0);
          // Array and ANY elements are not wrapped in another array type; the result falls back to
          // nullable VARCHAR(2000). Example: aggregating an INTEGER ARRAY column yields
          // VARCHAR(2000), not a nested array.
          if(elementType.getSqlTypeName() == SqlTypeName.ARRAY || elementType.getSqlTypeName() == SqlTypeName.ANY)
            return opBinding.getTypeFactory().createTypeWithNullability(opBinding.getTypeFactory().createSqlType(SqlTypeName.VARCHAR, 2000), true);
          // Any other element type becomes an array of that type through TO_ARRAY; INTEGER
          // elements, for example, give INTEGER ARRAY.
          RelDataType arrayType = ReturnTypes.TO_ARRAY.inferReturnType(opBinding);
          // The array result is made nullable whatever the nullability of the element type.
          return opBinding.getTypeFactory().createTypeWithNullability(arrayType, true);
        });

    /** The {@code ARRAY_AGG} aggregate function. */
    public static final SqlAggFunction ARRAY_AGG =
        SqlBasicAggFunction
            .create("ARRAY_AGG", SqlKind.ARRAY_AGG,
                ARRAY_AGG_RETURN_TYPE, OperandTypes.ANY)
            .withFunctionType(SqlFunctionCategory.SYSTEM)
            .withSyntax(SqlSyntax.ORDERED_FUNCTION)
            .withAllowsNullTreatment(true);

    /** The {@code ARRAY_AGG} distinct aggregate function. */
    public static final SqlAggFunction ARRAY_AGG_DISTINCT =
        SqlBasicAggFunction
            .create("ARRAY_AGG_DISTINCT", SqlKind.ARRAY_AGG,
                ARRAY_AGG_RETURN_TYPE, OperandTypes.ANY)
            .withFunctionType(SqlFunctionCategory.SYSTEM)
            .withSyntax(SqlSyntax.ORDERED_FUNCTION)
            .withAllowsNullTreatment(true);

    /** The {@code VAR} aggregate function. */
    public static final SqlAggFunction VAR =
        new SqlAvgAggFunction("VAR", SqlKind.VAR_POP);

    /** The {@code VARIANCE_POP} aggregate function. */
    public static final SqlAggFunction VARIANCE_POP =
        new SqlAvgAggFunction("VARIANCE_POP", SqlKind.VAR_POP);

    /** The {@code VARIANCE_SAMP} aggregate function. */
    public static final SqlAggFunction VARIANCE_SAMP =
        new SqlAvgAggFunction("VARIANCE_SAMP", SqlKind.VAR_SAMP);

    /** The {@code MEAN} function (synonync for AVG). */
    public static final SqlAggFunction MEAN =
        new SqlAvgAggFunction("MEAN", SqlKind.AVG);

    /** The {@code REGR_AVGX} function. */
    public static final SqlAggFunction REGR_AVGX =
        new SqlAggFunction("REGR_AVGX", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.ARG0_NULLABLE, null, OperandTypes.NUMERIC_NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    /** The {@code REGR_AVGY} function. */
    public static final SqlAggFunction REGR_AVGY =
        new SqlAggFunction("REGR_AVGY", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.ARG0_NULLABLE, null, OperandTypes.NUMERIC_NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    /** The {@code REGR_COUNT} function. */
    public static final SqlAggFunction REGR_COUNT =
        new SqlAggFunction("REGR_COUNT", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.ARG0_NULLABLE, null, OperandTypes.NUMERIC_NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    /** The {@code REGR_INTERCEPT} function. */
    public static final SqlAggFunction REGR_INTERCEPT =
        new SqlAggFunction("REGR_INTERCEPT", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.ARG0_NULLABLE, null, OperandTypes.NUMERIC_NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    /** The {@code REGR_R2} function. */
    public static final SqlAggFunction REGR_R2 =
        new SqlAggFunction("REGR_R2", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.ARG0_NULLABLE, null, OperandTypes.NUMERIC_NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    /** The {@code REGR_SLOPE} function. */
    public static final SqlAggFunction REGR_SLOPE =
        new SqlAggFunction("REGR_SLOPE", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.ARG0_NULLABLE, null, OperandTypes.NUMERIC_NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    /** The {@code REGR_SXX} function. */
    public static final SqlAggFunction REGR_SXX =
        new SqlAggFunction("REGR_SXX", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.ARG0_NULLABLE, null, OperandTypes.NUMERIC_NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    /** The {@code REGR_SXY} function. */
    public static final SqlAggFunction REGR_SXY =
        new SqlAggFunction("REGR_SXY", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.ARG0_NULLABLE, null, OperandTypes.NUMERIC_NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    /** The {@code REGR_SYY} function. */
    public static final SqlAggFunction REGR_SYY =
        new SqlAggFunction("REGR_SYY", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.ARG0_NULLABLE, null, OperandTypes.NUMERIC_NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    /** The {@code KI_REPLICATE_GROUP_BY} function. */
    public static final SqlAggFunction KI_REPLICATE_GROUP_BY =
        new SqlAggFunction("KI_REPLICATE_GROUP_BY", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.INTEGER, null, OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.NILADIC), SqlFunctionCategory.SYSTEM, false, false, Optionality.FORBIDDEN) {
        };

    // Takes two numeric operands and returns DOUBLE with no nullability transform, so the result
    // is reported non-null even over nullable input.
    public static final SqlAggFunction APPROX_PERCENTILE =
        new SqlAggFunction("APPROX_PERCENTILE", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.DOUBLE, null, OperandTypes.NUMERIC_NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    // Single-operand counterpart with the same non-null DOUBLE result.
    public static final SqlAggFunction APPROX_MEDIAN =
        new SqlAggFunction("APPROX_MEDIAN", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.DOUBLE, null, OperandTypes.NUMERIC, SqlFunctionCategory.NUMERIC, false, false, Optionality.FORBIDDEN) {
        };

    // ARG1_NULLABLE gives the type of the second operand, made nullable when any operand is
    // nullable. Example: ARG_MIN(a, b) with b VARCHAR(20) and a nullable returns nullable
    // VARCHAR(20).
    public static final SqlAggFunction ARG_MIN =
        new SqlAggFunction("ARG_MIN", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.ARG1_NULLABLE, null,
            OperandTypes.family(SqlTypeFamily.ANY, SqlTypeFamily.ANY),
            SqlFunctionCategory.SYSTEM, false, false, Optionality.FORBIDDEN) {
        };

    // Typed the same way as ARG_MIN: two operands of any family, with the second operand's type as
    // the result.
    public static final SqlAggFunction ARG_MAX =
        new SqlAggFunction("ARG_MAX", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.ARG1_NULLABLE, null,
            OperandTypes.family(SqlTypeFamily.ANY, SqlTypeFamily.ANY),
            SqlFunctionCategory.SYSTEM, false, false, Optionality.FORBIDDEN) {
        };


    // FIRST and LAST follow the same typing as ARG_MIN and ARG_MAX, returning the second operand's
    // type, nullable when any operand is.
    public static final SqlAggFunction FIRST =
        new SqlAggFunction("FIRST", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.ARG1_NULLABLE, null,
            OperandTypes.family(SqlTypeFamily.ANY, SqlTypeFamily.ANY),
            SqlFunctionCategory.SYSTEM, false, false, Optionality.FORBIDDEN) {
        };


    public static final SqlAggFunction LAST =
        new SqlAggFunction("LAST", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.ARG1_NULLABLE, null,
            OperandTypes.family(SqlTypeFamily.ANY, SqlTypeFamily.ANY),
            SqlFunctionCategory.SYSTEM, false, false, Optionality.FORBIDDEN) {
        };

    /** The {@code STDEV} aggregate function. */
    public static final SqlAggFunction STDEV =
        new SqlAvgAggFunction("STDEV", SqlKind.STDDEV_POP);

    /** The {@code STDEV_POP} aggregate function. */
    public static final SqlAggFunction STDEV_POP =
        new SqlAvgAggFunction("STDEV_POP", SqlKind.STDDEV_POP);

    /** The {@code STDEV_SAMP} aggregate function. */
    public static final SqlAggFunction STDEV_SAMP =
        new SqlAvgAggFunction("STDEV_SAMP", SqlKind.STDDEV_SAMP);

    // This and the following spatial aggregates, up to ST_POLYGONIZE, take one operand of any type
    // and return that operand's type, nullable when it is. The two line-string aggregates are the
    // exception and return GEOMETRY_TYPE instead.
    public static final SqlAggFunction ST_EXTENT =
        new SqlAggFunction("ST_EXTENT", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.ARG0_NULLABLE, null, OperandTypes.ANY, SqlFunctionCategory.SYSTEM, false, false, Optionality.FORBIDDEN) {
        };

    public static final SqlAggFunction ST_AGGREGATE_COLLECT =
            new SqlAggFunction("ST_AGGREGATE_COLLECT", null, SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0_NULLABLE, null, OperandTypes.ANY, SqlFunctionCategory.SYSTEM, false, false, Optionality.FORBIDDEN) {
            };

    public static final SqlAggFunction ST_AGGREGATE_INTERSECTION =
        new SqlAggFunction("ST_AGGREGATE_INTERSECTION", null, SqlKind.OTHER_FUNCTION,
                ReturnTypes.ARG0_NULLABLE, null, OperandTypes.ANY, SqlFunctionCategory.SYSTEM, false, false, Optionality.FORBIDDEN) {
        };

    public static final SqlAggFunction ST_COLLECT_AGGREGATE =
        new SqlAggFunction("ST_COLLECT_AGGREGATE", null, SqlKind.OTHER_FUNCTION,
                ReturnTypes.ARG0_NULLABLE, null, OperandTypes.ANY, SqlFunctionCategory.SYSTEM, false, false, Optionality.FORBIDDEN) {
        };

    public static final SqlAggFunction ST_DISSOLVE =
        new SqlAggFunction("ST_DISSOLVE", null, SqlKind.OTHER_FUNCTION,
                ReturnTypes.ARG0_NULLABLE, null, OperandTypes.ANY, SqlFunctionCategory.SYSTEM, false, false, Optionality.FORBIDDEN) {
        };

    public static final SqlAggFunction ST_UNION_AGGREGATE =
            new SqlAggFunction("ST_UNION_AGGREGATE", null, SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0_NULLABLE, null, OperandTypes.ANY, SqlFunctionCategory.SYSTEM, false, false, Optionality.FORBIDDEN) {
            };

    public static final SqlAggFunction ST_DISSOLVEOVERLAPPING =
            new SqlAggFunction("ST_DISSOLVEOVERLAPPING", null, SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0_NULLABLE, null, OperandTypes.ANY, SqlFunctionCategory.SYSTEM, false, false, Optionality.FORBIDDEN) {
            };

    public static final SqlAggFunction ST_INTERSECTION_AGGREGATE =
            new SqlAggFunction("ST_INTERSECTION_AGGREGATE", null, SqlKind.OTHER_FUNCTION,
            ReturnTypes.ARG0_NULLABLE, null, OperandTypes.ANY, SqlFunctionCategory.SYSTEM, false, false, Optionality.FORBIDDEN) {
        };

    // Three operands of any family, with a fixed GEOMETRY result from GEOMETRY_TYPE rather than an
    // operand's type.
    public static final SqlAggFunction ST_LINESTRINGFROMORDEREDPOINTS =
            new SqlAggFunction("ST_LINESTRINGFROMORDEREDPOINTS", null, SqlKind.OTHER_FUNCTION,
            GEOMETRY_TYPE, null, OperandTypes.family(SqlTypeFamily.ANY, SqlTypeFamily.ANY, SqlTypeFamily.ANY),
            SqlFunctionCategory.SYSTEM, false, false, Optionality.FORBIDDEN) {
        };

    // Takes four operands and returns GEOMETRY, which is not nullable.
    public static final SqlAggFunction ST_LINESTRINGFROMORDEREDPOINTS3D =
            new SqlAggFunction("ST_LINESTRINGFROMORDEREDPOINTS3D", null, SqlKind.OTHER_FUNCTION,
                    GEOMETRY_TYPE, null, OperandTypes.family(SqlTypeFamily.ANY, SqlTypeFamily.ANY, SqlTypeFamily.ANY, SqlTypeFamily.ANY),
                    SqlFunctionCategory.SYSTEM, false, false, Optionality.FORBIDDEN) {
            };

    public static final SqlAggFunction ST_POLYGONIZE =
        new SqlAggFunction("ST_POLYGONIZE", null, SqlKind.OTHER_FUNCTION,
                ReturnTypes.ARG0_NULLABLE, null, OperandTypes.ANY, SqlFunctionCategory.SYSTEM, false, false, Optionality.FORBIDDEN) {
        };

    // At least one operand with no upper bound and no family check. The INTEGER result has no
    // nullability transform.
    public static final SqlAggFunction ST_TRACKDURATION =
        new SqlAggFunction("ST_TRACKDURATION", null, SqlKind.OTHER_FUNCTION,
                ReturnTypes.INTEGER, null, OperandTypes.variadic(SqlOperandCountRanges.from(1)), SqlFunctionCategory.SYSTEM, false, false, Optionality.FORBIDDEN) {
        };

    // Needs at least three operands; it returns a non-null DOUBLE.
    public static final SqlAggFunction ST_TRACKLENGTH =
        new SqlAggFunction("ST_TRACKLENGTH", null, SqlKind.OTHER_FUNCTION,
                ReturnTypes.DOUBLE, null, OperandTypes.variadic(SqlOperandCountRanges.from(3)), SqlFunctionCategory.SYSTEM, false, false, Optionality.FORBIDDEN) {
        };

    // SAME_SAME limits GREATEST to exactly two operands of the same family. The result is their
    // least restrictive type, so INTEGER and DECIMAL(10,2) give a DECIMAL type.
    public static final SqlFunction GREATEST =
        new SqlFunction("GREATEST", SqlKind.OTHER_FUNCTION, ReturnTypes.LEAST_RESTRICTIVE, null, OperandTypes.SAME_SAME, SqlFunctionCategory.SYSTEM);

    // The constructor flag is true only for the two WITH_ORDINALITY variants of the JSON array and
    // object unnest operators.
    public static final SqlUnnestJsonArrayOperator UNNEST_JSON_ARRAY = new SqlUnnestJsonArrayOperator(false);

    public static final SqlUnnestJsonArrayOperator UNNEST_JSON_ARRAY_WITH_ORDINALITY = new SqlUnnestJsonArrayOperator(true);

    public static final SqlUnnestJsonObjectOperator UNNEST_JSON_OBJECT = new SqlUnnestJsonObjectOperator(false);

    public static final SqlUnnestJsonObjectOperator UNNEST_JSON_OBJECT_WITH_ORDINALITY = new SqlUnnestJsonObjectOperator(true);

    /**
     * {@code NVL(value, value)} function.
     *
     * <p>Returns the first argument if it is not null,
     * otherwise returns the second argument.
     *
     * <p>Example: {@code NVL(DEPTNO, 0)}
     */
    public static final SqlFunction NVL =
            new SqlFunction("NVL", SqlKind.NVL,
                    ReturnTypes.cascade(ReturnTypes.LEAST_RESTRICTIVE, SqlTypeTransforms.TO_NULLABLE_ALL),
                    null,
                    OperandTypes.SAME_SAME,
                    SqlFunctionCategory.SYSTEM);

    /** {@code TRANSLATE(char_value, from_string, to_string)} function
     * (Oracle). */
    public static final SqlFunction TRANSLATE3 = new SqlTranslate3Function();

    /** The {@code DECODE} function (Oracle). */
    public static final SqlFunction DECODE = SqlLibraryOperators.DECODE;

    // The helpers from MIDADEX_CHUNK through KI_TOM all return INTEGER, made nullable when an
    // operand is nullable, and differ only in SQL name.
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

    // Reports itself as non-deterministic and dynamic, so its calls are not reduced to constants
    // and plans that contain it are not treated as reusable. It returns the exact type of its
    // single operand.
    public static final SqlFunction KI_GRAPH_CONST_OP =
          new SqlFunction("KI_GRAPH_CONST_OP", SqlKind.OTHER_FUNCTION, ReturnTypes.ARG0, null, OperandTypes.ANY, SqlFunctionCategory.SYSTEM) {
          @Override
          public boolean isDeterministic() { return false; }

          @Override
          public boolean isDynamicFunction() { return true; }
      };

    // Scalar VERSION with no operands and a VARCHAR(64) result. The VersionFunction table function
    // declared below uses the same SQL name.
    public static final SqlFunction VERSION =
          new SqlFunction("VERSION", SqlKind.OTHER_FUNCTION, ReturnTypes.explicit(SqlTypeName.VARCHAR, 64), null, OperandTypes.NILADIC, SqlFunctionCategory.SYSTEM);

    // Accepts any number of operands of any type. FORCE_NULLABLE makes the VARCHAR(64) result
    // nullable regardless of the operands.
    public static final SqlFunction EXCLUDE_LIST =
          new SqlFunction("EXCLUDE_LIST", SqlKind.OTHER_FUNCTION, ReturnTypes.cascade(ReturnTypes.explicit(SqlTypeName.VARCHAR, 64), SqlTypeTransforms.FORCE_NULLABLE), null, OperandTypes.VARIADIC, SqlFunctionCategory.SYSTEM);

    // One or more operands of any type. The BIGINT result has no nullability transform.
    public static final SqlFunction KI_RECORD_ID =
            new SqlFunction("KI_RECORD_ID", SqlKind.OTHER_FUNCTION, ReturnTypes.explicit(SqlTypeName.BIGINT), null, OperandTypes.ONE_OR_MORE, SqlFunctionCategory.SYSTEM);

    // The shard-key pair below shares its typing: one or more operands and a non-null INTEGER
    // result.
    public static final SqlFunction KI_SHARD_KEY =
            new SqlFunction("KI_SHARD_KEY", SqlKind.OTHER_FUNCTION, ReturnTypes.INTEGER, null, OperandTypes.ONE_OR_MORE, SqlFunctionCategory.NUMERIC);

    public static final SqlFunction KI_SHARD_KEY_REMOVE =
            new SqlFunction("KI_SHARD_KEY_REMOVE", SqlKind.OTHER_FUNCTION, ReturnTypes.INTEGER, null, OperandTypes.ONE_OR_MORE, SqlFunctionCategory.NUMERIC);

    // KI_CHUNK_MIN and KI_CHUNK_MAX take the first operand's type, nullable when any operand is
    // nullable.
    public static final SqlFunction KI_CHUNK_MIN =
            new SqlFunction("KI_CHUNK_MIN", SqlKind.OTHER_FUNCTION, ReturnTypes.ARG0_NULLABLE, null, OperandTypes.ONE_OR_MORE, SqlFunctionCategory.NUMERIC);

    public static final SqlFunction KI_CHUNK_MAX =
            new SqlFunction("KI_CHUNK_MAX", SqlKind.OTHER_FUNCTION, ReturnTypes.ARG0_NULLABLE, null, OperandTypes.ONE_OR_MORE, SqlFunctionCategory.NUMERIC);

    // Deterministic, so it may still be reduced, yet dynamic, so plans referencing it are not
    // cached. Its result is the second operand's type unchanged, including that operand's
    // nullability.
    public static final SqlFunction KI_SSQ_VAR =
            new SqlFunction("KI_SSQ_VAR", SqlKind.OTHER_FUNCTION, ReturnTypes.ARG1, null,
                    OperandTypes.family(SqlTypeFamily.ANY, SqlTypeFamily.ANY), SqlFunctionCategory.SYSTEM) {
                @Override
                public boolean isDeterministic() { return true; }

                @Override
                public boolean isDynamicFunction() { return true; }
            };

    // Always VARCHAR(32) whatever the operands, made nullable when any operand is nullable.
    public static final SqlFunction TO_CHAR =
            new SqlFunction("TO_CHAR", SqlKind.OTHER_FUNCTION, ReturnTypes.explicit(SqlTypeName.VARCHAR, 32).andThen(SqlTypeTransforms.TO_NULLABLE), null,
                    OperandTypes.ONE_OR_MORE, SqlFunctionCategory.SYSTEM);

    // The result copies the type of the third operand (index 2). Example: DATEADD(a, b, c) with c
    // TIMESTAMP gives TIMESTAMP, made nullable when any operand is nullable.
    public static final SqlFunction DATEADD =
            new SqlFunction("DATEADD", SqlKind.OTHER_FUNCTION, ReturnTypes.ARG2_NULLABLE, null,
                    OperandTypes.ONE_OR_MORE, SqlFunctionCategory.SYSTEM);

    // The result copies the type of the second operand (index 1), made nullable when any operand
    // is nullable.
    public static final SqlFunction DATE_TRUNC =
            new SqlFunction("DATE_TRUNC", SqlKind.OTHER_FUNCTION, ReturnTypes.ARG1_NULLABLE, null,
                    OperandTypes.ONE_OR_MORE, SqlFunctionCategory.SYSTEM);

    // Time unit name aliases, mapped to the canonical time unit name
    public static final Map<String, String> TIME_UNIT_ALIASES =
            ImmutableMap.<String, String>builder()
                    .put("MS", "MILLISECOND")
                    .put("MILLISECOND", "MILLISECOND")
                    .put("MILLISECONDS", "MILLISECOND")
                    .put("SQL_TSI_MILLISECOND", "MILLISECOND")
                    .put("S", "SECOND")
                    .put("SS", "SECOND")
                    .put("SECOND", "SECOND")
                    .put("SECONDS", "SECOND")
                    .put("SQL_TSI_SECOND", "SECOND")
                    .put("N", "MINUTE")
                    .put("MI", "MINUTE")
                    .put("MINUTE", "MINUTE")
                    .put("MINUTES", "MINUTE")
                    .put("SQL_TSI_MINUTE", "MINUTE")
                    .put("HH", "HOUR")
                    .put("HOUR", "HOUR")
                    .put("HOURS", "HOUR")
                    .put("SQL_TSI_HOUR", "HOUR")
                    .put("D", "DAY")
                    .put("DD", "DAY")
                    .put("DAY", "DAY")
                    .put("DAYS", "DAY")
                    .put("SQL_TSI_DAY", "DAY")
                    .put("WK", "WEEK")
                    .put("WW", "WEEK")
                    .put("WEEK", "WEEK")
                    .put("WEEKS", "WEEK")
                    .put("SQL_TSI_WEEK", "WEEK")
                    .put("M", "MONTH")
                    .put("MM", "MONTH")
                    .put("MONTH", "MONTH")
                    .put("MONTHS", "MONTH")
                    .put("SQL_TSI_MONTH", "MONTH")
                    .put("Q", "QUARTER")
                    .put("QQ", "QUARTER")
                    .put("QUARTER", "QUARTER")
                    .put("QUARTERS", "QUARTER")
                    .put("SQL_TSI_QUARTER", "QUARTER")
                    .put("YY", "YEAR")
                    .put("YYYY", "YEAR")
                    .put("YEAR", "YEAR")
                    .put("YEARS", "YEAR")
                    .put("SQL_TSI_YEAR", "YEAR")
                    .build();

    // Returns a new frame set holding everything in base plus each alias from TIME_UNIT_ALIASES
    // that base does not already resolve; base itself is left unchanged. A name base already knows
    // keeps base's meaning. Example: if base has no frame named SS, SS is added as an alias of
    // SECOND; if base already resolves DAY, that entry is skipped.
    public static TimeFrameSet addTimeUnitAliases(TimeFrameSet base) {
        final TimeFrameSet.Builder builder = TimeFrameSet.builder().addAll(base);
        // getOpt returns null only for a name base cannot resolve, and that is the only case in
        // which an alias is added.
        for (Map.Entry<String, String> e : TIME_UNIT_ALIASES.entrySet())
            if (base.getOpt(e.getKey()) == null)
                builder.addAlias(e.getKey(), e.getValue());
        return builder.build();
    }

    // INTEGER result, nullable when any operand is nullable. Beyond requiring at least one
    // operand, neither operand order nor operand types are checked.
    public static final SqlFunction DATEDIFF =
            new SqlFunction("DATEDIFF", SqlKind.OTHER_FUNCTION,
                    ReturnTypes.INTEGER_NULLABLE, null,
                    OperandTypes.ONE_OR_MORE, SqlFunctionCategory.SYSTEM);

    // REGEXP_LIKE and REGEXP_MATCH share their typing: at least one operand of any type and a
    // BOOLEAN that is nullable when any operand is.
    public static final SqlFunction REGEXP_LIKE =
            new SqlFunction("REGEXP_LIKE", SqlKind.OTHER_FUNCTION, ReturnTypes.BOOLEAN_NULLABLE, null,
                    OperandTypes.ONE_OR_MORE, SqlFunctionCategory.SYSTEM);

    public static final SqlFunction REGEXP_MATCH =
            new SqlFunction("REGEXP_MATCH", SqlKind.OTHER_FUNCTION, ReturnTypes.BOOLEAN_NULLABLE, null,
                    OperandTypes.ONE_OR_MORE, SqlFunctionCategory.SYSTEM);

    // One operand of any type, returning VARBINARY with no width, made nullable when the operand
    // is.
    public static final SqlFunction BYTES =
        new SqlFunction("BYTES", SqlKind.OTHER_FUNCTION,
            ReturnTypes.explicit(SqlTypeName.VARBINARY).andThen(SqlTypeTransforms.TO_NULLABLE), null,
            OperandTypes.ANY, SqlFunctionCategory.STRING);

    // Operands must be string, string and integer in that order. The result is the first operand's
    // type as a varying string, nullable when any operand is; CHAR(10) input, for example, gives
    // VARCHAR(10).
    public static final SqlFunction SPLIT =
        new SqlFunction("SPLIT", SqlKind.OTHER_FUNCTION,
                ReturnTypes.ARG0_NULLABLE_VARYING, null, OperandTypes.STRING_STRING_INTEGER, SqlFunctionCategory.STRING);

    // Takes a numeric or character operand. The result width is VARCHAR_MAX_MIDADEX_CHARS, made
    // nullable.
    public static final SqlFunction CHAR256 =
        new SqlFunction("CHAR256", SqlKind.OTHER_FUNCTION,
            VARCHAR_MAX_MIDADEX_CHARS.andThen(SqlTypeTransforms.TO_NULLABLE), null, OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.CHARACTER), SqlFunctionCategory.STRING);

    // CHAR128 down to CHAR1 follow the pattern of CHAR256 with widths 128, 64, 32, 16, 8, 4, 2 and
    // 1, each accepting a numeric or character operand.
    public static final SqlFunction CHAR128 =
        new SqlFunction("CHAR128", SqlKind.OTHER_FUNCTION,
            ReturnTypes.explicit(SqlTypeName.VARCHAR, 128).andThen(SqlTypeTransforms.TO_NULLABLE), null, OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.CHARACTER), SqlFunctionCategory.STRING);

    public static final SqlFunction CHAR64 =
        new SqlFunction("CHAR64", SqlKind.OTHER_FUNCTION,
            ReturnTypes.explicit(SqlTypeName.VARCHAR, 64).andThen(SqlTypeTransforms.TO_NULLABLE), null, OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.CHARACTER), SqlFunctionCategory.STRING);

    public static final SqlFunction CHAR32 =
        new SqlFunction("CHAR32", SqlKind.OTHER_FUNCTION,
            ReturnTypes.explicit(SqlTypeName.VARCHAR, 32).andThen(SqlTypeTransforms.TO_NULLABLE), null, OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.CHARACTER), SqlFunctionCategory.STRING);

    public static final SqlFunction CHAR16 =
        new SqlFunction("CHAR16", SqlKind.OTHER_FUNCTION,
            ReturnTypes.explicit(SqlTypeName.VARCHAR, 16).andThen(SqlTypeTransforms.TO_NULLABLE), null, OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.CHARACTER), SqlFunctionCategory.STRING);

    public static final SqlFunction CHAR8 =
        new SqlFunction("CHAR8", SqlKind.OTHER_FUNCTION,
            ReturnTypes.explicit(SqlTypeName.VARCHAR, 8).andThen(SqlTypeTransforms.TO_NULLABLE), null, OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.CHARACTER), SqlFunctionCategory.STRING);

    public static final SqlFunction CHAR4 =
        new SqlFunction("CHAR4", SqlKind.OTHER_FUNCTION,
            ReturnTypes.explicit(SqlTypeName.VARCHAR, 4).andThen(SqlTypeTransforms.TO_NULLABLE), null, OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.CHARACTER), SqlFunctionCategory.STRING);

    public static final SqlFunction CHAR2 =
        new SqlFunction("CHAR2", SqlKind.OTHER_FUNCTION,
            ReturnTypes.explicit(SqlTypeName.VARCHAR, 2).andThen(SqlTypeTransforms.TO_NULLABLE), null, OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.CHARACTER), SqlFunctionCategory.STRING);

    public static final SqlFunction CHAR1 =
        new SqlFunction("CHAR1", SqlKind.OTHER_FUNCTION,
            ReturnTypes.explicit(SqlTypeName.VARCHAR, 1).andThen(SqlTypeTransforms.TO_NULLABLE), null, OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.CHARACTER), SqlFunctionCategory.STRING);

    // CHAR is typed exactly like CHAR1: VARCHAR(1), nullable when the operand is.
    public static final SqlFunction CHAR =
        new SqlFunction("CHAR", SqlKind.OTHER_FUNCTION,
            ReturnTypes.explicit(SqlTypeName.VARCHAR, 1).andThen(SqlTypeTransforms.TO_NULLABLE), null, OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.CHARACTER), SqlFunctionCategory.STRING);

    // Width 257, one more than VARCHAR_MAX_MIDADEX_CHARS, and unlike the CHAR functions it accepts
    // an operand of any type.
    public static final SqlFunction STRING =
        new SqlFunction("STRING", SqlKind.OTHER_FUNCTION,
            ReturnTypes.explicit(SqlTypeName.VARCHAR, 257).andThen(SqlTypeTransforms.TO_NULLABLE), null, OperandTypes.ANY, SqlFunctionCategory.STRING);

    // Takes a datetime or character operand and returns TIME at default precision, nullable when
    // the operand is.
    public static final SqlFunction TIME =
        new SqlFunction("TIME", SqlKind.OTHER_FUNCTION,
            ReturnTypes.cascade(ReturnTypes.TIME, SqlTypeTransforms.TO_NULLABLE), null, OperandTypes.or(OperandTypes.DATETIME, OperandTypes.CHARACTER), SqlFunctionCategory.TIMEDATE);

    // The outer OperandTypes.or wraps a single checker and adds no case, so DATE accepts exactly
    // one datetime or character operand.
    public static final SqlFunction DATE =
        new SqlFunction("DATE", SqlKind.OTHER_FUNCTION,
            ReturnTypes.explicit(SqlTypeName.DATE).andThen(SqlTypeTransforms.TO_NULLABLE), null, OperandTypes.or(OperandTypes.or(OperandTypes.DATETIME, OperandTypes.CHARACTER)), SqlFunctionCategory.TIMEDATE);

    // One operand of any type, returning GEOMETRY made nullable when the operand is. Its category
    // is STRING.
    public static final SqlFunction GEOMETRY =
        new SqlFunction("GEOMETRY", SqlKind.OTHER_FUNCTION,
            ReturnTypes.explicit(SqlTypeName.GEOMETRY).andThen(SqlTypeTransforms.TO_NULLABLE), null, OperandTypes.ANY, SqlFunctionCategory.STRING);

    // Despite the name, the result type is BIGINT, nullable when the operand is. It takes one
    // datetime, numeric or character operand.
    public static final SqlFunction TIMESTAMP =
        new SqlFunction("TIMESTAMP", SqlKind.OTHER_FUNCTION,
            ReturnTypes.explicit(SqlTypeName.BIGINT).andThen(SqlTypeTransforms.TO_NULLABLE), null, OperandTypes.or(OperandTypes.or(OperandTypes.DATETIME, OperandTypes.NUMERIC, OperandTypes.CHARACTER)), SqlFunctionCategory.TIMEDATE);

    // Builds TIMESTAMP with precision 3 (millisecond fractions) from the binding's own type
    // factory on every call. The result carries no nullability, so callers add a transform.
    protected static final SqlReturnTypeInference TIMESTAMP_RETURN_TYPE = new SqlReturnTypeInference() {
        @Override
        public RelDataType inferReturnType(SqlOperatorBinding opBinding) {
            final RelDataTypeFactory typeFactory = opBinding.getTypeFactory();
            RelDataType type = typeFactory.createSqlType(SqlTypeName.TIMESTAMP, 3);
            return type;
        }
    };

    // Same operands as TIMESTAMP, but its result is TIMESTAMP(3) from TIMESTAMP_RETURN_TYPE,
    // nullable when the operand is.
    public static final SqlFunction DATETIME =
        new SqlFunction("DATETIME", SqlKind.OTHER_FUNCTION,
                TIMESTAMP_RETURN_TYPE.andThen(SqlTypeTransforms.TO_NULLABLE), null, OperandTypes.or(OperandTypes.or(OperandTypes.DATETIME, OperandTypes.NUMERIC, OperandTypes.CHARACTER)), SqlFunctionCategory.TIMEDATE);

    // Built on Calcite's SqlDatePartFunction with TimeUnit.DAY, the same class used for the
    // standard date-part functions.
    public static final SqlFunction DAY = new SqlDatePartFunction("DAY", TimeUnit.DAY);

    // Accepts one numeric, character, boolean or datetime operand and returns BIGINT, nullable
    // when the operand is.
    public static final SqlFunction LONG =
        new SqlFunction("LONG", SqlKind.OTHER_FUNCTION,
            ReturnTypes.BIGINT.andThen(SqlTypeTransforms.TO_NULLABLE), null,
            OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.CHARACTER, OperandTypes.BOOLEAN, OperandTypes.DATETIME),
                SqlFunctionCategory.NUMERIC);

    // Same operands as LONG; the result is the unsigned UBIGINT type, nullable when the operand
    // is.
    public static final SqlFunction ULONG =
        new SqlFunction("ULONG", SqlKind.OTHER_FUNCTION,
            ReturnTypes.explicit(SqlTypeName.UBIGINT).andThen(SqlTypeTransforms.TO_NULLABLE), null,
            OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.CHARACTER, OperandTypes.BOOLEAN, OperandTypes.DATETIME),
            SqlFunctionCategory.NUMERIC);

    // One numeric, character or boolean operand, returning DOUBLE nullable when the operand is.
    // The outer or wraps a single checker.
    public static final SqlFunction DOUBLE =
        new SqlFunction("DOUBLE", SqlKind.OTHER_FUNCTION,
            ReturnTypes.DOUBLE.andThen(SqlTypeTransforms.TO_NULLABLE), null,
            OperandTypes.or(OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.CHARACTER, OperandTypes.BOOLEAN)),
            SqlFunctionCategory.NUMERIC);

    // One numeric, string or boolean operand, accepted through nested or checkers. The BOOLEAN
    // result is nullable when the operand is.
    public static final SqlFunction BOOL =
        new SqlFunction("BOOL", SqlKind.OTHER_FUNCTION,
            ReturnTypes.BOOLEAN_NULLABLE, null,
            OperandTypes.or(OperandTypes.or(OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.STRING), OperandTypes.BOOLEAN)),
            SqlFunctionCategory.NUMERIC);

    // One operand of any type, returning VARBINARY made nullable when the operand is.
    public static final SqlFunction ST_WKTTOWKB =
        new SqlFunction("ST_WKTTOWKB", SqlKind.OTHER_FUNCTION,
            ReturnTypes.explicit(SqlTypeName.VARBINARY).andThen(SqlTypeTransforms.TO_NULLABLE), null, OperandTypes.ANY, SqlFunctionCategory.SYSTEM);

    // ST_SIMPLIFY is listed in allow_override in addMidaDexFunctions. However, init registers this
    // field before that method runs, so the name is already among this table's operators and the
    // database's version of it is skipped.
    public static final SqlFunction ST_SIMPLIFY =
            new SqlFunction("ST_SIMPLIFY", SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0_NULLABLE, null, OperandTypes.ONE_OR_MORE, SqlFunctionCategory.SYSTEM);

    // Operand checking is delegated entirely to AsofOperandTypeChecker, and the result is a
    // non-nullable BOOLEAN.
    public static final SqlFunction ASOF =
            new SqlFunction("ASOF", SqlKind.OTHER_FUNCTION,
                    ReturnTypes.BOOLEAN, null, new AsofOperandTypeChecker(), SqlFunctionCategory.SYSTEM);

    // Same BOOLEAN result as ASOF, but it accepts one or more operands of any type with no further
    // checks.
    public static final SqlFunction ASOF_INTERNAL =
            new SqlFunction("ASOF_INTERNAL", SqlKind.OTHER_FUNCTION,
                    ReturnTypes.BOOLEAN,
                    null, OperandTypes.ONE_OR_MORE, SqlFunctionCategory.SYSTEM);

    // A function named BETWEEN with one or more operands and a non-nullable BOOLEAN result. It is
    // held in a field distinct from the standard BETWEEN operator.
    public static final SqlFunction BETWEEN =
            new SqlFunction("BETWEEN", SqlKind.OTHER_FUNCTION,
                    ReturnTypes.BOOLEAN, null, OperandTypes.ONE_OR_MORE, SqlFunctionCategory.SYSTEM);

    // MINIMIZE and MAXIMIZE share their typing: one or more operands and a non-nullable BOOLEAN
    // result.
    public static final SqlFunction MINIMIZE =
            new SqlFunction("MINIMIZE", SqlKind.OTHER_FUNCTION,
            ReturnTypes.BOOLEAN, null, OperandTypes.ONE_OR_MORE, SqlFunctionCategory.SYSTEM);

    public static final SqlFunction MAXIMIZE =
            new SqlFunction("MAXIMIZE", SqlKind.OTHER_FUNCTION,
            ReturnTypes.BOOLEAN, null, OperandTypes.ONE_OR_MORE, SqlFunctionCategory.SYSTEM);

    // The result copies the first operand's type, nullable when any operand is nullable.
    public static final SqlFunction MASK =
            new SqlFunction("MASK", SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0_NULLABLE, null, OperandTypes.ONE_OR_MORE, SqlFunctionCategory.SYSTEM);

    public static final SqlFunction OBFUSCATE =
          new SqlFunction("OBFUSCATE", SqlKind.OTHER_FUNCTION, ReturnTypes.ARG0_NULLABLE, null, OperandTypes.ONE_OR_MORE, SqlFunctionCategory.SYSTEM);

    // Takes one numeric operand or none at all, and returns VARCHAR(256) with no nullability
    // transform.
    public static final SqlFunction USER_NAME = new SqlFunction("USER_NAME", SqlKind.OTHER_FUNCTION,
                        TalrotixSqlOperatorTable.VARCHAR_MAX_MIDADEX_CHARS, null,
                        OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.NILADIC), SqlFunctionCategory.SYSTEM);

    // Takes one string operand or none at all, and returns INTEGER, nullable when the operand is.
    public static final SqlFunction USER_ID = new SqlFunction("USER_ID", SqlKind.OTHER_FUNCTION,
            ReturnTypes.INTEGER_NULLABLE, null, OperandTypes.or(OperandTypes.STRING, OperandTypes.NILADIC), SqlFunctionCategory.SYSTEM);

    // IS_MEMBER and IS_ROLEMEMBER share their typing: one or more operands and an INTEGER nullable
    // when any operand is.
    public static final SqlFunction IS_MEMBER = new SqlFunction("IS_MEMBER", SqlKind.OTHER_FUNCTION,
            ReturnTypes.INTEGER_NULLABLE, null, OperandTypes.ONE_OR_MORE, SqlFunctionCategory.SYSTEM);

    public static final SqlFunction IS_ROLEMEMBER = new SqlFunction("IS_ROLEMEMBER", SqlKind.OTHER_FUNCTION,
            ReturnTypes.INTEGER_NULLABLE, null, OperandTypes.ONE_OR_MORE, SqlFunctionCategory.SYSTEM);

    // Takes a string and then an integer. The result copies the integer operand's type, nullable
    // when either operand is.
    public static final SqlFunction IPV4_PART =
            new SqlFunction("IPV4_PART", SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG1_NULLABLE, null, OperandTypes.STRING_INTEGER, SqlFunctionCategory.SYSTEM);

    // First operand's type, always made nullable whatever the operand's own nullability.
    public static final SqlFunction NULL_IF_ERROR = new SqlFunction("NULL_IF_ERROR", SqlKind.OTHER_FUNCTION,
            ReturnTypes.ARG0_FORCE_NULLABLE, null, OperandTypes.ANY, SqlFunctionCategory.SYSTEM);

    // One integer operand, returning VARCHAR with no width and no nullability transform.
    public static final SqlFunction SPACE = new SqlFunction("SPACE", SqlKind.OTHER_FUNCTION,
            ReturnTypes.VARCHAR, null, OperandTypes.INTEGER, SqlFunctionCategory.SYSTEM);

    // Registered under the SQL name RAND, not KI_RAND. The FLOAT result has no nullability
    // transform.
    public static final SqlKIFunction KI_RAND = new SqlKIFunction("RAND", ReturnTypes.explicit(SqlTypeName.FLOAT));

    // Exactly one string operand, returning the UUID type made nullable when the operand is.
    public static final SqlFunction UUID = new SqlFunction("UUID", SqlKind.OTHER_FUNCTION,
            ReturnTypes.explicit(SqlTypeName.UUID).andThen(SqlTypeTransforms.TO_NULLABLE), null,
            OperandTypes.STRING, SqlFunctionCategory.SYSTEM);

    // One operand or two of any type, returning ANY nullable when an operand is. KI_SNHASH below
    // accepts the same operands but applies no nullability transform.
    public static final SqlFunction KI_SHASH =
            new SqlFunction("KI_SHASH", SqlKind.OTHER_FUNCTION,
                    ReturnTypes.explicit(SqlTypeName.ANY).andThen(SqlTypeTransforms.TO_NULLABLE), null,
                    OperandTypes.or(OperandTypes.ANY, OperandTypes.ANY_ANY), SqlFunctionCategory.SYSTEM);

    public static final SqlFunction KI_SNHASH =
            new SqlFunction("KI_SNHASH", SqlKind.OTHER_FUNCTION,
                    ReturnTypes.explicit(SqlTypeName.ANY), null,
                    OperandTypes.or(OperandTypes.ANY, OperandTypes.ANY_ANY), SqlFunctionCategory.SYSTEM);

    // One or more operands of any type, returning ANY.
    public static final SqlFunction KI_HASH =
            new SqlFunction("KI_HASH", SqlKind.OTHER_FUNCTION,
                    ReturnTypes.explicit(SqlTypeName.ANY), null,
                    OperandTypes.ONE_OR_MORE, SqlFunctionCategory.SYSTEM);

    // OPTIONS and PARAMS return the first operand's type, nullable when any operand is nullable.
    public static final SqlFunction OPTIONS =
            new SqlFunction("OPTIONS", SqlKind.OTHER_FUNCTION,
                      ReturnTypes.ARG0_NULLABLE, null, OperandTypes.ONE_OR_MORE, SqlFunctionCategory.SYSTEM);

    public static final SqlFunction PARAMS =
            new SqlFunction("PARAMS", SqlKind.OTHER_FUNCTION,
                    ReturnTypes.ARG0_NULLABLE, null, OperandTypes.ONE_OR_MORE, SqlFunctionCategory.SYSTEM);

    /** <code>&lt;&lt;</code> (bitwise left shift) operator on numeric or string operands. */
    public static final SqlBinaryOperator BITWISE_LEFT_SHIFT =
          new SqlMonotonicBinaryOperator(
              "<<",
              SqlKind.OTHER,
              40,
              true,
              ReturnTypes.ARG0,
              InferTypes.FIRST_KNOWN,
              OperandTypes.or(OperandTypes.NUMERIC_NUMERIC, OperandTypes.STRING_STRING));

    /** <code>&gt;&gt;</code> (bitwise right shift) operator on numeric or string operands. */
    public static final SqlBinaryOperator BITWISE_RIGHT_SHIFT =
          new SqlMonotonicBinaryOperator(
              ">>",
              SqlKind.OTHER,
              40,
              true,
              ReturnTypes.ARG0,
              InferTypes.FIRST_KNOWN,
              OperandTypes.or(OperandTypes.NUMERIC_NUMERIC, OperandTypes.STRING_STRING));

    /** <code>&amp;</code> (bitwise AND) operator on numeric or string operands. */
    public static final SqlBinaryOperator BITWISE_AND =
          new SqlMonotonicBinaryOperator(
              "&",
              SqlKind.OTHER,
              40,
              true,
              ReturnTypes.ARG0,
              InferTypes.FIRST_KNOWN,
              OperandTypes.or(OperandTypes.NUMERIC_NUMERIC, OperandTypes.STRING_STRING));

    /** <code>BITWISE_OR</code> (bitwise OR) operator on numeric or string operands. */
    public static final SqlBinaryOperator BITWISE_OR =
          new SqlMonotonicBinaryOperator(
              "BITWISE_OR",
              SqlKind.OTHER,
              40,
              true,
              ReturnTypes.ARG0,
              InferTypes.FIRST_KNOWN,
              OperandTypes.or(OperandTypes.NUMERIC_NUMERIC, OperandTypes.STRING_STRING));

    /** <code>^</code> (bitwise XOR) operator on numeric or string operands. */
    public static final SqlBinaryOperator BITWISE_XOR =
          new SqlMonotonicBinaryOperator(
              "^",
              SqlKind.OTHER,
              40,
              true,
              ReturnTypes.ARG0,
              InferTypes.FIRST_KNOWN,
              OperandTypes.or(OperandTypes.NUMERIC_NUMERIC, OperandTypes.STRING_STRING));

    /** <code>~</code> (bitwise NOT) prefix operator on a numeric or string operand. */
    public static final SqlPrefixOperator BITWISE_NOT =
          new SqlPrefixOperator(
              "~",
              SqlKind.OTHER,
              40,
              ReturnTypes.ARG0,
              InferTypes.RETURN_TYPE,
              OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.STRING));

    // The && operator for two GEO-family operands, returning a non-null BOOLEAN. Like the other
    // custom binary operators here it has precedence 40 and is left-associative.
    // InferTypes.BOOLEAN gives an untyped operand the BOOLEAN type.
    public static final SqlBinaryOperator GEOM_OVERLAPS = new SqlBinaryOperator(
            "&&",
            SqlKind.OTHER,
            40,
            true,
            ReturnTypes.BOOLEAN,
            InferTypes.BOOLEAN,
            OperandTypes.family(SqlTypeFamily.GEO, SqlTypeFamily.GEO));

    // <-> accepts either two GEO operands or two binary operands and returns non-null DOUBLE.
    // InferTypes.RETURN_TYPE gives an untyped operand the result type, DOUBLE.
    public static final SqlBinaryOperator DISTANCE_OP = new SqlBinaryOperator(
            "<->",
            SqlKind.OTHER,
            40,
            true,
            ReturnTypes.DOUBLE,
            InferTypes.RETURN_TYPE,
            OperandTypes.or(OperandTypes.family(SqlTypeFamily.GEO, SqlTypeFamily.GEO), OperandTypes.BINARY_BINARY));

    // <=> and the <#> operator below accept only two binary operands and return non-null DOUBLE.
    public static final SqlBinaryOperator COSINE_DISTANCE_OP = new SqlBinaryOperator(
            "<=>",
            SqlKind.OTHER,
            40,
            true,
            ReturnTypes.DOUBLE,
            InferTypes.RETURN_TYPE,
            OperandTypes.BINARY_BINARY);

    public static final SqlBinaryOperator DOT_PROD_OP = new SqlBinaryOperator(
            "<#>",
            SqlKind.OTHER,
            40,
            true,
            ReturnTypes.DOUBLE,
            InferTypes.RETURN_TYPE,
            OperandTypes.BINARY_BINARY);

    // Accepts a binary operand and a numeric operand in either order, returning DOUBLE nullable
    // when an operand is.
    public static final SqlBinaryOperator VECTOR_MULT_OP = new SqlBinaryOperator(
            "VECTOR_MULT",
            SqlKind.OTHER,
            40,
            true,
            ReturnTypes.DOUBLE_NULLABLE,
            InferTypes.RETURN_TYPE,
            OperandTypes.family(SqlTypeFamily.BINARY, SqlTypeFamily.NUMERIC)
                    .or(OperandTypes.family(SqlTypeFamily.NUMERIC, SqlTypeFamily.BINARY)));

    // Unlike VECTOR_MULT, only binary followed by numeric is accepted, not the reverse order.
    public static final SqlBinaryOperator VECTOR_DIV_OP = new SqlBinaryOperator(
        "VECTOR_DIV",
        SqlKind.OTHER,
        40,
        true,
        ReturnTypes.DOUBLE_NULLABLE,
        InferTypes.RETURN_TYPE,
        OperandTypes.family(SqlTypeFamily.BINARY, SqlTypeFamily.NUMERIC));

    // Precedence 32 is lower than the 40 of the other binary operators here, so those bind tighter
    // inside an AT TIME ZONE expression. The first operand's type is kept, nullable when either
    // operand is, and the second operand must be character.
    public static final SqlBinaryOperator AT_TIME_ZONE = new SqlBinaryOperator(
        "AT TIME ZONE",
        SqlKind.OTHER,
        32,
        true,
        ReturnTypes.ARG0_NULLABLE,
        InferTypes.FIRST_KNOWN,
        OperandTypes.family(SqlTypeFamily.ANY, SqlTypeFamily.CHARACTER));

    // DEDUP as a table function: it accepts any operands and yields a cursor. Its row type is
    // fixed and does not depend on the operands.
    public static class DedupFunction extends SqlFunction implements SqlTableFunction {

        public DedupFunction() {
            super("DEDUP", SqlKind.OTHER_FUNCTION, ReturnTypes.CURSOR, null, OperandTypes.VARIADIC, SqlFunctionCategory.USER_DEFINED_TABLE_FUNCTION);
        }

        @Override
        public SqlReturnTypeInference getRowTypeInference() {
            // Every call produces rows with a single NAME VARCHAR(1024) column, whatever operands
            // were passed.
            return opBinding ->
                    opBinding.getTypeFactory().builder().add("NAME", SqlTypeName.VARCHAR, 1024).build();
        }
    }

    // RAMP takes one numeric operand and yields rows of a single INTEGER column named I.
    public static class RampFunction extends SqlFunction implements SqlTableFunction {
        public RampFunction() {
            super("RAMP", SqlKind.OTHER_FUNCTION, ReturnTypes.CURSOR, null, OperandTypes.NUMERIC, SqlFunctionCategory.USER_DEFINED_TABLE_FUNCTION);
        }

        @Override
        public SqlReturnTypeInference getRowTypeInference() {
            return opBinding -> opBinding.getTypeFactory().builder().add("I", SqlTypeName.INTEGER).build();
        }
    }
    // Table-function form of VERSION. Its rows hold one VARCHAR column whose name, version, is
    // lower case.
    public static class VersionFunction extends SqlFunction implements SqlTableFunction {
        public VersionFunction() {
            super("VERSION", SqlKind.OTHER_FUNCTION, ReturnTypes.CURSOR, null, OperandTypes.NILADIC, SqlFunctionCategory.USER_DEFINED_TABLE_FUNCTION);
        }
        @Override public SqlReturnTypeInference getRowTypeInference() {
            return opBinding -> opBinding.getTypeFactory().builder().add("version", SqlTypeName.VARCHAR).build();
        }
    }

    // init picks up public operator fields such as these through reflection, which is how every
    // operator declared in this class enters the table. A new operator therefore needs only a new
    // public static field.
    public static final SqlFunction RAMP_FUNC = new RampFunction();
    public static final SqlFunction DEDUP_FUNC = new DedupFunction();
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
     * Builds an operator table from the functions declared in the given class.
     */
    public static SqlOperatorTable operatorTable(String className) {
        // The root schema is built without the metadata schema and without caching, and serves
        // only as a holder for the functions loaded on the next line.
        final CalciteSchema schema = CalciteSchema.createRootSchema(false, false);
        // Adds every public method of className as a function (method name "*"), with the upCase
        // flag set so names are upper-cased.
        ModelHandler.addFunctions(schema.plus(), null, ImmutableList.of(), className, "*", true);
        // Default type system, used to build parameter types and passed to user-defined
        // aggregates.
        final SqlTypeFactoryImpl typeFactory = new SqlTypeFactoryImpl(RelDataTypeSystem.DEFAULT);
        final ListSqlOperatorTable table = new ListSqlOperatorTable();
        // Each overload under a name becomes its own operator, so one name can produce several
        // entries in the list table.
        for (String name : schema.getFunctionNames()) {
            for (Function function : schema.getFunctions(name, true)) {
                final SqlIdentifier id = new SqlIdentifier(name, SqlParserPos.ZERO);
                table.add(toOp(typeFactory, id, function));
            }
        }
        return table;
    }

    // Converts one schema function into the user-defined operator of the matching kind. Every
    // parameter is typed as nullable ANY and checked only for count, and a parameter's optional
    // flag lets it be omitted. The return type is still inferred from the function itself.
    private static SqlOperator toOp(RelDataTypeFactory typeFactory, SqlIdentifier name, final Function function) {
        List<RelDataType> argTypes = new ArrayList<>();
        List<SqlTypeFamily> typeFamilies = new ArrayList<>();
        for (FunctionParameter o : function.getParameters()) {
            RelDataType type = o.getType(typeFactory);
            // Every parameter is accepted as nullable ANY, whatever its declared type
            type = typeFactory.createTypeWithNullability(typeFactory.createSqlType(SqlTypeName.ANY), true);
            argTypes.add(type);
            typeFamilies.add(SqlTypeFamily.ANY);
        }
        // Optionality is read by index from the function's parameter list, so operand i may be
        // omitted exactly when parameter i is optional. Example: f(a, b) with b optional accepts
        // one or two operands.
        final FamilyOperandTypeChecker typeChecker =
                OperandTypes.family(typeFamilies, i -> function.getParameters().get(i).isOptional());
        // Converts the parameter types to SQL form for the operator signature. Lists.transform
        // returns a lazy view, so the conversion reruns on every element access.
        final List<RelDataType> paramTypes = toSql(typeFactory, argTypes);
        // The checks run scalar, then aggregate, then table macro, then table function. A function
        // implementing more than one of these interfaces takes the first kind that matches.
        if (function instanceof ScalarFunction) {
            return new SqlUserDefinedFunction(name, infer((ScalarFunction) function),
                    InferTypes.explicit(argTypes), typeChecker, paramTypes, function);
        } else if (function instanceof AggregateFunction) {
            return new SqlUserDefinedAggFunction(name, infer((AggregateFunction) function),
                    InferTypes.explicit(argTypes), typeChecker, (AggregateFunction) function, false, false,
                    Optionality.FORBIDDEN, typeFactory);
        } else if (function instanceof TableMacro) {
            return new SqlUserDefinedTableMacro(name, ReturnTypes.CURSOR, InferTypes.explicit(argTypes), typeChecker,
                    paramTypes, (TableMacro) function);
        } else if (function instanceof TableFunction) {
            return new SqlUserDefinedTableFunction(name, ReturnTypes.CURSOR, InferTypes.explicit(argTypes), typeChecker,
                    paramTypes, (TableFunction) function);
        } else {
            // Any other Function implementation aborts the whole operatorTable call with an
            // AssertionError.
            throw new AssertionError("unknown function type " + function);
        }
    }

    // The returned inference looks up the type at validation time. A ScalarFunctionImpl may
    // compute its return type from the call's operands through the binding, while other scalar
    // functions give a fixed type. Either way the result passes through toSql, so a plain Java
    // Object becomes nullable ANY.
    private static SqlReturnTypeInference infer(final ScalarFunction function) {
        return opBinding -> {
            final RelDataTypeFactory typeFactory = opBinding.getTypeFactory();
            final RelDataType type;
            if (function instanceof ScalarFunctionImpl) {
                type = ((ScalarFunctionImpl) function).getReturnType(typeFactory, opBinding);
            } else {
                type = function.getReturnType(typeFactory);
            }
            return toSql(typeFactory, type);
        };
    }

    // Aggregates have no binding-aware path: the return type depends only on the factory before it
    // passes through toSql.
    private static SqlReturnTypeInference infer(final AggregateFunction function) {
        return opBinding -> {
            final RelDataTypeFactory typeFactory = opBinding.getTypeFactory();
            final RelDataType type = function.getReturnType(typeFactory);
            return toSql(typeFactory, type);
        };
    }

    // Lazy per-element view over the single-type toSql below; nothing is converted until an
    // element is read.
    private static List<RelDataType> toSql(final RelDataTypeFactory typeFactory, List<RelDataType> types) {
        return Lists.transform(types, type -> toSql(typeFactory, type));
    }

    // Types other than a Java Object are handed to JavaTypeFactoryImpl.toSql, which maps
    // Java-class types to their SQL counterparts.
    private static RelDataType toSql(RelDataTypeFactory typeFactory, RelDataType type) {
        // Java Object maps to nullable ANY
        if (type instanceof RelDataTypeFactoryImpl.JavaType
                && ((RelDataTypeFactoryImpl.JavaType) type).getJavaClass() == Object.class) {
            return typeFactory.createTypeWithNullability(typeFactory.createSqlType(SqlTypeName.ANY), true);
        }
        return JavaTypeFactoryImpl.toSql(typeFactory, type);
    }


    // Maps a database type name to a SQL type name by exact, case-sensitive match. Both vector and
    // any unlisted name give ANY, and a null name throws from the string switch. Example: int16
    // gives SMALLINT; timestamp gives TIMESTAMP_WITH_LOCAL_TIME_ZONE, while datetime gives plain
    // TIMESTAMP.
    @SuppressWarnings({"unused"})
    private static SqlTypeName SqlTypeFromMidaDexType(String gt) {
        switch(gt) {
        case "any": return SqlTypeName.ANY;
        case "bool": return SqlTypeName.BOOLEAN;
        case "bytes": return SqlTypeName.VARBINARY;
        case "string","ustring" :
            return SqlTypeName.VARCHAR;
        case "date" : return SqlTypeName.DATE;
        case "datetime" : return SqlTypeName.TIMESTAMP;
        case "decimal" : return SqlTypeName.DECIMAL;
        case "double" : return SqlTypeName.DOUBLE;
        case "float" : return SqlTypeName.FLOAT;
        case "geometry" : return SqlTypeName.GEOMETRY;
        case "int" : return SqlTypeName.INTEGER;
        case "int8" : return SqlTypeName.TINYINT;
        case "int16" : return SqlTypeName.SMALLINT;
        case "long" : return SqlTypeName.BIGINT;
        case "time" : return SqlTypeName.TIME;
        case "timestamp" : return SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE;
        case "ulong" : return SqlTypeName.UBIGINT;
        case "vector" : return SqlTypeName.ANY;
        }
        return SqlTypeName.ANY;
    }

    // Used by addGraphFunctions for output columns. Only string and ustring consult subType: an
    // empty subtype means VARCHAR, a recognised subtype (matched ignoring case) picks a richer
    // type, and any other subtype drops out of the switch to ANY. Top-level names not listed here,
    // such as int8, decimal or timestamp, also give ANY.
    @SuppressWarnings({"unused"})
    private static SqlTypeName SqlTypeFromMidaDexTypeAndSubType(String gt, String subType) {
        switch(gt) {
        case "any": return SqlTypeName.ANY;
        case "bool": return SqlTypeName.BOOLEAN;
        case "bytes": return SqlTypeName.VARBINARY;
        case "date" : return SqlTypeName.DATE;
        case "double" : return SqlTypeName.DOUBLE;
        case "float" : return SqlTypeName.FLOAT;
        case "int" : return SqlTypeName.INTEGER;
        case "long" : return SqlTypeName.BIGINT;
        case "string","ustring" :
            // For the string cases subType must be non-null. An empty subtype selects plain
            // VARCHAR before any comparison is made.
            if(subType.isEmpty()) return SqlTypeName.VARCHAR;
            if(subType.equalsIgnoreCase("datetime")) return SqlTypeName.TIMESTAMP;
            if(subType.equalsIgnoreCase("timestamp")) return SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE;
            if(subType.equalsIgnoreCase("time")) return SqlTypeName.TIME;
            // Both geometry and wkt subtypes give GEOMETRY, so ("string", "WKT") returns GEOMETRY.
            if(subType.equalsIgnoreCase("geometry") || subType.equalsIgnoreCase("wkt")) return SqlTypeName.GEOMETRY;
            if(subType.equalsIgnoreCase("ulong")) return SqlTypeName.UBIGINT;
            if(subType.equalsIgnoreCase("decimal")) return SqlTypeName.DECIMAL;
        }
        return SqlTypeName.ANY;
    }

    // Maps a database type name to the operand family used by the checkers. char1 to char256,
    // string and ustring give STRING; integral names give INTEGER; double, float and decimal give
    // NUMERIC. geometry, vector and unknown names give ANY, so those operands accept any type.
    // addMidaDexFunctions treats two overloads as the same signature when these families match
    // position by position.
    private static SqlTypeFamily SqlTypeFamilyFromMidaDexType(String gt) {
        switch(gt) {
        case "any": return SqlTypeFamily.ANY;
        case "bool": return SqlTypeFamily.BOOLEAN;
        case "bytes": return SqlTypeFamily.BINARY;
        case "char1","char2","char4","char8","char16","char32","char64","char128","char256","string": return SqlTypeFamily.STRING;
        case "date" : return SqlTypeFamily.DATE;
        case "datetime" : return SqlTypeFamily.TIMESTAMP;
        case "decimal" : return SqlTypeFamily.NUMERIC;
        case "double" : return SqlTypeFamily.NUMERIC;
        case "float" : return SqlTypeFamily.NUMERIC;
        case "geometry" : return SqlTypeFamily.ANY;
        case "int" : return SqlTypeFamily.INTEGER;
        case "int8" : return SqlTypeFamily.INTEGER;
        case "int16" : return SqlTypeFamily.INTEGER;
        case "long" : return SqlTypeFamily.INTEGER;
        case "time" : return SqlTypeFamily.TIME;
        case "timestamp" : return SqlTypeFamily.TIMESTAMP;
        case "ulong" : return SqlTypeFamily.UNSIGNED_NUMERIC;
        case "ustring" : return SqlTypeFamily.STRING;
        case "vector" : return SqlTypeFamily.ANY;
        }
        return SqlTypeFamily.ANY;
    }

    /**
     * Extracts the implied string column width for a given Talrotix type.
     * Returns null if width is not applicable, Integer.MAX_VALUE for unbounded, or specific number for char types.
     */
    private static Integer midadexStringWidth(String midadex_type) {
        // Unbounded string names are reported as Integer.MAX_VALUE, which stringOverloadReturnType
        // turns into VARCHAR with no width.
        if (midadex_type.equals("ustring") || midadex_type.equals("string")) {
            return Integer.MAX_VALUE;
        }
        // Only "char" followed by digits and nothing else matches, so char16 gives 16. A bare
        // char, or char16x, gives null, and stringOverloadWidths then ignores that overload.
        if (midadex_type.matches("char[0-9]+")) {
            return Integer.parseInt(midadex_type.substring(4));
        }
        return null;
    }

    /**
     * Collects the overloads of the function at the given index of the response
     * into a mapping from parameter width -> return type width.
     */
    private static NavigableMap<Integer, Integer> stringOverloadWidths(ShowFunctionsResponse response, int start) {
        // A TreeMap keeps widths sorted, so that ceilingEntry can later find the smallest overload
        // width that fits a call.
        final NavigableMap<Integer, Integer> widths = new TreeMap<>();

        // Scanning starts at the given row and stops at the first row with a different name, so
        // only the consecutive run of overloads for this name counts.
        String function_name = response.getFunctionNames().get(start);
        for (int j = start; j < response.getFunctionNames().size(); j++) {
            if (!function_name.equalsIgnoreCase(response.getFunctionNames().get(j))) {
                break;
            }
            List<String> params = response.getParameters().get(j);
            // Only the first parameter decides an overload's width, and overloads with no
            // parameters are skipped.
            if (!params.isEmpty()) {
                Integer paramWidth = midadexStringWidth(params.get(0));
                // The nullable prefix is removed from the return type before its width is read.
                Integer returnWidth = midadexStringWidth(response.getReturnTypes().get(j).replaceAll("nullable ", ""));
                // An overload where either side is not string-like, such as (int) returning char8,
                // adds nothing to the map.
                if (paramWidth == null || returnWidth == null) {
                    continue;
                }
                // When two overloads share a parameter width, the wider return width is kept.
                // Example: (char8)->char8, (char16)->char32 and (string)->string give {8=8, 16=32,
                // MAX=MAX}.
                widths.merge(paramWidth, returnWidth, Math::max);
            }
        }

        return widths;
    }

    /**
     * Returns a SqlReturnTypeInference that determines the correct VARCHAR return width
     * based on the widest string-like operand at call time.
     *
     * @param widths parameter width -> return type width mapping (see {@link #stringOverloadWidths(ShowFunctionsResponse, int)})
     * @param fallback inference used when the first operand is not a string
     */
    static SqlReturnTypeInference stringOverloadReturnType(NavigableMap<Integer, Integer> widths,
                                                           SqlReturnTypeInference fallback) {
        return opBinding -> {
            // A call with no operands, or whose first operand is not a character type, uses the
            // fallback; a numeric first operand, for example, gets the caller's base inference.
            if (opBinding.getOperandCount() == 0 || !SqlTypeUtil.inCharFamily(opBinding.getOperandType(0))) {
                return fallback.inferReturnType(opBinding);
            }

            // The width starts at 1 and grows to the widest character-family operand; operands of
            // other families are skipped.
            int width = 1;
            for (final RelDataType operandType : opBinding.collectOperandTypes()) {
                if (!SqlTypeUtil.inCharFamily(operandType)) continue;
                int precision = operandType.getPrecision();
                // An operand with no declared precision makes the width unbounded. Because
                // Math.max with MAX_VALUE keeps MAX_VALUE, the width then stays unbounded for the
                // rest of the loop.
                width = (precision == RelDataType.PRECISION_NOT_SPECIFIED)
                        ? Integer.MAX_VALUE : Math.max(width, precision);
            }

            // Picks the smallest overload whose parameter width is at least the call width. With
            // {8=8, 16=32, MAX=MAX}, operands VARCHAR(10) and CHAR(4) give width 10 and ceiling
            // key 16, hence VARCHAR(32). A width of 20 reaches the MAX key and yields VARCHAR with
            // no width.
            Map.Entry<Integer, Integer> overload = widths.ceilingEntry(width);
            // When no overload is wide enough, the result is also unbounded VARCHAR.
            int returnWidth = (overload == null) ? Integer.MAX_VALUE : overload.getValue();

            // The type built here has no nullability transform; addMidaDexFunctions wraps it in
            // one.
            return (returnWidth == Integer.MAX_VALUE)
                    ? opBinding.getTypeFactory().createSqlType(SqlTypeName.VARCHAR)
                    : opBinding.getTypeFactory().createSqlType(SqlTypeName.VARCHAR, returnWidth);
        };
    }

    // Turns a return type name from the listing into an inference, with a leading "nullable "
    // prefix stripped first to decide nullability. Example: "nullable char32" gives VARCHAR(32)
    // forced nullable; "long" for IS_NULL gives non-null BIGINT; "double" for any other function
    // gives DOUBLE, nullable when an operand is.
    private static SqlReturnTypeInference returnTypeFromString(String rt, String functionName) {
        boolean nullable = false;
        if(rt.startsWith("nullable ")) {
            nullable = true;
            rt = rt.substring("nullable ".length());
        }
        // This INTEGER default is replaced on every branch that follows.
        SqlReturnTypeInference baseTypeInf = ReturnTypes.INTEGER;
        // A type starting with "char" must be followed by its length, so "char32" gives
        // VARCHAR(32). Without digits, parseInt throws NumberFormatException. Any type starting
        // with "json" gives VARCHAR(2000). Other names map through SqlTypeFromMidaDexType, where
        // unknown names become ANY.
        if (rt.startsWith("char")) {

            int len = Integer.parseInt(rt.substring(4));
            baseTypeInf = ReturnTypes.explicit(SqlTypeName.VARCHAR, len);
        } else if(rt.startsWith("json")) {
            // Any name starting with json, such as json itself, gives VARCHAR(2000).
            baseTypeInf = ReturnTypes.explicit(SqlTypeName.VARCHAR, 2000);
        }
        else
            baseTypeInf = ReturnTypes.explicit(SqlTypeFromMidaDexType(rt));
        // A declared nullable result is checked first, so a nullable return on a null-eating
        // function still stays nullable.
        if(nullable)
            return ReturnTypes.cascade(baseTypeInf, SqlTypeTransforms.FORCE_NULLABLE);
        else if(isNullEatingFunction(functionName))
            return ReturnTypes.cascade(baseTypeInf, SqlTypeTransforms.TO_NOT_NULLABLE);
        // Default case: the result is nullable exactly when some operand is nullable.
        return baseTypeInf.andThen(SqlTypeTransforms.TO_NULLABLE);
    }

    /**
     * Builds the operand type checker for a MidaDex function.
     * When optionalCount >= 0, the last optionalCount operands are optional.
     * When optionalCount < 0, up to -optionalCount leading operands may be dropped;
     * each allowed drop adds one OR'd family checker.
     */
    private static SqlOperandTypeChecker operandTypeFromArray(List<String> operands, int optionalCount) {
        // Build list of SqlTypeFamilies for all operands
        List<SqlTypeFamily> families = new ArrayList<>();
        // Builds one family per listed parameter, in order, through SqlTypeFamilyFromMidaDexType.
        for (final String op : operands) {
            families.add(SqlTypeFamilyFromMidaDexType(op));
        }

        // Example: four parameters with optionalCount 1 make index 3 optional, so three or four
        // operands pass; an optionalCount of 0 makes every parameter required.
        if (optionalCount >= 0) {
            // The last 'optionalCount' indices are optional: i -> i >= (size - optionalCount)
            return OperandTypes.family(families, i -> i >= (families.size() - optionalCount));
        } else {
            // Negative count tells how many leading params can be dropped
            SqlOperandTypeChecker checker = OperandTypes.family(families);
            // Example: parameters (int, string, double) with optionalCount -2 give family(INTEGER,
            // STRING, NUMERIC) or family(STRING, NUMERIC) or family(NUMERIC).
            int numToRemove = -optionalCount;
            // Because the bound allows j to equal the list size, dropping every parameter produces
            // an empty sublist, and the added checker then accepts a call with no operands.
            for (int j = 1; j <= numToRemove && j <= families.size(); ++j) {
                checker = OperandTypes.or(checker, OperandTypes.family(families.subList(j, families.size())));
            }
            return checker;
        }
    }

    /**
     * Infers the return type of ARRAY_ITEM(arr, idx) as the nullable component
     * type of the first operand. Falls back to the given return type when the
     * component type is unavailable.
     */
    static SqlReturnTypeInference arrayItemReturnType(SqlReturnTypeInference fallback) {
        // An operand that has a component type, such as INTEGER ARRAY, yields nullable INTEGER. A
        // non-collection operand, or a call with no operands, uses the fallback.
        return opBinding -> {
            final RelDataType componentType = opBinding.getOperandCount() > 0
                    ? opBinding.getOperandType(0).getComponentType()
                    : null;
            if (componentType == null) {
                return fallback.inferReturnType(opBinding);
            }
            return opBinding.getTypeFactory().createTypeWithNullability(componentType, true);
        };
    }

    /**
     * Returns true if a function is among a special set of functions which need no
     * return nullability
     */
    private static boolean isNullEatingFunction(String fn_name) {
      // The comparison ignores case, so the upper-cased names that addMidaDexFunctions passes
      // still match.
      return fn_name.equalsIgnoreCase("is_null") || fn_name.equalsIgnoreCase("remove_nullable");
    }

    // Registers the database's built-in functions reported by /show/functions,
    // grouping consecutive overloads of the same name into one SqlFunction.
    private static void addMidaDexFunctions(Map<String, String> connectionOptions, Logger logger) {
        logger.debug("Calling /show/functions");

        // Starts as an empty response, so if the call below throws, the null checks further down
        // decide whether anything is registered.
        ShowFunctionsResponse response = new ShowFunctionsResponse();
        Map<String, String> options = new HashMap<>();
        // Only built-in, non-aggregate functions are requested; user-defined and aggregate
        // functions are left out.
        options.put("show_user_defined_functions", "false");
        options.put("show_aggregate_functions", "false");
        // Any failure is logged at debug level and swallowed, and registration continues with
        // whatever response holds.
        try {
            response = MetadataUtils.showFunctions(new ArrayList<>(), options, connectionOptions);
            logger.info("Call /show/functions received: " + (response != null ? response.getFunctionNames().size() : " null"));
        } catch (Exception e) {
            logger.debug("showFunctions API error: " + e.getMessage());
        }

        // Standard operators that functions from the database may replace
        Set<String> allow_override = new HashSet<>(Arrays.asList(
                "ASCII",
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
                "TIMESTAMPDIFF"
        ));

        // Collect names already registered properly in instance
        Set<String> already_registered = new HashSet<>();
        // Every name already in this table blocks a database function of the same name, including
        // the reflected fields and names in allow_override.
        for (SqlOperator op : instance.getOperatorList()) {
            already_registered.add(op.getName().toUpperCase());
        }
        // Standard operator names also block database functions, except those in allow_override.
        // For those, the database version is registered in this table even though the standard
        // table has the name too.
        for(SqlOperator op : SqlStdOperatorTable.instance().getOperatorList()) {
            String opname = op.getName().toUpperCase();
            if(!allow_override.contains(opname)) {
                already_registered.add(opname);
            }
        }

        if(response != null && response.getFunctionNames() != null) {
            logger.info("showFunctions received records: " + response.getFunctionNames().size());
            int numMatches = response.getFunctionNames().size();

            // First pass: a row with flag bit 4 set marks its whole name as a cast function, even
            // when that row is not the first overload of the name.
            Set<String> castFunctions = new HashSet<>();

            for (int i = 0; i < numMatches; ++i) {
                int flag = response.getFlags().get(i);
                if((flag & (1<<4)) != 0) {
                    castFunctions.add(response.getFunctionNames().get(i).toUpperCase());
                }
            }

            // Second pass registers names whose first eligible row has bit 0 or bit 4 set and bit
            // 8 clear. Overloads folded into that name's group later are not checked against these
            // bits.
            for (int i = 0; i < numMatches; ++i) {
                int flag = response.getFlags().get(i);
                if((flag & (1<<4|1<<0)) != 0) {
                    // (flag & (1<<8)) equals 256 exactly when bit 8 is set.
                    if ((flag & (1<<8)) == 256) {
                        continue;
                    }

                    String function_name = response.getFunctionNames().get(i).toUpperCase();

                    // Names registered earlier in this loop are in already_registered too, so a
                    // later, non-consecutive run of the same name is skipped; only the first run
                    // defines the function.
                    if(already_registered.contains(function_name)) {
                        continue;
                    }

                    logger.debug("Registering " + function_name);
                    String thisReturnType = response.getReturnTypes().get(i);
                    // Default inference from the first overload's return type; the group logic
                    // below may replace it.
                    SqlReturnTypeInference returnTypeInf = returnTypeFromString(thisReturnType, function_name);
                    SqlOperandTypeInference operandTypeInf = null;
                    // The checker comes from the first overload's parameters only; the group loop
                    // widens it if another overload has a different signature.
                    SqlOperandTypeChecker operandTypeChecker = operandTypeFromArray(response.getParameters().get(i), response.getOptionalParameterCount().get(i));
                    // Nullability for the whole group is taken from the first overload's declared
                    // return type.
                    boolean nullable_return = thisReturnType.startsWith("nullable ");
                    boolean usedWildCard = false;

                    // Cast functions accept operands of any type
                    if (castFunctions.contains(function_name)) {
                        // OperandTypes.ANY accepts exactly one operand of any type. Setting
                        // usedWildCard stops the group loop from changing this checker.
                        operandTypeChecker = OperandTypes.ANY;
                        usedWildCard = true;
                    }

                    // The nullable prefix is removed so that return types can be compared directly
                    // with operand type names.
                    thisReturnType = thisReturnType.replaceAll("nullable ", "");
                    List<String> thisOperands = response.getParameters().get(i);

                    // Functions with the same name but different arguments can have different return types in Talrotix
                    if ((i < numMatches - 1) && function_name.equalsIgnoreCase(response.getFunctionNames().get(i+1))) {
                        List<String> nextOperands = response.getParameters().get(i+1);
                        String nextReturnType = response.getReturnTypes().get(i+1);
                        nextReturnType = nextReturnType.replaceAll("nullable ", "");
                        // Only the first two overloads are compared here. If their return types
                        // match, the first overload's inference stays in force for the whole
                        // group.
                        boolean same_mixed_return_types = (thisReturnType.equals(nextReturnType));
                        boolean same_arg0_on_all = false;
                        boolean same_arg1_on_all = false;
                        
                        if (!same_mixed_return_types) {
                            if (thisOperands.size() > 0 && nextOperands.size() > 0) {
                                if (!thisOperands.get(0).equals(nextOperands.get(0))) {
                                    // The operand-0 rule applies when the first two overloads
                                    // differ in operand 0 and each returns its own operand-0 type,
                                    // as with (int)->int and (double)->double.
                                    if (thisOperands.get(0).equals(thisReturnType) && nextOperands.get(0).equals(nextReturnType)) {
                                        same_arg0_on_all = true;
                                        int next_function_index = i+2;
                                        // Checks the remaining overloads of the group, starting at
                                        // the third one. A single overload whose operand does not
                                        // equal its return type, or that lacks it, turns the rule off.
                                        while (same_arg0_on_all && (next_function_index < numMatches) && function_name.equalsIgnoreCase(response.getFunctionNames().get(next_function_index))) {
                                            List<String> newOperands = response.getParameters().get(next_function_index);
                                            String newReturnType = response.getReturnTypes().get(next_function_index);
                                            newReturnType = newReturnType.replaceAll("nullable ", "");
                                            // Example: a third overload (string)->int has operand
                                            // string but returns int, so the rule is turned off
                                            // for the whole group.
                                            same_arg0_on_all &= newOperands.size() > 0 && newOperands.get(0).equals(newReturnType);
                                            ++next_function_index;
                                        }
                                    }
                                }
                            }

                            // The same test on operand 1, tried only when the operand-0 rule did
                            // not hold, as with (x, int)->int and (x, long)->long.
                            if (!same_arg0_on_all) {
                                if (thisOperands.size() > 1 && nextOperands.size() > 1) {
                                    if (!thisOperands.get(1).equals(nextOperands.get(1))) {
                                        if (thisOperands.get(1).equals(thisReturnType) && nextOperands.get(1).equals(nextReturnType)) {
                                            same_arg1_on_all = true;
                                            int next_function_index = i+2;
                                            while (same_arg1_on_all && (next_function_index < numMatches) && function_name.equalsIgnoreCase(response.getFunctionNames().get(next_function_index))) {
                                                List<String> newOperands = response.getParameters().get(next_function_index);
                                                String newReturnType = response.getReturnTypes().get(next_function_index);
                                                newReturnType = newReturnType.replaceAll("nullable ", "");
                                                same_arg1_on_all &= newOperands.size() > 1 && newOperands.get(1).equals(newReturnType);
                                                ++next_function_index;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Nullability follows the same three cases as returnTypeFromString: a
                        // declared nullable return forces it, null-eating functions drop it, and
                        // all others follow the operands.
                        if (same_arg0_on_all) {
                            // Here we likely have a case of return type is based on the type of argument 0
                            if (nullable_return) {
                                returnTypeInf = ReturnTypes.ARG0_FORCE_NULLABLE;
                            } else if (isNullEatingFunction(function_name)) {
                                returnTypeInf = ReturnTypes.ARG0.andThen(SqlTypeTransforms.TO_NOT_NULLABLE);
                            } else {
                                returnTypeInf = ReturnTypes.ARG0_NULLABLE;
                            }
                        } else if (same_arg1_on_all) {
                            // Here we likely have a case of return type is based on the type of argument 1
                            if (nullable_return) {
                                returnTypeInf = ReturnTypes.ARG1.andThen(SqlTypeTransforms.FORCE_NULLABLE);
                            } else if (isNullEatingFunction(function_name)) {
                                returnTypeInf = ReturnTypes.ARG1.andThen(SqlTypeTransforms.TO_NOT_NULLABLE);
                            } else {
                                returnTypeInf = ReturnTypes.ARG1_NULLABLE;
                            }
                        } else if (!same_mixed_return_types) {
                            // Neither operand rule held and the return types differ, so the result
                            // is ANY unless string widths can be derived.
                            SqlReturnTypeInference polymorphicBase = ReturnTypes.explicit(SqlTypeName.ANY);

                            // String-length preserving or widening overloads
                            NavigableMap<Integer, Integer> overloads = stringOverloadWidths(response, i);

                            if (!overloads.isEmpty()) {
                                // Example: overloads char8->char8 and char32->char32 type a call
                                // on VARCHAR(20) as VARCHAR(32), while a numeric first operand
                                // still gives ANY.
                                polymorphicBase = stringOverloadReturnType(overloads, polymorphicBase);
                            }

                            if (nullable_return) {
                                returnTypeInf = ReturnTypes.cascade(polymorphicBase, SqlTypeTransforms.FORCE_NULLABLE);
                            } else if (isNullEatingFunction(function_name)) {
                                returnTypeInf = ReturnTypes.cascade(polymorphicBase, SqlTypeTransforms.TO_NOT_NULLABLE);
                            } else {
                                returnTypeInf = polymorphicBase.andThen(SqlTypeTransforms.TO_NULLABLE);
                            }
                        }
                        // Look to see if there are following instances of this function and deal with them as a group
                        int first_index = i;
                        // Moves the outer index past the whole run, so that the for loop's own
                        // increment lands on the next name.
                        while ((i < numMatches-1) && function_name.equalsIgnoreCase(response.getFunctionNames().get(i+1))) {
                            ++i;
                            // Once the checker is a wildcard, the remaining overloads only need to
                            // be stepped over.
                            if(usedWildCard) { // don't add multiple overloads if we're using ANY
                              continue;
                            }
                            List<String> overloadOperands = response.getParameters().get(i);
                            boolean found_match = false;
                            // Compares the overload against every earlier overload in the run,
                            // including the first one.
                            for (int j = first_index; j < i; ++j) {
                                List<String> compOperands = response.getParameters().get(j);

                                // Lists of different length count as different at once. Otherwise
                                // families are compared position by position, so int and long
                                // overloads, both INTEGER, count as the same signature.
                                boolean found_different = overloadOperands.size() != compOperands.size();
                                for (int k = 0; !found_different && k < overloadOperands.size(); ++k) {
                                    if (SqlTypeFamilyFromMidaDexType(overloadOperands.get(k)) != SqlTypeFamilyFromMidaDexType(compOperands.get(k))) {
                                        found_different = true;
                                        break;
                                    }
                                }
                                if (!found_different) {
                                    found_match = true;
                                    break;
                                }
                            }
                            // The first overload that matches no earlier one picks the wildcard
                            // from its own parameter list; later overloads are not examined.
                            // Example: with two required parameters and none optional the checker
                            // becomes ONE_OR_MORE, after which neither arity nor type is checked.
                            if (!found_match) {
                                // A new signature: fall back to a generic operand checker
                                int numOptional = response.getOptionalParameterCount().get(i);
                                if(overloadOperands.size() < 1) { // no-arg function
                                    operandTypeChecker = OperandTypes.NILADIC;
                                } else if(numOptional >= overloadOperands.size()) {
                                    operandTypeChecker = OperandTypes.VARIADIC;
                                } else {
                                    operandTypeChecker = OperandTypes.ONE_OR_MORE;
                                }
                                usedWildCard = true;
                            }
                        }
                    } else {
                        // A single overload returning 'any' takes the type of its first operand
                        if (thisReturnType.equals("any") && (thisOperands.size() > 0)) {
                            returnTypeInf = ReturnTypes.ARG0;
                        }
                    }

                    // ARRAY_ITEM's return type depends on the array element type (first operand's component type),
                    // not the SQL "ANY" placeholder it arrives as from /show/functions. Infer it from the operand.
                    if (function_name.equals("ARRAY_ITEM")) {
                        // Wraps whatever inference the steps above produced; that inference is
                        // still used whenever the first operand has no component type.
                        returnTypeInf = arrayItemReturnType(returnTypeInf);
                    }

                    // operandTypeInf is never assigned above, so it is null for every function
                    // built here.
                    SqlFunction fn =
                        new SqlFunction(
                            function_name,
                            SqlKind.OTHER_FUNCTION,
                            returnTypeInf,
                            operandTypeInf,
                            operandTypeChecker,
                            SqlFunctionCategory.SYSTEM);
                    // Registering in the shared table makes the function visible to every later
                    // lookup through instance or getRegisteredOperator.
                    instance.register(fn);
                    registeredFunctions.put(function_name, fn);
                    already_registered.add(function_name);
                }
            }
            // Set only when the response carried a name list. If the listing call failed, the next
            // instance call tries again.
            midadexFunctionsRegistered = true;
            logger.info("Done registering functions");
        }
    }

    // Builds the solve_graph, query_graph and match_graph table functions from the JSON grammar
    // the database reports, then registers create_graph, modify_graph and generate_isochrone.
    // Output columns are grouped by filter value into row types. Each graph function class
    // receives them as a map from lower-case key to a list of row types.
    private static void addGraphFunctions(Map<String, String> connectionOptions, Logger logger) {
        logger.debug("Starting to load graph functions");
        ShowGraphGrammarResponse graphGrammar = new ShowGraphGrammarResponse();
        Map<String, String> options = new HashMap<>();
        // A single factory builds the row types for all three grammar-based functions.
        SqlTypeFactoryImpl typeFactory = new SqlTypeFactoryImpl(RelDataTypeSystem.DEFAULT);
        Map<String, String> graphFunctions = ImmutableMap.<String, String>builder()
           .put("/solve/graph", "solve_graph")
           .put("/query/graph", "query_graph")
           .put("/match/graph", "match_graph")
           .build();
        try {

            graphGrammar = MetadataUtils.showGraphGrammar(options, connectionOptions);
            // A missing body is thrown so that it lands in the catch below, before any function
            // has been registered.
            if (graphGrammar == null || graphGrammar.getComponentsJson() == null) {
                throw new RuntimeException("Received empty show graph grammar response");
            }
            logger.debug("/show/graph/grammar received");
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode root = objectMapper.readTree(graphGrammar.getComponentsJson());
            // The root is expected to hold an endpoints object keyed by endpoint path. Each
            // endpoint has an outputs list whose entries are arrays of column objects with column,
            // type, subtype and filtervalues fields.
            JsonNode endpoints = root.get("endpoints");
            logger.debug("Show Grammar Output: " + graphGrammar.getComponentsJson());
            SqlFunction graphFunction = null;
            for (Map.Entry<String, String> entry : graphFunctions.entrySet()) {

                JsonNode graphOptions = endpoints.get(entry.getKey().toString());
                JsonNode outputs = graphOptions.get("outputs");
                // Maps a lower-case filter key to its row types; a fresh map is built for each
                // endpoint.
                Map<String, List<RelDataType>> operandsMap = new HashMap<String, List<RelDataType>>();


                // solve_graph merges columns across all of its outputs by filter value, while the
                // other endpoints build one row type per output.
                if(entry.getValue().toString().equalsIgnoreCase("solve_graph")) {
                    Map<String, Map<String,SqlTypeName>> typeMap = new HashMap<String, Map<String,SqlTypeName>>();

                    // Columns with no filter values belong to every solve_graph key.
                    Map<String,SqlTypeName> defaultOutputTypes = new HashMap<String,SqlTypeName>();
                    Map<String,SqlTypeName> outputTypes = null;

                    for(JsonNode output: outputs) {
                        for(JsonNode column: output) {
                            outputTypes = null;
                            String name = column.get("column").textValue();
                            String type = column.get("type").textValue();
                            String subtype = column.get("subtype").textValue();
                            List<String> filterValues = objectMapper.convertValue(column.get("filtervalues"), List.class);

                            // A column with no filter values goes into the default map, which the
                            // merge below copies into every keyed map.
                            if(filterValues.isEmpty()) {
                                outputTypes = defaultOutputTypes;
                                // Default columns are overwritten by name with no ANY fallback, so
                                // the last type seen for a name wins.
                                outputTypes.put(name, SqlTypeFromMidaDexTypeAndSubType(type, subtype));
                                continue;
                            }

                            // A column listed under several filter values is added to the map of
                            // each of them.
                            for(String filterValue: filterValues) {
                                outputTypes = typeMap.get(filterValue);
                                if(outputTypes == null) {
                                    outputTypes =  new HashMap<String,SqlTypeName>();
                                    typeMap.put(filterValue, outputTypes);
                                }

                                // A column name seen twice under one key becomes ANY, even when
                                // both occurrences declare the same type.
                                if(outputTypes.get(name) != null) {
                                    outputTypes.put(name,SqlTypeName.ANY);
                                }
                                else {
                                    outputTypes.put(name, SqlTypeFromMidaDexTypeAndSubType(type, subtype));
                                }
                            }
                        }
                    }

                    outputTypes = null;
                    // Merges the default columns into each keyed map; a name already present in
                    // that map becomes ANY.
                    for(Map.Entry<String, Map<String,SqlTypeName>> typemapentry: typeMap.entrySet()) {
                        outputTypes = typemapentry.getValue();
                        for(Map.Entry<String,SqlTypeName> defaultentry: defaultOutputTypes.entrySet())
                            if( outputTypes.get(defaultentry.getKey()) != null) {
                                outputTypes.put(defaultentry.getKey(), SqlTypeName.ANY);
                            }
                            else {
                                outputTypes.put(defaultentry.getKey(), defaultentry.getValue());
                            }
                    }

                    // Added only after the merge, so the default map is never merged into itself;
                    // it becomes the row type for the key default.
                    typeMap.put("default", defaultOutputTypes);
                    for(Map.Entry<String, Map<String,SqlTypeName>> typemapentry: typeMap.entrySet()) {
                        RelDataTypeFactory.Builder builder = typeFactory.builder();
                        // Field order follows HashMap iteration order, not the order of columns in
                        // the JSON.
                        for(Map.Entry<String,SqlTypeName> columntypes: typemapentry.getValue().entrySet()) {
                             builder.add(columntypes.getKey().toString(), typeFactory.createSqlType(columntypes.getValue()));
                        }
                        RelDataType rowType = builder.build();
                        // Keys are lower-cased here, and for solve_graph each key receives exactly
                        // one row type.
                        operandsMap.put(typemapentry.getKey().toString().toLowerCase(),new ArrayList<RelDataType>());
                        operandsMap.get(typemapentry.getKey().toString().toLowerCase()).add(rowType);
                    }
                    graphFunction = new SqlSolveGraphFunction(entry.getValue().toString(), new SqlSolveGraphFunction.OperandMetadataImpl(), operandsMap);
                }
                else {
                    // Each output produces its own row type, keyed by the first filter value of
                    // the first column in that output that has any.
                    for(JsonNode output: outputs) {
                        String type = "";
                        RelDataTypeFactory.Builder builder = typeFactory.builder();
                        Map<String,SqlTypeName> outputTypes = new HashMap<String,SqlTypeName>();
                        for(JsonNode column: output) {
                            String name = column.get("column").textValue();
                            String midadexType = column.get("type").textValue();
                            String subtype = column.get("subtype").textValue();
                            List<String> filterValues = objectMapper.convertValue(column.get("filtervalues"), List.class);

                            // Only the first column with filter values picks the key; filter
                            // values on later columns are ignored.
                            if(!filterValues.isEmpty() && type.isEmpty()) {
                                type = objectMapper.convertValue(column.get("filtervalues"), List.class).get(0).toString().toLowerCase();
                            }

                            // A column name repeated within one output becomes ANY.
                            if(outputTypes.get(name) != null) {
                                outputTypes.put(name,SqlTypeName.ANY);
                            }
                            else {
                                outputTypes.put(name, SqlTypeFromMidaDexTypeAndSubType(midadexType, subtype));
                            }

                        }

                        for(Map.Entry<String,SqlTypeName> entry2: outputTypes.entrySet()) {
                            builder.add(entry2.getKey().toString(), typeFactory.createSqlType(entry2.getValue()));
                        }
                        RelDataType rowType = builder.build();

                        // An output with no filter values on any column is keyed default.
                        if(type.isEmpty()) {
                            type = "default";
                        }

                        // Several outputs may share a key, and each one adds another row type to
                        // that key's list.
                        if(operandsMap.get(type)==null) {
                            operandsMap.put(type, new ArrayList<RelDataType>());
                        }
                        operandsMap.get(type).add(rowType);
                    }
                    if(entry.getValue().toString().equalsIgnoreCase("query_graph")) {
                        graphFunction = new SqlQueryGraphFunction(entry.getValue().toString(), operandsMap);
                    }
                    else if(entry.getValue().toString().equalsIgnoreCase("match_graph")) {
                        graphFunction = new SqlMatchGraphFunction(entry.getValue().toString(), operandsMap);
                    }
                }


                logger.info("Registering function: " + entry.getValue().toString());
                instance.register(graphFunction);
            }
            // These three are reached only after all grammar-based functions have been registered;
            // an exception earlier in the block skips them as well.
            instance.register(new SqlCreateorAlterGraphFunction("create_graph"));
            instance.register(new SqlCreateorAlterGraphFunction("modify_graph"));
            instance.register(new SqlGenerateIsochroneFunction("generate_isochrone"));
        }
        catch(Exception e) {
            // Failures, including a missing endpoint or column field, are logged at debug level
            // and not rethrown, so functions registered before the failure stay in place.
            logger.debug("showGraph API error: " + e.getMessage());
        }

        // The flag depends only on the response body being non-empty, not on the try block
        // finishing. A parse failure after a non-empty response therefore does not cause a retry
        // on later calls.
        if(graphGrammar != null && graphGrammar.getComponentsJson() != null && !graphGrammar.getComponentsJson().isEmpty()) {
            graphFunctionsRegistered = true;
            logger.info("Done registering functions");
        }

    }
    // Returns the shared table, creating it on the first call. The method is synchronized on the
    // class, so creation and the remote loads never run at the same time. When the connection
    // options hold preload_request, neither remote load runs, on the first call or any later one.
    // When a load does run, configProps must define enable_graph_server, because its value is read
    // and compared directly.
    public static synchronized TalrotixSqlOperatorTable instance(Map<String, String> connectionOptions, Properties configProps, Logger logger) {

        if (instance == null) {
            // A null logger leaves the static field as it was, while the loaders below still
            // receive the argument itself.
            if (logger != null) {
              TalrotixSqlOperatorTable.logger = logger;
            }
            // Creates and initializes the operator table.
            instance = new TalrotixSqlOperatorTable();
            // init must run before the loads, because addMidaDexFunctions reads the reflected
            // operators to decide which database names to skip.
            instance.init();

            if(!connectionOptions.containsKey("preload_request")) {
                addMidaDexFunctions(connectionOptions, logger);

                // Graph functions load only when the property equals true, ignoring case.
                if(configProps.getProperty("enable_graph_server").equalsIgnoreCase("true")) {
                    addGraphFunctions(connectionOptions, logger);
                }
            }



        }else if (!connectionOptions.containsKey("preload_request")) {
            // Later calls retry only the loads whose flags are still false.
            if(!midadexFunctionsRegistered) {
                addMidaDexFunctions(connectionOptions, logger);
            }
            if(!graphFunctionsRegistered && configProps.getProperty("enable_graph_server").equalsIgnoreCase("true")) {
                addGraphFunctions(connectionOptions, logger);
            }
        }
        return instance;
    }
}
