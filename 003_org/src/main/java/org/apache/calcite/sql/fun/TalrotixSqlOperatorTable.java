package org.apache.calcite.sql.fun;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.midadex.protocol.ShowFunctionsResponse;
import com.midadex.protocol.ShowGraphGrammarResponse;
import com.talrotix.planner.catalog.MetadataUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.calcite.avatica.util.TimeUnit;
import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.model.ModelHandler;
import org.apache.calcite.rel.rel2endpointop.RexToStringConverter;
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
import org.apache.calcite.sql.SqlCallBinding;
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
import org.apache.calcite.sql.type.SqlTypeTransform;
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
import org.apache.calcite.util.Static;
import org.apache.logging.log4j.Logger;

/**
 * Operator table holding this class's public static operators plus the functions discovered from
 * the server at runtime. One shared instance is created by instance(...) and read by the static
 * helpers.
 */
public class TalrotixSqlOperatorTable extends ReflectiveSqlOperatorTable {
  private static TalrotixSqlOperatorTable instance;
  /**
   * Server-derived functions by upper-cased name, written only by addMidaDexFunctions, which runs
   * inside the synchronized instance(...).
   */
  private static final Map<String, SqlFunction> registeredFunctions = new HashMap<>();
  /**
   * Maps an upper-cased function name to the 0-based parameter positions that are float or double
   * in every overload.
   */
  private static final Map<String, Set<Integer>> floatParameters = new ConcurrentHashMap<>();

  // Flag bits reported by /show/functions
  static final int SHOW_FUNCTIONS_SCALAR = 1;
  static final int SHOW_FUNCTIONS_UDF = 8;
  static final int SHOW_FUNCTIONS_CAST = 16;
  /**
   * Forces a non-null return type for the registered function.
   */
  static final int SHOW_FUNCTIONS_NEVER_NULL = 32;
  /**
   * Makes the registered function report isDeterministic() as false.
   */
  static final int SHOW_FUNCTIONS_VARIES_PER_ROW = 64;
  /**
   * Makes the registered function report isDynamicFunction() as true.
   */
  static final int SHOW_FUNCTIONS_NONDETERMINISTIC = 256;

  private static Logger logger = null;

  /**
   * Set once the matching loader has finished; while it stays false, instance(...) retries that
   * loader on each call.
   */
  private static boolean midadexFunctionsRegistered = false;
  private static boolean graphFunctionsRegistered = false;

  private static final SqlReturnTypeInference GEOMETRY_TYPE = ReturnTypes.explicit(SqlTypeName.GEOMETRY);

  /** Makes the type nullable when the aggregate may see an empty group or has a filter. */
  private static final SqlTypeTransform NULLABLE_IF_EMPTY = (binding, type) ->
      !binding.hasEmptyGroup() && !binding.hasFilter()
          ? type
          : binding.getTypeFactory().createTypeWithNullability(type, true);

  /**
   * DOUBLE, nullable when an argument is nullable or the group may be empty or filtered.
   */
  private static final SqlReturnTypeInference DOUBLE_NULLABLE_IF_EMPTY =
      ReturnTypes.DOUBLE_NULLABLE.andThen(NULLABLE_IF_EMPTY);

  private static final SqlReturnTypeInference BIGINT_NULLABLE_IF_EMPTY =
      ReturnTypes.BIGINT_NULLABLE.andThen(NULLABLE_IF_EMPTY);

  private static final SqlReturnTypeInference GEOMETRY_NULLABLE_IF_EMPTY =
      GEOMETRY_TYPE.andThen(SqlTypeTransforms.TO_NULLABLE).andThen(NULLABLE_IF_EMPTY);

  /**
   * Unlike GEOMETRY_NULLABLE_IF_EMPTY, operand nullability is ignored here; only an empty or
   * filtered group makes the result nullable.
   */
  private static final SqlReturnTypeInference LINESTRING_RETURN_TYPE =
      GEOMETRY_TYPE.andThen(NULLABLE_IF_EMPTY);

  private static final SqlReturnTypeInference ARG0_NULLABLE_IF_EMPTY =
      ReturnTypes.ARG0_NULLABLE.andThen(NULLABLE_IF_EMPTY);

  private static final SqlReturnTypeInference ARG1_NULLABLE_IF_EMPTY =
      ReturnTypes.ARG1_NULLABLE.andThen(NULLABLE_IF_EMPTY);

  /** BIGINT for integer operands, DOUBLE otherwise; nullable. */
  private static final SqlReturnTypeInference PRODUCT_RETURN_TYPE =
      ((SqlReturnTypeInference) binding -> binding.getTypeFactory().createSqlType(
          SqlTypeName.INT_TYPES.contains(binding.getOperandType(0).getSqlTypeName())
              ? SqlTypeName.BIGINT
              : SqlTypeName.DOUBLE))
          .andThen(SqlTypeTransforms.TO_NULLABLE)
          .andThen(NULLABLE_IF_EMPTY);

  public static final SqlAggFunction RATIO_TO_REPORT = new SqlRatioToReportAggFunction();

  /** True if the parameter at {@code position} of {@code functionName} is float/double in every overload. */
  public static boolean isFloatParameter(String functionName, int position) {
    // Empty until addMidaDexFunctions has run, so every lookup returns false before that.
    Set<Integer> positions = floatParameters.get(functionName.toUpperCase());
    return positions != null && positions.contains(position);
  }

  /** Returns the first operator registered under the given (case-insensitive) name, or null. */
  public static SqlOperator getRegisteredOperator(String name) {
    // Null until instance(...) has created the table.
    if (instance == null) {
      return null;
    }

    // A one-element array lets the lambda record the match. Later matches are ignored, so the
    // first in lookup order wins.
    final SqlOperator[] found = new SqlOperator[] { null };
    // false requests a case-insensitive lookup.
    instance.lookUpOperators(name, false, op -> {
      if (found[0] == null) {
        found[0] = op;
      }
    });
    return found[0];
  }

  public static final SqlFunction ATTR =
      new SqlAttrFunction("ATTR");

  /**
   * Least restrictive type of operands 1 and 2; for example, IF(c, INTEGER, BIGINT) gives BIGINT.
   * Needs at least three operands, and returns null when the two share no common type.
   */
  private static RelDataType inferIfReturnType(SqlOperatorBinding opBinding) {
    return opBinding.getTypeFactory().leastRestrictive(opBinding.collectOperandTypes().subList(1, 3));
  }

  public static final SqlFunction IF =
      new SqlFunction("IF", SqlKind.OTHER_FUNCTION,
          TalrotixSqlOperatorTable::inferIfReturnType, null,
          OperandTypes.family(SqlTypeFamily.ANY, SqlTypeFamily.ANY, SqlTypeFamily.ANY),
          SqlFunctionCategory.SYSTEM) {
        // Always fails, so a RexCall on IF is rejected wherever its operands are validated.
        @Override
        public boolean validRexOperands(int count, Litmus litmus) {
          return litmus.fail("not a rex operator");
        }
      };

  public static final SqlFunction KI_DEFAULT =
      new SqlKIFunction("KI_DEFAULT", ReturnTypes.cascade(ReturnTypes.explicit(SqlTypeName.ANY),
          SqlTypeTransforms.TO_NULLABLE));

  /**
   * Current Datetime
   */
  public static final SqlFunction KI_CURRENT_DATETIME =
          new SqlKIAbstractTimeFunction("CURRENT_DATETIME", SqlTypeName.TIMESTAMP);

  /**
   * NOW returns the current date and time as a TIMESTAMP value.
   */
  public static final SqlFunction KI_NOW =
      new SqlKIAbstractTimeFunction("NOW", SqlTypeName.TIMESTAMP);

  /**
   * CLOCK_TIMESTAMP() expression returns the current datetime.
   *
   * <p> Unlike CURRENT_TIMESTAMP, which returns the datetime for the beginning of the current transaction's, the value
   * returned by the CLOCK_TIMESTAMP() function is independent of the transaction's start time.
   */
  public static final SqlFunction KI_CLOCK_TIMESTAMP =
      new SqlAbstractTimeFunction("CLOCK_TIMESTAMP", SqlTypeName.TIMESTAMP);

  /**
   * The CURRENT_DATE() expression returns the current date.
   *
   * <p> Unlike CURRENT_TIMESTAMP, which returns the datetime for the beginning of the current transaction's, the value
   * returned by the CURRENT_DATE() function is the date on which the statement is executed.
   */
  public static final SqlFunction KI_CURRENT_DATE =
          new SqlKiCurrentDateFunction();

  /**
   * LOCALTIME returns the current date and time as a TIME value.
   */
  public static final SqlFunction KI_LOCALTIME =
      new SqlKIAbstractTimeFunction("LOCALTIME", SqlTypeName.TIME);

  /**
   * LOCALTIMESTAMP returns the current date and time as a TIMESTAMP value.
   */
  public static final SqlFunction KI_LOCALTIMESTAMP =
      new SqlKIAbstractTimeFunction("LOCALTIMESTAMP", SqlTypeName.TIMESTAMP);

  /**
   * CURRENT_TIME returns the current time as a TIME value.
   */
  public static final SqlFunction KI_CURRENT_TIME =
      new SqlKIAbstractTimeFunction("CURRENT_TIME", SqlTypeName.TIME);

  /**
   * CURRENT_TIMESTAMP returns the current date and time as a BIGINT value.
   */
  public static final SqlFunction KI_CURRENT_TIMESTAMP =
      new SqlKIAbstractTimeFunction("CURRENT_TIMESTAMP", SqlTypeName.BIGINT);

  /**
   * USER returns the current user.
   */
  public static final SqlFunction KI_USER =
      new SqlKIStringContextVariable("USER");

  /**
   * CURRENT_USER returns the current user.
   */
  public static final SqlFunction KI_CURRENT_USER =
      new SqlKIStringContextVariable("CURRENT_USER");

  /**
   * SESSION_USER returns the name of the user who initiated the current database connection.
   */
  public static final SqlFunction KI_SESSION_USER =
      new SqlKIStringContextVariable("SESSION_USER");

  /**
   * SYSTEM_USER returns the user name used to login to the system.
   */
  public static final SqlFunction KI_SYSTEM_USER =
      new SqlKIStringContextVariable("SYSTEM_USER");

  public static final SqlFunction KI_CURRENT_PATH =
      new SqlKIStringContextVariable("CURRENT_PATH");

  public static final SqlFunction KI_CURRENT_ROLE =
          new SqlKIStringContextVariable("CURRENT_ROLE");

  public static final SqlFunction KI_CURRENT_CATALOG =
          new SqlKIStringContextVariable("CURRENT_CATALOG");

  /**
   * Only CURRENT_SCHEMA gets an explicit VARCHAR(128); the other context variables use their
   * default type.
   */
  public static final SqlFunction KI_CURRENT_SCHEMA =
          new SqlKIStringContextVariable("CURRENT_SCHEMA", SqlTypeName.VARCHAR, 128);

  /**
   * Takes no operands and returns VARCHAR with no declared length.
   */
  public static final SqlFunction CURRENT_DATABASE = new SqlFunction(
      "CURRENT_DATABASE",
      SqlKind.OTHER_FUNCTION,
      ReturnTypes.explicit(SqlTypeName.VARCHAR),
      null,
      OperandTypes.NILADIC,
      SqlFunctionCategory.USER_DEFINED_FUNCTION);

