package org.apache.calcite.rel.rules;

import com.talrotix.planner.TalrotixPlannerContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.TalrotixConvention;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.Sample;
import org.apache.calcite.rel.core.SetOp;
import org.apache.calcite.rel.core.Snapshot;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.SortExchange;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.TalrotixAggregate;
import org.apache.calcite.rel.logical.TalrotixCalc;
import org.apache.calcite.rel.logical.TalrotixExchange;
import org.apache.calcite.rel.logical.TalrotixFilter;
import org.apache.calcite.rel.logical.TalrotixProject;
import org.apache.calcite.rel.logical.LogicalCorrelate;
import org.apache.calcite.rel.logical.LogicalTableFunctionScan;
import org.apache.calcite.rel.logical.LogicalTableModify;
import org.apache.calcite.rel.logical.LogicalValues;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.physical.TalrotixEquiJoin;
import org.apache.calcite.rel.physical.TalrotixPredicateJoin;
import org.apache.calcite.rel.physical.PhysicalPlacement;
import org.apache.calcite.rel.physical.ShardingTrait;
import org.apache.calcite.rel.physical.ShardingTraitDef;
import org.apache.calcite.rel.rel2endpointop.EndpointOpUtil;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql2rel.RelFieldTrimmer;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.ImmutableIntList;
import org.apache.calcite.util.mapping.IntPair;
import org.apache.calcite.util.mapping.Mapping;
import org.apache.calcite.util.mapping.MappingType;
import org.apache.calcite.util.mapping.Mappings;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Field trimmer that trims Talrotix relational expressions while keeping
 * their Talrotix traits.
 *
 * <p>Only Talrotix-convention relational expressions are eligible for customized
 * field trimming. Other expressions act as barriers: their inputs are trimmed
 * but keep all of their fields.
 *
 * <p>See {@link org.apache.calcite.sql2rel.RelFieldTrimmer}
 * for details. */
public class TalrotixPostTrimmer extends RelFieldTrimmer {
  /**
   * Optional rewrites applied by the trimmer; with an empty set, trim() returns the plan
   * untouched.
   */
  public enum Feature {
    EXCHANGE_PROJECTS,
    AGGREGATE_PROJECTS,
  }

  /**
   * Simplification is off so trimmed expressions stay as written. A negative bloat keeps the
   * builder from merging a new projection into a project below it.
   */
  private static final RelBuilder.Config BUILDER_CONFIG =
      RelBuilder.Config.DEFAULT
          .withSimplify(false)
          .withSimplifyValues(false)
          .withBloat(-1)
          .withPruneInputOfAggregate(false)
          .withDedupAggregateCalls(false)
          .withAggregateUnique(true);

  private final RelBuilder relBuilder;
  private final Set<Feature> features;

  /**
   * The validator is passed as null; the trimmer works on the plan alone.
   */
  private TalrotixPostTrimmer(RelBuilder relBuilder, Set<Feature> features) {
    super(null, relBuilder);
    this.relBuilder = relBuilder;
    // EnumSet.copyOf rejects an empty non-EnumSet collection, and trim() only constructs with a
    // non-empty set.
    this.features = EnumSet.copyOf(features);
  }

  /**
   * Trims unused fields from the tree under root. No node is touched, not even a barrier's inputs,
   * when no feature is requested.
   */
  public static RelNode trim(RelNode root, Set<Feature> features) {
    if (features.isEmpty()) {
      return root;
    }
    final RelOptCluster cluster = root.getCluster();
    final RelBuilder relBuilder =
        RelBuilder.proto(Contexts.of(BUILDER_CONFIG)).create(cluster, null);
    return new TalrotixPostTrimmer(relBuilder, features).trim(root);
  }

  /**
   * The memo lookup comes first, and the group-by column selection runs after it on every call. A
   * shared input can therefore get a reader-specific projection on top of a cached trim.
   */
  @Override protected TrimResult trimChild(final RelNode rel, RelNode input,
      final ImmutableBitSet fieldsUsed, final Set<RelDataTypeField> extraFields) {
    return selectGroupByColumns(rel, fieldsUsed,
        memoized(input, fieldsUsed, () -> super.trimChild(rel, input, fieldsUsed, extraFields)));
  }

  @Override protected TrimResult trimChild(final RelNode rel, RelNode input,
      final int startIndex, final int endIndex,
      final ImmutableBitSet fieldsUsed,
      final Set<RelDataTypeField> extraFields) {
    return selectGroupByColumns(rel, fieldsUsed,
        memoized(input, fieldsUsed,
            () -> super.trimChild(rel, input, startIndex, endIndex, fieldsUsed, extraFields)));
  }


