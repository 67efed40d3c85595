/*
 * Represents SHOW RESOURCE GROUP and its DESCRIBE form as a DDL node that runs directly. The
 * constructor turns the parsed option list into a string map, and unparse writes the SHOW form
 * back to SQL. getExecutionPlan builds a one-operator plan around a single resource group endpoint
 * operation. validate does nothing, so the plan does not depend on it. The option map is shared by
 * unparse and getExecutionPlan, and getExecutionPlan adds entries to it.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlShowResourceGroup extends SqlDdl implements DirectSqlNodeExecution {
    /**
     * Null when no group is named; unparse then writes ALL, and the plan passes an empty string as
     * the name.
     */
    public final SqlIdentifier resourceGroupName;
    public final Map<String, String> resourceOptions;
    /**
     * True for the DESCRIBE form, which unparse rejects; the plan keeps default values in the
     * output only in this case.
     */
    public final boolean isDescribe;


    public SqlShowResourceGroup(SqlParserPos pos, SqlIdentifier resourceGroupName, SqlNodeList resourceOptions, boolean isDescribe) {
        super(new SqlSpecialOperator("SHOW RESOURCE GROUP", SqlKind.OTHER_DDL), pos);
        this.resourceGroupName = resourceGroupName;
        this.resourceOptions = PlannerUtils.getMapOptions(resourceOptions, true);
        this.isDescribe = isDescribe;
    }

    @Override
    public List<SqlNode> getOperandList() {
        // When no group is named this is a one-element list holding null.
        return Collections.singletonList(resourceGroupName);
    }

    @Override
    public void unparse(SqlWriter writer, final int leftPrec, final int rightPrec) {
        if(isDescribe)
            throw new UnsupportedOperationException("unparse not yet supported for DESCRIBE RESOURCE GROUP");
        writer.keyword("SHOW");
        writer.keyword("RESOURCE");
        writer.keyword("GROUP");
        if(resourceGroupName != null)
            resourceGroupName.unparse(writer, 0, 0);
        else
            writer.keyword("ALL");
        TalrotixUnparseUtils.unparseWithOptions(writer, resourceOptions);
    }

    @Override
    public String getStatementKind() {
        return "SHOW RESOURCE GROUP";
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        List<EndpointOperator> relList = new ArrayList<>();
        

        // A named group suppresses the default group; with no name the user's value for this key,
        // if any, is left alone. These puts write into the field, so the added keys stay in
        // resourceOptions after this call and a later unparse sees them too.
        if(resourceGroupName != null)
            resourceOptions.put("show_default_group", "false");
        
        if(!isDescribe)
            resourceOptions.put("show_default_values", "false");
        // Ranking is requested in every case and replaces any value the user gave under this key.
        resourceOptions.put("show_ranking", "true");

        EndpointOperator showResourceGroup = GenericEndpointOps.showResourceGroup(0, 
                                                resourceGroupName != null ? resourceGroupName.toString() : "",
                                                isDescribe,
                                                resourceOptions);
        relList.add(showResourceGroup);

        // Uses the form without an explicit row type.
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }
    
    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
    }


}
