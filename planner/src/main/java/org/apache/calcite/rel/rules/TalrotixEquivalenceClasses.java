package org.apache.calcite.rel.rules;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.calcite.plan.RelOptPredicateList;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Shared column-equivalence analysis for Talrotix join rules. Builds equivalence (union-find)
 * classes of column indices from the equalities a join's inputs guarantee, such as their
 * pulled-up predicates, and groups fields by class and input.
 */
public final class TalrotixEquivalenceClasses {
    private TalrotixEquivalenceClasses() {}

    /** Allocates a union-find over {@code n} column indices, each initially its own class. */
    public static int[] newUnionFind(int n) {
        int[] uf = new int[n];
        for (int i = 0; i < n; i++) {
            uf[i] = i;
        }
        return uf;
    }

    /** Returns the class representative of {@code x}. */
    public static int find(int[] uf, int x) {
        while (uf[x] != x) {
            // Path halving: each step points x at its grandparent, which shortens later lookups
            // without changing the root.
            uf[x] = uf[uf[x]];
            x = uf[x];
        }
        return x;
    }

    /** Merges the classes of {@code a} and {@code b}. */
    public static void union(int[] uf, int a, int b) {
        a = find(uf, a);
        b = find(uf, b);
        if (a != b) {
            // The smaller root always wins, so a class representative is always its lowest member
            // index.
            if (a < b) {
                uf[b] = a;
            } else {
                uf[a] = b;
            }
        }
    }

    /**
     * Seeds {@code uf} (indexed from {@code offset}) with the equality pairs an input's pulled-up
     * predicates prove. {@code equality} extracts a field pair from each predicate (e.g. {@link
     * #extractEquiFields}); indices are offset into the join's coordinate space. Best-effort:
     * metadata failures and out-of-range indices are skipped.
     */
    public static void seedFromPulledUpPredicates(int[] uf, RelMetadataQuery mq, RelNode input,
            int offset, java.util.function.Function<RexNode, int @Nullable []> equality) {
        RelOptPredicateList preds;
        try {
            // Metadata is best-effort: a failing or null query leaves uf unchanged.
            preds = mq.getPulledUpPredicates(input);
        } catch (RuntimeException e) {
            return;
        }
        if (preds == null) {
            return;
        }
        for (RexNode p : preds.pulledUpPredicates) {
            int[] fp = equality.apply(p);
            if (fp == null) {
                continue;
            }
            // Predicate indices are local to the input. With offset 5, $0 = $2 merges 5 and 7.
            int a = offset + fp[0];
            int b = offset + fp[1];
            if (a >= 0 && a < uf.length && b >= 0 && b < uf.length) {
                union(uf, a, b);
            }
        }
    }

    /** An equi-condition {@code $i = $j} whose operands are bare input refs, as a field pair; else null. */
    public static int @Nullable [] extractEquiFields(RexNode c) {
        if (c.getKind() != SqlKind.EQUALS || !(c instanceof RexCall)) {
            return null;
        }
        RexCall call = (RexCall) c;
        if (call.getOperands().size() != 2) {
            return null;
        }
        RexNode op0 = call.getOperands().get(0);
        RexNode op1 = call.getOperands().get(1);
        if (!(op0 instanceof RexInputRef) || !(op1 instanceof RexInputRef)) {
            return null;
        }
        return new int[] {((RexInputRef) op0).getIndex(), ((RexInputRef) op1).getIndex()};
    }

    /** Packs a field pair into a single long key (order-sensitive). */
    public static long pairKey(int a, int b) {
        // a fills the high 32 bits and b the low 32. The mask stops a negative b from
        // sign-extending over a. For example, (1, 2) gives 0x1_00000002, which differs from (2,
        // 1).
        return ((long) a << 32) | (b & 0xFFFFFFFFL);
    }

    /** Per-input starting field offset for the join inputs. */
    public static int[] inputStarts(java.util.List<RelNode> inputs) {
        // Field counts 3, 2, 4 give starts [0, 3, 5].
        int[] start = new int[inputs.size()];
        int total = 0;
        for (int i = 0; i < inputs.size(); i++) {
            start[i] = total;
            total += inputs.get(i).getRowType().getFieldCount();
        }
        return start;
    }

    /** Maps a join coordinate field index to the input that owns it. */
    public static int[] fieldToInput(int[] inputStart, int totalFields) {
        // For starts [0, 3, 5] and 9 fields, owners are [0,0,0,1,1,2,2,2,2]. The last input runs
        // to totalFields.
        int[] owner = new int[totalFields];
        for (int i = 0; i < inputStart.length; i++) {
            int end = (i + 1 < inputStart.length) ? inputStart[i + 1] : totalFields;
            for (int f = inputStart[i]; f < end; f++) {
                owner[f] = i;
            }
        }
        return owner;
    }

    /**
     * Groups the given fields by equivalence class, keeping at most one representative (the lowest
     * field index) per input. The result is keyed by class root -> (input index -> representative
     * field).
     */
    public static Map<Integer, Map<Integer, Integer>> lowestMemberPerInput(int[] uf,
            Iterable<Integer> memberFields, int[] fieldToInput) {
        // LinkedHashMap keeps classes in the order their first member is seen. Repeated fields
        // leave the result unchanged.
        Map<Integer, Map<Integer, Integer>> byRoot = new LinkedHashMap<>();
        for (int f : memberFields) {
            Map<Integer, Integer> inputToRep =
                    byRoot.computeIfAbsent(find(uf, f), k -> new LinkedHashMap<>());
            Integer existing = inputToRep.get(fieldToInput[f]);
            if (existing == null || f < existing) {
                inputToRep.put(fieldToInput[f], f);
            }
        }
        return byRoot;
    }
}
