package org.apache.calcite.rel.logical;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.DeriveMode;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.TalrotixRel;
import org.apache.calcite.rel.TalrotixRelShuttle;
import org.apache.calcite.rel.PhysicalNode;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.metadata.RelMdCollation;
import org.apache.calcite.rel.metadata.RelMdDistribution;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.physical.ShardingTrait;
import org.apache.calcite.rel.physical.ShardingTraitDef;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.Util;

/**
 * Calc in the Talrotix convention that also takes part in sharding-trait pass-through and
 * derivation. Its program may hold window functions, which the projection step computes.
 */
public class TalrotixCalc extends Calc implements TalrotixRel, PhysicalNode {

    public TalrotixRelDistributionContext relDistCtxt;

    public TalrotixCalc(
            RelOptCluster cluster,
            RelTraitSet traits,
            RelNode child,
            RexProgram program) {
        super(cluster, traits, child, program);
        assert getConvention() instanceof TalrotixConvention;
        // Each new node starts with its own context holding an empty distribution list. copy()
        // replaces it with the source node's context.
        this.relDistCtxt = new TalrotixRelDistributionContext(false, false, new ArrayList<>());
    }

    /** @deprecated Use {@link #create}. */
    @Deprecated
    public TalrotixCalc(
            RelOptCluster cluster,
            RelTraitSet traitSet,
            RelNode input,
            RexProgram program,
            List<RelCollation> collationList) {
        this(cluster, traitSet, input, program);
        Util.discard(collationList);
        // Replaces the context set by the delegated constructor. The collation list is ignored
        // because collation comes from the trait set.
        this.relDistCtxt = new TalrotixRelDistributionContext(false, false, new ArrayList<>());
    }



    /**
     * Creates a TalrotixCalc.
     *
     * @param input Input relational expression
     * @param program Calc program
     */
    public static TalrotixCalc create(final RelNode input, RexProgram program) {
        final RelOptCluster cluster = input.getCluster();
        final RelMetadataQuery mq = cluster.getMetadataQuery();
        // Collation and distribution are computed from the input only if those trait defs are
        // registered with the planner. Otherwise the cluster's traits are kept.
        final RelTraitSet traitSet =
                cluster.traitSet().replace(TalrotixConvention.INSTANCE)
                        .replaceIfs(RelCollationTraitDef.INSTANCE,
                                () -> RelMdCollation.calc(mq, input, program))
                        .replaceIf(RelDistributionTraitDef.INSTANCE,
                                () -> RelMdDistribution.calc(mq, input, program));
        return new TalrotixCalc(cluster, traitSet, input, program);
    }

    @Override public TalrotixCalc copy(
            RelTraitSet traitSet,
            RelNode child,
            RexProgram program) {
        TalrotixCalc newCalc = new TalrotixCalc(getCluster(), traitSet, child, program);
        // The copy shares this context object rather than a copy of it, so a change made through
        // either node is seen by both.
        newCalc.relDistCtxt = this.relDistCtxt;
        return newCalc;
    }

    @Override public RexProgram getProgram() {
        return this.program;
    }

    @Override public TalrotixRel accept(final TalrotixRelShuttle shuttle) {
        return shuttle.visit(this);
    }

    /** If output column {@code outIdx} is a pass-through of an input field, return
     *  the input index; otherwise {@code null}. */
    private Integer passThroughInputCol(int outIdx) {
        // Project entries are local refs into the expression list. For example, project entry $t2
        // pointing at exprList[2] = $3 gives 3. Anything other than a bare input ref, such as a
        // cast of a field, gives null.
        final RexNode expr = program.getExprList().get(
                program.getProjectList().get(outIdx).getIndex());
        return (expr instanceof RexInputRef)
                ? Integer.valueOf(((RexInputRef) expr).getIndex())
                : null;
    }

    /** True if any expression of the program is a call whose text mentions
     *  KI_RECORD_ID. */
    private boolean computesRecordId() {
        // Matches on the expression's text, case-insensitively, so a call counts even when the
        // name appears only in a nested operand. Bare input refs are never checked.
        for (RexNode expr : program.getExprList()) {
            if (expr instanceof RexCall
                    && expr.toString().toUpperCase().contains("KI_RECORD_ID")) {
                return true;
            }
        }
        return false;
    }

