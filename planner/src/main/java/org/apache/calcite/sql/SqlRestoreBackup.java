/*
 * Represents a RESTORE BACKUP DDL statement that turns into a single endpoint request. The
 * constructor keeps the backup name, the requested objects grouped by kind, the data source and a
 * map of options. validate must run before getExecutionPlan, because it builds
 * resolvedBackupObjects, which is the object map the request actually sends. validate also
 * resolves each named object and the data source against the root schema.
 */
package org.apache.calcite.sql;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.RestoreBackupRequest;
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

public class SqlRestoreBackup extends SqlDdl implements DirectSqlNodeExecution {
    public static final SqlSpecialOperator OPERATOR =
            new SqlSpecialOperator("RESTORE BACKUP", SqlKind.OTHER);

    private final SqlIdentifier backupName;
    /**
     * Keyed by object kind, with the identifiers as parsed; validate reads it to build
     * resolvedBackupObjects.
     */
    Map<object_info_kind, List<SqlIdentifier>> backupObjects;
    /**
     * Stays null until validate runs. Its keys are the kind's toString() and its values are
     * comma-joined object names.
     */
    Map<String, String> resolvedBackupObjects;
    private final SqlIdentifier dataSourceName;
    private final Map<String, String> options;

    /** Creates a SqlRestoreBackup. */
    public SqlRestoreBackup(SqlParserPos pos,
                              SqlIdentifier backupName,
                              Map<object_info_kind, List<SqlIdentifier>> backupObjects,
                              SqlIdentifier dataSourceName,
                              SqlNodeList keyOptions) {
        super(OPERATOR, pos);
        this.backupName = backupName;
        this.dataSourceName = dataSourceName;
        this.backupObjects = backupObjects;
        this.options = PlannerUtils.getMapOptions(keyOptions, true);
        // A "schema" option is moved to the "all" key, keeping its value. For example, schema=x
        // becomes all=x, and the "schema" key is removed.
        if (this.options.containsKey("schema"))
            this.options.put("all", options.remove("schema"));
    }

    @Override public SqlOperator getOperator() {
        return OPERATOR;
    }

    @Override public List<SqlNode> getOperandList() {
        // Only the backup name is exposed as an operand.
        return ImmutableList.of(backupName);
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        // Passes the map built by validate, so calling this method before validate sends null for
        // the objects.
        RestoreBackupRequest request = new RestoreBackupRequest(backupName.getSimple(), resolvedBackupObjects,
                dataSourceName.toString(), options);

        ArrayList<EndpointOperator> relList = new ArrayList<EndpointOperator>();
        GenericEndpointOperator<RestoreBackupRequest> relOp = new GenericEndpointOperator<RestoreBackupRequest>(
                0,
                request,
                "/restore/backup",
                ImmutableList.of(),
                ImmutableList.of(),
                new HashMap<>(),
                false
        );
        // The plan holds exactly this one operator.
        relList.add(relOp);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public String getStatementKind() {
        return "RESTORE BACKUP";
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {

        // Rebuilt on every call, so repeated validation does not keep entries from an earlier
        // call.
        resolvedBackupObjects = new HashMap<>();
        for (Map.Entry<object_info_kind, List<SqlIdentifier>> entry : backupObjects.entrySet()) {
            object_info_kind kind = entry.getKey();
            List<SqlIdentifier> objectNames = entry.getValue();
            List<String> resolvedNames = new ArrayList<>();
            for (SqlIdentifier objectName : objectNames) {
                // Only objects of kinds schema..stored_procedure and graph..datasink are resolved.
                if ((kind.ordinal() >= object_info_kind.schema.ordinal() &&
                        kind.ordinal() <= object_info_kind.stored_procedure.ordinal()) ||
                        (kind.ordinal() >= object_info_kind.graph.ordinal() &&
                                kind.ordinal() <= object_info_kind.datasink.ordinal())) {
                    //If there's only one segment in the object's name,
                    //see if a schema with that name exists first.
                    if (!objectName.isStar() && objectName.names.size() == 1) {
                        // A single-segment name is first tried as a schema. Only when no schema
                        // matches is it resolved as an object of the entry's kind. Star names are
                        // never resolved.
                        TalrotixSchema schema = NameUtils.resolveSchema(objectName, 0, rootSchema,
                                false, true);
                        if (schema == null) {
                            NameUtils.resolveObject(objectName, rootSchema, kind, false);
                        }
                    } else if (!objectName.isStar()) {
                        NameUtils.resolveObject(objectName, rootSchema, kind, false);
                    }
                }
                // The name is recorded whatever its kind, and the value returned by resolveObject
                // is not used.
                resolvedNames.add(objectName.toString());
                // The put runs after each name and overwrites the previous value, so the last put
                // holds all names. For example, [a, b] ends as "a,b". A kind with an empty list
                // gets no entry.
                resolvedBackupObjects.put(entry.getKey().toString(), String.join(",", resolvedNames));
            }
        }

        //verify that the data source exists
        NameUtils.resolveObject(dataSourceName, rootSchema, object_info_kind.datasource, false);
    }

}