  /** Trims a {@link org.apache.calcite.rel.logical.TalrotixProject}. */
  @Override public TrimResult trimFields(final Project project, ImmutableBitSet fieldsUsed,
      Set<RelDataTypeField> extraFields) {
    // Non-Talrotix projects are not rebuilt; only their inputs are trimmed, with all fields kept.
    if (!(project instanceof TalrotixProject)) { // Protection
      return barrier(project);
    }

    final TrimResult result = super.trimFields(project, keep(project, fieldsUsed), extraFields);
    return toTalrotix(project, result);
  }

  /** Trims a {@link org.apache.calcite.rel.logical.TalrotixCalc}. */
  @Override public TrimResult trimFields(final Calc calc, ImmutableBitSet fieldsUsed,
      Set<RelDataTypeField> extraFields) {
    if (!(calc instanceof TalrotixCalc)) { // Protection
      return barrier(calc);
    }

    final TrimResult result = super.trimFields(calc, keep(calc, fieldsUsed), extraFields);
    return toTalrotix(calc, result);
  }

  /** Trims a {@link org.apache.calcite.rel.logical.TalrotixFilter}. */
  @Override public TrimResult trimFields(Filter filter, ImmutableBitSet fieldsUsed,
      Set<RelDataTypeField> extraFields) {
    if (!(filter instanceof TalrotixFilter)) { // Protection
      return barrier(filter);
    }

    final TrimResult result = super.trimFields(filter, keep(filter, fieldsUsed), extraFields);
    // A filter keeps its input's row type, so an aggregate right under it can still be narrowed
    // above the filter.
    return selectFilteredGroupByColumns(fieldsUsed, toTalrotix(filter, result));
  }

  /** Trims a {@link org.apache.calcite.rel.physical.TalrotixEquiJoin} or
   * {@link org.apache.calcite.rel.physical.TalrotixPredicateJoin}. */
  @Override public TrimResult trimFields(Join join, ImmutableBitSet fieldsUsed,
      Set<RelDataTypeField> extraFields) {
    // Any join other than the two Talrotix joins, or any join with system fields, is treated as a
    // barrier.
    if ((!(join instanceof TalrotixEquiJoin)
        && !(join instanceof TalrotixPredicateJoin))
        || !join.getSystemFieldList().isEmpty()) {
      return barrier(join);
    }

    final TrimResult result = super.trimFields(join, keep(join, fieldsUsed), extraFields);
    return toTalrotix(join, result);
  }

  @Override
  public TrimResult trimFields(Aggregate aggregate, ImmutableBitSet fieldsUsed, Set<RelDataTypeField> extraFields) {
    if (!(aggregate instanceof TalrotixAggregate)) {
      return barrier(aggregate);
    }

    final TrimResult result = super.trimFields(aggregate, keep(aggregate, fieldsUsed), extraFields);
    return toTalrotix(aggregate, result);
  }

  /**
   * Sharding keys are always kept so remapTraits can renumber the sharding trait instead of
   * dropping it to ANY. An empty set becomes {0} so the node still has one column.
   */
  private static ImmutableBitSet keep(RelNode rel, ImmutableBitSet fieldsUsed) {
    final ImmutableBitSet keep = fieldsUsed.union(shardingKeys(rel));
    return keep.isEmpty() ? ImmutableBitSet.of(0) : keep;
  }

