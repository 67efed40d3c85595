/*
 * Translates a relational TableModify node (INSERT, UPDATE, DELETE or MERGE) into endpoint
 * operators and returns the final operator of the resulting chain. Child nodes are converted first
 * through visitChild. The operator that comes back decides what is emitted: a direct insert of
 * literal rows, an append of projected rows, an in-place update or delete driven by a filter
 * string, or an update or delete through a view built over a join. Every operator created is
 * appended to the shared relList. Some branches clear relList or drop its last entry so that child
 * operators folded into the modify request are not emitted on their own. Planner settings add
 * primary-key conflict and string-truncation options to the request option maps.
 */
package org.apache.calcite.rel.rel2endpointop;
import com.google.common.collect.ImmutableList;
import com.midadex.Type;
import com.midadex.protocol.base_table_info;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.PlannerSettings;
import com.talrotix.planner.PlannerUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.TableModify;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.hint.RelHint;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rel.type.RelDataTypeFieldImpl;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexDynamicParam;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements ReflectiveVisitor, so visit overloads are picked by the runtime type of the
 * relational node; the overload here handles TableModify and builds on operators already produced
 * for its input.
 */
public class RelToEndpointConverter implements ReflectiveVisitor {
    private static final Logger log = LogManager.getLogger(RelToEndpointConverter.class.getName());
    /**
     * Ordered list of operators emitted so far. Visit methods append to it, and the modify
     * branches below may clear it or remove its last element when they absorb child operators into
     * one request.
     */
    private final List<EndpointOperator> relList;
    /**
     * Source of the conflict, truncation and insert-on-conflict switches that decide which option
     * keys the modify operators carry.
     */
    private final PlannerSettings plannerSettings;
    /**
     * Used to turn Calcite qualified names into endpoint table names, to read the planner context,
     * and to register updated tables in the query-object registry.
     */
    private final TalrotixSchema rootSchema;
    /**
     * Passed into the extra projection operators that the MERGE path creates itself rather than
     * getting them from visitChild.
     */
    private final RelOptCluster relOptCluster;



