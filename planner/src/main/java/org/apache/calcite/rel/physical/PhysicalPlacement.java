/*
 * Computes, bottom-up and recursively, the physical sharding placement that a relational subtree
 * delivers, as a ShardingTrait, or null when nothing can be proven. resolve unwraps HepRelVertex
 * wrappers and then dispatches on the operator kind. Exchanges, VALUES and scans end the walk, and
 * Filter and Sort pass the child's answer up. Project and Calc remap HASH key positions through
 * remap, while aggregates, set ops, joins and multi-joins combine their children's answers with
 * their own stamped traits. resolveCandidates builds on resolve by adding alternate HASH keyings
 * that are equally valid, drawn from equi-join partners, replicated sides, multi-join members,
 * scan alternates and projections. Both recursions share one depth cap of 64 and keep no state
 * between calls.
 */
package org.apache.calcite.rel.physical;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinInfo;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.SetOp;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.logical.TalrotixAggregate;
import org.apache.calcite.rel.logical.TalrotixExchange;
import org.apache.calcite.rel.logical.TalrotixTableScan;
import org.apache.calcite.rel.rules.TalrotixMultiJoin;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.checkerframework.checker.nullness.qual.Nullable;

/////////////////////////////////////////////////////////////////////////////////////////////////////
// Derives the PHYSICAL placement a SUBTREE produces, from TalrotixExchange markers, scan stamps and
// the placement rules of the operators in between.
/////////////////////////////////////////////////////////////////////////////////////////////////////
public final class PhysicalPlacement {

  /**
   * The class holds only static helpers, so it is never instantiated.
   */
  private PhysicalPlacement() {}

  /** Physical placement of {@code node}'s subtree; {@code null} = unknown. */
  public static @Nullable ShardingTrait resolve(final RelNode node) {
    // The walk starts at depth 0, and each step into an input adds one, so the cap of 64 bounds
    // how deep the tree is explored, not how many nodes are visited.
    return resolve(node, 0);
  }

