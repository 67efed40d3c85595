/*
 * Converts a tree of Calcite relational nodes into a flat, ordered list of endpoint operators, one
 * visit method per node kind, reached by reflective dispatch. Each visit converts children first
 * through visitChild, then appends its own operator to relList, so relList ends up in dependency
 * order with inputs ahead of their consumers. equivMap caches the operator built for each node by
 * identity, so a subtree reached from several parents is converted only once. The Calc visit
 * carries most of the logic: it tries to fold a projection or filter into the operator below it
 * before it falls back to a new projection operator.
 */
package org.apache.calcite.rel.rel2endpointop;
import com.google.common.collect.ImmutableList;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.PlannerSettings;
import com.talrotix.planner.PlannerUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Intersect;
import org.apache.calcite.rel.core.Minus;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.logical.TalrotixAggregate;
import org.apache.calcite.rel.logical.TalrotixCalc;
import org.apache.calcite.rel.logical.TalrotixTableScan;
import org.apache.calcite.rel.logical.TalrotixTableSpool;
import org.apache.calcite.rel.logical.TalrotixValues;
import org.apache.calcite.rel.physical.PhysicalPlacement;
import org.apache.calcite.rel.physical.ShardingTrait;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexOver;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns relational nodes into endpoint operators.
 */
public class RelToEndpointConverter implements ReflectiveVisitor
{
    private static final Logger log = LogManager.getLogger(RelToEndpointConverter.class.getName());

    /**
     * Output sequence of operators in execution order; an operator already present is not appended
     * again, so shared operators appear once.
     */
    private final List<EndpointOperator> relList;
    /**
     * Keyed by object identity rather than equals, so two structurally equal nodes at different
     * places in the plan still get their own cache entries.
     */
    private final IdentityHashMap<RelNode, EndpointOperator> equivMap;
    private final PlannerSettings plannerSettings;
    private final TalrotixSchema rootSchema;
    private final RelOptCluster relOptCluster;
    /**
     * Compared by reference with the visited Calc to tell whether that Calc is the top of the
     * plan, which decides whether a Sort beneath it is folded into its projection.
     */
    private RelNode rootNode;
    /**
     * Only tested against zero; while it is zero, folding a projection into a child aggregate
     * stays allowed even with distributed operations enabled.
     */
    private int multiTableOpCounter = 0;
    /**
     * When set, projections built here are given a shard-key column chosen from their own row
     * type, in the Values case and in the all-constant case near the end of the Calc visit.
     */
    private boolean processingTblFuncScanInputs = false;