    /** If output column {@code outIdx} is exactly an {@code NVL(a, b)} of two
     *  plain input fields, return {@code {a, b}}; otherwise {@code null}. */
    private int[] nvlArgsAt(int outIdx) {
        // Expanding local refs lets NVL($t0, $t1) be recognised when both refs resolve to input
        // fields.
        RexNode e = program.expandLocalRef(program.getProjectList().get(outIdx));
        if (e instanceof RexCall
                && ((RexCall) e).getOperator().getKind() == SqlKind.NVL) {
            List<RexNode> ops = ((RexCall) e).getOperands();
            if (ops.size() == 2
                    && ops.get(0) instanceof RexInputRef
                    && ops.get(1) instanceof RexInputRef) {
                return new int[] {
                        ((RexInputRef) ops.get(0)).getIndex(),
                        ((RexInputRef) ops.get(1)).getIndex() };
            }
        }
        return null;
    }

    // Sharding pass-through: carry a parent's requested sharding down to the
    // input, mapping output key positions to the input columns they pass through.
    // A key that is computed rather than passed through refuses the request.
    @Override public Pair<RelTraitSet, List<RelTraitSet>> passThroughTraits(
            RelTraitSet required) {
        ShardingTrait req = required.getTrait(ShardingTraitDef.INSTANCE);
        if (req == null) {
            // No sharding was requested, so there is nothing to push down.
            return null;
        }
        // A synthesized record id refuses any requested sharding.
        if (computesRecordId()) {
            return null;
        }
        // hashNvl: forward only if both keys are pass-through columns.
        if (req.getType() == ShardingTrait.Type.HASH_NVL) {
            // Only the first two keys are read below, so a HASH_NVL request is expected to carry
            // exactly two keys.
            List<Integer> inPair = new ArrayList<>();
            for (int outIdx : req.getKeys()) {
                Integer inCol = passThroughInputCol(outIdx);
                if (inCol == null) {
                    return null;
                }
                inPair.add(inCol);
            }
            // The output keeps the request in output positions, while the input gets input
            // positions. For example, output keys [0, 2] passing through $5 and $1 ask the input
            // for hashNvl(5, 1).
            return Pair.of(getTraitSet().replace(req),
                    ImmutableList.of(getInput().getTraitSet()
                            .replace(ShardingTrait.hashNvl(
                                    inPair.get(0), inPair.get(1)))));
        }
        // Non-hash types carry no keys: pass through unchanged.
        if (req.getType() != ShardingTrait.Type.HASH) {
            RelTraitSet inId = getInput().getTraitSet().replace(req);
            return Pair.of(getTraitSet().replace(req), ImmutableList.of(inId));
        }
        // A single hash key that is NVL(a, b) of two input fields asks the input
        // for hashNvl(a, b).
        if (req.getKeys().size() == 1) {
            int[] args = nvlArgsAt(req.getKeys().get(0));
            if (args != null) {
                return Pair.of(getTraitSet().replace(req),
                        ImmutableList.of(getInput().getTraitSet()
                                .replace(ShardingTrait.hashNvl(args[0], args[1]))));
            }
        }
        // Every output key must be a pass-through; request the hash on the
        // corresponding input columns.
        List<Integer> inKeys = new ArrayList<>();
        // Key order is kept as requested and not sorted. For example, output keys [1, 3] with col1
        // = $4 and col3 = $0 become input hash [4, 0].
        for (int outIdx : req.getKeys()) {
            Integer inCol = passThroughInputCol(outIdx);
            if (inCol == null) {
                return null;
            }
            inKeys.add(inCol);
        }
        RelTraitSet inTraits = getInput().getTraitSet()
                .replace(req.withKeys(inKeys));
        return Pair.of(getTraitSet().replace(req), ImmutableList.of(inTraits));
    }

