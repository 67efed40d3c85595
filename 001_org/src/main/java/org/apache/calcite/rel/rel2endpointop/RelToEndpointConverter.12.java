/*
 * Flattens a relational plan into an ordered list of endpoint operators kept in relList, where
 * each operator takes a number from a shared counter that also names its temporary tables. Helpers
 * emit no-op modify operators for empty inputs, create type-and-table pairs, build
 * position-to-column-name maps and plan scalar subqueries as tagged inputs of the operators that
 * use them. Once a list is built, it gets options driven by the planner settings, plus a
 * per-operator list of temporary tables that can be dropped once that operator has run. Multi-join
 * conditions are grouped by the inputs they reference, rendered into join filter strings, and
 * their null-generating inputs are recorded.
 */
package org.apache.calcite.rel.rel2endpointop;
import com.google.common.collect.ImmutableList;
import com.midadex.Type;
import com.midadex.protocol.base_table_info;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.TalrotixPlannerContext;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.PlannerSettings;
import com.talrotix.planner.PlannerUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.TableModify;
import org.apache.calcite.rel.rules.TalrotixMultiJoin;
import org.apache.calcite.rel.rules.LoptMultiJoin;
import org.apache.calcite.rel.rules.MultiJoin;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Converts a logical plan to a list of endpoint operators.
 */
public class RelToEndpointConverter implements ReflectiveVisitor {

    private static final Logger log =
            LogManager.getLogger(RelToEndpointConverter.class.getName());

    /**
     * Operators in the order they were emitted; removeLastRel relies on the newest operator being
     * the last element.
     */
    private final List<EndpointOperator> relList;
    /**
     * Keyed by object identity, so two structurally equal rel nodes still map to separate
     * operators; removeLastRel drops entries whose value is the removed operator.
     */
    private final IdentityHashMap<RelNode, EndpointOperator> equivMap;
    private final PlannerSettings plannerSettings;
    /**
     * Holds one inner list per operator index, naming the output tables to clear after that
     * operator; addClearTableRequests rebuilds it on each call.
     */
    private final List<List<String>> clearTableList = new ArrayList<List<String>>();

    private final RexToStringConverter rexToStringConverter;
    private final TalrotixSchema rootSchema;

    /**
     * Bumped only by getOperatorId; getResultTableId reads it without bumping, so a table name
     * carries the most recently handed-out operator id.
     */
    private Integer counter = 0;
    /**
     * True while a scalar subquery is being planned; getInputsList saves and restores it so that a
     * nested subquery leaves the outer value intact.
     */
    private boolean processingSSQ = false;

