/*
 * Represents an ALTER BACKUP statement naming a backup, a data sink, an action with its value, and
 * options. validate resolves the data sink against the schema. getExecutionPlan turns the
 * statement into one request sent to the /alter/backup endpoint as a single-operator plan.
 */
package org.apache.calcite.sql;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.AlterBackupRequest;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.PlannerUtils;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOperator;
import org.apache.calcite.sql.ddl.DirectSqlNodeExecution;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlAlterBackup  extends SqlDdl  implements DirectSqlNodeExecution {
    public static final SqlSpecialOperator OPERATOR = new SqlSpecialOperator("ALTER BACKUP", SqlKind.OTHER);

    private final SqlIdentifier backupName;
    private final SqlIdentifier dataSinkName;
    private final Map<String,String> actionValues;
    private final Map<String,String> options;

    public SqlAlterBackup(SqlParserPos pos, SqlIdentifier backupName, SqlIdentifier dataSinkName, Map<String,String> actionValues, SqlNodeList keyOptions) {
        super(OPERATOR, pos);
        this.backupName = backupName;
        this.dataSinkName = dataSinkName;
        this.actionValues = actionValues;
        // Options are turned into a string map once, when the node is built, and reused by every
        // plan.
        this.options = PlannerUtils.getMapOptions(keyOptions, true);
    }

    @Override
    public SqlOperator getOperator() {
        return OPERATOR;
    }

    @Override
    public List<SqlNode> getOperandList() {
        // Only the backup name is exposed as an operand; the data sink, action and options are
        // not.
        return ImmutableList.of(backupName);
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        // Only the first action entry is used; an empty map makes next() throw
        // NoSuchElementException, and with several entries the map's iteration order decides which
        // one is used.
        Map.Entry<String,String> entry = actionValues.entrySet().iterator().next();

        // The action key is passed unchanged, while its value is lower-cased, so a value of ON is
        // sent as on.
        AlterBackupRequest request = new AlterBackupRequest(
                backupName.getSimple(),
                entry.getKey().toString(),
                entry.getValue().toString().toLowerCase(),
                dataSinkName.toString(),
                options);
        ArrayList<EndpointOperator> relList = new ArrayList<>();

        GenericEndpointOperator<AlterBackupRequest> operator = new GenericEndpointOperator<AlterBackupRequest>(
                0, request, "/alter/backup",
                ImmutableList.of(), ImmutableList.of(), new HashMap<>(), false);
        relList.add(operator);
        return ExecutionPlan.of(relList, ImmutableList.of(), this.getStatementKind());
    }

    @Override
    public String getStatementKind() {
        return "ALTER BACKUP";
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        // Only the data sink name is checked, as a data source object; the backup name is not
        // resolved here.
        NameUtils.resolveObject(dataSinkName, rootSchema, object_info_kind.datasource,false);
    }
}
