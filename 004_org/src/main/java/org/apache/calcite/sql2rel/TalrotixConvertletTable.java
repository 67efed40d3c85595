/*
 * Translates parsed SQL calls into row-expression trees for the Talrotix engine, rewriting many
 * standard operators into Talrotix-registered functions. The get method picks a converter in a
 * fixed order. It checks the static operator map filled in the static block first, then matches
 * operator names case-insensitively for the JSON, TIMESTAMPADD/TIMESTAMPDIFF and bucket functions,
 * and otherwise uses Calcite's StandardConvertletTable. Most converters let the standard table
 * convert the call first, then inspect the resulting RexCall's operator, operand types or kinds
 * and rebuild it with RexBuilder around Talrotix operators. Converters that build new SqlCalls and
 * pass them to cx.convertExpression send those calls back through this table, so their operands
 * are rewritten too.
 */
package org.apache.calcite.sql2rel;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.PlannerUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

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

public class TalrotixConvertletTable implements SqlRexConvertletTable {

	/**
	 * Shared operator-to-converter lookup, filled once by the static block below. get consults it
	 * before any name-based match, so an operator placed here overrides both the name checks and
	 * the standard table. Keys are compared with the operators' own equals and hashCode.
	 */
	public static HashMap<SqlOperator, SqlRexConvertlet> map = new HashMap<SqlOperator, SqlRexConvertlet>();
	public class PiConvertlet implements SqlRexConvertlet {

		@Override
		public RexNode convertCall(SqlRexContext cx, SqlCall call) {
			return cx.getRexBuilder().makeExactLiteral(BigDecimal.valueOf(3.141592653589793));
		}
	}
    static {
    	// COALESCE is first rewritten by its own operator, and the result is then converted
    	// through INSTANCE; see convertCoalesce.
    	map.put(SqlStdOperatorTable.COALESCE, (cx, call) -> {
    		return convertCoalesce(cx, call);
    	});
    	// Shallow converters: each operand is converted in turn and the call is rebuilt with the
    	// given operator. For SQRT and these aggregates that is the same operator, so the calls
    	// keep their operator instead of going to StandardConvertletTable.
    	map.put(SqlStdOperatorTable.SQRT, getConvertLet(SqlStdOperatorTable.SQRT));
    	map.put(SqlStdOperatorTable.AVG, getConvertLet(SqlStdOperatorTable.AVG));
    	map.put(SqlStdOperatorTable.STDDEV_POP, getConvertLet(SqlStdOperatorTable.STDDEV_POP));
    	map.put(SqlStdOperatorTable.STDDEV_SAMP, getConvertLet(SqlStdOperatorTable.STDDEV_SAMP));
    	map.put(SqlStdOperatorTable.STDDEV, getConvertLet(SqlStdOperatorTable.STDDEV));
    	map.put(SqlStdOperatorTable.VAR_POP, getConvertLet(SqlStdOperatorTable.VAR_POP));
    	map.put(SqlStdOperatorTable.VAR_SAMP, getConvertLet(SqlStdOperatorTable.VAR_SAMP));
    	// VARIANCE is registered with a converter that emits VAR_SAMP, so VARIANCE(x) becomes
    	// VAR_SAMP(x).
    	map.put(SqlStdOperatorTable.VARIANCE, getConvertLet(SqlStdOperatorTable.VAR_SAMP));

    	// CAST goes through getTalrotixCastFunction, which may drop casts that change nothing or
    	// wrap literals in Talrotix type functions.
    	map.put(SqlStdOperatorTable.CAST, (cx, call) -> {		
			return getTalrotixCastFunction(cx, call);
    	});
    	// KI_SESSION_USER calls are emitted as KI_CURRENT_USER calls, with their operands
    	// converted unchanged.
    	map.put(TalrotixSqlOperatorTable.KI_SESSION_USER, getConvertLet(TalrotixSqlOperatorTable.KI_CURRENT_USER));
    	// All eight IS [NOT] JSON predicates share one converter. It maps them to IS_JSON with a
    	// numeric kind code and wraps the NOT forms in NOT.
    	map.put(SqlStdOperatorTable.IS_JSON_ARRAY, (cx, call) -> {
    		return convertJsonBooleanOperators(cx, call);
    	});
    	map.put(SqlStdOperatorTable.IS_JSON_OBJECT, (cx, call) -> {
    		return convertJsonBooleanOperators(cx, call);
    	});
    	map.put(SqlStdOperatorTable.IS_JSON_SCALAR, (cx, call) -> {
    		return convertJsonBooleanOperators(cx, call);
    	});
    	map.put(SqlStdOperatorTable.IS_JSON_VALUE, (cx, call) -> {
    		return convertJsonBooleanOperators(cx, call);
    	});
    	map.put(SqlStdOperatorTable.IS_NOT_JSON_ARRAY, (cx, call) -> {
    		return convertJsonBooleanOperators(cx, call);
    	});
    	map.put(SqlStdOperatorTable.IS_NOT_JSON_OBJECT, (cx, call) -> {
    		return convertJsonBooleanOperators(cx, call);
    	});
    	map.put(SqlStdOperatorTable.IS_NOT_JSON_SCALAR, (cx, call) -> {
    		return convertJsonBooleanOperators(cx, call);
    	});
    	map.put(SqlStdOperatorTable.IS_NOT_JSON_VALUE, (cx, call) -> {
    		return convertJsonBooleanOperators(cx, call);
    	});
    	
    	// NVL keeps its operator; only its operands are converted.
    	map.put(TalrotixSqlOperatorTable.NVL, getConvertLet(TalrotixSqlOperatorTable.NVL));
    	// RAND calls keep their operands but are renamed to the Talrotix random function.
    	map.put(SqlStdOperatorTable.RAND, getConvertLet(TalrotixSqlOperatorTable.KI_RAND));
    	// ASOF is expanded into an ASOF_INTERNAL call by convertASOF.
    	map.put(TalrotixSqlOperatorTable.ASOF, (cx, call) -> {
    		return convertASOF(cx, call);
    	});
    	
    	// PLUS goes through convertPlus, which normalizes datetime sums into DATETIME_PLUS.
    	map.put(SqlStdOperatorTable.PLUS, (cx, call) -> {
    		return convertPlus(cx, call);
    	});
    	
    	// minus
    	map.put(SqlStdOperatorTable.MINUS, (cx, call) -> {
			// The standard conversion is built first to read the left operand's type. For a
			// datetime left operand the call is converted again through convertDatetimeMinus with
			// MINUS_DATE; any other type keeps this first result.
			final RexCall e = (RexCall) StandardConvertletTable.INSTANCE.convertCall(cx, call);
			switch (e.getOperands().get(0).getType().getSqlTypeName()) {
			case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
			case TIMESTAMP:
			case TIME:
			case DATE:
				return StandardConvertletTable.INSTANCE.convertDatetimeMinus(cx, SqlStdOperatorTable.MINUS_DATE, call);
			default:
				return e;
			}
    	});
    	
    	// * and / go to convertVectorMathOp. It turns a product or quotient involving a cast from
    	// BINARY into a vector operator and otherwise returns the standard conversion.
    	map.put(SqlStdOperatorTable.MULTIPLY, (cx, call) -> {
    		return convertVectorMathOp(cx, call);
    	});
    	
    	map.put(SqlStdOperatorTable.DIVIDE, (cx, call) -> {
    		return convertVectorMathOp(cx, call);
    	});
    	
    	map.put(SqlStdOperatorTable.POSIX_REGEX_CASE_SENSITIVE, (cx,call) -> {
    		// a ~ b becomes REGEXP_MATCH(a, b). The new SqlCall is converted through cx, so its
    		// operands pass through this table again.
    		return cx.convertExpression(TalrotixSqlOperatorTable.REGEXP_MATCH.createCall(SqlParserPos.ZERO, call.getOperandList().get(0),  call.getOperandList().get(1)));
    	});
    	
    	map.put(SqlStdOperatorTable.POSIX_REGEX_CASE_INSENSITIVE, (cx,call) -> {
    		// a ~* b passes the flag literal 'i' as a third REGEXP_MATCH argument.
    		return cx.convertExpression(TalrotixSqlOperatorTable.REGEXP_MATCH.createCall(SqlParserPos.ZERO, call.getOperandList().get(0),  call.getOperandList().get(1), SqlLiteral.createCharString("i", null, SqlParserPos.ZERO)));
    	});
    	
    	map.put(SqlStdOperatorTable.NEGATED_POSIX_REGEX_CASE_SENSITIVE, (cx,call) -> {
    		// a !~ b becomes NOT(REGEXP_MATCH(a, b)); the case-insensitive negation below adds the
    		// 'i' flag the same way.
    		return cx.convertExpression(SqlStdOperatorTable.NOT.createCall(SqlParserPos.ZERO, TalrotixSqlOperatorTable.REGEXP_MATCH.createCall(SqlParserPos.ZERO, call.getOperandList().get(0),  call.getOperandList().get(1))));
    	});
    	
    	map.put(SqlStdOperatorTable.NEGATED_POSIX_REGEX_CASE_INSENSITIVE, (cx,call) -> {
    		return cx.convertExpression(SqlStdOperatorTable.NOT.createCall(SqlParserPos.ZERO, TalrotixSqlOperatorTable.REGEXP_MATCH.createCall(SqlParserPos.ZERO, call.getOperandList().get(0),  call.getOperandList().get(1), SqlLiteral.createCharString("i", null, SqlParserPos.ZERO))));
    	});
    	
    	// x = SOME(...) is turned into an array_contains call by convertAllOperator.
    	map.put(SqlStdOperatorTable.SOME_EQ, (cx,call) -> {
    		return convertAllOperator(cx,call);
    	});

    	// GEOMETRY-Related Logic
    	map.put(TalrotixSqlOperatorTable.GEOM_OVERLAPS, (cx,call) -> {
    		// &&, <->, <=> and <#> share one dispatcher, which picks the target function from the
    		// operator's name.
    		return convertGeomOverlaps(cx,call);
    	});
    	map.put(TalrotixSqlOperatorTable.DISTANCE_OP, (cx,call) -> {
    		return convertGeomOverlaps(cx,call);
    	});
    	map.put(TalrotixSqlOperatorTable.COSINE_DISTANCE_OP, (cx,call) -> {
    		return convertGeomOverlaps(cx,call);
    	});
    	map.put(TalrotixSqlOperatorTable.DOT_PROD_OP, (cx,call) -> {
    		return convertGeomOverlaps(cx,call);
    	});
    	// PI() is replaced by a constant literal, so no function call reaches the engine.
    	map.put(SqlStdOperatorTable.PI, (cx,call) -> {
    		return convertPI(cx,call);
    	});

    	// TIMESTAMP
    	map.put(TalrotixSqlOperatorTable.AT_TIME_ZONE, (cx,call) -> {
			// x AT TIME ZONE z becomes timezone(z, x); the operands are swapped so the zone comes
			// first.
			return cx.convertExpression(TalrotixSqlOperatorTable.getRegisteredOperator("timezone").createCall(SqlParserPos.ZERO,call.getOperandList().get(1), call.getOperandList().get(0)));
    	});
    }
    
