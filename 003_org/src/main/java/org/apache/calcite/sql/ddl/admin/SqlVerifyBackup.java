/*
 * Represents a VERIFY BACKUP statement that builds its own execution plan. validate must run
 * first: it stores the root schema and checks that the data source name resolves as a datasource.
 * getExecutionPlan then wraps the backup name, data source name and options in a
 * VerifyBackupRequest and sends it through a single endpoint operator on the "/verify/backup"
 * path. The plan's result row type is built from the schema that validate stored.
 */
package org.apache.calcite.sql.ddl.admin;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.VerifyBackupRequest;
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
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.ddl.DirectSqlNodeExecution;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlVerifyBackup extends SqlDdl implements DirectSqlNodeExecution {

    final static Logger log = LoggerFactory.getLogger(SqlVerifyBackup.class);

    private final SqlIdentifier backupName;
    private final SqlIdentifier dataSourceName;
    private final Map<String, String> options;
    /**
     * Null until validate runs; getExecutionPlan passes it on to build the result row type, so
     * planning before validation hands that step a null schema.
     */
    TalrotixSchema rootSchema;

    public SqlVerifyBackup(SqlParserPos pos, SqlIdentifier backupName, SqlIdentifier datasourceName,
                           Map<String, String> options) {

        super(new SqlSpecialOperator("VERIFY BACKUP", SqlKind.OTHER_DDL), pos);
        this.backupName = backupName;
        this.dataSourceName = datasourceName;
        this.options = options;
    }

    @Override
    public List<SqlNode> getOperandList() {
        // Only the backup name is an operand, so anything walking operands never sees the data
        // source identifier or the options.
        return ImmutableList.of(backupName);
    }

    @Override
    public String getStatementKind() {
        return this.getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {

        // A star identifier becomes the literal "*"; otherwise getSimple is used, which expects a
        // one-part name.
        VerifyBackupRequest request = new VerifyBackupRequest(
                backupName.isStar() ? "*" : backupName.getSimple(),
                dataSourceName.toString(), options);
        List<EndpointOperator> relList = new ArrayList<>();
        // This is the plan's only operator and has id 0; the "/verify/backup" path picks the
        // endpoint that receives the request.
        GenericEndpointOperator<VerifyBackupRequest> operator = new GenericEndpointOperator<VerifyBackupRequest>(
                0, request, "/verify/backup", ImmutableList.of(), ImmutableList.of(), new HashMap<>(), false);
        relList.add(operator);

        // Uses the schema stored by validate to describe the rows the statement returns.
        RelDataType finalRowtype = PlannerUtils.getDescribeRowType(rootSchema, false, ImmutableList.of(), "DDL");
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind(), finalRowtype);
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        this.rootSchema = rootSchema;

        // The resolved object is discarded, so this call only checks that the name exists as a
        // datasource.
        NameUtils.resolveObject(dataSourceName, rootSchema, object_info_kind.datasource, false);
    }

}