  private static @Nullable ShardingTrait resolve(RelNode node, final int depth) {
    // A null node or a walk deeper than 64 levels yields null, which every caller treats as
    // unknown rather than as a failure, so very deep plans give no proof instead of recursing
    // further.
    if (node == null || depth > 64) {
      return null;   // Unknown / too deep.
    }
    // Heuristic-planner vertices are unwrapped in a loop so that the operator checks below see the
    // real node; a vertex with no current rel gives unknown.
    while (node instanceof HepRelVertex) {
      node = ((HepRelVertex) node).getCurrentRel();
      if (node == null) {
        return null;
      }
    }
    if (node instanceof TalrotixExchange) {
      // An Exchange is its own physical boundary; resolve straight by its distribution, not by the
      // child's placement.
      final TalrotixExchange ex = (TalrotixExchange) node;
      // Within HASH, the explicit align keys win over getDistributionFileds, which win over the
      // RelDistribution's own keys. An empty field list falls through to the distribution keys,
      // but a non-null align-key list is used even when it is empty.
      final RelDistribution.Type t = ex.getDistribution().getType();
      if (t == RelDistribution.Type.BROADCAST_DISTRIBUTED) {
        return ShardingTrait.BROADCAST;
      } else if (t == RelDistribution.Type.HASH_DISTRIBUTED) {
        if (ex.getAlignKeys() != null) {
          return ShardingTrait.hash(ex.getAlignKeys());
        } else if (ex.getDistributionFileds() != null && !ex.getDistributionFileds().isEmpty()) {
          return ShardingTrait.hash(ex.getDistributionFileds());
        }
        return ShardingTrait.hash(ex.getDistribution().getKeys());
      }
      return ShardingTrait.RANDOM;   // Any other distribution type.
    }
    if (node instanceof Values) {
      return ShardingTrait.BROADCAST;   // A literal VALUES behaves as a replicated relation.
    }
    if (node instanceof TableScan) {
      // A base scan has no producing Exchange; use its stamped placement unless it is ANY.
      final ShardingTrait t = node.getTraitSet().getTrait(ShardingTraitDef.INSTANCE);
      // An ANY stamp is handled the same as no stamp, so a scan that was never given a concrete
      // placement gives unknown instead of ANY.
      return (t == null || t.getType() == ShardingTrait.Type.ANY) ? null : t;
    }
    if (node instanceof Filter || node instanceof Sort) {
      return resolve(node.getInput(0), depth + 1);   // Placement-preserving; no column remapping.
    }
    // A Project renumbers columns, so the child's HASH keys must be mapped to output positions;
    // remap falls back to RANDOM when they cannot be.
    if (node instanceof Project) {
      final List<RexNode> exprs = ((Project) node).getProjects();
      return remap(resolve(node.getInput(0), depth + 1), exprs);
    }
    if (node instanceof Calc) {
      final Calc c = (Calc) node;
      final List<RexNode> exprs = new ArrayList<>();
      // A Calc's project list holds local refs into its program. Expanding them gives input-level
      // expressions, so remap can recognise bare RexInputRef columns in the same shape a Project
      // supplies.
      for (final RexLocalRef ref : c.getProgram().getProjectList()) {
        exprs.add(c.getProgram().expandLocalRef(ref));
      }
      return remap(resolve(node.getInput(0), depth + 1), exprs);
    }
    if (node instanceof TalrotixAggregate) {
      final TalrotixAggregate agg = (TalrotixAggregate) node;
      // A scalar (no GROUP BY) aggregate that is not a partial DISTINCT yields a replicated result.
      if (!agg.isPartialDistinct() && agg.getGroupCount() == 0) {
        return ShardingTrait.BROADCAST;
      }
      // The input is resolved only after the scalar shortcut, so a scalar aggregate that is not a
      // partial DISTINCT never recurses into its input.
      final ShardingTrait in = resolve(agg.getInput(), depth + 1);
      // groupList holds input column indexes in ascending GROUP BY order, and a group key's
      // position in this list is its output column index, which is what mapContainedInOrder
      // returns. Example: input HASH[3] with group set {1,3} gives groupList [1,3] and maps to
      // HASH[1].
      final List<Integer> groupList = agg.getGroupSet().asList();
      // Partial DISTINCT: BROADCAST only over a BROADCAST input, else RANDOM.
      if (agg.isPartialDistinct()) {
        // With no known input placement, a partial DISTINCT has no proof at all, even when the
        // node carries a stamp.
        if (in == null) {
          return null;
        }
        return in.getType() == ShardingTrait.Type.BROADCAST ? ShardingTrait.BROADCAST
            : ShardingTrait.RANDOM;
      }
      // A BROADCAST stamp on the aggregate is accepted whatever the input resolved to, including
      // unknown.
      final ShardingTrait aggClaim = node.getTraitSet().getTrait(ShardingTraitDef.INSTANCE);
      if (aggClaim != null && aggClaim.getType() == ShardingTrait.Type.BROADCAST) {
        return ShardingTrait.BROADCAST;
      }
      if (in != null && in.getType() == ShardingTrait.Type.BROADCAST) {
        return ShardingTrait.BROADCAST;
      }
      // A HASH input survives grouping when its keys are contained, in order, in the GROUP BY.
      if (in != null && in.getType() == ShardingTrait.Type.HASH) {
        final List<Integer> mapped = mapContainedInOrder(in.getKeys(), groupList);
        if (mapped != null) {
          return ShardingTrait.hash(mapped);
        }
      }
      if (in == null) {
        return null;   // No proof through this input.
      }
      // This is the last resort when the input is known but its HASH keys do not survive grouping.
      // A non-ANY stamp on the aggregate itself is returned as is, and claim reads the same trait
      // that aggClaim read.
      final ShardingTrait claim = node.getTraitSet().getTrait(ShardingTraitDef.INSTANCE);
      return (claim != null && claim.getType() != ShardingTrait.Type.ANY) ? claim : null;
    }
    if (node instanceof SetOp) {
      // Only UNION ALL can fall back to RANDOM below. UNION without ALL, INTERSECT and EXCEPT give
      // unknown unless every branch shares the same non-RANDOM placement.
      final boolean unionAll = (node instanceof Union) && ((SetOp) node).all;
      ShardingTrait common = null;
      boolean anyBroadcast = false;
      boolean mixed = false;
      for (final RelNode in : node.getInputs()) {
        final ShardingTrait t = resolve(in, depth + 1);
        // One unknown branch makes the whole set op unknown, and the remaining branches are not
        // resolved.
        if (t == null) {
          return null;
        }
        anyBroadcast |= (t.getType() == ShardingTrait.Type.BROADCAST);
        // Every branch is compared with equals against the first branch only.
        if (common == null) {
          common = t;
        } else if (!common.equals(t)) {
          mixed = true;
        }
      }
      // Equal, non-RANDOM placement on every branch.
      if (!mixed && common != null && common.getType() != ShardingTrait.Type.RANDOM) {
        return common;
      }
      // A mixed BROADCAST + sharded set op is unknown; UNION ALL otherwise stays RANDOM.
      if (mixed && anyBroadcast) {
        return null;
      }
      return unionAll ? ShardingTrait.RANDOM : null;
    }
    if (node instanceof Join) {
      final Join j = (Join) node;
      // These flags say which side may be padded with nulls; for example, a LEFT join pads the
      // right side. A key on a padded side can be null in output rows that came from the other
      // side's shard.
      final boolean lNullGen = j.getJoinType().generatesNullsOnLeft();
      final boolean rNullGen = j.getJoinType().generatesNullsOnRight();
      // This is the width of the left input: output column k below it belongs to the left side of
      // the LEFT||RIGHT row, and otherwise to the right.
      final int nLeftEarly = j.getLeft().getRowType().getFieldCount();
      final ShardingTrait stamped = node.getTraitSet().getTrait(ShardingTraitDef.INSTANCE);
      // A BROADCAST stamp is trusted outright, before either child is resolved.
      if (stamped != null && stamped.getType() == ShardingTrait.Type.BROADCAST) {
        return stamped;
      }
      // A HASH_NVL stamp holds only for a projecting join with no BROADCAST side.
      if (stamped != null && stamped.getType() == ShardingTrait.Type.HASH_NVL) {
        // The sides are resolved only to check for BROADCAST. For SEMI and ANTI joins the right
        // side is skipped, and because projectsRight is false the stamp is then replaced by
        // RANDOM.
        final ShardingTrait lNvl = resolve(j.getLeft(), depth + 1);
        final ShardingTrait rNvl =
            j.getJoinType().projectsRight() ? resolve(j.getRight(), depth + 1) : null;
        final boolean lRepl0 = lNvl != null && lNvl.getType() == ShardingTrait.Type.BROADCAST;
        final boolean rRepl0 = rNvl != null && rNvl.getType() == ShardingTrait.Type.BROADCAST;
        if (j.getJoinType().projectsRight() && !lRepl0 && !rRepl0) {
          return stamped;
        }
        // Any failed condition gives RANDOM, never unknown, even when a side resolved to null.
        return ShardingTrait.RANDOM;
      }
      {
        final ShardingTrait lt = resolve(j.getLeft(), depth + 1);
        if (!j.getJoinType().projectsRight()) {
          return lt;   // SEMI/ANTI: only the left side is output.
        }
        final ShardingTrait rt = resolve(j.getRight(), depth + 1);
        final boolean lRepl = (lt != null && lt.getType() == ShardingTrait.Type.BROADCAST);
        final boolean rRepl = (rt != null && rt.getType() == ShardingTrait.Type.BROADCAST);
        if (lRepl && rRepl) {
          return ShardingTrait.BROADCAST;   // Replicated pair.
        }
        // A stamped HASH is accepted only when no key lies on a null-generating or BROADCAST side.
        if (stamped != null && stamped.getType() == ShardingTrait.Type.HASH) {
          boolean valid = true;
          // The first pass rejects the stamp if any key lies on a null-generating side. Example: a
          // LEFT join with left width 4 and stamp HASH[5] has key 5 on the right, which is
          // null-generating, so the stamp is rejected.
          for (final int k : stamped.getKeys()) {
            final boolean fromLeft = k < nLeftEarly;
            if ((fromLeft && lNullGen) || (!fromLeft && rNullGen)) {
              valid = false;
              break;
            }
          }
          if (valid) {
            // The second pass rejects the stamp if any key lies on a side that resolved to
            // BROADCAST.
            for (final int k : stamped.getKeys()) {
              final boolean fromLeft = k < nLeftEarly;
              if ((fromLeft && lRepl) || (!fromLeft && rRepl)) {
                valid = false;
                break;
              }
            }
          }
          if (valid) {
            return stamped;
          } else if (lNullGen && rNullGen) {
            return ShardingTrait.RANDOM;
          }
        }
        // From here on both sides must be known, so a rejected stamp on a non-FULL join with an
        // unknown side gives unknown.
        if (lt == null || rt == null) {
          return null;
        }
        // FULL OUTER: null-extension on both sides makes the result RANDOM.
        if (lNullGen && rNullGen) {
          return ShardingTrait.RANDOM;
        }
        // concatOk checks that the output is the plain left-then-right concatenation. When it is
        // not, right-side key indexes cannot be shifted by nLeft, and the right-HASH cases give
        // up.
        final int nLeft = j.getLeft().getRowType().getFieldCount();
        final boolean concatOk =
            (nLeft + j.getRight().getRowType().getFieldCount()) == node.getRowType().getFieldCount();
        // Replicated right side: the left placement carries over unless the left is null-extended.
        if (rRepl) {
          // With a replicated right side, left HASH keys keep their indexes because the left
          // columns come first in the output. Only null-extension of the left side, as in a RIGHT
          // join, turns the result RANDOM.
          if (lt.getType() == ShardingTrait.Type.HASH) {
            return lNullGen ? ShardingTrait.RANDOM : lt;
          }
          if (lt.getType() == ShardingTrait.Type.RANDOM) {
            return ShardingTrait.RANDOM;
          }
          return null;
        }
        // Replicated left side: right-side hash keys shift by the left width in a LEFT||RIGHT layout.
        if (lRepl) {
          // Example: with a BROADCAST left side, left width 3 and right HASH[1], an INNER join
          // gives HASH[4], while a LEFT join gives RANDOM because its right side is
          // null-generating.
          if (rt.getType() == ShardingTrait.Type.HASH && rNullGen) {
            return ShardingTrait.RANDOM;
          }
          if (rt.getType() == ShardingTrait.Type.HASH && concatOk) {
            final List<Integer> mapped = new ArrayList<>();
            for (final int k : rt.getKeys()) {
              mapped.add(k + nLeft);
            }
            return ShardingTrait.hash(mapped);
          }
          if (rt.getType() == ShardingTrait.Type.RANDOM) {
            return ShardingTrait.RANDOM;
          }
          return null;
        }
        // When neither side is replicated, a HASH side paired with a RANDOM side keeps its keys,
        // shifted by nLeft when it is the right side, unless that side is null-extended.
        if (lt.getType() == ShardingTrait.Type.HASH && rt.getType() == ShardingTrait.Type.RANDOM) {
          return lNullGen ? ShardingTrait.RANDOM : lt;
        }
        if (rt.getType() == ShardingTrait.Type.HASH && lt.getType() == ShardingTrait.Type.RANDOM
            && rNullGen) {
          return ShardingTrait.RANDOM;
        }
        if (rt.getType() == ShardingTrait.Type.HASH && lt.getType() == ShardingTrait.Type.RANDOM
            && concatOk) {
          final List<Integer> mapped = new ArrayList<>();
          for (final int k : rt.getKeys()) {
            mapped.add(k + nLeft);
          }
          return ShardingTrait.hash(mapped);
        }
        // Two HASH sides with no usable stamp, or any other mix such as HASH_NVL, give unknown;
        // only two RANDOM sides give RANDOM.
        return lt.getType() == ShardingTrait.Type.RANDOM && rt.getType() == ShardingTrait.Type.RANDOM
            ? ShardingTrait.RANDOM : null;
      }
    }
    if (node instanceof TalrotixMultiJoin) {
      final TalrotixMultiJoin mj = (TalrotixMultiJoin) node;
      final ShardingTrait stamped = node.getTraitSet().getTrait(ShardingTraitDef.INSTANCE);
      if (stamped != null && stamped.getType() == ShardingTrait.Type.BROADCAST) {
        return stamped;
      }
      // When isFullOuterJoin holds, the result is RANDOM (unless BROADCAST was stamped) and no
      // input is resolved.
      if (mj.isFullOuterJoin()) {
        return ShardingTrait.RANDOM;
      }
      // total is the summed input width. It equals the output width only when the output lays the
      // inputs side by side in order, which the offset arithmetic below needs.
      int total = 0;
      for (final RelNode in : node.getInputs()) {
        total += in.getRowType().getFieldCount();
      }
      // mjTypes is read by input position, with one entry for each input.
      final List<JoinRelType> mjTypes = mj.getJoinTypes();
      // A core whose inputs are all replicated is itself replicated.
      boolean allRepl = true;
      for (final RelNode in : node.getInputs()) {
        final ShardingTrait t = resolve(in, depth + 1);
        if (t == null || t.getType() != ShardingTrait.Type.BROADCAST) {
          allRepl = false;
          break;
        }
      }
      if (allRepl) {
        return ShardingTrait.BROADCAST;
      }
      // A stamped HASH holds only when every key comes from an INNER member.
      if (stamped != null && stamped.getType() == ShardingTrait.Type.HASH) {
        // The stamp is rejected outright when the layout is not the plain concatenation.
        boolean valid = total == node.getRowType().getFieldCount();
        if (valid) {
          // Each key is located by adding member widths until the key falls inside member m.
          // Example: with widths 2, 3 and 4 and key 6, offsets 0 and 2 are passed and key 6 lies
          // in member 2 at offset 5, whose type must then be INNER. A key beyond every member
          // leaves valid unchanged.
          for (final int k : stamped.getKeys()) {
            int off = 0;
            for (int m = 0; m < node.getInputs().size(); m++) {
              final int w = node.getInputs().get(m).getRowType().getFieldCount();
              if (k >= off + w) {
                off += w;
                continue;
              }
              if (mjTypes.get(m) != JoinRelType.INNER) {
                valid = false;
              }
              break;
            }
            if (!valid) {
              break;
            }
          }
        }
        if (valid) {
          return stamped;
        }
        // A rejected HASH stamp gives RANDOM rather than unknown.
        return ShardingTrait.RANDOM;
      }
      // Without the plain concatenated layout, member keys cannot be shifted, so there is no
      // proof.
      if (total != node.getRowType().getFieldCount()) {
        return null;
      }
      // Exactly one HASH member (INNER only) determines the placement, shifted by its offset.
      ShardingTrait single = null;
      int singleOffset = -1;
      boolean allKnown = true;
      int offset = 0;
      int hashMembers = 0;
      int randomMembers = 0;
      for (int m = 0; m < node.getInputs().size(); m++) {
        final RelNode in = node.getInputs().get(m);
        // The members are resolved again here, because the allRepl loop stops at the first
        // non-BROADCAST input; one unknown member makes the result unknown.
        ShardingTrait t = resolve(in, depth + 1);
        if (t == null) {
          allKnown = false;
          break;
        }
        // A non-INNER HASH member counts as RANDOM, since its key columns may be null-extended.
        if (t.getType() == ShardingTrait.Type.HASH && mjTypes.get(m) != JoinRelType.INNER) {
          t = ShardingTrait.RANDOM;
        }
        if (t.getType() == ShardingTrait.Type.HASH) {
          hashMembers++;
          single = t;
          // Only the last HASH member is kept, and it is used only when it is the only one.
          singleOffset = offset;
        } else if (t.getType() != ShardingTrait.Type.BROADCAST) {
          randomMembers++;
        }
        offset += in.getRowType().getFieldCount();
      }
      if (!allKnown) {
        return null;
      }
      // Example: with input widths 3 and 5, the first RANDOM and the second INNER with HASH[2],
      // the offset of 3 gives HASH[5].
      if (hashMembers == 1) {
        final List<Integer> mapped = new ArrayList<>();
        for (final int k : single.getKeys()) {
          mapped.add(k + singleOffset);
        }
        return ShardingTrait.hash(mapped);
      }
      if (hashMembers == 0) {
        return randomMembers > 0 ? ShardingTrait.RANDOM : ShardingTrait.BROADCAST;
      }
      // Two or more HASH members give unknown, because no single key list is chosen for them.
      return null;
    }
    return null;   // ANY / unknown shape.
  }

