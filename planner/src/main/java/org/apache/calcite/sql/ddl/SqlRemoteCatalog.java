/*
 * Represents a REMOTE CATALOG statement on one data source with a map of options, planned as a
 * single remote catalog operator. validate resolves the name as a datasource. getExecutionPlan
 * converts the name to a string and passes it, with the options map as given, to the operator.
 * getExecutionPlan reads only the two constructor arguments, so it does not depend on validate
 * having run.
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
import org.apache.calcite.rel.rel2endpointop.RemoteCatalogOp;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlRemoteCatalog extends SqlDdl implements DirectSqlNodeExecution
{
    public final SqlIdentifier m_data_source_name;
    public final Map<String,String> m_options;

    public SqlRemoteCatalog(SqlParserPos pos, SqlIdentifier data_source_name, Map<String,String> options)
    {
        super(new SqlSpecialOperator(
            "REMOTE CATALOG",
            SqlKind.OTHER_DDL
        ), pos);
        m_data_source_name = data_source_name;
        m_options = options;
    }

    @Override public List<SqlNode> getOperandList()
    {
        return ImmutableList.of(m_data_source_name);
    }

    @Override
    public String getStatementKind()
    {
        // Same text as the operator name, written out directly.
        return "REMOTE CATALOG";
    }
    
    @Override
    public ExecutionPlan getExecutionPlan()
    {
        ArrayList<EndpointOperator> relList = new ArrayList<>();

        String ds = NameUtils.getIdentifierNameAsString(m_data_source_name);
        // Id 0 is used, and the options map is handed over as the same reference the constructor
        // received.
        RemoteCatalogOp remote_catalog_op = new RemoteCatalogOp(0, ds, m_options);
        relList.add(remote_catalog_op);

        return ExecutionPlan.of(relList,ImmutableList.of(),getStatementKind());
    }

    @Override public void validate(TalrotixSchema rootSchema, Planner planner)
    {
        NameUtils.resolveObject(m_data_source_name, rootSchema, object_info_kind.datasource, false);
    }
}
