/*
 * Represents a CREATE FUNCTION statement with a name, optional mode and command literals, command
 * arguments, files, key options and optional column definitions. Planning builds up to two
 * operators. When column definitions are present, a type-creation operator is built from the
 * parsed definitions as step 0. The procedure-creation operator follows as step 1 and receives the
 * type operator as its input. Validation does nothing.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.CreateProcOp;
import org.apache.calcite.rel.rel2endpointop.CreateTypeOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.util.JsonBuilder;

/**
 * CREATE FUNCTION.
 */
public class SqlCreateFunction extends SqlDdl implements DirectSqlNodeExecution {

  private final SqlIdentifier functionName;
  /**
   * The name is kept as spelled; this is the OR REPLACE flag, passed straight to the procedure
   * operator.
   */
  private final boolean repleacable;
  private final SqlNode mode;
  private final SqlNode command;
  private final SqlNodeList commandArgs;
  private final List<String> fileList;
  private final SqlNodeList keyOptions;
  private final SqlNodeList columnDefs;

  /** Creates a SqlCreateFunction. */
  public SqlCreateFunction(SqlParserPos pos, boolean repleacable,
                            SqlIdentifier functionName,
                            SqlNode mode,
                            SqlNode command,
                            SqlNodeList commandArgs,
                            SqlNodeList columnDefs,
                            List<String> fileList,
                            SqlNodeList options) {
    super(new SqlSpecialOperator("CREATE FUNCTION", SqlKind.OTHER_DDL), pos);
    this.functionName = functionName;
    this.repleacable = repleacable;
    this.mode = mode;
    this.command = command;
    this.commandArgs = commandArgs;
    this.fileList = fileList;
    this.keyOptions = options;
    this.columnDefs = columnDefs;
  }

  @Override
  public List<SqlNode> getOperandList() {
    return ImmutableList.of(functionName);
  }

  @Override
  public String getStatementKind() {
    return getOperator().getName();
  }

  @Override public ExecutionPlan getExecutionPlan() {
    List<EndpointOperator> relList = new ArrayList<>();
    JsonBuilder jsonBuilder = new JsonBuilder();
    EndpointOperator createTypeOp = null;
    // The key options are converted into a string map before anything else, with true as the
    // second argument to PlannerUtils.getMapOptions.
    Map<String, String> functionOptions= PlannerUtils.getMapOptions(keyOptions, true);
    String modeStr = null;
    String commandStr = null;
    if(mode != null) {
      // The mode is lower-cased, so 'Batch' and 'BATCH' both become batch; the command text keeps
      // its original case.
      modeStr = ((SqlCharStringLiteral)mode).toValue().toLowerCase();
    }
    if(command != null) {
      commandStr = ((SqlCharStringLiteral)command).toValue();
    }
    // A null or empty column list skips type creation entirely, leaving createTypeOp null as the
    // procedure operator's input.
    if(columnDefs != null && columnDefs.size() > 0) {
      Map<String, List<String>> propertiesMap = new HashMap<>();
      Map<String, String> typeoOptionsMap = new HashMap<>();
      Map<String, Object> typeDefinition = new HashMap<>();
      List<String> pkList = new ArrayList<>();
      List<String> shardKeyList = new ArrayList<>();
      List<String> warnings = new ArrayList<>();
      List<List<String>> typeList = new ArrayList<>();
      // extract and process type of the column list and it's options
      PlannerUtils.getTypeDefinition(columnDefs, pkList, shardKeyList, false,
          propertiesMap, typeDefinition, warnings, typeList);
      // getTypeDefinition fills its collections as out-parameters, but only typeDefinition and
      // propertiesMap are read afterwards, and the type options map stays empty. The type operator
      // is built only when the definition map received entries, and the definition is serialized
      // to a JSON string first.
      if (typeDefinition.size() > 0) {
        createTypeOp = new CreateTypeOp(0, null,  jsonBuilder.toJsonString(typeDefinition),
            propertiesMap, typeoOptionsMap);
      }
      relList.add(createTypeOp);
    }

    // Step 1 is used even when there is no type step. The command arguments are converted to
    // strings with PlannerUtils.getStringList, and the file list and options are passed through
    // unchanged.
    CreateProcOp createProcOp =  new CreateProcOp(1, createTypeOp, functionName.toString(), modeStr, commandStr,
        PlannerUtils.getStringList(commandArgs.getList()), fileList, repleacable, functionOptions);
    relList.add(createProcOp);

    return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
  }

  @Override public void validate(TalrotixSchema rootSchema, Planner planner) {
  }
}