  /**
   * Placement candidate set of {@code node}'s subtree. The first entry is {@link #resolve}'s result
   * when it is known; further entries are alternate HASH keyings that are equally valid.
   */
  public static List<ShardingTrait> resolveCandidates(final RelNode node) {
    // Depth starts at 0 and shares the cap of 64 with resolve, which is called at the same depth.
    return resolveCandidates(node, 0);
  }

  private static List<ShardingTrait> resolveCandidates(RelNode node, final int depth) {
    // An empty list means no candidates. It is returned for a null input, a walk that is too deep,
    // and an unknown placement that no member analysis rescues.
    final List<ShardingTrait> out = new ArrayList<>();
    if (node == null || depth > 64) {
      return out;
    }
    while (node instanceof HepRelVertex) {
      node = ((HepRelVertex) node).getCurrentRel();
      if (node == null) {
        return out;
      }
    }
    // resolve at the same depth gives the primary candidate. All alternates are appended after it
    // behind contains checks, so the list holds no duplicates and keeps the primary first.
    final ShardingTrait single = resolve(node, depth);
    if (single != null) {
      out.add(single);
      // Only a Join whose primary is HASH gets join alternates. The first set is mapped through a
      // BROADCAST side's equi-partners, with out holding only the primary at that point; the
      // second comes from equiPartnerAlternates on the primary alone.
      if (node instanceof Join && single.getType() == ShardingTrait.Type.HASH) {
        for (final ShardingTrait a : replicatedEquatedAlternates((Join) node, out, depth)) {
          if (!out.contains(a)) {
            out.add(a);
          }
        }
        for (final ShardingTrait a : equiPartnerAlternates((Join) node, single)) {
          if (!out.contains(a)) {
            out.add(a);
          }
        }
      }
      // Every non-null-generating HASH member of a multi-join is an alternate keying.
      if (node instanceof TalrotixMultiJoin && single.getType() == ShardingTrait.Type.HASH) {
        final TalrotixMultiJoin mj = (TalrotixMultiJoin) node;
        if (!mj.isFullOuterJoin()) {
          int total = 0;
          for (final RelNode in : node.getInputs()) {
            total += in.getRowType().getFieldCount();
          }
          if (total == node.getRowType().getFieldCount()) {
            final List<JoinRelType> mjTypes = mj.getJoinTypes();
            int offset = 0;
            for (int m = 0; m < node.getInputs().size(); m++) {
              final RelNode in = node.getInputs().get(m);
              // The bounds check makes a missing join type count as INNER here, whereas resolve
              // indexes mjTypes directly.
              final boolean nullGen = mjTypes != null && m < mjTypes.size()
                  && mjTypes.get(m) != JoinRelType.INNER;
              if (!nullGen) {
                final ShardingTrait mt = resolve(in, depth + 1);
                if (mt != null && mt.getType() == ShardingTrait.Type.HASH) {
                  final List<Integer> shifted = new ArrayList<>();
                  for (final int k : mt.getKeys()) {
                    // Example: with widths 4 and 2 and the second member INNER with HASH[0], this
                    // gives HASH[4]; contains filters it out if it equals the primary.
                    shifted.add(k + offset);
                  }
                  final ShardingTrait a = ShardingTrait.hash(shifted);
                  if (!out.contains(a)) {
                    out.add(a);
                  }
                }
              }
              offset += in.getRowType().getFieldCount();
            }
          }
        }
      }
      // Scans supply their own alternates through alternateShardingCandidates, which are added
      // only when the primary is HASH.
      if (node instanceof TalrotixTableScan && single.getType() == ShardingTrait.Type.HASH) {
        for (final ShardingTrait a : ((TalrotixTableScan) node).alternateShardingCandidates()) {
          if (!out.contains(a)) {
            out.add(a);
          }
        }
      }
      // Project and Calc alternates come from remapping every input candidate, not just the
      // primary.
      if ((node instanceof Project || node instanceof Calc) && single.getType() == ShardingTrait.Type.HASH) {
        for (final ShardingTrait a : projectRemapCandidates(node, depth)) {
          if (!out.contains(a)) {
            out.add(a);
          }
        }
      }
      return out;
    }
    // When the primary is unknown, a Join or multi-join may still yield HASH candidates from its
    // members; other non-projection shapes return an empty list.
    if (!(node instanceof Project) && !(node instanceof Calc)) {
      // Join members: each HASH member (not null-generating) gives a candidate shifted by its offset.
      List<RelNode> members = null;
      List<Boolean> memberNullGen = null;
      if (node instanceof TalrotixMultiJoin) {
        final TalrotixMultiJoin mj = (TalrotixMultiJoin) node;
        // A multi-join for which isFullOuterJoin holds gives no candidates.
        if (mj.isFullOuterJoin()) {
          return out;
        }
        members = node.getInputs();
        memberNullGen = new ArrayList<>();
        // memberNullGen follows the join types in input order, and a non-INNER type marks that
        // member as null-generating.
        for (final JoinRelType t : mj.getJoinTypes()) {
          memberNullGen.add(t != JoinRelType.INNER);
        }
      } else if (node instanceof Join && ((Join) node).getJoinType().projectsRight()) {
        final Join bj = (Join) node;
        members = node.getInputs();
        // For a binary join, the two flags line up with input 0 (left) and input 1 (right).
        memberNullGen = Arrays.asList(bj.getJoinType().generatesNullsOnLeft(),
            bj.getJoinType().generatesNullsOnRight());
      }
      if (members != null) {
        int total = 0;
        for (final RelNode in : members) {
          total += in.getRowType().getFieldCount();
        }
        if (total != node.getRowType().getFieldCount()) {
          return out;
        }
        int offset = 0;
        int arity = -1;
        final List<ShardingTrait> cands = new ArrayList<>();
        for (int mi = 0; mi < members.size(); mi++) {
          final RelNode in = members.get(mi);
          ShardingTrait t = resolve(in, depth + 1);
          // An unknown member discards the candidates gathered so far and returns a fresh empty
          // list.
          if (t == null) {
            return new ArrayList<>();
          }
          // A null-extended HASH member is demoted to RANDOM and contributes nothing.
          if (t.getType() == ShardingTrait.Type.HASH && memberNullGen.get(mi)) {
            t = ShardingTrait.RANDOM;
          }
          if (t.getType() == ShardingTrait.Type.HASH) {
            // All HASH members must have the same key arity.
            if (arity < 0) {
              arity = t.getKeys().size();
            } else if (arity != t.getKeys().size()) {
              return new ArrayList<>();
            }
            // Each member's keys are shifted by the total width of the members before it.
            final List<Integer> mapped = new ArrayList<>();
            for (final int k : t.getKeys()) {
              mapped.add(k + offset);
            }
            cands.add(ShardingTrait.hash(mapped));
          }
          offset += in.getRowType().getFieldCount();
        }
        // Binary joins also get BROADCAST-partner alternates of these member candidates.
        if (node instanceof Join && ((Join) node).getJoinType().projectsRight() && members.size() == 2
            && !cands.isEmpty()) {
          for (final ShardingTrait a : replicatedEquatedAlternates((Join) node, cands, depth)) {
            if (!cands.contains(a)) {
              cands.add(a);
            }
          }
        }
        // Unlike the known-primary path, this list has no resolve result at its head.
        return cands;
      }
      return out;
    }
    // For a Project or Calc with an unknown primary, candidates come only from remapping the
    // input's candidates.
    out.addAll(projectRemapCandidates(node, depth));
    // If the input has candidates but none survives through the projection as HASH, RANDOM is
    // offered as the only entry.
    if (out.isEmpty() && !resolveCandidates(node.getInput(0), depth + 1).isEmpty()) {
      out.add(ShardingTrait.RANDOM);
    }
    return out;
  }