  private TrimResult toTalrotix(final RelNode original, TrimResult trimmed) {
    RelNode rel = trimmed.left;
    Mapping mapping = trimmed.right;
    // The base trimmer returned the node itself, so there is nothing to copy.
    if (rel == original) {
      return trimmed;
    }

    // Nodes rebuilt by the base trimmer come back with convention NONE. Copy the
    // original Talrotix node instead, with its traits remapped to the trimmed fields.
    final boolean built = rel.getConvention() == Convention.NONE;
    // A Calc that came back as a Calc is recopied even if it was not rebuilt, so its program and
    // traits follow the trimmed input.
    final boolean copiedCalc = original instanceof Calc && rel instanceof Calc;
    final RelTraitSet traits = remapTraits(original.getTraitSet(), mapping);

    final RelNode talrotix;
    // The base trimmer returned an existing node instead of a new project. The original project is
    // kept as an identity projection over it, with remapped traits.
    if (original instanceof Project && !built) {
      // Keep the Talrotix derivation path stable by not deriving traits again.
      talrotix = ((Project) original).copy(traits, rel,
          rel.getCluster().getRexBuilder().identityProjects(rel.getRowType()), rel.getRowType());
    } else if (!built && !copiedCalc) {
      // Any other existing node is returned as the base trimmer produced it.
      return trimmed;
    } else if (original instanceof Project && rel instanceof Project) {
      final Project project = (Project) rel;
      talrotix = ((Project) original).copy(traits, project.getInput(), project.getProjects(),
          project.getRowType());
    } else if (copiedCalc) {
      final Calc calc = (Calc) rel;
      talrotix = ((Calc) original).copy(traits, calc.getInput(),
          calc.getProgram());
    } else if (original instanceof Filter && rel instanceof Filter) {
      final Filter filter = (Filter) rel;
      talrotix = ((Filter) original).copy(traits, filter.getInput(), filter.getCondition());
    } else if (original instanceof Join && rel instanceof Join) {
      final Join join = (Join) rel;
      talrotix = ((Join) original).copy(traits, join.getCondition(), join.getLeft(),
          join.getRight(), join.getJoinType(), join.isSemiJoinDone());
    } else if (original instanceof Aggregate && rel instanceof Aggregate) {
      final Aggregate aggregate = (Aggregate) rel;
      talrotix = ((Aggregate) original).copy(traits, aggregate.getInput(), aggregate.getGroupSet(),
          aggregate.getGroupSets(), aggregate.getAggCallList());
    } else {
      // No matching pair of node kinds: the node keeps all of its fields, and only its inputs are
      // trimmed.
      return barrier(original);
    }

    // Fields were dropped or renumbered, so the copied node gets a fresh, empty distribution
    // context in place of one carried over from the untrimmed row type.
    if (!mapping.isIdentity()) {
      resetContext(talrotix);
    }
    return result(talrotix, mapping, original);
  }

  // Trim results per input and set of used fields.
  private final Map<RelNode, Map<ImmutableBitSet, TrimResult>> memo = new IdentityHashMap<>();

  /**
   * Trims through {@code input} with up to {@code fieldsUsed} to let the aggregate container select group by columns mapping
   * Return the memoized/cached result if it exists.
   *
   * @param input       the input to trim
   * @param fieldsUsed  the fields needed
   * @param trim        supplier to perform the trimming
   * @return the trim result
   */
  private TrimResult memoized(RelNode input, ImmutableBitSet fieldsUsed, Supplier<TrimResult> trim) {
    // Keyed by node identity, so equal but distinct nodes are trimmed separately. A given node and
    // field set is trimmed only once.
    final Map<ImmutableBitSet, TrimResult> byFields =
        memo.computeIfAbsent(input, k -> new HashMap<>());
    TrimResult result = byFields.get(fieldsUsed);
    if (result == null) {
      result = trim.get();
      byFields.put(fieldsUsed, result);
    }
    return result;
  }

  /**
   * privide the interface for selects group by columns
   *
   * @param reader      the parent RelNode
   * @param fieldsUsed  the fields needed
   * @param trimmed     the trim result
   * @return the trim result
   */
  private TrimResult selectGroupByColumns(RelNode reader, ImmutableBitSet fieldsUsed, TrimResult trimmed) {
    // Placement columns are recorded for every Talrotix aggregate child, whatever node reads it.
    if (trimmed.left instanceof TalrotixAggregate) {
      recordPlacementColumns((Aggregate) trimmed.left);
    }

    // Calc, Project and Filter readers are excluded here; a filter gets this step in
    // trimFields(Filter), on its own result.
    if (!(reader instanceof Calc)
        && !(reader instanceof Project)
        && !(reader instanceof Filter)
        && trimmed.left instanceof TalrotixAggregate) {
      trimmed = selectColumns((Aggregate) trimmed.left, reader, fieldsUsed, trimmed);
    }

    return trimmed;
  }

  /**
   * provide the interface for the aggregate in Filter
   */
  private TrimResult selectFilteredGroupByColumns(ImmutableBitSet fieldsUsed, TrimResult trimmed) {
    // The calc goes above the filter. Field positions still match the aggregate's, because the
    // filter keeps its input's row type.
    if (trimmed.left instanceof Filter && ((Filter) trimmed.left).getInput() instanceof TalrotixAggregate) {
      recordPlacementColumns((Aggregate) ((Filter) trimmed.left).getInput());
      // A null reader counts as reading the placement, so the filter's sharding keys stay in the
      // projection.
      trimmed = selectColumns((Aggregate) ((Filter) trimmed.left).getInput(), null, fieldsUsed, trimmed);
    }

    return trimmed;
  }

