package org.apache.calcite.rel.rel2endpointop;

import com.talrotix.planner.config.PlannerSettings;

import java.util.ArrayList;
import java.util.Arrays;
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
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexProgram;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Produces a more compact endpoint operator list by merging equivalent operators.
 * <p>
 * Runs repeated passes over the operator list until no pass makes a merge (one merge can
 * expose another). Each pass groups operators of one type by an equivalence key, keeps the
 * first member of a group as the survivor, folds the column names of the redundant members
 * into it, rewires their consumers to the survivor and drops the redundant operators.
 * <p>
 * With {@code mergeAcrossDistribution}, aggregates that differ only in their distribution
 * are merged as well; the redundant aggregate is then replaced by a redistribution
 * projection over the survivor that keeps the redundant's output table and distribution.
 * Redistributed projections that read the same rows as an in-place projection are
 * replaced the same way.
 */
class CommonOperatorEliminator {
    private static final Logger log = LogManager.getLogger(CommonOperatorEliminator.class.getName());

    private static final String OPT_SHARD_KEY = "shard_key";
    private static final String OPT_FORCE_REPLICATED = "result_table_force_replicated";

    private final PlannerSettings plannerSettings;
    private final boolean mergeAcrossDistribution;

    CommonOperatorEliminator() {
        this(null, false);
    }

    CommonOperatorEliminator(PlannerSettings plannerSettings, boolean mergeAcrossDistribution) {
        this.plannerSettings = plannerSettings;
        this.mergeAcrossDistribution = mergeAcrossDistribution;
    }

    /**
     * Repeats merge passes until a pass merges nothing, then returns the list.
     * Multiple passes are required because a merge can expose a new
     * equivalence: once two inputs are merged, their consumers may get equal keys.
     */
    List<EndpointOperator> eliminate(List<EndpointOperator> operatorList) {
        List<EndpointOperator> result = new ArrayList<>(operatorList);
        if (result.size() <= 1) return result;

        // Operator types considered for merging, one type at a time
        Class<?>[] targetTypes = { JoinOp.class, AggregateOp.class, CreateProjectionOp.class, SetOp.class };

        boolean reordered = false;
        boolean globalChanged = true;
        while (globalChanged) {
            globalChanged = false;
            for (Class<?> targetType : targetTypes) {
                // Loop to fixpoint: after merging, consumer keys change and may
                // expose new equivalences for operators of the same type
                boolean changed = true;
                while (changed) {
                    changed = false;
                    Map<EndpointOperator, List<EndpointOperator>> consumerMap = buildConsumerMap(result);

                    Map<String, List<EndpointOperator>> groups =
                            groupByEquivalenceKey(result, targetType);

                    for (Map.Entry<String, List<EndpointOperator>> groupEntry : groups.entrySet()) {
                        List<EndpointOperator> group = groupEntry.getValue();
                        if (group.size() < 2) continue;

                        log.debug("COE: Found equivalence group of size {} for type {} with key hash: {}",
                                group.size(), targetType.getSimpleName(),
                                groupEntry.getKey().hashCode());

                        // Put non-replicated aggregates first so one of them survives
                        if (mergeAcrossDistribution && targetType == AggregateOp.class) {
                            group.sort((a, b) -> Boolean.compare(
                                    isReplicatedAgg((AggregateOp) a),
                                    isReplicatedAgg((AggregateOp) b)));
                        }

                        EndpointOperator survivor = group.get(0);
                        for (int i = 1; i < group.size(); i++) {
                            EndpointOperator redundant = group.get(i);

                            // Check for alias conflicts that would break resolution
                            if (hasAliasConflict(survivor, redundant)) {
                                log.debug("COE: Alias conflict between operator {} and {}, skipping",
                                        survivor.getEndpointOperatorId(), redundant.getEndpointOperatorId());
                                continue;
                            }

                            // Skip if either operator references KI_RECORD_ID
                            if (referencesRecordId(survivor) || referencesRecordId(redundant)) {
                                log.debug("COE: Operator {} or {} references KI_RECORD_ID, skipping merge",
                                        survivor.getEndpointOperatorId(), redundant.getEndpointOperatorId());
                                continue;
                            }

                            // Aggregates that differ only in distribution: merge the
                            // redundant's columns into the survivor and replace the
                            // redundant by a redistribution projection over the survivor
                            // that keeps the redundant's output table and distribution
                            if (mergeAcrossDistribution && survivor instanceof AggregateOp
                                    && redundant instanceof AggregateOp
                                    && aggDistributionDiffers((AggregateOp) survivor,
                                            (AggregateOp) redundant)) {
                                CreateProjectionOp redistrib = buildRedistribution(
                                        (AggregateOp) survivor, (AggregateOp) redundant);
                                if (redistrib == null) continue; // not identity-shaped or lacks redundant's columns
                                // Fold the redundant column names into the survivor
                                // so it carries every column; retained aliases are cleared
                                mergeColumnNames(survivor, redundant);
                                ((AggregateOp) survivor).setRetainedAliases(null);
                                // Consumers of the redundant aggregate now read the
                                // redistribution projection
                                List<EndpointOperator> consumers = consumerMap.getOrDefault(
                                        redundant, Collections.emptyList());
                                for (EndpointOperator consumer : consumers) {
                                    replaceInInputs(((EndpointOperatorBase) consumer).inputs,
                                            redundant, redistrib);
                                    if (((EndpointOperatorBase) consumer).ssqInputs != null) {
                                        replaceInInputs(((EndpointOperatorBase) consumer).ssqInputs,
                                                redundant, redistrib);
                                    }
                                }
                                // Place the redistribution projection right after the
                                // survivor it reads
                                boolean redundantWasLast = redundant == result.get(result.size() - 1);
                                result.remove(redundant);
                                result.add(redundantWasLast ? result.size() : result.indexOf(survivor) + 1, redistrib);
                                changed = true;
                                globalChanged = true;
                                log.debug("COE: merged aggregate {} into {} via redistribution projection",
                                        redundant.getEndpointOperatorId(), survivor.getEndpointOperatorId());
                                break; // consumer map is now stale; restart scan
                            }

                            // The survivor cannot become the final operator while others consume it
                            if (redundant == result.get(result.size() - 1)
                                    && buildConsumerMap(result).containsKey(survivor)) {
                                continue;
                            }

                            // Merge column names into survivor, then rewire and discard the duplicate
                            mergeColumnNames(survivor, redundant);

                            // Rewire all consumers of redundant to consume survivor
                            rewireConsumers(survivor, redundant, consumerMap);
                            if (redundant == result.get(result.size() - 1)) {
                                // the survivor takes the redundant's place as the final operator
                                result.remove(survivor);
                                result.add(survivor);
                            }

                            // Discard the redundant operator
                            result.remove(redundant);
                            changed = true;
                            globalChanged = true;

                            log.debug("COE: Merged operator {} into {} (type={})",
                                    redundant.getEndpointOperatorId(), survivor.getEndpointOperatorId(),
                                    targetType.getSimpleName());
                        }
                        if (changed) break; // restart with fresh consumer map
                    }
                }
            }
            // Once no more merges apply, let a redistributed projection read an
            // in-place projection with the same rows through a redistribution projection
            if (!globalChanged && readProjectionsAcrossDistribution(result)) {
                reordered = true;
                globalChanged = true;
            }
        }

        // Redistribution projections are inserted next to the operator they read;
        // put every operator after its inputs again. Otherwise the order is kept.
        if (mergeAcrossDistribution || reordered) {
            result = stableTopologicalOrder(result);
        }
        return result;
    }

