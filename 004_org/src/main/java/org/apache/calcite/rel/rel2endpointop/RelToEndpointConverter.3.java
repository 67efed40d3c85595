/*
 * Turns a Calcite table function scan into an endpoint operator. The function's name selects the
 * kind: graph operations, string filtering, model evaluation, series generation, k-means, or a
 * generic user-defined procedure call. Each input of the scan is converted first through
 * visitChild, and its operator, table name and column names are collected in parallel lists. Named
 * PARAMS, OPTIONS and OUTPUT_TABLES operands are pulled from the call before the function's own
 * positional operands are read. The resulting operator is appended to relList and cached in
 * equivMap, so a later visit of the same scan object returns it unchanged. The
 * processingTblFuncScanInputs flag and multiTableOpCounter are shared state that is set and
 * restored around the conversion.
 */
package org.apache.calcite.rel.rel2endpointop;
import com.google.common.collect.ImmutableList;
import com.midadex.protocol.base_table_info;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.PlannerSettings;
import com.talrotix.planner.PlannerUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Converts a Calcite relational algebra node into an Endpointop
 */
public class RelToEndpointConverter implements ReflectiveVisitor {

    private static final Logger log = LogManager.getLogger(RelToEndpointConverter.class.getName());

    // mappings for relNode --> endpoint operator
    private final List<EndpointOperator> relList;
    /**
     * Keyed by object identity, not equals(), so two equal but distinct scan nodes each get their
     * own operator, while revisiting the same node object finds the operator already built for it.
     */
    private final IdentityHashMap<RelNode, EndpointOperator> equivMap;
    /**
     * Its isExecuteFunction setting decides whether OUTPUT_TABLES, CONTINUOUS models and a KMeans
     * result_table option are allowed. It also supplies the query-graph hint options and the UDF
     * statistics flag.
     */
    private final PlannerSettings plannerSettings;
    /**
     * String-literal results from this converter are treated as quoted throughout the method,
     * which is why so many callers drop the first and last character, for example 'G1' becoming
     * G1.
     */
    private final RexToStringConverter rexToStringConverter;

    /**
     * Used to resolve graph names as graph objects and to reach the query planner's list of query
     * objects, where the UDF being executed is recorded.
     */
    private final TalrotixSchema rootSchema;
    /**
     * Raised when a table function visit starts and lowered again just before a newly built
     * operator is returned, so it tracks nested table-function conversions in progress.
     */
    private int multiTableOpCounter = 0;

    /**
     * Set while building the endpoint operators for the inputs of a non-graph
     * table function scan.
     */
    private boolean processingTblFuncScanInputs = false;

