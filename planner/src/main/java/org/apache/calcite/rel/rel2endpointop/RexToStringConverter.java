package org.apache.calcite.rel.rel2endpointop;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;
import com.talrotix.planner.TalrotixPlannerContext;

import java.nio.charset.StandardCharsets;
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
import org.apache.calcite.rex.RexVisitorImpl;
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
import org.apache.calcite.sql.type.SqlTypeUtil;
import org.apache.calcite.util.Sarg;

public class RexToStringConverter {
    private final RelOptCluster cluster;
    private boolean isWindowBound = false;
    private boolean castLiteralToExactType = false;
    private boolean castLiteralToBool = true;

    RexToStringConverter(RelOptCluster cluster)
    {
        this.cluster = cluster;
    }

    RexToStringConverter(RelOptCluster cluster, boolean castLiteralToExactType)
    {
        this.cluster = cluster;
        this.castLiteralToExactType = castLiteralToExactType;
    }

    public String convertConditionToJsonString(RexNode condition, HashMap<Integer, String> relNodeFields)
    {
        String expr = convertExprToStr(null, condition, relNodeFields);
        return expr;
    }

    public String getTalrotixCastFunction(RexProgram program, RexCall call, Map<Integer, String> relNodeFields)
    {
        RelDataTypeFamily castOperandFamily = call.getOperands().get(0).getType().getFamily();
        RelDataTypeFamily castOperatorFamily = call.getType().getFamily();
        String expr = convertExprToStr(program, call.getOperands().get(0), relNodeFields);

        if (!castLiteralToExactType &&
                (castOperandFamily == SqlTypeFamily.DATETIME
                 || castOperandFamily == SqlTypeFamily.DATE
                 || castOperandFamily == SqlTypeFamily.ANY) &&
                (castOperatorFamily == SqlTypeFamily.STRING
                || (castOperatorFamily == SqlTypeFamily.CHARACTER &&
                    (call.getType().getPrecision() < 1 || call.getType().getPrecision() > 256)))) {
            return expr; // date/time values are passed through without an explicit cast to string
        }

        // extra bytes needed for multi-byte characters in char conversions
        int extraSpaces = 0;
        RelDataType operandType = call.getOperands().get(0).getType();
        if (SqlTypeUtil.inCharFamily(call.getType()) && SqlTypeUtil.inCharFamily(operandType)) {
            if (SqlTypeUtil.comparePrecision(call.getType().getPrecision(),
                operandType.getPrecision()) >= 0) {
                extraSpaces = utf8ExtraBytes(program, call.getOperands().get(0));
            }
        }

        EndpointOpUtil.DecimalInfo decimalInfo = new EndpointOpUtil.DecimalInfo();
        String type = EndpointOpUtil.getTalrotixCastType(call.getType(), decimalInfo, extraSpaces);

        return castString(type,expr,decimalInfo) + " ";
    }

    private static int utf8ExtraBytes(RexProgram program, RexNode rex) {
        final int[] cum = {0};
        rex.accept(new RexVisitorImpl<Void>(true) {
            @Override
            public Void visitLocalRef(RexLocalRef inputRef) {
                if (program != null) {
                    RexNode r = program.getExprList().get(inputRef.getIndex());
                    r.accept(this);
                }
                return null;
            }

            @Override
            public Void visitLiteral(RexLiteral literal) {
                if (SqlTypeUtil.inCharFamily(literal.getType()) && !literal.isNull()) {
                    String f = literal.getValueAs(String.class);
                    cum[0] += f.getBytes(StandardCharsets.UTF_8).length - f.length();
                }
                return null;
            }
        });
        return cum[0];
    }

