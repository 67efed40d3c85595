/*
 * Represents a join of several inputs as one relational node. It stores its inputs, the join
 * conditions and types, the projected field sets, the reference counts and an optional post-join
 * filter, and returns a row type given by the caller. Only the inputs list is changed in place,
 * through replaceInput. accept builds a new node when a condition changes, and copy changes only
 * the traits and inputs. relDistCtxt is public and mutable, and every construction starts it
 * fresh, so copy and accept do not carry it over.
 */
package org.apache.calcite.rel.rules;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.AbstractRelNode;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.ImmutableIntList;
import org.apache.calcite.util.ImmutableNullableList;

/**
 * A join of several inputs at once, as {@link MultiJoin} (which is final) describes it: the inner
 * join filter over all inputs, the outer join condition and type of each input, the fields each
 * input projects and how often the join conditions reference each field. It also carries the
 * distribution context of its result, which the join planning fills in.
 */
public class TalrotixMultiJoin extends AbstractRelNode {
    /**
     * Copied into a private list so that replaceInput can set entries without changing the
     * caller's list.
     */
    private final List<RelNode> inputs;
    private final RexNode joinFilter;
    private final RelDataType rowType;
    private final boolean isFullOuterJoin;
    /**
     * Entries may be null; getJoinFilters skips them and accept keeps them null.
     */
    private final List<RexNode> outerJoinConditions;
    private final ImmutableList<JoinRelType> joinTypes;
    private final List<ImmutableBitSet> projFields;
    /**
     * Kept as given, not copied; getCopyJoinFieldRefCountsMap gives a changeable int[] form.
     */
    public final ImmutableMap<Integer, ImmutableIntList> joinFieldRefCountsMap;
    /**
     * May be null; explainTerms and accept then treat it as absent.
     */
    private final RexNode postJoinFilter;

    /**
     * The constructor starts this as an empty context; a node made by copy or accept gets a new
     * one rather than this one.
     */
    public TalrotixRelDistributionContext relDistCtxt;

    public TalrotixMultiJoin(RelOptCluster cluster, RelTraitSet traitSet, List<RelNode> inputs, RexNode joinFilter,
                             RelDataType rowType, boolean isFullOuterJoin, List<? extends RexNode> outerJoinConditions,
                             List<JoinRelType> joinTypes, List<? extends ImmutableBitSet> projFields,
                             ImmutableMap<Integer, ImmutableIntList> joinFieldRefCountsMap, RexNode postJoinFilter) {
        super(cluster, traitSet);
        this.inputs = new ArrayList<>(inputs);
        this.joinFilter = joinFilter;
        this.rowType = rowType;
        this.isFullOuterJoin = isFullOuterJoin;
        this.outerJoinConditions = ImmutableNullableList.copyOf(outerJoinConditions);
        this.joinTypes = ImmutableList.copyOf(joinTypes);
        this.projFields = ImmutableNullableList.copyOf(projFields);
        this.joinFieldRefCountsMap = joinFieldRefCountsMap;
        this.postJoinFilter = postJoinFilter;
        this.relDistCtxt = new TalrotixRelDistributionContext(false, false, new ArrayList<>());
    }

    @Override public void replaceInput(int ordinalInParent, RelNode p) {
        // Changes this node in place; the digest includes the inputs, so it must be recomputed.
        inputs.set(ordinalInParent, p);
        recomputeDigest();
    }

    @Override public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
        // The conditions, row type and other fields come from this node; only the traits and the
        // inputs list are new.
        return new TalrotixMultiJoin(getCluster(), traitSet, inputs, joinFilter, rowType, isFullOuterJoin,
                outerJoinConditions, joinTypes, projFields, joinFieldRefCountsMap, postJoinFilter);
    }

    @Override public RelWriter explainTerms(RelWriter pw) {
        super.explainTerms(pw);
        // Each input is registered as input#i, so it is part of the digest and of plan output.
        for (int i = 0; i < inputs.size(); i++) {
            pw.input("input#" + i, inputs.get(i));
        }
        // postJoinFilter is written only when it is non-null, so a node without one adds nothing
        // for it.
        return pw.item("joinFilter", joinFilter)
                .item("isFullOuterJoin", isFullOuterJoin)
                .item("joinTypes", joinTypes)
                .item("outerJoinConditions", outerJoinConditions)
                .item("projFields", projFields)
                .itemIf("postJoinFilter", postJoinFilter, postJoinFilter != null);
    }

    @Override protected RelDataType deriveRowType() {
        // The row type given to the constructor, not one computed from the inputs.
        return rowType;
    }

    @Override public List<RelNode> getInputs() {
        // The live list, the same one replaceInput modifies.
        return inputs;
    }

    @Override public RelNode accept(RexShuttle shuttle) {
        RexNode newJoinFilter = joinFilter.accept(shuttle);
        List<RexNode> newOuterJoinConditions = new ArrayList<>();
        for (RexNode condition : outerJoinConditions) {
            // A null outer condition stays null instead of being visited.
            newOuterJoinConditions.add(condition == null ? null : condition.accept(shuttle));
        }
        RexNode newPostJoinFilter = postJoinFilter == null ? null : postJoinFilter.accept(shuttle);
        // The two single filters are compared by identity and the list by equals. When the shuttle
        // changes nothing, this node itself is returned.
        if (newJoinFilter == joinFilter && newOuterJoinConditions.equals(outerJoinConditions)
                && newPostJoinFilter == postJoinFilter) {
            return this;
        }
        return new TalrotixMultiJoin(getCluster(), traitSet, inputs, newJoinFilter, rowType, isFullOuterJoin,
                newOuterJoinConditions, joinTypes, projFields, joinFieldRefCountsMap, newPostJoinFilter);
    }

    public RexNode getJoinFilter() {
        return joinFilter;
    }

    /** The inner join filter's conjuncts, then each input's outer join condition. */
    public List<RexNode> getJoinFilters() {
        // Inner conjuncts come first, then the non-null outer conditions in list order. For a AND
        // b with outer conditions [null, c], the result is [a, b, c].
        List<RexNode> filters = new ArrayList<>(RelOptUtil.conjunctions(joinFilter));
        for (RexNode condition : outerJoinConditions) {
            if (condition != null) {
                filters.add(condition);
            }
        }
        return filters;
    }

    public boolean isFullOuterJoin() {
        return isFullOuterJoin;
    }

    public List<RexNode> getOuterJoinConditions() {
        return outerJoinConditions;
    }

    public List<JoinRelType> getJoinTypes() {
        return joinTypes;
    }

    public List<ImmutableBitSet> getProjFields() {
        return projFields;
    }

    public ImmutableMap<Integer, ImmutableIntList> getJoinFieldRefCountsMap() {
        return joinFieldRefCountsMap;
    }

    /** A modifiable copy of the field reference counts of each input. */
    public Map<Integer, int[]> getCopyJoinFieldRefCountsMap() {
        Map<Integer, int[]> copy = new HashMap<>();
        for (Map.Entry<Integer, ImmutableIntList> entry : joinFieldRefCountsMap.entrySet()) {
            // Each count list becomes a fresh array, so callers may change it without affecting
            // this node.
            copy.put(entry.getKey(), entry.getValue().toIntArray());
        }
        return copy;
    }

    public RexNode getPostJoinFilter() {
        return postJoinFilter;
    }

    /** True if some input is joined through an outer join. */
    public boolean containsOuter() {
        // Every join type other than INNER counts; an empty joinTypes list gives false.
        for (JoinRelType joinType : joinTypes) {
            if (joinType != JoinRelType.INNER) {
                return true;
            }
        }
        return false;
    }
}
