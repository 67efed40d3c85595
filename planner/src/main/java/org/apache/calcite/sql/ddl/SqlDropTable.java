/*
 * Models DROP TABLE over one or more tables, with IF EXISTS and CASCADE. The constructor fixes the
 * options map. validate resolves the written names into finalTableNames. getExecutionPlan then
 * builds one ClearTableOp per resolved name, each linked to the one before it. unparse writes the
 * statement back as SQL text from the stored flags and names.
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

import org.apache.calcite.rel.rel2endpointop.ClearTableOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.sql.SqlDrop;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

/**
 * Parse tree for {@code DROP TABLE} statement.
 */
public class SqlDropTable extends SqlDrop implements DirectSqlNodeExecution {

    public final List<SqlIdentifier> tableNames;
    public Map<String, String> optionsMap;
    public boolean cascade;
    /**
     * Filled only by validate, so a plan built before validate has no operators.
     */
    private final List<String> finalTableNames;

    public SqlDropTable(SqlParserPos pos, SqlLiteral ifExists, List<SqlNode> tableNames, boolean cascade) {
        // IF EXISTS is on only when the literal's text equals TRUE, ignoring case.
        super(new SqlSpecialOperator("DROP TABLE", SqlKind.DROP_TABLE), pos, ifExists.toString().equalsIgnoreCase("TRUE"));
        this.tableNames = tableNames.stream().map(x -> (SqlIdentifier) x).collect(Collectors.toList());
        this.cascade = cascade;
        this.optionsMap = new HashMap<>();
        this.optionsMap.put("no_error_if_not_exists", this.ifExists ? "true" : "false");
        // A "cascade" key is written only as "false". With cascade on the key is absent, and the
        // flag still reaches each ClearTableOp directly.
        if(!cascade) {
            optionsMap.put("cascade", "false");
        }
        this.finalTableNames = new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<SqlNode> getOperandList() {
        // Copies into a fresh list of the SqlNode supertype, which List<SqlIdentifier> cannot be
        // returned as directly.
        return tableNames.stream().map(x -> x).collect(Collectors.toList());
    }

    @Override
    public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
        writer.keyword("DROP");
        writer.keyword("TABLE");
        TalrotixUnparseUtils.unparseIfExists(writer, ifExists);
        final SqlWriter.Frame frame = writer.startList(SqlWriter.FrameTypeEnum.SIMPLE);
        for(SqlIdentifier name : tableNames) {
            // Inside a list frame, SqlWriter emits the separator only between items, so "a, b"
            // gets no leading comma.
            writer.sep(",");
            name.unparse(writer, 0, 0);
        }
        writer.endList(frame);

        if(cascade)
            writer.keyword("CASCADE");
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        List<EndpointOperator> relList = new ArrayList<>();
        int i = 0;
        EndpointOperator prevOp = null;
        for(String finalTableName : finalTableNames) {
            // Index i and prevOp chain the drops in list order. For names [t1, t2], op 0 has no
            // predecessor and op 1 points to op 0. An empty list gives an empty plan.
            EndpointOperator dropTableOp = new ClearTableOp(i, prevOp, finalTableName, optionsMap, false, cascade);
            relList.add(dropTableOp);
            prevOp = dropTableOp;
            i++;
        }
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        // The negated ifExists is passed. addAll appends, so calling validate again adds the names
        // a second time.
        finalTableNames.addAll(PlannerUtils.resolveAndValidateTableNames(tableNames, rootSchema, !ifExists, false));
    }

}
