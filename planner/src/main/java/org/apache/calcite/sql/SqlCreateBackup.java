/*
 * Models a CREATE BACKUP statement and turns it into a single backup request. The constructor
 * normalizes the options. validate resolves every listed object and the data sink against the root
 * schema and fills resolvedBackupObjects. getExecutionPlan packs the name, type, resolved objects,
 * sink and options into a CreateBackupRequest sent to the "/create/backup" endpoint. validate must
 * run first, because the request reads resolvedBackupObjects, which stays null until then.
 */
package org.apache.calcite.sql;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.CreateBackupRequest;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOperator;
import org.apache.calcite.sql.ddl.DirectSqlNodeExecution;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

/**
 * A {@code CREATE BACKUP} parse tree.
 *
 */
public class SqlCreateBackup extends SqlDdl implements DirectSqlNodeExecution {

	/**
	 * One operator instance shared by every CREATE BACKUP node; getOperator returns it regardless
	 * of instance.
	 */
	public static final SqlSpecialOperator OPERATOR = new SqlSpecialOperator(
            "CREATE BACKUP", SqlKind.OTHER);
	private final SqlIdentifier backupName;
    private final SqlNode backupType;
    /**
     * Object names as parsed, grouped by object kind; validate reads them but never changes them.
     */
    Map<object_info_kind, List<SqlIdentifier>> backupObjects;
    /**
     * Built by validate as object kind name to a comma-joined list of names; null before validate
     * runs.
     */
    Map<String, String> resolvedBackupObjects;
    private final SqlIdentifier dataSinkName;
    private final Map<String, String> options;
    /** Creates a SqlCreateBackup. */
    public SqlCreateBackup(SqlParserPos pos, SqlIdentifier backupName, SqlNode backupType, Map<object_info_kind, List<SqlIdentifier>> backupObjects, SqlIdentifier dataSinkName, SqlNodeList keyOptions,boolean recreate) {
        super(OPERATOR, pos);
        this.backupName = backupName;
        this.backupType = backupType;
        this.backupObjects = backupObjects;
        this.dataSinkName = dataSinkName;
        this.options = PlannerUtils.getMapOptions(keyOptions,true);
	// The "schema" option is moved to the "all" key with its value unchanged, so
	// OPTIONS('schema'='s1') is sent as all=s1.
	if(options.containsKey("schema")) {
	  options.put("all", options.remove("schema"));
	}
	// The recreate flag from the grammar travels as an ordinary string option, "recreate"="true";
	// when false, no key is added.
	if(recreate) {
	  options.put("recreate", "true");
	}
    }


    @Override public SqlOperator getOperator() {
        return OPERATOR;
    }

    @Override public List<SqlNode> getOperandList() {
          return ImmutableList.of(backupName);
    }

	@Override
	public ExecutionPlan getExecutionPlan() {
      // backupType is cast to SqlLiteral, so a non-literal type node fails here with
      // ClassCastException; the sink name keeps its qualified dotted form through toString.
      CreateBackupRequest createBackupRequest= new CreateBackupRequest(backupName.getSimple(),((SqlLiteral)backupType).getValueAs(String.class),resolvedBackupObjects ,dataSinkName.toString(),options);
      ArrayList<EndpointOperator> relList = new ArrayList<EndpointOperator>();
      GenericEndpointOperator<CreateBackupRequest> operator = new GenericEndpointOperator<>(0, createBackupRequest, "/create/backup",
              ImmutableList.of(), ImmutableList.of(), new HashMap<>(), false);
      relList.add(operator);
    return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());

	}

	@Override
	public String getStatementKind() {

		return "CREATE BACKUP";
	}

	@Override
	public void validate(TalrotixSchema rootSchema, Planner planner) {
		this.resolvedBackupObjects = new HashMap<String,String>();
		for(Map.Entry<object_info_kind, List<SqlIdentifier>> entry: this.backupObjects.entrySet()) {
			object_info_kind kind = entry.getKey();
			List<SqlIdentifier> objectNames = entry.getValue();
			List<String> resolvedNames = new ArrayList<String>();
			for(SqlIdentifier objectName : objectNames) {
				// Kinds are selected by enum ordinal ranges, so this depends on declaration order:
				// kinds from schema to stored_procedure and from graph to datasink are checked
				// against the catalog, and any other kind is passed through by name unchecked.
				if((kind.ordinal() >= object_info_kind.schema.ordinal() && kind.ordinal() <= object_info_kind.stored_procedure.ordinal()) || (kind.ordinal() >= object_info_kind.graph.ordinal() && kind.ordinal() <= object_info_kind.datasink.ordinal())) {//resolve the name
					// A one-part, non-star name is first tried as a schema, and is resolved as an
					// object of this kind only when no schema matches; star names are never
					// resolved.
					if(!objectName.isStar() && objectName.names.size() == 1) {
						TalrotixSchema subSchema = NameUtils.resolveSchema(objectName, 0, rootSchema, false, true);
						if(subSchema == null) {
							NameUtils.resolveObject(objectName, rootSchema, kind, false);
						}
					} else {
						if(!objectName.isStar()) {
							NameUtils.resolveObject(objectName, rootSchema, kind, false);
						}
					}
				}
				resolvedNames.add(objectName.toString());
				// The map entry is rewritten after each name, so its final value holds all names,
				// e.g. t1 then s.t2 gives "t1,s.t2"; a kind with an empty name list gets no entry.
				this.resolvedBackupObjects.put(entry.getKey().toString(), String.join(",",resolvedNames));
			}
		}
		// The data sink is always resolved as a datasink object, even when no backup objects were
		// listed.
		NameUtils.resolveObject(dataSinkName, rootSchema, object_info_kind.datasink, false);
	}

}

// End SqlCreateBackup.java