    /**
     * Dispatches on the modify operation. Each handled case appends its operator to relList and
     * returns it, or throws; an operation the switch does not cover falls through to the final
     * throw.
     */
    public EndpointOperator visit(TableModify modify) {
        log.trace("Visting TableModify node:"+modify.toString());

        // An input of zero literal rows is offered to a dedicated handler first; only a non-null
        // result ends the visit early, otherwise normal dispatch continues.
        if ((modify.getInput() instanceof Values) && (((Values)modify.getInput()).getTuples().isEmpty())) {
            EndpointOperator shortCircuited = visitTableModifyEmptyInput(modify);
            if (shortCircuited != null) {
                return shortCircuited;
            }
        }

        switch (modify.getOperation()) {
            case INSERT:
                // Literal INSERT ... VALUES with at least one row is sent as a single insert
                // request that carries the row data itself, with no input operator.
                if (modify.getInput() instanceof Values && (((Values)modify.getInput()).getTuples().size() > 0)) {
                    log.trace("Handling INSERT operation values clause.");
                    Values input = (Values)modify.getInput();

                    // The endpoint type is derived from the Values rows against the target column
                    // list and is then used to encode each tuple into the data list.
                    Type tgtType = EndpointOpUtil.getType(plannerSettings, input, modify.getTable().getRowType().getFieldList(), false, null);
                    RelDataType tgtRowType = modify.getTable().getRowType();
                    ArrayList<Object> data = getInsertData(input, tgtType, tgtRowType);
                    Map<String, String> options = new HashMap<>();

                    // Conflict options are added only when a flag is set or a predicate string is
                    // non-empty, so an empty predicate produces no key at all; the same four
                    // checks are repeated in the other insert paths.
                    if (plannerSettings.isUpdateOnExistingPk())
                        options.put("update_on_existing_pk", "true");
                    if (plannerSettings.isIgnoreExistingPk())
                        options.put("ignore_existing_pk", "true");
                    if (!plannerSettings.getPkConflictPredicateHigher().isEmpty())
                        options.put("pk_conflict_predicate_higher", plannerSettings.getPkConflictPredicateHigher());
                    if (!plannerSettings.getPkConflictPredicateLower().isEmpty())
                        options.put("pk_conflict_predicate_lower", plannerSettings.getPkConflictPredicateLower());

                    // Null input operator and null column list mean the target is written directly
                    // from the encoded data; the qualified name comes from the target table, not
                    // from an input.
                    InsertRecordsOp insertRecordsOp = new InsertRecordsOp(getOperatorId(), null, EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), rootSchema), data, options, null, false);
                    relList.add(insertRecordsOp);
                    return insertRecordsOp;
                } else {
                    // handle insert-select (without values clause)
                    log.trace("Handling INSERT-SELECT operation.");
                    // Becomes true only when a staging table is created for bind values; it then
                    // redirects the later append to read from that staging table.
                    boolean isComplexAppendRecords = false;
                    EndpointOperator inputOperator = null;
                    // Holds the staging table's column definitions; it stays empty unless the
                    // staging path below runs.
                    List<RelDataTypeField> columnTypes = new ArrayList<>();
                    // Matches a Calc over non-empty Values, which is how a VALUES clause
                    // containing bind parameters or computed expressions reaches this visit.
                    if (modify.getInput() instanceof Calc && modify.getInput().getInput(0) instanceof Values && (((Values)modify.getInput().getInput(0)).getTuples().size() > 0)) {
                        int paramCount = 0;
                        Map<String, String> options = new HashMap<>();
                        boolean hasExprs = false;
                        // A set is used so that a parameter referenced more than once counts once;
                        // expressions referring to indices 0, 1 and 0 give paramCount 2.
                        Set<Integer> parameterIndices = new HashSet<>();

                        // Check if the provided query contains dynamic parameters
                        for (RexNode input : ((Calc)modify.getInput()).getProgram().getExprList()) {
                            if (input instanceof RexDynamicParam)
                                parameterIndices.add(((RexDynamicParam) input).getIndex());
                        }
                        if (!parameterIndices.isEmpty())
                            paramCount = parameterIndices.size();

                        // hasExprs becomes true when any projected value, after expansion, is
                        // neither a literal nor a bare parameter; a projection of ?, 5 and ?+1
                        // sets it because ?+1 is a call.
                        for (RexNode input : ((Calc)modify.getInput()).getProgram().getProjectList()) {
                            RexNode currentNode;
                            // Project entries are usually local references into the program's
                            // expression list, so they must be expanded before their kind can be
                            // tested.
                            if (input instanceof RexLocalRef)
                                currentNode = ((Calc)modify.getInput()).getProgram().expandLocalRef((RexLocalRef) input);
                            else currentNode = input;
                            if (!(currentNode instanceof RexLiteral || currentNode instanceof RexDynamicParam))
                                hasExprs = true;
                        }


                        List<String> columnsList = new ArrayList<>();
                        // Everything from here to the return is skipped when there are no
                        // parameters, and control then falls through to the ordinary insert-select
                        // handling.
                        if (paramCount > 0) {
                            Map<Integer, String> dynamicParamColMap = new HashMap<>();
                            RexProgram rexProgram = ((Calc)modify.getInput()).getProgram();
                            // Projection position equals target column position, so a parameter
                            // found at position 2 is bound to the third target column.
                            Integer fieldIndex = 0;
                            for (RexNode input : rexProgram.getProjectList()) {
                                RexNode currentNode;
                                if (input instanceof RexLocalRef)
                                    currentNode = rexProgram.expandLocalRef((RexLocalRef) input);
                                else currentNode = input;
                                if (currentNode instanceof RexDynamicParam)
                                    dynamicParamColMap.put(((RexDynamicParam) currentNode).getIndex(), modify.getTable().getRowType().getFieldList().get(fieldIndex).getName());

                                fieldIndex++;
                            }

                            if (!dynamicParamColMap.isEmpty()) {
                                // Sort the dynamic parameters map by key
                                for (Integer key : dynamicParamColMap.keySet().stream().sorted().collect(Collectors.toList())) {
                                    String columnName = dynamicParamColMap.get(key);
                                    columnsList.add(columnName);
                                }
                            }

                            // Generate create table op + values with bind variables.
                            if (rootSchema.getQueryPlanner().getPlannerContext().isInPlanningProcedure())
                                hasExprs = true;
                            // The staging path creates a result table with one column per
                            // parameter, named col_0 to col_{n-1}, so bind values can be inserted
                            // there first and then appended to the target through expressions.
                            if (hasExprs) {
                                Map<String, String> newTableOpts = new HashMap<>();
                                newTableOpts.put("is_result_table", "true");

                                RexBuilder rexBuilder = modify.getCluster().getRexBuilder();
                                // VARCHAR(65535) is the fallback column type for staging columns
                                // whose target type is not used directly.
                                RelDataType stringType = rexBuilder.getTypeFactory().createSqlType(SqlTypeName.VARCHAR, 65535);
                                // The column list is rebuilt because the insert now targets the
                                // staging columns rather than target column names.
                                columnsList.clear();

                                for (int index = 0; index < paramCount; index++) {
                                    String fieldName = "col_" + index;
                                    columnsList.add(fieldName);
                                    // A parameter bound to a target column takes that column's
                                    // type, except that TIMESTAMP and DATE become VARCHAR; a
                                    // parameter used only inside an expression also gets VARCHAR.
                                    // Example: parameter 0 bound to an INTEGER column gives col_0
                                    // INTEGER, and parameter 1 inside ?+1 gives col_1 VARCHAR.
                                    if (dynamicParamColMap.get(index) != null) {
                                        RelDataType fieldType = modify.getTable().getRowType().getField(dynamicParamColMap.get(index), true, false).getType();
                                        if (fieldType.getSqlTypeName().equals(SqlTypeName.TIMESTAMP) || fieldType.getSqlTypeName().equals(SqlTypeName.DATE)) {
                                            columnTypes.add(new RelDataTypeFieldImpl(fieldName, index, stringType));
                                        } else {
                                            columnTypes.add(new RelDataTypeFieldImpl(fieldName, index, fieldType));
                                        }
                                    } else {
                                        columnTypes.add(new RelDataTypeFieldImpl(fieldName, index, stringType));
                                    }
                                }

                                // The staging table is built from the column definitions above,
                                // and its operator becomes the input of the insert that follows.
                                inputOperator = createTable(columnTypes, newTableOpts, null);
                                isComplexAppendRecords = true;
                            }

                            // No literal rows are attached in this path; the record list is passed
                            // empty.
                            ArrayList<Object> data = new ArrayList<>();

                            if (plannerSettings.isUpdateOnExistingPk())
                                options.put("update_on_existing_pk", "true");
                            if (plannerSettings.isIgnoreExistingPk())
                                options.put("ignore_existing_pk", "true");
                            if (!plannerSettings.getPkConflictPredicateHigher().isEmpty())
                                options.put("pk_conflict_predicate_higher", plannerSettings.getPkConflictPredicateHigher());
                            if (!plannerSettings.getPkConflictPredicateLower().isEmpty())
                                options.put("pk_conflict_predicate_lower", plannerSettings.getPkConflictPredicateLower());

                            // The insert targets the staging table in the staging path and the
                            // real table otherwise; the column list is joined with commas, or
                            // passed as null when empty.
                            InsertRecordsOp insertRecordsOp = new InsertRecordsOp(getOperatorId(), inputOperator, isComplexAppendRecords ? inputOperator.getOutputTableName() : EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), rootSchema), data, options, columnsList !=null && !columnsList.isEmpty() ? String.join(",", columnsList) : null, true);
                            relList.add(insertRecordsOp);
                            // Without expressions the parameters go straight into the target and
                            // the visit ends here; with expressions the staging insert becomes the
                            // input for the append built below.
                            if (!hasExprs)
                                return insertRecordsOp;
                            else
                                inputOperator = insertRecordsOp;
                        }
                    }

                    // The Calc input is still converted in the staging path, because its
                    // projection supplies the expressions that the append evaluates.
                    EndpointOperator returnResult = visitChild(0, modify.getInput(), modify);

                    HashMap<String,String> fieldMap = new HashMap<>();
                    // Target names are paired with source expressions by position, so both lists
                    // must have the same length.
                    List<String> tgtFieldList = EndpointOpUtil.getColumnNames(modify.getTable().getRowType().getFieldList());
                    Map<String, String> options = new HashMap<>();

                    List<EndpointOperator> ssqInputs = new ArrayList<>();

                    boolean isParametrized = false;
                    List<String> srcFieldList;
                    String inputTable;

                    // A projection that can be upgraded is folded into append_records directly.
                    if (returnResult instanceof CreateProjectionOp && ((CreateProjectionOp)returnResult).canBeUpgradedToAR()) {

                        CreateProjectionOp projectionOp = (CreateProjectionOp)returnResult;
                        isParametrized = projectionOp.isParametrized;
                        ssqInputs = projectionOp.getSsqInputs();
                        srcFieldList = ((CreateProjectionOp)returnResult).getExprList();
                        inputTable = ((CreateProjectionOp)returnResult).getInputTableName();
                        String filterStr = projectionOp.getFilterStr();
                        if (filterStr != null && filterStr.length() > 0)
                            options.put("expression", filterStr);
                        String sortKey = projectionOp.getSortKey();
                        if (sortKey != null && sortKey.length() > 0)
                            options.put("order_by", sortKey);
                        if (projectionOp.getLimit() != null && projectionOp.getLimit().length() > 0)
                            options.put("limit", projectionOp.getLimit());
                        if (projectionOp.getOffset() != null && projectionOp.getOffset().length() > 0)
                            options.put("offset", projectionOp.getOffset());
                        if (!isComplexAppendRecords)
                            inputOperator = returnResult.getInput();
                        else inputTable = inputOperator.getOutputTableName();
                    } else {
                        // Otherwise the append copies the converted input's output columns by
                        // name, reading from that operator's output table.
                        srcFieldList = EndpointOpUtil.getColumnNames(modify.getInput().getRowType().getFieldList());
                        inputTable = returnResult.getOutputTableName();
                        inputOperator = returnResult;
                    }

                    // The positional mapping below would otherwise pair columns wrongly, so a
                    // count mismatch fails the whole conversion.
                    if (srcFieldList.size() != tgtFieldList.size())
                        throw new RuntimeException("Source and target table columns count do not match");

                    Map<String,String> newNames = new HashMap<>();

                    // In the staging path each textual marker KI_BIND_VAR(j) in the source
                    // expressions is rewritten to the staging column name, so KI_BIND_VAR(0) + 1
                    // becomes col_0 + 1; the append is then marked as parameterized.
                    if (isComplexAppendRecords && columnTypes != null) {
                        for (int j = 0; j < columnTypes.size(); j++) {
                            String bindExpression = "KI_BIND_VAR("+j+")";
                            // Map each bind variable to its column in the staging table
                            newNames.put(bindExpression, columnTypes.get(j).getName());
                        }
                        isParametrized = true;
                    }

                    for(int i=0; i < srcFieldList.size(); i++) {
                        // If the original expression has bind variables within then format them correctly
                        String sourceExpression = srcFieldList.get(i);
                        // StringUtils.replace swaps every occurrence. Because each marker ends
                        // with a closing parenthesis, KI_BIND_VAR(1) is not found inside
                        // KI_BIND_VAR(10), so the unordered map iteration cannot cause one marker
                        // to overwrite another.
                        for (Map.Entry entry:newNames.entrySet()) {
                            sourceExpression = StringUtils.replace(sourceExpression, entry.getKey().toString(), entry.getValue().toString());
                        }
                        // Target column i maps to source expression i; for equal names the later
                        // position wins since the map is keyed by target name.
                        fieldMap.put(tgtFieldList.get(i), sourceExpression);
                    }

                    if (plannerSettings.isUpdateOnExistingPk())
                        options.put("update_on_existing_pk", "true");
                    if (plannerSettings.isIgnoreExistingPk())
                        options.put("ignore_existing_pk", "true");
                    if (!plannerSettings.getPkConflictPredicateHigher().isEmpty())
                        options.put("pk_conflict_predicate_higher", plannerSettings.getPkConflictPredicateHigher());
                    if (!plannerSettings.getPkConflictPredicateLower().isEmpty())
                        options.put("pk_conflict_predicate_lower", plannerSettings.getPkConflictPredicateLower());

                    // String truncation is offered only on this append path, not on the literal
                    // insert above.
                    if (plannerSettings.isTruncateStrings())
                        options.put("truncate_strings", "true");

                    // The append carries subquery inputs only when a folded projection supplied
                    // them; otherwise the list is empty.
                    AppendRecordsOp appendRecordsOp = new AppendRecordsOp(getOperatorId(),
                            inputOperator,
                            ssqInputs,
                            EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), rootSchema),
                            inputTable,
                            fieldMap,
                            options,
                            isParametrized);
                    relList.add(appendRecordsOp);
                    return appendRecordsOp;

                }
            case UPDATE:
                log.trace("Handling UPDATE operation.");
                // These locals are declared in the switch scope, so the DELETE case below reuses
                // and resets them.
                boolean isUpdateParametrized = false, isJoinUpdate = false;
                List<String> filterList;
                filterList = new ArrayList<>();
                EndpointOperator inputOperator = null;
                List<EndpointOperator> ssqInputs = null;
                Map<String, String> options = new HashMap<>();
                List<RelDataTypeField> fieldList = modify.getTable().getRowType().getFieldList();
                // The shape of the converted input picks between an in-place update and a
                // join-update through a view.
                EndpointOperator input = visitChild(0, modify.getInput(), modify);
                String tableName;
                List<String> sourceExpressionList;
                // Simple projection over a table scan: update the table in place using the projection's filter.

                if (input instanceof CreateProjectionOp && input.getInput() instanceof ScanOp) {
                    // A projection directly over a scan updates the scanned table itself; the
                    // literal filter 1 is used when there is no WHERE clause so every row matches.
                    tableName = input.getInput().getOutputTableName();
                    CreateProjectionOp projectionOp = (CreateProjectionOp)input;
                    if (projectionOp.hasFilter())
                        filterList.add(projectionOp.getFilterStr());
                    else
                        filterList.add("1");
                    ssqInputs = projectionOp.getSsqInputs();
                    // SET values are the last N projection expressions, where N is the number of
                    // SET expressions; seven projected expressions and two SET columns give
                    // subList(5, 7). Math.max keeps the start at zero when the projection is
                    // shorter.
                    sourceExpressionList = new ArrayList<>(projectionOp.getExprList().subList(Math.max(0, projectionOp.getExprList().size() - modify.getSourceExpressionList().size()), projectionOp.getExprList().size()));
                    // With subquery inputs only the projection is dropped, so those inputs stay in
                    // relList; without them the whole list is cleared, since the update runs
                    // directly on the table.
                    if (ssqInputs != null && ssqInputs.size() > 0) {
                        removeLastRel(input);
                    } else {
                        relList.clear();
                    }
                    if(projectionOp.isParametrized)
                        isUpdateParametrized = true;
                } else {
                    // Do join-update
                    isJoinUpdate = true;
                    // A join-update writes to the real target table, reading new values through
                    // the input view named in view_name.
                    tableName = EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), rootSchema);

                    if (input instanceof CreateProjectionOp && isTargetTableMaterialized(input, tableName)) {
                        // Reset shard key at root level to __KI_RECORD_ID
                        CreateProjectionOp projectionOp = (CreateProjectionOp) input;
                        projectionOp.setShardKey("__KI_RECORD_ID");
                    }
                    // Here the update has an input operator and no filter list entry; the view
                    // already selects the rows.
                    inputOperator = input;
                    // use 'view_name' option in update_records command, and send table name as update records 'table_name' parameter
                    options.put("view_name", inputOperator.getOutputTableName());
                    sourceExpressionList = EndpointOpUtil.getColumnNames(modify.getInput().getRowType().getFieldList());
                }

                // After the two leading columns are dropped, position i of this list lines up with
                // update column i in the loop below.
                if (sourceExpressionList.contains("__KI_RECORD_ID")) {
                    // Remove the first two fields, which are __KI_RECORD_* columns
                    sourceExpressionList = sourceExpressionList.subList(2, sourceExpressionList.size());
                }

                Map<String,String> expressionsMap = new HashMap<>();
                getFieldMap(fieldList,"", null);
                for(int i=0; i < modify.getUpdateColumnList().size(); i++) {
                    // The index is -1 when the update column name is not a target field, which
                    // keeps that column out of the timestamp conversion.
                    int tgtTableColIndex = modify.getTable().getRowType().getFieldNames().indexOf(modify.getUpdateColumnList().get(i));
                    RexNode expr = modify.getSourceExpressionList().get(i);
                    // A non-null character literal assigned to a TIMESTAMP_WITH_LOCAL_TIME_ZONE
                    // column is sent as epoch milliseconds; quotes are stripped first, and the raw
                    // unquoted text is used if conversion returns null. Every other value takes
                    // the source expression at the same position.
                    if (expr instanceof RexLiteral && !((RexLiteral)expr).isNull() && expr.getType().getFamily() == SqlTypeFamily.CHARACTER && tgtTableColIndex >= 0 && fieldList.get(tgtTableColIndex).getType().getSqlTypeName() == SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE) {
                        // Inserted Timestamp column value should be Inserted as Epoch ms
                        String insertValue = expr.toString().replace("'", "");
                        RexBuilder rexBuilder = modify.getCluster().getRexBuilder();
                        Long epochMillis = stringToEpochMillis(rexBuilder, insertValue);
                        if (epochMillis != null)
                            expressionsMap.put(modify.getUpdateColumnList().get(i), epochMillis.toString());
                        else
                            expressionsMap.put(modify.getUpdateColumnList().get(i), insertValue);
                    }
                    else
                        expressionsMap.put(modify.getUpdateColumnList().get(i), sourceExpressionList.get(i));
                }

                // The update is parameterized if its projection was, or if any SET expression
                // holds a dynamic parameter.
                if (!isUpdateParametrized)
                    isUpdateParametrized = EndpointOpUtil.containsDynamicParam(modify.getSourceExpressionList());

                options.put("use_expressions_in_new_values_maps", "true");

                if (plannerSettings.isUpdateOnExistingPk())
                    options.put("update_on_existing_pk", "true");
                if (plannerSettings.isIgnoreExistingPk())
                    options.put("ignore_existing_pk", "true");

                // Register the table as updated in the query objects
                EndpointOpUtil.addQueryObject(rootSchema.getQueryPlanner().getQueryObjects(), tableName,
                        new base_table_info(object_info_kind.table, tableName, ImmutableList.of(PlannerUtils.TABLE_UPDATE)));
                // In the in-place case the input operator is null and the filter drives the
                // update; in the join case the filter list is empty and the view drives it.
                UpdateRecordsOp updateRecordsOp = new UpdateRecordsOp(getOperatorId(), inputOperator, ssqInputs, tableName, filterList, options, expressionsMap, isUpdateParametrized);
                relList.add(updateRecordsOp);
                return updateRecordsOp;
            case DELETE:
                log.trace("Handling Delete operation.");
                // Variables shared with the UPDATE case are reset so nothing from that case
                // carries over.
                inputOperator = null;
                options = new HashMap<>();
                input = visitChild(0, modify.getInput(), modify);
                filterList = new ArrayList<>();
                ssqInputs = null;
                boolean isDeleteParametrized = false;
                // A bare scan means DELETE without WHERE; the input node is read as a TableScan to
                // inspect its hints.
                if (input instanceof ScanOp) {
                    TableScan tScan = (TableScan)modify.getInput();
                    String src_table_name = ((ScanOp)input).getInputTableName();
                    tableName = EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), rootSchema);
                    //Only create a view and send for search if and only if a hint to that effect is set.
                    List<RelHint> recordIdScanHints = tScan.getHints()
                                     .stream()
                            .filter(hint -> hint.hintName.equalsIgnoreCase("ki_hint_record_id_scan"))
                            .collect(Collectors.toList());
                    // Only when a record-id-scan hint exists and the scanned table differs from
                    // the target is the delete driven by a view, with record_id_field taken from
                    // the hint's first option if present. Otherwise every record of the scanned
                    // table is deleted.
                    if (!recordIdScanHints.isEmpty() && !(src_table_name.equalsIgnoreCase(tableName))) {
                        options.put("view_name",((ScanOp)input).getInputTableName());
                        RelHint recordIdScanHint = recordIdScanHints.get(0);
                        if (!recordIdScanHint.listOptions.isEmpty())
                            options.put("record_id_field",recordIdScanHint.listOptions.get(0));
                    } else {
                        tableName = ((ScanOp)input).getInputTableName();
                        options.put("delete_all_records", "true");
                    }

                    // The scan is absorbed into the delete request, so it is not emitted as its
                    // own operator.
                    relList.clear();
                } else if (input instanceof FilterOp && input.getInput() instanceof ScanOp) {
                    tableName = input.getInput().getOutputTableName();
                    isDeleteParametrized = input.isParametrized();
                    filterList.add(((FilterOp)input).getFilterString(""));
                    relList.clear();
                } else if (input instanceof CreateProjectionOp && input.getInput() instanceof ScanOp) {
                    CreateProjectionOp projectionOp = (CreateProjectionOp)input;
                    ssqInputs = projectionOp.getSsqInputs();
                    // A projection without a filter deletes every record of the scanned table;
                    // with a filter, only matching records are deleted.
                    if (projectionOp.hasFilter()) {
                        tableName = input.getInput().getOutputTableName();
                        isDeleteParametrized = input.isParametrized();
                        filterList.add(((CreateProjectionOp)input).getFilterStr());
                    } else {
                        tableName = ((ScanOp)projectionOp.getInput()).getInputTableName();
                        options.put("delete_all_records", "true");
                    }

                    if (ssqInputs != null && ssqInputs.size() > 0) {
                        removeLastRel(input);
                    } else {
                        relList.clear();
                    }
                } else if (input instanceof CreateProjectionOp && input.getInput() instanceof JoinOp) {
                    tableName = EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), rootSchema);
                    // DELETE WITH JOIN case (using projection as original table view)
                    JoinOp joinOp = (JoinOp)input.getInput();
                    CreateProjectionOp projectionOp = (CreateProjectionOp)input;
                    if (isTargetTableMaterialized(input, tableName)) {
                        // Reset shard key at root level to __KI_RECORD_ID
                        projectionOp.setShardKey("__KI_RECORD_ID");
                    }
                    // check if join has outer-joins
                    boolean hasOuterJoins = false;
                    // Outer joins are found by substring match on the join expressions of every
                    // JoinOp already in relList; any expression containing left or right counts.
                    for(EndpointOperator operator : relList) {
                        if (operator instanceof JoinOp && ((JoinOp)operator).expressions.stream().anyMatch(x -> x.contains("outer") || x.contains("full_outer") || x.contains("left") || x.contains("right"))) {
                            hasOuterJoins = true;
                        }
                    }
                    // An outer join yields unmatched rows with no target record, so the filter is
                    // extended to drop them; an existing filter f becomes (f) AND NOT
                    // IS_NULL(__KI_RECORD_CONST_EXPR).
                    if (hasOuterJoins) {
                        // Adjust filter to prune empty-outer-join rows before sending for delete
                        String existingFilter = projectionOp.getFilterStr();
                        String pruneNulls = "NOT IS_NULL(__KI_RECORD_CONST_EXPR)";
                        if (existingFilter != null && !existingFilter.isEmpty())
                            projectionOp.setFilterStr("(" + existingFilter + ") AND " + pruneNulls);
                        else
                            projectionOp.setFilterStr(pruneNulls);
                    }
                    inputOperator = input;
                    // use 'view_name' option in delete_records command, and send table name as delete records 'table_name' parameter
                    options.put("view_name", inputOperator.getOutputTableName());
                } else {
                    // Any remaining shape is accepted only if it is a bare join; anything else is
                    // refused as a subquery.
                    tableName = EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), rootSchema);
                    // Don't support Subquery in DELETE statement.
                    if (input instanceof JoinOp) {
                        inputOperator = input;
                        // use 'view_name' option in delete_records command, and send table name as delete records 'table_name' parameter
                        options.put("view_name", inputOperator.getOutputTableName());
                    }
                    else
                        throw new RuntimeException("Sub-queries are not allowed in DELETE statement");
                }
                // The delete carries either a filter on a table or a view name, depending on which
                // branch above ran.
                DeleteRecordsOp deleteRecordsOp = new DeleteRecordsOp(getOperatorId(), inputOperator, ssqInputs, tableName, filterList, options, isDeleteParametrized);
                relList.add(deleteRecordsOp);
                return deleteRecordsOp;
            case MERGE:
                // Translate 'INSERT INTO ... ON DUPLICATE KEY UPDATE' (or ON CONFLICT .. DO UPDATE)
                // Case1: If ON CONFLICT is on PK column then we can push to C++ using 'append_records' procedure.
                // Case2: If ON CONFLICT is not on PK column then we need to do multi-step plan like;
                //        create_projection(JoinOp) --> append_records (for WHEN NOT MATCHED THEN) --> create_projection(WHERE MATCHED) --> update_records (for WHEN MATCHED THEN)

                log.trace("Handling MERGE operation (INSERT ... ON CONFLICT).");
                tableName = EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), rootSchema);

                // No update columns means ON CONFLICT DO NOTHING, which contributes no SET
                // expressions to the input width below.
                boolean isDoNothing = modify.getUpdateColumnList() == null || modify.getUpdateColumnList().isEmpty();
                int mergeUpdateCount = isDoNothing ? 0 : modify.getUpdateColumnList().size();

                // Detect if insert has a values-clause by checking if the join-projection output has at least as many columns as:
                // target columns (excluding __KI_RECORD_* system columns) + __KI_RECORD_* + update-column source expressions.
                // The target table may include 2 trailing system columns (__KI_RECORD_ID, __KI_RECORD_CONST_EXPR).
                List<RelDataTypeField> mergeTgtFields = modify.getTable().getRowType().getFieldList();
                int mergeSysColCount = 0;
                // Two trailing system columns are counted only when both of the last two target
                // names contain __KI_RECORD.
                if (mergeTgtFields.size() >= 2 &&
                    mergeTgtFields.get(mergeTgtFields.size() - 1).getName().contains("__KI_RECORD") &&
                    mergeTgtFields.get(mergeTgtFields.size() - 2).getName().contains("__KI_RECORD")) {
                    mergeSysColCount = 2;
                }
                int mergeActualTargetCols = mergeTgtFields.size() - mergeSysColCount;
                int mergeInputCount = modify.getInput().getRowType().getFieldCount();
                // With five target columns of which two are system columns and two update columns,
                // the input must have at least 3 + 2 + 2 = 7 columns; seven input columns mean a
                // values clause is present, five mean it is not.
                boolean hasInsertClause = mergeInputCount >= (mergeActualTargetCols + mergeSysColCount + mergeUpdateCount);

                // Determine if this is PK conflict or non-PK conflict
                boolean isPkConflict = false;
                // PK conflict needs the insert-on-conflict setting and equality between the first
                // key's columns and the configured conflict columns, compared case-insensitively;
                // key {id} matches ID, but key {a, b} does not match a alone.
                TalrotixTable kTable = modify.getTable().unwrap(TalrotixTable.class);
                if (kTable != null && plannerSettings.isPgInsertOnConflict()) {
                    List<ImmutableBitSet> keys = kTable.getStatistic().getKeys();
                    if (keys != null && !keys.isEmpty()) {
                        ImmutableBitSet pkBitSet = keys.get(0);
                        List<RelDataTypeField> tableFields = modify.getTable().getRowType().getFieldList();
                        Set<String> pkColumnNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                        for (int idx : pkBitSet) {
                            // Key positions beyond the row type are skipped rather than failing.
                            if (idx < tableFields.size()) {
                                pkColumnNames.add(tableFields.get(idx).getName());
                            }
                        }
                        Set<String> conflictColumnNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                        conflictColumnNames.addAll(plannerSettings.getPgInsertConflictColumns());
                        isPkConflict = pkColumnNames.equals(conflictColumnNames);
                    }
                }

                // A PK conflict is handled by one append whose options choose between ignoring or
                // updating rows with an existing primary key; the options map is replaced, so the
                // general settings flags are not added here.
                if (isPkConflict) {
                    // Case1: ON CONFLICT on PK column - push down to C++ via AppendRecordsOp with PK flag
                    log.trace("MERGE: PK conflict detected, using AppendRecordsOp with PK flag.");
                    options = new HashMap<>();
                    if (isDoNothing) {
                        // DO NOTHING: ignore existing PK records
                        options.put("ignore_existing_pk", "true");
                    } else {
                        // DO UPDATE: update on existing PK
                        options.put("update_on_existing_pk", "true");
                    }

                    EndpointOperator inputOp = visitChild(0, modify.getInput(), modify);
                    Map<String, String> fieldMap = new LinkedHashMap<>();

                    // Map each target column to the input column at the same position.
                    List<String> inputFieldNames = EndpointOpUtil.getColumnNames(
                            modify.getInput().getRowType().getFieldList());
                    List<RelDataTypeField> tgtFields = modify.getTable().getRowType().getFieldList();
                    int nInsertCols = tgtFields.size();
                    // Target columns map to input columns by position until the first __KI_RECORD
                    // column or the end of the input; LinkedHashMap keeps target column order.
                    for (int i = 0; i < nInsertCols && i < inputFieldNames.size(); i++) {
                        String fieldName = tgtFields.get(i).getName();
                        if (fieldName.startsWith("__KI_RECORD")) break;
                        fieldMap.put(fieldName, inputFieldNames.get(i));
                    }

                    AppendRecordsOp appendOp = new AppendRecordsOp(getOperatorId(), inputOp, null,
                            tableName, inputOp.getOutputTableName(), fieldMap, options, false);
                    relList.add(appendOp);
                    return appendOp;
                } else {
                    // Case2: ON CONFLICT on non-PK column - multi-step plan
                    // Pattern:
                    //   1. join-projection (created from visitChild below)
                    //   2. append_records (for WHEN NOT MATCHED → INSERT, only if values-clause present)
                    //   3. create_projection (with filter NOT IS_NULL(__KI_RECORD_CONST_EXPR), for WHEN MATCHED)
                    //   4. update_records (for WHEN MATCHED → UPDATE)
                    //
                    // If no INSERT clause (DO UPDATE only, no values), step 2 is skipped.
                    // If no UPDATE clause (DO NOTHING), steps 3-4 are skipped.
                    log.trace("MERGE: Non-PK conflict, using multi-step INSERT + UPDATE.");

                    // The converted input is the join projection that marks matched rows with a
                    // non-null __KI_RECORD_CONST_EXPR.
                    EndpointOperator joinOp = visitChild(0, modify.getInput(), modify);
                    EndpointOperator lastOp = joinOp;

                    // Step 2: WHEN NOT MATCHED → INSERT using append_records (only if values-clause present)
                    AppendRecordsOp insertOp = null;
                    if (hasInsertClause) {
                        Map<String, String> insertFieldMap = new LinkedHashMap<>();
                        // Map each target column to the join-projection column at the same position.
                        List<String> projFieldNames = EndpointOpUtil.getColumnNames(
                                modify.getInput().getRowType().getFieldList());
                        List<RelDataTypeField> tgtFields = modify.getTable().getRowType().getFieldList();
                        int nInsertCols = tgtFields.size(); // includes __KI_RECORD columns
                        for (int i = 0; i < nInsertCols && i < projFieldNames.size(); i++) {
                            String fieldName = tgtFields.get(i).getName();
                            if (fieldName.startsWith("__KI_RECORD")) break;
                            insertFieldMap.put(fieldName, projFieldNames.get(i));
                        }
                        Map<String, String> insertOptions = new HashMap<>();
                        // The append inserts only rows whose marker column is null, that is rows
                        // with no conflicting target record.
                        insertOptions.put("expression", "IS_NULL(__KI_RECORD_CONST_EXPR)");
                        if (plannerSettings.isUpdateOnExistingPk()) {
                            insertOptions.put("update_on_existing_pk", "true");
                        }
                        insertOp = new AppendRecordsOp(getOperatorId(), joinOp, null,
                                tableName, joinOp.getOutputTableName(), insertFieldMap, insertOptions, false);
                        relList.add(insertOp);
                        lastOp = insertOp;
                    }

                    if (!isDoNothing) {
                        // Step 3: create_projection - filter for WHEN MATCHED rows (NOT IS_NULL(__KI_RECORD_CONST_EXPR))
                        // If the target table is materialized from the join input, also set the shard-key to __KI_RECORD_ID.
                        EndpointOperator updateInput;
                        // Both branches build the same filtered projection over the join output
                        // with the same row type; the materialized case also sets the shard key.
                        if (joinOp instanceof CreateProjectionOp && isTargetTableMaterialized(joinOp, tableName)) {
                            CreateProjectionOp projectionOp = new CreateProjectionOp(
                                    getOperatorId(), joinOp, new ArrayList<>(),
                                    joinOp.getOutputTableName(), getResultTableId("Project_"),
                                    modify.getInput().getRowType(), null, null,
                                    modify.getInput().getRowType(), null, new HashMap<>(),
                                    plannerSettings, false, relOptCluster, true, null);
                            projectionOp.setShardKey("__KI_RECORD_ID");
                            projectionOp.setFilterStr("NOT IS_NULL(__KI_RECORD_CONST_EXPR)");
                            updateInput = projectionOp;
                            relList.add(updateInput);
                        } else {
                            CreateProjectionOp projectionOp = new CreateProjectionOp(
                                    getOperatorId(), joinOp, new ArrayList<>(),
                                    joinOp.getOutputTableName(), getResultTableId("Project_"),
                                    modify.getInput().getRowType(), null, null,
                                    modify.getInput().getRowType(), null, new HashMap<>(),
                                    plannerSettings, false, relOptCluster, true, null);
                            projectionOp.setFilterStr("NOT IS_NULL(__KI_RECORD_CONST_EXPR)");
                            updateInput = projectionOp;
                            relList.add(updateInput);
                        }

                        // Step 4: WHEN MATCHED → UPDATE using update_records
                        Map<String, String> updateOptions = new HashMap<>();
                        // The update reads new values through the filtered projection named in
                        // view_name.
                        updateOptions.put("view_name", updateInput.getOutputTableName());
                        updateOptions.put("use_expressions_in_new_values_maps", "true");
                        if (plannerSettings.isUpdateOnExistingPk()) {
                            updateOptions.put("update_on_existing_pk", "true");
                        }
                        if (plannerSettings.isIgnoreExistingPk()) {
                            updateOptions.put("ignore_existing_pk", "true");
                        }

                        // Build expressions map from the JoinProjection (the MATCHED side contains the UPDATE SET clause values)
                        // The update column source expressions are appended at the end of the joinProjection output
                        expressionsMap = new LinkedHashMap<>();
                        int updateCount = modify.getUpdateColumnList().size();
                        List<String> joinFieldNames = EndpointOpUtil.getColumnNames(
                                modify.getInput().getRowType().getFieldList());
                        // The update set values are the last updateCount columns of the join output
                        int updateStartIdx = joinFieldNames.size() - updateCount;
                        for (int i = 0; i < updateCount; i++) {
                            expressionsMap.put(modify.getUpdateColumnList().get(i), joinFieldNames.get(updateStartIdx + i));
                        }

                        // Register the table as updated in the query objects
                        EndpointOpUtil.addQueryObject(rootSchema.getQueryPlanner().getQueryObjects(), tableName,
                                new base_table_info(object_info_kind.table, tableName, ImmutableList.of(PlannerUtils.TABLE_UPDATE)));
                        // When an insert step exists it is passed as the update's subquery input;
                        // otherwise none is passed.
                        List<EndpointOperator> updateSsqInputs = insertOp != null
                                ? ImmutableList.of(insertOp) : null;
                        UpdateRecordsOp updateOp = new UpdateRecordsOp(getOperatorId(), updateInput,
                                updateSsqInputs, tableName, new ArrayList<>(), updateOptions, expressionsMap, false);
                        // The merge flag is added only when the update follows an insert step in
                        // the same plan.
                        if (hasInsertClause) {
                            updateOp.getOperatorOptions().put("is_merge_into", "true");
                        }
                        relList.add(updateOp);
                        lastOp = updateOp;
                    }

                    // With DO NOTHING and no values clause neither step runs, and the join
                    // operator itself is returned.
                    return lastOp;
                }
        }
        // Reached only for an operation the switch does not handle.
        throw new RuntimeException("Query not fully handled: " + modify);
    }

}
