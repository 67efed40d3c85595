/*
 * Turns a Calcite TableModify plan node into the endpoint operators that carry out an INSERT,
 * UPDATE, DELETE or INSERT ... ON CONFLICT (MERGE) against a target table. The visit method first
 * gives an empty VALUES input a chance to short-circuit, then dispatches on the operation. Most
 * paths convert the input subtree through visitChild and inspect the operator that comes back: a
 * projection, scan, filter or join. They then fold its table name, filter, ordering, limit and
 * expressions into one records operator. Every operator built here is appended to the shared
 * relList, and some paths clear or trim that list when the DML runs directly on the table.
 * Endpoint options come from PlannerSettings flags, added in the same pattern in each branch.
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
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements ReflectiveVisitor, so the visit overload used is chosen by the runtime type of the
 * plan node. Conversion state lives in relList and the final references below.
 */
public class RelToEndpointConverter implements ReflectiveVisitor {
  private static final Logger log = LogManager.getLogger(RelToEndpointConverter.class.getName());

  // We collect the resulting relationalOps in a list.
  private final List<EndpointOperator> relList;

  /**
   * Supplies every optional DML flag read in visit: primary-key handling, string truncation,
   * conflict predicates, update hint options and the ON CONFLICT columns. It is only read here,
   * never changed.
   */
  final private PlannerSettings plannerSettings;
  /**
   * Used to qualify table names through EndpointOpUtil.getQualifiedName. It also reaches the query
   * planner, whose planning context and query-object registry the INSERT, UPDATE and MERGE paths
   * consult.
   */
  final private TalrotixSchema rootSchema;
  /**
   * Passed to the filtered projections that the MERGE update step creates.
   */
  final private RelOptCluster relOptCluster;