  /**
   * Selects the group by columns of the trimmed aggregate that are kept, and
   * projects them with a {@link TalrotixCalc} on top of it.
   *
   * @param aggregate the TalrotixAggregate to trim
   * @param reader the TalrotixAggregate's parent node
   * @param fieldsUsed The original fieldUsed will not change
   * @param trimmed result returned, including RelNode and mapping
   * @return Directly returns the original trimmed result if no need to insert an intermediate projection optimization
   */
  private TrimResult selectColumns(Aggregate aggregate, @Nullable RelNode reader,
      ImmutableBitSet fieldsUsed, TrimResult trimmed) {
    if (!features.contains(Feature.AGGREGATE_PROJECTS)) {
      return trimmed;
    }

    final int groupCount = aggregate.getGroupCount();
    // Only a simple GROUP BY with at least one key is narrowed. Rows touching a record id field
    // are left alone.
    if (aggregate.getGroupType() != Aggregate.Group.SIMPLE
        || groupCount == 0
        || referencesRecordId(aggregate)) {
      return trimmed;
    }

    final RelNode rel = trimmed.left;
    final boolean placementRead = readsPlacement(reader, rel);

    // Fields used by the reader, mapped onto the trimmed aggregate
    final ImmutableBitSet.Builder keptBuilder = ImmutableBitSet.builder();
    for (int field : fieldsUsed) {
      // Fields the trimmed aggregate no longer has come back as -1 and are skipped.
      int target = trimmed.right.getTargetOpt(field);
      if (target >= 0) {
        keptBuilder.set(target);
      }
    }
    // Keep the sharding keys when the reader depends on the placement.
    if (placementRead) {
      keptBuilder.addAll(shardingKeys(rel));
    }

    // Colocated shard keys and constant group keys are always kept in the projection.
    keptBuilder.addAll(colocatedShardKeys(aggregate));
    keptBuilder.addAll(constantGroupFields(aggregate));

    final ImmutableBitSet groupFields = ImmutableBitSet.range(groupCount);
    ImmutableBitSet kept = keptBuilder.build();
    // At least one grouping column must survive. For example, with 3 group fields and kept {4},
    // one chosen group field is added.
    if (!kept.intersects(groupFields)) {
      kept = kept.set(EndpointOpUtil.pickGroupingColumnToKeep(aggregate.getRowType().getFieldList(), groupCount));
    }

    // At least one of the grouping colums must be dropped.
    if (groupFields.except(kept).isEmpty()) {
      // Did not result in dropping any plain grouping dimension.
      return trimmed;
    }

    final int fieldCount = rel.getRowType().getFieldCount();
    // Kept fields are packed to a prefix. With 5 fields and kept {1, 3, 4}, the mapping is 1→0,
    // 3→1, 4→2.
    final Mapping calcMapping = keptMapping(fieldCount, kept);

    // Project the kept fields of the trimmed aggregate.
    final RexBuilder rexBuilder = rel.getCluster().getRexBuilder();
    final List<RexNode> exprs = new ArrayList<RexNode>();
    final List<String> names = new ArrayList<String>();
    for (int field : kept) {
      exprs.add(rexBuilder.makeInputRef(rel, field));
      names.add(rel.getRowType().getFieldNames().get(field));
    }
    final RexProgram program = RexProgram.create(rel.getRowType(), exprs, null, names, rexBuilder);
    // Without a sharding trait on the aggregate, the calc carries only the Talrotix convention.
    final RelTraitSet calcTraits = hasSharding(rel)
        ? remapTraits(rel.getTraitSet(), calcMapping) : rel.getCluster().traitSetOf(TalrotixConvention.INSTANCE);
    final TalrotixCalc calc = new TalrotixCalc(rel.getCluster(), calcTraits, rel, program);

    // Mapping from original fields through the trimmed aggregate to the calc. With 7→3 in the
    // trimmed mapping and kept {1, 3}, field 7 maps to 1. Fields that are not kept stay unmapped.
    final Mapping mapping = Mappings.create(MappingType.INVERSE_SURJECTION,
        trimmed.right.getSourceCount(), kept.cardinality());
    for (IntPair pair : trimmed.right) {
      if (kept.get(pair.target)) {
        mapping.set(pair.source, calcMapping.getTarget(pair.target));
      }
    }
    // Map the original fields onto the calc
    return result(calc, mapping);
  }

