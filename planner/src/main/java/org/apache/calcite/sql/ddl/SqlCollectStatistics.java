/*
 * Represents COLLECT STATISTICS for one column of a table. validate checks temp-table naming,
 * resolves the table and the column, and stores them in qualifiedTableName and a replaced
 * columnName. getExecutionPlan reads both, so it must follow validate. The plan is one
 * collect-statistics operator for that table and a single-column list.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.NameUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlCollectStatistics extends SqlDdl implements DirectSqlNodeExecution {
    public final SqlIdentifier tableName;
    /**
     * Not final: validate replaces it with a one-part identifier that holds the resolved column
     * name.
     */
    public SqlIdentifier columnName;
    /**
     * Null until validate sets it.
     */
    private String qualifiedTableName;

    public SqlCollectStatistics(SqlParserPos pos, SqlIdentifier tableNames, SqlIdentifier columnName) {
        super(new SqlSpecialOperator("COLLECT STATISTICS", SqlKind.OTHER_DDL), pos);
        tableName = tableNames;
        this.columnName = columnName;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(tableName, columnName);
    }

    @Override
    public String getStatementKind(){
        return "COLLECT STATISTICS";
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        List<EndpointOperator> relList = new ArrayList<>();
        // Only the single resolved column is passed, in its string form.
        EndpointOperator collectStatisticsOp = GenericEndpointOps.collectStatistics(0, qualifiedTableName, ImmutableList.of(columnName.toString()));
        relList.add(collectStatisticsOp);

        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(final TalrotixSchema rootSchema, final org.apache.calcite.tools.Planner planner) {
        List<SqlIdentifier> tableNames = new ArrayList<>();
        tableNames.add(tableName);
        // Temp-table naming is checked on the one table name before it is resolved.
        NameUtils.checkTempTableNames(tableNames, rootSchema.getQueryPlanner().getPlannerSettings());
        TalrotixTable table = NameUtils.resolveIdentifier(this.tableName, rootSchema, true, true, true);
        // A resolved table gives its qualified name; otherwise only the last identifier part is
        // used, for example s.t gives t.
        if (table != null) {
        // Set the fully qualified table name
            qualifiedTableName = table.getQualifiedTableName();
        } else {
            qualifiedTableName = this.tableName.names.get(this.tableName.names.size() - 1);
        }

        // Only the last part of the column identifier is resolved, so t.c and c both resolve c,
        // against the table found above.
        int size = columnName.names.size();
        String unResolvedColumn = columnName.names.get(size - 1);
        String resolvedColumn = NameUtils.getResolvedColumn(table, planner, unResolvedColumn);
        // The new identifier carries no parser position.
        columnName = new SqlIdentifier(resolvedColumn, SqlParserPos.ZERO);
    }
}
