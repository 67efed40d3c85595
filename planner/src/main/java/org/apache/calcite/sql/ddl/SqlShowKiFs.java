/*
 * Represents a parsed statement that lists either directories or files, chosen by isDirectory. The
 * same flag also chooses the operator name, which becomes the statement kind: "SHOW DIRECTORIES "
 * or "SHOW FILES ", each with its trailing space. getExecutionPlan builds either a showDirectories
 * or a showFiles operator together with the matching fixed column list. The describe flag is
 * always passed as true. validate only keeps the root schema for that row type.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlShowKiFs extends SqlDdl implements DirectSqlNodeExecution {
    public final boolean isDirectory;

    public final List<String> filePaths;

    private final Map<String, String> options;

    private TalrotixSchema rootSchema;

    public SqlShowKiFs(SqlParserPos pos, boolean isDirectory, List<String> filePaths, Map<String, String> options) {
        super(new SqlSpecialOperator(isDirectory ? "SHOW DIRECTORIES " : "SHOW FILES ", SqlKind.OTHER_DDL), pos);
        this.isDirectory = isDirectory;
        this.filePaths = filePaths;
        this.options = options;
    }

    @Override
    public List<SqlNode> getOperandList() {
        // The paths are plain strings rather than SqlNodes, so no operands are reported.
        return ImmutableList.of();
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        final List relList = new ArrayList();
        final RelDataType finalRowType;
        if (isDirectory) {
            // Only the first path is used for directories. For example, ["a", "b"] lists "a", and
            // an empty list passes an empty string instead of failing on get(0).
            final EndpointOperator showDirectoriesOp = GenericEndpointOps.showDirectories(0, filePaths.isEmpty() ? "" : filePaths.get(0), this.options, false);
            relList.add(showDirectoriesOp);

            // Six directory columns, from DIRECTORY_NAME to PERMISSION.
            finalRowType = PlannerUtils.getDescribeRowType(rootSchema, true, ImmutableList.of(
                    "DIRECTORY_NAME", "CREATED_BY", "CREATION_TIME", "DATA_USAGE", "DATA_LIMIT", "PERMISSION"), "DDL");
        } else {
            // Files, unlike directories, receive the whole path list.
            final EndpointOperator showFilesOp = GenericEndpointOps.showFiles(0, filePaths, this.options);
            relList.add(showFilesOp);

            // Four file columns: FILE_NAME, SIZE, CREATED_BY and CREATION_TIME.
            finalRowType = PlannerUtils.getDescribeRowType(rootSchema, true, ImmutableList.of(
                    "FILE_NAME", "SIZE", "CREATED_BY", "CREATION_TIME"), "DDL");
        }

        return ExecutionPlan.of(relList, ImmutableList.of(), this.getStatementKind(), finalRowType);
    }

    @Override
    public void validate(final TalrotixSchema rootSchema, Planner planner) {
        // This is the only assignment of rootSchema, which both row type branches read.
        this.rootSchema = rootSchema;
    }
}
