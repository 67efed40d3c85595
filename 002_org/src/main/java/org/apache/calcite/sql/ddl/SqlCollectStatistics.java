/*
 * Turns a COLLECT STATISTICS statement on one table column into a single collect-statistics
 * endpoint operation. validate resolves the table and column names and stores the results in
 * qualifiedTableName and columnName. getExecutionPlan then reads both, so validate must run first.
 * The plan holds that one operation and no extra nodes.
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
     * Not final: validate replaces the parsed identifier with a one-part identifier that holds the
     * resolved column name.
     */
    public SqlIdentifier columnName;
    /**
     * Filled by validate and null until then.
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
    public String getStatementKind() {
        return "COLLECT STATISTICS";
    }


    @Override
    public ExecutionPlan getExecutionPlan() {

        List<EndpointOperator> relList = new ArrayList<>();

        EndpointOperator collectStatisticsOp = GenericEndpointOps.collectStatistics(0,qualifiedTableName, ImmutableList.of(columnName.toString()));


        relList.add(collectStatisticsOp);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        // The name is wrapped in a one-element list because replaceTempTableNames takes a list of
        // identifiers.
        List<SqlIdentifier> tableNames = new ArrayList<>();
        tableNames.add(tableName);
        NameUtils.replaceTempTableNames(tableNames, rootSchema.getQueryPlanner().getPlannerSettings());

        TalrotixTable table = NameUtils.resolveIdentifier(tableName, rootSchema, true, true, true);
        // A resolved table supplies its qualified name. Otherwise only the last name part is kept,
        // so db.sales falls back to sales.
        if (table != null)
            qualifiedTableName = table.getQualifiedTableName();
        else
            qualifiedTableName = tableName.names.get(tableName.names.size() - 1);

        // Only the last part of the column identifier is used, so t.amount and amount both look up
        // amount.
        int size = this.columnName.names.size();
        String unResolvedColumn = this.columnName.names.get(size - 1);
        String resolvedColumn = NameUtils.getResolvedColumn(table, planner, unResolvedColumn);
        // The new identifier uses position ZERO because it comes from no source text.
        this.columnName = new SqlIdentifier(resolvedColumn, SqlParserPos.ZERO);
    }
}
