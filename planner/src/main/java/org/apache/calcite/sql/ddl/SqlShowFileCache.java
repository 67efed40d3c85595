/*
 * Represents SHOW FILE CACHES and DESCRIBE FILE CACHE, with an optional cache name. validate
 * stores the root schema, which getExecutionPlan later passes when building the seven-column row
 * type, so validate runs first. The plan holds one file-cache operator.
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
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlShowFileCache  extends SqlDdl implements DirectSqlNodeExecution{

	/**
	 * May be null; getExecutionPlan then sends an empty string as the cache name.
	 */
	public final SqlIdentifier cacheName;
	public final boolean isDescribe;
	private TalrotixSchema rootSchema;
	
	public SqlShowFileCache(SqlParserPos pos, SqlIdentifier cacheName, boolean isDescribe) {
		super(new SqlSpecialOperator("SHOW FILE CACHES", SqlKind.OTHER_DDL), pos);
		this.cacheName = cacheName;
		this.isDescribe = isDescribe;
	}
	
	@Override
	public List<SqlNode> getOperandList() {
		// Returns no operands, so the cache name is not visited as a child node through this list.
		return ImmutableList.of();
	}
	
	@Override
	public String getStatementKind() {
		// The kind follows the verb: "DESCRIBE FILE CACHE" when describing, otherwise the plural
		// operator name text.
		return isDescribe ? "DESCRIBE FILE CACHE" : "SHOW FILE CACHES";
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		List<EndpointOperator> relList = new ArrayList<EndpointOperator>();
		EndpointOperator showFileCachesOp = GenericEndpointOps.showFileCaches(0, cacheName != null ? cacheName.toString() : "", isDescribe);
		relList.add(showFileCachesOp);
		RelDataType finalRowtype = null;
		
		// The final argument here is "CACHE_NAME", one of the listed columns, rather than "DDL".
		finalRowtype = PlannerUtils.getDescribeRowType(
				rootSchema,
				isDescribe,
				ImmutableList.of(
						"CACHE_NAME",
						"ENABLED",
						"PERSISTENT",
						"MAX_DISK_SIZE", "MAX_MEMORY_SIZE", "BLOCK_SIZE",
						"STATS_WINDOW"), "CACHE_NAME");


		return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind(), finalRowtype);
	}

	@Override
	public void validate(TalrotixSchema rootSchema, Planner planner) {
		this.rootSchema = rootSchema;
	}
}
