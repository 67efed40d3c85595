/*
 * Translates Calcite join nodes, both binary joins and multi-joins, into JoinOp endpoint operators
 * described by table aliases, projection strings, textual join filters, an options map and a
 * distribution context. buildJoinEndpoint visits each input in order. It either folds a foldable
 * projection into the join, reading the projection's input table, field expressions and filter, or
 * it reads the input's output table directly. It then renders the filters and wraps
 * null-generating or as-of inputs in forced-materialization projections. The field map, keyed by
 * join output position, is filled while inputs are processed and is then read by filter rendering
 * and by the final projection list. getLastUse separately walks a consumer map to find where an
 * operator's result is last needed.
 */
package org.apache.calcite.rel.rel2endpointop;
import com.talrotix.planner.config.PlannerSettings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributions;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Exchange;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.logical.TalrotixCalc;
import org.apache.calcite.rel.logical.TalrotixExchange;
import org.apache.calcite.rel.physical.TalrotixEquiJoin;
import org.apache.calcite.rel.physical.TalrotixPredicateJoin;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;
import org.apache.calcite.rel.rules.TalrotixMultiJoin;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rel.rules.LoptMultiJoin;
import org.apache.calcite.rel.rules.MultiJoin;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.JoinType;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reflective visitor that appends each operator it creates to relList, so helper projections land
 * ahead of the join that reads them.
 */
public class RelToEndpointConverter implements ReflectiveVisitor {
    private static final Logger log = LogManager.getLogger(RelToEndpointConverter.class.getName());

    /**
     * Output list of operators in creation order; materialization projections built below are
     * added here before the JoinOp is emitted.
     */
    private final List<EndpointOperator> relList;
    private final PlannerSettings plannerSettings;

    private final RexToStringConverter rexToStringConverter;
    private final RelOptCluster relOptCluster;
    /**
     * Join-building depth: raised after the cache check in buildJoinEndpoint and lowered just
     * before its normal return.
     */
    private int multiTableOpCounter = 0;

    /**
     * Returns the entry already recorded in lastUseMap when there is one; this method only reads
     * that map. Otherwise it inspects every consumer of operator from consumerMap and recurses
     * upward through consumers to collect candidate last uses, then reduces them to a single
     * answer.
     */
    private EndpointOperator getLastUse(EndpointOperator operator, EndpointOperator rootOperator, LinkedHashMap<EndpointOperator, List<EndpointOperator>> consumerMap, LinkedHashMap<EndpointOperator, EndpointOperator> lastUseMap) {
        if (lastUseMap.get(operator) != null) {
            return lastUseMap.get(operator);
        }

        List<EndpointOperator> lastUseList = new ArrayList<>();
        if (consumerMap.get(operator) != null) {
            List<EndpointOperator> parents = consumerMap.get(operator);
            for (EndpointOperator parentOperator : parents) {
                // A sole consumer that is materialized or a GetRecordsByColumnOp ends the search.
                // For example, if P is the only consumer and is materialized, P is returned
                // without recursing; with two consumers, this shortcut is never taken.
                if ((parentOperator.isMaterialized() || parentOperator instanceof GetRecordsByColumnOp) && parents.size() == 1) {
                    //operator used once: can use parent operator as lastUse
                    lastUseList.add(parentOperator);
                    continue;
                }
                EndpointOperator lastUse = getLastUse(parentOperator, rootOperator, consumerMap, lastUseMap);
                if (lastUse != null) {
                    lastUseList.add(lastUse);
                } else {
                    //parent has no consumers of its own: the parent is the last use
                    lastUseList.add(parentOperator);
                }
            }
        }
        //distinct last uses collected over all consumers of operator
        lastUseList = lastUseList.stream().distinct().collect(Collectors.toList());
        // Example: A is consumed by B and C, B's last use is D, and C has no consumers, giving the
        // candidates {D, C}. Since that is more than one, rootOperator is returned.
        if (lastUseList.isEmpty()) {
            //current operator is rootOperator
            return null;
        } else if (lastUseList.size() > 1) {
            //operator reaches several distinct last uses: rootOperator is lastUse
            return rootOperator;
        } else {
            return lastUseList.get(0);
        }
    }

