/*
 * Plans a Calcite TableModify node as one or more endpoint operators and returns the last one.
 * Every operator is added to the shared relList, in the order it must run. The write operator
 * always goes last, and some UPDATE and DELETE paths first clear relList or call removeLastRel so
 * that the write runs against the table without a separate input step. INSERT splits into a VALUES
 * path, which carries the row data itself, and a query path, which appends rows read from another
 * table's output. When bind parameters carry expressions, the query path first stages the bound
 * values in a table. MERGE either appends while ignoring existing primary keys, or chains an
 * append of unmatched rows with a filtered projection and an update of matched rows.
 */
package org.apache.calcite.rel.rel2endpointop;
import com.google.common.collect.ImmutableList;
import com.midadex.Type;
import com.talrotix.planner.PlannerUtils;
import com.talrotix.planner.catalog.TalrotixSchema;
import com.talrotix.planner.catalog.TalrotixTable;
import com.talrotix.planner.config.PlannerSettings;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns relational nodes into endpoint operators. Table-modify nodes are handled for
 * INSERT, UPDATE, DELETE and MERGE.
 */
public class RelToEndpointConverter implements ReflectiveVisitor {
    /**
     * Used only for trace messages that record which branch a TableModify node takes.
     */
    private static final Logger log = LogManager.getLogger(RelToEndpointConverter.class.getName());

    /**
     * Ordered list of planned operators. Every branch of visit adds its write operator last; the
     * UPDATE and DELETE paths may first clear the list or drop its last entry.
     */
    private final List<EndpointOperator> relList;
    /**
     * Supplies the type derivation settings for VALUES inserts and the on-conflict settings for
     * MERGE, and is passed on to the projections that MERGE builds.
     */
    private final PlannerSettings plannerSettings;
    /**
     * Resolves table names to qualified names and gives access to the planner context, which the
     * INSERT path checks to see whether a procedure is being planned.
     */
    private final TalrotixSchema rootSchema;
    /**
     * Passed only to the CreateProjectionOp instances built for the update step of a MERGE.
     */
    private final RelOptCluster relOptCluster;

    /**
     * Pairs a Values node with the column indexes that hold default markers. tryUnwrapInsertInput
     * produces it, and the VALUES branch of INSERT passes defaultMarkerCols on to getInsertData.
     */
    private static final class UnwrappedInsert {
        final Values values;
        final Set<Integer> defaultMarkerCols;
        UnwrappedInsert(Values values, Set<Integer> defaultMarkerCols) {
            this.values = values;
            this.defaultMarkerCols = defaultMarkerCols;
        }
    }

