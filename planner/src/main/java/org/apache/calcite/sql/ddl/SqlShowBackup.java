/*
 * Represents a SHOW or DESCRIBE BACKUP statement that names a backup and a data source and carries
 * an options map. validate must run first: it stores the root schema and resolves the data source
 * name as a datasource object, and getExecutionPlan later reads that stored schema.
 * getExecutionPlan puts the names and options into a ShowBackupRequest, wraps it in one generic
 * endpoint operator tagged with the describe flag, and pairs it with a twelve-column row type.
 * unparse writes the statement back as SQL text, options included.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.ShowBackupRequest;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOperator;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlShowBackup extends SqlDdl implements DirectSqlNodeExecution {
	
	 final static Logger log = LoggerFactory.getLogger(SqlShowBackup.class);
	 private final SqlIdentifier backupName;
	 private final SqlIdentifier dataSourceName;
	 private final boolean isDescribe;
	 private final Map<String, String> options;
	 TalrotixSchema rootSchema;
	
	public SqlShowBackup(SqlParserPos pos, SqlIdentifier backupName, SqlIdentifier dataSourceName, boolean isDescribe, Map<String, String> options) {
		super(new SqlSpecialOperator("SHOW BACKUP", SqlKind.OTHER_DDL), pos);
		this.backupName = backupName;
		this.dataSourceName = dataSourceName;
		this.isDescribe = isDescribe;
		this.options = options;
	}

	@Override
	public List<SqlNode> getOperandList() {
		return ImmutableList.of(backupName);
	}
	
	@Override
	  public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
	    // One node serves both verbs, so this flag alone decides the printed keyword;
	    // getStatementKind still reports the operator name "SHOW BACKUP" for both.
	    writer.keyword(isDescribe ? "DESCRIBE" : "SHOW");
	    writer.keyword("BACKUP");
	    backupName.unparse(writer, 0, 0);
	    writer.keyword("DATA");
	    writer.keyword("SOURCE");
	    dataSourceName.unparse(writer, 0, 0);
	    TalrotixUnparseUtils.unparseWithOptions(writer, options);
	  }

	@Override
	public String getStatementKind() {
		return getOperator().getName();
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		// A star backup identifier is sent as the literal "*", any other backup name as its simple
		// name, and the data source as its toString form.
		ShowBackupRequest request =  new ShowBackupRequest(
				backupName.isStar() ? "*" : backupName.getSimple(),
				dataSourceName.toString(), options);
				
		List<EndpointOperator> relList = new ArrayList<EndpointOperator>();
		Map<String, String> operatorOptions = new HashMap();
		// The describe flag travels in the operator options as the string "true" or "false", not
		// inside the request.
		operatorOptions.put("is_describe", isDescribe ? "true" : "false");
		GenericEndpointOperator<ShowBackupRequest> operator = new GenericEndpointOperator(0, request, "/show/backup", ImmutableList.of(), ImmutableList.of(), new HashMap(), false);
		operator.setOperatorOptions(operatorOptions);
		relList.add(operator);
		RelDataType finalRowtype = null;
		// Reads the schema stored by validate, so this returns a plan only after validate has run;
		// the column list and describe flag are handed over together.
		finalRowtype = PlannerUtils.getDescribeRowType(rootSchema, isDescribe, ImmutableList.of("BACKUP_NAME", "BACKUP_ID", "BACKUP_TYPE",
			"TIME", "DURATION", "CLUSTER_ID", "HOST_NAME", "HOST_ID", "OBJECTS", "SIZE", "FILES", "RECORDS"), "DDL");
				
		return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind(), finalRowtype);
	}

	@Override
	public void validate(TalrotixSchema rootSchema, Planner planner) {
		 this.rootSchema = rootSchema;
		 NameUtils.resolveObject(dataSourceName, rootSchema, object_info_kind.datasource, false);
	}
}
