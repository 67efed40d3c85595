/*
 * Represents a SHOW or DESCRIBE FUNCTION ENVIRONMENT statement that names one environment and
 * carries an options map. The options are kept on the node and forwarded to the ShowFunctionEnvOp,
 * but unparse does not print them. validate stores the root schema without resolving the name, and
 * getExecutionPlan reads it when building the two-column row type, so validate runs first.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.ShowFunctionEnvOp;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlShowFunctionEnv extends SqlDdl implements DirectSqlNodeExecution {

    final SqlIdentifier env_name;
    boolean is_describe;
    TalrotixSchema rootSchema;
    /**
     * Assigned by reference in the constructor, so the map the caller passed is the same object
     * handed to the operator.
     */
    Map<String,String> options;

    public SqlShowFunctionEnv(SqlParserPos pos, SqlIdentifier env_name, boolean is_describe, Map<String,String> options) {
        super(new SqlSpecialOperator("SHOW FUNCTION ENVIRONMENT", SqlKind.OTHER_DDL), pos);
        this.env_name = env_name;
        this.is_describe = is_describe;
        this.options = options;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(env_name);
    }

    @Override
    public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
        writer.keyword(is_describe ? "DESCRIBE" : "SHOW");
        writer.keyword("FUNCTION");
        writer.keyword("ENVIRONMENT");
        // Only the verb, the two keywords and the name are written; the options map is left out of
        // the printed text.
        env_name.unparse(writer, 0, 0);
    }

	@Override
	public String getStatementKind() {
		return getOperator().getName();
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
        List<EndpointOperator> relList = new ArrayList<EndpointOperator>();
        // The name is flattened to a string by NameUtils before it reaches the operator, while the
        // options map goes through as it is.
        ShowFunctionEnvOp showSqlFunctionOp = new ShowFunctionEnvOp(0, null, NameUtils.getIdentifierNameAsString(env_name), is_describe, options);
        relList.add(showSqlFunctionOp);
        RelDataType finalRowtype = null;
        // Result columns are ENVIRONMENT_NAME and PACKAGES, with the common "DDL" final argument.
        finalRowtype = PlannerUtils.getDescribeRowType(rootSchema, is_describe, ImmutableList.of("ENVIRONMENT_NAME","PACKAGES"), "DDL");
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind(), finalRowtype);
	}

	@Override
	public void validate(TalrotixSchema rootSchema, Planner planner) {
		 this.rootSchema = rootSchema;
	}
}