    /**
     * Single shared table; the constructor is private. convertCoalesce routes rewritten calls back
     * through this instance.
     */
    public static SqlRexConvertletTable INSTANCE = new TalrotixConvertletTable();
    
    private TalrotixConvertletTable() {    	
    }
    
    // returns a shallow converter
    private static SqlRexConvertlet getConvertLet(SqlOperator op) {
    	// The returned converter ignores the incoming call's operator and always builds a call to
    	// op. This is how RAND is emitted as KI_RAND with the same operands.
    	return new SqlRexConvertlet() {
			@Override
			public RexNode convertCall(SqlRexContext cx, SqlCall call) {
				return commonConvertCall(cx, call, op);
			}
    	};
    }
    
	/**
	 * Converts every operand in order through cx, so nested calls are rewritten by this table as
	 * well. RexBuilder then derives the return type of op from the converted operands. A call with
	 * no operands yields op().
	 */
	private static RexNode commonConvertCall(SqlRexContext cx, SqlCall call, SqlOperator op) {
		final List<SqlNode> nodeList = call.getOperandList();
		List<RexNode> rexNodeList = new ArrayList<RexNode>();
		for (int i = 0; i < nodeList.size(); i++) {
			RexNode operand = cx.convertExpression(call.operand(i));
			rexNodeList.add(operand);
		}
		return cx.getRexBuilder().makeCall(op, rexNodeList);
	}

	/**
	 * Rewrites TIME_BUCKET and DATE_BUCKET calls whose width is a literal, starting from the
	 * standard conversion. A width of INTERVAL '1' with a single unit is replaced by the unit's
	 * name, and when the call has exactly two operands it becomes DATE_TRUNC. For example,
	 * TIME_BUCKET(INTERVAL '1' HOUR, ts) becomes DATE_TRUNC('HOUR', ts).
	 */
	private static RexNode convertBucketFunctions(SqlRexContext cx, SqlCall call) {
		final RexBuilder rexBuilder = cx.getRexBuilder();
		
		RexNode bucketOperator = StandardConvertletTable.INSTANCE.get(call).convertCall(cx, call);
		final RexCall bucketCall = (RexCall) bucketOperator;
		
		final List<RexNode> operands = new ArrayList<>();
		operands.addAll(((RexCall) bucketOperator).getOperands());
		final RexNode op0 = bucketCall.getOperands().get(0);
		final RexNode op1 = bucketCall.getOperands().get(1);
		boolean operatorModified = false;
		// Only a literal width is rewritten; a computed width leaves the standard conversion
		// unchanged.
		if (((RexCall) bucketOperator).getOperands().get(0) instanceof RexLiteral) {
			// Matches an interval literal whose text is "1" and that has no end unit, such as
			// INTERVAL '1' DAY.
			if (call.getOperandList().get(0) instanceof SqlIntervalLiteral && ((SqlIntervalLiteral) call.getOperandList().get(0)).getValue() instanceof SqlIntervalLiteral.IntervalValue && ((SqlIntervalLiteral) call.getOperandList().get(0))
					.getValue().toString().equals("1") && ((SqlIntervalLiteral.IntervalValue) ((SqlIntervalLiteral) call.getOperandList().get(0))
					.getValue()).getIntervalQualifier().getEndUnit() == null) {
				operatorModified = true;
				// override first operand is time unit
				operands.set(0, rexBuilder.makeLiteral(((SqlIntervalLiteral.IntervalValue) ((SqlIntervalLiteral) call.getOperandList().get(0))
						.getValue()).getIntervalQualifier().getStartUnit().toString()));
			} else if (call.getOperator().getName().equals("DATE_BUCKET")) {
				// Restrict use of DATE_BUCKET to only DAY
				if(call.getOperandList().get(0) instanceof SqlIntervalLiteral && (((SqlIntervalLiteral.IntervalValue) ((SqlIntervalLiteral) call.getOperandList().get(0))
						.getValue()).getIntervalQualifier().getStartUnit() != TimeUnit.DAY || ((SqlIntervalLiteral.IntervalValue) ((SqlIntervalLiteral) call.getOperandList().get(0))
						.getValue()).getIntervalQualifier().getEndUnit() != null)) {
					// With an interval width, DATE_BUCKET accepts only plain DAY units. For
					// example, INTERVAL '2' HOUR or INTERVAL '1' DAY TO HOUR throws here.
					throw new RuntimeException( "Function '" + call.getOperator().getName() + "' is not supported with multiple of time unit: " + 
					((SqlIntervalLiteral.IntervalValue) ((SqlIntervalLiteral) call.getOperandList().get(0))
							.getValue()).getIntervalQualifier().getStartUnit());
				}
				// For DATE_BUCKET, the width's literal value is passed as a string literal and the
				// call is rebuilt with the original operator. operatorModified stays false, so
				// this rebuilt call, not DATE_TRUNC, is returned.
				if(call.getOperandList().get(0) instanceof SqlLiteral) {
					String daysValue = ((SqlLiteral) call.getOperandList().get(0)).getValue().toString();
					operands.set(0, rexBuilder.makeLiteral(daysValue));
					bucketOperator = rexBuilder.makeCall(call.getOperator(), operands);
				}
			} else if(call.getOperator().getName().equals("TIME_BUCKET") && call.getOperandList().get(0) instanceof SqlIntervalLiteral && op0.getType().getFamily().equals(SqlTypeFamily.INTERVAL_YEAR_MONTH)) {
				// A year-month width reaching here must still have the text "1"; otherwise the
				// call is rejected, and the message names the interval's type.
				if (!((SqlIntervalLiteral) call.getOperandList().get(0)).getValue().toString().equals("1")) {
					throw new RuntimeException( "Function '" + call.getOperator().getName() + "' is not supported with time unit: " + 
					op0.getType().getSqlTypeName());
				}
				// Year-month widths are truncated at month granularity.
				operatorModified = true;
				// override first operand is time unit
				operands.set(0, rexBuilder.makeLiteral("MONTH"));
			}
		}
		// DATE_TRUNC takes only the unit and the value. A call with a third operand therefore
		// keeps the standard conversion, and the replaced unit in operands is discarded.
		if (operatorModified && operands.size() == 2) {
			return rexBuilder.makeCall(TalrotixSqlOperatorTable.DATE_TRUNC, operands);
		} else {
			return bucketOperator;
		}
	}
	
