/*
 * Translates a Calcite TableFunctionScan into the endpoint operator that runs it, as one visit
 * method of the converter class. The method first returns a cached operator for the same node.
 * Otherwise it visits each input with processingTblFuncScanInputs set for non-graph functions, and
 * collects each input's output table name, column names and child operator in parallel lists. It
 * then reads the PARAMS, OPTIONS and OUTPUT_TABLES operands and branches on the function name to
 * build a graph, filter, model, series, k-means or generic procedure operator from fixed
 * positional operands. The result is appended to relList and keyed by node identity in equivMap,
 * while multiTableOpCounter tracks how deeply such scans nest.
 */
package org.apache.calcite.rel.rel2endpointop;
import com.google.common.collect.ImmutableList;
import com.midadex.protocol.base_table_info;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.PlannerUtils;
import com.talrotix.planner.catalog.TalrotixSchema;
import com.talrotix.planner.catalog.NameUtils;
import com.talrotix.planner.config.PlannerSettings;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.calcite.rel.RelNode;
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
 * Holds the state shared across visits: the ordered list of built operators, the identity cache,
 * the nesting counter and the input flag. It implements Calcite's ReflectiveVisitor marker
 * interface.
 */
public class RelToEndpointConverter implements ReflectiveVisitor {
  private static final Logger log = LogManager.getLogger(RelToEndpointConverter.class.getName());
  /**
   * Operators in the order they were finished; this method appends its own operator only after all
   * of its children have been visited.
   */
  private final List<EndpointOperator> relList;
  /**
   * Keyed by object identity, not equals, so only the very same RelNode instance maps back to the
   * operator built for it.
   */
  private final IdentityHashMap<RelNode, EndpointOperator> equivMap;
  /**
   * Consulted here for execute-function mode, query-graph hint options and whether UDF statistics
   * are saved.
   */
  private final PlannerSettings plannerSettings;
  /**
   * Renders operands as strings; string results keep one enclosing character on each side, which
   * the branches below drop with substring(1, length - 1), e.g. 'g1' becomes g1.
   */
  private final RexToStringConverter rexToStringConverter;
  /**
   * Used to qualify graph names through NameUtils and to reach the query planner whose query
   * objects record each called UDF.
   */
  private final TalrotixSchema rootSchema;
  /**
   * Raised after a cache miss on entry and lowered just before the normal return, so each
   * completed visit leaves it unchanged.
   */
  private int multiTableOpCounter = 0; // Keeps count of nested of tfs/tmf

  // Set while visiting the inputs of a non-graph table function scan
  private boolean processingTblFuncScanInputs = false;

