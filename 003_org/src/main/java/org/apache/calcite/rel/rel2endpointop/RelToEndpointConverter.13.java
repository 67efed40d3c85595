/*
 * Turns relational plan nodes into a flat, ordered list of endpoint operators in relList, while
 * equivMap records which operator produces each node's output. The helpers here share one counter
 * that numbers operators and result tables. They build the type and table operators for result
 * sets, number output columns, and plan scalar subquery inputs ahead of the expressions that use
 * them. They also assemble write options for primary keys and updates, and decide how projections
 * are sharded across exchanges. Once the list is complete, with its root last, addExplainOptions
 * adds settings-driven options and addClearTableRequests records which temporary tables each
 * operator's index may clear.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.google.common.collect.ImmutableList;
import com.midadex.Type;
import com.midadex.protocol.base_table_info;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.TalrotixPlannerContext;
import com.talrotix.planner.PlannerUtils;
import com.talrotix.planner.catalog.TalrotixSchema;
import com.talrotix.planner.config.PlannerSettings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.avro.generic.IndexedRecord;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.TableModify;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.logical.TalrotixExchange;
import org.apache.calcite.rel.physical.PhysicalPlacement;
import org.apache.calcite.rel.physical.ShardingTrait;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeUtil;
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Calcite's ReflectiveVisitor is a marker interface, so the visit methods on this class are found
 * and dispatched by reflection rather than through an inherited signature.
 */
public class RelToEndpointConverter implements ReflectiveVisitor {

    final private static Logger log = LogManager.getLogger(RelToEndpointConverter.class.getName());

    /**
     * Operators in emission order. Several helpers treat the last element as the most recently
     * emitted operator, and addClearTableRequests treats it as the root.
     */
    private final List<EndpointOperator> relList;
    /**
     * Keyed by reference identity, so two structurally equal RelNodes get separate entries.
     */
    private final IdentityHashMap<RelNode, EndpointOperator> equivMap;
    private final PlannerSettings plannerSettings;
    /**
     * Holds one list per operator position, filled by addClearTableRequests with the output tables
     * that become removable after the operator at that position.
     */
    private final List<List<String>> clearTableList = new ArrayList<List<String>>();
    private final RexToStringConverter rexToStringConverter;
    private final TalrotixSchema rootSchema;
    private final RelOptCluster relOptCluster;
    /**
     * Shared by getOperatorId and getResultTableId. A result table name therefore carries the id
     * most recently handed out.
     */
    private Integer counter = 0;
    /**
     * Set to true while a scalar subquery plan is built in getInputsList, then restored to its
     * previous value.
     */
    private boolean processingSSQ;
    /**
     * Read by reshardTableFunctionInput. While it is false, that method leaves projections
     * unchanged.
     */
    private boolean processingTblFuncScanInputs = false;

