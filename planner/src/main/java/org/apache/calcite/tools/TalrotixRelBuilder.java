/*
 * Builds relational expressions the way RelBuilder does, but checks each new projection against
 * every Project it would be merged into. The check walks down the stack top while it is a Project,
 * rewriting the new expressions over each input in turn. A veto at any level makes the builder
 * stack the projection on its own instead.
 */
package org.apache.calcite.tools;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.PlannerUtils;

import java.util.List;
import java.util.function.UnaryOperator;

import org.apache.calcite.plan.Context;
import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptSchema;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.CorrelationId;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rex.RexNode;

/**
 * Builds logical rels as RelBuilder does, but keeps a Project apart from the Project below it when
 * PlannerUtils.vetoPushPastProject vetoes one of its expressions, where RelBuilder would merge them.
 */
public class TalrotixRelBuilder extends RelBuilder {

    /**
     * The builder starts with an empty context, so its first transform begins from Config.DEFAULT.
     */
    public static final RelBuilderFactory LOGICAL_BUILDER =
            (cluster, schema) -> new TalrotixRelBuilder(Contexts.EMPTY_CONTEXT, cluster, schema);

    /**
     * Holds the context chain from which transform reads the current Config.
     */
    private final Context context;

    private TalrotixRelBuilder(Context context, RelOptCluster cluster, RelOptSchema schema) {
        super(context, cluster, schema);
        this.context = context;
    }

    @Override
    public RelBuilder transform(UnaryOperator<Config> transform) {
        Config config = transform.apply(context.maybeUnwrap(Config.class).orElse(Config.DEFAULT));
        // Contexts.chain puts the new Config ahead of the old context, so it wins on unwrap. The
        // result is again a TalrotixRelBuilder, so project stays checked after a transform.
        return new TalrotixRelBuilder(Contexts.chain(Contexts.of(config), context), cluster, relOptSchema);
    }

    @Override
    public RelBuilder project(Iterable<? extends RexNode> nodes, Iterable<? extends String> fieldNames,
            boolean force, Iterable<CorrelationId> variablesSet) {
        // RelBuilder merges the nodes into each Project below in turn, so each merge is checked.
        List<RexNode> pushed = ImmutableList.copyOf(nodes);
        for (RelNode below = size() > 0 ? peek() : null; below instanceof Project; below = below.getInput(0)) {
            Project project = (Project) below;
            // On the first pass, pushed is in terms of the top Project's output. After each
            // pushPastProject it is in terms of that Project's input, which is the output of the
            // next Project down.
            if (pushed.stream().anyMatch(node -> PlannerUtils.vetoPushPastProject(node, project))) {
                RelNode input = build();
                // Uses the original nodes, which refer to input's fields. super.transform gives a
                // plain RelBuilder with bloat -1, so the projection is not re-checked or merged.
                // The result is pushed back onto this builder.
                return push(super.transform(c -> c.withBloat(-1)).push(input)
                        .project(nodes, fieldNames, force, variablesSet).build());
            }
            pushed = RelOptUtil.pushPastProject(pushed, project);
        }
        // No level vetoed the merge, so RelBuilder merges as usual.
        return super.project(nodes, fieldNames, force, variablesSet);
    }
}
