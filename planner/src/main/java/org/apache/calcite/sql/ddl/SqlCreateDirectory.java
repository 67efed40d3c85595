/*
 * Models CREATE DIRECTORY with a name given as a string literal plus options. getExecutionPlan
 * passes the unquoted name and the options map to one directory endpoint operator. validate does
 * nothing, so no lookup happens before planning.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlCreateDirectory extends SqlDdl implements DirectSqlNodeExecution {

    /**
     * Declared as SqlNode, but getExecutionPlan casts it to SqlCharStringLiteral, so the parser
     * must supply a character string literal.
     */
    private final SqlNode directoryName;
    private final Map<String, String> options;

    public SqlCreateDirectory(SqlParserPos pos, SqlNode directoryName, Map<String, String> options) {
        super(new SqlSpecialOperator("CREATE DIRECTORY", SqlKind.OTHER_DDL), pos);
        this.directoryName = directoryName;
        this.options = options;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(directoryName);
    }

    @Override
    public String getStatementKind() { return getOperator().getName(); }

    @Override
    public ExecutionPlan getExecutionPlan(){
        List<EndpointOperator> relList = new ArrayList<>();
        // toValue gives the literal's text without quotes, so 'data/in' is sent as data/in.
        EndpointOperator createDirectoryOp = GenericEndpointOps.createDirectory(
                0,
                null,
                ((SqlCharStringLiteral) directoryName).toValue(),
                options
        );
        relList.add(createDirectoryOp);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    };

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
    }

}