  /**
   * Returns the grouping fields that hold a constant: the aggregate's input
   * computes the field as a constant expression, or a predicate pulled up from
   * the input pins it to a constant.
   */
  private static ImmutableBitSet constantGroupFields(Aggregate aggregate) {
    final RelNode input = aggregate.getInput();
    List<RexNode> inputExprs = null;
    if (input instanceof Project) {
      inputExprs = ((Project) input).getProjects();
    } else if (input instanceof Calc) {
      final RexProgram program = ((Calc) input).getProgram();
      inputExprs = program.expandList(program.getProjectList());
    }
    final RelMetadataQuery mq = input.getCluster().getMetadataQuery();
    final Map<RexNode, RexNode> pinned =
        mq.getPulledUpPredicates(input).constantMap;
    final ImmutableBitSet.Builder constants = ImmutableBitSet.builder();
    final List<Integer> groupKeys = aggregate.getGroupSet().asList();
    // Bits use output positions, which come first in the aggregate's row. With group set {2, 5}
    // and input field 5 constant, bit 1 is set.
    for (int field = 0; field < groupKeys.size(); field++) {
      final int key = groupKeys.get(field);
      // Input expressions are indexed by the input field, which is the group key, not the output
      // position.
      final boolean computed = inputExprs != null && RexUtil.isConstant(inputExprs.get(key));
      final boolean predicated =
          pinned.containsKey(input.getCluster().getRexBuilder().makeInputRef(input, key));
      if (computed || predicated) {
        constants.set(field);
      }
    }
    return constants.build();
  }

  /**
   * Whether the aggregate or its input has a field whose name contains
   * {@code KI_RECORD_ID}.
   */
  private static boolean referencesRecordId(Aggregate aggregate) {
    final List<String> names = new ArrayList<String>(aggregate.getRowType().getFieldNames());
    names.addAll(aggregate.getInput().getRowType().getFieldNames());
    for (String name : names) {
      // The match ignores case and may hit anywhere in the name.
      if (name != null && name.toUpperCase().contains("KI_RECORD_ID")) {
        return true;
      }
    }
    return false;
  }

  @Override public TrimResult trimFields(Exchange exchange, ImmutableBitSet fieldsUsed,
      Set<RelDataTypeField> extraFields) {
    // Without the feature, for a non-Talrotix exchange, or when align keys are set, the exchange
    // is a barrier.
    if (!(features.contains(Feature.EXCHANGE_PROJECTS)
        && exchange instanceof TalrotixExchange
        && ((TalrotixExchange) exchange).getAlignKeys() == null)) {
      return barrier(exchange);
    }

    // Keep the fields used above as well as the distribution keys of the exchange.
    TalrotixExchange kExchange = (TalrotixExchange) exchange;
    final RelNode input = exchange.getInput();
    final RelDistribution distribution = exchange.getDistribution();
    final List<Integer> distributionFields = kExchange.getDistributionFileds();
    final ImmutableBitSet.Builder neededBuilder = fieldsUsed.rebuild();
    neededBuilder.addAll(distribution.getKeys());
    if (distributionFields != null) {
      neededBuilder.addAll(distributionFields);
    }
    // Keep the sharding keys of the input.
    neededBuilder.addAll(shardingKeys(input));
    // An empty set becomes {0} so the input keeps one column.
    if (neededBuilder.isEmpty()) {
      neededBuilder.set(0);
    }
    final ImmutableBitSet needed = neededBuilder.build();

    final TrimResult trimmed = trimChild(exchange, input, needed, Collections.emptySet());
    RelNode newInput = trimmed.left;
    final int newInputCount = newInput.getRowType().getFieldCount();
    // The child could not drop every unneeded field, for example because it is a barrier, so a
    // project is added.
    final boolean narrow = needed.cardinality() < newInputCount;
    // Nothing narrowed and the child is unchanged, so the exchange is kept as it is.
    if (!narrow && isUnchanged(input, trimmed)) {
      // no information was gained
      return identity(exchange);
    }

    Mapping mapping = trimmed.right;
    if (narrow) {
      // The trimmed input still has more fields than needed; project them away.
      final List<Integer> fields = new ArrayList<>();
      final Mapping projectMapping = Mappings.create(
          MappingType.INVERSE_SURJECTION, newInputCount, needed.cardinality());
      for (int field : needed) {
        // Every needed field was requested from the child, so it has a target.
        final int source = trimmed.right.getTarget(field);
        projectMapping.set(source, fields.size());
        fields.add(source);
      }

      final Project project = (Project) relBuilder.push(newInput)
          .project(relBuilder.fields(fields)).build();
      final RelTraitSet projectTraits = hasSharding(newInput)
          ? remapTraits(newInput.getTraitSet(), projectMapping)
          : exchange.getCluster().traitSetOf(TalrotixConvention.INSTANCE);
      newInput = new TalrotixProject(exchange.getCluster(), projectTraits, newInput, project.getProjects(),
          project.getRowType());
      // newInput changed from trimmed.left to TalrotixProject, so the corresponding mapping changes
      mapping = keptMapping(input.getRowType().getFieldCount(), needed);
    }

    // Distribution keys were in the needed set, so each one has a target.
    RelDistribution newDistribution = remapDistribution(distribution, mapping);
    List<Integer> newDistributionFields = null;
    if (distributionFields != null) {
      newDistributionFields = new ArrayList<>();
      for (int field: distributionFields) {
        newDistributionFields.add(mapping.getTarget(field));
      }
    }

    // A sharded exchange keeps its own traits, remapped; otherwise create() supplies them.
    TalrotixExchange newExchange = hasSharding(exchange)
        ? new TalrotixExchange(exchange.getCluster(), remapTraits(exchange.getTraitSet(), mapping),
        newInput, newDistribution, newDistributionFields)
        : TalrotixExchange.create(newInput, newDistribution, newDistributionFields);
    return result(newExchange, mapping, exchange);
  }

