package org.apache.calcite.rel.rel2endpointop;

import com.talrotix.planner.PlannerSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexProgram;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class CommonOperatorEliminator {

    private static final Logger log = LogManager.getLogger(CommonOperatorEliminator.class.getName());

    // Option keys whose differences are ignored when two Aggregate operators are merged
    // across different distributions; the redundant one's distribution is applied to a
    // redistribution projection instead.
    private static final String OPT_SHARD_KEY = "shard_key";
    private static final String OPT_FORCE_REPLICATED = "result_table_force_replicated";

    /** The planner settings, passed on to a created redistribution operator. */
    private final PlannerSettings plannerSettings;

    /** When true, Aggregates that differ only in their effective output distribution may merge,
     *  feeding the redundant aggregate's consumers through a redistribution operator. */
    private final boolean mergeAcrossDistribution;

    CommonOperatorEliminator() {
        this(null, false);
    }

    CommonOperatorEliminator(final PlannerSettings plannerSettings,
                             final boolean mergeAcrossDistribution) {
        this.plannerSettings = plannerSettings;
        this.mergeAcrossDistribution = mergeAcrossDistribution;
    }

    List<EndpointOperator> eliminate(final List<EndpointOperator> operatorList) {
        List<EndpointOperator> result = new ArrayList<>(operatorList);

        if (result.size() <= 1) {
            return result;
        }

        final Class<?>[] targetTypes = {JoinOp.class, AggregateOp.class, CreateProjectionOp.class, SetOp.class};

        boolean globalChanged = true;

        while (globalChanged) {
            globalChanged = false;

            for (final Class<?> targetType : targetTypes) {
                boolean changed = true;

                while (changed) {
                    changed = false;

                    final Map<EndpointOperator, List<EndpointOperator>> consumerMap = buildConsumerMap(result);

                    // Group by equivalence key, preserving list order (deterministic)
                    final Map<String, List<EndpointOperator>> groups = groupByEquivalenceKey(result, targetType);

                    for (final Map.Entry<String, List<EndpointOperator>> groupEntry : groups.entrySet()) {
                        final List<EndpointOperator> group = groupEntry.getValue();
                        if (group.size() < 2) continue;

                        log.debug("COE: Found equivalence group of size {} for type {} with key hash: {}",
                                group.size(), targetType.getSimpleName(), groupEntry.getKey().hashCode());

                        // Non-replicated aggregates sort first, so they become the survivor
                        if (mergeAcrossDistribution && targetType == AggregateOp.class) {
                            group.sort((a, b) -> Boolean.compare(isReplicatedAgg((AggregateOp) a),
                                    isReplicatedAgg((AggregateOp) b)));
                        }

                        final EndpointOperator survivor = group.get(0);

                        for (int i = 1; i < group.size(); i++) {
                            final EndpointOperator redundant = group.get(i);
                            // Gate: check for alias conflicts (same alias, different expressions)
                            if (hasAliasConflict(survivor, redundant)) {
                                log.debug("COE: Alias conflict between operator {} and {}, skipping",
                                        survivor.getEndpointOperatorId(), redundant.getEndpointOperatorId());
                                continue;
                            }

                            // Gate: skip if either operator references KI_RECORD_ID
                            if (referencesRecordId(survivor) || referencesRecordId(redundant)) {
                                log.debug("COE: Operator {} or {} references KI_RECORD_ID, skipping merge",
                                        survivor.getEndpointOperatorId(), redundant.getEndpointOperatorId());
                                continue;
                            }

                            // Differing-distribution aggregates merge by feeding the redundant
                            // aggregate's consumers through a redistribution of the survivor.
                            if (mergeAcrossDistribution && survivor instanceof AggregateOp
                                    && redundant instanceof AggregateOp
                                    && aggDistributionDiffers((AggregateOp) survivor, (AggregateOp) redundant)) {
                                final CreateProjectionOp redistrib =
                                        buildRedistribution((AggregateOp) survivor, (AggregateOp) redundant);
                                if (redistrib != null) {
                                    // widen the survivor's output to cover redundant's, then pivot through it
                                    mergeColumnNames(survivor, redundant);
                                    // the survivor now serves both sets of consumers, so it keeps every output
                                    ((AggregateOp) survivor).setRetainedAliases(null);
                                    final List<EndpointOperator> consumers =
                                            consumerMap.getOrDefault(redundant, Collections.emptyList());
                                    for (final EndpointOperator consumer : consumers) {
                                        replaceInInputs(((EndpointOperatorBase) consumer).inputs, redundant, redistrib);
                                        if (((EndpointOperatorBase) consumer).ssqInputs != null) {
                                            replaceInInputs(((EndpointOperatorBase) consumer).ssqInputs, redundant, redistrib);
                                        }
                                    }
                                    // a redundant last operator hands the last slot to its replacement
                                    final boolean redundantWasLast = redundant == result.get(result.size() - 1);
                                    result.remove(redundant);
                                    result.add(redundantWasLast ? result.size() : result.indexOf(survivor) + 1, redistrib);
                                    changed = true;
                                    globalChanged = true;
                                    log.debug("COE: merged aggregate {} into {} via redistribution projection",
                                            redundant.getEndpointOperatorId(), survivor.getEndpointOperatorId());
                                    break;
                                }
                                // no redistribution could be built; leave this pair unmerged
                                continue;
                            }

                            // Gate: the survivor cannot take the last slot while it feeds other operators
                            if (redundant == result.get(result.size() - 1)
                                    && buildConsumerMap(result).containsKey(survivor)) {
                                log.debug("COE: Operator {} is last and {} has consumers, skipping merge",
                                        redundant.getEndpointOperatorId(), survivor.getEndpointOperatorId());
                                continue;
                            }

                            // Merge: widen survivor columns
                            mergeColumnNames(survivor, redundant);

                            // Rewire all consumers of redundant to point to survivor
                            rewireConsumers(survivor, redundant, consumerMap);

                            // Handle order: if redundant is the last operator, give survivor higher precedence
                            if (redundant == result.get(result.size() - 1)) {
                                // Move survivor to the end
                                result.remove(survivor);
                                result.add(survivor);
                            }

                            // Remove redundant from list
                            result.remove(redundant);

                            changed = true;
                            globalChanged = true;
                            log.debug("COE: Merged operator {} into {} (type={})",
                                    redundant.getEndpointOperatorId(), survivor.getEndpointOperatorId(),
                                    targetType.getSimpleName());
                        }

                        if (changed) break;
                    }
                }
            }
        }

        // Along the distribution-aware path, reorder so inputs come before their consumers,
        // following the inputs and ssqInputs links that the merge rewires.
        if (mergeAcrossDistribution) {
            result = stableTopologicalOrder(result);
        }
        return result;
    }

    // Inputs-before-consumers order, stable to the incoming order, over inputs and ssqInputs.
    // Guarded against cycles so a pathological eliminator result cannot loop.
    private static List<EndpointOperator> stableTopologicalOrder(final List<EndpointOperator> ops) {
        final Set<EndpointOperator> inList = Collections.newSetFromMap(new IdentityHashMap<>());
        inList.addAll(ops);
        final Set<EndpointOperator> emitted = Collections.newSetFromMap(new IdentityHashMap<>());
        final Set<EndpointOperator> visiting = Collections.newSetFromMap(new IdentityHashMap<>());
        final List<EndpointOperator> ordered = new ArrayList<>(ops.size());
        for (final EndpointOperator op : ops) {
            emitInputsFirst(op, inList, emitted, visiting, ordered);
        }
        return ordered;
    }

    private static void emitInputsFirst(final EndpointOperator op,
                                        final Set<EndpointOperator> inList,
                                        final Set<EndpointOperator> emitted,
                                        final Set<EndpointOperator> visiting,
                                        final List<EndpointOperator> ordered) {
        if (op == null || !inList.contains(op) || emitted.contains(op) || !visiting.add(op)) {
            return; // not ours, already emitted, or in-progress (cycle guard)
        }
        if (op.getInputs() != null) {
            for (final EndpointOperator in : op.getInputs()) {
                emitInputsFirst(in, inList, emitted, visiting, ordered);
            }
        }
        if (op.getSsqInputs() != null) {
            for (final EndpointOperator in : op.getSsqInputs()) {
                emitInputsFirst(in, inList, emitted, visiting, ordered);
            }
        }
        visiting.remove(op);
        if (emitted.add(op)) {
            ordered.add(op);
        }
    }

    private Map<String, List<EndpointOperator>> groupByEquivalenceKey(
            final List<EndpointOperator> operators, final Class<?> targetType) {

        // LinkedHashMap preserves insertion order for deterministic iteration
        final Map<String, List<EndpointOperator>> groups = new LinkedHashMap<>();

        for (final EndpointOperator op : operators) {
            if (op.getClass() != targetType) continue;

            final String key = computeEquivalenceKey(op);
            if (key != null) {
                log.debug("COE: Operator {} (type={}) key=[{}]", op.getEndpointOperatorId(), targetType.getSimpleName(), key);
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(op);
            }
        }

        return groups;
    }

    // Build a string key from mandatory fields for equivalence matching
    // Returns null if the operator type is not recognized for merging
    private String computeEquivalenceKey(final EndpointOperator op) {
        if (op instanceof JoinOp) {
            return computeJoinKey((JoinOp) op);
        }
        if (op instanceof AggregateOp) {
            return computeAggregateKey((AggregateOp) op);
        }
        if (op instanceof CreateProjectionOp) {
            return computeProjectionKey((CreateProjectionOp) op);
        }
        if (op instanceof SetOp) {
            return computeSetOpKey((SetOp) op);
        }
        return null;
    }

    private String computeJoinKey(final JoinOp join) {
        final String inputIds = getInputIds(join);
        return "JOIN:" + inputIds + "|" +
               join.tableNames + "|" +
               join.expressions + "|" +
               optionsKey(join.options);
    }

    private String computeAggregateKey(final AggregateOp agg) {
        final String inputId = agg.getInput() != null ? String.valueOf(agg.getInput().getEndpointOperatorId()) : "null";

        // Extract only grouping column names (first groupCount from rel), ignoring the aggregate columns
        final List<String> groupingKeys = getAggregateGroupingKeys(agg);

        // Exclude result_table, which differs between otherwise identical aggregates
        final Map<String, String> optionsCopy = new HashMap<>(agg.getOptions());
        optionsCopy.remove("result_table");
        // When merging across distributions, the distribution options (shard_key /
        // result_table_force_replicated) are allowed to differ, so exclude them.
        if (mergeAcrossDistribution) {
            optionsCopy.remove(OPT_SHARD_KEY);
            optionsCopy.remove(OPT_FORCE_REPLICATED);
        }
        return "AGG:" + inputId + "|" +
               agg.getInputTableName() + "|" +
               groupingKeys + "|" +
               agg.getHavingFilter() + "|" +
               agg.getOffset() + "|" +
               agg.getLimit() + "|" +
               agg.getEncoding() + "|" +
               agg.getKeyColumnOrder() + "|" +
               optionsKey(optionsCopy);
    }

    // Return grouping-phase column names for key comparison.
    // Uses the Aggregate rel's group count to slice only the grouping columns, ignoring output columns.
    private List<String> getAggregateGroupingKeys(final AggregateOp agg) {
        final List<String> colNames = agg.getColumn_names();
        if (agg.getRel() instanceof Aggregate) {
            final int groupCount = ((Aggregate) agg.getRel()).getGroupCount();
            if (groupCount <= colNames.size()) {
                return colNames.subList(0, groupCount);
            }
        }
        // Fallback: use all column names
        return colNames;
    }

    private String computeProjectionKey(final CreateProjectionOp proj) {
        final String inputId = proj.getInput() != null ? String.valueOf(proj.getInput().getEndpointOperatorId()) : "null";
        return "PROJ:" + inputId + "|" +
               proj.getInputTableName() + "|" +
               proj.getFilterStr() + "|" +
               proj.getSortKey() + "|" +
               proj.getLimit() + "|" +
               proj.getOffset() + "|" +
               proj.isRedistributedProjection() + "|" +
               proj.isReplicatedProjection() + "|" +
               proj.getShardKeyStr() + "|" +
               optionsKey(proj.getOptions());
    }

    private String computeSetOpKey(final SetOp setOp) {
        final String inputIds = getInputIds(setOp);
        return "SET:" + inputIds + "|" +
               setOp.table_names + "|" +
               setOp.input_column_names + "|" +
               optionsKey(setOp.options);
    }

    // Canonical options representation (sorted by key, deterministic)
    private static String optionsKey(final Map<String, String> options) {
        if (options == null || options.isEmpty()) return "{}";
        final StringBuilder sb = new StringBuilder("{");
        for (final String optName : new TreeSet<>(options.keySet())) {
            sb.append(optName).append('\u0001').append(options.get(optName)).append('\u0002');
        }
        return sb.append('}').toString();
    }

    private String getInputIds(final EndpointOperator op) {
        final List<EndpointOperator> inputs = op.getInputs();
        if (inputs == null || inputs.isEmpty()) return "none";
        return inputs.stream()
                .map(i -> String.valueOf(i.getEndpointOperatorId()))
                .collect(Collectors.joining(","));
    }

    // Return true if both operators map the same alias to different expressions
    private boolean hasAliasConflict(final EndpointOperator survivor, final EndpointOperator redundant) {
        final Map<String, String> survivorAliasMap = getAliasToExprMap(survivor);
        final Map<String, String> redundantAliasMap = getAliasToExprMap(redundant);

        if (survivorAliasMap == null || redundantAliasMap == null) return false;

        for (final Map.Entry<String, String> entry : redundantAliasMap.entrySet()) {
            final String alias = entry.getKey();
            final String expr = entry.getValue();
            final String survivorExpr = survivorAliasMap.get(alias);
            if (survivorExpr != null && !survivorExpr.equals(expr)) {
                log.debug("COE: Alias conflict on '{}': '{}' vs '{}'", alias, survivorExpr, expr);
                return true;
            }
        }
        return false;
    }

    private boolean referencesRecordId(final EndpointOperator op) {
        final Map<String, String> aliasMap = getAliasToExprMap(op);
        if (aliasMap == null) return false;
        for (final Map.Entry<String, String> entry : aliasMap.entrySet()) {
            if (containsRecordId(entry.getKey()) || containsRecordId(entry.getValue())) {
                return true;
            }
        }
        return false;
    }

    private boolean containsRecordId(final String s) {
        return s != null && s.toUpperCase().contains("KI_RECORD_ID");
    }

    // Return alias→expression map for the given operator, or null if type is not recognized
    private Map<String, String> getAliasToExprMap(final EndpointOperator op) {
        final Map<String, String> map = new LinkedHashMap<>();

        if (op instanceof JoinOp) {
            final JoinOp join = (JoinOp) op;
            for (final String colName : join.columnNames) {
                final String[] parts = parseAliasedExpr(colName);
                // For join, alias is the output name and expr is what produces it
                map.put(parts[1], parts[0]);
            }
        } else if (op instanceof AggregateOp) {
            final AggregateOp agg = (AggregateOp) op;
            final List<String> colNames = agg.getColumn_names();
            final List<String> aliases = agg.getAliasList();
            for (int i = 0; i < colNames.size(); i++) {
                final String alias = (aliases != null && i < aliases.size() && aliases.get(i) != null && !aliases.get(i).isEmpty())
                        ? aliases.get(i) : colNames.get(i);
                map.put(alias, colNames.get(i));
            }
        } else if (op instanceof CreateProjectionOp) {
            final CreateProjectionOp proj = (CreateProjectionOp) op;
            final List<String> exprList = proj.getExprList();
            final List<String> outputCols = proj.getOutputColumnNames();
            for (int i = 0; i < exprList.size() && i < outputCols.size(); i++) {
                map.put(outputCols.get(i), exprList.get(i));
            }
        } else if (op instanceof SetOp) {
            // SetOp doesn't carry alias→expr; columns are direct pass-throughs
            final SetOp setOp = (SetOp) op;
            for (final String colName : setOp.output_column_names) {
                map.put(colName, colName);
            }
        } else {
            return null;
        }

        return map;
    }

    // Split "EXPR AS alias" into [expr, alias]
    // For plain-named columns without AS, returns [colName, colName]
    private String[] parseAliasedExpr(final String colExpr) {
        final int asIdx = lastAliasSeparator(colExpr);
        if (asIdx >= 0) {
            final String expr = colExpr.substring(0, asIdx).trim();
            final String alias = colExpr.substring(asIdx + 4).trim(); // skip " AS "
            return new String[]{expr, alias};
        } else {
            // No AS clause — column name is both expr and alias
            return new String[]{colExpr, colExpr};
        }
    }

    // The index of the last case-insensitive " AS " outside single-quoted literals, or -1.
    private static int lastAliasSeparator(final String colExpr) {
        int asIdx = -1;
        boolean inLiteral = false;
        for (int i = 0; i < colExpr.length(); i++) {
            if (colExpr.charAt(i) == '\'') {
                inLiteral = !inLiteral;
            } else if (!inLiteral && colExpr.regionMatches(true, i, " AS ", 0, 4)) {
                asIdx = i;
            }
        }
        return asIdx;
    }

    // Extend survivor's column list with entries from redundant that are not already present
    private void mergeColumnNames(final EndpointOperator survivor, final EndpointOperator redundant) {
        if (survivor instanceof JoinOp) {
            mergeJoinColumns((JoinOp) survivor, (JoinOp) redundant);
        } else if (survivor instanceof AggregateOp) {
            mergeAggregateColumns((AggregateOp) survivor, (AggregateOp) redundant);
        } else if (survivor instanceof CreateProjectionOp) {
            mergeProjectionColumns((CreateProjectionOp) survivor, (CreateProjectionOp) redundant);
        } else if (survivor instanceof SetOp) {
            mergeSetOpColumns((SetOp) survivor, (SetOp) redundant);
        }
        // Other types: survivor keeps its existing column names
    }

    private void mergeJoinColumns(final JoinOp survivor, final JoinOp redundant) {
        // Extend survivor.columnNames with column entries from redundant not already present
        final LinkedHashSet<String> merged = new LinkedHashSet<>(survivor.columnNames);
        merged.addAll(redundant.columnNames);
        survivor.setColumnNames(new ArrayList<>(merged));

        // Merge fieldMaps
        for (final Map.Entry<Integer, String> entry : redundant.fieldMap.entrySet()) {
            survivor.fieldMap.putIfAbsent(entry.getKey(), entry.getValue());
        }
    }

    private void mergeAggregateColumns(final AggregateOp survivor, final AggregateOp redundant) {
        // Union retainedAliases so the survivor can serve all consumers
        if (survivor.getRetainedAliases() != null && redundant.getRetainedAliases() != null) {
            final LinkedHashSet<String> retained = new LinkedHashSet<>(survivor.getRetainedAliases());
            retained.addAll(redundant.getRetainedAliases());
            survivor.setRetainedAliases(new ArrayList<>(retained));
        } else {
            // A null retainedAliases means "keep every output". If either aggregate keeps
            // everything, the merged survivor must too.
            survivor.setRetainedAliases(null);
        }

        // Append redundant output-phase columns (beyond grouping) not already present
        int groupCount = 0;
        if (survivor.getRel() instanceof Aggregate) {
            groupCount = ((Aggregate) survivor.getRel()).getGroupCount();
        }

        final List<String> survivorCols = survivor.getColumn_names();
        final List<String> survivorAliases = survivor.getAliasList();
        final List<String> redundantCols = redundant.getColumn_names();
        final List<String> redundantAliases = redundant.getAliasList();

        // Build a set of existing column_name|alias pairs
        final Set<String> existing = aggColumnKeys(survivor);

        // Append new entries from redundant output-phase
        for (int i = groupCount; i < redundantCols.size(); i++) {
            final String alias = (redundantAliases != null && i < redundantAliases.size()) ? redundantAliases.get(i) : "";
            final String key = redundantCols.get(i) + "|" + alias;
            if (!existing.contains(key)) {
                survivorCols.add(redundantCols.get(i));
                if (survivorAliases != null) {
                    survivorAliases.add(alias);
                }
                existing.add(key);
            }
        }
    }

    private void mergeProjectionColumns(final CreateProjectionOp survivor, final CreateProjectionOp redundant) {
        // Append expressions from redundant not already present (check expr|alias)
        final List<String> survivorExprs = survivor.getExprList();
        final List<String> survivorCols = new ArrayList<>(survivor.getOutputColumnNames());
        final List<String> redundantExprs = redundant.getExprList();
        final List<String> redundantCols = redundant.getOutputColumnNames();

        // Build existing set using both expr and alias for comparison
        final Set<String> existing = new LinkedHashSet<>();
        for (int i = 0; i < survivorExprs.size() && i < survivorCols.size(); i++) {
            existing.add(survivorExprs.get(i) + "|" + survivorCols.get(i));
        }

        // Build new lists and set at once to avoid stale column count
        final List<String> newExprs = new ArrayList<>(survivorExprs);
        final List<String> newCols = new ArrayList<>(survivorCols);
        for (int i = 0; i < redundantExprs.size() && i < redundantCols.size(); i++) {
            final String key = redundantExprs.get(i) + "|" + redundantCols.get(i);
            if (!existing.contains(key)) {
                newExprs.add(redundantExprs.get(i));
                newCols.add(redundantCols.get(i));
                existing.add(key);
            }
        }
        // Re-populate the survivor's exprList in place
        survivorExprs.clear();
        survivorExprs.addAll(newExprs);
        survivor.setOutputColumnNames(newCols, false);
    }

    private void mergeSetOpColumns(final SetOp survivor, final SetOp redundant) {
        // Extend survivor.output_column_names with columns from redundant not already present
        final LinkedHashSet<String> merged = new LinkedHashSet<>(survivor.output_column_names);
        merged.addAll(redundant.output_column_names);
        survivor.setOutputColumnNames(new ArrayList<>(merged));
    }

    // Update all operators that reference redundant to now reference survivor instead
    // Replace redundant with survivor in inputs/ssqInputs directly; update inputTableNames
    private void rewireConsumers(final EndpointOperator survivor,
                                 final EndpointOperator redundant,
                                 final Map<EndpointOperator, List<EndpointOperator>> consumerMap) {

        final String oldTableName = redundant.getOutputTableName();
        final String newTableName = survivor.getOutputTableName();

        final List<EndpointOperator> consumers = consumerMap.getOrDefault(redundant, Collections.emptyList());

        for (final EndpointOperator consumer : consumers) {
            replaceInInputs(((EndpointOperatorBase)consumer).inputs, redundant, survivor);
            if (((EndpointOperatorBase)consumer).ssqInputs != null) {
                replaceInInputs(((EndpointOperatorBase)consumer).ssqInputs, redundant, survivor);
            }
            consumer.replaceInputTableName(oldTableName, newTableName);
        }
    }

    private void replaceInInputs(final List<EndpointOperator> inputs,
                                 final EndpointOperator old,
                                 final EndpointOperator replacement) {
        if (inputs == null) return;
        for (int i = 0; i < inputs.size(); i++) {
            if (inputs.get(i) == old) {
                inputs.set(i, replacement);
            }
        }
    }

    // True if the aggregate's output is replicated: the context is replicated, or the
    // result-table-force-replicated option forces it (the op may lack a context).
    private boolean isReplicatedAgg(final AggregateOp a) {
        final TalrotixRelDistributionContext c = a.getRelDistributionContext();
        if (c != null && c.isReplicated()) {
            return true;
        }
        return a.getOptions().containsKey(OPT_FORCE_REPLICATED);
    }

    // True if two aggregates differ in replication or in their effective shard key.
    private boolean aggDistributionDiffers(final AggregateOp survivor, final AggregateOp redundant) {
        if (isReplicatedAgg(survivor) != isReplicatedAgg(redundant)) {
            return true;
        }
        return !Objects.equals(effectiveShardKey(survivor), effectiveShardKey(redundant));
    }

    // The aggregate's effective output shard key, or null when none applies:
    //  - an explicit shard_key option is returned as-is;
    //  - otherwise, for a non-partial-distinct aggregate that is not forced replicated,
    //    a derived, non-replicated context contributes its first shard key names;
    //  - else null.
    private static String effectiveShardKey(final AggregateOp a) {
        final String explicit = a.getOptions().get(OPT_SHARD_KEY);
        if (explicit != null) {
            return explicit;
        }
        final TalrotixRelDistributionContext c = a.getRelDistributionContext();
        if (!a.isPartialDistinct() && c != null && c.isDerived() && !c.isReplicated()
                && !a.getOptions().containsKey(OPT_FORCE_REPLICATED)) {
            final List<String> names = c.firstShardKeyNames(a.getAliasList());
            return names == null ? null : String.join(",", names);
        }
        return null;
    }

    // Build a redistribution projection (unchanged rows, redistributed on the redundant
    // aggregate's distribution) to feed the redundant consumer from the survivor.
    private CreateProjectionOp buildRedistribution(final AggregateOp survivor, final AggregateOp redundant) {
        // The projection passes only the survivor's own columns through, so they must cover the redundant's
        if (!aggColumnKeys(survivor).containsAll(aggColumnKeys(redundant))) {
            return null;
        }
        final RelNode rel = survivor.getRel();
        if (rel == null || rel.getCluster() == null) {
            return null;
        }
        final RelDataType rowType = rel.getRowType();
        final RelOptCluster cluster = rel.getCluster();
        final RexBuilder rexBuilder = cluster.getRexBuilder();

        // Unchanged rows: identity references over the survivor's row type
        final List<RexNode> inputRefs = new ArrayList<>();
        for (int i = 0; i < rowType.getFieldCount(); i++) {
            inputRefs.add(rexBuilder.makeInputRef(rowType, i));
        }
        final RexProgram program = RexProgram.create(rowType, inputRefs, null, rowType, rexBuilder);
        final List<RexNode> projections = new ArrayList<>(program.getProjectList());

        final CreateProjectionOp redistrib = new CreateProjectionOp(
                redundant.getEndpointOperatorId(),
                survivor,                                // input operator
                null,
                survivor.getOutputTableName(),           // input table = survivor's output
                redundant.getOutputTableName(),          // result table = the redundant aggregate's
                rowType,                                 // input rowtype
                projections,                             // identity expressions
                null,                                    // no filter
                rowType,                                 // output rowtype (unchanged rows)
                program,
                new HashMap<>(),
                plannerSettings,
                redundant.isParametrized(),
                cluster,
                false,
                redundant.getRelDistributionContext());

        // Redistribute on the redundant aggregate's distribution
        if (isReplicatedAgg(redundant)) {
            redistrib.setReplicated();
        } else {
            final String shardKey = effectiveShardKey(redundant);
            if (shardKey != null) {
                redistrib.setShardKey(shardKey);
            }
        }
        return redistrib;
    }

    // The aggregate's output columns as column_name|alias pairs
    private static Set<String> aggColumnKeys(final AggregateOp a) {
        final List<String> cols = a.getColumn_names();
        final List<String> aliases = a.getAliasList();
        final Set<String> keys = new LinkedHashSet<>();
        for (int i = 0; i < cols.size(); i++) {
            final String alias = (aliases != null && i < aliases.size()) ? aliases.get(i) : "";
            keys.add(cols.get(i) + "|" + alias);
        }
        return keys;
    }

    // Build a map from each operator to the list of operators that consume its output
    private Map<EndpointOperator, List<EndpointOperator>> buildConsumerMap(final List<EndpointOperator> operators) {
        // IdentityHashMap so that distinct operators with equal values are tracked separately
        final Map<EndpointOperator, List<EndpointOperator>> map = new IdentityHashMap<>();
        for (final EndpointOperator parent : operators) {
            final List<EndpointOperator> children = parent.getInputs();
            if (children != null) {
                for (final EndpointOperator child : children) {
                    map.computeIfAbsent(child, k -> new ArrayList<>()).add(parent);
                }
            }
            final List<EndpointOperator> ssqChildren = parent.getSsqInputs();
            if (ssqChildren != null) {
                for (final EndpointOperator child : ssqChildren) {
                    map.computeIfAbsent(child, k -> new ArrayList<>()).add(parent);
                }
            }
        }
        return map;
    }

}
