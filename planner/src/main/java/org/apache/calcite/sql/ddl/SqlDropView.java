/*
 * Builds the parse node for dropping one or more views or materialized views. The constructor
 * picks the operator name from the materialized flag and fills a shared options map. validate
 * resolves names into finalViewNames and, for materialized views with rewriting on, removes their
 * registry entries. getExecutionPlan then chains one ClearTableOp per resolved name.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixMvRegistry;
import com.talrotix.planner.TalrotixQueryPlanner;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.rel.rel2endpointop.ClearTableOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.sql.SqlDrop;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

/**
 * Parse tree for {@code DROP [MATERIALIZED] VIEW} statement.
 */
public class SqlDropView extends SqlDrop implements DirectSqlNodeExecution {

  /**
   * All Nodes
   */
  public final List<SqlIdentifier> viewNames;

  /**
   * Properties
   */
  HashMap<String, String> optionsMap;
  /**
   * Affects only the options map; the operators always receive false for cascade.
   */
  boolean cascade;
  boolean materialized;
  /**
   * Filled by validate; it stays empty, and the plan has no steps, until then.
   */
  private final List<String> finalViewNames;


  public SqlDropView(
          SqlParserPos pos,
          boolean materialized,
          boolean ifExists,
          List<SqlNode> viewNames,
          boolean cascade
  ) {
    // The operator name, and so getStatementKind, depends on the materialized flag; IF EXISTS
    // arrives as a plain boolean.
    super(new SqlSpecialOperator(materialized ? "DROP MATERIALIZED VIEW" : "DROP VIEW", SqlKind.DROP_VIEW), pos, ifExists);
    this.viewNames = viewNames.stream().map(x -> (SqlIdentifier)x).collect(Collectors.toList());
    this.cascade = cascade;
    this.materialized = materialized;

    optionsMap = new HashMap<>();
    optionsMap.put("no_error_if_not_exists", ifExists ? "true" : "false");
    // The "cascade"="false" option is written only for plain views without CASCADE, so
    // materialized views never carry it.
    if (!cascade && !materialized) {
      optionsMap.put("cascade", "false");
    }

    this.finalViewNames = new ArrayList<>();
  }

  @Override
  public List<SqlNode> getOperandList() {
    return viewNames.stream().map(x -> (SqlNode) x).collect(Collectors.toList());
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
    // Chained as in table drops: for [v1, v2], op 0 has no previous step and op 1 follows op 0.
    for (String finalViewName : finalViewNames) {
      EndpointOperator dropViewOp = new ClearTableOp(i++, prevOp, finalViewName, optionsMap, false, false);
      relList.add(dropViewOp);
      prevOp = dropViewOp;
    }

    return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
  }

  @Override
  public void validate(TalrotixSchema rootSchema, Planner planner) {
    // The final true differs from table drops; validate appends, so calling it twice duplicates
    // the names.
    finalViewNames.addAll(
            PlannerUtils.resolveAndValidateTableNames(viewNames, rootSchema, !ifExists, true)
    );
    if (rootSchema.getQueryPlanner().getPlannerSettings().isRewriteMv()) {
      if (materialized) {
        // Removes registry entries by each identifier's original text, not by the resolved names
        // above, before any drop runs.
        for (SqlIdentifier viewName : viewNames) {
          TalrotixMvRegistry.getInstance(
                  rootSchema.getQueryPlanner().getEndpointOptions(),
                  TalrotixQueryPlanner.getConfigProps(),
                  null
          ).remove(viewName.toString());
        }
      }
    }
  }
}
