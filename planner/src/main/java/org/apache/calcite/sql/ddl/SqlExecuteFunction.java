/*
 * Plans EXECUTE FUNCTION by wrapping the function call in SELECT * FROM call, running that through
 * the regular query planner, and trimming the resulting plan down to the function operator.
 * validate must run first, since it stores the schema whose query planner drives the whole
 * process. getExecutionPlan turns on an execute-function flag in the planner settings before
 * conversion and turns it off after trimming. The function's output tables are removed from the
 * trailing clear list, and the non-temporary ones are reported as query objects or as new objects
 * of the plan. Inside a planning procedure, graph functions also get placeholder detail tables
 * registered in the schema.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.midadex.MidaDexException;
import com.midadex.Type;
import com.midadex.protocol.base_table_info;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixQueryPlanner;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.utils.MVUnderConstructionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.calcite.parser.ParseException;
import org.apache.calcite.prepare.TalrotixPlannerImpl;
import org.apache.calcite.rel.rel2endpointop.EndpointOpUtil;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.ExecuteProcOp;
import org.apache.calcite.rel.rel2endpointop.FilterByStringOp;
import org.apache.calcite.rel.rel2endpointop.MatchGraphOp;
import org.apache.calcite.rel.rel2endpointop.QueryGraphOp;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlMatchGraphFunction;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlQueryGraphFunction;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.tools.RelConversionException;
import org.apache.calcite.tools.ValidationException;

public class SqlExecuteFunction extends SqlCall implements DirectSqlNodeExecution {

  public static final String EXECUTE_FUNCTION = "EXECUTE FUNCTION";

  private TalrotixSchema rootSchema = null;

  private final SqlNode functionName;
  private final SqlCall functionCall;

  public SqlExecuteFunction(SqlParserPos pos, SqlNode functionName, SqlCall functionCall) {
    super(pos);
    this.functionName = functionName;
    this.functionCall = functionCall;
  }

  @Nonnull
  @Override
  public SqlOperator getOperator() {
    return new SqlSpecialOperator(EXECUTE_FUNCTION, SqlKind.PROCEDURE_CALL);
  }

  @Override
  public List<SqlNode> getOperandList() {
    // Only the name is an operand; the wrapped call is reached through getFunctionCall.
    return ImmutableList.of(functionName);
  }

  public SqlCall getFunctionCall() {
    return functionCall;
  }

  @Override
  public String getStatementKind() {
    return getOperator().getName();
  }

  @Override
  public ExecutionPlan getExecutionPlan() throws ParseException, SqlParseException, ValidationException, RelConversionException, MidaDexException, MVUnderConstructionException {
    List<SqlNode> operands = functionCall.getOperandList();

    // A PREDICT or OUTLIERS function called directly is rejected
    if ( (operands.size() == 1) && (operands.get(0) instanceof SqlCall) )
    {
       String operator_name  = ((SqlCall)operands.get(0)).getOperator().getName();
       if (operator_name.equalsIgnoreCase("PREDICT") || operator_name.equalsIgnoreCase("OUTLIERS"))
       {
          throw new RuntimeException(operator_name + " not supported as a stand-alone FUNCTION.");
       }
    }

    TalrotixQueryPlanner queryPlanner = rootSchema.getQueryPlanner();

    List<SqlLiteral> keywords = new ArrayList<SqlLiteral>();
    SqlNodeList keywordList = new SqlNodeList(keywords, SqlParserPos.ZERO);

    List<SqlNode> selectList = new ArrayList<SqlNode>();
    List<SqlNode> hints = new ArrayList<SqlNode>();
    selectList.add(SqlIdentifier.star(SqlParserPos.ZERO));

    // An empty keyword list, empty hints, a star select list and the function call as the FROM
    // item give SELECT * FROM call, with every other clause left null.
    SqlNode modifiedCall = new SqlSelect(SqlParserPos.ZERO, keywordList,
                                         new SqlNodeList(selectList, SqlParserPos.ZERO),
                                         functionCall, null, null, null, null, null, null, null, new SqlNodeList(hints, SqlParserPos.ZERO));

    // The flag stays on for the sqlTreeToRel and dmlHandler calls below and is turned off once the
    // plan has been trimmed.
    rootSchema.getQueryPlanner().getPlannerSettings().setExecuteFunction(true);

    // sqlTreeToRel converts the synthetic select, and dmlHandler produces the endpoint operators
    // along with clear-table lists that the code below indexes by operator position.
    ExecutionPlan executionPlan = queryPlanner.dmlHandler(queryPlanner.sqlTreeToRel((TalrotixPlannerImpl) queryPlanner.getPlanner(), modifiedCall));

    List<EndpointOperator> endpointOperators = executionPlan.getRelList();

    // The function operator sits just before the trailing select operator
    EndpointOperator funcEndpoint = endpointOperators.get(endpointOperators.size() - 2);

    // Collects the function's output table names; they are taken out of the trailing clear list
    // below and later become query-object or new-object entries.
    List<String> removeList = new ArrayList<>();

    if (funcEndpoint instanceof ExecuteProcOp) {
      removeList.addAll(((ExecuteProcOp) funcEndpoint).getOutputTableNames());
    } else if (funcEndpoint instanceof FilterByStringOp) {
      // The input op's output table is taken along too
      removeList.add(funcEndpoint.getOutputTableName());
      if (funcEndpoint.getInput() != null) {
        removeList.add(funcEndpoint.getInput().getOutputTableName());
      }
    } else {
      removeList.add(funcEndpoint.getOutputTableName());
    }

    // Only inside a planning procedure do graph functions get placeholder tables, created through
    // fakeObject with column types taken from the static row-type maps of the graph SQL functions.
    if (queryPlanner.getPlannerContext().isInPlanningProcedure())
    {
      if (funcEndpoint instanceof MatchGraphOp) {

        MatchGraphOp matchGraphOp = (MatchGraphOp)funcEndpoint;
        String solverType = matchGraphOp.getSolveMethod();

        String outputTableName = funcEndpoint.getOutputTableName();
        if (outputTableName != null && !outputTableName.isEmpty())
        {
          Map<String, List<RelDataType>> rowTypes = SqlMatchGraphFunction.rowTypes;
          if (rowTypes.containsKey(solverType.toLowerCase())) {
            // For an output name s.res the split gives schema s and table res_details, while an
            // unqualified res gives res_details in the default schema. A name with more than two
            // parts uses only its first two pieces.
            String[] splitNames = outputTableName.split("\\.");
            String tableName =  ((splitNames.length > 1)? splitNames[1]+"_details" : splitNames[0]+"_details");
            String schemaName = ((splitNames.length > 1)? splitNames[0] : rootSchema.getQueryPlanner().getPlannerSettings().getDefaultSchema());

            // The second entry of the solver's row-type list supplies the columns of the _details
            // table, so it is created only when the list has at least two entries.
            if (rowTypes.get(solverType.toLowerCase()).size() > 1)
            {
              Type finalType =  EndpointOpUtil.getType(rootSchema.getQueryPlanner().getPlannerSettings(), null, (rowTypes.get(solverType.toLowerCase())).get(1).getFieldList(), true, ImmutableList.<String>of());
              EndpointOpUtil.fakeObject(tableName, schemaName, rootSchema, finalType, new ArrayList<String>(), new HashMap<String, String>(), "", object_info_kind.table);
            }

            if (rowTypes.get(solverType.toLowerCase()).size() > 2)
            {
              // A third row type adds an edge details table in the same schema, for example
              // s.res_details_edge for output s.res.
              tableName =  ((splitNames.length > 1)? splitNames[1]+"_details_edge" : splitNames[0]+"_details_edge");
              Type finalType =  EndpointOpUtil.getType(rootSchema.getQueryPlanner().getPlannerSettings(), null, (rowTypes.get(solverType.toLowerCase())).get(2).getFieldList(), true, ImmutableList.<String>of());
              EndpointOpUtil.fakeObject(tableName, schemaName, rootSchema, finalType, new ArrayList<String>(), new HashMap<String, String>(), "", object_info_kind.table);
            }
          }
        }
      }
      else if (funcEndpoint instanceof QueryGraphOp)
      {
        String outputTableName = funcEndpoint.getOutputTableName();
        if (outputTableName != null && !outputTableName.isEmpty())
        {
          Map<String, List<RelDataType>> rowTypes = SqlQueryGraphFunction.rowTypes;
          String[] splitNames = outputTableName.split("\\.");
          String tableName =  ((splitNames.length > 1)? splitNames[1]+"_nodes" : splitNames[0]+"_nodes");
          String schemaName = ((splitNames.length > 1)? splitNames[0] : rootSchema.getQueryPlanner().getPlannerSettings().getDefaultSchema());

          // The node table is created only when the default entry lists exactly two row types, the
          // second giving its columns; rowTypes must hold a default entry or this throws.
          if(rowTypes.get("default").size() == 2)
          {
            Type finalType =  EndpointOpUtil.getType(rootSchema.getQueryPlanner().getPlannerSettings(), null, (rowTypes.get("default")).get(1).getFieldList(), true, ImmutableList.<String>of());
            EndpointOpUtil.fakeObject(tableName, schemaName, rootSchema, finalType, new ArrayList<String>(), new HashMap<String, String>(), "", object_info_kind.table);
          }
        }
      }
    }

    // Move the last operator's remaining clear tables to the previous operator so they still get cleaned,
    // then drop the trailing select operator.
    ((List)executionPlan.getClearTableList().get(endpointOperators.size() - 1)).removeAll(removeList);
    // Example: if the trailing clear list is [t1, out] and out is an output, out is removed and t1
    // is appended to the function operator's clear list. t1 stays scheduled for clearing, while
    // out no longer appears in the trailing list.
    List<String> finalRemoveList = executionPlan.getClearTableList().get(endpointOperators.size() - 1);
    ((List)executionPlan.getClearTableList().get(endpointOperators.size() - 2)).addAll(finalRemoveList);
    // Removal must follow the clear-list edits, because those edits index by the operator list's
    // size.
    endpointOperators.remove(endpointOperators.size() - 1);

    rootSchema.getQueryPlanner().getPlannerSettings().setExecuteFunction(false);
    // Overwrites whatever kind dmlHandler assigned, so the plan reports EXECUTE FUNCTION.
    executionPlan.setStmtKind(getStatementKind());

    // Keep only the non-temporary output tables
    removeList = removeList.parallelStream().filter(name -> name != null && !name.startsWith("sys_sql_temp")).collect(Collectors.toList());

    // Existing tables that are not fake tables are registered as query objects instead of new objects
    if (funcEndpoint instanceof ExecuteProcOp) {
      ((ExecuteProcOp)funcEndpoint).setOutputTablenames(new ArrayList<>(removeList));
      // An output counts as existing when it is not among the planner context's fake tables and
      // resolves through getQualifiedTable on its dotted parts. Each such table is recorded with a
      // TABLE_INSERT dependency and then dropped from the new-object list.
      List<String> existingList = removeList.parallelStream().filter(name -> name != null && !queryPlanner.getPlannerContext().getFakeTables().contains(name) &&
                  EndpointOpUtil.getQualifiedTable(Arrays.asList(name.split("\\.")), rootSchema) != null).collect(Collectors.toList());
      for (String existingTable : existingList) {
         // Build the add base table dependency request
         rootSchema.getQueryPlanner().addQueryObject(existingTable,
                                                     new base_table_info(object_info_kind.table, existingTable, ImmutableList.<String>of("TABLE_INSERT")));
      }
      removeList.removeAll(existingList);
    }

    // If the list is not empty then put it in the execution plan.
    if (!removeList.isEmpty())
      executionPlan.setNewObjectsList(removeList);
    // When removeList is empty, setNewObjectsList is skipped and the new-object list from
    // dmlHandler is left as it was.
    return executionPlan;
  }

  @Override
  public void validate(TalrotixSchema rootSchema, Planner planner) {
    // The planner argument is ignored; the query planner is taken from the stored schema instead.
    this.rootSchema = rootSchema;
  }

}