    /**
     * Re-emits the operators in dependency order (every operator after all of its regular and
     * ssq inputs that are in the list), using DFS post-order. Ties keep the prior order.
     */
    private static List<EndpointOperator> stableTopologicalOrder(List<EndpointOperator> ops) {
        Set<EndpointOperator> inList =
                Collections.newSetFromMap(new IdentityHashMap<EndpointOperator, Boolean>());
        inList.addAll(ops);
        Set<EndpointOperator> emitted =
                Collections.newSetFromMap(new IdentityHashMap<EndpointOperator, Boolean>());
        Set<EndpointOperator> visiting =
                Collections.newSetFromMap(new IdentityHashMap<EndpointOperator, Boolean>());
        List<EndpointOperator> ordered = new ArrayList<>(ops.size());
        for (EndpointOperator op : ops) {
            emitInputsFirst(op, inList, emitted, visiting, ordered);
        }
        return ordered;
    }

    private static void emitInputsFirst(EndpointOperator op,
                                        Set<EndpointOperator> inList,
                                        Set<EndpointOperator> emitted,
                                        Set<EndpointOperator> visiting,
                                        List<EndpointOperator> ordered) {
        if (op == null || !inList.contains(op) || emitted.contains(op) || !visiting.add(op)) return;
        if (op.getInputs() != null) {
            for (EndpointOperator in : op.getInputs()) emitInputsFirst(in, inList, emitted, visiting, ordered);
        }
        if (op.getSsqInputs() != null) {
            for (EndpointOperator in : op.getSsqInputs()) emitInputsFirst(in, inList, emitted, visiting, ordered);
        }
        visiting.remove(op);
        if (emitted.add(op)) ordered.add(op);
    }

