/*
 * Plans CREATE CONTAINER REGISTRY as one create-registry endpoint operation carrying the registry
 * name, the URI text, the credential name and the replace flag. validate does nothing, so no name
 * is checked, and the plan can be built without calling it.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlCreateContainerRegistry extends SqlDdl implements DirectSqlNodeExecution {
	public final SqlIdentifier registry;
	public final SqlNode uri;
	public final SqlIdentifier credential;
	/**
	 * Set from the parser's replace argument and passed through unchanged.
	 */
	boolean is_replace;

	public SqlCreateContainerRegistry(SqlParserPos pos, SqlIdentifier registry, SqlNode uri, SqlIdentifier credential, boolean replace) {
		super( new SqlSpecialOperator("CREATE CONTAINER REGISTRY", SqlKind.OTHER_DDL), pos );
		this.registry  = registry;
		this.uri = uri;
		this.credential = credential;
		is_replace = replace;
	}


	@Override
	public List<SqlNode> getOperandList()
	{
		return ImmutableList.of( registry );
	}

	@Override
	public String getStatementKind() {
		return getOperator().getName();
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		List<EndpointOperator> relList = new ArrayList<>();
		// The operation gets id 0 and is the only operation in the plan.
		Integer id=0;

		// The map is empty at this point; it is passed so the operation receives an options map.
		Map<String, String> options = new HashMap<>();

		// The URI must be a character string literal, while the registry and credential use their
		// identifier text.
		EndpointOperator createOp = GenericEndpointOps.createContainerRegistry(id,
			this.registry.toString(),
			((SqlCharStringLiteral) this.uri).toValue(),
			this.credential.toString(), is_replace, options);
		relList.add(createOp);
		return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
	}

	@Override
	public void validate(TalrotixSchema rootSchema, Planner planner) {
	}
}
