/*
 * Converts Calcite relational nodes into a list of endpoint operators, one visit method per node
 * type, with each visit returning the operator that yields that node's rows. Every operator a
 * visit creates is appended to relList. visit(TalrotixExchange) converts its input through
 * visitChild before it builds its own operator, so input operators come before the operators that
 * consume them. equivMap records each converted exchange, so a node reached again along another
 * path reuses its operator instead of being rebuilt. plannerSettings decides between the CTAS,
 * union, sharded and replicated forms, and processingTblFuncScanInputs changes how Values output
 * is placed while table-function inputs are converted.
 */
package org.apache.calcite.rel.rel2endpointop;
import com.google.common.collect.ImmutableMap;
import com.midadex.Type;
import com.talrotix.planner.PlannerSettings;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.SingleRel;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.logical.TalrotixExchange;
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

/**
 * Implements Calcite's ReflectiveVisitor marker interface, which lets a reflective dispatcher
 * choose the visit overload that matches the runtime class of each node.
 */
public class RelToEndpointConverter implements ReflectiveVisitor {
    private static final Logger log = LogManager.getLogger(RelToEndpointConverter.class.getName());

    /**
     * Ordered output of the conversion, with operators in creation order; visit(TalrotixExchange)
     * re-adds a cached operator only when it is missing, so the same operator is not listed twice.
     */
    private final List<EndpointOperator> relList;
    /**
     * Keyed by object identity, so two structurally equal but distinct RelNodes get separate
     * entries; only exchanges are stored here, after their operator is built.
     */
    private final IdentityHashMap<RelNode, EndpointOperator> equivMap;
    private final PlannerSettings plannerSettings;
    private final RexToStringConverter rexToStringConverter;
    private final RelOptCluster relOptCluster;

    // Flag set while processing inputs of TableFunctionScan to control the use of
    // Values
    private boolean processingTblFuncScanInputs = false;

    /**
     * Visits a Values; <br>
     * Creates these possible outputs 1) For empty values, Projection which filters
     * all 2) For a single values tuple, Projection 3) For two or more values
     * tuples, either a result table with the inserted records (CTAS) or a
     * SetOp (UNION_ALL)
     *
     * @param e Values
     * @return the operator producing the values
     */

