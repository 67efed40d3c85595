/*
 * Converts validated SQL calls into Calcite row expressions, rewriting many of them into functions
 * registered in TalrotixSqlOperatorTable. A static map, filled once when the class loads, ties
 * specific operator objects to converters. get first checks that map, then matches the JSON,
 * TIMESTAMPADD/TIMESTAMPDIFF and bucket operators by name, and otherwise defers to
 * StandardConvertletTable. Most converters let the standard table build its RexCall first and then
 * reshape its operands, so they depend on that table's operand order and types. The converters
 * keep no state of their own; the map and the single INSTANCE are the only shared state.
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
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeUtil;
import org.apache.calcite.util.Util;

/**
 * Its one lookup, get, depends only on the call's operator object or operator name, so a single
 * shared instance serves every conversion.
 */
public class TalrotixConvertletTable implements SqlRexConvertletTable {
    /**
     * Converters keyed by operator object; a call whose operator is a key never reaches the name
     * checks in get. Because the map is public, static and mutable, an entry added or replaced
     * anywhere changes the conversion for every user of this class.
     */
    public static HashMap<SqlOperator, SqlRexConvertlet> map = new HashMap<>();
    /**
     * The field initializer creates this before the static block runs. That is harmless because
     * the private constructor does nothing, and convertCoalesce reads INSTANCE only at conversion
     * time, so its rewritten CASE passes back through get.
     */
    public static SqlRexConvertletTable INSTANCE = new TalrotixConvertletTable();

    static {
        // COALESCE is rewritten to CASE and converted again by convertCoalesce, which also
        // restores the validator's type for the call.
        map.put(SqlStdOperatorTable.COALESCE, (cx, call) -> convertCoalesce(cx, call));

        // Aggregates and SQRT keep the operator's own return type
        map.put(SqlStdOperatorTable.SQRT, getConvertLet(SqlStdOperatorTable.SQRT));
        // getConvertLet rebuilds the call around the given operator with each operand converted
        // separately, so the result type comes from that operator's own inference and not from the
        // validated node.
        map.put(SqlStdOperatorTable.AVG, getConvertLet(SqlStdOperatorTable.AVG));
        map.put(SqlStdOperatorTable.STDDEV_POP, getConvertLet(SqlStdOperatorTable.STDDEV_POP));
        map.put(SqlStdOperatorTable.STDDEV_SAMP, getConvertLet(SqlStdOperatorTable.STDDEV_SAMP));
        map.put(SqlStdOperatorTable.STDDEV, getConvertLet(SqlStdOperatorTable.STDDEV));
        map.put(SqlStdOperatorTable.VAR_POP, getConvertLet(SqlStdOperatorTable.VAR_POP));
        map.put(SqlStdOperatorTable.VAR_SAMP, getConvertLet(SqlStdOperatorTable.VAR_SAMP));
        // VARIANCE is bound to the VAR_SAMP operator, so it converts to a VAR_SAMP call with the
        // same operands.
        map.put(SqlStdOperatorTable.VARIANCE, getConvertLet(SqlStdOperatorTable.VAR_SAMP));

        // CAST
        map.put(SqlStdOperatorTable.CAST, (cx, call) -> getTalrotixCastFunction(cx, call));

        // MISC
        map.put(TalrotixSqlOperatorTable.KI_SESSION_USER, getConvertLet(TalrotixSqlOperatorTable.KI_CURRENT_USER));
        // Session user, just above, is redirected to the current-user operator. These three
        // catalog forms all return the same constant catalog name through convertCurrentCatalog.
        map.put(TalrotixSqlOperatorTable.KI_CURRENT_CATALOG, (cx, call) -> convertCurrentCatalog(cx, call));
        map.put(SqlStdOperatorTable.CURRENT_CATALOG, (cx, call) -> convertCurrentCatalog(cx, call));
        map.put(TalrotixSqlOperatorTable.CURRENT_DATABASE, (cx, call) -> convertCurrentCatalog(cx, call));

        // JSON
        map.put(SqlStdOperatorTable.ITEM, (cx, call) -> convertJsonItem(cx, call));
        // All eight IS [NOT] JSON kinds share one converter, which picks a type code from the
        // operator name and adds NOT when the name contains it.
        map.put(SqlStdOperatorTable.IS_JSON_ARRAY, (cx, call) -> convertJsonBooleanOperators(cx, call));
        map.put(SqlStdOperatorTable.IS_JSON_OBJECT, (cx, call) -> convertJsonBooleanOperators(cx, call));
        map.put(SqlStdOperatorTable.IS_JSON_SCALAR, (cx, call) -> convertJsonBooleanOperators(cx, call));
        map.put(SqlStdOperatorTable.IS_JSON_VALUE, (cx, call) -> convertJsonBooleanOperators(cx, call));
        map.put(SqlStdOperatorTable.IS_NOT_JSON_ARRAY, (cx, call) -> convertJsonBooleanOperators(cx, call));
        map.put(SqlStdOperatorTable.IS_NOT_JSON_OBJECT, (cx, call) -> convertJsonBooleanOperators(cx, call));
        map.put(SqlStdOperatorTable.IS_NOT_JSON_SCALAR, (cx, call) -> convertJsonBooleanOperators(cx, call));
        map.put(SqlStdOperatorTable.IS_NOT_JSON_VALUE, (cx, call) -> convertJsonBooleanOperators(cx, call));

        // NVL keeps its own operator and RAND is rebuilt as KI_RAND with the same operands, both
        // through getConvertLet.
        map.put(TalrotixSqlOperatorTable.NVL, getConvertLet(TalrotixSqlOperatorTable.NVL));
        map.put(SqlStdOperatorTable.RAND, getConvertLet(TalrotixSqlOperatorTable.KI_RAND));

        // ASOF
        map.put(TalrotixSqlOperatorTable.ASOF, (cx, call) -> convertASOF(cx, call));

        // add interval operator
        map.put(SqlStdOperatorTable.PLUS, (cx, call) -> convertPlus(cx, call));

        // subtract interval operator
        map.put(SqlStdOperatorTable.MINUS, (cx, call) -> {
            // The standard table converts the call once so the first operand's type can be read. A
            // datetime left operand is then converted again as MINUS_DATE, and any other
            // subtraction keeps this first result. The cast to RexCall expects the standard result
            // to be a call.
            RexCall e = (RexCall) StandardConvertletTable.INSTANCE.convertCall(cx, call);
            switch (e.getOperands().get(0).getType().getSqlTypeName()) {
                case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                case TIMESTAMP:
                case TIME:
                case DATE:
                    // convertDatetimeMinus works from the SqlCall, so the RexCall built above is
                    // discarded in this branch.
                    return StandardConvertletTable.INSTANCE.convertDatetimeMinus(cx,
                            SqlStdOperatorTable.MINUS_DATE,
                            call);
                default:
                    return e;
            }
        });

        // Vector ops
        map.put(SqlStdOperatorTable.MULTIPLY, (cx, call) -> convertVectorMathOp(cx, call));
        // Both go through convertVectorMathOp. It keeps ordinary arithmetic as the standard
        // conversion and switches to the vector operators only when one side is a cast from
        // BINARY.
        map.put(SqlStdOperatorTable.DIVIDE, (cx, call) -> convertVectorMathOp(cx, call));

        // Regex
        map.put(SqlStdOperatorTable.POSIX_REGEX_CASE_SENSITIVE, (cx, call) ->
                cx.convertExpression(
                        TalrotixSqlOperatorTable.REGEXP_MATCH
                                .createCall(
                                        SqlParserPos.ZERO,
                                        call.getOperandList().get(0),
                                        call.getOperandList().get(1)
                                )
                ));
        // The case-insensitive form passes the flag string i as a third argument to REGEXP_MATCH.
        // These rewrites build new SqlCalls and convert them through cx, so the operands are
        // converted as part of the new call.
        map.put(SqlStdOperatorTable.POSIX_REGEX_CASE_INSENSITIVE, (cx, call) ->
                cx.convertExpression(
                        TalrotixSqlOperatorTable.REGEXP_MATCH
                                .createCall(
                                        SqlParserPos.ZERO,
                                        call.getOperandList().get(0),
                                        call.getOperandList().get(1),
                                        SqlLiteral.createCharString("i", null, SqlParserPos.ZERO)
                                )
                ));

        // The negated form wraps the same REGEXP_MATCH call in NOT, so x !~ p converts as
        // NOT(REGEXP_MATCH(x, p)).
        map.put(SqlStdOperatorTable.NEGATED_POSIX_REGEX_CASE_SENSITIVE, (cx, call) ->
                cx.convertExpression(
                        SqlStdOperatorTable.NOT
                                .createCall(
                                        SqlParserPos.ZERO,
                                        TalrotixSqlOperatorTable.REGEXP_MATCH
                                                .createCall(
                                                        SqlParserPos.ZERO,
                                                        call.getOperandList().get(0),
                                                        call.getOperandList().get(1)
                                                )
                                )
                ));
        // In the same way, x !~* p becomes NOT(REGEXP_MATCH(x, p, 'i')).
        map.put(SqlStdOperatorTable.NEGATED_POSIX_REGEX_CASE_INSENSITIVE, (cx, call) ->
                cx.convertExpression(
                        SqlStdOperatorTable.NOT
                                .createCall(
                                        SqlParserPos.ZERO,
                                        TalrotixSqlOperatorTable.REGEXP_MATCH
                                                .createCall(
                                                        SqlParserPos.ZERO,
                                                        call.getOperandList().get(0),
                                                        call.getOperandList().get(1),
                                                        SqlLiteral.createCharString("i", null, SqlParserPos.ZERO)))
                ));


        // <right comparison all operator>
        map.put(SqlStdOperatorTable.SOME_EQ, (cx, call) ->
                convertAllOperator(cx, call)
        );


        // GeoSpatial Ops
        map.put(TalrotixSqlOperatorTable.GEOM_OVERLAPS, (cx, call) -> convertGeomOverlaps(cx, call));
        // <-> geometry distance
        // <-> vector L2 distance
        // <=> vector Cosine distance
        // <#> vector Dotproduct
        map.put(TalrotixSqlOperatorTable.DISTANCE_OP, (cx, call) -> convertGeomOverlaps(cx, call));
        // convertGeomOverlaps dispatches on the operator name, so each of these registrations
        // reaches a different branch: <=> becomes COSINE_DISTANCE and <#> becomes DOT_PRODUCT.
        map.put(TalrotixSqlOperatorTable.COSINE_DISTANCE_OP, (cx, call) -> convertGeomOverlaps(cx, call));
        map.put(TalrotixSqlOperatorTable.DOT_PROD_OP, (cx, call) -> convertGeomOverlaps(cx, call));
        // PI becomes an exact decimal literal of the double Math.PI, that is 3.141592653589793.
        map.put(SqlStdOperatorTable.PI, (cx, call) -> convertPI(cx, call));
        // KI_HASH is folded by convertKiHash into nested hash calls, one per argument.
        map.put(TalrotixSqlOperatorTable.KI_HASH, (cx, call) -> convertKiHash(cx, call));
        // <value> AT TIME ZONE <zone> -> timezone(<zone>, <value>)
        map.put(TalrotixSqlOperatorTable.AT_TIME_ZONE, (cx, call) ->
                cx.convertExpression(
                        TalrotixSqlOperatorTable.getRegisteredOperator("timezone").createCall(
                                SqlParserPos.ZERO,
                                call.getOperandList().get(1),
                                call.getOperandList().get(0)
                        ))
        );

    }


