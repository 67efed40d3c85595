/*
 * Represents CREATE SCHEMA and turns it into a single create-schema endpoint operator. validate
 * must run before getExecutionPlan, because it stores the root schema that the plan step reads to
 * check the planner context.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOpUtil;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

/**
 * Parse tree for {@code CREATE SCHEMA} statement.
 */
public class SqlCreateSchema extends SqlDdl implements DirectSqlNodeExecution {
    public final SqlIdentifier schemaName;
    /**
     * Starts empty, and getExecutionPlan adds no_error_if_exists to it when IF NOT EXISTS was
     * given.
     */
    public final Map<String, String> optionsMap;
    public final boolean if_not_exist;
    /**
     * Set only by validate and dereferenced in getExecutionPlan.
     */
    private TalrotixSchema rootSchema;


    /**
     * Creates a SqlCreateSchema.
     */
    public SqlCreateSchema(SqlParserPos pos, SqlIdentifier schemaName,boolean if_not_exist) {
        super(new SqlSpecialOperator("CREATE SCHEMA", SqlKind.OTHER_DDL), pos );
        this.schemaName = schemaName;
        this.if_not_exist = if_not_exist;
        this.optionsMap = new HashMap<>();
    }

    @Override
    public List<SqlNode> getOperandList() {
        return com.google.common.collect.ImmutableList.of(schemaName);
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        List<EndpointOperator> relList = new ArrayList<EndpointOperator>();
        // IF NOT EXISTS reaches the operator as an option entry rather than as a separate
        // argument.
        if (if_not_exist)
            optionsMap.put("no_error_if_exists", "true");
        // The schema name is passed as the identifier's SQL text, so a qualified name keeps its
        // dots.
        EndpointOperator createSchemaOp =  GenericEndpointOps.createSchema(0, null, schemaName.toString(), optionsMap);
        relList.add(createSchemaOp);
        // The extra fakeSchema step runs only while the planner context reports that a procedure
        // is being planned.
        if (rootSchema.getQueryPlanner().getPlannerContext().isInPlanningProcedure())
            EndpointOpUtil.fakeSchema(schemaName.toString(), rootSchema);

        return ExecutionPlan.of(relList,
                com.google.common.collect.ImmutableList.of(), getStatementKind());
    }


    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        this.rootSchema = rootSchema;
    }
}

// End SqlCreateSchema.java
