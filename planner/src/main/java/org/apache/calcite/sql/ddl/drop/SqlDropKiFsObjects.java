/*
 * Drops files or a directory in the file store. It extends SqlDdl rather than SqlDrop, so it keeps
 * its own ifExists field. getExecutionPlan picks dropDirectory with the first path, or deleteFiles
 * with the whole path list, and validate checks nothing.
 */
package org.apache.calcite.sql.ddl.drop;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.PlannerUtils;
import com.talrotix.planner.TalrotixSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.ddl.DirectSqlNodeExecution;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlDropKiFsObjects extends SqlDdl implements DirectSqlNodeExecution{

    public final List<String> filePaths;
    public final boolean isDirectory;
    /**
     * Held here because the base class is SqlDdl, not SqlDrop.
     */
    public final boolean ifExists;
    Map<String, String> optionsMap;

    public SqlDropKiFsObjects(
            SqlParserPos pos,
            boolean ifExists,
            boolean isDirectory,
            List<String> filePaths,
            SqlNodeList options) {
        // This operator name doubles as the statement kind that getStatementKind returns.
        super(new SqlSpecialOperator(
                isDirectory ? "DROP DIRECTORY" : " DROP FILES ",
                SqlKind.OTHER_DDL), pos);
        this.ifExists = ifExists;
        this.isDirectory = isDirectory;
        this.filePaths = filePaths;
        this.optionsMap = PlannerUtils.getMapOptions(options, true);
    }

    @Override
    public List<SqlNode> getOperandList() {
        // The paths are plain strings, not SqlNodes, so no operands are reported.
        return ImmutableList.of();
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        List<EndpointOperator> relList = new ArrayList<>();

        EndpointOperator operator;
        // The option is added only when IF EXISTS is given; without it the key is absent rather
        // than "false". The map persists between calls, so planning again sees the same entry.
        if(ifExists)
            optionsMap.put("no_error_if_not_exists", "true");
        
        if (isDirectory) {
            // A directory drop takes one path: the grammar gives exactly one.
            operator = GenericEndpointOps.dropDirectory(0, null, this.filePaths.get(0), this.optionsMap);
        } else {
            // All paths go to the endpoint in one request.
            operator = GenericEndpointOps.deleteFiles(0, filePaths, optionsMap);
        }
        relList.add(operator);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(
            TalrotixSchema rootSchema,
            Planner planner) {

    }
}
