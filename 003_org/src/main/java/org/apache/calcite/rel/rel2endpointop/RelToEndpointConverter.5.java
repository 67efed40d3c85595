/*
 * Converts a relational plan into endpoint operators, appending each operator to relList and
 * recording it in equivMap by node identity. Joins and multi-joins share one builder. An aggregate
 * is first tried as a query pushed whole to an external table. Otherwise its input is visited
 * first, a foldable projection child may be merged in, and group keys, aggregate calls, grouping
 * sets, options and a distribution context are assembled into an AggregateOp. Helpers decide
 * whether a Calc above an aggregate can fold into column strings, and rebuild a materialized
 * view's plan from its stored request JSON, recursing through nested views.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Ordering;
import com.midadex.protocol.AggregateGroupByRequest;
import com.midadex.protocol.CreateJoinTableRequest;
import com.midadex.protocol.CreateProjectionRequest;
import com.midadex.protocol.CreateUnionRequest;
import com.talrotix.planner.PlannerUtils;
import com.talrotix.planner.catalog.TalrotixSchema;
import com.talrotix.planner.catalog.TalrotixTable;
import com.talrotix.planner.config.PlannerSettings;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.TalrotixAggregate;
import org.apache.calcite.rel.physical.PhysicalPlacement;
import org.apache.calcite.rel.physical.ShardingTrait;
import org.apache.calcite.rel.physical.ShardingTraitDef;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;
import org.apache.calcite.rel.rules.TalrotixMultiJoin;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexOver;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements Calcite's ReflectiveVisitor marker, so each visit overload handles one node class;
 * the converter keeps no result besides relList and equivMap.
 */
public class RelToEndpointConverter implements ReflectiveVisitor {

    private static final Logger log = LogManager.getLogger(RelToEndpointConverter.class.getName());

    /**
     * Operators in creation order; in the aggregate and materialized-view paths a child is visited
     * or recursed into before its parent is added, so inputs precede consumers.
     */
    private final List<EndpointOperator> relList;
    /**
     * Keyed by object identity, not RelNode equality, so two structurally equal nodes at different
     * plan positions are cached separately; visit(Aggregate) stores each operator it returns here.
     */
    private final IdentityHashMap<RelNode, EndpointOperator> equivMap;

    // Planner Settings
    private final PlannerSettings plannerSettings;

    /**
     * Renders aggregate calls and scalar expressions as strings, resolving input ordinals through
     * a field map.
     */
    private final RexToStringConverter rexToStringConverter;

    /**
     * Root against which qualified table names are resolved for external tables and materialized
     * views.
     */
    private final TalrotixSchema rootSchema;

    /**
     * A multi-way join and a binary join are both handed to the same join builder.
     */
    public EndpointOperator visit(TalrotixMultiJoin e) {
        return buildJoinEndpoint(e);
    }

    public EndpointOperator visit(Join e) {
        return buildJoinEndpoint(e);
    }

