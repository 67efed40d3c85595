/*
 * Represents SHOW EXTERNAL DATA SOURCE for one name, in plain or describe form; the isSink flag
 * turns it into a listing of a data sink. validate stores the schema and resolves the name as a
 * datasource. getExecutionPlan builds one show operator with both flags and a result row type from
 * the stored schema, so validate must come first.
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
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlShowExternalDataSource extends SqlDdl  implements DirectSqlNodeExecution
{
    public final SqlIdentifier externalSourceName;
	boolean isDescribe;
	boolean isSink;
	TalrotixSchema rootSchema;

    public SqlShowExternalDataSource(SqlParserPos pos, SqlIdentifier externalSourceName, boolean isDescribe,boolean isSink)
    {
        super(new SqlSpecialOperator(
            "SHOW EXTERNAL DATA SOURCE",
            SqlKind.OTHER_DDL
        ), pos);
        this.externalSourceName = externalSourceName;
		this.isDescribe = isDescribe;
		this.isSink = isSink;
    }

    @Override public List<SqlNode> getOperandList()
    {
        return ImmutableList.of(externalSourceName);
    }

    @Override
    public String getStatementKind()
    {
        return getOperator().getName();
    }
    
    @Override
    public ExecutionPlan getExecutionPlan()
    {
        ArrayList relList = new ArrayList();

		// The operator id is 0 and the last argument is null, and the name is converted by
		// NameUtils rather than by toString.
		EndpointOperator showExternalDataSourceOp = GenericEndpointOps.showExternalDataSource(0,NameUtils.getIdentifierNameAsString(externalSourceName),isDescribe,isSink,null);
		relList.add(showExternalDataSourceOp);

		RelDataType finalRowtype = null;
		List<String> columnNames;
		// Only the first column name depends on isSink: a source lists DATA_SOURCE and a sink
		// lists DATA_SINK. Both then share STORAGE_PROVIDER_TYPE and ADDITIONAL_INFO.
		if(!isSink) {
		columnNames = ImmutableList.of("DATA_SOURCE","STORAGE_PROVIDER_TYPE","ADDITIONAL_INFO");
        }else {
			columnNames = ImmutableList.of("DATA_SINK","STORAGE_PROVIDER_TYPE","ADDITIONAL_INFO");
		}
		finalRowtype = PlannerUtils.getDescribeRowType(rootSchema, isDescribe,
				columnNames, "DDL");
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind(),finalRowtype);
    }

    @Override public void validate(TalrotixSchema rootSchema, Planner planner)
    {
		this.rootSchema = rootSchema;
        // The lookup kind is datasource whether or not isSink is set.
        NameUtils.resolveObject(externalSourceName, rootSchema, object_info_kind.datasource,false);
    }
}
