/*
 * Represents a CREATE DATABASE statement that carries only a name. Its plan is a single generic
 * endpoint operator that sends a database-creation request to the "/create/database" path, and
 * validation does nothing.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.create_database_internal_request;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOperator;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlCreateDatabase extends SqlDdl implements DirectSqlNodeExecution {

  public final SqlIdentifier databaseName;
  /**
   * Created empty in the constructor and never filled in this class, but it is public, so other
   * code holding the node could add entries before planning.
   */
  public final Map<String, String> optionsMap;

  public SqlCreateDatabase(
      SqlParserPos pos,
      SqlIdentifier databaseName) {
    super(new SqlSpecialOperator("CREATE DATABASE", SqlKind.OTHER_DDL), pos);
    this.databaseName = databaseName;
    this.optionsMap = new HashMap<>();
  }

  @Override
  public List<SqlNode> getOperandList() {
    return ImmutableList.of(databaseName);
  }

  @Override
  public String getStatementKind() {
    return getOperator().getName();
  }

  @Override
  public void validate(TalrotixSchema rootSchema, Planner planner) {
  }

  @Override
  public ExecutionPlan getExecutionPlan() {
    List<EndpointOperator> relList = new ArrayList<>();
    // The request is built from the identifier's toString and the options map as it stands at plan
    // time.
    create_database_internal_request crdb = new create_database_internal_request(databaseName.toString(), optionsMap);
    // Step 0 with empty lists, an empty map and false as the last flag; the meaning of these
    // arguments is defined by GenericEndpointOperator.
    relList.add(new GenericEndpointOperator(0, crdb, "/create/database", new ArrayList<>(),  new ArrayList<>(), new HashMap<>(), false));
    return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
  }
}