    public EndpointOperator visit(Aggregate e) {
        // Maps an input field ordinal to the expression string used for it; stays null until
        // either the folded projection or getFieldMap fills it.
        HashMap<Integer, String> fieldMap = null;
        String inputTableName = "";
        String filterStr = "";
        String aggExpr = "";
        StringBuilder groupingSets = new StringBuilder();
        boolean forceReplicated = false;
        log.trace("In aggregate node:" + e.toString());

        // Returning the cached operator converts a node shared by several parents only once.
        EndpointOperator x = reuseCached(e);
        if (x != null) {
            return x;
        }

        // Check for standalone external table scan
        if (e.getInput() instanceof TableScan ||
                (e.getInput() instanceof Calc && ((Calc) e.getInput()).getInput() instanceof TableScan)) {

            // Only a scan directly under the aggregate, or a scan under a single Calc, qualifies
            // for the pushdown; any deeper input goes straight to the normal path.
            RelNode tableScan;
            if (e.getInput() instanceof TableScan) {
                tableScan = e.getInput();
            } else {
                tableScan = e.getInput().getInput(0);
            }

            List<String> tableNames = tableScan.getTable().getQualifiedName();
            TalrotixTable table = EndpointOpUtil.getQualifiedTable(tableNames, rootSchema);

            // Make sure this is a logical external table
            if (table.isLogicalExternalTable()) {
                // Extract table input parameters required for creating an external table
                List<String> externalFilePaths = new ArrayList<>();
                Map<String, String> createTableOptions = new HashMap<>();
                Map<String, String> externalTableOptions = new HashMap<>();

                try {
                    // Fills the three collections in place with the table's file paths and option
                    // maps.
                    table.getExternalTableParameters (externalFilePaths, createTableOptions, externalTableOptions);

                    // Create a remote query for pushdown. Exclude parts of aggregates if required.
                    String sqlStr = EndpointOpUtil.getExternalRemoteQuery(externalTableOptions, e, rootSchema, true);
                    // An empty query means the aggregate cannot be pushed down, so the collected
                    // options are dropped and conversion continues below.
                    if (sqlStr.isEmpty()) {
                        // If the query could not be generated, we will proceed in the normal flow
                    } else {
                        externalTableOptions.put("remote_query", sqlStr);
                        // Update the 'remote_query_no_split' option.
                        String tempQuery = sqlStr.toLowerCase();
                        // The check is case-insensitive: "SELECT a, SUM(b) FROM t" starts with
                        // "select" and leaves the option unset, while "(select ...)" starts with
                        // "(" and sets it to "true".
                        if (!tempQuery.startsWith("select") && !tempQuery.startsWith("with")) {
                            // If the query does not start with select or with, we need to set the
                            // option to 'true'
                            externalTableOptions.put("remote_query_no_split", "true");
                        }

                        // Create the external table operator
                        EndpointOperator operator = createLogicalExternalTable(
                                table.getQualifiedTableName(),
                                e.getRowType().getFieldList(),
                                externalFilePaths,
                                createTableOptions,
                                externalTableOptions);

                        // If the table scan can be completely pushed down, return it
                        if (operator != null) {
                            // On this path the aggregate's input is never visited; the external
                            // table operator alone stands for the whole subtree.
                            relList.add(operator);
                            equivMap.put(e, operator);
                            return operator;
                        }
                    }
                } catch (Exception ex) {
                    // If there is a problem with the virtual table,
                    // we revert to the normal flow
                }
            }
        }

        // Visit the input first so its operator exists and precedes this one in relList.
        x = visitChild(0, e.getInput(), e);
        log.trace("Aggregate node's input : " + x.toString());

        int i=0;
        boolean isParametrized = false;
        // When folding applies, x is rebound to the projection's input. The aggregate then reads
        // that table directly, using the projection's expressions as its field map and its filter
        // as the "expression" option.
        if ( x instanceof CreateProjectionOp) {
            //An optimization rule has kicked in, we will take the projection
            //operations in to the aggregateOperator
            CreateProjectionOp projectionOp = (CreateProjectionOp)x;
            if (projectionOp.canBeFolded(false)) {
                inputTableName = x.getInput().getOutputTableName();
                fieldMap = projectionOp.getProjectionFieldMap("", 0 );
                if (projectionOp.getFilterStr() != null && projectionOp.getFilterStr().length() > 0) {
                    filterStr = projectionOp.getFilterStr("");
                }
                x = x.getInput();
                isParametrized = projectionOp.isParametrized;
            }
        }

        // Runs when no folding happened: the aggregate reads the child's output table, and field
        // names come from the aggregate input's row type.
        if (inputTableName.length() <= 0) {
            // In this case the physical table is input to the endpoint operation.
            inputTableName = x.getOutputTableName();
            fieldMap = getFieldMap(e.getInput().getRowType().getFieldList(), "", fieldMap);
        }

        ArrayList<String> Projections = new ArrayList<String>();
        HashMap<String, String> options = new HashMap<String, String>();

        // The output row starts with the group keys followed by one field per aggregate call; e.g.
        // GROUP BY a, b with SUM(c) gives size 3 and aliases from the first three row-type names.
        int size = 0;
        if (e.getGroupSet() != null) {
            size = e.getGroupSet().cardinality();
        }

        if (e.getAggCallList() != null) {
            size += e.getAggCallList().size();
        }
        ArrayList<String> aliasList = new ArrayList<String>(size);
        ArrayList<String> rowTypeNames = null;
        rowTypeNames = getColumnNames(e.getRowType().getFieldList());
        for (int index = 0; index < size; index++) {
            aliasList.add(index, rowTypeNames.get(index));
        }

        // i tracks the alias position matching the next entry in Projections; group keys fill
        // positions 0..groupCount-1.
        i=0;
        Map<String, String> projectionMap = new HashMap<>();
        // projectionMap records which output alias each group-key expression gets, so grouping
        // sets can be written in terms of aliases.
        for (int group : e.getGroupSet()) {
            aggExpr = fieldMap.get(group);
            projectionMap.put(aggExpr, aliasList.get(i));
            Projections.add(aggExpr);
            i++;
        }

        for(AggregateCall aggCall: e.getAggCallList()) {
            // A SINGLE_VALUE call (scalar subquery) adds a having option that allows at most one
            // row per group; the call is still projected below.
            if (aggCall.getAggregation().getKind() == SqlKind.SINGLE_VALUE) {
                options.put("having_constraint", "true");
                options.put("having", "count(*) <= 1");
            }

            // Special check for 'replicate' aggregate
            if (aggCall.getAggregation() != null && aggCall.getAggregation().getName() != null &&
                    aggCall.getAggregation().getName().equals("KI_REPLICATE_GROUP_BY")) {
                // The alias is removed at i without advancing i, so later aliases shift down to
                // stay aligned with Projections. E.g. aliases [a, r, s] for group a with calls
                // [replicate, SUM(x)]: removing r gives [a, s], and SUM(x) pairs with s.
                forceReplicated = true;

                // We don't want to include this 'KI_REPLICATE_GROUP_BY' in the
                //  projection. So we drop its alias and continue.
                aliasList.remove(i);
                continue;
            }

            // The call is rendered against the same field map as the group keys, so folded
            // projection expressions appear inline.
            aggExpr = rexToStringConverter.convertAggExprToStr(aggCall, fieldMap);
            Projections.add(aggExpr);
            i++;

        }

        // Handle grouping sets (GROUP BY .. GROUPING SETS ..)
        if (e.getGroupSets().size() > 1) {
            // Renders every set as a parenthesised, comma-separated list. E.g. sets {a,b}, {a}, {}
            // produce "( ( a,b ) , ( a ) , (  ) )".
            i=0;
            groupingSets.append("( ");
            for (ImmutableBitSet grpgSetItem : e.getGroupSets()) {
                groupingSets.append("( ");
                int j = 0;
                for (int k : grpgSetItem) {
                    // The output alias is preferred; a key with no recorded alias falls back to
                    // its raw input expression.
                    String groupingExpr =  projectionMap.get(fieldMap.get(k));
                    if ( groupingExpr == null || groupingExpr.length() == 0 ) {
                        groupingExpr =  fieldMap.get(k);
                    }
                    groupingSets.append(groupingExpr);
                    j++;
                    if ( j != grpgSetItem.cardinality()) {
                        groupingSets.append(',');
                    }
                }

                i++;
                if ( i == e.getGroupSets().size()) {
                    groupingSets.append(" )");
                }
                else {
                    groupingSets.append(" ) , ");
                }
            }
            groupingSets.append(" )");
            options.put("grouping_sets", groupingSets.toString());
        }

        // If 'streaming rollup' is disabled in the planner settings, set the corresponding
        //  hint to 'false' for the aggregate operator
        if( !plannerSettings.isStreamingRollupEnabled()) {
            options.put("streaming_rollup", "false");
        }

        // Add any aggregate hints to the endpoint operator
        if( !plannerSettings.getAggregateHintOptions().isEmpty()) {
            // Hints are merged after the having, grouping-set and streaming options, so a hint
            // with the same key replaces them. Options put later in this method replace hint
            // values.
            options.putAll(plannerSettings.getAggregateHintOptions());
        }

        if (forceReplicated || plannerSettings.isGroupbyForceReplicated()) {
            // A replicate aggregate or the planner settings require the result table
            //  to be replicated, so we add the necessary option
            options.put("result_table_force_replicated", "true");
        }

        // A primary key is requested through the planner settings or a group-by-pk hint
        if (plannerSettings.isGroupbyBuildPK() ||
                e.getHints().stream().anyMatch(x1 -> x1.hintName.equalsIgnoreCase("ki_hint_group_by_pk")) ) {
            // Generate a PK for the group by unless all grouped columns are nullable
            Set<Integer> indices = new HashSet<>();
            // Keys from every grouping set are pooled, so with ROLLUP or CUBE all keys that appear
            // in any set are checked.
            for (ImmutableBitSet bitSet : e.getGroupSets()) {
                indices.addAll(bitSet.asList());
            }
            // indexOf maps an input ordinal to its output position, e.g. group set {3,7} and key 7
            // give output field 1. allMatch on an empty key set is true, so an aggregate without
            // keys never requests a PK.
            boolean typeIsNullable = indices.stream().allMatch(indice -> e.getRowType().getFieldList().get(e.getGroupSet().indexOf(indice)).getType().isNullable());
            // A PK is requested when at least one grouped column is non-nullable.
            if (!typeIsNullable) {
                options.put("result_table_generate_pk", "true");
            }
        } else if (plannerSettings.isAggResultSoftPk() &&
                !plannerSettings.isCMAS() && !plannerSettings.isCTAS() && !isPlanRoot(e) && !isPlanRoot(parentOfCurrent())) {
            // A soft PK is only added for intermediate results: never for CMAS or CTAS, and never
            // when this node or its parent is the plan root.
            options.put("result_table_generate_soft_pk", "true");
        }

        if (plannerSettings.useApproxCountDistinct()) {
            options.put("use_approx_count_distinct", "true");
        }

        if (filterStr.length() > 0) {
            // Carries the folded projection's filter into the aggregate.
            options.put("expression", filterStr);
        }

        // Reaching here requires e to be a TalrotixAggregate; the external-table shortcut above is
        // the only path that works for any Aggregate.
        TalrotixRelDistributionContext aggDistCtx = ((TalrotixAggregate) e).relDistCtxt;
        boolean cascadeForceReplicated = false;
        boolean keylessReplicated = false;
        boolean legacyForceReplicated = false;
        List<Integer> keyColumnOrder = null;

        // Legacy path: the distribution context comes from the aggregate node itself, derived here
        // if needed.
        if ( !plannerSettings.isUseCascadesDistribution() ) {
            // If the agg dist context is not derived yet and distributed ops are enabled,
            //   derive the distribution context
            if (aggDistCtx != null && !aggDistCtx.isDerived() && plannerSettings.isDistributedOpsEnabled()) {
                // Derivation only happens when distributed operations are enabled; otherwise an
                // underived context is passed on as is.
                aggDistCtx = TalrotixJoinUtils.getDerivedDistributionContextType((TalrotixAggregate) e, false);
            }

            // If distributed operations are enabled, this agg's dist ctx is 'replicated',
            //   this is a group by with a single group-by set that is not a partial distinct,
            //   and its input is not replicated, force the agg result to be replicated
            if (plannerSettings.isDistributedOpsEnabled() && aggDistCtx != null && aggDistCtx.isDerived() && aggDistCtx.isReplicated() &&
                    e.getGroupCount() > 0 && e.getGroupSets().size() <= 1 && !((TalrotixAggregate) e).isPartialDistinct()) {
                // Replication is forced only when the aggregate's context is replicated but its
                // input's derived context is not.
                if (!TalrotixJoinUtils.getDerivedDistributionContextType (e.getInput(), false).isReplicated()) {
                    legacyForceReplicated = true;
                }
            }
        } else {
            // Cascades
            if (!((TalrotixAggregate) e).isPartialDistinct() && e.getGroupSets().size() > 1) {
                // Grouping Sets (GROUP BY ROLLUP(..), GROUP BY CUBE(..), GROUP BY GROUPING SETS(..))
                aggDistCtx = TalrotixJoinUtils.getDerivedDistributionContextType((TalrotixAggregate) e, false);
            } else if(!((TalrotixAggregate) e).isPartialDistinct() && e.getGroupSets().size() <= 1) {
                // Normal aggregates
                List<ShardingTrait> candidates
                        = PhysicalPlacement.resolveCandidates(((TalrotixAggregate) e).getInput());
                // Cascades path for normal aggregates: placement is chosen from the input's
                // candidate sharding traits and this node's own sharding trait.
                ShardingTrait myTrait = e.getTraitSet().getTrait(ShardingTraitDef.INSTANCE);

                List<Integer> inherited = null;
                // The input counts as replicated only when it has exactly one candidate and that
                // candidate is BROADCAST.
                boolean replicatedInput = candidates.size() == 1
                        && candidates.get(0).getType() == ShardingTrait.Type.BROADCAST;

                // Checks run in order: no group keys, then broadcast input, then this node's own
                // broadcast trait, then hash placement. Only the third case forces the result
                // operator to be marked replicated.
                if (e.getGroupCount() == 0) {
                    // Sqls without group-by items are likely to be reduced or produce one row
                    keylessReplicated = true;
                } else if (replicatedInput) {
                    // Broadcast rel
                    keylessReplicated = true;
                } else if (myTrait != null && myTrait.getType() == ShardingTrait.Type.BROADCAST) {
                    cascadeForceReplicated = true;
                } else {
                    // hashClaim means this node itself asks for hash sharding on a non-empty key
                    // list.
                    boolean hashClaim = myTrait != null && myTrait.getType() == ShardingTrait.Type.HASH && !myTrait.getKeys().isEmpty();
                    for (ShardingTrait cand : candidates) {
                        if (cand.getType() == ShardingTrait.Type.HASH) {
                            // A null result means this candidate's keys cannot be expressed
                            // through the group keys, so the candidate is skipped.
                            List<Integer> keys = PhysicalPlacement.mapContainedInOrder(cand.getKeys(), e.getGroupSet().asList());
                            if (keys == null) {
                                continue;
                            }
                            // The first usable candidate is kept; a later one replaces it only
                            // when its keys equal this node's own hash keys.
                            if (inherited == null || (hashClaim && keys.equals(myTrait.getKeys()))) {
                                inherited = keys;
                            }
                        }
                    }
                    // This node's own hash keys take precedence over keys inherited from the
                    // input.
                    List<Integer> dictKeys = hashClaim ? myTrait.getKeys() : inherited;
                    if (dictKeys != null) {
                        // check if key column is in order when using specified key-list to enforce shard key in aggregate
                        if (!Ordering.natural().isOrdered(dictKeys)) {
                            keyColumnOrder = dictKeys;
                        }
                        // Builds a derived, non-replicated context hashed on the chosen keys,
                        // replacing the aggregate's own context.
                        List<RelDistribution> dictated = new ArrayList<>();
                        dictated.add(RelDistributions.hash(dictKeys));
                        TalrotixRelDistributionContext dictatedCtx
                                = new TalrotixRelDistributionContext(false, false, dictated);
                        dictatedCtx.setDerived(true);
                        aggDistCtx = dictatedCtx;
                    }
                }
            }
        }

        // Keyless or broadcast placement overrides any context chosen above with a derived
        // replicated context that has no distributions.
        if (cascadeForceReplicated || keylessReplicated) {
            TalrotixRelDistributionContext replicatedCtx = new TalrotixRelDistributionContext(
                    true, false, new ArrayList<>()
            );
            replicatedCtx.setDerived(true);
            aggDistCtx = replicatedCtx;
        }

        x = new AggregateOp(getOperatorId(), x, inputTableName, getResultTableId(getAggregateResultTableName(e)),
                Projections, aliasList, options, "binary", "0", "-9999", isParametrized,
                aggDistCtx, e);

        ((AggregateOp)x).setPartialDistinct(((TalrotixAggregate) e).isPartialDistinct());

        // for replicate aggregate, clear shard key setting
        if (cascadeForceReplicated || legacyForceReplicated) {
            ((AggregateOp)x).setReplicated();
        } else if (keyColumnOrder != null) {
            // Key entries are used as output positions and mapped to aliases; e.g. keys [2, 0]
            // over aliases [a, b, c] give [c, a].
            List<String> keyAliases = new ArrayList<>();
            for (int key : keyColumnOrder) {
                keyAliases.add(aliasList.get(key));
            }
            ((AggregateOp)x).setKeyColumnOrder(keyAliases);
        }
        // Registering after construction keeps the input ahead of this operator in relList.
        relList.add(x);
        EndpointOperator result = x;

        equivMap.put(e, result);
        return result;

    }