  @Override public TrimResult trimFields(RelNode rel, ImmutableBitSet fieldsUsed,
      Set<RelDataTypeField> extraFields) {
    return barrier(rel);
  }

  @Override public TrimResult trimFields(Sort sort, ImmutableBitSet fieldsUsed,
      Set<RelDataTypeField> extraFields) {
    return barrier(sort);
  }

  @Override public TrimResult trimFields(SortExchange sortExchange, ImmutableBitSet fieldsUsed,
      Set<RelDataTypeField> extraFields) {
    return barrier(sortExchange);
  }

  @Override public TrimResult trimFields(SetOp setOp, ImmutableBitSet fieldsUsed,
      Set<RelDataTypeField> extraFields) {
    return barrier(setOp);
  }

  @Override public TrimResult trimFields(LogicalTableModify modifier, ImmutableBitSet fieldsUsed,
      Set<RelDataTypeField> extraFields) {
    return barrier(modifier);
  }

  @Override public TrimResult trimFields(LogicalTableFunctionScan tabFun,
      ImmutableBitSet fieldsUsed, Set<RelDataTypeField> extraFields) {
    return barrier(tabFun);
  }

  @Override public TrimResult trimFields(LogicalValues values, ImmutableBitSet fieldsUsed,
      Set<RelDataTypeField> extraFields) {
    return barrier(values);
  }

  @Override public TrimResult trimFields(Sample sample, ImmutableBitSet fieldsUsed,
      Set<RelDataTypeField> extraFields) {
    return barrier(sample);
  }

  @Override public TrimResult trimFields(Snapshot snapshot, ImmutableBitSet fieldsUsed,
      Set<RelDataTypeField> extraFields) {
    return barrier(snapshot);
  }

  @Override public TrimResult trimFields(LogicalCorrelate correlate, ImmutableBitSet fieldsUsed,
      Set<RelDataTypeField> extraFields) {
    return barrier(correlate);
  }

  @Override public TrimResult trimFields(TableScan tableAccessRel, ImmutableBitSet fieldsUsed,
      Set<RelDataTypeField> extraFields) {
    return barrier(tableAccessRel);
  }

  private TrimResult barrier(RelNode rel) {
    final List<RelNode> newInputs = new ArrayList<>(rel.getInputs().size());
    boolean changed = false;
    for (RelNode input : rel.getInputs()) {
      // Trim below each input while keeping all of its fields.
      final ImmutableBitSet all = ImmutableBitSet.range(input.getRowType().getFieldCount());
      final TrimResult trimmed = trimChild(rel, input, all, Collections.emptySet());
      // A trimmed input is only accepted if it kept every field in place, because the barrier's
      // row type must not change.
      if (trimmed.left != input && trimmed.right.isIdentity()) {
        newInputs.add(trimmed.left);
        changed = true;
      } else {
        // Either no change to the input, or its fields were not kept as they are
        newInputs.add(input);
      }
    }
    if (!changed) {
      // No change to any input
      return identity(rel);
    }

    final RelNode newRel = rel.copy(rel.getTraitSet(), newInputs);
    // The barrier's row type is unchanged, so its mapping is the identity.
    return result(newRel, Mappings.createIdentity(rel.getRowType().getFieldCount()), rel);
  }

  /** Returns a mapping that maps a given list of field positions to a prefix
   * of the field positions. */
  private static Mapping keptMapping(int fieldCount, ImmutableBitSet kept) {
    final Mapping mapping = Mappings.create(MappingType.INVERSE_SURJECTION, fieldCount, kept.cardinality());
    int target = 0;
    for (int i : kept) {
      mapping.set(i, target++);
    }
    return mapping;
  }