    /**
     * Emits a no-op endpoint op in place of a write whose input is a
     * {@code Values} with no rows. INSERT and DELETE become no-ops via a
     * literal-false filter ({@code 1=0}); UPDATE additionally assigns every
     * updated column to itself. Returns null for any other operation.
     */
    private EndpointOperator visitTableModifyEmptyInput(TableModify modify)
    {
        String tableName = EndpointOpUtil.getQualifiedName(modify.getTable().getQualifiedName(), rootSchema);
        log.trace("TableModify over empty Values — emitting no-op {} on {}.",
                  modify.getOperation(), tableName);
        switch (modify.getOperation()) {
            case INSERT: {
                Map<String, String> options = new HashMap<String, String>();
                options.put("expression", "1=0");
                Map<String, String> fieldMap = new HashMap<String, String>();
                // Every target column maps to itself, so the append keeps the table's full column
                // shape while the false filter selects no rows.
                for (RelDataTypeField field : modify.getTable().getRowType().getFieldList()) {
                    fieldMap.put(field.getName(), field.getName());
                }
                // The operator has a null input and an empty input list, and it names the table as
                // both its source and its target.
                AppendRecordsOp appendOp = new AppendRecordsOp(getOperatorId(), null, new ArrayList<EndpointOperator>(),
                                                               tableName,
                                                               tableName, fieldMap, options, false);
                relList.add(appendOp);
                return appendOp;
            }
            case UPDATE: {
                List<String> filterList = new ArrayList<String>();
                filterList.add("1=0");
                Map<String, String> options = new HashMap<String, String>();
                options.put("use_expressions_in_new_values_maps", "true");
                // Hint options are merged after the default key, so a hint with the same key
                // replaces it.
                if (!plannerSettings.getUpdateHintOptions().isEmpty()) {
                    options.putAll(plannerSettings.getUpdateHintOptions());
                }
                Map<String, String> expressionsMap = new HashMap<String, String>();
                for (String col : modify.getUpdateColumnList()) {
                    expressionsMap.put(col, col);
                }
                // Within this method, only UPDATE registers a table permission. INSERT and DELETE
                // do not call addTablePermission.
                addTablePermission(tableName, PlannerUtils.TABLE_UPDATE);
                UpdateRecordsOp updateOp = new UpdateRecordsOp(getOperatorId(), null, null, tableName,
                                                               filterList, options, expressionsMap, false);
                relList.add(updateOp);
                return updateOp;
            }
            case DELETE: {
                List<String> filterList = new ArrayList<String>();
                filterList.add("1=0");
                DeleteRecordsOp deleteOp = new DeleteRecordsOp(getOperatorId(), null, null, tableName,
                                                               filterList, new HashMap<String, String>(), false);
                relList.add(deleteOp);
                return deleteOp;
            }
            // Any other operation yields null and appends nothing to relList.
            default:
                return null;
        }
    }

    /**
     * Builds the name as prefix plus the current counter. For example, with counter 7 and prefix
     * "Table_" the base name is "Table_7".
     */
    private String getResultTableId(String prefix) {
        String tableName = prefix + counter;
        String tempSchemaName = plannerSettings.getTempSchemaName();

        // Outside comparable explain, a random UUID with dashes turned into underscores is
        // appended, so repeated runs get distinct names. Comparable explain keeps the name
        // deterministic.
        if( !plannerSettings.isComparableExplain() )
            tableName += "_" + java.util.UUID.randomUUID().toString().replace("-", "_");

        // If we are asked to put the temporary table in a certain schema, prepend the schema name
        if( !tempSchemaName.isEmpty() )
            tableName = tempSchemaName + "." + tableName;

        return tableName;
    }

    /**
     * Pre-increment, so the first id is 1 and ids rise in allocation order.
     */
    private Integer getOperatorId() {
        return ++counter;
    }

    /**
     * Emits a {@link CreateTypeOp} carrying the {@code fieldsList} column shape,
     * then a {@link CreateTableOp} that allocates a result table with
     * {@code optionsMap}, and returns the latter.
     */
    private CreateTableOp createTable(List<RelDataTypeField> fieldsList,
                                      Map<String, String> optionsMap, EndpointOperator x) {
        // The column properties of the computed type travel with the CreateTypeOp, keyed by column
        // name.
        Type finalType = EndpointOpUtil.getType(plannerSettings, null, fieldsList, false, null, null);
        Map<String, List<String>> properties = new HashMap<String, List<String>>();
        for (Type.Column column : finalType.getColumns()) {
            properties.put(column.getName(), column.getProperties());
        }
        // The type operator takes x as its input, and the table operator takes the type operator,
        // so the emitted order is x, then the type, then the table.
        EndpointOperator typeOp = new CreateTypeOp(getOperatorId(), x,
                                                   EndpointOpUtil.getTypeSchema(finalType), properties, null);
        relList.add(typeOp);
        // Java evaluates arguments left to right, so the id is allocated before the name is built.
        // With counter 3, the type op gets 4, the table op gets 5, and the table is named
        // "Table_5", plus a UUID suffix unless explain is comparable.
        CreateTableOp tableOp = new CreateTableOp(getOperatorId(), typeOp, getResultTableId("Table_"), "", optionsMap, false);
        relList.add(tableOp);
        return tableOp;
    }