    // Helper method that returns the part of a string before " as "
    private String getStringBeforeAs(String input) {
        // Convert the input string to lowercase
        String lowerCaseInput = input.toLowerCase();
        // Find the substring " as " in the lowercase input string
        int asIndex = lowerCaseInput.indexOf(" as ");
        // The search is case-insensitive but the substring comes from the original string. E.g.
        // "s.t1 AS x" gives "s.t1"; input without " as " is returned untrimmed.
        if (asIndex != -1) {
            // Return the substring of the original input before " as "
            return input.substring(0, asIndex).trim();
        }
        // If " as " is not found, return the original input string
        return input;
    }

    /**
     * Returns the column strings for folding a Calc into the aggregate below it, or null when
     * folding is not possible. Group positions must pass through unchanged, and every other
     * position must be a deterministic, window-free expression over aggregate results only. E.g.
     * columns ["a", "SUM(x)"] and projects [$0, $1*2] give "a" and $1*2 rendered with "SUM(x)" for
     * $1.
     */
    private List<String> getDerivedAggregateProjectionColumns(Calc calc, AggregateOp aggregateOp,
                                                              List<RexNode> calcProjects) {
        // Each project must line up with one aggregate column; a count mismatch means it is not a
        // simple rewrite.
        List<String> aggregateColumnNames = aggregateOp.getColumn_names();
        Aggregate aggregateRel = (Aggregate) aggregateOp.getRel();
        if (aggregateColumnNames == null || aggregateRel == null ||
                calcProjects.size() != aggregateColumnNames.size()) {
            return null;
        }

        int groupCount = aggregateRel.getGroupCount();
        // With no group keys, a Calc whose projects reference no input at all (constants only) is
        // not folded.
        if (groupCount == 0 && calcProjects.stream().noneMatch(project ->
                RexUtil.containsInputRef(calc.getProgram().expandLocalRef((RexLocalRef) project)))) {
            return null;
        }

        // Field ordinals map to the aggregate's own column strings, so derived expressions are
        // written over aggregate results.
        Map<Integer, String> aggregateFieldMap = getStringFieldMap(aggregateColumnNames, "", null);
        List<String> foldedColumnNames = new ArrayList<>(calcProjects.size());
        for (int index = 0; index < calcProjects.size(); index++) {
            // Projects are assumed to be local refs into the Calc program; each is expanded to its
            // full expression before it is checked.
            RexNode rexNode = calc.getProgram().expandLocalRef((RexLocalRef) calcProjects.get(index));
            if (index < groupCount) {
                // A group position must be the identity reference: position 1 must be exactly $1.
                if (!(rexNode instanceof RexInputRef) || ((RexInputRef) rexNode).getIndex() != index) {
                    return null;
                }
                foldedColumnNames.add(aggregateColumnNames.get(index));
            } else {
                if (!PlannerUtils.areDeterministicExprs(Collections.singletonList(rexNode)) ||
                        RexOver.containsOver(rexNode) ||
                        !referencesOnlyAggregateOutputs(rexNode, groupCount)) {
                    return null;
                }
                foldedColumnNames.add(rexToStringConverter.convertExprToStr(calc.getProgram(), rexNode, aggregateFieldMap));
            }
        }
        return foldedColumnNames;
    }

