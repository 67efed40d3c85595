/*
 * Converts Calcite row expressions and aggregate calls into expression strings in the endpoint
 * engine's syntax. convertExprToStr is the single entry for any RexNode. It counts call nesting in
 * callDepth, offers the node to exactDecimalComparison, then switches on its SqlKind. CASE, CAST,
 * EXTRACT, window, truth-test and SEARCH nodes go to helpers that call back into it for their
 * operands. Columns are named through a FieldMap keyed by input index, and local references are
 * resolved through the RexProgram passed along every call. Helpers switch castLiteralToExactType,
 * castLiteralToBool and isWindowBound around nested conversions and restore them afterwards, so
 * each literal is rendered for the context its caller set.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;
import com.talrotix.planner.TalrotixPlannerContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.avatica.util.TimeUnitRange;
import org.apache.calcite.linq4j.tree.Expressions;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.rel2sql.SqlImplementor;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFamily;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexDigestIncludeType;
import org.apache.calcite.rex.RexDynamicParam;
import org.apache.calcite.rex.RexFieldAccess;
import org.apache.calcite.rex.RexFieldCollation;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexOver;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.rex.RexUnknownAs;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.rex.RexWindowBound;
import org.apache.calcite.rex.RexWindowExclusion;
import org.apache.calcite.sql.SqlIntervalLiteral;
import org.apache.calcite.sql.SqlIntervalQualifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlSyntax;
import org.apache.calcite.sql.ddl.MidaDexDataType;
import org.apache.calcite.sql.dialect.TalrotixSqlDialect;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.fun.SqlCastFunction;
import org.apache.calcite.sql.fun.SqlCountAggFunction;
import org.apache.calcite.sql.fun.SqlDatetimePlusOperator;
import org.apache.calcite.sql.fun.SqlDatetimeSubtractionOperator;
import org.apache.calcite.sql.fun.SqlJsonArrayAggAggFunction;
import org.apache.calcite.sql.fun.SqlLibraryOperators;
import org.apache.calcite.sql.fun.SqlSingleValueAggFunction;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.fun.SqlSumEmptyIsZeroAggFunction;
import org.apache.calcite.sql.fun.SqlTrimFunction;
import org.apache.calcite.sql.type.TalrotixDecimalTypes;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeUtil;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.Sarg;
import org.apache.calcite.util.Util;

public class RexToStringConverter {

  /**
   * Supplies the RexBuilder, type factory and planner context. readsAsOtherType, exactDecimalSarg,
   * exactDecimalComparison and isPgRequest allow it to be null. Generic function calls, ITEM and
   * SEARCH point lists use its planner and builder directly, so those paths need a cluster.
   */
  private final RelOptCluster cluster;
  /**
   * True only while getWindowBound renders an offset. While it is set, the LITERAL branch writes
   * interval literals as SQL interval text instead of a long( ... ) value or a bare digest.
   */
  private boolean isWindowBound = false;
  /**
   * When set, literals the engine would read as another type are wrapped in a cast, and top-level
   * strings, nulls and floating point literals are cast to their exact type.
   * convertFunctionArgsToStrList and rewriteCaseExpression clear it for a moment so that no
   * literal is cast twice.
   */
  private boolean castLiteralToExactType = false;
  /**
   * Decides whether boolean TRUE and FALSE literals render as bool(1) and bool(0) or as plain 1
   * and 0. rewriteCaseExpression turns it off while it writes the lookup lists of its CASE form.
   */
  private boolean castLiteralToBool = true;

  /**
   * Leaves castLiteralToExactType false, so literals are written from their digest without typing
   * casts.
   */
  RexToStringConverter(RelOptCluster relOptCluster) {
    cluster = relOptCluster;
  }

  /**
   * Starts in exact mode when the flag is true, which changes how literals are written everywhere
   * below.
   */
  RexToStringConverter(RelOptCluster relOptCluster, boolean castLiteralToExactType) {
    this.cluster = relOptCluster;
    this.castLiteralToExactType = castLiteralToExactType;
  }

  /**
   * Used where no per-argument typing is wanted: window operands, SEARCH points, IN lists and
   * comparisons. Passing false and a null name means that, when castLiteralToExactType is set,
   * literal operands come out bare rather than cast.
   */
  private List<String> convertFunctionArgsToStrList(
      RexProgram program, List<RexNode> operands, Map<Integer, String> FieldMap) {
    return convertFunctionArgsToStrList(program, operands, FieldMap, false, null);
  }

  /**
   * Converts function arguments to strings. Literal arguments are rendered
   * bare and, when typed arguments are requested, wrapped in the cast their
   * type calls for (see {@link #typedArgument}).
   */
  private List<String> convertFunctionArgsToStrList(
      RexProgram program, List<RexNode> operands, Map<Integer, String> FieldMap,
      boolean typeDecimalArgs, String funcName) {
    List<String> list = new ArrayList<>();
    // Each operand keeps its position i, which isFloatParameter needs in order to look up the
    // declared parameter type.
    for (int i = 0; i < operands.size(); i++) {
      RexNode operand = operands.get(i);
      // Only one local reference is expanded here, enough to see whether the operand is a literal.
      // The unexpanded operand is still what convertExprToStr receives, and it resolves the
      // reference again.
      RexNode rex = (program != null && operand instanceof RexLocalRef)
          ? program.expandLocalRef((RexLocalRef) operand) : operand;
      if (rex instanceof RexLiteral
          && (castLiteralToExactType || typeDecimalArgs)) {
        // render the literal bare first; the cast, if any, is added below
        boolean savedCastLiteralToExactType = this.castLiteralToExactType;
        // Clearing the flag makes the LITERAL branch return the plain digest, so the cast chosen
        // below is the only one applied. The finally block restores the caller's mode even when
        // conversion throws.
        this.castLiteralToExactType = false;
        String argStr;
        try {
          argStr = convertExprToStr(program, operand, FieldMap);
        } finally {
          this.castLiteralToExactType = savedCastLiteralToExactType;
        }
        // a decimal argument at a parameter declared as float stays bare
        boolean keepAsFloat = funcName != null && SqlTypeUtil.isDecimal(rex.getType())
            && TalrotixSqlOperatorTable.isFloatParameter(funcName, i);
        // for a single-argument call, a cast named like the function itself is skipped
        String restrictedOverload = (operands.size() == 1) ? funcName : null;
        // With typeDecimalArgs false the bare text is kept even in exact mode, so comparison
        // operands never get a typing cast here. Otherwise typedArgument decides, except for a
        // decimal passed at a float parameter, which stays bare.
        list.add(typeDecimalArgs && !keepAsFloat
            ? typedArgument((RexLiteral) rex, argStr, restrictedOverload) : argStr);
      } else {
        // Non-literal operands are converted normally, so any casts inside them follow the current
        // flags.
        list.add(convertExprToStr(program, operand, FieldMap));
      }
    }
    return list;
  }

  /**
   * Wraps a literal argument in whatever cast its type calls for, or leaves it
   * bare when no cast is needed.
   *
   * <p>A cast is added for a BIGINT inside the 32 bit range, a decimal the
   * engine reads as another type, a string whose declared size differs from
   * its length (up to 256), any floating point value, and nulls of scalar
   * types.
   *
   * @param restrictedOverload the function's name when the call has only one
   *   argument, null otherwise; a cast to that same name is not added
   */
  private String typedArgument(RexLiteral literal, String text, String restrictedOverload) {
    // Every early return gives back the text unchanged. Only the paths that get past the null
    // check or the switch reach the cast at the end.
    RelDataType type = literal.getType();
    SqlTypeName typeName = type.getSqlTypeName();
    // A null literal has no value to inspect, so only its type decides. Nulls of other types, such
    // as arrays or intervals, stay bare.
    if (literal.isNull()) {
      // only nulls of scalar types are typed
      boolean nullTypeKeeps = SqlTypeUtil.isNumeric(type)
          || SqlTypeUtil.isDatetime(type)
          || typeName == SqlTypeName.BOOLEAN
          || SqlTypeUtil.inCharFamily(type);
      if (!nullTypeKeeps) {
        return text;
      }
    } else {
      // Floating point literals are always cast, because their digest alone does not fix the
      // approximate type.
      switch (typeName) {
        case REAL:
        case FLOAT:
        case DOUBLE:
          break;
        case BIGINT:
          // only a BIGINT within the 32 bit range is cast
          long value = literal.getValueAs(Long.class);
          // Example: 42 typed BIGINT lies within the int range and is cast so it is not read as an
          // int. 5000000000 lies outside that range and is returned bare.
          if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            return text;
          }
          break;
        case DECIMAL:
          // A decimal is cast only when readsAsOtherType reports that its natural reading differs
          // from its declared type.
          if (!readsAsOtherType(literal)) {
            return text;
          }
          break;
        // Example: 'abc' typed VARCHAR(10) has length 3, which differs from 10, so it is cast.
        // 'abc' typed CHAR(3) is returned bare. A 300-character string is cast even when its size
        // matches, because 300 exceeds 256.
        case CHAR:
        case VARCHAR:
          // a string up to 256 whose declared size is its length needs no cast
          if (type.getPrecision() <= 256
              && type.getPrecision() == literal.getValueAs(String.class).length()) {
            return text;
          }
          break;
        // Every other type, such as INTEGER, DATE or BOOLEAN, is returned bare.
        default:
          return text;
      }
    }
    // getTalrotixCastType fills decInfo for decimal types, and castString then adds precision and
    // scale to the cast.
    EndpointOpUtil.DecimalInfo decInfo = new EndpointOpUtil.DecimalInfo();
    String castType = EndpointOpUtil.getTalrotixCastType(type, decInfo,
        literalExtraBytes(literal));
    // An empty cast name means no cast is known for the type, so the text is left as it is.
    if (castType.isEmpty()) {
      return text;
    }
    // For a one-argument call, a cast with the same name as the function would only repeat it, so
    // it is skipped. The comparison ignores case.
    if (castType.equalsIgnoreCase(restrictedOverload)) {
      return text;
    }
    return castString(castType, text, decInfo);
  }

  // a non-null literal that the engine would read as a different type
  private boolean needsTypedLiteral(RexNode rex) {
    // Non-literals and null literals never qualify, and nothing qualifies unless exact mode is on.
    // rewriteCaseExpression and the LITERAL branch both use this as their test.
    if (!castLiteralToExactType || !(rex instanceof RexLiteral) || ((RexLiteral) rex).isNull()) {
      return false;
    }
    return readsAsOtherType((RexLiteral) rex);
  }

  private boolean readsAsOtherType(RexLiteral literal) {
    RelDataType type = literal.getType();
    // Decides by SQL type name. Only BIGINT, TINYINT, SMALLINT and some DECIMAL literals are
    // reported as read differently; every other type returns false.
    switch (type.getSqlTypeName()) {
      // Integer types other than INTEGER always count as read differently, so their literals are
      // cast to keep their declared width.
      case BIGINT:
      case TINYINT:
      case SMALLINT:
        return true;
      case DECIMAL:
        BigDecimal decimal = literal.getValueAs(BigDecimal.class);
        // With no value or no cluster there is nothing to compare against, so the decimal is
        // reported as needing a cast.
        if (decimal == null || cluster == null) {
          return true;
        }
        // an integral value between Long.MAX_VALUE and the unsigned 64 bit maximum
        if (decimal.scale() <= 0
            && decimal.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) > 0
            && decimal.compareTo(new BigDecimal("18446744073709551615")) <= 0) {
          // Example: 10000000000000000000 has scale 0 and lies above Long.MAX_VALUE but within the
          // unsigned range, so it is left bare.
          return false;
        }
        // for scale 4 or more and precision 18 or less, compare against the
        // type the value would naturally get
        if (literal.getType().getScale() >= 4
            && literal.getType().getPrecision() <= 18) {
          // makeExactLiteral gives the type that the bare digits would get. Only a match in type
          // name, precision and scale means the literal reads as declared; any difference asks for
          // a cast.
          RelDataType inReads = cluster.getRexBuilder().makeExactLiteral(decimal).getType();
          return inReads.getSqlTypeName() != SqlTypeName.DECIMAL
              || inReads.getPrecision() != literal.getType().getPrecision()
              || inReads.getScale() != literal.getType().getScale();
        }
        // Decimals with scale below 4 or precision above 18 are always cast.
        return true;
      default:
        return false;
    }
  }

  /**
   * Returns the search argument and its type, adjusted by
   * {@link TalrotixDecimalTypes#exactSarg} when the searched operand is a
   * column; otherwise the literal's own search argument and type.
   */
  private Pair<Sarg<?>, RelDataType> exactDecimalSarg(
      RexProgram program, RexNode searchOperand, RexLiteral searchLiteral) {
    // The searched values as stored in the literal. They are returned unchanged whenever no
    // adjustment applies.
    Sarg<?> sarg = searchLiteral.getValueAs(Sarg.class);
    // Without a cluster there is no type factory, so no adjustment is attempted.
    if (cluster == null) {
      return Pair.of(sarg, searchLiteral.getType());
    }
    // Local references are followed so that a column reached through the program is still
    // recognised as an input reference.
    RexNode field = resolveLocalRef(program, searchOperand);
    // only a column's type is passed on
    RelDataType columnType = field instanceof RexInputRef ? field.getType() : null;
    // A null column type tells exactSarg that the searched operand is not a plain column.
    Pair<Sarg<?>, RelDataType> exact = TalrotixDecimalTypes.exactSarg(cluster.getTypeFactory(),
        sarg, searchLiteral.getType(), columnType);
    // A null result from exactSarg means no adjustment, so the literal's own search argument and
    // type are kept.
    return exact != null ? exact : Pair.of(sarg, searchLiteral.getType());
  }

  /**
   * Rewrites a comparison between a decimal column and a decimal literal whose
   * scale exceeds 18 as a SEARCH over the equivalent range set, or returns
   * null when the comparison is left as it is.
   */
  private RexNode exactDecimalComparison(RexProgram program, RexNode rex) {
    // Only binary calls are candidates. Anything else, and any call when there is no cluster, is
    // left to the normal dispatch.
    if (cluster == null || !(rex instanceof RexCall) || ((RexCall) rex).getOperands().size() != 2) {
      return null;
    }
    SqlKind kind = rex.getKind();
    // Only the six ordering and equality comparisons are rewritten. Their reversed kinds stay
    // within the same six.
    switch (kind) {
      case EQUALS:
      case NOT_EQUALS:
      case LESS_THAN:
      case LESS_THAN_OR_EQUAL:
      case GREATER_THAN:
      case GREATER_THAN_OR_EQUAL:
        break;
      default:
        return null;
    }
    // The first operand is taken as the column and the second, resolved through the program, as
    // the constant.
    RexNode field = ((RexCall) rex).getOperands().get(0);
    RexNode value = resolveLocalRef(program, ((RexCall) rex).getOperands().get(1));
    if (!(value instanceof RexLiteral)) {
      // When the second operand is not a literal, the sides are swapped and the comparison is
      // reversed, so 5 < $0 is treated as $0 > 5.
      value = resolveLocalRef(program, field);
      field = ((RexCall) rex).getOperands().get(1);
      kind = kind.reverse();
    }
    // After any swap, the constant must be a literal and the other side must resolve to a column,
    // or nothing is rewritten.
    if (!(value instanceof RexLiteral) || !(resolveLocalRef(program, field) instanceof RexInputRef)) {
      return null;
    }
    // Only columns for which decimalView returns a view are rewritten.
    if (TalrotixDecimalTypes.decimalView(cluster.getTypeFactory(), field.getType()) == null) {
      return null;
    }
    RexLiteral literal = (RexLiteral) value;
    // A literal that is not DECIMAL gives a null constant and is left alone.
    BigDecimal constant = literal.getType().getSqlTypeName() == SqlTypeName.DECIMAL
        ? literal.getValueAs(BigDecimal.class) : null;
    // Trailing zeros do not count. 0.10000000000000000000 strips to 0.1, scale 1, and stays a
    // comparison. A value with 19 significant fractional digits is rewritten.
    if (constant == null || constant.stripTrailingZeros().scale() <= 18) {
      return null;
    }
    // build the range set equivalent to the comparison
    com.google.common.collect.RangeSet<BigDecimal> ranges
        = com.google.common.collect.TreeRangeSet.create();
    // Each comparison becomes the equivalent set of ranges. NOT_EQUALS is the two open ranges on
    // either side of the constant, and the default branch serves GREATER_THAN_OR_EQUAL, the only
    // kind left.
    switch (kind) {
      case EQUALS:
        ranges.add(com.google.common.collect.Range.singleton(constant));
        break;
      case NOT_EQUALS:
        ranges.add(com.google.common.collect.Range.lessThan(constant));
        ranges.add(com.google.common.collect.Range.greaterThan(constant));
        break;
      case LESS_THAN:
        ranges.add(com.google.common.collect.Range.lessThan(constant));
        break;
      case LESS_THAN_OR_EQUAL:
        ranges.add(com.google.common.collect.Range.atMost(constant));
        break;
      case GREATER_THAN:
        ranges.add(com.google.common.collect.Range.greaterThan(constant));
        break;
      default:
        ranges.add(com.google.common.collect.Range.atLeast(constant));
        break;
    }
    RexBuilder rexBuilder = cluster.getRexBuilder();
    // The search argument treats unknown as unknown, matching a comparison on a null column, and
    // carries the literal's type. convertExprToStrImpl then renders the new call through its
    // SEARCH branch. SEARCH is not one of the six kinds, so the call is not rewritten again.
    return rexBuilder.makeCall(SqlStdOperatorTable.SEARCH, field,
        rexBuilder.makeSearchArgumentLiteral(Sarg.of(RexUnknownAs.UNKNOWN, ranges), literal.getType()));
  }

  /**
   * Follows chains of local references until it reaches a node that is not a reference. With a
   * null program the node is returned as given.
   */
  private static RexNode resolveLocalRef(RexProgram program, RexNode rex) {
    while (rex instanceof RexLocalRef && program != null) {
      rex = program.getExprList().get(((RexLocalRef) rex).getIndex());
    }
    return rex;
  }

  /**
   * No program is passed, so the node must not contain local references, because the LOCAL_REF
   * branch resolves them through the program.
   */
  public String convertConditionToJsonString(RexNode node, HashMap<Integer, String> FieldMap) {
    return convertExprToStr(null, node, FieldMap);
  }

  public String getTalrotixCastFunction(RexProgram program, RexCall rex, Map<Integer, String> FieldMap) {
    /*
     *Sample Cast function Call
     * CastFunc($0, NUMBER)
     * Checks the type of Cast Function and return the equivalent Talrotix Cast Function
     **/
    RelDataTypeFamily operandType = rex.getOperands().get(0).getType().getFamily();
    RelDataTypeFamily castType = rex.getType().getFamily();
    // The operand is rendered once, up front, and then either returned as it is or wrapped below.
    String strToCast = convertExprToStr(program, rex.getOperands().get(0), FieldMap);

    // array to array casts are rendered as an element cast
    RelDataType leftComponent = rex.getType().getComponentType();
    // When both types have component types, this is an array-to-array cast, which is handled apart
    // from scalar casts.
    RelDataType rightComponent = rex.getOperands().get(0).getType().getComponentType();
    if (leftComponent != null && rightComponent != null) {
      String targetElement = arrayElementCastType(leftComponent);
      // arrayElementCastType returns null for element types it cannot name.
      if (targetElement == null) {
        // no element type to name; only an unchanged element type, or decimal
        // to decimal, is let through
        boolean sameElement = SqlTypeUtil.equalSansNullability(leftComponent, rightComponent)
            || (leftComponent.getSqlTypeName() == SqlTypeName.DECIMAL
            && rightComponent.getSqlTypeName() == SqlTypeName.DECIMAL);
        if (sameElement) {
          return strToCast;
        }
        // Any other change to such an element type cannot be expressed, so conversion stops.
        throw new RuntimeException("Cannot cast to " + rex.getType()
            + ": an array cannot hold " + leftComponent + " elements");
      }
      // no cast when the element type does not change
      String sourceElement = arrayElementCastType(rightComponent);
      // If the source and target elements map to the same name, the array is returned uncast.
      // Otherwise every element is cast through array_cast, with the target element name quoted.
      if (targetElement.equals(sourceElement)) {
        return strToCast;
      }
      // array_cast casts every element to the named element type
      return "array_cast(" + strToCast + ", '" + targetElement + "') ";
    }

    // A datetime, date or ANY operand cast to a string, or to a character type with no size or a
    // size over 256, keeps the operand text without a cast. This applies when exact mode is off or
    // inside a call. Reached through convertExprToStr, the cast call has already raised callDepth
    // to at least 1.
    if ((!castLiteralToExactType || callDepth > 0)
        && (operandType == SqlTypeFamily.DATETIME
        || operandType == SqlTypeFamily.DATE
        || operandType == SqlTypeFamily.ANY)
        && (castType == SqlTypeFamily.STRING
        || (castType == SqlTypeFamily.CHARACTER
        && (rex.getType().getPrecision() < 1 || rex.getType().getPrecision() > 256)))) {
      // dates should not be treated as numbers for purposes of casting
    } else {
      // a widening char cast accounts for the utf8 extra bytes of its operand
      RelDataType operandRex = rex.getOperands().get(0).getType();
      int talrotixCastExtraBytes = 0;
      // Only a character-to-character cast that keeps or widens the size takes extra bytes.
      // Example: a VARCHAR(5) operand holding one two-byte character, cast to VARCHAR(5), gives 5
      // + 1 - 5 = 1 extra byte. A result below zero is floored at 0.
      if (SqlTypeUtil.inCharFamily(rex.getType()) && SqlTypeUtil.inCharFamily(operandRex)
          && SqlTypeUtil.comparePrecision(rex.getType().getPrecision(), operandRex.getPrecision()) >= 0) {
        talrotixCastExtraBytes = Math.max(0, operandRex.getPrecision()
            + utf8ExtraBytes(program, rex.getOperands().get(0)) - rex.getType().getPrecision());
      }
      // getTalrotixCastType fills decInfo when the target is decimal, so castString can add
      // precision and scale.
      EndpointOpUtil.DecimalInfo decInfo = new EndpointOpUtil.DecimalInfo();
      String talrotixCastStr = EndpointOpUtil.getTalrotixCastType(rex.getType(), decInfo,
          talrotixCastExtraBytes);
      strToCast = castString(talrotixCastStr, strToCast, decInfo);
      // A trailing space keeps the cast apart from whatever text the caller appends next.
      strToCast += " ";
    }
    return strToCast;
  }

  /**
   * The utf8 bytes of a string literal beyond both its length and its
   * declared size.
   */
  private static int literalExtraBytes(RexLiteral literal) {
    // Only non-null string literals carry extra bytes. A SARG literal has no single string value.
    if (literal.isNull() || !SqlTypeUtil.inCharFamily(literal.getType())
        || literal.getTypeName() == SqlTypeName.SARG) {
      return 0;
    }
    String value = literal.getValueAs(String.class);
    // Counts bytes beyond the larger of the length and the declared size. Example: 'é' is one
    // character and two bytes. Typed CHAR(1) it gives 2 - 1 = 1; typed VARCHAR(10) it gives 2 -
    // 10, floored to 0.
    return Math.max(0, value.getBytes(java.nio.charset.StandardCharsets.UTF_8).length
        - Math.max(value.length(), literal.getType().getPrecision()));
  }

  /** Collects the utf8 extra bytes of every string literal in an expression. */
  private static int utf8ExtraBytes(RexProgram program, RexNode rex) {
    // A one-element array lets the anonymous visitor add to a count that the enclosing method can
    // read.
    final int[] extra = {0};
    // The visitor is deep, so it descends into every operand of nested calls.
    rex.accept(new org.apache.calcite.rex.RexVisitorImpl<Void>(true) {
      @Override
      public Void visitLocalRef(org.apache.calcite.rex.RexLocalRef localRef) {
        // Local references are followed through the program; without a program they add nothing.
        if (program != null) {
          program.getExprList().get(localRef.getIndex()).accept(this);
        }
        return null;
      }

      @Override
      public Void visitLiteral(RexLiteral literal) {
        if (SqlTypeUtil.inCharFamily(literal.getType()) && !literal.isNull()
            && literal.getTypeName() != SqlTypeName.SARG) {
          String value = literal.getValueAs(String.class);
          // Unlike literalExtraBytes, this sums bytes minus characters for each literal, with no
          // allowance for the declared size. For 'éé' it adds 4 - 2 = 2.
          extra[0] += value.getBytes(java.nio.charset.StandardCharsets.UTF_8).length
              - value.length();
        }
        return null;
      }
    });
    return extra[0];
  }

  /**
   * Renders a CASE in one of two forms. If every WHEN compares the same column with literals and
   * every THEN is a literal, it writes a lookup CASE( column, { values }, { results }, else ).
   * Otherwise it writes nested IF calls.
   */
  public String rewriteCaseExpression(RexProgram program, RexNode rex, Map<Integer, String> FieldMap) {
    // Starts true and is set false at the first WHEN that breaks the lookup pattern.
    boolean optimizedCase = true;

    /* Get children to CASE operator. */

    List<RexNode> caseNodeList = ((RexCall) rex).getOperands();

    List<RexNode> whenList = Expressions.list();
    List<RexNode> thenList = Expressions.list();

    /* Grab 'when' conditions and 'then' values. */

    RexNode valueNode;
    // Example: a searched CASE with operands [w1, t1, w2, t2, else] has five children, an odd
    // count. The pairs (w1, t1) and (w2, t2) are read, and the last child is the ELSE value.
    if (caseNodeList.size() % 2 == 0) {
      /* Even number of children means there is a 'value' node specified. */
      valueNode = caseNodeList.get(0);

      for (int i = 1; i < caseNodeList.size() - 1; i += 2) {
        whenList.add(caseNodeList.get(i));
        thenList.add(caseNodeList.get(i + 1));
      }
    } else {
      /* Odd number of children means there is no 'value' node. */
      valueNode = null;

      for (int i = 0; i < caseNodeList.size() - 1; i += 2) {
        whenList.add(caseNodeList.get(i));
        thenList.add(caseNodeList.get(i + 1));
      }
    }

    /* ELSE value. */

    RexNode elseNode = caseNodeList.get(caseNodeList.size() - 1);

    /* Try to rewrite. */

    RexNode whenNode = null;
    // These lists stay aligned: each WHEN value has its THEN value at the same index.
    List<RexNode> whenValueList = new ArrayList<>();
    List<RexNode> thenValueList = new ArrayList<>();

    for (int i = 0; i < whenList.size(); i++) {
      /* Now evaluate if we can implement the IN() logic. */

      RexNode when = whenList.get(i);
      // Expanding a WHEN that is a local reference requires a program.
      if (when instanceof RexLocalRef) {
        when = program.expandLocalRef((RexLocalRef) when);
      }
      if (when.getKind().equals(SqlKind.EQUALS)) {
        List<RexNode> operands = ((RexCall) when).getOperands();
        // Every operand after the first is a value compared with the column.
        List<RexNode> valueNodes = operands.stream().skip(1).collect(Collectors.toList());
        /* Check that all comparison values are literals. */

        optimizedCase = valueNodes.stream().allMatch(value -> value instanceof RexLiteral);

        /* This condition must be an equality condition. */

        if (operands.get(0).getKind().equals(SqlKind.INPUT_REF) && optimizedCase) {
          // The first qualifying WHEN fixes the column, and each later one is compared with it by
          // name.
          if (whenNode == null) {
            whenNode = operands.get(0);
          } else if (((RexInputRef) whenNode).getName() != ((RexInputRef) operands.get(0)).getName()) {
            optimizedCase = false;
          }

          if (optimizedCase) {
            whenValueList.addAll(valueNodes);
          }

          RexNode then = thenList.get(i);
          if (then instanceof RexLocalRef) {
            then = program.expandLocalRef((RexLocalRef) then);
          }

          // A null THEN, or one that would need a typing cast, cannot sit in the result list, so
          // the IF form is used instead.
          if (then.getKind() != SqlKind.LITERAL || RexLiteral.isNullLiteral(then)
              // a literal that would need a typing cast is not rewritten
              || needsTypedLiteral(then)) {
            optimizedCase = false;
          } else {
            // The THEN value is repeated once per compared value. Example: WHEN $0 = 'a' THEN 1
            // WHEN $0 = 'b' THEN 2 gives the values ['a', 'b'] and the results [1, 2].
            thenValueList.addAll(Collections.nCopies(valueNodes.size(), then));
          }
        } else {
          optimizedCase = false;
        }
      } else {
        optimizedCase = false;
      }

      // Once the lookup form is ruled out, the remaining WHENs are not checked.
      if (!optimizedCase)
        break;
    }

      /* Build rewritten CASE expression if that's possible. */

    StringBuilder newFinalStr = new StringBuilder();

    if (optimizedCase) {
      // Inside the lookup lists, literals are written as plain values. Exact-mode casts and the
      // bool() wrapping stay off until the lists and the ELSE are written.
      boolean savedCastLiteralToExactType = this.castLiteralToExactType;
      this.castLiteralToExactType = false;
      this.castLiteralToBool = false;
      newFinalStr.append(" CASE( ");
      // whenNode is always an input reference here, so it renders as the column name from
      // FieldMap.
      newFinalStr.append(convertExprToStr(program, whenNode, FieldMap)).append(", { ");

      for (int i = 0; i < whenValueList.size(); i++) {
        newFinalStr.append(convertExprToStr(program, whenValueList.get(i), FieldMap));
        if (i < (whenValueList.size() - 1)) {
          newFinalStr.append(",");
        }
      }

      newFinalStr.append(" } ");

      if (thenValueList != null) {
        newFinalStr.append(", { ");

        for (int i = 0; i < thenValueList.size(); i++) {
          newFinalStr.append(convertExprToStr(program, thenValueList.get(i), FieldMap));
          if (i < (thenValueList.size() - 1)) {
            newFinalStr.append(",");
          }
        }
        newFinalStr.append(" } ");
      }

      if (elseNode != null) {
        newFinalStr.append(", ").append(convertExprToStr(program, elseNode, FieldMap));
      } else {
        newFinalStr.append(" ,NULL ");
      }
      newFinalStr.append(" ) ");
      this.castLiteralToExactType = savedCastLiteralToExactType;
      this.castLiteralToBool = true;
    } else {
      /* Build rewritten IF() expression instead. */
      int j = 0;
      // Builds IF ( w1, t1, IF ( w2, t2, ... , else), with j counting the IFs still open. Example:
      // with three WHENs the loop leaves j at 2, and the loop below adds the two closing brackets,
      // giving IF ( w1, t1, IF ( w2, t2, IF ( w3, t3, e))). With no WHEN pairs nothing is written.
      for (int i = 0; i < whenList.size(); i++) {
        newFinalStr.append("IF ( ");
        j++;
        newFinalStr.append(convertExprToStr(program, whenList.get(i), FieldMap));
        newFinalStr.append(", ");
        newFinalStr.append(convertExprToStr(program, thenList.get(i), FieldMap));
        if (i + 1 == whenList.size()) {
          if ((elseNode != null)) {
            newFinalStr.append(", ").append(convertExprToStr(program, elseNode, FieldMap)).append(")");
          } else {
            newFinalStr.append(" ,NULL )");
          }
          j--;
        } else {
          newFinalStr.append(", ");
        }
      }
      for (int i = 0; i < j; i++) {
        newFinalStr.append(")");
      }
    }

    return newFinalStr.toString();
  }

  /**
   * Used by the LITERAL branch for TimeUnitRange values. A unit missing from the map renders as
   * 'null', which convertExtractExprToStr then refuses.
   */
  private static final Map<TimeUnitRange, String> EXTRACT_UNIT_MAP =
      ImmutableMap.<TimeUnitRange, String>builder()
          .put(TimeUnitRange.SECOND, "SECOND")
          .put(TimeUnitRange.MINUTE, "MINUTE")
          .put(TimeUnitRange.HOUR, "HOUR")
          .put(TimeUnitRange.DAY, "DAY")
          .put(TimeUnitRange.DOW, "DAYOFWEEK")
          .put(TimeUnitRange.DOY, "DAYOFYEAR")
          .put(TimeUnitRange.WEEK, "WEEK")
          .put(TimeUnitRange.MONTH, "MONTH")
          .put(TimeUnitRange.QUARTER, "QUARTER")
          .put(TimeUnitRange.YEAR, "YEAR")
          .put(TimeUnitRange.MILLISECOND, "MILLISECOND")
          .put(TimeUnitRange.EPOCH, "SECS_SINCE_EPOCH")
          .put(TimeUnitRange.ISODOW, "ISODOW")
          .put(TimeUnitRange.ISOYEAR, "ISOYEAR")
          .put(TimeUnitRange.DECADE, "DECADE")
          .put(TimeUnitRange.CENTURY, "CENTURY")
          .put(TimeUnitRange.MILLENNIUM, "MILLENNIUM")
          .put(TimeUnitRange.MICROSECOND, "MICROSECOND")
          .put(TimeUnitRange.NANOSECOND, "NANOSECOND")
          .build();

  public String convertExtractExprToStr(RexProgram program, RexNode rex, Map<Integer, String> FieldMap) {
    /*
     * sample rex
     * EXTRACT(TimeUnitRange.DAY, $1)
     * Checks name of TimeUnitRange and return the equivalent TALROTIX name
     **/

    RexCall rexCall = (RexCall) rex;

    // Operand 1 is the source value and operand 0 the unit literal. The LITERAL branch renders the
    // unit as a quoted name through EXTRACT_UNIT_MAP.
    String strToExtractFrom = convertExprToStr(program, rexCall.getOperands().get(1), FieldMap);
    String strToExtract = convertExprToStr(program, rexCall.getOperands().get(0), FieldMap);
    if ((strToExtract != null) && (!strToExtract.equals("'null'"))) {
      // Rotates a day of week so that 1 maps to 7 and 2 maps to 1: MOD(1 + 5, 7) + 1 = 7 and MOD(2
      // + 5, 7) + 1 = 1. A numbering with 1 for Sunday thus becomes the ISO numbering with Monday
      // as 1.
      String isodow = "(MOD(DAYOFWEEK( " + strToExtractFrom + ") + 5, 7) + 1)";
      // Quotes are removed so the unit name can be matched and used as a function name.
      strToExtract = strToExtract.replaceAll("'", "");
      switch (strToExtract) {
        case "MILLISECOND":
          strToExtract = "MSEC( " + strToExtractFrom + ") ";
          break;
        case "MICROSECOND":
          strToExtract = "(MSEC( " + strToExtractFrom + ") * 1000) ";
          break;
        case "NANOSECOND":
          strToExtract = "(MSEC( " + strToExtractFrom + ") * 1000000) ";
          break;
        case "ISODOW":
          strToExtract = isodow + " ";
          break;
        case "ISOYEAR":
          // Moves the date to the Thursday of its ISO week, which always lies in the ISO year. For
          // a Monday, ISODOW is 1, so 3 days are added.
          strToExtract = "YEAR( TIMESTAMPADD(DAY, 4 - " + isodow + ", " + strToExtractFrom + ")) ";
          break;
        case "DECADE":
          strToExtract = "(YEAR( " + strToExtractFrom + ") / 10) ";
          break;
        case "CENTURY":
          // Integer division gives the usual numbering: year 2000 is century 20 and 2001 is
          // century 21. Likewise 2000 is millennium 2 and 2001 is millennium 3, while DECADE of
          // 2019 is 201.
          strToExtract = "((YEAR( " + strToExtractFrom + ") + 99) / 100) ";
          break;
        case "MILLENNIUM":
          strToExtract = "((YEAR( " + strToExtractFrom + ") + 999) / 1000) ";
          break;
        default:
          // Every other unit is written as a function of the same name, for example DAY( col ) or
          // DAYOFWEEK( col ).
          strToExtract = strToExtract + "( " + strToExtractFrom + ") ";
      }
    } else {
      throw new RuntimeException("EXTRACT unit not supported: " + rexCall.getOperands().get(0));
    }

    return strToExtract;
  }


  /**
   * Renders one frame bound. CURRENT ROW and the unbounded bounds use the bound's own string form;
   * offset bounds write the offset expression followed by PRECEDING or FOLLOWING.
   */
  public String getWindowBound(RexProgram program, RexWindowBound rexWindowBound, Map<Integer, String> FieldMap) {

    String windowBound = "";

    if (rexWindowBound.isCurrentRow()) { // Current Row Window Bound
      return rexWindowBound.toString();

    } else if (rexWindowBound.isPreceding()) { // Preceding  Window Bound
      if (rexWindowBound.isUnbounded()) { // UNBOUNDED PRECEDING
        return rexWindowBound.toString();

      } else { // Offset PRECEDING
        // The flag makes an interval offset render as interval text and is cleared right after. A
        // null offset leaves only the keyword, after a space.
        this.isWindowBound = true;
        if (rexWindowBound.getOffset() != null) {
          windowBound = convertExprToStr(program, rexWindowBound.getOffset(), FieldMap);
        }
        windowBound = windowBound + " " + SqlKind.PRECEDING;
        this.isWindowBound = false;
      }
    } else if (rexWindowBound.isFollowing()) { // Following  Window Bound
      if (rexWindowBound.isUnbounded()) { // UNBOUNDED FOLLOWING
        return rexWindowBound.toString();

      } else { // Offset  FOLLOWING
        this.isWindowBound = true;
        if (rexWindowBound.getOffset() != null)
          windowBound = convertExprToStr(program, rexWindowBound.getOffset(), FieldMap);
        windowBound = windowBound + " " + SqlKind.FOLLOWING;
        this.isWindowBound = false;
      }
    } else {
      throw new AssertionError("Unsupported Window bound: " + rexWindowBound);
    }

    return windowBound;
  }

  public String convertWindowExprToStr(RexProgram program, RexNode rex, Map<Integer, String> FieldMap) {
    /*
     *Get all the details about the WindowOver and construct the corresponding Talrotix WINDOWOVER function
     **/
    SqlOperator windowOp = ((RexOver) rex).getOperator();
    // SUM0 is written as SUM here with no IFNULL wrapper, unlike in convertAggExprToStr.
    if (windowOp instanceof SqlSumEmptyIsZeroAggFunction) {
        windowOp = SqlStdOperatorTable.SUM;
    }

    StringBuilder sb = new StringBuilder(windowOp.getName());

    sb.append("(");

    if (((RexOver) rex).isDistinct()) {
      sb.append("DISTINCT ");
    }

    // Call for all the list of Expr under WindowOver 1 by 1.
    List<RexNode> operands = ((RexOver) rex).getOperands();
    // COUNT with no operands becomes COUNT(*). Other operators with no operands get empty
    // brackets.
    if ((operands.size() == 0)
        && (windowOp instanceof SqlCountAggFunction)) {
      sb.append("*");
    } else {
      List<String> operandsStr = convertFunctionArgsToStrList(program, operands, FieldMap);
      sb.append(String.join(", ", operandsStr));
    }
    sb.append(")");

    if (((RexOver) rex).ignoreNulls()) {
      sb.append(" IGNORE NULLS ");
    }

    sb.append(" OVER (");

    // Counts the clauses already written so that each later one is preceded by a space.
    int clauseCount = 0; // Count number of sub-clauses within OVER ()
    ImmutableList<RexNode> partitionKeys = ((RexOver) rex).getWindow().partitionKeys;
    ImmutableList<RexFieldCollation> orderKeys = ((RexOver) rex).getWindow().orderKeys;
    if (partitionKeys.size() > 0) {
      if (clauseCount++ > 0) {
        sb.append(' ');
      }
      sb.append("PARTITION BY ");
      for (int i = 0; i < partitionKeys.size(); i++) {
        if (i > 0) {
          sb.append(", ");
        }
        RexNode partitionKey = partitionKeys.get(i);
        sb.append(convertExprToStr(program, partitionKey, FieldMap));
      }

    }
    if (orderKeys.size() > 0) {
      if (clauseCount++ > 0) {
        sb.append(' ');
      }
      sb.append("ORDER BY ");
      for (int i = 0; i < orderKeys.size(); i++) {
        if (i > 0) {
          sb.append(", ");
        }
        RexFieldCollation orderKey = orderKeys.get(i);
        sb.append(convertExprToStr(program, orderKey.left, FieldMap));
        // Direction and null ordering are written only when a direction is present: the short
        // direction string, then NULLS and the null direction's name.
        if (orderKey.getDirection() != null) {
          sb.append("  ")
              .append(orderKey.getDirection().shortString);
          sb.append(" NULLS ")
              .append(orderKey.getNullDirection().toString());
        }
      }
    }
    if (((RexOver) rex).getWindow() != null) {
      final boolean rows = ((RexOver) rex).getWindow().isRows();
      final RexWindowBound lowerBound = ((RexOver) rex).getWindow().getLowerBound();
      final RexWindowBound upperBound = ((RexOver) rex).getWindow().getUpperBound();

      // The space and the closing bracket are added even when no frame is written.
      if (clauseCount++ > 0) {
        sb.append(' ');
      }

      if (((RexOver) rex).getOperator().allowsFraming()) {
        final RexWindowExclusion exclude = ((RexOver) rex).getWindow().getExclude();
        // The frame is left out when it is the default whole-partition frame: no order keys,
        // unbounded on both sides and no exclusion. Example: SUM(x) OVER (PARTITION BY a ORDER BY
        // b  ASC NULLS LAST ROWS BETWEEN 1 PRECEDING AND CURRENT ROW). Operators that do not allow
        // framing never get a frame.
        if (!(orderKeys.isEmpty()
            && lowerBound.isUnbounded() && lowerBound.isPreceding()
            && upperBound.isUnbounded() && upperBound.isFollowing()
            && exclude == RexWindowExclusion.EXCLUDE_NO_OTHER)) {
          if (rows) {
            sb.append("ROWS BETWEEN ");
          } else {
            sb.append("RANGE BETWEEN ");
          }

          sb.append(getWindowBound(program, lowerBound, FieldMap));
          sb.append(" AND ");

          sb.append(getWindowBound(program, upperBound, FieldMap));


          if (exclude != RexWindowExclusion.EXCLUDE_NO_OTHER) {
            sb.append(" ").append(exclude);
          }
        }
      }
      sb.append(")");
    }
    return sb.toString();
  }

  public String getBooleanOperatorStr(RexProgram program, RexNode rex, Map<Integer, String> FieldMap) {
    // The operand is converted once and repeated inside the IF text.
    String booleanOperand = convertExprToStr(program, ((RexCall) rex).operands.get(0), FieldMap);
    switch (rex.getKind()) {
      case IS_TRUE:
        // IS_TRUE gives 1 only when bool of the operand is non-zero and not null. IS_NOT_TRUE uses
        // the same test with the results swapped.
        return ("IF ( bool( " + booleanOperand + " ) != 0 and NOT IS_NULL ( bool( "
            + booleanOperand + " ) ) ,1,0 )");
      case IS_FALSE:
        // IS_FALSE gives 1 when bool of the operand equals 0. IS_NOT_FALSE swaps the results.
        return ("IF ( bool( " + booleanOperand + " ) = 0  ,1,0 )");
      case IS_NOT_TRUE:
        return ("IF ( bool( " + booleanOperand + " ) != 0 and NOT IS_NULL ( bool( "
            + booleanOperand +
            " ) ) ,0,1 )");
      case IS_NOT_FALSE:
        return ("IF ( bool( " + booleanOperand + " ) = 0  ,0,1 )");
      // convertExprToStrImpl sends only the four truth-test kinds here, so it never gets the empty
      // string back.
      default:
        return "";
    }
  }

  /**
   * Splits the operands in [startIndex, endIndex) at the midpoint, so long AND or OR lists nest to
   * a depth near log2 of their count rather than one level per operand. Example: five operands a
   * to e give ( ( a AND b ) AND ( c AND ( d AND e ) ) ), with [2, 5) split at 3.
   */
  public String createBalancedBinaryOperatorString(SqlKind operatorKind, // kind of operator to put at the leaves
                                                    List<RexNode> operands, int startIndex, int endIndex,
                                                    // Start and end index of operands in list
                                                    RexProgram program, Map<Integer, String> FieldMap) {
    // The range must be non-empty and lie within the list.
    assert startIndex < endIndex && endIndex <= operands.size();

    // If there is only one operand, return it; no need for an operator.
    if (startIndex + 1 == endIndex) {
      return convertExprToStr(program, operands.get(startIndex), FieldMap);
    }

    // Gather index.
    int midIndex = (endIndex - startIndex) / 2 + startIndex;
    {
      return ("( " + createBalancedBinaryOperatorString(operatorKind,
          operands,
          startIndex,
          midIndex,
          program, FieldMap)
          + " " + operatorKind.toString() + " " +
          createBalancedBinaryOperatorString(operatorKind,
              operands,
              midIndex,
              endIndex,
              program, FieldMap)
          + " )"
    );
    }
  }

  /**
   * Depth of calls being converted, so the literal handling can tell a
   * literal taken on its own from one taken as an operand of a call.
   */
  private int callDepth = 0;

  public String convertExprToStr(RexProgram program, RexNode rex, Map<Integer, String> FieldMap) {
    // Only calls raise the depth. A literal standing alone sees depth 0, and a literal operand of
    // any call sees at least 1. RexOver counts as a call too.
    boolean nested = rex instanceof RexCall;
    if (nested) {
      callDepth++;
    }
    // The finally block lowers the depth even when conversion throws, keeping the count right for
    // later conversions on the same instance.
    try {
      return convertExprToStrImpl(program, rex, FieldMap);
    } finally {
      if (nested) {
        callDepth--;
      }
    }
  }

  private String convertExprToStrImpl(RexProgram program, RexNode rex, Map<Integer, String> FieldMap) {
    // Every node is first offered to the decimal rewrite. If it returns a SEARCH, that SEARCH is
    // converted in place of the original comparison.
    RexNode convertedRex = exactDecimalComparison(program, rex);
    if (convertedRex != null) {
      return convertExprToStr(program, convertedRex, FieldMap);
    }
    SqlOperator op;
    String rc;
    switch (rex.getKind()) {
      case IS_TRUE:
      case IS_FALSE:
      case IS_NOT_TRUE:
      case IS_NOT_FALSE:
        return getBooleanOperatorStr(program, rex, FieldMap);
      case AND:
      case OR:
        List<RexNode> operands = ((RexCall) rex).getOperands();
        // More than two operands are nested by createBalancedBinaryOperatorString. One or two are
        // joined in place, for example ( a AND b ) or ( a ).
        if (operands.size() > 2) {
          return createBalancedBinaryOperatorString(rex.getKind(), operands, 0, operands.size(), program, FieldMap);
        } else {
          StringBuilder sqlCondition = null;

          for (RexNode operand : operands) {
            String x = convertExprToStr(program, operand, FieldMap);
            if (sqlCondition == null) {
              sqlCondition = new StringBuilder(x);
            } else {
              sqlCondition.append(" ").append(rex.getKind().toString()).append(" ").append(x);
            }
          }
          return "( " + sqlCondition + " )";
        }
      case NOT:
        RexNode operand = ((RexCall) rex).operands.get(0);
        StringBuilder sqlCondition = new StringBuilder(convertExprToStr(program, operand, FieldMap));
        // An operand rendered as an IF yields a number, so it is wrapped in bool before negation.
        // Example: NOT of IS_TRUE(x) becomes NOT ( bool ( IF ( ... ) ) ).
        boolean requiresBool = sqlCondition.toString().startsWith("IF");
        if (!requiresBool) {
          return "NOT (  " + sqlCondition + " )";
        } else {
          return "NOT ( bool ( " + sqlCondition + ") )";
        }
      case SEARCH: // Range Set
        {
          RexNode searchOperand = ((RexCall) rex).operands.get(1);
          // Expanding a local reference here requires a program.
          if (searchOperand instanceof RexLocalRef) {
            searchOperand = program.getExprList().get(((RexLocalRef) searchOperand).getIndex());
          }
          RexLiteral searchLiteral = (RexLiteral) searchOperand;
          // When the searched operand is a decimal column, the search argument may be replaced by
          // one with an adjusted type.
          Pair<Sarg<?>, RelDataType> talrotixSarg = exactDecimalSarg(
              program, ((RexCall) rex).operands.get(0), searchLiteral);
          Sarg sarg = talrotixSarg.left;
          RelDataType literalType = talrotixSarg.right;
          // Point sets whose nulls count as false or unknown become an equality or an IN list.
          // Everything else is expanded.
          if (((sarg.nullAs == RexUnknownAs.FALSE)
              || (sarg.nullAs == RexUnknownAs.UNKNOWN))
              && sarg.isPoints()
              && !sarg.rangeSet.isEmpty()
          ) {
            // Each point is a singleton range, so its lower endpoint is the value. It is rebuilt
            // as a literal of the search type so that the literal handling can type it.
            List<RexNode> points = (List<RexNode>) sarg.rangeSet.asRanges().stream()
                .map(range -> cluster.getRexBuilder().makeLiteral((Comparable) ((Range) range).lowerEndpoint(),
                    literalType, true, true))
                .collect(Collectors.toList());
            List<String> pointStrs = convertFunctionArgsToStrList(program, points, FieldMap);
            String firstOperand = convertExprToStr(program, ((RexCall) rex).operands.get(0), FieldMap);

            // Example: the points {5} give col = 5, and the points {1, 2, 3} give col IN ( 1,2,3
            // ).
            if (pointStrs.size() == 1) {
              return firstOperand + " = " + pointStrs.get(0);
            } else {
              return firstOperand + " IN ( " + String.join(",", pointStrs) + " )";
            }
          } else {
            RexNode search = rex;
            // An identity comparison detects whether exactDecimalSarg returned a new search
            // argument or type. Only then is the call rebuilt before expansion.
            if (sarg != searchLiteral.getValueAs(Sarg.class) || literalType != searchLiteral.getType()) {
              // rebuild the search with the adjusted search argument
              search = ((RexCall) rex).clone(rex.getType(), ImmutableList.of(((RexCall) rex).operands.get(0),
                  cluster.getRexBuilder().makeSearchArgumentLiteral(sarg, literalType)));
            }
            // RexUtil.expandSearch turns ranges, and sets where null counts as true, into
            // comparisons joined by AND and OR, which are then converted recursively.
            RexNode expandedNode = RexUtil.expandSearch(cluster.getRexBuilder(), program, search);
            return convertExprToStr(program, expandedNode, FieldMap);
          }
        }
      case LOCAL_REF:
        int index = ((RexLocalRef) rex).getIndex();
        // Local references need the program. The referenced expression is converted in the
        // reference's place.
        return convertExprToStr(program, program.getExprList().get(index), FieldMap);

      case INPUT_REF: // Column Name
        // The column name is looked up by input index. An index missing from FieldMap gives null.
        return FieldMap.get(((RexInputRef) rex).getIndex());

      case FIELD_ACCESS:
        final RexFieldAccess access = (RexFieldAccess) rex;
        // Only the field's own name is written; the expression it is accessed from is not
        // rendered.
        return access.getField().getName();

      case LITERAL:
        RexLiteral rexLiteral = (RexLiteral) rex;
        // The digest without the type suffix is the default text. The steps below may replace it.
        rc = rexLiteral.computeDigest(RexDigestIncludeType.NO_TYPE);

        // finite REAL and FLOAT values are sent in scientific notation at float precision
        if((rexLiteral.getValue() instanceof Double)
            && (Double.isFinite((Double)rexLiteral.getValue()) == true)
            && (rexLiteral.getType().getSqlTypeName() == SqlTypeName.REAL ||
            rexLiteral.getType().getSqlTypeName() == SqlTypeName.FLOAT)){
          // Passing the value through Float.toString keeps only the digits a float holds. A REAL
          // 0.1 stored as a double therefore prints at float precision, without the double's extra
          // digits.
          rc = Util.toScientificNotation(
              Double.parseDouble(Float.toString(((Double)rexLiteral.getValue()).floatValue())));
        }
        // an integral exact value of at most 20 digits below Long.MIN_VALUE is
        // expanded to plain notation with a trailing ".0"
        if((rexLiteral.getValue() instanceof BigDecimal)
            && SqlTypeUtil.isExactNumeric(rexLiteral.getType())
            && ((BigDecimal) rexLiteral.getValue()).scale() <= 0
            && ((BigDecimal) rexLiteral.getValue()).precision() <= 20
            && ((BigDecimal)rexLiteral.getValue()).compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) < 0) {
          // Example: -10000000000000000000 has 20 digits and scale 0 and lies below
          // Long.MIN_VALUE, so it becomes -10000000000000000000.0.
          rc = ((BigDecimal) rexLiteral.getValue()).toPlainString() + ".0";
        }

        RelDataTypeFamily targetType = rexLiteral.getType().getFamily();
        // a time unit range is sent as its Talrotix unit name
        if (rexLiteral.getValue() instanceof org.apache.calcite.avatica.util.TimeUnitRange) {
          // The break skips the boolean, datetime and cast handling below.
          rc = "'" + EXTRACT_UNIT_MAP.get(rexLiteral.getValue()) + "'";
          break;
        }
        // a time unit is sent as its name
        if (rexLiteral.getValue() instanceof org.apache.calcite.avatica.util.TimeUnit) {
          rc = "'" + rexLiteral.getValue().toString() + "'";
          break;
        }
        /* a trim flag is sent as TRAILING, LEADING or BOTH */
        if (rexLiteral.getValue() instanceof SqlTrimFunction.Flag) {
          // name() gives LEADING, TRAILING or BOTH without quotes, which the TRIM handling later
          // matches by text.
          rc = ((SqlTrimFunction.Flag) rexLiteral.getValue()).name();
          break;
        }
        // A FALSE literal renders as bool(0), or as 0 while castLiteralToBool is off. TRUE is
        // written the same way with 1.
        if (rex.isAlwaysFalse()) {
          if (rexLiteral.getTypeName() == SqlTypeName.BOOLEAN && this.castLiteralToBool) {
            rc = "bool(0)";
          } else {
            rc = "0";
          }
        } else {
          if (rex.isAlwaysTrue()) {
            if (rexLiteral.getTypeName() == SqlTypeName.BOOLEAN && this.castLiteralToBool) {
              rc = "bool(1)";
            } else {
              rc = "1";
            }
          } else {
            // Datetime and uuid digests are quoted so they arrive as strings.
            if ((rexLiteral.getTypeName() == SqlTypeName.DATE)
                    || (rexLiteral.getTypeName() == SqlTypeName.TIME)
                    || (rexLiteral.getTypeName() == SqlTypeName.TIMESTAMP)
                    || (rexLiteral.getTypeName() == SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE)
                    || (rexLiteral.getTypeName() == SqlTypeName.UUID)) {
              /* Send date, time, timestamp and uuid literals as quoted strings. */
              rc = "'" + rc + "'";
            } else {
              // a non-null GEOMETRY literal is quoted
              if (rexLiteral.getTypeName() == SqlTypeName.GEOMETRY && !rexLiteral.isNull()) {
                rc = ("'" + rc + "'");
              } else if (targetType.equals(SqlTypeFamily.INTERVAL_DAY_TIME)
                      || targetType.equals(SqlTypeFamily.INTERVAL_YEAR_MONTH)) {

                /* Outside a window bound, a day-time interval is sent as a
                 * long and a year-month interval as is.
                 */
                // window bound intervals must be returned as interval literal
                if (!isWindowBound) {
                  // Outside a window bound, a year-month interval returns its digest directly,
                  // skipping the end of the method. A day-time interval is wrapped in long( ), and
                  // the datetime arithmetic below uses that form.
                  if (targetType.equals(SqlTypeFamily.INTERVAL_YEAR_MONTH)) {
                    return (rc);
                  } else {
                    rc = " long( " + rc + " )";
                  }
                } else {
                  SqlIntervalLiteral val;
                  if (targetType.equals(SqlTypeFamily.INTERVAL_YEAR_MONTH)) {
                    // In a window bound the interval is rebuilt as a SQL interval literal. A
                    // year-month value becomes a count of months; a day-time value is built from
                    // its string form with its own qualifier. The sign is -1 when
                    // getValueAs(Boolean.class) is true, and the dialect then writes the literal
                    // out.
                    val = SqlLiteral.createInterval(rexLiteral.getValueAs(Boolean.class)
                            ? -1
                            : 1,
                            rexLiteral.getValue().toString(),
                            new SqlIntervalQualifier(
                              org.apache.calcite.avatica.util.TimeUnit.MONTH,
                              null,
                              SqlImplementor.POS
                            ),
                            SqlImplementor.POS
                    );
                  } else {
                    val = SqlLiteral.createInterval(
                      rexLiteral.getValueAs(Boolean.class)
                      ? -1
                      : 1,
                      rexLiteral.getValueAs(String.class),
                      rexLiteral.getType().getIntervalQualifier(),
                      SqlImplementor.POS
                    );
                  }
                  rc = val.toSqlString(TalrotixSqlDialect.DEFAULT).toString();
                }
              } else {
                // a unicode-escaped digest is sent as the plain string value
                if (rc.startsWith("u&")) {
                  // A digest starting with u& is Calcite's unicode-escaped form. The plain string
                  // value is written instead, with single quotes doubled, and returned before any
                  // cast.
                  String strRc = rexLiteral.getValueAs(String.class);
                  return "'" + strRc.replace("'", "''") + "'";
                }
                // A literal the engine would read as another type is cast to its declared type,
                // with precision and scale for decimals.
                if (needsTypedLiteral(rexLiteral)) {
                  EndpointOpUtil.DecimalInfo decInfo = new EndpointOpUtil.DecimalInfo();
                  return castString(EndpointOpUtil.getTalrotixCastType(rexLiteral.getType(), decInfo),
                      rc, decInfo);
                }
                // In exact mode three more kinds of literal are cast: a top-level non-null string
                // whose declared size differs from its length, a null of any type other than ANY
                // or NULL, and a top-level floating point value. Example: a standalone 'abc' typed
                // VARCHAR(10) is cast here, while the same literal as a call operand is left to
                // convertFunctionArgsToStrList.
                if (castLiteralToExactType
                    && ((callDepth == 0
                    && rexLiteral.getType().getFamily() == SqlTypeFamily.CHARACTER
                    && !rexLiteral.isNull()
                    && rexLiteral.getType().getPrecision()
                    != rexLiteral.getValueAs(String.class).length())
                    || (rexLiteral.isNull()
                    && rexLiteral.getType().getFamily() != SqlTypeFamily.ANY
                    && rexLiteral.getType().getFamily() != SqlTypeFamily.NULL) ||
                    // floating point literal will have an inexact value when
                    // coerced to double, so cast to approx type as necessary
                    (callDepth == 0 && SqlTypeName.APPROX_TYPES.contains(rexLiteral.getTypeName())))) {
                  EndpointOpUtil.DecimalInfo decInfo = new EndpointOpUtil.DecimalInfo();
                  String talrotixCastStr = EndpointOpUtil.getTalrotixCastType(rexLiteral.getType(),
                      decInfo, literalExtraBytes(rexLiteral));
                  rc = castString(talrotixCastStr, rc, decInfo);
                }
              }
            }
          }
        }
        break;

      case CASE:
        // rewriteCaseExpression chooses between the lookup CASE form and the nested IF form.
        rc = rewriteCaseExpression(program, rex, FieldMap);
        break;
      case IN:
        StringBuilder InResult = new StringBuilder();

        // Operand 0 is the tested value and the rest form the list. The loop skips index 0 and
        // puts a comma before every item from index 2 on, so [x, 1, 2] gives x IN (1, 2).
        List<String> InList = convertFunctionArgsToStrList(program, ((RexCall) rex).getOperands(), FieldMap);
        InResult = new StringBuilder(InList.get(0) + " IN (");

        int j = 0;

        for (String node : InList) {
          if (j > 1)
            InResult.append(", ");
          if (j != 0)
            InResult.append(node);
          j++;
        }
        InResult.append(')');
        rc = InResult.toString();
        break;

      case DYNAMIC_PARAM:
        // The parameter's index is written into KI_BIND_VAR.
        rc = "KI_BIND_VAR(" + ((RexDynamicParam) rex).getIndex() + ")";
        break;
      case IS_NOT_NULL:
        // IS NOT NULL and IS NULL both become IS_NULL, with or without NOT.
        rc = "NOT IS_NULL ( " + convertExprToStr(program, ((RexCall) rex).operands.get(0), FieldMap) + " )";
        break;
      case IS_NULL:
        rc = " IS_NULL ( " + convertExprToStr(program, ((RexCall) rex).operands.get(0), FieldMap) + " )";
        break;
      case IS_DISTINCT_FROM:
      case IS_NOT_DISTINCT_FROM:
        RexNode distinct0 = ((RexCall) rex).operands.get(0);
        RexNode distinct1 = ((RexCall) rex).operands.get(1);
        String left = convertExprToStr(program, distinct0, FieldMap);
        String right = convertExprToStr(program, distinct1, FieldMap);
        String func_expr;
        // don't call is_not_distinct_from when comparing exact numbers with different scales
        if (SqlTypeUtil.isExactNumeric(distinct0.getType()) && SqlTypeUtil.isExactNumeric(distinct1.getType())
            && distinct0.getType().getScale() != distinct1.getType().getScale()) {
          // Exact numbers of different scales are compared with an explicit null-safe IF: two
          // nulls give true, one null gives false, and otherwise plain equality decides. Example:
          // DECIMAL(5,2) against INTEGER.
          func_expr = "IF ( IS_NULL ( " + left + " ) OR IS_NULL ( " + right + " ) , " +
              "IS_NULL ( " + left + " ) AND IS_NULL ( " + right + " ) , " +
              "(" + left + " = " + right + ") )";
        } else {
          func_expr = "is_not_distinct_from(" + left + ", " + right + ")";
        }
        if (rex.getKind() == SqlKind.IS_NOT_DISTINCT_FROM) {
          rc = func_expr;
        } else {
          // IS DISTINCT FROM negates the same test after converting it with BOOL.
          rc = " NOT ( BOOL (" + func_expr + " ) )";
        }
        break;

      default:
        // Window calls are handled before the cast stripping and the operator checks below.
        if (rex instanceof RexOver) {
          return convertWindowExprToStr(program, rex, FieldMap);
        }
        // A comparison whose string cast was dropped is handled as the plain comparison from here
        // on.
        rex = stripCastFromString(rex);
        RexCall call = (RexCall) rex;
        op = call.getOperator();
        StringBuilder FinalResult = new StringBuilder();

        /* KI_SSQ_VAR(expr, type): the first operand with its quotes removed,
         * as a vector or cast to the second operand's type.
         */
        if ((op.getSyntax() == SqlSyntax.FUNCTION)
                && (op.getName().equals("KI_SSQ_VAR"))) {
          // All quotes are removed from the first operand, so a string literal is written as raw
          // expression text.
          String strToCast = convertExprToStr(program, call.getOperands().get(0), FieldMap);
          /* Removing single quotes */
          strToCast = strToCast.replaceAll("'", "");
          RelDataType talrotixRetTypes = call.getOperands().get(1).getType();
          // Example: a BINARY(4) second operand gives vector(text,4). A BINARY with no size, or a
          // VARCHAR over 256, leaves the text uncast; other types are cast.
          if (talrotixRetTypes.getSqlTypeName() == SqlTypeName.BINARY && talrotixRetTypes.getPrecision() > 0) {
            FinalResult = new StringBuilder(" vector(" + strToCast
                    + "," + talrotixRetTypes.getPrecision() + ")");
            rc = FinalResult.toString();
          } else {
            EndpointOpUtil.DecimalInfo decInfo = new EndpointOpUtil.DecimalInfo();
            String talrotixCastStr = (call.getOperands().get(1).getType().getSqlTypeName()
                != SqlTypeName.BINARY)
                && (call.getOperands().get(1).getType().getSqlTypeName() != SqlTypeName.VARCHAR
                    || call.getOperands().get(1).getType().getPrecision() <= 256)
                ? EndpointOpUtil.getTalrotixCastType(call.operands.get(1).getType(), decInfo) : "";
            if (!talrotixCastStr.isEmpty()) {
              rc = " " + castString(talrotixCastStr, strToCast, decInfo);
            } else {
              rc = strToCast;
            }
          }
          break;
        }

        if ((op.getSyntax() == SqlSyntax.FUNCTION)
                && (op.getName().equals("KI_RUNTIME_FILTER"))) {
          // the first operand names the function, the second is the column, and an
          // optional literal third operand is appended as a number
          String evaluator = convertExprToStr(program, call.getOperands().get(0), FieldMap).replaceAll("'", "");
          // Example: KI_RUNTIME_FILTER('f', col, 3) renders as f(col, 3). A third operand that is
          // not a literal is dropped.
          String column = convertExprToStr(program, call.getOperands().get(1), FieldMap);
          String extra = "";
          if (call.getOperands().size() > 2) {
            RexNode posOperand = call.getOperands().get(2);
            if (posOperand instanceof RexLocalRef && program != null) {
              posOperand = program.expandLocalRef((RexLocalRef) posOperand);
            }
            if (posOperand instanceof RexLiteral) {
              extra = ", " + ((RexLiteral) posOperand).getValueAs(Long.class);
            }
          }
          return evaluator.trim() + "(" + column.trim() + extra + ")";
        }

        // CAST and REINTERPRET both go through getTalrotixCastFunction.
        if ((op.getSyntax() == SqlSyntax.SPECIAL)
                && ((op instanceof SqlCastFunction || op.getKind() == SqlKind.REINTERPRET))) {
          FinalResult = new StringBuilder(getTalrotixCastFunction(program, call, FieldMap));
          rc = FinalResult.toString();
        } else if ((op.getSyntax() == SqlSyntax.FUNCTION) || (op.getSyntax() == SqlSyntax.FUNCTION_ID)
                || ((op.getSyntax() == SqlSyntax.SPECIAL) && (op.getKind() == SqlKind.LIKE))
                || ((op.getSyntax() == SqlSyntax.BINARY) && (op.getName().equals("||")))) {
          // EXTRACT has function syntax, so it is caught here before the generic function
          // handling.
          if (op.getKind() == SqlKind.EXTRACT) {
            return convertExtractExprToStr(program, call, FieldMap);
          }
          // A few zero-argument functions are answered with fixed text instead of a call.
          // KI_GRAPH_CONST_OP is replaced by its first operand.
          if (op.getName().equalsIgnoreCase(TalrotixSqlOperatorTable.VERSION.getName())) {
            rc = "'PostgreSQL 9.5 (Debian 9.0-1.pgdg90+1) on x86_64-pc-linux-gnu, compiled by gcc (Debian 6.3.0-18+deb9u1) 6.3.0 20170516, 64-bit'";
          } else if (op.getName().equalsIgnoreCase(SqlStdOperatorTable.CURRENT_SCHEMA.getName())) {
            rc = "$ki_current_schema$";
          } else if (op.getName().equalsIgnoreCase(TalrotixSqlOperatorTable.CURRENT_DATABASE.getName())||
                     op.getName().equalsIgnoreCase(SqlStdOperatorTable.CURRENT_CATALOG.getName())) {
            rc = "'TALROTIX'";
          } else if (op.getName().equalsIgnoreCase(TalrotixSqlOperatorTable.KI_GRAPH_CONST_OP.getName())) {
            rc = convertExprToStr(program, call.getOperands().get(0), FieldMap);
          } else {
            int i = 1;
            String functionName = op.getName();
            // This cast needs a cluster whose planner context is a TalrotixPlannerContext.
            TalrotixPlannerContext plannerContext = (TalrotixPlannerContext)cluster.getPlanner().getContext();

            // LIKE and SIMILAR operands are not typed, so pattern literals stay bare. Any other
            // function may have its literal arguments cast by typedArgument.
            boolean typeDecimalArgs = (op.getKind() != SqlKind.LIKE
                && op.getKind() != SqlKind.SIMILAR);
            List<String> nodes = convertFunctionArgsToStrList(program, call.getOperands(), FieldMap,
                typeDecimalArgs, op.getName());

            // These branches are exclusive. A function renamed here never gets the LIKE escape,
            // and TRIM and ASOF_INTERNAL return their own text.
            if (functionName.equals("||")) {
              functionName = "CONCAT";
            }
            else if (functionName.equals("CHAR_LENGTH")) {
              functionName = "LENGTH";
            }
            else if (functionName.equals("OCTET_LENGTH")) {
              functionName = "LENGTH";
            }
            else if (!plannerContext.getPlannerSettings().isPgRequest() &&
                op.getKind() == SqlKind.LIKE && call.getOperands().size() == 2) {
              // The escape argument is added only for a two-operand LIKE outside postgres
              // requests.
              nodes.add("'\0'"); // add a null [escape] char
            }
            else if (functionName.equals("ASOF_INTERNAL")) {
                // ASOF_INTERNAL(a, b) is rendered as ( a AND b )
                FinalResult.append("( ").append(nodes.get(0)).append(" AND ").append(nodes.get(1)).append(" ) ");
                return FinalResult.toString();
            }
            else if (op.getKind() == SqlKind.TRIM) {
              /* Trimming characters other than spaces is translated to a
               * regular expression.
               */
              RexNode leadOrTrailNode = (RexNode) (call.getOperands().get(0));
              // TRIM operands are the flag, the characters to remove and the source. The flag
              // literal renders as the flag's name.
              String leadOrTrail = convertExprToStr(program, leadOrTrailNode, FieldMap).toUpperCase();
              switch (leadOrTrail) {
                case "LEADING":
                  functionName = "ltrim";
                  break;
                case "TRAILING":
                  functionName = "rtrim";
                  break;
                case "BOTH":
                  functionName = "trim";
                  break;
                default:
                  assert(false);
                  break;
              }

              String charsToRemove = nodes.get(1).trim();
              // Example: TRIM(BOTH 'x' FROM s) gives regexp_replace(s, '^[x]+|[x]+$', ''), and
              // with ' ' it gives trim(s). The characters arrive as a quoted SQL string with
              // doubled quotes, which are undone before the class is built.
              if ("' '".equals(charsToRemove)) {
                // use Talrotix standard trim function if remove chars is spaces
                return functionName + "(" + nodes.get(2) + ")";
              } else if (charsToRemove.length() >= 3
                  && charsToRemove.startsWith("'")
                  && charsToRemove.endsWith("'")) {
                // build the regex
                StringBuilder classBuilder = new StringBuilder();
                classBuilder.append("[");

                // un-escape remove characters
                String charsList = charsToRemove.substring(1, charsToRemove.length()-1).replace("''", "'");
                // Backslash, ], ^, - and [ are escaped so each stands for itself in the character
                // class; ']a' becomes [\]a]+.
                for (char toRemove : charsList.toCharArray()) {
                  // escape regexp "class" special characters
                  if (("\\]^-[").indexOf(toRemove) >= 0) { classBuilder.append('\\'); }
                  classBuilder.append(toRemove);
                }
                classBuilder.append("]+");
                String regexp = classBuilder.toString();
                String regexpExpr;
                if (functionName.equals("ltrim")) {
                  regexpExpr = "^" + regexp;
                } else if (functionName.equals("rtrim")) {
                  regexpExpr = regexp + "$";
                } else {
                  // BOTH matches a run at either end with one alternation, so a single
                  // regexp_replace removes both.
                  regexpExpr = "^" + regexp + "|" + regexp + "$";
                }
                // regexp expects a quoted argument, so quote the regexp expression
                return "regexp_replace("
                  + nodes.get(2) + ", '" + regexpExpr.replace("'", "''") + "', '')";
              } else {
                throw new RuntimeException(
                    "TRIM with a character set other than a literal is not "
                    + "supported; got " + charsToRemove);
              }
            }

            // Generic form name(a,b,...). Because i starts at 1, a comma follows every argument
            // but the last, and no arguments give name().
            FinalResult.append(functionName).append('(');

            for (String node : nodes) {
              FinalResult.append(node);

              if (++i <= nodes.size())
                FinalResult.append(',');
            }
            FinalResult.append(')');
            rc = FinalResult.toString();
          }
        } else if (op instanceof SqlDatetimeSubtractionOperator) {
          // Datetime - Datetime becomes TIMESTAMPDIFF; Datetime - Interval becomes TIMESTAMPADD of the negated interval
          List<String> stringList = convertExprsToStrList(program, call.getOperands(), FieldMap);
          String timeUnit;
          String datetimeFunc;

          // When the second operand is not an interval, this is datetime minus datetime. The
          // result family picks milliseconds for day-time results and months otherwise.
          if ((!(call.getOperands().get(1).getType().getFamily() == SqlTypeFamily.INTERVAL_DAY_TIME))
                  && (!(call.getOperands().get(1).getType().getFamily() == SqlTypeFamily.INTERVAL_YEAR_MONTH))) {
            if (call.getType().getFamily() == SqlTypeFamily.INTERVAL_DAY_TIME) {
              timeUnit = "'MILLISECOND'";
            } else {
              timeUnit = "'MONTH'";
            }
            datetimeFunc = "TIMESTAMPDIFF";
            FinalResult.append(datetimeFunc).append("( ").append(timeUnit).append(", ");

            int i = 1;
            // The operands are reversed so the subtrahend comes first: a - b becomes
            // TIMESTAMPDIFF( 'MILLISECOND', b,a).
            Collections.reverse(stringList);

            for (String node : stringList) {
              FinalResult.append(node);
              if (++i <= stringList.size()) {
                FinalResult.append(',');
              }
            }

            FinalResult.append(')');
          } else {
            if (call.getOperands().get(1).getType().getFamily() == SqlTypeFamily.INTERVAL_DAY_TIME) {
              timeUnit = "'MILLISECOND'";
            } else {
              timeUnit = "'MONTH'";
            }
            FinalResult.append(" ");
            // Datetime minus interval adds the negated interval, so ts - i becomes TIMESTAMPADD
            // with the unit, the interval text negated, then ts. Outside window bounds a day-time
            // interval literal renders as long( ).
            FinalResult.append("TIMESTAMPADD(").append(timeUnit).append(",( -").append(stringList.get(1))
                .append("),").append(stringList.get(0)).append(" )"); // Add Values
            FinalResult.append(" ");
          }
          rc = FinalResult.toString();
        } else if (op instanceof SqlDatetimePlusOperator) {
          // Datetime + Interval becomes TIMESTAMPADD
          List<String> stringList = convertExprsToStrList(program, call.getOperands(), FieldMap);

          String timeUnit;
          // The interval is taken to be the second operand, and its family picks milliseconds or
          // months.
          if (call.getOperands().get(1).getType().getFamily() == SqlTypeFamily.INTERVAL_DAY_TIME) {
            timeUnit = "'MILLISECOND'";
          } else {
            timeUnit = "'MONTH'";
          }

          FinalResult.append(" ");
          FinalResult.append("TIMESTAMPADD(").append(timeUnit).append(",").append(stringList.get(1))
            .append(",").append(stringList.get(0)).append(" )"); // Add Values
          FinalResult.append(" ");
          rc = FinalResult.toString();
        } else if ((op.getSyntax() == SqlSyntax.BINARY)) {
          List<String> stringList;

          // Comparison operands go through convertFunctionArgsToStrList, so in exact mode their
          // literals stay bare. Operands of other binary operators are converted with the current
          // flags and may be cast.
          if (op.getKind().belongsTo(SqlKind.COMPARISON)) {
            stringList = convertFunctionArgsToStrList(program, call.getOperands(), FieldMap);
          } else {
            stringList = convertExprsToStrList(program, call.getOperands(), FieldMap);
          }
          FinalResult.append(" ");

          String interChar = " " + op.getName() + " ";

          // A few operator names map to other symbols. Every other name, such as = or +, is
          // written with spaces around it, and only the first two operands are written.
          if (op.getName().equals("VECTOR_MULT"))
            interChar = "*";
          else if ((op.getName().equals("/INT")) || (op.getName().equals("VECTOR_DIV")))
            interChar = "/";
          else if (op.getName().equals("BITWISE_OR"))
            interChar = "|";

          FinalResult.append(" (").append(stringList.get(0)).append(interChar).append(stringList.get(1)).append(" ) ");
          FinalResult.append(" ");
          rc = FinalResult.toString();
        } else if ((op.getSyntax() == SqlSyntax.POSTFIX) && (op.getName().equals("IS TRUE"))) {
          // Postfix IS TRUE becomes IF (x,1,0 ).
          FinalResult.append(" IF (").append(convertExprToStr(program, call.getOperands().get(0), FieldMap)).append(",1,0 )");
          rc = FinalResult.toString();
        } else if (op.getSyntax() == SqlSyntax.PREFIX) {
          // The operator name is written directly before the operand, for example -x.
          FinalResult = new StringBuilder(op.getName() + convertExprToStr(program, call.getOperands().get(0), FieldMap));
          rc = FinalResult.toString();
        } else if ((op.getKind() == SqlKind.DEFAULT)) {
          // DEFAULT renders as empty text.
          rc = "";
        } else if (op.getKind() == SqlKind.ITEM) {
          // An array with no component type falls back to VARCHAR.
          RelDataType elem_type = ((RexCall) rex).operands.get(0).getType().getComponentType();
          if (elem_type == null) {
            elem_type = cluster.getTypeFactory().createSqlType(SqlTypeName.VARCHAR);
          }
          cluster.getRexBuilder().makeNullLiteral(elem_type);
          RexBuilder rb = cluster.getRexBuilder();
          TalrotixPlannerContext plannerContext = (TalrotixPlannerContext)cluster.getPlanner().getContext();

          // metadata-only queries shift the index operand by one
          RexNode indexRexNode = ((RexCall) rex).operands.get(1);
          // Metadata-only queries add 1 to the index, so index 0 is written as 1 + 0.
          if (plannerContext.getPlannerSettings().isMetadataQueryOnly()) {
            indexRexNode = rb.makeCall(SqlStdOperatorTable.PLUS,
                rb.makeLiteral(1, rb.getTypeFactory().createSqlType(SqlTypeName.INTEGER)),
                indexRexNode);
          }

          // Use ARRAY_ITEM() instead of []
          rc = "ARRAY_ITEM( "
              + convertExprToStr(program, ((RexCall) rex).operands.get(0), FieldMap)
              + ", "
              + convertExprToStr(program, indexRexNode, FieldMap)
              + " )";
        } else {
          // Operators of any other syntax are refused rather than rendered.
          throw new RuntimeException("Operator not handled:" + rex);
        }
        break;
    }
    return rc;
  }

  /**
   * Converts each operand with the current flags, without the per-argument literal typing of
   * convertFunctionArgsToStrList.
   */
  public List<String> convertExprsToStrList(RexProgram program, List<RexNode> operandList, Map<Integer, String> FieldMap) {

    List<String> list = new ArrayList<>();

    for (RexNode rex : operandList) {
      list.add(convertExprToStr(program, rex, FieldMap));
    }
    return list;
  }

  /**
   * Strips a string cast from one side of a comparison when the other side
   * is not a cast.
   */
  public RexNode stripCastFromString(RexNode node) {
    // Only comparisons and IS_NOT_DISTINCT_FROM are examined; any other node is returned as given.
    switch (node.getKind()) {
      case EQUALS:
      case NOT_EQUALS:
      case LESS_THAN:
      case LESS_THAN_OR_EQUAL:
      case GREATER_THAN:
      case GREATER_THAN_OR_EQUAL:
      case IS_NOT_DISTINCT_FROM: {
        RexCall call = (RexCall) node;
        RexNode o0 = call.operands.get(0);
        RexNode o1 = call.operands.get(1);

        // A cast is stripped only when it is on exactly one side; when both sides are casts the
        // call is left alone. Example: CAST('a' AS CHAR(5)) = $0 becomes 'a' = $0.
        if ((o0.getKind() == SqlKind.CAST) && (o1.getKind() != SqlKind.CAST)) {
          RexNode o0b = ((RexCall) o0).getOperands().get(0);
          if (isStrippableStringCast((RexCall) o0)) {
            return call.clone(call.getType(), ImmutableList.of(o0b, o1));
          }
        }
        // The right side is checked only when the left side was not stripped.
        if ((o1.getKind() == SqlKind.CAST) && (o0.getKind() != SqlKind.CAST)) {
          RexNode o1b = ((RexCall) o1).getOperands().get(0);
          if (isStrippableStringCast((RexCall) o1)) {
            return call.clone(call.getType(), ImmutableList.of(o0, o1b));
          }
        }
        break;
      }
      default:
        break;
    }
    return node;
  }

  /**
   * Whether a cast of a CHAR or VARCHAR operand can be dropped: always for a
   * literal operand, otherwise only when the cast's result is a string too.
   */
  private static boolean isStrippableStringCast(RexCall cast) {
    final RexNode operand = cast.getOperands().get(0);
    final SqlTypeName operandType = operand.getType().getSqlTypeName();
    if (operandType != SqlTypeName.CHAR && operandType != SqlTypeName.VARCHAR) {
      return false;
    }
    // Example: CAST('12' AS INTEGER) is strippable because its operand is a literal, while CAST($1
    // AS INTEGER) on a VARCHAR column is not.
    return operand instanceof RexLiteral || SqlTypeUtil.inCharFamily(cast.getType());
  }

  /** Whether the planner settings mark this as a postgres request. */
  private boolean isPgRequest() {
    // Without a cluster there are no planner settings, so the answer is false.
    return cluster != null
        && ((TalrotixPlannerContext) cluster.getPlanner().getContext())
            .getPlannerSettings().isPgRequest();
  }

  /**
   * Renders an aggregate call from its argument indexes through FieldMap. Some aggregates are
   * first mapped to others, then the DISTINCT form and any FILTER wrapper are added around the
   * written arguments.
   */
  public String convertAggExprToStr(AggregateCall rex, HashMap<Integer, String> FieldMap) {
    SqlOperator op = rex.getAggregation();
    StringBuilder finalString = new StringBuilder();
    String castAs = "";
    String castAsType = "";
    boolean castTo = false;

    /*
     * ORDER BY inside an aggregate is refused, except for postgres requests.
     */
    if (rex.getCollation().getFieldCollations().isEmpty() == false && !isPgRequest()) {
      // ORDER BY within the listed aggregates is refused outside postgres requests. For other
      // aggregates, and for postgres requests, the ordering is not written at all.
      switch (rex.getAggregation().getKind()) {
        case STRING_AGG:
        case LISTAGG:
          throw new RuntimeException("ORDER BY inside aggregate function \"STRING_AGG / LISTAGG\" is not supported");
        case ARRAY_AGG:
        case ARRAY_CONCAT_AGG:
        case GROUP_CONCAT:
        case JSON_ARRAYAGG:
        case JSON_OBJECTAGG:
          throw new RuntimeException("ORDER BY inside aggregate function \""+
              rex.getAggregation().getName()+"\" is not supported");
        default:
          break;
      }
    }

    /*
     * Checks if the GroupFunction is LITERAL_AGG and replaces it with MIN aggFunction.
     */
    if (rex.getAggregation().getKind() == SqlKind.LITERAL_AGG){
      // LITERAL_AGG becomes MIN.
      op = SqlStdOperatorTable.MIN ;
    }
    /*
     * Checks if the GroupFunction is SUM0 and replaces it with SUM aggFunction.
     */
    else if (op instanceof SqlSumEmptyIsZeroAggFunction) {
      op = SqlStdOperatorTable.SUM ;
      // SUM0 becomes SUM, and the finished call is wrapped afterwards so an empty group gives 0:
      // IFNULL(SUM(x),0).
      castTo = true;
      castAsType= "IFNULL";
    }
    // a single value of a type MIN does not take goes through ARG_MIN
    else if ((op instanceof SqlSingleValueAggFunction || op.getKind() == SqlKind.ANY_VALUE)
        && rex.getArgList().size() == 1 && rex.filterArg < 0 && !rex.isDistinct()
        && isMinUnsupportedType(rex.getType())) {
      // Example: SINGLE_VALUE of an array column c renders ARG_MIN(IS_NULL(c),c). This returns
      // early, so no DISTINCT or FILTER handling applies. Single values with DISTINCT, a filter or
      // several arguments fall to the branches below.
      String columnStr = FieldMap.get(rex.getArgList().get(0));
      return TalrotixSqlOperatorTable.ARG_MIN.getName() + "(IS_NULL(" + columnStr + ")," + columnStr + ")";
    }
    // a geometry single value is replaced with ST_DISSOLVE
    else if (op instanceof SqlSingleValueAggFunction) {
      // A geometry single value is merged with ST_DISSOLVE. Every other single value becomes MIN.
      if(rex.getType().getFamily().equals(SqlTypeFamily.GEO)) {
        op = TalrotixSqlOperatorTable.ST_DISSOLVE ;
      } else {
      /* Any other SINGLE_VALUE is replaced with MIN */
        op = SqlStdOperatorTable.MIN ;
        // ANY, VARIANT and 2000-character strings are wrapped in string()
        if(rex.getType().getFamily().equals(SqlTypeFamily.ANY) ||
            (rex.getType().getFamily().equals(SqlTypeFamily.CHARACTER) && rex.getType().getPrecision() == 2000) ||
            rex.getType().getFamily().equals(SqlTypeFamily.VARIANT)) {
          // Example: a single value of VARCHAR(2000) renders MIN(string(c)).
          castAs = "string";
        }
      }
    }
    /* Replace JSON_ARRAYAGG with JSON_COLLECT_LIST */
    else if (op instanceof SqlJsonArrayAggAggFunction) {
      op = TalrotixSqlOperatorTable.JSON_COLLECT_LIST;
    }
    // LISTAGG is rendered as STRING_AGG
    else if (op.getKind() == SqlKind.LISTAGG) {
      op = SqlLibraryOperators.STRING_AGG;
    }

    // DISTINCT becomes a suffixed function name. An approximate aggregate becomes
    // APPROX_<name>_DISTINCT, JSON_COLLECT_LIST becomes JSON_COLLECT_SET, and the listed kinds
    // become <name>_DISTINCT, such as COUNT_DISTINCT (. Any other aggregate is refused.
    if (rex.isDistinct()) {
      /* Checks if the AggFunction is DISTINCT and appends _DISTINCT. */
      rex.getAggregation().getName();
      if (rex.isApproximate()) {
        finalString = new StringBuilder("APPROX_" + op.getName() + "_DISTINCT (");
      } else if (op == TalrotixSqlOperatorTable.JSON_COLLECT_LIST) {
        finalString = new StringBuilder("JSON_COLLECT_SET (");
      } else if ((op.getKind() == SqlKind.COUNT)
          || (op.getKind() == SqlKind.ARRAY_AGG)
          || (op.getKind() == SqlKind.JSON_ARRAYAGG)
          || (op.getKind() == SqlKind.JSON_OBJECTAGG)
          || (op.getKind() == SqlKind.LISTAGG)
          || (op.getKind() == SqlKind.STRING_AGG)) {
        finalString = new StringBuilder(op.getName() + "_DISTINCT (");
      } else {
        throw new RuntimeException("DISTINCT operation is not supported with function \""+op.getName()+"\"");
      }
    }
    else {
      finalString = new StringBuilder(op.getName() + "(");
    }
    if (rex.filterArg > -1) {
      // A filter wraps the arguments in IF(bool(filter), (args), NULL), so rows the filter rejects
      // pass NULL. Example: COUNT(*) FILTER (WHERE f) becomes COUNT( IF( bool( f ) , (1 ) ,NULL)).
      finalString.append(" IF( bool( ").append(FieldMap.get(rex.filterArg)).append(" ) , (");
    }
    // closed below with " ) ,NULL)"

    if (rex.getArgList().size() > 0) {

      // Arguments are column names from FieldMap, each wrapped in castAs when it is set and
      // separated by commas.
      Iterator iter = rex.getArgList().iterator();
      while (iter.hasNext()) {
        final int arg = (Integer) iter.next();

        String columnStr = FieldMap.get(arg);
        if (!castAs.isEmpty()){
          columnStr = castAs + "(" + columnStr + ")";
        }
        finalString.append(columnStr);

        if (iter.hasNext()) {
          finalString.append(',');
        }
      }
    }
    else if(!rex.rexList.isEmpty()){//Extra aggregate expression present
      // Extra expressions are converted with no program, so they must not contain local
      // references.
      List<String> nodes = convertExprsToStrList(null, rex.rexList, FieldMap);
      int aggCount = 0;
      for (String node : nodes) {
        finalString.append(node);
        aggCount++;
        if (aggCount < nodes.size())
          finalString.append(',');
      }
    } else { //Count(*)
      // Counting 1 rather than * keeps rows the filter turns to NULL out of the count.
      if (rex.filterArg > -1) {
        // count 1 inside the filter IF
        finalString.append('1');
      } else {
        finalString.append('*');
      }
    }
    if (rex.filterArg > -1) {
      finalString.append(" ) ,NULL)");
    }
    finalString.append(')');

    String returnString = finalString.toString();
    // The IFNULL wrapper goes around the finished call, filter included.
    if(castTo){
      returnString = castAsType + "(" + returnString + ",0)";
    }

    return returnString;
  }

  /** Types MIN does not take, so a single value of them goes through ARG_MIN. */
  private static boolean isMinUnsupportedType(RelDataType type) {
    // Decides by the family of the type name, so every array or binary type counts.
    SqlTypeFamily family = type.getSqlTypeName().getFamily();
    return family == SqlTypeFamily.ARRAY || family == SqlTypeFamily.BINARY;
  }

  /**
   * The Talrotix type an array element must be cast to.
   *
   * @param elementType an array's component type
   * @return the element type name for {@code array_cast}, or null when the
   *     element type has a property other than boolean or ulong, or is bytes
   */
  public static String arrayElementCastType(RelDataType elementType) {
    // Looks the element up as a MidaDexDataType from its type name, precision and scale.
    MidaDexDataType elementDbType = MidaDexDataType.getMidaDexDataType(
        elementType.getSqlTypeName().toString(),
        "",
        elementType.getPrecision(),
        elementType.getScale(),
        false,
        null);
    // A boolean or ulong property gives that name, and any other non-empty property gives null, as
    // does the bytes data type. Otherwise the data type name is used.
    String props = elementDbType.getProperty();
    if ("boolean".equals(props)) {
      return "bool";
    } else if ("ulong".equals(props)) {
      return "ulong";
    } else if (props != null && !props.isEmpty()) {
      return null;
    }
    if ("bytes".equals(elementDbType.getDataType())) {
      return null;
    }
    return elementDbType.getDataType();
  }

  /**
   * Example: cast name T on x gives T(x), or T(x,10,2) when decInfo marks a decimal of precision
   * 10 and scale 2. decInfo must be the one getTalrotixCastType filled for the same type.
   */
  private String castString(String talrotixCastStr, String strToCast, EndpointOpUtil.DecimalInfo decInfo) {
    if (decInfo.isDecimal) {
      talrotixCastStr += "(" + strToCast + "," + decInfo.precision + "," + decInfo.scale + ")";
    } else {
      talrotixCastStr += "(" + strToCast + ")";
    }
    return talrotixCastStr;
  }

}
