/*
 * Models an ALTER DATA SOURCE or ALTER DATA SINK statement, with the sink flag deciding which form
 * applies throughout. The constructor picks the operator name from that flag. validate checks that
 * the named object exists as the matching kind. getExecutionPlan turns the statement into one
 * endpoint operator that carries the name, the property map and the flag. Because getStatementKind
 * returns the operator name, the plan label always matches the form that was parsed.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlAlterExternalDataSource extends SqlDdl implements DirectSqlNodeExecution {
    private final SqlIdentifier datasourceName;
    private final Map<String, String> dataSourceProperties;
    private final boolean isDataSink;

    public SqlAlterExternalDataSource(SqlParserPos pos, SqlIdentifier datasourceName,
                                      Map<String, String> dataSourceProperties, boolean isDataSink) {
        // The same boolean sets this label and is later passed to the endpoint operator, so the
        // reported statement kind and the executed action cannot disagree.
        super(new SqlSpecialOperator(isDataSink ? "ALTER DATA SINK" : "ALTER DATA SOURCE", SqlKind.OTHER_DDL), pos);
        this.datasourceName = datasourceName;
        this.dataSourceProperties = dataSourceProperties;
        this.isDataSink = isDataSink;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(datasourceName);
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        ArrayList<EndpointOperator> relList = new ArrayList<>();
        // The plan holds exactly one operator, numbered 0 and with no predecessor. The name is
        // passed in its dotted string form, and the property map is passed as the same reference
        // the parser supplied.
        EndpointOperator alterExternalDataSourceOp = GenericEndpointOps.alterExternalDataSource(
            0,
            datasourceName.toString(),
            dataSourceProperties, null, isDataSink);
        relList.add(alterExternalDataSourceOp);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        // Only the name is checked here; the properties reach the plan without any validation in
        // this class.
        NameUtils.resolveObject(datasourceName, rootSchema, (isDataSink ?
                                                             object_info_kind.datasink : object_info_kind.datasource), false);
    }
}