	/**
	 * Maps the geometry and vector operator symbols to registered functions by name; any other
	 * operator name returns null.
	 */
	private static RexNode convertGeomOverlaps(SqlRexContext cx, SqlCall call) {
		if (call.getOperator().getName().equals("&&")) {
			return commonConvertCall(cx, call, TalrotixSqlOperatorTable.getRegisteredOperator("ST_INTERSECTS"));
		} else if (call.getOperator().getName().equals("<->")) {
			// The left operand is converted here only to read its type; commonConvertCall or
			// convertVectorDistanceCall converts it again.
			RelDataType dt = cx.convertExpression(call.operand(0)).getType();

			// Disambiguate between vector and geometry
			if (dt.getSqlTypeName().getName().equals("GEOMETRY")) {
				String distOp = "ST_DISTANCE";
				RexNode distCall = commonConvertCall(cx, call, TalrotixSqlOperatorTable.getRegisteredOperator(distOp));
				return distCall;
			} else {
				// A <-> on anything other than GEOMETRY is treated as a vector L2 distance.
				return convertVectorDistanceCall(cx, call, TalrotixSqlOperatorTable.getRegisteredOperator("L2_DISTANCE"));
			}
		} else if (call.getOperator().getName().equals("<=>")) {
			return convertVectorDistanceCall(cx, call, TalrotixSqlOperatorTable.getRegisteredOperator("COSINE_DISTANCE"));
		} else if (call.getOperator().getName().equals("<#>")) {
			return convertVectorDistanceCall(cx, call, TalrotixSqlOperatorTable.getRegisteredOperator("DOT_PRODUCT"));
		} else {
			return null;
		}
	}

	/**
	 * Builds op(first, second) for vector distances. The vector width comes from the first
	 * operand, or from the value under it when it is a CAST. With a positive width, a BYTES(x)
	 * operand is replaced by VECTOR(x, width).
	 */
	private static RexNode convertVectorDistanceCall(SqlRexContext cx, SqlCall call, SqlOperator op) {
		final RexBuilder rexBuilder = cx.getRexBuilder();
		RexNode firstOp = cx.convertExpression(call.operand(0));
		RexNode secondOp = cx.convertExpression(call.operand(1));

		RelDataType vectorType = firstOp.getType();
		if (firstOp.getKind() == SqlKind.CAST) {
			vectorType = ((RexCall) firstOp).getOperands().get(0).getType();
		}

		// Example: a first operand of width 3 turns BYTES(s) into VECTOR(s, 3). A width of zero or
		// less leaves both operands as converted.
		int vectorPrecision = vectorType.getPrecision();
		if (vectorPrecision > 0) {
			SqlOperator vectorFn = TalrotixSqlOperatorTable.getRegisteredOperator("VECTOR");
			firstOp = replaceBytes(rexBuilder, firstOp, vectorFn, vectorPrecision);
			secondOp = replaceBytes(rexBuilder, secondOp, vectorFn, vectorPrecision);
		}

		return rexBuilder.makeCall(op, firstOp, secondOp);
	}

