/*
 * Represents SHOW SECURITY, optionally FOR a list of users or roles, as a directly executed DDL
 * node. The constructor copies each listed name into a string list, and unparse writes the FOR
 * list back. getExecutionPlan sends that string list to a single security endpoint operation and
 * attaches a fixed six-column DDL row type. That row type is built from the schema stored by
 * validate, so validate must run before getExecutionPlan.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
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

public class SqlShowSecurity extends SqlDdl implements DirectSqlNodeExecution {
    /**
     * Exposed only as the sole operand; the plan is built from namesList instead.
     */
    public final SqlIdentifier userOrRoleName;
    public final List<SqlNode> userOrRoleNamesList;

    /**
     * String form of each listed node, in the same order. It is empty when the list was null or
     * empty, and the endpoint operation receives it as it is.
     */
    public final List<String> namesList;
    private TalrotixSchema rootSchema; // set in validate()

	public SqlShowSecurity(SqlParserPos pos, SqlIdentifier userOrRoleName, List<SqlNode> userOrRoleNamesList) {
        super(new SqlSpecialOperator("SHOW SECURITY", SqlKind.OTHER_DDL), pos);
		this.userOrRoleName = userOrRoleName;
        this.userOrRoleNamesList = userOrRoleNamesList;


        namesList = new ArrayList<>();
        if ((userOrRoleNamesList != null) && (userOrRoleNamesList.size() > 0))
         for (int i = 0; i < userOrRoleNamesList.size(); i++) {
            namesList.add(userOrRoleNamesList.get(i).toString());
         }
	}

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(userOrRoleName);
    }

	@Override
	public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
        writer.keyword("SHOW");
        writer.keyword("SECURITY");
        // The FOR clause is written only when at least one name was listed, so a bare SHOW
        // SECURITY unparses without it.
        if(!(null == userOrRoleNamesList) && !userOrRoleNamesList.isEmpty() ) {
            writer.keyword("FOR");
            final SqlWriter.Frame frame = writer.startList(SqlWriter.FrameTypeEnum.SIMPLE);
		    for (final SqlNode name : userOrRoleNamesList) {
	    		writer.sep(",");
				name.unparse(writer, 0, 0);
			}
			writer.endList(frame);
        }       
	}

	@Override
	public String  getStatementKind() {
		return "SHOW SECURITY";
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		ArrayList<EndpointOperator> relList = new ArrayList<>();
		EndpointOperator showSecurityOp = GenericEndpointOps.showSecurity(0,namesList, null);
		relList.add(showSecurityOp);

        RelDataType finalRowtype = null;        
        // The column list is the same whatever names were requested; rootSchema is whatever
        // validate stored, and null if validate has not run.
        finalRowtype = PlannerUtils.getDescribeRowType(rootSchema, true, 
                                                ImmutableList.of("ENTITY", "TYPE", "ASSIGNMENT", "TARGET", "COLUMN", "FILTER"),
                                                "DDL");
		return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind(), finalRowtype);
	}
    
    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) { 
        // Only stores the schema; no user or role names are resolved here, so unknown names are
        // not rejected at this stage.
        this.rootSchema = rootSchema;
    }

}