    /**
     * Returns the operator for a Calc node, or a cached one; every path that builds a new operator
     * records it in both relList and equivMap before returning.
     */
    public EndpointOperator visit(Calc e)
    {
        // Cache hit: the operator is re-added to relList if it is missing, so a shared node still
        // appears in the output sequence when it is reached through a second parent.
        if (equivMap.get(e) != null) {
            EndpointOperator cachedOp = equivMap.get(e);
            if (!relList.contains(cachedOp)) {
                relList.add(cachedOp);
            }
            return cachedOp;
        }

        Map<String, String> options = new HashMap<>();
        List<RexNode> convertedList =  e.getProgram().getProjectList().stream().map(x -> (RexNode) x).collect(Collectors.toList());
        // split() separates the program into projected expressions and filter conditions; both
        // lists together give the field map used to find subquery inputs.
        Pair<ImmutableList<RexNode>, ImmutableList<RexNode>> projectsFilterList = e.getProgram().split();
        List<RexNode> combinedList = new ArrayList<>();
        combinedList.addAll(projectsFilterList.getKey());
        combinedList.addAll(projectsFilterList.getValue());
        boolean handleParentSort = false;
        boolean filterConsumed = false;

        if (!plannerSettings.getProjectionHintOptions().isEmpty())
        {
            options.putAll(plannerSettings.getProjectionHintOptions());
        }
        if (e.getInput() instanceof Sort && e.equals(rootNode))
        {
            handleParentSort = true;
        }

        // Subquery input operators found in the expressions; a non-empty list turns off the
        // qualify push-down, the scan shortcut and aggregate folding, because those paths would
        // drop the inputs.
        List<EndpointOperator> ssqInputs = getInputsList(e.getProgram().getExprList(), e.getProgram(),
                EndpointOpUtil.getFieldMap(combinedList, e.getInput().getRowType(), plannerSettings), e.getCluster().getPlanner());

        // Case when the input is Values
        if (e.getInput() instanceof Values) {
            TalrotixValues input_ = (TalrotixValues) e.getInput();
            // A one-row, one-field input whose field is named ZERO is handled as a scan of
            // SYSTEM.ITER with a projection over it, instead of a conversion of the Values child.
            if (input_.getTuples().size() == 1 && input_.getRowType().getFieldNames().size() == 1
                    && input_.getRowType().getFieldNames().get(0).equals("ZERO"))
            {
                    // TODO change this to IteratorOp
                EndpointOperator scanOp = new ScanOp(getOperatorId(), "SYSTEM.ITER", e.getInput().getRowType(), true, new HashMap<>());
                CreateProjectionOp projectOperator = new CreateProjectionOp(getOperatorId(), scanOp, ssqInputs, scanOp.getOutputTableName(),
                        getResultTableId("Project_"), e.getInput().getRowType(), convertedList, e.getProgram().getCondition(),
                        e.getRowType(), e.getProgram(), options, plannerSettings, EndpointOpUtil.containsDynamicParam(e.getProgram().getExprList()) ||
                        EndpointOpUtil.containsDynamicParam(e.getProgram().getCondition()), relOptCluster, true, input_.relDistCtxt);
                // While processing tblfunc scan inputs, give the projection a concrete shard-key
                // column picked from its row type.
                if (processingTblFuncScanInputs)
                {
                    // pickShardKeyColumn may return null, in which case the projection keeps no
                    // explicit shard key.
                    String shardCol = pickShardKeyColumn(e.getRowType());
                    if (shardCol != null)
                        projectOperator.setShardKey(shardCol);
                }
                relList.add(projectOperator);
                equivMap.put(e, projectOperator);
                return projectOperator;
            }
        }

        // Build Project over Scan/Join
        EndpointOperator childOp = visitChild(0, e.getInput(), e);

        AggregateOp havingAggregateOp = null;

        log.trace("Project node's child: " + childOp.toString());

        // Qualify push-down applies only when this Calc filters the output of an inner Calc whose
        // projection computes window functions, and when no sort, subquery input or window in this
        // Calc would be lost by the move.
        if (plannerSettings.isQualifyFilterPushDown()
                && !filterConsumed
                && !handleParentSort
                && ssqInputs.isEmpty()
                && e.getProgram().getCondition() != null
                && !RexOver.containsOver(e.getProgram())
                && e.getInput() instanceof Calc
                && childOp instanceof CreateProjectionOp
                && ((CreateProjectionOp) childOp).hasWindowExpressions())
        {
            // Find the inner projections that are window functions and the fields the outer filter references

            RexProgram innerProg = ((Calc) e.getInput()).getProgram();
            List<RexLocalRef> innerProjects = innerProg.getProjectList();
            Set<Integer> windowOutputs = new HashSet<>();
            // Records the inner output positions that expand to a window call; for inner projects
            // [a, ROW_NUMBER() OVER (...), b] this yields {1}.
            for (int i = 0; i < innerProjects.size(); i++) {
                if (innerProg.expandLocalRef(innerProjects.get(i)) instanceof RexOver) {
                    windowOutputs.add(i);
                }
            }

            RexProgram outerProg = e.getProgram();
            RexNode expandedCond = outerProg.expandLocalRef(outerProg.getCondition());

            // Collects every input index the expanded outer condition reads, so a filter such as
            // $1 <= 3 gives {1}.
            Set<Integer> filterRefs = new HashSet<>();
            expandedCond.accept(
                    new RexVisitorImpl<Void>(true) {
                        @Override
                        public Void visitInputRef(RexInputRef inputRef) {
                            filterRefs.add(inputRef.getIndex());
                            return null;
                        }
                    }
            );

            // The filter is pushed only when all the columns it reads are window outputs: {1}
            // within {1} passes, while a condition that also reads $0 stays in this Calc.
            if (!windowOutputs.isEmpty() && !filterRefs.isEmpty() && windowOutputs.containsAll(filterRefs))
            {
                // The filter references inner projections that are all window functions, so we can push the qualify filter
                // (with its field indexes converted to column names) to the inner projection operator.

                List<String> innerFieldNames = getColumnNames(e.getInput().getRowType().getFieldList());
                Map<Integer, String> innerFieldMap = getStringFieldMap(innerFieldNames, "", null);
                RexToStringConverter qualifyConv = new RexToStringConverter(relOptCluster);

                // The condition is rendered as text against the inner column names, since the
                // option is stored as a string on the inner projection.
                String qualifyFilterStr = qualifyConv.convertExprToStr(outerProg, outerProg.getCondition(), innerFieldMap);

                if (qualifyFilterStr != null && !qualifyFilterStr.isEmpty())
                {
                    String pushedQualifyFilter = (String)childOp.getOptions().get("qualify_filter");

                    // A different filter already attached by another parent would otherwise be
                    // overwritten and change that parent's result, so a copy with its own output
                    // table takes this filter.
                    if(pushedQualifyFilter != null && !pushedQualifyFilter.equals(qualifyFilterStr)) {
                        // The shared inner projection already carries a different qualify_filter:
                        // push this filter onto a private copy instead. Identical filters still
                        // share the same inner projection.
                        CreateProjectionOp qualifyCpy = ((CreateProjectionOp) childOp).copy(getOperatorId());
                        qualifyCpy.setOutputTableName(getResultTableId("Project_"));
                        qualifyCpy.getOptions().put("qualify_filter", qualifyFilterStr);
                        relList.add(qualifyCpy);
                        childOp = qualifyCpy;
                        log.trace("qualify_filter " + qualifyFilterStr + " conflicts with " + pushedQualifyFilter
                                + " already on the shared inner projection; pushed onto a private copy instead");
                    }
                    else {
                        childOp.getOptions().put("qualify_filter", qualifyFilterStr);
                        log.trace("Pushed qualify_filter into inner projection: " + qualifyFilterStr);
                    }

                    // Stops the general projection built later from applying the same condition a
                    // second time.
                    filterConsumed = true; // mark as consumed so that we do not use it later in the general case...

                    // If the outer projection is an identity projection and its row type matches the input,
                    // the inner projection alone is the endpoint operator for this node
                    boolean outerProjectionIsIdentity = innerProjects.size() == outerProg.getInputRowType().getFieldCount();
                    if (outerProjectionIsIdentity)
                    {
                        List<RexLocalRef> outerProjects = outerProg.getProjectList();
                        if (outerProjects.size() == outerProg.getInputRowType().getFieldCount())
                        {
                            for (int i = 0; i < outerProjects.size(); i++)
                            {
                                RexNode expanded = outerProg.expandLocalRef(outerProjects.get(i));
                                if (!(expanded instanceof RexInputRef) || ((RexInputRef) expanded).getIndex() != i) {
                                    outerProjectionIsIdentity = false;
                                    break;
                                }
                            }
                        }
                        else
                            outerProjectionIsIdentity = false;
                    }

                    // Both identity and an equal row type are required before the inner projection
                    // stands in for this node, so no extra projection is built and equivMap points
                    // this Calc at it.
                    if (outerProjectionIsIdentity && e.getRowType().equals(e.getInput().getRowType()))
                    {
                        equivMap.put(e, childOp);
                        if (!relList.contains(childOp))
                        {
                            relList.add(childOp);
                        }
                        return childOp; // Return the previous projection as the result
                    }

                }
            }
        }

        // If child is DDL, pass-thru
        if ((childOp instanceof CreateGraphOp) || (childOp instanceof AlterGraphOp)
                || (childOp.getOutputTableName() == null) || childOp.getOutputTableName().isEmpty())
        {
            return childOp;
        }
        else
        {
            // If child is Scan operator, no need for another projection operator
            if ((e.getInput() instanceof TalrotixTableScan) && (childOp instanceof InsertRecordsFromFilesOrQueryOp)
                    && EndpointOpUtil.isSimpleCalc(e) && e.getInput().getRowType().getFieldNames().containsAll(e.getRowType().getFieldNames()) &&
                    !handleParentSort && ssqInputs.isEmpty())
            {
                return childOp;
            }
            // If input is constant, ignore the child and return the same
            if ((e.getInput() instanceof TalrotixValues) && EndpointOpUtil.isSimpleCalc(e) && e.getRowType().equals(e.getInput().getRowType()))
            {
                return childOp;
            }
            // For a filtered scan of a non-persisted metadata table with subqueries, the subquery
            // inputs are pushed down to the PopulateMDTables operator.
            if ((e.getInput() instanceof TalrotixTableScan) && (childOp instanceof PopulateMDTablesOp))
            {
                List<String> tableNames = e.getInput().getTable().getQualifiedName();
                TalrotixTable table = EndpointOpUtil.getQualifiedTable(tableNames, rootSchema);
                if (table.isMetadataTable() && !table.isPersistMetadataTable() && e.getProgram().getCondition() != null && !ssqInputs.isEmpty())
                {
                    ((PopulateMDTablesOp) childOp).setSsqInputs(ssqInputs);
                    // do not add the input ops, as they are pushed into the populateTables command
                    ssqInputs.clear();
                }
            }

            List<String> columnNames = null;
            List<String> finalColumnNames = null;
            boolean projectHasExprs = false;

            boolean dervivedAggregates = false;

            // Maps each projected input reference onto the child aggregate's column names; the
            // loop stops at the first expression, which marks the projection as needing its own
            // work.
            if (childOp instanceof AggregateOp)
            {
                columnNames = ((AggregateOp) childOp).getColumn_names();
                finalColumnNames = new ArrayList<String>();

                for (RexNode currentExpr : convertedList)
                {
                    RexNode rexNode = e.getProgram().expandLocalRef((RexLocalRef) currentExpr);
                    if (!(rexNode instanceof RexInputRef))
                    {
                        projectHasExprs = true;
                        break;
                    }
                    finalColumnNames.add(columnNames.get(((RexInputRef) rexNode).getIndex()));
                }

                // A projection that keeps only some aggregate columns counts as having
                // expressions: projecting $0 from [dept, cnt] gives one name against two, so the
                // plain rename path is not used.
                if (!projectHasExprs && columnNames.size() != finalColumnNames.size())
                {
                    projectHasExprs = true;
                }

                // If we have expressions in the projection, look if we can build derived aggregation on top of
                // the child aggregate
                if (projectHasExprs)
                {
                    // Derived aggregation is tried only when the child has no ordering, since a
                    // rewritten aggregate would not carry that order.
                    if (!childOp.getOptions().containsKey("order_by"))
                    {
                        finalColumnNames = getDerivedAggregateProjectionColumns(e, (AggregateOp) childOp, convertedList);
                        // A non-null list means the expressions were rewritten as further
                        // aggregate columns, so the child aggregate can absorb the projection.
                        if (finalColumnNames != null)
                        {
                            projectHasExprs = false; // No need to create another op; child sub-aggregation op will do
                            dervivedAggregates = true;
                        }
                    }
                }
            }

            // With distributed operations on and a nonzero counter, folding is allowed only for
            // derived aggregates; otherwise the projection is treated as having expressions.
            boolean enableAggregateCombine = dervivedAggregates || (multiTableOpCounter == 0) || (!plannerSettings.isDistributedOpsEnabled());

            if (enableAggregateCombine == false)
            {
                projectHasExprs = true;
            }

            // if child is Aggregate and the projection can be folded into it,
            // create a combined aggregate op
            if (childOp instanceof AggregateOp
                    && (e.getInput() == null || !(e.getInput() instanceof TalrotixTableSpool))
                    && !handleParentSort
                    && (!projectHasExprs || e.getProgram().getCondition() != null) && ssqInputs.isEmpty()
                    && !childOp.getOptions().containsKey("having")
                    && !childOp.getOptions().containsKey("grouping_sets"))
            {
                String filterStr = "";

                // Look if we can also get the having filter
                boolean projectHasOrderedKeys = true;

                // A having filter is produced only for a non-constant, deterministic condition
                // with having push-down enabled; otherwise filterStr stays empty.
                if (e.getProgram().getCondition() != null
                        && !e.getProgram().isConstant(e.getProgram().getCondition())
                        && PlannerUtils.areDeterministicExprs(projectsFilterList.getValue())
                        && plannerSettings.isHavingPushDown())
                {
                    // The first attr_cnt positions are the group keys, named by the aggregate's
                    // aliases; later positions use the aggregate column names, with the first map
                    // passed into the second call.
                    int attr_cnt = ((TalrotixAggregate) ((AggregateOp) childOp).getRel()).getGroupCount();
                    HashMap<Integer, String> aggregateFieldMap = getStringFieldMap(((AggregateOp) childOp)
                            .getAliasList().subList(0, attr_cnt), "", null);
                    aggregateFieldMap = getStringFieldMap(columnNames.subList(attr_cnt, columnNames.size()), "",
                            aggregateFieldMap);

                    RexToStringConverter rexToStringConverter2 = new RexToStringConverter(relOptCluster);
                    filterStr = rexToStringConverter2.convertExprToStr(e.getProgram(),
                            e.getProgram().getCondition(), aggregateFieldMap);
                }

                // need compatible sharding traits between aggregate and projection
                if (plannerSettings.isUseCascadesDistribution())
                {
                    ShardingTrait inputTrait = PhysicalPlacement.resolve(((AggregateOp) childOp).getRel());
                    ShardingTrait outputTrait = PhysicalPlacement.resolve(e);
                    // Folding needs matching placement: both broadcast, or both hash-sharded on
                    // equal keys; a null trait on either side counts as incompatible.
                    boolean shardingCompatible = inputTrait != null
                            && outputTrait != null
                            && (inputTrait.getType() == ShardingTrait.Type.BROADCAST
                            && outputTrait.getType() == ShardingTrait.Type.BROADCAST
                            || inputTrait.getType() == ShardingTrait.Type.HASH
                            && outputTrait.getType() == ShardingTrait.Type.HASH
                            && inputTrait.getKeys().equals(outputTrait.getKeys()));

                    if (plannerSettings.isDistributedOpsEnabled() && !shardingCompatible)
                    {
                        projectHasOrderedKeys = false;
                    }
                }
                else
                {
                    TalrotixRelDistributionContext inputCtxt = ((AggregateOp) childOp).getRelDistributionContext();
                    TalrotixRelDistributionContext projCtxt = ((TalrotixCalc) e).relDistCtxt;
                    List<RelDistribution> inputKeyList = inputCtxt.getCandidateShardKeyList();
                    List<RelDistribution> projKeyList = projCtxt.getCandidateShardKeyList();

                    // unless both are replicated, both need the same hash shard keys
                    if (plannerSettings.isDistributedOpsEnabled()
                            && (!inputCtxt.isReplicated() || !projCtxt.isReplicated())
                            && (inputKeyList.isEmpty()
                            || projKeyList.isEmpty()
                            || inputKeyList.get(0).getType() != RelDistribution.Type.HASH_DISTRIBUTED
                            || inputKeyList.get(0).getType() != projKeyList.get(0).getType()
                            || !inputKeyList.get(0).getKeys().equals(projKeyList.get(0).getKeys())))
                    {
                        projectHasOrderedKeys = false;
                    }
                }

                List<String> projectAliasList = getColumnNames(e.getRowType().getFieldList());
                // A condition that could not be rendered as a having filter must stay in a
                // projection, which rules out folding.
                boolean conditionSurvives = e.getProgram().getCondition() != null && filterStr.isEmpty();

                // Example: no expressions, no condition and compatible keys lead to a folded
                // aggregate returned directly; with expressions, folding happens only when a
                // having filter was produced, and a projection is still built above it.
                if ((projectHasOrderedKeys || projectHasExprs) && !conditionSurvives
                        && (!projectHasExprs || !filterStr.isEmpty() && filterStr.length() > 0))
                {
                    Integer aggOpId = getOperatorId();
                    String aggTableName = getResultTableId(getAggregateResultTableName(e.getInput()));

                    // Copying leaves the child operator, which equivMap may give to other parents,
                    // unchanged.
                    AggregateOp aggregateOp = ((AggregateOp) childOp).copy(aggOpId);
                    aggregateOp.setResultTableName(aggTableName);
                    aggregateOp.setHavingFilter(filterStr);

                    // update the column names when there is no expression in projection
                    if (!projectHasExprs)
                    {
                        aggregateOp.setColumnNames(finalColumnNames);
                        aggregateOp.setAliasList(projectAliasList);
                        if(!plannerSettings.isUseCascadesDistribution())
                            aggregateOp.setRelDistributionContext(((TalrotixCalc)e).relDistCtxt);
                    }

                    relList.add(aggregateOp);
                    equivMap.put(e, aggregateOp);
                    childOp = aggregateOp;
                    havingAggregateOp = aggregateOp;

                    if (!filterStr.isEmpty() && filterStr.length() > 0)
                    {
                        filterConsumed = true;
                    }

                    // Returns early only when nothing is left to project or filter; otherwise the
                    // general projection below is built on top of the folded aggregate.
                    if (!projectHasExprs && (filterConsumed || e.getProgram().getCondition() == null))
                    {
                        return aggregateOp;
                    }
                }
            }
            
            if(!plannerSettings.isDistributedOpsEnabled()) {
                RelNode input = e.getInput();
                if(input != null) {
                    TalrotixJoinUtils.getDerivedDistributionContextType(input, false);
                }
            }
            boolean isSimpleProjectExchange = false;
            EndpointOperator projectExchange = null;


            // A child projection that only redistributes data is bypassed: the new projection
            // reads from that child's input and takes over its shard key or replication.
            if (childOp instanceof CreateProjectionOp
                    && ((CreateProjectionOp) childOp).isSimpleProjectExchange()
                    && !e.getRowType().getFieldNames().contains("__KI_FUNC")
                    )
            {
                isSimpleProjectExchange = true;
                String shardKeyStr  = ((CreateProjectionOp) childOp).getShardKeyStr();
                // Check that every shard key column is present and referenced
                if(shardKeyStr != null && !shardKeyStr.isEmpty())
                {
                    // Each shard-key column must be present in this Calc's output row type and,
                    // when its position is within the reference-count array, referenced at least
                    // once; one failure keeps the child projection in place.
                    String[] shardKeysList = shardKeyStr.split(",");
                    int[] referenceIndexCount = e.getProgram().getReferenceCounts();
                    List<String> inputFieldNames = e.getRowType().getFieldNames();
                    for(String shardKeyCol: shardKeysList)
                    {
                        int index = inputFieldNames.indexOf(shardKeyCol);
                        if(index < 0 || referenceIndexCount.length > index && referenceIndexCount[index] <= 0)
                        {
                            isSimpleProjectExchange = false;
                            break;
                        }
                    }
                }
                if(isSimpleProjectExchange)
                {
                    projectExchange = childOp;
                    childOp = projectExchange.getInput();
                }
            }
            // The child is replaced by readColumnsOf, given the input fields this Calc uses and
            // whether the child is the folded having aggregate.
            childOp = readColumnsOf(childOp, e.getInput(), calcInputFieldsUsed(e, filterConsumed, handleParentSort), childOp == havingAggregateOp);

            // The condition is left off when the qualify push-down or the having filter already
            // applied it.
            CreateProjectionOp projectOperator = new CreateProjectionOp(getOperatorId(), childOp, ssqInputs, childOp.getOutputTableName(),
                    getResultTableId("Project_"), e.getInput().getRowType(), convertedList, !filterConsumed ? e.getProgram().getCondition() : null,
                    e.getRowType(), e.getProgram(), options, plannerSettings, EndpointOpUtil.containsDynamicParam(e.getProgram().getExprList()) ||
                    EndpointOpUtil.containsDynamicParam(e.getProgram().getCondition()), relOptCluster, true, ((TalrotixCalc)e).relDistCtxt);

            // If child is sort, pass its collation info to the projection
            if (handleParentSort)
            {
                projectOperator.setSortInfo(((Sort) e.getInput()).getCollation().getFieldCollations(),
                        ((Sort) e.getInput()).offset,
                        ((Sort) e.getInput()).fetch,
                        true);
                    projectOperator.setTopValuesIndexAccess((Sort) e.getInput(), rootSchema, true);
            }

            // Restores the distribution of the bypassed exchange: its shard key when one is set,
            // otherwise replication when it was replicated.
            if(isSimpleProjectExchange)
            {
                String shardKeyStr  = ((CreateProjectionOp) projectExchange).getShardKeyStr();
                if(shardKeyStr != null && !shardKeyStr.isEmpty())
                {
                    projectOperator.setShardKey(shardKeyStr);
                }
                else if(((CreateProjectionOp) projectExchange).isReplicatedProjection())
                {
                        projectOperator.setReplicated();
                }
            }

            // An all-constant projection over tblfunc scan inputs gets a shard-key column from its row type
            if (processingTblFuncScanInputs)
            {
                RexProgram prog = e.getProgram();
                // Starts false for an empty project list, so a projection with no columns never
                // gets a shard key here.
                boolean allProjectsConstant = !prog.getProjectList().isEmpty();
                for (RexLocalRef ref : prog.getProjectList())
                {
                    if (!RexUtil.isConstant(prog.expandLocalRef(ref)))
                    {
                        allProjectsConstant = false;
                        break;
                    }
                }
                if (allProjectsConstant)
                {
                    String shardCol = pickShardKeyColumn(e.getRowType());
                    if (shardCol != null)
                        projectOperator.setShardKey(shardCol);
                }
            }

            relList.add(projectOperator);
            equivMap.put(e, projectOperator);

            return projectOperator;
        }
    }



