/*
 * Represents a FETCH CURSOR statement and plans it as a single cursor operation with the action
 * fetch. validate only stores the schema, and getExecutionPlan then reads the parent connection id
 * from that schema's planner settings, so validate must come first. The fetch type, count and
 * cursor name travel to the operator as string options.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.CursorOperationsOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlFetchCursor extends SqlDdl implements DirectSqlNodeExecution {

  private final SqlIdentifier cursorName;
  private final SqlLiteral fetchCnt;
  /**
   * Direction keyword as parsed; it is lower-cased before being sent.
   */
  private final String fetchType;
  TalrotixSchema rootSchema;

  public SqlFetchCursor(SqlParserPos pos, SqlIdentifier cursorName, SqlLiteral fetchCnt, String fetchType) {
    super(new SqlSpecialOperator("FETCH CURSOR", SqlKind.OTHER_DDL), pos);

    this.cursorName = cursorName;
    this.fetchCnt = fetchCnt;
    this.fetchType = fetchType;
  }

  @Override
  public List<SqlNode> getOperandList() {
    return ImmutableList.of(cursorName);
  }

  @Override
  public String getStatementKind() {
    return getOperator().getName();
  }

  @Override
  public ExecutionPlan getExecutionPlan() {

    ArrayList<EndpointOperator> relList = new ArrayList<>();

    Map<String, String> options = new HashMap<>();

    String connectionId = rootSchema.getQueryPlanner().getPlannerSettings().getParentConnectionId();
    // An empty parent connection id rejects the fetch, because cursors are only served over
    // Postgres wire-protocol connections.
    if(!connectionId.isEmpty()) {
        options.put("parent_connection_id", connectionId);
    }
    else {
      throw new RuntimeException("Cursors are supported only with Postgres wireline connections");
    }

    if(fetchType!= null && !fetchType.isEmpty()) {
      options.put("fetch_type", fetchType.toLowerCase());
    }
    // The count is optional and is sent as the literal's string value; for example, a count of 10
    // becomes fetch_count=10.
    if(fetchCnt != null && !fetchCnt.toValue().isEmpty()) {
      options.put("fetch_count", fetchCnt.toValue());
    }
    // set the cursor name option here
    options.put("cursor_name", cursorName.toString());

    // Built with operator id 0, two empty lists and an empty buffer, so everything the fetch needs
    // is carried in the options map.
    EndpointOperator cursorOperationsOp = new CursorOperationsOp(0, cursorName.toString(), "fetch",
                                                                 ImmutableList.of(), ImmutableList.of(),
                                                                 ByteBuffer.allocate(0),
                                                                 options);
    relList.add(cursorOperationsOp);

    return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
  }

  @Override
  public void validate(TalrotixSchema rootSchema, Planner planner) {
    // Nothing is checked here, and the cursor name is not resolved against the schema.
    this.rootSchema = rootSchema;
  }
}
