package org.apache.calcite.sql2rel;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.TalrotixTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.ViewExpanders;
import org.apache.calcite.prepare.Prepare;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.UncollectJson;
import org.apache.calcite.rel.logical.LogicalGraphMatch;
import org.apache.calcite.rel.logical.LogicalGraphScan;
import org.apache.calcite.rel.logical.LogicalValues;
import org.apache.calcite.rel.match.EdgeMatch;
import org.apache.calcite.rel.match.IMatchNode;
import org.apache.calcite.rel.match.VertexMatch;
import org.apache.calcite.rel.type.PathRecordType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlJoin;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlUnnestJsonArrayOperator;
import org.apache.calcite.sql.SqlUnnestJsonObjectOperator;
import org.apache.calcite.sql.SqlUnnestOperator;
import org.apache.calcite.sql.graph.SqlMatchEdge;
import org.apache.calcite.sql.graph.SqlMatchPattern;
import org.apache.calcite.sql.validate.GraphMatchNamespace;
import org.apache.calcite.sql.validate.SqlValidator;
import org.apache.calcite.sql.validate.SqlValidatorScope;
import org.apache.calcite.sql.validate.TalrotixSqlValidator;
import org.apache.calcite.tools.RelBuilder;

/**
 * Converter that uses Talrotix table metadata, a Talrotix type flattener and a decorrelation rule
 * set that includes the unnest rule. A graph MATCH in FROM becomes a LogicalGraphMatch over the
 * graph's LogicalGraphScan, a JSON or array UNNEST an UncollectJson, and a LEFT SEMI or LEFT ANTI JOIN a
 * semi or anti join.
 */
public class TalrotixSqlToRelConverter extends SqlToRelConverter
{
    private final RelBuilder relBuilder;
    /** The semi and anti joins of the query, by the scope of their condition. */
    private final Map<SqlValidatorScope, JoinRelType> semiJoins = new HashMap<>();

    public TalrotixSqlToRelConverter(
            RelOptTable.ViewExpander viewExpander,
            SqlValidator validator,
            Prepare.CatalogReader catalogReader,
            RelOptCluster cluster,
            SqlRexConvertletTable convertletTable,
            SqlToRelConverter.Config config)
    {
        super(viewExpander, validator, catalogReader, cluster, convertletTable, config);
        this.relBuilder = config.getRelBuilderFactory().create(cluster, null)
                .transform(config.getRelBuilderConfigTransform());
    }


    @Override
    protected void convertFrom(Blackboard bb, SqlNode from, List<String> fieldNames) {
        if (from instanceof SqlMatchPattern) {
            bb.setRoot(convertMatchPattern((SqlMatchPattern) from), true);
        } else if (TalrotixSqlValidator.semiJoinType(from) != null) {
            // Calcite converts the join as a LEFT JOIN, and createJoin gives it its semi or anti type.
            semiJoins.put(validator.getJoinScope(from), TalrotixSqlValidator.semiJoinType(from));
            TalrotixSqlValidator.asLeftJoin((SqlJoin) from, () -> super.convertFrom(bb, from, fieldNames));
        } else if (from instanceof SqlCall && (((SqlCall) from).getOperator() instanceof SqlUnnestJsonArrayOperator
                || ((SqlCall) from).getOperator() instanceof SqlUnnestJsonObjectOperator)) {
            bb.setRoot(convertUnnestJson(bb, (SqlCall) from, fieldNames), true);
        } else {
            super.convertFrom(bb, from, fieldNames);
        }
    }

    @Override
    protected RelNode createJoin(Blackboard bb, RelNode leftRel, RelNode rightRel, RexNode joinCond, JoinRelType joinType) {
        return super.createJoin(bb, leftRel, rightRel, joinCond, semiJoins.getOrDefault(bb.scope, joinType));
    }

