/*
 * Represents a CREATE CONTEXT statement made of a context name, an ordered map of named object
 * entries and statement-level options. Planning flattens the entries into parallel lists, one slot
 * per entry in the map's insertion order, and wraps a single endpoint operator in a plan.
 * Validation sorts entries by object type. Entries typed "table" are resolved as existing tables
 * after temp-name replacement and schema layout. Any other entry that is not samples, rules or
 * directory is resolved as a new object, and the context name is resolved last.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

/**
 * CREATE CONTEXT - Create a context
 */
public class SqlCreateContext extends SqlDdl implements DirectSqlNodeExecution {

  private final SqlNode contextName;
  /**
   * Keyed by object identifier; insertion order is kept, and getExecutionPlan relies on it so that
   * the key list and the per-entry lists built from entrySet line up index by index.
   */
  private final LinkedHashMap<SqlIdentifier, SqlContextEntry> contextDefs;
  private final Map<String, String> options;

  public SqlCreateContext(SqlParserPos pos,
                          SqlNode contextName,
                          LinkedHashMap<SqlIdentifier, SqlContextEntry>  contextDefs,
                          Map<String, String> options) {
    super(new SqlSpecialOperator("CREATE CONTEXT", SqlKind.OTHER_DDL), pos);
    this.contextName = contextName;
    this.contextDefs = contextDefs;
    this.options = options;
  }

  /**
   * Only the context name is an operand; the entries and options are not part of the operand list.
   */
  @Override public List<SqlNode> getOperandList() {
    return ImmutableList.of(contextName);
  }

  @Override
  public String getStatementKind() {
    return getOperator().getName();
  }

  @Override public ExecutionPlan getExecutionPlan() {
    List<EndpointOperator> relList = new ArrayList<>();
    // Both keySet and entrySet of a LinkedHashMap iterate in insertion order, so index i here
    // matches index i in every list filled below. For example, entries {orders: table, faq:
    // samples} give names [orders, faq] and types [table, samples].
    List<SqlIdentifier> objectNames = contextDefs.keySet().stream().collect(Collectors.toList());
    List<String> objectTypes = new ArrayList<>();
    List<String> objectDescriptions = new ArrayList<>();
    List<List<String>> rulesList = new ArrayList<>();
    List<Map<String, String>> commentsList = new ArrayList<>();
    List<Map<String, String>> samplesList = new ArrayList<>();
    List<Map<String, String>> optionsList = new ArrayList<>();

    for (Map.Entry entry : contextDefs.entrySet()) {
      SqlContextEntry contextEntry = (SqlContextEntry)entry.getValue();
      rulesList.add(contextEntry.getObjectRules());
      commentsList.add(contextEntry.getObjectComments());
      objectTypes.add(contextEntry.getObjectType());
      objectDescriptions.add(contextEntry.getObjectDescription());
      samplesList.add(contextEntry.getObjectSamples());
      optionsList.add(contextEntry.getObjectOptions());
    }
    // Step number 0 with no other step. Object identifiers are turned into strings through the
    // name helper, while the context name uses SqlNode.toString.
    EndpointOperator createContextOp = GenericEndpointOps.createContext(0, contextName.toString(),
                                                        objectNames.stream().
                                                        map(name -> NameUtils.getIdentifierNameAsString(name)).
                                                        collect(Collectors.toList()),
                                                        objectTypes, objectDescriptions,
                                                        rulesList, commentsList, samplesList, optionsList,
                                                        options);
    relList.add(createContextOp);
    // The plan holds exactly one operator.
    return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());

  }

  @Override public void validate(TalrotixSchema rootSchema, Planner planner) {
    List<SqlIdentifier> tableNames = new ArrayList<>();
    List<SqlIdentifier> objectNames = new ArrayList<>();
    for (Map.Entry entry : contextDefs.entrySet()) {
       SqlContextEntry contextEntry = (SqlContextEntry)entry.getValue();
       // The type comparison is exact and case-sensitive, so an entry typed "Table" falls through
       // to the else branch.
       if (contextEntry.getObjectType().equals("table")) {
         tableNames.add((SqlIdentifier)entry.getKey());
       } else if (!contextEntry.getObjectType().equals("samples") && !contextEntry.getObjectType().equals("rules") &&
                  !contextEntry.getObjectType().equals("directory")) {
         objectNames.add((SqlIdentifier)entry.getKey());
       }
    }
    if (!tableNames.isEmpty()) {
      // Runs before layoutSchemas and resolveIdentifier, so both of those see whatever this call
      // has done to the identifiers.
      NameUtils.replaceTempTableNames(tableNames, rootSchema.getQueryPlanner().getPlannerSettings());
      NameUtils.layoutSchemas(tableNames, new ArrayList<>(), null,
                              rootSchema, rootSchema.getQueryPlanner().getEndpointOptions());
      for (SqlIdentifier identifier : tableNames) {
        // Each table identifier is resolved on its own, only after the whole list has been laid
        // out.
        NameUtils.resolveIdentifier(identifier, rootSchema, true,  true, false);
      }
    }

    // validate non table objects
    if (!objectNames.isEmpty()) {
      for (SqlIdentifier objectName : objectNames) {
        // These are resolved with true as the last argument, unlike the false used for the context
        // name below.
        NameUtils.resolveNewObject(objectName, rootSchema, true);
      }
    }
    // The context name is cast to SqlIdentifier here, so a name node of any other kind fails with
    // a ClassCastException during validation.
    NameUtils.resolveNewObject((SqlIdentifier) contextName, rootSchema, false);
  }
}