  /**
   * Alternate keyings of a HASH join result through its equi-join partners: keys all on the left map
   * to their right partners and vice versa, when the partner side is not null-generating.
   */
  private static List<ShardingTrait> equiPartnerAlternates(final Join j, final ShardingTrait single) {
    final List<ShardingTrait> out = new ArrayList<>();
    // analyzeCondition splits the condition into paired equi-join columns, leftKeys[i] =
    // rightKeys[i], each indexed within its own input.
    final JoinInfo ji = j.analyzeCondition();
    // Without equi-join pairs there are no partners, so there are no alternates.
    if (ji.leftKeys.isEmpty()) {
      return out;
    }
    final int lfc = j.getLeft().getRowType().getFieldCount();
    final List<Integer> rightImage = new ArrayList<>();
    final List<Integer> leftImage = new ArrayList<>();
    boolean allLeft = true;
    boolean allRight = true;
    // pl is the key's pair index when it is a left column, and pr when it is a right column after
    // shifting back by lfc. Any left key clears allRight and any right key clears allLeft, so
    // mixed keys give nothing.
    for (final int k : single.getKeys()) {
      final int pl = k < lfc ? ji.leftKeys.indexOf(k) : -1;
      final int pr = k >= lfc ? ji.rightKeys.indexOf(k - lfc) : -1;
      if (pl >= 0) {
        // Example: with lfc 3 and condition left 1 = right 0, key list [1] gives pl 0 and right
        // image 0 + 3 = 3, which yields HASH[3] when the right side is not null-generating.
        rightImage.add(ji.rightKeys.get(pl) + lfc);
      } else {
        allLeft = false;
      }
      if (pr >= 0) {
        leftImage.add(ji.leftKeys.get(pr));
      } else {
        allRight = false;
      }
    }
    if (allLeft && !j.getJoinType().generatesNullsOnRight() && j.getJoinType().projectsRight()) {
      out.add(ShardingTrait.hash(rightImage));
    }
    if (allRight && !j.getJoinType().generatesNullsOnLeft()) {
      out.add(ShardingTrait.hash(leftImage));
    }
    return out;
  }