    /**
     * Converts one table function scan. Any index-based access to a function's operands assumes
     * the operand order that function's signature defines.
     */
    public EndpointOperator visit(TableFunctionScan tableFunctionScan) {
        // These three lists are filled in step, one entry per scan input, so index i refers to the
        // same input in each. That is what lets later code fall back from a null operator to
        // tableNames.get(i).
        ArrayList<String> tableNames = new ArrayList<>();
        List<List<String>> projectionsList = new ArrayList<>();
        List<EndpointOperator> inputOperatorList = new ArrayList<>();
        // The counter is raised before the cache check below.
        multiTableOpCounter++;
        boolean isParameterized = false;
        log.debug("Building Table Function Operator Endpoint");
        // On a cache hit the operator is added to relList only if it is not already there, so one
        // operator never appears twice in the output list.
        if (equivMap.get(tableFunctionScan) != null) {
            EndpointOperator cachedOp = equivMap.get(tableFunctionScan);
            if (!relList.contains(cachedOp)) {
                relList.add(cachedOp);
            }
            return cachedOp;
        }
        Map<String, List<String>> inputColumNames = new HashMap<>();
        String tfsOperatorName = ((RexCall) tableFunctionScan.getCall()).getOperator().getName();
        // For these six graph functions the inputs are not treated as table-function-scan inputs,
        // so the flag is cleared while their children are converted. Every other function sets it.
        boolean isGraphTfs = tfsOperatorName.equalsIgnoreCase("CREATE_GRAPH")
                || tfsOperatorName.equalsIgnoreCase("MODIFY_GRAPH")
                || tfsOperatorName.equalsIgnoreCase("SOLVE_GRAPH")
                || tfsOperatorName.equalsIgnoreCase("QUERY_GRAPH")
                || tfsOperatorName.equalsIgnoreCase("MATCH_GRAPH")
                || tfsOperatorName.equalsIgnoreCase("GENERATE_ISOCHRONE");
        // The previous value is saved and put back in the finally block, so a nested scan cannot
        // leave the flag changed for its parent, even when converting a child throws.
        boolean prevProcessingTblFuncScanInputs = processingTblFuncScanInputs;
        processingTblFuncScanInputs = !isGraphTfs;
        try {
            for (int i = 0; i < tableFunctionScan.getInputs().size(); i++) {
                EndpointOperator childOp = visitChild(i, tableFunctionScan.getInputs().get(i), tableFunctionScan);
                log.trace("Table Function operator child:" + i + " node: " + childOp.toString());
                String tableName = childOp.getOutputTableName();
                // A plain scan child is stored as null to keep positions aligned; its table name
                // is still recorded in tableNames, and the later builders use that name when the
                // operator slot is null.
                if (!(childOp instanceof ScanOp)) {
                    inputOperatorList.add(childOp);
                } else {
                    inputOperatorList.add(null);
                }
                // The column names come from the input's row type, not from the converted
                // operator.
                List<String> currentProjectList = EndpointOpUtil.getColumnNames(
                        (tableFunctionScan.getInputs().get(i).getRowType().getFieldList()));
                tableNames.add(tableName);
                projectionsList.add(currentProjectList);

            }
        }
        finally {
            processingTblFuncScanInputs = prevProcessingTblFuncScanInputs;
        }
        // These start empty and are replaced only when a PARAMS or OPTIONS operand is found below;
        // the generic UDF branch resets both to null.
        Map<String, String> optionsMap = new HashMap<>();
        Map<String, String> paramsMap = new HashMap<>();
        List<RelNode> relInputs = tableFunctionScan.getInputs();
        // Stays null unless OUTPUT_TABLES is supplied or GENERATE_EMBEDDINGS sets it. When it is
        // null, ExecuteProcOp gets a single generated result table id.
        List<String> outputTables = null;
        EndpointOperator tableFuncOperator;
        RexCall rexCall = (RexCall) tableFunctionScan.getCall();
        String operatorName = rexCall.getOperator().getName();
        tableFuncOperator = null;

        // first identify the PARAMS operand, as well as the options map
        RexCall paramsOperand = null;
        RexCall optionsOperand = null;

        // Operator names are compared case-insensitively. If the same named operand appears more
        // than once, the last one wins.
        for (RexNode operand : rexCall.getOperands())
        {
            if (operand instanceof RexCall
                    && ((RexCall)operand).getOperator().getName()
                    .equalsIgnoreCase(TalrotixSqlOperatorTable.PARAMS.getName()))
            {
                paramsOperand = (RexCall)operand;
            }
            else if (operand instanceof RexCall
                    && ((RexCall)operand).getOperator().getName()
                    .equalsIgnoreCase(TalrotixSqlOperatorTable.OPTIONS.getName()))
            {
                optionsOperand = (RexCall)operand;
            } else if (operand instanceof RexCall
                    && ((RexCall)operand).getOperator().getName()
                    .equalsIgnoreCase(TalrotixSqlOperatorTable.OUTPUT_TABLES.getName()))
            {
                List<String> outputs = rexToStringConverter.convertExprsToStrList(null,
                        ((RexCall) operand).getOperands(), null);
                // OUTPUT_TABLES is rejected unless the planner is executing a function, so inside
                // an ordinary query it always raises an exception.
                if(!plannerSettings.isExecuteFunction()) {
                    throw new RuntimeException("OUTPUT_TABLES cannot be used as a parameter to Table function");
                } else if(outputs != null & !outputs.isEmpty()) {
                    outputTables = new ArrayList<>();
                    for (String s : outputs) {
                        // Each rendered name loses its surrounding quote characters, for example
                        // 'OUT_A' becomes OUT_A.
                        outputTables.add(s.substring(1, s.length() - 1));
                    }
                }
            }
        }

        if (paramsOperand != null) {
            paramsMap = EndpointOpUtil.convertSqlMapOperatorToJavaMap(paramsOperand, rexToStringConverter);
        }
        if (optionsOperand != null) {
            optionsMap = EndpointOpUtil.convertSqlMapOperatorToJavaMap(optionsOperand, rexToStringConverter);
        }
        // Both functions read positional operands: 0 graph name, 1 directed flag, 2 nodes, 3
        // edges, 4 weights, 5 restrictions.
        if (operatorName.equalsIgnoreCase("CREATE_GRAPH")
                || operatorName.equalsIgnoreCase("MODIFY_GRAPH")) {
            List<RexNode> operands = rexCall.getOperands();
            String graphName = rexToStringConverter.convertExprToStr(null, operands.get(0), null);
            // A DEFAULT directed operand becomes the empty string, which does not equal "true", so
            // CreateGraphOp receives false. Otherwise every single quote is removed, so 'true'
            // becomes true.
            String isDirected = operands.get(1).getKind() == SqlKind.DEFAULT
                    ? "" : rexToStringConverter.convertExprToStr(null, operands.get(1), null).replaceAll("'", "");
            List<String> nodes = convertCursorOperandToGraphInput(inputOperatorList, tableNames,
                    relInputs, operands.get(2), projectionsList);
            List<String> edges = convertCursorOperandToGraphInput(inputOperatorList, tableNames,
                    relInputs, operands.get(3), projectionsList);
            List<String> weights = convertCursorOperandToGraphInput(inputOperatorList, tableNames,
                    relInputs, operands.get(4), projectionsList);
            List<String> restrictions = convertCursorOperandToGraphInput(inputOperatorList, tableNames,
                    relInputs, operands.get(5), projectionsList);

            // The quoted graph name is stripped and resolved against the root schema as a graph
            // object; each graph branch below does the same.
            graphName = NameUtils.resolveNameFromString(graphName.substring(1, graphName.length() - 1), rootSchema, object_info_kind.graph);
            if (operatorName.equalsIgnoreCase("CREATE_GRAPH")) {
                CreateGraphOp solveGraphOp = new CreateGraphOp(
                        getOperatorId(),
                        inputOperatorList,
                        false,
                        isDirected.equalsIgnoreCase("true") ? true : false,
                        graphName,
                        nodes,
                        edges,
                        weights,
                        restrictions,
                        optionsMap);
                tableFuncOperator = solveGraphOp;
            } else { // MODIFY_GRAPH
                AlterGraphOp solveGraphOp = new AlterGraphOp(
                        getOperatorId(),
                        inputOperatorList,
                        graphName,
                        nodes,
                        edges,
                        weights,
                        restrictions,
                        optionsMap);
                tableFuncOperator = solveGraphOp;
            }
        } else if (operatorName.equalsIgnoreCase("SOLVE_GRAPH")) {
            // SOLVE_GRAPH operands: 0 graph, 1 edge weights, 2 restrictions, 3 solver type, 4
            // source nodes, 5 destination nodes, 6 solution table name.
            List<RexNode> operands = rexCall.getOperands();
            String graphName = rexToStringConverter.convertExprToStr(null, operands.get(0), null);

            String solverType = rexToStringConverter.convertExprToStr(null, operands.get(3), null);
            List<String> weightsOnEdges = convertCursorOperandToGraphInput(inputOperatorList, tableNames,
                    relInputs, operands.get(1), projectionsList);
            List<String> restrictions = convertCursorOperandToGraphInput(inputOperatorList, tableNames,
                    relInputs, operands.get(2), projectionsList);
            List<String> sourceNodes = convertCursorOperandToGraphInput(inputOperatorList, tableNames,
                    relInputs, operands.get(4), projectionsList);
            List<String> destinationNodes = convertCursorOperandToGraphInput(inputOperatorList, tableNames,
                    relInputs, operands.get(5), projectionsList);
            String solutionTable = getOutputTableFromStringLiteral(operatorName,
                    "SOLUTION_TABLE", "SolveGraphOp_", operands.get(6));

            graphName = NameUtils.resolveNameFromString(graphName.substring(1, graphName.length() - 1), rootSchema, object_info_kind.graph);
            // The solver type is passed with its quotes stripped, and the scan's output field
            // names tell the operator which columns to produce.
            SolveGraphOp solveGraphOp = new SolveGraphOp(
                    getOperatorId(),
                    inputOperatorList,
                    graphName,
                    weightsOnEdges,
                    restrictions,
                    solverType.substring(1, solverType.length() - 1),
                    sourceNodes,
                    destinationNodes,
                    solutionTable,
                    tableFunctionScan.getRowType().getFieldNames(),
                    optionsMap);
            tableFuncOperator = solveGraphOp;
        } else if (operatorName.equalsIgnoreCase("QUERY_GRAPH")) {
            // QUERY_GRAPH operands: 0 graph, 1 queries, 2 restrictions, 3 adjacency table, 4
            // rings, where a DEFAULT rings operand becomes "1".
            List<RexNode> operands = rexCall.getOperands();
            String graphName = rexToStringConverter.convertExprToStr(null, operands.get(0), null);
            List<String> queries = convertCursorOperandToGraphInput(inputOperatorList, tableNames,
                    relInputs, operands.get(1), projectionsList);
            List<String> restrictions = convertCursorOperandToGraphInput(inputOperatorList, tableNames,
                    relInputs, operands.get(2), projectionsList);
            String adjacencyTable = getOutputTableFromStringLiteral(operatorName,
                    "ADJACENCY_TABLE", "QueryGraphOp_", operands.get(3));
            String rings = operands.get(4).getKind() == SqlKind.DEFAULT
                    ? "1" : rexToStringConverter.convertExprToStr(null, operands.get(4), null);
            graphName = NameUtils.resolveNameFromString(graphName.substring(1, graphName.length() - 1), rootSchema, object_info_kind.graph);
            // Hint options are merged over any user OPTIONS, and putAll replaces existing keys, so
            // a hint wins when both set the same key.
            if (!plannerSettings.getQueryGraphHintOptions().isEmpty()) {
                optionsMap.putAll(plannerSettings.getQueryGraphHintOptions());
            }
            QueryGraphOp queryGraphOp = new QueryGraphOp(
                    getOperatorId(),
                    inputOperatorList,
                    graphName,
                    queries,
                    restrictions,
                    adjacencyTable,
                    rings,
                    tableFunctionScan.getRowType().getFieldNames(),
                    optionsMap);
            tableFuncOperator = queryGraphOp;
        } else if (operatorName.equalsIgnoreCase("MATCH_GRAPH")) {
            // MATCH_GRAPH operands: 0 graph, 1 sample points, 2 solve method with quotes stripped,
            // 3 solution table.
            List<RexNode> operands = rexCall.getOperands();
            String graphName = rexToStringConverter.convertExprToStr(null, operands.get(0), null);
            List<String> samplePoints = convertCursorOperandToGraphInput(inputOperatorList, tableNames,
                    relInputs, operands.get(1), projectionsList);
            String solveMethod = rexToStringConverter.convertExprToStr(null, operands.get(2), null);
            String solutionTable = getOutputTableFromStringLiteral(operatorName,
                    "SOLUTION_TABLE", "MatchGraphOp_", operands.get(3));
            graphName = NameUtils.resolveNameFromString(graphName.substring(1, graphName.length() - 1), rootSchema, object_info_kind.graph);
            MatchGraphOp matchGraphOp = new MatchGraphOp(
                    getOperatorId(),
                    inputOperatorList,
                    graphName,
                    samplePoints,
                    solveMethod.substring(1, solveMethod.length() - 1),
                    solutionTable,
                    tableFunctionScan.getRowType().getFieldNames(),
                    optionsMap);

            tableFuncOperator = matchGraphOp;
        } else if (operatorName.equalsIgnoreCase("GENERATE_ISOCHRONE")) {
            // GENERATE_ISOCHRONE operands: 0 graph, 1 source node, 2 max radius, 3 weights, 4
            // restrictions, 5 number of levels, 6 levels table, 7 to 9 the style, solve and
            // contour maps, and 11 the image flag. A DEFAULT scalar becomes "1", or "false" for
            // the image flag.
            List<RexNode> operands = rexCall.getOperands();
            String graphName = rexToStringConverter.convertExprToStr(null, operands.get(0), null);
            String source_node = operands.get(1).getKind() == SqlKind.DEFAULT ? "1" :
                    rexToStringConverter.convertExprToStr(null, operands.get(1), null);
            String max_solution_radius = operands.get(2).getKind() == SqlKind.DEFAULT ? "1" :
                    rexToStringConverter.convertExprToStr(null, operands.get(2), null);
            List<String> weightsOnEdges = convertCursorOperandToGraphInput(inputOperatorList, tableNames,
                    relInputs, operands.get(3), projectionsList);
            List<String> restrictions = convertCursorOperandToGraphInput(inputOperatorList, tableNames,
                    relInputs, operands.get(4), projectionsList);
            String num_levels = operands.get(5).getKind() == SqlKind.DEFAULT ? "1" :
                    rexToStringConverter.convertExprToStr(null, operands.get(5), null);
            String levelsTable = getOutputTableFromStringLiteral(operatorName,
                    "LEVELS_TABLE", "GenerateIsochroneOp_", operands.get(6));
            // A map operand left as DEFAULT yields an empty map, never null.
            Map<String, String> styleOptions = new HashMap<>();
            Map<String, String> solveOptions = new HashMap<>();
            Map<String, String> contourOptions = new HashMap<>();
            if (operands.get(7).getKind() != SqlKind.DEFAULT) {
                styleOptions = EndpointOpUtil.convertSqlMapOperatorToJavaMap(operands.get(7), rexToStringConverter);
            }
            if (operands.get(8).getKind() != SqlKind.DEFAULT) {
                solveOptions = EndpointOpUtil.convertSqlMapOperatorToJavaMap(operands.get(8), rexToStringConverter);
            }
            if (operands.get(9).getKind() != SqlKind.DEFAULT) {
                contourOptions = EndpointOpUtil.convertSqlMapOperatorToJavaMap(operands.get(9), rexToStringConverter);
            }

            String generateImage = operands.get(11).getKind() == SqlKind.DEFAULT ? "false" :
                    rexToStringConverter.convertExprToStr(null, operands.get(11), null);
            graphName = NameUtils.resolveNameFromString(graphName.substring(1, graphName.length() - 1), rootSchema, object_info_kind.graph);
            // A quoted source node such as 'X' is passed as X AS NODE_WKTPOINT, while an empty
            // string is passed unchanged.
            VisualizeIsochroneOp visualizeIsochroneOp = new VisualizeIsochroneOp(
                    getOperatorId(),
                    inputOperatorList,
                    graphName,
                    source_node.isEmpty() ? source_node : source_node.substring(1, source_node.length() - 1) + " AS NODE_WKTPOINT",
                    max_solution_radius,
                    weightsOnEdges,
                    restrictions,
                    num_levels,
                    generateImage,
                    levelsTable,
                    styleOptions,
                    solveOptions,
                    contourOptions,
                    optionsMap);

            tableFuncOperator = visualizeIsochroneOp;
        } else if (operatorName.equalsIgnoreCase("FILTER_BY_STRING")) {
            // FILTER_BY_STRING operands: 1 view name, 2 expression, 3 mode, 4 column names.
            // Expression and mode stay empty strings when left as DEFAULT.
            List<RexNode> operands = rexCall.getOperands();
            String outputTable = getOutputTableFromStringLiteral(operatorName,
                    "VIEW_NAME", "FilterByStringOp_", operands.get(1));
            String expression = "";
            String mode = "";
            if (operands.get(2).getKind() != SqlKind.DEFAULT) {
                expression = rexToStringConverter.convertExprToStr(null, operands.get(2), null);
                expression = expression.substring(1, expression.length() - 1);
            }
            if (operands.get(3).getKind() != SqlKind.DEFAULT) {
                mode = rexToStringConverter.convertExprToStr(null, operands.get(3), null);
                mode = mode.substring(1, mode.length() - 1);
            }

            String column_names = operands.get(4).getKind() == SqlKind.DEFAULT
                    ? "" : rexToStringConverter.convertExprToStr(null, operands.get(4), null);
            // The quoted list is split on commas with limit -1, so trailing empty names are kept
            // and nothing is trimmed: 'a,b,' gives [a, b, ""], and 'a, b' keeps " b" with its
            // space.
            List<String> columnNames = column_names.isEmpty() ?
                    ImmutableList.<String>of() : Stream.of(column_names.substring(1, column_names.length() - 1).split(",", -1))
                    .collect(Collectors.toList());

            // Inputs are materialized before the operator is built. Only the first input and its
            // table name go to FilterByStringOp.
            materializeInputTables(inputOperatorList, tableFunctionScan, tableNames);
            // The source table name is taken from the first input operator when it is present, and
            // otherwise from tableNames, which covers the null slot left by a plain scan child.
            FilterByStringOp filterByStringOp = new FilterByStringOp(
                    getOperatorId(),
                    inputOperatorList.get(0),
                    inputOperatorList.size() > 0 && inputOperatorList.get(0) != null ?
                            inputOperatorList.get(0).getOutputTableName() : tableNames.get(0),
                    outputTable,
                    expression,
                    mode,
                    columnNames,
                    optionsMap);
            tableFuncOperator = filterByStringOp;
        } else if (operatorName.equalsIgnoreCase("EVALUATE_MODEL")) {
            // EVALUATE_MODEL operands: 0 model name, 1 replicas defaulting to "1", 2 deployment
            // mode defaulting to BATCH, 3 source table, read only in CONTINUOUS mode, and 4
            // destination table.
            List<RexNode> operands = rexCall.getOperands();
            String modelName = rexToStringConverter.convertExprToStr(null, operands.get(0), null);

            String replicas = operands.get(1).getKind() == SqlKind.DEFAULT
                    ? "1" : rexToStringConverter.convertExprToStr(null, operands.get(1), null);
            String deployment_mode = "BATCH";
            if (operands.get(2).getKind() != SqlKind.DEFAULT) {
                deployment_mode = rexToStringConverter.convertExprToStr(null, operands.get(2), null);
                // The mode is unquoted and uppercased, so 'continuous' matches the CONTINUOUS
                // check below.
                deployment_mode = deployment_mode.substring(1, deployment_mode.length() - 1).toUpperCase();
            }

            String outputTable = getOutputTableFromStringLiteral(operatorName,
                    "DEST_TABLE", "EvaluateModelOp_", operands.get(4));

            // CONTINUOUS mode is allowed only when executing a function. Its source table is
            // appended to tableNames, so with no scan inputs it becomes tableNames.get(0) for the
            // operator.
            if(deployment_mode.equals("CONTINUOUS")) {
                if(!plannerSettings.isExecuteFunction()) {
                    throw new RuntimeException("CONTINUOUS models are allowed only in EXECUTE FUNCTION statements");
                }
                String srcTable = getOutputTableFromStringLiteral(operatorName,
                        "SOURCE_TABLE", "EvaluateModelOp_", operands.get(3));
                tableNames.add(srcTable);
            }
            // Replicas are parsed with Integer.parseInt, so a non-integer value throws
            // NumberFormatException here.
            EvaluateModelOp evaluateModelOp = new EvaluateModelOp(
                    getOperatorId(),
                    inputOperatorList.isEmpty() ? null : inputOperatorList.get(0),
                    modelName.substring(1,modelName.length() -1),
                    Integer.parseInt(replicas),
                    inputOperatorList.size() > 0 && inputOperatorList.get(0) != null ?
                            inputOperatorList.get(0).getOutputTableName() : tableNames.get(0),
                    outputTable,
                    deployment_mode,
                    optionsMap);
            tableFuncOperator = evaluateModelOp;
        } else if (operatorName.equalsIgnoreCase("GENERATE_SERIES")) {
            List<RexNode> operands = rexCall.getOperands();
            String start = rexToStringConverter.convertExprToStr(null, operands.get(0), null);
            String stop = rexToStringConverter.convertExprToStr(null, operands.get(1), null);
            String step = operands.get(2).getKind() == SqlKind.DEFAULT
                    ? "1" : rexToStringConverter.convertExprToStr(null, operands.get(2), null);

            // Number of rows generated, using integer division. For example, start 1, stop 10,
            // step 2 gives (10 - 1) / 2 + 1 = 5. Non-integer bounds throw NumberFormatException,
            // and a step of 0 throws ArithmeticException.
            long count = (Integer.parseInt(stop) - Integer.parseInt(start)) / Integer.parseInt(step) + 1;
            // Generation settings go under the generate_series key, with min set to start and
            // interval set to step, for example 1.0 and 2.0 for start 1 and step 2.
            Map<String, Map<String, Double>> dataOptions = new HashMap<String, Map<String, Double>>();
            Map<String, Double> columnOptions = new HashMap<String, Double>();
            columnOptions.put("min", Double.parseDouble(start));
            columnOptions.put("interval", Double.parseDouble(step));
            dataOptions.put("generate_series", columnOptions);
            EndpointOperator input;
            // A table built from the scan's output fields is the input that InsertRecordsRandomOp
            // fills with count rows.
            input = createTable(tableFunctionScan.getRowType().getFieldList(), null, null);
            InsertRecordsRandomOp insertRecordsRandomOp = new InsertRecordsRandomOp(
                    getOperatorId(),
                    input,
                    count,
                    dataOptions,
                    false);
            tableFuncOperator = insertRecordsRandomOp;
        } else if (operatorName.equalsIgnoreCase("KMEANS")) {
            // KMEANS operands: 1 column list, split on commas and trimmed, 2 k, 3 tolerance. k and
            // tolerance are unquoted and parsed, and any failure is rethrown with the parameter's
            // name and raw text.
            List<RexNode> operands = rexCall.getOperands();
            String column_names = rexToStringConverter.convertExprToStr(null, operands.get(1), null);
            List<String> columnNames = column_names.isEmpty() ? ImmutableList.<String>of() :
                    Stream.of(column_names.substring(1, column_names.length() - 1).split(",", -1))
                            .map(String::trim)
                            .collect(Collectors.toList());
            String k_string = rexToStringConverter.convertExprToStr(null, operands.get(2), null);
            Integer k_value;
            try {
                k_value = Integer.parseInt(k_string.substring(1, k_string.length() - 1));
            } catch (Exception e) {
                throw new RuntimeException("Error converting K_VALUE parameter " + k_string + " to integer");
            }
            String tolerance_string = rexToStringConverter.convertExprToStr(null, operands.get(3), null);
            Double tolerance_value;
            try {
                tolerance_value = Double.parseDouble(tolerance_string.substring(1, tolerance_string.length() - 1));
            } catch (Exception e) {
                throw new RuntimeException("Error converting TOLERANCE parameter " + tolerance_string + " to double");
            }
            String resultTable;
            // A user-supplied result_table is accepted only when executing a function. Otherwise a
            // generated id is stored back into optionsMap, so the operator always sees the key.
            if (optionsMap.containsKey("result_table")) {
                if(!plannerSettings.isExecuteFunction()) {
                    throw new RuntimeException("result_table cannot be passed as an option to KMeans when part of a table function");
                }
                resultTable = optionsMap.get("result_table");
            } else {
                resultTable = getResultTableId("KMeans_");
                optionsMap.put("result_table", resultTable);
            }

            // Replace a trivial projection over an already materialized input with that input
            int i = 0;
            for (EndpointOperator x : inputOperatorList) {
                // The swap needs all of these: a projection operator produced from a trivial Calc
                // whose row type equals its input's row type, over an operator already
                // materialized. Then the projection changes nothing and KMeans reads the
                // underlying table directly.
                if (x instanceof CreateProjectionOp &&
                    tableFunctionScan.getInput(i) instanceof Calc &&
                    ((Calc)tableFunctionScan.getInput(i)).getProgram().isTrivial() &&
                    tableFunctionScan.getInput(i).getInput(0).getRowType().equals(tableFunctionScan.getInput(i).getRowType()) &&
                    inputOperatorList.get(i).getInput().isMaterialized()) {
                    // List.set does not change the list's size, so replacing entries inside the
                    // for-each loop does not cause a ConcurrentModificationException. The separate
                    // counter i keeps the index matched to the scan inputs.
                    inputOperatorList.set(i, inputOperatorList.get(i).getInput());
                    tableNames.set(i, inputOperatorList.get(i).getOutputTableName());
                }
                i++;
            }

            KMeansOp kMeansOp = new KMeansOp(
                    getOperatorId(),
                    inputOperatorList.get(0),
                    inputOperatorList.size() > 0 && inputOperatorList.get(0) != null ?
                            inputOperatorList.get(0).getOutputTableName() : tableNames.get(0),
                    columnNames,
                    k_value,
                    tolerance_value,
                    optionsMap);
            tableFuncOperator = kMeansOp;
        } else {
            // Generic UDF call: the params map is operand 0 and the options map is operand 3
            List<RexNode> operands = rexCall.getOperands();
            String udfName;
            // Any maps taken from named PARAMS or OPTIONS operands are dropped; each stays null
            // unless its positional operand is given.
            paramsMap = null;
            optionsMap = null;
            udfName = rexCall.getOperator().getName();

            // GENERATE_EMBEDDINGS operands: 1 text column, 2 vector column, 3 model name, 4
            // dimensions, 5 params map. The call runs as rag_udf_embed, with these values added to
            // the params map.
            if (operatorName.equalsIgnoreCase("GENERATE_EMBEDDINGS")) {

                // Generate the params map if present

                if (operands.get(5).getKind() != SqlKind.DEFAULT) {
                    paramsMap = EndpointOpUtil.convertSqlMapOperatorToJavaMap((RexCall)operands.get(5), rexToStringConverter);
                } else {
                    paramsMap = new HashMap<>();
                }

                // Add model name, text column, vector columns, dimensions to the params map

                if (operands.get(3).getKind() != SqlKind.DEFAULT) {
                    if (operands.get(3) instanceof RexLiteral) {
                        // Only a literal operand is copied into the map; a non-literal,
                        // non-DEFAULT operand is ignored.
                        paramsMap.put("model_name", ((RexLiteral) operands.get(3)).getValueAs(String.class));
                    }
                }

                if (operands.get(1).getKind() != SqlKind.DEFAULT) {
                    if (operands.get(1) instanceof RexLiteral) {
                        paramsMap.put("text_col", ((RexLiteral) operands.get(1)).getValueAs(String.class));
                    }
                }

                // With no literal vector column, names are derived from text_col: "a,b" becomes
                // "a_embedding,b_embedding".
                if (operands.get(2).getKind() != SqlKind.DEFAULT && operands.get(2) instanceof RexLiteral) {
                    paramsMap.put("vec_col", ((RexLiteral) operands.get(2)).getValueAs(String.class));
                } else {
                    String inputColNames = paramsMap.get("text_col");
                    List<String> outColNames = Arrays.asList(inputColNames.split(","));
                    paramsMap.put("vec_col", String.join(",", outColNames.stream().map(x -> x + "_embedding").collect(Collectors.toList())));
                }

                // dimensions optional
                if (operands.get(4).getKind() != SqlKind.DEFAULT) {
                    if (operands.get(4) instanceof RexLiteral) {
                        // Dimensions are stored from the literal's toString, unlike the other
                        // values, which use getValueAs(String.class).
                        paramsMap.put("dimensions", operands.get(4).toString());
                    }
                }

                udfName = "rag_udf_embed";

                // A table shaped like the scan's output is appended as an extra input, and its
                // name becomes the only output table of the procedure call.
                EndpointOperator input = createTable(tableFunctionScan.getRowType().getFieldList(), null, null);
                inputOperatorList.add(input);
                outputTables = new ArrayList<>();
                outputTables.add(input.getOutputTableName());
            } else {

                if (operands.get(0).getKind() != SqlKind.DEFAULT) {
                    paramsMap = EndpointOpUtil.convertSqlMapOperatorToJavaMap((RexCall)operands.get(0), rexToStringConverter);
                }
                if (operands.get(3).getKind() != SqlKind.DEFAULT) {
                    optionsMap = EndpointOpUtil.convertSqlMapOperatorToJavaMap((RexCall)operands.get(3), rexToStringConverter);
                }

            }

            // Inputs are materialized and the UDF is recorded as a query object with execute
            // permission before the ExecuteProcOp is built.
            materializeInputTables(inputOperatorList, tableFunctionScan, tableNames);
            EndpointOpUtil.addQueryObject(rootSchema.getQueryPlanner().getQueryObjects(),
                    udfName,
                    new base_table_info(object_info_kind.user_defined_function, udfName, ImmutableList.of(PlannerUtils.PROC_EXECUTE)));
            // When no output tables were named, a single generated id is used, so the procedure
            // always has at least one output table.
            ExecuteProcOp executeProcOp = new ExecuteProcOp(
                    getOperatorId(),
                    udfName,
                    plannerSettings.isSaveUDFStats(),
                    inputOperatorList,
                    outputTables == null ? ImmutableList.of(getResultTableId("ExecuteProcOp_")) : outputTables,
                    tableNames,
                    inputColumNames,
                    paramsMap,
                    optionsMap);
            tableFuncOperator = executeProcOp;
        }

        // Recording the operator in relList and equivMap lets any later visit of this same scan
        // take the cached path above instead of rebuilding it.
        relList.add(tableFuncOperator);
        equivMap.put(tableFunctionScan, tableFuncOperator);
        multiTableOpCounter--;
        return tableFuncOperator;
    }

}
