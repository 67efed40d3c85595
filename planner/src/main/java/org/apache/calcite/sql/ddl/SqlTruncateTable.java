/*
 * Represents a TRUNCATE TABLE statement over one or more tables and turns it into a chain of
 * delete-all-records operators. The parsed table nodes are kept as identifiers. validate resolves
 * them against the schema into the names that getExecutionPlan walks, so validate must run before
 * the plan is built, or the plan has no operators. unparse writes the statement back out as SQL.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.rel.rel2endpointop.DeleteRecordsOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlTruncateTable extends SqlDdl implements DirectSqlNodeExecution {
    public final List<SqlIdentifier> tableNames;
    public Map<String, String> optionsMap;
    /**
     * Resolved table names in parse order. Only validate adds to this list, so it stays empty
     * until validate has run.
     */
    private final List<String> finalTableNames;


    /**
     * Creates a SqlTruncateTable.
     */
    public SqlTruncateTable(SqlParserPos pos, List<SqlNode> tableNames) {
        super(new SqlSpecialOperator("TRUNCATE TABLE", SqlKind.OTHER_DDL), pos);
        this.tableNames = tableNames.stream().map(x -> (SqlIdentifier) x).collect(Collectors.toList());
        this.optionsMap = new HashMap<>();
        finalTableNames = new ArrayList<>();
    }

    @Override
    public List<SqlNode> getOperandList() {
        return tableNames.stream().map(x -> (SqlNode) x).collect(Collectors.toList());
    }

    @Override
    public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
        writer.keyword("TRUNCATE");
        writer.keyword("TABLE");

        SqlWriter.Frame frame = writer.startList(SqlWriter.FrameTypeEnum.SIMPLE);
        for (SqlIdentifier name : tableNames) {
            // Inside the list frame, Calcite's writer drops the first comma, so tables a and b
            // print as "TRUNCATE TABLE a, b" and not ", a, b".
            writer.sep(",");
            name.unparse(writer, 0, 0);
        }
        writer.endList(frame);
    }

   

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        // Convert the truncate into a chain of delete-all-records operators, one per table
        List<EndpointOperator> relList = new ArrayList<>();
        EndpointOperator prevOp = null;
        int i = 0;
        // For tables a and b this yields op 0 on a with no predecessor, then op 1 on b whose
        // previous operator is op 0. Each operator's index matches its place in relList.
        for (String finalTableName : finalTableNames) {
            // Every operator is handed this same map instance, so the flag is visible to all of
            // them.
            optionsMap.put("delete_all_records", "true");
            EndpointOperator truncateOp = new DeleteRecordsOp(i, prevOp, null, finalTableName, null, optionsMap, false);
            relList.add(truncateOp);
            prevOp = truncateOp;
            i++;
        }

        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        finalTableNames.addAll(PlannerUtils.resolveAndValidateTableNames(tableNames, rootSchema, false, false));
    }

}