    /**
     * Groups operators of a specific type by their equivalence key.
     * Only operators with the same class are considered for merging.
     */
    private Map<String, List<EndpointOperator>> groupByEquivalenceKey(
            List<EndpointOperator> operators, Class<?> targetType) {
        Map<String, List<EndpointOperator>> groups = new LinkedHashMap<>();
        for (EndpointOperator op : operators) {
            if (op.getClass() != targetType) continue;
            String key = computeEquivalenceKey(op);
            if (key != null) {
                log.debug("COE: Operator {} (type={}) key=[{}]",
                        op.getEndpointOperatorId(), targetType.getSimpleName(), key);
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(op);
            }
        }
        return groups;
    }

    /**
     * Computes a canonical equivalence key for an operator. Two operators with
     * the same key are considered to produce identical output.
     * Returns null for other operator types, which are not merged.
     */
    private String computeEquivalenceKey(EndpointOperator op) {
        if (op instanceof JoinOp) {
            return computeJoinKey((JoinOp) op);
        } else if (op instanceof AggregateOp) {
            return computeAggregateKey((AggregateOp) op);
        } else if (op instanceof CreateProjectionOp) {
            return computeProjectionKey((CreateProjectionOp) op);
        } else if (op instanceof SetOp) {
            return computeSetOpKey((SetOp) op);
        }
        return null;
    }

    /**
     * Computes equivalence key for a JOIN.
     * Key = inputIds, tableNames, expressions, options.
     * Ignores columnNames (merged).
     */
    private String computeJoinKey(JoinOp join) {
        String inputIds = getInputIds(join);
        return "JOIN:" + inputIds
                + "|" + join.tableNames
                + "|" + join.expressions
                + "|" + optionsKey(join.options);
    }

    /**
     * Computes equivalence key for an AGGREGATE.
     * Key = inputId, inputTableName, grouping columns, havingFilter, offset, limit,
     * encoding, keyColumnOrder, options.
     * Ignores non-grouping column names, aliasList, retainedAliases (merged).
     */
    private String computeAggregateKey(AggregateOp agg) {
        String inputId = agg.getInput() != null
                ? String.valueOf(agg.getInput().getEndpointOperatorId()) : "null";
        // Use only grouping columns from columnNames (excludes SUM/COUNT/etc. aggregates)
        List<String> groupingKeys = getAggregateGroupingKeys(agg);
        // Exclude result_table from options as it's an output naming detail
        Map<String, String> optionsCopy = new HashMap<>(agg.getOptions());
        optionsCopy.remove("result_table");
        if (mergeAcrossDistribution) {
            // distribution options are compared separately by aggDistributionDiffers
            optionsCopy.remove(OPT_SHARD_KEY);
            optionsCopy.remove(OPT_FORCE_REPLICATED);
        }
        return "AGG:" + inputId
                + "|" + agg.getInputTableName()
                + "|" + groupingKeys
                + "|" + agg.getHavingFilter()
                + "|" + agg.getOffset()
                + "|" + agg.getLimit()
                + "|" + agg.getEncoding()
                + "|" + agg.getKeyColumnOrder()
                + "|" + optionsKey(optionsCopy);
    }

    /**
     * Extracts group-by columns from an aggregate operator.
     * Uses Aggregate.getGroupCount() to determine how many leading columns are
     * grouping keys.
     */
    private List<String> getAggregateGroupingKeys(AggregateOp agg) {
        List<String> colNames = agg.getColumn_names();
        if (agg.getRel() instanceof org.apache.calcite.rel.core.Aggregate) {
            int groupCount = ((org.apache.calcite.rel.core.Aggregate) agg.getRel()).getGroupCount();
            if (groupCount <= colNames.size()) {
                return colNames.subList(0, groupCount);
            }
        }
        // Fallback: use all column names (safe, no false merges)
        return colNames;
    }

    /**
     * Computes equivalence key for a CREATE PROJECTION.
     * Key = inputId, inputTableName, filterStr, sortKey, limit, offset, distribution, options.
     * Ignores expressions, columnNames (merged).
     */
    private String computeProjectionKey(CreateProjectionOp proj) {
        String inputId = proj.getInput() != null
                ? String.valueOf(proj.getInput().getEndpointOperatorId()) : "null";
        return "PROJ:" + inputId
                + "|" + proj.getInputTableName()
                + "|" + proj.getFilterStr()
                + "|" + proj.getSortKey()
                + "|" + proj.getLimit()
                + "|" + proj.getOffset()
                // projections with different distribution must not be merged
                + "|" + proj.isRedistributedProjection()
                + "|" + proj.isReplicatedProjection()
                + "|" + proj.getShardKeyStr()
                + "|" + optionsKey(proj.getOptions());
    }

