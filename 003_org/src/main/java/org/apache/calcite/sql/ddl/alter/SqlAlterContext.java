/*
 * Represents an ALTER CONTEXT statement that sends its alterations to the endpoint as one
 * operator. validate resolves the context name and, for each alteration whose object type is
 * "table", resolves the table name and writes the result back into that alteration.
 * getExecutionPlan passes the context name and the same alteration list, so table names reach the
 * plan in resolved form only if validate ran first.
 */
package org.apache.calcite.sql.ddl.alter;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.alter_context_info;
import com.midadex.protocol.object_context_info;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.catalog.TalrotixSchema;
import com.talrotix.planner.catalog.NameUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.ddl.DirectSqlNodeExecution;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlAlterContext extends SqlDdl implements DirectSqlNodeExecution {

    private final SqlIdentifier contextName;
    /**
     * Shared with whoever built the statement; validate changes object names inside these entries
     * in place.
     */
    private final List<alter_context_info> contextAlterations;

    public SqlAlterContext(SqlParserPos pos, SqlIdentifier contextName,
            List<alter_context_info> contextAlterations) {
        super(new SqlSpecialOperator("ALTER CONTEXT", SqlKind.OTHER_DDL), pos);
        this.contextName = contextName;
        this.contextAlterations = contextAlterations;
    }

    @Override
    public List<SqlNode> getOperandList() {
       return ImmutableList.of(contextName);
    }

    @Override
    public String getStatementKind() {
        return this.getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan(){
        ArrayList<EndpointOperator> relList = new ArrayList<EndpointOperator>();
        // The context name is turned into a string with NameUtils rather than toString.
        EndpointOperator alterContextOp = GenericEndpointOps.alterContext(0, NameUtils.getIdentifierNameAsString(contextName),
                contextAlterations, new HashMap<>());
        relList.add(alterContextOp);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        NameUtils.resolveObject(contextName, rootSchema, object_info_kind.context, false);
        // Scratch list holding one identifier at a time; it is cleared after each table so get(0)
        // always refers to the current alteration.
        List<SqlIdentifier> objectNames = new ArrayList<>();
        for(alter_context_info ctxInfo: contextAlterations){
            object_context_info value  = ctxInfo.getValue();
            // Case-sensitive match on "table"; alterations of any other object type pass through
            // unchecked and unchanged.
            if(value.getObjectType().equals("table")){
                // The split pattern escapes the dot because split takes a regex; "db.sch.t"
                // becomes the parts db, sch and t.
                objectNames.add( new SqlIdentifier(Arrays.asList(value.getObjectName().split("\\.")), SqlParserPos.ZERO));
                NameUtils.checkTempTableNames(objectNames, rootSchema.getQueryPlanner().getPlannerSettings());
                // The next step writes this same identifier's name back, so any change resolution
                // makes to the identifier is what the alteration ends up carrying.
                NameUtils.resolveIdentifier(objectNames.get(0), rootSchema, true, true, true);
                ctxInfo.getValue().setObjectName(NameUtils.getIdentifierNameAsString(objectNames.get(0)));
                objectNames.clear();
            }
        }
    }
}