  /**
   * For a non-null-generating BROADCAST side, maps each known HASH candidate's keys on the other side
   * to their equi-join partners on the BROADCAST side.
   */
  private static List<ShardingTrait> replicatedEquatedAlternates(final Join bj,
                                                                final List<ShardingTrait> knownCands,
                                                                final int depth) {
    final List<ShardingTrait> alternates = new ArrayList<>();
    // SEMI and ANTI joins have no right columns in the output, so there are no alternates.
    if (!bj.getJoinType().projectsRight()) {
      return alternates;
    }
    final JoinInfo bji = bj.analyzeCondition();
    if (bji.leftKeys.isEmpty()) {
      return alternates;
    }
    final int nL = bj.getLeft().getRowType().getFieldCount();
    // Index 0 is the left side and index 1 the right. A null-generating side is skipped because
    // its partner columns may be null where the other side's key is not.
    final boolean[] nullGen = {bj.getJoinType().generatesNullsOnLeft(), bj.getJoinType().generatesNullsOnRight()};
    final RelNode[] sides = {bj.getLeft(), bj.getRight()};
    for (int side = 0; side < 2; side++) {
      if (nullGen[side]) {
        continue;
      }
      // Only a side that resolves to BROADCAST supplies partners for candidates whose keys lie on
      // the other side.
      final ShardingTrait mt = resolve(sides[side], depth + 1);
      if (mt == null || mt.getType() != ShardingTrait.Type.BROADCAST) {
        continue;
      }
      for (final ShardingTrait cand : knownCands) {
        if (cand.getType() != ShardingTrait.Type.HASH) {
          continue;
        }
        List<Integer> alt = new ArrayList<>();
        // Each output key is looked up among the equi-pairs. Side 0 (left BROADCAST) matches right
        // columns shifted by nL and yields left indexes; side 1 matches left columns and yields
        // shifted right indexes.
        for (final int outKey : cand.getKeys()) {
          int partner = -1;
          for (int i = 0; i < bji.leftKeys.size(); i++) {
            final int lOut = bji.leftKeys.get(i);
            final int rOut = bji.rightKeys.get(i) + nL;
            // Example: with nL 2, a BROADCAST left side, the pair left 0 = right 1 and candidate
            // HASH[3], rOut = 1 + 2 = 3 matches, so the partner is 0 and the alternate is HASH[0].
            if (side == 0 && rOut == outKey) {
              partner = bji.leftKeys.get(i);
              break;
            }
            if (side == 1 && lOut == outKey) {
              partner = bji.rightKeys.get(i) + nL;
              break;
            }
          }
          // A key with no partner drops the whole candidate; a partial image is never kept.
          if (partner < 0) {
            alt = null;
            break;
          }
          alt.add(partner);
        }
        // Candidates with no keys produce no alternate.
        if (alt != null && !alt.isEmpty()) {
          alternates.add(ShardingTrait.hash(alt));
        }
      }
    }
    return alternates;
  }