  private static boolean isUnchanged(RelNode input, TrimResult trimmed) {
    return trimmed.left == input && trimmed.right.isIdentity();
  }

  private TrimResult identity(RelNode rel) {
    return result(rel, Mappings.createIdentity(rel.getRowType().getFieldCount()));
  }

  private static void resetContext(RelNode rel) {
    final TalrotixRelDistributionContext fresh = new TalrotixRelDistributionContext(false, false,
        new ArrayList<>());
    if (rel instanceof TalrotixProject) {
      ((TalrotixProject) rel).relDistCtxt = fresh;
    } else if (rel instanceof TalrotixCalc) {
      ((TalrotixCalc) rel).relDistCtxt = fresh;
    } else if (rel instanceof TalrotixFilter) {
      ((TalrotixFilter) rel).relDistCtxt = fresh;
    } else if (rel instanceof TalrotixEquiJoin) {
      ((TalrotixEquiJoin) rel).relDistCtxt = fresh;
    } else if (rel instanceof TalrotixPredicateJoin) {
      ((TalrotixPredicateJoin) rel).relDistCtxt = fresh;
    } else if (rel instanceof TalrotixAggregate) {
      ((TalrotixAggregate) rel).relDistCtxt = fresh;
    }
  }

  private static RelDistribution remapDistribution(RelDistribution distribution, Mapping mapping) {
    // Distributions without keys need no remapping.
    if (distribution.getKeys().isEmpty()) {
      return distribution;
    }

    final List<Integer> keys = new ArrayList<>();
    for (int key : distribution.getKeys()) {
      keys.add(mapping.getTarget(key));
    }

    // Hash distributions are rebuilt from the mapped keys in their order, not through apply.
    if (distribution.getType() == RelDistribution.Type.HASH_DISTRIBUTED) {
      return RelDistributions.of(RelDistribution.Type.HASH_DISTRIBUTED, ImmutableIntList.copyOf(keys));
    }
    return distribution.apply(mapping);
  }

  private static RelTraitSet remapTraits(RelTraitSet traitSet, Mapping mapping) {
    RelTraitSet mapped;
    // Trait remapping can throw when a trait refers to a field the mapping cannot carry.
    try {
      mapped = traitSet.apply(mapping);
    } catch (RuntimeException e) {
      // Traits that cannot be mapped are kept as they are; the sharding trait
      // is still remapped below.
      mapped = traitSet;
    }
    final ShardingTrait sharding = traitSet.getTrait(ShardingTraitDef.INSTANCE);
    if (sharding == null || sharding.getKeys().isEmpty()) {
      return mapped;
    }

    final List<Integer> keys = new ArrayList<>();
    for (int key : sharding.getKeys()) {
      // A key beyond the mapping's source range counts as trimmed away.
      final int target = key < mapping.getSourceCount() ? mapping.getTargetOpt(key) : -1;
      if (target < 0) {
        // A sharding key was trimmed away
        return mapped.replace(ShardingTrait.ANY);
      }
      keys.add(Integer.valueOf(target));
    }
    // HASH_NVL is rebuilt from the first two mapped keys only.
    return sharding.getType() == ShardingTrait.Type.HASH_NVL
        ? mapped.replace(ShardingTrait.hashNvl(keys.get(0).intValue(), keys.get(1).intValue()))
        : sharding.getType() == ShardingTrait.Type.HASH
        ? mapped.replace(ShardingTrait.hash(keys))
        : mapped.replace(ShardingTrait.ANY);
  }

  private static boolean hasSharding(RelNode rel) {
    return rel.getTraitSet().getTrait(ShardingTraitDef.INSTANCE) != null;
  }

  /**
   * Whether {@code reader} depends on the sharding placement of {@code rel}.
   * Only an aggregate reading a sharded input may not depend on it.
   */
  private static boolean readsPlacement(@Nullable RelNode reader, RelNode rel) {
    // Any reader other than an aggregate, a null reader included, or an unsharded rel, is treated
    // as depending on the placement.
    if (!(reader instanceof Aggregate) || !hasSharding(rel)) {
      return true;
    }

    final Aggregate aggregate = (Aggregate) reader;
    if (aggregate.getGroupType() != Aggregate.Group.SIMPLE) {
      return true;
    } else if (aggregate.getGroupCount() == 0) {
      return false;
    }
    final ShardingTrait sharding = rel.getTraitSet().getTrait(ShardingTraitDef.INSTANCE);

    // A hash placement is read only if its keys are contained, in order, in the
    // aggregate's group keys.
    return sharding.getType() != ShardingTrait.Type.HASH
        || sharding.getKeys().isEmpty()
        || PhysicalPlacement.mapContainedInOrder(sharding.getKeys(), aggregate.getGroupSet().asList()) != null;
  }

