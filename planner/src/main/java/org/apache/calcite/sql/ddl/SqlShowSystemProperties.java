/*
 * Represents SHOW SYSTEM PROPERTIES with an optional option list as a directly executed DDL node.
 * The constructor turns the options into a string map. unparse writes them after the keywords, and
 * getExecutionPlan passes the same map to one endpoint operation and pairs it with a single-column
 * SYSTEM_PROPERTIES row type. That row type needs the schema saved by validate, so validate must
 * run before getExecutionPlan.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlShowSystemProperties extends SqlDdl implements DirectSqlNodeExecution {
	/**
	 * Built once from the parsed option list and not changed in this class; unparse and the plan
	 * both read it.
	 */
	private final Map<String, String> optionsMap;
    private TalrotixSchema rootSchema; // set in validate()

    public SqlShowSystemProperties(SqlParserPos pos,
			SqlNodeList optionsNode) {
		super(new SqlSpecialOperator("SHOW SYSTEM PROPERTIES", SqlKind.OTHER_DDL), pos);
		optionsMap = PlannerUtils.getMapOptions(optionsNode, true);
	}

    @Override
    public List<SqlNode> getOperandList() {
        // No operands, because the options live in optionsMap rather than as child nodes, so tree
        // walkers find nothing to visit.
        return ImmutableList.of();
    }

	@Override
	public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
        writer.keyword("SHOW");
        writer.keyword("SYSTEM");
        writer.keyword("PROPERTIES");
        TalrotixUnparseUtils.unparseWithOptions(writer, optionsMap);
	}

	@Override
	public String  getStatementKind() {
		return "SHOW SYSTEM PROPERTIES";
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		ArrayList<EndpointOperator> relList = new ArrayList<>();
		EndpointOperator showPropsOp = GenericEndpointOps.showSystemProperties(0, optionsMap);
		relList.add(showPropsOp);

        RelDataType finalRowtype = null;        
        // Passes false where SqlShowSecurity passes true, with one SYSTEM_PROPERTIES column and
        // the SYSTEM_PROPERTIES category instead of DDL.
        finalRowtype = PlannerUtils.getDescribeRowType(rootSchema, false, 
                                                ImmutableList.of("SYSTEM_PROPERTIES"),
                                                "SYSTEM_PROPERTIES");

		return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind(), finalRowtype);
	}
    
    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) { 
        // Only keeps the schema for the row type; no option keys are checked.
        this.rootSchema = rootSchema;
    }

}
