/*
 * Converts parsed SQL calls into row expressions (RexNode) for the planner, replacing Calcite's
 * standard convertlet for selected operators. Most replacements live in a static map keyed by
 * operator and filled once in the static initializer. get() tries a few name-based rules, then the
 * map, then more name- and kind-based rules, and finally falls back to StandardConvertletTable.
 * Many converters run the standard conversion first and then rewrite the resulting RexCall into
 * calls to operators looked up by name in the custom operator table: casts, datetime arithmetic,
 * JSON builders and accessors, vector distances, time zones, hashing and ASOF joins. The map and
 * INSTANCE are shared static state; convertCoalesce reaches back through INSTANCE, so rewritten
 * calls go through the same dispatch again.
 */
package org.apache.calcite.sql2rel;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.PlannerUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.calcite.avatica.util.TimeUnit;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFamily;
import org.apache.calcite.rel.type.TimeFrame;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlBasicTypeNameSpec;
import org.apache.calcite.sql.SqlBinaryOperator;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlIntervalLiteral;
import org.apache.calcite.sql.SqlIntervalQualifier;
import org.apache.calcite.sql.SqlJsonEmptyOrError;
import org.apache.calcite.sql.SqlJsonQueryEmptyOrErrorBehavior;
import org.apache.calcite.sql.SqlJsonQueryWrapperBehavior;
import org.apache.calcite.sql.SqlJsonValueEmptyOrErrorBehavior;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlNumericLiteral;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.fun.SqlJsonValueFunction;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.parser.SqlParserUtil;
import org.apache.calcite.sql.type.TalrotixDecimalTypes;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeUtil;
import org.apache.calcite.util.Util;

/**
 * A single shared instance is exposed through INSTANCE, and the private constructor prevents
 * others. Callers reach every converter through get(), which picks one convertlet for each
 * SqlCall.
 */
public class TalrotixConvertletTable implements SqlRexConvertletTable {
    /**
     * Public, mutable and static, so any code can add or replace entries after class
     * initialization. get() looks up call.getOperator() here after its first name check. A later
     * put for the same key replaces the earlier convertlet.
     */
    public static HashMap<SqlOperator, SqlRexConvertlet> map = new HashMap<>();
    /**
     * Built before the static block below runs, but get() reads the map only when called, so
     * entries added in the static block are visible to this instance.
     */
    public static SqlRexConvertletTable INSTANCE = new TalrotixConvertletTable();

    static {
        // COALESCE is not converted directly: the operator rewrites the SQL call and the rewritten
        // call is dispatched through this table again.
        map.put(SqlStdOperatorTable.COALESCE, (cx, call) -> TalrotixConvertletTable.convertCoalesce(cx, call));
        // getConvertLet converts each operand and rebuilds the call with the given operator, so
        // SQRT keeps its own operator but skips the standard convertlet for it.
        map.put(SqlStdOperatorTable.SQRT, getConvertLet(SqlStdOperatorTable.SQRT));

        // Each aggregate below is rebuilt with the same operator over its converted operands, with
        // the return type inferred by RexBuilder.
        map.put(SqlStdOperatorTable.AVG, getConvertLet(SqlStdOperatorTable.AVG));
        map.put(SqlStdOperatorTable.STDDEV_POP, getConvertLet(SqlStdOperatorTable.STDDEV_POP));
        map.put(SqlStdOperatorTable.STDDEV_SAMP, getConvertLet(SqlStdOperatorTable.STDDEV_SAMP));
        map.put(SqlStdOperatorTable.STDDEV, getConvertLet(SqlStdOperatorTable.STDDEV));
        map.put(SqlStdOperatorTable.VAR_POP, getConvertLet(SqlStdOperatorTable.VAR_POP));
        map.put(SqlStdOperatorTable.VAR_SAMP, getConvertLet(SqlStdOperatorTable.VAR_SAMP));
        // VARIANCE is not mapped to itself: its operands are rebuilt under VAR_SAMP, so the
        // resulting expression names VAR_SAMP.
        map.put(SqlStdOperatorTable.VARIANCE, getConvertLet(SqlStdOperatorTable.VAR_SAMP));

        // Casts go through a converter that may drop the cast, fold it to a literal, or replace it
        // with a type function.
        map.put(SqlStdOperatorTable.CAST, (cx, call) -> TalrotixConvertletTable.getTalrotixCastFunction(cx, call));

        // KI_SESSION_USER is converted as a call to KI_CURRENT_USER with the same converted
        // operands.
        map.put(TalrotixSqlOperatorTable.KI_SESSION_USER, getConvertLet(TalrotixSqlOperatorTable.KI_CURRENT_USER));

        // All three catalog or database name functions become the same constant character literal,
        // whatever their operands.
        map.put(TalrotixSqlOperatorTable.KI_CURRENT_CATALOG, (cx, call) -> TalrotixConvertletTable.convertCurrentCatalog(cx, call));
        map.put(SqlStdOperatorTable.CURRENT_CATALOG, (cx, call) -> TalrotixConvertletTable.convertCurrentCatalog(cx, call));
        map.put(TalrotixSqlOperatorTable.CURRENT_DATABASE, (cx, call) -> TalrotixConvertletTable.convertCurrentCatalog(cx, call));

        // ITEM chains with literal keys on a character base become JSON_VALUE with a built path.
        // Other ITEM calls go to the standard conversion.
        map.put(SqlStdOperatorTable.ITEM, (cx, call) -> TalrotixConvertletTable.convertJsonItem(cx, call));

        // All eight IS [NOT] JSON predicates share one converter, which reads the predicate kind
        // and negation back from the converted operator's name.
        map.put(SqlStdOperatorTable.IS_JSON_ARRAY, (cx, call) -> TalrotixConvertletTable.convertJsonBooleanOperators(cx, call));
        map.put(SqlStdOperatorTable.IS_JSON_OBJECT, (cx, call) -> TalrotixConvertletTable.convertJsonBooleanOperators(cx, call));
        map.put(SqlStdOperatorTable.IS_JSON_SCALAR, (cx, call) -> TalrotixConvertletTable.convertJsonBooleanOperators(cx, call));
        map.put(SqlStdOperatorTable.IS_JSON_VALUE, (cx, call) -> TalrotixConvertletTable.convertJsonBooleanOperators(cx, call));
        map.put(SqlStdOperatorTable.IS_NOT_JSON_ARRAY, (cx, call) -> TalrotixConvertletTable.convertJsonBooleanOperators(cx, call));
        map.put(SqlStdOperatorTable.IS_NOT_JSON_OBJECT, (cx, call) -> TalrotixConvertletTable.convertJsonBooleanOperators(cx, call));
        map.put(SqlStdOperatorTable.IS_NOT_JSON_SCALAR, (cx, call) -> TalrotixConvertletTable.convertJsonBooleanOperators(cx, call));
        map.put(SqlStdOperatorTable.IS_NOT_JSON_VALUE, (cx, call) -> TalrotixConvertletTable.convertJsonBooleanOperators(cx, call));
        // NVL is handled like GREATEST, LEAST, IFNULL and NVL2 in get(): exact numeric operands
        // are cast to a decimal result type.
        map.put(TalrotixSqlOperatorTable.NVL, TalrotixConvertletTable::convertToResultType);

        // RAND keeps its operands but is rebuilt as a call to KI_RAND.
        map.put(SqlStdOperatorTable.RAND, getConvertLet(TalrotixSqlOperatorTable.KI_RAND));

        map.put(TalrotixSqlOperatorTable.ASOF, (cx, call) -> TalrotixConvertletTable.convertASOF(cx, call));

        // PLUS whose result is a datetime is rebuilt as DATETIME_PLUS, with interval operands
        // moved second.
        map.put(SqlStdOperatorTable.PLUS, (cx, call) -> TalrotixConvertletTable.convertPlus(cx, call));

        // MINUS runs the standard conversion first only to learn the left operand's type. For
        // datetime left operands that result is thrown away and the call is converted again as a
        // datetime minus, so the operands are converted twice.
        map.put(SqlStdOperatorTable.MINUS, (cx, call) -> {
            // The cast assumes the standard MINUS conversion always yields a call with at least
            // one operand.
            RexCall e = (RexCall) StandardConvertletTable.INSTANCE.convertCall(cx, call);
            RelDataType dataType = e.getOperands().get(0).getType();
            switch (dataType.getSqlTypeName()) {
                case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                case TIMESTAMP:
                case TIME:
                case DATE:
                    return StandardConvertletTable.INSTANCE.convertDatetimeMinus(cx, SqlStdOperatorTable.MINUS_DATE, call);

            }
            // Non-datetime subtraction, e.g. two integers, keeps the standard result unchanged.
            return e;
        });

        // MULTIPLY and DIVIDE become vector operations when one operand is a cast of a BINARY
        // value. Otherwise the standard result is returned.
        map.put(SqlStdOperatorTable.MULTIPLY, (cx, call) -> TalrotixConvertletTable.convertVectorMathOp(cx, call));
        map.put(SqlStdOperatorTable.DIVIDE, (cx, call) -> TalrotixConvertletTable.convertVectorMathOp(cx, call));

        // POSIX regex operators are rewritten at the SQL level into REGEXP_MATCH calls and handed
        // back to cx, so their operands go through normal conversion and this table's rules.
        map.put(SqlStdOperatorTable.POSIX_REGEX_CASE_SENSITIVE,
                (cx, call) -> cx.convertExpression(TalrotixSqlOperatorTable.REGEXP_MATCH.createCall(SqlParserPos.ZERO, call.getOperandList().get(0), call.getOperandList().get(1))));

        // The case-insensitive form passes a third character literal argument to REGEXP_MATCH. The
        // case-sensitive form passes only two.
        map.put(SqlStdOperatorTable.POSIX_REGEX_CASE_INSENSITIVE,
                (cx, call) -> cx.convertExpression(TalrotixSqlOperatorTable.REGEXP_MATCH.createCall(SqlParserPos.ZERO, call.getOperandList().get(0), call.getOperandList().get(1), SqlLiteral.createCharString("i", null, SqlParserPos.ZERO))));

        // Negated forms wrap the same REGEXP_MATCH call in NOT before converting, instead of using
        // a separate operator.
        map.put(SqlStdOperatorTable.NEGATED_POSIX_REGEX_CASE_SENSITIVE,
                (cx, call) -> cx.convertExpression(SqlStdOperatorTable.NOT.createCall(SqlParserPos.ZERO, TalrotixSqlOperatorTable.REGEXP_MATCH.createCall(SqlParserPos.ZERO, call.getOperandList().get(0), call.getOperandList().get(1)))));

        map.put(SqlStdOperatorTable.NEGATED_POSIX_REGEX_CASE_INSENSITIVE,
                (cx, call) -> cx.convertExpression(SqlStdOperatorTable.NOT.createCall(SqlParserPos.ZERO,
                        TalrotixSqlOperatorTable.REGEXP_MATCH.createCall(SqlParserPos.ZERO, call.getOperandList().get(0), call.getOperandList().get(1), SqlLiteral.createCharString("i", null, SqlParserPos.ZERO)))));

        // SOME_EQ, as in x = ANY(array), becomes an array_contains call over the left value and
        // the array.
        map.put(SqlStdOperatorTable.SOME_EQ, (cx, call) -> TalrotixConvertletTable.convertAllOperator(cx, call));

        // Four operators share one converter, which branches on the operator's name (&&, <->, <=>,
        // <#>), not on the map key.
        map.put(TalrotixSqlOperatorTable.GEOM_OVERLAPS, (cx, call) -> TalrotixConvertletTable.convertGeomOverlaps(cx, call));
        map.put(TalrotixSqlOperatorTable.DISTANCE_OP, (cx, call) -> TalrotixConvertletTable.convertGeomOverlaps(cx, call));
        map.put(TalrotixSqlOperatorTable.COSINE_DISTANCE_OP, (cx, call) -> TalrotixConvertletTable.convertGeomOverlaps(cx, call));
        map.put(TalrotixSqlOperatorTable.DOT_PROD_OP, (cx, call) -> TalrotixConvertletTable.convertGeomOverlaps(cx, call));
        // PI becomes a constant exact literal, not a function call.
        map.put(SqlStdOperatorTable.PI, (cx, call) -> TalrotixConvertletTable.convertPI(cx, call));
        // KI_HASH becomes a nested chain of hash calls, one for each operand.
        map.put(TalrotixSqlOperatorTable.KI_HASH, (cx, call) -> TalrotixConvertletTable.convertKiHash(cx, call));
        // AT_TIME_ZONE is always routed here. The name-matched TIMEZONE and TIME_ZONE forms reach
        // the same method only through get().
        map.put(TalrotixSqlOperatorTable.AT_TIME_ZONE, (cx, call) -> TalrotixConvertletTable.convertTimeZone(cx, call));
    }

