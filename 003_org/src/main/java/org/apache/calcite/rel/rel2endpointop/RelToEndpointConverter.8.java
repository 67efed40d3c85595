/*
 * Converts Calcite relational nodes into endpoint operators, with one reflective visit method per
 * node type; each visit returns the operator for its node. The converter keeps state across
 * visits: the relList of produced operators, the planner settings, the cluster and a
 * table-function-input flag. A VALUES node becomes one of three things: a literal projection over
 * SYSTEM.ITER, a created table filled by an insert, or a union_all set operation, and the result
 * is appended to relList. An exchange first converts its input, then either drops itself and
 * returns the child, or builds a redistributing operator that it hands to emit. Private helpers
 * choose the aggregate table-name prefix, detect shard keys computed by window functions and
 * detect multiple grouping sets.
 */
package org.apache.calcite.rel.rel2endpointop;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Ordering;
import com.midadex.Type;
import com.talrotix.planner.config.PlannerSettings;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.SingleRel;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.logical.TalrotixExchange;
import org.apache.calcite.rel.logical.TalrotixTableSpool;
import org.apache.calcite.rel.physical.PhysicalPlacement;
import org.apache.calcite.rel.physical.ShardingTrait;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexOver;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RelToEndpointConverter implements ReflectiveVisitor {
    private static final Logger log = LogManager.getLogger(RelToEndpointConverter.class.getName());

    /**
     * Operators produced so far; visit(Values) appends the insert or set operation it builds, so
     * additions follow the order in which nodes are visited.
     */
    private final List<EndpointOperator> relList;
    /**
     * Read on every visit to decide CTAS and CMAS handling, distributed operations, cascades
     * distribution, comparable explain and projection hint options.
     */
    private final PlannerSettings plannerSettings;
    private final RelOptCluster relOptCluster;

    /**
     * While true, a multi-row VALUES written to a created table is not marked is_replicated.
     */
    private boolean processingTblFuncScanInputs = false;

    /***
     * Values -> EndpointOperator conversion
     *
     *   - no tuples: a typed projection over SYSTEM.ITER filtered to no rows
     *   - one tuple: a typed literal projection over SYSTEM.ITER
     *   - more tuples: a created table filled by an insert, or a union_all of SYSTEM.ITER projections
     */
    public EndpointOperator visit(Values e) {
        log.trace("visiting VALUES clause:" + e.toString());
        EndpointOperator setOp;

        // For track field type always insert into "create table" clause.
        boolean useCTAS = (EndpointOpUtil.isTrackType(e.getRowType()) || plannerSettings.isCTAS() || e.getTuples().size() > 100);
        if (e.getTuples().size() == 0) {
            // Build one typed row of placeholder values; the "i < 0" filter keeps it empty
            RexBuilder rexBuilder = e.getCluster().getRexBuilder();
            List<RexNode> literals = new ArrayList<>();
            // Nullable fields start from a null literal, so the switch below only supplies a
            // non-null placeholder for non-nullable ones; in every case the value is then wrapped
            // in the operator that fixes its endpoint type.
            for (RelDataTypeField fieldType : e.getRowType().getFieldList()) {
                RexNode rexNode = null;
                if (fieldType.getType().isNullable()) {
                    rexNode = rexBuilder.makeNullLiteral(fieldType.getType());
                }
                SqlOperator opKind = null;
                // Each case picks the typing operator for the column together with a placeholder
                // value of that type.
                switch (fieldType.getType().getSqlTypeName()) {
                    case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                        opKind = TalrotixSqlOperatorTable.TIMESTAMP;
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeExactLiteral(BigDecimal.valueOf(0));
                        }
                        break;
                    case TIMESTAMP:
                        opKind = TalrotixSqlOperatorTable.DATETIME;
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeLiteral("1970-01-01 00:00:00");
                        }
                        break;
                    case UBIGINT:
                        opKind = TalrotixSqlOperatorTable.ULONG;
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeExactLiteral(BigDecimal.valueOf(0));
                        }
                        break;
                    case DECIMAL:
                        opKind = TalrotixSqlOperatorTable.getRegisteredOperator("decimal");
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeExactLiteral(BigDecimal.valueOf(0));
                        }
                        break;
                    case DOUBLE:
                        opKind = TalrotixSqlOperatorTable.DOUBLE;
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeExactLiteral(BigDecimal.valueOf(0));
                        }
                        break;
                    case REAL:
                    case FLOAT:
                        opKind = TalrotixSqlOperatorTable.getRegisteredOperator("float");
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeExactLiteral(BigDecimal.valueOf(0));
                        }
                        break;
                    case BIGINT:
                        opKind = TalrotixSqlOperatorTable.LONG;
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeExactLiteral(BigDecimal.valueOf(0));
                        }
                        break;
                    case INTEGER:
                        opKind = TalrotixSqlOperatorTable.getRegisteredOperator("int");
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeExactLiteral(BigDecimal.valueOf(0));
                        }
                        break;
                    case SMALLINT:
                        opKind = TalrotixSqlOperatorTable.getRegisteredOperator("int16");
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeExactLiteral(BigDecimal.valueOf(0));
                        }
                        break;
                    case TINYINT:
                        opKind = TalrotixSqlOperatorTable.getRegisteredOperator("int8");
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeExactLiteral(BigDecimal.valueOf(0));
                        }
                        break;
                    case BINARY:
                    case VARBINARY:
                        opKind = TalrotixSqlOperatorTable.BYTES;
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeExactLiteral(BigDecimal.valueOf(0));
                        }
                        break;
                    case GEOMETRY: // Need at least POINT(0 0)
                        opKind = TalrotixSqlOperatorTable.GEOMETRY;
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeLiteral("POINT(0 0)");
                        }
                        break;
                    case BOOLEAN:
                        opKind = TalrotixSqlOperatorTable.BOOL;
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeLiteral(false);
                        }
                        break;
                    case DATE:
                        opKind = TalrotixSqlOperatorTable.DATE;
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeLiteral("1970-01-01");
                        }
                        break;
                    case TIME:
                        opKind = TalrotixSqlOperatorTable.TIME;
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeLiteral("00:00:00");
                        }
                        break;
                    // Every type not listed above is mapped by precision to the smallest
                    // fixed-width CHAR operator that fits: precision 10 gives CHAR16, precision 1
                    // gives CHAR1, and precision 300 gives the ustring operator.
                    default:
                        int precision = fieldType.getType().getPrecision();
                        if (precision < 2) {
                            opKind = TalrotixSqlOperatorTable.CHAR1;
                        } else if (precision < 3) {
                            opKind = TalrotixSqlOperatorTable.CHAR2;
                        } else if (precision < 5) {
                            opKind = TalrotixSqlOperatorTable.CHAR4;
                        } else if (precision < 9) {
                            opKind = TalrotixSqlOperatorTable.CHAR8;
                        } else if (precision < 17) {
                            opKind = TalrotixSqlOperatorTable.CHAR16;
                        } else if (precision < 33) {
                            opKind = TalrotixSqlOperatorTable.CHAR32;
                        } else if (precision < 65) {
                            opKind = TalrotixSqlOperatorTable.CHAR64;
                        } else if (precision < 129) {
                            opKind = TalrotixSqlOperatorTable.CHAR128;
                        } else if (precision < 257) {
                            opKind = TalrotixSqlOperatorTable.CHAR256;
                        } else {
                            opKind = TalrotixSqlOperatorTable.getRegisteredOperator("ustring");
                        }
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeLiteral("");
                        }
                        break;
                }
                // The decimal operator is looked up by name for each field; every other operator
                // is applied to the placeholder alone.
                if (opKind != TalrotixSqlOperatorTable.getRegisteredOperator("decimal")) {
                    rexNode = rexBuilder.makeCall(opKind, rexNode);
                } else { // DECIMAL takes precision and scale
                    int precision = fieldType.getType().getPrecision();
                    int scale = fieldType.getType().getScale();
                    // When the type reports no positive precision, the call is built as
                    // decimal(value, 28, 0) instead of using the type's own precision and scale.
                    if (precision <= 0) {
                        precision = 28;
                        scale = 0;
                    }

                    rexNode = rexBuilder.makeCall(opKind, rexNode, rexBuilder.makeExactLiteral(BigDecimal.valueOf(precision)),
                            rexBuilder.makeExactLiteral(BigDecimal.valueOf(scale)));
                }
                if (rexNode != null) {
                    literals.add(rexNode);
                }
            }
            // The placeholder row only fixes the column types; the filter on i removes it, so the
            // result has the right columns and no rows.
            return iterLiteralProjection(e, literals, false, "i < 0 ");
        } else if (e.getTuples().size() == 1) {
            // A single tuple needs no table or union: its per-column typed literals from
            // typedTupleLiterals form one projection with no filter.
            List<RexNode> literals = typedTupleLiterals(e, 0);
            return iterLiteralProjection(e, literals, true, /*no filter=*/null);
        } else {
            Map<String, String> optionsMap = new HashMap<>();
            // The created-table path is skipped when CMAS is set. Otherwise the table is a result
            // table with ttl -1, and it is replicated unless the row has a track-type field or
            // table-function scan inputs are being processed.
            if(useCTAS && !plannerSettings.isCMAS()){
                optionsMap.put("is_result_table", "true");
                if(!EndpointOpUtil.isTrackType(e.getRowType()) && !processingTblFuncScanInputs) {
                    optionsMap.put("is_replicated", "true");
                }
                optionsMap.put("ttl", "-1");
                CreateTableOp tableOp =
                        createTable(e.getRowType().getFieldList(), optionsMap, null);

                // The type and the insert data come from the same row type that defined the table
                // columns, so the data lines up with the created table. getInsertData may fill
                // insertOptions, which is passed as null when left empty.
                Type myType = EndpointOpUtil.getType(plannerSettings, e, e.getRowType().getFieldList(), false, null, null);
                RelDataType tgtRowType = e.getRowType();
                Map<String, String> insertOptions = new HashMap<>();
                ArrayList<Object> data = getInsertData(e, myType, tgtRowType, insertOptions, Collections.emptySet());
                InsertRecordsOp insertRecordsOp = new InsertRecordsOp(getOperatorId(), tableOp,
                        tableOp.getOutputTableName(),
                        data,
                        insertOptions.isEmpty() ? null :  insertOptions, null, false);
                // On this path the insert is added to relList and returned; it carries tableOp and
                // its output table name.
                relList.add(insertRecordsOp);
                return insertRecordsOp;
            }
            // Union path: each tuple becomes one input of the set operation, as a list of column
            // expression strings read from SYSTEM.ITER. For example, three tuples give three
            // column lists and three SYSTEM.ITER entries.
            List<List<String>> inputColumnNames = new ArrayList<>();
            List<String> tableNames = new ArrayList<>();
            for (int i = 0; i < e.getTuples().size(); ++i) {
                List<RexNode> literals = typedTupleLiterals(e, i);
                List<String> columnNames = new RexToStringConverter(relOptCluster, true)
                        .convertExprsToStrList(null, literals, ImmutableMap.of());
                inputColumnNames.add(new ArrayList<>(columnNames));
                // All inputs are from the ITER table
                tableNames.add("SYSTEM.ITER");
            }
            optionsMap.put("mode", "union_all");
            // Output columns take the VALUES field names, and the mode option makes the set
            // operation a union_all, so duplicate tuples are all kept.
            setOp = new SetOp(getOperatorId(), /*presentationLayer=*/null,
                    getResultTableId("Project_"),
                    tableNames, inputColumnNames,
                    getColumnNames(e.getRowType().getFieldList()),
                    optionsMap, false, /*setOpOptions*/null,/* oracle config*/null);
        }
        // Reached only from the union path; the other branches return earlier.
        relList.add(setOp);
        return setOp;
    }

    // Pick Sharded vs Replicated from the derived distribution context of the node;
    // comparable explain and non-distributed planning use no prefix.
    private String getAggregateResultTableName(RelNode node) {
        final String prefix;
        if (plannerSettings.isDistributedOpsEnabled()) {
            TalrotixRelDistributionContext relDistCtxt = TalrotixJoinUtils.getDerivedDistributionContextType(node, true);
            if (plannerSettings.isComparableExplain()) {
                prefix = "";
            } else {
                // Example: with distributed ops on and comparable explain off, a derived context
                // with a non-empty candidate shard key list gives "ShardedAggregate_", while an
                // underived context or one with no candidates gives "ReplicatedAggregate_".
                if (relDistCtxt.isDerived() && !relDistCtxt.getCandidateShardKeyList().isEmpty()) {
                    prefix = "Sharded";
                } else {
                    prefix = "Replicated";
                }
            }
        } else {
            prefix = "";
        }
        return prefix + "Aggregate_";
    }

    // True when one of the keys, traced down through identity projections (Project / Calc),
    // is computed by a window function.
    private static boolean shardKeyDependsOnWindow(RelNode rel, List<Integer> keys) {
        List<Integer> cur = keys;
        RelNode src = rel;
        // Each pass maps the current key positions through one projection level to positions in
        // that level's input, then steps down to the input. Tracing ends with false at the first
        // node that is neither a Project nor a Calc.
        while (true) {
            List<RexNode> exprs;
            if (src instanceof Project) {
                exprs = ((Project) src).getProjects();
            } else if (src instanceof Calc) {
                // A Calc holds its outputs as local refs, so each one is expanded to a full
                // expression before it is checked for windows or input refs.
                RexProgram prog = ((Calc) src).getProgram();
                exprs = new ArrayList<>();
                for (RexLocalRef ref : prog.getProjectList()) {
                    exprs.add(prog.expandLocalRef(ref));
                }
            } else {
                return false; // not a projection
            }
            List<Integer> next = new ArrayList<>();
            for (int k : cur) {
                // A key beyond the projection's width cannot be traced, so the whole check answers
                // false.
                if (k >= exprs.size()) {
                    return false;
                }
                RexNode ex = exprs.get(k);
                // containsOver searches the whole expression, so a window nested inside another
                // call, such as a cast, still counts.
                if (RexOver.containsOver(ex)) {
                    return true;
                }
                // A key computed by anything other than a plain input reference is not traced
                // further, because its source column is unknown; the remaining keys are still checked.
                if (!(ex instanceof RexInputRef)) {
                    continue;
                }
                next.add(((RexInputRef) ex).getIndex());
            }
            // Example: keys [1] over a Project [$0, $2] become [2]; if the Project beneath has a
            // ROW_NUMBER() OVER (...) at position 2, the answer is true. If every key was skipped,
            // next is empty and tracing continues down until it meets a non-projection.
            cur = next;
            // Project and Calc are single-input nodes, so the cast to SingleRel holds for both.
            src = ((SingleRel) src).getInput();
        }
    }

    /**
     * Converts an exchange into an endpoint operator that redistributes its input, either
     * hash-sharded on the exchange keys or replicated for a broadcast. An exchange whose input
     * already has the requested distribution is dropped and the input operator is returned.
     *
     * @param e the exchange to convert
     * @return the operator producing the exchanged data
     */
    public EndpointOperator visit(TalrotixExchange e) {
        log.trace("visiting EXCHANGE clause:" + e.toString());
        // When reuseCached returns an operator for this exchange, that operator is returned and
        // the input is not converted again.
        EndpointOperator reused = reuseCached(e);
        if (reused != null) {
            return reused;
        }
        // The input is converted first; every path below that drops the exchange returns this
        // child operator in its place.
        EndpointOperator x = visitChild(0, e.getInput(), e);
        StringBuilder shardKeys = new StringBuilder();
        boolean setReplicated = false;
        boolean unsafeShardKeyFuse = false;
        List<String> keyColumnOrder = null; // non-null only when the exchange order isn't already ascending
        Map<String,String> options = new HashMap<>();
        // Hint options go into the options map, which only the new CreateProjectionOp built in the
        // last branch receives.
        if(!plannerSettings.getProjectionHintOptions().isEmpty()) {
            options.putAll(plannerSettings.getProjectionHintOptions());
        }
        TalrotixRelDistributionContext inputRelDistributionContext = null;
        // The input's distribution context is derived only when distributed ops are on and the
        // child is not a SetOp. Otherwise it stays null and the non-cascades drop checks are
        // skipped.
        if (plannerSettings.isDistributedOpsEnabled()
                && (x instanceof SetOp) == false) {
            RelNode input = e.getInput();
            if(input != null) {
                inputRelDistributionContext = TalrotixJoinUtils.getDerivedDistributionContextType(input, false);
            }
        }
        if (e.distribution.getType().equals(RelDistribution.Type.HASH_DISTRIBUTED)) {
            List<Integer> distrKeys = e.getDistribution().getKeys();
            // With cascades distribution the keys come from orderedExchangeKeys, so their order
            // may be non-ascending and must be kept when naming shard keys.
            if (plannerSettings.isUseCascadesDistribution()) {
                distrKeys = orderedExchangeKeys(e);
            }
            // These drop and reorder checks apply only to exchanges not marked as required.
            if (plannerSettings.isUseCascadesDistribution() && !e.isRequired()) {

                // Redundant HASH exchange: a placement candidate of the input already
                // delivers this hash sharding, so the exchange is dropped.
                for (ShardingTrait truth : PhysicalPlacement.resolveCandidates(e.getInput())) {
                    if (truth.getType() == ShardingTrait.Type.HASH
                            && truth.getKeys().equals(distrKeys)) {
                        return x;
                    }
                }
                // Keys not in ascending order over a projection that already follows the placement:
                // only reorder the projection's columns to the resolved key order.
                if (!Ordering.natural().isOrdered(distrKeys)
                        && x instanceof CreateProjectionOp
                        && !((CreateProjectionOp) x).isRedistributedProjection()
                        && projectionOverPlacement(e.getInput(), distrKeys, x)) {
                    // Keys are mapped to input column names by position. The reordered copy gets a
                    // new id and a Project_ table, and setColumnsFirst puts these key names ahead
                    // of the other columns.
                    List<String> names = getColumnNames(e.getInput().getRowType().getFieldList());
                    List<String> keyNames = new ArrayList<>();
                    for (int key : distrKeys) {
                        keyNames.add(names.get(key));
                    }
                    CreateProjectionOp reordered = ((CreateProjectionOp) x).copy(getOperatorId());
                    reordered.setOutputTableName(getResultTableId("Project_"));
                    reordered.setColumnsFirst(keyNames);
                    emit(e, reordered);
                    return reordered;
                }
            } else if (inputRelDistributionContext != null && inputRelDistributionContext.isDerived()
                    && !(inputRelDistributionContext.isReplicated())) {
                // Without cascades, the exchange is dropped when the input's derived,
                // non-replicated context flattens to exactly one hash distribution on the same
                // keys, unless those key columns are null padded.
                List<RelDistribution> inputDistributions =
                        TalrotixJoinUtils.flattenRelDistributionCtxDists2(inputRelDistributionContext, false);
                if (inputDistributions.size() == 1
                        && inputDistributions.get(0).getType() == RelDistribution.Type.HASH_DISTRIBUTED
                        && inputDistributions.get(0).getKeys().equals(distrKeys)
                        && ! TalrotixJoinUtils.isNullPaddedColumn(e.getInput(), distrKeys)) {
                    return x;
                }
            }
            // Example: keys [2, 0] over columns (a, b, c) give shardKeys "c,a"; because [2, 0] is
            // not ascending, keyColumnOrder becomes [c, a].
            List<String> fieldList = getColumnNames(e.getInput().getRowType().getFieldList());
            for(int i = 0; i < distrKeys.size(); i++) {
                shardKeys.append(fieldList.get(distrKeys.get(i)));
                if(i+1 < distrKeys.size()) {
                    shardKeys.append(",");
                }
            }
            if (!Ordering.natural().isOrdered(distrKeys)) {
                // Preserve the exchange key order - positions aren't ascending.
                keyColumnOrder = new ArrayList<>();
                for (int key : distrKeys) {
                    keyColumnOrder.add(fieldList.get(key));
                }
            }
            if (plannerSettings.isUseCascadesDistribution()) {
                // A shard key computed by a window function sets unsafeShardKeyFuse, which keeps
                // the projection from being copied into the exchange operator in the first branch
                // below.
                unsafeShardKeyFuse = shardKeyDependsOnWindow(e.getInput(), distrKeys);
            }
        } else if (e.distribution.getType().equals(RelDistribution.Type.BROADCAST_DISTRIBUTED)) {
            // Broadcast: with cascades, the exchange is dropped when the input's resolved
            // placement is already BROADCAST; without cascades, when the derived input context is
            // replicated. Any other broadcast sets setReplicated.
            if (plannerSettings.isUseCascadesDistribution()) {
                ShardingTrait truth = PhysicalPlacement.resolve(e.getInput());
                if (truth != null && truth.getType() == ShardingTrait.Type.BROADCAST) {
                    return x; // redundant broadcast over an already-replicated stream
                }
            } else if (inputRelDistributionContext != null && inputRelDistributionContext.isDerived()
                    && (inputRelDistributionContext.isReplicated())) {
                return x;
            }
            setReplicated = true;
        }
        // A replicated exchange over a plain column selection of an aggregate with at most one
        // grouping set skips that projection. The AggregateOp branch below can then replicate the
        // aggregate directly.
        if (setReplicated
                && x instanceof CreateProjectionOp
                && x.getInput() instanceof AggregateOp
                && !hasGroupingSets((AggregateOp) x.getInput())
                && ((CreateProjectionOp)x).isPlainColumnSelection()
                ) {
            x = x.getInput();
        }
        // A plain column selection over a spooled body selects its columns directly from that body
        if (x instanceof CreateProjectionOp
                && ((CreateProjectionOp)x).isPlainColumnSelection()
                && e.getInput().getInputs().size() == 1
                && e.getInput().getInput(0) instanceof TalrotixTableSpool
                && isSelectableBody(x.getInput())
        ) {
            // x becomes the result of selectColumnsOf, applied to the spooled body projection and
            // the selecting projection, so the branches below see that combined operator.
            x = selectColumnsOf((CreateProjectionOp)x.getInput(), (CreateProjectionOp)x);
        }

        EndpointOperator exchangeOperator = null;
        // A non-redistributed projection is copied with a new id and an Exchange_ table and given
        // the exchange distribution, unless its shard keys depend on a window. A replicated
        // aggregate is copied into a table named by getAggregateResultTableName. An insert into a
        // created table has its table options changed in place. Everything else gets a new
        // projection on top.
        if((x instanceof CreateProjectionOp)
                && !((CreateProjectionOp)x).isRedistributedProjection()
                && !unsafeShardKeyFuse
        ) {
            Integer exchangeOpId = getOperatorId();
            String exchangeTableName = getResultTableId("Exchange_");
            exchangeOperator = ((CreateProjectionOp) x).copy(exchangeOpId);
            ((CreateProjectionOp) exchangeOperator).setOutputTableName(exchangeTableName);
            ((CreateProjectionOp) exchangeOperator).setOutputRelDistributionContext(e.relDistCtxt);
            applyExchangeDistribution((CreateProjectionOp) exchangeOperator, setReplicated, shardKeys, keyColumnOrder);
        } else if ((x instanceof AggregateOp) && setReplicated && !hasGroupingSets((AggregateOp) x)) {  // aggregates with grouping sets are not replicated here
            Integer aggOpId = getOperatorId();
            String aggTableName = getResultTableId(getAggregateResultTableName(e));
            AggregateOp replicatedAgg = ((AggregateOp) x).copy(aggOpId);
            replicatedAgg.setResultTableName(aggTableName);
            replicatedAgg.setRelDistributionContext(e.relDistCtxt);
            replicatedAgg.setReplicated();
            exchangeOperator = replicatedAgg;
        } else if (x instanceof InsertRecordsFromFilesOrQueryOp &&
                x.getInput() != null && x.getInput() instanceof CreateTableOp &&
                keyColumnOrder == null) { // only when the key order is already ascending
            // The created table is changed in place: a replicated exchange sets is_replicated, and
            // a hash exchange adds shard_key to each key column's property list in the type
            // operator.
            if (setReplicated) {
                CreateTableOp createTableOp = (CreateTableOp) ((InsertRecordsFromFilesOrQueryOp) x).getInput();
                createTableOp.getOptions().put("is_replicated", "true");
            } else if (shardKeys != null && shardKeys.length() > 0) {
                CreateTableOp createTableOp = (CreateTableOp) ((InsertRecordsFromFilesOrQueryOp) x).getInput();
                if (createTableOp.getInput() instanceof CreateTypeOp) {
                    CreateTypeOp createTypeOp = (CreateTypeOp) createTableOp.getInput();
                    // Each property list is copied before shard_key is added, a key with no
                    // properties entry is left unchanged, and shard_key is not added twice when it
                    // is already present.
                    for (String colName : shardKeys.toString().split(",")) {
                        String key = colName.trim();
                        List<String> props = createTypeOp.properties.get(key);
                        if (props != null) {
                            props = new ArrayList<>(props);
                            if (!props.contains("shard_key")) {
                                props.add("shard_key");
                            }
                            createTypeOp.properties.put(key, props);
                        }
                    }
                }
            }
            // The insert is rebuilt with a new id but with x's input, target table, file paths and
            // options, so the table and type changes above go with it.
            exchangeOperator=new InsertRecordsFromFilesOrQueryOp(
                    getOperatorId(), x.getInput(),
                    x.getOutputTableName(),
                    ((InsertRecordsFromFilesOrQueryOp) x).externalFilePaths,
                    ((InsertRecordsFromFilesOrQueryOp) x).createTableOptions,
                    ((InsertRecordsFromFilesOrQueryOp) x).options,
                    ((InsertRecordsFromFilesOrQueryOp) x).isParametrized,
                    ((InsertRecordsFromFilesOrQueryOp) x).errorIfExists
            );
        } else {
            // New projection over the input that carries the exchange distribution
            exchangeOperator = new CreateProjectionOp(
                    getOperatorId(), x, null,
                    x.getOutputTableName(),
                    getResultTableId("Exchange_"),
                    e.getRowType(), null, null, e.getRowType(),
                    null, options, plannerSettings, false, relOptCluster, true, e.relDistCtxt);
            // The new projection reads x's output table, writes an Exchange_ table typed by the
            // exchange row type, and then receives the shard or replication settings.
            applyExchangeDistribution((CreateProjectionOp) exchangeOperator, setReplicated, shardKeys, keyColumnOrder);
        }
        // Only paths that build an exchange operator reach emit; the drop paths return the child
        // without emitting anything.
        emit(e, exchangeOperator);
        return exchangeOperator;
    }

    /**
     * Example: GROUP BY GROUPING SETS ((a), (b)) has two group sets, so this returns true; a plain
     * GROUP BY a has one and returns false. It also returns false when the operator's rel is not
     * an Aggregate.
     */
    private static boolean hasGroupingSets(AggregateOp op) {
        return op.getRel() instanceof Aggregate
                && ((Aggregate) op.getRel()).getGroupSets().size() > 1;
    }

}