    /**
     * Set operations differ only in the operator kind; the all flag picks the multiset variant,
     * e.g. UNION ALL rather than UNION.
     */
    public EndpointOperator visit(Union e)
    {
        if (log.isTraceEnabled())
            log.trace("visiting Union:" + e.toString());

        return buildSetOperatorEndpoints(e, e.all ? SqlStdOperatorTable.UNION_ALL.kind : SqlStdOperatorTable.UNION.kind);
    }

    /**
     * Maps the all flag to INTERSECT_ALL or INTERSECT and builds the operators through the same
     * shared set-operator path.
     */
    public EndpointOperator visit(Intersect e)
    {
        if (log.isTraceEnabled())
            log.trace("visiting Intersect:" + e.toString());

        return buildSetOperatorEndpoints(e, e.all ? SqlStdOperatorTable.INTERSECT_ALL.kind : SqlStdOperatorTable.INTERSECT.kind);
    }

    /**
     * Minus is passed on as EXCEPT_ALL or EXCEPT, the SQL kind that the shared set-operator path
     * expects.
     */
    public EndpointOperator visit(Minus e)
    {
        if (log.isTraceEnabled())
            log.trace("visiting Minus:" + e.toString());

        return buildSetOperatorEndpoints(e, e.all ? SqlStdOperatorTable.EXCEPT_ALL.kind : SqlStdOperatorTable.EXCEPT.kind);
    }

}