    public EndpointOperator visit(Values e) {
        log.trace("visiting VALUES clause:" + e.toString());

        // Only the path for two or more tuples reads this flag; for example, 150 literal rows give
        // true even when neither the track type nor the CTAS setting applies.
        boolean useCTAS = EndpointOpUtil.isTrackType(e.getRowType()) ||
                plannerSettings.isCTAS() ||
                (e.getTuples().size() > 100);

        // Create an empty projection with placeholder literals
        if (e.getTuples().size() == 0) {
            final RexBuilder rexBuilder = e.getCluster().getRexBuilder();

            final List<RexNode> literals = new ArrayList<>();
            // Builds one typed expression per output column, so the empty projection keeps the
            // exact row type even though it returns no rows.
            for (final RelDataTypeField fieldType : e.getRowType().getFieldList()) {
                // Nullable columns keep a null literal, and the switch below only supplies a
                // per-type placeholder when this is still null.
                RexNode rexNode = null;
                // For each of the nullable field, use null literals
                if (fieldType.getType().isNullable()) {
                    rexNode = rexBuilder.makeNullLiteral(fieldType.getType());
                }

                SqlOperator opKind = null;
                switch (fieldType.getType().getSqlTypeName()) {
                    // Non-nullable timestamp values use 0 as placeholder
                    case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                        opKind = TalrotixSqlOperatorTable.TIMESTAMP;
                        // Don't need to set value if it is a nullable field
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeBigintLiteral(BigDecimal.valueOf(0));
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
                        // The placeholder value doesn't really matter for
                        // decimal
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
                    case FLOAT:
                    case REAL:
                        opKind = TalrotixSqlOperatorTable.getRegisteredOperator("float");
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeExactLiteral(BigDecimal.valueOf(0));
                        }
                        break;
                    case BIGINT:
                        opKind = TalrotixSqlOperatorTable.LONG;
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeBigintLiteral(BigDecimal.valueOf(0));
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
                    // Dummy WKT point for non-nullable geometry values
                    case GEOMETRY:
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
                    default:
                        // Worked example: precision 10 fails "< 9" and passes "< 17", so the
                        // column uses CHAR16; precision 1 uses CHAR1, and precision 300 falls
                        // through to the registered "ustring" operator.
                        final int precision = fieldType.getType().getPrecision();
                        // Pick the smallest charN type that fits the precision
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

                // Every placeholder is wrapped in its type's operator call so that the projected
                // column gets that type; decimal is the one operator that also takes precision and
                // scale arguments.
                if (opKind != TalrotixSqlOperatorTable.getRegisteredOperator("decimal")) {
                    rexNode = rexBuilder.makeCall(opKind, rexNode);
                } else {
                    int precision = fieldType.getType().getPrecision();
                    int scale = fieldType.getType().getScale();
                    // A non-positive precision is replaced by 28 with scale 0, so DECIMAL(10,2)
                    // becomes a decimal call with arguments 10 and 2, while a decimal with no
                    // usable precision becomes one with 28 and 0.
                    if (precision <= 0) {
                        precision = 28;
                        scale = 0;
                    }
                    // Precision and scale are needed when creating decimal type
                    rexNode = rexBuilder.makeCall(opKind, rexNode, rexBuilder.makeBigintLiteral(BigDecimal.valueOf(precision)),
                            rexBuilder.makeBigintLiteral(BigDecimal.valueOf(scale)));
                }

                // Add the node to the list
                if (rexNode != null) {
                    literals.add(rexNode);
                }
            }

            // The projection has no input operator and reads from SYSTEM.ITER, with the
            // placeholder expressions as its columns and the Values row type as its output type.
            final CreateProjectionOp projectionOp = new CreateProjectionOp(getOperatorId(), null, null, "SYSTEM.ITER",
                    getResultTableId("Project_"), e.getRowType(), literals, null,
                    e.getRowType(), null, null,
                    plannerSettings, false, relOptCluster, false, null);
            // Filter out every row
            projectionOp.setFilterStr("i < 0 ");
            // Inputs of a table function get a shard key
            if (processingTblFuncScanInputs) {
                String shardCol = pickShardKeyColumn(e.getRowType());
                if (shardCol != null) {
                    projectionOp.setShardKey(shardCol);
                }
            }
            relList.add(projectionOp);
            return projectionOp;
        } else if (e.getTuples().size() == 1) {
            // A single tuple needs no union: its literals become the projection's column
            // expressions directly, with the same SYSTEM.ITER source and the same shard-key
            // handling as the empty case.
            final List<RexNode> literals = e.getTuples().get(0).stream().map(x -> (RexNode) x).collect(Collectors.toList());
            final CreateProjectionOp projectionOp = new CreateProjectionOp(getOperatorId(), null, null, "SYSTEM.ITER",
                    getResultTableId("Project_"), e.getRowType(), literals, null, e.getRowType(), null, null,
                    plannerSettings, false, relOptCluster, false, null);

            // Inputs of a table function get a shard key
            if (processingTblFuncScanInputs) {
                String shardCol = pickShardKeyColumn(e.getRowType());
                if (shardCol != null) {
                    projectionOp.setShardKey(shardCol);
                }
            }

            relList.add(projectionOp);
            return projectionOp;
        } else {

            final Map<String, String> optionsMap = new HashMap<>();

            // The CMAS setting overrides useCTAS, so with CMAS on, even a large literal set goes
            // through the union_all path below.
            if (useCTAS && !plannerSettings.isCMAS()) {
                optionsMap.put("is_result_table", "true");
                // See if we can treat it as a replicated set
                if (!EndpointOpUtil.isTrackType(e.getRowType()) && !processingTblFuncScanInputs) {
                    optionsMap.put("is_replicated", "true");
                }

                optionsMap.put("ttl", "-1");

                // The options set above go to the new table: result table, ttl -1, and replication
                // unless the row type is a track type or the rows feed a table function.
                final CreateTableOp tableOp = createTable(e.getRowType().getFieldList(), optionsMap, null);

                // Needed for CTAS
                final Type myType = EndpointOpUtil.getType(plannerSettings, e, e.getRowType().getFieldList(), false, null,
                        null);
                RelDataType tgtRowType = e.getRowType();

                if (e.getTuples().size() > 0) {
                    final Map<String, String> insertOptions = new HashMap<>();
                    // getInsertData may put entries into insertOptions; an empty map is passed on
                    // as null to the insert operator.
                    ArrayList<Object> data = getInsertData(e, myType, tgtRowType, insertOptions, Collections.emptySet());

                    final InsertRecordsOp insertRecordsOp = new InsertRecordsOp(getOperatorId(), tableOp,
                            tableOp.getOutputTableName(), data, insertOptions.isEmpty() ? null : insertOptions, null, false);
                    relList.add(insertRecordsOp);
                    return insertRecordsOp;
                } else {
                    return tableOp;
                }

            } else {

                // Union path: each tuple becomes one input of the set operation, as a list of
                // expression strings over SYSTEM.ITER, so VALUES (1,'a'),(2,'b') gives two inputs
                // with two expressions each.
                final List<List<String>> inputColumnNames = new ArrayList<>();
                final List<String> tableNames = new ArrayList<>();

                // Each tuple becomes one input of a union_all over SYSTEM.ITER
                for (int i = 0; i < e.getTuples().size(); i++) {
                    final List<RexNode> literals = e.getTuples().get(i).stream().map(x -> (RexNode) x).collect(Collectors.toList());
                    final List<String> columnNames = rexToStringConverter.convertExprsToStrList(null,
                            literals, ImmutableMap.of());
                    inputColumnNames.add(new ArrayList<>(columnNames));
                    tableNames.add("SYSTEM.ITER");
                }

                // union_all is the mode for the set operation
                optionsMap.put("mode", "union_all");

                // The output column names come from the Values row type, and the same result-table
                // prefix is used as for the single-row projection.
                final EndpointOperator setOp = new SetOp(getOperatorId(), null, getResultTableId("Project_"), tableNames,
                        inputColumnNames, getColumnNames(e.getRowType().getFieldList()), optionsMap, false,
                        null,
                        null
                );

                relList.add(setOp);
                return setOp;
            }
        }
    }

