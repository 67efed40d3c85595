package org.apache.calcite.rel.rules;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.tools.RelBuilderFactory;
import org.apache.calcite.util.ImmutableBitSet;
import org.immutables.value.Value;

/**
 * Rule to extract ki functions out of a project.
 * This pass converts the Ki function to its regular "_REMOVE" RexCall
 * and places an exchange with the matching distribution on top of the new project.
 *
 * ie:
 * LogicalProject([user_id], [KI_SHARD_KEY(user_id)])   -> becomes
 *
 * Exchange(hash distribution on user_id)
 * LogicalProject([user_id], [KI_SHARD_KEY_REMOVE(user_id)])
 */
@Value.Enclosing
public class ExtractKiFunctionRule
    extends RelRule<ExtractKiFunctionRule.Config>
    implements SubstitutionRule
{
  /** Creates an ExtractKiFunctionRule. */
  protected ExtractKiFunctionRule(Config config) {
    super(config);
  }

  /** Creates a ExtractKiFunctionRule. */
  @Deprecated
  public ExtractKiFunctionRule(RelBuilderFactory relBuilderFactory) {
    this(Config.DEFAULT
        .withRelBuilderFactory(relBuilderFactory)
        .as(Config.class));
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    final Project project = call.rel(0);
    final RelNode strippedInput = project.getInput();

    List<RexNode> exprList = project.getProjects();
    List<RexNode> newExprList = new ArrayList<>();
    List<String> newOutputNames = new ArrayList<>();

    int kiFunctionIndex = -1;
    // only the last ki function found in the project decides the distribution

    final RelBuilder builder = call.builder();
    for (int i = 0 ; i < exprList.size() ; ++i) {
      RexNode expr = project.getProjects().get(i);
      boolean isKiFunction = expr.getKind().equals(SqlKind.OTHER_FUNCTION) && expr instanceof RexCall
          && PlannerUtils.isKIFunction(((RexCall) expr).getOperator().getName());
      if (isKiFunction) {
        kiFunctionIndex = i;

        // now convert to regular call  KI_SHARD_KEY -> KI_SHARD_KEY_REMOVE  KI_REPLICATE -> KI_REPLICATE_REMOVE
        if (expr instanceof RexCall) {
          if (((RexCall) expr).getOperator().getName().equals("KI_SHARD_KEY")) {
            newExprList.add(call.builder().getRexBuilder().makeCall(TalrotixSqlOperatorTable.KI_SHARD_KEY_REMOVE, ((RexCall) expr).getOperands()));
          } else if (((RexCall) expr).getOperator().getName().equals("KI_REPLICATE")) {
            newExprList.add(call.builder().getRexBuilder().makeCall(TalrotixSqlOperatorTable.KI_REPLICATE_REMOVE));
          } else if (((RexCall) expr).getOperator().getName().equals("KI_MATCH_COLUMN")) {
            newExprList.add(call.builder().getRexBuilder().makeCall(TalrotixSqlOperatorTable.KI_MATCH_COLUMN_REMOVE));
          }
        }
      } else {
        newExprList.add(expr);
      }

      newOutputNames.add(project.getRowType().getFieldNames().get(i));
    }

    // push our new project with removed ki functions and distribution
    builder.push(strippedInput);

    RexNode expr = project.getProjects().get(kiFunctionIndex);
    if (((RexCall) expr).getOperator().getName().equals("KI_SHARD_KEY")) {
      // 1) find all input columns used for sharding and
      // 2) convert to a projection with ki functions removed
      // 3) and distribution on the fields for the ki function
      //
      // input columns used by the shard key that are not projected are added
      // to the projection, and projected away again after the exchange

      ImmutableBitSet inputBits = RelOptUtil.InputFinder.bits(ImmutableList.of(expr), null);
      List<Integer> indexesFromInput = inputBits.asList();

      // create a map of newindexes and missing indices
      List<Integer> newIndices = new ArrayList<>();
      List<Integer> missingIndices = new ArrayList<>();

      for (Integer index: indexesFromInput){
        boolean found = false;
        for (int i = 0 ; i < newExprList.size() && !found ; ++i) {
          RexNode newExpr = newExprList.get(i);
          if (newExpr instanceof RexInputRef && ((RexInputRef) newExpr).getIndex() == index) {
            found = true;
            newIndices.add(i);
          }
        }
        if (!found) {
          missingIndices.add(index);
        }
      }

      // add missing items
      boolean addingColumns = false;
      if (!missingIndices.isEmpty()) {
        addingColumns = true;
        for (Integer missingIndice : missingIndices) {
          newExprList.add(call.builder().getRexBuilder().makeInputRef(strippedInput.getRowType().getFieldList().get(missingIndice).getType(), missingIndice));
          newOutputNames.add(strippedInput.getRowType().getFieldList().get(missingIndice).getName());

          // add it to our new indices list
          newIndices.add(newExprList.size() - 1);
        }
      }

      // now push the new project
      builder.project(newExprList, newOutputNames);
      builder.exchange(RelDistributions.hash(newIndices));

      if (addingColumns) {
        // project away the added columns, keeping the original output
        List <RexNode> finalExprList = new ArrayList<>();
        for (int i = 0; i < project.getRowType().getFieldNames().size(); i++) {
          finalExprList.add(call.builder().getRexBuilder().makeInputRef(project.getRowType().getFieldList().get(i).getType(), i));
        }
        builder.project(finalExprList, project.getRowType().getFieldNames());
      }
    } else {
      // regular projection, with broadcast distribution
      builder.project(newExprList, newOutputNames);
      builder.exchange(RelDistributions.BROADCAST_DISTRIBUTED);
    }

    call.transformTo(builder.build());
  }

  /** Whether the project computes a KI function itself, not its "_REMOVE" call that this rule leaves. */
  public static boolean hasKiFunctions(Project project) {
    return project.getProjects().stream().anyMatch(expr -> expr instanceof RexCall
        && PlannerUtils.isKIFunction(((RexCall) expr).getOperator().getName()));
  }

  /** Rule configuration. */
  @Value.Immutable
  public interface Config extends RelRule.Config {
    Config DEFAULT = ImmutableExtractKiFunctionRule.Config.of()
        .withOperandSupplier(b ->
            b.operand(Project.class)
                .predicate(ExtractKiFunctionRule::hasKiFunctions)
                .anyInputs())
        .as(Config.class);

    @Override default ExtractKiFunctionRule toRule() {
      return new ExtractKiFunctionRule(this);
    }
  }
}