  /**
   * Pairs a VALUES node with the set of column positions holding default markers, as returned by
   * tryUnwrapInsertInput. The set is passed unchanged to getInsertData alongside the VALUES rows.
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
   * Returns the operator that performs the DML, after appending it to relList. Operations other
   * than INSERT, UPDATE, DELETE and MERGE throw a RuntimeException at the end of the switch.
   */
  public EndpointOperator visit(TableModify modify) {
    log.trace("Visting TableModify node:" + modify.toString());

    // An INSERT...VALUES input without tuples may be handled without visiting the children.
    if (modify.getInput() instanceof Values
        && ((Values) modify.getInput()).getTuples().isEmpty()) {
      // A null result means visitTableModifyEmptyInput did not handle the empty input, so
      // conversion falls through to the normal switch below.
      EndpointOperator shortCircuited = visitTableModifyEmptyInput(modify);
      if (shortCircuited != null) {
        return shortCircuited;
      }
    }

    switch (modify.getOperation()) {
      case INSERT: {
        // Handle the typical SQL INSERT VALUES statement
        UnwrappedInsert unwrapped = tryUnwrapInsertInput(modify.getInput());
        // Only an unwrapped VALUES with at least one tuple takes this direct literal-insert path.
        // A null unwrap result, or zero tuples, goes to the INSERT-SELECT branch instead.
        if (unwrapped != null && unwrapped.values.getTuples().size() > 0) {
          log.trace("Handling INSERT operation values clause.");

          Values input = unwrapped.values;
          // Derives the record Type from the VALUES input, the target's field list and its column
          // strategies. That Type is then handed to getInsertData with the target row type to
          // build the rows.
          Type tgtType = EndpointOpUtil.getType(
              this.plannerSettings, input,
              modify.getTable().getRowType().getFieldList(), false,
              null, modify.getTable().getColumnStrategies());

          RelDataType tgtRowType = modify.getTable().getRowType();

          Map<String, String> options = new HashMap<>();
          // getInsertData receives the options map before the settings-driven options below are
          // added. Any same key put later by the flags therefore replaces what it may have set.
          ArrayList<Object> data =
              getInsertData(input, tgtType, tgtRowType, options, unwrapped.defaultMarkerCols);

          // Add update on existing PK option to the options map
          if (this.plannerSettings.isUpdateOnExistingPk())
            options.put("update_on_existing_pk", "true");

          // Add ignore existing PK option to the options map
          if (this.plannerSettings.isIgnoreExistingPk())
            options.put("ignore_existing_pk", "true");

          // Add PK conflict predicate higher option
          if (!this.plannerSettings.getPkConflictPredicateHigher().isEmpty())
            options.put("pk_conflict_predicate_higher", this.plannerSettings.getPkConflictPredicateHigher());

          // Add PK conflict predicate lower option
          if (!this.plannerSettings.getPkConflictPredicateLower().isEmpty())
            options.put("pk_conflict_predicate_lower", this.plannerSettings.getPkConflictPredicateLower());

          // Each flag adds its option only when enabled, so a disabled flag leaves the key absent
          // rather than set to false. The same pattern repeats in every branch of this method.
          if (this.plannerSettings.isTruncateStrings())
            options.put("truncate_strings", "true");

          // The input operator is null because the rows travel in data, and the column list is
          // null. The trailing flag is false here but true for the bound-parameter insert further
          // down.
          InsertRecordsOp insertRecordsOp = new InsertRecordsOp(getOperatorId(), null,
                                      EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), this.rootSchema),
                                      data,
                                      options,
                                      null, false);
          // Appending to relList and returning the same operator is the contract every branch of
          // this method follows.
          relList.add(insertRecordsOp);
          return insertRecordsOp;
        } else {
          log.trace("Handling INSERT-SELECT operation.");
          // See if this is a simple table move-type append where no transformation
          // is needed.
          // If not, we need to append records of the result of the input rel
          // to the given table.
          boolean isComplexAppendRecords = false;
          // Stays null for a plain append. With bound parameters that carry expressions, it is set
          // to the created staging table and then to the insert into it.
          EndpointOperator inputOperator = null;

          // Filled only when parameters are staged in a result table. Its names later rewrite
          // KI_BIND_VAR(j) references to col_j.
          List<RelDataTypeField> columnTypes = new ArrayList<>();
          // Only a Calc directly over a non-empty VALUES gets this bound-parameter handling. Any
          // other input goes straight to visitChild below.
          if (modify.getInput() instanceof Calc
              && modify.getInput().getInput(0) instanceof Values
              && ((Values) modify.getInput().getInput(0)).getTuples().size() > 0
          ) {

            Map<String, String> options = new HashMap<>();
            // InsertBindParams.of may return null, in which case nothing is built here and the
            // input is converted normally.
            EndpointOpUtil.InsertBindParams p = EndpointOpUtil.InsertBindParams.of(modify);
            List<String> columnsList = new ArrayList<>();

            if (p != null) {
              int paramCount = p.paramCount;
              boolean hasExprs = p.hasExprs;

              Map<Integer, String> dynamicParamColMap = p.paramColumns;
              if (! dynamicParamColMap.isEmpty()) {
                // Sorting the keys orders column names by parameter position, so the column list
                // lines up with parameter order. For example, keys {2:"b", 0:"a"} yield "a,b".
                for (Integer key : dynamicParamColMap.keySet().stream().sorted().collect(Collectors.toList())) {
                  String columnName = dynamicParamColMap.get(key);
                  columnsList.add(columnName);
                }
              }
              // Inside a planning procedure, parameters are always staged through a result table,
              // just as when they carry expressions.
              if (rootSchema.getQueryPlanner().getPlannerContext().isInPlanningProcedure()) {
                hasExprs = true;
              }
              if (hasExprs) {
                Map<String, String> newTableOpts = new HashMap<>();
                newTableOpts.put("is_result_table", "true");

                // The target column names collected above are discarded. The staging table uses
                // generated names col_0 through col_{n-1}, one per parameter, each typed by
                // getColumnType.
                columnsList.clear();
                for (int index = 0; index < paramCount; index++) {
                  String fieldName = "col_" + index;
                  columnsList.add(fieldName);
                  columnTypes.add(new RelDataTypeFieldImpl(fieldName, index, p.getColumnType(modify, index, true)));
                }

                // Create a result table for the bound parameter columns.
                inputOperator = createTable(columnTypes, newTableOpts, null);
                isComplexAppendRecords = true;
              }

              ArrayList<Object> data = new ArrayList<>();

              // Add update on existing PK option to the options map
              if (this.plannerSettings.isUpdateOnExistingPk())
                options.put("update_on_existing_pk", "true");

              // Add ignore existing PK option to the options map
              if (this.plannerSettings.isIgnoreExistingPk())
                options.put("ignore_existing_pk", "true");

              // Add PK conflict predicate higher option
              if (!this.plannerSettings.getPkConflictPredicateHigher().isEmpty())
                options.put("pk_conflict_predicate_higher", this.plannerSettings.getPkConflictPredicateHigher());

              // Add PK conflict predicate lower option
              if (!this.plannerSettings.getPkConflictPredicateLower().isEmpty())
                options.put("pk_conflict_predicate_lower", this.plannerSettings.getPkConflictPredicateLower());

              if (this.plannerSettings.isTruncateStrings())
                options.put("truncate_strings", "true");

              // Create the InsertRecordsOp.
              InsertRecordsOp insertRecordsOp
                  = new InsertRecordsOp(getOperatorId(),
                  inputOperator,
                  isComplexAppendRecords
                      ? inputOperator.getOutputTableName()
                      : EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), this.rootSchema),
                  data,
                  options,
                  (columnsList != null && !columnsList.isEmpty()) ? String.join(",", columnsList) : null,
                  true
              );

              relList.add(insertRecordsOp);
              // Without expressions, this insert of bound values is the whole statement. With
              // them, it only fills the staging table and becomes the input of the append built
              // after the child is visited.
              if (!hasExprs) {
                return insertRecordsOp;
              }
              inputOperator = insertRecordsOp;
            }
          }

          // The input subtree is converted even on the staging path, because the projection it
          // yields supplies the source expressions mapped into the target below.
          EndpointOperator returnResult = visitChild(0, modify.getInput(), modify);

