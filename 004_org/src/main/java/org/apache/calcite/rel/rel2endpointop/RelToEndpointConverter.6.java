/*
 * Translates Calcite relational nodes (UNION, INTERSECT, MINUS, VALUES and exchanges) into
 * endpoint operators through per-type visit methods. Each visit appends the operator it produces
 * to the shared relList and then returns it to the caller. The three set operations pass their
 * node and a SQL kind to buildSetOperatorEndpoints. VALUES becomes a projection over SYSTEM.ITER
 * when it has zero or one tuple, and otherwise either a created table filled by an insert or a
 * union_all SetOp. An exchange first visits its input and returns that input's operator unchanged
 * when its derived distribution already matches; otherwise it wraps the input in a re-sharded or
 * replicated operator and caches the result in equivMap by node identity.
 */
package org.apache.calcite.rel.rel2endpointop;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.midadex.Type;
import com.talrotix.planner.PlannerSettings;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Intersect;
import org.apache.calcite.rel.core.Minus;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.logical.TalrotixExchange;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RelToEndpointConverter implements ReflectiveVisitor {
    private static final Logger log = LogManager.getLogger(RelToEndpointConverter.class.getName());
    /**
     * Operators in the order they were produced; a child visited through visitChild is added
     * before the exchange that wraps it.
     */
    private final List<EndpointOperator> relList;
    /**
     * Cache of exchange operators keyed by node identity, because IdentityHashMap compares keys
     * with ==, so two equal but distinct nodes get separate entries.
     */
    private final IdentityHashMap<RelNode, EndpointOperator> equivMap;

    private final PlannerSettings plannerSettings;
    private final RexToStringConverter rexToStringConverter;
    private final RelOptCluster relOptCluster;

    /**
     * When true, VALUES projections get a shard key from pickShardKeyColumn and multi-row VALUES
     * tables are not marked replicated.
     */
    private boolean processingTblFuncScanInputs = false;

    /**
     * The kind is UNION_ALL when e.all is set and UNION otherwise; the other two set-operation
     * visitors choose their kind the same way.
     */
    public EndpointOperator visit(Union e) {
        log.trace("visiting Union:" + e.toString());
        return buildSetOperatorEndpoints(e,
                ((e.all) ?  SqlStdOperatorTable.UNION_ALL.kind : SqlStdOperatorTable.UNION.kind));
    }

    /**
     * Picks INTERSECT_ALL or INTERSECT from e.all before delegating.
     */
    public EndpointOperator visit(Intersect e) {
        log.trace("visiting Intersect:" + e.toString());
        return buildSetOperatorEndpoints(e,
                ((e.all) ? SqlStdOperatorTable.INTERSECT_ALL.kind :  SqlStdOperatorTable.INTERSECT.kind));
    }

    /**
     * Picks EXCEPT_ALL or EXCEPT from e.all, since MINUS maps to the SQL EXCEPT kinds.
     */
    public EndpointOperator visit(Minus e) {
        log.trace("visiting Minus:" + e.toString());
        return buildSetOperatorEndpoints(e,
                ((e.all) ? SqlStdOperatorTable.EXCEPT_ALL.kind : SqlStdOperatorTable.EXCEPT.kind));
    }

    public EndpointOperator visit(Values e) {
        log.trace("visiting VALUES clause:" + e.toString());

        // Only the branch for more than one tuple reads this flag; for example 150 tuples makes it
        // true and leads to the table path, unless CMAS is on.
        boolean useCTAS =
              (EndpointOpUtil.isTrackType(e.getRowType()) || this.plannerSettings.isCTAS() || (e.getTuples().size() > 100));
        // With no tuples, one typed placeholder literal is built per column so the projection
        // still has the right column types, and a filter then drops every row.
        if (e.getTuples().size() == 0) {
            // Handle 'SELECT 1 FROM DUAL where 1 > 2' or similar cases.
            RexBuilder rexBuilder = e.getCluster().getRexBuilder();
            List<RexNode> literals = new ArrayList<>();
            for (RelDataTypeField fieldType : e.getRowType().getFieldList()) {
                SqlOperator opKind = null;
                RexNode rexNode  = null;

                // A nullable column gets a typed NULL, and each switch case below then only picks
                // the cast operator, because every case assigns a literal only when rexNode is
                // still null.
                if (fieldType.getType().isNullable()) {
                    // Create NULL Literal
                    rexNode = rexBuilder.makeNullLiteral(fieldType.getType());
                }

                // Create a literal with value 0 or similar (when not NULL)
                switch(fieldType.getType().getSqlTypeName()) {
                    // Each case pairs the column's SQL type with a cast operator and a zero-like
                    // default literal for non-nullable columns, such as 0, false, the epoch date
                    // or time, or POINT(0 0).
                    case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                        opKind = TalrotixSqlOperatorTable.TIMESTAMP;
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeBigintLiteral(BigDecimal.valueOf(0L));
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
                            rexNode = rexBuilder.makeExactLiteral(BigDecimal.valueOf(0L));
                        }
                        break;
                    case DECIMAL:
                        opKind = TalrotixSqlOperatorTable.getRegisteredOperator("decimal");
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeExactLiteral(BigDecimal.valueOf(0L));
                        }
                        break;
                    case DOUBLE:
                        opKind = TalrotixSqlOperatorTable.DOUBLE;
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeExactLiteral(BigDecimal.valueOf(0L));
                        }
                        break;
                    case REAL:
                    case FLOAT:
                        opKind = TalrotixSqlOperatorTable.getRegisteredOperator("float");
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeExactLiteral(BigDecimal.valueOf(0L));
                        }
                        break;
                    case BIGINT:
                        opKind = TalrotixSqlOperatorTable.LONG;
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeBigintLiteral(BigDecimal.valueOf(0L));
                        }
                        break;
                    case INTEGER:
                        opKind = TalrotixSqlOperatorTable.getRegisteredOperator("int");
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeExactLiteral(BigDecimal.valueOf(0L));
                        }
                        break;
                    case SMALLINT:
                        opKind = TalrotixSqlOperatorTable.getRegisteredOperator("int16");
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeExactLiteral(BigDecimal.valueOf(0L));
                        }
                        break;
                    case TINYINT:
                        opKind = TalrotixSqlOperatorTable.getRegisteredOperator("int8");
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeExactLiteral(BigDecimal.valueOf(0L));
                        }
                        break;
                    case BINARY:
                    case VARBINARY:
                        opKind = TalrotixSqlOperatorTable.BYTES;
                        if (rexNode == null) {
                            rexNode = rexBuilder.makeExactLiteral(BigDecimal.valueOf(0L));
                        }
                        break;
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
                    default :
                        // Any type not listed above is treated as a string and bucketed by
                        // precision into the smallest CHAR width that fits: precision 10 fails < 9
                        // but passes < 17, giving CHAR16. Precision 300 passes none of the bounds
                        // and gets ustring.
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
                            // A non-nullable string column defaults to the empty literal.
                            rexNode = rexBuilder.makeLiteral("");
                        }
                }

                // DECIMAL casts also pass the precision and scale of the column.
                if(opKind != TalrotixSqlOperatorTable.getRegisteredOperator("decimal")) {
                    // Every operator other than decimal takes the literal as its single argument.
                    rexNode = rexBuilder.makeCall(opKind,rexNode );
                }
                else {
                    int precision = fieldType.getType().getPrecision();
                    int scale = fieldType.getType().getScale();
                    // A missing precision falls back to DECIMAL(28, 0); for example, precision 0
                    // with scale 4 becomes precision 28 with scale 0.
                    if(precision <= 0) {
                        precision = 28;
                        scale = 0;
                    }

                    rexNode = rexBuilder.makeCall(opKind,rexNode,
                            rexBuilder.makeBigintLiteral(BigDecimal.valueOf(precision)),
                            rexBuilder.makeBigintLiteral(BigDecimal.valueOf(scale)));
                }

                if(rexNode != null) {
                    literals.add(rexNode);
                }
            }
            // The projection reads SYSTEM.ITER, and the input and output row types are both the
            // VALUES row type.
            CreateProjectionOp projectionOp =  new CreateProjectionOp(getOperatorId(),
                    null, null, "SYSTEM.ITER",
                    getResultTableId("Project_"),
                    e.getRowType(), literals, null, e.getRowType(), null,
                    null, this.plannerSettings, false, this.relOptCluster, false, null);
            // Adding a filter to return no rows.
            projectionOp.setFilterStr("i < 0 ");

            // A null column from pickShardKeyColumn leaves the projection without a shard key.
            if(processingTblFuncScanInputs) {
                String shardCol = pickShardKeyColumn(e.getRowType());
                if(shardCol != null) {
                    projectionOp.setShardKey(shardCol);
                }
            }
            // The operator is registered in relList before it is returned, so callers see it
            // already recorded.
            relList.add(projectionOp);
            return projectionOp;
        }
        else if (e.getTuples().size() == 1) {
            // With a single tuple, its literals become the projection expressions directly, with
            // no filter, so the projection yields that one row.
            List<RexNode> literals = e.getTuples().get(0).stream().map(x -> x).collect(Collectors.toList());
            CreateProjectionOp projectionOp = new CreateProjectionOp(getOperatorId(),
                    null, null, "SYSTEM.ITER",
                    getResultTableId("Project_"),
                    e.getRowType(), literals, null, e.getRowType(), null,
                    null, this.plannerSettings, false, this.relOptCluster, false, null);

            if(processingTblFuncScanInputs) {
                String shardCol = pickShardKeyColumn(e.getRowType());
                if(shardCol != null) {
                    projectionOp.setShardKey(shardCol);
                }
            }

            relList.add(projectionOp);
            return projectionOp;
        }
        else {
            // Create table
            Map<String, String> optionsMap = new HashMap<>();
            // The table path needs useCTAS and CMAS off; with CMAS on, even more than 100 tuples
            // go through the union_all path.
            if (useCTAS && !this.plannerSettings.isCMAS()) {
                {
                    // The table is flagged as a result table with ttl -1, and it is replicated
                    // unless the row type is a track type or the rows feed a table function scan.
                    optionsMap.put("is_result_table", "true");
                    if (!EndpointOpUtil.isTrackType(e.getRowType()) && !processingTblFuncScanInputs) {
                        optionsMap.put("is_replicated", "true");
                    }
                    optionsMap.put("ttl", "-1");
                    CreateTableOp tableOp = createTable(e.getRowType().getFieldList(), optionsMap, null);

                    // The type built from the VALUES fields and the target row type together
                    // determine how getInsertData formats each tuple for insertion.
                    Type myType = EndpointOpUtil.getType(this.plannerSettings,
                            e, e.getRowType().getFieldList(), false, null);

                    RelDataType tgtRowType = e.getRowType();

                    if (e.getTuples().size() > 0) {
                        // The insert operator takes tableOp as its input and writes into tableOp's
                        // output table, and only the insert is added to relList here.
                        ArrayList<Object> data = getInsertData(e, myType, tgtRowType);
                        InsertRecordsOp insertRecordsOp = new InsertRecordsOp(getOperatorId(),
                                tableOp, tableOp.getOutputTableName(),
                                data, null, null, false);
                        relList.add(insertRecordsOp);
                        return insertRecordsOp;
                    } else {
                        return tableOp;
                    }
                }
            } else {
                // One projection per tuple, combined with a union_all set operation
                List<List<String>> inputColumnNames = new ArrayList<>();
                // Each tuple becomes one list of expression strings, and SYSTEM.ITER is its source
                // table; for example, 3 tuples produce 3 column-name lists and 3 SYSTEM.ITER
                // entries.
                List<String> tableNames = new ArrayList<>();
                for (int i = 0; i < e.getTuples().size(); i++) {
                    List<RexNode> literals = e.getTuples().get(i).stream().map(x -> x).collect(Collectors.toList());
                    List<String> columnNames = rexToStringConverter.convertExprsToStrList(null,
                            literals, ImmutableMap.of());
                    inputColumnNames.add(new ArrayList<>(columnNames));
                    tableNames.add("SYSTEM.ITER");
                }

                // union_all concatenates the per-tuple rows and keeps duplicates, which matches
                // the row multiplicity of VALUES.
                optionsMap.put("mode", "union_all");
                // The SetOp's output column names come from the VALUES row type, while each input
                // supplies its expressions as column names.
                EndpointOperator setOp = new SetOp(getOperatorId(), null, getResultTableId("Project_"),
                        tableNames, inputColumnNames,
                        EndpointOpUtil.getColumnNames(e.getRowType().getFieldList()),
                        optionsMap, false, null, null
                );
                relList.add(setOp);
                return setOp;
            }
        }

    }

    /**
     * Builds the aggregate table prefix from the node's derived distribution. For example, with
     * distributed ops on and comparable explain off, a derived context with candidate shard keys
     * gives "ShardedAggregate_" and any other context gives "ReplicatedAggregate_". With
     * distributed ops off or comparable explain on, the result is plain "Aggregate_".
     */
    private String getAggregateResultTableName(RelNode node) {
        String prefix = "";
        if (this.plannerSettings.isDistributedOpsEnabled()) {
            TalrotixRelDistributionContext relDistCtxt = TalrotixJoinUtils.getDerivedDistributionContextType(node, true);
            if (!this.plannerSettings.isComparableExplain()) {
                if (relDistCtxt.isDerived() && !relDistCtxt.getCandidateShardKeyList().isEmpty()) {
                    prefix =  "Sharded";
                } else {
                    prefix = "Replicated";
                }
            }
        }
        return prefix + "Aggregate_";
    }

    /**
     * Converts an exchange into a re-sharded or replicated operator, returning the input
     * operator unchanged when it already has the requested distribution.
     */
    public EndpointOperator visit(TalrotixExchange e) {
        log.trace("visiting EXCHANGE clause:" + e.toString());
        // Exchanges are cached by node identity, so the same TalrotixExchange reached twice yields
        // one operator. If the cached operator is not already in relList, it is added back so that
        // the list still contains it.
        if(equivMap.get(e) != null) {
            EndpointOperator cachedOp = equivMap.get(e);
            if(!relList.contains(cachedOp)) {
                relList.add(cachedOp);
            }
            return cachedOp;
        }

        // The input is converted first, so its operators come before this exchange in relList, and
        // x is also the value returned when no re-distribution is needed.
        final EndpointOperator x = visitChild(0, e.getInput(), e);
        StringBuilder shardKeys = new StringBuilder();
        boolean setReplicated = false;
        // These options, seeded from the projection hints, are passed only to the pass-through
        // projection built in the final branch.
        Map<String, String> options = new HashMap<>();
        if (!this.plannerSettings.getProjectionHintOptions().isEmpty()) {
            options.putAll(this.plannerSettings.getProjectionHintOptions());
        }

        TalrotixRelDistributionContext inputRelDistributionContext = null;
        // The input's distribution context stays null when distributed ops are off or x is a
        // SetOp, and a null context disables both early returns below.
        if (this.plannerSettings.isDistributedOpsEnabled() && !(x instanceof SetOp) ) {
            // SetOp inputs are not checked for an existing distribution
            final RelNode input = e.getInput();
            if (input != null) {
                inputRelDistributionContext = TalrotixJoinUtils.getDerivedDistributionContextType(input, false);
            }
        }

        if (e.distribution.getType().equals(RelDistribution.Type.HASH_DISTRIBUTED)) {
            // The hash keys are field indexes into the input row type and are turned into a
            // comma-joined list of column names; for example, keys [2, 0] over columns (a, b, c)
            // give "c,a".
            List<Integer> distrKeys = e.getDistribution().getKeys();

            // Is derived and hashDistributed already ?
            if (inputRelDistributionContext != null &&  inputRelDistributionContext.isDerived() && !inputRelDistributionContext.isReplicated()) {
                // x is returned only when the flattened input distribution is a single hash
                // distribution whose key list is equal in both content and order. This early
                // return adds nothing to relList or equivMap.
                List<RelDistribution> inputDistributions =
                        TalrotixJoinUtils.flattenRelDistributionCtxDists2(inputRelDistributionContext, false);
                if (inputDistributions.size() == 1 && inputDistributions.get(0).getType() == RelDistribution.Type.HASH_DISTRIBUTED) {
                    // Input is already distributed and shardingKeys are identical
                    if (inputDistributions.get(0).getKeys().equals(distrKeys)) {
                        return x;
                    }
                }
            }
            List<String> fieldList = EndpointOpUtil.getColumnNames(e.getInput().getRowType().getFieldList());
            for (int i = 0; i < distrKeys.size(); i++) {
                shardKeys.append(fieldList.get(distrKeys.get(i)));
                if (i + 1 < distrKeys.size()) {
                    shardKeys.append(",");
                }
            }
        } else if (e.distribution.getType().equals(RelDistribution.Type.BROADCAST_DISTRIBUTED)) {
            // Broadcast over an input that is already derived as replicated returns x as is;
            // otherwise the new operator is marked replicated. For any other distribution type,
            // shardKeys stays empty and setReplicated stays false, so the branches below call
            // setShardKey with an empty string.
            if ((inputRelDistributionContext != null) &&
                     inputRelDistributionContext.isDerived() && inputRelDistributionContext.isReplicated()) {
                return x;
            }
            setReplicated = true;
        }

        EndpointOperator exchangeOperator;
        // A projection that is not yet redistributed is copied with its inputs, expressions,
        // filter, program and options into a new Exchange_ table instead of being stacked under
        // another projection. Its input table is the input operator's output table when x has an
        // input, and x's own input table name otherwise.
        if (x instanceof CreateProjectionOp && !((CreateProjectionOp)x).isRedistributedProjection()) {
            exchangeOperator = new CreateProjectionOp(getOperatorId(),
                    x.getInput(), ((CreateProjectionOp) x).getSsqInputs(),
                    (x.getInput() == null) ? ((CreateProjectionOp) x).getInputTableName() : x.getInput().getOutputTableName(),
                    getResultTableId("Exchange_"),
                    ((CreateProjectionOp) x).getInputRowType(),
                    ((CreateProjectionOp) x).getProjections(),
                    ((CreateProjectionOp) x).getFilter(), ((CreateProjectionOp) x).getOutputRowType(),
                    ((CreateProjectionOp) x).getProgram(), ((CreateProjectionOp) x).getOptions(), this.plannerSettings,
                    x.isParametrized(), this.relOptCluster, true, ((CreateProjectionOp) x).getOutputRelDistributionContext());

            // A copied projection is either replicated or re-sharded on the shard key string,
            // never both.
            if(setReplicated) {
                log.trace("Projection is replicated.");
                ((CreateProjectionOp) exchangeOperator).setReplicated();
            } else {
                log.trace("Projection is re-sharded");
                ((CreateProjectionOp) exchangeOperator).setShardKey(shardKeys.toString());
            }

        } else if ( (x instanceof AggregateOp) &&  setReplicated) {
            // An aggregate is rebuilt only for broadcast, keeping its columns, aliases, encoding,
            // offset, limit and partial-distinct flag, and naming its table from the exchange's
            // distribution. A hash exchange over an aggregate falls through to the final branch
            // instead.
            exchangeOperator = new AggregateOp(getOperatorId(),
                    x.getInput(),
                    (x.getInput() == null) ? ((AggregateOp) x).getInputTableName() : x.getInput().getOutputTableName(),
                    getResultTableId(getAggregateResultTableName(e)),
                    ((AggregateOp) x).getColumn_names(), ((AggregateOp) x).getAliasList(),
                    x.getOptions(), ((AggregateOp) x).getEncoding(),
                    ((AggregateOp) x).getOffset(), ((AggregateOp) x).getLimit(), x.isParametrized(),
                    e.relDistCtxt, ((AggregateOp)x).getRel());
            ((AggregateOp)exchangeOperator).setReplicated();
            ((AggregateOp)exchangeOperator).setPartialDistinct(((AggregateOp) x).isPartialDistinct());
        } else if ( (x instanceof InsertRecordsFromFilesOrQueryOp) &&
                (x.getInput() != null) && (x.getInput() instanceof CreateTableOp)) {
            // For an insert whose input is a CreateTableOp, the distribution goes into the table
            // definition: broadcast sets is_replicated on the table options, and hashing marks
            // each shard key column in the type properties.
            if(setReplicated) {
                CreateTableOp createTableOp = (CreateTableOp)((InsertRecordsFromFilesOrQueryOp) x).getInput();
                createTableOp.getOptions().put("is_replicated", "true");
            }
            else if(shardKeys != null && shardKeys.length() > 0){
                CreateTableOp createTableOp = (CreateTableOp)((InsertRecordsFromFilesOrQueryOp) x).getInput();
                CreateTypeOp createTypeOp = (CreateTypeOp)createTableOp.getInput();
                // The shard key string is split on commas and each name is trimmed, so every shard
                // key column must already have a properties entry, or get returns null before
                // "shard_key" can be added.
                List<String> colNames = Arrays.asList(shardKeys.toString().split("\\,"));
                for (String colName: colNames) {
                    createTypeOp.properties.get(colName.trim()).add("shard_key");
                }
            }
            // The insert is rebuilt from the same input, table, file paths, options and flags, so
            // only the table definition it writes into has changed.
            exchangeOperator =  new InsertRecordsFromFilesOrQueryOp(getOperatorId(),
                    x.getInput(),
                    ((EndpointOperator) x).getOutputTableName(), ((InsertRecordsFromFilesOrQueryOp) x).externalFilePaths,
                    ((InsertRecordsFromFilesOrQueryOp) x).createTableOptions,
                    ((InsertRecordsFromFilesOrQueryOp) x).options, ((InsertRecordsFromFilesOrQueryOp) x).isParametrized,
                    ((InsertRecordsFromFilesOrQueryOp) x).errorIfExists
            );
        } else {
            // As the fallback, x is wrapped in a pass-through projection that reads x's output
            // table with no projection list or filter. It uses the exchange's row type and
            // distribution context and carries the hint options gathered above.
            exchangeOperator = new CreateProjectionOp(getOperatorId(),
                    x, null, x.getOutputTableName(),
                    getResultTableId("Exchange_"),
                    e.getRowType(), null, null, e.getRowType(), null,
                    options, this.plannerSettings, false, this.relOptCluster, true, e.relDistCtxt);

            if(setReplicated) {
                log.trace("Projection is replicated.");
                ((CreateProjectionOp) exchangeOperator).setReplicated();
            } else {
                log.trace("Projection is re-sharded");
                ((CreateProjectionOp) exchangeOperator).setShardKey(shardKeys.toString());
            }
        }

        // Caching the operator under e makes any later visit of this same exchange node return it
        // without building a second operator.
        relList.add(exchangeOperator);
        equivMap.put(e, exchangeOperator);
        return exchangeOperator;
    }

}
