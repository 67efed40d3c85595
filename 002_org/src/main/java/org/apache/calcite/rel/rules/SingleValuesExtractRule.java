/*
 * Rewrites an inner join whose right input yields a single value into a filter over the left input
 * followed by a project that rebuilds the join's row. The four configs pick the right-side shapes:
 * an aggregate, a one-column project over an aggregate, a sort, or a one-column project over a
 * sort. matches keeps only a global aggregate with one output or a LIMIT 1 without offset. onMatch
 * then checks the row-count estimate and the join type. The stripped right side is stored in the
 * planner context's map under the context's variable name. Its value enters the plan as a
 * KI_SSQ_VAR call naming that variable.
 */
package org.apache.calcite.rel.rules;

import com.talrotix.planner.HepStripper;
import com.talrotix.planner.TalrotixPlannerContext;
import com.talrotix.planner.ReplaceRightSideRefs;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.RelRule;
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
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.RelBuilder;
import org.immutables.value.Value;

/**
 * Planner rule to convert Join over aggregate and projected aggregate to filters.
 *
 */
@Value.Enclosing
public class SingleValuesExtractRule
      extends RelRule<SingleValuesExtractRule.Config>
      implements TransformationRule {

   protected SingleValuesExtractRule(Config config) {
      super(config);
   }

   @Value.Immutable
   public interface Config extends RelRule.Config {
      /**
       * DEFAULT admits any Aggregate on the right, but matches only accepts a LogicalAggregate, so
       * other Aggregate subclasses are rejected there.
       */
      Config DEFAULT =
            ImmutableSingleValuesExtractRule.Config.of()
                  .withOperandSupplier(joinOp ->
                        joinOp.operand(LogicalJoin.class).inputs(
                              leftOp -> leftOp.operand(RelNode.class).anyInputs(),
                              rightOp -> rightOp.operand(Aggregate.class)
                                    .anyInputs()))
                  .as(Config.class);

      /**
       * In this shape and in DEFAULT_4, call.rel(3) is the node under the project.
       */
      Config DEFAULT_2 =
            ImmutableSingleValuesExtractRule.Config.of()
                  .withOperandSupplier(joinOp ->
                        joinOp.operand(LogicalJoin.class).inputs(
                              leftOp -> leftOp.operand(RelNode.class).anyInputs(),
                              rightOp -> rightOp.operand(LogicalProject.class).oneInput(
                                    projectOp -> projectOp.operand(LogicalAggregate.class)
                                          .anyInputs())))
                  .as(Config.class);

      Config DEFAULT_3 =
            ImmutableSingleValuesExtractRule.Config.of()
                  .withOperandSupplier(joinOp ->
                        joinOp.operand(LogicalJoin.class).inputs(
                              leftOp -> leftOp.operand(RelNode.class).anyInputs(),
                              rightOp -> rightOp.operand(LogicalSort.class).anyInputs()))
                  .withDescription("SingleValueExtractRule:Pattern3-JoinSort")
                  .as(Config.class);

      Config DEFAULT_4 =
            ImmutableSingleValuesExtractRule.Config.of()
                  .withOperandSupplier(joinOp ->
                        joinOp.operand(LogicalJoin.class).inputs(
                              leftOp -> leftOp.operand(RelNode.class).anyInputs(),
                              rightOp -> rightOp.operand(LogicalProject.class).oneInput(
                                    projectOp -> projectOp.operand(LogicalSort.class)
                                          .anyInputs())))
                  .withDescription("SingleValueExtractRule:Pattern4-JoinProjectSort")
                  .as(Config.class);

      @Override
      default SingleValuesExtractRule toRule() {
         return new SingleValuesExtractRule(this);
      }
   }

   @Override
   public boolean matches(RelOptRuleCall call) {
      LogicalJoin join = call.rel(0);
      // call.rel(2) is the join's right input in all four operand trees; call.rel(3) exists only
      // in the two project shapes.
      RelNode rightChild = call.rel(2);
      LogicalAggregate aggregate = null;
      LogicalSort sort = null;
      if (rightChild instanceof LogicalAggregate) {
         aggregate = (LogicalAggregate) rightChild;
      } else if (rightChild instanceof LogicalProject) {
         LogicalProject project = (LogicalProject) rightChild;
         // The rewrite replaces the right side with one value, so the project must output exactly
         // one column.
         if (project.getRowType().getFieldList().size() != 1)
            return false;
         RelNode projectInput = call.rel(3);
         if (projectInput instanceof LogicalAggregate) {
            aggregate = (LogicalAggregate) call.rel(3);
         } else if (projectInput instanceof LogicalSort) {
            sort = (LogicalSort) call.rel(3);
         }
      } else if (rightChild instanceof LogicalSort) {
         sort = (LogicalSort) rightChild;
      }
      if (aggregate == null && sort == null)
         return false;
      // With no group keys the aggregate is global and yields one row, such as a lone MAX(x). With
      // one field that row is a single value.
      if (aggregate != null) {
         return aggregate.getGroupCount() == 0
               && aggregate.getRowType().getFieldCount() == 1;
      } else if (sort != null) {
         // Only a plain LIMIT 1 without offset over at most one column qualifies
         return RelOptUtil.isLimit(sort) && !RelOptUtil.isOffset(sort)
               && sort.getRowType().getFieldCount() <= 1
               && sort.fetch instanceof RexLiteral && RexLiteral.intValue(sort.fetch) == 1;
      } else
         return false;
   }

   @Override
   public void onMatch(RelOptRuleCall call) {
      LogicalJoin join = call.rel(0);
      RelNode left = call.rel(1);
      RelNode right = call.rel(2);
      RelBuilder builder = call.builder();
      int leftFieldCount = left.getRowType().getFieldCount();
      RelMetadataQuery mq = join.getCluster().getMetadataQuery();
      // note we use estimates
      Double rowCount = mq.getRowCount(right);
      // The metadata estimate must be at most one row. Only inner joins are rewritten, because a
      // filter drops left rows exactly as an inner join with no match would.
      if (rowCount == null || rowCount > 1 || join.getJoinType() != JoinRelType.INNER) {
         return;
      }
      TalrotixPlannerContext plannerContext =
            (TalrotixPlannerContext) join.getCluster().getPlanner().getContext();
      if (plannerContext == null)
         return;
      // Stripped copy of the right side, stored for the variable
      RelNode cleanRight = HepStripper.strip(right);
      RexBuilder rb = join.getCluster().getRexBuilder();
      // The same variable name keys the map entry and is passed as the literal in the KI_SSQ_VAR
      // call, linking the two.
      String ssqVar = plannerContext.getSsqVar();

      // Join fields are the left fields followed by the right ones, so index leftFieldCount is the
      // right side's first column. With three left fields that is index 3.
      RelDataType fieldType = join.getRowType().getFieldList().get(leftFieldCount).getType();
      // The typed null literal gives the KI_SSQ_VAR call the value's type.
      RexNode dummyType = builder.getRexBuilder().makeNullLiteral(fieldType);
      RexNode target;
      // Either a BINARY field or a VARCHAR with precision of at least 65535 takes this branch.
      if (fieldType.getSqlTypeName().equals(SqlTypeName.BINARY) || (fieldType.getSqlTypeName()
            .equals(SqlTypeName.VARCHAR) && fieldType.getPrecision() >= 65535)) {
         // Binary and long varchar values are wrapped in a ustring call
         // before the stored query is registered
         builder.push(cleanRight);
         // build() pops the new project, so the builder stack is empty again before the target
         // call is made.
         RelNode modifiedRel = builder.project(builder.call(
               TalrotixSqlOperatorTable.getRegisteredOperator("ustring"),
               builder.getRexBuilder().makeInputRef(cleanRight, 0))).build();
         target = builder.call(TalrotixSqlOperatorTable.KI_SSQ_VAR,
               builder.literal(ssqVar), dummyType);
         plannerContext.getSsqMap().put(ssqVar, modifiedRel);
      } else {
         target = builder.call(TalrotixSqlOperatorTable.KI_SSQ_VAR,
               builder.literal(ssqVar), dummyType);
         plannerContext.getSsqMap().put(ssqVar, cleanRight);
      }
      // params holds exactly one expression. The projection loop below appends one column per
      // element.
      List<RexNode> params = List.of(target);
      RexNode cond = join.getCondition();
      // The condition's visitor gets the left field count and the replacement expressions. The
      // resulting condition is evaluated over the left input alone.
      RexNode newCond = cond.accept(new ReplaceRightSideRefs(leftFieldCount, params));
      // Simply a filter
      RelNode newFilter = LogicalFilter.create(left, newCond);
      // The projection rebuilds the join's row: identity references to every left field, then the
      // substituted value.
      List<RexNode> projExprs = new ArrayList<>();
      // i is declared outside the loop so that afterwards it equals the left field count. It then
      // indexes the join field that the value must be cast to.
      int i;
      for (i = 0; i < left.getRowType().getFieldCount(); i++) {
         RexNode rex = rb.makeInputRef(left, i);
         projExprs.add(rex);
      }
      for (RexNode param : params) {
         // The cast gives the value the type of the join's output column, so the project's row
         // matches the join's.
         projExprs.add(rb.makeCast(join.getRowType().getFieldList().get(i).getType(),
               param));
      }
      // Passing the join's row type keeps its field names and types, so the replacement is
      // equivalent for transformTo.
      LogicalProject newProject =
            LogicalProject.create(newFilter, join.getHints(), projExprs,
                  join.getRowType());
      call.transformTo(newProject);
   }

}