  /** Input indices of an {@code NVL(ref, ref)} call, or {@code null} for any other expression. */
  static int[] nvlArgs(final RexNode e) {
    // Only NVL over two bare column references qualifies; nested expressions or literal defaults
    // return null.
    if (e instanceof RexCall && ((RexCall) e).getOperator().getKind() == SqlKind.NVL) {
      final List<RexNode> ops = ((RexCall) e).getOperands();
      if (ops.size() == 2 && ops.get(0) instanceof RexInputRef && ops.get(1) instanceof RexInputRef) {
        return new int[]{((RexInputRef) ops.get(0)).getIndex(), ((RexInputRef) ops.get(1)).getIndex()};
      }
    }
    return null;
  }

  /**
   * Maps a trait's keys through a projection. A HASH key must be carried as a bare input reference,
   * in ascending output order; otherwise the result is RANDOM. Non-HASH traits pass through.
   */
  private static @Nullable ShardingTrait remap(@Nullable final ShardingTrait in,
                                               final List<RexNode> exprs) {
    // An unknown placement stays unknown.
    if (in == null) {
      return null;
    }
    // HASH_NVL carries two keys, read at positions 0 and 1, and this loop looks for an NVL of them
    // in either argument order.
    if (in.getType() == ShardingTrait.Type.HASH_NVL) {
      // An NVL over exactly the two keys becomes a single HASH key.
      for (int j = 0; j < exprs.size(); ++j) {
        final int[] a = nvlArgs(exprs.get(j));
        if (a != null && ((a[0] == in.getKeys().get(0) && a[1] == in.getKeys().get(1))
            || (a[0] == in.getKeys().get(1) && a[1] == in.getKeys().get(0)))) {
          return ShardingTrait.hash(ImmutableList.of(j));
        }
      }
      // Otherwise both key columns must survive as bare references, each taking its first output
      // position; losing either gives RANDOM. Example: keys (2,5) through [$5, $2] give hashNvl(1,
      // 0).
      final List<Integer> pair = new ArrayList<>();
      for (final int key : in.getKeys()) {
        for (int j = 0; j < exprs.size(); ++j) {
          final RexNode e = exprs.get(j);
          if (e instanceof RexInputRef && ((RexInputRef) e).getIndex() == key) {
            pair.add(j);
            break;
          }
        }
      }
      return pair.size() == 2 ? ShardingTrait.hashNvl(pair.get(0), pair.get(1))
          : ShardingTrait.RANDOM;
    }
    // Traits other than HASH and HASH_NVL have no keys to remap here, so they pass through
    // unchanged.
    if (in.getType() != ShardingTrait.Type.HASH) {
      return in;
    }
    int prev = -1;
    final List<Integer> out = new ArrayList<>();
    // Each key takes its first output position, and the positions must rise strictly. Example:
    // HASH[1,4] through [$4, $1, $7] puts key 1 at 1 and key 4 at 0, which is not above 1, so the
    // result is RANDOM; through [$1, $9, $4] it gives HASH[0,2].
    for (final int key : in.getKeys()) {
      int pos = -1;
      for (int j = 0; j < exprs.size(); ++j) {
        final RexNode e = exprs.get(j);
        if (e instanceof RexInputRef && ((RexInputRef) e).getIndex() == key) {
          pos = j;
          break;
        }
      }
      if (pos < 0 || pos <= prev) {
        return ShardingTrait.RANDOM;   // key not visible (projected away) or reordered
      }
      prev = pos;
      out.add(pos);
    }
    return ShardingTrait.hash(out);
  }