    /**
     * A non-static inner class, so an instance needs an enclosing TalrotixConvertletTable. It
     * produces the same literal as convertPI.
     */
    public class PiConvertlet implements SqlRexConvertlet {
        @Override
        public RexNode convertCall(SqlRexContext cx, SqlCall call) {
            // BigDecimal.valueOf(double) goes through Double.toString, so the literal carries the
            // double's shortest decimal form, not the full binary expansion of Math.PI.
            return cx.getRexBuilder().makeExactLiteral(BigDecimal.valueOf(Math.PI));
        }
    }

    /** Whether the node is a call to {@code AT TIME ZONE} or to a two-argument
     * {@code TIMEZONE} / {@code TIME_ZONE} function. */
    private static boolean isTimeZoneCall(SqlNode node) {
        // Identifiers, literals and other non-call nodes never count as time zone calls, which
        // also ends the recursion in yieldsTimestampTz.
        if (!(node instanceof SqlCall)) {
            return false;
        }
        SqlCall call = (SqlCall) node;

        // AT_TIME_ZONE is matched by identity and with any operand count.
        if (call.getOperator() == TalrotixSqlOperatorTable.AT_TIME_ZONE) {
            return true;
        } else {
            String name = call.getOperator().getName();
            // Other functions match only by case-insensitive name and exactly two operands. Their
            // operand order is (zone, expression), the reverse of AT TIME ZONE's (expression,
            // zone).
            return call.operandCount() == 2 && (name.equalsIgnoreCase("TIMEZONE") || name.equalsIgnoreCase("TIME_ZONE"));
        }
    }

    private static SqlNode timeZoneExpr(SqlCall call) {
        // For x AT TIME ZONE z the expression is at index 0. For TIMEZONE(z, x) it is at index 1.
        // Callers must have checked isTimeZoneCall first.
        return call.getOperandList().get(call.getOperator() == TalrotixSqlOperatorTable.AT_TIME_ZONE ? 0 : 1);
    }

    /**
     * Mirror of timeZoneExpr: index 1 for AT_TIME_ZONE, index 0 for the function forms.
     */
    private static SqlNode timeZoneZone(SqlCall call) {
        return call.getOperandList().get(call.getOperator() == TalrotixSqlOperatorTable.AT_TIME_ZONE ? 1 : 0);
    }

    /** Whether the call yields a {@code TIMESTAMP WITH TIME ZONE} result. */
    private static boolean yieldsTimestampTz(SqlNode node) {
        // Recurses into the inner expression and negates, so the answer depends on nesting depth.
        // For x AT TIME ZONE 'a' the inner x is not a time zone call, so the result is true.
        // Wrapping that in another AT TIME ZONE gives false, and three levels give true again.
        return isTimeZoneCall(node) && !yieldsTimestampTz(timeZoneExpr((SqlCall) node));
    }

    /**
     * Builds a call with the validated return type and the original operator. Any array operand
     * whose element type differs from the result's element type, nullability aside, is first cast
     * to an array of the result element type. Non-array operands pass through unchanged because
     * their component type is null.
     */
    private static RexNode convertArraySetFunction(SqlRexContext cx, SqlCall call) {
        RexBuilder rexBuilder = cx.getRexBuilder();
        // Reads the type the validator derived for this exact call, so the call must already have
        // been validated.
        RelDataType returnType = cx.getValidator().getValidatedNodeType(call);
        RelDataType element = returnType.getComponentType();
        final List<RexNode> operands = new ArrayList<>();
        for (final SqlNode operand : call.getOperandList()) {
            RexNode rex = cx.convertExpression(operand);
            RelDataType operandElement = rex.getType().getComponentType();
            if (element != null && operandElement != null && !SqlTypeUtil.equalSansNullability(element, operandElement)) {
                // The cast target keeps the operand's own nullability and uses -1 as the array's
                // maximum cardinality. The flags ask makeCast to match nullability and not to
                // build a safe cast.
                rex = rexBuilder.makeCast(rexBuilder.getTypeFactory().createTypeWithNullability(rexBuilder.getTypeFactory().createArrayType(element, -1), rex.getType().isNullable()), rex, true, false);
            }
            operands.add(rex);
        }
        return rexBuilder.makeCall(returnType, call.getOperator(), operands);
    }

    /**
     * Handles both AT TIME ZONE and the two-argument TIMEZONE/TIME_ZONE forms. The operand order
     * comes from timeZoneExpr and timeZoneZone.
     */
    private static RexNode convertTimeZone(SqlRexContext cx, SqlCall call) {
        RexBuilder rexBuilder = cx.getRexBuilder();

        SqlNode expr = timeZoneExpr(call);
        // The zone is converted before the expression. Both are converted exactly once and reused
        // in whichever branch is taken.
        RexNode zoneRex = cx.convertExpression(timeZoneZone(call));
        RexNode exprRex = cx.convertExpression(expr);

        // When the inner expression already yields a zoned timestamp, e.g. (ts AT TIME ZONE 'a')
        // AT TIME ZONE 'b', the outer call becomes CONVERT_TIMEZONE('UTC', 'b', inner) instead of
        // another timezone call.
        if (yieldsTimestampTz(expr)) {
            // Resolved by name at conversion time. Queries that do not nest time zone calls never
            // need this operator to be registered.
            SqlOperator convertTz = TalrotixSqlOperatorTable.getRegisteredOperator("CONVERT_TIMEZONE");
            if (convertTz == null) {
                throw new RuntimeException("Nested AT TIME ZONE requires the CONVERT_TIMEZONE function");
            }
            // The result keeps the inner expression's type, nullability included.
            return rexBuilder.makeCall(exprRex.getType(),
                    convertTz,
                    ImmutableList.of(rexBuilder.makeLiteral("UTC"), zoneRex, exprRex));
        } else {
            // An integer expression is cast to TIMESTAMP_WITH_LOCAL_TIME_ZONE before the call. The
            // cast keeps the integer's nullability.
            if (SqlTypeUtil.isIntType(exprRex.getType())) {
                // Can't pass an int to timezone, must cast to timestamp
                RelDataType ts = cx.getTypeFactory().createTypeWithNullability(
                        cx.getTypeFactory().createSqlType(SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE),
                        exprRex.getType().isNullable());

                exprRex = rexBuilder.makeCast(ts, exprRex);
            }
            // The result type is the expression's type, made nullable if either the expression or
            // the zone is nullable.
            RelDataType type = cx.getTypeFactory().createTypeWithNullability(exprRex.getType(),
                    exprRex.getType().isNullable() || zoneRex.getType().isNullable());


            // The timezone operator is looked up by a lowercase name and always takes the zone
            // first and the expression second, whichever syntax the query used.
            return rexBuilder.makeCall(type,
                    TalrotixSqlOperatorTable.getRegisteredOperator("timezone"),
                    ImmutableList.of(zoneRex, exprRex));
        }
    }
    private TalrotixConvertletTable() {
    }

    /**
     * Ignores the call's operands and returns a fixed character literal for the catalog name.
     */
    private static RexNode convertCurrentCatalog(SqlRexContext cx, SqlCall call) {
        return cx.getRexBuilder().makeLiteral("TALROTIX");
    }

    /**
     * Returns a convertlet that swaps the call's operator for op while keeping every operand. The
     * lookup key and the target operator may differ, as with VARIANCE and RAND.
     */
    private static SqlRexConvertlet getConvertLet(final SqlOperator op) {
        return new SqlRexConvertlet() {
            @Override
            public RexNode convertCall(SqlRexContext cx,
                                       SqlCall call) {
                return TalrotixConvertletTable.commonConvertCall(cx, call, op);
            }
        };
    }

    /**
     * Converts each operand in order through cx, so nested calls also go through this table, and
     * lets RexBuilder infer the return type from op. A call with no operands yields a call to op
     * with no operands.
     */
    private static RexNode commonConvertCall(SqlRexContext cx, SqlCall call, SqlOperator op) {
        List<SqlNode> nodeList = call.getOperandList();
        List<RexNode> rexNodeList = new ArrayList<>();
        for (int i = 0; i < nodeList.size(); ++i) {
            RexNode operand = cx.convertExpression(call.operand(i));
            rexNodeList.add(operand);
        }
        return cx.getRexBuilder().makeCall(op, rexNodeList);
    }

    /**
     * Runs the standard conversion first. Only interval widths are rewritten: a width of exactly
     * one unit with no extra arguments becomes DATE_TRUNC, DATE_BUCKET widths are turned into
     * whole days, and year-month widths for the other bucket function are rejected.
     */
    private static RexNode convertBucketFunctions(SqlRexContext cx, final SqlCall call) {
        final RexBuilder rexBuilder = cx.getRexBuilder();
        // The standard conversion is assumed to yield a RexCall whose first operand is the width.
        RexCall bucketCall = (RexCall) StandardConvertletTable.INSTANCE.get(call).convertCall(cx, call);
        List<RexNode> operands = new ArrayList<>(bucketCall.getOperands());
        RexNode width = operands.get(0);
        final SqlTypeName widthType = width.getType().getSqlTypeName();
        // A non-interval width, e.g. a plain number, leaves the standard call as it is.
        if (!SqlTypeName.INTERVAL_TYPES.contains(widthType)) {
            return bucketCall;
        }

        final String name = call.getOperator().getName();
        SqlNode widthNode = call.getOperandList().get(0);
        // The qualifier is known only when the width was written as an interval literal. For a
        // computed interval it stays null and the single-unit shortcut cannot apply.
        SqlIntervalQualifier qualifier = widthNode instanceof SqlIntervalLiteral
                ? ((SqlIntervalLiteral.IntervalValue) ((SqlIntervalLiteral) widthNode).getValue()).getIntervalQualifier()
                : null;

        // True only for a one-field interval whose value prints as 1, e.g. INTERVAL '1' HOUR.
        // INTERVAL '2' HOUR fails on the value, and a DAY TO HOUR interval fails because it has an
        // end unit.
        boolean singleUnitWidth =
                qualifier != null
                    && qualifier.getEndUnit() == null
                    && ((SqlIntervalLiteral) widthNode).getValue().toString().equals("1");

        // With only width and timestamp operands, INTERVAL '1' HOUR becomes DATE_TRUNC('HOUR',
        // ts), using the start unit's enum name as the literal. Offset or origin arguments block
        // this path.
        if (singleUnitWidth && operands.size() == 2) {
            operands.set(0, rexBuilder.makeLiteral(qualifier.getStartUnit().toString()));
            return rexBuilder.makeCall(TalrotixSqlOperatorTable.DATE_TRUNC, operands);
        }

        // DATE_BUCKET accepts only day intervals. Any other interval width, e.g. hours or months,
        // throws and names the start unit in the message.
        if (name.equals("DATE_BUCKET")) {
            if (widthType != SqlTypeName.INTERVAL_DAY) {
                throw new RuntimeException("Function '" + name + "'" + " is not supported with multiple of time unit: " + widthType.getStartUnit());
            }

            // The width is replaced by its whole number of days. The other operands and the
            // original operator are kept.
            operands.set(0, intervalDays(rexBuilder, width));
            return rexBuilder.makeCall(bucketCall.getOperator(), operands);
        } else if (width.getType().getFamily() == SqlTypeFamily.INTERVAL_YEAR_MONTH) {
            if (singleUnitWidth) {
                throw new RuntimeException("Function '" + name + "'" + " with a width of one " + widthType.getStartUnit() + " is not supported with offset or origin arguments");
            }
            throw new RuntimeException("Function '" + name + "'" + " is not supported with multiple of time unit: " + widthType.getStartUnit());
        }

        // Day-time widths that were not a single unit, or single units with extra arguments, keep
        // the standard call.
        return bucketCall;
    }

