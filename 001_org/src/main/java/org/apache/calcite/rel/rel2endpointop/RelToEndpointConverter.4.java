/*
 * Turns a Calcite table function scan into one endpoint operator, caching by node identity so a
 * subtree reached twice is converted only once. The visit method first visits every input. It
 * records each input's output table name and column names, with a null placeholder where the input
 * is a plain scan. Next it pulls the PARAMS, OPTIONS and OUTPUT_TABLES operands and branches on
 * the function name to build a graph, filter, model, series, k-means or generic procedure
 * operator. The finished operator is appended to the shared operator list and stored in the
 * identity map. The multi-table counter and the table-function-input flag are instance state,
 * adjusted around the recursive child visits.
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
 * Converts relational expressions into endpoint operators.
 */
public class RelToEndpointConverter implements ReflectiveVisitor {
    private static final Logger log = LogManager.getLogger(RelToEndpointConverter.class.getName());

    /**
     * Operators in the order they are produced; visit appends each new operator once, and
     * re-appends a cached one only if it is not already present.
     */
    private final List<EndpointOperator> relList;
    /**
     * Keyed by object identity rather than equals, so two structurally equal but distinct RelNodes
     * get separate operators, while the very same node reached through two parents reuses one
     * operator.
     */
    private final IdentityHashMap<RelNode, EndpointOperator> equivMap;

    /**
     * Consulted for the EXECUTE FUNCTION gate on output tables, continuous models and k-means
     * result tables, and also for query-graph hint options and UDF stats saving.
     */
    private final PlannerSettings plannerSettings;
    /**
     * Renders Rex operands as SQL text; string literals come back quoted, which is why results are
     * routinely cut with substring(1, length - 1).
     */
    private final RexToStringConverter rexToStringConverter;

    /**
     * Used to resolve graph names and to reach the query planner's query-object list when
     * registering a UDF.
     */
    private final TalrotixSchema rootSchema;

    /**
     * Keeps track of the number of multi-table operators we are encountering in the rel tree since
     * we process things recursively
     */
    private int multiTableOpCounter = 0;

    /* whether or not we are currently processing inputs to a table function scan */
    private boolean processingTblFuncScanInputs = false;

