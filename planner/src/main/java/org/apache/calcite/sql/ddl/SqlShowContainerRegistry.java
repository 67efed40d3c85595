/*
 * Represents a SHOW or DESCRIBE CONTAINER REGISTRY statement for one named registry. validate only
 * stores the root schema, and getExecutionPlan needs that schema to build the result row type, so
 * validate has to be called first. getExecutionPlan produces a plan holding a single
 * container-registry operator and a three-column row type, and unparse prints the statement back
 * as SQL.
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
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlShowContainerRegistry  extends SqlDdl implements DirectSqlNodeExecution {

    public final SqlIdentifier registry;
	boolean is_describe;
	TalrotixSchema rootSchema;

	public SqlShowContainerRegistry(SqlParserPos pos, SqlIdentifier registry, boolean is_desc) {
        super(new SqlSpecialOperator("SHOW CONTAINER REGISTRY", SqlKind.OTHER_DDL), pos);
        this.registry = registry;
		is_describe = is_desc;
	}

	@Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(registry);
    }

	@Override
    public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
        writer.keyword(is_describe ? "DESCRIBE" : "SHOW");
		writer.keyword("CONTAINER");
		writer.keyword("REGISTRY");
        registry.unparse(writer, 0, 0);
    }

	@Override
	public String getStatementKind() {
		return getOperator().getName();
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		List<EndpointOperator> relList = new ArrayList<EndpointOperator>();

		Integer id = 0;
		// A fresh empty options map is passed because this statement takes no options of its own
		// in its constructor.
		Map<String, String> options = new HashMap<>();

		// The registry identifier is flattened to a string by NameUtils; the operator id 0 is the
		// only id in this one-operator plan.
		EndpointOperator showOp = GenericEndpointOps.showContainerRegistry(id, NameUtils.getIdentifierNameAsString(registry),is_describe,options);
		relList.add(showOp);

		RelDataType finalRowtype = null;
		finalRowtype = PlannerUtils.getDescribeRowType(rootSchema, is_describe, ImmutableList.of("CONTAINER_REGISTRY", "URI", "ENTITY_ID"), "DDL");

		return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind(), finalRowtype);
	}

	@Override
	public void validate(TalrotixSchema rootSchema, Planner planner) {
		// No name resolution happens here, unlike the credential and data source statements, so
		// the registry name reaches the operator unchecked by the schema.
		this.rootSchema = rootSchema;
	}
}
