package org.apache.calcite.rel.rules;

import org.apache.calcite.plan.RelOptRule;
import org.immutables.value.Value;

/**
 * DPhyp join reordering ({@link DphypJoinReorderRule}) with a limit on the number of join pairs
 * it may enumerate; a hypergraph over the limit is left unconverted.
 */
@Value.Enclosing
public class TalrotixDphypRules {

    private TalrotixDphypRules() {
    }

    /** The DPhyp rule that gives up after the given number of join pairs. */
    public static RelOptRule withBloat(int bloat) {
        return ImmutableTalrotixDphypRules.Config.of()
                .withOperandSupplier(DphypJoinReorderRule.Config.DEFAULT.operandSupplier())
                .withDescription(DphypJoinReorderRule.Config.DEFAULT.description())
                .withBloat(bloat)
                .toRule();
    }

    /** DphypJoinReorderRule configuration with a settable bloat limit. */
    @Value.Immutable
    public interface Config extends DphypJoinReorderRule.Config {
        @Override @Value.Default default int bloat() {
            return DphypJoinReorderRule.Config.super.bloat();
        }

        Config withBloat(int bloat);
    }
}