    /**
     * Visits the inputs, parses the call's operands by position and by wrapper name, and returns
     * the operator for the matched function name; any name not matched by a dedicated branch
     * becomes an ExecuteProcOp running a UDF of that name.
     */
    public EndpointOperator visit(TableFunctionScan tableFunctionScan) {
        ArrayList<String> tableNames = new ArrayList<>();
        List<List<String>> projectionsList = new ArrayList<>();
        List<EndpointOperator> inputOperatorList = new ArrayList<>();
        // used to denote the start of a multi-table operation tree
        multiTableOpCounter++;
        boolean isParameterized = false;
        log.debug("Building Table Function Operator Endpoint");
        // A node already converted is returned as-is so a shared subtree yields one operator; the
        // relList check keeps a single entry per operator.
        if (equivMap.get(tableFunctionScan) != null) {
            EndpointOperator cachedOp = equivMap.get(tableFunctionScan);
            if (!relList.contains(cachedOp)) {
                relList.add(cachedOp);
            }
            return cachedOp;
        }

        // each entry is list of column names corresponding to each input table
        Map<String, List<String>> inputColumNames = new HashMap<>();

        // graph functions keep their inputs from being processed as table function scan inputs
        String tfsOperatorName = ((RexCall)tableFunctionScan.getCall()).getOperator().getName();
        // Graph functions set the flag false for their inputs, while every other table function
        // sets it true while its children are visited.
        boolean isGraphTfs = tfsOperatorName.equalsIgnoreCase("CREATE_GRAPH") ||
                   tfsOperatorName.equalsIgnoreCase("MODIFY_GRAPH") ||
                   tfsOperatorName.equalsIgnoreCase("SOLVE_GRAPH") ||
                   tfsOperatorName.equalsIgnoreCase("QUERY_GRAPH") ||
                   tfsOperatorName.equalsIgnoreCase("MATCH_GRAPH") ||
                   tfsOperatorName.equalsIgnoreCase("GENERATE_ISOCHRONE");
        // The previous flag is saved and restored in finally, so a nested table function scan, or
        // a child visit that throws, leaves the outer scan's setting intact.
        boolean prevProcessingTblFuncScanInputs = processingTblFuncScanInputs;
        processingTblFuncScanInputs = !isGraphTfs;
        try {
            // Keeps inputOperatorList, tableNames and projectionsList index-aligned. For example,
            // inputs [scan of T, filter F] give operators [null, F] and names [T's table, F's
            // output table]. A null entry means the bare table name stands in for the input.
            for (int i = 0; i < tableFunctionScan.getInputs().size(); i++) {
                EndpointOperator childOp =  visitChild(i, tableFunctionScan.getInputs().get(i), tableFunctionScan);
                log.trace("Table Function operator child:" + i + " node: " + childOp.toString());
                String tableName = childOp.getOutputTableName();
                if (!(childOp instanceof ScanOp)){
                    inputOperatorList.add(childOp);
                } else {
                    inputOperatorList.add(null);
                }
                // Column names come from the input RelNode's row type, not from the child
                // operator.
                List<String> currentProjectList = getColumnNames(tableFunctionScan.getInputs().get(i).getRowType().getFieldList());
                tableNames.add(tableName);
                projectionsList.add(currentProjectList);
            }
        } finally {
            processingTblFuncScanInputs = prevProcessingTblFuncScanInputs;
        }

        // Both maps start empty, so the branches below can put into or read from them even when
        // the call carries no PARAMS or OPTIONS.
        Map<String, String> optionsMap = new HashMap<>(), paramsMap  = new HashMap<>();
        List<RelNode> relInputs = tableFunctionScan.getInputs();
        List<String> outputTables = null;
        RexCall rexCall = ((RexCall) tableFunctionScan.getCall());
        String operatorName = rexCall.getOperator().getName();
        EndpointOperator tableFuncOperator = null;
        RexCall paramsOperand = null;
        RexCall optionsOperand = null;
        // Operands are matched case-insensitively by wrapper operator name. If a wrapper appears
        // twice, the later one replaces the earlier.
        for (RexNode operand : rexCall.getOperands()) {
            if ((operand instanceof RexCall) && (((RexCall) operand).op.getName().equalsIgnoreCase(TalrotixSqlOperatorTable.PARAMS.getName()))) {
                paramsOperand = (RexCall) operand;
            } else if ((operand instanceof RexCall) && (((RexCall) operand).op.getName().equalsIgnoreCase(TalrotixSqlOperatorTable.OPTIONS.getName()))) {
                optionsOperand = (RexCall) operand;
            } else if ((operand instanceof RexCall) && (((RexCall) operand).op.getName().equalsIgnoreCase(TalrotixSqlOperatorTable.OUTPUT_TABLES.getName()))) {
                // The list is converted before the EXECUTE FUNCTION check, so a conversion problem
                // surfaces ahead of the "cannot be used" error.
                List<String> outputs = rexToStringConverter.convertExprsToStrList(null, ((RexCall) operand).getOperands(), null);
                if (!plannerSettings.isExecuteFunction()) {
                    throw new RuntimeException("OUTPUT_TABLES cannot be used as a parameter to Table function");
                }
                if (outputs != null & !outputs.isEmpty()) {
                    outputTables = new ArrayList<>();

                    // Each name loses its first and last character, e.g. 'out_t' becomes out_t.
                    for (String output : outputs) {//unquote the strings
                        outputTables.add(output.substring(1, output.length()-1));
                    }
                }
            }
        }

        // Only the explicitly wrapped PARAMS operand fills paramsMap here; the generic UDF branch
        // later re-reads parameters by position instead.
        if (paramsOperand != null) {// if PARAMS were found
            paramsMap = EndpointOpUtil.convertSqlMapOperatorToJavaMap(paramsOperand, rexToStringConverter);
        }
        if (optionsOperand != null) {// if OPTIONS were found
            optionsMap = EndpointOpUtil.convertSqlMapOperatorToJavaMap(optionsOperand, rexToStringConverter);
        }
        // Operand layout: 0 graph name, 1 directed flag, 2 nodes, 3 edges, 4 weights, 5
        // restrictions.
        if (operatorName.equalsIgnoreCase("CREATE_GRAPH") || operatorName.equalsIgnoreCase("MODIFY_GRAPH")) {
            List<RexNode> operands = rexCall.getOperands();
            String graphName = rexToStringConverter.convertExprToStr(null, operands.get(0), null);
            // A DEFAULT directed flag becomes the empty string, so the equalsIgnoreCase("true")
            // test below yields an undirected graph; otherwise quotes are removed.
            String isDirected = operands.get(1).getKind() == SqlKind.DEFAULT ? "" :  rexToStringConverter.convertExprToStr(null, operands.get(1), null).replaceAll("'", "");

            // The four cursor operands are translated against the same aligned input lists
            // gathered above.
            List<String> nodes = convertCursorOperandToGraphInput(inputOperatorList, tableNames, relInputs, operands.get(2), projectionsList);
            List<String> edges = convertCursorOperandToGraphInput(inputOperatorList, tableNames, relInputs, operands.get(3), projectionsList);
            List<String> weights = convertCursorOperandToGraphInput(inputOperatorList, tableNames, relInputs, operands.get(4), projectionsList);
            List<String> restrictions = convertCursorOperandToGraphInput(inputOperatorList, tableNames, relInputs, operands.get(5), projectionsList);

            // The quoted name is stripped and resolved through the root schema as a graph object.
            graphName = NameUtils.resolveNameFromString(graphName.substring(1, graphName.length() - 1), rootSchema, object_info_kind.graph);

            if (operatorName.equalsIgnoreCase("CREATE_GRAPH")) {
                CreateGraphOp solveGraphOp = new CreateGraphOp(getOperatorId(), inputOperatorList, false, isDirected.equalsIgnoreCase("true"), graphName, nodes, edges, weights, restrictions,
                        optionsMap);
                tableFuncOperator = solveGraphOp;
            } else {
                // if MODIFY_GRAPH
                AlterGraphOp solveGraphOp = new AlterGraphOp(getOperatorId(), inputOperatorList, graphName, nodes, edges, weights,restrictions,
                        optionsMap);
                tableFuncOperator = solveGraphOp;
            }
        } else if (operatorName.equalsIgnoreCase("SOLVE_GRAPH")) {
            List<RexNode> operands = rexCall.getOperands();

            String graphName = rexToStringConverter.convertExprToStr(null, operands.get(0), null);
            String solverType = rexToStringConverter.convertExprToStr(null, operands.get(3), null) ;
            List<String> weightsOnEdges = convertCursorOperandToGraphInput(inputOperatorList, tableNames, relInputs, operands.get(1), projectionsList);
            List<String> restrictions =       convertCursorOperandToGraphInput(inputOperatorList, tableNames, relInputs, operands.get(2), projectionsList);
            List<String> sourceNodes =        convertCursorOperandToGraphInput(inputOperatorList, tableNames, relInputs, operands.get(4), projectionsList);
            List<String> destinationNodes =   convertCursorOperandToGraphInput(inputOperatorList, tableNames, relInputs, operands.get(5), projectionsList);
            // The solution table comes from operand 6; the helper also receives the function name,
            // the parameter name and the op prefix.
            String solutionTable = getOutputTableFromStringLiteral(operatorName,  "SOLUTION_TABLE", "SolveGraphOp_", operands.get(6));

            graphName = NameUtils.resolveNameFromString(graphName.substring(1, graphName.length() - 1), rootSchema, object_info_kind.graph);


            // The solver type is passed unquoted, and the output columns are the scan's own
            // row-type field names.
            SolveGraphOp solveGraphOp = new SolveGraphOp(getOperatorId(), inputOperatorList, graphName, weightsOnEdges,restrictions, solverType.substring(1, solverType.length()-1),
                    sourceNodes, destinationNodes, solutionTable, tableFunctionScan.getRowType().getFieldNames(), optionsMap);
            tableFuncOperator = solveGraphOp;
        } else if (operatorName.equalsIgnoreCase("QUERY_GRAPH")) {
            List<RexNode> operands = rexCall.getOperands();
            String graphName = rexToStringConverter.convertExprToStr(null, operands.get(0), null);
            List<String> queries =        convertCursorOperandToGraphInput(inputOperatorList, tableNames, relInputs, operands.get(1), projectionsList);
            List<String> restrictions =   convertCursorOperandToGraphInput(inputOperatorList, tableNames, relInputs, operands.get(2), projectionsList);
            String adjacencyTable = getOutputTableFromStringLiteral(operatorName,  "ADJACENCY_TABLE", "QueryGraphOp_", operands.get(3));
            String rings = operands.get(4).getKind() == SqlKind.DEFAULT ? "1" : rexToStringConverter.convertExprToStr(null, operands.get(4), null) ;

            graphName = NameUtils.resolveNameFromString(graphName.substring(1, graphName.length() - 1), rootSchema, object_info_kind.graph);

            // Planner-level hint options are merged last, so any key they share with the OPTIONS
            // map overrides the user's value.
            if(!plannerSettings.getQueryGraphHintOptions().isEmpty()){
                optionsMap.putAll(plannerSettings.getQueryGraphHintOptions());
            }

            QueryGraphOp queryGraphOp = new QueryGraphOp(getOperatorId(), inputOperatorList, graphName, queries,restrictions, adjacencyTable, rings,
                    tableFunctionScan.getRowType().getFieldNames(),
                    optionsMap);
            tableFuncOperator = queryGraphOp;
        } else if (operatorName.equalsIgnoreCase("MATCH_GRAPH")) {
            List<RexNode> operands = rexCall.getOperands();
            String graphName = rexToStringConverter.convertExprToStr(null, operands.get(0), null);
            List<String> samplePoints = convertCursorOperandToGraphInput(inputOperatorList, tableNames, relInputs, operands.get(1), projectionsList);
            String solveMethod        = rexToStringConverter.convertExprToStr(null,  operands.get(2), null);

            String solutionTable = getOutputTableFromStringLiteral(operatorName, "SOLUTION_TABLE", "MatchGraphOp_", operands.get(3));
            graphName = NameUtils.resolveNameFromString(graphName.substring(1, graphName.length() - 1), rootSchema, object_info_kind.graph);


            MatchGraphOp matchGraphOp = new MatchGraphOp(getOperatorId(), inputOperatorList, graphName, samplePoints, solveMethod.substring(1, solveMethod.length()-1),
                    solutionTable, tableFunctionScan.getRowType().getFieldNames(), optionsMap);
            tableFuncOperator = matchGraphOp;
        } else if (operatorName.equalsIgnoreCase("GENERATE_ISOCHRONE")) {
            List<RexNode> operands = rexCall.getOperands();
            String graphName = rexToStringConverter.convertExprToStr(null, operands.get(0), null);

            String source_node = operands.get(1).getKind() == SqlKind.DEFAULT ? "1" : rexToStringConverter.convertExprToStr(null, operands.get(1), null) ;
            String max_solution_radius = operands.get(2).getKind() == SqlKind.DEFAULT ? "1" : rexToStringConverter.convertExprToStr(null, operands.get(2), null) ;
            List<String> weightsOnEdges = convertCursorOperandToGraphInput(inputOperatorList, tableNames, relInputs, operands.get(3), projectionsList);
            List<String> restrictions = convertCursorOperandToGraphInput(inputOperatorList, tableNames, relInputs, operands.get(4), projectionsList);
            String num_levels = operands.get(5).getKind() == SqlKind.DEFAULT ? "1" : rexToStringConverter.convertExprToStr(null, operands.get(5), null) ;
            String levelsTable = getOutputTableFromStringLiteral(operatorName, "LEVELS_TABLE", "GenerateIsochroneOp_", operands.get(6));

            Map<String, String> styleOptions = new HashMap<>();
            Map<String, String> solveOptions = new HashMap<>();
            Map<String, String> contourOptions = new HashMap<>();
            // Each of the three option maps stays empty when its operand is DEFAULT.
            if (operands.get(7).getKind() != SqlKind.DEFAULT) {
                styleOptions = EndpointOpUtil.convertSqlMapOperatorToJavaMap(operands.get(7), rexToStringConverter);
            }

            if (operands.get(8).getKind() != SqlKind.DEFAULT) {
                solveOptions = EndpointOpUtil.convertSqlMapOperatorToJavaMap(operands.get(8), rexToStringConverter);
            }

            if (operands.get(9).getKind() != SqlKind.DEFAULT) {
                contourOptions = EndpointOpUtil.convertSqlMapOperatorToJavaMap(operands.get(9), rexToStringConverter);
            }

            String generateImage = operands.get(11).getKind() == SqlKind.DEFAULT ? "false" : rexToStringConverter.convertExprToStr(null, operands.get(11), null) ;

            graphName = NameUtils.resolveNameFromString(graphName.substring(1, graphName.length() - 1), rootSchema, object_info_kind.graph);

            // A quoted source such as 'POINT(1 2)' is passed as POINT(1 2) AS NODE_WKTPOINT.
            VisualizeIsochroneOp visualizeIsochroneOp = new VisualizeIsochroneOp(getOperatorId(), inputOperatorList,
                    graphName,
                    !source_node.isEmpty() ? source_node.substring(1, source_node.length()-1) + " AS NODE_WKTPOINT" : source_node,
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
            List<RexNode> operands = rexCall.getOperands();
            String outputTable = getOutputTableFromStringLiteral(operatorName, "VIEW_NAME", "FilterByStringOp_", operands.get(1));
            String expression = "";
            String mode = "";

            // unquote the strings
            if (operands.get(2).getKind() != SqlKind.DEFAULT) {
                expression = rexToStringConverter.convertExprToStr(null, operands.get(2), null);
                expression = expression.substring(1, expression.length()-1);
            }

            if (operands.get(3).getKind() != SqlKind.DEFAULT) {
                mode = rexToStringConverter.convertExprToStr(null, operands.get(3), null);
                mode = mode.substring(1, mode.length()-1);
            }

            String column_names = operands.get(4).getKind() == SqlKind.DEFAULT ? "" : rexToStringConverter.convertExprToStr(null, operands.get(4), null) ;
            // split(",", -1) keeps empty trailing entries and no trimming is done, so 'a, b' gives
            // [a, " b"]; compare KMEANS, which trims.
            List<String> columnNames = column_names.isEmpty() ? ImmutableList.of() : Stream.of(column_names.substring(1, column_names.length() -1).split(",", -1))
                    .collect(Collectors.toList());
            // Runs on the input list and the names before either is read for the operator below.
            materializeInputTables(inputOperatorList, tableFunctionScan, tableNames);
            // The source table is the first input operator's output table, or the bare table name
            // when that input was a scan and its slot holds null.
            FilterByStringOp filterByStringOp = new FilterByStringOp(getOperatorId(),
                    inputOperatorList.get(0),
                    inputOperatorList.size() > 0 && inputOperatorList.get(0) != null ?
                            inputOperatorList.get(0).getOutputTableName() :
                            tableNames.get(0),
                    outputTable,
                    expression,
                    mode,
                    columnNames,
                    optionsMap);
            tableFuncOperator = filterByStringOp;
        } else if (operatorName.equalsIgnoreCase("EVALUATE_MODEL")) {
            List<RexNode> operands = rexCall.getOperands();
            String modelName = rexToStringConverter.convertExprToStr(null, operands.get(0), null);
            String replicas = operands.get(1).getKind() == SqlKind.DEFAULT ? "1" : rexToStringConverter.convertExprToStr(null, operands.get(1), null) ;
            String deployment_mode = "BATCH";
            if (operands.get(2).getKind() != SqlKind.DEFAULT) {
                deployment_mode = rexToStringConverter.convertExprToStr(null, operands.get(2), null);
                // unquote the deployment mode string
                deployment_mode = deployment_mode.substring(1, deployment_mode.length()-1).toUpperCase();
            }

            String outputTable = getOutputTableFromStringLiteral(operatorName, "DEST_TABLE", "EvaluateModelOp_", operands.get(4));

            // CONTINUOUS mode is rejected outside EXECUTE FUNCTION. The source table is appended
            // to tableNames, so it is read below only when no input came before it and it lands at
            // index 0.
            if (deployment_mode.equals("CONTINUOUS")) {
                if (!plannerSettings.isExecuteFunction()) {
                    throw new RuntimeException("CONTINUOUS models are allowed only in EXECUTE FUNCTION statements");
                }
                String srcTable = getOutputTableFromStringLiteral(operatorName,  "SOURCE_TABLE", "EvaluateModelOp_", operands.get(3));
                tableNames.add(srcTable);
            }

            // The replica text is parsed with Integer.parseInt, so a non-integer value fails with
            // NumberFormatException here.
            EvaluateModelOp evaluateModelOp = new EvaluateModelOp(getOperatorId(),
                    inputOperatorList.isEmpty() ? null : inputOperatorList.get(0),
                    modelName.substring(1, modelName.length() - 1),
                    Integer.parseInt(replicas),
                    inputOperatorList.size() > 0 && inputOperatorList.get(0) != null ?
                            inputOperatorList.get(0).getOutputTableName() :
                            tableNames.get(0),
                    outputTable,
                    deployment_mode,
                    optionsMap);
            tableFuncOperator = evaluateModelOp;
        } else if (operatorName.equalsIgnoreCase("GENERATE_SERIES")) {
            // generate_series becomes an InsertRecordsRandomOp with the interval option
            List<RexNode> operands = rexCall.getOperands();

            // A null from the constant reader marks a non-constant bound, and it is rejected
            // together with a zero step, which would divide by zero below.
            Integer startVal = constantIntOperand(operands.get(0));
            Integer stopVal = constantIntOperand(operands.get(1));
            Integer stepVal = operands.get(2).getKind() == SqlKind.DEFAULT ? 1 : constantIntOperand(operands.get(2));
            if (startVal == null || stopVal == null || stepVal == null || stepVal == 0) {
                throw new RuntimeException("GENERATE_SERIES requires constant integer bounds, got: " + rexCall);
            }
            String start = String.valueOf(startVal);
            String step = String.valueOf(stepVal);
            // Integer division truncates. For example, start 1, stop 10, step 3 gives (10-1)/3+1 =
            // 4 rows (1, 4, 7, 10), and stop 11 gives 4 as well. Start 10, stop 1, step -3 gives
            // (1-10)/-3+1 = 4.
            long count = (stopVal-startVal)/stepVal + 1;
            Map<String, Map<String, Double>> dataOptions = new HashMap<>();
            Map<String, Double> columnOptions = new HashMap<>();
            columnOptions.put("min", Double.parseDouble(start));
            columnOptions.put("interval", Double.parseDouble(step));
            dataOptions.put("generate_series", columnOptions);

            // An empty table shaped like the scan's row type is the target, filled with count
            // random-insert records whose generate_series option carries min = start and interval
            // = step.
            EndpointOperator input = createTable(tableFunctionScan.getRowType().getFieldList(), null, null);
            InsertRecordsRandomOp insertRecordsRandomOp = new InsertRecordsRandomOp(getOperatorId(), input, count, dataOptions, false);
            tableFuncOperator = insertRecordsRandomOp;
        } else if (operatorName.equalsIgnoreCase("KMEANS")) {
            List<RexNode> operands = rexCall.getOperands();
            String column_names = rexToStringConverter.convertExprToStr(null, operands.get(1), null) ;
            List<String> columnNames = column_names.isEmpty() ? ImmutableList.of() : Stream.of(column_names.substring(1, column_names.length() -1).split(",", -1))
                    .map(String::trim)
                    .collect(Collectors.toList());
            String k_string = rexToStringConverter.convertExprToStr(null, operands.get(2), null) ;
            Integer k_value;
            try {
                k_value = Integer.parseInt(k_string.substring(1, k_string.length() -1));
            } catch (Exception e) {
                throw new RuntimeException("Error converting K_VALUE parameter " + k_string + " to integer");
            }
            String tolerance_string = rexToStringConverter.convertExprToStr(null, operands.get(3), null) ;
            Double tolerance_value;
            try {
                tolerance_value = Double.parseDouble(tolerance_string.substring(1, tolerance_string.length() -1));
            } catch (Exception e) {
                throw new RuntimeException("Error converting TOLERANCE parameter " + tolerance_string + " to double");
            }
            String resultTable;
            // A caller-supplied result_table is accepted only under EXECUTE FUNCTION. Otherwise a
            // generated id with the KMeans_ prefix is written back into the options, so the
            // operator always receives one.
            if (optionsMap.containsKey("result_table")) {
                if (!plannerSettings.isExecuteFunction()) {
                    throw new RuntimeException("result_table cannot be passed as an option to KMeans when part of a table function");
                }
                resultTable = optionsMap.get("result_table");
            } else {
                resultTable = getResultTableId("KMeans_");
                optionsMap.put("result_table", resultTable);
            }

            // A CreateProjectionOp input is replaced by its own input when the Calc is trivial,
            // leaves the row type unchanged and that input is materialized. K-means then reads the
            // existing table directly, and the matching table name is updated to keep the lists
            // aligned.
            int i = 0;
            for (EndpointOperator endpointOperator : inputOperatorList) {
                if (endpointOperator instanceof CreateProjectionOp && tableFunctionScan.getInput(i) instanceof Calc
                        && ((Calc) tableFunctionScan.getInput(i)).getProgram().isTrivial()
                        && tableFunctionScan.getInput(i).getInput(0).getRowType().equals(tableFunctionScan.getInput(i).getRowType())
                        && inputOperatorList.get(i).getInput().isMaterialized()) {
                    inputOperatorList.set(i, inputOperatorList.get(i).getInput());
                    tableNames.set(i, inputOperatorList.get(i).getOutputTableName());
                }
                i++;
            }

            KMeansOp kMeansOp = new KMeansOp(getOperatorId(),
                    inputOperatorList.get(0),
                    inputOperatorList.size() > 0 && inputOperatorList.get(0) != null ?
                            inputOperatorList.get(0).getOutputTableName() :
                            tableNames.get(0),
                    columnNames,
                    k_value,
                    tolerance_value,
                    optionsMap);
            tableFuncOperator = kMeansOp;
        } else {
            List<RexNode> operands = rexCall.getOperands();
            // Maps found through the PARAMS/OPTIONS wrappers are discarded; this branch reads
            // parameters and options by operand position, so they remain null when those operands
            // are DEFAULT.
            paramsMap = null;
            optionsMap = null;
            String udfName = rexCall.getOperator().getName();
            // Operand layout: 1 text column, 2 vector column, 3 model name, 4 dimensions, 5
            // parameter map. The named operands are copied into the map only when they are
            // literals, overwriting same-named map keys.
            if (operatorName.equalsIgnoreCase("GENERATE_EMBEDDINGS")) {
                if (operands.get(5).getKind() != SqlKind.DEFAULT) {
                    paramsMap = EndpointOpUtil.convertSqlMapOperatorToJavaMap((RexCall) operands.get(5), rexToStringConverter);
                } else {
                    paramsMap = new HashMap<>();
                }
                // Pick up the first-class args
                if (operands.get(3).getKind() != SqlKind.DEFAULT && operands.get(3) instanceof RexLiteral) {
                    paramsMap.put("model_name", ((RexLiteral) operands.get(3)).getValueAs(String.class));
                }
                if (operands.get(1).getKind() != SqlKind.DEFAULT && operands.get(1) instanceof RexLiteral) {
                    paramsMap.put("text_col", ((RexLiteral) operands.get(1)).getValueAs(String.class));
                }
                if (operands.get(2).getKind() != SqlKind.DEFAULT && operands.get(2) instanceof RexLiteral) {
                    paramsMap.put("vec_col", ((RexLiteral) operands.get(2)).getValueAs(String.class));
                } else {    // need to determine the default vector output column name
                    // Without an explicit vector column, each text column gains an _embedding
                    // suffix, e.g. "title,body" gives "title_embedding,body_embedding". This path
                    // relies on text_col having been set.
                    String inputColNames = paramsMap.get("text_col");
                    List<String> outColNames = Arrays.asList(inputColNames.split(","));
                    paramsMap.put("vec_col", String.join(",", outColNames.stream().map(x -> x + "_embedding").collect(Collectors.toList())));
                }
                if (operands.get(4).getKind() != SqlKind.DEFAULT && operands.get(4) instanceof RexLiteral) {
                    // Dimensions uses the literal's toString, unlike the other keys, which take
                    // the literal's string value.
                    paramsMap.put("dimensions", operands.get(4).toString());
                }
                udfName = "rag_udf_embed";

                // We have to create an output table to determine the names of output columns, and add them to the output_tables parameter
                EndpointOperator input = createTable(tableFunctionScan.getRowType().getFieldList(), null, null);
                inputOperatorList.add(input);
                outputTables = new ArrayList<>();
                outputTables.add(input.getOutputTableName());
            } else {
                // Generic UDF layout: operand 0 is the parameter map and operand 3 the options
                // map.
                if (operands.get(0).getKind() != SqlKind.DEFAULT) {
                    paramsMap = EndpointOpUtil.convertSqlMapOperatorToJavaMap((RexCall) operands.get(0), rexToStringConverter);
                }
                if (operands.get(3).getKind() != SqlKind.DEFAULT) {
                    optionsMap = EndpointOpUtil.convertSqlMapOperatorToJavaMap((RexCall) operands.get(3), rexToStringConverter);
                }
            }

            materializeInputTables(inputOperatorList, tableFunctionScan, tableNames);

            // The UDF is registered as a query object with PROC_EXECUTE so the planner knows the
            // statement runs this procedure.
            EndpointOpUtil.addQueryObject(rootSchema.getQueryPlanner().getQueryObjects(), udfName,
                    new base_table_info(object_info_kind.user_defined_function,
                            udfName,
                            ImmutableList.of(PlannerUtils.PROC_EXECUTE)));

            ExecuteProcOp executeProcOp = new ExecuteProcOp(getOperatorId(),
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

        // Recording the operator in both structures lets a later visit of this same node take the
        // cached path; the counter decrement closes the section opened on entry.
        relList.add(tableFuncOperator);
        equivMap.put(tableFunctionScan, tableFuncOperator);
        multiTableOpCounter--;
        return tableFuncOperator;
    }
}