    private ArrayList<String> getColumnNames(List<RelDataTypeField> fieldList) {
        return EndpointOpUtil.getColumnNames(fieldList, plannerSettings);
    }

    /**
     * Replaces "$" with "_" in each field name before prefixing. For example, "EXPR$0" with prefix
     * "t." becomes "t.EXPR_0".
     */
    private HashMap<Integer, String> getFieldMap(List<RelDataTypeField> fieldList, String prefix, Map<Integer, String> oldFieldMap) {
        List<String> names = new ArrayList<String>(fieldList.size());
        for (RelDataTypeField field : fieldList) {
            names.add(field.getName().replace("$", "_"));
        }
        return getStringFieldMap(names, prefix, oldFieldMap);
    }

    /**
     * New entries are numbered after the existing ones, which assumes the old map's keys run from
     * 0 to size-1. For example, old {0:a, 1:b} plus fieldList [c] with prefix "t." gives {0:a,
     * 1:b, 2:t.c}.
     */
    private HashMap<Integer, String> getStringFieldMap(List<String> fieldList, String prefix, Map<Integer, String> oldFieldMap) {
        int i = 0;
        // LinkedHashMap keeps the entries in insertion order, which is the column order.
        LinkedHashMap<Integer, String> fieldMap = new LinkedHashMap<Integer, String>();

        if (oldFieldMap != null && oldFieldMap.size() > 0) {
            fieldMap.putAll(oldFieldMap);
            i = fieldMap.size();
        }

        for (String field : fieldList) {
            fieldMap.put(i, prefix + field);
            i++;
        }
        log.debug(" getFieldMap :" + fieldMap);
        return fieldMap;
    }

    /**
     * Collects the plan inputs needed by every KI_SSQ_VAR call in expr. Each call's subplan is
     * built through getPlan and its final operator is returned as an extra input.
     */
    private List<EndpointOperator> getInputsList(RexNode expr, RexProgram program, Map<Integer, String> fieldMap,
                                                 RelOptPlanner planner) {
        TalrotixPlannerContext plannerContext = (TalrotixPlannerContext) planner.getContext();
        Map<String, RelNode> ssqMap = plannerContext.getSsqMap();
        final List<RexCall> ssqFunctions = new ArrayList<RexCall>();
        expr.accept(new RexVisitorImpl<Void>(true) {
            @Override
            public Void visitCall(RexCall call)
            {
                // Returning without visiting the operands means a KI_SSQ_VAR call nested inside
                // another one's operands is not collected separately.
                if (call.getOperator().getName().equals("KI_SSQ_VAR")) {
                    ssqFunctions.add(call);
                    return null;
                }
                return super.visitCall(call);
            }
        });
        List<EndpointOperator> inputOperators = new ArrayList<EndpointOperator>();
        boolean isCTAS = plannerSettings.isCTAS();
        // CTAS mode is switched off while the subquery plans are built, then restored afterwards.
        plannerSettings.setCTAS(false);
        for (RexCall ssqFunction : ssqFunctions) {

            // The first operand, rendered as a string with single quotes removed, is both the key
            // into ssqMap and the tag the result is saved under.
            String ssqVar = rexToStringConverter.convertExprToStr(program, ssqFunction.getOperands().get(0),
                                                                  fieldMap).replaceAll("'", "");
            boolean oldProcessingSSQ = this.processingSSQ;
            this.processingSSQ = true;
            // Uses a local list that shadows the field, so the subplan's operators do not end up
            // in this converter's relList through this variable.
            List<EndpointOperator> relList = getPlan(ssqMap.get(ssqVar));
            this.processingSSQ = oldProcessingSSQ;
            // The subplan must end with a GetRecordsByColumnOp; any other final operator fails
            // this cast.
            GetRecordsByColumnOp finalOp = (GetRecordsByColumnOp) relList.get(relList.size() - 1);
            finalOp.setEncoding("binary");
            Map<String, String> options = new HashMap<String, String>();
            options.put("save_ssq_by_tag", ssqVar);
            options.put("single_value", "true");
            // The existing operator options are applied last, so any key they share with the two
            // defaults replaces the default.
            options.putAll(finalOp.getOperatorOptions());
            finalOp.setOperatorOptions(options);
            inputOperators.add(finalOp);
        }
        plannerSettings.setCTAS(isCTAS);
        return inputOperators;
    }