  /**
   * HASH candidates of a Project/Calc: every remapping of the input's candidates, plus a single-key
   * HASH on an NVL column whose both arguments are single-key input candidates.
   */
  private static List<ShardingTrait> projectRemapCandidates(final RelNode node, final int depth) {
    // Expressions are gathered as resolve gathers them: a Project's list directly, and a Calc's
    // after expanding its local refs.
    final List<RexNode> exprs;
    if (node instanceof Project) {
      exprs = ((Project) node).getProjects();
    } else {
      final Calc c = (Calc) node;
      exprs = new ArrayList<>();
      for (final RexLocalRef ref : c.getProgram().getProjectList()) {
        exprs.add(c.getProgram().expandLocalRef(ref));
      }
    }
    final List<ShardingTrait> out = new ArrayList<>();
    // Candidates are drawn recursively from the input, so alternates from deeper joins reach
    // through stacked projections.
    final List<ShardingTrait> inCands = resolveCandidates(node.getInput(0), depth + 1);
    for (final ShardingTrait cand : inCands) {
      for (final ShardingTrait m : remapAll(cand, exprs)) {
        // remapAll can return a non-HASH result for a non-HASH candidate via remap; such results
        // are filtered out here.
        if (m.getType() == ShardingTrait.Type.HASH && !out.contains(m)) {
          out.add(m);
        }
      }
    }
    // In a second pass, an NVL over two input columns becomes a one-column HASH when each argument
    // alone is a single-key HASH candidate of the input. Example: with input candidates HASH[0]
    // and HASH[3], column 2 = NVL($0, $3) gives HASH[2].
    for (int jx = 0; jx < exprs.size(); jx++) {
      final int[] a = nvlArgs(exprs.get(jx));
      if (a == null) {
        continue;
      }
      boolean has0 = false;
      boolean has1 = false;
      for (final ShardingTrait cand : inCands) {
        if (cand.getType() == ShardingTrait.Type.HASH && cand.getKeys().size() == 1) {
          has0 |= cand.getKeys().get(0) == a[0];
          has1 |= cand.getKeys().get(0) == a[1];
        }
      }
      if (has0 && has1) {
        final ShardingTrait fused = ShardingTrait.hash(ImmutableList.of(jx));
        if (!out.contains(fused)) {
          out.add(fused);
        }
      }
    }
    return out;
  }