    // emits an operator that changes no rows, for a TableModify whose input is empty
    private EndpointOperator visitTableModifyEmptyInput(TableModify modify) {
        // The table name is qualified against the root schema and used as both source and target
        // by every branch below.
        String tableName = EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), rootSchema);
        log.trace("TableModify over empty Values \u2014 emitting no-op {} on {}.", modify.getOperation(), tableName);

        switch (modify.getOperation()) {
            case INSERT: {
                Map<String, String> options = new HashMap<>();
                // A filter that matches no row means the append copies nothing, even though the
                // source and target are the same table.
                options.put("expression", "1=0");
                // Each target column maps to itself, which gives the append a full, valid column
                // mapping over all table columns.
                Map<String, String> fieldMap = new HashMap<>();
                for (RelDataTypeField field : modify.getTable().getRowType().getFieldList()) {
                    fieldMap.put(field.getName(), field.getName());
                }
                AppendRecordsOp appendOp = new AppendRecordsOp(getOperatorId(), null,
                        new ArrayList<>(), tableName, tableName,
                        fieldMap, options, false);
                relList.add(appendOp);
                return appendOp;
            }
            case UPDATE: {
                List<String> filterList = new ArrayList<>();
                filterList.add("1=0");
                Map<String, String> options = new HashMap<>();
                options.put("use_expressions_in_new_values_maps", "true");
                // Hint options are merged after the expression flag, so a hint with the same key
                // replaces it.
                if (!plannerSettings.getUpdateHintOptions().isEmpty())
                    options.putAll(plannerSettings.getUpdateHintOptions());

                Map<String, String> expressionsMap = new HashMap<>();
                // Each updated column is set to its own value, so the update would change nothing
                // even if a row passed the filter.
                for (String col : modify.getUpdateColumnList())
                    expressionsMap.put(col, col);

                // Only the update branch registers the table as a query object marked for update;
                // the insert and delete branches register nothing.
                EndpointOpUtil.addQueryObject(rootSchema.getQueryPlanner().getQueryObjects(), tableName,
                        new base_table_info(object_info_kind.table, tableName,
                                ImmutableList.of(PlannerUtils.TABLE_UPDATE)));
                UpdateRecordsOp updateOp = new UpdateRecordsOp(getOperatorId(), null, null, tableName,
                        filterList, options, expressionsMap, false);
                relList.add(updateOp);
                return updateOp;
            }
            case DELETE: {
                List<String> filterList = new ArrayList<>();
                filterList.add("1=0");
                DeleteRecordsOp deleteOp = new DeleteRecordsOp(getOperatorId(), null, null, tableName,
                        filterList, new HashMap<>(), false);
                relList.add(deleteOp);
                return deleteOp;
            }
            // Any other operation emits nothing and returns null, so the caller must handle a null
            // operator.
            default:
                return null;
        }
    }

    /**
     * Builds prefix + counter, adds an underscore-joined UUID unless explain output must be
     * comparable, then qualifies the name with the temp schema. With prefix "Table_", counter 7
     * and schema "tmp" this gives "tmp.Table_7_<uuid>", or "tmp.Table_7" in comparable mode.
     */
    private String getResultTableId(String prefix) {

        String input_table_name = prefix + counter;
        String temp_Schema_name = plannerSettings.getTempSchemaName();

        // keep table names stable when explain output must be comparable
        if (!plannerSettings.isComparableExplain())
            input_table_name = input_table_name + "_" + UUID.randomUUID().toString().replace("-", "_");

        // The temp schema name must not be null, since isEmpty is called on it; an empty name
        // leaves the table unqualified.
        if (!temp_Schema_name.isEmpty()) {
            input_table_name = temp_Schema_name+"."+input_table_name;
        }
        return input_table_name;
    }

    /**
     * Pre-increments, so the first id handed out is 1 and ids never repeat within one converter.
     */
    private Integer getOperatorId() {
        counter++;
        return counter;
    }

    /**
     * Emits a CreateTypeOp that takes x as input, then a CreateTableOp that takes the type op as
     * input, appends both to relList and returns the table op, so the caller chains further
     * operators onto the table.
     */
    private CreateTableOp createTable(List<RelDataTypeField> fieldsList,
                                      Map<String, String> optionsMap, EndpointOperator x) {
        // Create type for table creation
        Type finalType = EndpointOpUtil.getType(plannerSettings, null, fieldsList,
                false, null, null);

        // Column properties from the built type are keyed by column name and passed to the type
        // operator.
        Map<String, List<String>> properties = new HashMap<>();
        // addProperties
        for (Type.Column column : finalType.getColumns())
            properties.put(column.getName(), column.getProperties());

        EndpointOperator typeOp = new CreateTypeOp(getOperatorId(), x,
                EndpointOpUtil.getTypeSchema(finalType), properties, null);
        relList.add(typeOp);
        // Arguments are evaluated left to right, so the id is taken before the name is built; if
        // the type op got id 4, the table op gets id 5 and its table is named "Table_5...".
        CreateTableOp tableOp = new CreateTableOp(getOperatorId(), typeOp,
                getResultTableId("Table_"), "", optionsMap, false);
        relList.add(tableOp);
        return tableOp;
    }

    private ArrayList<String> getColumnNames(List<RelDataTypeField> fieldList) {
        return EndpointOpUtil.getColumnNames(fieldList, plannerSettings);
    }

    /**
     * New positions continue after the old map: old {0:"a",1:"b"} with fields "x" and "y$1" and
     * prefix "t." gives {0:a,1:b,2:t.x,3:t.y_1}. The old keys are expected to run from 0 to
     * size-1, or a new entry could overwrite one.
     */
    private HashMap<Integer, String> getFieldMap(List<RelDataTypeField> fieldList,
                                                 String colPrefix, Map<Integer, String> oldFieldMap) {

        int i = 0;
        // A LinkedHashMap keeps positions in insertion order, even though the declared return type
        // is HashMap.
        LinkedHashMap<Integer, String> fieldMap = new LinkedHashMap<>(); //starts with the old field mappings
        if (oldFieldMap != null) {
            if (oldFieldMap.size() > 0) {
                fieldMap.putAll(oldFieldMap);
                i = fieldMap.size();
            }
        }
        //append the new ones.
        for (RelDataTypeField field : fieldList) {
            fieldMap.put(i, colPrefix + field.getName().replace("$", "_"));
            i++;
        }
        log.debug(" getFieldMap :" + fieldMap);
        return fieldMap;
    }

    /**
     * Works like getFieldMap but takes plain names, appending them after the prefix without
     * replacing "$".
     */
    private HashMap<Integer, String> getStringFieldMap(List<String> fieldList,
                                                       String colPrefix, Map<Integer, String> oldFieldMap) {
        int i = 0;
        LinkedHashMap<Integer, String> fieldMap = new LinkedHashMap<>();
        if (oldFieldMap != null) {
            if (oldFieldMap.size() > 0) {
                fieldMap.putAll(oldFieldMap);
                i = fieldMap.size();
            }
        }
        for (String field : fieldList) {
            fieldMap.put(i, colPrefix + field);
            i++;
        }
        log.debug(" getFieldMap :" + fieldMap);
        return fieldMap;
    }

    // plans each scalar subquery in the expression and returns its tagged final GetRecordsByColumnOp
    private List<EndpointOperator> getInputsList(RexNode expr, RexProgram program,
                                                 Map<Integer, String> fieldMap, RelOptPlanner planner) {

        // The planner context must be the planner's own context type for this cast to succeed; its
        // ssqMap maps each subquery key string to the plan to convert.
        TalrotixPlannerContext plannerContext = (TalrotixPlannerContext) planner.getContext();
        Map<String, RelNode> ssqMap = plannerContext.getSsqMap();

        //inputs list to be stored for dependencies before creating the op
        List<RexCall> ssqFunctions = new ArrayList<>();

        // collect the SSQ function calls present in the expression
        expr.accept(new RexVisitorImpl<Void>(true) {
            @Override
            public Void visitCall(RexCall call) {

                // collect ssq function call
                if ((call.getOperator().getName()).equals("KI_SSQ_VAR")) {
                    ssqFunctions.add(call);
                    return null;
                }
                // A subquery call is collected without visiting its operands; any other call is
                // walked further, because the visitor was built with deep traversal.
                return super.visitCall(call);
            }
        });

        List<EndpointOperator> inputOperators = new ArrayList<>();
        //disable CTAS while planning subqueries
        boolean isCTAS = plannerSettings.isCTAS();
        // CTAS is switched off only while the subqueries are planned and is restored before
        // returning, so the enclosing statement keeps its setting.
        plannerSettings.setCTAS(false);
        for (RexCall ssqFunction : ssqFunctions){
            // The subquery's first operand is rendered to a string and stripped of quotes so it
            // matches a key in ssqMap; a key that is not found passes null to getPlan.
            String ssqStr =rexToStringConverter.convertExprToStr(program,ssqFunction.getOperands().get(0),
                    fieldMap);
            ssqStr = ssqStr.replaceAll("'",""); // drop any quotes

            boolean oldProcessingSSQ = processingSSQ;
            processingSSQ = true;
            // This local relList shadows the field and holds only the list that getPlan returns
            // for the subquery.
            List<EndpointOperator> relList = getPlan(ssqMap.get(ssqStr));
            processingSSQ = oldProcessingSSQ;

            // tag the final op
            GetRecordsByColumnOp finalOp = (GetRecordsByColumnOp) relList.get(relList.size() - 1);
            finalOp.setEncoding("binary");
            Map<String, String> options = new HashMap<>();
            options.put("save_ssq_by_tag", ssqStr);
            options.put("single_value", "true");
            // The operator's existing options are copied in last, so an existing key of the same
            // name overrides the tag or the single-value flag.
            options.putAll(finalOp.getOperatorOptions());
            finalOp.setOperatorOptions(options);
            inputOperators.add(finalOp);
        }
        plannerSettings.setCTAS(isCTAS);
        return inputOperators;
    }

    // plans the scalar subqueries of every expression in the list
    private List<EndpointOperator> getInputsList(List<RexNode> exprList, RexProgram program,
                                                 Map<Integer, String> fieldMap, RelOptPlanner planner) {

        // Results are concatenated in expression order, and each subquery keeps the order in which
        // it was found.
        List<EndpointOperator> inputOperators = new ArrayList<>();
        for (RexNode expr : exprList)
            inputOperators.addAll(getInputsList(expr,program,fieldMap,planner));

        return inputOperators;

    }


    /**
     * Removes only when projectionOp is the very same object as the last operator; otherwise
     * nothing changes. values().remove drops a single equivMap entry that maps to it.
     */
    private void removeLastRel(EndpointOperator projectionOp) {
        if (relList.size() > 0) {
            EndpointOperator finalOperator = relList.get(relList.size() - 1);
            if (finalOperator == (projectionOp)) {
                relList.remove(relList.size() - 1);
                equivMap.values().remove(finalOperator);
            }
        }
    }
    /**
     * Options are added only for settings that are switched off, or for no-count when it is on, so
     * an operator gets no new options when none apply.
     */
    private void addExplainOptions(List<EndpointOperator> operatorList) {
        //adjust options of various operators as necessary
        for (EndpointOperator parentOperator : operatorList) {
            if (parentOperator instanceof AggregateOp ||
                    parentOperator instanceof GetRecordsByColumnOp||
                    parentOperator instanceof CreateProjectionOp ||
                    parentOperator instanceof JoinOp ||
                    parentOperator instanceof AppendRecordsOp) {

                Map options = new HashMap<>();
                if (!plannerSettings.isChunkSkipping())
                    options.put("chunk_skipping", "false");
                if (plannerSettings.isNoJoinCount())
                    options.put("no_count", "true");
                if (!plannerSettings.isShadowCubeEnabled())
                    options.put("use_shadow_cube", "false");

                if (!options.isEmpty())
                    parentOperator.addOptions(options);
            }

            // File or query inserts take only the file-cache options; they do not take the chunk,
            // count or shadow-cube options above.
            if (parentOperator instanceof InsertRecordsFromFilesOrQueryOp) {
                Map options = new HashMap<>();
                if (!plannerSettings.isFileCacheReadEnabled())
                    options.put("file_cache_read", "false");
                if (!plannerSettings.isFileCacheWriteEnabled())
                    options.put("file_cache_write", "false");

                if (!options.isEmpty())
                    parentOperator.addOptions(options);
            }
        }
    }

    /**
     * Reverses the input edges: each child maps to its consumers in list order, and indexMap
     * records each operator's position. Scalar-subquery inputs count as consumed too, and a child
     * listed twice by one parent records that parent twice.
     */
    private void getConsumerMap(List<EndpointOperator> operatorList, LinkedHashMap<EndpointOperator,
            List<EndpointOperator>> consumerMap, HashMap<EndpointOperator,
            Integer> indexMap) {
        int i = 0;
        // a producer - consumer map
        if (consumerMap == null || indexMap == null)
            throw new RuntimeException("Unexpected planner error");

        for (EndpointOperator parentOperator : operatorList) {
            List<EndpointOperator> childList = new ArrayList<>();
            // Only a RepeatUnionOp's first input is recorded as consumed by it; its other inputs
            // are not.
            if (parentOperator instanceof RepeatUnionOp) {
                // only the first input of a RepeatUnionOp is counted
                if (((RepeatUnionOp) parentOperator).getInputs() != null
                        && !((RepeatUnionOp) parentOperator).getInputs().isEmpty())
                    childList.add(((RepeatUnionOp) parentOperator).getInputs().get(0));
            } else if (parentOperator.getInputs() != null) {
                childList.addAll(parentOperator.getInputs());
            }

            if (parentOperator.getSsqInputs() != null
                    && !parentOperator.getSsqInputs().isEmpty())
                childList.addAll(parentOperator.getSsqInputs());
            if (childList != null) {
                for (EndpointOperator childOperator : childList) {
                    if (consumerMap.get(childOperator) != null) {
                        consumerMap.get(childOperator).add(parentOperator);
                    } else {
                        List<EndpointOperator> parentList = new ArrayList<>();
                        parentList.add(parentOperator);
                        consumerMap.put(childOperator, parentList);
                    }
                }
            }
            // The index is the operator's position in operatorList, which later picks the clear
            // list that a table name goes into.
            indexMap.put(parentOperator, i++);
        }
    }

    /**
     * Computes each operator's last use, sizes clearTableList to one list per operator, then files
     * each temporary output table under the index of its last-use operator. For example, if the op
     * at index 2 is consumed only by a materialized op at index 4, its table goes into list 4.
     */
    private void addClearTableRequests(List<EndpointOperator> operatorList, RelNode e) {
        //a table is cleared after the last operator that uses it
        //operators are unique and can be used to map
        LinkedHashMap<EndpointOperator, List<EndpointOperator>> consumerMap = new LinkedHashMap<>();
        HashMap<EndpointOperator, Integer> indexMap = new HashMap<>();

        getConsumerMap(operatorList, consumerMap, indexMap);

        LinkedHashMap<EndpointOperator, EndpointOperator> lastUseMap = new LinkedHashMap<>();
        // The last operator is treated as the plan's root, and any table with several distinct
        // last uses is cleared there.
        int rootIndex = operatorList.size() - 1;
        //last use of common table will be after the last use of all nodes that share this common table
        for (int j = rootIndex; j >= 0; j--) {
            // Walking from the root down reuses answers already stored in lastUseMap for operators
            // that were reached earlier.
            if (lastUseMap.get(operatorList.get(j)) == null) {
                EndpointOperator lastUse = getLastUse(operatorList.get(j), operatorList.get(rootIndex), consumerMap, lastUseMap);
                lastUseMap.put(operatorList.get(j), lastUse);
            }
        }

        int i = 0;
        // The list is rebuilt and sized even when temp tables are kept, so callers always get one
        // list per operator, even if every list is empty.
        clearTableList.clear();
        for (i = 0; i < operatorList.size(); i++) {
            List<String> newList = new ArrayList<>();
            clearTableList.add(newList);
        }
        if (plannerSettings.isKeepTempTables()) return;

        // CreateTableOp counts only for result tables, and InsertRecordsOp only when its output
        // name has the temp prefix; other operator types listed here always count.
        for (EndpointOperator operator : operatorList) {
            if (operator instanceof CreateProjectionOp
                    || operator instanceof JoinOp
                    || operator instanceof SetOp
                    || operator instanceof AggregateOp
                    || operator instanceof KMeansOp
                    || operator instanceof FilterByStringOp
                    || operator instanceof EvaluateModelOp
                    || operator instanceof FilterOp
                    || operator instanceof ExecuteProcOp
                    || operator instanceof SolveGraphOp
                    || operator instanceof QueryGraphOp
                    || operator instanceof MatchGraphOp
                    || operator instanceof CreateGraphOp
                    || operator instanceof AlterGraphOp
                    || operator instanceof InsertRecordsFromFilesOrQueryOp
                    || operator instanceof InsertRecordsRandomOp
                    || operator instanceof VisualizeIsochroneOp
                    || operator instanceof PopulateMDTablesOp
                    || operator instanceof CreateDeltaTableOp
                    || operator instanceof RepeatUnionOp
                    || ((operator instanceof CreateTableOp) && (((CreateTableOp) operator).isResultTable()))
                    || ((operator instanceof InsertRecordsOp) && (((InsertRecordsOp) operator).getOutputTableName().startsWith("sys_sql_temp"))))
                if (lastUseMap.get(operator) != null) {
                    // An operator with no consumers has a null last use, so its own output is
                    // never filed. Inserting at the front places tables from later operators ahead
                    // of earlier ones.
                    clearTableList.get(indexMap.get(lastUseMap.get(operator))).add(0, operator.getOutputTableName());
                }
        }
    }


    /**
     * Returns null when nothing consumes the operator, the single distinct last use when there is
     * one, and the root when there are several, which puts off the clear to the end of the plan.
     */
    private EndpointOperator getLastUse(EndpointOperator operator, EndpointOperator rootOperator,
                                        LinkedHashMap<EndpointOperator, List<EndpointOperator>> consumerMap,
                                        LinkedHashMap<EndpointOperator, EndpointOperator> lastUseMap) {
        if (lastUseMap.get(operator) != null)
            return (lastUseMap.get(operator));

        List<EndpointOperator> lastUseList = new ArrayList<>();
        if (consumerMap.get(operator) != null) {
            List<EndpointOperator> parents = consumerMap.get(operator);
            for (EndpointOperator parentOperator : parents) {
                // follow consumers that are neither materialized nor a GetRecordsByColumnOp,
                // and tables shared by several consumers, up to their last use
                if ((!parentOperator.isMaterialized() && !(parentOperator instanceof GetRecordsByColumnOp))
                        || parents.size() != 1) {
                    // Once the walk has passed through a consumer, that consumer itself becomes
                    // the last use if the walk finds nothing beyond it. For A to non-materialized
                    // B to materialized C, lastUse(A) is C.
                    EndpointOperator lastUse = getLastUse(parentOperator, rootOperator, consumerMap, lastUseMap);
                    if (lastUse != null)
                        lastUseList.add(lastUse);
                    else
                        lastUseList.add(parentOperator);
                } else {
                    // the table has a single materialized consumer; it can be cleared right after it
                    lastUseList.add(parentOperator);
                }
            }
        }

        // Duplicates are dropped so that paths meeting at the same operator count once instead of
        // forcing the root.
        lastUseList = lastUseList.stream().distinct().collect(Collectors.toList());
        if (lastUseList.isEmpty())
            return null;
        else if (lastUseList.size() > 1)
            return (rootOperator);
        else
            return (lastUseList.get(0));
    }


    /**
     * Groups the join conditions by the set of inputs that the first conjunct of each references,
     * ANDs each group into one condition and renders it. Null-generating input indices are
     * appended to the caller's list, and duplicates can occur.
     */
    private List<String> buildtMultiJoinFilterList(RelNode joinNode, ArrayList<String> tableAliases,
                                                   HashMap<Integer, String> fieldMap,
                                                   List<Integer> nullGeneratingIndices) {
        String joinFilterString = "";
        List<String> filterList = new ArrayList<>();

        // identify pattern pairs and JOIN ON conditions
        LinkedHashMap<ImmutableBitSet, List<RexNode>> expressionMap = new LinkedHashMap<>();
        log.trace("Join node is a multijoin instance ");

        //get the pair-wise join condition
        TalrotixMultiJoin k_mJoin = (TalrotixMultiJoin) joinNode;

        // convert TalrotixMultiJoin into a MultiJoin for LoptMultiJoin
        MultiJoin mJoin = new MultiJoin(k_mJoin.getCluster(),
                k_mJoin.getInputs(),
                k_mJoin.getJoinFilter(),
                k_mJoin.getRowType(),
                k_mJoin.isFullOuterJoin(),
                k_mJoin.getOuterJoinConditions(),
                k_mJoin.getJoinTypes(),
                k_mJoin.getProjFields(),
                k_mJoin.joinFieldRefCountsMap,
                k_mJoin.getPostJoinFilter());

        // LoptMultiJoin accepts only a MultiJoin, so the node above is rebuilt field by field.
        LoptMultiJoin optMJoin = new LoptMultiJoin(mJoin);

        //Use the processed joinFilters from LoptMultiJoin and call getFactorsRefByJoinFilter
        List<RexNode> allJoinFilters = new ArrayList<RexNode>(optMJoin.getJoinFilters());
        // Outer join conditions are added after the inner filters; null entries are skipped.
        List<RexNode> outerJoinFilters = mJoin.getOuterJoinConditions();
        //Add any non-null values of outerJoinFilters to allJoinFilters list
        for (RexNode outerJoinFilter : outerJoinFilters)
            if (outerJoinFilter != null)
                allJoinFilters.add(outerJoinFilter);

        for (RexNode joinFilter : allJoinFilters) {
            ImmutableBitSet factorRefs = ImmutableBitSet.of();
            // Only the first conjunct decides the group key; if there are no conjuncts, the filter
            // is grouped under the empty set.
            List<RexNode> sampleFilter = RelOptUtil.conjunctions (joinFilter);
            if (sampleFilter.size() > 0)
                factorRefs = optMJoin.getFactorsRefByJoinFilter(sampleFilter.get(0));

            // Filters that reference the same inputs share one list, so a.x=b.y and a.w=b.z on
            // inputs {0,1} are later ANDed into one condition.
            if (expressionMap.containsKey(factorRefs)) {
                List<RexNode> existingValues = expressionMap.get(factorRefs);
                existingValues.add(joinFilter);
            }
            else {
                List<RexNode> l = new ArrayList<>();
                l.add(joinFilter);
                expressionMap.put(factorRefs, l);
            }
        }
        //build the filter strings for each group of referenced inputs
        RexBuilder rexBuilder = joinNode.getCluster().getRexBuilder();
        for (Map.Entry<ImmutableBitSet, List<RexNode>> entry :  expressionMap.entrySet()) {
            List<Integer> inputList = entry.getKey().asList();
            RexNode joinFilter = RexUtil.composeConjunction(rexBuilder, entry.getValue(), false);

            // Set positions come back in ascending order, so l_table is always the lower input
            // index and r_table the higher.
            if (inputList.size() == 2) {
                // Generate the join filter
                int l_table = inputList.get(0);
                int r_table = inputList.get(1);

                // But we also need to check whether there are any
                // (null-generating) outer joins between the two inputs.
                JoinRelType left_jType = mJoin.getJoinTypes().get(l_table);
                JoinRelType right_JType = mJoin.getJoinTypes().get(r_table);

                // A full outer join overrides the per-input types and marks both inputs as
                // null-generating.
                if (mJoin.isFullOuterJoin()) {
                    joinFilterString = "full_outer join ";
                    nullGeneratingIndices.add(l_table);
                    nullGeneratingIndices.add(r_table);
                } else if ((left_jType == JoinRelType.INNER) && (right_JType == JoinRelType.INNER)) {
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
                }

                // With aliases t0 and t1 and an inner join, this yields "inner join t0, t1  on
                // <condition>".
                joinFilterString += tableAliases.get(l_table) + ", "
                        + tableAliases.get(r_table) + "  on ";

                joinFilterString += rexToStringConverter.convertConditionToJsonString(joinFilter, fieldMap);

                filterList.add(joinFilterString);
            } else if (inputList.size() == 1) {
                joinFilterString = rexToStringConverter.convertConditionToJsonString(joinFilter, fieldMap);
                if (filterList.isEmpty())
                    filterList.add(joinFilterString);
                else {
                    String newFilter =
                            filterList.get(filterList.size() - 1) + " and " + joinFilterString;
                    filterList.set(filterList.size() - 1, newFilter);
                }
            } else {
                // Constant conditions become the literal filters "1=1" and "1=0" rather than being
                // rendered.
                if (joinFilter.isAlwaysTrue())
                    joinFilterString = "1=1";
                else if (joinFilter.isAlwaysFalse())
                    joinFilterString = "1=0";
                else
                    joinFilterString = rexToStringConverter.convertConditionToJsonString(joinFilter, fieldMap);

                // add the filter condition
                if (mJoin.isFullOuterJoin()
                        && (mJoin.getInputs().size() == 2)
                        && !joinFilterString.isEmpty()) {
                    // For a two-input full outer join, a condition with no usable pair becomes an
                    // explicit full outer join of inputs 0 and 1.
                    nullGeneratingIndices.add(0);
                    nullGeneratingIndices.add(1);
                    filterList.add("full_outer join "
                            + tableAliases.get(0) + ", " + tableAliases.get(1) + "  on "
                            + joinFilterString);
                } else if (!joinFilterString.isEmpty()) {
                    if (filterList.isEmpty())
                        filterList.add(joinFilterString);
                    else {
                        String newFilter =
                                filterList.get(filterList.size() - 1) + " and " + joinFilterString;
                        filterList.set(filterList.size() - 1, newFilter);
                    }
                }
            }
        }
        // The result holds one entry per two-input group, plus any leading filter; conditions on
        // one input, or on none or more than two, are ANDed onto the entry before them.
        return filterList;
    }
}
