/*
 * Checks the backup objects and target data source named in a RESTORE BACKUP statement against the
 * catalog, then turns the statement into a one-step execution plan. validate resolves names and
 * fills resolvedBackupObjects. getExecutionPlan packs the backup name, that map, the data source
 * name and the options into a RestoreBackupRequest for the "/restore/backup" endpoint. validate
 * must therefore run before getExecutionPlan.
 */
package org.apache.calcite.sql;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.RestoreBackupRequest;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.PlannerUtils;
import com.talrotix.planner.catalog.TalrotixSchema;
import com.talrotix.planner.catalog.NameUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOperator;
import org.apache.calcite.sql.ddl.DirectSqlNodeExecution;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlRestoreBackup extends SqlDdl implements DirectSqlNodeExecution {
  /** The "RESTORE BACKUP" operator. */
  public static final SqlSpecialOperator OPERATOR = new SqlSpecialOperator("RESTORE BACKUP", SqlKind.OTHER);
  private final SqlIdentifier backupName;
  /**
   * Names to restore, grouped by kind; a kind with an empty list gets no entry in
   * resolvedBackupObjects.
   */
  Map<object_info_kind, List<SqlIdentifier>> backupObjects;
  /**
   * Stays null until validate runs; keyed by the kind's toString, each value is that kind's names
   * joined by commas.
   */
  Map<String, String> resolvedBackupObjects;
  private final SqlIdentifier dataSourceName;
  private final Map<String, String> options;

  public SqlRestoreBackup(
          SqlParserPos pos,
          SqlIdentifier backupName,
          Map<object_info_kind,
          List<SqlIdentifier>> backupObjects,
          SqlIdentifier dataSourceName,
          SqlNodeList keyOptions) {
    super(OPERATOR, pos);
    this.backupName = backupName;
    this.dataSourceName = dataSourceName;
    this.backupObjects = backupObjects;
    // The "schema" rename below calls put and remove on this map, so it must be writable.
    this.options = PlannerUtils.getMapOptions(keyOptions, true);
    if(this.options.containsKey("schema"))
    {
      // the "schema" option is passed on under the "all" key
      this.options.put("all", this.options.remove("schema"));
    }
  }

  @Override public SqlOperator getOperator() {
    return OPERATOR;
  }

  @Override public List<SqlNode> getOperandList() {
    // Only the backup name is exposed as an operand; object lists, data source and options are
    // not.
    return ImmutableList.of(backupName);
  }

  /**
   * The plan holds a single operator at index 0 with no inputs. The backup name is passed as its
   * simple name, and the data source name as its full toString text.
   */
  @Override
  public ExecutionPlan getExecutionPlan() {
    // build the request.
    RestoreBackupRequest request = new RestoreBackupRequest(backupName.getSimple(), resolvedBackupObjects, dataSourceName.toString(), options);
    ArrayList<EndpointOperator> relList = new ArrayList<>();
    GenericEndpointOperator<RestoreBackupRequest> operator =
            new GenericEndpointOperator<>(0, request, "/restore/backup", ImmutableList.of(), ImmutableList.of(), new HashMap<>(), false);
    relList.add(operator);
    return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
  }

  @Override
  public String getStatementKind() {
    return "RESTORE BACKUP";
  }

  @Override
  public void validate(TalrotixSchema rootSchema, Planner planner) {
    // Rebuilt on each call, so a second validation does not keep entries from an earlier one.
    resolvedBackupObjects = new HashMap<>();
    for (Map.Entry<object_info_kind, List<SqlIdentifier>> entry : backupObjects.entrySet())
    {
      object_info_kind kind = entry.getKey();
      List<SqlIdentifier> objectNames = entry.getValue();
      List<String> resolvedNames = new ArrayList<>();
      // Only kinds whose ordinal lies in schema..stored_procedure or graph..datasink are looked
      // up; names of other kinds and star names are recorded unchecked.
      for (SqlIdentifier objectName : objectNames){
        // try to resolve the object names here itself to make sure that the objects exist at this time
        if ((kind.ordinal() >= object_info_kind.schema.ordinal() && kind.ordinal() <= object_info_kind.stored_procedure.ordinal()) ||
                (kind.ordinal() >= object_info_kind.graph.ordinal() && kind.ordinal() <= object_info_kind.datasink.ordinal())){
          // A one-part name is tried as a schema first and resolved as an object of this kind only
          // if no schema matches; multi-part names go straight to object resolution.
          if (!objectName.isStar() && objectName.names.size() == 1) {
            TalrotixSchema schema = NameUtils.resolveSchema(objectName, 0 , rootSchema, false, true);
            if (schema == null){
              // Then this can be an object in an existing schema.
              NameUtils.resolveObject(objectName, rootSchema, kind, false);
            }
          }else if(!objectName.isStar())
          {
            NameUtils.resolveObject(objectName, rootSchema, kind, false);
          }
        }
        // The entry is rewritten after each name with all names so far, so tables a then b end as
        // "a,b".
        resolvedNames.add(objectName.toString());
        // Convert the list of names to a comma separated string
        resolvedBackupObjects.put(entry.getKey().toString(), String.join(",", resolvedNames));
      }
    }

    // Check if the data source exists.
    NameUtils.resolveObject(dataSourceName, rootSchema, object_info_kind.datasource, false);

  }
}