  /** Returns the aggregate's hash keys when they match, in order, the hash keys
   * of its input as contained in the group keys; otherwise an empty set.
   *
   * <p>The keys come from the sharding traits when the aggregate has one, and
   * otherwise from the derived distribution context of a
   * {@link TalrotixAggregate}. Partial-distinct aggregates and planners that
   * force replicated GROUP BY input yield an empty set.
   */
  private static ImmutableBitSet colocatedShardKeys(Aggregate aggregate) {
    // Partial-distinct aggregates and forced replicated GROUP BY give an empty set.
    if (aggregate instanceof TalrotixAggregate && ((TalrotixAggregate) aggregate).isPartialDistinct()) {
      return ImmutableBitSet.of();
    }
    final Object context = aggregate.getCluster().getPlanner().getContext();
    if (context instanceof TalrotixPlannerContext
        && ((TalrotixPlannerContext) context).getPlannerSettings().isGroupbyForceReplicated()) {
      return ImmutableBitSet.of();
    }

    final List<Integer> groups = aggregate.getGroupSet().asList();
    final List<Integer> keys;
    final List<Integer> inputKeys;
    if (hasSharding(aggregate)) {
      keys = hashKeys(aggregate.getTraitSet().getTrait(ShardingTraitDef.INSTANCE));
      inputKeys = hashKeys(aggregate.getInput().getTraitSet().getTrait(ShardingTraitDef.INSTANCE));
    } else if (aggregate instanceof TalrotixAggregate) {
      final TalrotixRelDistributionContext input = derivedContext(aggregate.getInput());
      inputKeys = hashKeys(input, true);
      // Without derived hash keys on the input, the aggregate's keys are not computed.
      keys = inputKeys == null ? null
          : hashKeys(TalrotixJoinUtils.getAggregateDistributionContext(input, groups, false), false);
    } else {
      return ImmutableBitSet.of();
    }
    // The aggregate keys must equal the input keys as they map into the group list, in order.
    if (keys == null || inputKeys == null || !keys.equals(PhysicalPlacement.mapContainedInOrder(inputKeys, groups))) {
      return ImmutableBitSet.of();
    }
    return ImmutableBitSet.of(keys);
  }

  /** Records {@code aggregate}'s placement columns as per-aggregate state. */
  private static void recordPlacementColumns(Aggregate aggregate) {
    // Only a non-empty set is stored; an empty result leaves any earlier columns in place.
    final ImmutableBitSet columns = colocatedShardKeys(aggregate);
    if (!columns.isEmpty()) {
      ((TalrotixAggregate) aggregate).setPlacementColumns(columns);
    }
  }

  /** Returns the keys of a non-empty hash sharding trait, or null. */
  private static @Nullable List<Integer> hashKeys(@Nullable ShardingTrait trait) {
    return trait != null
        && trait.getType() == ShardingTrait.Type.HASH
        && !trait.getKeys().isEmpty()
        ? trait.getKeys()
        : null;
  }

  /** Returns the keys of the first non-empty hash distribution of a
   * non-replicated context, or null. */
  private static @Nullable List<Integer> hashKeys(
      @Nullable TalrotixRelDistributionContext context, boolean derived) {
    // When derived is true, a context that was not derived counts as having no keys.
    if (context == null || (derived && !context.isDerived()) || context.isReplicated()) {
      return null;
    }
    for (RelDistribution distribution : TalrotixJoinUtils
        .flattenRelDistributionCtxDists2(context, false)) {
      if (distribution.getType() == RelDistribution.Type.HASH_DISTRIBUTED
          && !distribution.getKeys().isEmpty()) {
        return distribution.getKeys();
      }
    }
    return null;
  }

  private static @Nullable TalrotixRelDistributionContext derivedContext(RelNode rel) {
    try {
      // A failed derivation is read as "no context", which yields no colocated keys.
      return TalrotixJoinUtils.getDerivedDistributionContextType(rel, false);
    } catch (RuntimeException e) {
      // The context cannot be derived for this node.
      return null;
    }
  }

  private static ImmutableBitSet shardingKeys(RelNode rel) {
    final ShardingTrait trait = rel.getTraitSet().getTrait(ShardingTraitDef.INSTANCE);
    // No sharding trait gives an empty set.
    return trait == null ? ImmutableBitSet.of() : ImmutableBitSet.of(trait.getKeys());
  }
}