          // See if the result previously implemented as a projection.
          HashMap<String, String> fieldMap = new HashMap<>();
          // Target column names come from the table row type, in order, and are paired by position
          // with the source list.
          List<String> tgtFieldList = getColumnNames(modify.getTable().getRowType().getFieldList());
          Map<String, String> options = new HashMap<>();
          List<EndpointOperator> ssqInputs = new ArrayList<>();
          boolean isParametrized = false;

          List< String > srcFieldList;
          String inputTable ;
          // A projection that canBeUpgradedToAR is folded into the append. Its expressions,
          // filter, ordering, limit and offset become the append's field map and options, and any
          // subquery inputs and parametrized flag carry over.
          if (returnResult instanceof CreateProjectionOp
              && ((CreateProjectionOp) returnResult).canBeUpgradedToAR()) {

            CreateProjectionOp projectionOp = (CreateProjectionOp) returnResult;
            isParametrized = projectionOp.isParametrized;
            ssqInputs = projectionOp.getSsqInputs();
            // Yes, it was. Take the projection's expressions and source table.
            srcFieldList = ((CreateProjectionOp) returnResult).getExprList();
            inputTable = ((CreateProjectionOp) returnResult).getInputTableName();

            // If the projection had a filter, retrieve it.
            String filterStr = projectionOp.getFilterStr();
            if (filterStr != null && filterStr.length() > 0)
              options.put("expression", filterStr);

            // Add the sort key, if one is present
            String sortKey = projectionOp.getSortKey();
            if (sortKey != null && sortKey.length() > 0)
              options.put("order_by", sortKey);

            // If the limit/offset is present
            if (projectionOp.getLimit() != null && projectionOp.getLimit().length() > 0)
              options.put("limit", projectionOp.getLimit());

            if (projectionOp.getOffset() != null && projectionOp.getOffset().length() > 0)
              options.put("offset", projectionOp.getOffset());

            // Reset input
            if (! isComplexAppendRecords) {
              // Reading from the projection's own input means the projection itself is not the
              // append's source. On the staging path, the input stays the staging insert and the
              // source table becomes the staging table.
              inputOperator = returnResult.getInput();
            } else {
              inputTable = inputOperator.getOutputTableName();
            }

          } else {
            // Otherwise the input's result table is copied column by column, using the input row
            // type's field names as the source expressions.
            srcFieldList = getColumnNames(modify.getInput().getRowType().getFieldList());
            inputTable = returnResult.getOutputTableName();
            inputOperator = returnResult;
          }

          // Positional mapping requires equal counts. For example, three source expressions for a
          // four-column target throw here.
          if (srcFieldList.size() != tgtFieldList.size()) {
            throw new RuntimeException("Source and target table columns count do not match");
          }

          Map<String, String> newNames = new HashMap<>();
          if (isComplexAppendRecords && columnTypes != null) {
            for (int j = 0; j < columnTypes.size(); j++) {
              // Each KI_BIND_VAR(j) in a source expression is rewritten to the staging column
              // col_j, so "KI_BIND_VAR(1) + 1" becomes "col_1 + 1". The closing parenthesis stops
              // KI_BIND_VAR(1) from matching inside KI_BIND_VAR(10).
              String bindExpression = "KI_BIND_VAR(" + j + ")";
              newNames.put(bindExpression, columnTypes.get(j).getName());
            }
            // The append is flagged as parametrized whenever parameters were staged, whatever the
            // projection reported.
            isParametrized = true;
          }

          for (int i = 0; i < srcFieldList.size(); ++i) {
            String sourceExpression = srcFieldList.get(i);
            // A column whose expression contains KI_DEFAULT() gets no entry in the field map, so
            // the append supplies no value for it.
            if (sourceExpression!= null && sourceExpression.contains("KI_DEFAULT()")) {
              continue;
            } else {
              for (Map.Entry entry: newNames.entrySet()) {
                sourceExpression = StringUtils.replace(sourceExpression,entry.getKey().toString(), entry.getValue().toString());
              }
            }

            // Keys are target column names, and source position i feeds target column i.
            fieldMap.put(tgtFieldList.get(i), sourceExpression);
          }

          // Add update on existing PK option to the options map
          if (this.plannerSettings.isUpdateOnExistingPk()) {
            options.put("update_on_existing_pk", "true");
          }

          // Add ignore existing PK option to the options map
          if (this.plannerSettings.isIgnoreExistingPk())
            options.put("ignore_existing_pk", "true");

          // Add PK conflict predicate higher option
          if (!this.plannerSettings.getPkConflictPredicateHigher().isEmpty())
            options.put("pk_conflict_predicate_higher", this.plannerSettings.getPkConflictPredicateHigher());

          // Add PK conflict predicate lower option
          if (!this.plannerSettings.getPkConflictPredicateLower().isEmpty())
            options.put("pk_conflict_predicate_lower", this.plannerSettings.getPkConflictPredicateLower());

          if (this.plannerSettings.isTruncateStrings())
            options.put("truncate_strings", "true");

