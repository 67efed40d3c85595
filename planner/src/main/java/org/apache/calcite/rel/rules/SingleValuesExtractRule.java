/*
 * Rewrites a join whose right input yields at most one single-column row into a filter over the
 * left input. The right plan is stored under a named variable, and a call to KI_SSQ_VAR stands in
 * for its value. Four operand patterns feed the same rule: join over aggregate, over project on
 * aggregate, over sort, and over project on sort. matches checks the join type and that the right
 * side is a single value. onMatch records the right plan in the planner context and rebuilds the
 * join as a filter on the left, adding a cast projection when the join type outputs the right
 * column.
 */
package org.apache.calcite.rel.rules;

import com.talrotix.planner.rewrite.HepStripper;
import com.talrotix.planner.TalrotixPlannerContext;
import com.talrotix.planner.ReplaceRightSideRefs;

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
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.ImmutableBitSet;
import org.immutables.value.Value;

/** Recognizes a join whose right-hand input yields at most a single value
 * (an aggregate without grouping, or a sort with a limit of one, optionally
 * under a single-column project) and replaces that input with a subquery
 * variable, turning the join into a filter on the left-hand input.
 */
@Value.Enclosing
public class SingleValuesExtractRule
    extends RelRule<SingleValuesExtractRule.Config>
    implements TransformationRule {

  /**
   * Creates a SingleValuesExtractRule.
   *
   * @param config Configuration containing the operand specification
   * for the {@link org.apache.calcite.rel.core.Join} to be matched
   */
  protected SingleValuesExtractRule(Config config) {
    super(config);
  }

  /** Rule configuration. */
  @Value.Immutable
  public interface Config extends RelRule.Config {
    /**
     * Pattern 1 matches any Aggregate directly under the join's right input, but matches only
     * accepts a LogicalAggregate there.
     */
    Config DEFAULT = ImmutableSingleValuesExtractRule.Config.of()
        .withOperandSupplier(
            joinOp -> joinOp.operand(LogicalJoin.class).inputs(
                leftOp -> leftOp.operand(RelNode.class).anyInputs(),
                rightOp -> rightOp.operand(Aggregate.class).anyInputs()))
        .as(Config.class);

    /**
     * Pattern 2 adds a LogicalProject between the join and the aggregate, so call.rel(3) is the
     * aggregate.
     */
    Config DEFAULT_2 = ImmutableSingleValuesExtractRule.Config.of()
        .withOperandSupplier(
            joinOp -> joinOp.operand(LogicalJoin.class).inputs(
                leftOp -> leftOp.operand(RelNode.class).anyInputs(),
                rightOp -> rightOp.operand(LogicalProject.class)
                    .oneInput(inputOp -> inputOp
                        .operand(LogicalAggregate.class).anyInputs())))
        .as(Config.class);
    
    /**
     * Pattern 3 matches a LogicalSort on the right, which matches later requires to be a plain
     * LIMIT 1.
     */
    Config DEFAULT_3 = ImmutableSingleValuesExtractRule.Config.of()
    .withOperandSupplier(
        joinOp -> joinOp.operand(LogicalJoin.class).inputs(
            leftOp -> leftOp.operand(RelNode.class).anyInputs(),
            rightOp -> rightOp.operand(LogicalSort.class)
                .anyInputs()))
        .withDescription("SingleValueExtractRule:Pattern3-JoinSort")
    .as(Config.class);
    
    /**
     * Pattern 4 adds a LogicalProject over the sort, so call.rel(3) is the sort.
     */
    Config DEFAULT_4 = ImmutableSingleValuesExtractRule.Config.of()
    .withOperandSupplier(
        joinOp -> joinOp.operand(LogicalJoin.class).inputs(
            leftOp -> leftOp.operand(RelNode.class).anyInputs(),rightOp -> rightOp.operand(LogicalProject.class)
            .oneInput(inputOp -> inputOp
                .operand(LogicalSort.class).anyInputs())))
        .withDescription("SingleValueExtractRule:Pattern4-JoinProjectSort")
    .as(Config.class);

    @Override default SingleValuesExtractRule toRule() {
      return new SingleValuesExtractRule(this);
    }
  }

  @Override public boolean matches(RelOptRuleCall call) {
    LogicalJoin join = call.rel(0);
    RelNode leftChild = call.rel(1);
    RelNode rightChild = call.rel(2);
    LogicalAggregate aggregate=null;
    LogicalSort sort=null;
    // A LEFT join is accepted only with an always-true condition, so every left row survives
    // whatever the single value is. FULL and RIGHT joins are rejected.
    switch (join.getJoinType()) {
    case INNER:
    case SEMI:
    case ANTI:
      break;
    case LEFT:
      if (!join.getCondition().isAlwaysTrue()) {
        return false;
      }
      break;
    default:
      return false;
    }
    
    // Only the first right field is inspected, since every accepted shape has a single column.
    if(rightChild.getRowType().getFieldList().get(0).getType().getSqlTypeName()==SqlTypeName.VARBINARY)
	{
		return false;
	}
    
    if(rightChild instanceof LogicalAggregate)
    {
    	aggregate = (LogicalAggregate)rightChild;
    }else if(rightChild instanceof LogicalProject)
    {
    	LogicalProject lp = (LogicalProject)rightChild;
    	if(lp.getRowType().getFieldList().size()!=1)
    	{
    		return false;
    	}
    	
    	// Only the two project patterns reach here, so a fourth operand is always present.
    	RelNode sqc = call.rel(3);
    	if(sqc instanceof LogicalAggregate)
    	{
    		aggregate = (LogicalAggregate)sqc;
    	}else if(sqc instanceof LogicalSort)
    	{
    		sort = (LogicalSort)sqc;
    	}
    }else if(rightChild instanceof LogicalSort)
    {
    	sort = (LogicalSort)rightChild;
    }
    
    if(aggregate==null && sort==null) {
    	return false;
    }
    
    if(aggregate!=null)
    {
    	// An aggregate with no grouping keys returns exactly one row, even on empty input. One
    	// output field keeps it a single value.
    	return aggregate.getGroupCount() == 0 && aggregate.getRowType().getFieldCount() == 1;
    }else if(sort!=null)
    {
    	// The sort must carry a fetch, no offset, and at most one column. A sort with only an
    	// offset, or with only an ORDER BY, is rejected.
    	if( !RelOptUtil.isLimit(sort) || RelOptUtil.isOffset(sort) || sort.getRowType().getFieldCount()>1) {
	    	return false;
	    }
	    
	    if(sort.fetch == null || !(sort.fetch instanceof RexLiteral)) {
	    	return false;
	    }
	    
	     // Only a literal fetch of exactly 1 qualifies. For example, LIMIT 2 fails here.
	     int limit = RexLiteral.intValue(sort.fetch);
	     if(limit!=1)
	     {
	    	 return false;
	     }
	     
	     // A LIMIT 1 input may produce zero rows, so its emptiness cannot be expressed through a
	     // single value. ANTI is refused. LEFT is kept, because its condition is always true.
	     if(join.getJoinType()== JoinRelType.ANTI)
		{
			return false;
		}else if(join.getJoinType()== JoinRelType.LEFT)
		{
			return true;
		}else
		{// INNER or SEMI join
			// The right fields are numbered after the left fields. For example, 3 left fields and
			// 1 right field give rightFields = {3}. The condition must be not-true whenever that
			// field is null, so a filter against a null value drops rows the same way an empty
			// inner or semi join would.
			final int leftFieldCount = leftChild.getRowType().getFieldCount();
		    final ImmutableBitSet rightFields =
		            ImmutableBitSet.range(leftFieldCount, leftFieldCount + rightChild.getRowType().getFieldCount());
		    return Strong.isNotTrue(join.getCondition(), rightFields);
		}
    }
    
    return false;
  }

  @Override public void onMatch(RelOptRuleCall call) {
	  LogicalJoin join = call.rel(0);
	    final RelNode left = call.rel(1);
	    final RelNode right = call.rel(2);
	    final RelBuilder builder = call.builder();
	    final int leftFieldCount = left.getRowType().getFieldCount();
	    final RelMetadataQuery mq = join.getCluster().getMetadataQuery();
	    {
		    // The metadata estimate must also show at most one row. An unknown (null) estimate
		    // blocks the rewrite.
		    final Double rowCount = mq.getRowCount(right);
		    if (rowCount == null || rowCount > 1D) {
		      return;
		   }
	    }
	  
	  TalrotixPlannerContext context = (TalrotixPlannerContext)join.getCluster().getPlanner().getContext();
	    if(context == null)
	    {
	    	return;
	    }
	    
	    // replaced is the plan that gets stored under the variable name, not the join input
	    // itself.
	    RelNode replaced = HepStripper.strip(right);
	     

	    final RexBuilder rb = join.getCluster().getRexBuilder();
	    String ssqVar = context.getSsqVar();
	    
	    RelDataType fieldType = right.getRowType().getFieldList().get(0).getType();
	    
	    // typed null carrying the single value's type
	    RexNode undeclaredVar = builder.getRexBuilder().makeNullLiteral(fieldType);
	    RexNode targetExp;
	    // BINARY values, and VARCHAR values with precision of at least 65535, are stored as a
	    // projection that applies the registered "ustring" operator to column 0. All other types
	    // store the plan unchanged.
	    if( fieldType.getSqlTypeName().equals(SqlTypeName.BINARY)||(fieldType.getSqlTypeName().equals(SqlTypeName.VARCHAR) && fieldType.getPrecision()>=65535))
	    {
	    	builder.push(replaced); 
		    RelNode ustringed = builder.project(builder.call(TalrotixSqlOperatorTable.getRegisteredOperator("ustring"),
		    		builder.getRexBuilder().makeInputRef(replaced, 0))).build();
		    
		    targetExp = builder.call(TalrotixSqlOperatorTable.KI_SSQ_VAR, builder.literal(ssqVar),undeclaredVar);
		    // The context map ties ssqVar to the plan that computes the value. The expression
		    // refers to that plan only by this name.
		    context.getSsqMap().put(ssqVar, ustringed);
	    }else
	    {
		    targetExp = builder.call(TalrotixSqlOperatorTable.KI_SSQ_VAR, builder.literal(ssqVar),undeclaredVar);
		    context.getSsqMap().put(ssqVar, replaced);
	    }
	    
	    List<RexNode> siblingRexList = List.of(targetExp);
	    
	    // The condition is visited with the left field count as the boundary and the single
	    // variable call as the replacement.
	    RexNode newCond = join.getCondition().accept(new ReplaceRightSideRefs(leftFieldCount, siblingRexList));
	    
	    // SEMI and ANTI output only left columns, so a filter on the left is the whole result.
	    if(!join.getJoinType().projectsRight())
	    {
	    	if (join.getJoinType() == JoinRelType.ANTI) {
		        // ANTI keeps the left rows whose condition is not TRUE, including those where it
		        // is NULL, so the rewritten condition is wrapped in IS_NOT_TRUE.
		        newCond = rb.makeCall(SqlStdOperatorTable.IS_NOT_TRUE, newCond);
		      }
	    	call.transformTo(LogicalFilter.create(left, newCond));
	    	return;
	    }
	    
	    // For INNER, this filter drops rows as the join did. For LEFT, the condition is always
	    // true, so no rows are dropped.
	    final RelNode newCurrent = LogicalFilter.create(left, newCond);
	    
	    List<RexNode> projExprs = new ArrayList<>();

        int i;
        // Each left field is passed through unchanged. When the loop ends, i equals the left field
        // count; for example, with 3 left fields, i is 3.
        for (i = 0; i < left.getRowType().getFieldCount(); i++) {
          projExprs.add(rb.makeInputRef(left, i));
        }

        for (RexNode node : siblingRexList) {
          // join.getRowType() field i is therefore the first right field. The variable call is
          // cast to that field's type, which for a LEFT join may be nullable.
          projExprs.add(
        		  rb.makeCast(join.getRowType().getFieldList().get(i).getType(),
        		      node));
        }

        // Building the project with the join's own row type gives the replacement the same field
        // names and types as the matched join.
        final LogicalProject newProject =
        	LogicalProject.create(newCurrent, join.getHints(),
            projExprs, join.getRowType());
          
        call.transformTo(newProject);
	    
  }
}
