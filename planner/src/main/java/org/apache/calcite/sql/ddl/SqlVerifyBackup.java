/*
 * Turns a VERIFY BACKUP statement into an execution plan with one endpoint operator that sends a
 * backup verification request. validate must run before getExecutionPlan: it stores the root
 * schema that the plan's result row type is built from, and it resolves the data source name as a
 * datasource object. The plan wraps a request carrying the backup name, the data source name text
 * and the options map.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.VerifyBackupRequest;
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
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlVerifyBackup extends SqlDdl implements DirectSqlNodeExecution {
    static final Logger log = LoggerFactory.getLogger(SqlVerifyBackup.class);

    private final SqlIdentifier backupName;
    private final SqlIdentifier dataSourceName;
    private final Map<String, String> options;
    /**
     * Set only by validate and null until then.
     */
    TalrotixSchema rootSchema;

    public SqlVerifyBackup(SqlParserPos pos, SqlIdentifier backupName, SqlIdentifier dataSourceName, Map<String, String> options) {
        super(new SqlSpecialOperator("VERIFY BACKUP", SqlKind.OTHER_DDL), pos);
        this.backupName = backupName;
        this.dataSourceName = dataSourceName;
        this.options = options;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(backupName);
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        // A star identifier becomes the literal "*" instead of a simple name. The data source is
        // passed as its full toString text, not as a single name part.
        VerifyBackupRequest request = new VerifyBackupRequest(
                backupName.isStar() ? "*" : backupName.getSimple(),
                dataSourceName.toString(), options);
        // The list holds exactly one operator, built below around the request and the
        // "/verify/backup" path.
        List<EndpointOperator> relList = new ArrayList<>();
        // create the rel node
        GenericEndpointOperator<VerifyBackupRequest> operator =
                new GenericEndpointOperator<>(
                        0,
                        request, "/verify/backup",
                        ImmutableList.of(),
                        ImmutableList.of(),
                        new HashMap<>(), false);
        relList.add(operator);
        // Builds the result row type from the schema saved by validate, so calling this before
        // validate passes a null schema.
        RelDataType finalRowtype = PlannerUtils.getDescribeRowType(rootSchema, false, ImmutableList.of(), "DDL");
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind(), finalRowtype);
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        this.rootSchema = rootSchema;
        // Resolves the data source as a datasource object; the return value is not kept.
        NameUtils.resolveObject(dataSourceName, rootSchema, object_info_kind.datasource, false);
    }
}