    /**
     * Produces the same literal as convertPI. Since the class is not static, creating one needs an
     * enclosing TalrotixConvertletTable.
     */
    public class PiConvertlet implements SqlRexConvertlet {
        public RexNode convertCall(SqlRexContext cx, SqlCall call) {
            return cx.getRexBuilder().makeExactLiteral(BigDecimal.valueOf(Math.PI));
        }
    }

    /**
     * Private, so INSTANCE is the only object; all conversion state lives in the static map.
     */
    private TalrotixConvertletTable() {
    }

    /**
     * Returns the constant string TALROTIX cast to the validated type. The cast is built with
     * matchNullability true and safe false, so the result takes the validated nullability.
     */
    private static RexNode convertCurrentCatalog(SqlRexContext cx, SqlCall call) {
        // The literal takes the validated type, which is nullable for CURRENT_CATALOG.
        RelDataType type = cx.getValidator().getValidatedNodeType(call);
        return cx.getRexBuilder().makeCast(type, cx.getRexBuilder().makeLiteral("TALROTIX"), true, false);
    }

    /**
     * Each returned convertlet captures op and ignores the operator of the incoming call; this is
     * how RAND and KI_SESSION_USER are sent to other operators.
     */
    private static SqlRexConvertlet getConvertLet(SqlOperator op) {
        return new SqlRexConvertlet() {
            @Override
            public RexNode convertCall(SqlRexContext cx, SqlCall call) {
                return TalrotixConvertletTable.commonConvertCall(cx, call, op);
            }
        };
    }

    /**
     * Converts the operands in order and lets makeCall infer the result type from op, so the
     * validator's type for the call is not carried over. A call with no operands gives a
     * zero-argument call of op.
     */
    private static RexNode commonConvertCall(SqlRexContext cx, SqlCall call, SqlOperator op) {
        List<SqlNode> nodeList = call.getOperandList();
        List<RexNode> rexNodeList = new ArrayList<>();
        for (int i = 0; i < nodeList.size(); i++) {
            // Each operand goes back through cx, so nested expressions are converted before op is
            // applied to them.
            RexNode operand = cx.convertExpression(call.operand(i));
            rexNodeList.add(operand);
        }
        return cx.getRexBuilder().makeCall(op, rexNodeList);
    }


    //TIME_BUCKET(INTERVAL, TIMESTAMP) -> DATE_TRUNC(INTERVAL UNIT, TIMESTAMP)
    private static RexNode convertBucketFunctions(SqlRexContext cx, SqlCall call) {

        // The standard convertlet converts the call first. Its RexCall supplies the operand list
        // that may be edited, and that call is returned when none of the cases below applies.
        RexBuilder rexBuilder = cx.getRexBuilder();
        RexNode bucketOperator = StandardConvertletTable.INSTANCE.get(call).convertCall(cx, call);
        RexCall bucketCall = ((RexCall) bucketOperator);
        List<RexNode> operands = new ArrayList<>();
        operands.addAll(((RexCall) bucketOperator).getOperands());
        RexNode op0 = bucketCall.getOperands().get(0);
        RexNode op1 = bucketCall.getOperands().get(1);
        boolean operatorModified = false;
        // Rewrites happen only when the first converted operand is a literal. A column or
        // expression used as the bucket width keeps the standard call.
        if (((RexCall) bucketOperator).getOperands().get(0) instanceof RexLiteral) {
            // verify single time units
            if (call.getOperandList().get(0) instanceof SqlIntervalLiteral &&
                    ((SqlIntervalLiteral) call.getOperandList().get(0)).getValue() instanceof SqlIntervalLiteral.IntervalValue &&
                    ((SqlIntervalLiteral) call.getOperandList().get(0)).getValue().toString().equals("1") &&
                    ((SqlIntervalLiteral.IntervalValue) ((SqlIntervalLiteral) call.getOperandList().get(0)).getValue()).getIntervalQualifier().getEndUnit() == null)
            {
                // A width of exactly one start unit with no end unit becomes the unit name. So
                // TIME_BUCKET(INTERVAL '1' HOUR, ts) turns into DATE_TRUNC('HOUR', ts), and
                // DATE_BUCKET(INTERVAL '1' DAY, d) into DATE_TRUNC('DAY', d).
                operatorModified = true;
                operands.set(0, rexBuilder.makeLiteral(
                        ((SqlIntervalLiteral.IntervalValue) ((SqlIntervalLiteral) call.getOperandList().get(0)).getValue())
                                .getIntervalQualifier().getStartUnit().toString()));
            }
            else if (call.getOperator().getName().equals("DATE_BUCKET")) {
                // only multiples of days are allowed
                if (call.getOperandList().get(0) instanceof SqlIntervalLiteral &&
                        (((SqlIntervalLiteral.IntervalValue) ((SqlIntervalLiteral) call.getOperandList().get(0)).getValue()).getIntervalQualifier().getStartUnit() != TimeUnit.DAY ||
                                ((SqlIntervalLiteral.IntervalValue) ((SqlIntervalLiteral) call.getOperandList().get(0)).getValue()).getIntervalQualifier().getEndUnit() != null)) {
                    // DATE_BUCKET widths other than whole days fail here. For example, INTERVAL
                    // '2' HOUR throws naming HOUR, and a day interval with an end unit is also
                    // rejected.
                    throw new RuntimeException("Function '" + call.getOperator().getName() + "' is not supported with multiple of time unit: "
                            + ((SqlIntervalLiteral.IntervalValue) ((SqlIntervalLiteral) call.getOperandList().get(0)).getValue()).getIntervalQualifier().getStartUnit());
                }
                // For a day width such as INTERVAL '7' DAY, the first operand becomes a string
                // literal of the literal value's text and the call is rebuilt with the same
                // operator. operatorModified stays false, so this rebuilt bucket call is the
                // result and not DATE_TRUNC.
                if (call.getOperandList().get(0) instanceof SqlLiteral) {
                    String daysValue = ((SqlLiteral) call.getOperandList().get(0)).getValue().toString();
                    operands.set(0, rexBuilder.makeLiteral(daysValue));
                    bucketOperator = rexBuilder.makeCall(call.getOperator(), operands);
                }
                // interval (time_bucket one month)
            } else if (call.getOperator().getName().equals("TIME_BUCKET") && call.getOperandList().get(0) instanceof SqlIntervalLiteral &&
                    op0.getType().getFamily().equals(SqlTypeFamily.INTERVAL_YEAR_MONTH)) {
                // Reached only for a year-month width that the single-unit case above did not
                // take. Text other than 1 throws; for example, INTERVAL '2' MONTH fails naming
                // INTERVAL_MONTH. What remains truncates to MONTH.
                if (!((SqlIntervalLiteral) call.getOperandList().get(0)).getValue().toString().equals("1"))
                    throw new RuntimeException("Function '" + call.getOperator().getName() + "' is not supported with time unit: "
                            + op0.getType().getSqlTypeName());
                operatorModified = true;
                operands.set(0, rexBuilder.makeLiteral("MONTH"));
            }
        }
        // DATE_TRUNC is built only when there are exactly two operands. A bucket call with an
        // extra argument returns the standard call, not the edited operand list, even when the
        // width was replaced.
        if (operatorModified && operands.size() == 2) {
            return rexBuilder.makeCall(TalrotixSqlOperatorTable.DATE_TRUNC, operands);
        }
        else
            return bucketOperator;
    }


