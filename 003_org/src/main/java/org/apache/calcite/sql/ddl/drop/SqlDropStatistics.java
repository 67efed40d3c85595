/*
 * Builds a DROP STATISTICS statement for one column of a table. validate resolves the table and
 * the column and stores the results in instance fields. getExecutionPlan then reads those fields
 * to build a single clearStatistics endpoint call. validate therefore has to run first; otherwise
 * the plan gets a null table name and the unresolved column identifier.
 */
package org.apache.calcite.sql.ddl.drop;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.catalog.TalrotixSchema;
import com.talrotix.planner.catalog.TalrotixTable;
import com.talrotix.planner.catalog.NameUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlDrop;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.ddl.DirectSqlNodeExecution;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlDropStatistics extends SqlDrop implements DirectSqlNodeExecution {

    public final SqlIdentifier tableName;
    /**
     * Not final, because validate replaces it with a one-part identifier that holds the resolved
     * column name.
     */
    public SqlIdentifier columnName;
    /**
     * Assigned only in validate and read by getExecutionPlan.
     */
    private String qualifiedTableName;


    public SqlDropStatistics(
            SqlParserPos pos,
            SqlIdentifier tableNames,
            SqlIdentifier columnName) {
        super(new SqlSpecialOperator("DROP STATISTICS", SqlKind.OTHER_DDL), pos, false);
        this.tableName = tableNames;
        this.columnName = columnName;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(tableName, columnName);
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        List<EndpointOperator> relList = new ArrayList<>();

        // After validate, columnName.toString() yields just the single resolved column name.
        EndpointOperator clearStatisticsOp = GenericEndpointOps.clearStatistics(0, qualifiedTableName, this.columnName.toString());
        relList.add(clearStatisticsOp);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(
            TalrotixSchema rootSchema,
            Planner planner) {
        List<SqlIdentifier> tableNames = new ArrayList<>();
        tableNames.add(tableName);

        NameUtils.checkTempTableNames(tableNames, rootSchema.getQueryPlanner().getPlannerSettings());
        TalrotixTable talrotixTable = NameUtils.resolveIdentifier(tableName, rootSchema,true, true,true);
        // A resolved table contributes its fully qualified name. If the table does not resolve,
        // the last name part is used instead, so s.t becomes t.
        if(talrotixTable !=null)
            this.qualifiedTableName = talrotixTable.getQualifiedTableName();
        else
            qualifiedTableName = tableName.names.get(tableName.names.size()-1);

        // Only the last part of the column identifier is looked up, so t.c is resolved as c.
        int size = columnName.names.size();
        String unResolvedColumn = columnName.names.get(size - 1);
        // talrotixTable may still be null here, and it is passed through unchanged.
        String resolvedColumn = NameUtils.getResolvedColumn(talrotixTable, planner, unResolvedColumn);
        // The position is ZERO because the new identifier has no source text of its own.
        this.columnName = new SqlIdentifier(
                resolvedColumn,
                SqlParserPos.ZERO);
    }
}