    @Override public Pair<RelTraitSet, List<RelTraitSet>> deriveTraits(
            RelTraitSet childTraits, int childId) {
        ShardingTrait childSharding = childTraits.getTrait(ShardingTraitDef.INSTANCE);
        if (childSharding == null) {
            // The child has no sharding to derive from.
            return null;
        }
        // With a synthesized record id, only the sharding of the record id source
        // may be derived from.
        if (computesRecordId()
                && !childSharding.equals(TalrotixJoinUtils.recordIdSourceSharding(getInput()))) {
            return null;
        }
        // The child sharding is NVL(c0, c1): an output column computing NVL of the
        // same pair (in either order) delivers a plain hash on that column;
        // otherwise, if both keys pass through, deliver hashNvl on their output
        // positions, else fall back to RANDOM.
        if (childSharding.getType() == ShardingTrait.Type.HASH_NVL) {
            int nProj = program.getProjectList().size();
            // Output columns are scanned in order, so the lowest matching position wins.
            for (int i = 0; i < nProj; i++) {
                int[] nvlArgs = nvlArgsAt(i);
                if (nvlArgs != null
                        && ((nvlArgs[0] == childSharding.getKeys().get(0) && nvlArgs[1] == childSharding.getKeys().get(1))
                        || (nvlArgs[0] == childSharding.getKeys().get(1) && nvlArgs[1] == childSharding.getKeys().get(0)))) {
                    return Pair.of(
                            getTraitSet().replace(
                                    ShardingTrait.hash(ImmutableList.of(i))),
                            ImmutableList.of(childTraits));
                }
            }
            // Each child key maps to the lowest output position passing it through. If either key
            // is not projected, outPair ends up with fewer than two entries.
            List<Integer> outPair = new ArrayList<>();
            for (int inKey : childSharding.getKeys()) {
                for (int i = 0; i < nProj; i++) {
                    Integer inCol = passThroughInputCol(i);
                    if (inCol != null && inCol.intValue() == inKey) {
                        outPair.add(i);
                        break;
                    }
                }
            }
            if (outPair.size() == 2) {
                return Pair.of(
                        getTraitSet().replace(
                                ShardingTrait.hashNvl(outPair.get(0), outPair.get(1))),
                        ImmutableList.of(childTraits));
            }
            // Only the output loses the hash. The child traits are still reported unchanged.
            return Pair.of(getTraitSet().replace(ShardingTrait.RANDOM),
                    ImmutableList.of(childTraits));
        }
        // Non-hash types pass through unchanged.
        if (childSharding.getType() != ShardingTrait.Type.HASH) {
            return Pair.of(getTraitSet().replace(childSharding), ImmutableList.of(childTraits));
        }
        // A hash survives only if every child key is passed through to an output
        // column and the output positions stay strictly increasing; otherwise
        // fall back to RANDOM.
        int projectCount = program.getProjectList().size();
        List<Integer> outKeys = new ArrayList<>();
        // Positions must rise strictly. For example, child hash [2, 5] with col0 = $5 and col1 =
        // $2 yields positions 1 then 0, so RANDOM is delivered. A key repeated in the child also
        // fails, because it maps to the same position twice.
        int prevPos = -1;
        for (int inKey : childSharding.getKeys()) {
            int outPos = -1;
            // If a column is projected more than once, only its first output position is
            // considered.
            for (int i = 0; i < projectCount; i++) {
                Integer inCol = passThroughInputCol(i);
                if (inCol != null && inCol.intValue() == inKey) {
                    outPos = i;
                    break;
                }
            }
            if (outPos < 0 || outPos <= prevPos) {
                return Pair.of(getTraitSet().replace(ShardingTrait.RANDOM),
                        ImmutableList.of(childTraits));
            }
            prevPos = outPos;
            outKeys.add(outPos);
        }
        RelTraitSet delivered =
                getTraitSet().replace(ShardingTrait.hash(outKeys));
        return Pair.of(delivered, ImmutableList.of(childTraits));
    }

    @Override public DeriveMode getDeriveMode() {
        // The planner both pushes requests down through passThroughTraits and derives from
        // children through deriveTraits.
        return DeriveMode.BOTH;
    }

}