    /**
     * Picks the target function by operator name. && becomes ST_INTERSECTS. <-> becomes
     * ST_DISTANCE when its first operand converts to GEOMETRY and L2_DISTANCE otherwise. The
     * vector cases go through convertVectorDistanceCall, and a name outside these four gives null.
     */
    private static RexNode convertGeomOverlaps(SqlRexContext cx, SqlCall call) {
        if (call.getOperator().getName().equals("&&"))
            return commonConvertCall(cx, call, TalrotixSqlOperatorTable.getRegisteredOperator("ST_INTERSECTS"));
        else if (call.getOperator().getName().equals("<->")) {
            // The first operand is converted here only to read its type; commonConvertCall
            // converts it again for the call it builds.
            RelDataType dt = cx.convertExpression(call.operand(0)).getType();
            if (dt.getSqlTypeName().equals(SqlTypeName.GEOMETRY)) {
                String distOp = "ST_DISTANCE";
                RexNode distCall = commonConvertCall(cx, call, TalrotixSqlOperatorTable.getRegisteredOperator(distOp));
                return distCall;
            }
            return convertVectorDistanceCall(cx, call, TalrotixSqlOperatorTable.getRegisteredOperator("L2_DISTANCE"));
        } else if (call.getOperator().getName().equals("<=>")) {
            return convertVectorDistanceCall(cx, call, TalrotixSqlOperatorTable.getRegisteredOperator("COSINE_DISTANCE"));
        } else if (call.getOperator().getName().equals("<#>")) {
            return convertVectorDistanceCall(cx, call, TalrotixSqlOperatorTable.getRegisteredOperator("DOT_PRODUCT"));
        }
        return null;
    }

    /**
     * Builds op(first, second) after converting both sides. When the first side's vector width is
     * known, either side given as BYTES(x) is turned into VECTOR(x, width), so both sides are read
     * as vectors of that width.
     */
    private static RexNode convertVectorDistanceCall(SqlRexContext cx, SqlCall call, SqlOperator op) {
        RexBuilder rexBuilder = cx.getRexBuilder();
        RexNode firstOp = cx.convertExpression(call.operand(0));
        RexNode secondOp = cx.convertExpression(call.operand(1));

        RelDataType vectorType = firstOp.getType();

        // For a CAST, the width comes from the type being cast from, not from the cast target.
        if (firstOp.getKind() == SqlKind.CAST) {
            vectorType = ((RexCall) firstOp).getOperands().get(0).getType();
        }


        int vectorPrecision = vectorType.getPrecision();

        // A width of zero or less leaves both operands unchanged. For width 3, BYTES(x) becomes
        // VECTOR(x, 3).
        if (vectorPrecision > 0) {
            SqlOperator vectorFn = TalrotixSqlOperatorTable.getRegisteredOperator("VECTOR");
            firstOp = replaceBytes(rexBuilder, firstOp, vectorFn, vectorPrecision);
            secondOp = replaceBytes(rexBuilder, secondOp, vectorFn, vectorPrecision);
        }

        // The call uses the operator's own type inference and keeps the operands in their given
        // order.
        return rexBuilder.makeCall(op, firstOp, secondOp);
    }

    /**
     * Matches only a top-level call whose operator name is exactly BYTES and keeps its first
     * operand. Anything else, including a BYTES call nested deeper, is returned as it is.
     */
    private static RexNode replaceBytes(RexBuilder rexBuilder, RexNode operand, SqlOperator vectorFn, int vectorPrecision) {
        if (operand instanceof RexCall) {
            RexCall callNode = (RexCall) operand;

            if (callNode.getOperator().getName().equals("BYTES")) {
                RexNode inner = callNode.getOperands().get(0);
                RexNode precisionLiteral = rexBuilder.makeExactLiteral(BigDecimal.valueOf(vectorPrecision));
                return rexBuilder.makeCall(vectorFn, inner, precisionLiteral);
            }
        }

        return operand;
    }

    /**
     * Starts from the standard conversion. When one side is a CAST whose source type is BINARY,
     * that cast is stripped and the pair is rebuilt with VECTOR_MULT_OP for * or VECTOR_DIV_OP
     * otherwise. For a BINARY b, CAST(b AS ...) * 2 gives VECTOR_MULT_OP(b, 2).
     */
    private static RexNode convertVectorMathOp(SqlRexContext cx, SqlCall call) {
        RexCall e = (RexCall) StandardConvertletTable.INSTANCE.convertCall(cx, call);
        int vectorOpIndex = -1;
        RexNode inOp1 = e.getOperands().get(0);
        RexNode inOp2 = e.getOperands().get(1);

        // If the operation involves bytes then convert this to vector math ops
        if (inOp1.getKind() == SqlKind.CAST) {
            // The source type is compared by its SqlTypeName name, so only BINARY matches and
            // VARBINARY does not. The second operand is checked only when the first is not a CAST
            // at all.
            if (((RexCall) inOp1).getOperands().get(0).getType().getSqlTypeName().getName().equals("BINARY")) {
                vectorOpIndex = 0;
            }
        } else if (inOp2.getKind() == SqlKind.CAST) {
            if (((RexCall) inOp2).getOperands().get(0).getType().getSqlTypeName().getName().equals("BINARY")) {
                vectorOpIndex = 1;
            }
        }

        if (vectorOpIndex != -1) {
            // Any operator whose name is not * is treated as division; only MULTIPLY and DIVIDE
            // are registered to this converter.
            SqlBinaryOperator vectorOp = call.getOperator().getName().equals("*") ?
                    TalrotixSqlOperatorTable.VECTOR_MULT_OP :
                    TalrotixSqlOperatorTable.VECTOR_DIV_OP;
            RexNode op1 = e.getOperands().get(0);
            RexNode op2 = e.getOperands().get(1);
            if (vectorOpIndex == 0) {
                // Only the side that was a BINARY cast is unwrapped; the other operand keeps its
                // standard conversion, including any cast on it.
                op1 = ((RexCall) inOp1).getOperands().get(0);
            } else {
                op2 = ((RexCall) inOp2).getOperands().get(0);
            }
            return cx.getRexBuilder().makeCall(vectorOp, op1, op2);
        }
        return e;
    }

    /**
     * Folds the arguments left to right into nested hash calls, passing the running hash as the
     * second argument. Each step uses KI_SNHASH for a nullable value and KI_SHASH otherwise. For
     * HASH(a, b) with a NOT NULL and b nullable, the result is KI_SNHASH(b, KI_SHASH(a)). With no
     * arguments the result is null.
     */
    private static RexNode convertKiHash(SqlRexContext cx, SqlCall call) {
        RexBuilder rexBuilder = cx.getRexBuilder();
        RexNode hash = null;
        for (SqlNode operand : call.getOperandList()) {
            RexNode value = cx.convertExpression(operand);
            SqlOperator hashOp = value.getType().isNullable() ?
                    TalrotixSqlOperatorTable.KI_SNHASH :
                    TalrotixSqlOperatorTable.KI_SHASH;
            hash = hash == null ?
                    rexBuilder.makeCall(hashOp, value) :
                    rexBuilder.makeCall(hashOp, value, hash);
        }
        return hash;
    }

    /**
     * Builds the literal from the double Math.PI, so it carries that double's 16 significant
     * digits and not an exact pi.
     */
    private static RexNode convertPI(SqlRexContext cx, SqlCall call) {
        return cx.getRexBuilder().makeExactLiteral(BigDecimal.valueOf(Math.PI));
    }

    /**
     * Needs exactly five arguments. It returns ASOF_INTERNAL over three parts: a BETWEEN that
     * keeps the second argument within first + third and first + fourth, a MINIMIZE or MAXIMIZE of
     * the second argument chosen by the fifth, and the first argument itself.
     */
    private static RexNode convertASOF(SqlRexContext cx, SqlCall call) {
        if (call.operandCount() != 5) {
            throw new RuntimeException("Invalid number of arguments to ASOF function");
        }
        SqlParserPos pos = SqlParserPos.ZERO;
        RexBuilder rexBuilder = cx.getRexBuilder();
        RexNode op0 = cx.convertExpression(call.operand(0));
        RexNode op1 = cx.convertExpression(call.operand(1));
        RexNode beforeTolerance;
        RexNode afterTolerance;
        // Datetime first arguments add the offsets with DATETIME_PLUS and all others with PLUS.
        // For example, a first argument of 100 with offsets -5 and 5 bounds the second argument to
        // BETWEEN 95 AND 105.
        if (SqlTypeFamily.DATETIME.contains(op0.getType())) {
            // The offset sums are built as SqlCalls and converted through cx, so the first
            // argument is converted again inside each bound.
            beforeTolerance = cx.convertExpression(SqlStdOperatorTable.DATETIME_PLUS.createCall(pos,
                    call.operand(0), call.operand(2)));
            afterTolerance = cx.convertExpression(SqlStdOperatorTable.DATETIME_PLUS.createCall(pos,
                    call.operand(0), call.operand(3)));
        } else {
            beforeTolerance = cx.convertExpression(SqlStdOperatorTable.PLUS.createCall(pos,
                    call.operand(0), call.operand(2)));
            afterTolerance = cx.convertExpression(SqlStdOperatorTable.PLUS.createCall(pos,
                    call.operand(0), call.operand(3)));
        }

        // The fifth argument must be a SqlLiteral readable as PlannerUtils.AsOfMode, and the cast
        // fails on any other node. MIN selects MINIMIZE and every other mode selects MAXIMIZE.
        PlannerUtils.AsOfMode asOfMode = ((SqlLiteral) call.operand(4)).getValueAs(PlannerUtils.AsOfMode.class);

        RexNode closestPoint;
        if (asOfMode == PlannerUtils.AsOfMode.MIN) {
            closestPoint = rexBuilder.makeCall(TalrotixSqlOperatorTable.MINIMIZE, op1);
        } else {
            closestPoint = rexBuilder.makeCall(TalrotixSqlOperatorTable.MAXIMIZE, op1);
        }

        // The first argument is passed last, after the range check and the MIN/MAX target.
        return rexBuilder.makeCall(TalrotixSqlOperatorTable.ASOF_INTERNAL,
                rexBuilder.makeCall(TalrotixSqlOperatorTable.BETWEEN, op1, beforeTolerance, afterTolerance),
                closestPoint,
                op0);
    }