    /**
     * Dispatches on the modify operation. Every case either returns the operator it added last or
     * throws, so the caller always gets the final step of the plan.
     */
    public EndpointOperator visit(TableModify modify) {
        log.trace("Visting TableModify node:" + modify.toString());

        // An empty VALUES input may be handled without further planning
        if ((modify.getInput() instanceof Values)  && ((Values)modify.getInput()).getTuples().isEmpty()) {
            // A null result means the helper declined the node, so the normal per-operation
            // handling below still runs even though the VALUES node has no tuples.
            EndpointOperator shortCircuited = visitTableModifyEmptyInput(modify);
            if (shortCircuited != null) {
                return shortCircuited;
            }
        }

        switch (modify.getOperation()) {
            case INSERT: {
                UnwrappedInsert unwrapped = tryUnwrapInsertInput(modify.getInput());
                // A null unwrap, or a VALUES node with zero tuples that got past the
                // short-circuit, sends the INSERT down the query path.
                if (unwrapped == null || unwrapped.values.getTuples().size() <= 0) {
                    // Input is not INSERT with VALUES or in case of SELECT
                    log.trace("Handling INSERT-SELECT operation.");
                    // Set only when bound values must first be staged in a result table. After
                    // that, the append reads from the staged data rather than from the
                    // projection's own input.
                    boolean isComplexAppendRecords = false;
                    EndpointOperator inputOperator = null;
                    // Holds the col_N fields of the staging table; later each one becomes the
                    // replacement for a KI_BIND_VAR placeholder.
                    List<RelDataTypeField> columnTypes = new ArrayList<>();

                    // (SELECT ?, ?, ... ) case: bind parameters over a VALUES row
                    if (modify.getInput() instanceof Calc && modify.getInput().getInput(0) instanceof Values && ((Values)(modify.getInput().getInput(0))).getTuples().size() > 0) {
                        Map<String, String> options = new HashMap<>();
                        // InsertBindParams.of may return null. In that case this block plans
                        // nothing, and the insert continues with the visit of the child below.
                        EndpointOpUtil.InsertBindParams bindParams = EndpointOpUtil.InsertBindParams.of(modify);
                        List<String> columnsList = new ArrayList<>();

                        if (bindParams != null) {
                            int paramCount = bindParams.paramCount;
                            boolean hasExprs = bindParams.hasExprs;
                            Map<Integer, String> dynamicParamColMap = bindParams.paramColumns;

                            if (!dynamicParamColMap.isEmpty()) {
                                // Parameter column names are collected in ascending key order. For
                                // example, the keys {2:b, 0:a} give the list a,b, which is later
                                // joined into the column string "a,b".
                                for (Integer key: dynamicParamColMap.keySet().stream().sorted().collect(Collectors.toList())    ) {
                                    String columnName = dynamicParamColMap.get(key);
                                    columnsList.add(columnName);
                                }
                            }

                            // Inside a procedure, hasExprs is always true because variables become bind variables
                            if (rootSchema.getQueryPlanner().getPlannerContext().isInPlanningProcedure()) {
                                hasExprs = true;
                            }

                            // With expressions, the parameter column names are discarded and
                            // replaced by synthetic names. For example, paramCount 3 gives col_0,
                            // col_1 and col_2, each typed by getColumnType, and createTable builds
                            // a result table with those columns.
                            if (hasExprs) {
                                Map<String, String> newTableOpts = new HashMap<>();
                                newTableOpts.put("is_result_table", "true");
                                columnsList.clear();

                                for (int index = 0; index < paramCount; index++) {
                                    String fieldName = "col_" + index;
                                    columnsList.add(fieldName);
                                    columnTypes.add(new RelDataTypeFieldImpl(fieldName, index, bindParams.getColumnType(modify, index, true)));
                                }

                                inputOperator = createTable(columnTypes, newTableOpts, null);
                                isComplexAppendRecords = true;
                            }

                            ArrayList<Object> data = new ArrayList<>();
                            addPkWriteOptions(options, true, true);

                            // Writes into the staging table when expressions are present,
                            // otherwise straight into the target. The data list is empty here, and
                            // the final true argument differs from the VALUES path, which passes
                            // false.
                            InsertRecordsOp insertRecordsOp = new InsertRecordsOp(getOperatorId(),
                                    inputOperator,
                                    isComplexAppendRecords ? inputOperator.getOutputTableName() : EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), rootSchema),
                                    data,
                                    options,
                                    columnsList != null && !columnsList.isEmpty() ? String.join(",", columnsList) : null,
                                    true);

                            this.relList.add(insertRecordsOp);
                            // Without expressions, this insert of bound values is the whole plan.
                            // With them, the staged insert becomes the input of the append built
                            // below.
                            if (!hasExprs) {
                                return insertRecordsOp;
                            }
                            inputOperator = insertRecordsOp;
                        }
                    }


                    // Visit the input and append its rows to the target table
                    EndpointOperator returnResult = visitChild(0, modify.getInput(), modify);
                    HashMap<String, String> fieldMap = new HashMap<>();
                    // Target column names in table order. Source expressions are paired with them
                    // by position.
                    List<String> tgtFieldList = getColumnNames(modify.getTable().getRowType().getFieldList());
                    Map<String, String> options = new HashMap<>();
                    List<EndpointOperator> ssqInputs = new ArrayList<>();
                    boolean isParametrized = false;
                    List<String> srcFieldList;
                    String inputTable;

                    // A projection that canBeUpgradedToAR is folded into the append. Its
                    // expressions become the source expressions, and its filter, sort key, limit
                    // and offset become append options; null or empty values are skipped.
                    if (returnResult instanceof CreateProjectionOp && ((CreateProjectionOp) returnResult).canBeUpgradedToAR()) {
                        CreateProjectionOp projectionOp = (CreateProjectionOp) returnResult;
                        isParametrized = projectionOp.isParametrized;
                        ssqInputs = projectionOp.getSsqInputs();
                        srcFieldList = ((CreateProjectionOp) returnResult).getExprList();
                        inputTable = ((CreateProjectionOp) returnResult).getInputTableName();
                        String filterStr = projectionOp.getFilterStr();

                        if (filterStr != null && filterStr.length() > 0) {
                            options.put("expression", filterStr);
                        }

                        String sortKey = projectionOp.getSortKey();

                        if (sortKey != null && sortKey.length() > 0) {
                            options.put("order_by", sortKey);
                        }

                        if (projectionOp.getLimit() != null && projectionOp.getLimit().length() > 0) {
                            options.put("limit", projectionOp.getLimit());
                        }

                        if (projectionOp.getOffset() != null && projectionOp.getOffset().length() > 0) {
                            options.put("offset", projectionOp.getOffset());
                        }

                        // Normally the append reads from the projection's input. In the staged
                        // case it keeps the insert operator as input and reads that operator's
                        // output table.
                        if (!isComplexAppendRecords) {
                            inputOperator = returnResult.getInput();
                        } else {
                            inputTable = inputOperator.getOutputTableName();
                        }
                    } else {
                        // No projection
                        srcFieldList = getColumnNames(modify.getInput().getRowType().getFieldList());
                        // Without a foldable projection, the visited operator's output table is
                        // read directly, and the input row type's column names serve as the source
                        // expressions.
                        inputTable = returnResult.getOutputTableName();
                        inputOperator = returnResult;
                    }

                    // Pairing is positional, so differing counts are rejected before any mapping
                    // is built. For example, 3 source columns against 4 target columns throws.
                    if (srcFieldList.size() != tgtFieldList.size()) {
                        throw new RuntimeException("Source and target table columns count do not match");
                    }

                    // Map KI_BIND_VAR(n) placeholders to the columns of the table holding the bound values
                    Map<String, String> newNames = new HashMap<>();

                    // Each KI_BIND_VAR(j) token is renamed to the j-th staging column. For
                    // example, KI_BIND_VAR(1) + 5 becomes col_1 + 5. Any staged input also marks
                    // the append as parametrized.
                    if (isComplexAppendRecords && columnTypes != null) {
                        for (int j = 0; j < columnTypes.size(); j++) {
                            String bindExpression = "KI_BIND_VAR(" + j + ")";
                            newNames.put(bindExpression, columnTypes.get(j).getName());
                        }

                        isParametrized = true;
                    }

                    for (int i = 0; i < srcFieldList.size(); i++) {
                        String sourceExpression = srcFieldList.get(i);

                        // Source expressions that contain KI_DEFAULT() get no entry in fieldMap,
                        // so their target column is not mapped by this append.
                        if (sourceExpression != null && sourceExpression.contains("KI_DEFAULT()")) {
                            continue;
                        }

                        for (Map.Entry entry: newNames.entrySet()) {
                            sourceExpression = StringUtils.replace(sourceExpression, entry.getKey().toString(), entry.getValue().toString());
                        }

                        // Source i maps to target column i after renaming. fieldMap therefore
                        // holds only target name to expression pairs.
                        fieldMap.put(tgtFieldList.get(i), sourceExpression);
                    }

                    addPkWriteOptions(options, true, true);

                    // Reads inputTable and writes into the qualified target table, carrying any
                    // ssq inputs taken from the folded projection.
                    AppendRecordsOp appendRecordsOp = new AppendRecordsOp(getOperatorId(),
                            inputOperator,
                            ssqInputs,
                            EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), rootSchema),
                            inputTable,
                            fieldMap,
                            options,
                            isParametrized);

