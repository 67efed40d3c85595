/*
 * Builds the parse node for dropping one or more tables, with IF EXISTS and CASCADE. The
 * constructor fills a shared options map. validate resolves the given identifiers into
 * finalTableNames. getExecutionPlan then chains one ClearTableOp per resolved name, each pointing
 * at the one before it, so the drops form an ordered sequence.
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
import java.util.stream.Collectors;

import org.apache.calcite.rel.rel2endpointop.ClearTableOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.sql.SqlDrop;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

/**
 * Parse tree for {@code DROP TABLE} statement.
 */
public class SqlDropTable extends SqlDrop implements DirectSqlNodeExecution {

  /**
   * All Nodes
   */
  public final List<SqlIdentifier> tableNames;

  /**
   * Properties
   */
  public Map<String, String> optionsMap;
  /**
   * Reaches the operators in two ways: as a constructor argument, and as a "cascade" option when
   * false.
   */
  public boolean cascade;
  /**
   * Empty until validate fills it; a plan built earlier has no steps.
   */
  private final List<String> finalTableNames;


  public SqlDropTable(
          SqlParserPos pos,
          SqlLiteral ifExists,
          List<SqlNode> tableNames,
          boolean cascade
  ) {
    super(new SqlSpecialOperator("DROP TABLE", SqlKind.DROP_TABLE), pos, ifExists.toString().equalsIgnoreCase("TRUE"));
    // Each parsed node is cast to SqlIdentifier, so any other node type fails here.
    this.tableNames = tableNames.stream().map(x -> (SqlIdentifier)x).collect(Collectors.toList());
    this.cascade = cascade;

    optionsMap = new HashMap<>();
    optionsMap.put("no_error_if_not_exists", this.ifExists ? "true" : "false");
    // The "cascade" key is written only when cascade is false; when it is true the key is absent.
    if (!cascade) {
      optionsMap.put("cascade", "false");
    }

    finalTableNames = new ArrayList<>();
  }

  @Override
  public List<SqlNode> getOperandList() {
    return tableNames.stream().map(x -> (SqlNode) x).collect(Collectors.toList());
  }

  @Override
  public String getStatementKind() {
    return getOperator().getName();
  }

  @Override
  public ExecutionPlan getExecutionPlan() {
    List<EndpointOperator> relList = new ArrayList<>();
    int i = 0;
    EndpointOperator prevOp = null;
    // Indexes and links grow in order: for [a, b, c], the ops are 0 with no previous, 1 after a,
    // and 2 after b. All of them share the same optionsMap.
    for (String finalTableName : finalTableNames) {
      EndpointOperator dropTableOp = new ClearTableOp(i++, prevOp, finalTableName, optionsMap, false, cascade);
      relList.add(dropTableOp);
      prevOp = dropTableOp;
    }

    return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
  }

  @Override
  public void validate(TalrotixSchema rootSchema, Planner planner) {
    // Appends, so calling validate twice adds each name twice. The final false differs from the
    // true that the view drop passes.
    finalTableNames.addAll(
            PlannerUtils.resolveAndValidateTableNames(tableNames, rootSchema, !ifExists, false)
    );
  }
}
