/*
 * Represents SHOW or DESCRIBE DATA SOURCE or DATA SINK for one named external object; isSink picks
 * the printed keyword, the first result column, and is forwarded to the operator. validate stores
 * the root schema and resolves the name as a datasource object, even for sinks, and
 * getExecutionPlan reads that schema, so validate comes first. The plan holds a single operator
 * with a three-column row type.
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

public class SqlShowExternalDataSource extends SqlDdl implements DirectSqlNodeExecution {

	public final SqlIdentifier externalSourceName;
	boolean isDescribe;
	boolean isSink;
	TalrotixSchema rootSchema;

	public SqlShowExternalDataSource(SqlParserPos pos, SqlIdentifier externalSourceName, boolean isDescribe, boolean isSink) {
		super(new SqlSpecialOperator("SHOW EXTERNAL DATA SOURCE", SqlKind.OTHER_DDL), pos);
		this.externalSourceName = externalSourceName;
		this.isDescribe = isDescribe;
		this.isSink = isSink;
	}

	@Override
	public List<SqlNode> getOperandList() {
		return ImmutableList.of(externalSourceName);
	}

	@Override
	public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
		writer.keyword(isDescribe ? "DESCRIBE" : "SHOW");
		writer.keyword("DATA");
		// The operator name is always "SHOW EXTERNAL DATA SOURCE", so getStatementKind returns
		// that for sinks and DESCRIBE forms too; only this printed text tells them apart.
		writer.keyword(isSink ? "SINK" : "SOURCE");
		externalSourceName.unparse(writer, 0, 0);
	}

	@Override
	public String getStatementKind() {
		return getOperator().getName();
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		ArrayList<EndpointOperator> relList = new ArrayList<>();
		// Id 0 and a null last argument; both flags are forwarded unchanged.
		EndpointOperator showExternalDataSourceOp = GenericEndpointOps.showExternalDataSource(0, NameUtils.getIdentifierNameAsString(externalSourceName), isDescribe, isSink, null);
        relList.add(showExternalDataSourceOp);
		RelDataType finalRowtype = null;
        List<String> columnNames;
        // Only the first column name differs: DATA_SOURCE for sources, DATA_SINK for sinks, while
        // STORAGE_PROVIDER_TYPE and ADDITIONAL_INFO are shared.
        if(!isSink) {
            columnNames = ImmutableList.of("DATA_SOURCE","STORAGE_PROVIDER_TYPE","ADDITIONAL_INFO");
        } else {
            columnNames = ImmutableList.of("DATA_SINK","STORAGE_PROVIDER_TYPE","ADDITIONAL_INFO");
        }
        finalRowtype = PlannerUtils.getDescribeRowType(rootSchema, isDescribe, columnNames,"DDL");
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind(), finalRowtype);
	}

	@Override
	public void validate(TalrotixSchema rootSchema, Planner planner) {
		 this.rootSchema = rootSchema;
		 // Sink names are resolved with the same datasource kind as source names.
		 NameUtils.resolveObject(externalSourceName, rootSchema, object_info_kind.datasource, false);
	}

}