  /**
   * Builds the operator for one table function scan. Inputs are converted first because every
   * branch needs their table names or operators. Operand positions are fixed per function name;
   * e.g. SOLVE_GRAPH reads its graph from operand 0, its solver type from 3 and its solution table
   * from 6.
   */
  public EndpointOperator visit(TableFunctionScan tableFunctionScan) {

      // These three lists get one entry per input, in input order, so index i in each of them
      // refers to the same input.
      ArrayList<String> tableNames = new ArrayList<>();
      List<List<String>> projectionsList = new ArrayList<>();
      List<EndpointOperator> inputOperatorList = new ArrayList<>();
      boolean isParameterized = false;

      log.debug( "Building Table Function Operator Endpoint");

      // See if we have created a matching operator before
      EndpointOperator reused = reuseCached(tableFunctionScan);
      // A hit returns before the counter is raised, so this path needs no decrement.
      if (reused != null) {
          return reused;
      }

      multiTableOpCounter++;

      Map<String, List<String>> inputColumNames = new HashMap<>();

      // The call is cast to RexCall, so any other kind of call fails with ClassCastException. Its
      // operator name decides both the input flag and, further down, the branch that builds the
      // operator.
      String tfsOperatorName = ((RexCall) tableFunctionScan.getCall()).getOperator().getName();
      // Graph table functions visit their inputs with the flag turned off
      boolean isGraphTfs = (tfsOperatorName.equalsIgnoreCase("CREATE_GRAPH") ||
              tfsOperatorName.equalsIgnoreCase("MODIFY_GRAPH") ||
              tfsOperatorName.equalsIgnoreCase("SOLVE_GRAPH") ||
              tfsOperatorName.equalsIgnoreCase("QUERY_GRAPH") ||
              tfsOperatorName.equalsIgnoreCase("MATCH_GRAPH") ||
              tfsOperatorName.equalsIgnoreCase("GENERATE_ISOCHRONE"));

      // The previous value is saved and restored in the finally block. A nested scan therefore
      // sees its own setting, and the outer value survives even if a child visit throws. For
      // example, a SOLVE_GRAPH scan among a KMEANS scan's inputs turns the flag off for its own
      // inputs, and the flag is true again when control returns to the KMEANS level.
      boolean prevProcessingTblFuncScanInputs = this.processingTblFuncScanInputs;
      this.processingTblFuncScanInputs = !isGraphTfs;
      try {
          for (int i = 0; i < tableFunctionScan.getInputs().size(); i++) {
              // Each child is converted before any operand is read. Its output table name is
              // recorded even when the operator itself is replaced by null below.
              EndpointOperator x = visitChild(i, tableFunctionScan.getInputs().get(i), tableFunctionScan);
              log.trace("Table Function operator child:" + i + " node: " + x.toString());
              String tableName = x.getOutputTableName();
              // A plain ScanOp is stored as null instead of the operator, which keeps positions
              // aligned with tableNames. Later branches fall back to tableNames.get(0) whenever
              // inputOperatorList.get(0) is null, so a scanned base table is read by name rather
              // than as an input operator.
              if (!(x instanceof ScanOp)) {
                  inputOperatorList.add(x);
              } else
                  inputOperatorList.add(null);
              // Column names come from the input RelNode's row type, not from the converted
              // operator.
              List<String> currentProjectList = this.getColumnNames(tableFunctionScan.getInputs().get(i).getRowType().getFieldList());
              tableNames.add(tableName);
              projectionsList.add(currentProjectList);
          }
      }
      finally {
          this.processingTblFuncScanInputs = prevProcessingTblFuncScanInputs;
      }

      Map<String, String> optionsMap = new HashMap<>();
      Map<String, String> paramsMap = new HashMap<>();
      List<RelNode> relInputs = tableFunctionScan.getInputs();
      // Stays null unless an OUTPUT_TABLES operand is present or GENERATE_EMBEDDINGS sets it; only
      // the generic procedure branch reads it.
      List<String> outputTables = null;

      // Look at the inner operator of the TFS
      RexCall rexCall = (RexCall) tableFunctionScan.getCall();

      // Check the operator name
      String operatorName = rexCall.getOperator().getName();

      EndpointOperator tableFuncOperator = null;

      RexCall paramsOperand = null;
      RexCall optionsOperand = null;

      // Pick out the PARAMS, OPTIONS and OUTPUT_TABLES operands
      for ( RexNode operand : rexCall.getOperands()) {
          // Operands are matched by operator name, ignoring case. If the same kind appears twice,
          // the later PARAMS or OPTIONS operand wins, and a later non-empty OUTPUT_TABLES replaces
          // the earlier list.
          if (operand instanceof RexCall &&
                  ((RexCall) operand).getOperator().getName().equalsIgnoreCase(TalrotixSqlOperatorTable.PARAMS.getName())) {
              paramsOperand = (RexCall) operand;
          } else if (operand instanceof RexCall &&
                  ((RexCall) operand).getOperator().getName().equalsIgnoreCase(TalrotixSqlOperatorTable.OPTIONS.getName())) {
              optionsOperand = (RexCall) operand;
          } else if (operand instanceof RexCall &&
                  ((RexCall) operand).getOperator().getName().equalsIgnoreCase(TalrotixSqlOperatorTable.OUTPUT_TABLES.getName())) {
            List<String> outputs = rexToStringConverter.convertExprsToStrList(null, ((RexCall) operand).getOperands(), null);
            // OUTPUT_TABLES is accepted only when plannerSettings.isExecuteFunction() is true;
            // otherwise the whole conversion fails with a RuntimeException.
            if(!plannerSettings.isExecuteFunction()) {
              throw new RuntimeException("OUTPUT_TABLES cannot be used as a parameter to Table function");
            }
            if((outputs != null) & !outputs.isEmpty()) {
              outputTables = new ArrayList<>();
              for(String output : outputs) {
                // Each name loses its first and last character, e.g. 'out1' becomes out1.
                outputTables.add(output.substring(1, output.length()-1));
              }
            }
          }
      }

      // Both maps start empty, so functions without these operands still get non-null maps; the
      // generic UDF branch later replaces them.
      if (paramsOperand != null) {
          paramsMap = EndpointOpUtil.convertSqlMapOperatorToJavaMap(paramsOperand, rexToStringConverter);
      }

      if (optionsOperand != null) {
          optionsMap = EndpointOpUtil.convertSqlMapOperatorToJavaMap(optionsOperand, rexToStringConverter);
      }

      // Now collect parameters from the operands
      if (operatorName.equalsIgnoreCase("CREATE_GRAPH") ||
              operatorName.equalsIgnoreCase("MODIFY_GRAPH")) {
          // Operands 2 to 5 are the nodes, edges, weights and restrictions cursors.
          // convertCursorOperandToGraphInput turns each of them into a list of strings, using the
          // input lists collected above.
          List<RexNode> operands = rexCall.getOperands();

          // First argument must be a graph name (string literal)
          String graphName = rexToStringConverter.convertExprToStr(null, operands.get(0), null);

          // Next, a boolean value (comes in as a string from the parser)
          String isDirected = operands.get(1).getKind() == SqlKind.DEFAULT ?
                  "" : rexToStringConverter.convertExprToStr(null, operands.get(1), null);
          // With a DEFAULT operand this stays empty, and all quotes are removed. Only a value
          // equal to true, ignoring case, makes the graph directed below.
          isDirected = isDirected.replaceAll("'","");

          // The cursors (==tables) are just written as is, but may need to handle
          // a use-case where the incoming relations are differently aliased in
          // the parent query (aliased in subquery with
          // a different name and needs to be mapped to it's unaliased construct
          List<String> nodes = convertCursorOperandToGraphInput(inputOperatorList,
                  tableNames,
                  relInputs,
                  operands.get(2),
                  projectionsList);
          List<String> edges = convertCursorOperandToGraphInput(inputOperatorList,
                  tableNames,
                  relInputs,
                  operands.get(3),
                  projectionsList);
          List<String> weights = convertCursorOperandToGraphInput(inputOperatorList,
                  tableNames,
                  relInputs,
                  operands.get(4),
                  projectionsList);
          List<String> restrictions = convertCursorOperandToGraphInput(inputOperatorList,
                  tableNames,
                  relInputs,
                  operands.get(5),
                  projectionsList);

          // Need to fully qualify the graph name now that we can sometimes
          // inference input system defaults, namely the schema name/
          graphName = NameUtils.resolveNameFromString(
                graphName.substring(1,graphName.length()-1), rootSchema, object_info_kind.graph);

          // CREATE_GRAPH and MODIFY_GRAPH share all the parsing above. They differ only in the
          // operator built, and only CreateGraphOp takes the directed flag.
          if (operatorName.equalsIgnoreCase("CREATE_GRAPH")) {
              CreateGraphOp solveGraphOp = new CreateGraphOp(getOperatorId(),
                      inputOperatorList, false, isDirected.equalsIgnoreCase("true"),
                      graphName, nodes, edges, weights, restrictions, optionsMap);
              tableFuncOperator = solveGraphOp;
          } else {
              AlterGraphOp solveGraphOp = new AlterGraphOp(getOperatorId(),
                      inputOperatorList, graphName,
                      nodes, edges, weights, restrictions, optionsMap);
              tableFuncOperator = solveGraphOp;
          }

      } else if (operatorName.equalsIgnoreCase("SOLVE_GRAPH")) {
          // Positions: 0 graph, 1 weights on edges, 2 restrictions, 3 solver type, 4 source nodes,
          // 5 destination nodes, 6 solution table.
          List<RexNode> operands = rexCall.getOperands();

          // First argument must be a graph name (string literal)
          String graphName = rexToStringConverter.convertExprToStr(null, operands.get(0), null);

          // String literal required for the solver type argument
          String solverType = rexToStringConverter.convertExprToStr(null, operands.get(3), null);

          // The cursors (==tables) are just written as is, but may need to handle
          // a use-case where the incoming relations are differently aliased in
          // the parent query (aliased in subquery with
          // a different name and needs to be mapped to it's unaliased construct
          List<String> weightsOnEdges = convertCursorOperandToGraphInput(inputOperatorList,
                  tableNames,
                  relInputs,
                  operands.get(1),
                  projectionsList);
          List<String> restrictions = convertCursorOperandToGraphInput(inputOperatorList,
                  tableNames,
                  relInputs,
                  operands.get(2),
                  projectionsList);

          List<String> sourceNodes = convertCursorOperandToGraphInput(inputOperatorList,
                  tableNames,
                  relInputs,
                  operands.get(4),
                  projectionsList);
          List<String> destinationNodes = convertCursorOperandToGraphInput(inputOperatorList,
                  tableNames,
                  relInputs,
                  operands.get(5),
                  projectionsList);

          // Solution table is a string literal required parameter
          String solutionTable = getOutputTableFromStringLiteral(operatorName,
                  "SOLUTION_TABLE",
                  "SolveGraphOp_",
                  operands.get(6));

          // Need to fully qualify the graph name now that we can sometimes
          // inference input system defaults, namely the schema name/
          graphName = NameUtils.resolveNameFromString(
                  graphName.substring(1,graphName.length()-1), rootSchema, object_info_kind.graph);
          // The solver type loses its enclosing characters. The scan's own output field names are
          // passed, so the operator receives the column names of the scan's row type.
          SolveGraphOp solveGraphOp = new SolveGraphOp( getOperatorId(),
                  inputOperatorList,
                  graphName,
                  weightsOnEdges,
                  restrictions,
                  solverType.substring(1,solverType.length()-1),
                  sourceNodes,
                  destinationNodes,
                  solutionTable,
                  tableFunctionScan.getRowType().getFieldNames(),
                  optionsMap);

          tableFuncOperator = solveGraphOp;
      } else if (operatorName.equalsIgnoreCase("QUERY_GRAPH")) {

          // Positions: 0 graph, 1 queries cursor, 2 restrictions cursor, 3 adjacency table, 4
          // rings.
          List<RexNode> operands = rexCall.getOperands();

          // Write out the graph name
          String graphName = rexToStringConverter.convertExprToStr(null, operands.get(0), null);

          // The two cursors are just written as is
          List<String> queries = convertCursorOperandToGraphInput(inputOperatorList,
                  tableNames,
                  relInputs,
                  operands.get(1),
                  projectionsList);
          List<String> restrictions = convertCursorOperandToGraphInput(inputOperatorList,
                  tableNames,
                  relInputs,
                  operands.get(2),
                  projectionsList);

          String adjacencyTable = getOutputTableFromStringLiteral(operatorName,
                  "ADJACENCY_TABLE",
                  "QueryGraphOp_",
                  operands.get(3));


          // A DEFAULT rings operand becomes 1; otherwise the rendered operand is passed on without
          // stripping.
          String rings = operands.get(4).getKind() == SqlKind.DEFAULT ?
                  "1" : rexToStringConverter.convertExprToStr(null, operands.get(4), null);

          // Need to fully qualify the graph name now that we can sometimes
          // inference input system defaults, namely the schema name/
          graphName = NameUtils.resolveNameFromString(
                  graphName.substring(1,graphName.length()-1), rootSchema, object_info_kind.graph);

          // Hint options from the planner settings are merged into the OPTIONS map. putAll
          // overwrites any key the query set itself, so a hint key also given in OPTIONS ends up
          // with the hint's value.
          if (!plannerSettings.getQueryGraphHintOptions().isEmpty()) {
              optionsMap.putAll(plannerSettings.getQueryGraphHintOptions());
          }

          QueryGraphOp queryGraphOp = new QueryGraphOp(getOperatorId(),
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

          // Positions: 0 graph, 1 sample points cursor, 2 solve method, 3 solution table. The
          // method string is stripped of its enclosing characters when the operator is built.
          List<RexNode> operands = rexCall.getOperands();

          // Write out the graph name
          String graphName = rexToStringConverter.convertExprToStr(null, operands.get(0), null);

          List<String> samplePoints = convertCursorOperandToGraphInput(inputOperatorList,
                  tableNames,
                  relInputs,
                  operands.get(1),
                  projectionsList);

          String solveMethod = rexToStringConverter.convertExprToStr(null, operands.get(2), null);

          // Want to be sure the solution table is a required positional parameter
          // for this operation.

          String solutionTable = getOutputTableFromStringLiteral(operatorName,
                  "SOLUTION_TABLE",
                  "MatchGraphOp_",
                  operands.get(3));

          // Need to fully qualify the graph name now that we can sometimes
          // inference input system defaults, namely the schema name/
          graphName = NameUtils.resolveNameFromString(
                  graphName.substring(1,graphName.length()-1), rootSchema, object_info_kind.graph);
          MatchGraphOp matchGraphOp = new MatchGraphOp(getOperatorId(),
                  inputOperatorList,
                  graphName,
                  samplePoints,
                  solveMethod.substring(1,solveMethod.length()-1),
                  solutionTable,
                  tableFunctionScan.getRowType().getFieldNames(),
                  optionsMap);
          tableFuncOperator = matchGraphOp;
      } else if (operatorName.equalsIgnoreCase("GENERATE_ISOCHRONE")) {
          // Positions: 0 graph, 1 source node, 2 max radius, 3 weights, 4 restrictions, 5 levels,
          // 6 levels table, 7 to 9 style, solve and contour maps, 11 image flag.
          List<RexNode> operands = rexCall.getOperands();

          // Write out the graph name
          String graphName = rexToStringConverter.convertExprToStr(null, operands.get(0), null);

          // DEFAULT source, radius and level operands fall back to the string 1; non-default
          // values are passed on as rendered.
          String source_node = operands.get(1).getKind() == SqlKind.DEFAULT ?
                  "1" : rexToStringConverter.convertExprToStr(null, operands.get(1), null);

          String max_solution_radius = operands.get(2).getKind() == SqlKind.DEFAULT ?
                  "1" : rexToStringConverter.convertExprToStr(null, operands.get(2), null);

          // The two cursors are just written as is
          List<String> weightsOnEdges = convertCursorOperandToGraphInput(inputOperatorList,
                  tableNames,
                  relInputs,
                  operands.get(3),
                  projectionsList);
          List<String> restrictions = convertCursorOperandToGraphInput(inputOperatorList,
                  tableNames,
                  relInputs,
                  operands.get(4),
                  projectionsList);

          String num_levels = operands.get(5).getKind() == SqlKind.DEFAULT ?
                  "1" : rexToStringConverter.convertExprToStr(null, operands.get(5), null);

          // Want to be sure the output table is a required positional parameter
          // for this operation.
          String levelsTable = getOutputTableFromStringLiteral(operatorName,
                  "LEVELS_TABLE",
                  "GenerateIsochroneOp_",
                  operands.get(6));

          // Each map stays empty unless its operand is given, so the operator always receives
          // three non-null maps.
          Map<String, String> styleOptions = new HashMap<>();
          Map<String, String> solveOptions = new HashMap<>();
          Map<String, String> contourOptions = new HashMap<>();

          if (operands.get(7).getKind() != SqlKind.DEFAULT)
            styleOptions = EndpointOpUtil.convertSqlMapOperatorToJavaMap(operands.get(7), rexToStringConverter);

          if (operands.get(8).getKind() != SqlKind.DEFAULT)
            solveOptions = EndpointOpUtil.convertSqlMapOperatorToJavaMap(operands.get(8), rexToStringConverter);

          if (operands.get(9).getKind() != SqlKind.DEFAULT)
            contourOptions = EndpointOpUtil.convertSqlMapOperatorToJavaMap(operands.get(9), rexToStringConverter);

          // A DEFAULT image flag becomes false.
          String generateImage = operands.get(11).getKind() == SqlKind.DEFAULT ?
                  "false" : rexToStringConverter.convertExprToStr(null, operands.get(11), null);


          // Need to fully qualify the graph name now that we can sometimes
          // inference input system defaults, namely the schema name/
          graphName = NameUtils.resolveNameFromString(
                  graphName.substring(1,graphName.length()-1), rootSchema, object_info_kind.graph);
          // A non-empty source node loses its enclosing characters and gets an AS NODE_WKTPOINT
          // alias appended, e.g. 'src' becomes src AS NODE_WKTPOINT.
          VisualizeIsochroneOp visualizeIsochroneOp = new VisualizeIsochroneOp(getOperatorId(),
                  inputOperatorList,
                  graphName,
                  source_node.isEmpty() ? source_node :
                          (source_node.substring(1,source_node.length()-1) + " AS NODE_WKTPOINT") ,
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
      } else if(operatorName.equalsIgnoreCase("FILTER_BY_STRING")) {

        // Positions used: 1 view name, 2 expression, 3 mode, 4 column names. Expression and mode
        // stay empty when DEFAULT and otherwise lose their enclosing characters.
        List<RexNode> operands = rexCall.getOperands();

        // Want to be sure the output table is a required positional parameter
        // for this operation.

        String outputTable = getOutputTableFromStringLiteral(operatorName,
                "VIEW_NAME",
                "FilterByStringOp_",
                operands.get(1));

        String expression = "";
        String mode = "";

        if(operands.get(2).getKind() != SqlKind.DEFAULT) {
          expression = rexToStringConverter.convertExprToStr(null, operands.get(2), null);
          expression = expression.substring(1, expression.length() - 1);
        }

        if(operands.get(3).getKind() != SqlKind.DEFAULT) {
          mode = rexToStringConverter.convertExprToStr(null, operands.get(3), null);
          mode = mode.substring(1, mode.length() - 1);
        }

        String column_names = operands.get(4).getKind() == SqlKind.DEFAULT ?
                "" : rexToStringConverter.convertExprToStr(null, operands.get(4), null);

        // The split uses limit -1 and does not trim, so 'a,b,' gives a, b and an empty trailing
        // name, and 'a, b' keeps the leading space in " b".
        List<String> columnNames = column_names.isEmpty() ?
                ImmutableList.of()
                : Stream.of(column_names.substring(1,
                        column_names.length() - 1).split(",", -1)).collect(Collectors.toList());

        // Called before the operator is built, with the same lists whose first entries then supply
        // the input operator and table name.
        materializeInputTables(inputOperatorList, tableFunctionScan, tableNames);

        FilterByStringOp filterByStringOp = new FilterByStringOp(
                        getOperatorId(),
                        inputOperatorList.get(0),
                        (inputOperatorList.size() > 0 && inputOperatorList.get(0) != null) ? inputOperatorList.get(0).getOutputTableName() : tableNames.get(0),
                        outputTable,
                        expression,
                        mode,
                        columnNames,
                        optionsMap);
        tableFuncOperator = filterByStringOp;
      }
      else if(operatorName.equalsIgnoreCase("EVALUATE_MODEL")) {
        // Positions: 0 model name, 1 replicas, 2 deployment mode, 3 source table, 4 destination
        // table.
        List<RexNode> operands = rexCall.getOperands();

        String modelName = rexToStringConverter.convertExprToStr(null, operands.get(0), null);
        // Replicas default to 1 and are parsed with Integer.parseInt when the operator is built,
        // so a non-integer value throws NumberFormatException.
        String replicas = operands.get(1).getKind() == SqlKind.DEFAULT ?
                "1" : rexToStringConverter.convertExprToStr(null, operands.get(1), null);
        String deployment_mode = "BATCH";

        if(operands.get(2).getKind() != SqlKind.DEFAULT) {
          deployment_mode = rexToStringConverter.convertExprToStr(null, operands.get(2), null);
          // The mode is stripped and upper-cased, so 'continuous' compares equal to CONTINUOUS
          // below.
          deployment_mode = deployment_mode.substring(1, deployment_mode.length()- 1).toUpperCase();
        }

        // Want to be sure the source and destination tables are a required positional parameter
        //for this operation.

        String outputTable = getOutputTableFromStringLiteral(operatorName,
                "DEST_TABLE",
                "EvaluateModelOp_",
                operands.get(4));

        // A CONTINUOUS deployment is refused outside execute-function mode before its source table
        // is read.
        if(deployment_mode.equals("CONTINUOUS")) {
          if (!plannerSettings.isExecuteFunction()) {
            throw new RuntimeException("CONTINUOUS models are allowed only in EXECUTE FUNCTION statements");
          }
          // For a continuous deployment the source table is added as an input table
          String srcTable = getOutputTableFromStringLiteral(operatorName,
                  "SOURCE_TABLE",
                  "EvaluateModelOp_",
                  operands.get(3));
          // The source table is appended after any input names. The fallback below therefore picks
          // it only when no inputs were collected, because otherwise index 0 already holds an
          // input's name.
          tableNames.add(srcTable);
        }

        // With no inputs, the operator gets a null input and its source name comes from
        // tableNames.
        EvaluateModelOp evaluateModelOp = new EvaluateModelOp(
                getOperatorId(),
                inputOperatorList.isEmpty()? null : inputOperatorList.get(0),
                modelName.substring(1,modelName.length()-1),
                Integer.parseInt(replicas),
                (inputOperatorList.size() > 0 && inputOperatorList.get(0) != null) ? inputOperatorList.get(0).getOutputTableName() : tableNames.get(0),
                outputTable,
                deployment_mode, optionsMap);

        tableFuncOperator = evaluateModelOp;
      } else if(operatorName.equalsIgnoreCase("GENERATE_SERIES")) {
        List<RexNode> operands = rexCall.getOperands();
        // Bounds must be constant integers. A null from constantIntOperand, or a zero step, is
        // rejected before the count is computed, which also keeps the division below from dividing
        // by zero.
        Integer startVal = constantIntOperand(operands.get(0));
        Integer stopVal = constantIntOperand(operands.get(1));
        Integer stepVal = operands.get(2).getKind() == SqlKind.DEFAULT ? Integer.valueOf(1) : constantIntOperand(operands.get(2));
        if (startVal == null || stopVal == null || stepVal == null || stepVal == 0) {
          throw new RuntimeException("GENERATE_SERIES requires constant integer bounds, got: " + rexCall);
        }
        String start = String.valueOf(startVal);
        String step = String.valueOf(stepVal);

        // Long arithmetic over the bounds; for example start 1, stop 9, step 2 gives 5 rows.
        long count = Math.max(0L, ((long) stopVal - startVal) / stepVal + 1);

        // The generator options hold the start as min and the step as interval under the
        // generate_series key; the stop value is used only through count. A descending run such as
        // start 9, stop 1, step -2 gives (1 - 9) / -2 + 1 = 5 rows. Start 5, stop 1, step 1 gives
        // -3, which Math.max turns into 0.
        Map<String, Map<String, Double>> dataOptions = new HashMap<>();
        Map<String, Double> columnOptions = new HashMap<>();
        columnOptions.put("min", Double.parseDouble(start));
        columnOptions.put("interval", Double.parseDouble(step));
        dataOptions.put("generate_series", columnOptions);

        // A new table shaped like the scan's row type is created and then filled by
        // InsertRecordsRandomOp with count rows. The scan's inputs are not used in this branch.
        EndpointOperator input = createTable(tableFunctionScan.getRowType().getFieldList(), null, null);

        InsertRecordsRandomOp insertRecordsRandomOp = new InsertRecordsRandomOp(getOperatorId(),
                                                            input, count, dataOptions, false);
        tableFuncOperator = insertRecordsRandomOp;
      } else if(operatorName.equalsIgnoreCase("KMEANS")) {
        // Positions: 1 column list, 2 K value, 3 tolerance. K and tolerance are read as strings,
        // stripped and parsed, and any failure is rethrown with the offending text; e.g. '3' gives
        // 3, while 'three' fails.
        List<RexNode> operands = rexCall.getOperands();

        String column_names = rexToStringConverter.convertExprToStr(null, operands.get(1), null);

        // Names are split with limit -1 and then trimmed, so 'x, y' gives x and y.
        List<String> columnNames = column_names.isEmpty() ?
                ImmutableList.of()
                : Stream.of(column_names.substring(1,
                column_names.length() - 1).split(",", -1)).map(String::trim).collect(Collectors.toList());

        String k_string = rexToStringConverter.convertExprToStr(null, operands.get(2), null);
        Integer k_value;
        try {
          k_value = Integer.parseInt(k_string.substring(1,k_string.length()-1));
        }
        catch (Exception e) {
          throw new RuntimeException("Error converting K_VALUE parameter " + k_string + " to integer");
        }
        String tolerance_string = rexToStringConverter.convertExprToStr(null, operands.get(3), null);
        Double tolerance_value;
        try {
          tolerance_value = Double.parseDouble(tolerance_string.substring(1, tolerance_string.length()-1));
        }
        catch (Exception e) {
          throw new RuntimeException("Error converting TOLERANCE parameter " + tolerance_string + " to double");
        }
        String resultTable;
        // A result_table option is allowed only in execute-function mode. Otherwise a generated
        // KMeans_ id is used and written back into the options map that KMeansOp receives.
        if (optionsMap.containsKey("result_table")) {
          if(!plannerSettings.isExecuteFunction()) {
            throw new RuntimeException("result_table cannot be passed as an option to KMeans when part of a table function");
          }
          resultTable = optionsMap.get("result_table");
        } else {
          resultTable = getResultTableId("KMeans_");
          optionsMap.put("result_table", resultTable);
        }

        // Skip trivial projections over already materialized inputs
        int i = 0;
        // Each CreateProjectionOp input that isTrivialCalcOverMaterialized accepts is replaced by
        // its own input, and the matching table name is taken from the replacement. set does not
        // change the list size, so iterating over the same list stays valid; i tracks the
        // position.
        for (EndpointOperator endpointOperator :  inputOperatorList) {
          if(endpointOperator instanceof CreateProjectionOp && isTrivialCalcOverMaterialized(tableFunctionScan.getInput(i), inputOperatorList.get(i))) {
            inputOperatorList.set(i, inputOperatorList.get(i).getInput());
            tableNames.set(i, inputOperatorList.get(i).getOutputTableName());
          }
          i++;
        }
        KMeansOp kMeansOp = new KMeansOp(getOperatorId(),
                inputOperatorList.get(0),
                (inputOperatorList.size() > 0 && inputOperatorList.get(0) != null) ? inputOperatorList.get(0).getOutputTableName() : tableNames.get(0),
                columnNames,
                k_value,
                tolerance_value,
                optionsMap);
        tableFuncOperator = kMeansOp;
      } else {
          // Handle other USER DEFINED EXTERNAL function
          List<RexNode> operands = rexCall.getOperands();

          // First argument must be a map. Giving null value to it means we haven't got it yet.
          paramsMap = null;
          // Maps collected from PARAMS and OPTIONS operands above are discarded here. This branch
          // fills them only from positional operands, and a map left null reaches ExecuteProcOp as
          // null.
          optionsMap = null;

          String udfName = rexCall.getOperator().getName();
          // GENERATE_EMBEDDINGS is rewritten into a call of rag_udf_embed, with named parameters
          // assembled from its positional operands; every other name runs as a procedure of that
          // name.
          if (operatorName.equalsIgnoreCase("GENERATE_EMBEDDINGS")) {
              // positional operands: 1 text_col, 2 vec_col, 3 model_name,
              // 4 dimensions, 5 params map
              if (operands.get(5).getKind() != SqlKind.DEFAULT) {
                  paramsMap = EndpointOpUtil.convertSqlMapOperatorToJavaMap((RexCall) operands.get(5), rexToStringConverter);
              } else {
                  paramsMap = new HashMap<>();
              }

              // put together parameters expected by rag_udf_embed
              if (operands.get(3).getKind() != SqlKind.DEFAULT && operands.get(3) instanceof RexLiteral) {
                  // Literal operands are read as strings with getValueAs. A non-literal or DEFAULT
                  // operand leaves its key unset, except vec_col, which then falls back to a name
                  // derived from text_col.
                  paramsMap.put("model_name", ((RexLiteral) operands.get(3)).getValueAs(String.class));
              }

              if (operands.get(1).getKind() != SqlKind.DEFAULT && operands.get(1) instanceof RexLiteral) {
                  paramsMap.put("text_col", ((RexLiteral) operands.get(1)).getValueAs(String.class));
              }

              if (operands.get(2).getKind() != SqlKind.DEFAULT && operands.get(2) instanceof RexLiteral) {
                  paramsMap.put("vec_col", ((RexLiteral) operands.get(2)).getValueAs(String.class));
              } else {
                  // vec_col is a required argument,
                  // but can default to "{text_col}_embedding"
                  // with multiple text_col names join '_embedding' on each part
                  String inputColNames = paramsMap.get("text_col");
                  // Trimming and splitting on commas with surrounding whitespace turns text_col '
                  // title , body ' into vec_col title_embedding,body_embedding. With no text_col,
                  // vec_col stays unset.
                  if (inputColNames != null) {
                      List<String> outColNames = Arrays.asList(inputColNames.trim().split("\\s*,\\s*"));
                      paramsMap.put("vec_col", String.join(",", outColNames.stream().map(x -> x + "_embedding")
                              .collect(Collectors.toList())));
                  }
              }

              if (operands.get(4).getKind() != SqlKind.DEFAULT && operands.get(4) instanceof RexLiteral) {
                  // Dimensions use the literal's toString form, not getValueAs like the other
                  // keys.
                  paramsMap.put("dimensions", operands.get(4).toString());
              }

              udfName = "rag_udf_embed";

              // The table created from the scan's row type is added as an input operator and is
              // passed as the only output table.
              EndpointOperator input = createTable(tableFunctionScan.getRowType().getFieldList(), null, null);
              inputOperatorList.add(input);
              outputTables = new ArrayList<>();
              outputTables.add(input.getOutputTableName());

          } else {
              // process generic UDF parameters
              if (operands.get(0).getKind() != SqlKind.DEFAULT) {
                  // Generic UDFs take operand 0 as the parameter map and operand 3 as the option
                  // map; when not DEFAULT, each is cast to RexCall.
                  paramsMap = EndpointOpUtil.convertSqlMapOperatorToJavaMap((RexCall) operands.get(0), rexToStringConverter);
              }

              if (operands.get(3).getKind() != SqlKind.DEFAULT) {
                  optionsMap = EndpointOpUtil.convertSqlMapOperatorToJavaMap((RexCall) operands.get(3), rexToStringConverter);
              }
          }

          materializeInputTables(inputOperatorList, tableFunctionScan, tableNames);

          // The UDF is recorded in the planner's query objects as a user-defined function with
          // PlannerUtils.PROC_EXECUTE, under the name actually executed, e.g. rag_udf_embed.
          EndpointOpUtil.addQueryObject(rootSchema.getQueryPlanner().getQueryObjects(),
                  udfName,
                  new base_table_info(object_info_kind.user_defined_function, udfName, ImmutableList.of(PlannerUtils.PROC_EXECUTE)));

          // Without OUTPUT_TABLES, a single generated ExecuteProcOp_ result table is used.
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

      // Remember what we are doing in case we see it again
      relList.add(tableFuncOperator);
      // Registering the node in equivMap lets reuseCached find this operator if the same node
      // instance is visited again.
      equivMap.put(tableFunctionScan, tableFuncOperator);

      // Balances the increment made after the cache check.
      multiTableOpCounter--;
      return tableFuncOperator;
  }
}