    /**
     * Returns "Aggregate_" with an optional prefix, for example "ShardedAggregate_" when
     * distributed ops are on, explain output is not in comparable mode, and the derived
     * distribution has candidate shard keys; any other derived state gives "Replicated".
     */
    private String getAggregateResultTableName(RelNode node) {
        String prefix = "";
        if (plannerSettings.isDistributedOpsEnabled()) {
            TalrotixRelDistributionContext relDistCtxt = TalrotixJoinUtils.getDerivedDistributionContextType(node, true);
            if (!plannerSettings.isComparableExplain()) {
                if (relDistCtxt.isDerived() && !relDistCtxt.getCandidateShardKeyList().isEmpty()) {
                    // sharded
                    prefix = "Sharded";
                } else {
                    // replicated
                    prefix = "Replicated";
                }
            }
        }
        return prefix + "Aggregate_";
    }

    /**
     * True if any of the columns traced from the proposed shard key through
     * Project and Calc inputs come from an OVER() expression.
     */
    private static boolean shardKeyDependsOnWindow(RelNode rel, List<Integer> keys) {
        // Traces each key position down through a chain of Project and Calc inputs: with keys [1]
        // and projections [$0, $2], position 1 maps to input column 2 on the next level, and a
        // ROW_NUMBER() OVER at that position returns true.
        List<Integer> cur = keys;
        RelNode src = rel;
        while (true) {
            final List<RexNode> exprs;
            if (src instanceof Project) {
                exprs = ((Project) src).getProjects();
            } else if (src instanceof Calc) {
                // A Calc's project list holds local references, so each one is expanded into a
                // full expression before it is checked for OVER or an input reference.
                final RexProgram prog = ((Calc) src).getProgram();
                exprs = new ArrayList<>();
                for (RexLocalRef ref : prog.getProjectList()) {
                    exprs.add(prog.expandLocalRef(ref));
                }
            } else {
                return false; // keys now reference the original source columns
            }
            final List<Integer> next = new ArrayList<>();
            for (int k : cur) {
                // A key outside the projection list cannot be traced further, so the method stops
                // and reports no window dependency.
                if (k >= exprs.size()) {
                    return false;
                }
                final RexNode ex = exprs.get(k);
                if (RexOver.containsOver(ex)) {
                    return true;
                }
                // Any computed expression without OVER ends the trace with false, because its
                // source column can no longer be identified by index.
                if (!(ex instanceof RexInputRef)) {
                    return false;
                }
                next.add(((RexInputRef) ex).getIndex());
            }
            cur = next;
            // Project and Calc are SingleRel subclasses, so the cast holds and the loop continues
            // on the single input with the remapped key positions.
            src = ((SingleRel) src).getInput();
        }
    }