    //expr <predicate> ANY (subquery) and expr <predicate> SOME (subquery)---> ARRAY_CONTAINS(expr, subquery)?
    private static RexNode convertAllOperator(SqlRexContext cx, SqlCall call) {
        // Converts x = SOME(list) as array_contains(x, first element of the list). That element
        // must convert to a type with a component type; otherwise requireNonNull throws.
        RexBuilder rexBuilder = cx.getRexBuilder();
        RexNode left = cx.convertExpression(call.getOperandList().get(0));
        // The assert runs only when Java assertions are enabled; without them, a non-list operand
        // fails at the cast below.
        assert(call.getOperandList().get(1) instanceof SqlNodeList);
        RexNode right = cx.convertExpression(((SqlNodeList)call.getOperandList().get(1)).get(0));
        RelDataType rightComponentType = Objects.requireNonNull(right.getType().getComponentType());
        // The BOOLEAN result is nullable if the left value, the array or its element type is
        // nullable. It is NOT NULL only when all three are NOT NULL.
        RelDataType returnType = cx.getTypeFactory().createTypeWithNullability(
                cx.getTypeFactory().createSqlType(SqlTypeName.BOOLEAN),
                right.getType().isNullable() || left.getType().isNullable() || rightComponentType.isNullable());
        // makeCall receives the computed type explicitly instead of inferring it from
        // array_contains.
        return rexBuilder.makeCall(
                returnType,
                TalrotixSqlOperatorTable.getRegisteredOperator("array_contains"),
                ImmutableList.of(left, right));
    }


    /**
     * Builds the array step by step. The first value seeds MAKE_ARRAY (or JSON_MAKE_ARRAY), and
     * each later value is appended with ARRAY_APPEND (or JSON_ARRAY_APPEND). So ARRAY[1, 2, 3]
     * gives ARRAY_APPEND(ARRAY_APPEND(MAKE_ARRAY(1), 2), 3).
     */
    private static RexNode convertJsonArray(SqlRexContext cx, SqlCall call) {
        RexBuilder rexBuilder = cx.getRexBuilder();
        RexNode jsonOperator = StandardConvertletTable.INSTANCE.get(call).convertCall(cx, call);
        List<RexNode> operands = (((RexCall) jsonOperator).getOperands());
        boolean isArray = call.getOperator().getName().equals("ARRAY");
        String arrayFunc = isArray ? "MAKE_ARRAY" : "JSON_MAKE_ARRAY";
        String arrayAppendFunc = isArray ? "ARRAY_APPEND" : "JSON_ARRAY_APPEND";
        RexNode finalOperand = null;
        // JSON_ARRAY values start at index 1, leaving out the leading operand that the standard
        // conversion places before them; ARRAY values start at index 0.
        int argOffset = call.getOperator().getName().equals("ARRAY") ? 0 : 1;
        // With no values, both forms return JSON('[]'), so an empty ARRAY also becomes a JSON
        // value.
        if (operands.size() == argOffset) {
            finalOperand = rexBuilder.makeCall(
                    TalrotixSqlOperatorTable.getRegisteredOperator("JSON"),
                    rexBuilder.makeLiteral("[]"));
        } else {
            finalOperand = rexBuilder.makeCall(
                    TalrotixSqlOperatorTable.getRegisteredOperator(arrayFunc),
                    operands.get(argOffset)
            );
            if (operands.size() > argOffset + 1) {
                operands = operands.subList(argOffset + 1, operands.size());
                for (RexNode rexNode : operands) {
                    finalOperand = rexBuilder.makeCall(
                            TalrotixSqlOperatorTable.getRegisteredOperator(arrayAppendFunc),
                            finalOperand,
                            rexNode
                    );
                }
            }
        }
        return finalOperand;
    }


    /**
     * Operands after index 0 are read as key/value pairs. The first pair seeds JSON_MAKE_OBJECT
     * and each later pair is merged in, so JSON_OBJECT('a': 1, 'b': 2) becomes
     * JSON_OBJECT_MERGE(JSON_MAKE_OBJECT('a', 1), JSON_MAKE_OBJECT('b', 2)). A call with only its
     * first operand returns JSON('{}').
     */
    private static RexNode convertJsonObject(SqlRexContext cx, SqlCall call) {
        RexBuilder rexBuilder = cx.getRexBuilder();
        RexNode jsonOperator = StandardConvertletTable.INSTANCE.get(call).convertCall(cx, call);
        if (call.getOperandList().size() > 1) {
            List<RexNode> operands = (((RexCall) jsonOperator).getOperands());
            RexNode finalOperand = rexBuilder.makeCall(
                    TalrotixSqlOperatorTable.getRegisteredOperator("JSON_MAKE_OBJECT"),
                    operands.get(1),
                    operands.get(2)
            );
            if (operands.size() > 3) {
                operands = operands.subList(3, operands.size());
                // Steps two at a time from index 3, so the operands after index 0 are expected to
                // come in complete pairs for get(i + 1) to stay in range.
                for (int i = 0; i < operands.size(); i += 2) {
                    RexNode currentObject = rexBuilder.makeCall(
                            TalrotixSqlOperatorTable.getRegisteredOperator("JSON_MAKE_OBJECT"),
                            operands.get(i),
                            operands.get(i + 1)
                    );
                    finalOperand = rexBuilder.makeCall(
                            TalrotixSqlOperatorTable.getRegisteredOperator("JSON_OBJECT_MERGE"),
                            finalOperand,
                            currentObject
                    );
                }
            }
            return finalOperand;
        } else {
            return rexBuilder.makeCall(
                    TalrotixSqlOperatorTable.getRegisteredOperator("JSON"),
                    rexBuilder.makeLiteral("{}")
            );
        }
    }