  /**
   * All ascending remappings of a HASH trait's keys through a projection (a key may be carried by
   * several columns), capped at 16 per step; non-HASH traits go through {@link #remap}.
   */
  private static List<ShardingTrait> remapAll(@Nullable final ShardingTrait in, final List<RexNode> exprs) {
    final List<ShardingTrait> result = new ArrayList<>();
    if (in == null) {
      return result;
    }
    if (in.getType() != ShardingTrait.Type.HASH) {
      final ShardingTrait m = remap(in, exprs);
      if (m != null) {
        result.add(m);
      }
      return result;
    }
    // images[i] lists every output column that is a bare reference to key i. A key with no such
    // column ends the call with an empty result, not RANDOM.
    final List<List<Integer>> images = new ArrayList<>();
    for (final int key : in.getKeys()) {
      final List<Integer> positions = new ArrayList<>();
      for (int j = 0; j < exprs.size(); j++) {
        final RexNode e = exprs.get(j);
        if (e instanceof RexInputRef && ((RexInputRef) e).getIndex() == key) {
          positions.add(j);
        }
      }
      if (positions.isEmpty()) {
        return result;
      }
      images.add(positions);
    }
    // Strictly increasing combinations are built one key at a time, starting from one empty
    // prefix; a position not above the prefix's last entry is skipped. Example: HASH[1] through
    // [$1, $2, $1] gives HASH[0] and HASH[2].
    List<List<Integer>> combos = new ArrayList<>();
    combos.add(new ArrayList<>());
    for (final List<Integer> positions : images) {
      final List<List<Integer>> next = new ArrayList<>();
      for (final List<Integer> prefix : combos) {
        for (final int pos : positions) {
          if (!prefix.isEmpty() && pos <= prefix.get(prefix.size() - 1)) {
            continue;
          }
          // The break leaves only the positions loop, so later prefixes reach the same check and
          // add nothing once 16 combinations exist.
          if (next.size() >= 16) {
            break;
          }
          final List<Integer> ext = new ArrayList<>(prefix);
          ext.add(pos);
          next.add(ext);
        }
      }
      // If no prefix can be extended, combos becomes empty and so does the result.
      combos = next;
    }
    for (final List<Integer> keys : combos) {
      result.add(ShardingTrait.hash(keys));
    }
    return result;
  }

  /**
   * Positions of {@code keys} in {@code groupList}, or {@code null} unless every key is present at a
   * strictly increasing position (and there is at least one key).
   */
  public static @Nullable List<Integer> mapContainedInOrder(final List<Integer> keys,
                                                            final List<Integer> groupList) {
    // resolve's aggregate case uses this with the same strictly increasing rule as remap, where
    // indexOf takes each key's first occurrence. Example: keys [3,5] in groupList [1,3,5] give
    // [1,2], while keys [5,3] give null.
    final List<Integer> out = new ArrayList<>();
    int prev = -1;
    for (final int k : keys) {
      final int pos = groupList.indexOf(k);
      if (pos < 0 || pos <= prev) {
        return null;
      }
      prev = pos;
      out.add(pos);
    }
    // An empty key list returns null rather than an empty list, so a keyless HASH never maps to a
    // keyless result.
    return out.isEmpty() ? null : out;
  }
}