    /**
     * Like {@link #computeProjectionKey} but without the distribution settings, so
     * projections that read the same rows match regardless of their distribution.
     */
    private String computeProjectionRowsKey(CreateProjectionOp proj) {
        String inputId = proj.getInput() != null
                ? String.valueOf(proj.getInput().getEndpointOperatorId()) : "null";
        return "PROJ:" + inputId
                + "|" + proj.getInputTableName()
                + "|" + proj.getFilterStr()
                + "|" + proj.getSortKey()
                + "|" + proj.getLimit()
                + "|" + proj.getOffset()
                + "|" + optionsKey(proj.getOptions());
    }

    // A plain, non-redistributed projection that is not the final operator and
    // can be read by a redistribution projection
    private static boolean isReadableInPlace(CreateProjectionOp proj,
                                             List<EndpointOperator> operators) {
        return !proj.isRedistributedProjection()
                && proj != operators.get(operators.size() - 1)
                && !proj.isSortProjection()
                && (proj.getSortKey() == null || proj.getSortKey().isEmpty())
                && proj.getLimit() == null
                && proj.getOffset() == null
                && proj.getCluster() != null;
    }

    /**
     * Finds a redistributed projection that reads the same rows as an in-place
     * projection, folds its columns into the in-place one and replaces it by a
     * redistribution projection over that one. Handles at most one projection per
     * call and returns whether one was replaced.
     */
    private boolean readProjectionsAcrossDistribution(List<EndpointOperator> result) {
        // First in-place projection per rows key
        Map<String, CreateProjectionOp> inPlace = new HashMap<>();
        for (EndpointOperator op : result) {
            if (op.getClass() == CreateProjectionOp.class
                    && isReadableInPlace((CreateProjectionOp) op, result)) {
                inPlace.putIfAbsent(computeProjectionRowsKey((CreateProjectionOp) op),
                        (CreateProjectionOp) op);
            }
        }
        if (inPlace.isEmpty()) return false;

        for (EndpointOperator op : result) {
            if (op.getClass() != CreateProjectionOp.class) continue;
            CreateProjectionOp redundant = (CreateProjectionOp) op;
            if (!redundant.isRedistributedProjection()) continue;
            CreateProjectionOp survivor = inPlace.get(computeProjectionRowsKey(redundant));
            if (survivor == null) continue;

            // Alias conflicts would rebind consumers to a different column
            if (hasAliasConflict(survivor, redundant)) continue;
            // Skip if either operator references KI_RECORD_ID
            if (referencesRecordId(survivor) || referencesRecordId(redundant)) continue;

            mergeColumnNames(survivor, redundant);
            CreateProjectionOp redistrib = buildRedistribution(survivor, redundant);
            for (EndpointOperator consumer : buildConsumerMap(result)
                    .getOrDefault(redundant, Collections.<EndpointOperator>emptyList())) {
                replaceInInputs(((EndpointOperatorBase) consumer).inputs, redundant, redistrib);
                replaceInInputs(((EndpointOperatorBase) consumer).ssqInputs, redundant, redistrib);
            }
            boolean redundantWasLast = redundant == result.get(result.size() - 1);
            result.remove(redundant);
            result.add(redundantWasLast ? result.size() : result.indexOf(survivor) + 1, redistrib);
            log.debug("COE: projection {} reads {} via redistribution projection",
                    redundant.getEndpointOperatorId(), survivor.getEndpointOperatorId());
            return true; // consumer map is stale now; the caller restarts
        }
        return false;
    }

    /**
     * Computes equivalence key for a SET operation.
     * Key = inputIds, table_names, input_column_names, options.
     * Ignores output_column_names (merged).
     */
    private String computeSetOpKey(SetOp setOp) {
        String inputIds = getInputIds(setOp);
        return "SET:" + inputIds
                + "|" + setOp.table_names
                + "|" + setOp.input_column_names
                + "|" + optionsKey(setOp.options);
    }

    /**
     * Serializes a map into a deterministic string (sorted by key) for use in equivalence keys.
     * null and empty maps both serialize to {@code {}}.
     */
    private static String optionsKey(Map<String, String> options) {
        if (options == null || options.isEmpty()) return "{}";
        StringBuilder sb = new StringBuilder("{");
        for (String optName : new TreeSet<>(options.keySet())) {
            sb.append(optName).append('\u0001').append(options.get(optName)).append('\u0002');
        }
        return sb.append('}').toString();
    }