  /**
   * corr(double, double) OVER (...) CORR(x, y)
   * <br />
   * Returns a double-valued coefficient of correlation for a numeric expression.
   * An inputted missing or NULL value is ignored.
   */
  public static final SqlAggFunction CORR = new SqlAggFunction(
          "CORR",
          null,
          SqlKind.OTHER_FUNCTION,
          DOUBLE_NULLABLE_IF_EMPTY,
          null,
          OperandTypes.NUMERIC_NUMERIC,
          SqlFunctionCategory.NUMERIC,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * correlation(double, double) OVER (...) CORRELATION(x, y)
   * <br />
   * Returns a double-valued coefficient of correlation for a numeric expression.
   * An inputted missing or NULL value is ignored.
   */
  public static final SqlAggFunction CORRELATION = new SqlAggFunction(
          "CORRELATION",
          null,
          SqlKind.OTHER_FUNCTION,
          DOUBLE_NULLABLE_IF_EMPTY,
          null,
          OperandTypes.NUMERIC_NUMERIC,
          SqlFunctionCategory.NUMERIC,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * CORRCOEF(double, double) OVER (...) CORRCOEF(x, y)
   * <br />
   * Returns a double-valued coefficient of correlation for a numeric expression.
   * An inputted missing or NULL value is ignored.
   */
  public static final SqlAggFunction CORRCOEF = new SqlAggFunction(
          "CORRCOEF",
          null,
          SqlKind.OTHER_FUNCTION,
          DOUBLE_NULLABLE_IF_EMPTY,
          null,
          OperandTypes.NUMERIC_NUMERIC,
          SqlFunctionCategory.NUMERIC,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * COV(x, y) OVER (...)
   * Population covariance. Missing or NULL values are ignored.
   */
  public static final
  SqlAggFunction COV = new SqlAggFunction(
          "COV",
          null,
          SqlKind.COVAR_POP,
          ReturnTypes.COVAR_REGR_FUNCTION,
          null,
          OperandTypes.NUMERIC_NUMERIC,
          SqlFunctionCategory.NUMERIC,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * COVAR(x, y) OVER (...)
   */
  public static final SqlAggFunction COVAR = new SqlAggFunction(
      "COVAR",
      null,
      SqlKind.COVAR_POP,
      ReturnTypes.COVAR_REGR_FUNCTION,
      null,
      OperandTypes.NUMERIC_NUMERIC,
      SqlFunctionCategory.NUMERIC,
      false,
      false,
      Optionality.FORBIDDEN) {
  };

  /**
   * COVARIANCE(x, y) OVER (...)
   */
  public static final SqlAggFunction COVARIANCE = new SqlAggFunction(
          "COVARIANCE",
          null,
          SqlKind.COVAR_POP,
          ReturnTypes.COVAR_REGR_FUNCTION,
          null,
          OperandTypes.NUMERIC_NUMERIC,
          SqlFunctionCategory.NUMERIC,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * Returns a JSON array containing a list of any unique values.<br /><br />
   * The result is an array of appropriately-typed values.
   */
  public static final SqlAggFunction JSON_COLLECT_SET = new SqlAggFunction(
          "JSON_COLLECT_SET",
          null,
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.VARCHAR_2000.andThen(SqlTypeTransforms.TO_NULLABLE),
          InferTypes.ANY_NULLABLE,
          OperandTypes.ANY,
          SqlFunctionCategory.SYSTEM,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * Returns a JSON array containing all values.
   * <br />
   * The result is an array of appropriately-typed values.
   */
  public static final SqlAggFunction JSON_COLLECT_LIST = new SqlAggFunction(
          "JSON_COLLECT_LIST",
          null,
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.VARCHAR_2000.andThen(SqlTypeTransforms.TO_NULLABLE),
          InferTypes.ANY_NULLABLE,
          OperandTypes.ANY,
          SqlFunctionCategory.SYSTEM,
          false,
          false,
          Optionality.FORBIDDEN) {
  };


  /**
   * Computes a fourth statistical moment typically used to measure the shape, as
   * defined by the normal distribution, of the observed data distribution of a
   * column about the mean.<br /><br />
   */
  public static final SqlAggFunction KURT = new SqlAggFunction(
          "KURT",
          null,
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.AVG_AGG_FUNCTION,
          null,
          OperandTypes.NUMERIC,
          SqlFunctionCategory.NUMERIC,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * Computes a fourth statistical moment typically used to measure the shape, as
   * defined by the normal distribution, of the observed data distribution of a
   * column about the mean.<br /><br />
   */
  public static final SqlAggFunction KURTOSIS = new SqlAggFunction(
          "KURTOSIS",
          null,
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.AVG_AGG_FUNCTION,
          null,
          OperandTypes.NUMERIC,
          SqlFunctionCategory.NUMERIC,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * Computes a fourth statistical moment typically used to measure the shape, as
   * defined by the normal distribution, of the observed data distribution of a
   * column about the mean.<br /><br />
   */
  public static final SqlAggFunction KURTOSIS_POP = new SqlAggFunction(
          "KURTOSIS_POP",
          null,
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.AVG_AGG_FUNCTION,
          null,
          OperandTypes.NUMERIC,
          SqlFunctionCategory.NUMERIC,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * Computes a fourth statistical moment typically used to measure the shape, as
   * defined by the normal distribution, of the observed data distribution of a
   * column about the mean.<br /><br />
   */
  public static final SqlAggFunction KURTOSIS_SAMP = new SqlAggFunction(
          "KURTOSIS_SAMP",
          null,
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.AVG_AGG_FUNCTION,
          null,
          OperandTypes.NUMERIC,
          SqlFunctionCategory.NUMERIC,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * Computes a fourth statistical moment typically used to measure the shape, as
   * defined by the normal distribution, of the observed data distribution of a
   * column about the mean.<br /><br />
   */
  public static final SqlAggFunction KURT_POP = new SqlAggFunction(
          "KURT_POP",
          null,
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.AVG_AGG_FUNCTION,
          null,
          OperandTypes.NUMERIC,
          SqlFunctionCategory.NUMERIC,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * Computes a fourth statistical moment typically used to measure the shape, as
   * defined by the normal distribution, of the observed data distribution of a
   * column about the mean.<br /><br />
   */
  public static final SqlAggFunction KURT_SAMP = new SqlAggFunction(
          "KURT_SAMP",
          null,
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.AVG_AGG_FUNCTION,
          null,
          OperandTypes.NUMERIC,
          SqlFunctionCategory.NUMERIC,
          false,
          false,
          Optionality.FORBIDDEN) {
  };


  /**
   * Computes the skewness (the moment that measures the lack of symmetry) of the
   * observed data distribution of a column about the mean as defined by the
   * normal distribution.<br /><br />
   */
  public static final SqlAggFunction SKEW = new SqlAggFunction(
          "SKEW",
          null,
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.AVG_AGG_FUNCTION,
          null,
          OperandTypes.NUMERIC,
          SqlFunctionCategory.NUMERIC,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * Computes the skewness (the moment that measures the lack of symmetry) of the
   * observed data distribution of a column about the mean as defined by the
   * normal distribution.<br /><br />
   */
  public static final SqlAggFunction SKEWNESS = new SqlAggFunction(
          "SKEWNESS",
          null,
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.AVG_AGG_FUNCTION,
          null,
          OperandTypes.NUMERIC,
          SqlFunctionCategory.NUMERIC,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * Computes the skewness (the moment that measures the lack of symmetry) of the
   * observed data distribution of a column about the mean as defined by the
   * normal distribution.<br /><br />
   */
  public static final SqlAggFunction SKEWNESS_POP = new SqlAggFunction(
          "SKEWNESS_POP",
          null,
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.AVG_AGG_FUNCTION,
          null,
          OperandTypes.NUMERIC,
          SqlFunctionCategory.NUMERIC,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * Computes the skewness (the moment that measures the lack of symmetry) of the
   * observed data distribution of a column about the mean as defined by the
   * normal distribution.<br /><br />
   */
  public static final SqlAggFunction SKEWNESS_SAMP = new SqlAggFunction(
          "SKEWNESS_SAMP",
          null,
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.AVG_AGG_FUNCTION,
          null,
          OperandTypes.NUMERIC,
          SqlFunctionCategory.NUMERIC,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * Computes the skewness (the moment that measures the lack of symmetry) of the
   * observed data distribution of a column about the mean as defined by the
   * normal distribution.<br /><br />
   */
  public static final SqlAggFunction SKEW_POP = new SqlAggFunction(
          "SKEW_POP",
          null,
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.AVG_AGG_FUNCTION,
          null,
          OperandTypes.NUMERIC,
          SqlFunctionCategory.NUMERIC,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * Computes the skewness (the moment that measures the lack of symmetry) of the
   * observed data distribution of a column about the mean as defined by the
   * normal distribution.<br /><br />
   */
  public static final SqlAggFunction SKEW_SAMP = new SqlAggFunction(
          "SKEW_SAMP",
          null,
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.AVG_AGG_FUNCTION,
          null,
          OperandTypes.NUMERIC,
          SqlFunctionCategory.NUMERIC,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * Returns the product of a set of numbers.
   * <br />
   * The following values are possible:
   * <ul>
   * <li>For integer columns, the returned column is type long.</li>
   * <li>For other numeric columns, results are expressed as a double value.</li>
   * </ul>
   */
  public static final SqlAggFunction PRODUCT = new SqlAggFunction(
          "PRODUCT",
          null,
          SqlKind.OTHER_FUNCTION,
          PRODUCT_RETURN_TYPE,
          null,
          OperandTypes.NUMERIC,
          SqlFunctionCategory.NUMERIC,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * ST_ClusterDBSCAN( &lt;column0&gt;, &lt;eps&gt;, &lt;minPoints&gt; ) OVER (...)
   */
  public static final SqlAggFunction ST_CLUSTERDBSCAN = new SqlAggFunction(
      "ST_ClusterDBSCAN",
      null,
      SqlKind.OTHER_FUNCTION,
      ReturnTypes.BIGINT.andThen(SqlTypeTransforms.TO_NULLABLE),
      null,
      OperandTypes.family(SqlTypeFamily.ANY, SqlTypeFamily.NUMERIC, SqlTypeFamily.NUMERIC),
      SqlFunctionCategory.SYSTEM,
      false,
      false,
      Optionality.FORBIDDEN) {
    // Frame clauses such as ROWS or RANGE are rejected in the OVER clause.
    @Override public boolean allowsFraming() {
      return false;
    }
  };


  /**
   * STXY_ClusterDBSCAN( &lt;X coordinate column&gt;, &lt;Y coordinate column&gt;, &lt;eps&gt;, &lt;minPts&gt; ) OVER
   * ( PARTITION BY ... ORDER BY ... )
   */
  public static final SqlAggFunction STXY_CLUSTERDBSCAN = new SqlAggFunction(
      "STXY_ClusterDBSCAN",
      null,
      SqlKind.OTHER_FUNCTION,
      ReturnTypes.BIGINT.andThen(SqlTypeTransforms.TO_NULLABLE),
      null,
      OperandTypes.family(SqlTypeFamily.NUMERIC, SqlTypeFamily.NUMERIC, SqlTypeFamily.NUMERIC,
          SqlTypeFamily.NUMERIC),
      SqlFunctionCategory.SYSTEM,
      false,
      false,
      Optionality.FORBIDDEN) {
    // As with ST_CLUSTERDBSCAN, no window frame is allowed.
    @Override public boolean allowsFraming() {
      return false;
    }
  };


  /**
   * Returns an array of all unique values for the given field.
   */
  public static final SqlAggFunction JSON_ARRAYAGG_DISTINCT = new SqlAggFunction(
          "JSON_ARRAYAGG_DISTINCT",
          null,
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.VARCHAR_2000,
          InferTypes.ANY_NULLABLE,
          OperandTypes.family(SqlTypeFamily.ANY),
          SqlFunctionCategory.SYSTEM,
          false,
          false,
          Optionality.OPTIONAL) {
  };

  /**
   * STRING_AGG(expression [, delimiter]) OVER (PARTITION BY ... ORDER BY ... )<br />
   * Concatenates the values of the given field.
   */
  public static final SqlAggFunction STRING_AGG = SqlBasicAggFunction
          .create(SqlKind.STRING_AGG, SqlStdOperatorTable.LISTAGG.getReturnTypeInference(),
                  OperandTypes.STRING.or(OperandTypes.STRING_STRING))
          .withFunctionType(SqlFunctionCategory.SYSTEM)
          .withSyntax(SqlSyntax.ORDERED_FUNCTION);

  /**
   * Concatenates the unique values of the given field.
   */
  public static final SqlAggFunction STRING_AGG_DISTINCT = new SqlAggFunction(
          "STRING_AGG_DISTINCT",
          null,
          SqlKind.OTHER_FUNCTION,
          SqlStdOperatorTable.LISTAGG.getReturnTypeInference(),
          InferTypes.ANY_NULLABLE,
          OperandTypes.ANY.or(OperandTypes.family(SqlTypeFamily.ANY, SqlTypeFamily.CHARACTER)),
          SqlFunctionCategory.SYSTEM,
          false,
          false,
          Optionality.OPTIONAL) {
  };

  /**
   * Return type of ARRAY_AGG: a nullable array of the operand type, or a nullable
   * VARCHAR(2000) when the operand is itself an array or of type ANY.
   */
  private static final SqlReturnTypeInference ARRAY_AGG_RETURN_TYPE = ReturnTypes.andThen(
          ReturnTypes::stripOrderBy,
          opBinding -> {
            // Operand 0 is the aggregated value once stripOrderBy has removed the ordering
            // operands. Example: ARRAY_AGG over INTEGER gives a nullable INTEGER ARRAY; over an
            // INTEGER ARRAY or ANY it gives nullable VARCHAR(2000).
            final RelDataType elementType = opBinding.getOperandType(0);
            if (elementType.getSqlTypeName() == SqlTypeName.ARRAY || elementType.getSqlTypeName() == SqlTypeName.ANY) {
              final RelDataTypeFactory tf = opBinding.getTypeFactory();
              RelDataType returnType = tf.createSqlType(SqlTypeName.VARCHAR, 2000);
              return tf.createTypeWithNullability(returnType, true);
            } else {
              RelDataType returnType = ReturnTypes.TO_ARRAY.inferReturnType(opBinding);
              return opBinding.getTypeFactory().createTypeWithNullability(returnType, true);
            }
          });

  /**
   * Returns an array of all observed field values (AGG function)
   */
  public static final SqlAggFunction ARRAY_AGG = SqlBasicAggFunction
          .create("ARRAY_AGG", SqlKind.ARRAY_AGG, ARRAY_AGG_RETURN_TYPE, OperandTypes.ANY)
          .withFunctionType(SqlFunctionCategory.SYSTEM)
          .withSyntax(SqlSyntax.ORDERED_FUNCTION)
          .withAllowsNullTreatment(true);

  /**
   * Returns an array of all unique values for the given field. (AGG function)
   */
  public static final SqlAggFunction ARRAY_AGG_DISTINCT = SqlBasicAggFunction
          .create("ARRAY_AGG_DISTINCT", SqlKind.ARRAY_AGG, ARRAY_AGG_RETURN_TYPE, OperandTypes.ANY)
          .withFunctionType(SqlFunctionCategory.SYSTEM)
          .withSyntax(SqlSyntax.ORDERED_FUNCTION)
          .withAllowsNullTreatment(true);

  /**
   * Same kind as VARIANCE_POP; the two differ only in name.
   */
  public static final SqlAggFunction VAR =
          new SqlAvgAggFunction("VAR", SqlKind.VAR_POP);

  public static final SqlAggFunction VARIANCE_POP =
          new SqlAvgAggFunction("VARIANCE_POP", SqlKind.VAR_POP);

  /**
   * var_samp(double) OVER (...) VARIANCE_SAMP(x)
   * <br />
   * Returns the sample variance (square of the standard deviation) of a numeric
   * expression. Missing or NULL values are ignored.
   * <br />
   * The following calculation is used:
   * Numerator = (sum of squares) - (sum^2 / count)
   * <br />
   * Denominator = (count - 1)
   * <br />
   * Result = numerator / denominator
   */
  public static final SqlAggFunction VARIANCE_SAMP =
          new SqlAvgAggFunction("VARIANCE_SAMP", SqlKind.VAR_SAMP);

  /**
   * Carries kind AVG under a different name.
   */
  public static final SqlAggFunction MEAN =
      new SqlAvgAggFunction("MEAN", SqlKind.AVG);

  /**
   * regr_avgx(double, double) OVER (...) REGR_AVGX(x, y)
   * <br />
   * Calculates the average of the independent variable of a linear regression.
   * <br />
   * The following calculation is used: sum(x) / count(*)
   */
  public static final SqlAggFunction REGR_AVGX = new SqlAggFunction(
          "REGR_AVGX",
          null,
          SqlKind.OTHER_FUNCTION,
          DOUBLE_NULLABLE_IF_EMPTY,
          null,
          OperandTypes.NUMERIC_NUMERIC,
          SqlFunctionCategory.NUMERIC,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * regr_avgy(double, double) OVER (...) REGR_AVGY(x, y)
   * <br />
   * Calculates the average of the dependent variable of a linear regression.
   * <br />
   * The following calculation is used: sum(y) / count(*)
   */
  public static final SqlAggFunction REGR_AVGY = new SqlAggFunction(
          "REGR_AVGY",
          null,
          SqlKind.OTHER_FUNCTION,
          DOUBLE_NULLABLE_IF_EMPTY,
          null,
          OperandTypes.NUMERIC_NUMERIC,
          SqlFunctionCategory.NUMERIC,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * regr_count(double, double) OVER (...) REGR_COUNT(x, y)
   * <br />
   * Calculate the number of rows in a linear regression. Both arguments must be non-NULL.
   */
  public static final SqlAggFunction REGR_COUNT = new SqlAggFunction(
          "REGR_COUNT",
          null,
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.BIGINT,
          null,
          OperandTypes.NUMERIC_NUMERIC,
          SqlFunctionCategory.NUMERIC,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * regr_intercept(double, double) OVER (...) REGR_INTERCEPT(x, y)
   * <br />
   * Calculate y-intercept of a linear regression.
   * <br />
   * The following calculation is used: (sum(x**2) * sum(y) - sum(x) * sum(x*y)) / (count(*) * sum(x**2) - sum(x)**2).
   * Both arguments must be non-NULL.
   */
  public static final SqlAggFunction REGR_INTERCEPT = new SqlAggFunction(
          "REGR_INTERCEPT",
          null,
          SqlKind.OTHER_FUNCTION,
          DOUBLE_NULLABLE_IF_EMPTY,
          null,
          OperandTypes.NUMERIC_NUMERIC,
          SqlFunctionCategory.NUMERIC,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * regr_r2(double, double) OVER (...) REGR_R2(x, y)
   * <br />
   * Calculate the coefficient of determination of a linear regression.
   * <br />
   * The following calculation is used: Numerator = count(*) * sum(x*y) - sum(x) * sum(y).
   * Denominator = (sqrt(count(*) * sum(x**2) - sum(x)**2 ) * sqrt(count(*) * sum(y**2) - sum(y)**2))
   */
  public static final SqlAggFunction REGR_R2 = new SqlAggFunction(
          "REGR_R2",
          null,
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.DOUBLE_FORCE_NULLABLE,
          null,
          OperandTypes.NUMERIC_NUMERIC,
          SqlFunctionCategory.NUMERIC,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * regr_slope(double, double) OVER (...) REGR_SLOPE(x, y)
   * <br />
   * Calculate the slope of a linear regression line.
   * <br />
   * The following calculation is used: (count(*) * sum(x*y) - sum(x) * sum(y)) / (count(*) * sum(x**2) - sum(x)**2 )
   * Both arguments must be non-NULL.
   */
  public static final SqlAggFunction REGR_SLOPE = new SqlAggFunction(
          "REGR_SLOPE",
          null,
          SqlKind.OTHER_FUNCTION,
          DOUBLE_NULLABLE_IF_EMPTY,
          null,
          OperandTypes.NUMERIC_NUMERIC,
          SqlFunctionCategory.NUMERIC,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * regr_sxx(double, double) OVER (...) REGR_SXX(x, y)
   * <br />
   * Computing the sum of squares of a numeric expression.
   * <br />
   * The following calculation is used: sum(x**2) - (sum(x)**2 / count(*)
   */
  public static final SqlAggFunction REGR_SXX = new SqlAggFunction(
          "REGR_SXX",
          null,
          SqlKind.OTHER_FUNCTION,
          DOUBLE_NULLABLE_IF_EMPTY,
          null,
          OperandTypes.NUMERIC_NUMERIC,
          SqlFunctionCategory.NUMERIC,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * regr_sxy(double, double) OVER (...) REGR_SXY(x, y)
   * <br />
   * Computing the sum of products of a numeric expression.
   * <br />
   * The following calculation is used: sum(x*y) - (sum(x)*sum(y) / count(*)
   */
  public static final SqlAggFunction REGR_SXY = new SqlAggFunction(
          "REGR_SXY",
          null,
          SqlKind.OTHER_FUNCTION,
          DOUBLE_NULLABLE_IF_EMPTY,
          null,
          OperandTypes.NUMERIC_NUMERIC,
          SqlFunctionCategory.NUMERIC,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * regr_syy(double, double) OVER (...) REGR_SYY(x, y)
   * <br />
   * Computing the sum of squares of a numeric expression.
   * <br />
   * The following calculation is used: sum(y**2) - (sum(y)**2 / count(*)
   */
  public static final SqlAggFunction REGR_SYY = new SqlAggFunction(
          "REGR_SYY",
          null,
          SqlKind.OTHER_FUNCTION,
          DOUBLE_NULLABLE_IF_EMPTY,
          null,
          OperandTypes.NUMERIC_NUMERIC,
          SqlFunctionCategory.NUMERIC,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * Takes either one numeric operand or none.
   */
  public static final SqlAggFunction KI_REPLICATE_GROUP_BY = new SqlAggFunction(
      "KI_REPLICATE_GROUP_BY",
      null,
      SqlKind.OTHER_FUNCTION,
      ReturnTypes.INTEGER,
      null,
      OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.NILADIC),
      SqlFunctionCategory.SYSTEM,
      false,
      false,
      Optionality.FORBIDDEN) {
  };

  /**
   * SQL approx_percentile function, with different param order than PERCENTILE
   */
  public static final SqlAggFunction APPROX_PERCENTILE = new SqlAggFunction(
          "APPROX_PERCENTILE",
          null,
          SqlKind.OTHER_FUNCTION,
          DOUBLE_NULLABLE_IF_EMPTY,
          null,
          OperandTypes.NUMERIC_NUMERIC,
          SqlFunctionCategory.NUMERIC,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * SQL approx_median, like approx_percentile(value, 0.5).
   */
  public static final SqlAggFunction APPROX_MEDIAN = new SqlAggFunction(
          "APPROX_MEDIAN",
          null,
          SqlKind.OTHER_FUNCTION,
          DOUBLE_NULLABLE_IF_EMPTY,
          null,
          OperandTypes.NUMERIC,
          SqlFunctionCategory.NUMERIC,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * Finds the value of the first argument for a set of rows, for which the
   * second argument reaches its minimum value.
   *
   * <p>select arg_min(gender, amount) from ...</p>
   */
  public static final SqlAggFunction ARG_MIN = new SqlAggFunction(
          "ARG_MIN",
          null,
          SqlKind.OTHER_FUNCTION,
          ARG1_NULLABLE_IF_EMPTY,
          null,
          OperandTypes.family(SqlTypeFamily.ANY, SqlTypeFamily.ANY),
          SqlFunctionCategory.SYSTEM,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * Finds the value of the first argument for a set of rows, for which the
   * second argument reaches its maximum value.
   *
   * <p>select arg_max(gender, amount) from ...</p>
   */
  public static final SqlAggFunction ARG_MAX = new SqlAggFunction(
          "ARG_MAX",
          null,
          SqlKind.OTHER_FUNCTION,
          ARG1_NULLABLE_IF_EMPTY,
          null,
          OperandTypes.family(SqlTypeFamily.ANY, SqlTypeFamily.ANY),
          SqlFunctionCategory.SYSTEM,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * Finds the first value for a set of rows, ordered by the second argument.
   *
   * <p>select first(gender, amount) from ...</p>
   */
  public static final SqlAggFunction FIRST = new SqlAggFunction(
          "FIRST",
          null,
          SqlKind.OTHER_FUNCTION,
          ARG0_NULLABLE_IF_EMPTY,
          null,
          OperandTypes.family(SqlTypeFamily.ANY, SqlTypeFamily.ANY),
          SqlFunctionCategory.SYSTEM,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * Finds the last value for a set of rows, ordered by the second argument.
   *
   * <p>select last(gender, amount) from ...</p>
   */
  public static final SqlAggFunction LAST = new SqlAggFunction(
          "LAST",
          null,
          SqlKind.OTHER_FUNCTION,
          ARG0_NULLABLE_IF_EMPTY,
          null,
          OperandTypes.family(SqlTypeFamily.ANY, SqlTypeFamily.ANY),
          SqlFunctionCategory.SYSTEM,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * Shares kind STDDEV_POP with STDEV_POP.
   */
  public static final SqlAggFunction STDEV =
          new SqlAvgAggFunction("STDEV", SqlKind.STDDEV_POP);

  /** The <code>STDEV_POP</code> aggregate function, which returns the standard
   * deviation of a population (the square root of the variance). */
  public static final SqlAggFunction STDEV_POP =
          new SqlAvgAggFunction("STDEV_POP", SqlKind.STDDEV_POP);

  /** The <code>STDEV_SAMP</code> aggregate function, which returns the standard
   * deviation of a sample (the square root of the variance). */
  public static final SqlAggFunction STDEV_SAMP =
          new SqlAvgAggFunction("STDEV_SAMP", SqlKind.STDDEV_SAMP);

  // ST_Extent Aggregate Function
  public static final SqlAggFunction ST_EXTENT = new SqlAggFunction(
          "ST_EXTENT",
          null,
          SqlKind.OTHER_FUNCTION,
          GEOMETRY_NULLABLE_IF_EMPTY,
          null,
          OperandTypes.ANY,
          SqlFunctionCategory.SYSTEM,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * ST_Aggregate_Collect Aggregate Function
   */
  public static final SqlAggFunction ST_AGGREGATE_COLLECT = new SqlAggFunction(
          "ST_AGGREGATE_COLLECT",
          null,
          SqlKind.OTHER_FUNCTION,
          GEOMETRY_NULLABLE_IF_EMPTY,
          null,
          OperandTypes.ANY,
          SqlFunctionCategory.SYSTEM,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * ST_Aggregate_Intersection Aggregate Function
   */
  public static final SqlAggFunction ST_AGGREGATE_INTERSECTION = new SqlAggFunction(
          "ST_AGGREGATE_INTERSECTION",
          null,
          SqlKind.OTHER_FUNCTION,
          GEOMETRY_NULLABLE_IF_EMPTY,
          null,
          OperandTypes.ANY,
          SqlFunctionCategory.SYSTEM,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * ST_Collect_Aggregate Aggregate Function
   */
  public static final SqlAggFunction ST_COLLECT_AGGREGATE = new SqlAggFunction(
          "ST_COLLECT_AGGREGATE",
          null,
          SqlKind.OTHER_FUNCTION,
          GEOMETRY_NULLABLE_IF_EMPTY,
          null,
          OperandTypes.ANY,
          SqlFunctionCategory.SYSTEM,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * ST_Dissolve Aggregate Function
   */
  public static final SqlAggFunction ST_DISSOLVE = new SqlAggFunction(
          "ST_DISSOLVE",
          null,
          SqlKind.OTHER_FUNCTION,
          GEOMETRY_NULLABLE_IF_EMPTY,
          null,
          OperandTypes.ANY,
          SqlFunctionCategory.SYSTEM,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * ST_Union_Aggregate Aggregate Function
   */
  public static final SqlAggFunction ST_UNION_AGGREGATE = new SqlAggFunction(
          "ST_UNION_AGGREGATE",
          null,
          SqlKind.OTHER_FUNCTION,
          GEOMETRY_NULLABLE_IF_EMPTY,
          null,
          OperandTypes.ANY,
          SqlFunctionCategory.SYSTEM,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * ST_DissolveOverlapping Aggregate Function
   */
  public static final SqlAggFunction ST_DISSOLVEOVERLAPPING = new SqlAggFunction(
          "ST_DISSOLVEOVERLAPPING",
          null,
          SqlKind.OTHER_FUNCTION,
          GEOMETRY_NULLABLE_IF_EMPTY,
          null,
          OperandTypes.ANY,
          SqlFunctionCategory.SYSTEM,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * ST_INTERSECTION_AGGREGATE Aggregate Function
   */
  public static final SqlAggFunction ST_INTERSECTION_AGGREGATE = new SqlAggFunction(
          "ST_INTERSECTION_AGGREGATE",
          null,
          SqlKind.OTHER_FUNCTION,
          GEOMETRY_NULLABLE_IF_EMPTY,
          null,
          OperandTypes.ANY,
          SqlFunctionCategory.SYSTEM,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * Exactly three operands of any type. The result is non-null unless the group is empty or
   * filtered.
   */
  public static final SqlAggFunction ST_LINESTRINGFROMORDEREDPOINTS = new SqlAggFunction(
          "ST_LINESTRINGFROMORDEREDPOINTS",
          null,
          SqlKind.OTHER_FUNCTION,
          LINESTRING_RETURN_TYPE,
          null,
          OperandTypes.family(SqlTypeFamily.ANY, SqlTypeFamily.ANY, SqlTypeFamily.ANY),
          SqlFunctionCategory.SYSTEM,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * The 3D form takes exactly four operands.
   */
  public static final SqlAggFunction ST_LINESTRINGFROMORDEREDPOINTS3D = new SqlAggFunction(
          "ST_LINESTRINGFROMORDEREDPOINTS3D",
          null,
          SqlKind.OTHER_FUNCTION,
          LINESTRING_RETURN_TYPE,
          null,
          OperandTypes.family(SqlTypeFamily.ANY, SqlTypeFamily.ANY, SqlTypeFamily.ANY, SqlTypeFamily.ANY),
          SqlFunctionCategory.SYSTEM,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * The result is always nullable, whatever the operands.
   */
  public static final SqlAggFunction ST_POLYGONIZE = new SqlAggFunction(
          "ST_POLYGONIZE",
          null,
          SqlKind.OTHER_FUNCTION,
          GEOMETRY_TYPE.andThen(SqlTypeTransforms.FORCE_NULLABLE),
          null,
          OperandTypes.ANY,
          SqlFunctionCategory.SYSTEM,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * Needs at least one operand.
   */
  public static final SqlAggFunction ST_TRACKDURATION = new SqlAggFunction(
          "ST_TRACKDURATION",
          null,
          SqlKind.OTHER_FUNCTION,
          BIGINT_NULLABLE_IF_EMPTY,
          null,
          OperandTypes.variadic(SqlOperandCountRanges.from(1)),
          SqlFunctionCategory.SYSTEM,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * Needs at least three operands.
   */
  public static final SqlAggFunction ST_TRACKLENGTH = new SqlAggFunction(
          "ST_TRACKLENGTH",
          null,
          SqlKind.OTHER_FUNCTION,
          DOUBLE_NULLABLE_IF_EMPTY,
          null,
          OperandTypes.variadic(SqlOperandCountRanges.from(3)),
          SqlFunctionCategory.SYSTEM,
          false,
          false,
          Optionality.FORBIDDEN) {
  };

  /**
   * Exactly two operands of the same type family; the result is their least restrictive type.
   */
  public static final SqlFunction GREATEST = new SqlFunction("GREATEST",
          SqlKind.OTHER_FUNCTION, ReturnTypes.LEAST_RESTRICTIVE, null,
          OperandTypes.SAME_SAME, SqlFunctionCategory.SYSTEM);

  /**
   * The boolean selects the WITH ORDINALITY form.
   */
  public static final SqlUnnestJsonArrayOperator UNNEST_JSON_ARRAY = new SqlUnnestJsonArrayOperator(false);
  public static final SqlUnnestJsonArrayOperator UNNEST_JSON_ARRAY_WITH_ORDINALITY = new SqlUnnestJsonArrayOperator(true);

  public static final SqlUnnestJsonObjectOperator UNNEST_JSON_OBJECT = new SqlUnnestJsonObjectOperator(false);
  public static final SqlUnnestJsonObjectOperator UNNEST_JSON_OBJECT_WITH_ORDINALITY = new SqlUnnestJsonObjectOperator(true);

  /** The <code>NVL</code> function. */
  public static final SqlFunction NVL = new SqlFunction("NVL",
      SqlKind.NVL,
      ReturnTypes.cascade(ReturnTypes.LEAST_RESTRICTIVE,
          SqlTypeTransforms.TO_NULLABLE_ALL),
      null,
      OperandTypes.SAME_SAME,
      SqlFunctionCategory.SYSTEM);

  /** The <code>TRANSLATE3</code> function. */
  public static final SqlFunction TRANSLATE3 = new SqlTranslate3Function();

  /** The <code>DECODE</code> function allows you to compare values and specify default result types. */
  public static final SqlFunction DECODE = SqlLibraryOperators.DECODE;

  /** The <code>MIDADEX_CHUNK</code> function. */
  public static final SqlFunction MIDADEX_CHUNK = new SqlKIFunction("MIDADEX_CHUNK", ReturnTypes.INTEGER_NULLABLE);

  /** The <code>MIDADEX_PARTITION</code> function. */
  public static final SqlFunction MIDADEX_PARTITION = new SqlKIFunction("MIDADEX_PARTITION",
      ReturnTypes.INTEGER_NULLABLE);

  /** The <code>MIDADEX_RANK</code> function. */
  public static final SqlFunction MIDADEX_RANK = new SqlKIFunction("MIDADEX_RANK", ReturnTypes.INTEGER_NULLABLE);

  /** The <code>MIDADEX_TOM</code> function. */
  public static final SqlFunction MIDADEX_TOM = new SqlKIFunction("MIDADEX_TOM", ReturnTypes.INTEGER_NULLABLE);

  /** The <code>KI_CHUNK</code> function. */
  public static final SqlFunction KI_CHUNK = new SqlKIFunction("KI_CHUNK", ReturnTypes.INTEGER_NULLABLE);

  /** The <code>KI_CHUNK_ID</code> function. */
  public static final SqlFunction KI_CHUNK_ID = new SqlKIFunction("KI_CHUNK_ID", ReturnTypes.INTEGER_NULLABLE);

  /** The <code>KI_CHUNK_INDEX</code> function. */
  public static final SqlFunction KI_CHUNK_INDEX = new SqlKIFunction("KI_CHUNK_INDEX", ReturnTypes.INTEGER_NULLABLE);

  /** The <code>KI_CHUNK_OFFSET</code> function. */
  public static final SqlFunction KI_CHUNK_OFFSET = new SqlKIFunction("KI_CHUNK_OFFSET", ReturnTypes.INTEGER_NULLABLE);

  /** The <code>KI_MATCH_COLUMN</code> function. */
  public static final SqlFunction KI_MATCH_COLUMN = new SqlKIFunction("KI_MATCH_COLUMN",
      ReturnTypes.INTEGER_NULLABLE);

  /** The <code>KI_MATCH_COLUMN_REMOVE</code> function. */
  public static final SqlFunction KI_MATCH_COLUMN_REMOVE = new SqlKIFunction("KI_MATCH_COLUMN_REMOVE",
      ReturnTypes.INTEGER_NULLABLE);

  /** The <code>KI_PARTITION</code> function. */
  public static final SqlFunction KI_PARTITION = new SqlKIFunction("KI_PARTITION", ReturnTypes.INTEGER_NULLABLE);

  /** The <code>KI_RANK</code> function. */
  public static final SqlFunction KI_RANK = new SqlKIFunction("KI_RANK", ReturnTypes.INTEGER_NULLABLE);

  /** The <code>KI_REPLICATE</code> function. */
  public static final SqlFunction KI_REPLICATE = new SqlKIFunction("KI_REPLICATE", ReturnTypes.INTEGER_NULLABLE);

  /** The <code>KI_REPLICATE_REMOVE</code> function. */
  public static final SqlFunction KI_REPLICATE_REMOVE = new SqlKIFunction("KI_REPLICATE_REMOVE",
      ReturnTypes.INTEGER_NULLABLE);

  /** The <code>KI_TOM</code> function. */
  public static final SqlFunction KI_TOM = new SqlKIFunction("KI_TOM", ReturnTypes.INTEGER_NULLABLE);

  /** The <code>KI_GRAPH_CONST_OP</code> function. */
  public static final SqlFunction KI_GRAPH_CONST_OP = new SqlFunction("KI_GRAPH_CONST_OP",
      SqlKind.OTHER_FUNCTION,
      ReturnTypes.ARG0,
      null,
      OperandTypes.ANY,
      SqlFunctionCategory.SYSTEM) {
    // Non-deterministic and dynamic, so the call is neither folded into a constant nor treated as
    // fixed across executions.
    @Override
    public boolean isDeterministic() {
      return false;
    }

    @Override public boolean isDynamicFunction() {
      return true;
    }
  };

  /** The <code>VERSION</code> function. */
  public static final SqlFunction VERSION =
      new SqlFunction("VERSION",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.explicit(SqlTypeName.VARCHAR, 64),
          null,
          OperandTypes.NILADIC,
          SqlFunctionCategory.SYSTEM);

  /** The <code>EXCLUDE_LIST</code> function.
   * This function accepts a bunch of columns, and returns a list of the columns to be excluded from Dynamic Pivot
   * (JSON Flattening) endpoint.
   */
  public static final SqlFunction EXCLUDE_LIST =
      new SqlFunction("EXCLUDE_LIST",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.cascade(ReturnTypes.explicit(SqlTypeName.VARCHAR, 64), SqlTypeTransforms.FORCE_NULLABLE),
          null,
          OperandTypes.VARIADIC,
          SqlFunctionCategory.SYSTEM);

  /** The <code>KI_RECORD_ID</code> function. */
  public static final SqlFunction KI_RECORD_ID =
      new SqlFunction("KI_RECORD_ID",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.explicit(SqlTypeName.BIGINT),
          null,
          OperandTypes.ONE_OR_MORE,
          SqlFunctionCategory.SYSTEM);

  /** The <code>KI_SHARD_KEY</code> function. */
  public static final SqlFunction KI_SHARD_KEY =
      new SqlFunction("KI_SHARD_KEY",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.INTEGER,
          null,
          OperandTypes.ONE_OR_MORE,
          SqlFunctionCategory.NUMERIC);

  /** The <code>KI_SHARD_KEY_REMOVE</code> function. */
  public static final SqlFunction KI_SHARD_KEY_REMOVE =
      new SqlFunction("KI_SHARD_KEY_REMOVE",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.INTEGER,
          null,
          OperandTypes.ONE_OR_MORE,
          SqlFunctionCategory.NUMERIC);

  /** The <code>KI_CHUNK_MIN</code> function. */
  public static final SqlFunction KI_CHUNK_MIN =
      new SqlFunction("KI_CHUNK_MIN",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.ARG0_NULLABLE,
          null,
          OperandTypes.ONE_OR_MORE,
          SqlFunctionCategory.NUMERIC);

  /** The <code>KI_CHUNK_MAX</code> function. */
  public static final SqlFunction KI_CHUNK_MAX =
      new SqlFunction("KI_CHUNK_MAX",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.ARG0_NULLABLE,
          null,
          OperandTypes.ONE_OR_MORE,
          SqlFunctionCategory.NUMERIC);

  public static final SqlFunction KI_SSQ_VAR = new SqlFunction("KI_SSQ_VAR",
      SqlKind.OTHER_FUNCTION,
      ReturnTypes.ARG1,
      null,
      OperandTypes.family(SqlTypeFamily.ANY, SqlTypeFamily.ANY),
      SqlFunctionCategory.SYSTEM) {
    // Deterministic but dynamic, so its value is not assumed to stay the same across executions.
    @Override
    public boolean isDeterministic() {
      return true;
    }

    @Override public boolean isDynamicFunction() {
      return true;
    }
  };

  /**
   * Accepts one or more operands of any type and returns nullable VARCHAR(32).
   */
  public static final SqlFunction TO_CHAR = new SqlFunction("TO_CHAR",
      SqlKind.OTHER_FUNCTION,
      ReturnTypes.explicit(SqlTypeName.VARCHAR, 32).andThen(SqlTypeTransforms.TO_NULLABLE),
      null,
      OperandTypes.ONE_OR_MORE,
      SqlFunctionCategory.SYSTEM);

  /**
   * Takes the type of operand 2, so at least three operands are needed for type inference.
   */
  public static final SqlFunction DATEADD = new SqlFunction("DATEADD",
      SqlKind.OTHER_FUNCTION,
      ReturnTypes.ARG2_NULLABLE, null,
      OperandTypes.ONE_OR_MORE,
      SqlFunctionCategory.SYSTEM);

  /**
   * Takes the type of operand 1, so at least two operands are needed.
   */
  public static final SqlFunction DATE_TRUNC = new SqlFunction("DATE_TRUNC",
      SqlKind.OTHER_FUNCTION,
      ReturnTypes.ARG1_NULLABLE, null,
      OperandTypes.ONE_OR_MORE,
      SqlFunctionCategory.SYSTEM);

  /** Aliases for time unit names, mapping each alias to its canonical unit.
    *
    * <p>Aliases are added for the identity mapping as well as for
    * abbreviations such as "MS".
    */
  public static final Map<String, String> TIME_UNIT_ALIASES =
    ImmutableMap.<String, String>builder()
      // MILLISECOND
      .put("MS", "MILLISECOND")
      .put("MILLISECOND", "MILLISECOND")
      .put("MILLISECONDS", "MILLISECOND")
      .put("SQL_TSI_MILLISECOND", "MILLISECOND")
      // SECOND
      .put("S", "SECOND")
      .put("SS", "SECOND")
      .put("SECOND", "SECOND")
      .put("SECONDS", "SECOND")
      .put("SQL_TSI_SECOND", "SECOND")
      // MINUTE
      .put("N", "MINUTE")
      .put("MI", "MINUTE")
      .put("MINUTE", "MINUTE")
      .put("MINUTES", "MINUTE")
      .put("SQL_TSI_MINUTE", "MINUTE")
      // HOUR
      .put("HH", "HOUR")
      .put("HOUR", "HOUR")
      .put("HOURS", "HOUR")
      .put("SQL_TSI_HOUR", "HOUR")
      // DAY
      .put("D", "DAY")
      .put("DD", "DAY")
      .put("DAY", "DAY")
      .put("DAYS", "DAY")
      .put("SQL_TSI_DAY", "DAY")
      // WEEK
      .put("WK", "WEEK")
      .put("WW", "WEEK")
      .put("WEEK", "WEEK")
      .put("WEEKS", "WEEK")
      .put("SQL_TSI_WEEK", "WEEK")
      // MONTH
      .put("M", "MONTH")
      .put("MM", "MONTH")
      .put("MONTH", "MONTH")
      .put("MONTHS", "MONTH")
      .put("SQL_TSI_MONTH", "MONTH")
      // QUARTER
      .put("Q", "QUARTER")
      .put("QQ", "QUARTER")
      .put("QUARTER", "QUARTER")
      .put("QUARTERS", "QUARTER")
      .put("SQL_TSI_QUARTER", "QUARTER")
      // YEAR
      .put("YY", "YEAR")
      .put("YYYY", "YEAR")
      .put("YEAR", "YEAR")
      .put("YEARS", "YEAR")
      .put("SQL_TSI_YEAR", "YEAR")
      .build();

  /**
   * Adds each alias in TIME_UNIT_ALIASES that baseTimeFrameSet does not already resolve, so
   * existing frames and aliases take priority. Example: "MS" maps to MILLISECOND only when the
   * base set has no "MS".
   */
  public static TimeFrameSet addTimeUnitAliases(TimeFrameSet baseTimeFrameSet) {
    final TimeFrameSet.Builder builder = TimeFrameSet.builder().addAll(baseTimeFrameSet);
    for (Map.Entry<String, String> aliasEntry : TIME_UNIT_ALIASES.entrySet()) {
      if (null == baseTimeFrameSet.getOpt(aliasEntry.getKey())) {
        builder.addAlias(aliasEntry.getKey(), aliasEntry.getValue());
      }
    }
    return builder.build();
  }

  public static final SqlFunction DATEDIFF = new SqlFunction("DATEDIFF",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.INTEGER_NULLABLE, null,
          OperandTypes.ONE_OR_MORE,
          SqlFunctionCategory.SYSTEM);

  public static final SqlFunction REGEXP_LIKE = new SqlFunction("REGEXP_LIKE",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.BOOLEAN_NULLABLE, null,
          OperandTypes.ONE_OR_MORE,
          SqlFunctionCategory.SYSTEM);

  public static final SqlFunction REGEXP_MATCH = new SqlFunction("REGEXP_MATCH",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.BOOLEAN_NULLABLE, null,
          OperandTypes.ONE_OR_MORE,
          SqlFunctionCategory.SYSTEM);

  public static final SqlFunction BYTES = new SqlFunction("BYTES",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.explicit(SqlTypeName.VARBINARY).andThen(SqlTypeTransforms.TO_NULLABLE), null,
          OperandTypes.ANY,
          SqlFunctionCategory.STRING);

  /**
   * The <code>SPLIT</code> function returns the nth (index) of the text split by delim.
   */
  public static final SqlFunction SPLIT = new SqlFunction("SPLIT",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.ARG0_NULLABLE_VARYING, null,
          OperandTypes.STRING_STRING_INTEGER,
          SqlFunctionCategory.STRING);

  /**
   * Maximum MidaDex char size for VARCHAR SqlTypeName
   */
  private static final SqlReturnTypeInference VARCHAR_MAX_MIDADEX_CHARS
          = ReturnTypes.explicit(SqlTypeName.VARCHAR, 256);

  /** The <code>CHAR256</code> function accepts a number or a character type */
  public static final SqlFunction CHAR256 = new SqlFunction("CHAR256",
          SqlKind.OTHER_FUNCTION,
          VARCHAR_MAX_MIDADEX_CHARS.andThen(SqlTypeTransforms.TO_NULLABLE), null,
          OperandTypes.or(
                  OperandTypes.NUMERIC,
                  OperandTypes.CHARACTER),
          SqlFunctionCategory.STRING);

  /** The <code>CHAR128</code> function accepts a number or a character type */
  public static final SqlFunction CHAR128 = new SqlFunction("CHAR128",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.explicit(SqlTypeName.VARCHAR, 128).andThen(SqlTypeTransforms.TO_NULLABLE), null,
          OperandTypes.or(
                  OperandTypes.NUMERIC,
                  OperandTypes.CHARACTER),
          SqlFunctionCategory.STRING);

  /** The <code>CHAR64</code> function accepts a number or a character type */
  public static final SqlFunction CHAR64 = new SqlFunction("CHAR64",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.explicit(SqlTypeName.VARCHAR, 64).andThen(SqlTypeTransforms.TO_NULLABLE), null,
          OperandTypes.or(
                  OperandTypes.NUMERIC,
                  OperandTypes.CHARACTER),
          SqlFunctionCategory.STRING);

  /** The <code>CHAR32</code> function accepts a number or a character type */
  public static final SqlFunction CHAR32 = new SqlFunction("CHAR32",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.explicit(SqlTypeName.VARCHAR, 32).andThen(SqlTypeTransforms.TO_NULLABLE), null,
          OperandTypes.or(
                  OperandTypes.NUMERIC,
                  OperandTypes.CHARACTER),
          SqlFunctionCategory.STRING);

  /** The <code>CHAR16</code> function accepts a number or a character type */
  public static final SqlFunction CHAR16 = new SqlFunction("CHAR16",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.explicit(SqlTypeName.VARCHAR, 16).andThen(SqlTypeTransforms.TO_NULLABLE), null,
          OperandTypes.or(
                  OperandTypes.NUMERIC,
                  OperandTypes.CHARACTER),
          SqlFunctionCategory.STRING);

  /** The <code>CHAR8</code> function accepts a number or a character type */
  public static final SqlFunction CHAR8 = new SqlFunction("CHAR8",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.explicit(SqlTypeName.VARCHAR, 8).andThen(SqlTypeTransforms.TO_NULLABLE), null,
          OperandTypes.or(
                  OperandTypes.NUMERIC,
                  OperandTypes.CHARACTER),
          SqlFunctionCategory.STRING);

  /** The <code>CHAR4</code> function accepts a number or a character type */
  public static final SqlFunction CHAR4 = new SqlFunction("CHAR4",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.explicit(SqlTypeName.VARCHAR, 4).andThen(SqlTypeTransforms.TO_NULLABLE), null,
          OperandTypes.or(
                  OperandTypes.NUMERIC,
                  OperandTypes.CHARACTER),
          SqlFunctionCategory.STRING);

  /** The <code>CHAR2</code> function accepts a number or a character type */
  public static final SqlFunction CHAR2 = new SqlFunction("CHAR2",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.explicit(SqlTypeName.VARCHAR, 2).andThen(SqlTypeTransforms.TO_NULLABLE), null,
          OperandTypes.or(
                  OperandTypes.NUMERIC,
                  OperandTypes.CHARACTER),
          SqlFunctionCategory.STRING);

  /** The <code>CHAR1</code> function accepts a number or a character type */
  public static final SqlFunction CHAR1 = new SqlFunction("CHAR1",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.explicit(SqlTypeName.VARCHAR, 1).andThen(SqlTypeTransforms.TO_NULLABLE), null,
          OperandTypes.or(
                  OperandTypes.NUMERIC,
                  OperandTypes.CHARACTER),
          SqlFunctionCategory.STRING);

  /** The <code>CHAR</code> function accepts "number" or "character_data" */
  public static final SqlFunction CHAR = new SqlFunction("CHAR",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.explicit(SqlTypeName.VARCHAR, 1).andThen(SqlTypeTransforms.TO_NULLABLE), null,
          OperandTypes.or(
                  OperandTypes.NUMERIC,
                  OperandTypes.CHARACTER),
          SqlFunctionCategory.STRING);

  /** The <code>STRING</code> function accepts an operand of any type. */
  public static final SqlFunction STRING = new SqlFunction("STRING",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.explicit(SqlTypeName.VARCHAR, 257).andThen(SqlTypeTransforms.TO_NULLABLE), null,
          OperandTypes.ANY,
          SqlFunctionCategory.STRING);

  /**
   * Accepts a datetime or character operand and is nullable when that operand is.
   */
  public static final SqlFunction TIME = new SqlFunction("TIME",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.cascade(ReturnTypes.TIME, SqlTypeTransforms.TO_NULLABLE), null,
          OperandTypes.or(OperandTypes.DATETIME, OperandTypes.CHARACTER),
          SqlFunctionCategory.TIMEDATE);

  public static final SqlFunction DATE = new SqlFunction("DATE",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.explicit(SqlTypeName.DATE).andThen(SqlTypeTransforms.TO_NULLABLE), null,
          OperandTypes.or(OperandTypes.or(OperandTypes.DATETIME, OperandTypes.CHARACTER)),
          SqlFunctionCategory.TIMEDATE);

  public static final SqlFunction GEOMETRY = new SqlFunction("GEOMETRY",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.explicit(SqlTypeName.GEOMETRY).andThen(SqlTypeTransforms.TO_NULLABLE), null,
          OperandTypes.ANY,
          SqlFunctionCategory.STRING);

  /**
   * Returns BIGINT rather than a SQL TIMESTAMP; DATETIME is the TIMESTAMP-typed variant.
   */
  public static final SqlFunction TIMESTAMP = new SqlFunction("TIMESTAMP",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.explicit(SqlTypeName.BIGINT).andThen(SqlTypeTransforms.TO_NULLABLE), null,
          OperandTypes.or(OperandTypes.or(OperandTypes.DATETIME, OperandTypes.NUMERIC, OperandTypes.CHARACTER)),
          SqlFunctionCategory.TIMEDATE);

  /**
   * Always TIMESTAMP(3), non-null; DATETIME adds nullability on top.
   */
  protected static final SqlReturnTypeInference TIMESTAMP_RETURN_TYPE = new SqlReturnTypeInference() {
    @Override
    public RelDataType inferReturnType(final SqlOperatorBinding opBinding) {
      RelDataTypeFactory typeFactory = opBinding.getTypeFactory();
      RelDataType type = typeFactory.createSqlType(SqlTypeName.TIMESTAMP, 3); // precision 3
      return type;
    }
  };

  public static final SqlFunction DATETIME = new SqlFunction("DATETIME",
          SqlKind.OTHER_FUNCTION,
          TIMESTAMP_RETURN_TYPE.andThen(SqlTypeTransforms.TO_NULLABLE), null,
          OperandTypes.or(OperandTypes.or(OperandTypes.DATETIME, OperandTypes.NUMERIC, OperandTypes.CHARACTER)),
          SqlFunctionCategory.TIMEDATE);

  /** The <code>DAY()</code> function allows DAY to be used for column names */
  public static final SqlFunction DAY = new SqlDatePartFunction("DAY", TimeUnit.DAY);

  /**
   * BIGINT, nullable when the operand is; accepts numeric, character, boolean or datetime
   * operands.
   */
  public static final SqlFunction LONG = new SqlFunction("LONG",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.BIGINT.andThen(SqlTypeTransforms.TO_NULLABLE), null,
          OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.CHARACTER, OperandTypes.BOOLEAN, OperandTypes.DATETIME),
          SqlFunctionCategory.NUMERIC);

  /**
   * Same operands as LONG, with an unsigned BIGINT result.
   */
  public static final SqlFunction ULONG = new SqlFunction("ULONG",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.explicit(SqlTypeName.UBIGINT).andThen(SqlTypeTransforms.TO_NULLABLE), null,
          OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.CHARACTER, OperandTypes.BOOLEAN, OperandTypes.DATETIME),
          SqlFunctionCategory.NUMERIC);

  public static final SqlFunction DOUBLE = new SqlFunction("DOUBLE",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.DOUBLE.andThen(SqlTypeTransforms.TO_NULLABLE), null,
          OperandTypes.or(OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.CHARACTER, OperandTypes.BOOLEAN)),
          SqlFunctionCategory.NUMERIC);

  public static final SqlFunction BOOL = new SqlFunction("BOOL",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.BOOLEAN_NULLABLE, null,
          OperandTypes.or(
                  OperandTypes.or(
                          OperandTypes.NUMERIC,
                          OperandTypes.STRING
                  ),
                  OperandTypes.BOOLEAN),
          SqlFunctionCategory.NUMERIC);

  public static final SqlFunction ST_WKTTOWKB = new SqlFunction("ST_WKTTOWKB",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.explicit(SqlTypeName.VARBINARY).andThen(SqlTypeTransforms.TO_NULLABLE), null,
          OperandTypes.ANY,
          SqlFunctionCategory.SYSTEM);

  public static final SqlFunction ST_SIMPLIFY = new SqlFunction("ST_SIMPLIFY",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.ARG0_NULLABLE, null,
          OperandTypes.ONE_OR_MORE,
          SqlFunctionCategory.SYSTEM);

  /**
   * Operand validation is delegated entirely to AsofOperandTypeChecker.
   */
  public static final SqlFunction ASOF = new SqlFunction("ASOF",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.BOOLEAN, null,
          new AsofOperandTypeChecker(),
          SqlFunctionCategory.SYSTEM);

  public static final SqlFunction ASOF_INTERNAL = new SqlFunction("ASOF_INTERNAL",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.BOOLEAN, null,
          OperandTypes.ONE_OR_MORE,
          SqlFunctionCategory.SYSTEM);

  public static final SqlFunction BETWEEN = new SqlFunction("BETWEEN",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.BOOLEAN, null,
          OperandTypes.ONE_OR_MORE,
          SqlFunctionCategory.SYSTEM);

  public static final SqlFunction MINIMIZE = new SqlFunction("MINIMIZE",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.BOOLEAN, null,
          OperandTypes.ONE_OR_MORE,
          SqlFunctionCategory.SYSTEM);

  public static final SqlFunction MAXIMIZE = new SqlFunction("MAXIMIZE",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.BOOLEAN, null,
          OperandTypes.ONE_OR_MORE,
          SqlFunctionCategory.SYSTEM);

  /**
   * MASK(value)<br />
   */
  public static final SqlFunction MASK = new SqlFunction("MASK",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.ARG0_NULLABLE, null,
          OperandTypes.ONE_OR_MORE,
          SqlFunctionCategory.SYSTEM);

  /**
   * OBFUSCATE(table.col;1000;10)<br /><br />
   */
  public static final SqlFunction OBFUSCATE = new SqlFunction("OBFUSCATE",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.ARG0_NULLABLE, null,
          OperandTypes.ONE_OR_MORE,
          SqlFunctionCategory.SYSTEM);


  /**
   * USER_NAME([user id])<br /><br />
   */
  public static final SqlFunction USER_NAME = new SqlFunction(
      "USER_NAME",
      SqlKind.OTHER_FUNCTION,
      VARCHAR_MAX_MIDADEX_CHARS,
      null,
      OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.NILADIC),
      SqlFunctionCategory.SYSTEM);

  /**
   * USER_ID([user name])<br /><br />
   */
  public static final SqlFunction USER_ID = new SqlFunction("USER_ID",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.INTEGER_NULLABLE, null,
          OperandTypes.or(
                  OperandTypes.STRING,
                  OperandTypes.NILADIC),
          SqlFunctionCategory.SYSTEM);

  /**
   * IS_MEMBER<br />
   * midadex_type = long (0: false, 1: true)<br /><br />
   */
  public static final SqlFunction IS_MEMBER = new SqlFunction("IS_MEMBER",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.INTEGER_NULLABLE, null,
          OperandTypes.ONE_OR_MORE,
          SqlFunctionCategory.SYSTEM);

  /**
   * IS_ROLEMEMBER<br />
   * midadex_type = long (0: false, 1: true)<br /><br />
   */
  public static final SqlFunction IS_ROLEMEMBER = new SqlFunction("IS_ROLEMEMBER",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.INTEGER_NULLABLE, null,
          OperandTypes.ONE_OR_MORE,
          SqlFunctionCategory.SYSTEM);

  /**
   * IPV4_PART(ip, index)<br /><br />
   */
  public static final SqlFunction IPV4_PART = new SqlFunction("IPV4_PART",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.ARG1_NULLABLE, null,
          OperandTypes.STRING_INTEGER,
          SqlFunctionCategory.SYSTEM);

  /**
   * NULL_IF_ERROR(expr)<br /><br />
   */
  public static final SqlFunction NULL_IF_ERROR = new SqlFunction("NULL_IF_ERROR",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.ARG0_FORCE_NULLABLE, null,
          OperandTypes.ANY,
          SqlFunctionCategory.SYSTEM);

  // scalar function space(n) which returns a string consisting of n spaces
  public static final SqlFunction SPACE = new SqlFunction("SPACE",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.VARCHAR, null,
          OperandTypes.INTEGER,
          SqlFunctionCategory.SYSTEM);

  /**
   * RAND function returns values from a uniform distribution of random values
   */
  public static final SqlKIFunction KI_RAND = new SqlKIFunction("RAND",
          ReturnTypes.explicit(SqlTypeName.REAL));

  /**
   * Takes exactly one string operand.
   */
  public static final SqlFunction UUID = new SqlFunction("UUID",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.explicit(SqlTypeName.UUID).andThen(SqlTypeTransforms.TO_NULLABLE), null,
          OperandTypes.STRING,
          SqlFunctionCategory.SYSTEM);

  /**
   * One or two operands of any type; the ANY result is nullable when an operand is.
   */
  public static final SqlFunction KI_SHASH = new SqlFunction("KI_SHASH",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.explicit(SqlTypeName.ANY).andThen(SqlTypeTransforms.TO_NULLABLE), null,
          OperandTypes.or(OperandTypes.ANY, OperandTypes.ANY_ANY),
          SqlFunctionCategory.SYSTEM);

  /**
   * Same operands as KI_SHASH, but the ANY result carries no nullability transform.
   */
  public static final SqlFunction KI_SNHASH = new SqlFunction("KI_SNHASH",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.explicit(SqlTypeName.ANY), null,
          OperandTypes.or(OperandTypes.ANY, OperandTypes.ANY_ANY),
          SqlFunctionCategory.SYSTEM);

  public static final SqlFunction KI_HASH = new SqlFunction("KI_HASH",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.explicit(SqlTypeName.ANY), null,
          OperandTypes.ONE_OR_MORE,
          SqlFunctionCategory.SYSTEM);

  public static final SqlFunction OPTIONS = new SqlFunction("OPTIONS",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.ARG0_NULLABLE, null,
          OperandTypes.ONE_OR_MORE,
          SqlFunctionCategory.SYSTEM);

  public static final SqlFunction PARAMS = new SqlFunction("PARAMS",
          SqlKind.OTHER_FUNCTION,
          ReturnTypes.ARG0_NULLABLE, null,
          OperandTypes.ONE_OR_MORE,
          SqlFunctionCategory.SYSTEM);

  /**
   * The binary left shift operator, '<code>&lt;&lt;</code>'.
   */
  public static final SqlBinaryOperator BITWISE_LEFT_SHIFT =
      new SqlMonotonicBinaryOperator("<<", SqlKind.OTHER, 40, true,
          ReturnTypes.ARG0, InferTypes.FIRST_KNOWN,
          OperandTypes.or(OperandTypes.NUMERIC_NUMERIC, OperandTypes.STRING_STRING));

  /**
   * The binary right shift operator, '<code>&gt;&gt;</code>'.
   */
  public static final SqlBinaryOperator BITWISE_RIGHT_SHIFT =
      new SqlMonotonicBinaryOperator(">>", SqlKind.OTHER, 40, true,
          ReturnTypes.ARG0, InferTypes.FIRST_KNOWN,
          OperandTypes.or(OperandTypes.NUMERIC_NUMERIC, OperandTypes.STRING_STRING));

  /**
   * The binary bit and operator, '<code>&</code>'.
   */
  public static final SqlBinaryOperator BITWISE_AND =
      new SqlMonotonicBinaryOperator("&", SqlKind.OTHER, 40, true,
          ReturnTypes.ARG0, InferTypes.FIRST_KNOWN,
          OperandTypes.or(OperandTypes.NUMERIC_NUMERIC, OperandTypes.STRING_STRING));

  /**
   * The binary bit or operator, named '<code>BITWISE_OR</code>'.
   */
  public static final SqlBinaryOperator BITWISE_OR =
      new SqlMonotonicBinaryOperator("BITWISE_OR", SqlKind.OTHER, 40, true,
          ReturnTypes.ARG0, InferTypes.FIRST_KNOWN,
          OperandTypes.or(OperandTypes.NUMERIC_NUMERIC, OperandTypes.STRING_STRING));

  /**
   * The binary bit exclusive-or operator, '<code>^</code>'.
   */
  public static final SqlBinaryOperator BITWISE_XOR =
      new SqlMonotonicBinaryOperator("^", SqlKind.OTHER, 40, true,
          ReturnTypes.ARG0, InferTypes.FIRST_KNOWN,
          OperandTypes.or(OperandTypes.NUMERIC_NUMERIC, OperandTypes.STRING_STRING));
  /**
   * Prefix ~ with precedence 40, the same as + and -. The result takes the operand's type.
   */
  public static final SqlPrefixOperator BITWISE_NOT =
      new SqlPrefixOperator("~", SqlKind.OTHER, 40, ReturnTypes.ARG0, InferTypes.RETURN_TYPE,
          OperandTypes.or(OperandTypes.NUMERIC, OperandTypes.STRING));

  /**
   * KI geometry overlaps operator '<code>&&</code>'.
   */
  public static final SqlBinaryOperator GEOM_OVERLAPS =
      new SqlBinaryOperator("&&", SqlKind.OTHER, 40, true, ReturnTypes.BOOLEAN, InferTypes.BOOLEAN,
          OperandTypes.family(SqlTypeFamily.GEO, SqlTypeFamily.GEO));


  /**
   * Accepts two geometries or two binary values and returns DOUBLE.
   */
  public static final SqlBinaryOperator DISTANCE_OP =
      new SqlBinaryOperator("<->", SqlKind.OTHER, 40, true, ReturnTypes.DOUBLE, InferTypes.RETURN_TYPE,
          OperandTypes.or(OperandTypes.family(SqlTypeFamily.GEO, SqlTypeFamily.GEO), OperandTypes.BINARY_BINARY));

  public static final SqlBinaryOperator COSINE_DISTANCE_OP =
      new SqlBinaryOperator("<=>", SqlKind.OTHER, 40, true, ReturnTypes.DOUBLE, InferTypes.RETURN_TYPE,
              OperandTypes.BINARY_BINARY);

  public static final SqlBinaryOperator DOT_PROD_OP =
      new SqlBinaryOperator("<#>", SqlKind.OTHER, 40, true, ReturnTypes.DOUBLE, InferTypes.RETURN_TYPE,
              OperandTypes.BINARY_BINARY);

  /**
   * Accepts binary and numeric operands in either order, whereas VECTOR_DIV needs the binary
   * operand first.
   */
  public static final SqlBinaryOperator VECTOR_MULT_OP =
      new SqlBinaryOperator("VECTOR_MULT", SqlKind.OTHER, 40, true, ReturnTypes.DOUBLE_NULLABLE, InferTypes.RETURN_TYPE,
              OperandTypes.family(SqlTypeFamily.BINARY, SqlTypeFamily.NUMERIC).
                      or(OperandTypes.family(SqlTypeFamily.NUMERIC, SqlTypeFamily.BINARY)));

  public static final SqlBinaryOperator VECTOR_DIV_OP =
      new SqlBinaryOperator("VECTOR_DIV", SqlKind.OTHER, 40, true, ReturnTypes.DOUBLE_NULLABLE, InferTypes.RETURN_TYPE,
              OperandTypes.family(SqlTypeFamily.BINARY, SqlTypeFamily.NUMERIC));

  /**
   * Return type of AT TIME ZONE: an integer operand yields a
   * TIMESTAMP WITH LOCAL TIME ZONE; any other operand keeps its own type.
   */
  private static final SqlReturnTypeInference AT_TIME_ZONE_RETURN_TYPE = opBinding -> {
    // Example: a BIGINT operand gives TIMESTAMP WITH LOCAL TIME ZONE, nullable if either operand
    // is; a TIMESTAMP operand keeps its own type.
    final RelDataType arg = opBinding.getOperandType(0);
    if (!SqlTypeUtil.isIntType(arg)) {
      return ReturnTypes.ARG0_NULLABLE.inferReturnType(opBinding);
    }
    final RelDataTypeFactory factory = opBinding.getTypeFactory();
    final RelDataType ts = factory.createSqlType(SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE);
    return factory.createTypeWithNullability(ts, arg.isNullable()
        || opBinding.getOperandType(1).isNullable());
  };
  /**
   * Precedence 32 binds tighter than comparisons (30) and looser than + and - (40).
   */
  public static final SqlBinaryOperator AT_TIME_ZONE =
      new SqlBinaryOperator("AT TIME ZONE", SqlKind.OTHER, 32, true, AT_TIME_ZONE_RETURN_TYPE, InferTypes.FIRST_KNOWN,
         OperandTypes.family(SqlTypeFamily.ANY, SqlTypeFamily.CHARACTER));

  /**
   * Table function DEDUP: accepts any operand list and returns a single NAME VARCHAR(1024) column.
   */
  public static class DedupFunction extends SqlFunction implements SqlTableFunction {
    public DedupFunction() {
      super("DEDUP", SqlKind.OTHER_FUNCTION, ReturnTypes.CURSOR,
              null, OperandTypes.VARIADIC, SqlFunctionCategory.USER_DEFINED_TABLE_FUNCTION);
    }

    @Override public SqlReturnTypeInference getRowTypeInference() {
      return opBinding -> opBinding.getTypeFactory().builder()
              .add("NAME", SqlTypeName.VARCHAR, 1024)
              .build();
    }
  }
  /**
   * RAMP takes one numeric operand and returns a single INTEGER column named I.
   */
  public static class RampFunction extends SqlFunction implements SqlTableFunction {
    public RampFunction() {
      super("RAMP", SqlKind.OTHER_FUNCTION, ReturnTypes.CURSOR,
              null, OperandTypes.NUMERIC, SqlFunctionCategory.USER_DEFINED_TABLE_FUNCTION);
    }

    @Override public SqlReturnTypeInference getRowTypeInference() {
      return opBinding -> opBinding.getTypeFactory().builder()
              .add("I", SqlTypeName.INTEGER)
              .build();
    }
  }

  /**
   * Table-function form of VERSION, with one VARCHAR column named "version"; it is separate from
   * the scalar VERSION field.
   */
  public static class VersionFunction extends SqlFunction implements SqlTableFunction {

    public VersionFunction() {
      super("VERSION", SqlKind.OTHER_FUNCTION, ReturnTypes.CURSOR,
              null, OperandTypes.NILADIC, SqlFunctionCategory.USER_DEFINED_TABLE_FUNCTION);
    }

    @Override public SqlReturnTypeInference getRowTypeInference() {
      return opBinding -> opBinding.getTypeFactory().builder()
              .add("version", SqlTypeName.VARCHAR)
              .build();
    }
  }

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
   * Builds an operator table from the functions Calcite's ModelHandler exposes for className with
   * method name "*", with names upper-cased. Each overload becomes its own operator.
   */
  public static SqlOperatorTable operatorTable(String className) {
    CalciteSchema schema = CalciteSchema.createRootSchema(false, false);
    ModelHandler.addFunctions(schema.plus(), null, ImmutableList.of(), className, "*", true);
    SqlTypeFactoryImpl typeFactory = new SqlTypeFactoryImpl(RelDataTypeSystem.DEFAULT);
    ListSqlOperatorTable table = new ListSqlOperatorTable();
    for (String functionName : schema.getFunctionNames()) {
      for (Function function : schema.getFunctions(functionName, true)) {
        final SqlIdentifier id = new SqlIdentifier(functionName, SqlParserPos.ZERO);
        table.add(toOp(typeFactory, id, function));
      }
    }
    return table;
  }

  /**
   * Converts a Calcite schema function into an operator. Every parameter is typed nullable ANY, so
   * operand checking enforces only count and optionality.
   */
  private static SqlOperator toOp(RelDataTypeFactory typeFactory,
                                  SqlIdentifier name, final Function function) {
    List<RelDataType> argTypes = new ArrayList<>();
    List<SqlTypeFamily> typeFamilies = new ArrayList<>();
    for (FunctionParameter o : function.getParameters()) {
      RelDataType type = o.getType(typeFactory);
      // Every parameter is typed as nullable ANY, whatever its declared type
      type = typeFactory.createTypeWithNullability(typeFactory.createSqlType(SqlTypeName.ANY), true);
      argTypes.add(type);
      typeFamilies.add(SqlTypeFamily.ANY);
    }
    // Parameters that the function reports as optional may be omitted.
    final FamilyOperandTypeChecker typeChecker =
        OperandTypes.family(typeFamilies, i -> function.getParameters().get(i).isOptional());
    final List<RelDataType> paramTypes = toSql(typeFactory, argTypes);
    if (function instanceof ScalarFunction) {
      return new SqlUserDefinedFunction(name, infer((ScalarFunction) function),
          InferTypes.explicit(argTypes), typeChecker, paramTypes,
          function);
    } else if (function instanceof AggregateFunction) {
      return new SqlUserDefinedAggFunction(name, infer((AggregateFunction) function),
          InferTypes.explicit(argTypes), typeChecker,
          (AggregateFunction) function, false, false, Optionality.FORBIDDEN, typeFactory);
    } else if (function instanceof TableMacro) {
      return new SqlUserDefinedTableMacro(name, ReturnTypes.CURSOR,
          InferTypes.explicit(argTypes), typeChecker, paramTypes,
          (TableMacro) function);
    } else if (function instanceof TableFunction) {
      return new SqlUserDefinedTableFunction(name, ReturnTypes.CURSOR,
          InferTypes.explicit(argTypes), typeChecker, paramTypes,
          (TableFunction) function);
    } else {
      // A schema function of any other kind is a programming error.
      throw new AssertionError("unknown function type " + function);
    }
  }

  /**
   * ScalarFunctionImpl can derive its return type from the call's operands; any other scalar
   * function has one fixed return type.
   */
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

  private static SqlReturnTypeInference infer(final AggregateFunction function) {
    return opBinding -> {
      final RelDataTypeFactory typeFactory = opBinding.getTypeFactory();
      final RelDataType type = function.getReturnType(typeFactory);
      return toSql(typeFactory, type);
    };
  }

  private static List<RelDataType> toSql(final RelDataTypeFactory typeFactory, List<RelDataType> types) {
    // Lists.transform returns a lazy view, so the conversion runs again on each element access.
    return Lists.transform(types, type -> toSql(typeFactory, type));
  }

  /**
   * A Java Object type becomes nullable ANY; every other Java type goes through
   * JavaTypeFactoryImpl.toSql.
   */
  private static RelDataType toSql(RelDataTypeFactory typeFactory, RelDataType type) {
    if (type instanceof RelDataTypeFactoryImpl.JavaType
            && ((RelDataTypeFactoryImpl.JavaType) type).getJavaClass() == Object.class) {
      RelDataType nullableAnyAsRel = typeFactory.createTypeWithNullability(typeFactory.createSqlType(SqlTypeName.ANY), true);
      return nullableAnyAsRel;
    }
    return JavaTypeFactoryImpl.toSql(typeFactory, type);
  }

  /**
   * Maps a server type name to a SQL type. "datetime" is TIMESTAMP without zone, "timestamp" is
   * TIMESTAMP WITH LOCAL TIME ZONE, and "float" is single-precision REAL. Unrecognised names,
   * including char{n}, give ANY.
   */
  private static SqlTypeName SqlTypeFromMidaDexType(String gt) {
    switch (gt) {
    case "ulong":
        return SqlTypeName.UBIGINT;
    case "geometry":
        return SqlTypeName.GEOMETRY;
    case "bytes":
        return SqlTypeName.VARBINARY;
    case "any":
      return SqlTypeName.ANY;
    case "bool":
      return SqlTypeName.BOOLEAN;
    case "int":
        return SqlTypeName.INTEGER;
    case "int8":
      return SqlTypeName.TINYINT;
    case "int16":
      return SqlTypeName.SMALLINT;
    case "long":
      return SqlTypeName.BIGINT;
    case "float":
      return SqlTypeName.REAL;
    case "double":
      return SqlTypeName.DOUBLE;
    case "string":
    case "ustring":
      return SqlTypeName.VARCHAR;
    case "date":
      return SqlTypeName.DATE;
    case "decimal":
      return SqlTypeName.DECIMAL;
    case "datetime":
      return SqlTypeName.TIMESTAMP;
    case "time":
      return SqlTypeName.TIME;
    case "timestamp":
      return SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE;
    case "vector":
      return SqlTypeName.ANY;
    default:
      return SqlTypeName.ANY;
    } // end switch
  } // end SqlTypeFromMidaDexType

  /**
   * Used for graph output columns, where a string's subtype carries the logical type. It covers
   * fewer base names than SqlTypeFromMidaDexType: int8, int16, ulong and decimal as base names give
   * ANY here. subType must not be null.
   */
  private static SqlTypeName SqlTypeFromMidaDexTypeAndSubType(String gt, String subType) {
    switch (gt) {
      case "any":
        return SqlTypeName.ANY;
      case "bool":
        return SqlTypeName.BOOLEAN;
      case "int":
        return SqlTypeName.INTEGER;
      case "long":
        return SqlTypeName.BIGINT;
      case "float":
        return SqlTypeName.REAL;
      case "double":
        return SqlTypeName.DOUBLE;
      case "string":
      case "ustring":
        // An empty subtype means a plain string.
        if (subType.isEmpty()) {
          return SqlTypeName.VARCHAR;
        }
        if (subType.equalsIgnoreCase("datetime")) {
          return SqlTypeName.TIMESTAMP;
        }
        if (subType.equalsIgnoreCase("timestamp")) {
          return SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE;
        }
        if (subType.equalsIgnoreCase("time")) {
          return SqlTypeName.TIME;
        }
        if (subType.equalsIgnoreCase("geometry") || subType.equalsIgnoreCase("wkt")) {
          return SqlTypeName.GEOMETRY;
        }
        if (subType.equalsIgnoreCase("ulong")) {
          return SqlTypeName.UBIGINT;
        }
        if (subType.equalsIgnoreCase("decimal")) {
          return SqlTypeName.DECIMAL;
        }
        // any other string sub-type maps to ANY
        return SqlTypeName.ANY;
      case "date":
        return SqlTypeName.DATE;
      case "bytes":
        return SqlTypeName.VARBINARY;
      default:
        return SqlTypeName.ANY;
    } // end switch
  } // end SqlTypeFromMidaDexTypeAndSubType

  // Note: a number of talrotix function's parameters are unconstrained, hence we choose the ANY family
  private static SqlTypeFamily SqlTypeFamilyFromMidaDexType(String gt) {
    // int8, int16, int and long all map to INTEGER, so overloads that differ only in integer width
    // count as the same family when overloads are compared.
    switch (gt) {
      case "any":
        return SqlTypeFamily.ANY;
      case "bool":
        return SqlTypeFamily.BOOLEAN;
      case "int":
      case "int16":
      case "int8":
        return SqlTypeFamily.INTEGER;
      case "long":
        return SqlTypeFamily.INTEGER;
      case "string":
        return SqlTypeFamily.STRING;
      case "ustring":
        return SqlTypeFamily.STRING;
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
      case "float":
        return SqlTypeFamily.NUMERIC;
      case "double":
        return SqlTypeFamily.NUMERIC;
      case "date":
        return SqlTypeFamily.DATE;
      case "geometry":
        return SqlTypeFamily.ANY;
      case "datetime":
        return SqlTypeFamily.TIMESTAMP;
      case "time":
        return SqlTypeFamily.TIME;
      case "timestamp":
        return SqlTypeFamily.TIMESTAMP;
      case "decimal":
        return SqlTypeFamily.NUMERIC;
      case "ulong":
        return SqlTypeFamily.UNSIGNED_NUMERIC;
      case "vector":
        return SqlTypeFamily.ANY;
      default:
        return SqlTypeFamily.ANY;
    } // end switch
  } // end SqlTypeFamilyFromMidaDexType

  /**
   * Example: "char16" gives 16 and "string" gives Integer.MAX_VALUE; "int", or "char" with no
   * digits, gives null. Callers treat null as "not a string width".
   */
  private static Integer midadexStringWidth(String midadexType) {
    if (midadexType.equals("ustring") || midadexType.equals("string")) {
      // Unlimited-length strings map to an unlimited-width SQL string.
      return Integer.MAX_VALUE;
    }
    if (midadexType.matches("char[0-9]+")) {
      // char{n} carries its declared width.
      return Integer.parseInt(midadexType.substring("char".length()));
    }
    return null;
  }

  // Collects, for one show/functions function-name group starting at
  // {@code start}, the maximum string return width for each distinct
  // leading string parameter width. An empty result means the group has
  // no string-width overloads.
  private static NavigableMap<Integer, Integer> stringOverloadWidths(
      ShowFunctionsResponse response, int start) {
    // Example: f(char8) -> char8, f(char16) -> char16 and f(string) -> string give {8=8, 16=16,
    // MAX=MAX}. Two overloads with the same parameter width keep the larger return width.
    // Overloads with no parameters, or with a non-string leading parameter or return, are ignored.
    NavigableMap<Integer, Integer> widths = new TreeMap<>();
    String name = response.getFunctionNames().get(start);
    int j = start;

    // Scans forward from start while the name matches case-insensitively, so the run must be
    // contiguous.
    while ((j < response.getFunctionNames().size())
        && name.equalsIgnoreCase(response.getFunctionNames().get(j))) {
      List<String> params = response.getParameters().get(j);
      if (!params.isEmpty()) {
        Integer paramWidth = midadexStringWidth(params.get(0));
        Integer returnWidth = midadexStringWidth(
            response.getReturnTypes().get(j).replaceAll("nullable ", ""));
        if ((paramWidth != null) && (returnWidth != null)) {
          widths.merge(paramWidth, returnWidth, Math::max);
        }
      }
      j++;
    }
    return widths;
  }

  // Return type inference for a group of fixed-width string overloads. Given
  // the map of parameter width -> return width, picks the smallest declared
  // parameter width that holds the widest string operand and uses that
  // overload's return width. Falls back to {@code fallback} when the leading
  // operand is not a string.
  static SqlReturnTypeInference stringOverloadReturnType(
      NavigableMap<Integer, Integer> widths,
      SqlReturnTypeInference fallback) {
    // Example with {8=8, 16=16}: a VARCHAR(10) operand selects 16 and returns VARCHAR(16). A
    // VARCHAR(20) operand has no ceiling entry and returns unbounded VARCHAR.
    return opBinding -> {
      if ((opBinding.getOperandCount() == 0)
          || !SqlTypeUtil.inCharFamily(opBinding.getOperandType(0))) {
        return fallback.inferReturnType(opBinding);
      }
      // Fold the max width over all string operands; an operand without a
      // declared precision counts as unlimited.
      int operandWidth = 1;

      // Every character operand counts, not just the first; non-character operands are skipped.
      for (RelDataType operandType : opBinding.collectOperandTypes()) {

        if (!SqlTypeUtil.inCharFamily(operandType)) {
          continue;
        }
        int precision = operandType.getPrecision();

        // Once the width is unlimited it stays Integer.MAX_VALUE, because a later Math.max cannot
        // lower it.
        if (precision == RelDataType.PRECISION_NOT_SPECIFIED) {
          operandWidth = Integer.MAX_VALUE;
        }
        else {
          operandWidth = Math.max(operandWidth, precision);
        }
      }
      Map.Entry<Integer, Integer> overload = widths.ceilingEntry(operandWidth);
      int returnWidth = (overload == null) ? Integer.MAX_VALUE : overload.getValue();

      // Unbounded VARCHAR is returned when the matched overload returns an unlimited string or no
      // overload is wide enough.
      if (returnWidth == Integer.MAX_VALUE) {
        return opBinding.getTypeFactory().createSqlType(SqlTypeName.VARCHAR);
      }
      return opBinding.getTypeFactory().createSqlType(SqlTypeName.VARCHAR,
          returnWidth);
    };
  }

  /**
   * Maps a /show/functions return type string to an inference. Example: "nullable char32" gives
   * VARCHAR(32), always nullable. A name starting with "json" gives VARCHAR(2000). Other names go
   * through SqlTypeFromMidaDexType.
   */
  private static SqlReturnTypeInference returnTypeFromString(String rt,
                                                             boolean neverNull) {
    boolean nullable = false;
    if (rt.startsWith("nullable ")) {
      nullable = true;
      rt = rt.substring("nullable ".length());
    }

    SqlReturnTypeInference baseTypeInf = ReturnTypes.INTEGER;
    // Any type name starting with "char" must end in digits; otherwise Integer.parseInt throws
    // NumberFormatException.
    if (rt.startsWith("char")) {
      int len = Integer.parseInt(rt.substring("char".length()));
      baseTypeInf = ReturnTypes.explicit(SqlTypeName.VARCHAR, len);
    } else if (rt.startsWith("json")) {
      baseTypeInf = ReturnTypes.explicit(SqlTypeName.VARCHAR, 2000 );
    } else {
      baseTypeInf = ReturnTypes.explicit(SqlTypeFromMidaDexType(rt));
    }

    // Precedence: the prefix forces nullability, then NEVER_NULL forces non-null, and otherwise
    // the result is nullable only when an operand is.
    if (nullable) {
      baseTypeInf = ReturnTypes.cascade(baseTypeInf,
        SqlTypeTransforms.FORCE_NULLABLE);
    }
    else if (neverNull) {
      baseTypeInf = ReturnTypes.cascade(baseTypeInf,
        SqlTypeTransforms.TO_NOT_NULLABLE);
    } else {
      baseTypeInf = baseTypeInf.andThen(SqlTypeTransforms.TO_NULLABLE);
    }

    return baseTypeInf;
  }

  /**
   * Builds an operand checker from server type names. With optionalCount >= 0, the last
   * optionalCount parameters are optional: [int, string, double] with 1 accepts two or three
   * operands.
   */
  private static SqlOperandTypeChecker operandTypeFromArray(List<String> operands,
                                                            int optionalCount)
  {
    List<SqlTypeFamily> families = new ArrayList<>();
    for (String op : operands) {
      families.add( SqlTypeFamilyFromMidaDexType(op) );
    }
    if ( optionalCount >= 0 ) {
      return OperandTypes.family(families, i -> i >= families.size() - optionalCount);
    }

    // A negative optionalCount allows dropping up to that many leading
    // parameters: the full signature and each shorter suffix are accepted.
    SqlOperandTypeChecker checker = OperandTypes.family(families);
    // Example: [string, int, int] with optionalCount -1 accepts (string, int, int) or (int, int).
    // When -optionalCount reaches the parameter count, an empty signature is also accepted.
    int dropped = 1;
    while (dropped <= -optionalCount && dropped <= families.size()) {
      checker = OperandTypes.or(checker, OperandTypes.family(
          families.subList(dropped, families.size())));
      dropped++;
    }
    return checker;
  }

  /**
   * Return type inference for an array-item accessor: the element type of the
   * leading array operand, made nullable. When the leading operand is not
   * array-typed, falls back to the given strategy.
   */
  static SqlReturnTypeInference arrayItemReturnType(SqlReturnTypeInference fallback) {
    // getComponentType is null for non-collection types, which selects the fallback; zero operands
    // also fall back.
    return opBinding -> {
      RelDataType elementType = (opBinding.getOperandCount() > 0)
          ? opBinding.getOperandType(0).getComponentType() : null;

      if (elementType == null) {
        return fallback.inferReturnType(opBinding);
      }
      return opBinding.getTypeFactory()
          .createTypeWithNullability(elementType, true);
    };
  }

  /**
   * Return type inference for array_cast(array, 'type'): the target scalar
   * type is the string literal operand, wrapped as an ARRAY with nullable
   * elements. A missing, unrecognised or unsupported type name is an error.
   */
  static final SqlReturnTypeInference ARRAY_CAST_RETURN_TYPE =
      opBinding -> {
        // Null when operand 1 is not a literal; that case is reported as an unknown type name.
        String typeName = opBinding.getOperandLiteralValue(1, String.class);

        SqlTypeName sqlType = (typeName == null)
            ? SqlTypeName.ANY
            : SqlTypeFromMidaDexType(typeName.trim().toLowerCase(Locale.ROOT));

        // Unrecognised names, "any" and "vector" all map to ANY and are rejected, so only concrete
        // element types pass.
        if (sqlType == SqlTypeName.ANY) {
          throw opBinding.newError(Static.RESOURCE.unknownDatatypeName(String.valueOf(typeName)));
        }
        RelDataTypeFactory typeFactory = opBinding.getTypeFactory();
        RelDataType element = typeFactory.createTypeWithNullability(
            typeFactory.createSqlType(sqlType), true);
        // A type that the name maps to but that has no element cast in RexToStringConverter is
        // rejected as unsupported.
        if (RexToStringConverter.arrayElementCastType(element) == null) {
          throw opBinding.newError(Static.RESOURCE.typeNotSupported(typeName));
        }
        // Cardinality -1 leaves the array unbounded. The array is nullable exactly when the input
        // array is.
        return typeFactory.createTypeWithNullability(
            typeFactory.createArrayType(element, -1L),
            opBinding.getOperandType(0).isNullable());
      };

  /** True for the set-operation array functions that pick a common
   * element type across their ARRAY operands. */
  public static boolean isArraySetFunction(String name) {
    // Case-insensitive; addMidaDexFunctions passes upper-cased names.
    return name.equalsIgnoreCase("ARRAY_CONCAT")
        || name.equalsIgnoreCase("ARRAY_EXCEPT")
        || name.equalsIgnoreCase("ARRAY_INTERSECT");
  }

  /** Least-restrictive common element type across the ARRAY operands of a
   * set-operation call, or null when an operand is not an ARRAY, the element
   * types agree (ignoring nullability), or no representable common type exists. */
  public static RelDataType arraySetElementType(SqlOperatorBinding opBinding) {
    // Example: ARRAY<INTEGER> with ARRAY<BIGINT> widens to nullable BIGINT, and ARRAY<VARCHAR(5)>
    // with ARRAY<VARCHAR(9)> widens to unbounded nullable VARCHAR. Zero operands return null.
    List<RelDataType> elements = new ArrayList<>();
    boolean differ = false;

    for (int i = 0; i < opBinding.getOperandCount(); i++) {
      RelDataType element = opBinding.getOperandType(i).getComponentType();

      if (element == null) {
        return null; // Non-ARRAY operand
      }
      // Each element type is compared only with the first one; a difference in nullability alone
      // does not count.
      if (!elements.isEmpty()
          && !SqlTypeUtil.equalSansNullability(elements.get(0), element)) {
        differ = true;
      }
      elements.add(element);
    }
    if (!differ) {
      return null; // Homogeneous calls need no widening.
    }

    RelDataTypeFactory typeFactory = opBinding.getTypeFactory();
    RelDataType widened = typeFactory.leastRestrictive(elements);
    // Type coercion is only reachable through a validator. Other bindings stop at
    // leastRestrictive.
    if ((widened == null) && (opBinding instanceof SqlCallBinding)) {
      widened = ((SqlCallBinding) opBinding).getValidator().getTypeCoercion()
          .getWiderTypeFor(elements, true);
    }
    if (widened == null) {
      return null;
    }
    if (SqlTypeUtil.isCharacter(widened)) {
      // String elements are widened to unbounded VARCHAR.
      widened = typeFactory.createSqlType(SqlTypeName.VARCHAR);
    }
    // Widened element types are always nullable.
    widened = typeFactory.createTypeWithNullability(widened, true);
    if (SqlTypeUtil.isNumeric(widened)
        && (RexToStringConverter.arrayElementCastType(widened) == null)) {
      // Numeric element types with no array cast are widened to DOUBLE.
      widened = typeFactory.createTypeWithNullability(
          typeFactory.createSqlType(SqlTypeName.DOUBLE), true);
    }
    // A widened type that still has no array cast yields null, and the caller keeps the fallback
    // type.
    if (RexToStringConverter.arrayElementCastType(widened) == null) {
      return null;
    }
    return widened;
  }

  /** Wraps a set-operation's return type with the widened common element
   * type; the array result keeps the nullability of the fallback type. */
  static SqlReturnTypeInference arraySetReturnType(
      SqlReturnTypeInference fallback) {
    // Returns the fallback type unchanged when no widened element exists or when the fallback
    // yields null.
    return opBinding -> {
      RelDataType base = fallback.inferReturnType(opBinding);
      RelDataType element = arraySetElementType(opBinding);

      if ((element == null) || (base == null)) {
        return base;
      }
      RelDataTypeFactory typeFactory = opBinding.getTypeFactory();
      return typeFactory.createTypeWithNullability(
          typeFactory.createArrayType(element, -1L), base.isNullable());
    };
  }

  /**
   * Registers one SqlFunction for each scalar or cast function name reported by /show/functions.
   * Operand checking and return type come from the server's signatures. Overloads of one name must
   * be adjacent in the response: the first entry of a run builds the function, and the rest of the
   * run is consumed while refining it. Needs instance to be initialised and log to be non-null.
   */
  private static void addMidaDexFunctions(Map<String, String> connectionOptions, Logger log) {
    {
      log.debug("Calling /show/functions");
      ShowFunctionsResponse response = new ShowFunctionsResponse();
      Map<String, String> showFunctionOptions = new HashMap<>();
      showFunctionOptions.put("show_user_defined_functions", "false");
      showFunctionOptions.put("show_aggregate_functions", "false");
      // A failed call is only logged at debug level. Registration then works on whatever response
      // holds, and midadexFunctionsRegistered is set only when the name-list check below passes.
      try {
        response = MetadataUtils.showFunctions(new ArrayList<>(), showFunctionOptions, connectionOptions);

        log.info("Call /show/functions received: " + (response != null
                ? response.getFunctionNames().size() : " null"));
      } catch (Exception e) {
        log.debug("showFunctions API error: " + e.getMessage());
      }

      // These names may be registered from the server even though the standard operator table
      // defines them. This only relaxes the standard-table check below; a name this table already
      // holds stays blocked.
      final Set<String> allowFunctionOverride = new HashSet<String>(
          Arrays.asList("ASCII", "CONCAT", "CONTAINS", "COT", "IS_NULL",
                        "LAST_DAY", "POW", "JSON_ARRAY", "JSON_OBJECT", "JSON_VALUE",
                        "JSON_QUERY", "ST_SIMPLIFY", "TIMESTAMPADD", "TIMESTAMPDIFF",
                        "TYPEOF"));

      Set<String> alreadyRegisteredFunctionNames = new HashSet<String>();

      // This must run after init(), so that this class's own operator fields (for example
      // ST_SIMPLIFY, TIME, DATE) shadow server functions of the same name.
      for (SqlOperator op : instance.getOperatorList()) {
        String opName = op.getName().toUpperCase();
        alreadyRegisteredFunctionNames.add(opName);
      }

      for (SqlOperator op : SqlStdOperatorTable.instance().getOperatorList()) {
        String opName = op.getName().toUpperCase();
        if (!allowFunctionOverride.contains(opName)) {
          alreadyRegisteredFunctionNames.add(opName);
        }
      }

      if ((response != null) && (response.getFunctionNames() != null)) {
        log.info("showFunctions received records: " + response.getFunctionNames().size());
        int fnSize = response.getFunctionNames().size();

        // Record which 0-based parameter positions are float/double for each function name.
        // Only positions where the parameter is float/double in EVERY overload are recorded.
        Map<String, Set<Integer>> floatCandidates = new HashMap<>();
        Map<String, Set<Integer>> floatConflicts = new HashMap<>();
        for (int i = 0; i < fnSize; i++) {
          List<String> params = response.getParameters().get(i);
          String fnKey = response.getFunctionNames().get(i).toUpperCase();
          for (int k = 0; params != null && k < params.size(); k++) {
            boolean isFloat = params.get(k).equalsIgnoreCase("float")
                || params.get(k).equalsIgnoreCase("double");
            (isFloat ? floatCandidates : floatConflicts)
                .computeIfAbsent(fnKey, v -> new HashSet<>()).add(k);
          }
        }
        // A position that is float in one overload but not in another is dropped. A name with no
        // positions left gets no entry, so isFloatParameter returns false for it.
        for (Map.Entry<String, Set<Integer>> entry : floatCandidates.entrySet()) {
          Set<Integer> positions = new HashSet<>(entry.getValue());
          positions.removeAll(floatConflicts.getOrDefault(entry.getKey(), Collections.emptySet()));
          if (!positions.isEmpty()) {
            floatParameters.put(entry.getKey(), positions);
          }
        }

        Set<String> wildCards = new HashSet<>();

        // If any one overload is flagged CAST, every overload of that name accepts operands of any
        // type. This pass must therefore finish before the registration loop.
        for (int i = 0; i < fnSize; i++) {
          if ((response.getFlags().get(i) & TalrotixSqlOperatorTable.SHOW_FUNCTIONS_CAST) != 0) {
            wildCards.add(response.getFunctionNames().get(i).toUpperCase());
          }
        } // loop thru show functions to get the wildcards

        // Only entries flagged SCALAR or CAST are registered. The request already excluded
        // user-defined and aggregate functions.
        for (int i = 0; i < fnSize; i++) {
          int flags = response.getFlags().get(i);
          if ( (flags & (TalrotixSqlOperatorTable.SHOW_FUNCTIONS_SCALAR |
                         TalrotixSqlOperatorTable.SHOW_FUNCTIONS_CAST))  != 0)
          {
            String functionNameName = response.getFunctionNames().get(i).toUpperCase();
            // This also skips the later entries of a name already built, because each registered
            // name is added to this set.
            if (alreadyRegisteredFunctionNames.contains(functionNameName)) {
              continue;
            }
            log.debug("Registering " + functionNameName);

            String thisReturnType = response.getReturnTypes().get(i);
            boolean neverNull = (flags & TalrotixSqlOperatorTable.SHOW_FUNCTIONS_NEVER_NULL) != 0;
            boolean isNonDeterministic = (flags & TalrotixSqlOperatorTable.SHOW_FUNCTIONS_NONDETERMINISTIC) != 0;
            boolean isRowDependent = (flags & TalrotixSqlOperatorTable.SHOW_FUNCTIONS_VARIES_PER_ROW) != 0;
            // This is the default return type from this entry's own signature; the overload
            // analysis below may replace it.
            SqlReturnTypeInference returnTypeInf = returnTypeFromString(thisReturnType, neverNull);

            SqlOperandTypeInference operandTypeInf = null;
            int thisOptionalCount = response.getOptionalParameterCount().get(i);
            // This checker is built from the first overload alone. When a later overload differs,
            // it is replaced by a checker that only counts operands.
            SqlOperandTypeChecker operandTypes = operandTypeFromArray
              (response.getParameters().get(i),
               response.getOptionalParameterCount().get(i));


            boolean nullable_return = thisReturnType.startsWith("nullable ");
            boolean usedWildCard = false;
            if (wildCards.contains(functionNameName)) {
              operandTypes = OperandTypes.ANY;
              usedWildCard = true;
            }


            String thisCoreReturnType = thisReturnType.replaceAll("nullable ", "");
            List<String> thisParams = response.getParameters().get(i);

            // Several overloads of one name follow. Decide whether the return type tracks an
            // operand, depends on string width, or is ANY.
            if ((i < fnSize - 1) && functionNameName.equalsIgnoreCase(
                 response.getFunctionNames().get(i + 1))) {
              List<String> nextParams = response.getParameters().get(i + 1);

              String nextCoreReturnType = response.getReturnTypes().get(i + 1)
                .replaceAll("nullable ", "");
              boolean same_return_types = thisCoreReturnType.equals(nextCoreReturnType);

              // Overloads whose return type equals the first (or second)
              // parameter type in every overload take their return type
              // from that operand.

              boolean all_match_1 = false;
              boolean all_match_2 = false;
              // The return type follows operand 0 when the first two overloads differ at position
              // 0 and each returns its own position-0 type; every remaining overload must also
              // return its position-0 type. Example: f(int) -> int and f(double) -> double. An
              // overload without that parameter does not match.
              if (!same_return_types &&
                   (   (thisParams.size() > 0) && (nextParams.size() > 0) &&
                       !thisParams.get(0).equals(nextParams.get(0)) &&
                       thisParams.get(0).equals(thisCoreReturnType) &&
                       nextParams.get(0).equals(nextCoreReturnType))) {

                  // first check this for all the rest
                  all_match_1 = true;
                  int j = i + 2;
                  while (all_match_1 && (j < fnSize) &&
                         functionNameName.equalsIgnoreCase(
                         response.getFunctionNames().get(j))) {

                    List<String> hereParams = response.getParameters().get(j);
                    String hereCoreReturnType = response.getReturnTypes().get(j)
                      .replaceAll("nullable ", "");

                    all_match_1 &= hereParams.size() > 0 && hereParams.get(0).equals(hereCoreReturnType);
                    j++;
                  }
              } // checked for return_type_is_at_0

              // Same test at position 1, tried only when position 0 did not match and the first
              // overload has at least two parameters.
              if (!all_match_1 && // don't keep looking if all_match already true
                  !same_return_types &&
                  ((thisParams.size() > 1) && (nextParams.size() > 1) &&
                   !thisParams.get(1).equals(nextParams.get(1)) &&
                   thisParams.get(1).equals(thisCoreReturnType) &&
                   nextParams.get(1).equals(nextCoreReturnType))) {
                all_match_2 = true;
                int j = i + 2;

                // break from while all_match is already false
                while (all_match_2 && (j < fnSize) &&
                       functionNameName.equalsIgnoreCase(response.getFunctionNames().get(j))) {
                  List<String> hereParams = response.getParameters().get(j);
                  String hereCoreReturnType = response.getReturnTypes().get(j)
                    .replaceAll("nullable ", "");
                  all_match_2 &= hereParams.size() > 1 && hereParams.get(1).equals(hereCoreReturnType);
                  j++;
                }
              } // checked for return_type_is_at_1

              // The "nullable " prefix forces a nullable result and NEVER_NULL forces a non-null
              // one. Otherwise the result is nullable when the chosen operand is.
              if (all_match_1) {
                if (nullable_return) {
                  returnTypeInf = ReturnTypes.ARG0_FORCE_NULLABLE;
                } else if (neverNull) {
                  returnTypeInf = ReturnTypes.ARG0.andThen(
                    SqlTypeTransforms.TO_NOT_NULLABLE);
                } else {
                  returnTypeInf = ReturnTypes.ARG0_NULLABLE;
                }
              } else if (all_match_2) {
                if (nullable_return) {
                  returnTypeInf = ReturnTypes.ARG1.andThen(
                    SqlTypeTransforms.FORCE_NULLABLE);
                } else if (neverNull) {
                  returnTypeInf = ReturnTypes.ARG1.andThen(
                    SqlTypeTransforms.TO_NOT_NULLABLE);
                } else {
                  returnTypeInf = ReturnTypes.ARG1_NULLABLE;
                }
              }
              else
              if (!same_return_types) {
                // overloads disagree on the return type: use ANY
                SqlReturnTypeInference polymorphicInf =
                  ReturnTypes.explicit(SqlTypeName.ANY);
                // Non-empty only when some overload both takes and returns a fixed-width or
                // unlimited string. In that case the return width follows the widest string
                // operand instead of being ANY.
                NavigableMap<Integer, Integer> stringOverloads =
                  stringOverloadWidths(response, i);
                if (!stringOverloads.isEmpty()) {
                  // Fixed-width string overload family: pick the return type
                  // by the operand's width.
                  polymorphicInf = stringOverloadReturnType(
                    stringOverloads, polymorphicInf);
                }
                // The "nullable " prefix forces a nullable result and NEVER_NULL forces a non-null
                // one. Otherwise the result is nullable only when an operand is.
                if (nullable_return) {
                  returnTypeInf = ReturnTypes.cascade(polymorphicInf, SqlTypeTransforms.FORCE_NULLABLE);
                } else if (neverNull) {
                  returnTypeInf = ReturnTypes.cascade(polymorphicInf, SqlTypeTransforms.TO_NOT_NULLABLE);
                } else {
                  returnTypeInf = polymorphicInf.andThen(SqlTypeTransforms.TO_NULLABLE);
                }
              }

              // Advances i over the remaining overloads of this name, so the outer loop resumes at
              // the next name. Each overload is compared, position by position by type family,
              // with every earlier overload of the run.
              int startingIndex = i;
              while ((i < fnSize - 1) &&
                     functionNameName.equalsIgnoreCase(response.getFunctionNames().get(i + 1))) {
                i++;
                // check if this overload has unique parameter types
                // if param types match, then cannot add this to the wild card
                if (usedWildCard) {
                  continue;
                }

                List<String> iParams = response.getParameters().get(i);
                boolean foundMatch = false;
                for (int j=startingIndex; j < i; j++) {
                  List<String> jParams = response.getParameters().get(j);

                  // these two param lists match as long as no types are different
                  boolean foundDiff = false;
                  // Only the first overload's parameter count is compared. An overload whose
                  // families match an earlier one over those positions adds nothing new.
                  for (int k=0; k < thisParams.size(); k++) {
                    if ( (k >= iParams.size()) || (k >= jParams.size()) ||
                         SqlTypeFamilyFromMidaDexType(iParams.get(k)) !=
                         SqlTypeFamilyFromMidaDexType(jParams.get(k))) {
                      foundDiff = true;
                      break;
                    }
                  }
                  if (!foundDiff) {
                    foundMatch = true;
                    break;
                  }
                } // throu the previous overload types
                // A new family combination cannot be expressed by one family checker, so the
                // checker falls back to counting operands. usedWildCard then stops all further
                // comparisons for this name.
                if (!foundMatch) {
                  int optional_count = response.getOptionalParameterCount().get(i);
                  // An overload with no parameters gives NILADIC, and one whose parameters are all
                  // optional accepts any count. Anything else needs at least one operand. Example:
                  // (string, int) with an optional count of 2 accepts any number of operands.
                  operandTypes = (iParams.size() < 1 ? OperandTypes.NILADIC :
                                  ((optional_count >= iParams.size()) ?
                                   OperandTypes.VARIADIC :
                                   OperandTypes.ONE_OR_MORE));
                  usedWildCard = true;
                }
              } // while overloads still exist
            }
            else
            if (thisCoreReturnType.equals("any") && (thisParams.size() > 0)) {
              // a single overload returning ANY takes its return type from the first operand
              returnTypeInf = ReturnTypes.ARG0;
            }

            // ARRAY_ITEM(array, index) returns the array's element type.
            if (functionNameName.equals("ARRAY_ITEM")) {
              // Wrapped after the generic inference, so a leading operand that is not an array
              // still gets the server's declared type.
              returnTypeInf = arrayItemReturnType(returnTypeInf);
            }
            // ARRAY set operations return an array of the widened common element type.
            if (isArraySetFunction(functionNameName)) {
              // When no widening applies, the server-derived type is kept; otherwise only its
              // element type is replaced.
              returnTypeInf = arraySetReturnType(returnTypeInf);
            }

            // LEAST and IFNULL prefer the least restrictive operand type,
            // falling back to the chosen inference
            if (functionNameName.equals("LEAST") || functionNameName.equals("IFNULL")) {
              // LEAST_RESTRICTIVE yields null when the operands share no common type, and chain
              // then moves to the server-derived inference.
              returnTypeInf = ReturnTypes.chain(ReturnTypes.LEAST_RESTRICTIVE, returnTypeInf);
            }
            if (functionNameName.equals("NVL2")) {
              // With exactly three operands, the result is the least restrictive type of operands
              // 1 and 2, as for IF. Other operand counts use the server-derived inference.
              returnTypeInf = ReturnTypes.chain(
                  (SqlReturnTypeInference) (binding) -> (binding.getOperandCount() == 3) ? inferIfReturnType(binding) : null,
                    returnTypeInf);
            }

            // array_cast(array, 'type') returns ARRAY<target>, where the
            // target scalar type is given by the string literal operand.
            if (functionNameName.equals("ARRAY_CAST")) {
              // Replaces both the inference and the checker taken from the response. The call must
              // have exactly one array operand and one character operand.
              returnTypeInf = ARRAY_CAST_RETURN_TYPE;
              operandTypes = OperandTypes.family(SqlTypeFamily.ARRAY, SqlTypeFamily.CHARACTER);
            }

            // Loosen the first parameter of DATE_BUCKET to ANY.
            if (functionNameName.equals("DATE_BUCKET") && !usedWildCard && !thisParams.isEmpty()) {
              // Only the family at position 0 changes; the optional-parameter handling stays as
              // reported. This is skipped when an any-type or count-only checker is already in
              // place, since applying it would narrow that checker again.
              List<String> loosened = new ArrayList<>(thisParams);
              loosened.set(0, "any");
              operandTypes = operandTypeFromArray(loosened, thisOptionalCount);
            }

            // VARIES_PER_ROW makes the call non-deterministic, and NONDETERMINISTIC makes it
            // dynamic. Both flags are taken from the first overload of the name only.
            SqlFunction fn = new SqlFunction(functionNameName,
                    SqlKind.OTHER_FUNCTION, returnTypeInf, operandTypeInf,
                    operandTypes, SqlFunctionCategory.SYSTEM) {
              @Override public boolean isDeterministic() {
                return ! isRowDependent;
              }
              @Override public boolean isDynamicFunction() {
                return isNonDeterministic;
              }
            };
            instance.register(fn);
            // Keyed by upper-cased name. A later registration under the same name replaces this
            // entry.
            registeredFunctions.put(functionNameName, fn);
            alreadyRegisteredFunctionNames.add(functionNameName);
          }
        } // end for

        // Reached only when the response carried a name list; otherwise a later instance(...) call
        // retries the load.
        midadexFunctionsRegistered = true; // Set flag to mark functions loading was successful;
        log.info("Done registering functions");
      }
    }
  } // end addMidaDexFunctions

  /**
   * Registers solve_graph, query_graph and match_graph with output row types taken from
   * /show/graph/grammar, then create_graph, modify_graph and generate_isochrone. The JSON must
   * hold endpoints, then each endpoint path, then outputs: an array of column lists whose entries
   * carry column, type, subtype and filtervalues.
   */
  private static void addGraphFunctions(Map<String, String> connectionOptions, Logger log) {
    log.debug("Starting to load graph functions");
    ShowGraphGrammarResponse showGraphGrammarResponse = new ShowGraphGrammarResponse();
    Map<String, String> showGraphOptions = new HashMap<>();
    SqlTypeFactoryImpl typeFactory = new SqlTypeFactoryImpl(RelDataTypeSystem.DEFAULT);
    // ImmutableMap keeps insertion order, so registration order is solve, then query, then match.
    Map<String, String> graphEndpointFunctionMap = ImmutableMap.<String, String>builder().
            put("/solve/graph", "solve_graph").
            put("/query/graph", "query_graph").
            put("/match/graph", "match_graph").
            build();

    // A missing key or a parse error aborts the rest of the loading. Functions already registered
    // stay registered, and the error is only logged at debug level.
    try {
      showGraphGrammarResponse = MetadataUtils.showGraphGrammar(showGraphOptions, connectionOptions);
      if (showGraphGrammarResponse == null || showGraphGrammarResponse.getComponentsJson() == null) {
        throw new RuntimeException("Received empty show graph grammar response");
      }

      log.debug("/show/graph/grammar received");

      // Fetching outputs from graph grammar endpoint json
      ObjectMapper mapper = new ObjectMapper();
      JsonNode jsonNode = mapper.readTree(showGraphGrammarResponse.getComponentsJson());
      JsonNode rootNode = jsonNode.get("endpoints");
      log.debug("Show Grammar Output: " + showGraphGrammarResponse.getComponentsJson());

      SqlFunction fn = null;
      for (Map.Entry endpoint : graphEndpointFunctionMap.entrySet()) {
        JsonNode graphEndpointNode = rootNode.get(endpoint.getKey().toString());
        JsonNode outputsNode = graphEndpointNode.get("outputs");
        Map<String, List<RelDataType>> finalTypes = new HashMap<>();

        // solve_graph gets one row type for each filter value, plus one for "default".
        if (endpoint.getValue().toString().equalsIgnoreCase("solve_graph")) {
          // For solve_graph, the outputs are grouped based on filtervalues, and
          // the ones which doesn't have any filter values shall be common to all the others.
          Map<String, Map<String, SqlTypeName>> types = new HashMap<>();
          Map<String, SqlTypeName> defaultColumns = new HashMap<>();
          Map<String, SqlTypeName> columnTypes = null;
          // Construct the mapping of filtertype to its corresponding columns
          // along with default filtertype
          // Eg. {"pagerank":{"column a","type"},"default":{"column a", "type"}}
          for (JsonNode jsonNode1 : outputsNode) {
            // A column listed twice for the same filter value becomes ANY, even when both types
            // agree.
            for (JsonNode jsonNode2 : jsonNode1) {
              String columnName = null;
              String avroType = null;
              String subType = null;
              List<String> filterValues = null;
              columnTypes = null;
              columnName = jsonNode2.get("column").textValue();
              avroType = jsonNode2.get("type").textValue();
              subType = jsonNode2.get("subtype").textValue();
              filterValues = mapper.convertValue(jsonNode2.get("filtervalues"), List.class);
              // Columns with no filter values go into the default set, which is shared by every
              // filter.
              if (filterValues.isEmpty()) {
                columnTypes = defaultColumns;
                columnTypes.put(columnName, TalrotixSqlOperatorTable.SqlTypeFromMidaDexTypeAndSubType(avroType, subType));
              }
              else {
                for (String filterValue : filterValues) {
                  // Looked up the data types for column name
                  columnTypes = types.get(filterValue);
                  if (columnTypes == null) {
                    columnTypes = new HashMap<>();
                    types.put(filterValue, columnTypes);
                  }
                  if (columnTypes.get(columnName) != null) {
                    columnTypes.put(columnName, SqlTypeName.ANY);
                  }
                  else {
                    columnTypes.put(columnName, TalrotixSqlOperatorTable.SqlTypeFromMidaDexTypeAndSubType(avroType, subType));
                  }
                }
              }
            }
          }

          columnTypes = null;
          // Add the default columns to each of the other filters
          for (Map.Entry entry : types.entrySet()) {
            columnTypes = (Map<String, SqlTypeName>)entry.getValue();
            for (Map.Entry defaultEntry : defaultColumns.entrySet()) {
              if (columnTypes.get(defaultEntry.getKey()) != null) {
                columnTypes.put((String)defaultEntry.getKey(), SqlTypeName.ANY);
              }
              else {
                columnTypes.put((String)defaultEntry.getKey(), (SqlTypeName)defaultEntry.getValue());
              }
            }
          }
          // The default set is added only after the merge, so it is not merged into itself.
          types.put("default", defaultColumns);
          // Construct the RelDataTypes for solve_graph based on its filtervalue.
          // Iterate through each filter value and construct the rows for that filter.
          for (Map.Entry entry : types.entrySet()) {
            RelDataTypeFactory.Builder builder = typeFactory.builder();
            for (Map.Entry entry1 : ((Map<String, SqlTypeName>)entry.getValue()).entrySet()) {
              builder.add(entry1.getKey().toString(), typeFactory.createSqlType((SqlTypeName)entry1.getValue()));
            }
            RelDataType rowType = builder.build();
            // Filter keys are lower-cased, and each one holds a single row type.
            finalTypes.put(entry.getKey().toString().toLowerCase(), new ArrayList<>());
            finalTypes.get(entry.getKey().toString().toLowerCase()).add(rowType);
          }

          // construct dummy operandMetadata for solve_graph
          fn = new SqlSolveGraphFunction(endpoint.getValue().toString(),
                  new SqlSolveGraphFunction.OperandMetadataImpl(), finalTypes);
        }
        else {
          // For query/match, the first filtervalue found in an output names its filter type
          for (JsonNode jsonNode1 : outputsNode) {
            // Each output group becomes one row type. It is filed under the first filter value of
            // the first column that has any, lower-cased, or under "default" otherwise. Several
            // groups may share a key.
            String filterType = "";
            RelDataTypeFactory.Builder builder = typeFactory.builder();
            Map<String, SqlTypeName> columnTypes = new HashMap<>();
            // Construct the columns from type and name for this filtertype/filtervalue.
            for (JsonNode jsonNode2 : jsonNode1) {
              String columnName = jsonNode2.get("column").textValue();
              String avroType = jsonNode2.get("type").textValue();
              String subType = jsonNode2.get("subtype").textValue();
              List<String> filterValues = mapper.convertValue(jsonNode2.get("filtervalues"), List.class);
              if ( !filterValues.isEmpty() && filterType.isEmpty() ) {
                filterType = mapper.convertValue(jsonNode2.get("filtervalues"), List.class).get(0).toString().toLowerCase();
              }
              if (columnTypes.get(columnName) != null) {
                columnTypes.put(columnName, SqlTypeName.ANY);
              }
              else {
                columnTypes.put(columnName, TalrotixSqlOperatorTable.SqlTypeFromMidaDexTypeAndSubType(avroType, subType));
              }
            }

            // Construct the row type for this filtervalues
            for(Map.Entry entry : columnTypes.entrySet()) {
              builder.add(entry.getKey().toString(), typeFactory.createSqlType((SqlTypeName)entry.getValue()));
            }
            RelDataType rowType = builder.build();

            if (filterType.isEmpty()) {
              filterType = "default";
            }
            if (finalTypes.get(filterType) == null) {
              finalTypes.put(filterType, new ArrayList<>());
            }
            // put the rows in the resp types based on filtertype
            finalTypes.get(filterType).add(rowType);
          }
          if (endpoint.getValue().toString().equalsIgnoreCase("query_graph")) {
            fn = new SqlQueryGraphFunction(endpoint.getValue().toString(), finalTypes);
          }
          else if(endpoint.getValue().toString().equalsIgnoreCase("match_graph")) {
            fn = new SqlMatchGraphFunction(endpoint.getValue().toString(), finalTypes);
          }
        }
        log.info("Registering function: " + endpoint.getValue().toString());
        // fn is always set here, because the map holds only the three names handled above.
        instance.register(fn);
      }

      // Register other graph functions like create_graph, modify_graph, and generate_isochrone
      instance.register(new SqlCreateorAlterGraphFunction("create_graph"));
      instance.register(new SqlCreateorAlterGraphFunction("modify_graph"));
      instance.register(new SqlGenerateIsochroneFunction("generate_isochrone"));
    } catch (Exception e) {
      log.debug("showGraph API error: " + e.getMessage());
    }

    // The flag depends only on the grammar response being non-empty. A response whose parsing
    // failed part-way still counts as loaded and is not retried.
    if (showGraphGrammarResponse != null &&
            showGraphGrammarResponse.getComponentsJson() != null &&
            !showGraphGrammarResponse.getComponentsJson().isEmpty()) {
      graphFunctionsRegistered = true; // Set flag to mark functions loading was successful;
      log.info("Done registering functions");
    }
  } // end addGraphFunctions

  // Returns the shared instance, creating it and loading the server functions as needed
  public static synchronized TalrotixSqlOperatorTable instance(Map<String, String> connectionOptions, Properties configProps, Logger log) {
    if (instance == null ) {
      if (log == null) {
        logger = log;
      }
      instance = new TalrotixSqlOperatorTable();
      // init() registers this class's public static operator fields. It must run before the
      // loaders, which skip names already present.
      instance.init();

      if (!connectionOptions.containsKey("preload_request")) {
        TalrotixSqlOperatorTable.addMidaDexFunctions(connectionOptions, log);
        if (configProps.getProperty("enable_graph_server").equalsIgnoreCase("true")) {
          TalrotixSqlOperatorTable.addGraphFunctions(connectionOptions, log);
        }
      }
    }
    else
    if (!connectionOptions.containsKey("preload_request")) {
      // Graph functions will only be available when enable_graph_server is set to true
      if (!TalrotixSqlOperatorTable.midadexFunctionsRegistered) {
        TalrotixSqlOperatorTable.addMidaDexFunctions(connectionOptions, log);
      }
      if (!TalrotixSqlOperatorTable.graphFunctionsRegistered && (configProps.getProperty("enable_graph_server").equalsIgnoreCase("true"))) {
        TalrotixSqlOperatorTable.addGraphFunctions(connectionOptions, log);
      }
    }
    return instance;
  }
}
