/*
 * Converts a LogicalProject with no convention into a TalrotixProject in the Talrotix convention,
 * registered through the shared INSTANCE whose factory is the constructor below.
 */
package org.apache.calcite.rel.rules;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.logical.TalrotixProject;
import org.apache.calcite.rel.logical.LogicalProject;

public class TalrotixProjectRule extends ConverterRule {
    public static final ConverterRule INSTANCE = Config.INSTANCE
            .withConversion(LogicalProject.class, Convention.NONE, TalrotixConvention.INSTANCE,
                    "TalrotixProjectRule")
            .withRuleFactory(TalrotixProjectRule::new)
            .toRule(TalrotixProjectRule.class);

    protected TalrotixProjectRule(Config config) {
        super(config);
    }

    @Override
    public RelNode convert(RelNode rel) {
        final LogicalProject project = (LogicalProject) rel;
        // The input is requested in the Talrotix convention so the new node sits on a Talrotix
        // input; the expressions and row type are copied unchanged.
        return new TalrotixProject(
                rel.getCluster(),
                rel.getTraitSet().replace(TalrotixConvention.INSTANCE),
                convert(
                        project.getInput(),
                        project.getInput()
                                .getTraitSet()
                                .replace(TalrotixConvention.INSTANCE)
                ),
                project.getProjects(),
                project.getRowType());
    }
}
