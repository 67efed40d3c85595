/*
 * Turns DROP BACKUP into a single generic endpoint call. The backup name (or a star), the data
 * sink name and the parsed options are packed into a DropBackupRequest and sent to the
 * /drop/backup endpoint. validate is empty, so no catalog lookup happens before the plan is built.
 */
package org.apache.calcite.sql.ddl.drop;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.DropBackupRequest;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.PlannerUtils;
import com.talrotix.planner.TalrotixSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOperator;
import org.apache.calcite.sql.SqlDrop;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.ddl.DirectSqlNodeExecution;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlDropBackup extends SqlDrop implements DirectSqlNodeExecution {

    public final SqlIdentifier backupName;
    public final SqlIdentifier dataSinkName;
    public final Map<String, String> optionsMap;

    public SqlDropBackup(
            SqlParserPos pos,
            SqlIdentifier backupName,
            SqlIdentifier dataSinkName,
            SqlNodeList backupOptions) {
        super(new SqlSpecialOperator("DROP BACKUP", SqlKind.OTHER_DDL), pos, false);
        this.backupName = backupName;
        this.dataSinkName = dataSinkName;
        // Options are parsed once here, and the same map is passed both inside the request and to
        // the operator.
        this.optionsMap = PlannerUtils.getMapOptions(backupOptions, true);
    }

    @Override
    public List<SqlNode> getOperandList() {
        // Only the backup name is reported as an operand; the data sink identifier is not listed.
        return ImmutableList.of(backupName);
    }

    @Override
    public String getStatementKind() {
        // A fixed string that matches the operator name given to the constructor.
        return "DROP BACKUP";
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        List<EndpointOperator> relList = new ArrayList<>();
        // A star identifier, as in DROP BACKUP *, becomes the literal "*"; any other name is taken
        // as its simple name, while the sink keeps its full dotted form.
        DropBackupRequest req = new DropBackupRequest(backupName.isStar() ? "*" :
                backupName.getSimple(), dataSinkName.toString(), optionsMap );
        GenericEndpointOperator genericEndpointOperator = new GenericEndpointOperator<>(0, req, "/drop/backup", null, null, optionsMap, false);
        relList.add(genericEndpointOperator);

        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(
            TalrotixSchema rootSchema,
            Planner planner) {
    }
}