    /**
     * Concatenates the inputs for each expression, in list order.
     */
    private List<EndpointOperator> getInputsList(List<RexNode> exprList, RexProgram program, Map<Integer, String> fieldMap,
                                                 RelOptPlanner planner) {
        List<EndpointOperator> inputOperators = new ArrayList<EndpointOperator>();
        for (RexNode expr : exprList) {
            inputOperators.addAll(getInputsList(expr, program, fieldMap, planner));
        }
        return inputOperators;
    }

    /**
     * Each option is added only when its setting is on. The two flags let a caller leave out the
     * ignore-existing-pk and conflict-predicate options even when those settings are set.
     */
    private void addPkWriteOptions(Map<String, String> options, boolean ignoreExistingPk, boolean conflictPredicates) {
        if (this.plannerSettings.isUpdateOnExistingPk()) {
            options.put("update_on_existing_pk", "true");
        }

        if (ignoreExistingPk && this.plannerSettings.isIgnoreExistingPk()) {
            options.put("ignore_existing_pk", "true");
        }

        if (conflictPredicates && !this.plannerSettings.getPkConflictPredicateHigher().isEmpty()) {
            options.put("pk_conflict_predicate_higher", this.plannerSettings.getPkConflictPredicateHigher());
        }

        if (conflictPredicates && !this.plannerSettings.getPkConflictPredicateLower().isEmpty()) {
            options.put("pk_conflict_predicate_lower", this.plannerSettings.getPkConflictPredicateLower());
        }

        if (this.plannerSettings.isTruncateStrings()) {
            options.put("truncate_strings", "true");
        }
    }

    /**
     * For updates, ignore_existing_pk may be added but the conflict predicates never are. Update
     * hint options go in last and override any key already present.
     */
    private void addUpdateWriteOptions(Map<String, String> options) {
        options.put("use_expressions_in_new_values_maps", "true");
        addPkWriteOptions(options, true, false);
        if (!this.plannerSettings.getUpdateHintOptions().isEmpty()) {
            options.putAll(this.plannerSettings.getUpdateHintOptions());
        }
    }

    // Marks the projection as replicated, or re-shards it by key column order or by shard keys
    private static void applyExchangeDistribution(CreateProjectionOp op, boolean setReplicated,
                                                  CharSequence shardKeys, List<String> keyColumnOrder) {
        // Replication takes precedence over a key column order, which takes precedence over
        // shardKeys. shardKeys must be non-null when the other two are absent.
        if (setReplicated) {
            log.trace("Projection is replicated.");
            op.setReplicated();
        } else if (keyColumnOrder != null) {
            log.trace("Projection is re-sharded with key columns first");
            op.setShardKeyColumnOrder(keyColumnOrder);
        } else {
            log.trace("Projection is re-sharded");
            op.setShardKey(shardKeys.toString());
        }
    }

