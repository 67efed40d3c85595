/*
 * Represents a parsed SHOW MODEL statement, with an optional describe form. getExecutionPlan
 * builds one GenericEndpointOps.showModel operator. It passes id 0, the flattened model name, the
 * describe flag and a freshly created empty options map. It also declares a row type built from
 * eight model columns or a single DDL column. That row type depends on the schema kept by
 * validate, so validate must be called first.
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

public class SqlShowModel extends SqlDdl implements DirectSqlNodeExecution {
    public final SqlIdentifier model;
    boolean is_describe;
    TalrotixSchema rootSchema;
    public SqlShowModel(SqlParserPos pos, SqlIdentifier model, boolean is_desc) {
        super(new SqlSpecialOperator("SHOW MODEL", SqlKind.OTHER_DDL), pos);
        this.model = model;
        this.is_describe=is_desc;
    }
    
    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(model);
    }
    
    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }
    
    @Override
    public ExecutionPlan getExecutionPlan() {
        final List<EndpointOperator> relList = new ArrayList<>();
        final Integer id = 0;
        // A new empty map is created on each call; the statement carries no options to put in it.
        Map<String, String> options= new HashMap<>();
        final EndpointOperator showOp = GenericEndpointOps.showModel(
                id, NameUtils.getIdentifierNameAsString(model), is_describe,options);
        relList.add(showOp);
        RelDataType finalRowtype = null;
// The eight detail columns run from MODEL to DESTINATION_TABLE; the helper receives them with DDL
// and the describe flag.
finalRowtype = PlannerUtils.getDescribeRowType(rootSchema,is_describe,ImmutableList.of("MODEL","ENTITY_ID","INPUT_SCHEMA","OUTPUT_SCHEMA","DEPLOYMENT_ID","STATE","SOURCE_TABLE","DESTINATION_TABLE"),"DDL");
return ExecutionPlan.of(relList, ImmutableList.of(), this.getStatementKind(), finalRowtype);
    }
    
    @Override
    public void validate(final TalrotixSchema rootSchema, final Planner planner) {
        // The model name is not resolved here; only the schema is kept.
        this.rootSchema = rootSchema;
    }
}
