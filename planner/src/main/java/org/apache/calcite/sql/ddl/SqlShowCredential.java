/*
 * Represents a SHOW or DESCRIBE CREDENTIAL statement for one named credential. validate stores the
 * root schema and resolves the name against it as a credential object, and getExecutionPlan relies
 * on the schema stored there, so validate comes first. The plan is one credential operator built
 * from the flattened name and the describe flag, with a four-column row type.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlShowCredential extends SqlDdl implements DirectSqlNodeExecution {

	public final SqlIdentifier credential_name;
	boolean isDescribe;
	TalrotixSchema rootSchema;

	public SqlShowCredential(SqlParserPos pos, SqlIdentifier credential_name, boolean isDescribe) {
		super(new SqlSpecialOperator("SHOW CREDENTIAL", SqlKind.OTHER_DDL), pos);
		this.credential_name = credential_name;
		this.isDescribe = isDescribe;
	}

	@Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(credential_name);
    }

	@Override
    public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
        writer.keyword(isDescribe ? "DESCRIBE" : "SHOW");
		writer.keyword("CREDENTIAL");
        credential_name.unparse(writer, 0, 0);
    }

	@Override
	public String getStatementKind() {
		// Returns a fixed string instead of the operator name, giving the same text for SHOW and
		// DESCRIBE alike.
		return "SHOW CREDENTIAL";
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		ArrayList<EndpointOperator>relList = new ArrayList<>();
		// No operator id is passed here, unlike the other show operators built through
		// GenericEndpointOps.
		EndpointOperator showCredentialOp = GenericEndpointOps.showCredential(NameUtils.getIdentifierNameAsString(credential_name), isDescribe);

		relList.add(showCredentialOp);
		RelDataType finalRowtype = null;
		// The final argument is "CREDENTIAL_DEFINITION" rather than the "DDL" used by most sibling
		// statements.
		finalRowtype = PlannerUtils.getDescribeRowType(rootSchema, isDescribe,
				ImmutableList.of("CREDENTIAL_NAME","CREDENTIAL_TYPE","CREDENTIAL_IDENTITY","CREDENTIAL_OPTIONS"),"CREDENTIAL_DEFINITION");
		 return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind(), finalRowtype);
	}

	@Override
	public void validate(TalrotixSchema rootSchema, Planner planner) {
		 this.rootSchema = rootSchema;
		 NameUtils.resolveObject(credential_name, rootSchema, object_info_kind.credential, false);
	}

}