    /**
     * Returns false when any input reference, at any depth, points at a group-key column. E.g.
     * with groupCount 2, $1 fails and $3 passes. The one-element array lets the anonymous visitor
     * update the result.
     */
    private boolean referencesOnlyAggregateOutputs(RexNode rexNode, int groupCount) {
        final boolean[] valid = {true};
        rexNode.accept(new RexVisitorImpl<Void>(true) {
            @Override
            public Void visitInputRef(RexInputRef inputRef) {
                if (inputRef.getIndex() < groupCount) {
                    valid[0] = false;
                }
                return null;
            }
        });
        return valid[0];
    }

    //Reconstruct the Logical Plan
    private EndpointOperator getMaterializedViewPlan(String tableName) {
        // A null or empty name ends the recursion with no operator.
        if (tableName == null || tableName.isEmpty()) {
            return null;
        }
        // The name is split on literal dots, e.g. "s.v" becomes ["s", "v"].
        TalrotixTable table = EndpointOpUtil.getQualifiedTable(Arrays.asList(tableName.split("\\.")), rootSchema);
        String requestAvroType = "";
        String requestAvroJson = "";
        // An unresolved table leaves both strings empty, which returns null below.
        if (table != null) {
            requestAvroType = table.getRequestAvroType();
            requestAvroJson = table.getRequestAvroJson();
        }

        // Check if requestType is empty and return early
        if (requestAvroType.isEmpty()) {
            return null;
        }

        if (requestAvroType.isEmpty()) {
            return null;
        }

        List<EndpointOperator> inputList = new ArrayList<>();
        List<EndpointOperator> ssqInputs = new ArrayList<>();

        Map<String, String> operatorOptions = new HashMap<>();

        EndpointOperator operator = null;
        ObjectMapper mapper = new ObjectMapper();

        try {
            // Keys are renamed from snake_case to the camelCase property names before parsing. The
            // rename is a plain substring replace, so order matters: in the union case replacing
            // "table_name" already turns "table_names" into "tableNames".
            switch (requestAvroType) {
                case "is_group_by":
                    // Replace requestAvroJson attributes to match with expected JSON properties
                    requestAvroJson = requestAvroJson.replace("table_name", "tableName");
                    requestAvroJson = requestAvroJson.replace("column_names", "columnNames");
                    AggregateGroupByRequest aggregateGroupByRequest = mapper.readValue(requestAvroJson, AggregateGroupByRequest.class);
                    // This could be an aggregate group by on a logical table..
                    EndpointOperator child = getMaterializedViewPlan(aggregateGroupByRequest.getTableName());
                    if (child != null) {
                        inputList.add(child);
                        String operatorName = "/aggregate/groupby";
                        // The child is the operator's only input, and the operator is added to
                        // relList after the recursion has added the child's operators.
                        operator = new GenericEndpointOperator<>(getOperatorId(), aggregateGroupByRequest, operatorName,
                                inputList, ssqInputs, operatorOptions, false);
                        relList.add(operator);
                    }
                    break;
                case "is_join":
                    requestAvroJson = requestAvroJson.replace("join_table_name", "joinTableName");
                    requestAvroJson = requestAvroJson.replace("table_names", "tableNames");
                    requestAvroJson = requestAvroJson.replace("column_names", "columnNames");
                    CreateJoinTableRequest joinTableRequest = mapper.readValue(requestAvroJson, CreateJoinTableRequest.class);
                    List<String> inputTables = new ArrayList<>();
                    for (String tableName2 : joinTableRequest.getTableNames()) {
                        // Input names are cut at " as " so aliased entries resolve to their table
                        // names.
                        tableName2 = getStringBeforeAs(tableName2);
                        inputTables.add(tableName2);
                    }
                    operator = emitGenericOverMvs(joinTableRequest, "/create/jointable", inputTables, inputList, ssqInputs, operatorOptions);
                    break;
                case "is_union":
                case "union_all":
                    requestAvroJson = requestAvroJson.replace("table_name", "tableName");
                    requestAvroJson = requestAvroJson.replace("table_names", "tableNames");
                    requestAvroJson = requestAvroJson.replace("input_column_names", "inputColumnNames");
                    requestAvroJson = requestAvroJson.replace("output_column_names", "outputColumnNames");
                    CreateUnionRequest unionRequest = mapper.readValue(requestAvroJson, CreateUnionRequest.class);
                    List<String> inputTables2 = new ArrayList<>();
                    for (String tableName2 : unionRequest.getTableNames()) {
                        tableName2 = getStringBeforeAs(tableName2);
                        inputTables2.add(tableName2);
                    }
                    operator = emitGenericOverMvs(unionRequest, "/create/union", inputTables2, inputList, ssqInputs, operatorOptions);
                    break;
                case "is_projection":
                    requestAvroJson = requestAvroJson.replace("table_name", "tableName");
                    requestAvroJson = requestAvroJson.replace("projection_name", "projectionName");
                    requestAvroJson = requestAvroJson.replace("column_names", "columnNames");
                    CreateProjectionRequest projectionRequest = mapper.readValue(requestAvroJson, CreateProjectionRequest.class);
                    // A projection has a single source table.
                    operator = emitGenericOverMvs(projectionRequest, "/create/projection", Collections.singletonList(projectionRequest.getTableName()), inputList, ssqInputs, operatorOptions);
                    break;
            }
        } catch (Exception e) {
            // Any parse or recursion failure aborts conversion with an unchecked exception.
            throw new RuntimeException("Couldn't extract materialized view plan");
        }
        // Null when the request type matches no case or the group-by child could not be rebuilt.
        return operator;
    }
}