          // ssqInputs is empty unless it was taken from the folded projection. inputTable is
          // either the projection's source, the staging table or the input result table.
          AppendRecordsOp appendRecordsOp
              = new AppendRecordsOp(getOperatorId(),
                  inputOperator,
                  ssqInputs,
                  EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), this.rootSchema),
                  inputTable,
                  fieldMap,
                  options,
                  isParametrized
              );

          relList.add(appendRecordsOp);
          return appendRecordsOp;
        }
      }

      case UPDATE: {
        log.trace("Handling UPDATE operation.");
        boolean isUpdateParametrized = false;
        boolean isJoinUpdate = false;

        List<String> filterList = new ArrayList<>();
        EndpointOperator inputOperator = null;
        List< EndpointOperator > ssqInputs = null;
        Map<String, String> options = new HashMap<>();
        String tableName;

        List<RelDataTypeField> fieldList = modify.getTable().getRowType().getFieldList();
        List<String> sourceExpressionList;
        EndpointOperator input = visitChild(0, modify.getInput(), modify);

        // regular update statement
        if (input instanceof CreateProjectionOp && input.getInput() instanceof ScanOp) {
          // A projection directly over a scan is a single-table update. The scanned table is
          // updated in place, using the projection's filter as the row predicate.
          tableName = input.getInput().getOutputTableName();
          // Check if the input has a filter
          CreateProjectionOp projectionOp = (CreateProjectionOp) input;
          if (projectionOp.hasFilter())
            filterList.add(projectionOp.getFilterStr());
          else
            filterList.add("1");  // put a true filter as a dummy

          // The projection's subquery inputs are kept for the update. The new values are the last
          // n projection expressions, where n is the number of SET expressions: six expressions
          // with two SET items take positions 4 and 5. Math.max keeps the start at 0 when the list
          // is shorter.
          ssqInputs = projectionOp.getSsqInputs();
          // Get the new value expression list

          sourceExpressionList = new ArrayList<>(((CreateProjectionOp) input).getExprList().subList(
              Math.max(0, ((CreateProjectionOp) input).getExprList().size() - modify.getSourceExpressionList().size()),
              ((CreateProjectionOp) input).getExprList().size()
          ));

          // Reset the list
          if (ssqInputs != null && ssqInputs.size() > 0) {
            // With subquery inputs, only removeLastRel is applied to the projection, so the other
            // operators stay in relList. Otherwise the whole list is cleared, because the update
            // runs on the scanned table itself.
            removeLastRel(input);
          } else {
            relList.clear();
          }

          if (projectionOp.isParametrized)
            isUpdateParametrized = true;

        } else {
          // it's a join
          isJoinUpdate = true;
          // this is a join update. So, we need to join the input with the table
          // and then perform the update.
          tableName = EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), this.rootSchema);

          // For a join update against a materialized target, the projection is sharded on
          // __KI_RECORD_ID before it serves as the update view.
          if (input instanceof CreateProjectionOp
              && isTargetTableMaterialized(input, tableName)) {
            CreateProjectionOp projectionOp = (CreateProjectionOp) input;
            projectionOp.setShardKey("__KI_RECORD_ID");
          }

          inputOperator = input;
          // The joined result is passed as view_name, so rows are selected through that view and
          // filterList stays empty.
          options.put("view_name", inputOperator.getOutputTableName());

          // The source expressions are here
          sourceExpressionList = getColumnNames(modify.getInput().getRowType().getFieldList());
        }

        // Remove the 1st two which are the record Ids
        if ( sourceExpressionList.contains("__KI_RECORD_ID")) {
          // The first two entries are dropped whenever __KI_RECORD_ID appears anywhere in the
          // list. For example, [__KI_RECORD_ID, x, a+1] becomes [a+1].
          sourceExpressionList = sourceExpressionList.subList(2, sourceExpressionList.size());
        }

        Map<String, String> expressionsMap = new HashMap<>();

        getFieldMap(fieldList, "", null);
        for (int i = 0; i < modify.getUpdateColumnList().size(); i++) {
          // indexOf returns -1 for a column missing from the target row type. That only disables
          // the timestamp conversion below.
          int tgtTableColIndex = modify.getTable().getRowType().getFieldNames().indexOf(modify.getUpdateColumnList().get(i));
          RexNode expr = modify.getSourceExpressionList().get(i);

          if (expr instanceof RexLiteral) {
            RexLiteral lit = (RexLiteral) expr;
            // A non-null character literal assigned to a TIMESTAMP WITH LOCAL TIME ZONE column is
            // sent as epoch milliseconds when stringToEpochMillis returns a value. Otherwise it is
            // sent as the text with quotes removed.
            if (!lit.isNull()
                && expr.getType().getFamily() == SqlTypeFamily.CHARACTER
                && tgtTableColIndex >= 0
                && modify.getTable().getRowType().getFieldList().get(tgtTableColIndex).getType().getSqlTypeName() == SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE)
            {
              // Removing every single quote also removes any quote inside the value itself, not
              // only the delimiters.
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
              // Other literals and all non-literal expressions use the generated expression at the
              // same position i, so sourceExpressionList must follow SET order.
              expressionsMap.put(modify.getUpdateColumnList().get(i), sourceExpressionList.get(i));
            }
          } else {
              expressionsMap.put(modify.getUpdateColumnList().get(i), sourceExpressionList.get(i));
          }
        }

        // A dynamic parameter among the SET expressions makes the update parametrized, even when
        // the projection was not.
        if(!isUpdateParametrized)
          isUpdateParametrized = EndpointOpUtil.containsDynamicParam(modify.getSourceExpressionList());

        // Set unconditionally, since expressionsMap values are generated expressions or converted
        // literals rather than plain values.
        options.put("use_expressions_in_new_values_maps", "true");

        // Add update on existing PK option to the options map
        if (this.plannerSettings.isUpdateOnExistingPk())
          options.put("update_on_existing_pk", "true");

        // Add ignore existing PK option to the options map
        if (this.plannerSettings.isIgnoreExistingPk())
          options.put("ignore_existing_pk", "true");

        // Truncation is added before the update hint options are merged, so a hint carrying the
        // same key replaces any flag set here.
        if (this.plannerSettings.isTruncateStrings())
          options.put("truncate_strings", "true");

        // Merge all hints in operatorOptions if any
        if (!this.plannerSettings.getUpdateHintOptions().isEmpty())
          options.putAll(this.plannerSettings.getUpdateHintOptions());

        // Add the query object with update access
        EndpointOpUtil.addQueryObject(this.rootSchema.getQueryPlanner().getQueryObjects(),
            tableName,
            new base_table_info(object_info_kind.table,
                tableName,
                ImmutableList.of(PlannerUtils.TABLE_UPDATE)));

        // inputOperator is null for a single-table update and the join projection otherwise.
        // filterList is empty on the join path.
        UpdateRecordsOp updateRecordsOp
            = new UpdateRecordsOp(getOperatorId(),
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
        Map<String, String> options = new HashMap<>();

        // Visit the input to the delete statement
        EndpointOperator input = visitChild(0, modify.getInput(), modify);
        String table_name;
        List<String> filterList = new ArrayList<>();
        List<EndpointOperator> ssqInputs = null;
        boolean isDeleteParametrized = false;

        // if input is scanop then this is delete all records from scanop's table and
        // if tscan is qualified delete this is qualified delete
        if (input instanceof ScanOp) {
          // A ScanOp result is expected to come from a TableScan input node; any other node would
          // fail this cast.
          TableScan tScan = (TableScan) modify.getInput();
          String src_table_name = ((ScanOp) input).getInputTableName();
          table_name = EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), this.rootSchema);
          // Collects the hints named ki_hint_record_id_scan, compared without regard to case.
          List<RelHint> recordIdScanHints =
              tScan.getHints().stream()
                  .filter(hint -> hint.hintName.equalsIgnoreCase("ki_hint_record_id_scan"))
                  .collect(Collectors.toList());

          // With no such hint, or when the scan reads the target itself, every record of the
          // scanned table is deleted. Otherwise the scanned table becomes the view, and the hint's
          // first list option, if any, names the record-id field.
          if (recordIdScanHints.isEmpty()
              || src_table_name.equalsIgnoreCase(table_name)
          ) {
            // This is a delete on the entire table
            table_name = ((ScanOp) input).getInputTableName();
            options.put("delete_all_records", "true");
          } else {
            // delete on target table using input as view
            options.put("view_name",((ScanOp) input).getInputTableName());
            // delete on record ids
            RelHint recordIdScanHint = recordIdScanHints.get(0);
            if (!recordIdScanHint.listOptions.isEmpty()) {
              options.put(
                  "record_id_field", recordIdScanHint.listOptions.get(0)
              );
            }
          }

          // Remove the entire list; the delete runs directly on the table.
          relList.clear();
        } else if (input instanceof FilterOp && input.getInput() instanceof ScanOp) {
          // A filter over a scan deletes the matching rows of the scanned table. The parametrized
          // flag is read from the scan, not from the filter.
          table_name = input.getInput().getOutputTableName();
          isDeleteParametrized = input.getInput().isParametrized();
          filterList.add(((FilterOp) input).getFilterString(""));
          relList.clear();
        } else if (input instanceof CreateProjectionOp && input.getInput() instanceof ScanOp) {
          CreateProjectionOp projectionOp = (CreateProjectionOp) input;
          // Save the inputs to the projection
          ssqInputs = projectionOp.getSsqInputs();
          // get its table and filter string
          if (projectionOp.hasFilter()) {
            // A filtered projection deletes only its matching rows, while an unfiltered one
            // deletes all records of the scanned table.
            table_name = input.getInput().getOutputTableName();
            isDeleteParametrized = input.isParametrized();
            filterList.add(((CreateProjectionOp) input).getFilterStr());
          } else {
            table_name = ((ScanOp) projectionOp.getInput()).getInputTableName();
            options.put("delete_all_records", "true");
          }
          // Reset the list
          if (ssqInputs != null && ssqInputs.size() > 0) {
            // As in UPDATE, subquery inputs keep relList apart from the projection. Otherwise the
            // list is cleared.
            removeLastRel(input);
          } else {
            relList.clear();
          }
        } else {
          // this is a join-delete
          // Delete using explicit join relation
          table_name = EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), this.rootSchema);

          // A projection over a join serves as the delete view and is sharded on __KI_RECORD_ID
          // for a materialized target.
          if (input instanceof CreateProjectionOp
              && input.getInput() instanceof JoinOp) {
            JoinOp joinOp = (JoinOp) input.getInput();
            CreateProjectionOp projectionOp = (CreateProjectionOp) input;

            if (isTargetTableMaterialized(input, table_name)) {
              projectionOp.setShardKey("__KI_RECORD_ID");
            }

            // Check whether any JoinOp in the list contains an outer join
            boolean hasOuterJoins = false;
            // Scans all of relList, not only this join, for join expressions containing outer,
            // full_outer, left or right. The test is a plain substring match on the expression
            // text.
            for (EndpointOperator operator : relList) {
              if (operator instanceof JoinOp &&
                  ((JoinOp) operator).expressions.stream().anyMatch(x -> x.contains("outer") || x.contains("full_outer") || x.contains("left") || x.contains("right"))
                ) {
                hasOuterJoins = true;
              }
            }

            // With outer joins, keep only the rows where __KI_RECORD_CONST_EXPR
            // is not null, i.e. the rows that matched the target table.
            if (hasOuterJoins) {
              // For example, an existing filter "a > 1" becomes "(a > 1) AND NOT
              // IS_NULL(__KI_RECORD_CONST_EXPR)". A null or empty filter becomes just the null
              // test.
              String existingFilter = (projectionOp).getFilterStr();
              String pruneNulls = "NOT IS_NULL(__KI_RECORD_CONST_EXPR)";

              // If there is no filter then construct one
              if (existingFilter == null
                  || (existingFilter != null && existingFilter.isEmpty())) {
                (projectionOp).setFilterStr(pruneNulls);
              } else {
                (projectionOp).setFilterStr("(" + existingFilter + ") AND " + pruneNulls);
              }
            }
            inputOperator = input;
            options.put("view_name", inputOperator.getOutputTableName());
          } else if (input instanceof JoinOp) {
            // A bare join is used as the view directly, without the outer-join pruning applied to
            // projections.
            inputOperator = input;
            options.put("view_name", inputOperator.getOutputTableName());
          } else
            throw new RuntimeException("Sub-queries are not allowed in DELETE statement");
        }

        // Every unsupported input shape has already thrown. inputOperator is non-null only on the
        // join paths, and filterList is non-empty only on the filtered paths.
        DeleteRecordsOp deleteRecordsOp =
            new DeleteRecordsOp(getOperatorId(),
                inputOperator,
                ssqInputs,
                table_name,
                filterList,
                options,
                isDeleteParametrized);

        relList.add(deleteRecordsOp);
        return deleteRecordsOp;
      }

      case MERGE:
        // Handle INSERT ... ON CONFLICT:
        //  - PK conflict + DO NOTHING -> AppendRecordsOp with ignore_existing_pk
        //  - otherwise                -> AppendRecordsOp for unmatched rows (if there is an
        //                                INSERT clause) + UpdateRecordsOp for matched rows
        {
          log.trace("Handling MERGE operation (INSERT ... ON CONFLICT).");
          // Use the fully-qualified name for correct DML routing
          String table_name = EndpointOpUtil.getQualifiedName(
              modify.getTable().getQualifiedName(), this.rootSchema);

          // Determine whether this is DO NOTHING (no update columns).
          boolean isDoNothing = modify.getUpdateColumnList() == null
              || modify.getUpdateColumnList().isEmpty();

          // Number of SET columns, zero for DO NOTHING.
          int mergeUpdateCount = isDoNothing ? 0 : modify.getUpdateColumnList().size();

          // Detect system columns on the target table.
          List<RelDataTypeField> mergeTgtFields = modify.getTable().getRowType().getFieldList();
          int mergeSysColCount = 0;
          // The target counts two system columns only when both of its last two field names
          // contain __KI_RECORD.
          if (mergeTgtFields.size() >= 2
              && mergeTgtFields.get(mergeTgtFields.size() - 1).getName().contains("__KI_RECORD")
              && mergeTgtFields.get(mergeTgtFields.size() - 2).getName().contains("__KI_RECORD")) {
            mergeSysColCount = 2;
          }
          int mergeActualTargetCols = mergeTgtFields.size() - mergeSysColCount;
          // The count test treats the input as inserted values, then system columns, then update
          // values. A 3-column target with 2 system columns and 2 SET items has an INSERT clause
          // only if the input has at least 7 fields.
          int mergeInputCount = modify.getInput().getRowType().getFieldCount();

          // INSERT clause exists when the input has at least nTarget + sys + nUpdate columns.
          boolean hasInsertClause = mergeInputCount >= mergeActualTargetCols + mergeSysColCount + mergeUpdateCount;

          // Check if the conflict target matches the table's PK columns.
          boolean isPkConflict = false;
          // PK matching is attempted only when the ON CONFLICT setting is on and the table
          // unwraps. Otherwise isPkConflict stays false and the insert-then-update path is taken.
          TalrotixTable kTable = modify.getTable().unwrap(TalrotixTable.class);
          if (kTable != null && this.plannerSettings.isPgInsertOnConflict()) {
            List<org.apache.calcite.util.ImmutableBitSet> keys = kTable.getStatistic().getKeys();
            if (keys != null && !keys.isEmpty()) {
              // Only the first key is treated as the primary key, and indices beyond the field
              // list are skipped.
              org.apache.calcite.util.ImmutableBitSet pkBitSet = keys.get(0);
              List<RelDataTypeField> tableFields = modify.getTable().getRowType().getFieldList();
              Set<String> pkColumnNames = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
              for (int idx : pkBitSet) {
                if (idx < tableFields.size()) {
                  pkColumnNames.add(tableFields.get(idx).getName());
                }
              }
              // Both sets ignore case and order, so conflict columns (ID, name) match a key on
              // (name, id). A subset or superset does not match.
              Set<String> conflictColumnNames = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
              conflictColumnNames.addAll(this.plannerSettings.getPgInsertConflictColumns());
              isPkConflict = pkColumnNames.equals(conflictColumnNames);
            }
          }

          // -----------------------------------------------------------------
          // PK conflict + DO NOTHING -> AppendRecordsOp(ignore_existing_pk)
          // -----------------------------------------------------------------
          if (isPkConflict && isDoNothing) {
            log.trace("MERGE: PK conflict + DO NOTHING, using AppendRecordsOp with ignore_existing_pk.");
            Map<String, String> options = new HashMap<>();
            options.put("ignore_existing_pk", "true");

            EndpointOperator inputOp = visitChild(0, modify.getInput(), modify);

            // Build field map from the projection output to target columns.
            Map<String, String> fieldMap = new java.util.LinkedHashMap<>();
            List<String> inputFieldNames = getColumnNames(modify.getInput().getRowType().getFieldList());
            List<RelDataTypeField> tgtFields = modify.getTable().getRowType().getFieldList();

            // Columns map by position until the first name starting with __KI_RECORD, which stops
            // the map. That column and every later one are left out.
            int nInsertCols = tgtFields.size();

            for (int i = 0; i < nInsertCols && i < inputFieldNames.size(); i++) {
              String fieldName = tgtFields.get(i).getName();
              if (fieldName.startsWith("__KI_RECORD")) {
                break;
              }
              fieldMap.put(fieldName, inputFieldNames.get(i));
            }

            // Reads directly from the converted input. Only ignore_existing_pk is set; the other
            // settings flags are not consulted on this path.
            AppendRecordsOp appendOp = new AppendRecordsOp(
                getOperatorId(),
                inputOp,
                null,
                table_name,
                inputOp.getOutputTableName(),
                fieldMap,
                options,
                false);
            relList.add(appendOp);
            return appendOp;
          }

          // -----------------------------------------------------------------
          // Otherwise: INSERT unmatched rows, then UPDATE matched rows
          // -----------------------------------------------------------------
          log.trace("MERGE: Non-PK conflict, using multi-step INSERT + UPDATE.");
          // Rows whose __KI_RECORD_CONST_EXPR is null count as unmatched in the target, and all
          // other rows as matched.
          EndpointOperator joinOp = visitChild(0, modify.getInput(), modify);

          // Step 1: INSERT rows without a match (IS_NULL(__KI_RECORD_CONST_EXPR))
          EndpointOperator lastOp = joinOp;
          AppendRecordsOp insertOp = null;

          if (hasInsertClause) {
            // Map target column name -> projection output column name (position-wise).
            Map<String, String> insertFieldMap = new java.util.LinkedHashMap<>();
            List<String> projFieldNames = getColumnNames(modify.getInput().getRowType().getFieldList());
            List<RelDataTypeField> tgtFields = modify.getTable().getRowType().getFieldList();
            int nInsertCols = tgtFields.size();

            for (int i = 0; i < nInsertCols && i < projFieldNames.size(); i++) {
              String fieldName = tgtFields.get(i).getName();
              if (fieldName.startsWith("__KI_RECORD")) {
                break;
              }
              insertFieldMap.put(fieldName, projFieldNames.get(i));
            }

            Map<String, String> insertOptions = new HashMap<>();
            // The insert appends only unmatched rows, using the same position-wise column map as
            // the DO NOTHING path.
            insertOptions.put("expression", "IS_NULL(__KI_RECORD_CONST_EXPR)");
            if (this.plannerSettings.isUpdateOnExistingPk()) {
              insertOptions.put("update_on_existing_pk", "true");
            }
            if (this.plannerSettings.isTruncateStrings()) {
              insertOptions.put("truncate_strings", "true");
            }

            insertOp =
                new AppendRecordsOp(
                    getOperatorId(),
                    joinOp,
                    null,
                    table_name,
                    joinOp.getOutputTableName(),
                    insertFieldMap,
                    insertOptions,
                    false);
            relList.add(insertOp);
            lastOp = insertOp;
          }

          // Step 2: UPDATE matched rows (NOT IS_NULL(__KI_RECORD_CONST_EXPR)).
          if (!isDoNothing) {
            // When the target table is materialized, shard the projection on the record id.
            EndpointOperator updateInput;
            // Both branches build the same filtered projection over the converted input. The
            // materialized case also shards it on __KI_RECORD_ID.
            if (joinOp instanceof CreateProjectionOp
                && isTargetTableMaterialized(joinOp, table_name)) {
              CreateProjectionOp projectionOp = new CreateProjectionOp(
                  getOperatorId(),
                  joinOp,
                  new ArrayList<>(),
                  joinOp.getOutputTableName(),
                  getResultTableId("Project_"),
                  modify.getInput().getRowType(),
                  null,
                  null,
                  modify.getInput().getRowType(),
                  null,
                  new HashMap<String, String>(),
                  this.plannerSettings,
                  false,
                  this.relOptCluster,
                  true,
                  null
              );
              projectionOp.setShardKey("__KI_RECORD_ID");
              projectionOp.setFilterStr("NOT IS_NULL(__KI_RECORD_CONST_EXPR)");
              updateInput = projectionOp;
              relList.add(updateInput);
            } else {
              CreateProjectionOp projectionOp = new CreateProjectionOp(
                  getOperatorId(),
                  joinOp,
                  new ArrayList<>(),
                  joinOp.getOutputTableName(),
                  getResultTableId("Project_"),
                  modify.getInput().getRowType(),
                  null,
                  null,
                  modify.getInput().getRowType(),
                  null,
                  new HashMap<String, String>(),
                  this.plannerSettings,
                  false,
                  this.relOptCluster,
                  true,
                  null
              );
              projectionOp.setFilterStr("NOT IS_NULL(__KI_RECORD_CONST_EXPR)");
              updateInput = projectionOp;
              relList.add(updateInput);
            }

            Map<String, String> updateOptions = new HashMap<>();
            // The filtered projection is the view through which matched target rows are updated.
            updateOptions.put("view_name", updateInput.getOutputTableName());
            updateOptions.put("use_expressions_in_new_values_maps", "true");

            if (this.plannerSettings.isUpdateOnExistingPk()) {
              updateOptions.put("update_on_existing_pk", "true");
            }
            if (this.plannerSettings.isIgnoreExistingPk()) {
              updateOptions.put("ignore_existing_pk", "true");
            }
            if (this.plannerSettings.isTruncateStrings()) {
              updateOptions.put("truncate_strings", "true");
            }
            if (!this.plannerSettings.getUpdateHintOptions().isEmpty()) {
              updateOptions.putAll(this.plannerSettings.getUpdateHintOptions());
            }

            // The update values are the trailing fields of the input row type.
            Map<String, String> expressionsMap = new java.util.LinkedHashMap<>();
            int updateCount = modify.getUpdateColumnList().size();
            List<String> joinFieldNames = getColumnNames(modify.getInput().getRowType().getFieldList());
            // SET values are the last updateCount input fields. For example, ten fields with two
            // SET columns take fields 8 and 9.
            int updateStartIdx = joinFieldNames.size() - updateCount;

            for (int i = 0; i < updateCount; i++) {
              expressionsMap.put(modify.getUpdateColumnList().get(i), joinFieldNames.get(updateStartIdx + i));
            }

            EndpointOpUtil.addQueryObject(this.rootSchema.getQueryPlanner().getQueryObjects(),
                table_name,
                new base_table_info(object_info_kind.table,
                    table_name,
                    ImmutableList.of(PlannerUtils.TABLE_UPDATE)));

            // The insert step, if any, runs as an input of the update.
            List<EndpointOperator> updateSsqInputs =
                insertOp != null ? ImmutableList.of(insertOp) : null;

            // Stays empty because row selection comes from the view_name projection rather than a
            // filter.
            List<String> updateJoinFilters = new ArrayList<>();

            UpdateRecordsOp updateOp = new UpdateRecordsOp(
                getOperatorId(),
                updateInput,
                updateSsqInputs,
                table_name,
                updateJoinFilters,
                updateOptions,
                expressionsMap,
                false
            );
            // is_merge_into is set only when an insert step precedes the update.
            if (hasInsertClause) {
              updateOp.getOperatorOptions().put("is_merge_into", "true");
            }
            relList.add(updateOp);
            lastOp = updateOp;
          }
          // Returns the update when there are SET columns, else the insert, else the converted
          // input itself.
          return lastOp;
        }

      // Any other TableModify operation is rejected with the node in the message.
      default:
        throw new RuntimeException("Query not fully handled: "
            + modify);
    }
  }

}
