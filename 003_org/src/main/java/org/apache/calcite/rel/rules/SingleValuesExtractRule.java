/*
 * Rewrites a join whose right side yields one single-column value into a filter over the left
 * input, passing that value through a planner-context variable instead of joining. The right side
 * must be a no-group aggregate or a LIMIT 1 sort, optionally under a one-column project. matches
 * screens the join type and shape, and onMatch also requires a metadata row count of at most 1.
 * onMatch stores the right subtree in the context's ssq map under the context's ssq variable, and
 * replaces right-side references in the condition with a KI_SSQ_VAR call that carries a typed null
 * default. Semi and anti joins become only a filter; inner and left joins add a project that keeps
 * the join's row type.
 */
package org.apache.calcite.rel.rules;

import com.talrotix.planner.TalrotixPlannerContext;
import com.talrotix.planner.rewrite.HepStripper;
import com.talrotix.planner.rewrite.ReplaceRightSideRefs;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.plan.Strong;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.ImmutableBitSet;
import org.immutables.value.Value;

@Value.Enclosing
public class SingleValuesExtractRule
    extends RelRule<SingleValuesExtractRule.Config>
    implements TransformationRule {
  /** Creates a rule. */
  protected SingleValuesExtractRule(SingleValuesExtractRule.Config config) {
    super( config );
  }

  /** Rule configuration. */
  @Value.Immutable
  public interface Config extends RelRule.Config {
    /**
     * Matches a logical join whose right input is any Aggregate; matches later accepts only a
     * LogicalAggregate with no group keys and one output column.
     */
    Config DEFAULT = ImmutableSingleValuesExtractRule.Config.of()
        .withOperandSupplier(rule ->
            rule.operand( LogicalJoin.class ).inputs(left1 ->
                left1.operand( RelNode.class ).anyInputs(), right ->
                right.operand( Aggregate.class ).anyInputs() )
        )
        .as( SingleValuesExtractRule.Config.class );
    /**
     * A LogicalProject sits between the join and the aggregate, so call.rel(3) is the aggregate;
     * matches requires the project to have exactly one column.
     */
    Config DEFAULT_2 = ImmutableSingleValuesExtractRule.Config.of()
        .withOperandSupplier(rule ->
            rule.operand( LogicalJoin.class ).inputs(left ->
                left.operand( RelNode.class ).anyInputs(), right ->
                right.operand( LogicalProject.class ).oneInput(child ->
                    child.operand( LogicalAggregate.class ).anyInputs() ) )
        )
        .as( SingleValuesExtractRule.Config.class );

    // Join whose right input is a Sort.
    Config DEFAULT_3 = ImmutableSingleValuesExtractRule.Config.of()
        .withOperandSupplier(rule ->
            rule.operand( LogicalJoin.class ).inputs(left1 ->
                left1.operand( RelNode.class ).anyInputs(), right ->
                right.operand( LogicalSort.class ).anyInputs() )
        )
        .withDescription( "SingleValueExtractRule:Pattern3-JoinSort" )
        .as( SingleValuesExtractRule.Config.class );
    /**
     * Same shape as DEFAULT_2 but over a sort, so call.rel(3) is the LogicalSort.
     */
    Config DEFAULT_4 = ImmutableSingleValuesExtractRule.Config.of()
        .withOperandSupplier(rule ->
            rule.operand( LogicalJoin.class ).inputs(left ->
                left.operand( RelNode.class ).anyInputs(), right ->
                right.operand( LogicalProject.class ).oneInput(child ->
                    child.operand( LogicalSort.class ).anyInputs() ) )
        )
        .withDescription( "SingleValueExtractRule:Pattern4-JoinProjectSort" )
        .as( SingleValuesExtractRule.Config.class );

    @Override default SingleValuesExtractRule toRule() {
      return new SingleValuesExtractRule( this );
    }
  }

  @Override
  public boolean matches(RelOptRuleCall call) {
    // Operand order follows the configs: 0 is the join, 1 the left input, 2 the right input; index
    // 3 exists only in the project patterns.
    final LogicalJoin join = call.rel(0);
    RelNode    left = call.rel( 1 );
    RelNode    right = call.rel( 2 );

    LogicalAggregate aggregate = null;
    LogicalSort sort = null;
    LogicalProject project = null;

    // Right, full and any other join types are rejected here.
    switch( join.getJoinType() ) {
      case INNER:
      case SEMI:
      case ANTI:
        break;
      case LEFT:
        if(!join.getCondition().isAlwaysTrue()) {
          // a left join qualifies only with an always-true condition
          return false;
        }
        break;
      default:
        return false;
    }
    // Skip a varbinary right-side column.
    RelDataTypeField field = right.getRowType().getFieldList().get(0);
    if (field.getType().getSqlTypeName() == SqlTypeName.VARBINARY) {
      return false;
    }

    // An Aggregate that is not a LogicalAggregate leaves both aggregate and sort null and is
    // rejected at the null check below.
    if (right instanceof LogicalAggregate) {
      aggregate = (LogicalAggregate)right;
    } else if (right instanceof LogicalProject) {
      project = (LogicalProject)right;
      // Only projects with a single column
      if (project.getRowType().getFieldList().size() != 1) {
        return false;
      }
      // A project right input only comes from DEFAULT_2 or DEFAULT_4, both of which declare a
      // child operand, so index 3 is present.
      RelNode subRight = call.rel( 3 );
      if (subRight instanceof LogicalAggregate) {
        aggregate = (LogicalAggregate)subRight;
      }else if (subRight instanceof LogicalSort) {
        sort = (LogicalSort)subRight;
      }
    } else if (right instanceof LogicalSort) {
      sort = (LogicalSort)right;
    }

    if (aggregate == null && sort == null) {
      return false;
    }

    if (aggregate != null) {
      // With no grouping keys an aggregate returns exactly one row, e.g. SELECT MAX(x). This path
      // applies no further join-type check, so anti joins and always-true left joins pass.
      return aggregate.getGroupCount() == 0
          && aggregate.getRowType().getFieldCount() == 1;
    }

    if (sort != null) {
      // isLimit requires a fetch, and isOffset rejects an offset.
      if (!RelOptUtil.isLimit( sort ) || RelOptUtil.isOffset( sort )
          || sort.getRowType().getFieldCount() > 1) {
        // the sort must be a pure limit with at most one column
        return false;
      }
      // only for sub-query with limit 1 we will apply the rule
      if (sort.fetch instanceof RexLiteral && RexLiteral.intValue( sort.fetch ) == 1) {
        // not for ANTI joins
        if (join.getJoinType() == JoinRelType.ANTI)
         {
          return false;
        }
        // A left join reaching here has an always-true condition, so no null check on the
        // condition is needed.
        if (join.getJoinType() == JoinRelType.LEFT) {
          return true;
        }
        // otherwise the condition must not be true when the right-side fields are null
        int leftCount = left.getRowType().getFieldCount();
        // Right fields follow the left ones in the join row, e.g. 3 left columns and 1 right
        // column give bits {3}.
        ImmutableBitSet rightBits = ImmutableBitSet.range(leftCount, leftCount + right.getRowType().getFieldCount());
        // If the right side yields no row, the variable falls back to its null default; this check
        // makes the filter then drop each left row, as the inner or semi join would.
        return Strong.isNotTrue( join.getCondition(), rightBits);
      }
    }
    // Sorts whose fetch is not a literal 1 end up here.
    return false;
  }


  @Override public void onMatch(RelOptRuleCall call) {
    final LogicalJoin join = call.rel(0);
    RelNode left = call.rel( 1 );
    RelNode right = call.rel( 2 );
    final RelBuilder b = call.builder();
    final int leftFieldCount = left.getRowType().getFieldCount();

    final RelMetadataQuery metadataQuery = join.getCluster().getMetadataQuery();
    // An unknown row count, or one above 1, leaves the plan unchanged.
    Double rowCount = metadataQuery.getRowCount( right );
    if (rowCount == null || rowCount > 1) {
      return;
    }
    TalrotixPlannerContext plannerContext = (TalrotixPlannerContext) join.getCluster().getPlanner().getContext();
    if ( plannerContext == null ) {
      return;
    }
    // The stripped right subtree, not the matched node, is what gets registered in the ssq map.
    RelNode ssqRoot = HepStripper.strip(right);

    right.getRowType().getFieldList();
    List<RexNode> projExprs = new ArrayList<>();

    // Binary and very long varchar values are wrapped in ustring() before being registered
    final RexBuilder rexBuilder = join.getCluster().getRexBuilder();
    final String ssqVar = plannerContext.getSsqVar();
    final RelDataType ssqType = right.getRowType().getFieldList().get(0).getType();
    // A null literal of the right column's type becomes the variable's default argument.
    RexNode defaultValue = b.getRexBuilder().makeNullLiteral( ssqType );
    RexNode correlVariable;
    // Binary columns, and varchar columns with precision 65535 or more, are registered wrapped in
    // ustring.
    if (ssqType.getSqlTypeName().equals( SqlTypeName.BINARY ) ||
        (ssqType.getSqlTypeName().equals( SqlTypeName.VARCHAR ) && ssqType.getPrecision() >= 65535)) {
      // build() pops the pushed subtree again, which leaves the builder stack as it was.
      b.push( ssqRoot );

      RelNode ustring = b.project( b.call( TalrotixSqlOperatorTable.getRegisteredOperator( "ustring" ),
          b.getRexBuilder().makeInputRef( ssqRoot, 0 ) ) )
          .build();

      // The variable expression is the same in both branches; only the registered plan differs.
      correlVariable = b.call(
          TalrotixSqlOperatorTable.KI_SSQ_VAR,
          b.literal( ssqVar ),
          defaultValue );

      // The ssq map is keyed by the variable name, so the entry written under ssqVar is the plan
      // that this variable refers to.
      plannerContext.getSsqMap().put(ssqVar, ustring);
    } else {
      correlVariable = b.call(
          TalrotixSqlOperatorTable.KI_SSQ_VAR,
          b.literal( ssqVar ),
          defaultValue );
      plannerContext.getSsqMap().put( ssqVar, ssqRoot );
    }
    // A one-element list, because matches allows only one right column.
    List<RexNode> projections = List.of( correlVariable );
    RexNode condition = join.getCondition();
    // Right-side input refs in the condition start at index leftFieldCount; the visitor gets that
    // offset and the replacement list.
    final ReplaceRightSideRefs rsRpr = new ReplaceRightSideRefs(
        leftFieldCount, projections );
    condition =  condition.accept( rsRpr );

    // projectsRight is false for semi and anti joins, so no right column is needed in the output.
    if ( !join.getJoinType().projectsRight() ) {
      // for ANTI join keep the rows where the filter condition is not true
      if ( join.getJoinType() == JoinRelType.ANTI ) {
        // IS NOT TRUE keeps left rows where the condition is false or unknown, the rows an anti
        // join keeps.
        condition = rexBuilder.makeCall( SqlStdOperatorTable.IS_NOT_TRUE, condition );
      }
      call.transformTo( LogicalFilter.create( left, condition ) );
      return;
    }

    // Inner and left joins reach this point and must reproduce the join's full row type.
    RelNode newFilter = LogicalFilter.create( left, condition );

    // Build a project expr for every left input row as input row
    for (int lIdx = 0; lIdx < left.getRowType().getFieldCount(); lIdx++) {
      // Identity references keep the left columns at their original positions.
      projExprs.add(rexBuilder.makeInputRef(left, lIdx));
    }
    int rIdx = 0;
    // Extend this project expr for every right field, cast to the join's field type
    for (RexNode rightSide : projections) {
      // The target type is the join's field right after the left fields, e.g. field 2 when the
      // left input has 2 columns.
      RelDataType targetDataType = join.getRowType().getFieldList().get( leftFieldCount + rIdx ).getType();
      RexNode castExpr = rexBuilder.makeCast( targetDataType, rightSide );
      projExprs.add( castExpr );
      rIdx++;
    }
    // The project reuses the join's hints and row type, so parents see an unchanged row type.
    LogicalProject newProject = LogicalProject.create( newFilter, join.getHints(), projExprs,
        join.getRowType() );

    call.transformTo( newProject );

  }

}