    /**
     * Renders a multi-join's filters as strings. Filters are grouped by the set of input factors
     * referenced by their first conjunct, and each group is composed into one conjunction.
     * Two-factor groups become "<type> join alias, alias  on cond". Other groups are ANDed onto
     * the last list entry. Factor indices that can produce nulls are appended to the caller's
     * nullGeneratingIndices.
     */
    private List<String> buildtMultiJoinFilterList(RelNode joinNode, ArrayList<String> tableAliases, HashMap<Integer, String> fieldMap, List<Integer> nullGeneratingIndices) {
        String joinFilterString = "";
        List<String> filterList = new ArrayList<>();
        LinkedHashMap<ImmutableBitSet, List<RexNode>> expressionMap = new LinkedHashMap();
        log.trace("Join node is a multijoin instance ");
        TalrotixMultiJoin k_mJoin = (TalrotixMultiJoin) joinNode;
        // Rebuilds a core MultiJoin from the multi-join node so that LoptMultiJoin can compute
        // which factors each filter references.
        MultiJoin mJoin = new MultiJoin(k_mJoin.getCluster(), k_mJoin.getInputs(), k_mJoin.getJoinFilter(),
                k_mJoin.getRowType(), k_mJoin.isFullOuterJoin(), k_mJoin.getOuterJoinConditions(), k_mJoin.getJoinTypes(), k_mJoin.getProjFields(), k_mJoin.joinFieldRefCountsMap, k_mJoin.getPostJoinFilter());

        LoptMultiJoin optMJoin = new LoptMultiJoin(mJoin);
        List<RexNode> allJoinFilters = optMJoin.getJoinFilters();
        // Works on a local copy so the outer-join conditions appended below do not go into the
        // list returned by LoptMultiJoin.
        allJoinFilters = new ArrayList<>(allJoinFilters);
        List<RexNode> outerJoinFilters = mJoin.getOuterJoinConditions();
        for (RexNode outerJoinFilter : outerJoinFilters) {
            if (outerJoinFilter != null)
                allJoinFilters.add(outerJoinFilter);
        }
        for (RexNode joinFilter : allJoinFilters) {
            // A filter with no conjuncts keeps the empty factor set and is handled by the
            // zero-or-many-factor branch further down.
            ImmutableBitSet factorRefs = ImmutableBitSet.of();
            List<RexNode> sampleFilter = RelOptUtil.conjunctions(joinFilter);
            if (sampleFilter.size() > 0)
                factorRefs = optMJoin.getFactorsRefByJoinFilter(sampleFilter.get(0));

            // LinkedHashMap keeps groups in first-seen filter order, so the rendered filters
            // follow the original filter order.
            if (expressionMap.containsKey(factorRefs)) {
                expressionMap.get(factorRefs).add(joinFilter);
            } else {
                List l = new ArrayList();
                l.add(joinFilter);
                expressionMap.put(factorRefs, l);
            }
        }

        //compose filters in expression
        RexBuilder rexBuilder = joinNode.getCluster().getRexBuilder();
        for (Map.Entry<ImmutableBitSet, List<RexNode>> entry : expressionMap.entrySet()) {
            List<Integer> inputList = entry.getKey().asList();
            RexNode joinFilter = RexUtil.composeConjunction(rexBuilder, entry.getValue(), false);
            // Factor indices come from a bitset and are therefore ascending. Example: factors
            // {0,2} with join types [INNER, INNER, LEFT] reach the right-LEFT case. The result is
            // "left join TableAlias_0_, TableAlias_2_  on ..." and factor 2 is marked
            // null-generating.
            if (inputList.size() == 2) {
                int l_table = inputList.get(0);
                int r_table = inputList.get(1);

                JoinRelType left_jType = mJoin.getJoinTypes().get(l_table);
                JoinRelType right_JType = mJoin.getJoinTypes().get(r_table);
                // Full outer multi-joins mark both factors as null-generating, whatever their
                // individual join types are.
                if (mJoin.isFullOuterJoin()) {
                    joinFilterString = "full_outer join ";
                    nullGeneratingIndices.add(l_table);
                    nullGeneratingIndices.add(r_table);
                } else if (left_jType == JoinRelType.INNER && right_JType == JoinRelType.INNER) {
                    joinFilterString = "inner join ";
                } else if (right_JType == JoinRelType.LEFT) {
                    joinFilterString = "left join ";
                    nullGeneratingIndices.add(r_table);
                } else if (left_jType == JoinRelType.RIGHT) {
                    joinFilterString = "right join ";
                    nullGeneratingIndices.add(l_table);
                } else if (right_JType == JoinRelType.SEMI) {
                    joinFilterString = "semi join ";
                    nullGeneratingIndices.add(r_table);
                } else if (right_JType == JoinRelType.ANTI) {
                    joinFilterString = "anti join ";
                    nullGeneratingIndices.add(r_table);
                } else {
                    joinFilterString = "inner join ";
                }

                joinFilterString += tableAliases.get(l_table) + ", " + tableAliases.get(r_table) + "  on ";
                joinFilterString = joinFilterString + rexToStringConverter.convertConditionToJsonString(joinFilter, fieldMap);
                filterList.add(joinFilterString);
            } else if (inputList.size() == 1) {
                joinFilterString = rexToStringConverter.convertConditionToJsonString(joinFilter, fieldMap);
                if (filterList.isEmpty()) {
                    filterList.add(joinFilterString);
                } else {
                    String newFilter = filterList.get(filterList.size() - 1) + " and " + joinFilterString;
                    filterList.set(filterList.size() - 1, newFilter);
                }
            } else {
                // Covers groups that reference zero factors or three or more factors; constant
                // conditions are rendered as "1=1" or "1=0".
                if (joinFilter.isAlwaysTrue()) {
                    joinFilterString = "1=1";
                } else if (joinFilter.isAlwaysFalse()) {
                    joinFilterString = "1=0";
                } else {
                    joinFilterString = rexToStringConverter.convertConditionToJsonString(joinFilter, fieldMap);
                }
                // In a two-input full outer multi-join, such a condition is still emitted as a
                // full outer join between aliases 0 and 1, so that both sides are marked
                // null-generating.
                if (mJoin.isFullOuterJoin() && mJoin.getInputs().size() == 2) {
                    if (!joinFilterString.isEmpty()) {
                        nullGeneratingIndices.add(0);
                        nullGeneratingIndices.add(1);
                        filterList.add("full_outer join " + tableAliases.get(0) + ", " + tableAliases.get(1) + "  on " + joinFilterString);
                    }
                } else {
                    if (!joinFilterString.isEmpty()) {
                        if (filterList.isEmpty()) {
                            filterList.add(joinFilterString);
                        } else {
                            String newFilter = filterList.get(filterList.size() - 1) + " and " + joinFilterString;
                            filterList.set(filterList.size() - 1, newFilter);
                        }
                    }
                }
            }
        }
        return filterList;
    }

