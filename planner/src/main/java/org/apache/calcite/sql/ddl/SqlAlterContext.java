/*
 * Models an ALTER CONTEXT statement that runs directly rather than through relational planning.
 * The statement holds a context name and a list of alteration entries. validate resolves the
 * context and rewrites each table entry's name in place to its resolved form. getExecutionPlan
 * wraps the name and the same alteration list into one alterContext endpoint operator. When
 * validate runs first, that plan therefore carries the resolved table names.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.alter_context_info;
import com.midadex.protocol.object_context_info;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;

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
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlAlterContext extends SqlDdl implements DirectSqlNodeExecution {
    private final SqlIdentifier contextName;
    /**
     * The list is held by reference, and validate mutates its entries' object names in place.
     */
    private final List<alter_context_info> contextAlterations;

    public SqlAlterContext(SqlParserPos pos, SqlIdentifier contextName, List<alter_context_info> contextAlterations) {
        super(new SqlSpecialOperator("ALTER CONTEXT", SqlKind.OTHER_DDL), pos);
        this.contextName = contextName;
        this.contextAlterations = contextAlterations;
    }

    /**
     * Only the context name is exposed as an operand; the alterations are not part of the operand
     * list.
     */
    @Override public List<SqlNode> getOperandList() {
        return ImmutableList.of(contextName);
    }

    @Override
    public String getStatementKind() {
        // Yields "ALTER CONTEXT", the operator name fixed in the constructor.
        return getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        // List to hold relation nodes
        ArrayList<EndpointOperator> relList = new ArrayList<>();
        // Adding the alter node to relation list
        EndpointOperator alterContextOp = GenericEndpointOps.alterContext(0,
                NameUtils.getIdentifierNameAsString(contextName), contextAlterations, new HashMap<>());
        // The plan holds exactly one operator, built with id 0 and an empty options map.
        relList.add(alterContextOp);
        // Converting the relation list to execution plan
        return ExecutionPlan.of(relList,
                ImmutableList.of(), getStatementKind());
    }

    /**
     * Resolves the context, then resolves each table named in the
     * alterations and replaces its name with the resolved, qualified name.
     */
    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        NameUtils.resolveObject(contextName, rootSchema, object_info_kind.context, false);
        List<SqlIdentifier> objectNames = new ArrayList<>();
        for (alter_context_info ctxInfo : contextAlterations) {
            object_context_info value = ctxInfo.getValue();
            // Only table entries are resolved and rewritten; entries of any other object type are
            // left as given.
            if (value.getObjectType().equals("table")) {
                // A dotted name is split into identifier parts, so "sales.orders" becomes the
                // two-part identifier sales, orders.
                objectNames.add(new SqlIdentifier(
                        Arrays.asList(value.getObjectName().split("\\.")), SqlParserPos.ZERO));

                NameUtils.checkTempTableNames(objectNames, rootSchema.getQueryPlanner().getPlannerSettings());
                NameUtils.resolveIdentifier(objectNames.get(0), rootSchema, true,
                        true, true);
                // Writes the resolved, qualified name back into the alteration entry that the
                // execution plan later reads.
                ctxInfo.getValue().setObjectName(NameUtils.getIdentifierNameAsString(objectNames.get(0)));
                // Clearing keeps exactly one identifier in the list, so get(0) always refers to
                // the current entry.
                objectNames.clear();
            }
        }
    }
}