    public String rewriteCaseExpression(RexProgram program, RexNode rex, Map<Integer, String> relNodeFields)
    {
        boolean optimizedCase = true;
        RexNode caseNodeWhen;
        RexNode caseNodeThen;
        RexNode caseNodeElse;
        List<RexNode> caseNodeList =  ((RexCall) rex).getOperands();
        List<RexNode> whenVals = Expressions.list();
        List<RexNode> thenVals = Expressions.list();
        RexNode caseValue;
        if(caseNodeList.size()%2 == 0) {
            caseValue = caseNodeList.get(0);
            for(int i = 1;i < caseNodeList.size() - 1 ;i = i + 2) {
                whenVals.add(caseNodeList.get(i));
                thenVals.add(caseNodeList.get(i+1));
            }
        } else {
            caseValue = null;
            for(int i = 0;i < caseNodeList.size() - 1;i = i + 2) {
                whenVals.add(caseNodeList.get(i));
                thenVals.add(caseNodeList.get(i+1));
            }
        }
        caseNodeElse = caseNodeList.get(caseNodeList.size() - 1);

        RexNode deducedConditionVariable = null;
        List<RexNode> justValues = new ArrayList<>();
        List<RexNode> thenValues = new ArrayList<>();

        for(int i =0;i<whenVals.size();i++)
        {
            caseNodeWhen = whenVals.get(i);
            if(caseNodeWhen instanceof RexLocalRef)
                caseNodeWhen = program.expandLocalRef((RexLocalRef)caseNodeWhen);

            if(caseNodeWhen.getKind().equals(SqlKind.EQUALS)) {
                List<RexNode> conditionOperands= ((RexCall) caseNodeWhen).getOperands();
                List<RexNode> caseOperands =  conditionOperands.stream().skip(1).collect(Collectors.toList());
                optimizedCase = caseOperands.stream().allMatch(c -> c instanceof RexLiteral);
                if (conditionOperands.get(0).getKind().equals(SqlKind.INPUT_REF) &&
                        optimizedCase)	{
                    if (deducedConditionVariable == null) {
                        deducedConditionVariable = conditionOperands.get(0);
                    } else if (((RexInputRef)deducedConditionVariable).getName() !=
                            ((RexInputRef)conditionOperands.get(0)).getName()) {
                        optimizedCase = false;
                    }
                    if (optimizedCase) {
                        justValues.addAll(caseOperands);
                    }

                    caseNodeThen = thenVals.get(i);
                    if (caseNodeThen instanceof RexLocalRef) {
                        caseNodeThen = program.expandLocalRef((RexLocalRef)caseNodeThen);
                    }

                    if(caseNodeThen.getKind() == SqlKind.LITERAL && !(RexLiteral.isNullLiteral(caseNodeThen))) {
                        thenValues.addAll(Collections.nCopies(caseOperands.size(), caseNodeThen));
                    } else {
                        optimizedCase = false;
                    }

                } else {
                    optimizedCase = false;
                }
            } else {
                optimizedCase = false;
            }
            if(optimizedCase == false) { // fall back to inner case statements
                break;
            }
        }

        StringBuilder newFinalStr = new StringBuilder();
        if (optimizedCase) {
            //temporarily set 'castLiteralToExactType=false' to avoid casting case expr if (CASE a = 1 THEN 1 ELSE 2 END)
            boolean tempCastLiteralToType = castLiteralToExactType;
            castLiteralToExactType = false;
            castLiteralToBool = false;
            newFinalStr.append(" CASE( ");
            newFinalStr.append(convertExprToStr(program,deducedConditionVariable, relNodeFields)).append(", { ");
            for (int i = 0; i < justValues.size(); i++) {
                newFinalStr.append(convertExprToStr(program,justValues.get(i), relNodeFields));
                if (i < justValues.size() - 1) {
                    newFinalStr.append(",");
                }
            }
            newFinalStr.append(" } ");

            if (thenValues != null) {
                newFinalStr.append(", { ");
                for (int i = 0; i < thenValues.size(); i++) {
                    newFinalStr.append(convertExprToStr(program,thenValues.get(i), relNodeFields));
                    if (i < thenValues.size() - 1) {
                        newFinalStr.append(",");
                    }
                }
                newFinalStr.append(" } ");
            }
            if (caseNodeElse != null) {
                newFinalStr.append(", ").append(convertExprToStr(program,caseNodeElse, relNodeFields));
            } else {
                newFinalStr.append(" ,NULL ");
            }
            newFinalStr.append(" ) ");
            castLiteralToExactType = tempCastLiteralToType;
            castLiteralToBool = true;
        } else {
            int caseCount = 0;
            for (int i = 0; i < whenVals.size(); i++) {
                newFinalStr.append("IF ( ");
                caseCount++;
                newFinalStr.append(convertExprToStr(program,whenVals.get(i), relNodeFields));
                newFinalStr.append(", ");
                newFinalStr.append(convertExprToStr(program,thenVals.get(i), relNodeFields));

                if (i + 1 == whenVals.size()) {
                    if (caseNodeElse != null) {
                        newFinalStr.append(", ").append(convertExprToStr(program,caseNodeElse, relNodeFields)).append(")");
                    } else {
                        newFinalStr.append(" ,NULL )");
                    }
                    caseCount--;
                } else {
                    newFinalStr.append(", ");
                }
            }

            for (int i = 0; i < caseCount ; i++) {
                newFinalStr.append(")");
            }
        }
        return newFinalStr.toString();
    }

    public String convertExtractExprToStr(RexProgram program, RexNode rex, Map<Integer, String> relNodeFields) {
        RexCall call = (RexCall) rex;
        String input = convertExprToStr(program,call.getOperands().get(1), relNodeFields);
        String timeUnit = convertExprToStr(program, call.getOperands().get(0), relNodeFields);

        if (timeUnit == null) {
            throw new RuntimeException("Function not handled: "+ timeUnit);
        }

        if (timeUnit.equalsIgnoreCase("'MILLISECOND'")) {
            timeUnit = "MSEC";
        }

        String functionName = timeUnit.replaceAll("'","");
        return functionName + "( "+ input +") ";
    }

    public String getWindowBound(RexProgram program, RexWindowBound rexWindowBound, Map<Integer, String> relNodeFields) {
        if (rexWindowBound.isCurrentRow()) return rexWindowBound.toString();
        String boundedStr = "";
        if (rexWindowBound.isPreceding()) {
            if (rexWindowBound.isUnbounded()) return rexWindowBound.toString();

            isWindowBound = true;
            if (rexWindowBound.getOffset() != null) {
                boundedStr = convertExprToStr(program,rexWindowBound.getOffset(), relNodeFields);
            }

            boundedStr += " " + SqlKind.PRECEDING;
            isWindowBound = false;
        } else if (rexWindowBound.isFollowing()) {
            if (rexWindowBound.isUnbounded())
                return rexWindowBound.toString();

            isWindowBound = true;
            if (rexWindowBound.getOffset() != null) {
                boundedStr = convertExprToStr(program,rexWindowBound.getOffset(), relNodeFields);
            }

            boundedStr += " " + SqlKind.FOLLOWING;
            isWindowBound = false;
        } else {
            throw new AssertionError("Unsupported Window bound: " + rexWindowBound);
        }
        return boundedStr;
    }

