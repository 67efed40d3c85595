package org.apache.calcite.rel.rules;

import com.talrotix.planner.PlannerUtils;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.tools.RelBuilderFactory;

public class TalrotixFilterProjectTransposeRule extends FilterProjectTransposeRule {
    
    public static final TalrotixFilterProjectTransposeRule INSTANCE =
        new TalrotixFilterProjectTransposeRule(Filter.class, Project.class, true, true,
            RelFactories.LOGICAL_BUILDER);

    private TalrotixFilterProjectTransposeRule(
            Class<? extends Filter> filterClass,
            Class<? extends Project> projectClass, boolean copyFilter, boolean copyProject,
            RelBuilderFactory relBuilderFactory) {
        super(filterClass, projectClass, copyFilter, copyProject, relBuilderFactory);
    
    }
    
    /** Returns whether it is safe to push down a project and a filter. */
    @Override
    public boolean matches(RelOptRuleCall call) {
        final org.apache.calcite.rel.core.Filter filterRel = call.rel(0);
        if (PlannerUtils.vetoPushPastProject(filterRel.getCondition(), (Project) call.rel(1))) {
            return false;
        }
        final RexNode condition = RelOptUtil.pushPastProject(filterRel.getCondition(),
                (Project) call.rel(1));
        if (!RexUtil.isDeterministic(condition)) {
            // Do not allow non deterministic filter pushdown.  Rewriting a query to contain duplicate
            // expressions (i.e. Project pulled beneath Filter and then possibly pushed onto the same node)
            // can change the semantics of the query.
            return false;
        }        
        return super.matches(call);
    }

}