    /**
     * An UncollectJson over the projected operands of the unnest, its columns named by the FROM item;
     * QueryRewriteUtils.preProcessRel rewrites it into a join with SYSTEM.ITER.
     */
    private RelNode convertUnnestJson(Blackboard bb, SqlCall call, List<String> fieldNames) {
        List<RexNode> exprs = new ArrayList<>();
        for (Ord<SqlNode> operand : Ord.zip(call.getOperandList())) {
            RexNode expr = bb.convertExpression(operand.e);
            RelDataType type = validator.getValidatedNodeType(operand.e);
            if (type.getComponentType() != null && expr instanceof RexCall) {
                // An array operand keeps its array type, whatever the database function that builds it returns.
                expr = rexBuilder.makeCall(type, ((RexCall) expr).getOperator(), ((RexCall) expr).getOperands());
            }
            exprs.add(relBuilder.alias(expr, validator.deriveAlias(operand.e, operand.i)));
        }
        RelNode input = relBuilder.push(bb.root != null ? bb.root : LogicalValues.createOneRow(cluster))
                .project(exprs).build();
        relBuilder.push(UncollectJson.create(cluster.traitSet(), input, ((SqlUnnestOperator) call.getOperator()).withOrdinality,
                call.getOperator() instanceof SqlUnnestJsonObjectOperator, Collections.emptyList()));
        return (fieldNames == null ? relBuilder : relBuilder.rename(fieldNames)).build();
    }

    /**
     * The matches of the pattern in its graph: its vertices and edges chained in path order, each
     * one's path the validated path up to it.
     */
    private RelNode convertMatchPattern(SqlMatchPattern pattern) {
        GraphMatchNamespace namespace = (GraphMatchNamespace) validator.getNamespace(pattern);
        PathRecordType path = (PathRecordType) namespace.getRowType();
        List<SqlNode> elements = pattern.getPathPattern().getList();
        RelNode match = null;
        for (int i = 0; i < elements.size(); i++) {
            PathRecordType pathSoFar = new PathRecordType(path.getFieldList().subList(0, i + 1));
            String variable = path.getFieldNames().get(i);
            if (elements.get(i) instanceof SqlMatchEdge) {
                SqlMatchEdge edge = (SqlMatchEdge) elements.get(i);
                match = EdgeMatch.create(cluster, match, variable, labels(edge.getLabels()), edge.getDirection(), 1, 1,
                        pathSoFar);
            } else {
                match = VertexMatch.create(cluster, match, variable, labels(((SqlCall) elements.get(i)).operand(1)),
                        ImmutableList.of(), pathSoFar);
            }
        }
        return LogicalGraphMatch.create(LogicalGraphScan.create(cluster, namespace.getGraph()), (IMatchNode) match);
    }

    private static List<String> labels(SqlNodeList labels) {
        List<String> names = new ArrayList<>();
        for (SqlNode label : labels) {
            names.add(((SqlIdentifier) label).getSimple());
        }
        return names;
    }

    protected boolean isTargetTableReplicated(RelOptTable targetTable) {
        // unwrap yields null for tables that are not TalrotixTable; those are treated as not
        // replicated.
        TalrotixTable table = targetTable.unwrap(TalrotixTable.class);

        return (table != null && table.isReplicated());
    }

    /** Flattens with the Talrotix flattener, so graph records are kept whole. */
    @Override
    public RelNode flattenTypes(RelNode rootRel, boolean restructure) {
        return createRelStructuredTypeFlattener(ViewExpanders.toRelContext(viewExpander, cluster), restructure)
                .rewrite(rootRel);
    }

    protected RelStructuredTypeFlattener createRelStructuredTypeFlattener(RelOptTable.ToRelContext toRelContext, boolean restructure) {
        return new TalrotixRelStructuredTypeFlattener(relBuilder, rexBuilder, toRelContext, restructure);
    }

    @Override
    protected RelNode decorrelateQuery(RelNode rootRel) {
        // Uses TALROTIX_DECORRELATE_RULES, so correlated unnests are also rewritten during
        // decorrelation.
        return RelDecorrelator.decorrelateQuery(
                rootRel,
                relBuilder,
                RemoveCorrelationForUnnesttRule.TALROTIX_DECORRELATE_RULES
        );
    }
}
