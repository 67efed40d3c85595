/*
 * Represents DECLARE CURSOR and OPEN FOR statements and turns a planned query into a single cursor
 * operator. validate must run first to store rootSchema, then getPlan cuts the query text after
 * FOR, adds query, schema and ordering entries to the shared options map, keeps the plan and
 * builds a response for column metadata. getExecutionPlan then reads that state to build a
 * one-operator plan whose CursorOperationsOp carries the options and the response's output column
 * names, types and nullability. Calling getExecutionPlan before getPlan leaves response null.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.execute_sql_internal_response;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.PlannerSettings;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.rel2endpointop.CursorOperationsOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOpUtil;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GetRecordsByColumnOp;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlDeclareCursor extends SqlDdl implements DirectSqlNodeExecution {

   /**
    * Compared case-insensitively to "open" in unparse; any other value unparses as DECLARE.
    */
   private final String cursorOperation;
   private final SqlIdentifier cursorName;
   private SqlNode query;
   TalrotixSchema rootSchema;
   /**
    * Must be non-null and mutable, since getPlan and getExecutionPlan add entries to it.
    */
   Map<String, String> options;
   /**
    * Both fields stay null until getPlan sets them.
    */
   RelNode queryPlan = null;
   execute_sql_internal_response response = null;

   public SqlDeclareCursor(SqlParserPos pos, String cursorOperation, SqlIdentifier cursorName, SqlNode query, Map<String, String> options) {
     super(new SqlSpecialOperator("DECLARE CURSOR", SqlKind.OTHER_DDL), pos );
     this.cursorOperation = cursorOperation;
     this.cursorName = cursorName;
     this.query = query;
     this.options = options;
   }

   @Override
   public List<SqlNode> getOperandList() {
     return ImmutableList.of( cursorName );
   }

  public SqlNode getQueryNode() {
    return query;
  }

  public void setQueryNode(SqlNode query) {
    this.query = query;
  }

  public String getCursorOperation() {
    return cursorOperation;
  }

  public SqlIdentifier getCursorName() {
    return cursorName;
  }

  @Override
  public String getStatementKind() {
    return getOperator().getName();
  }

  @Override public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
    // OPEN renders as OPEN name FOR query, anything else as DECLARE name CURSOR FOR query.
    if( "open".equalsIgnoreCase( cursorOperation ) ) {
      writer.keyword( "OPEN" );
      cursorName.unparse( writer, 0, 0 );
      writer.keyword( "FOR" );
    } else {
      writer.keyword( "DECLARE" );
      cursorName.unparse( writer, 0, 0 );
      writer.keyword( "CURSOR" );
      writer.keyword( "FOR" );
    }
    if( query != null ) {
      query.unparse( writer, 0, 0 );
    }
  }

   public ExecutionPlan getPlan( ExecutionPlan executionPlan, PlannerSettings plannerSettings )
   {
      String sqlStmt = plannerSettings.getQuery().trim();
      // The stored query starts right after the FOR keyword, e.g. "DECLARE c CURSOR FOR SELECT 1"
      // keeps " SELECT 1" with its leading space.
      int index = PlannerUtils.indexOfKeyword( sqlStmt, "FOR", false );
      sqlStmt = sqlStmt.substring( index + 3 );
      options.put( "query", sqlStmt );
      options.put( "current_schema", plannerSettings.getDefaultSchema() );
      // The cursor query is marked not to use materialized views.
      options.put( "use_mv", "false" );

      // Ordering is copied from the final operator only when it is a GetRecordsByColumnOp, whose
      // order_by wins over sort_by.
      EndpointOperator endpointOperator = executionPlan.getRelList().get( executionPlan.getRelList().size() - 1 );
      if( endpointOperator instanceof GetRecordsByColumnOp ) {
        GetRecordsByColumnOp getRecordsByColumnOp = ( GetRecordsByColumnOp )endpointOperator;
        // order_by option is preferred over sort_by option
        if( getRecordsByColumnOp.getOptions().get( "order_by" ) != null ) {
          options.put( "order_by", getRecordsByColumnOp.getOptions().get( "order_by" ) );
        } else if( getRecordsByColumnOp.getOptions().get( "sort_by" ) != null ) {
          options.put( "order_by", getRecordsByColumnOp.getOptions().get( "sort_by" ) );
        }
      }

      // The planned query is kept so getExecutionPlan can attach it to the new plan.
      queryPlan = executionPlan.getPlan();

      response = new execute_sql_internal_response();

      // The response is handed to setAvroTypes before its output column lists are read in
      // getExecutionPlan.
      EndpointOpUtil.setAvroTypes( executionPlan, executionPlan.getParsedSqlNode(), response, plannerSettings );

      return getExecutionPlan();
   }

   @Override
   public ExecutionPlan getExecutionPlan() {
      ArrayList<EndpointOperator> relList = new ArrayList<>();

      // cursor_scope is added only when the settings give a non-empty scope.
      String cursorScope = rootSchema.getQueryPlanner().getPlannerSettings().getCursorScope();
      if( !cursorScope.isEmpty() ) {
        options.put( "cursor_scope", cursorScope );
      }
      //create cursor
      CursorOperationsOp cursorOperationsOp = new CursorOperationsOp( 0, cursorName.toString(), cursorOperation, response.getOutputColumnNames(),
              response.getOutputColumnTypes(), response.getOutputColumnNullable(), options );
      // The plan holds just this cursor operator, built from the options and the response's output
      // column metadata.
      relList.add( cursorOperationsOp );
      ExecutionPlan executionPlan = ExecutionPlan.of( relList, ImmutableList.of(), getStatementKind() );
      // queryPlan is null when getPlan was not called, leaving the new plan without a query plan.
      if( queryPlan != null ) {
         executionPlan.setPlan( queryPlan );
      }
      return executionPlan;
   }

   @Override
   public void validate( TalrotixSchema rootSchema, Planner planner )
   {
      // Only stores rootSchema, which getExecutionPlan reads for the cursor scope.
      this.rootSchema = rootSchema;
   }
}