                    this.relList.add(appendRecordsOp);
                    return appendRecordsOp;
                } else {
                    // Input is an insert with a VALUES clause e.g. INSERT INTO table VALUES
                    log.trace("Handling INSERT operation values clause.");

                    Values input = unwrapped.values;

                    // The target Type is derived from the VALUES node against the table's fields
                    // and column strategies; getInsertData then converts the tuples into row data
                    // using that type.
                    Type tgtType = EndpointOpUtil.getType(this.plannerSettings, input,
                            modify.getTable().getRowType().getFieldList(), false, null, modify.getTable().getColumnStrategies());

                    RelDataType tgtRowType = modify.getTable().getRowType();

                    Map<String, String> options = new HashMap<>();
                    // getInsertData receives the options map before the PK write options are
                    // added, and it also receives the default marker columns found during
                    // unwrapping.
                    ArrayList<Object> data = getInsertData(input, tgtType, tgtRowType, options, unwrapped.defaultMarkerCols);
                    addPkWriteOptions(options, true, true);

                    // Has no input operator and a null column list: the converted rows themselves
                    // are the payload.
                    InsertRecordsOp insertRecordsOp = new InsertRecordsOp(getOperatorId(),
                            null,
                            EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), rootSchema),
                            data,
                            options,
                            null,
                            false);

                    this.relList.add(insertRecordsOp);
                    return insertRecordsOp;
                }

            }
            case UPDATE: {
                log.trace("Handling UPDATE operation.");
                boolean isUpdateParametrized = false;
                boolean isJoinUpdate = false;
                List<String> filterList = new ArrayList<>();
                EndpointOperator inputOperator = null;
                List<EndpointOperator> ssqInputs = null;
                String tableName;
                Map<String, String> options = new HashMap<>();
                List<RelDataTypeField> fieldList = modify.getTable().getRowType().getFieldList();

                // The child is visited first, and the shape of the resulting operator decides how
                // the target table and the row selection are derived.
                EndpointOperator input = visitChild(0, modify.getInput(), modify);
                List<String> sourceExpressionList;

                if (!(input instanceof CreateProjectionOp && input.getInput() instanceof ScanOp)) {
                    // If source is subselect, not a projection or non-scan operator
                    isJoinUpdate = true;
                    // In the view case, the target name comes from the modify node's table,
                    // because the input is not a plain scan of it.
                    tableName = EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), rootSchema);

                    if (input instanceof CreateProjectionOp && isTargetTableMaterialized(input, tableName)) {
                        CreateProjectionOp projectionOp = (CreateProjectionOp) input;
                        projectionOp.setShardKey("__KI_RECORD_ID");
                    }

                    inputOperator = input;
                    options.put("view_name", inputOperator.getOutputTableName());
                    // In the view case there is one source expression per input column, named
                    // after the input row type's fields.
                    sourceExpressionList = getColumnNames(modify.getInput().getRowType().getFieldList());
                } else {
                    // When it's not a join. Handle cases +filter and +ssq
                    tableName = input.getInput().getOutputTableName();
                    CreateProjectionOp projectionOp = (CreateProjectionOp) input;

                    if (projectionOp.hasFilter()) {
                        filterList.add(projectionOp.getFilterStr());
                    } else {
                        // Without a filter, the list holds the string "1" rather than staying
                        // empty.
                        filterList.add("1");
                    }

                    ssqInputs = projectionOp.getSsqInputs();
                    // Only the trailing expressions are kept, one for each SET expression. For
                    // example, 7 projection expressions with 2 SET expressions gives subList(5,
                    // 7). Math.max keeps the start index at 0 or above.
                    sourceExpressionList = new ArrayList<>(projectionOp.getExprList().subList(Math.max(0, projectionOp.getExprList().size() - modify.getSourceExpressionList().size()), projectionOp.getExprList().size()));

                    // With ssq inputs, removeLastRel(input) is called instead of clearing relList.
                    // Without them, the list is cleared, because in this branch the update gets no
                    // input operator and relies on the filter instead.
                    if (ssqInputs != null && ssqInputs.size() > 0) {
                        removeLastRel(input);
                    } else {
                        relList.clear();
                    }

                    if (projectionOp.isParametrized) {
                        isUpdateParametrized = true;
                    }
                }

                // Drop the two leading record columns
                if (sourceExpressionList.contains("__KI_RECORD_ID")) {
                    // The first two entries are dropped whenever __KI_RECORD_ID appears anywhere
                    // in the list. For example, [__KI_RECORD_ID, r, e1, e2] becomes [e1, e2].
                    sourceExpressionList = sourceExpressionList.subList(2, sourceExpressionList.size());
                }

                Map<String, String> expressionsMap = new HashMap<>();
                getFieldMap(fieldList, "", null);

                for (int i = 0 ; i < modify.getUpdateColumnList().size(); i++) {
                    // SET columns are looked up by name in the target row type. indexOf returns -1
                    // for a missing name, which the timestamp check below excludes.
                    int tgtTableColIndex = modify.getTable().getRowType().getFieldNames().indexOf(modify.getUpdateColumnList().get(i));
                    RexNode expr = modify.getSourceExpressionList().get(i);

                    // Parse date time string to epoch millis if the target column is TIMESTAMP_WITH_LOCAL_TIME_ZONE
                    if (expr instanceof RexLiteral && !((RexLiteral) expr).isNull() &&
                            expr.getType().getFamily() == SqlTypeFamily.CHARACTER &&
                            tgtTableColIndex >= 0 && modify.getTable().getRowType().getFieldList().get(tgtTableColIndex).getType().getSqlTypeName() == SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE) {
                        // Quotes are stripped from the literal's text before parsing. When
                        // stringToEpochMillis returns null, the unquoted text is used as the
                        // expression instead.
                        String insertValue = expr.toString().replace("'", "");
                        RexBuilder rexBuilder = modify.getCluster().getRexBuilder();
                        Long epochMillis = stringToEpochMillis(rexBuilder, insertValue);
                        if (epochMillis != null) {
                            expressionsMap.put(modify.getUpdateColumnList().get(i), epochMillis.toString());
                        }
                        else {
                            expressionsMap.put(modify.getUpdateColumnList().get(i), insertValue);
                        }
                    } else {
                        // The i-th SET column takes the i-th trimmed source expression, so the two
                        // lists must be in the same order.
                        expressionsMap.put(modify.getUpdateColumnList().get(i), sourceExpressionList.get(i));
                    }
                }

                // Parametrization comes from the projection, or failing that from dynamic
                // parameters found in the SET expressions.
                if (!isUpdateParametrized) {
                    isUpdateParametrized = EndpointOpUtil.containsDynamicParam(modify.getSourceExpressionList());
                }

                addUpdateWriteOptions(options);
                addTablePermission(tableName, PlannerUtils.TABLE_UPDATE);

                // In the simple case, inputOperator is null and ssqInputs comes from the
                // projection. In the view case, inputOperator is the visited input and ssqInputs
                // stays null.
                UpdateRecordsOp updateRecordsOp = new UpdateRecordsOp(getOperatorId(),
                        inputOperator,
                        ssqInputs,
                        tableName,
                        filterList,
                        options,
                        expressionsMap,
                        isUpdateParametrized);

                relList.add(updateRecordsOp);
                return updateRecordsOp;
            }
            case DELETE: {
                log.trace("Handling Delete operation.");
                EndpointOperator inputOperator = null;
                String tableName;
                Map<String, String> options = new HashMap<>();
                EndpointOperator input = visitChild(0, modify.getInput(), modify);
                List<String> filterList = new ArrayList<>();
                List<EndpointOperator> ssqInputs = null;
                boolean isDeleteParametrized = false;

                // A bare scan deletes every record of the scanned table, unless the scan carries a
                // ki_hint_record_id_scan hint and reads a table other than the target. In that
                // case the delete goes through the scanned table as a view.
                if (input instanceof ScanOp) {
                    TableScan tScan = (TableScan) modify.getInput();
                    String src_table_name = ((ScanOp) input).getInputTableName();
                    tableName = EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), rootSchema);

                    if (tScan.getHints().stream().filter(hint -> (hint.hintName.equalsIgnoreCase("ki_hint_record_id_scan"))).collect(Collectors.toList()).isEmpty() ||
                            src_table_name.equalsIgnoreCase(tableName)) {
                        // Scenario: DELETE FROM t
                        tableName = ((ScanOp) input).getInputTableName();
                        options.put("delete_all_records", "true");
                    } else {
                        // Record-id scan over another table: delete through that view
                        options.put("view_name", ((ScanOp) input).getInputTableName());
                        // The first matching hint is used; its first list option, if there is one,
                        // becomes record_id_field.
                        RelHint recordIdScanHint = tScan.getHints().stream().
                                filter(hint -> (hint.hintName.equalsIgnoreCase("ki_hint_record_id_scan"))).collect(Collectors.toList()).get(0);

                        if (!recordIdScanHint.listOptions.isEmpty()) {
                            options.put("record_id_field", recordIdScanHint.listOptions.get(0));
                        }
                    }

                    // Neither scan case passes an input operator; the view case carries only the
                    // view_name option.
                    relList.clear();
                } else if (input instanceof FilterOp && input.getInput() instanceof ScanOp) {
                    // WHERE cond and delete all cases are okay
                    tableName = input.getInput().getOutputTableName();
                    // Parametrization and the filter text both come from the FilterOp, and the
                    // filter is rendered with an empty prefix.
                    isDeleteParametrized  = input.isParametrized();
                    filterList.add(((FilterOp)input).getFilterString(""));
                    relList.clear();
                } else if (input instanceof CreateProjectionOp && input.getInput() instanceof ScanOp) {
                    CreateProjectionOp projectionOp = (CreateProjectionOp) input;
                    ssqInputs = projectionOp.getSsqInputs();

                    // A projection directly over a scan deletes by its filter, or deletes all
                    // records of the scanned table when it has no filter.
                    if (projectionOp.hasFilter()) {
                        // DELETE FROM table WHERE col = ?
                        tableName = input.getInput().getOutputTableName();
                        isDeleteParametrized = input.isParametrized();
                        filterList.add(((CreateProjectionOp) input).getFilterStr());
                    } else {
                        // DELETE FROM table.
                        tableName = ((ScanOp) projectionOp.getInput()).getInputTableName();
                        options.put("delete_all_records", "true");
                    }

                    // relList is pruned the same way as in UPDATE: removeLastRel when there are
                    // ssq inputs, otherwise a full clear.
                    if (ssqInputs != null && ssqInputs.size() > 0) {
                        removeLastRel(input);
                    } else {
                        relList.clear();
                    }
                } else if (input instanceof CreateProjectionOp && input.getInput() instanceof JoinOp){
                    // for delete from t1 using t2 where...
                    tableName = EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), rootSchema);
                    JoinOp joinOp = ((JoinOp)input.getInput());
                    CreateProjectionOp projectionOp = (CreateProjectionOp)input;

                    if (isTargetTableMaterialized(input, tableName)) {
                        projectionOp.setShardKey("__KI_RECORD_ID");
                    }

                    // Outer joins are detected by substring over the expressions of every JoinOp
                    // in relList. For example, any expression containing left marks the plan as
                    // having outer joins.
                    boolean hasOuterJoins = false;

                    for (EndpointOperator operator: relList) {
                        if (operator instanceof JoinOp) {
                            if (((JoinOp)operator).expressions.stream().anyMatch(x -> x.contains("outer") ||
                                            x.contains("full_outer") || x.contains("left") || x.contains("right"))) {
                                hasOuterJoins = true;
                            }
                        }
                    }

                    // With outer joins, the projection filter gains NOT
                    // IS_NULL(__KI_RECORD_CONST_EXPR). For example, a > 1 becomes (a > 1) AND NOT
                    // IS_NULL(__KI_RECORD_CONST_EXPR), which drops rows where that column is null.
                    if(hasOuterJoins){
                        String existingFilter = projectionOp.getFilterStr();
                        String pruneNulls = "NOT IS_NULL(__KI_RECORD_CONST_EXPR)";

                        if (existingFilter != null && !existingFilter.isEmpty()) {
                            projectionOp.setFilterStr("(" + existingFilter + ") AND " + pruneNulls);
                        } else {
                            projectionOp.setFilterStr(pruneNulls);
                        }
                    }
                    inputOperator = input;
                    options.put("view_name", inputOperator.getOutputTableName());
                } else {
                    // else input is something like : DELETE FROM table WHERE col IN (SELECT correlated subQuery)
                    tableName = EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), rootSchema);
                    // A bare JoinOp input is deleted through its output view; any other shape is
                    // rejected.
                    if (input instanceof JoinOp) {
                        inputOperator = input;
                        options.put("view_name", inputOperator.getOutputTableName());
                    } else {
                        throw new RuntimeException("Sub-queries are not allowed in DELETE statement");
                    }
                }

                // filterList stays empty in the view, join and delete-all cases; row selection
                // then comes from the options.
                DeleteRecordsOp deleteRecordsOp = new DeleteRecordsOp(getOperatorId(),
                        inputOperator,
                        ssqInputs,
                        tableName,
                        filterList,
                        options,
                        isDeleteParametrized);

                relList.add(deleteRecordsOp);
                return deleteRecordsOp;
            }
            case MERGE: {
                log.trace("Handling MERGE operation (INSERT ... ON CONFLICT).");
                String tableName = EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), rootSchema);

                // Having no SET columns means DO NOTHING, so the update count is 0.
                boolean isDoNothing = modify.getUpdateColumnList() == null || modify.getUpdateColumnList().isEmpty();
                int mergeUpdateCount = isDoNothing ? 0 : modify.getUpdateColumnList().size();

                // Do we have an INSERT clause? If input has enough columns for target columns + system columns + SET columns
                List<RelDataTypeField> mergeTgtFields = modify.getTable().getRowType().getFieldList();
                int mergeSysColCount = 0;
                // Example: 5 target fields whose last two names contain __KI_RECORD give
                // mergeSysColCount 2 and mergeActualTargetCols 3. With 2 SET columns, an input of
                // 7 or more columns means there is an INSERT clause.
                if (mergeTgtFields.size() >= 2 &&
                        mergeTgtFields.get(mergeTgtFields.size() - 1).getName().contains("__KI_RECORD") &&
                        mergeTgtFields.get(mergeTgtFields.size() - 2).getName().contains("__KI_RECORD")) {
                    mergeSysColCount = 2;
                }
                int mergeActualTargetCols = mergeTgtFields.size() - mergeSysColCount;
                int mergeInputCount = modify.getInput().getRowType().getFieldCount();
                boolean hasInsertClause = mergeInputCount >= mergeActualTargetCols + mergeSysColCount + mergeUpdateCount;

                // Detect PK-conflict + DO NOTHING: use AppendRecordsOp with ignore_existing_pk
                boolean isPkConflict = false;
                TalrotixTable kTable = modify.getTable().unwrap(TalrotixTable.class);
                // A PK conflict needs on-conflict handling enabled and the table's first
                // statistics key to name exactly the configured conflict columns, ignoring case.
                // For example, key {0} over column K matches conflict column k.
                if (kTable != null && this.plannerSettings.isPgInsertOnConflict()) {
                    List<ImmutableBitSet> keys = kTable.getStatistic().getKeys();
                    if (keys != null && !keys.isEmpty()) {
                        ImmutableBitSet pkBitSet = keys.get(0);
                        List<RelDataTypeField> tableFields = modify.getTable().getRowType().getFieldList();
                        Set<String> pkColumnNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                        // Key indexes beyond the field list are skipped, so they cannot cause an
                        // out-of-range read.
                        for (int idx : pkBitSet) {
                            if (idx < tableFields.size()) {
                                pkColumnNames.add(tableFields.get(idx).getName());
                            }
                        }
                        Set<String> conflictColumnNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                        conflictColumnNames.addAll(this.plannerSettings.getPgInsertConflictColumns());
                        isPkConflict = pkColumnNames.equals(conflictColumnNames);
                    }
                }

                if (isPkConflict && isDoNothing) {
                    // PK conflict + DO NOTHING: use AppendRecordsOp with ignore_existing_pk
                    // so that rows with duplicate PKs are skipped
                    log.trace("MERGE: PK conflict + DO NOTHING, using AppendRecordsOp with ignore_existing_pk.");
                    Map<String, String> options = new HashMap<>();
                    options.put("ignore_existing_pk", "true");

                    // The input is visited here, only in this branch, so the path below visits it
                    // separately.
                    EndpointOperator inputOp = visitChild(0, modify.getInput(), modify);
                    Map<String, String> fieldMap = new LinkedHashMap<>();
                    List<String> inputFieldNames = getColumnNames(modify.getInput().getRowType().getFieldList());
                    // Map target data columns, by position, to the leading input columns,
                    // stopping at the first system column
                    List<RelDataTypeField> tgtFields = modify.getTable().getRowType().getFieldList();
                    int nInsertCols = tgtFields.size();
                    for (int i = 0; i < nInsertCols && i < inputFieldNames.size(); i++) {
                        String fieldName = tgtFields.get(i).getName();
                        if (fieldName.startsWith("__KI_RECORD")) break;
                        fieldMap.put(fieldName, inputFieldNames.get(i));
                    }
                    // Reads the visited input's output table, with no ssq inputs and no PK write
                    // options; ignore_existing_pk is the only option.
                    AppendRecordsOp appendOp = new AppendRecordsOp(getOperatorId(),
                            inputOp,
                            null,
                            tableName,
                            inputOp.getOutputTableName(),
                            fieldMap,
                            options,
                            false);
                    relList.add(appendOp);
                    return appendOp;
                }

                // Non-PK conflict or DO UPDATE: multi-step approach
                log.trace("MERGE: Non-PK conflict, using multi-step INSERT + UPDATE.");

                // Step 1: Visit the input (joined query)
                EndpointOperator joinOp = visitChild(0, modify.getInput(), modify);
                // Holds the most recent step. The result is the update step, else the insert step,
                // else the visited input when neither clause applies.
                EndpointOperator lastOp = joinOp;
                AppendRecordsOp insertOp = null;

                // Step 2: INSERT clause — append unmatched rows
                if (hasInsertClause) {
                    Map<String, String> insertFieldMap = new LinkedHashMap<>();
                    // Source columns: first N columns from the input, matched by position to target columns
                    List<String> projFieldNames = getColumnNames(modify.getInput().getRowType().getFieldList());
                    List<RelDataTypeField> tgtFields = modify.getTable().getRowType().getFieldList();

                    // Identify target table columns (excluding system/rowid columns)
                    int nInsertCols = tgtFields.size();
                    for (int i = 0; i < nInsertCols && i < projFieldNames.size(); i++) {
                        String fieldName = tgtFields.get(i).getName();
                        if (fieldName.startsWith("__KI_RECORD")) break;
                        insertFieldMap.put(fieldName, projFieldNames.get(i));
                    }

                    // IS_NULL(__KI_RECORD_CONST_EXPR) keeps only unmatched rows
                    Map<String, String> insertOptions = new HashMap<>();
                    insertOptions.put("expression", "IS_NULL(__KI_RECORD_CONST_EXPR)");
                    // The PK write options here use false, false, while the INSERT paths use true,
                    // true.
                    addPkWriteOptions(insertOptions, false, false);

                    // Appends from the join output into the target table, mapping columns by
                    // position as in the PK-conflict branch.
                    insertOp = new AppendRecordsOp(getOperatorId(),
                            joinOp,
                            null,
                            tableName,
                            joinOp.getOutputTableName(),
                            insertFieldMap,
                            insertOptions,
                            false);
                    relList.add(insertOp);
                    lastOp = insertOp;
                }

                // Step 3: UPDATE clause — filter matched rows and update SET columns
                if (!isDoNothing) {
                    // A projection filtered by NOT IS_NULL(__KI_RECORD_CONST_EXPR) keeps only matched rows
                    EndpointOperator updateInput;
                    // Both branches build the same filtered projection over the join output; only
                    // the materialized branch also shards it on __KI_RECORD_ID.
                    if (joinOp instanceof CreateProjectionOp && isTargetTableMaterialized(joinOp, tableName)) {
                        // Target table is materialized: shard the projection on the record id
                        CreateProjectionOp projectionOp = new CreateProjectionOp(getOperatorId(),
                                joinOp,
                                new ArrayList<>(),
                                joinOp.getOutputTableName(),
                                getResultTableId("Project_"),
                                modify.getInput().getRowType(),
                                null, null,
                                modify.getInput().getRowType(),
                                null,
                                new HashMap<>(),
                                this.plannerSettings,
                                false,
                                this.relOptCluster,
                                true,
                                null);
                        projectionOp.setShardKey("__KI_RECORD_ID");
                        projectionOp.setFilterStr("NOT IS_NULL(__KI_RECORD_CONST_EXPR)");
                        updateInput = projectionOp;
                        relList.add(updateInput);
                    } else {
                        CreateProjectionOp projectionOp = new CreateProjectionOp(getOperatorId(),
                                joinOp,
                                new ArrayList<>(),
                                joinOp.getOutputTableName(),
                                getResultTableId("Project_"),
                                modify.getInput().getRowType(),
                                null, null,
                                modify.getInput().getRowType(),
                                null,
                                new HashMap<>(),
                                this.plannerSettings,
                                false,
                                this.relOptCluster,
                                true,
                                null);
                        projectionOp.setFilterStr("NOT IS_NULL(__KI_RECORD_CONST_EXPR)");
                        updateInput = projectionOp;
                        relList.add(updateInput);
                    }

                    Map<String, String> updateOptions = new HashMap<>();
                    // The update reads matched rows through the projection's output view, not
                    // through a filter list.
                    updateOptions.put("view_name", updateInput.getOutputTableName());
                    addUpdateWriteOptions(updateOptions);

                    // SET expression map: the last input columns hold the SET values, in order
                    Map<String, String> expressionsMap = new LinkedHashMap<>();
                    int updateCount = modify.getUpdateColumnList().size();
                    List<String> joinFieldNames = getColumnNames(modify.getInput().getRowType().getFieldList());
                    // Example: 8 input columns and 2 SET columns give updateStartIdx 6, so the SET
                    // columns take input columns 6 and 7 by name.
                    int updateStartIdx = joinFieldNames.size() - updateCount;
                    for (int i = 0; i < updateCount; i++) {
                        expressionsMap.put(modify.getUpdateColumnList().get(i), joinFieldNames.get(updateStartIdx + i));
                    }

                    addTablePermission(tableName, PlannerUtils.TABLE_UPDATE);

                    // The UPDATE depends on the INSERT step, if there is one
                    List<EndpointOperator> updateSsqInputs = (insertOp != null) ? ImmutableList.of(insertOp) : null;
                    // The filter list is empty and the parametrized flag is false; row selection
                    // comes entirely from the projection filter behind the view.
                    UpdateRecordsOp updateOp = new UpdateRecordsOp(getOperatorId(),
                            updateInput,
                            updateSsqInputs,
                            tableName,
                            new ArrayList<>(),
                            updateOptions,
                            expressionsMap,
                            false);
                    // is_merge_into is set only when an insert step exists before this update.
                    if (hasInsertClause) {
                        // Mark this UPDATE as part of a MERGE INTO operation
                        updateOp.getOperatorOptions().put("is_merge_into", "true");
                    }
                    relList.add(updateOp);
                    lastOp = updateOp;
                }

                // With DO NOTHING and no INSERT clause, this returns the visited input unchanged.
                return lastOp;
            }
            default:
                // Any other operation is rejected with the node's text in the message.
                throw new RuntimeException("Query not fully handled: " + modify);
        }
    }

}
