/*
 * Represents SHOW CONTAINER REGISTRY for one registry name, in plain or describe form, and plans
 * it as a single show operator. validate does no name check here and only stores the schema, which
 * getExecutionPlan needs for the result row type, so validate must be called first. The plan's
 * rows have three columns: registry, URI and entity id.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlShowContainerRegistry extends SqlDdl implements DirectSqlNodeExecution {
	public final SqlIdentifier registry;
	/**
	 * Copied from the constructor's is_desc argument and passed both to the operator and to the
	 * row-type helper.
	 */
	boolean is_describe;
	TalrotixSchema rootSchema;

    public SqlShowContainerRegistry(SqlParserPos pos, SqlIdentifier registry,boolean is_desc) {
        super(new SqlSpecialOperator("SHOW CONTAINER REGISTRY", SqlKind.OTHER_DDL), pos);
        this.registry = registry;
		is_describe = is_desc;
    }
    
     @Override public List<SqlNode> getOperandList() {
         return ImmutableList.of(registry);
     }
 
     @Override
     public String getStatementKind() {
         return getOperator().getName();
     }

	@Override
	public ExecutionPlan getExecutionPlan() {
		List<EndpointOperator> relList = new ArrayList<>();
        
		Integer id = 0;
        // A fresh, empty options map, since this statement takes no options, and the operator id
        // is fixed at 0.
        Map<String,String> options = new HashMap<String,String>();
        
		// The registry name is turned into a string by NameUtils, not by toString.
		EndpointOperator showOp = GenericEndpointOps.showContainerRegistry(id, NameUtils.getIdentifierNameAsString(registry),is_describe,options);
        relList.add(showOp);
		RelDataType finalRowtype = null;
		finalRowtype = PlannerUtils.getDescribeRowType(rootSchema, is_describe,
				ImmutableList.of("CONTAINER_REGISTRY", "URI", "ENTITY_ID"), "DDL");
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind(), finalRowtype);
	}
	
	@Override public void validate(TalrotixSchema rootSchema, Planner planner) { 
		this.rootSchema = rootSchema;
	}
}
