/*
 * Translates Calcite row expressions and aggregate calls into text in a target function syntax
 * (for example IF, bool, IS_NULL, TIMESTAMPADD and ARRAY_ITEM). convertExprToStr is the recursive
 * hub. It first switches on the expression kind, then falls back to dispatching on the operator's
 * syntax and class, and throws for anything it does not handle. The CASE, EXTRACT, window,
 * boolean-test, cast and balanced AND/OR helpers all call back into it. Input column references
 * resolve through a caller-supplied map from input index to field text, and local references
 * resolve through the RexProgram. The window and CASE helpers temporarily set three mutable
 * instance flags that change how literals are rendered, so an instance carries per-conversion
 * state.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.talrotix.planner.TalrotixPlannerContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.avatica.util.TimeUnit;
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
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.Sarg;

public class RexToStringConverter {
	/**
	 * Supplies the RexBuilder used to rebuild SEARCH points and ITEM indexes, the type factory,
	 * and the planner context whose settings steer LIKE and ITEM output.
	 */
	private  final RelOptCluster cluster;
	/**
	 * Set only while getWindowBound converts a frame offset, so that interval literals print as
	 * SQL interval text instead of a bare number.
	 */
	private boolean isWindowBound = false;
	/**
	 * When true, character literals whose precision differs from their quoted length, and typed
	 * NULL literals, are wrapped in a cast. It also turns off the cast pass-through in
	 * getTalrotixCastFunction.
	 */
	private boolean castLiteralToExactType = false;
	/**
	 * True by default, so boolean TRUE/FALSE literals become bool(1)/bool(0). The optimized CASE
	 * output clears it to get bare 1/0.
	 */
	private boolean castLiteralToBool = true;

	/**
	 * Leaves castLiteralToExactType false.
	 */
	RexToStringConverter(RelOptCluster relOptCluster){
		cluster = relOptCluster;
	}

	RexToStringConverter(RelOptCluster relOptCluster, boolean castLiteralToExactType){
		cluster = relOptCluster;
		this.castLiteralToExactType = castLiteralToExactType;
	}

	/**
	 * Passes a null program, so the node must hold no RexLocalRef, because those are resolved
	 * through the program.
	 */
	public String convertConditionToJsonString(RexNode node, HashMap<Integer,String> FieldMap) {
		return convertExprToStr(null,node,FieldMap);
	}

	/**
	 * Converts the operand, then skips the cast and returns the operand text when exact casting is
	 * off, the source is DATETIME, DATE or ANY, and the target is the STRING family or a CHARACTER
	 * type with precision below 1 or above 256. Because && binds tighter than ||, the precision
	 * test applies only to CHARACTER. So a timestamp cast to VARCHAR(300) passes through, while
	 * VARCHAR(20) gets a cast. The cast result ends with one trailing space.
	 */
	public String getTalrotixCastFunction(RexProgram program, RexCall call, Map<Integer,String> FieldMap){
		RelDataTypeFamily castOperandFamily = call.getOperands().get(0).getType().getFamily();
		RelDataTypeFamily castOperatorFamily = call.getType().getFamily();
		String expr = convertExprToStr(program, call.getOperands().get(0),FieldMap);
		if(!castLiteralToExactType && (castOperandFamily  == SqlTypeFamily.DATETIME || castOperandFamily == SqlTypeFamily.DATE ||
				castOperandFamily == SqlTypeFamily.ANY) && (castOperatorFamily == SqlTypeFamily.STRING || castOperatorFamily == SqlTypeFamily.CHARACTER && ((call.getType().getPrecision() < 1 || call.getType().getPrecision() > 256 )))){
			return expr;
		}
		// Passed to the type lookup and then read by castString, which appends precision and scale
		// when its isDecimal flag is set.
		EndpointOpUtil.DecimalInfo decimalInfo = new EndpointOpUtil.DecimalInfo();
		String castType = EndpointOpUtil.getTalrotixCastType(call.getType(),
				decimalInfo);
		return castString(castType,expr, decimalInfo) + " ";
	}

	/**
	 * Emits one of two forms. If every WHEN is an equality between the same input column and
	 * literals, and every THEN is a non-null literal, the output is CASE( col, { v1,v2 } , { t1,t2
	 * } , else ). Otherwise the output is a chain of nested IF ( when, then, ... ) calls ending in
	 * the ELSE value.
	 */
	public String rewriteCaseExpression(RexProgram program, RexNode rex, Map<Integer,String> FieldMap){
		boolean optimizedCase = true;
		final List<RexNode> caseNodeList = ((RexCall) rex).getOperands();
		final List<RexNode> whenList = Expressions.list();
		final List<RexNode> thenList = Expressions.list();
		// Calcite lists CASE operands as w1,t1,w2,t2,...,else. An even count is read as the
		// switched layout with a leading value. For [w1,t1,w2,t2,e] (size 5), i takes 0 and 2 and
		// pairs (w1,t1),(w2,t2).
		if (caseNodeList.size() % 2 == 0) {
			// switched:
			//   "case x when v1 then t1 when v2 then t2 ... else e end"
			final RexNode valueNode = caseNodeList.get(0);
			for (int i = 1; i < caseNodeList.size() - 1; i += 2) {
				whenList.add(caseNodeList.get(i));
				thenList.add(caseNodeList.get(i + 1));
			}
		} else {
			// other:
			//   "case when w1 then t1 when w2 then t2 ... else e end"
			RexNode valueNode = null;
			for (int i = 0; i < caseNodeList.size() - 1; i += 2) {
				whenList.add(caseNodeList.get(i));
				thenList.add(caseNodeList.get(i + 1));
			}
		}
		// In both layouts the last operand is taken as ELSE.
		final RexNode elseNode = caseNodeList.get(caseNodeList.size() - 1);

		RexNode whenNode = null;
		List<RexNode> whenValueList = new ArrayList<>();
		List<RexNode> thenValueList = new ArrayList<>();
		// Tests each WHEN/THEN pair for the optimized form and stops at the first pair that fails.
		for(int i =0 ;i < whenList.size();i++){
			RexNode condition = whenList.get(i);
			// Local references are expanded so that the kind test below sees the real comparison
			// call, not a reference.
			if(condition instanceof RexLocalRef) {
				condition = program.expandLocalRef((RexLocalRef) condition);
			}
			if(condition.getKind().equals(SqlKind.EQUALS)){
				List<RexNode> operands = ((RexCall) condition).getOperands();
				// Every operand after the first is treated as a compared value; a binary EQUALS
				// gives exactly one.
				List<RexNode> valueNodes = operands.stream().skip(1).collect(Collectors.toList());
				optimizedCase = valueNodes.stream().allMatch(np -> np instanceof RexLiteral);
				if(operands.get(0).getKind().equals(SqlKind.INPUT_REF) && optimizedCase){
					if(whenNode == null){
						whenNode = operands.get(0);
					}else{
						// Every WHEN must test the same input column as the first one; otherwise
						// the IF chain is used.
						if(((RexInputRef) whenNode).getName() != ((RexInputRef) operands.get(0)).getName()){
							optimizedCase = false;
						}
					}
					if(optimizedCase) {
						whenValueList.addAll(valueNodes);
					}
					RexNode value = thenList.get(i);
					if(value instanceof RexLocalRef) {
						value = program.expandLocalRef((RexLocalRef) value);
					}
					// A NULL or non-literal THEN cannot go into the literal list, so it forces the
					// IF form.
					if(value.getKind() == SqlKind.LITERAL && !RexLiteral.isNullLiteral(value)) {
						// Repeats the THEN once per compared value so both lists stay aligned by
						// position. For WHEN x=1 THEN 'a' WHEN x=2 THEN 'b', the values are {1,2}
						// and the results are {'a','b'}.
						thenValueList.addAll(Collections.nCopies(valueNodes.size(),value));
					}else{
						optimizedCase = false;
					}

				}else{
					optimizedCase = false;
				}
			}else {
				optimizedCase = false;
			}
			if(!optimizedCase){
				break;
			}
		}
		StringBuilder newFinalStr = new StringBuilder();
		if(optimizedCase){
			// Exact casts and bool() wrapping are switched off while the column, values and ELSE
			// are printed. Exact casting is restored to its saved value afterwards, and bool
			// wrapping is set back to true.
			boolean originalCastLiteralToExactType = castLiteralToExactType;
			castLiteralToExactType = false;
			castLiteralToBool = false;
			newFinalStr.append(" CASE( ");
			newFinalStr.append(convertExprToStr(program,whenNode,FieldMap)).append(", { ");
			for(int i = 0; i < whenValueList.size(); i++) {
				newFinalStr.append(convertExprToStr(program, whenValueList.get(i), FieldMap));
				if(i < whenValueList.size() -1 ){
					newFinalStr.append(",");
				}
			}
			newFinalStr.append(" } ");
			if(thenValueList != null) {
				newFinalStr.append(", { ");
				for(int i = 0; i < thenValueList.size(); i++){
					newFinalStr.append(convertExprToStr(program,thenValueList.get(i),FieldMap));
					if(i < thenValueList.size() - 1){
						newFinalStr.append(",");
					}
				}
				newFinalStr.append(" } ");
			}
			if(elseNode != null) {
				newFinalStr.append(", ").append(convertExprToStr(program, elseNode, FieldMap));
			}else{
				newFinalStr.append(" ,NULL ");
			}
			newFinalStr.append(" ) ");
			castLiteralToExactType = originalCastLiteralToExactType;
			castLiteralToBool = true;
		}else{
			// j counts the IF calls still open. The last IF is closed together with the ELSE, so j
			// drops by one and the loop below closes the rest. With three WHENs this gives IF (
			// w1, t1, IF ( w2, t2, IF ( w3, t3, e))).
			int j = 0;
			for (int i = 0; i < whenList.size(); i++) {
				newFinalStr.append("IF ( ");
				j++;
				newFinalStr.append(convertExprToStr(program, whenList.get(i), FieldMap));
				newFinalStr.append(", ");
				newFinalStr.append(convertExprToStr(program, thenList.get(i), FieldMap));
				if (i + 1 == whenList.size()) {
					if(elseNode != null) {
						newFinalStr.append(", ").append(convertExprToStr(program, elseNode, FieldMap)).append(")");
					}else{
						newFinalStr.append(" ,NULL )");
					}
					j--;
				}else {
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
	 * EXTRACT operands are [unit, value]. The unit literal converts through EXTRACT_UNIT_MAP to
	 * quoted text, the quotes are removed, and the unit becomes a function name. EXTRACT(YEAR FROM
	 * d) becomes YEAR( d) and DOY becomes DAYOFYEAR( d).
	 */
	public String convertExtractExprToStr(RexProgram program, RexNode rex, Map<Integer,String> FieldMap){
		RexCall call = (RexCall)rex;
		final String input = convertExprToStr(program,call.getOperands().get(1), FieldMap);
		String timeUnit = convertExprToStr(program,call.getOperands().get(0), FieldMap);
		if (timeUnit == null) {
			throw new RuntimeException("Function not handled: " + timeUnit);
		}
		// MILLISECOND is renamed to MSEC before the quotes are stripped.
		if(timeUnit.equalsIgnoreCase("'MILLISECOND'")){
			timeUnit = "MSEC";
		}
		return (timeUnit.replaceAll("'","") + "( " + input + ") ");
	}

	/**
	 * CURRENT ROW and UNBOUNDED bounds use Calcite's own bound text. An offset bound converts its
	 * offset with isWindowBound set, then appends PRECEDING or FOLLOWING, so an offset of 5 gives
	 * 5 PRECEDING.
	 */
	public String getWindowBound(RexProgram program,RexWindowBound rexWindowBound, Map<Integer,String> FieldMap){
		if (rexWindowBound.isCurrentRow()) {
			return rexWindowBound.toString();
		}
		String windowBound = "";
		if (rexWindowBound.isPreceding()) {
			if (rexWindowBound.isUnbounded()) {
				return rexWindowBound.toString();
			} else {
				isWindowBound = true;
				if(rexWindowBound.getOffset() != null ){
					windowBound = convertExprToStr(program,rexWindowBound.getOffset(),FieldMap);
				}
				windowBound += " " + SqlKind.PRECEDING;
				isWindowBound = false;
			}
		} else if (rexWindowBound.isFollowing()) {
			if (rexWindowBound.isUnbounded()) {
				return rexWindowBound.toString();
			} else {
				isWindowBound = true;
				if (rexWindowBound.getOffset() != null) {
					windowBound = convertExprToStr(program, rexWindowBound.getOffset(),FieldMap);
				}
				windowBound += " " + SqlKind.FOLLOWING;
				isWindowBound = false;
			}
		} else {
			// A bound that is neither current row, preceding nor following is rejected.
			throw new AssertionError("Unsupported Window bound: " + rexWindowBound);
		}
		return windowBound;
	}

	/**
	 * Builds NAME([DISTINCT ]args)[ IGNORE NULLS ] OVER (PARTITION BY ... ORDER BY ... ROWS|RANGE
	 * BETWEEN lo AND hi[ exclusion]). Each argument, partition key and order key goes back through
	 * convertExprToStr.
	 */
	public String convertWindowExprToStr(RexProgram program, RexNode rex, Map<Integer,String> FieldMap){
		SqlOperator windowOp = ((RexOver)rex).getOperator();
		// A SUM whose empty result is zero is printed as plain SUM.
		if(windowOp instanceof SqlSumEmptyIsZeroAggFunction){
			windowOp = SqlStdOperatorTable.SUM;
		}
		StringBuilder sb = new StringBuilder(windowOp.getName());
		sb.append("(");

		if (((RexOver) rex).isDistinct()) {
			sb.append("DISTINCT ");
		}

		List<RexNode> operands = ((RexOver) rex).getOperands();

		// COUNT with no operands becomes COUNT(*).
		if (operands.size() == 0&& windowOp instanceof SqlCountAggFunction) {
			sb.append("*");
		} else {
			for (int i = 0; i < operands.size(); i++) {
				if (i > 0) {
					sb.append(", ");
				}
				RexNode operand = operands.get(i);
				sb.append(convertExprToStr(program, operand,FieldMap));
			}
		}
		sb.append(")");
		if(((RexOver) rex).ignoreNulls()){
			sb.append(" IGNORE NULLS ");
		}
		sb.append(" OVER (");
		// Partition clause
		int clauseCount = 0;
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
				sb.append(convertExprToStr(program,partitionKey,FieldMap));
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
				sb.append(convertExprToStr(program,orderKey.left, FieldMap));
				// The direction short text and the NULLS ordering are added only when the
				// collation has a direction.
				if (orderKey.getDirection() != null) {
					sb.append("  ").append(orderKey.getDirection().shortString);
					sb.append(" NULLS ").append(orderKey.getNullDirection().toString());
				}
			}
		}

		if (((RexOver) rex).getWindow() != null) {
			final boolean isRows = ((RexOver) rex).getWindow().isRows();
			final RexWindowBound lowerBound = ((RexOver) rex).getWindow().getLowerBound();
			final RexWindowBound upperBound = ((RexOver) rex).getWindow().getUpperBound();
			if (clauseCount++ > 0) {
				sb.append(' ');
			}

			// A frame is written only for operators that allow framing. It is left out when there
			// are no order keys and the frame already spans UNBOUNDED PRECEDING to UNBOUNDED
			// FOLLOWING.
			if (((RexOver) rex).getOperator().allowsFraming()) {
				final boolean skipFrame = orderKeys.isEmpty() && lowerBound.isUnbounded()
						&& lowerBound.isPreceding() &&
						upperBound.isUnbounded() && upperBound.isFollowing();

				if (!skipFrame) {
					if (isRows) {
						sb.append("ROWS BETWEEN ");
					} else {
						sb.append("RANGE BETWEEN ");
					}

					sb.append(getWindowBound(program, lowerBound, FieldMap));
					sb.append(" AND ").append(getWindowBound(program, upperBound, FieldMap));

					final RexWindowExclusion exclude = ((RexOver) rex).getWindow().getExclude();
					// The exclusion clause is written only when it differs from EXCLUDE NO OTHER.
					if (exclude != RexWindowExclusion.EXCLUDE_NO_OTHER) {
						sb.append(" ").append(exclude);
					}
				}
			}
			// Closes the OVER clause.
			sb.append(")");

		}
		return sb.toString();
	}

	/**
	 * Handles the four IS TRUE/FALSE tests by wrapping the operand in bool() and returning 1 or 0
	 * from an IF. The TRUE tests also require the value to be non-null. The NOT forms reuse the
	 * same condition with 1 and 0 swapped. Any other kind yields an empty string.
	 */
	public String getBooleanOperatorStr(RexProgram program,RexNode rex, Map<Integer,String> FieldMap){
		String booleanOperand = convertExprToStr(program, ((RexCall)rex).operands.get(0), FieldMap);
		switch (rex.getKind()) {
			case IS_TRUE:
				return "IF ( bool( " + booleanOperand + " ) != 0"+ " and NOT IS_NULL ( bool( "+booleanOperand+" ) )" + " ,1,0 )";
			case IS_FALSE:
				return "IF ( bool( " + booleanOperand + " ) = 0 " + " ,1,0 )";
			case IS_NOT_TRUE:
				return "IF ( bool( " + booleanOperand + " ) != 0" + " and NOT IS_NULL ( bool( " + booleanOperand + " ) )" + " ,0,1 )";
			case IS_NOT_FALSE:
				return "IF ( bool( " + booleanOperand + " ) = 0 " + " ,0,1 )";
			default:
				return "";
		}
	}
	/**
	 * Splits the range [start, end) at its midpoint, so nesting depth grows with log2 of the
	 * operand count rather than the count itself. Five operands a..e give ( ( a AND b ) AND ( c
	 * AND ( d AND e ) ) ). start must be below end.
	 */
	public String createBalancedBinaryOperatorString(SqlKind kind,List<RexNode> nodeList, int start, int end, RexProgram program, Map<Integer,String> fieldMap){
		assert start < end && end <= nodeList.size();
		if (start + 1 == end) {
			return convertExprToStr(program,nodeList.get(start),fieldMap);
		} else {
			final int mid = ((end - start) / 2) + start;
			final String leftNode = createBalancedBinaryOperatorString(kind,nodeList, start, mid,program,fieldMap);
			final String rightNode = createBalancedBinaryOperatorString(kind,nodeList, mid, end,program,fieldMap);
			return "( " + leftNode + " " + kind.toString() + " " + rightNode + " )";
		}
	}

	/**
	 * Kinds listed in the switch are handled here whatever their operator. Everything else falls
	 * through to the window check and the operator-syntax chain below, and that chain throws for
	 * any operator it does not recognize.
	 */
	public String convertExprToStr(RexProgram program, RexNode rex,Map<Integer,String> FieldMap) {
		switch (rex.getKind()) {
			case IS_TRUE:
			case IS_FALSE:
			case IS_NOT_TRUE:
			case IS_NOT_FALSE:
				return getBooleanOperatorStr(program,rex,FieldMap);
			case AND:
			case OR:
				final List<RexNode> operands = ((RexCall) rex).getOperands();
				// More than two operands use the balanced tree. One or two are joined inside a
				// single pair of parentheses, for example ( a OR b ).
				if (operands.size() > 2) {
					return createBalancedBinaryOperatorString(rex.getKind(),operands, 0, operands.size(),program,FieldMap);
				}
				StringBuilder sqlCondition = null;
				for (RexNode operand : operands) {
					final String x = convertExprToStr(program, operand,FieldMap);
					if (sqlCondition == null) {
						sqlCondition = new StringBuilder(x);
					} else {
						sqlCondition.append(" ").append(rex.getKind().toString()).append(" ").append(x);
					}
				}
				return ("( " + sqlCondition + " )");
			case NOT:
				final RexNode operand = ((RexCall) rex).operands.get(0);
				sqlCondition = new StringBuilder(convertExprToStr(program,operand,FieldMap));
				// Operand text that starts with IF comes from the IF chain of CASE or from an IS
				// TRUE-style test and yields 1/0, so it is wrapped in bool before negation.
				boolean requiresBool = sqlCondition.toString().startsWith("IF");
				if(!requiresBool) {
					return "NOT (  " + sqlCondition + " )";
				}
				return "NOT ( bool ( "+ sqlCondition +") )";
			// The second operand holds the Sarg literal, either directly or through the program's
			// expression list. When nulls count as FALSE or UNKNOWN and every range is a single
			// point, this gives x = v for one point or x IN ( 1,3 ) for several. Otherwise RexUtil
			// expands the search into ordinary comparisons, and the result is converted again.
			case SEARCH: {
				final RexLiteral searchLiteral;
				if(((RexCall) rex).operands.get(0) instanceof  RexLocalRef){
					final int index = ((RexLocalRef) ((RexCall)rex).operands.get(1)).getIndex();
					searchLiteral = (RexLiteral)program.getExprList().get(index);
				}else{
					searchLiteral = (RexLiteral) ((RexCall) rex).operands.get(1);
				}

				final Sarg<?> sarg = searchLiteral.getValueAs(Sarg.class);
				if(sarg.nullAs == RexUnknownAs.FALSE || sarg.nullAs == RexUnknownAs.UNKNOWN){
					if(sarg.isPoints()) {
						final List<String> list = sarg.rangeSet.asRanges().stream().map(range ->
							convertExprToStr(program,
									cluster.getRexBuilder().makeLiteral(range.lowerEndpoint(), searchLiteral.getType(), true, true), FieldMap)).collect(Collectors.toList());
						final String leftOperand = convertExprToStr(program, ((RexCall) rex).operands.get(0),FieldMap);
						if(list.size() == 1) {
							return leftOperand + " = " + list.get(0);
						}else {
							return (leftOperand + " IN ( " + String.join(",", list) + " )");
						}
					}
				}
				//Expand  and convert the expression to simpler form (Conjunction of disjunctive list)
				RexNode expandedNode = RexUtil.expandSearch(cluster.getRexBuilder(), program, rex);
				return convertExprToStr(program,expandedNode,FieldMap);
			}
			case LOCAL_REF: {
				final int index = (((RexLocalRef) rex).getIndex());
				// Resolves the reference by index into the program's expression list and converts
				// that expression recursively.
				return convertExprToStr(program, (RexNode) program.getExprList().get(index),FieldMap);
			}
			case INPUT_REF:
				// Returns the mapped field text for the input index, or null when the map has no
				// entry for it.
				return FieldMap.get(((RexInputRef) rex).getIndex());
			case FIELD_ACCESS: {
				final RexFieldAccess access = (RexFieldAccess) rex;
				// Only the field name is emitted; the expression the field is read from is not
				// printed.
				return access.getField().getName();
			}
			case LITERAL:
				final RexLiteral literal = (RexLiteral) rex;
				// The digest without its type suffix is the fallback text for every literal that
				// no earlier branch catches.
				final String defaultValue = literal.computeDigest(RexDigestIncludeType.NO_TYPE);
				final RelDataTypeFamily literalFamily = literal.getType().getFamily();
				// Order matters. Time-unit and TRIM-flag symbols are caught before the boolean
				// checks, and booleans before the typed branches.
				if(literal.getValue() instanceof  TimeUnitRange){
					final String unit = EXTRACT_UNIT_MAP.get(literal.getValue());
					if (unit == null) {
						throw new RuntimeException("Function not handled: " + literal.getValue());
					}
					return "\'" + unit + "\'";
				}else if(literal.getValue() instanceof TimeUnit){
					return "\'" + literal.getValue().toString()  + "\'";
				}else if(literal.getValue() instanceof SqlTrimFunction.Flag){
					return ((SqlTrimFunction.Flag) literal.getValue()).name();
				}
				else if (rex.isAlwaysFalse()) {
					if(literal.getTypeName() == SqlTypeName.BOOLEAN && castLiteralToBool) {
						return "bool(0)";
					}
					return "0";
				} else if (rex.isAlwaysTrue()) {
					if(literal.getTypeName() == SqlTypeName.BOOLEAN && castLiteralToBool){
						return "bool(1)";
					}
					return "1";
				}else if(literal.getTypeName() == SqlTypeName.DATE || literal.getTypeName() == SqlTypeName.TIME||
						literal.getTypeName() == SqlTypeName.TIMESTAMP ||
						literal.getTypeName() == SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE || literal.getTypeName() == SqlTypeName.UUID){
					return "\'" + defaultValue + "\'";
				}else if(literalFamily.equals(SqlTypeFamily.INTERVAL_DAY_TIME) || literalFamily.equals(SqlTypeFamily.INTERVAL_YEAR_MONTH)){
					// Outside window bounds, a year-month interval prints its digest as is and a
					// day-time interval is wrapped in long().
					if(!isWindowBound)
					{
						if(literalFamily.equals(SqlTypeFamily.INTERVAL_YEAR_MONTH)){
							return defaultValue;
						}else {
							return " long( " + defaultValue + " )";
						}
					}
					// Inside a window bound, the interval is rebuilt as a SQL interval literal and
					// printed with the dialect. Its sign is -1 when getValueAs(Boolean.class) is
					// true, and year-month values use a MONTH qualifier.
					SqlIntervalLiteral sqlLiteral;
					if(literalFamily.equals(SqlTypeFamily.INTERVAL_YEAR_MONTH)) {
						sqlLiteral = SqlLiteral.createInterval(
								(literal.getValueAs(Boolean.class) ? -1 : 1), literal.getValue().toString(),
								new SqlIntervalQualifier(TimeUnit.MONTH, null, SqlImplementor.POS), SqlImplementor.POS);
					}else{
						sqlLiteral = SqlLiteral.createInterval(
								(literal.getValueAs(Boolean.class) ? -1 : 1), literal.getValueAs(String.class),
								literal.getType().getIntervalQualifier(), SqlImplementor.POS);
					}
					return (sqlLiteral.toSqlString(TalrotixSqlDialect.DEFAULT).toString());
				}else if(defaultValue.startsWith("u&")) {
					String stringValue = literal.getValueAs(String.class);
					return "\'" + stringValue.replace("'", "''") + "\'";
				}
				else if(castLiteralToExactType &&
						((literal.getType().getFamily() == SqlTypeFamily.CHARACTER && literal.getType().getPrecision() != defaultValue.length() - 2)
								|| (literal.isNull() && literal.getType().getFamily() != SqlTypeFamily.ANY && literal.getType().getFamily() != SqlTypeFamily.NULL))){
					EndpointOpUtil.DecimalInfo decimalInfo = new EndpointOpUtil.DecimalInfo();
					String castType = EndpointOpUtil.getTalrotixCastType(literal.getType(),
							decimalInfo);
					return castString(castType,defaultValue,decimalInfo);
				} else {
					return defaultValue;
				}
			case CASE:
				return rewriteCaseExpression(program,rex,FieldMap);
			// The first operand is the left side and the rest form the list; j skips index 0 and
			// adds separators from the third entry onward. The list [x,1,2] gives x IN (1, 2).
			case IN:{
				StringBuilder inResult = new StringBuilder();
				final List<String> inList = convertExprsToStrList(program,((RexCall) rex).getOperands(),FieldMap);
				int j = 0;
				inResult = new StringBuilder(inList.get(0) + " IN (");
				for (String node : inList) {
					if (j > 1) {
						inResult.append(", ");
					}
					if (j != 0) {
						inResult.append(node);
					}
					j++;
				}
				inResult.append(')');
				return inResult.toString();
			}
			case DYNAMIC_PARAM:
				// The parameter's index is passed to KI_BIND_VAR.
				return "KI_BIND_VAR(" + ((RexDynamicParam) rex).getIndex() +")";
			case IS_NOT_NULL:
				return ("NOT IS_NULL ( " + convertExprToStr(program, ((RexCall) rex).operands.get(0), FieldMap) + " )");
			case IS_NULL:
				return (" IS_NULL ( " + convertExprToStr(program, ((RexCall) rex).operands.get(0), FieldMap) + " )");
			case IS_DISTINCT_FROM:
			// Both forms call is_not_distinct_from. IS DISTINCT FROM negates that call through
			// bool.
			case IS_NOT_DISTINCT_FROM:{
				String func_expr = "is_not_distinct_from(" + convertExprToStr(program,((RexCall)rex).operands.get(0),FieldMap)
						+ ", " + convertExprToStr(program,((RexCall)rex).operands.get(1),FieldMap) + ")";
				if(rex.getKind() == SqlKind.IS_NOT_DISTINCT_FROM){
					return func_expr;
				}
				return " NOT ( BOOL (" +func_expr + " ) )";
			}
		}


		// RexOver is itself a RexCall, so it has to be caught before the operator-syntax checks.
		if (rex instanceof RexOver) {
			return convertWindowExprToStr(program,rex,FieldMap);
		} else {
			// In comparisons, a cast on one side whose input is CHAR or VARCHAR is dropped first.
			RexCall call = (RexCall) stripCastFromString(rex);
			final SqlOperator op = call.getOperator();
			StringBuilder FinalResult = new StringBuilder();
			// KI_SSQ_VAR converts its first operand and removes every single quote from it. The
			// second operand's type picks a cast unless that type is BINARY or a VARCHAR longer
			// than 256. For VARCHAR(300) the bare text is returned.
			if(op.getSyntax() == SqlSyntax.FUNCTION && op.getName().equals("KI_SSQ_VAR")){
				String expr = convertExprToStr(program, call.getOperands().get(0), FieldMap).replaceAll("'", "");
				EndpointOpUtil.DecimalInfo decimalInfo = new EndpointOpUtil.DecimalInfo();
				String castType = ((call.getOperands().get(1).getType().getSqlTypeName() != SqlTypeName.BINARY &&(call.getOperands().get(1).getType().getSqlTypeName() != SqlTypeName.VARCHAR
				|| call.getOperands().get(1).getType().getPrecision() <= 256 ))) ? EndpointOpUtil.getTalrotixCastType(call.getOperands().get(1).getType(),
						decimalInfo) : "";
				if(!castType.isEmpty()){
					return (" " + castString(castType,expr, decimalInfo));
				}
				return (expr);
			}
			else if(op.getSyntax() == SqlSyntax.SPECIAL && (op instanceof SqlCastFunction || op.getKind() == SqlKind.REINTERPRET)){
				FinalResult = new StringBuilder(getTalrotixCastFunction(program, call, FieldMap));
				return FinalResult.toString();
			}
			else if(op.getSyntax() == SqlSyntax.FUNCTION || op.getSyntax() == SqlSyntax.FUNCTION_ID ||
					(op.getSyntax() == SqlSyntax.SPECIAL && op.getKind() == SqlKind.LIKE)
					|| (op.getSyntax() == SqlSyntax.BINARY && op.getName().equals("||"))){
				if(op.getKind() == SqlKind.EXTRACT){
					return convertExtractExprToStr(program, call, FieldMap);
				}else if(op.getName().equalsIgnoreCase(TalrotixSqlOperatorTable.VERSION.getName())){
					// Returns a fixed quoted string for the version function.
					return "'PostgreSQL 9.5 (Debian 9.0-1.pgdg90+1) on x86_64-pc-linux-gnu, compiled by gcc (Debian 6.3.0-18+deb9u1) 6.3.0 20170516, 64-bit'";
				}else if(op.getName().equalsIgnoreCase(SqlStdOperatorTable.CURRENT_SCHEMA.getName())){
					// Current schema becomes a placeholder token rather than a value.
					return "$ki_current_schema$";
				}else if(op.getName().equalsIgnoreCase(TalrotixSqlOperatorTable.CURRENT_DATABASE.getName())){
					return "\'TALROTIX\'";
				}else if (op.getName().equalsIgnoreCase(TalrotixSqlOperatorTable.KI_GRAPH_CONST_OP.getName())){
					// The constant operator is unwrapped to its first operand.
					return convertExprToStr(program, call.getOperands().get(0), FieldMap);
				}
				int i = 1;
				String functionName = op.getName();
				TalrotixPlannerContext plannerContext = (TalrotixPlannerContext) cluster.getPlanner().getContext();
				List<String> nodeList = convertExprsToStrList(program, call.getOperands(),FieldMap);
				// || is printed as CONCAT and CHAR_LENGTH as LENGTH.
				if(functionName.equals("||")){
					functionName = "CONCAT";
				}else if(functionName.equals("CHAR_LENGTH")){
					functionName = "LENGTH";
				}else if(!plannerContext.getPlannerSettings().isPgRequest() && op.getKind() == SqlKind.LIKE && call.getOperands().size() == 2){
					nodeList.add("'\0'");
				}
				else if (functionName.equals("ASOF_INTERNAL")){
					// ASOF_INTERNAL becomes the conjunction of its first two operands.
					FinalResult.append("( ").append(nodeList.get(0)).append(" AND ").append(nodeList.get(1)).append(" ) ");
					return FinalResult.toString();
				}
				else if (op.getKind() == SqlKind.TRIM){
					switch (convertExprToStr(program,call.getOperands().get(0), FieldMap).toUpperCase()){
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
							assert (false);
					}
					// operands are: trim-type, characters to remove, and string
					String charToRemove = nodeList.get(1).trim();
					// A single space is what these functions trim by default, so only the string
					// operand is passed.
					if ("' '".equals(charToRemove)) {
						return functionName + "(" + nodeList.get(2)+ ")";
					}
					// Other characters are removed with a regular expression character class.
					if (charToRemove.length() >= 3 && charToRemove.startsWith("'") && charToRemove.endsWith("'")) {
						StringBuilder regex = new StringBuilder("[");
						for (char ch : charToRemove.substring(1, charToRemove.length() - 1).replace("''", "'").toCharArray()) {
							if ("\\]^-[".indexOf(ch) >= 0) {
								regex.append('\\');
							}
							regex.append(ch);
						}
						regex.append("]+");
						String patternStr = functionName.equals("ltrim") ? "^" + regex
								: functionName.equals("rtrim") ? regex + "$" : "^" + regex + "|" + regex + "$";
						return "regexp_replace(" + nodeList.get(2) + ", '" + patternStr.replace("'", "''") + "', '')";
					}
					throw new RuntimeException("TRIM with a character set other than a literal is not supported; got " + charToRemove);
				}
				// i starts at 1, so a comma follows every argument except the last. Three
				// arguments give f(a,b,c).
				FinalResult.append(functionName).append('(');
				for (String node : nodeList) {
					FinalResult.append(node);
					i++;
					if (i <= nodeList.size()) {
						FinalResult.append(',');
					}
				}
				FinalResult.append(')');
				return FinalResult.toString();
			}
			else if(op instanceof SqlDatetimeSubtractionOperator){
				final List<String> nodeList = convertExprsToStrList(program,call.getOperands(),FieldMap);
				if(call.getOperands().get(1).getType().getFamily() == SqlTypeFamily.INTERVAL_DAY_TIME || call.getOperands().get(1).getType().getFamily() == SqlTypeFamily.INTERVAL_YEAR_MONTH) {
					FinalResult.append(" ");
					FinalResult.append("TIMESTAMPADD(").append((call.getOperands().get(1).getType().getFamily() == SqlTypeFamily.INTERVAL_DAY_TIME ? "'MILLISECOND'" : "'MONTH'")).append(",( -").append(nodeList.get(1)).append("),").append(nodeList.get(0)).append(" )");
					FinalResult.append(" ");
				}else {
					String timeUnit = (call.getType().getFamily() == SqlTypeFamily.INTERVAL_DAY_TIME ? "'MILLISECOND'" :"'MONTH'");
					String functionName = "TIMESTAMPDIFF";
					FinalResult.append(functionName).append("( ").append(timeUnit).append(", ");
					int i = 1;
					// The operands are reversed so the subtracted value comes first: a - b becomes
					// TIMESTAMPDIFF( unit, b,a).
					Collections.reverse(nodeList);
					for (String node : nodeList) {
						FinalResult.append(node);
						i++;
						if (i <= nodeList.size()) {
							FinalResult.append(',');
						}
					}
					FinalResult.append(')');
				}
				return FinalResult.toString();
			}else if(op instanceof SqlDatetimePlusOperator){
				final List<String> nodeList = convertExprsToStrList(program,call.getOperands(),FieldMap);
				FinalResult.append(" ");
				// Expects the interval as the second operand:
				// TIMESTAMPADD(unit,interval,datetime).
				FinalResult.append("TIMESTAMPADD(").append((call.getOperands().get(1).getType().getFamily() == SqlTypeFamily.INTERVAL_DAY_TIME ? "'MILLISECOND'" : "'MONTH'")).append(",").append(nodeList.get(1)).append(",").append(nodeList.get(0)).append(" )");
				FinalResult.append(" ");
				return FinalResult.toString();
			}else if (op.getSyntax() == SqlSyntax.BINARY) {
				final List<String> nodeList = convertExprsToStrList(program,call.getOperands(),FieldMap);
				FinalResult.append(" ");
				// The operator name is padded with spaces, except that VECTOR_MULT, /INT,
				// VECTOR_DIV and BITWISE_OR map to bare *, / and |.
				String binaryOp = " " + op.getName() + " ";
				if(op.getName().equals("VECTOR_MULT")){
					binaryOp = "*";
				}else if(op.getName().equals("/INT") || op.getName().equals("VECTOR_DIV")){
					binaryOp = "/";
				}else if(op.getName().equals("BITWISE_OR")){
					binaryOp = "|";
				}
				FinalResult.append(" (").append(nodeList.get(0)).append(binaryOp).append(nodeList.get(1)).append(" ) ");
				FinalResult.append(" ");
				return FinalResult.toString();
			} else if(op.getSyntax() == SqlSyntax.POSTFIX  && op.getName().equals("IS TRUE")){
				// A postfix operator named IS TRUE becomes IF (x,1,0 ).
				FinalResult.append(" IF (").append(convertExprToStr(program,call.getOperands().get(0),FieldMap)).append(",1,0 )");
				return FinalResult.toString();
			}
			else if(op.getSyntax() == SqlSyntax.PREFIX){
				// A prefix operator is printed directly before its operand with no space, so
				// negation gives -x.
				FinalResult = new StringBuilder(op.getName() + convertExprToStr(program, call.getOperands().get(0), FieldMap));
				return FinalResult.toString();
			}
			else if(op.getKind() == SqlKind.DEFAULT){
				return "";
			}
			else if(op.getKind() == SqlKind.ITEM){
				RelDataType elem_type = ((RexCall)rex).operands.get(0).getType().getComponentType();
				if(elem_type == null) {
					elem_type = this.cluster.getTypeFactory().createSqlType(SqlTypeName.VARCHAR);
				}
				cluster.getRexBuilder().makeNullLiteral(elem_type);
				final RexBuilder rexBuilder = cluster.getRexBuilder();
				final TalrotixPlannerContext plannerContext =
						(TalrotixPlannerContext) cluster.getPlanner().getContext();
				RexNode indexOp = ((RexCall) rex).operands.get(1);
				// Metadata queries use 0-based indexes; shift them to 1-based
				if (plannerContext.getPlannerSettings().isMetadataQueryOnly()) {
					indexOp = rexBuilder.makeCall(SqlStdOperatorTable.PLUS,
							rexBuilder.makeLiteral(1, rexBuilder.getTypeFactory().createSqlType(SqlTypeName.INTEGER)),
							indexOp);
				}

				return ("ARRAY_ITEM( "+convertExprToStr(program, ((RexCall) rex).operands.get(0),FieldMap) + ", " + convertExprToStr(program, indexOp, FieldMap) + " )");
			}else{
				//throw if operator not handled
				throw new RuntimeException("Operator not handled:" + rex);
			}
		}
	}

	/**
	 * Converts each operand in order, so positions in the result match the operand list.
	 */
	public List<String> convertExprsToStrList(RexProgram program,List<RexNode> operandList, Map<Integer,String> FieldMap) {
		final List<String> list = new ArrayList<String>();
		for (RexNode rex : operandList) {
			list.add(convertExprToStr(program,rex,FieldMap));
		}
		return list;
	}

	/**
	 * For the comparison kinds listed, drops a CAST from one side when its input is CHAR or
	 * VARCHAR and the other side is not a cast; CAST(name AS INTEGER) = 5 becomes name = 5. If
	 * both sides or neither side is a cast, or the kind is not a comparison, the node is returned
	 * unchanged.
	 */
	public RexNode stripCastFromString(RexNode node) {
		switch (node.getKind()) {

			case IS_NOT_DISTINCT_FROM:
			case EQUALS:
			case NOT_EQUALS:
			case GREATER_THAN:
			case GREATER_THAN_OR_EQUAL:
			case LESS_THAN:
			case LESS_THAN_OR_EQUAL:
				final RexCall call = (RexCall) node;
				final RexNode o0 = call.operands.get(0);
				final RexNode o1 = call.operands.get(1);
				if (o0.getKind() == SqlKind.CAST
						&& o1.getKind() != SqlKind.CAST) {
					final RexNode o0b = ((RexCall) o0).getOperands().get(0);
					switch (o0b.getType().getSqlTypeName()) {
						case CHAR:
						case VARCHAR:
							return call.clone(call.getType(),
									ImmutableList.of(o0b, o1));
					}
				}
				if (o1.getKind() == SqlKind.CAST
						&& o0.getKind() != SqlKind.CAST) {
					final RexNode o1b = ((RexCall) o1).getOperands().get(0);
					switch (o1b.getType().getSqlTypeName()) {
						case CHAR:
						case VARCHAR:
							return call.clone(call.getType(),
									ImmutableList.of(o0, o1b));
					}
				}
		}
		return node;
	}

	/**
	 * Maps the aggregate to an output function name, marks DISTINCT with a name suffix, and takes
	 * arguments from FieldMap by input index. A FILTER wraps the arguments as IF( bool( f ) ,
	 * (args ) ,NULL). Without arguments, rexList is converted with a null program, and with
	 * neither, * or 1 is used. COUNT(*) FILTER (WHERE f) gives COUNT( IF( bool( f ) , (1 )
	 * ,NULL)).
	 */
	public String convertAggExprToStr(AggregateCall aggCall, HashMap<Integer,String> FieldMap) {
		SqlOperator op = aggCall.getAggregation();

		StringBuilder finalString = new StringBuilder();
		String inCast = "";
		String outCast = "";
		// A literal aggregate is printed as MIN over its rexList expressions.
		if(aggCall.getAggregation().getKind() == SqlKind.LITERAL_AGG){
			op = SqlStdOperatorTable.MIN;
		}
		else if(op instanceof SqlSumEmptyIsZeroAggFunction){
			op = SqlStdOperatorTable.SUM;
		}
		else if(op instanceof SqlSingleValueAggFunction){
			if(aggCall.getType().getFamily().equals(SqlTypeFamily.GEO)){
				op = TalrotixSqlOperatorTable.ST_DISSOLVE;
			}else {
				op = SqlStdOperatorTable.MIN;
				if (aggCall.getType().getFamily().equals(SqlTypeFamily.ANY) ||
						(aggCall.getType().getFamily().equals(SqlTypeFamily.CHARACTER) && aggCall.getType().getPrecision() == 2000) ||
						(aggCall.getType().getFamily().equals(SqlTypeFamily.VARIANT))) {
					inCast = "string";
				}
			}
		}
		else if(op instanceof SqlJsonArrayAggAggFunction){
			op = TalrotixSqlOperatorTable.JSON_COLLECT_LIST;
		}
		else if(op.getKind() == SqlKind.LISTAGG){
			op = SqlLibraryOperators.STRING_AGG;
		}
		// Approximate DISTINCT gives APPROX_NAME_DISTINCT, JSON collection gives JSON_COLLECT_SET,
		// and the listed kinds get a _DISTINCT suffix, so COUNT(DISTINCT x) becomes COUNT_DISTINCT
		// (x). Every other DISTINCT aggregate throws.
		if (aggCall.isDistinct()) {
			aggCall.getAggregation().getName();
			if (aggCall.isApproximate()) {
				finalString = new StringBuilder("APPROX_" + op.getName() + "_DISTINCT (");
			}
			else if(op == TalrotixSqlOperatorTable.JSON_COLLECT_LIST){
				finalString = new StringBuilder("JSON_COLLECT_SET (");
			}
			else if (op.getKind() == SqlKind.COUNT || op.getKind() == SqlKind.ARRAY_AGG
				|| op.getKind() == SqlKind.JSON_ARRAYAGG|| op.getKind() == SqlKind.JSON_OBJECTAGG
				|| op.getKind() == SqlKind.LISTAGG || op.getKind() == SqlKind.STRING_AGG
			) {
				finalString = new StringBuilder(op.getName() + "_DISTINCT (");
			}
			else {
				throw new RuntimeException("DISTINCT operation is not supported with function \"" + op.getName() + "\"");
			}
		} else {
			finalString = new StringBuilder(op.getName() + "(");
		}

		if(aggCall.filterArg > -1){
			finalString.append(" IF( bool( ").append(FieldMap.get(aggCall.filterArg)).append(" ) , (");
		}

		if (aggCall.getArgList().size() > 0) {
			for (Iterator argIterator = aggCall.getArgList().iterator(); argIterator.hasNext();) {

				int arg = (Integer) argIterator.next();
				String expr = FieldMap.get(arg);
				if(!inCast.isEmpty()){
					expr = inCast + "(" +expr+ ")";
				}
				finalString.append(expr);
				if (argIterator.hasNext()) {
					finalString.append(',');
				}
			}
		}else if(!aggCall.rexList.isEmpty()){
			List<String> nodeList = convertExprsToStrList(null, aggCall.rexList, FieldMap);
			int i = 0;

			for (String node : nodeList) {
				finalString.append(node);
				i++;
				if (i < nodeList.size()) {
					finalString.append(',');
				}
			}
		}else {
			// With no argument, a filtered aggregate counts the constant 1, since * cannot sit
			// inside the IF.
			finalString.append(aggCall.filterArg > -1 ? "1" : "*");
		}
		if(aggCall.filterArg > -1){
			finalString.append(" ) ,NULL)");
		}
		finalString.append(')');
		return finalString.toString();
	}

	/**
	 * Decimal targets take precision and scale as extra arguments, as in type(x,10,2); every other
	 * target is a single-argument call.
	 */
	private String castString(String type, String expr, EndpointOpUtil.DecimalInfo decimalInfo){
		if(decimalInfo.isDecimal){
			return  type + "(" + expr  + "," + decimalInfo.precision + "," + decimalInfo.scale + ")";
		}
		return type + "(" + expr + ")";
	}

	/**
	 * Gives the output unit name for each EXTRACT time unit. A unit missing from this map makes
	 * the LITERAL branch throw.
	 */
	private  static final Map<TimeUnitRange,String> EXTRACT_UNIT_MAP =
			ImmutableMap. <TimeUnitRange,String>builder()
					.put(TimeUnitRange.SECOND, "SECOND")
					.put(TimeUnitRange.MINUTE, "MINUTE")
					.put(TimeUnitRange.HOUR,"HOUR")
					.put(TimeUnitRange.DAY,"DAY")
					.put(TimeUnitRange.DOW,"DAYOFWEEK")
					.put(TimeUnitRange.DOY,"DAYOFYEAR")
					.put(TimeUnitRange.WEEK,"WEEK")
					.put(TimeUnitRange.MONTH,"MONTH")
					.put(TimeUnitRange.QUARTER,"QUARTER")
					.put(TimeUnitRange.YEAR,"YEAR")
					.put(TimeUnitRange.MILLISECOND,"MILLISECOND")
					.put(TimeUnitRange.EPOCH,"SECS_SINCE_EPOCH")
					.build();
}