    /**
     * Day-time interval values count milliseconds, and TimeUnit.DAY.multiplier is 86,400,000 of
     * them. Literals are divided at conversion time. Other expressions get a runtime integer
     * division wrapped in the "int" operator.
     */
    private static RexNode intervalDays(RexBuilder rexBuilder, RexNode interval) {
        final BigDecimal msPerDay = TimeUnit.DAY.multiplier;
        if (interval instanceof RexLiteral) {
            // Truncates toward zero: 259,200,000 ms gives 3, 129,600,000 ms (1.5 days) gives 1,
            // and -129,600,000 ms gives -1.
            final BigDecimal ms = ((RexLiteral) interval).getValueAs(BigDecimal.class);
            if (ms == null) {
                // A NULL interval literal becomes a NULL INTEGER literal.
                return rexBuilder.makeNullLiteral(rexBuilder.getTypeFactory().createSqlType(SqlTypeName.INTEGER));
            }
            return rexBuilder.makeExactLiteral(ms.divide(msPerDay, 0, RoundingMode.DOWN));
        }
        // Non-literal widths divide the interval expression by the same 86,400,000 literal with
        // DIVIDE_INTEGER.
        return rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("int"),
                divideInt(rexBuilder, interval, rexBuilder.makeExactLiteral(msPerDay)));
    }

    /**
     * Chooses the replacement function by the operator's printed name, so the four map keys only
     * need to share this converter.
     */
    private static RexNode convertGeomOverlaps(SqlRexContext cx, SqlCall call) {
        // && becomes ST_INTERSECTS over the same operands.
        if (call.getOperator().getName().equals("&&")) {
            return commonConvertCall(cx, call, TalrotixSqlOperatorTable.getRegisteredOperator("ST_INTERSECTS"));
        } else if (call.getOperator().getName().equals("<->")) {
            // The first operand is converted here only to inspect its type. commonConvertCall or
            // convertVectorDistanceCall converts it again.
            RelDataType dt = cx.convertExpression(call.operand(0)).getType();
            if (dt.getSqlTypeName() == SqlTypeName.GEOMETRY) {
                String distOp = "ST_DISTANCE";
                RexNode distCall = commonConvertCall(cx, call, TalrotixSqlOperatorTable.getRegisteredOperator(distOp));
                return distCall;
            } else {
                // <-> on anything other than a geometry is a vector L2 distance.
                return convertVectorDistanceCall(cx, call,
                        TalrotixSqlOperatorTable.getRegisteredOperator("L2_DISTANCE"));
            }
        } else if (call.getOperator().getName().equals("<=>")) {
            return convertVectorDistanceCall(cx, call,
                    TalrotixSqlOperatorTable.getRegisteredOperator("COSINE_DISTANCE"));
        } else if (call.getOperator().getName().equals("<#>")) {
            return convertVectorDistanceCall(cx, call,
                    TalrotixSqlOperatorTable.getRegisteredOperator("DOT_PRODUCT"));
        }
        // Any other operator name yields null instead of an expression.
        return null;
    }

    /**
     * Builds op(first, second) over the converted operands. When the first operand's vector type
     * has a positive precision, a top-level BYTES call in either operand is replaced by
     * VECTOR(inner, precision).
     */
    private static RexNode convertVectorDistanceCall(SqlRexContext cx, SqlCall call, SqlOperator op) {
        RexBuilder rexBuilder = cx.getRexBuilder();
        RexNode firstOp = cx.convertExpression(call.operand(0));
        RexNode secondOp = cx.convertExpression(call.operand(1));
        RelDataType vectorType = firstOp.getType();
        // If the first operand is a cast, the precision comes from the cast's input type, not from
        // the cast target.
        if (firstOp.getKind() == SqlKind.CAST) {
            vectorType = ((RexCall)firstOp).getOperands().get(0).getType();
        }
        int vectorPrecision = vectorType.getPrecision();
        // With precision 3, BYTES(x) becomes VECTOR(x, 3). Operands without a top-level BYTES call
        // are left as they are.
        if (vectorPrecision > 0) {
            SqlOperator vectorFn = TalrotixSqlOperatorTable.getRegisteredOperator("VECTOR");
            // The same precision, taken from the first operand, is applied to both operands.
            firstOp = replaceBytes(rexBuilder, firstOp, vectorFn, vectorPrecision);
            secondOp = replaceBytes(rexBuilder, secondOp, vectorFn, vectorPrecision);
        }

        return rexBuilder.makeCall(op, firstOp, secondOp);
    }

    /**
     * Only the operand itself is inspected, not nested calls, and the function name must be
     * exactly BYTES. Anything else is returned unchanged.
     */
    private static RexNode replaceBytes(RexBuilder rexBuilder, RexNode operand, SqlOperator vectorFn, int vectorPrecision) {
        if (operand instanceof RexCall) {
            RexCall callNode = (RexCall)operand;
            if (callNode.getOperator().getName().equals("BYTES")) {
                RexNode inner = callNode.getOperands().get(0);
                RexNode precisionLiteral = rexBuilder.makeExactLiteral(BigDecimal.valueOf(vectorPrecision));
                return rexBuilder.makeCall(vectorFn, inner, precisionLiteral);
            }
        }
        return operand;
    }

    /**
     * Runs the standard conversion and then looks for a CAST whose input type name is BINARY. The
     * first operand is checked first, and the second only when the first is not a CAST at all.
     */
    private static RexNode convertVectorMathOp(SqlRexContext cx, SqlCall call) {
        RexCall e = (RexCall) StandardConvertletTable.INSTANCE.convertCall(cx, call);

        int vectorOpIndex = -1;
        RexNode inOp1 = e.getOperands().get(0);
        RexNode inOp2 = e.getOperands().get(1);
        if (inOp1.getKind() == SqlKind.CAST) {
            // Compares the type name string, so a cast from VARBINARY or any other type does not
            // mark a vector operand.
            if (((RexCall) inOp1).getOperands().get(0).getType().getSqlTypeName().getName().equals("BINARY")) {
                vectorOpIndex = 0;
            }
        } else if (inOp2.getKind() == SqlKind.CAST) {
            if (((RexCall) inOp2).getOperands().get(0).getType().getSqlTypeName().getName().equals("BINARY")) {
                vectorOpIndex = 1;
            }
        }

        if (vectorOpIndex != -1) {
            // "*" selects the vector multiply operator. Any other name, here only DIVIDE, selects
            // the vector divide operator.
            SqlBinaryOperator vectorOp = call.getOperator().getName().equals("*")
                    ? TalrotixSqlOperatorTable.VECTOR_MULT_OP : TalrotixSqlOperatorTable.VECTOR_DIV_OP;
            RexNode op1 = e.getOperands().get(0);
            RexNode op2 = e.getOperands().get(1);

            // Only the matched operand is unwrapped to its binary input. The other operand keeps
            // its converted form, cast included.
            if (vectorOpIndex == 0) {
                op1 = ((RexCall) inOp1).getOperands().get(0);
            } else {
                op2 = ((RexCall) inOp2).getOperands().get(0);
            }

            return cx.getRexBuilder().makeCall(vectorOp, op1, op2);
        }

        // No binary cast was found, so the standard arithmetic call stands.
        return e;
    }

    /**
     * Folds the operands from left to right into nested hash calls, each taking the previous hash
     * as its second argument. For (a, b, c) the result is h(c, h(b, h(a))), with each h chosen by
     * that operand's nullability. With no operands the result is null.
     */
    private static RexNode convertKiHash(SqlRexContext cx, SqlCall call) {

        RexBuilder rexBuilder = cx.getRexBuilder();
        RexNode hash = null;

        for (SqlNode operand : call.getOperandList()) {
            RexNode value = cx.convertExpression(operand);

            // Nullable operands use KI_SNHASH and non-nullable ones use KI_SHASH, so a single call
            // can mix both.
            SqlOperator hashOp = value.getType().isNullable() ?
                    TalrotixSqlOperatorTable.KI_SNHASH : TalrotixSqlOperatorTable.KI_SHASH;
            hash = hash == null ? rexBuilder.makeCall(hashOp, value) :
                    rexBuilder.makeCall(hashOp, value, hash);
        }
        return hash;
    }

    private static RexNode convertPI(SqlRexContext cx, SqlCall call) {
        return cx.getRexBuilder().makeExactLiteral(BigDecimal.valueOf(Math.PI));
    }

    /**
     * Expects five SQL operands: two values, two tolerance offsets and a mode literal. It builds
     * ASOF_INTERNAL(BETWEEN(op1, op0 + offset2, op0 + offset3), MINIMIZE or MAXIMIZE(op1), op0).
     */
    private static RexNode convertASOF(SqlRexContext cx, SqlCall call) {
        // Any other count throws before any operand is converted.
        if (call.operandCount() != 5) {
            throw new RuntimeException("Invalid number of arguments to ASOF function");
        }

        SqlParserPos pos = SqlParserPos.ZERO;
        RexBuilder rexBuilder = cx.getRexBuilder();
        RexNode op0 = cx.convertExpression(call.operand(0));
        RexNode op1 = cx.convertExpression(call.operand(1));

        RexNode beforeTolerance;
        RexNode afterTolerance;

        // Datetime values use DATETIME_PLUS and others use PLUS. The sums are built as SQL calls
        // and converted through cx, so PLUS reaches convertPlus in this table.
        if (SqlTypeFamily.DATETIME.contains(op0.getType())) {
            beforeTolerance = cx.convertExpression(SqlStdOperatorTable.DATETIME_PLUS.createCall(pos, call.operand(0), call.operand(2)));
            afterTolerance = cx.convertExpression(SqlStdOperatorTable.DATETIME_PLUS.createCall(pos, call.operand(0), call.operand(3)));
        } else {
            beforeTolerance = cx.convertExpression(SqlStdOperatorTable.PLUS.createCall(pos, call.operand(0), call.operand(2)));
            afterTolerance = cx.convertExpression(SqlStdOperatorTable.PLUS.createCall(pos, call.operand(0), call.operand(3)));
        }

        // The fifth operand must be a SqlLiteral whose value converts to AsOfMode. Any other node
        // fails on the cast.
        PlannerUtils.AsOfMode asOfMode = ((SqlLiteral)call.operand(4)).getValueAs(PlannerUtils.AsOfMode.class);
        RexNode closestPoint;
        // MIN minimizes op1. Every other mode value maximizes it.
        if (asOfMode == PlannerUtils.AsOfMode.MIN) {
            closestPoint = rexBuilder.makeCall(TalrotixSqlOperatorTable.MINIMIZE, op1);
        } else { // MAX
            closestPoint = rexBuilder.makeCall(TalrotixSqlOperatorTable.MAXIMIZE, op1);
        }

        return rexBuilder.makeCall(TalrotixSqlOperatorTable.ASOF_INTERNAL,
                rexBuilder.makeCall(TalrotixSqlOperatorTable.BETWEEN, op1, beforeTolerance, afterTolerance),
                closestPoint,
                op0);
    }

    /**
     * Registered for SOME_EQ, i.e. x = ANY(arr). Only the first element of the right-hand node
     * list is converted, and it must have an array type. A non-array fails requireNonNull.
     */
    private static RexNode convertAllOperator(SqlRexContext cx, SqlCall call) {
        RexBuilder rexBuilder = cx.getRexBuilder();

        RexNode left = cx.convertExpression(call.getOperandList().get(0));
        // The assert runs only when assertions are enabled. Otherwise a non-list operand fails on
        // the cast below.
        assert(call.getOperandList().get(1) instanceof SqlNodeList);

        SqlNodeList list = (SqlNodeList)call.getOperandList().get(1);
        RexNode right = cx.convertExpression(list.get(0));

        // The result is a BOOLEAN that is nullable when the left value, the array or the array's
        // elements are nullable.
        RelDataType rightComponentType = Objects.requireNonNull(right.getType().getComponentType());
        RelDataType returnType =
                cx.getTypeFactory().createTypeWithNullability(cx.getTypeFactory().createSqlType(SqlTypeName.BOOLEAN), right.getType().isNullable() || left.getType().isNullable() || rightComponentType.isNullable());

        return rexBuilder.makeCall(returnType, TalrotixSqlOperatorTable.getRegisteredOperator("array_contains"), ImmutableList.of(left, right));
    }

    /**
     * Builds an array from its elements by appending them one at a time. ARRAY uses MAKE_ARRAY and
     * ARRAY_APPEND. JSON_ARRAY uses the JSON versions and skips one leading operand that is not an
     * element.
     */
    private static RexNode convertJsonArray(SqlRexContext cx, SqlCall call) {
        final RexBuilder rexBuilder = cx.getRexBuilder();

        // Runs the standard conversion only to get converted operands. Its operator is not used in
        // the result.
        RexNode jsonOperator = StandardConvertletTable.INSTANCE.get(call).convertCall(cx, call);
        List<RexNode> operands = ((RexCall) jsonOperator).getOperands();

        boolean isArray = call.getOperator().getName().equals("ARRAY");

        String arrayFunc = isArray ? "MAKE_ARRAY" : "JSON_MAKE_ARRAY";
        String arrayAppendFunc = isArray ? "ARRAY_APPEND" : "JSON_ARRAY_APPEND";

        RexNode finalOperand = null;
        // arrays have one fewer initial operand type
        int argOffset = call.getOperator().getName().equals("ARRAY") ? 0 : 1;

        // With no elements, both ARRAY and JSON_ARRAY produce JSON('[]').
        if (operands.size() == argOffset)  {
            // No elements, so create an empty array instead.
            finalOperand = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON"), rexBuilder.makeLiteral("[]"));
        } else {
            // For JSON_ARRAY(lead, a, b, c) the result is
            // JSON_ARRAY_APPEND(JSON_ARRAY_APPEND(JSON_MAKE_ARRAY(a), b), c).
            finalOperand = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator(arrayFunc), operands.get(argOffset));
            if (operands.size() > argOffset + 1) {
                operands = operands.subList(argOffset + 1, operands.size());
                for (RexNode rexNode : operands) {
                    finalOperand = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator(arrayAppendFunc),
                            finalOperand, rexNode);
                }
            }

        }


        return finalOperand;
    }

    /**
     * Builds an object from key/value pairs that follow one leading operand. The first pair
     * becomes JSON_MAKE_OBJECT, and each later pair is merged in with JSON_OBJECT_MERGE.
     */
    private static RexNode convertJsonObject(SqlRexContext cx, SqlCall call) {
        final RexBuilder rexBuilder = cx.getRexBuilder();

        RexNode jsonOperator = StandardConvertletTable.INSTANCE.get(call).convertCall(cx, call);
        // Counts SQL operands, not converted ones. A call with only the leading operand yields an
        // empty object.
        if (call.getOperandList().size() > 1) {
            List<RexNode> operands = ((RexCall) jsonOperator).getOperands();
            RexNode finalOperand = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON_MAKE_OBJECT"),
                    operands.get(1), operands.get(2));
            if (operands.size() > 3) {
                // After the first pair, operands are read two at a time. (lead, k1, v1, k2, v2)
                // gives JSON_OBJECT_MERGE(JSON_MAKE_OBJECT(k1, v1), JSON_MAKE_OBJECT(k2, v2)).
                operands = operands.subList(3, operands.size());
                for (int i = 0; i < operands.size(); i += 2) {
                    RexNode currentObject = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON_MAKE_OBJECT"),
                            operands.get(i), operands.get(i+1));
                    finalOperand = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON_OBJECT_MERGE"),
                            finalOperand, currentObject);
                }
            }

            return finalOperand;
        } else {
            // No key/value pairs gives JSON('{}').
            return rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON"), rexBuilder.makeLiteral("{}"));
        }
    }

    /**
     * Turns a chain of [] lookups on a character value into JSON_VALUE with a path built from the
     * keys. col['a'][0]['b'] gives JSON_VALUE(col, '$.a[0].b', null, 0) cast to nullable VARCHAR,
     * and a key that is not a plain name is quoted: col['a.b'] gives '$."a.b"'.
     * The loop walks from the outermost lookup inward, so segments are prepended. A non-literal
     * key anywhere, or a non-character base, falls back to the standard ITEM conversion of the
     * whole chain.
     */
    private static RexNode convertJsonItem(SqlRexContext cx, SqlCall call) {
        // Filled outermost key first, so addFirst leaves the segments in source order for the
        // path.
        LinkedList<String> segments = new LinkedList<>();

        SqlNode node = call;
        while (node instanceof SqlCall && ((SqlCall) node).getOperator() == SqlStdOperatorTable.ITEM) {
            SqlCall item = (SqlCall) node;
            SqlNode key = item.operand(1);

            if (!(key instanceof SqlLiteral)) {
                // The fallback converts the whole original chain, not just the part left
                // unvisited.
                return StandardConvertletTable.INSTANCE.convertCall(cx, call);
            }

            SqlLiteral lit = (SqlLiteral) key;

            if (lit instanceof SqlNumericLiteral) {
                // A numeric key is read as an Integer, so col[0] adds "[0]".
                segments.addFirst("[" + lit.getValueAs(Integer.class) + "]");
            } else {
                String name = lit.getValueAs(String.class);
                // Names that do not match the identifier pattern are quoted. Backslashes are
                // escaped before quotes so the backslashes added for quotes are not doubled. A key
                // first-name gives ."first-name".
                segments.addFirst(name.matches("[A-Za-z_][A-Za-z0-9_]*") ? "." + name
                        : ".\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            }

            node = item.operand(0);
        }

        // The base is the innermost non-ITEM node. It is converted only after every key has proved
        // to be a literal.
        RexNode base = cx.convertExpression(node);

        if (!SqlTypeUtil.isCharacter(base.getType())) {
            return StandardConvertletTable.INSTANCE.convertCall(cx, call);
        }

        RexBuilder rexBuilder = cx.getRexBuilder();

        StringBuilder path = new StringBuilder("$");
        for (String seg : segments) {
            path.append(seg);
        }

        RelDataType returnType = cx.getTypeFactory().createTypeWithNullability(cx.getTypeFactory().createSqlType(SqlTypeName.VARCHAR), true);
        List<RexNode> newOperands = new ArrayList<>();
        newOperands.add(base);
        newOperands.add(rexBuilder.makeLiteral(path.toString()));
        // The third JSON_VALUE argument is a typed NULL default, wrapped in the cast operator for
        // nullable VARCHAR.
        newOperands.add(rexBuilder.makeCall(PlannerUtils.getTalrotixCastOp(returnType.getSqlTypeName(), returnType.getPrecision(), true), rexBuilder.makeNullLiteral(returnType)));
        // A mode of 0 sets no empty or error flags.
        newOperands.add(rexBuilder.makeLiteral(0, cx.getTypeFactory().createSqlType(SqlTypeName.INTEGER)));
        RexNode jsonValue = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON_VALUE"), newOperands);
        // The cast matches nullability, so the result stays nullable VARCHAR.
        return rexBuilder.makeCast(returnType, jsonValue, true);
    }

    /**
     * Walks the SQL operands in order. Behaviour literals and EMPTY/ERROR markers are collected
     * into a mode bit set, one DEFAULT expression is kept aside, and the remaining operands, the
     * document and the path, are converted as ordinary arguments. The result is JSON_VALUE(doc,
     * path, default, mode) cast to the return type.
     */
    private static RexNode convertJsonValue(SqlRexContext cx, SqlCall call) {

        final RexBuilder rexBuilder = cx.getRexBuilder();

        List<RexNode> operands = new ArrayList<>();
        List<RexNode> newOperands = new ArrayList<>();
        List<SqlNode> nodeList = call.getOperandList();

        // Without RETURNING, the result is nullable VARCHAR.
        RelDataType  returnType = cx.getTypeFactory().createTypeWithNullability(cx.getTypeFactory().createSqlType(SqlTypeName.VARCHAR), true);

        // Detects a RETURNING clause. Its type spec is read from index 3 and then removed, so the
        // loop below never sees it.
        boolean hasExplicitReturningType = SqlJsonValueFunction.hasExplicitTypeSpec(call.getOperandList().toArray(SqlNode.EMPTY_ARRAY));

        if (hasExplicitReturningType) {
            if (nodeList.size() > 3 && (nodeList.get(3) instanceof SqlDataTypeSpec)) {
                SqlDataTypeSpec dataTypeSpec = (SqlDataTypeSpec) nodeList.get(3);
                returnType = dataTypeSpec.deriveType(cx.getValidator());
                // An explicit returning type is always made nullable.
                returnType = cx.getTypeFactory().createTypeWithNullability(returnType, true);
            }
            nodeList = SqlJsonValueFunction.removeTypeSpecOperands(call);
        } else {
            nodeList = call.getOperandList();
        }

        SqlJsonValueEmptyOrErrorBehavior emptyOrErrorBehavior = null;
        SqlJsonEmptyOrError emptyOrError = null;
        BitSet mode = new BitSet();
        boolean isDefault = false;
        RexNode defaultExpr = null;
        // Works as a small state machine: a behaviour literal and an EMPTY/ERROR marker are each
        // remembered until both are known, then one flag is ORed into mode and both are cleared. A
        // DEFAULT behaviour makes the next non-literal operand the default expression.
        for (int i = 0; i < nodeList.size(); i++) {
            if (nodeList.get(i) instanceof SqlLiteral &&
                    ((SqlLiteral) nodeList.get(i)).getValue() instanceof SqlJsonValueEmptyOrErrorBehavior) {
                emptyOrErrorBehavior = (SqlJsonValueEmptyOrErrorBehavior) ((SqlLiteral) nodeList.get(i)).getValue();
            } else if (nodeList.get(i) instanceof SqlLiteral && ((SqlLiteral) nodeList.get(i)).getValue() instanceof SqlJsonEmptyOrError) {
                emptyOrError = (SqlJsonEmptyOrError) ((SqlLiteral) nodeList.get(i)).getValue();
            } else if (isDefault) {
                RexNode operand = cx.convertExpression(nodeList.get(i));
                // The same default may appear for both ON EMPTY and ON ERROR, but the converted
                // expressions must be equal or the conversion throws. One default serves both
                // clauses.
                if (defaultExpr != null && !defaultExpr.equals(operand)) {
                    throw new RuntimeException("DEFAULT expr cannot be different between ON EMPTY and ON ERROR clauses");
                }
                defaultExpr = operand;
                isDefault = false;
            } else {
                // An ordinary operand also clears any half-seen clause, so a behaviour literal
                // followed by a plain operand never sets a flag.
                RexNode operand = cx.convertExpression(nodeList.get(i));
                operands.add(operand);
                emptyOrErrorBehavior = null;
                emptyOrError = null;
            }

            if (emptyOrErrorBehavior != null) {
                if (emptyOrErrorBehavior == SqlJsonValueEmptyOrErrorBehavior.ERROR) {
                    if (emptyOrError != null) {
                        if (emptyOrError == SqlJsonEmptyOrError.ERROR) {
                            // ERROR with ERROR ORs in the long value 256, i.e. bit 8. ERROR with
                            // EMPTY ORs in 8, i.e. bit 3.
                            mode.or(BitSet.valueOf(new long[]{256}));
                        } else if (emptyOrError == SqlJsonEmptyOrError.EMPTY) {
                            mode.or(BitSet.valueOf(new long[]{8}));
                        }
                    }
                } else if (emptyOrErrorBehavior == SqlJsonValueEmptyOrErrorBehavior.DEFAULT) {
                    // Set again on every pass while a DEFAULT behaviour is pending. The following
                    // marker literal is still caught by the literal branches, which are tested
                    // first.
                    isDefault = true;
                    if (emptyOrError != null) {
                        if (emptyOrError == SqlJsonEmptyOrError.ERROR) {
                            mode.or(BitSet.valueOf(new long[]{128}));
                        } else if (emptyOrError == SqlJsonEmptyOrError.EMPTY) {
                            mode.or(BitSet.valueOf(new long[]{4}));
                        }
                    }
                }

                // Once both parts of a clause are known they are cleared, so the next clause
                // starts fresh.
                if (emptyOrErrorBehavior != null && emptyOrError != null) {
                    emptyOrErrorBehavior = null;
                    emptyOrError = null;
                }
            }
        }

        // Turns the bit set into an int by adding 1 << bit for each set bit. Bits 3 and 8 give 8 +
        // 256 = 264.
        int modeValue = 0;
        if (mode.cardinality() != 0) {
            for (int bit = 0; bit < mode.length(); bit ++) {
                if (mode.get(bit)) {
                    modeValue |= (1 << bit);
                }
            }
        }

        // Assumes at least two ordinary operands, the document and the path, were collected.
        newOperands.add(operands.get(0));
        newOperands.add(operands.get(1));
        // Without a DEFAULT clause, a NULL of the return type is passed.
        if (defaultExpr == null) {
            defaultExpr = rexBuilder.makeNullLiteral(returnType);
        }
        // The default is wrapped in the cast operator for the return type's name and precision, so
        // it matches the declared result.
        newOperands.add(rexBuilder.makeCall(PlannerUtils.getTalrotixCastOp(returnType.getSqlTypeName(), returnType.getPrecision(), true), defaultExpr));
        newOperands.add(rexBuilder.makeLiteral(modeValue,
                rexBuilder.getTypeFactory().createSqlType(SqlTypeName.INTEGER)));
        RexNode finalOperand = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON_VALUE"), newOperands);
        // The final cast matches nullability, so the returned type is the nullable return type.
        return rexBuilder.makeCast(returnType, finalOperand, true);
    }

    /**
     * Reads fixed positions: 0 document, 1 path, 2 wrapper behaviour, 3 empty behaviour, 4 error
     * behaviour. Flags are ORed into one mode and passed as JSON_QUERY(doc, path, mode), with no
     * cast around the result.
     */
    private static RexNode convertJsonQuery(SqlRexContext cx, SqlCall call) {

        final RexBuilder rexBuilder = cx.getRexBuilder();

        List<RexNode> operands = new ArrayList<>();
        List<RexNode> newOperands = new ArrayList<>();
        List<SqlNode> nodeList = call.getOperandList();

        BitSet mode = new BitSet();
        // Only the document and path are converted. The later operands are read as symbol
        // literals, and a non-literal there fails on the cast.
        for (int i = 0; i < 2; i++) {
            RexNode operand = cx.convertExpression(nodeList.get(i));
            operands.add(operand);
        }

        if (nodeList.size() > 2) {
            // A conditional wrapper sets 8192 (bit 13) and an unconditional one sets 4096 (bit
            // 12). Any other wrapper value adds nothing.
            SqlJsonQueryWrapperBehavior queryWrapperBehavior = (SqlJsonQueryWrapperBehavior) ((SqlLiteral) nodeList.get(2)).getValue();
            if (queryWrapperBehavior == SqlJsonQueryWrapperBehavior.WITH_CONDITIONAL_ARRAY) {
                mode.or(BitSet.valueOf(new long[]{8192}));
            } else if (queryWrapperBehavior == SqlJsonQueryWrapperBehavior.WITH_UNCONDITIONAL_ARRAY) {
                mode.or(BitSet.valueOf(new long[]{4096}));
            }
        }
        if (nodeList.size() > 3) {
            SqlJsonQueryEmptyOrErrorBehavior emptyOrErrorBehavior = (SqlJsonQueryEmptyOrErrorBehavior) ((SqlLiteral) nodeList.get(3)).getValue();
            // The empty behaviour at index 3 sets a flag only when an error behaviour at index 4
            // is also present.
            if (nodeList.size() > 4) {
                if (emptyOrErrorBehavior == SqlJsonQueryEmptyOrErrorBehavior.EMPTY_ARRAY) {
                    mode.or(BitSet.valueOf(new long[]{16}));
                } else if (emptyOrErrorBehavior == SqlJsonQueryEmptyOrErrorBehavior.EMPTY_OBJECT) {
                    mode.or(BitSet.valueOf(new long[]{32}));
                } else if (emptyOrErrorBehavior == SqlJsonQueryEmptyOrErrorBehavior.ERROR) {
                    mode.or(BitSet.valueOf(new long[]{8}));
                }
            }
        }
        // Error behaviour flags are 512, 1024 and 256, which differ from the empty behaviour flags
        // 16, 32 and 8 for the same choices.
        if (nodeList.size() > 4) {
            SqlJsonQueryEmptyOrErrorBehavior emptyOrErrorBehavior = (SqlJsonQueryEmptyOrErrorBehavior) ((SqlLiteral) nodeList.get(4)).getValue();
            if (emptyOrErrorBehavior == SqlJsonQueryEmptyOrErrorBehavior.EMPTY_ARRAY) {
                mode.or(BitSet.valueOf(new long[]{512}));
            } else if (emptyOrErrorBehavior == SqlJsonQueryEmptyOrErrorBehavior.EMPTY_OBJECT) {
                mode.or(BitSet.valueOf(new long[]{1024}));
            } else if (emptyOrErrorBehavior == SqlJsonQueryEmptyOrErrorBehavior.ERROR) {
                mode.or(BitSet.valueOf(new long[]{256}));
            }
        }

        // An unconditional wrapper with EMPTY_ARRAY on empty and ERROR on error gives 4096 + 16 +
        // 256 = 4368.
        int modeValue = 0;
        if (mode.cardinality() != 0) {
            for (int bit = 0; bit < mode.length(); bit ++) {
                if (mode.get(bit)) {
                    modeValue |= (1 << bit);
                }
            }
        }

        newOperands.add(operands.get(0));
        newOperands.add(operands.get(1));
        newOperands.add(rexBuilder.makeLiteral(modeValue,
                rexBuilder.getTypeFactory().createSqlType(SqlTypeName.INTEGER)));
        RexNode finalOperand = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON_QUERY"), newOperands);
        return finalOperand;
    }

    /**
     * Maps each IS [NOT] JSON predicate to IS_JSON(value, kind), using integer kinds 1 to 4, and
     * wraps the result in NOT for negated forms. The kind is read from the converted operator's
     * name, not from the SQL call.
     */
    private static RexNode convertJsonBooleanOperators(SqlRexContext cx, SqlCall call) {
        final RexBuilder rexBuilder = cx.getRexBuilder();

        RexNode jsonOperator = StandardConvertletTable.INSTANCE.get(call).convertCall(cx, call);
        String operatorName = ((RexCall) jsonOperator).getOperator().getName();

        // An unmatched name leaves -1, which is still passed as the kind.
        int funcType = -1;
        switch (operatorName) {
            case "IS JSON VALUE":
            case "IS NOT JSON VALUE":
                funcType = 1;
                break;
            case "IS JSON OBJECT":
            case "IS NOT JSON OBJECT":
                funcType = 3;
                break;
            case "IS JSON ARRAY":
            case "IS NOT JSON ARRAY":
                funcType = 2;
                break;
            case "IS JSON SCALAR":
            case "IS NOT JSON SCALAR":
                funcType = 4;
                break;
        }
        // Negation is detected by the substring NOT anywhere in the operator name.
        boolean isNot = operatorName.contains("NOT");
        RexNode functionNode = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("IS_JSON"),
                ((RexCall) jsonOperator).getOperands().get(0),
                rexBuilder.makeLiteral(funcType, rexBuilder.getTypeFactory().createSqlType(SqlTypeName.INTEGER)));
        if (isNot) {
            functionNode = rexBuilder.makeCall(SqlStdOperatorTable.NOT, functionNode);
        }

        return functionNode;
    }

    /**
     * Rewrites IS TRUE, IS FALSE, IS NOT FALSE and IS NOT TRUE into IF calls over BOOL(x) compared
     * with 0, returning exact literals 1 or 0. The NOT forms swap the two branches of their
     * positive forms. Any other kind throws.
     */
    private static RexNode convertBooleanOperators(SqlRexContext cx, SqlCall call) {
        final RexBuilder rexBuilder = cx.getRexBuilder();

        RexNode booleanOperator = StandardConvertletTable.INSTANCE.get(call).convertCall(cx, call);
        switch (call.getKind()) {
            case IS_TRUE:
                // IS TRUE also requires x IS NOT NULL in the condition. IS FALSE tests only
                // BOOL(x) = 0.
                return rexBuilder.makeCall(TalrotixSqlOperatorTable.IF,
                        rexBuilder.makeCall(SqlStdOperatorTable.AND,
                                rexBuilder.makeCall(SqlStdOperatorTable.NOT_EQUALS,
                                        rexBuilder.makeCall(TalrotixSqlOperatorTable.BOOL,
                                                ((RexCall) booleanOperator).getOperands().get(0)), rexBuilder.makeExactLiteral(BigDecimal.ZERO)),
                                rexBuilder.makeCall(SqlStdOperatorTable.IS_NOT_NULL,
                                        ((RexCall) booleanOperator).getOperands().get(0))),
                        rexBuilder.makeExactLiteral(BigDecimal.ONE),
                        rexBuilder.makeExactLiteral(BigDecimal.ZERO));

            case IS_FALSE:
                return rexBuilder.makeCall(TalrotixSqlOperatorTable.IF, rexBuilder.makeCall(SqlStdOperatorTable.EQUALS, rexBuilder.makeCall(TalrotixSqlOperatorTable.BOOL, ((RexCall) booleanOperator).getOperands().get(0)), rexBuilder.makeExactLiteral(BigDecimal.ZERO)),
                        rexBuilder.makeExactLiteral(BigDecimal.ONE),
                        rexBuilder.makeExactLiteral(BigDecimal.ZERO));
            case IS_NOT_FALSE:
                return rexBuilder.makeCall(TalrotixSqlOperatorTable.IF, rexBuilder.makeCall(SqlStdOperatorTable.EQUALS, rexBuilder.makeCall(TalrotixSqlOperatorTable.BOOL, ((RexCall) booleanOperator).getOperands().get(0)), rexBuilder.makeExactLiteral(BigDecimal.ZERO)),
                        rexBuilder.makeExactLiteral(BigDecimal.ZERO),
                        rexBuilder.makeExactLiteral(BigDecimal.ONE));

            case IS_NOT_TRUE:
                return rexBuilder.makeCall(TalrotixSqlOperatorTable.IF,
                        rexBuilder.makeCall(SqlStdOperatorTable.AND,
                                rexBuilder.makeCall(SqlStdOperatorTable.NOT_EQUALS,
                                        rexBuilder.makeCall(TalrotixSqlOperatorTable.BOOL,
                                                ((RexCall) booleanOperator).getOperands().get(0)), rexBuilder.makeExactLiteral(BigDecimal.ZERO))
                                , rexBuilder.makeCall(SqlStdOperatorTable.IS_NOT_NULL,
                                        ((RexCall) booleanOperator).getOperands().get(0))),
                        rexBuilder.makeExactLiteral(BigDecimal.ZERO),
                        rexBuilder.makeExactLiteral(BigDecimal.ONE));
        }

        throw new RuntimeException("Unhandled boolean operator");
    }

    /**
     * Runs the standard cast conversion and then narrows it. Casts that change nothing are
     * dropped. Casts of non-literals are kept. Casts of literals are folded to a literal where
     * possible, otherwise replaced by the function that builds the target type, e.g. "int", LONG
     * or "decimal" with precision and scale.
     */
    private static RexNode getTalrotixCastFunction(SqlRexContext cx, SqlCall call) {
        final RexBuilder rexBuilder = cx.getRexBuilder();

        // The standard conversion may already return a folded literal or a non-cast expression, so
        // each step below checks the kind first.
        RexNode castOperator = StandardConvertletTable.INSTANCE.get(call).convertCall(cx, call);
        if (castOperator.getKind() == SqlKind.CAST) {
            RexNode castOperand = ((RexCall) castOperator).getOperands().get(0);
            RelDataTypeFamily castOperandFamily = castOperand.getType().getFamily();
            RelDataTypeFamily castOperatorFamily = castOperator.getType().getFamily();

            if (SqlTypeUtil.equalSansNullability(castOperand.getType(), castOperator.getType())) {
                // We don't need to cast if the operand type matches the result type, unless
                // the new type is BINARY or VARBINARY.
                SqlTypeName castTypeName = castOperator.getType().getSqlTypeName();
                // CAST(int_col AS INTEGER) returns int_col itself, which keeps the column's
                // nullability, not the cast's.
                if (castTypeName != SqlTypeName.BINARY && castTypeName != SqlTypeName.VARBINARY) {
                    return castOperand;
                }
            } else if (castOperandFamily == SqlTypeFamily.CHARACTER && castOperatorFamily == SqlTypeFamily.CHARACTER &&
                    castOperand.getType().getPrecision() == castOperator.getType().getPrecision()) {
                // We don't need to cast if both operands are character with the same precision
                return castOperand;
            } else if (castOperandFamily == SqlTypeFamily.CHARACTER && castOperator.getType().getSqlTypeName() == SqlTypeName.BINARY &&
                    castOperator.getType().getPrecision() > 0) {
                // A character value cast to BINARY(n) becomes VECTOR(value, n) only when the SQL
                // type spec wrote n. Otherwise the character value is returned uncast.
                return castTypeHasPrecision(call)
                        ? makeVectorCall(rexBuilder, castOperand, castOperator.getType())
                        : castOperand;
            }
        }

        SqlTypeName targetTypeName = castOperator.getType().getSqlTypeName();
        // For DOUBLE, FLOAT and REAL targets, a numeric literal input keeps the standard cast.
        if (targetTypeName == SqlTypeName.DOUBLE || targetTypeName == SqlTypeName.FLOAT || targetTypeName == SqlTypeName.REAL) {
            RexNode innerOperand = castOperator.getKind() == SqlKind.CAST ? (RexNode) ((RexCall)castOperator).getOperands().get(0) : castOperator;
            if (innerOperand instanceof RexLiteral && innerOperand.getType().getFamily() == SqlTypeFamily.NUMERIC) {
                // A constant numeric operand needs no coercion.
                return castOperator;
            }
        }

        // Only casts of a literal value are rewritten below.
        if (!(castOperator instanceof RexLiteral) &&
            (castOperator.getKind() != SqlKind.CAST || !(((RexCall)castOperator).getOperands().get(0) instanceof RexLiteral))) {
            // Everything that is neither a literal nor a cast of a literal keeps the standard
            // result.
            return castOperator;
        }

        // Fold the cast into a single literal where possible.
        RexLiteral literalOperand = castOperator instanceof RexLiteral
                ? (RexLiteral)castOperator
                : (RexLiteral)((RexCall)castOperator).getOperands().get(0);
        // UBIGINT targets are range-checked before folding, so an out-of-range numeric literal
        // throws instead of folding.
        if (castOperator.getType().getSqlTypeName() == SqlTypeName.UBIGINT) {
            checkUnsignedRange(literalOperand, castOperator.getType());
        }
        // NULL literals and approximate targets skip folding. When folding returns null, the code
        // goes on to build a type function call.
        if (!literalOperand.isNull() && !SqlTypeName.APPROX_TYPES.contains(castOperator.getType().getSqlTypeName())) {
            RexLiteral folded = foldLiteralCast(rexBuilder, literalOperand, castOperator.getType());
            if (folded != null) {
                return folded;
            }
        }

        SqlOperator opKind = null;
        boolean is_decimal = false;
        int precision = 0;
        int scale = 0;
        // Chooses the type function for the target. ANY, TIME, the character types, ARRAY and
        // unlisted types keep the standard cast.
        switch (castOperator.getType().getSqlTypeName()) {
            case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                opKind = TalrotixSqlOperatorTable.TIMESTAMP;
                break;
            case TIMESTAMP:
                opKind = TalrotixSqlOperatorTable.DATETIME;
                break;
            case UBIGINT:
                opKind = TalrotixSqlOperatorTable.ULONG;
                break;
            case DECIMAL:
                opKind = TalrotixSqlOperatorTable.getRegisteredOperator("decimal");
                precision = castOperator.getType().getPrecision();
                scale = castOperator.getType().getScale();
                is_decimal = true;
                // DECIMAL with no precision is built with precision 28 and scale 0.
                if (precision <= 0) { // decimal without precision gets a default precision and scale
                    precision = 28;
                    scale = 0;
                }
                break;
            case DOUBLE:
                opKind = TalrotixSqlOperatorTable.DOUBLE;
                break;
            case REAL:
            case FLOAT:
                opKind = TalrotixSqlOperatorTable.getRegisteredOperator("float");
                break;
            case BIGINT:
                opKind = TalrotixSqlOperatorTable.LONG;
                break;
            case INTEGER:
                opKind = TalrotixSqlOperatorTable.getRegisteredOperator("int");
                break;
            case SMALLINT:
                opKind = TalrotixSqlOperatorTable.getRegisteredOperator("int16");
                break;
            case TINYINT:
                opKind = TalrotixSqlOperatorTable.getRegisteredOperator("int8");
                break;
            case BINARY:
                // BINARY(n) with n > 0 becomes a VECTOR call on the literal. Plain BINARY and
                // VARBINARY use BYTES.
                if (castOperator.getType().getPrecision() > 0) {
                    RexNode vectorOperand = castOperator instanceof RexLiteral
                            ? castOperator
                            : ((RexCall) castOperator).getOperands().get(0);
                    return makeVectorCall(rexBuilder, vectorOperand, castOperator.getType());
                }
                opKind = TalrotixSqlOperatorTable.BYTES;
                break;
            case VARBINARY:
                opKind = TalrotixSqlOperatorTable.BYTES;
                break;
            case GEOMETRY:
                opKind = TalrotixSqlOperatorTable.GEOMETRY;
                break;
            case BOOLEAN:
                opKind = TalrotixSqlOperatorTable.BOOL;
                break;
            case ANY:
            case TIME:
            case CHAR:
            case VARCHAR:
            case ARRAY:
                return castOperator;
            // DATE uses the DATE function only for a character literal that fails to parse as a
            // timestamp. Parsable strings, non-character literals and non-literals keep the
            // standard cast.
            case DATE: {
                RexNode operand0 = castOperator;
                if (castOperator.getKind() == SqlKind.CAST && operand0 instanceof RexCall) {
                    operand0 = ((RexCall)castOperator).getOperands().get(0);
                }
                if (operand0 instanceof RexLiteral) {
                    RexLiteral operand0Literal = (RexLiteral)operand0;
                    if (operand0.getType().getFamily().equals(SqlTypeFamily.CHARACTER)) {
                        try {
                            // Only strings that don't parse as a timestamp are converted with DATE.
                            SqlParserUtil.parseTimestampLiteral(operand0Literal.getValueAs(String.class), SqlParserPos.ZERO);
                        } catch (Exception e) {
                            opKind = TalrotixSqlOperatorTable.DATE;
                        }
                    }
                }

                if (opKind != null) {
                    break;
                }
                return castOperator;
            }
            default:
                return castOperator;

        }

        // The value to wrap: the literal itself, or the cast's input.
        RexNode operand = castOperator instanceof RexLiteral
                ? castOperator
                : ((RexCall) castOperator).getOperands().get(0);

        // Character literals are validated for the target type and may throw. Integer targets may
        // get rounded text in place of the original literal.
        if (operand instanceof RexLiteral && operand.getType().getFamily() == SqlTypeFamily.CHARACTER) {
            // Constant literal, validate or coerce
            operand = validateConstantCoerce(rexBuilder, (RexLiteral)operand, opKind, castOperator.getType().getSqlTypeName());
        }

        // A datetime or UUID literal is first wrapped in its own type function. If that is already
        // the target function, one call is returned. Otherwise it becomes the argument: a
        // TIMESTAMP literal cast to BIGINT gives LONG(DATETIME(lit)).
        if (operand instanceof RexLiteral) {
            SqlOperator innerOp = talrotixTypeOpForLiteral(operand.getType().getSqlTypeName());
            if (innerOp != null) {
                if (innerOp == opKind) {
                    return rexBuilder.makeCall(innerOp, operand);
                } else {
                    operand = rexBuilder.makeCall(innerOp, operand);
                }
            }
        }

        if (!is_decimal) {
            return rexBuilder.makeCall(opKind, operand);

        } else {
            // DECIMAL(10, 2) gives decimal(x, 10, 2), with precision and scale passed as exact
            // literals.
            return rexBuilder.makeCall(opKind,
                    operand,
                    rexBuilder.makeExactLiteral(BigDecimal.valueOf(precision)),
                    rexBuilder.makeExactLiteral(BigDecimal.valueOf(scale)));
        }
    }

    /**
     * Returns whether a given call to {@code CAST} includes a precision in the type.
     */
    private static boolean castTypeHasPrecision(SqlCall call) {
        // True for CAST(x AS BINARY(4)), false for CAST(x AS BINARY) or when the second operand is
        // not a basic type spec.
        SqlNode type = call.operandCount() > 1 ? call.operand(1) : null;
        return type instanceof SqlDataTypeSpec
                && ((SqlDataTypeSpec) type).getTypeNameSpec() instanceof SqlBasicTypeNameSpec
                && ((SqlBasicTypeNameSpec) ((SqlDataTypeSpec) type).getTypeNameSpec()).getPrecision() > 0;
    }

    private static RexNode makeVectorCall(RexBuilder rexBuilder, RexNode operand, RelDataType vectorType) {
        // The return type is given explicitly as vectorType. Its precision is also passed as the
        // second argument.
        return rexBuilder.makeCall(
                vectorType,
                TalrotixSqlOperatorTable.getRegisteredOperator("VECTOR"),
                ImmutableList.of(operand, rexBuilder.makeExactLiteral(BigDecimal.valueOf(vectorType.getPrecision()))));
    }

    /**
     * Returns the Talrotix function that wraps a literal of the given type, or
     * {@code null} if there is none.
     */
    private static SqlOperator talrotixTypeOpForLiteral(SqlTypeName t) {
        // Only TIMESTAMP_WITH_LOCAL_TIME_ZONE, TIMESTAMP, TIME, DATE and UUID have a wrapping
        // function. Other types return null.
        switch (t) {
            case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                return TalrotixSqlOperatorTable.TIMESTAMP;
            case TIMESTAMP:
                return TalrotixSqlOperatorTable.DATETIME;
            case TIME:
                return TalrotixSqlOperatorTable.TIME;
            case DATE:
                return TalrotixSqlOperatorTable.DATE;
            case UUID:
                return TalrotixSqlOperatorTable.UUID;

        }
        return null;
    }

    /**
     * Used only to check the range. It throws NumberFormatException when the text does not fit:
     * "200" fails for TINYINT (max 127), and "-1" fails for UBIGINT. Non-integer targets throw
     * IllegalArgumentException.
     */
    private static void parseInteger(SqlTypeName targetSqlType, String s) {
        switch (targetSqlType) {
        case UBIGINT: Long.parseUnsignedLong(s);              break;
        case BIGINT:  Long.parseLong(s);                      break;
        case INTEGER: Integer.parseInt(s);                    break;
        case SMALLINT: Short.parseShort(s);                   break;
        case TINYINT: Byte.parseByte(s);                      break;
        default: throw new IllegalArgumentException(targetSqlType.toString());
        }
    }

    /**
     * Returns the original literal when the trimmed text already parses for the target. Otherwise
     * the text is rounded half up and, if that fits, returned as a new character literal. Text
     * that still fails returns null.
     */
    private static RexLiteral coerceIntegerLiteral(RexBuilder rexBuilder, RexLiteral lit, String s, SqlTypeName targetSqlType) {
        String text = s.trim();
                try {
                    parseInteger(targetSqlType, text);
                    return lit;
                } catch (NumberFormatException e) {
                    // ignore and try rounding
                }
                // For TINYINT, " 2.5 " becomes "3" and "127.4" becomes "127". "127.5" becomes
                // "128", which is out of range, and "abc" is rejected by BigDecimal, so both
                // return null.
                try {
                    // Try to round the value to the nearest integer
                    text = new BigDecimal(text).setScale(0, RoundingMode.HALF_UP).toPlainString();
                    parseInteger(targetSqlType, text);
                } catch (NumberFormatException e) {
                    return null;
                }
                return rexBuilder.makeLiteral(text);
    }

    private static RexNode validateConstantCoerce(RexBuilder rexBuilder, RexLiteral lit, SqlOperator opKind, SqlTypeName targetSqlType) {
        // A NULL literal needs no validation.
        if (lit.getValue() == null)  {
            // NULL literal cast is fine
            return lit;
        }
        String s = lit.getValueAs(String.class);
        if (s == null)  {
            return lit;
        }

        // Throws with the target type name and the untrimmed input text.
        Consumer<String> fail = typeName -> {
            throw new RuntimeException("invalid input syntax for type " + typeName + ": \"" + s + "\"");
        };

        // Integer targets may return a replaced literal. The other numeric and boolean targets
        // only validate and return the original literal. Other targets are not checked.
        switch (targetSqlType) {
            case UBIGINT:
            case BIGINT:
            case INTEGER:
            case SMALLINT:
            case TINYINT:
            {
                RexLiteral coerced = coerceIntegerLiteral(rexBuilder, lit, s, targetSqlType);
                if (coerced == null) {
                    fail.accept(targetSqlType.getName().toLowerCase());
                }
                return coerced;
            }
            // BigDecimal accepts exponent forms, so "1e3" is valid for DECIMAL.
            case DECIMAL: {
                try {
                    new BigDecimal(s.trim());
                } catch (NumberFormatException e) {
                    fail.accept("decimal");
                }
                break;
            }
            case DOUBLE: {
                try {
                    Double.parseDouble(s.trim());
                } catch (NumberFormatException e) {
                    fail.accept("double");
                }
                break;
            }
            case REAL:
            case FLOAT: {
                try {
                    Float.parseFloat(s.trim());
                } catch (NumberFormatException e) {
                    fail.accept("float");
                }
                break;
            }
            case BOOLEAN: {
                if (parseBoolean(s) == null) {
                    fail.accept("boolean");
                }
                break;
            }
            default: break;
        }
        return lit;
    }

    /**
     * Parses a Talrotix boolean value from a string, returning {@code null} if the value is invalid.
     */
    public static Boolean parseBoolean(String s) {
        // Trims and lowercases first, so " Yes " gives true and "0" gives false. "2" or "maybe"
        // give null, and a null argument throws.
        switch (s.trim().toLowerCase()) {
        case "true": case "t": case "yes": case "y": case "on": case "1":
            return true;
        case "false": case "f": case "no": case "n": case "off": case "0":
            return false;
        default:
            return null;
        }
    }

    /**
     * 2^64 - 1, the largest value Long.parseUnsignedLong accepts.
     */
    private static final BigDecimal UBIGINT_MAX = new BigDecimal("18446744073709551615");

    /**
     * Validates that a literal numeric value fits in Talrotix's UBIGINT range [0,
     * 2^64-1].
     */
    private static void checkUnsignedRange(RexLiteral lit, RelDataType targetType) {
        // Character and NULL literals are skipped here. Character text is range-checked by
        // parseInteger during coercion instead.
        if (lit.isNull() || !SqlTypeUtil.isNumeric(lit.getType())) {
            return;
        }
        BigDecimal v = lit.getValueAs(BigDecimal.class);
        if (v == null) {
            return;
        }
        // Rounds half up before comparing: -0.4 becomes 0 and passes, -0.5 becomes -1 and throws,
        // and 18446744073709551615.4 passes.
        BigDecimal rounded = v.setScale(0, RoundingMode.HALF_UP);
        if (rounded.signum() < 0 || rounded.compareTo(UBIGINT_MAX) > 0) {
            throw new IllegalArgumentException(
                    "Cannot convert " + v.stripTrailingZeros().toPlainString() + " to " + targetType
                            + ": value out of range");
        }
    }

    /**
     * Attempts to fold a constant cast into a RexLiteral. Returns {@code null} if the
     * cast cannot be folded.
     */
    public static RexLiteral foldLiteralCast(RexBuilder rexBuilder, RexLiteral lit, RelDataType targetType) {
        // A NULL literal folds to a NULL of the target type whatever the source type.
        if (lit.isNull()) {
            return rexBuilder.makeNullLiteral(targetType);
        }
        SqlTypeName target = targetType.getSqlTypeName();
        SqlTypeFamily sourceFamily = lit.getType().getSqlTypeName().getFamily();
        boolean fromChar = sourceFamily == SqlTypeFamily.CHARACTER;
        // EXACT_TYPES covers the integer types and DECIMAL, so both fold as exact numbers.
        boolean fromExact = SqlTypeName.EXACT_TYPES.contains(lit.getType().getSqlTypeName());
        // Only character, exact numeric and boolean sources are folded.
        if (!fromChar && !fromExact && lit.getType().getSqlTypeName() != SqlTypeName.BOOLEAN) {
            return null;
        }
        String text = null;
        if (fromChar) {
            // Character input is validated first. Invalid text throws here instead of returning
            // null, and integer targets may receive rounded text.
            RexNode checked = validateConstantCoerce(rexBuilder, lit, null, target);
            if (!(checked instanceof RexLiteral) || ((RexLiteral) checked).getValueAs(String.class) == null) {
                // Not foldable
                return null;
            }
            text = ((RexLiteral) checked).getValueAs(String.class).trim();
        }
        try {
            switch (target) {
            case DECIMAL: {
                if (!fromChar && !fromExact) {
                    return null;
                }
                int precision = targetType.getPrecision();
                int scale = targetType.getScale();
                // Only fold when the target has an explicit precision AND scale.
                if (precision <= 0 || scale < 0) {
                    return null;
                }
                BigDecimal v = fromChar ? new BigDecimal(text) : lit.getValueAs(BigDecimal.class);
                if (v == null) {
                    return null;
                }
                // Checks for overflow on the value rounded to the target scale. For DECIMAL(5,2),
                // 1234.567 rounds to 1234.57 with 4 integer digits against the 3 allowed, so it
                // throws.
                BigDecimal rounded = v.setScale(scale, RoundingMode.HALF_UP);
                int intDigits = rounded.precision() - rounded.scale();
                if (intDigits > precision - scale) {
                    throw new IllegalArgumentException(
                            "Cannot convert " + rounded.toPlainString() + " to " + targetType + " due to overflow");
                }
                // Folds only values that fit the scale exactly. For DECIMAL(5,2), 123.456 passes
                // the overflow check but needs rounding, so setScale throws, the catch returns
                // null, and the "decimal" function is used.
                BigDecimal scaled = v.setScale(scale, RoundingMode.UNNECESSARY);
                return rexBuilder.makeExactLiteral(scaled, targetType);
            }
            case DOUBLE:
            case REAL:
            case FLOAT: {
                // Only character sources are folded to approximate types
                if (!fromChar) {
                    return null;
                }
                BigDecimal v = new BigDecimal(text);
                // "1e400" overflows DOUBLE, and "1e39" fits a double but overflows FLOAT. Both
                // return null and are not folded.
                boolean overflow = (target == SqlTypeName.DOUBLE)
                        ? Double.isInfinite(v.doubleValue())
                        : Float.isInfinite(v.floatValue());
                if (overflow) {
                    return null;
                }
                return rexBuilder.makeApproxLiteral(v, targetType);
            }
            case BIGINT:
            case INTEGER:
            case SMALLINT:
            case TINYINT: {
                if (!fromChar && !fromExact) {
                    return null;
                }
                BigDecimal v = fromChar ? new BigDecimal(text) : lit.getValueAs(BigDecimal.class);
                if (v == null) {
                    return null;
                }
                // Exact sources must be whole: 3.0 folds to 3, while 3.5 throws and returns null.
                // Character "3.5" was already rounded to "4" during coercion, so it folds to 4.
                BigDecimal whole = v.setScale(0, RoundingMode.UNNECESSARY);
                // The range check throws NumberFormatException for values that do not fit, e.g.
                // 300 for TINYINT, and the catch returns null.
                parseInteger(target, whole.toPlainString());
                return rexBuilder.makeExactLiteral(whole, targetType);
            }
            case BOOLEAN: {
                if (lit.getType().getSqlTypeName() == SqlTypeName.BOOLEAN) {
                    return lit;
                }
                // Exact sources go through their plain string: 1 gives true and 0 gives false,
                // while 1.0 prints as "1.0" and returns null.
                Boolean v = parseBoolean(fromChar ? text : lit.getValueAs(BigDecimal.class).toPlainString());
                return v == null ? null : rexBuilder.makeLiteral(v);
            }
            default:
                return null;
            }
        } catch (ArithmeticException | NumberFormatException e) {
            // Out-of-range or malformed numeric text
            return null;
        }
    }

    /**
     * Divides {@code res} by {@code val}. A positive value below one whose reciprocal
     * is exact becomes a multiplication by that reciprocal; otherwise an integer
     * division is used.
     */
    private static RexNode divide(RexBuilder rexBuilder, RexNode res, BigDecimal val) {
        // equals depends on scale, so 1.000 does not count as one and falls through to integer
        // division.
        if (val.equals(java.math.BigDecimal.ONE)) return res;
        if ((val.compareTo(java.math.BigDecimal.ONE)<0) && (val.signum()==1)) {
            try {
                // divide(val, mode) keeps the dividend's scale of 0, so only whole reciprocals
                // succeed. 0.25 gives a multiplication by 4, while 0.4 would need 2.5 and falls
                // back to integer division by 0.4.
                BigDecimal reciprocal = BigDecimal.ONE.divide(val, RoundingMode.UNNECESSARY);
                return multiply(rexBuilder, res, rexBuilder.makeExactLiteral(reciprocal));
            } catch (ArithmeticException e) {
                // Reciprocal is not exact; fall back to integer division
            }
        }
        return divideInt(rexBuilder, res, rexBuilder.makeExactLiteral(val));
    }

    private static RexNode divideInt(RexBuilder rexBuilder, RexNode a0, RexNode a1) {
        // Builds an integer division with the standard DIVIDE_INTEGER operator.
        return rexBuilder.makeCall(SqlStdOperatorTable.DIVIDE_INTEGER, a0, a1);
    }

    private static RexNode multiply(RexBuilder rexBuilder, RexNode a0, RexNode a1) {
        return rexBuilder.makeCall(SqlStdOperatorTable.MULTIPLY, a0, a1);
    }

    /**
     * Rebuilds TIMESTAMPADD with the operator registered under the call's own name. MICROSECOND
     * and NANOSECOND amounts are converted to milliseconds first, so the result has millisecond
     * resolution.
     */
    private static RexNode convertTimestampAdd(SqlRexContext cx, SqlCall call) {
        final RexBuilder rexBuilder = cx.getRexBuilder();
        final SqlIntervalQualifier unitLiteral = call.operand(0);
        TimeFrame timeFrame = cx.getValidator().validateTimeFrame(unitLiteral);
        // A time frame without a standard unit falls back to EPOCH, which takes the default branch
        // and keeps the amount as given.
        TimeUnit unit = Util.first(timeFrame.unit(), TimeUnit.EPOCH);
        RexNode op0 = cx.convertExpression(call.operand(0));

        RexNode op1 = cx.convertExpression(call.operand(1));
        RexNode interval2Add;
        switch (unit) {
            case MICROSECOND:
            case NANOSECOND:
                // The unit operand is replaced by a MILLISECOND symbol.
                final SqlLiteral modifiedUnitLiteral =
                        SqlLiteral.createSymbol(TimeUnit.MILLISECOND, SqlParserPos.ZERO);
                op0 = cx.convertExpression(modifiedUnitLiteral);
                // The divisor is 1000.000 for MICROSECOND and 1000000.000000 for NANOSECOND.
                // Neither is below one, so divide uses integer division: 2500 microseconds becomes
                // 2500 / 1000 in milliseconds.
                interval2Add = divide(rexBuilder, op1, BigDecimal.ONE
                        .scaleByPowerOfTen(unit == TimeUnit.MICROSECOND ? 3 : 6)
                        .setScale(unit == TimeUnit.MICROSECOND ? 3 : 6, RoundingMode.UNNECESSARY));
                // The quotient is wrapped in the "long" operator before being passed as the
                // amount.
                interval2Add = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("long"), interval2Add);
                break;
            default:
                interval2Add = op1;

        }
        // Operand order is (unit, amount, timestamp). The timestamp is converted last.
        return rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator(call.getOperator().getName()), op0, interval2Add, cx.convertExpression(call.operand(2)));
    }

    /**
     * Rebuilds TIMESTAMPDIFF with the operator registered under the call's name and casts the
     * result to BIGINT. MICROSECOND and NANOSECOND are computed in milliseconds and then scaled
     * up, so a 3 ms difference in MICROSECOND gives 3000.
     */
    private static RexNode convertTimestampDiff(SqlRexContext cx, SqlCall call) {
        final RexBuilder rexBuilder = cx.getRexBuilder();
        final SqlIntervalQualifier unitLiteral = call.operand(0);
        TimeFrame timeFrame = cx.getValidator().validateTimeFrame(unitLiteral);
        TimeUnit unit = Util.first(timeFrame.unit(), TimeUnit.EPOCH);
        BigDecimal multiplier = null;

        RexNode op0 = cx.convertExpression(call.operand(0));
        switch (unit) {
            case MICROSECOND:
            case NANOSECOND:
                multiplier = unit == TimeUnit.MICROSECOND
                        ? BigDecimal.valueOf(1000)
                        : BigDecimal.valueOf(1000000);
                final SqlLiteral modifiedUnitLiteral =
                        SqlLiteral.createSymbol(TimeUnit.MILLISECOND, SqlParserPos.ZERO);
                op0 = cx.convertExpression(modifiedUnitLiteral);
                break;
        }
        RexNode op1 = cx.convertExpression(call.operand(1));
        RexNode op2 = cx.convertExpression(call.operand(2));

        RexCall rexCall = (RexCall) rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator(call.getOperator().getName()), op0, op1, op2);
        // The BIGINT is nullable when the diff call's type contains a nullable part.
        RelDataType longType = cx.getTypeFactory().createTypeWithNullability(cx.getTypeFactory().createSqlType(SqlTypeName.BIGINT), SqlTypeUtil.containsNullable(rexCall.getType()));
        RexNode e = rexBuilder.makeCast(longType, rexCall);

        if (multiplier != null) {
            // The multiplier is applied after the cast, so the scaled count is a BIGINT
            // multiplication.
            return multiply(rexBuilder, e, rexBuilder.makeBigintLiteral(multiplier));
        }

        return e;
    }

    /**
     * Lets the operator rewrite the SQL call, then dispatches the rewritten call through this
     * table's get(), so its parts also get these rules. The rewrite must return a SqlCall.
     */
    private static RexNode convertCoalesce(SqlRexContext cx, SqlCall call) {
        SqlNode modifiedNode = call.getOperator().rewriteCall(cx.getValidator(), call);
        return INSTANCE.get((SqlCall) modifiedNode).convertCall(cx, (SqlCall) modifiedNode);
    }

    /** Converts a call to the {@code +} operator. */
    private static RexNode convertPlus(SqlRexContext cx,
                                       SqlCall call) {
        // Runs the standard conversion and keeps it unless the result type is a datetime. In that
        // case the call is rebuilt as DATETIME_PLUS with the standard result type.
        RexNode rex = StandardConvertletTable.INSTANCE.get(call).convertCall(cx, call);
        SqlTypeName sqlTypeName = rex.getType().getSqlTypeName();
        switch (sqlTypeName) {
            case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
            case TIMESTAMP:
            case TIME:
            case DATE:
                final RexBuilder rexBuilder = cx.getRexBuilder();
                final List<RexNode> operands = ((RexCall) rex).getOperands();
                List<RexNode> newOperands = operands;
                // With two operands and the interval first, the operands are swapped so the
                // datetime comes first: INTERVAL '1' DAY + d becomes DATETIME_PLUS(d, INTERVAL '1'
                // DAY).
                if (operands.size() == 2) {
                    SqlTypeName sqlTypeName1 = operands.get(0).getType().getSqlTypeName();
                    switch (sqlTypeName1) {
                        case INTERVAL_YEAR:
                        case INTERVAL_YEAR_MONTH:
                        case INTERVAL_MONTH:
                        case INTERVAL_DAY:
                        case INTERVAL_DAY_HOUR:
                        case INTERVAL_DAY_MINUTE:
                        case INTERVAL_DAY_SECOND:
                        case INTERVAL_HOUR:
                        case INTERVAL_HOUR_MINUTE:
                        case INTERVAL_HOUR_SECOND:
                        case INTERVAL_MINUTE:
                        case INTERVAL_MINUTE_SECOND:
                        case INTERVAL_SECOND:
                            newOperands = ImmutableList.of(operands.get(1), operands.get(0));
                    }
                }
                // Also reached when no swap happens. The datetime operand is then already first
                // and only the operator changes.
                return rexBuilder.makeCall(rex.getType(), SqlStdOperatorTable.DATETIME_PLUS, newOperands);
        }

        // Non-datetime sums keep the standard conversion.
        return rex;
    }

    /** Converts a call to the {@code =} operator.
     *
     * <p>Comparisons that lose precision when promoted to a common super-type
     * are converted by {@link #compareFields(SqlRexContext, SqlOperator, RexNode, RexNode)}. */
    private static RexNode convertEquality(final SqlRexContext cx, SqlCall call) {
        // Only two-operand comparisons are checked. The check uses the validator's types, so the
        // SQL operands must already be validated.
        if (call.operandCount() == 2
                && TalrotixDecimalTypes.comparisonLosesDigits(
                cx.getTypeFactory(), cx.getValidator().getValidatedNodeType(call.operand(0)),
                cx.getValidator().getValidatedNodeType(call.operand(1)))) {
            // Comparisons that would lose digits are converted here without any common-type
            // coercion at the top level.
            return compareFields(cx, call.getOperator(), cx.convertExpression(call.operand(0)), cx.convertExpression(call.operand(1)));
        }
        SqlRexConvertlet convertlet = StandardConvertletTable.INSTANCE.get(call);
        return convertlet.convertCall(cx, call);
    }

    /** Converts a comparison "x = y", in particular row comparisons,
     * coerce values to a common super-type. */
    private static RexNode compareFields(SqlRexContext cx, SqlOperator op, RexNode x, RexNode y) {
        RexBuilder rexBuilder = cx.getRexBuilder();
        // Row against row is compared field by field. EQUALS joins the field results with AND, and
        // any other operator, e.g. NOT_EQUALS, joins them with OR.
        if (x.getKind() == SqlKind.ROW && y.getKind() == SqlKind.ROW) {
            final List<RexNode> xs = ((RexCall) x).getOperands();
            final List<RexNode> ys = ((RexCall) y).getOperands();
            final List<RexNode> fields = new ArrayList<>();
            for (int i = 0; i < xs.size(); i++) {
                fields.add(compareFields(cx, op, xs.get(i), ys.get(i)));
            }
            return op.getKind() == SqlKind.EQUALS
                    ? RexUtil.composeConjunction(rexBuilder, fields)
                    : RexUtil.composeDisjunction(rexBuilder, fields);
        }

        // Coerce the values to a common super-type, if possible avoiding a loss of
        // precision.
        if (!TalrotixDecimalTypes.comparisonLosesDigits(
                cx.getTypeFactory(), x.getType(), y.getType())) {
            RelDataType common = cx.getTypeFactory().leastRestrictive(ImmutableList.of(x.getType(), y.getType()));
            if (common != null) {
                // ensureType is asked to ignore nullability, so only the base type changes.
                x = rexBuilder.ensureType(common, x, true);
                y = rexBuilder.ensureType(common, y, true);
            }
        }
        return rexBuilder.makeCall(op, x, y);
    }

    /**
     * Unifies all operands to the result type.
     */
    private static RexNode convertToResultType(SqlRexContext cx, SqlCall call) {
        RexBuilder rexBuilder = cx.getRexBuilder();
        RelDataType type = cx.getValidator().getValidatedNodeType(call);
        List<RexNode> operands = new ArrayList<>();
        int i = 0;
        // NVL2's first operand is only tested and never returned, so casting starts at index 1.
        // For every other function it starts at index 0.
        int firstValue = call.getOperator().getName().equalsIgnoreCase("NVL2") ?
                1 : 0; // first value to check as result type is at pos 1
        for (SqlNode node : call.getOperandList()) {
            RexNode operand = cx.convertExpression(node);
            // In case of decimal type, check exact decimal of the operand
            if (i>=firstValue && SqlTypeUtil.isDecimal(type) && SqlTypeUtil.isExactNumeric(operand.getType()) && !SqlTypeUtil.equalSansNullability(cx.getTypeFactory(),operand.getType(),type)) {
                operand = rexBuilder.makeCast(
                        cx.getTypeFactory().createTypeWithNullability(type, operand.getType().isNullable()),
                        operand);
            }
            operands.add(operand);
            i++;
        }
        return rexBuilder.makeCall(type, call.getOperator(), operands);
    }

    @Override
    public SqlRexConvertlet  get(SqlCall call) {
        String operatorName = call.getOperator().getName();
        // Matched by name, case-insensitively, so these four go to convertToResultType even if the
        // map holds an entry for their operator.
        if (operatorName.equalsIgnoreCase("GREATEST") || operatorName.equalsIgnoreCase("LEAST") || operatorName.equalsIgnoreCase("IFNULL") || operatorName.equalsIgnoreCase("NVL2")) {
            return TalrotixConvertletTable::convertToResultType;
        }
        SqlRexConvertlet convertlet;
        // Assigns and tests in one step. A map hit returns at once.
        if ((convertlet = map.get(call.getOperator())) != null) {
            return convertlet;
        } else if (call.getKind() == SqlKind.EQUALS || call.getKind() == SqlKind.NOT_EQUALS) {
            // Any call of kind EQUALS or NOT_EQUALS that was not in the map goes through the
            // lossy-comparison check.
            return TalrotixConvertletTable::convertEquality;
        } else if (operatorName.equalsIgnoreCase("JSON_ARRAY") || operatorName.equalsIgnoreCase("ARRAY")) {
          // JSON_ARRAY and ARRAY share one converter, which tells them apart by the name again.
          return new SqlRexConvertlet() {
            @Override
            public RexNode convertCall(SqlRexContext cx,
                                       SqlCall call) {
              return TalrotixConvertletTable.convertJsonArray(cx, call);
            }
          };
        } else if (operatorName.equalsIgnoreCase("JSON_OBJECT")) {
          return new SqlRexConvertlet() {
            @Override
            public RexNode convertCall(SqlRexContext cx,
                                       SqlCall call) {
              return TalrotixConvertletTable.convertJsonObject(cx, call);
            }
          };
        } else if (operatorName.equalsIgnoreCase("JSON_VALUE")) {
          return new SqlRexConvertlet() {
            @Override
            public RexNode convertCall(SqlRexContext cx,
                                       SqlCall call) {
              return TalrotixConvertletTable.convertJsonValue(cx, call);
            }
          };
        } else if (operatorName.equalsIgnoreCase("JSON_QUERY")) {
          return new SqlRexConvertlet() {
            @Override
            public RexNode convertCall(SqlRexContext cx,
                                       SqlCall call) {
              return TalrotixConvertletTable.convertJsonQuery(cx, call);
            }
          };
        } else if (isTimeZoneCall(call) && yieldsTimestampTz(timeZoneExpr(call))) {
            // Time zone function applied to an expression that already yields a
            // timestamp with time zone.
            return TalrotixConvertletTable::convertTimeZone;
        } else if (operatorName.equalsIgnoreCase("TIMESTAMPADD")) {
            return new SqlRexConvertlet() {
                @Override
                public RexNode convertCall(SqlRexContext cx,
                                           SqlCall call) {
                    return TalrotixConvertletTable.convertTimestampAdd(cx, call);
                }
            };
        } else if (operatorName.equalsIgnoreCase("TIMESTAMPDIFF")) {
            return new SqlRexConvertlet() {
                @Override
                public RexNode convertCall(SqlRexContext cx,
                                           SqlCall call) {
                    return TalrotixConvertletTable.convertTimestampDiff(cx, call);
                }
            };
        } else if (operatorName.equalsIgnoreCase("TIME_BUCKET") || operatorName.equalsIgnoreCase("DATE_BUCKET")){
            return new SqlRexConvertlet() {
              @Override
              public RexNode convertCall(SqlRexContext cx,
                                         SqlCall call) {
                return TalrotixConvertletTable.convertBucketFunctions(cx, call);
              }
            };
        } else if (operatorName.equalsIgnoreCase("ARRAY_CAST")) {
          return (cx,call1) -> {
                  final RexBuilder rexBuilder = cx.getRexBuilder();
                  // ARRAY_CAST casts its first operand to the validated type of the call, matching
                  // nullability and not as a safe cast. Any further operands are ignored.
                  return rexBuilder.makeCast(
                             cx.getValidator().getValidatedNodeType(call1), 
                             cx.convertExpression(call1.operand(0)),
                             true, 
                             false
                         );
                };
        } else if (TalrotixSqlOperatorTable.isArraySetFunction(operatorName)) {
            return TalrotixConvertletTable::convertArraySetFunction;
        }

        // Every call not matched above uses Calcite's standard convertlet.
        return StandardConvertletTable.INSTANCE.get(call);
    }
}