    /**
     * Maps Calcite join kinds to SQL join types. SEMI and ANTI become left semi and left anti
     * joins, and any other constant throws AssertionError.
     */
    private JoinType joinType(JoinRelType joinType) {
        switch (joinType) {
            case LEFT:
                return JoinType.LEFT;
            case RIGHT:
                return JoinType.RIGHT;
            case INNER:
                return JoinType.INNER;
            case FULL:
                return JoinType.FULL;
            case SEMI:
                return JoinType.LEFT_SEMI_JOIN;
            case ANTI:
                return JoinType.LEFT_ANTI_JOIN;
            default:
                throw new AssertionError(joinType);
        }
    }

    /**
     * Create JoinOp from relation node
     *
     * @param joinNode - Relation Node
     */
    private EndpointOperator buildJoinEndpoint(RelNode joinNode) {
        // Produces a JoinOp in these steps: resolve inputs and possibly fold projections, build
        // filters, add materialization projections, assemble projection and options, choose a
        // distribution context, then emit.
        log.debug("building join endpoint: " + joinNode.toString());
        // A reused operator is returned before the counter is raised, which keeps the increment
        // and decrement balanced.
        EndpointOperator reused = reuseCached(joinNode);
        if (reused != null)
            return reused;

        multiTableOpCounter++;

        String joinFilterString = "";
        ArrayList<String> tableNames = new ArrayList<>();
        ArrayList<String> tableAliases = new ArrayList<>();
        HashMap<String, String> optionsMap = new HashMap<>();
        boolean isJoinParametrized = false;
        HashMap<Integer, String> fieldMap = new HashMap<>();
        List<String> tablelist = new ArrayList<>();
        List<String> filterList = new ArrayList<>();
        ArrayList<EndpointOperator> inputOperatorList = new ArrayList<>();
        List<EndpointOperator> ssqInputs = new ArrayList<>();
        List<RelDataType> inputRowTypes = new ArrayList<>();
        boolean hasOuterJoins = false;
        boolean isAsOf = false;
        // For multi-joins, the loop stops at the first non-INNER factor type. Only binary joins
        // are checked for an as-of condition, so isAsOf stays false for multi-joins.
        if (joinNode instanceof TalrotixMultiJoin) {
            Iterator<JoinRelType> iterator = ((TalrotixMultiJoin) joinNode).getJoinTypes().iterator();
            while (iterator.hasNext() && !hasOuterJoins) {
                hasOuterJoins = iterator.next() != JoinRelType.INNER;
            }
        } else {
            hasOuterJoins = ((Join) joinNode).getJoinType() != JoinRelType.INNER;
            isAsOf = TalrotixJoinUtils.containsAsOf(((Join) joinNode).getCondition());
        }

        for (int i = 0; i < joinNode.getInputs().size(); i++) {
            String tableName = "";
            // Inputs are visited strictly in order, because field map keys and alias numbers are
            // both derived from the input position.
            EndpointOperator x = visitChild(i, joinNode.getInputs().get(i), joinNode);

            inputRowTypes.add(joinNode.getInputs().get(i).getRowType());

            log.trace("Join input: " + x.toString());

            // Aliases have the form "TableAlias_<i>_". The binary-join string further down writes
            // TableAlias_0_ and TableAlias_1_ literally, so the two formats must match.
            tableAliases.add("TableAlias_" + i + "_");

            // For as-of joins, an unmaterialized scan is wrapped in a pass-through projection
            // forced to materialize, using the scan's input and output row types, and the join
            // reads that projection instead.
            if (x instanceof ScanOp && isAsOf) {
                if (!((ScanOp) x).isMaterialized()) {
                    CreateProjectionOp exchangeOperator = new CreateProjectionOp(
                            getOperatorId(), x, null, x.getOutputTableName(), getResultTableId("Project_"),
                            ((ScanOp) x).getInputRowType(), null, null, ((ScanOp) x).getOutputRowType(), null, null, plannerSettings, false, relOptCluster, true, null);

                    exchangeOperator.setForceMaterialization(true);
                    relList.add(exchangeOperator);
                    x = exchangeOperator;
                }
            } else if (x instanceof SetOp && isAsOf) {
                ((SetOp) x).setForceMaterialization(true);
            } else if (x instanceof CreateProjectionOp) {
                // Folding requires a foldable projection with deterministic expressions. It is
                // also refused when the join has any non-INNER type and the projection contains
                // constants.
                boolean canBeFolded = false;
                CreateProjectionOp createProjectionOp = (CreateProjectionOp) x;
                canBeFolded = createProjectionOp.canBeFolded(false) && createProjectionOp.hasDeterministicExpressions() && !(hasOuterJoins && createProjectionOp.hasConstants());
                // When join filter merging is disabled, a projection that carries a filter is kept
                // as a separate operator.
                if (canBeFolded && !plannerSettings.isJoinFiltersMerge() && createProjectionOp.hasFilter()) {
                    canBeFolded = false;
                }
                // An as-of join needs the table it reads to be materialized. When folding, that
                // table is the projection's input; otherwise it is the projection itself. If it is
                // not materialized, the projection is forced to materialize and folding is
                // cancelled.
                if (isAsOf) {
                    boolean materializeProject = false;
                    if (canBeFolded) {
                        EndpointOperator projectInput = createProjectionOp.getInput();
                        if (!projectInput.isMaterialized()) {
                            materializeProject = true;
                        }
                    } else {
                        if (!createProjectionOp.isMaterialized()) {
                            materializeProject = true;
                        }
                    }

                    if (materializeProject) {
                        createProjectionOp.setForceMaterialization(true);
                        canBeFolded = false;
                    }
                }
                // Folding makes the join read the projection's input table directly. The
                // projection's expressions, prefixed with this input's alias, become the field
                // names, and its filter joins the filter list.
                if (canBeFolded) {
                    tableName = createProjectionOp.getInput().getOutputTableName();
                    // Keys are offset by the current map size. For example, if the first input
                    // filled keys 0 to 2, this input's fields start at key 3.
                    HashMap<Integer, String> projectionOpFieldMap = createProjectionOp.getProjectionFieldMap(tableAliases.get(i) + ".", fieldMap.size());
                    fieldMap.putAll(projectionOpFieldMap);
                    inputOperatorList.add(x.getInput());
                    if (!isJoinParametrized) {
                        isJoinParametrized = createProjectionOp.isParametrized();
                    }
                    if (createProjectionOp.getFilter() != null) {
                        filterList.add(createProjectionOp.getFilterStr(tableAliases.get(i) + "."));
                    }
                    x = x.getInput();
                    // Remap shard keys when the exchange below the folded projection distributes on other fields
                    if (joinNode.getInputs().get(i) instanceof Calc) {
                        TalrotixCalc calcNode = (TalrotixCalc) joinNode.getInputs().get(i);
                        if (calcNode.getInput() instanceof Exchange) {
                            TalrotixExchange exchangeNode = (TalrotixExchange) calcNode.getInput();
                            if (exchangeNode.distribution.getType() == RelDistribution.Type.HASH_DISTRIBUTED
                                    && !exchangeNode.distribution.getKeys().equals(exchangeNode.getDistributionFileds())) {
                                TalrotixJoinUtils.remapAlternateShardKeys(joinNode, i, RelDistributions.hash2(
                                        exchangeNode.getDistributionFileds()));
                            }
                        }
                    }
                    // The folded table has the projection input's columns, so any materialization
                    // projection built later for this index uses that row type.
                    inputRowTypes.set(i, joinNode.getInputs().get(i).getInput(0).getRowType());
                }
            }

            // Applies when no projection was folded. Field names come from the join input's row
            // type with the alias prefix, and the current map is passed to getFieldMap.
            if (tableName.length() <= 0) {
                tableName = x.getOutputTableName();

                fieldMap.putAll(getFieldMap(joinNode.getInputs().get(i).getRowType().getFieldList(), tableAliases.get(i) + ".", fieldMap));
                inputOperatorList.add(x);
            }

            tableNames.add(tableName);
            tablelist.add(tableName + " AS " + tableAliases.get(i));
        }

        List<Integer> nullGeneratingIndices = new ArrayList<>();
        if (joinNode instanceof TalrotixMultiJoin) {
            log.trace("Join node is a multijoin instance ");
            if (!isJoinParametrized) {
                isJoinParametrized = EndpointOpUtil.containsDynamicParam(((TalrotixMultiJoin) joinNode).getJoinFilters());
            }
            for (RexNode rexNode : ((TalrotixMultiJoin) joinNode).getJoinFilters()) {
                // Operators that getInputsList finds in each filter, resolved against the join's
                // own output fields with no alias prefix, are collected as extra inputs of the
                // JoinOp.
                List<EndpointOperator> ssq_operators = getInputsList(rexNode, null, getFieldMap(joinNode.getRowType().getFieldList(), "", null), joinNode.getCluster().getPlanner());
                if (!ssq_operators.isEmpty()) {
                    ssqInputs.addAll(ssq_operators);
                }
            }
            // Filters taken from folded projections come first, followed by the multi-join
            // filters.
            filterList.addAll(buildtMultiJoinFilterList(joinNode, tableAliases, fieldMap, nullGeneratingIndices));
        } else {
            if (!isJoinParametrized)
                isJoinParametrized = EndpointOpUtil.containsDynamicParam(((Join) joinNode).getCondition());

            // For binary joins, the list is replaced by the operators found in the single join
            // condition.
            ssqInputs = getInputsList(((Join) joinNode).getCondition(), null, getFieldMap(joinNode.getRowType().getFieldList(), "", null), joinNode.getCluster().getPlanner());
            JoinType joinType = joinType(((Join) joinNode).getJoinType());
            // An INNER join with an always-true condition becomes COMMA and renders no filter, so
            // the filter list later falls back to "1=1".
            if (((Join) joinNode).getJoinType() == JoinRelType.INNER && ((Join) joinNode).getCondition().isAlwaysTrue()) {
                joinType = JoinType.COMMA;
            } else {
                joinFilterString = rexToStringConverter.convertConditionToJsonString(((Join) joinNode).getCondition(), fieldMap);
            }
            // Non-inner binary joins carry their type and both aliases in the filter text. For
            // example, LEFT marks index 1 as null-generating, and ANTI is rendered as "anti join
            // TableAlias_0_,TableAlias_1_ on cond".
            if (joinType != JoinType.INNER && joinType != JoinType.COMMA && joinFilterString != null) {
                // Non inner joins, include in join string
                String joinTypeStr = joinType.toString();
                if (joinType == JoinType.FULL) {
                    joinTypeStr = "full_outer";
                    nullGeneratingIndices.add(0);
                    nullGeneratingIndices.add(1);
                } else if (joinType == JoinType.LEFT) {
                    nullGeneratingIndices.add(1);
                } else if (joinType == JoinType.RIGHT) {
                    nullGeneratingIndices.add(0);
                } else if (joinType == JoinType.LEFT_SEMI_JOIN) {
                    joinTypeStr = "semi";
                    nullGeneratingIndices.add(1);
                } else if (joinType == JoinType.LEFT_ANTI_JOIN) {
                    joinTypeStr = "anti";
                    nullGeneratingIndices.add(1);
                }
                joinFilterString = joinTypeStr + " join " + "TableAlias_0_,TableAlias_1_ on " + joinFilterString;
            }
            if (joinFilterString != null && joinFilterString.length() > 0)
                filterList.add(joinFilterString);
        }

        // With cascades distribution, any input of an as-of join that is itself a JoinOp is
        // wrapped in a forced-materialization projection, and its table entry is repointed to that
        // projection.
        if (plannerSettings.isUseCascadesDistribution()
                && (joinNode instanceof Join)
                && TalrotixJoinUtils.containsAsOf(((Join) joinNode).getCondition())) {
            // Need to materialize join inputs
            for (int idx = 0; idx < inputOperatorList.size(); idx++) {
                EndpointOperator in = inputOperatorList.get(idx);
                if (in instanceof JoinOp) {
                    CreateProjectionOp asofMat = new CreateProjectionOp(
                            getOperatorId(),
                            in,
                            null,
                            in.getOutputTableName(),
                            getResultTableId("Project_"),
                            inputRowTypes.get(idx),
                            null,
                            null,
                            inputRowTypes.get(idx),
                            null,
                            null,
                            plannerSettings,
                            false,
                            relOptCluster,
                            true,
                            null
                    );

                    asofMat.setForceMaterialization(true);
                    relList.add(asofMat);
                    inputOperatorList.set(idx, asofMat);
                    tablelist.set(idx, asofMat.getOutputTableName() + " AS " + tableAliases.get(idx));
                }
            }
        }

        // Each index matches an input position, since exactly one operator per input was added to
        // inputOperatorList. An unmaterialized null-generating input, for which removeVirtualUnion
        // returns false, is replaced by a materializing pass-through projection.
        for (Integer i : nullGeneratingIndices) {
            if (!inputOperatorList.get(i).isMaterialized() && !removeVirtualUnion(inputOperatorList.get(i))) {

                EndpointOperator unionInputOperator = inputOperatorList.get(i);

                CreateProjectionOp exchangeOperator = new CreateProjectionOp(
                        getOperatorId(), unionInputOperator, null, unionInputOperator.getOutputTableName(), getResultTableId("Project_"),
                        inputRowTypes.get(i), null, null, inputRowTypes.get(i), null, null, plannerSettings, false, relOptCluster, true, null);

                exchangeOperator.setForceMaterialization(true);
                relList.add(exchangeOperator);

                inputOperatorList.set(i, exchangeOperator);
                tablelist.set(i, exchangeOperator.getOutputTableName() + " AS " + tableAliases.get(i));
            }
        }

        // Output column i is rendered as fieldMap entry i aliased to the join's i-th output column
        // name, so the map keys must line up with the join's row type.
        List<String> projectList = new ArrayList<>();
        int i = 0;
        List<String> aliasList = getColumnNames(joinNode.getRowType().getFieldList());
        for (String alias : aliasList) {
            projectList.add(fieldMap.get(i) + " AS " + alias);
            i++;
        }

        // An empty filter list, as with a COMMA join, becomes the always-true filter "1=1".
        if (filterList.size() <= 0)
            filterList.add("1=1");

        // Join options are copied from the planner settings. Each flag is written only when it
        // differs from the default its key implies.
        if (!plannerSettings.getJoinHintOptions().isEmpty()) {
            optionsMap.putAll(plannerSettings.getJoinHintOptions());
        }
        if (!plannerSettings.isChunkSkipping()) {
            optionsMap.put("chunk_skipping", "false");
        }
        if (plannerSettings.isNoJoinCount()) {
            optionsMap.put("no_count", "true");
        }
        if (plannerSettings.getJoinTableChunkSize().length() > 0) {
            optionsMap.put("chunk_size", plannerSettings.getJoinTableChunkSize());
        }
        if (!plannerSettings.isTransitiveSimplificationsEnabled()) {
            optionsMap.put("enable_transitive_simplifications", "false");
        }
        if (plannerSettings.isVirtualChunkingEnabled()) {
            optionsMap.put("enable_virtual_chunking", "true");
        }
        if (plannerSettings.isForceJoinOrder()) {
            optionsMap.put("force_order", "true");
        }

        // The distribution context comes from the equi-join or predicate-join node; for
        // multi-joins it is derived from the node.
        TalrotixRelDistributionContext distContext = null;
        if (joinNode instanceof TalrotixEquiJoin) {
            distContext = ((TalrotixEquiJoin) joinNode).relDistCtxt;
        } else if (joinNode instanceof TalrotixPredicateJoin) {
            distContext = ((TalrotixPredicateJoin) joinNode).relDistCtxt;
        } else if (joinNode instanceof TalrotixMultiJoin) {
            distContext = TalrotixJoinUtils.getDerivedDistributionContextType(joinNode, false);
        }
        // Under cascades distribution, a non-null context from explainJoinDistContext overrides
        // the one chosen above.
        if (plannerSettings.isUseCascadesDistribution()) {
            // Try to use explain join distribution context
            TalrotixRelDistributionContext synth = explainJoinDistContext(joinNode);
            if ((synth != null)) {
                distContext = synth;
            }
        }

        JoinOp joinOp = new JoinOp(getOperatorId(), inputOperatorList, ssqInputs, getResultTableId("Join_"), tablelist,
                projectList, filterList, optionsMap, fieldMap, isJoinParametrized, distContext, joinNode);

        // The join is emitted before the depth counter is lowered.
        emit(joinNode, joinOp);

        multiTableOpCounter--;
        return joinOp;
    }

}