    /**
     * Rewrites a chain of ITEM calls on a character value into JSON_VALUE with a path, so
     * col['a'][0] reads JSON text. A non-literal key at any level, or a base that is not of a
     * character type, sends the whole incoming call to the standard conversion instead.
     */
    private static RexNode convertJsonItem(SqlRexContext cx, SqlCall call) {


        LinkedList<String> segments = new LinkedList<>();
        SqlNode n;
        SqlCall item;
        // The loop walks nested ITEM calls from the outermost inward, and addFirst keeps the path
        // in base-first order. For example, col['a'][0] gives the segments ".a" then "[0]" and the
        // path "$.a[0]"; a key that is not a plain name is quoted, so col['a.b'] gives "$.\"a.b\"".
        for (n = call; (n instanceof SqlCall)
                && ((SqlCall) n).getOperator() == SqlStdOperatorTable.ITEM;
             n = item.operand(0)) {

            item = (SqlCall) n;

            final SqlNode key = item.operand(1);
            if (!(key instanceof SqlLiteral)) {
                // The fallback covers the whole incoming call, not just this level, so col['a'][i]
                // with a column i keeps every ITEM as it is.
                return StandardConvertletTable.INSTANCE.convertCall(cx, call);
            }
            final SqlLiteral lit = (SqlLiteral) key;
            if (lit instanceof SqlNumericLiteral) {
                segments.addFirst("[" + lit.getValueAs(Integer.class) + "]");
            } else {
                String name = lit.getValueAs(String.class);
                segments.addFirst(name.matches("[A-Za-z_][A-Za-z0-9_]*") ? "." + name
                        : ".\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            }
        }

        // fallback if not a string
        RexNode base = cx.convertExpression(n);
        // The base is whatever ended the ITEM chain. It is converted before the type check, and on
        // fallback the standard table converts the whole call again.
        if (!SqlTypeUtil.isCharacter(base.getType())) {
            return StandardConvertletTable.INSTANCE.convertCall(cx, call);
        }

        RexBuilder rexBuilder = cx.getRexBuilder();

        // The path starts at the root $ and appends the segments in base-first order.
        StringBuilder path = new StringBuilder("$");
        for (String seg : segments) {
            path.append(seg);
        }

        // The value is always read as nullable VARCHAR, whatever the path points to.
        RelDataType returnType = cx.getTypeFactory().createTypeWithNullability(
                cx.getTypeFactory().createSqlType(SqlTypeName.VARCHAR),
                true);


        List<RexNode> newOperands = new ArrayList<>();
        newOperands.add(base);
        newOperands.add(rexBuilder.makeLiteral(path.toString()));
        // The third argument is a NULL of that type wrapped in the cast operator that PlannerUtils
        // gives for VARCHAR. The fourth is mode 0, the same mode convertJsonValue produces when no
        // ON EMPTY or ON ERROR clause is given.
        newOperands.add(rexBuilder.makeCall(
                PlannerUtils.getTalrotixCastOp(returnType.getSqlTypeName(), returnType.getPrecision(), true),
                rexBuilder.makeNullLiteral(returnType)));
        newOperands.add(rexBuilder.makeLiteral(0,
                cx.getTypeFactory().createSqlType(SqlTypeName.INTEGER)));

        RexNode jsonValue = rexBuilder.makeCall(
                TalrotixSqlOperatorTable.getRegisteredOperator("JSON_VALUE"),
                newOperands);

        // makeCast with matchNullability true keeps nullable VARCHAR as the type of the result.
        return rexBuilder.makeCast(returnType, jsonValue,
                true);

    }

    /**
     * Translates JSON_VALUE into a four-argument call: context, path, a default cast to the return
     * type, and an integer mode built from the ON EMPTY and ON ERROR clauses. The result is cast
     * to the return type, which is nullable VARCHAR unless RETURNING gives another type; that type
     * is also made nullable.
     */
    private static RexNode convertJsonValue(SqlRexContext cx, SqlCall call) {
        RexBuilder rexBuilder = cx.getRexBuilder();
        List<RexNode> operands = new ArrayList<>();
        List<RexNode> newOperands = new ArrayList<>();
        List<SqlNode> nodeList = call.getOperandList();
        RelDataType returnType = cx.getTypeFactory().createTypeWithNullability(
                cx.getTypeFactory().createSqlType(SqlTypeName.VARCHAR),
                true);

        boolean hasExplicitReturningType = SqlJsonValueFunction.hasExplicitTypeSpec(
                call.getOperandList().toArray(SqlNode.EMPTY_ARRAY));

        if (hasExplicitReturningType) {
            // The type spec is read only from position 3, and the type-spec operands are removed
            // before the clause scan, so the loop below never sees them.
            if (nodeList.size() > 3) {
                if (nodeList.get(3) instanceof SqlDataTypeSpec) {
                    final SqlDataTypeSpec dataTypeSpec = (SqlDataTypeSpec) nodeList.get(3);
                    returnType = dataTypeSpec.deriveType(cx.getValidator());
                    returnType = cx.getTypeFactory().createTypeWithNullability(
                            returnType,
                            true);
                }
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
        // Scans the remaining operands in order, tracking the last behavior and the last
        // EMPTY/ERROR keyword seen. A mode value is recorded once both are known, and a DEFAULT
        // behavior makes the next plain operand the default expression instead of an argument.
        for (int i = 0; i < nodeList.size(); i++) {
            if (nodeList.get(i) instanceof SqlLiteral
                    && ((SqlLiteral) nodeList.get(i)).getValue() instanceof SqlJsonValueEmptyOrErrorBehavior) {
                emptyOrErrorBehavior = (SqlJsonValueEmptyOrErrorBehavior) ((SqlLiteral) nodeList.get(i)).getValue();
            } else if (nodeList.get(i) instanceof SqlLiteral
                    && ((SqlLiteral) nodeList.get(i)).getValue() instanceof SqlJsonEmptyOrError) {
                emptyOrError = (SqlJsonEmptyOrError) ((SqlLiteral) nodeList.get(i)).getValue();
            } else {
                if (isDefault) {
                    RexNode operand = cx.convertExpression(nodeList.get(i));
                    // Both DEFAULT clauses must convert to equal expressions. For a list ending
                    // DEFAULT, 'x', EMPTY, DEFAULT, 'y', ERROR, the second default differs from
                    // the first and throws.
                    if (defaultExpr != null && !defaultExpr.equals(operand)) {
                        throw new RuntimeException("DEFAULT expr cannot be different " +
                                "between ON EMPTY and ON ERROR clauses");
                    }
                    defaultExpr = operand;
                    isDefault = false;
                } else {
                    // Any other operand is a regular argument and clears the pending clause state;
                    // only the first two collected are used below.
                    RexNode operand = cx.convertExpression(nodeList.get(i));
                    operands.add(operand);
                    emptyOrError = null;
                    emptyOrErrorBehavior = null;
                }
            }
            if (emptyOrErrorBehavior != null) {
                // Each completed clause ORs a fixed value into the mode: 256 for ERROR with ERROR,
                // 8 for ERROR with EMPTY, 128 for DEFAULT with ERROR and 4 for DEFAULT with EMPTY.
                // A NULL behavior adds nothing.
                if (emptyOrErrorBehavior == SqlJsonValueEmptyOrErrorBehavior.ERROR) {
                    if (emptyOrError != null) {
                        if (emptyOrError == SqlJsonEmptyOrError.ERROR) {
                            mode.or(BitSet.valueOf(new long[]{256}));
                        } else if (emptyOrError == SqlJsonEmptyOrError.EMPTY) {
                            mode.or(BitSet.valueOf(new long[]{8}));
                        }
                    }
                } else if (emptyOrErrorBehavior == SqlJsonValueEmptyOrErrorBehavior.DEFAULT) {
                    isDefault = true;
                    if (emptyOrError != null) {
                        if (emptyOrError == SqlJsonEmptyOrError.ERROR) {
                            mode.or(BitSet.valueOf(new long[]{128}));
                        } else if (emptyOrError == SqlJsonEmptyOrError.EMPTY) {
                            mode.or(BitSet.valueOf(new long[]{4}));
                        }
                    }
                }
                // Once both halves of a clause have been seen, they are cleared so the next clause
                // starts fresh.
                if (emptyOrErrorBehavior != null && emptyOrError != null) {
                    emptyOrErrorBehavior = null;
                    emptyOrError = null;
                }
            }
        }
        // Copies the set bits into an int. For DEFAULT ON EMPTY plus ERROR ON ERROR, bits 2 and 8
        // give 4 + 256 = 260. Every value used sits at bit 8 or lower, so the shift cannot
        // overflow.
        int modeValue = 0;
        if (mode.cardinality() != 0) {
            // Take a bitmask of enum values and add up a new int value
            for (int bit = 0; bit < mode.length(); bit++) {
                if (mode.get(bit)) {
                    modeValue |= 1 << bit;
                }
            }
        }
        // The first two regular operands are the context item and the path; with fewer than two,
        // get throws.
        newOperands.add(operands.get(0));
        newOperands.add(operands.get(1));
        // Without a DEFAULT clause, the default is a NULL literal of the return type.
        if (defaultExpr == null) {
            defaultExpr = rexBuilder.makeNullLiteral(returnType);
        }
        // The default is wrapped in the cast operator that PlannerUtils picks for the return
        // type's name and precision.
        newOperands.add(
                rexBuilder.makeCall(
                        PlannerUtils.getTalrotixCastOp(returnType.getSqlTypeName(), returnType.getPrecision(), true),
                        defaultExpr
                ));
        newOperands.add(rexBuilder.makeLiteral(modeValue,
                rexBuilder.getTypeFactory().createSqlType(SqlTypeName.INTEGER)));
        RexNode finalOperand = rexBuilder.makeCall(
                TalrotixSqlOperatorTable.getRegisteredOperator("JSON_VALUE"),
                newOperands);

        return rexBuilder.makeCast(returnType, finalOperand, true);
    }


    /**
     * Builds JSON_QUERY(context, path, mode) from fixed operand positions: 2 holds the wrapper
     * behavior, 3 the ON EMPTY behavior and 4 the ON ERROR behavior. Unlike JSON_VALUE, the result
     * is not cast.
     */
    private static RexNode convertJsonQuery(SqlRexContext cx, SqlCall call) {
        RexBuilder rexBuilder = cx.getRexBuilder();
        List<RexNode> operands = new ArrayList<>();
        List<RexNode> newOperands = new ArrayList<>();
        List<SqlNode> nodeList = call.getOperandList();

        BitSet mode = new BitSet();
        // The context item and path are always the first two operands and are converted before any
        // clause is read.
        for (int i = 0; i < 2; i++) {
            RexNode operand = cx.convertExpression(nodeList.get(i));
            operands.add(operand);
        }

        if (nodeList.size() > 2) {
            SqlJsonQueryWrapperBehavior queryWrapperBehavior =
                    (SqlJsonQueryWrapperBehavior) ((SqlLiteral) nodeList.get(2)).getValue();
            // Conditional wrapping adds 8192 and unconditional wrapping adds 4096; any other
            // wrapper behavior adds nothing.
            if (queryWrapperBehavior == SqlJsonQueryWrapperBehavior.WITH_CONDITIONAL_ARRAY
                    || queryWrapperBehavior == SqlJsonQueryWrapperBehavior.WITH_UNCONDITIONAL_ARRAY) {
                if (queryWrapperBehavior == SqlJsonQueryWrapperBehavior.WITH_CONDITIONAL_ARRAY) {
                    mode.or(BitSet.valueOf(new long[]{8192}));
                } else {
                    mode.or(BitSet.valueOf(new long[]{4096}));
                }
            }
        }
        if (nodeList.size() > 3) {

            SqlJsonQueryEmptyOrErrorBehavior emptyOrErrorBehavior =
                    (SqlJsonQueryEmptyOrErrorBehavior) ((SqlLiteral) nodeList.get(3)).getValue();
            // The ON EMPTY behavior at position 3 counts only when position 4 is also present.
            // EMPTY ARRAY adds 16, EMPTY OBJECT adds 32, ERROR adds 8, and NULL adds nothing.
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
        if (nodeList.size() > 4) {
            SqlJsonQueryEmptyOrErrorBehavior emptyOrErrorBehavior =
                    (SqlJsonQueryEmptyOrErrorBehavior) ((SqlLiteral) nodeList.get(4)).getValue();
            // ON ERROR adds 512 for EMPTY ARRAY, 1024 for EMPTY OBJECT and 256 for ERROR. For
            // example, WITH CONDITIONAL ARRAY, EMPTY ARRAY ON EMPTY and ERROR ON ERROR give 8192 +
            // 16 + 256 = 8464.
            if (emptyOrErrorBehavior == SqlJsonQueryEmptyOrErrorBehavior.EMPTY_ARRAY) {
                mode.or(BitSet.valueOf(new long[]{512}));
            } else if (emptyOrErrorBehavior == SqlJsonQueryEmptyOrErrorBehavior.EMPTY_OBJECT) {
                mode.or(BitSet.valueOf(new long[]{1024}));
            } else if (emptyOrErrorBehavior == SqlJsonQueryEmptyOrErrorBehavior.ERROR) {
                mode.or(BitSet.valueOf(new long[]{256}));
            }
        }

        int modeValue = 0;
        if (mode.cardinality() != 0) {
            for (int bit = 0; bit < mode.length(); bit++) {
                if (mode.get(bit)) {
                    modeValue |= 1 << bit;
                }
            }
        }

        // Only the context, path and mode are passed; JSON_QUERY gets no default argument.
        newOperands.add(operands.get(0));
        newOperands.add(operands.get(1));
        newOperands.add(rexBuilder.makeLiteral(modeValue,
                rexBuilder.getTypeFactory().createSqlType(SqlTypeName.INTEGER)));
        RexNode finalOperand = rexBuilder.makeCall(
                TalrotixSqlOperatorTable.getRegisteredOperator("JSON_QUERY"),
                newOperands);

        return finalOperand;
    }


    /* JSON_IS_JSON_VALUE 1 INT NOT NULL,
      JSON_IS_JSON_ARRAY   2 INT NOT NULL,
      JSON_IS_JSON_OBJECT  3 INT NOT NULL,
      JSON_IS_JSON_SCALAR  4 INT NOT NULL
    */
    private static RexNode convertJsonBooleanOperators(SqlRexContext cx, SqlCall call) {
        // Uses only the first operand of the standard conversion. It calls IS_JSON(value, code)
        // with the code listed above and wraps the call in NOT for the negated forms, so x IS NOT
        // JSON ARRAY becomes NOT(IS_JSON(x, 2)).
        RexBuilder rexBuilder = cx.getRexBuilder();
        RexNode jsonOperator = StandardConvertletTable.INSTANCE.get(call).convertCall(cx, call);
        String operatorName = ((RexCall) jsonOperator).getOperator().getName();
        // An operator name not listed in the switch leaves the code at -1.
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
        // Any name containing NOT counts as negated; all four negated names contain it and none of
        // the positive names does.
        boolean isNot = operatorName.contains("NOT");
        RexNode functionNode = rexBuilder.makeCall(
                TalrotixSqlOperatorTable.getRegisteredOperator("IS_JSON"),
                ((RexCall) jsonOperator).getOperands().get(0),
                rexBuilder.makeLiteral(funcType,
                        rexBuilder.getTypeFactory().createSqlType(SqlTypeName.INTEGER)));

        if (isNot) {
            functionNode = rexBuilder.makeCall(
                    SqlStdOperatorTable.NOT,
                    functionNode);
        }
        return functionNode;
    }

    /**
     * Replaces each IS TRUE/FALSE test with IF(condition, 1, 0) or its inverse, so the result is
     * the exact number 1 or 0 and not a boolean. BOOL is applied to the first operand of the
     * standard conversion, and any other kind throws.
     */
    private static RexNode convertBooleanOperators(SqlRexContext cx, SqlCall call) {
        RexBuilder rexBuilder = cx.getRexBuilder();
        RexNode booleanOperator = StandardConvertletTable.INSTANCE.get(call).convertCall(cx, call);

        switch (call.getKind()) {
            // IS TRUE also requires the value to be not null. A NULL value makes the AND false and
            // gives 0.
            case IS_TRUE:
                /*
                    Convert to (BOOL(<op1>) != <b1> AND <op1> IS NOT NULL)
                 */
                return rexBuilder.makeCall(
                        TalrotixSqlOperatorTable.IF,
                        rexBuilder.makeCall(
                                SqlStdOperatorTable.AND,
                                rexBuilder.makeCall(
                                        SqlStdOperatorTable.NOT_EQUALS,
                                        rexBuilder.makeCall(TalrotixSqlOperatorTable.BOOL,
                                                ((RexCall) booleanOperator).getOperands().get(0)),
                                        rexBuilder.makeExactLiteral(BigDecimal.ZERO)),
                                rexBuilder.makeCall(SqlStdOperatorTable.IS_NOT_NULL,
                                        ((RexCall) booleanOperator).getOperands().get(0))),
                        rexBuilder.makeExactLiteral(BigDecimal.ONE),
                        rexBuilder.makeExactLiteral(BigDecimal.ZERO));

            // IS FALSE gives 1 when BOOL of the value equals 0, and 0 otherwise.
            case IS_FALSE:
                /*
                    Convert to (BOOL(<op1>) == <b1>)
                 */
                return rexBuilder.makeCall(
                        TalrotixSqlOperatorTable.IF,
                        rexBuilder.makeCall(
                                SqlStdOperatorTable.EQUALS,
                                rexBuilder.makeCall(TalrotixSqlOperatorTable.BOOL,
                                        ((RexCall) booleanOperator).getOperands().get(0)),
                                rexBuilder.makeExactLiteral(BigDecimal.ZERO)),
                        rexBuilder.makeExactLiteral(BigDecimal.ONE),
                        rexBuilder.makeExactLiteral(BigDecimal.ZERO));

            // IS NOT FALSE swaps the branches of the IS FALSE test: BOOL(x) = 0 gives 0, and
            // anything else gives 1.
            case IS_NOT_FALSE:
                /*
                    Convert to (BOOL(<op1>) != <b1>)
                 */
                return rexBuilder.makeCall(
                        TalrotixSqlOperatorTable.IF,
                        rexBuilder.makeCall(
                                SqlStdOperatorTable.EQUALS,
                                rexBuilder.makeCall(TalrotixSqlOperatorTable.BOOL,
                                        ((RexCall) booleanOperator).getOperands().get(0)),
                                rexBuilder.makeExactLiteral(BigDecimal.ZERO)),
                        rexBuilder.makeExactLiteral(BigDecimal.ZERO),
                        rexBuilder.makeExactLiteral(BigDecimal.ONE));

            // IS NOT TRUE swaps the branches of IS TRUE, so a NULL value gives 1.
            case IS_NOT_TRUE:
                /*
                    Convert to NOT (BOOL(<op1>) != <b1> AND <op1> IS NOT NULL)
                 */

                return rexBuilder.makeCall(
                        TalrotixSqlOperatorTable.IF,
                        rexBuilder.makeCall(
                                SqlStdOperatorTable.AND,
                                rexBuilder.makeCall(
                                        SqlStdOperatorTable.NOT_EQUALS,
                                        rexBuilder.makeCall(TalrotixSqlOperatorTable.BOOL,
                                                ((RexCall) booleanOperator).getOperands().get(0)),
                                        rexBuilder.makeExactLiteral(BigDecimal.ZERO)),
                                rexBuilder.makeCall(SqlStdOperatorTable.IS_NOT_NULL,
                                        ((RexCall) booleanOperator).getOperands().get(0))),
                        rexBuilder.makeExactLiteral(BigDecimal.ZERO),
                        rexBuilder.makeExactLiteral(BigDecimal.ONE));
            default:
                throw new RuntimeException("Unhandled boolean operator");
        }
    }


    /*
        Rewrites CAST of literals into Talrotix type functions and
        drops casts that do not change the type.
     */
    private static RexNode getTalrotixCastFunction(SqlRexContext cx, SqlCall call) {
        // Starts from the standard conversion, which may be a CAST or an already folded literal.
        // It then applies three steps in order: drop casts that leave the value unchanged, keep
        // floating-point casts of numeric literals, and turn casts of literals into the Talrotix
        // type function for the target type.
        RexBuilder rexBuilder = cx.getRexBuilder();
        RexNode castOperator = StandardConvertletTable.INSTANCE.get(call).convertCall(cx, call);

        // The drop rules apply only when the standard conversion kept a CAST; a folded literal
        // skips them.
        if (castOperator.getKind() == SqlKind.CAST) {
            RexNode castOperand = ((RexCall) castOperator).getOperands().get(0);
            RelDataTypeFamily castOperandFamily = castOperand.getType().getFamily();
            RelDataTypeFamily castOperatorFamily = castOperator.getType().getFamily();
            // Return operand if the operand and the operator are same except nullability
            // remove meaningless casts like char -> char, char <-> binary
            if (SqlTypeUtil.equalSansNullability(castOperand.getType(), castOperator.getType())) {
                SqlTypeName castTypeName = castOperator.getType().getSqlTypeName();
                // Same-type BINARY and VARBINARY casts are not dropped here and go on to the
                // literal handling below.
                if (castTypeName != SqlTypeName.BINARY && castTypeName != SqlTypeName.VARBINARY) {
                    return castOperand;
                }
            } else if (castOperandFamily == SqlTypeFamily.CHARACTER &&
                    castOperatorFamily == SqlTypeFamily.CHARACTER &&
                    (castOperand.getType().getPrecision() == castOperator.getType().getPrecision())) {
                // CHAR(5) to VARCHAR(5) keeps the operand, because the two share family and
                // precision and differ only in type name.
                return castOperand;
            } else if (castOperandFamily == SqlTypeFamily.CHARACTER &&
                    castOperator.getType().getSqlTypeName() == SqlTypeName.BINARY &&
                    castOperator.getType().getPrecision() > 0) {
                // A character value cast to a BINARY with a positive width is passed through
                // without the cast, for example a string cast to BINARY(3).
                return castOperand;
            }
        }

        // keep casts of numeric literals to floating point types as they are
        SqlTypeName targetTypeName = castOperator.getType().getSqlTypeName();
        // CAST(1 AS DOUBLE) stays a standard cast, so numeric literals reach the floating-point
        // types without a type function.
        if (targetTypeName == SqlTypeName.DOUBLE || targetTypeName == SqlTypeName.FLOAT || targetTypeName == SqlTypeName.REAL) {
            // For a folded result, the node itself is the value checked for being a literal.
            RexNode innerOperand = castOperator.getKind() == SqlKind.CAST ? ((RexCall) castOperator).getOperands().get(0) : castOperator;
            if (innerOperand instanceof RexLiteral && innerOperand.getType().getFamily() == SqlTypeFamily.NUMERIC) {
                return castOperator;
            }
        }

        // From here on, only literals and casts of literals are rewritten. The switch picks opKind
        // from the target type, and the types that return directly keep the standard cast.
        if (castOperator instanceof RexLiteral ||
                (castOperator.getKind() == SqlKind.CAST && ((RexCall) castOperator).getOperands().get(0) instanceof RexLiteral)) {
            SqlOperator opKind = null;
            boolean is_decimal = false;
            int precision = 0, scale = 0;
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
                    // A DECIMAL without a positive precision uses precision 28 and scale 0, so the
                    // decimal function is called with 28 and 0.
                    if (precision <= 0) {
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
                case ANY:
                case TIME:
                case CHAR:
                case VARCHAR:
                case ARRAY:
                    return castOperator;
                case BINARY:
                    // A BINARY with a width becomes VECTOR(value, width), typed as the cast's own
                    // type; for example, a non-character literal cast to BINARY(3) gives
                    // VECTOR(literal, 3). Character values with a width were already returned
                    // above. BINARY without a width uses BYTES.
                    if (castOperator.getType().getPrecision() > 0) {
                        RexNode vectorOperand = castOperator instanceof RexLiteral ? castOperator : ((RexCall) castOperator).getOperands().get(0);
                        return rexBuilder.makeCall(
                                castOperator.getType(),
                                TalrotixSqlOperatorTable.getRegisteredOperator("VECTOR"),
                                ImmutableList.of(
                                        vectorOperand,
                                        rexBuilder.makeExactLiteral(BigDecimal.valueOf(castOperator.getType().getPrecision())))
                        );
                    }
                    opKind = TalrotixSqlOperatorTable.BYTES; break;
                case VARBINARY:
                    opKind = TalrotixSqlOperatorTable.BYTES;
                    break;
                case GEOMETRY:
                    opKind = TalrotixSqlOperatorTable.GEOMETRY;
                    break;
                case BOOLEAN:
                    opKind = TalrotixSqlOperatorTable.BOOL;
                    break;
                // DATE casts are rewritten only for character literals that fail to parse as a
                // timestamp. Text that parses as a timestamp, and any non-character operand, keeps
                // the standard cast.
                case DATE: {
                    RexNode operand0 = castOperator;
                    if (castOperator.getKind() == SqlKind.CAST && operand0 instanceof RexCall) {
                        operand0 = ((RexCall) castOperator).getOperands().get(0);
                    }
                    if (operand0 instanceof RexLiteral && operand0.getType().getFamily().equals(SqlTypeFamily.CHARACTER)) {
                        // if a string can be parsed as a timestamp then it should not be a date
                        try {
                            // A successful timestamp parse leaves opKind null, so the standard
                            // cast is returned just below.
                            SqlParserUtil.parseTimestampLiteral(((RexLiteral) operand0).getValueAs(String.class), SqlParserPos.ZERO);
                        } catch (Exception e) {
                            opKind = TalrotixSqlOperatorTable.DATE;
                        }
                    }
                    if (opKind == null) {
                        return castOperator;
                    }
                    break;
                }
                default:
                    // Every type not listed, such as the interval types, keeps the standard cast.
                    return castOperator;
            }

            // The value to wrap is the literal itself or the cast's operand. Character literals
            // are first checked against the target type, which can throw or, for integer targets,
            // replace the text with a rounded value.
            RexNode operand = castOperator instanceof RexLiteral ? castOperator : ((RexCall) castOperator).getOperands().get(0);
            if (operand instanceof RexLiteral && operand.getType().getFamily() == SqlTypeFamily.CHARACTER) {
                operand = validateConstantCoerce(rexBuilder, (RexLiteral) operand, opKind, castOperator.getType().getSqlTypeName());
            }

            // Wrap typed datetime/uuid literals in their Talrotix type function
            if (operand instanceof RexLiteral) {
                SqlOperator innerOp = talrotixTypeOpForLiteral(operand.getType().getSqlTypeName());
                if (innerOp != null) {
                    // When the literal's own type function is already the target one, a single
                    // call is enough. Otherwise the typed literal is wrapped first and then passed
                    // to the target function, so a TIMESTAMP literal cast to TIMESTAMP WITH LOCAL
                    // TIME ZONE gives TIMESTAMP(DATETIME(literal)).
                    if (innerOp == opKind) {
                        return rexBuilder.makeCall(innerOp, operand);
                    }
                    operand = rexBuilder.makeCall(innerOp, operand);
                }
            }
            // Only decimal passes precision and scale, as BIGINT literals; for example, CAST('1.5'
            // AS DECIMAL(10, 2)) becomes decimal('1.5', 10, 2).
            if (!is_decimal)
                return rexBuilder.makeCall(opKind, operand);
            else
                return rexBuilder.makeCall(opKind, operand, rexBuilder.makeBigintLiteral(BigDecimal.valueOf(precision)), rexBuilder.makeBigintLiteral(BigDecimal.valueOf(scale)));
        }
        // A cast of a non-literal expression is returned as the standard conversion built it.
        return castOperator;
    }

    /**
     * Gives the Talrotix function that builds a value of a datetime or UUID literal type. It
     * returns null for every other type, so such a literal is passed bare.
     */
    private static SqlOperator talrotixTypeOpForLiteral(SqlTypeName t) {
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
            default:
                return null;
        }
    }

    /**
     * Only checks that the text fits the target type and discards the parsed value; for example,
     * 128 fails for TINYINT and -1 fails for UBIGINT. Any other target type throws
     * IllegalArgumentException.
     */
    private static void parseInteger(SqlTypeName targetSqlType, String s) {
        // throws NumberFormatException on invalid text or overflow
        switch (targetSqlType) {
            case UBIGINT: Long.parseUnsignedLong(s); break;
            case BIGINT: Long.parseLong(s); break;
            case INTEGER: Integer.parseInt(s); break;
            case SMALLINT: Short.parseShort(s); break;
            case TINYINT: Byte.parseByte(s); break;
            default: throw new IllegalArgumentException(targetSqlType.toString());
        }
    }

    private static RexLiteral coerceIntegerLiteral(RexBuilder rexBuilder, RexLiteral lit, String s, SqlTypeName targetSqlType) {
        /*
            Accept a valid integer string, or a valid fractional number string
            rounded half away from zero (0.5 becomes 1).
            Returns null if the text is not a number in range.
         */
        String text = s.trim();
        // Integer text that already fits returns the incoming literal, untrimmed. Otherwise the
        // text is read as a BigDecimal and rounded half up at scale 0, which rounds halves away
        // from zero: 2.5 gives 3, -2.5 gives -3 and 1e3 gives 1000.
        try {
            parseInteger(targetSqlType, text);
            // valid integer text keeps the original literal
            return lit;
        } catch (NumberFormatException e) {
            // first, treat this as a valid decimal number
            try {
                text = new BigDecimal(text).setScale(0, RoundingMode.HALF_UP).toPlainString();
                // The rounded text must still fit, so 300 for TINYINT, or text that is not a
                // number at all, gives null.
                parseInteger(targetSqlType, text);
            } catch (NumberFormatException e1) {
                return null;
            }
            // use the rounded value
            return rexBuilder.makeLiteral(text);
        }
    }

    /**
     * Checks that a character literal can be read as the numeric or boolean target before it is
     * wrapped in a type function, and throws invalid input syntax naming the target otherwise.
     * NULL literals and literals without a string value pass unchanged, and datetime and all other
     * targets are not checked here.
     */
    private static RexNode validateConstantCoerce(RexBuilder rexBuilder, RexLiteral lit, SqlOperator opKind, SqlTypeName targetSqlType) {
        if (lit.getValue() == null) {
            return lit;
        }
        String s = lit.getValueAs(String.class);
        if (s == null) {
            return lit;
        }
        // fail always throws, so the return after each fail.accept is reached only when the check
        // passed.
        Consumer<String> fail = typeName -> {
            throw new RuntimeException("invalid input syntax for type " + typeName + ": \"" + s + "\"");
        };
        switch (targetSqlType) {
            case UBIGINT:
            case BIGINT:
            case INTEGER:
            case SMALLINT:
            case TINYINT:
                // Integer targets may get back a new literal holding the rounded text, such as 3
                // for '2.5'.
                RexLiteral coerced = coerceIntegerLiteral(rexBuilder, lit, s, targetSqlType);
                if (coerced == null) {
                    fail.accept(targetSqlType.getName().toLowerCase());
                }
                return coerced;
            // Decimal text only needs to parse as a BigDecimal after trimming, and the literal
            // itself is kept as given.
            case DECIMAL:
                try {
                    new BigDecimal(s.trim());
                } catch (NumberFormatException e) {
                    fail.accept("decimal");
                }
                return lit;
            // Double.parseDouble also accepts NaN and Infinity, so those texts pass.
            case DOUBLE:
                try {
                    Double.parseDouble(s.trim());
                } catch (NumberFormatException e) {
                    fail.accept("double");
                }
                return lit;
            case REAL:
            case FLOAT:
                try {
                    Float.parseFloat(s.trim());
                } catch (NumberFormatException e) {
                    fail.accept("float");
                }
                return lit;
            // Boolean text is accepted in any case after trimming, so ' True ' and 'f' pass while
            // 'yes' fails.
            case BOOLEAN:
                String lc = s.trim().toLowerCase();
                if (!lc.equals("true") &&
                        !lc.equals("false") &&
                        !lc.equals("t") &&
                        !lc.equals("f") &&
                        !lc.equals("1") &&
                        !lc.equals("0")) {
                    fail.accept("boolean");
                }
                return lit;
            case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
            case TIMESTAMP:
            case TIME:
            case DATE:
            default:
                return lit;
        }
    }

    /**
     * Divides by val with as little division as possible. A value of 1 returns res unchanged, a
     * value between 0 and 1 with a whole-number reciprocal becomes a multiplication, and anything
     * else becomes integer division. equals is scale-sensitive, so 1.0 is not treated as 1.
     */
    private static RexNode divide(RexBuilder rexBuilder, RexNode res, BigDecimal val) {
        if (val.equals(BigDecimal.ONE)) {
            return res;
        } else if (val.compareTo(BigDecimal.ONE) < 0 && val.signum() == 1) {
            try {
                // The reciprocal is computed at scale 0 with no rounding. So 0.25 gives 4, while
                // 0.4 would need 2.5, which throws and falls back below.
                BigDecimal reciprocal = BigDecimal.ONE.divide(val, RoundingMode.UNNECESSARY);
                return multiply(rexBuilder, res, rexBuilder.makeExactLiteral(reciprocal));
            } catch (ArithmeticException e) {
                // no exact reciprocal; fall back to integer division
            }
        }
        return divideInt(rexBuilder, res, rexBuilder.makeExactLiteral(val));
    }

    private static RexNode divideInt(RexBuilder rexBuilder, RexNode a0, RexNode a1) {
        return rexBuilder.makeCall(SqlStdOperatorTable.DIVIDE_INTEGER, a0, a1);
    }

    private static RexNode multiply(RexBuilder rexBuilder, RexNode a0, RexNode a1) {
        return rexBuilder.makeCall(SqlStdOperatorTable.MULTIPLY, a0, a1);
    }

    /**
     * Rebuilds TIMESTAMPADD as the registered function of the same name with unit, amount and
     * datetime. A time frame without a TimeUnit counts as EPOCH.
     */
    private static RexNode convertTimestampAdd(SqlRexContext cx, SqlCall call) {
        final RexBuilder rexBuilder = cx.getRexBuilder();
        final SqlIntervalQualifier unitLiteral = call.operand(0);
        final TimeFrame timeFrame = cx.getValidator().validateTimeFrame(unitLiteral);
        final TimeUnit unit = Util.first(timeFrame.unit(),
                TimeUnit.EPOCH);
        RexNode op0 = cx.convertExpression(call.operand(0));
        RexNode op1 = cx.convertExpression(call.operand(1));
        RexNode interval2Add;
        switch (unit) {
            // Microsecond and nanosecond values are converted to milliseconds
            // Their precision is reduced to millisecond precision
            case MICROSECOND:
            case NANOSECOND:
                // MICROSECOND and NANOSECOND amounts are moved to milliseconds. The unit becomes
                // MILLISECOND, and the amount goes through divide by 1000 (scale 3) or 1000000
                // (scale 6), which, being above 1, is integer division, and is then wrapped in
                // long; 2500 microseconds become long(2500 /int 1000.000).
                SqlLiteral modifiedUnitLiteral = SqlLiteral.createSymbol(TimeUnit.MILLISECOND, SqlParserPos.ZERO);
                op0 = cx.convertExpression(modifiedUnitLiteral);
                interval2Add = divide(rexBuilder, op1, BigDecimal.ONE.scaleByPowerOfTen(
                        unit == TimeUnit.MICROSECOND ? 3 : 6)
                        .setScale(unit == TimeUnit.MICROSECOND ? 3 : 6, RoundingMode.UNNECESSARY));
                interval2Add = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("long"), interval2Add);
                break;
            default: interval2Add = op1;
        }
        // The three arguments keep call order; the unit is the converted qualifier, or the
        // MILLISECOND symbol for the micro and nano units.
        return rexBuilder.makeCall(
                TalrotixSqlOperatorTable.getRegisteredOperator(call.getOperator().getName()),
                op0,
                interval2Add,
                cx.convertExpression(call.operand(2))
        );
    }

    /**
     * Rebuilds TIMESTAMPDIFF as the registered function of the same name and casts the result to
     * BIGINT, nullable when the call's type contains a nullable part.
     */
    private static RexNode convertTimestampDiff(SqlRexContext cx, SqlCall call) {
        final RexBuilder rexBuilder = cx.getRexBuilder();
        final SqlIntervalQualifier unitLiteral = call.operand(0);
        final TimeFrame timeFrame = cx.getValidator().validateTimeFrame(unitLiteral);
        final TimeUnit unit = Util.first(timeFrame.unit(),
                TimeUnit.EPOCH);
        BigDecimal multiplier = null;
        RexNode op0 = cx.convertExpression(call.operand(0));
        // Microsecond and nanosecond differences are computed in milliseconds,
        // then scaled up (1 millisec = 1000 microsecs = 1000000 nanosecs)
        switch (unit) {
            case MICROSECOND:
            case NANOSECOND:
                // For MICROSECOND and NANOSECOND, the difference is taken in MILLISECOND and
                // multiplied back. Two values 3 ms apart measured in MICROSECOND give 3 * 1000 =
                // 3000, and any part below a millisecond is lost.
                multiplier = unit == TimeUnit.MICROSECOND ? BigDecimal.valueOf(1000L) : BigDecimal.valueOf(1000000L);
                SqlLiteral modifiedUnitLiteral = SqlLiteral.createSymbol(TimeUnit.MILLISECOND, SqlParserPos.ZERO);
                op0 = cx.convertExpression(modifiedUnitLiteral);
                break;
            default:
        }
        RexNode op1 = cx.convertExpression(call.operand(1));
        RexNode op2 = cx.convertExpression(call.operand(2));
        RexCall rexCall = (RexCall) rexBuilder.makeCall(
                TalrotixSqlOperatorTable.getRegisteredOperator(call.getOperator().getName()), op0, op1, op2);
        RelDataType longType = cx.getTypeFactory().createTypeWithNullability(
                cx.getTypeFactory().createSqlType(SqlTypeName.BIGINT),
                SqlTypeUtil.containsNullable(rexCall.getType()));
        // The cast to BIGINT comes before the multiplication, so the multiplier scales a BIGINT
        // value.
        RexNode e = rexBuilder.makeCast(longType, rexCall);
        if (multiplier != null) {
            return multiply(rexBuilder, e, rexBuilder.makeBigintLiteral(multiplier));
        }
        return e;
    }
    private static RexNode convertCoalesce(SqlRexContext cx, SqlCall call) {
        // rewriteCall turns COALESCE into its CASE form, which is converted through this table's
        // own get so any registered converter applies to it.
        SqlNode modifiedNode = call.getOperator().rewriteCall(cx.getValidator(), call);
        RexNode rex = INSTANCE.get((SqlCall)modifiedNode).convertCall(cx, (SqlCall)modifiedNode);
        // The CASE may be typed nullable where the validator typed the COALESCE not null (the USING
        // column of a left join); the validated type stands.
        RelDataType type = cx.getValidator().getValidatedNodeTypeIfKnown(call);
        // When the validator has no type for the call, the converted CASE is returned as it is.
        return type == null ? rex : cx.getRexBuilder().ensureType(type, rex, false);
    }


    // <datetime> + <interval>
    private static RexNode convertPlus(SqlRexContext cx, SqlCall call) {
        // Only sums whose result is a datetime are rebuilt, as DATETIME_PLUS with the standard
        // result type; other additions keep the standard conversion.
        final RexNode rex = StandardConvertletTable.INSTANCE.get(call).convertCall(cx, call);
        switch (rex.getType().getSqlTypeName()) {
            case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
            case TIMESTAMP:
            case TIME:
            case DATE:
                final RexBuilder rexBuilder = cx.getRexBuilder();
                List<RexNode> operands = ((RexCall) rex).getOperands();
                // An interval on the left is moved to the right, so INTERVAL '1' DAY + d becomes
                // DATETIME_PLUS(d, INTERVAL '1' DAY); a datetime on the left keeps its order.
                if (operands.size() == 2) {
                    SqlTypeName sqlTypeName = operands.get(0).getType().getSqlTypeName();
                    switch (sqlTypeName) {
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
                            operands = ImmutableList.of(operands.get(1), operands.get(0));
                            break;
                        default:
                    }
                }
                return rexBuilder.makeCall(rex.getType(), SqlStdOperatorTable.DATETIME_PLUS, operands);
            default:
                return rex;
        }
    }

    /**
     * Exact operator matches in map win. Next, a few operators are matched by name ignoring case,
     * each returning a new convertlet that holds no state. Everything else goes to the standard
     * table.
     */
    @Override
    public SqlRexConvertlet get(SqlCall call) {
        String operatorName = call.getOperator().getName();
        SqlRexConvertlet convertlet;
        // The lookup uses the operator object as key, so a separately created operator with the
        // same name falls through to the name checks or the standard table.
        if (( convertlet = map.get(call.getOperator()) ) != null)
            return convertlet;
        else if (operatorName.equalsIgnoreCase("JSON_ARRAY") ||
                operatorName.equalsIgnoreCase("ARRAY")) {
            return new SqlRexConvertlet() {
                @Override
                public RexNode convertCall(SqlRexContext cx, SqlCall call) {
                    return TalrotixConvertletTable.convertJsonArray(cx, call);
                }
            };
        } else if (operatorName.equalsIgnoreCase("JSON_OBJECT")) {
            return new SqlRexConvertlet() {
                @Override
                public RexNode convertCall(SqlRexContext cx, SqlCall call) {
                    return TalrotixConvertletTable.convertJsonObject(cx, call);
                }
            };
        } else if (operatorName.equalsIgnoreCase("JSON_VALUE")) {
            return new SqlRexConvertlet() {
                @Override
                public RexNode convertCall(SqlRexContext cx, SqlCall call) {
                    return TalrotixConvertletTable.convertJsonValue(cx, call);
                }
            };
        } else if (operatorName.equalsIgnoreCase("JSON_QUERY")) {
            return new SqlRexConvertlet() {
                @Override
                public RexNode convertCall(SqlRexContext cx, SqlCall call) {
                    return TalrotixConvertletTable.convertJsonQuery(cx, call);
                }
            };
        } else if (operatorName.equalsIgnoreCase("TIMESTAMPADD")) {
            return new SqlRexConvertlet() {
                @Override
                public RexNode convertCall(SqlRexContext cx, SqlCall call) {
                    return TalrotixConvertletTable.convertTimestampAdd(cx, call);
                }
            };
        } else if (operatorName.equalsIgnoreCase("TIMESTAMPDIFF")) {
            return new SqlRexConvertlet() {
                @Override
                public RexNode convertCall(SqlRexContext cx, SqlCall call) {
                    return TalrotixConvertletTable.convertTimestampDiff(cx, call);
                }
            };
        }else if (operatorName.equalsIgnoreCase("TIME_BUCKET") ||
                operatorName.equalsIgnoreCase("DATE_BUCKET")) {
            return new SqlRexConvertlet() {
                @Override
                public RexNode convertCall(SqlRexContext cx, SqlCall call) {
                    return TalrotixConvertletTable.convertBucketFunctions(cx, call);
                }
            };
        }
        else {
            // Operators with no map entry and no matching name, including the CASE from
            // convertCoalesce, use Calcite's standard convertlet.
            return StandardConvertletTable.INSTANCE.get(call);
        }
    }
}