    /**
     * Returns a comma-separated string of input operator IDs.
     */
    private String getInputIds(EndpointOperator op) {
        List<EndpointOperator> inputs = op.getInputs();
        if (inputs == null || inputs.isEmpty()) return "none";
        return inputs.stream()
                .map(i -> String.valueOf(i.getEndpointOperatorId()))
                .collect(Collectors.joining(","));
    }

    /**
     * Checks if two operators have conflicting alias-to-expression mappings.
     * An alias conflict means the same alias name maps to different expressions
     * in the two operators, which would break column resolution after merge.
     */
    private boolean hasAliasConflict(EndpointOperator survivor, EndpointOperator redundant) {
        Map<String, String> survivorAliasMap = getAliasToExprMap(survivor);
        Map<String, String> redundantAliasMap = getAliasToExprMap(redundant);
        if (survivorAliasMap == null || redundantAliasMap == null) return false;

        for (Map.Entry<String, String> e : redundantAliasMap.entrySet()) {
            String alias = e.getKey();
            String expr = e.getValue();
            String survivorExpr = survivorAliasMap.get(alias);
            if (survivorExpr != null && !survivorExpr.equals(expr)) {
                log.debug("COE: Alias conflict on '{}': '{}' vs '{}'",
                        alias, survivorExpr, expr);
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if an operator references KI_RECORD_ID in any of its alias names or expressions.
     * Operators that reference it are not merged.
     */
    private boolean referencesRecordId(EndpointOperator op) {
        Map<String, String> aliasMap = getAliasToExprMap(op);
        if (aliasMap == null) return false;
        for (Map.Entry<String, String> entry : aliasMap.entrySet()) {
            if (containsRecordId(entry.getKey()) || containsRecordId(entry.getValue())) {
                return true;
            }
        }
        return false;
    }

    private boolean containsRecordId(String s) {
        return s != null && s.toUpperCase().contains("KI_RECORD_ID");
    }

    /**
     * Returns a map of alias-name (or column-name) -> expression for the given operator.
     * Returns null for operators other than joins, aggregates, projections and set operations.
     */
    private Map<String, String> getAliasToExprMap(EndpointOperator op) {
        Map<String, String> map = new LinkedHashMap<>();
        if (op instanceof JoinOp) {
            JoinOp join = (JoinOp) op;
            for (String colName : join.columnNames) {
                String[] parts = parseAliasedExpr(colName);
                map.put(parts[1], parts[0]); // alias -> expr
            }
        } else if (op instanceof AggregateOp) {
            AggregateOp agg = (AggregateOp) op;
            List<String> colNames = agg.getColumn_names();
            List<String> aliases = agg.getAliasList();
            for (int i = 0; i < colNames.size(); i++) {
                String alias = (aliases != null && i < aliases.size()
                        && aliases.get(i) != null && !aliases.get(i).isEmpty())
                        ? aliases.get(i) : colNames.get(i);
                map.put(alias, colNames.get(i));
            }
        } else if (op instanceof CreateProjectionOp) {
            CreateProjectionOp proj = (CreateProjectionOp) op;
            List<String> exprList = proj.getExprList();
            List<String> outputCols = proj.getOutputColumnNames();
            for (int i = 0; i < exprList.size() && i < outputCols.size(); i++) {
                map.put(outputCols.get(i), exprList.get(i));
            }
        } else if (op instanceof SetOp) {
            SetOp setOp = (SetOp) op;
            for (String colName : setOp.output_column_names) {
                map.put(colName, colName); // column names, no expressions
            }
        } else {
            return null; // operators we don't consider for merge
        }
        return map;
    }

    /**
     * Parses "expr AS alias" or single expression into [expression, alias/column name].
     */
    private String[] parseAliasedExpr(String colExpr) {
        // Find the last " AS " case-insensitively outside string literals
        int asIdx = lastAliasSeparator(colExpr);
        if (asIdx >= 0) {
            String expr = colExpr.substring(0, asIdx).trim();
            String alias = colExpr.substring(asIdx + " AS ".length()).trim();
            return new String[] { expr, alias };
        }
        return new String[] { colExpr, colExpr };
    }

    /**
     * Index of the LAST case-insensitive {@code " AS "} outside {@code '…'} string literals,
     * or -1. The last one is used so that an {@code " AS "} inside the expression itself
     * does not cut the expression short; string literals are skipped so that an
     * {@code " AS "} inside a literal is not taken for the separator.
     */
    private static int lastAliasSeparator(String colExpr) {
        int asIdx = -1;
        boolean inLiteral = false;
        for (int i = 0; i < colExpr.length(); i++) {
            if (colExpr.charAt(i) == '\'') {
                inLiteral = !inLiteral; // '' is a literal quote and just toggles twice — harmless
            } else if (!inLiteral && colExpr.regionMatches(true, i, " AS ", 0, 4)) {
                asIdx = i;
            }
        }
        return asIdx;
    }

    /**
     * Merges columnNames (and related lists) from redundant into survivor.
     * Only duplicate-free entries are appended.
     */
    private void mergeColumnNames(EndpointOperator survivor, EndpointOperator redundant) {
        if (survivor instanceof JoinOp) {
            mergeJoinColumns((JoinOp) survivor, (JoinOp) redundant);
        } else if (survivor instanceof AggregateOp) {
            mergeAggregateColumns((AggregateOp) survivor, (AggregateOp) redundant);
        } else if (survivor instanceof CreateProjectionOp) {
            mergeProjectionColumns((CreateProjectionOp) survivor, (CreateProjectionOp) redundant);
        } else if (survivor instanceof SetOp) {
            mergeSetOpColumns((SetOp) survivor, (SetOp) redundant);
        }
    }

    private void mergeJoinColumns(JoinOp survivor, JoinOp redundant) {
        LinkedHashSet<String> merged = new LinkedHashSet<>(survivor.columnNames);
        merged.addAll(redundant.columnNames);
        survivor.setColumnNames(new ArrayList<>(merged));

        // Merge fieldMap entries; the survivor's own entries take precedence
        for (Map.Entry<Integer, String> e : redundant.fieldMap.entrySet()) {
            survivor.fieldMap.putIfAbsent(e.getKey(), e.getValue());
        }
    }

    private void mergeAggregateColumns(AggregateOp survivor, AggregateOp redundant) {
        // Union retained aliases
        if (survivor.getRetainedAliases() != null && redundant.getRetainedAliases() != null) {
            LinkedHashSet<String> retained = new LinkedHashSet<>(survivor.getRetainedAliases());
            retained.addAll(redundant.getRetainedAliases());
            survivor.setRetainedAliases(new ArrayList<>(retained));
        } else {
            survivor.setRetainedAliases(null);
        }

        // Merge aliasList and column_names from redundant, skipping duplicates.
        // Only append non-grouping columns (after groupCount) to avoid misalignment.
        int groupCount = 0;
        if (survivor.getRel() instanceof org.apache.calcite.rel.core.Aggregate) {
            groupCount = ((org.apache.calcite.rel.core.Aggregate) survivor.getRel()).getGroupCount();
        }
        List<String> survivorCols = survivor.getColumn_names();
        List<String> survivorAliases = survivor.getAliasList();
        List<String> redundantCols = redundant.getColumn_names();
        List<String> redundantAliases = redundant.getAliasList();

        Set<String> existing = new LinkedHashSet<>();
        for (int i = 0; i < survivorCols.size(); i++) {
            String alias = (survivorAliases != null && i < survivorAliases.size())
                    ? survivorAliases.get(i) : "";
            existing.add(survivorCols.get(i) + "|" + alias);
        }
        for (int i = groupCount; i < redundantCols.size(); i++) {
            String alias = (redundantAliases != null && i < redundantAliases.size())
                    ? redundantAliases.get(i) : "";
            String key = redundantCols.get(i) + "|" + alias;
            if (!existing.contains(key)) {
                survivorCols.add(redundantCols.get(i));
                if (survivorAliases != null) survivorAliases.add(alias);
                existing.add(key);
            }
        }
    }

    private void mergeProjectionColumns(CreateProjectionOp survivor, CreateProjectionOp redundant) {
        List<String> survivorExprs = survivor.getExprList();
        List<String> survivorCols = new ArrayList<>(survivor.getOutputColumnNames());
        List<String> redundantExprs = redundant.getExprList();
        List<String> redundantCols = redundant.getOutputColumnNames();

        Set<String> existing = new LinkedHashSet<>();
        for (int i = 0; i < survivorExprs.size() && i < survivorCols.size(); i++) {
            existing.add(survivorExprs.get(i) + "|" + survivorCols.get(i));
        }

        List<String> newExprs = new ArrayList<>(survivorExprs);
        List<String> newCols = new ArrayList<>(survivorCols);
        for (int i = 0; i < redundantExprs.size() && i < redundantCols.size(); i++) {
            String key = redundantExprs.get(i) + "|" + redundantCols.get(i);
            if (!existing.contains(key)) {
                newExprs.add(redundantExprs.get(i));
                newCols.add(redundantCols.get(i));
                existing.add(key);
            }
        }

        // getExprList() is the survivor's own list, so it is updated in place
        survivorExprs.clear();
        survivorExprs.addAll(newExprs);
        survivor.setOutputColumnNames(newCols, false);
    }

    private void mergeSetOpColumns(SetOp survivor, SetOp redundant) {
        // Merge output column names
        LinkedHashSet<String> merged = new LinkedHashSet<>(survivor.output_column_names);
        merged.addAll(redundant.output_column_names);
        survivor.setOutputColumnNames(new ArrayList<>(merged));
    }

    /**
     * Rewires all consumers that reference redundant's output table to
     * reference survivor's output table instead. Updates inputs AND ssqInputs
     * object references and replaces table name strings in string-based fields.
     */
    private void rewireConsumers(EndpointOperator survivor, EndpointOperator redundant,
                                  Map<EndpointOperator, List<EndpointOperator>> consumerMap) {
        String oldTableName = redundant.getOutputTableName();
        String newTableName = survivor.getOutputTableName();

        List<EndpointOperator> consumers = consumerMap.getOrDefault(redundant, Collections.emptyList());
        for (EndpointOperator consumer : consumers) {
            // Update object references from redundant to survivor
            replaceInInputs(((EndpointOperatorBase) consumer).inputs, redundant, survivor);
            if (((EndpointOperatorBase) consumer).ssqInputs != null) {
                replaceInInputs(((EndpointOperatorBase) consumer).ssqInputs, redundant, survivor);
            }

            // Replace table name in the consumer's SQL expressions / metadata
            consumer.replaceInputTableName(oldTableName, newTableName);
        }
    }

    /**
     * Replaces all occurrences of {@code old} with {@code replacement} in the list (identity check).
     */
    private void replaceInInputs(List<EndpointOperator> inputs, EndpointOperator old,
                                  EndpointOperator replacement) {
        if (inputs == null) return;
        for (int i = 0; i < inputs.size(); i++) {
            if (inputs.get(i) == old) {
                inputs.set(i, replacement);
            }
        }
    }

    private boolean isReplicatedAgg(AggregateOp a) {
        TalrotixRelDistributionContext c = a.getRelDistributionContext();
        return c != null && c.isReplicated()
                || a.getOptions().containsKey(OPT_FORCE_REPLICATED);
    }

    // Distributions differ when only one side is replicated or the effective
    // shard keys differ
    private boolean aggDistributionDiffers(AggregateOp survivor, AggregateOp redundant) {
        if (isReplicatedAgg(survivor) != isReplicatedAgg(redundant)) return true;
        return !Objects.equals(effectiveShardKey(survivor), effectiveShardKey(redundant));
    }

    // The shard key the aggregate is partitioned on: the explicit shard_key option,
    // else, for a derived, non-replicated context of a non-partial-distinct aggregate,
    // the context's first shard key names over the alias list; null otherwise.
    private static String effectiveShardKey(AggregateOp a) {
        String explicit = a.getOptions().get(OPT_SHARD_KEY);
        if (explicit != null) return explicit;
        TalrotixRelDistributionContext c = a.getRelDistributionContext();
        if (a.isPartialDistinct() || c == null || !c.isDerived()
                || c.isReplicated() || a.getOptions().containsKey(OPT_FORCE_REPLICATED)) return null;
        List<String> names = c.firstShardKeyNames(a.getAliasList());
        return names == null ? null : String.join(",", names);
    }

    /**
     * Builds an identity projection over {@code survivor} that re-emits its rows under
     * {@code redundant}'s output table name and distribution, so consumers of the
     * redundant aggregate can be rewired to it.
     *
     * <p>Returns {@code null} when the survivor has no rel or cluster, its alias list
     * does not match the field count of its row type, or its columns do not cover the
     * redundant's (the projection passes only the survivor's own columns through).
     */
    private CreateProjectionOp buildRedistribution(AggregateOp survivor, AggregateOp redundant) {
        RelNode rel = survivor.getRel();
        List<String> aliases = survivor.getAliasList();
        if (rel == null || rel.getCluster() == null || aliases == null
                || aliases.size() != rel.getRowType().getFieldCount()
                || !aggColumnKeys(survivor).containsAll(aggColumnKeys(redundant))) {
            return null;
        }
        RelOptCluster cluster = rel.getCluster();
        RelDataType rowType = cluster.getTypeFactory().createStructType(
                rel.getRowType().getFieldList().stream()
                        .map(RelDataTypeField::getType).collect(Collectors.toList()),
                aliases);
        RexBuilder rexBuilder = cluster.getRexBuilder();
        // identity projection over the survivor's columns, in order
        List<RexNode> inputRefs = new ArrayList<>();
        for (int i = 0; i < rowType.getFieldCount(); i++) {
            inputRefs.add(rexBuilder.makeInputRef(rowType, i));
        }
        RexProgram program = RexProgram.create(rowType, inputRefs, null, rowType, rexBuilder);
        List<RexNode> projections = new ArrayList<>(program.getProjectList());

        CreateProjectionOp redistrib = new CreateProjectionOp(
                redundant.getEndpointOperatorId(),
                survivor,
                null,                              // no filter
                survivor.getOutputTableName(),     // read the survivor's table
                redundant.getOutputTableName(),    // publish under the redundant's identity
                rowType,
                projections,
                null,
                rowType,
                program,
                new HashMap<>(),
                plannerSettings,
                redundant.isParametrized(),
                cluster,
                false,                             // not a sort projection
                redundant.getRelDistributionContext());  // the redundant's distribution context
        if (isReplicatedAgg(redundant)) {
            redistrib.setReplicated();
        } else {
            String shardKey = effectiveShardKey(redundant);
            if (shardKey != null) redistrib.setShardKey(shardKey);
        }
        return redistrib;
    }

    // The aggregate's output columns as column_name|alias pairs
    private static Set<String> aggColumnKeys(AggregateOp a) {
        List<String> cols = a.getColumn_names();
        List<String> aliases = a.getAliasList();
        Set<String> keys = new LinkedHashSet<>();
        for (int i = 0; i < cols.size(); i++) {
            keys.add(cols.get(i) + "|" + (aliases != null && i < aliases.size() ? aliases.get(i) : ""));
        }
        return keys;
    }

    /**
     * Builds the redistribution projection for projections: an identity projection
     * over {@code survivor} that re-emits its rows under {@code redundant}'s identity
     * ({@code redundant}'s output table name, shard key or replication).
     */
    private CreateProjectionOp buildRedistribution(CreateProjectionOp survivor,
                                                   CreateProjectionOp redundant) {
        RelDataType rowType = redundant.getOutputRowType();
        RexBuilder rexBuilder = survivor.getCluster().getRexBuilder();
        List<RexNode> inputRefs = new ArrayList<>();
        for (int i = 0; i < rowType.getFieldCount(); i++) {
            inputRefs.add(rexBuilder.makeInputRef(rowType, i));
        }
        RexProgram program = RexProgram.create(rowType, inputRefs, null, rowType, rexBuilder);
        CreateProjectionOp redistrib = new CreateProjectionOp(
                redundant.getEndpointOperatorId(),
                survivor,
                null,                              // no filter
                survivor.getOutputTableName(),     // read the survivor's table
                redundant.getOutputTableName(),    // publish under the redundant's identity
                rowType,
                new ArrayList<>(program.getProjectList()),
                null,
                rowType,
                program,
                redistributionOptions(redundant),
                plannerSettings,
                redundant.isParametrized(),
                survivor.getCluster(),
                false,                             // not a sort projection
                redundant.getOutputRelDistributionContext());
        if (redundant.isReplicatedProjection()) {
            redistrib.setReplicated();
        } else if (redundant.getShardKeyColumnOrder() != null) {
            redistrib.setShardKeyColumnOrder(redundant.getShardKeyColumnOrder());
        } else {
            redistrib.setShardKey(redundant.getShardKeyStr());
        }
        return redistrib;
    }

    // The redundant's options without the expression, ordering and paging options,
    // which the redistribution projection must not repeat, and without the shard and
    // replication options, which its distribution setters provide.
    private static Map<String, String> redistributionOptions(CreateProjectionOp redundant) {
        Map<String, String> options = new HashMap<>(redundant.getOptions());
        options.keySet().removeAll(Arrays.asList(
                "expression", "order_by", "limit", "offset",
                OPT_SHARD_KEY, OPT_FORCE_REPLICATED, "is_replicated"));
        return options;
    }

    /**
     * Builds a map from each operator to its list of consumers (immediate parents)
     * in the current operator list.
     */
    private Map<EndpointOperator, List<EndpointOperator>> buildConsumerMap(
            List<EndpointOperator> operators) {
        Map<EndpointOperator, List<EndpointOperator>> map = new IdentityHashMap<>();
        for (EndpointOperator parent : operators) {
            List<EndpointOperator> children = parent.getInputs();
            if (children != null) {
                for (EndpointOperator child : children) {
                    map.computeIfAbsent(child, k -> new ArrayList<>()).add(parent);
                }
            }
            List<EndpointOperator> ssqChildren = parent.getSsqInputs();
            if (ssqChildren != null) {
                for (EndpointOperator child : ssqChildren) {
                    map.computeIfAbsent(child, k -> new ArrayList<>()).add(parent);
                }
            }
        }
        return map;
    }
}