    /**
     * True when {@code node} starts a chain of at least one Project/Calc that
     * passes every key column through as a plain column reference down to the
     * node whose emitted operator feeds {@code projectionOp}, and that node has
     * a hash sharding candidate on exactly the mapped key columns.
     */
    private boolean projectionOverPlacement(RelNode node, List<Integer> keys, EndpointOperator projectionOp) {
        List<Integer> mapped = new ArrayList<Integer>(keys);
        boolean sawProjection = false;
        // Each pass maps the key positions through one Project or Calc. For example, keys [2] over
        // a Project with expressions [$1, $0, $3] become [3] for the node below.
        while ((node instanceof Project) || (node instanceof Calc)) {
            List<RexNode> exprs;
            if (node instanceof Project) {
                exprs = ((Project) node).getProjects();
            } else {
                RexProgram program = ((Calc) node).getProgram();
                exprs = new ArrayList<RexNode>();
                for (RexLocalRef ref : program.getProjectList()) {
                    exprs.add(program.expandLocalRef(ref));
                }
            }
            for (int i = 0; i < mapped.size(); i++) {
                if (!(exprs.get(mapped.get(i)) instanceof RexInputRef)) {
                    return false;
                }
                mapped.set(i, ((RexInputRef) exprs.get(mapped.get(i))).getIndex());
            }
            node = node.getInput(0);
            sawProjection = true;
            // Stop once the walk reaches the node whose operator feeds the projection
            if (emittedFrom(projectionOp.getInput(), node)) {
                break;
            }
        }
        // The loop may also end because the chain stops at a node that is not a Project or Calc.
        // This check rejects that case, as well as a node that was never a projection.
        if (!sawProjection || !emittedFrom(projectionOp.getInput(), node)) {
            return false;
        }
        for (ShardingTrait t : PhysicalPlacement.resolveCandidates(node)) {
            // The comparison is list equality, so key order matters: [3, 1] does not match a
            // candidate with keys [1, 3].
            if (t.getType() == ShardingTrait.Type.HASH && t.getKeys().equals(mapped)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when {@code op} is the operator recorded in {@code equivMap} for
     * {@code rel}, or an {@link AggregateOp} built from {@code rel}.
     */
    private boolean emittedFrom(EndpointOperator op, RelNode rel) {
        if (op == null) {
            return false;
        }
        EndpointOperator emitted = equivMap.get(rel);
        // Both comparisons are by reference.
        return (op == emitted) || ((op instanceof AggregateOp) && (((AggregateOp) op).getRel() == rel));
    }

    /**
     * Key column order for a {@code TalrotixExchange}: its {@code alignKeys} when
     * set; otherwise its distribution fields when they are the same set as the
     * distribution keys, in the fields' order; otherwise the distribution keys.
     */
    private static List<Integer> orderedExchangeKeys(TalrotixExchange e) {
        if (e.getAlignKeys() != null) {
            return e.getAlignKeys();
        }
        // For example, with distribution keys [1, 4], fields [4, 1] give [4, 1], while fields [4,
        // 5] or [1, 1, 4] fall back to [1, 4].
        List<Integer> fields = e.getDistributionFileds();
        if ((fields != null) && (fields.size() == e.getDistribution().getKeys().size())
            && new HashSet<Integer>(fields).equals(
                new HashSet<Integer>(e.getDistribution().getKeys()))) {
            return fields;
        }
        return e.getDistribution().getKeys();
    }

    /**
     * While table-function scan inputs are being processed, re-shards the
     * projection on the column picked from {@code rowType}, if one is found.
     */
    private void reshardTableFunctionInput(CreateProjectionOp op, RelDataType rowType) {
        if (!this.processingTblFuncScanInputs) {
            return;
        }
        String shardCol = pickShardKeyColumn(rowType);
        if (shardCol != null) {
            op.setShardKey(shardCol);
        }
    }

    /**
     * Registers the table, with this one permission, among the query objects of the root schema's
     * planner.
     */
    private void addTablePermission(String tableName, String permission) {
        EndpointOpUtil.addQueryObject(rootSchema.getQueryPlanner().getQueryObjects(), tableName,
                                      new base_table_info(object_info_kind.table, tableName,
                                                          ImmutableList.of(permission)));
    }

    /**
     * One tuple of a {@code Values}, returned as expressions in row-type order.
     * Non-null character literals in geometry- and array-typed columns are
     * wrapped in an explicit cast to the column type.
     */
    private static List<RexNode> typedTupleLiterals(Values e, int row) {
        RexBuilder rexBuilder = e.getCluster().getRexBuilder();
        List<RelDataTypeField> fields = e.getRowType().getFieldList();
        // The unchecked cast relies on each tuple of the Values being a list of literals, and row
        // must be a valid tuple index.
        List<RexLiteral> tuple = (List<RexLiteral>) e.getTuples().get(row);
        List<RexNode> literals = new ArrayList<RexNode>(tuple.size());
        for (int i = 0; i < tuple.size(); i++) {
            RexLiteral literal = tuple.get(i);
            RelDataType fieldType = fields.get(i).getType();
            SqlTypeName fieldTypeName = fieldType.getSqlTypeName();
            // A non-character literal, or a null one, is passed through as is, even in a geometry
            // or array column.
            if ((fieldTypeName == SqlTypeName.GEOMETRY || fieldTypeName == SqlTypeName.ARRAY)
                    && !literal.isNull()
                    && SqlTypeUtil.inCharFamily(literal.getType())) {
                literals.add(rexBuilder.makeAbstractCast(fieldType, literal, false));
            } else {
                literals.add(literal);
            }
        }
        return literals;
    }

    /**
     * Emits a projection over {@code SYSTEM.ITER} whose output row type is
     * {@code e}'s row type, with {@code literals} as its expressions. A non-null
     * {@code filter} is set as the projection's filter, and the projection is
     * re-sharded by {@link #reshardTableFunctionInput} when needed.
     */
    private CreateProjectionOp iterLiteralProjection(Values e, List<RexNode> literals,
                                                     boolean castLiterals, String filter) {
        // The id is allocated before getResultTableId runs, so the table name ends with this
        // operator's id. For example, counter 4 gives id 5 and "Project_5", plus a UUID unless
        // explain is comparable.
        CreateProjectionOp projectionOp = new CreateProjectionOp(getOperatorId(), null, null,
                                                                 "SYSTEM.ITER", getResultTableId("Project_"),
                                                                 e.getRowType(), literals, null, e.getRowType(),
                                                                 null, null, plannerSettings, false,
                                                                 relOptCluster, castLiterals, null);
        if (filter != null) {
            projectionOp.setFilterStr(filter);
        }
        // Resharding happens before the operator is appended to relList.
        reshardTableFunctionInput(projectionOp, e.getRowType());
        relList.add(projectionOp);
        return projectionOp;
    }

    /**
     * Appends {@code op} to the endpoint list and records that it emits the output
     * of {@code rel}.
     */
    private void emit(RelNode rel, EndpointOperator op) {
        // Without the equivMap entry, later lookups such as emittedFrom cannot find the operator
        // for rel.
        relList.add(op);
        equivMap.put(rel, op);
    }

    // Removes {@code old} if it is the last op appended, then appends {@code neu}.
    private void replaceLastRel(EndpointOperator old, EndpointOperator neu) {
        // When old is not the last operator, it stays in relList and neu is still appended after
        // it.
        removeLastRel(old);
        relList.add(neu);
    }

    // Emits a generic operator, adding the materialized-view plans of its input tables to its inputs
    private <T extends IndexedRecord> EndpointOperator emitGenericOverMvs(T request, String operatorName,
            List<String> inputTables, List<EndpointOperator> inputList, List<EndpointOperator> ssqInputs,
            Map<String, String> operatorOptions) {
        // Adds to the caller's inputList. Tables with no materialized view plan contribute
        // nothing.
        for (String inputTable : inputTables) {
            EndpointOperator child = getMaterializedViewPlan(inputTable);
            if (child != null) {
                inputList.add(child);
            }
        }
        EndpointOperator operator = new GenericEndpointOperator<T>(getOperatorId(), request, operatorName, inputList,
                                                                   ssqInputs, operatorOptions, false);
        // The operator goes into relList but gets no equivMap entry.
        this.relList.add(operator);
        return operator;
    }

    /**
     * True for a Calc whose program is trivial, whose row type matches its input's, and whose
     * operator's input is already materialized. inputOp must have a non-null input.
     */
    private static boolean isTrivialCalcOverMaterialized(RelNode input, EndpointOperator inputOp) {
        return (input instanceof Calc) && ((Calc) input).getProgram().isTrivial()
                && input.getInput(0).getRowType().equals(input.getRowType())
                && inputOp.getInput().isMaterialized();
    }

    /**
     * Removes the most recently emitted operator from the plan and from
     * {@code equivMap}, but only if it is exactly {@code projectionOp}.
     */
    private void removeLastRel(EndpointOperator projectionOp) {
        if (relList.size() > 0) {
            EndpointOperator finalOperator = relList.get(relList.size() - 1);
            if (finalOperator == projectionOp) {
                relList.remove(relList.size() - 1);
                // Removes one mapping whose value is this operator, leaving its RelNode without an
                // entry.
                equivMap.values().remove(finalOperator);
            }
        }
    }

    private void addExplainOptions(List<EndpointOperator> operatorList) {
        for (EndpointOperator parentOperator : operatorList) {
            // Options are added only when a setting differs from the default, and an empty map is
            // never attached.
            if ((parentOperator instanceof AggregateOp)
                    || (parentOperator instanceof GetRecordsByColumnOp)
                    || (parentOperator instanceof CreateProjectionOp)
                    || (parentOperator instanceof JoinOp)
                    || (parentOperator instanceof AppendRecordsOp)) {
                Map options = new HashMap<String, String>();
                if (!this.plannerSettings.isChunkSkipping())
                    options.put("chunk_skipping", "false");
                if (this.plannerSettings.isNoJoinCount())
                    options.put("no_count", "true");
                if (!this.plannerSettings.isShadowCubeEnabled())
                    options.put("use_shadow_cube", "false");
                if (!options.isEmpty())
                    parentOperator.addOptions(options);
            }

            if (parentOperator instanceof InsertRecordsFromFilesOrQueryOp) {
                Map options = new HashMap<String, String>();
                if (!this.plannerSettings.isFileCacheReadEnabled())
                    options.put("file_cache_read", "false");
                if (!this.plannerSettings.isFileCacheWriteEnabled())
                    options.put("file_cache_write", "false");
                if (!options.isEmpty())
                    parentOperator.addOptions(options);
            }
        }
    }

    /**
     * Builds a map from each child to the operators that consume it, plus each operator's position
     * in operatorList. A RepeatUnionOp contributes only its first input as a child, while subquery
     * inputs of every operator count as children.
     */
    private void getConsumerMap(List<EndpointOperator> operatorList, LinkedHashMap<EndpointOperator, List<EndpointOperator>> consumerMap, HashMap<EndpointOperator, Integer> indexMap) {
        int i = 0;
        for (EndpointOperator parentOperator : operatorList) {
            List<EndpointOperator> childList = new ArrayList<EndpointOperator>();
            if (parentOperator instanceof RepeatUnionOp) {
                if ((((RepeatUnionOp) parentOperator).getInputs() != null) && !((RepeatUnionOp) parentOperator).getInputs().isEmpty()) {
                    childList.add(((RepeatUnionOp) parentOperator).getInputs().get(0));
                }
            } else {
                if (parentOperator.getInputs() != null) {
                    childList.addAll(parentOperator.getInputs());
                }
            }
            if ((parentOperator.getSsqInputs() != null) && !parentOperator.getSsqInputs().isEmpty()) {
                childList.addAll(parentOperator.getSsqInputs());
            }
            for (EndpointOperator childOperator : childList) {
                if (consumerMap.get(childOperator) != null) {
                    // A parent listing the same child twice is added to that child's consumer list
                    // twice.
                    consumerMap.get(childOperator).add(parentOperator);
                } else {
                    List<EndpointOperator> parentList = new ArrayList<EndpointOperator>();
                    parentList.add(parentOperator);
                    consumerMap.put(childOperator, parentList);
                }
            }
            indexMap.put(parentOperator, i++);
        }
    }

    private void addClearTableRequests(List<EndpointOperator> operatorList) {
        LinkedHashMap<EndpointOperator, List<EndpointOperator>> consumerMap = new LinkedHashMap<EndpointOperator, List<EndpointOperator>>();
        HashMap<EndpointOperator, Integer> indexMap = new HashMap<EndpointOperator, Integer>();
        getConsumerMap(operatorList, consumerMap, indexMap);
        LinkedHashMap<EndpointOperator, EndpointOperator> lastUseMap = new LinkedHashMap<EndpointOperator, EndpointOperator>();
        int rootIndex = operatorList.size() - 1;
        // Find the last use of each operator, walking back from the root
        for(int j = rootIndex; j >= 0; j--) {
            if(lastUseMap.get(operatorList.get(j)) == null) {
                EndpointOperator lastUse = getLastUse(operatorList.get(j),
                        operatorList.get(rootIndex), consumerMap, lastUseMap);
                lastUseMap.put(operatorList.get(j), lastUse);
            }
        }
        int i = 0;
        // The list is rebuilt on each call. One empty list per operator keeps indexes aligned with
        // operatorList.
        clearTableList.clear();
        for(i = 0; i < operatorList.size(); i++) {
            List<String> newList = new ArrayList<String>();
            clearTableList.add(newList);
        }


        // When temporary tables are kept, every list stays empty.
        if(!plannerSettings.isKeepTempTables()) {
            for(EndpointOperator operator : operatorList) {
                if(operator instanceof CreateProjectionOp ||
                        operator instanceof JoinOp ||
                        operator instanceof SetOp ||
                        operator instanceof AggregateOp  ||
                        operator instanceof KMeansOp ||
                        operator instanceof FilterByStringOp ||
                        operator instanceof EvaluateModelOp ||
                        operator instanceof FilterOp ||
                        operator instanceof ExecuteProcOp ||
                        operator instanceof SolveGraphOp ||
                        operator instanceof QueryGraphOp ||
                        operator instanceof MatchGraphOp ||
                        operator instanceof CreateGraphOp ||
                        operator instanceof AlterGraphOp ||
                        operator instanceof InsertRecordsFromFilesOrQueryOp ||
                        operator instanceof InsertRecordsRandomOp ||
                        operator instanceof  VisualizeIsochroneOp ||
                        operator instanceof PopulateMDTablesOp ||
                        operator instanceof  CreateDeltaTableOp ||
                        operator instanceof RepeatUnionOp ||
                        (operator instanceof CreateTableOp && ((CreateTableOp) operator).isResultTable()) ||
                        ((operator instanceof InsertRecordsOp) && ((InsertRecordsOp) operator).getOutputTableName().startsWith("sys_sql_temp"))) {
                    // An operator with no recorded last use gets no clear request.
                    if(lastUseMap.get(operator) != null) {
                        // The table goes under the position of its last consumer, so it becomes
                        // removable after that consumer runs. Inserting at the front means later
                        // operators' tables come first in each list.
                        clearTableList.get(indexMap.get(lastUseMap.get(operator))).add(0, operator.getOutputTableName());
                    }
                }
            }
        }
    }
}