    public String convertWindowExprToStr(RexProgram program, RexNode rex, Map<Integer, String> relNodeFields) {
        SqlOperator windowOp = ((RexOver) rex).getOperator();

        if (windowOp instanceof SqlSumEmptyIsZeroAggFunction) {
            windowOp = SqlStdOperatorTable.SUM;
        }
        final StringBuilder sb = new StringBuilder(windowOp.getName());
        sb.append("(");
        if (((RexOver) rex).isDistinct()) {
            sb.append("DISTINCT ");
        }
        List<RexNode> operands = ((RexOver) rex).getOperands();
        if (operands.size() == 0
                && windowOp instanceof SqlCountAggFunction) {
            sb.append("*");
        } else {
            for (int i = 0; i < operands.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                RexNode operand = operands.get(i);
                sb.append(convertExprToStr(program, operand, relNodeFields));
            }
        }
        sb.append(")");
        if (((RexOver) rex).ignoreNulls())
            sb.append(" IGNORE NULLS ");
        sb.append(" OVER (");
        int clauseCount = 0;
        ImmutableList<RexNode> partitionKeys = ((RexOver) rex).getWindow().partitionKeys;
        ImmutableList<RexFieldCollation> orderkeys = ((RexOver) rex).getWindow().orderKeys;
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
                sb.append(convertExprToStr(program, partitionKey, relNodeFields));
            }
        }
        if (orderkeys.size() > 0) {
            if (clauseCount++ > 0) {
                sb.append(' ');
            }
            sb.append("ORDER BY ");
            for (int i = 0; i < orderkeys.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                RexFieldCollation orderKey = orderkeys.get(i);
                sb.append(convertExprToStr(program, orderKey.left, relNodeFields));
                if (orderKey.getDirection() != null) {
                    sb.append("  ").append(orderKey.getDirection().shortString);
                    sb.append(" NULLS ").append(orderKey.getNullDirection().toString());
                }
            }
        }

        // Frame clause: ROWS/RANGE BETWEEN <bound> AND <bound>, skipped for the default unbounded frame
        if (((RexOver) rex).getWindow() != null) {
            final boolean rows = ((RexOver) rex).getWindow().isRows();
            final RexWindowBound lower = ((RexOver) rex).getWindow().getLowerBound();
            final RexWindowBound upper = ((RexOver) rex).getWindow().getUpperBound();
            if (clauseCount++ > 0) {
                sb.append(' ');
            }
            if (((RexOver) rex).getOperator().allowsFraming()) {
                final RexWindowExclusion exclude = ((RexOver) rex).getWindow().getExclude();
                final boolean simple = orderkeys.isEmpty()
                        && lower.isUnbounded()
                        && lower.isPreceding()
                        && upper.isUnbounded()
                        && upper.isFollowing()
                        && exclude == RexWindowExclusion.EXCLUDE_NO_OTHER;
                if (!simple) {
                    if (rows) {
                        sb.append("ROWS BETWEEN ");
                    } else {
                        sb.append("RANGE BETWEEN ");
                    }
                    sb.append(getWindowBound(program, lower, relNodeFields));
                    sb.append(" AND ");
                    sb.append(getWindowBound(program, upper, relNodeFields));
                    if (exclude != RexWindowExclusion.EXCLUDE_NO_OTHER) {
                        sb.append(" ").append(exclude);
                    }
                }
            }
            sb.append(")");
        }
        return sb.toString();
    }

    public String getBooleanOperatorStr(RexProgram program, RexNode rex, Map<Integer, String> relNodeFields) {
        String operand = convertExprToStr(program,((RexCall)rex).operands.get(0), relNodeFields);
        switch(rex.getKind()) {
            case IS_TRUE:
                return "IF ( bool( " + operand + " ) != 0 and NOT IS_NULL ( bool( " + operand + " ) ) ,1,0 )";
            case IS_FALSE:
                return "IF ( bool( " + operand + " ) = 0  ,1,0 )";
            case IS_NOT_TRUE:
                return "IF ( bool( " + operand + " ) != 0 and NOT IS_NULL ( bool( " + operand + " ) ) ,0,1 )";
            case IS_NOT_FALSE:
                return "IF ( bool( " + operand + " ) = 0  ,0,1 )";
            default:
                return "";
        }
    }


    public String createBalancedBinaryOperatorString(final SqlKind kind,
                                                     final List<RexNode> nodes, final int start,
                                                     final int end,
                                                     final RexProgram program,
                                                     final Map<Integer, String> relNodeFields) {
        assert start < end && end <= nodes.size();
        if (start + 1 == end) {
            return convertExprToStr(program, nodes.get(start), relNodeFields);
        } else {
            final int mid = (end - start) / 2 + start;
            final String x = createBalancedBinaryOperatorString(kind, nodes,
                    start, mid, program, relNodeFields);
            final String y = createBalancedBinaryOperatorString(kind, nodes,
                    mid, end, program, relNodeFields);
            return "( " + x + " "
                    + kind.toString() + " " + y + " )";
        }
    }

    public String convertExprToStr(RexProgram program, RexNode rex, Map<Integer, String> relNodeFields) {

        switch(rex.getKind()) {
            case SEARCH:
                RexNode selType = ((RexCall) rex).operands.get(1);
                if (selType instanceof RexLocalRef) {
                    int index =  ((RexLocalRef)selType).getIndex();
                    selType = program.getExprList().get(index);
                }
                RexLiteral rLiteral = (RexLiteral)selType;
                Sarg sarg2 = rLiteral.getValueAs(Sarg.class);
                if ((sarg2.nullAs == RexUnknownAs.FALSE || sarg2.nullAs == RexUnknownAs.UNKNOWN) && sarg2.isPoints()) {
                    List<String> orSetsToString = (List<String>) sarg2.rangeSet.asRanges().stream().map(rangeSet -> convertExprToStr(program, cluster.getRexBuilder().makeLiteral(((Range) rangeSet).lowerEndpoint(), rLiteral.getType(), true, true), relNodeFields))
                            .collect(Collectors.toList());
                    String column = convertExprToStr(program, ((RexCall) rex).operands.get(0), relNodeFields);

                    if (orSetsToString.size() == 1) {
                        return column + " = " + orSetsToString.get(0);
                    } else {
                        return column + " IN ( " + String.join(",", orSetsToString) + " )";
                    }
                } else {
                    RexNode newNode = RexUtil.expandSearch(this.cluster.getRexBuilder(), program, rex);
                    return convertExprToStr(program, newNode, relNodeFields);

                }
            case IS_TRUE:
            case IS_FALSE:
            case IS_NOT_TRUE:
            case IS_NOT_FALSE:
                return getBooleanOperatorStr(program, rex, relNodeFields);
            case AND:
            case OR:
                List<RexNode> andOrOperands = ((RexCall) rex).getOperands();
                if (andOrOperands.size() > 2 ) {
                    return createBalancedBinaryOperatorString(rex.getKind(),andOrOperands,0,andOrOperands.size(),program, relNodeFields);
                }
                StringBuilder sqlCondition = null;
                for (final RexNode operand : andOrOperands) {
                    String x = convertExprToStr(program, operand, relNodeFields);
                    if (sqlCondition == null) {
                        sqlCondition = new StringBuilder(x);
                    } else {
                        sqlCondition.append(" ").append(rex.getKind().toString()).append(" ").append(x);
                    }
                }
                return "( " + sqlCondition + " )";
            case NOT:
                RexNode operand = ((RexCall) rex).operands.get(0);
                sqlCondition = new StringBuilder(convertExprToStr(program, operand, relNodeFields));
                boolean flag = sqlCondition.toString().startsWith("IF");
                if(flag)
                    return "NOT ( bool ( " + sqlCondition+ ") )";
                return "NOT (  " + sqlCondition + " )";
            case LOCAL_REF:
                int index =  ((RexLocalRef)rex).getIndex();
                RexNode ref = program.getExprList().get(index);
                return convertExprToStr(program, ref, relNodeFields);
            case INPUT_REF:
                RexInputRef inputRef =  (RexInputRef)rex;
                return relNodeFields.get(inputRef.getIndex());
            case FIELD_ACCESS:
                RexFieldAccess fAccess =  (RexFieldAccess)rex;
                return fAccess.getField().getName();
            case LITERAL:
                RexLiteral literal = (RexLiteral) rex;
                String value = literal.computeDigest(RexDigestIncludeType.NO_TYPE);
                RelDataTypeFamily family =  literal.getType().getFamily();
                if (literal.getValue() instanceof TimeUnitRange) {
                    String val = EXTRACT_UNIT_MAP.get(literal.getValue());
                    if (val == null) {
                        throw new RuntimeException("Function not handled: " + literal.getValue());
                    }
                    return "'" + (val) + "'";
                } else if (literal.getValue() instanceof TimeUnit) {
                    return "'" + literal.getValue().toString() + "'";
                } else if (literal.getValue() instanceof SqlTrimFunction.Flag) {
                    return ((SqlTrimFunction.Flag)(literal).getValue()).name();
                } else if(rex.isAlwaysFalse()) {
                    if(literal.getTypeName() == SqlTypeName.BOOLEAN && castLiteralToBool)
                        return "bool(0)";
                    return "0";
                } else if(rex.isAlwaysTrue()) {
                    if(literal.getTypeName() == SqlTypeName.BOOLEAN && castLiteralToBool)
                        return "bool(1)";
                    return "1";
                } else if (literal.getTypeName() == SqlTypeName.DATE ||
                        literal.getTypeName() == SqlTypeName.TIME ||
                        literal.getTypeName() == SqlTypeName.TIMESTAMP ||
                        literal.getTypeName() == SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE ||
                        literal.getTypeName() == SqlTypeName.UUID) {
                    return"'" + (value) + "'";
                } else if(literal.getTypeName() == SqlTypeName.GEOMETRY && !literal.isNull()) {
                    return "'" + (value) + "'";
                } else if(!family.equals(SqlTypeFamily.INTERVAL_DAY_TIME)
                        && !family.equals(SqlTypeFamily.INTERVAL_YEAR_MONTH)) {
                    String inquotes = value;
                    if(value.startsWith("u&")) { // unicode literal: use its plain string value
                        String strvalue = literal.getValueAs(String.class);
                        inquotes = "'" + strvalue.replace("'", "''") + "'";
                        return inquotes;
                    } else if(castLiteralToExactType &&
                            ((literal.getType().getFamily() == SqlTypeFamily.CHARACTER
                                    && !literal.isNull()
                                    && literal.getType().getPrecision() !=
                                            literal.getValueAs(String.class).length())
                             || (literal.isNull() && literal.getType().getFamily() != SqlTypeFamily.ANY
                                    && literal.getType().getFamily() != SqlTypeFamily.NULL)
                             || SqlTypeName.APPROX_TYPES.contains(literal.getTypeName()))) {
                        // Compute the extra bytes needed for multi-byte characters in CHAR/VARCHAR
                        int extraSpaces = utf8ExtraBytes(null, literal);
                        // cast the literal to type
                        EndpointOpUtil.DecimalInfo decimalInfo = new EndpointOpUtil.DecimalInfo();
                        String type = EndpointOpUtil.getTalrotixCastType(literal.getType(),
                                                                         decimalInfo, extraSpaces);
                        return castString(type,inquotes,decimalInfo);
                    }
                    return inquotes;
                } else {
                    if (!isWindowBound) {
                        if(family.equals(SqlTypeFamily.INTERVAL_YEAR_MONTH)) {
                            return value;
                        }
                        return  " long( " + value + " )";
                    }

                    SqlIntervalLiteral sqlIntervalLiteral;
                    if (family.equals(SqlTypeFamily.INTERVAL_YEAR_MONTH)) {
                        sqlIntervalLiteral = SqlLiteral.createInterval(
                                (literal.getValueAs(Boolean.class) ? -1 : 1), ((Object) literal.getValue()).toString(),
                                new SqlIntervalQualifier(TimeUnit.MONTH, null, SqlImplementor.POS),
                                SqlImplementor.POS);
                    } else {
                        sqlIntervalLiteral = SqlLiteral.createInterval(
                                (literal.getValueAs(Boolean.class) ? -1 : 1), literal.getValueAs(String.class),
                                literal.getType().getIntervalQualifier(),
                                SqlImplementor.POS);
                    }
                    return sqlIntervalLiteral.toSqlString( TalrotixSqlDialect.DEFAULT ).toString();
                }
            case CASE:
                return rewriteCaseExpression(program,rex, relNodeFields);
            case IN:
                StringBuilder inResult = new StringBuilder();
                List<RexNode> inOperandList = ((RexCall) rex).getOperands();
                List<String> inList = convertExprsToStrList(program, inOperandList, relNodeFields);
                inResult = new StringBuilder(inList.get(0) + " IN (");
                int j = 0;
                for(String node : inList) {
                    if(j>1) {
                        inResult.append(", ");
                    }
                    if(j!=0) {
                        inResult.append(node);
                    }
                    j++;
                }
                inResult.append(')');
                return inResult.toString();
            case DYNAMIC_PARAM:
                return "KI_BIND_VAR(" + ((RexDynamicParam) rex).getIndex()+")";

            case IS_NOT_NULL:
                return "NOT IS_NULL ( " + convertExprToStr(program,((RexCall)rex).operands.get(0), relNodeFields) + " )";
            case IS_NULL:
                return " IS_NULL ( " + convertExprToStr(program,((RexCall)rex).operands.get(0), relNodeFields) + " )";
            case IS_DISTINCT_FROM:
            case IS_NOT_DISTINCT_FROM:
                String funcName =  "is_not_distinct_from(" + convertExprToStr(program, ((RexCall)rex).operands.get(0), relNodeFields) + ", " + convertExprToStr(program, ((RexCall)rex).operands.get(1), relNodeFields) + ")";
                if(rex.getKind() == SqlKind.IS_NOT_DISTINCT_FROM)
                    return funcName;
                return " NOT ( BOOL (" + funcName + " ) )";


        }
        if (rex instanceof RexOver) {
            return convertWindowExprToStr(program, rex, relNodeFields);
        }
        RexCall call = (RexCall) stripCastFromString(rex);
        SqlOperator op = call.getOperator();
        StringBuilder finalResult = new StringBuilder();
        String functionName;

        // Special cases first
        if (op.getSyntax() == SqlSyntax.FUNCTION && op.getName().equals("KI_SSQ_VAR")) {
            final String column = convertExprToStr(program, call.getOperands().get(0), relNodeFields).replaceAll("'", "");

            final RelDataType dstType = call.getOperands().get(1).getType();
            if (dstType.getSqlTypeName() == SqlTypeName.BINARY && dstType.getPrecision() > 0) {
                return " vector("+column+","+dstType.getPrecision()+")";
            }

            EndpointOpUtil.DecimalInfo decimalInfo = new EndpointOpUtil.DecimalInfo();
            functionName =
                     (call.getOperands().get(1).getType().getSqlTypeName() == SqlTypeName.BINARY) ||
                     (call.getOperands().get(1).getType().getSqlTypeName() == SqlTypeName.VARCHAR
                         && call.getOperands().get(1).getType().getPrecision() > 256) ?
                     ""
                     : // Do not cast binaries or long strings
                     EndpointOpUtil.getTalrotixCastType(
                             call.getOperands().get(1).getType()
                             , decimalInfo);

            if (!functionName.isEmpty()) {
                return " " + castString(functionName, column, decimalInfo);
            } else {
                return column;
            }

        } else if (op.getSyntax() == SqlSyntax.FUNCTION && op.getName().equals("KI_RUNTIME_FILTER")) {
            // Operands: filter name, join column and an optional literal row count;
            // the row count is appended as an extra argument when present.
            final String joinName = convertExprToStr(program, call.getOperands().get(0), relNodeFields).replaceAll("'", "");
            final String joinColumn = convertExprToStr(program, call.getOperands().get(1), relNodeFields);
            String filterRows = "";
            if (call.getOperands().size() > 2) {
                RexNode opFilterRows = call.getOperands().get(2);
                if ((opFilterRows instanceof RexLocalRef) && (program != null)) {
                    opFilterRows = program.expandLocalRef((RexLocalRef) opFilterRows);
                }
                if (opFilterRows instanceof RexLiteral) {
                    final RexLiteral literal = (RexLiteral) opFilterRows;
                    filterRows = ", " + literal.getValueAs(Long.class);
                }
            }
            return joinName.trim() + "("+joinColumn.trim() + filterRows + ")";
        }
        else if (op.getSyntax() == SqlSyntax.SPECIAL
                && (op instanceof SqlCastFunction || op.getKind() == SqlKind.REINTERPRET)) {
            finalResult = new StringBuilder(getTalrotixCastFunction(program,call, relNodeFields));
            return finalResult.toString();
        } else if (!(op.getSyntax() == SqlSyntax.FUNCTION || op.getSyntax() == SqlSyntax.FUNCTION_ID
                || ((op.getSyntax() == SqlSyntax.SPECIAL) && (op.getKind() == SqlKind.LIKE)) ||
                (op.getSyntax() == SqlSyntax.BINARY && op.getName().equals("||")))) {
            if (op instanceof SqlDatetimeSubtractionOperator) {
                List<String> nodeList = convertExprsToStrList(program, call.getOperands(), relNodeFields);
                if (call.getOperands().get(1).getType().getFamily() == SqlTypeFamily.INTERVAL_DAY_TIME
                        || call.getOperands().get(1).getType().getFamily()
                        == SqlTypeFamily.INTERVAL_YEAR_MONTH) {
                    String unit = (call.getOperands().get(1).getType().getFamily() == SqlTypeFamily.INTERVAL_DAY_TIME)
                            ? "'MILLISECOND'" : "'MONTH'";
                    finalResult.append(" ");
                    finalResult.append("TIMESTAMPADD(")
                            .append(unit).append(
                                    ",( -")
                            .append(nodeList.get(1))
                            .append("),")
                            .append(nodeList.get(0))
                            .append(" )");
                    finalResult.append(" ");
                } else {
                    functionName = "TIMESTAMPDIFF";
                    String unit = (call.getType().getFamily() == SqlTypeFamily.INTERVAL_DAY_TIME)
                            ? "'MILLISECOND'" : "'MONTH'";
                    finalResult.append(functionName).append("( ").append(unit).append(", ");
                    int i = 1;
                    // TIMESTAMPDIFF takes the operands in reverse order
                    Collections.reverse(nodeList);
                    for (String node : nodeList) {
                        finalResult.append(node);
                        i++;
                        if (i <= nodeList.size()) {
                            finalResult.append(',');
                        }
                    }
                    finalResult.append(')');
                }
                return finalResult.toString();
            } else if (op instanceof SqlDatetimePlusOperator) {
                List<String> nodeList = convertExprsToStrList(program, call.getOperands(), relNodeFields);
                String unit = (call.getOperands().get(1).getType().getFamily()
                        == SqlTypeFamily.INTERVAL_DAY_TIME) ? "'MILLISECOND'" : "'MONTH'";
                finalResult.append(" ");
                finalResult.append("TIMESTAMPADD(").append(unit).append(",").append(nodeList.get(1))
                        .append(",")
                        .append(nodeList.get(0)).append(" )");
                finalResult.append(" ");
                return finalResult.toString();
            } else if (op.getSyntax() == SqlSyntax.BINARY) {
                List<String> nodeList = convertExprsToStrList(program, call.getOperands(), relNodeFields);
                finalResult.append(" ");
                String operator = ' ' + op.getName() + ' ';
                if (op.getName().equals("VECTOR_MULT")) {
                    operator = "*";
                } else if ((op.getName().equals("/INT")) || (op.getName().equals("VECTOR_DIV"))) {
                    operator = "/";
                } else if (op.getName().equals("BITWISE_OR")) {
                    operator = "|";
                }
                finalResult.append(" (").append(nodeList.get(0)).append(operator).append(nodeList.get(1)).append(" ) ");
                finalResult.append(" ");
                return finalResult.toString();
            }  else if (op.getSyntax() == SqlSyntax.POSTFIX && op.getName().equals("IS TRUE")) {
                finalResult.append(" IF (").append(convertExprToStr(program,call.getOperands().get(0), relNodeFields)).append(",1,0 )");
                return finalResult.toString();
            } else if (op.getSyntax() == SqlSyntax.PREFIX) {
                functionName = op.getName();
                finalResult = new StringBuilder(functionName + convertExprToStr(program, call.getOperands().get(0), relNodeFields));
                return finalResult.toString();
            }
            else if (op.getKind() == SqlKind.DEFAULT) {
                return "";
            }
            else if (op.getKind() == SqlKind.ITEM) {
                RelDataType elemType = ((RexCall) rex).operands.get(0).getType().getComponentType();
                if (elemType == null) {
                    elemType = cluster.getTypeFactory().createSqlType(SqlTypeName.VARCHAR);
                }
                cluster.getRexBuilder().makeNullLiteral(elemType);
                RexBuilder rexBuilder = cluster.getRexBuilder();
                TalrotixPlannerContext ctx =  (TalrotixPlannerContext) ((cluster.getPlanner().getContext()));
                RexNode indexOp = ((RexCall) rex).operands.get(1);
                // metadata queries use zero-based indexes
                if (ctx.getPlannerSettings().isMetadataQueryOnly()) {
                    indexOp = rexBuilder.makeCall(SqlStdOperatorTable.PLUS,
                            rexBuilder.makeLiteral(1,
                                    rexBuilder.getTypeFactory().createSqlType(SqlTypeName.INTEGER)), indexOp);
                }
                return "ARRAY_ITEM( " + convertExprToStr(program, ((RexCall) rex).operands.get(0), relNodeFields)
                        + ", " + convertExprToStr(program, indexOp, relNodeFields) + " )";
            }
            throw new RuntimeException("Operator not handled:" + rex);
        }
        else if(  op.getKind() == SqlKind.EXTRACT) {
            return convertExtractExprToStr(program,call, relNodeFields);
        } else if(op.getName().equalsIgnoreCase(TalrotixSqlOperatorTable.VERSION.getName())) {
            return "'PostgreSQL 9.5 (Debian 9.0-1.pgdg90+1) on x86_64-pc-linux-gnu, compiled by gcc (Debian 6.3.0-18+deb9u1) 6.3.0 20170516, 64-bit'";
        } else if(op.getName().equalsIgnoreCase(SqlStdOperatorTable.CURRENT_SCHEMA.getName())) {
            return "$ki_current_schema$";
        } else if (op.getName().equalsIgnoreCase(TalrotixSqlOperatorTable.CURRENT_DATABASE.getName()) ||
                op.getName().equalsIgnoreCase(SqlStdOperatorTable.CURRENT_CATALOG.getName())) {
            return "'TALROTIX'";
        } else if (op.getName().equalsIgnoreCase(TalrotixSqlOperatorTable.KI_GRAPH_CONST_OP.getName())) {
          return convertExprToStr(program, call.getOperands().get(0), relNodeFields);
        } else {
            int i = 1;
            functionName = op.getName();
            TalrotixPlannerContext ctx =  (TalrotixPlannerContext) ((cluster.getPlanner().getContext()));
            List<String> nodeList = convertExprsToStrList(program, call.getOperands(), relNodeFields);
            if(functionName.equals("||"))
            {
                functionName = "CONCAT";
            }
            else if(functionName.equals("CHAR_LENGTH")) {
                functionName = "LENGTH";
            }
            else if(functionName.equals("OCTET_LENGTH")) {
                functionName = "LENGTH";
            }
            else if (!ctx.getPlannerSettings().isPgRequest() && (op.getKind() == SqlKind.LIKE
                    && call.getOperands().size() == 2)) {
                nodeList.add("'\u0000'");
            }
            else if(functionName.equals("ASOF_INTERNAL")) {
                finalResult.append("( ").append(nodeList.get(0)).append(" AND ").append(nodeList.get(1)).append(" ) ");
                return finalResult.toString();
            } else if (op.getKind() == SqlKind.TRIM) {
                String trimType = convertExprToStr(program, call.getOperands().get(0), relNodeFields);
                switch (trimType.toUpperCase()) {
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
                        // The parser will choose one of the above options.
                        assert(false);
                }

                // operands are: trim-type, character to remove, and string
                String charToRemove = nodeList.get(1).trim();
                if ("' '".equals(charToRemove)) {
                    // Use Talrotix's native implementation of TRIM
                    return functionName + "(" + nodeList.get(2) + ")";
                }

                // A string literal set of characters to remove is turned into
                // a regular expression character class.
                if (charToRemove.length() >= 3
                        && charToRemove.startsWith("'") && charToRemove.endsWith("'")) {

                    StringBuilder regex = new StringBuilder("[");
                    charToRemove = charToRemove.substring(1, charToRemove.length() - 1).replace("''", "'");
                    for (char ch : charToRemove.toCharArray()) {
                        // escape any special character
                        if ("\\]^-[".indexOf(ch) >= 0) {
                            regex.append('\\');
                        }
                        regex.append(ch);
                    }
                    regex.append("]+");

                    // Anchor the pattern at the start, the end or both, depending on the trim type.
                    String patternStr;
                    if (functionName.equals("ltrim")) {
                        patternStr = "^" + regex;
                    } else if (functionName.equals("rtrim")) {
                        patternStr = regex + "$";
                    } else {
                        patternStr = "^" + regex + "|" + regex + "$";
                    }
                    return "regexp_replace(" + nodeList.get(2) + ", '"
                            + patternStr.replace("'", "''") + "', '')";
                }
                throw new RuntimeException("TRIM with a character set other than a literal is not supported; got " + charToRemove);
            }

            finalResult.append(functionName).append('(');
            for (String node : nodeList) {
                finalResult.append(node);
                i++;
                if (i <= nodeList.size()) {
                    finalResult.append(',');
                }
            }
            finalResult.append(')');
            return finalResult.toString();
        }
    }

    public List<String> convertExprsToStrList(RexProgram program, List<RexNode> operandList, Map<Integer, String> relNodeFields)
    {
        List<String> list = new ArrayList<>();
        for(RexNode rex: operandList)
        {
            list.add(convertExprToStr(program,  rex, relNodeFields));
        }
        return list;
    }

    /**
     * Strips implicit string casts from one side of a comparison predicate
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
                if (o0.getKind() == SqlKind.CAST && o1.getKind() != SqlKind.CAST) {
                    final RexNode o0b = ((RexCall) o0).getOperands().get(0);
                    if (isStrippableStringCast((RexCall) o0)) {
                        return call.clone(call.getType(), ImmutableList.of(o0b, o1));
                    }
                }
                if (o1.getKind() == SqlKind.CAST && o0.getKind() != SqlKind.CAST) {
                    final RexNode o1b = ((RexCall) o1).getOperands().get(0);
                    if (isStrippableStringCast((RexCall) o1)) {
                        return call.clone(call.getType(), ImmutableList.of(o0, o1b));
                    }
                }
        }
        return node;
    }

    private static boolean isStrippableStringCast(RexCall cast) {
        RexNode input = cast.getOperands().get(0);
        SqlTypeName typeName = input.getType().getSqlTypeName();
        if(typeName == SqlTypeName.CHAR || typeName == SqlTypeName.VARCHAR) {
            return (input instanceof RexLiteral || SqlTypeUtil.inCharFamily(cast.getType()));
        }
        return false;
    }

    private boolean isPgRequest() {
        return ((cluster != null &&
                ((TalrotixPlannerContext) cluster.getPlanner().getContext()).getPlannerSettings().isPgRequest()));
    }

    public String convertAggExprToStr(AggregateCall call, HashMap<Integer, String> relNodeFields) {

        SqlOperator op = call.getAggregation();

        StringBuilder finalString = new StringBuilder();
        String preFunName = "";
        boolean sum0Preprocess = false;

        if (!call.getCollation().getFieldCollations().isEmpty() && !isPgRequest()) {
            switch (call.getAggregation().getKind()) {
                case STRING_AGG:
                case LISTAGG:
                    throw new RuntimeException("ORDER BY inside aggregate function \"STRING_AGG / LISTAGG\" is not supported");
                case ARRAY_AGG:
                case ARRAY_CONCAT_AGG:
                case GROUP_CONCAT:
                case JSON_ARRAYAGG:
                case JSON_OBJECTAGG:
                    throw new RuntimeException("ORDER BY inside aggregate function \"" + call.getAggregation().getName() + "\" is not supported");

                default:
                    break;
            }
        }

        if (call.getAggregation().getKind() == SqlKind.LITERAL_AGG) {
            op = SqlStdOperatorTable.MIN;
        }
        else if (op instanceof SqlSumEmptyIsZeroAggFunction) {
            op = SqlStdOperatorTable.SUM;
            sum0Preprocess = true;
        } else if ((op instanceof SqlSingleValueAggFunction || op.getKind() == SqlKind.ANY_VALUE)
                && call.getArgList().size() == 1 && !call.isDistinct()
                && call.filterArg < 0
                && isMinUnsupportedType(call.getType())) {
            String inputKey = relNodeFields.get(call.getArgList().get(0));
            String functionName = TalrotixSqlOperatorTable.ARG_MIN.getName();
            return functionName+"(IS_NULL("+inputKey+")," + inputKey + ")";
        } else if (op instanceof SqlSingleValueAggFunction) {
            if (call.getType().getFamily().equals(SqlTypeFamily.GEO)) {
                op = TalrotixSqlOperatorTable.ST_DISSOLVE;
            } else {
                op = SqlStdOperatorTable.MIN;
                if (call.getType().getFamily().equals(SqlTypeFamily.ANY)
                        || (call.getType().getFamily().equals(SqlTypeFamily.CHARACTER)
                            && call.getType().getPrecision() == 2000)
                        || (call.getType().getFamily().equals(SqlTypeFamily.VARIANT))) {
                    preFunName = "string";
                }
            }
        } else if (op instanceof SqlJsonArrayAggAggFunction) {
            op = TalrotixSqlOperatorTable.JSON_COLLECT_LIST;
        } else if (op.getKind() == SqlKind.LISTAGG) {
            op = SqlLibraryOperators.STRING_AGG;
        }

        if(call.isDistinct()) {
            if (call.isApproximate()) {
                finalString = new StringBuilder("APPROX_" + op.getName() + "_DISTINCT (");
            } else if(op == TalrotixSqlOperatorTable.JSON_COLLECT_LIST) {
                finalString = new StringBuilder("JSON_COLLECT_SET (");
            } else if (op.getKind() == SqlKind.COUNT
                    || op.getKind() == SqlKind.ARRAY_AGG
                    || op.getKind() == SqlKind.JSON_ARRAYAGG
                    || op.getKind() == SqlKind.JSON_OBJECTAGG
                    || op.getKind() == SqlKind.LISTAGG
                    || op.getKind() == SqlKind.STRING_AGG) {
                finalString = new StringBuilder(op.getName() + "_DISTINCT (");
            } else {
                throw new RuntimeException("DISTINCT operation is not supported with function \""
                   + op.getName() + "\"");
            }
        }

        else {
            finalString = new StringBuilder(op.getName() + "(");
        }


        // FILTER (WHERE ...): aggregate the argument only where the filter column is true
        if(call.filterArg > -1) {
            finalString.append(" IF( bool( ").append(relNodeFields.get(call.filterArg)).append(" ) , (");
        }

        if (call.getArgList().size() > 0) {
            Iterator<Integer> args = call.getArgList().iterator();
            while (args.hasNext()) {
                int arg = args.next();
                String x = relNodeFields.get(arg);
                if (!preFunName.isEmpty()) {
                    x = preFunName + "(" + x + ")";
                }
                finalString.append(x);
                if (args.hasNext()) {
                    finalString.append(',');
                }
            }
        }
        else if(!call.rexList.isEmpty())
        {
            List<String> strList = convertExprsToStrList(null, call.rexList, relNodeFields);
            int i =0;
            for(String x : strList)
            {
                finalString.append(x);

                i++;
                if(i < strList.size())
                    finalString.append(',');
            }
        }
        else if (call.filterArg > -1) {
            finalString.append('1');
        } else {
            finalString.append('*'); // COUNT(*)
        }

        if (call.filterArg > -1) {
            finalString.append(" ) ,NULL)");
        }

        finalString.append(')');

        if (sum0Preprocess) {
            return "IFNULL(" + finalString + ",0)";
        }

        return finalString.toString();
    }

    private static boolean isMinUnsupportedType(RelDataType type) {
        SqlTypeFamily family = type.getSqlTypeName().getFamily();
        return family == SqlTypeFamily.ARRAY || family == SqlTypeFamily.BINARY;
    }

    private String castString(String type, String expr, EndpointOpUtil.DecimalInfo decimalInfo) {
        if (decimalInfo.isDecimal) {
            return type+"("+expr+","+decimalInfo.precision+","+decimalInfo.scale+")";
        } else {
            return type+"("+expr+")";
        }
    }

    private static final Map<TimeUnitRange, String> EXTRACT_UNIT_MAP;

    static {
        EXTRACT_UNIT_MAP = ImmutableMap.<TimeUnitRange, String>builder()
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
                .build();
    }

}
// End RexToStringConverter.java