	/**
	 * Only a top-level call named BYTES is replaced: its first operand is kept and the precision
	 * literal appended. Any other node is returned as is.
	 */
	private static RexNode replaceBytes(RexBuilder rexBuilder, RexNode operand, SqlOperator vectorFn,
			int vectorPrecision) {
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

	private static RexNode convertVectorMathOp(SqlRexContext cx, SqlCall call) {
		// BYTES as binary -> float using mult or div
		final RexCall e = (RexCall) StandardConvertletTable.INSTANCE.convertCall(cx, call);
		int vectorOpIndex = -1;
		RexNode inOp1 = e.getOperands().get(0);
		RexNode inOp2 = e.getOperands().get(1);
		// The first operand is checked first. The second is examined only when the first is not a
		// CAST at all, so a first operand cast from a non-binary type ends the search.
		if (inOp1.getKind() == SqlKind.CAST) {
			if (((RexCall) inOp1).getOperands().get(0).getType().getSqlTypeName().getName().equals("BINARY")) {
				vectorOpIndex = 0;
			}
		} else {
			if (inOp2.getKind() == SqlKind.CAST) {
				if (((RexCall) inOp2).getOperands().get(0).getType().getSqlTypeName().getName().equals("BINARY")) {
					vectorOpIndex = 1;
				}
			}
		}
		
		// Make sure there is vector contribution
		if (vectorOpIndex != -1) {
			// The operator name decides between vector multiply and vector divide; MULTIPLY and
			// DIVIDE are the operators registered with this converter.
			SqlBinaryOperator vectorOp = call.getOperator().getName().equals("*") ? TalrotixSqlOperatorTable.VECTOR_MULT_OP :  TalrotixSqlOperatorTable.VECTOR_DIV_OP;
			RexNode op1 = e.getOperands().get(0);
			RexNode op2 = e.getOperands().get(1);
			// Only the binary side loses its cast; for example, CAST(b AS ...) * 2 with b of
			// BINARY type becomes VECTOR_MULT_OP(b, 2).
			if (vectorOpIndex == 0) {
				op1 = ((RexCall)inOp1).getOperands().get(0);
			} else {
				op2 = ((RexCall)inOp2).getOperands().get(0);
			}
			return cx.getRexBuilder().makeCall(vectorOp, op1, op2);	
		} else {
			return e;
		}
	}

	private static RexNode convertPI(SqlRexContext cx, SqlCall call) {
		// 3.141592653589793 is the double closest to pi, emitted as an exact literal.
		return cx.getRexBuilder().makeExactLiteral(BigDecimal.valueOf(3.141592653589793));
	}
	/**
	 * Turns ASOF(value, column, before, after, mode) into ASOF_INTERNAL(column BETWEEN
	 * value+before AND value+after, MINIMIZE or MAXIMIZE of column, value). Example: a value t
	 * with tolerances -5 and 0 gives the window t-5 to t.
	 */
	private static RexNode convertASOF(SqlRexContext cx, SqlCall call) {
		// Rewrite ASOF into an ASOF_INTERNAL call
		if (call.operandCount() != 5)
			throw new RuntimeException("Invalid number of arguments to ASOF function");

		final SqlParserPos pos = SqlParserPos.ZERO;
		final RexBuilder rexBuilder = cx.getRexBuilder();

		// ASOF MIN (t, c1, -5, 0)
		// ASOF MAX (t, c1, 0, 2)

		final RexNode op0 = cx.convertExpression(call.operand(0));
		final RexNode op1 = cx.convertExpression(call.operand(1));

		RexNode beforeTolerance = null;
		RexNode afterTolerance = null;

		// Datetime values need DATETIME_PLUS so that the tolerances are added as datetime
		// arithmetic; other types use PLUS. The sums are built as SqlCalls and converted, so they
		// pass through this table's PLUS converter.
		if (SqlTypeFamily.DATETIME.contains(op0.getType())) {
			beforeTolerance = cx.convertExpression(
					SqlStdOperatorTable.DATETIME_PLUS.createCall(pos, call.operand(0), call.operand(2)));
			afterTolerance = cx.convertExpression(
					SqlStdOperatorTable.DATETIME_PLUS.createCall(pos, call.operand(0), call.operand(3)));
		} else {
			beforeTolerance = cx
					.convertExpression(SqlStdOperatorTable.PLUS.createCall(pos, call.operand(0), call.operand(2)));
			afterTolerance = cx
					.convertExpression(SqlStdOperatorTable.PLUS.createCall(pos, call.operand(0), call.operand(3)));
		}

		// The fifth operand must be a SqlLiteral holding an AsOfMode; the cast fails on anything
		// else.
		final PlannerUtils.AsOfMode asOfMode = ((SqlLiteral) call.operand(4)).getValueAs(PlannerUtils.AsOfMode.class);
		

		RexNode closestPoint = null;
		// Only MIN selects MINIMIZE; every other mode selects MAXIMIZE.
		if (asOfMode == PlannerUtils.AsOfMode.MIN) {
			closestPoint = rexBuilder.makeCall(TalrotixSqlOperatorTable.MINIMIZE,
					op1);
		} else {
			closestPoint = rexBuilder.makeCall(TalrotixSqlOperatorTable.MAXIMIZE,
					op1);
		}
		final RexNode betweenPredicate = rexBuilder.makeCall(TalrotixSqlOperatorTable.BETWEEN,
				op1, beforeTolerance, afterTolerance);

		return rexBuilder.makeCall(TalrotixSqlOperatorTable.ASOF_INTERNAL,
				betweenPredicate, closestPoint, op0);
	}

	/**
	 * Handles x = SOME(arr) by calling array_contains(x, arr) with a BOOLEAN result type.
	 */
	private static RexNode convertAllOperator(SqlRexContext cx, SqlCall call) {
		final RexBuilder rexBuilder = cx.getRexBuilder();

		final RexNode left = cx.convertExpression(call.getOperandList().get(0));
		assert call.getOperandList().get(1) instanceof SqlNodeList;
		// Only the first element of the node list is used as the array expression.
		RexNode right = cx.convertExpression(((SqlNodeList) call.getOperandList().get(1)).get(0));
		// right can be a Literal or a variable list (ex. $0[1] or $0)

		final RelDataType rightComponentType = Objects.requireNonNull(right.getType().getComponentType());

		// The BOOLEAN result is nullable if the left value, the array or the array's element type
		// is nullable. requireNonNull above throws when the right side has no component type.
		RelDataType returnType = cx.getTypeFactory().createTypeWithNullability(
				cx.getTypeFactory().createSqlType(SqlTypeName.BOOLEAN),
				right.getType().isNullable() || left.getType().isNullable() || rightComponentType.isNullable());

		return rexBuilder.makeCall(returnType, TalrotixSqlOperatorTable.getRegisteredOperator("array_contains"),
				ImmutableList.of(left, right));
	}
	
	/**
	 * Builds JSON_ARRAY and ARRAY calls by appending one element at a time. Example: JSON_ARRAY(a,
	 * b, c) becomes JSON_ARRAY_APPEND(JSON_ARRAY_APPEND(JSON_MAKE_ARRAY(a), b), c). ARRAY uses
	 * MAKE_ARRAY and ARRAY_APPEND instead.
	 */
	private static RexNode convertJsonArray(SqlRexContext cx, SqlCall call) {
		RexBuilder rexBuilder = cx.getRexBuilder();
		final RexNode jsonOperator = StandardConvertletTable.INSTANCE.get(call).convertCall(cx, call);
		List<RexNode> operands = ((RexCall) jsonOperator).getOperands();
		boolean isArray = call.getOperator().getName().equals("ARRAY");
		final String arrayFunc = (isArray ? "MAKE_ARRAY" : "JSON_MAKE_ARRAY");
		final String arrayAppendFunc = (isArray ? "ARRAY_APPEND" : "JSON_ARRAY_APPEND");
		RexNode finalOperand = null;
		// For JSON_ARRAY, operand 0 of the converted call is not treated as an element, so
		// elements start at index 1; ARRAY's elements start at 0.
		final int argOffset = (call.getOperator().getName().equals("ARRAY") ? 0 : 1);

		// No elements gives the constant JSON('[]').
		if(operands.size() == argOffset) {
			finalOperand = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON"),
					rexBuilder.makeLiteral("[]"));
		} else {
			// Construct first array
			finalOperand = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator(arrayFunc),
					operands.get(argOffset));
			
			if(operands.size() > argOffset +1) {
				//finish building remaining elements
				operands = operands.subList(argOffset + 1, operands.size());
				for(RexNode rexNode : operands) {
					finalOperand = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator(arrayAppendFunc),
							finalOperand, rexNode);
				}
			}
		}
		return finalOperand;
	}
	
	/**
	 * Builds JSON_OBJECT from key/value operands, skipping operand 0 of the standard conversion.
	 * The first pair becomes JSON_MAKE_OBJECT(k1, v1) and each later pair is merged in. For
	 * example, JSON_OBJECT(k1, v1, k2, v2) becomes JSON_OBJECT_MERGE(JSON_MAKE_OBJECT(k1, v1),
	 * JSON_MAKE_OBJECT(k2, v2)).
	 */
	private static RexNode convertJsonObject(SqlRexContext cx, SqlCall call) {
		RexBuilder rexBuilder = cx.getRexBuilder();
		
		// Construct first object - still need to handle key/value for options
		final RexNode jsonOperator = StandardConvertletTable.INSTANCE.get(call).convertCall(cx, call);
		
		// A call with only its leading operand has no pairs and becomes JSON('{}').
		if (call.getOperandList().size() > 1) {
			List<RexNode> operands = ((RexCall) jsonOperator).getOperands();
	
			RexNode finalOperand = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON_MAKE_OBJECT"),
					operands.get(1), operands.get(2));
			
			if(operands.size() > 3) {
				//finish building remaining elements
				operands = operands.subList(3, operands.size());
				// Steps two at a time over the pairs after the first, reading the key at i and the
				// value at i+1.
				for(int i = 0; i < operands.size(); i+=2) {
					RexNode currentObject = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON_MAKE_OBJECT"),
							operands.get(i), operands.get(i + 1));

					finalOperand = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON_OBJECT_MERGE"),
							finalOperand, currentObject);

				}
			}
			return finalOperand;
		} else {
			return rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON"),
					rexBuilder.makeLiteral("{}"));
		}
	}
	
	/**
	 * Rewrites JSON_VALUE into JSON_VALUE(expr, path, typed default, mode), wrapped in a cast to
	 * the return type. The ON EMPTY and ON ERROR clauses are folded into an integer bit mask. A
	 * DEFAULT clause supplies the default expression; without one, a typed null is passed.
	 */
	private static RexNode convertJsonValue(SqlRexContext cx, SqlCall call) {
		RexBuilder rexBuilder = cx.getRexBuilder();
		List<RexNode> operands = new ArrayList<>();
		List<RexNode> newOperands = new ArrayList<>();
		
		List<SqlNode> nodeList = call.getOperandList();
		
		// Without a RETURNING clause the result is nullable VARCHAR.
		RelDataType returnType = cx.getTypeFactory().createTypeWithNullability(
				cx.getTypeFactory().createSqlType(SqlTypeName.VARCHAR), true);
		boolean hasExplicitReturningType = SqlJsonValueFunction.hasExplicitTypeSpec(call.getOperandList().toArray(SqlNode.EMPTY_ARRAY));
		if (hasExplicitReturningType) {
	        // Handle RETURNING clause
	        if(nodeList.size() > 3 && nodeList.get(3) instanceof SqlDataTypeSpec) {
	            SqlDataTypeSpec dataTypeSpec  = (SqlDataTypeSpec)nodeList.get(3);
	            returnType = dataTypeSpec.deriveType(cx.getValidator());
	            returnType = cx.getTypeFactory().createTypeWithNullability(returnType, true);
	        }
	        // Remove RETURNING clause and adjust operands
			nodeList = SqlJsonValueFunction.removeTypeSpecOperands(call);
		} else {
			nodeList = call.getOperandList();
		}
		
		SqlJsonValueEmptyOrErrorBehavior emptyOrErrorBehavior = null;
		SqlJsonEmptyOrError emptyOrError = null;
		BitSet mode = new BitSet();
		boolean isDefault = false;
		RexNode defaultExpr = null;
		
		// Scans operands left to right. Behavior literals and EMPTY/ERROR target literals are held
		// as pending; a non-literal that follows a DEFAULT behavior is the default expression. Any
		// other operand is a regular operand and clears the pending clause.
		for(int i = 0; i<nodeList.size(); i++) {
			if(nodeList.get(i) instanceof SqlLiteral && ((SqlLiteral) nodeList.get(i)).getValue() instanceof SqlJsonValueEmptyOrErrorBehavior) {
				emptyOrErrorBehavior = (SqlJsonValueEmptyOrErrorBehavior) ((SqlLiteral) nodeList.get(i)).getValue();
			} else if(nodeList.get(i) instanceof SqlLiteral && ((SqlLiteral) nodeList.get(i)).getValue() instanceof SqlJsonEmptyOrError) {
				emptyOrError = (SqlJsonEmptyOrError)((SqlLiteral) nodeList.get(i)).getValue();
			} else if(isDefault) { // check if operand is default value
				final RexNode operand = cx.convertExpression(nodeList.get(i));
				// ON ERROR and ON EMPTY expr need to be the same value
				if(defaultExpr != null && !defaultExpr.equals(operand)) {
					throw new RuntimeException ("DEFAULT expr cannot be different between ON EMPTY and ON ERROR clauses");
				}
				defaultExpr = operand;
				isDefault = false;
			} else {
				final RexNode operand = cx.convertExpression(nodeList.get(i));
				operands.add(operand);
				emptyOrError = null;
				emptyOrErrorBehavior = null;
			}
			// A bit is set only once both the behavior and its EMPTY or ERROR target are known.
			// The pair is then cleared so the next clause starts fresh.
			if(emptyOrErrorBehavior != null) {
				if(emptyOrErrorBehavior == SqlJsonValueEmptyOrErrorBehavior.ERROR) {
					if(emptyOrError != null) {
						if(emptyOrError == SqlJsonEmptyOrError.ERROR) {
							// ERROR ON ERROR
							mode.or(BitSet.valueOf(new long[] {256}));
						} else if(emptyOrError == SqlJsonEmptyOrError.EMPTY) {
							// ERROR ON EMPTY
							mode.or(BitSet.valueOf(new long[] {8}));
						}
					}
				} else if (emptyOrErrorBehavior == SqlJsonValueEmptyOrErrorBehavior.DEFAULT) {
					// Marks that the next non-literal operand is the DEFAULT expression.
					isDefault = true;
					if(emptyOrError != null) {
						if(emptyOrError == SqlJsonEmptyOrError.ERROR) {
							// DEFAULT ON ERROR
							mode.or(BitSet.valueOf(new long[] {128}));
						} else if(emptyOrError == SqlJsonEmptyOrError.EMPTY) {
							// DEFAULT ON EMPTY
							mode.or(BitSet.valueOf(new long[] {4}));
						}
					}
				}
				
				if(emptyOrErrorBehavior != null && emptyOrError != null) {
					emptyOrErrorBehavior = null;
					emptyOrError = null;
				}
			}
		}
		// Copies the BitSet into an int, bit by bit. Example: DEFAULT ON EMPTY with ERROR ON ERROR
		// sets bits 2 and 8, giving 4 | 256 = 260.
		int modeValue = 0;
		if (mode.cardinality() != 0) {
			for (int bit = 0; bit < mode.length(); bit++) {
			     if (mode.get(bit)) {
			    	 modeValue = modeValue | ( 1 << bit);
			     } 
			}
		}
		// Operands 0 and 1 are the expression and the path; both are read without a size check.
		newOperands.add(operands.get(0));
		newOperands.add(operands.get(1));
		if(defaultExpr == null) {
			defaultExpr = rexBuilder.makeNullLiteral(returnType);
		}
		// The default is wrapped in the cast operator that PlannerUtils gives for the return
		// type's name and precision, so it matches the declared result type.
		newOperands.add(rexBuilder.makeCall(PlannerUtils.getTalrotixCastOp(returnType.getSqlTypeName(), returnType.getPrecision(), true), defaultExpr));
		newOperands.add(rexBuilder.makeLiteral(modeValue, rexBuilder.getTypeFactory().createSqlType(SqlTypeName.INTEGER)));
		RexNode finalOperand = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON_VALUE"),
				newOperands);
		// The outer cast gives the call the RETURNING type, or nullable VARCHAR when there is
		// none.
		return rexBuilder.makeCast(returnType, finalOperand, true);
	}
	
	/**
	 * Rewrites JSON_QUERY into JSON_QUERY(expr, path, mode). The wrapper, ON EMPTY and ON ERROR
	 * clauses are read from fixed positions 2, 3 and 4 and folded into an integer mask.
	 */
	private static RexNode convertJsonQuery(SqlRexContext cx, SqlCall call) {
		// TODO: get ERROR ON ERROR/EMPTY to cause exception
		RexBuilder rexBuilder = cx.getRexBuilder();
		List<RexNode> operands = new ArrayList<>();
		List<RexNode> newOperands = new ArrayList<>();
		
		List<SqlNode> nodeList = call.getOperandList();
		
		SqlJsonQueryWrapperBehavior queryWrapperBehavior = null;
		BitSet mode = new BitSet();
		
		for(int i = 0; i<2; i++) {
				final RexNode operand = cx.convertExpression(nodeList.get(i));
				operands.add(operand);
		}
		
		if(nodeList.size() > 2) {
			// Operand 2 must be a literal holding the wrapper behavior; a behavior other than the
			// two array wrappers adds no bit.
			queryWrapperBehavior = (SqlJsonQueryWrapperBehavior) ((SqlLiteral) nodeList.get(2)).getValue();
			// 4096 - Unconditional Array
			// 8192 - Conditional Array
			if (queryWrapperBehavior == SqlJsonQueryWrapperBehavior.WITH_CONDITIONAL_ARRAY) {
				mode.or(BitSet.valueOf(new long[] {8192}));
			} else if (queryWrapperBehavior == SqlJsonQueryWrapperBehavior.WITH_UNCONDITIONAL_ARRAY) {
				mode.or(BitSet.valueOf(new long[] { 4096 }));
			}
		}
		
		if(nodeList.size() > 3) {
			SqlJsonQueryEmptyOrErrorBehavior querybehavior = (SqlJsonQueryEmptyOrErrorBehavior) ((SqlLiteral) nodeList.get(3)).getValue();
			// The ON EMPTY behavior at position 3 counts only when position 4 is also present.
			if(nodeList.size() > 4) {
				if (querybehavior == SqlJsonQueryEmptyOrErrorBehavior.EMPTY_ARRAY) {
					// EMPTY ARRAY ON EMPTY
					mode.or(BitSet.valueOf(new long[] { 16 }));
				} else if (querybehavior == SqlJsonQueryEmptyOrErrorBehavior.EMPTY_OBJECT) {
					// EMPTY OBJECT ON EMPTY
					mode.or(BitSet.valueOf(new long[] { 32 }));
				} else if (querybehavior == SqlJsonQueryEmptyOrErrorBehavior.ERROR) {
					// ERROR ON EMPTY
					mode.or(BitSet.valueOf(new long[] { 8 }));
				}
			}
		}
		
		if(nodeList.size() > 4) {
			// Position 4 holds the ON ERROR behavior.
			SqlJsonQueryEmptyOrErrorBehavior querybehavior = (SqlJsonQueryEmptyOrErrorBehavior) ((SqlLiteral) nodeList.get(4)).getValue();
			
			if (querybehavior == SqlJsonQueryEmptyOrErrorBehavior.EMPTY_ARRAY) {
				// EMPTY ARRAY ON ERROR
				mode.or(BitSet.valueOf(new long[] {512}));
			} else if (querybehavior == SqlJsonQueryEmptyOrErrorBehavior.EMPTY_OBJECT) {
				// EMPTY OBJECT ON ERROR
				mode.or(BitSet.valueOf(new long[] { 1024 }));
			} else if (querybehavior == SqlJsonQueryEmptyOrErrorBehavior.ERROR) {
				// ERROR ON ERROR
				mode.or(BitSet.valueOf(new long[] { 256 }));
			}
		}
		// Example: WITH CONDITIONAL ARRAY, EMPTY ARRAY ON EMPTY and ERROR ON ERROR give 8192 | 16
		// | 256 = 8464.
		int modeValue = 0;
		if (mode.cardinality() != 0) {
			for (int bit = 0; bit < mode.length(); bit++) {
			     if (mode.get(bit)) {
			    	 modeValue = modeValue | ( 1 << bit);
			     } 
			}
		}
		
		newOperands.add(operands.get(0));
		newOperands.add(operands.get(1));
		newOperands.add(rexBuilder.makeLiteral(modeValue, rexBuilder.getTypeFactory().createSqlType(SqlTypeName.INTEGER)));
		RexNode finalOperand = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("JSON_QUERY"),
				newOperands);
		return finalOperand;
	}
	
	/**
	 * Turns each IS [NOT] JSON predicate into IS_JSON(expr, code), with the code picked from the
	 * converted operator's name, and wraps the NOT forms in NOT. For example, x IS NOT JSON ARRAY
	 * becomes NOT(IS_JSON(x, 2)). A name not listed keeps the code -1.
	 */
	private static RexNode convertJsonBooleanOperators(SqlRexContext cx, SqlCall call) {
		RexBuilder rexBuilder = cx.getRexBuilder();
		
		final RexNode jsonOperator = StandardConvertletTable.INSTANCE.get(call).convertCall(cx, call);
		String operatorName = ((RexCall) jsonOperator).getOperator().getName();
		int funcType = -1;
		switch(operatorName) {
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
		// Each NOT form's name contains "NOT", so this check tells the negated predicates apart.
		boolean isNot = operatorName.contains("NOT");
		RexNode functionNode = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("IS_JSON"), 
				((RexCall) jsonOperator).getOperands().get(0), 
				rexBuilder.makeLiteral(funcType, rexBuilder.getTypeFactory().createSqlType(SqlTypeName.INTEGER)));
		if(isNot) {
			functionNode = rexBuilder.makeCall(SqlStdOperatorTable.NOT, functionNode);
		}
		// return IS_JSON function
		return functionNode;
	}
	
	// TODO: this does not handle nulls very well. Currently IS_TRUE, IS_FALSE, IS_NOT_TRUE and IS NOT FALSE give the same results of IS DEFINED
	private static RexNode convertBooleanOperators(SqlRexContext cx, SqlCall call) {
		RexBuilder rexBuilder = cx.getRexBuilder();
		final RexNode booleanOperator = StandardConvertletTable.INSTANCE.get(call).convertCall(cx, call);

		switch (call.getKind()) {
			case IS_TRUE:
				return rexBuilder.makeCall(TalrotixSqlOperatorTable.IF,
						rexBuilder.makeCall(SqlStdOperatorTable.AND,
								rexBuilder.makeCall(SqlStdOperatorTable.NOT_EQUALS,
										rexBuilder.makeCall(TalrotixSqlOperatorTable.BOOL,
											((RexCall) booleanOperator).getOperands().get(0)),
										rexBuilder.makeExactLiteral(BigDecimal.ZERO)),
								rexBuilder.makeCall(SqlStdOperatorTable.IS_NOT_NULL,
										((RexCall) booleanOperator).getOperands().get(0))),
						rexBuilder.makeExactLiteral(BigDecimal.ONE), 
						rexBuilder.makeExactLiteral(BigDecimal.ZERO));
			case IS_FALSE:
				return rexBuilder.makeCall(TalrotixSqlOperatorTable.IF,
						rexBuilder.makeCall(SqlStdOperatorTable.EQUALS,
								rexBuilder.makeCall(TalrotixSqlOperatorTable.BOOL,
												((RexCall) booleanOperator).getOperands().get(0)),
								rexBuilder.makeExactLiteral(BigDecimal.ZERO)),
						rexBuilder.makeExactLiteral(BigDecimal.ONE), 
						rexBuilder.makeExactLiteral(BigDecimal.ZERO));
			case IS_NOT_FALSE:
				return rexBuilder.makeCall(TalrotixSqlOperatorTable.IF,
						rexBuilder.makeCall(SqlStdOperatorTable.EQUALS,
								rexBuilder.makeCall(TalrotixSqlOperatorTable.BOOL,
										((RexCall) booleanOperator).getOperands().get(0)),
								rexBuilder.makeExactLiteral(BigDecimal.ZERO)),
						rexBuilder.makeExactLiteral(BigDecimal.ZERO),
						rexBuilder.makeExactLiteral(BigDecimal.ONE));
			case IS_NOT_TRUE:
				return rexBuilder.makeCall(TalrotixSqlOperatorTable.IF,
						rexBuilder.makeCall(SqlStdOperatorTable.AND,
								rexBuilder.makeCall(SqlStdOperatorTable.NOT_EQUALS,
										rexBuilder.makeCall(TalrotixSqlOperatorTable.BOOL,
													((RexCall) booleanOperator).getOperands().get(0)),
										rexBuilder.makeExactLiteral(BigDecimal.ZERO)),
							rexBuilder.makeCall(SqlStdOperatorTable.IS_NOT_NULL,
									((RexCall) booleanOperator).getOperands().get(0))),
						rexBuilder.makeExactLiteral(BigDecimal.ZERO),
						rexBuilder.makeExactLiteral(BigDecimal.ONE));
			default: 
				throw new RuntimeException("Unhandled boolean operator"); //TODO: raise exception or return boolean opetator?
		}
	}
	
	@Override
    public SqlRexConvertlet get(SqlCall call) {
			final String operatorName = call.getOperator().getName();
			SqlRexConvertlet convertlet = null;
	       // A map entry takes priority over the name checks below.
	       if ((convertlet = map.get(call.getOperator())) != null) {
	       		return convertlet;
	       } else if (operatorName.equalsIgnoreCase("JSON_ARRAY") || operatorName.equalsIgnoreCase("ARRAY")) {
	    	  return new SqlRexConvertlet() {
	   				@Override
	   				public RexNode convertCall(SqlRexContext cx, SqlCall call) {
	   					return convertJsonArray(cx, call);
	   				}
	   			};
	    	} else if(operatorName.equalsIgnoreCase("JSON_OBJECT")) {
	    		return new SqlRexConvertlet() {
	   				@Override
	   				public RexNode convertCall(SqlRexContext cx, SqlCall call) {
	   					return convertJsonObject(cx, call);
	   				}
	   			};
	    	} else if(operatorName.equalsIgnoreCase("JSON_VALUE")) {
	    		return new SqlRexConvertlet() {
	   				@Override
	   				public RexNode convertCall(SqlRexContext cx, SqlCall call) {
	   					return convertJsonValue(cx, call);
	   				}
	   			};
	    	} else if(operatorName.equalsIgnoreCase("JSON_QUERY")) {
	    		return new SqlRexConvertlet() {
	   				@Override
	   				public RexNode convertCall(SqlRexContext cx, SqlCall call) {
	   					return convertJsonQuery(cx, call);
	   				}
	   			};
	    	} else if(operatorName.equalsIgnoreCase("TIMESTAMPADD")) {
	    		return new SqlRexConvertlet() {
	   				@Override
	   				public RexNode convertCall(SqlRexContext cx, SqlCall call) {
	   					return convertTimestampAdd(cx, call);
	   				}
	   			};
	    	} else if(operatorName.equalsIgnoreCase("TIMESTAMPDIFF")) {
	    		return new SqlRexConvertlet() {
	   				@Override
	   				public RexNode convertCall(SqlRexContext cx, SqlCall call) {
	   					return convertTimestampDiff(cx, call);
	   				}
	   			};
	       } else if (operatorName.equalsIgnoreCase("TIME_BUCKET") || operatorName.equalsIgnoreCase("DATE_BUCKET")) {
	    		return new SqlRexConvertlet() {
	    			@Override
	    			public RexNode convertCall(SqlRexContext cx, SqlCall call) {
	    				return convertBucketFunctions(cx, call);
	    			}
	    		};
		    } else {
	       	// Unmatched operators use Calcite's standard conversion unchanged.
	       	return StandardConvertletTable.INSTANCE.get(call);
	       }
    }

	/**
	 * Starts from the standard CAST conversion and drops casts that change nothing. For a literal,
	 * or a cast of a literal, it replaces the cast with a Talrotix type function; any other cast
	 * is returned as the standard table built it.
	 */
	private static RexNode getTalrotixCastFunction(SqlRexContext cx, SqlCall call) {
		final RexBuilder rexBuilder = cx.getRexBuilder();
		final RexNode castOperator = StandardConvertletTable.INSTANCE.get(call).convertCall(cx, call);
		
		// Check to see if RexNode is already a cast and the type it is casting to matches the operand already
		if(castOperator.getKind() == SqlKind.CAST) {
			RexNode castOperand = ((RexCall)castOperator).getOperands().get(0);
			RelDataTypeFamily castOperandFamily = castOperand.getType().getFamily();
			RelDataTypeFamily castOperatorFamily = castOperator.getType().getFamily();
			// A cast to the operand's own type, ignoring nullability, is removed unless the target
			// is BINARY or VARBINARY.
			if(SqlTypeUtil.equalSansNullability(castOperand.getType(), castOperator.getType())) {
				SqlTypeName castTypeName = castOperator.getType().getSqlTypeName();
				if(castTypeName != SqlTypeName.BINARY && castTypeName != SqlTypeName.VARBINARY) {
					return castOperand;
				}
			} else if (castOperandFamily == SqlTypeFamily.CHARACTER && castOperatorFamily == SqlTypeFamily.CHARACTER) {
				// check if both chars and if precison matches
				if(castOperand.getType().getPrecision() == castOperator.getType().getPrecision()) {
					return castOperand;
				}
			} else if (castOperandFamily == SqlTypeFamily.CHARACTER && castOperator.getType().getSqlTypeName() == SqlTypeName.BINARY) {
				// A character-to-BINARY cast with a positive length is removed, and the string
				// operand is used directly.
				if(castOperator.getType().getPrecision() > 0) {
					return castOperand;
				}
			}
		}
		
		// Only literals, or casts of literals, get Talrotix type functions. Casts of other
		// expressions keep the standard form.
		if (castOperator instanceof RexLiteral || (castOperator.getKind() == SqlKind.CAST && ((RexCall)castOperator).getOperands().get(0) instanceof RexLiteral)) {
			SqlOperator opKind = null;
			boolean is_decimal = false;
			int precision = 0;
			int scale = 0;
			// The target type picks the Talrotix function; TIME, CHAR, VARCHAR, ANY, ARRAY and
			// unlisted types keep the cast as is.
			switch (castOperator.getType().getSqlTypeName()) {
			case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
				opKind = TalrotixSqlOperatorTable.TIMESTAMP;
				break;
			case TIMESTAMP:
				opKind = TalrotixSqlOperatorTable.DATETIME;
				break;
			case TIME:
				// for times, treat as a string to preserve time format
				return castOperator;
			case CHAR:
			case VARCHAR:
				return castOperator;
			case DATE:
				// Check to see if parsing will fail on date
				RexNode operand0 = castOperator;
				
				// Looks at the value under the cast, if there is one.
				if(castOperator.getKind() == SqlKind.CAST  && castOperator instanceof RexCall) {
					operand0 = ((RexCall)castOperator).getOperands().get(0);
				}
				// A character literal that parses as a timestamp keeps the standard cast; only one
				// that fails the timestamp parse is wrapped in DATE. Any other DATE cast is
				// returned unchanged.
				if(operand0 instanceof RexLiteral && operand0.getType().getFamily().equals(SqlTypeFamily.CHARACTER)) {
					try {
						SqlParserUtil.parseTimestampLiteral(((RexLiteral)operand0).getValueAs(String.class), SqlParserPos.ZERO);
					} catch (Exception parseException){
						opKind = TalrotixSqlOperatorTable.DATE;
					}
				}
				
				if(opKind == null) {
					return castOperator;
				}
				break;
			case ANY:
				return castOperator;
			case UBIGINT:
				opKind = TalrotixSqlOperatorTable.ULONG;
				break;
			case DECIMAL:
				opKind = TalrotixSqlOperatorTable.getRegisteredOperator("decimal");
				precision = castOperator.getType().getPrecision();
				scale = castOperator.getType().getScale();
				is_decimal = true;
				//if precision not defined, cast to precision 28 with scale 0
				if(precision <= 0) {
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
			case VARBINARY:
				opKind = TalrotixSqlOperatorTable.BYTES;
				break;
			case GEOMETRY:
				opKind = TalrotixSqlOperatorTable.GEOMETRY;
				break;
			case BOOLEAN:
				opKind = TalrotixSqlOperatorTable.BOOL;
				break;
			case ARRAY:
				return castOperator;
			default:
				return castOperator;
			}

			// need to double check in cases of non literal and non literal cast

			RexNode operand = ((castOperator instanceof RexLiteral) ? castOperator :
					((RexCall)castOperator).getOperands().get(0));
			
			// Literals of TIMESTAMP, TIME, DATE or UUID type are first wrapped in their own type
			// function. For example, a DATE literal cast to TIMESTAMP becomes DATETIME(DATE(lit)).
			if (operand instanceof RexLiteral) {
				SqlOperator innerOp = talrotixTypeOpForLiteral(operand.getType().getSqlTypeName());
				if (innerOp != null) {
					// When the literal's own type maps to a Talrotix function, it is applied
					// first. If it matches the target, a single call is enough.
					if (innerOp == opKind) {
						// (kctype)value
						return rexBuilder.makeCall(innerOp, operand);
					} else {
						// (kctype2)(kctype1)value
						operand = rexBuilder.makeCall(innerOp, operand);
					}
				}
			}
			if(!is_decimal) {
				return rexBuilder.makeCall(opKind, operand);
			} else {
				// Example: a literal cast to DECIMAL(10, 2) becomes decimal(lit, 10, 2); with no
				// precision given it becomes decimal(lit, 28, 0).
				return rexBuilder.makeCall(opKind, operand, rexBuilder.makeBigintLiteral(BigDecimal.valueOf(precision)), rexBuilder.makeBigintLiteral(BigDecimal.valueOf(scale)));
			}
		}

		return castOperator;
	}
	
	// Used to map RexLiteral to Talrotix
	private static SqlOperator talrotixTypeOpForLiteral(SqlTypeName t) {
		// Maps only the datetime and UUID literal types to a type function; null means the literal
		// is passed on without an inner call.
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
	 * Divides res by the constant val. A val of one returns res unchanged, and 0 < val < 1 with a
	 * whole-number reciprocal becomes a multiplication (0.25 gives res * 4). Anything else becomes
	 * an integer division.
	 */
	private static RexNode divide(final RexBuilder rexBuilder, final RexNode res, final BigDecimal val) {
		// BigDecimal.equals also compares scale, so a value such as 1.000 does not match here and
		// goes on to integer division.
		if (val.equals(BigDecimal.ONE)) {
			return res;
		} else {
			if ((val.compareTo(BigDecimal.ONE) < 0) && (val.signum() == 1)) {
				// if val is between 0 and 1, try converting to multiplication by
				// reciprocal
				try {
					// The result takes ONE's scale of 0, and UNNECESSARY rounding throws when the
					// reciprocal is not a whole number, as for 1/0.3; the catch then falls through
					// to integer division.
					final BigDecimal reciprocal = BigDecimal.ONE.divide(val, RoundingMode.UNNECESSARY);
					return multiply(rexBuilder, res, rexBuilder.makeExactLiteral(reciprocal));
				} catch (ArithmeticException e) {
					// ignore - reciprocal is not an integer
				}
			}
			return divideInt(rexBuilder, res, rexBuilder.makeExactLiteral(val));
		}
	}
	/**
	 * DIVIDE_INTEGER truncates the quotient to a whole number.
	 */
	private static RexNode divideInt(final RexBuilder rexBuilder, final RexNode a0, final RexNode a1) {
		return rexBuilder.makeCall(SqlStdOperatorTable.DIVIDE_INTEGER, a0, a1);
	}

	/**
	 * Returns an expression multiplying two expressions.
	 * 
	 * @param rexBuilder Rex builder
	 * @param a0         First expression
	 * @param a1         Second expression
	 * @return Expression representing a0 * a1
	 */
	private static RexNode multiply(final RexBuilder rexBuilder, final RexNode a0, final RexNode a1) {
		return rexBuilder.makeCall(SqlStdOperatorTable.MULTIPLY, a0, a1);
	}


	/**
	 * Builds the registered function named like the call's operator, with arguments (unit, amount,
	 * timestamp). MICROSECOND and NANOSECOND amounts are turned into milliseconds, so the function
	 * receives a MILLISECOND unit.
	 */
	private static RexNode convertTimestampAdd(SqlRexContext cx, SqlCall call) {
		final RexBuilder rexBuilder = cx.getRexBuilder();

		final SqlIntervalQualifier unitLiteral = call.operand(0);
		final TimeFrame timeFrame = cx.getValidator().validateTimeFrame(unitLiteral);

		SqlLiteral modifiedUnitLiteral;

		// A time frame without a unit is treated as EPOCH, which takes the default branch.
		final TimeUnit unit = Util.first(timeFrame.unit(), TimeUnit.EPOCH);
		RexNode op0 = cx.convertExpression(call.operand(0));
		final RexNode op1 = cx.convertExpression(call.operand(1));
		RexNode interval2Add;
		switch (unit) {
		case MICROSECOND:
		case NANOSECOND:
			// convert to MILLISECOND for the internal call
			modifiedUnitLiteral = SqlLiteral.createSymbol(TimeUnit.MILLISECOND, SqlParserPos.ZERO);
			// The unit operand is replaced by a MILLISECOND symbol. Example:
			// TIMESTAMPADD(MICROSECOND, 5000, ts) becomes (MILLISECOND, long(5000 /INT 1000.000),
			// ts), that is 5 ms. The divisor, 1000.000 or 1000000.000000, is above one, so divide
			// takes the integer-division path here.
			op0 = cx.convertExpression(modifiedUnitLiteral);
			
			// convert to nanos or micros to MS
			interval2Add = divide(rexBuilder ,op1 , BigDecimal.ONE.scaleByPowerOfTen(unit==TimeUnit.MICROSECOND ? 3 : 6).setScale((unit==TimeUnit.MICROSECOND ? 3 : 6), RoundingMode.UNNECESSARY));
			
			// round as int for long type
			interval2Add = rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator("long"), interval2Add);
			
			break;
		default:
			interval2Add = op1;
		}

		// Operand 2, the timestamp, is converted last and passed through unchanged.
		return rexBuilder.makeCall(TalrotixSqlOperatorTable.getRegisteredOperator(call.getOperator().getName()), op0, interval2Add, cx.convertExpression(call.operand(2)));
	}

	/**
	 * Builds the registered function named like the call's operator, with arguments (unit, start,
	 * end), and casts the result to BIGINT. The BIGINT is nullable when the call's type contains
	 * nullable parts. MICROSECOND and NANOSECOND differences are computed in MILLISECOND and
	 * scaled back up.
	 */
	private static RexNode convertTimestampDiff(SqlRexContext cx, SqlCall call) {
		final RexBuilder rexBuilder = cx.getRexBuilder();

		final SqlIntervalQualifier unitLiteral = call.operand(0);
		final TimeFrame timeFrame = cx.getValidator().validateTimeFrame(unitLiteral);

		SqlLiteral modifiedUnitLiteral;
		
		final TimeUnit unit = Util.first(timeFrame.unit(), TimeUnit.EPOCH);
		BigDecimal multiplier =  null;
		RexNode op0 = cx.convertExpression(call.operand(0));
		switch (unit) {
		case MICROSECOND:
		case NANOSECOND:
	      // The scale factor is 1000 for MICROSECOND and 1000000 for NANOSECOND.
	      multiplier = unit == TimeUnit.MICROSECOND ? BigDecimal.valueOf(1000) : BigDecimal.valueOf(1000000);

		  modifiedUnitLiteral = SqlLiteral.createSymbol(TimeUnit.MILLISECOND, SqlParserPos.ZERO);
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

		final RexNode e = rexBuilder.makeCast(longType, rexCall);
		// Example: a 3 ms difference asked in MICROSECOND gives 3 * 1000 = 3000, so such results
		// are always whole multiples of the multiplier.
		if (multiplier != null) {
			return multiply(rexBuilder, e, rexBuilder.makeBigintLiteral(multiplier));
		} else {
			return e;
		}
	}
	/**
	 * Lets the COALESCE operator rewrite the call, then converts the rewritten node through
	 * INSTANCE so its parts get this table's converters. The rewritten node is cast to SqlCall, so
	 * it must be one.
	 */
	private static RexNode convertCoalesce(SqlRexContext cx, SqlCall call) {
        // let the operator rewrite COALESCE, then convert the rewritten call
        final SqlNode node = call.getOperator().rewriteCall(cx.getValidator(), call);
        return INSTANCE.get((SqlCall) node).convertCall(cx, (SqlCall) node);
    }
	
	/**
	 * Starts from the standard conversion and rebuilds any datetime-typed sum as DATETIME_PLUS
	 * with the same result type. When the left operand is an interval the operands are swapped, so
	 * INTERVAL '1' DAY + d becomes DATETIME_PLUS(d, INTERVAL '1' DAY).
	 */
	private static RexNode convertPlus(SqlRexContext cx, SqlCall call) {
		final RexNode rex = StandardConvertletTable.INSTANCE.get(call).convertCall(cx, call);
		switch (rex.getType().getSqlTypeName()) {
		case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
		case TIMESTAMP:
		case TIME:
		case DATE:
			final RexBuilder rexBuilder = cx.getRexBuilder();
			List<RexNode> operands = ((RexCall) rex).getOperands();
			// Only two-operand sums are reordered, and only when the left operand has one of the
			// interval types listed.
			if(operands.size() == 2) {
				final SqlTypeName sqlTypeName = operands.get(0).getType().getSqlTypeName();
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
			        // normalize INTERVAL + DATETIME to DATETIME + INTERVAL
			        operands = ImmutableList.of(operands.get(1), operands.get(0));
			        break;
				default:
				}
			}
			return rexBuilder.makeCall(rex.getType(),
					SqlStdOperatorTable.DATETIME_PLUS, operands);
		default:
			// Sums that are not datetime-typed keep the standard conversion.
			return rex;
		}
	}
}