    /**
     * Visits an Exchange; <br>
     * Creates the operator that redistributes the input
     *
     * @param e TalrotixExchange
     * @return the exchange operator
     */
    public EndpointOperator visit(TalrotixExchange e) {
        log.trace("visiting EXCHANGE clause:" + e.toString());
        // The cache is checked before the input is visited, so a shared exchange subtree is
        // converted only once and the same operator is returned to every consumer.
        if (equivMap.get(e) != null) {
            EndpointOperator cachedOp = equivMap.get(e);
            if (!relList.contains(cachedOp)) {
                relList.add(cachedOp);
            }
            return cachedOp;
        }

        // The input is converted first, which puts its operators into relList ahead of the
        // exchange.
        EndpointOperator x = visitChild(0, e.getInput(), e);

        final StringBuilder shardKeys = new StringBuilder();
        boolean setReplicated = false;
        // Set when the shard key is derived from a window expression, so the
        // exchange must not be fused into the input projection
        boolean unsafeShardKeyFuse = false;

        final Map<String, String> options = new HashMap<>();
        // Projection hint options are copied here, but only the final branch, which wraps x in a
        // new redistribution projection, passes them on.
        if (plannerSettings.getProjectionHintOptions().isEmpty() == false) {
            options.putAll(plannerSettings.getProjectionHintOptions());
        }

        // Special case to reuse projection for HASH redist
        TalrotixRelDistributionContext inputRelDistributionContext = null;
        // The legacy distribution check needs the derived context of the input; it is skipped for
        // SetOp inputs and when distributed ops are disabled, which leaves the context null.
        if (plannerSettings.isDistributedOpsEnabled() && !(x instanceof SetOp)) {
            RelNode input = e.getInput();
            if (input != null) {
                inputRelDistributionContext = TalrotixJoinUtils.getDerivedDistributionContextType(input, false);
            }
        }

        if (e.distribution.getType().equals(RelDistribution.Type.HASH_DISTRIBUTED)) {
            final List<Integer> distrKeys = e.getDistribution().getKeys();
            // With cascades distribution on, any resolved candidate placement that is a HASH on
            // exactly these key positions, in the same order, lets the input be returned
            // unchanged.
            if (plannerSettings.isUseCascadesDistribution()) {
                // CBO path: reuse the input when one of its resolved
                // placements is already a HASH on these keys
                for (ShardingTrait truth : PhysicalPlacement.resolveCandidates(e.getInput())) {
                    if (truth.getType() == ShardingTrait.Type.HASH
                            && truth.getKeys().equals(distrKeys)) {
                        // The feeding operation is already partitioned on this
                        // key - no extra exchange projection needed.
                        return x;
                    }
                }
            } else if (inputRelDistributionContext != null && inputRelDistributionContext.isDerived()
                    && !inputRelDistributionContext.isReplicated()) {
                // The legacy path only reuses the input when its flattened distribution is a
                // single HASH on identical keys; several distributions or a different key order
                // still add an exchange.
                final List<RelDistribution> inputDistributions = TalrotixJoinUtils
                        .flattenRelDistributionCtxDists2(inputRelDistributionContext, false);
                if (inputDistributions.size() == 1
                        && inputDistributions.get(0).getType() == RelDistribution.Type.HASH_DISTRIBUTED
                        && inputDistributions.get(0).getKeys().equals(distrKeys)) {
                    // The input is already partitioned by the right key
                    return x;
                }
            }
            // Key positions are turned into a comma-separated name list: with input fields [a, b,
            // c] and keys [2, 0], shardKeys becomes "c,a".
            final List<String> fieldList = getColumnNames(e.getInput().getRowType().getFieldList());

            for (int i = 0; i < distrKeys.size(); i++) {
                shardKeys.append(fieldList.get(distrKeys.get(i)));
                if (i + 1 < distrKeys.size()) {
                    shardKeys.append(",");
                }
            }

            // This check runs only on the cascades path; on the legacy path, unsafeShardKeyFuse
            // stays false, so the projection may be copied in place.
            if (plannerSettings.isUseCascadesDistribution()) {
                // A shard key derived from a window expression must not be
                // fused into the input projection
                unsafeShardKeyFuse = shardKeyDependsOnWindow(e.getInput(), distrKeys);
            }
        } else if (e.distribution.getType().equals(RelDistribution.Type.BROADCAST_DISTRIBUTED)) {
            // Broadcast is skipped when the input already resolves to BROADCAST on the cascades
            // path, or is derived as replicated on the legacy path.
            if (plannerSettings.isUseCascadesDistribution()) {
                // Input is already broadcast, nothing to do
                ShardingTrait truth = PhysicalPlacement.resolve(e.getInput());
                if (truth != null && truth.getType() == ShardingTrait.Type.BROADCAST) {
                    return x;
                }
            } else if (inputRelDistributionContext != null && inputRelDistributionContext.isDerived() && inputRelDistributionContext.isReplicated()) {
                // Input is already replicated, no need to do it again
                return x;
            }

            // For distribution types other than HASH and BROADCAST, this flag stays false and
            // shardKeys stays empty, so the projection branches below set an empty shard key.
            setReplicated = true;
        }

        // if we are broadcasting, and the current operator is a projection
        if ( setReplicated && (x instanceof CreateProjectionOp) && (x.getInput() instanceof AggregateOp)
                && ((CreateProjectionOp) x).isPlainColumnSelection()) {
            // we can skip the projection and pass the aggregate to the exchange op.
            x = x.getInput();
        }


        // Picks how the exchange is built: copy an existing projection, copy a replicated
        // aggregate, change the table created for a file or query insert, or wrap x in a new
        // redistribution projection.
        final EndpointOperator exchangeOperator;
        if (x instanceof CreateProjectionOp
                && ! ((CreateProjectionOp) x).isRedistributedProjection()
                && ! unsafeShardKeyFuse) {
            // Convert projection to exchange projection, switching inputs and outputs
            final Integer exchangeOpId =  getOperatorId();
            final String exchangeTableName = getResultTableId("Exchange_");
            // The copy gets a new operator id and a new Exchange_ output table, so the original
            // projection stays unchanged in relList and the copy writes the redistributed rows.
            exchangeOperator = ((CreateProjectionOp) x).copy(exchangeOpId);
            ((CreateProjectionOp)exchangeOperator).setOutputTableName(exchangeTableName);
            ((CreateProjectionOp)exchangeOperator).setOutputRelDistributionContext(e.relDistCtxt);
            if (setReplicated) {
                log.trace("Projection is replicated.");
                ((CreateProjectionOp) exchangeOperator).setReplicated();
            } else {
                log.trace("Projection is re-sharded");
                ((CreateProjectionOp) exchangeOperator).setShardKey(shardKeys.toString());
            }
        } else if (x instanceof AggregateOp && setReplicated) {
            // This branch is reached when a plain column-selection projection over an aggregate
            // was dropped above, or when x was an aggregate to begin with; the aggregate is copied
            // with a fresh id and a table name that carries the distribution prefix.
            final Integer aggOpId =  getOperatorId();
            final String aggTableName = getResultTableId(getAggregateResultTableName(e));
            AggregateOp replicatedAgg = ((AggregateOp) x).copy(aggOpId);
            replicatedAgg.setResultTableName(aggTableName);
            replicatedAgg.setRelDistributionContext(e.relDistCtxt);
            replicatedAgg.setReplicated();
            exchangeOperator = replicatedAgg;
        } else if (x instanceof InsertRecordsFromFilesOrQueryOp && x.getInput() != null
                && x.getInput() instanceof CreateTableOp) {
            // Modify the directly associated CreateTableOp
            if (setReplicated) {
                // The CreateTableOp already created for the insert is changed in place, so the
                // table is created replicated rather than being copied again after the load.
                CreateTableOp createTableOp = (CreateTableOp) ((InsertRecordsFromFilesOrQueryOp) x).getInput();
                createTableOp.getOptions().put("is_replicated", "true");
            } else if (shardKeys != null && shardKeys.length() > 0) {
                CreateTableOp createTableOp = (CreateTableOp) ((InsertRecordsFromFilesOrQueryOp) x).getInput();
                if (createTableOp.getInput() instanceof CreateTypeOp) {
                    CreateTypeOp createTypeOp = (CreateTypeOp)createTableOp.getInput();
                    // Each shard column that has an entry in the type's properties gets
                    // "shard_key" added to a copied list, which is then stored back; columns with
                    // no entry are skipped, and a property already present is not added twice.
                    for (String colName : shardKeys.toString().split(",")) {
                    	colName = colName.trim();
                        List<String> props = createTypeOp.properties.get(colName);
                        if (props == null) {
                            continue;
                        }
                        props = new ArrayList<>(props);
                        if (!props.contains("shard_key")) {
                            props.add("shard_key");
                        }
                        createTypeOp.properties.put(colName, props);
                    }
                }
            }
            // The insert is rebuilt with a new operator id but the same input, target table, file
            // paths and options, so it now loads into the table changed above.
            exchangeOperator = new InsertRecordsFromFilesOrQueryOp(
                    getOperatorId(), x.getInput(), x.getOutputTableName(),
                    ((InsertRecordsFromFilesOrQueryOp) x).externalFilePaths,
                    ((InsertRecordsFromFilesOrQueryOp) x).createTableOptions,
                    ((InsertRecordsFromFilesOrQueryOp) x).options,
                    ((InsertRecordsFromFilesOrQueryOp) x).isParametrized,
                    ((InsertRecordsFromFilesOrQueryOp) x).errorIfExists);
        } else {
            /*
             * Wrap x in the redist projection that hashes
             */
            exchangeOperator = new CreateProjectionOp(getOperatorId(), x, null, x.getOutputTableName(), getResultTableId("Exchange_"),
                    e.getRowType(), null,
                    null,
                    e.getRowType(), null,
                    options, plannerSettings, false,
                    relOptCluster, true, e.relDistCtxt);
            // The new projection reads x's output table through x as its input and writes an
            // Exchange_ table, either replicated or sharded on the key list built above.
            if (setReplicated) {
                log.trace("Projection is replicated.");
                ((CreateProjectionOp) exchangeOperator).setReplicated();
            } else {
                log.trace("Projection is re-sharded");
                ((CreateProjectionOp) exchangeOperator).setShardKey(shardKeys.toString());
            }
        }

        // The operator is recorded in both relList and equivMap, so later visits of this same
        // exchange node return it from the cache check at the top.
        relList.add(exchangeOperator);
        equivMap.put(e, exchangeOperator);
        return exchangeOperator;
    }

}
