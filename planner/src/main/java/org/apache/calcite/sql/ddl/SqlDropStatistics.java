/*
 * Models DROP STATISTICS for one column of one table. validate checks temp-table naming, resolves
 * the table and the column, and stores a qualified table name and a resolved column identifier.
 * getExecutionPlan reads both, so validate must come first. The plan is a single clear-statistics
 * operator.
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
import org.apache.calcite.sql.SqlDrop;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

/**
 * A <code>DROP STATISTICS</code> command sent directly to the midadex
 */
public class SqlDropStatistics extends SqlDrop implements DirectSqlNodeExecution {

    public final SqlIdentifier tableName;
    /**
     * Not final: validate replaces the parsed identifier with a one-part identifier holding the
     * resolved column name.
     */
    public SqlIdentifier columnName;
    /**
     * Set only by validate; null before it.
     */
    private String qualifiedTableName;

    public SqlDropStatistics(SqlParserPos pos, SqlIdentifier tableNames, SqlIdentifier columnName) {
        super(new SqlSpecialOperator("DROP STATISTICS", SqlKind.OTHER_DDL), pos, false);
        this.tableName = tableNames;
        this.columnName = columnName;
    }

    @SuppressWarnings("unchecked")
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
        // columnName.toString() here is the resolved single-part name that validate stored.
        EndpointOperator clearStatisticsOp = GenericEndpointOps.clearStatistics(0, qualifiedTableName, columnName.toString());
        relList.add(clearStatisticsOp);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        List<SqlIdentifier> tableNames = new ArrayList<>();
        tableNames.add(tableName);
        // The check takes a list, so the single table is wrapped in a one-element list.
        NameUtils.checkTempTableNames(tableNames, rootSchema.getQueryPlanner().getPlannerSettings());
        TalrotixTable table = NameUtils.resolveIdentifier(tableName, rootSchema, true, true, true);

        // If the table resolves, its qualified name is used. Otherwise the last identifier part is
        // used, so an unresolved "a.b.t" falls back to "t".
        if(table != null)
            qualifiedTableName = table.getQualifiedTableName();
        else
            qualifiedTableName = tableName.names.get(tableName.names.size()-1);

        // Only the last part of a column identifier counts: "t.c" gives "c". getResolvedColumn
        // receives table even when it is null.
        int size = columnName.names.size();
        String unResolvedColumn = columnName.names.get(size - 1);
        String resolvedColumn = NameUtils.getResolvedColumn(table, planner, unResolvedColumn);
        this.columnName = new SqlIdentifier(resolvedColumn, SqlParserPos.ZERO);

    }

}
