/*
 * Represents a parsed UPLOAD statement that holds the kifsFiles and urls lists and runs directly
 * instead of through query planning. getExecutionPlan turns those lists into a one-step plan built
 * around a single upload endpoint operator.
 */
package org.apache.calcite.sql;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.ddl.DirectSqlNodeExecution;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlUpload extends SqlCall implements DirectSqlNodeExecution {

  public static final SqlSpecialOperator OPERATOR = new SqlSpecialOperator("UPLOAD", SqlKind.OTHER);

  private List<String> kifsFiles = new ArrayList<>();
  private List<String> urls = new ArrayList<>();

  public SqlUpload(SqlParserPos pos, List<String> kifsFiles, List<String> urls) {
    super(pos);
    // The initial empty lists are replaced by the lists supplied by the parser.
    this.kifsFiles = kifsFiles;
    this.urls = urls;

  }


  @Override
  public SqlOperator getOperator() {
    return OPERATOR;
  }

  @Override
  public List<SqlNode> getOperandList() {
    return null;
  }

  @Override public ExecutionPlan getExecutionPlan() {
    // Both lists go into one operator, and that operator is the whole plan.
    EndpointOperator loadFromFilesOp = GenericEndpointOps.uploadFilesFromUrl(0, kifsFiles, urls);

    ArrayList<EndpointOperator> relList = new ArrayList<>();

    relList.add(loadFromFilesOp);
    // The plan has a single operator and an empty second list, and it is tagged with the statement
    // kind "UPLOAD".
    return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());

  }

  @Override public String getStatementKind() {
    return "UPLOAD";
  }


  @Override
  public void validate(TalrotixSchema rootSchema, Planner planner) {

  }
}
