/*
 * Models ALTER FUNCTION ENVIRONMENT. The constructor converts the option node list into a string
 * map once. getExecutionPlan then emits a single endpoint operator that carries the environment
 * name, the action word, the package string and those options. validate performs no checks, so the
 * plan is built from the parsed values exactly as they arrived.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlAlterFunctionEnv extends SqlDdl implements DirectSqlNodeExecution {

    private final SqlIdentifier env_name;
    private final SqlNode pkgs;
    private final Map<String, String> options;
    String action;

    public SqlAlterFunctionEnv(SqlParserPos pos, SqlIdentifier env_name, String action, SqlNode pkgs,
                               SqlNodeList options) {
        super(new SqlSpecialOperator("ALTER FUNCTION ENVIRONMENT", SqlKind.OTHER_DDL), pos);
        this.env_name = env_name;
        // Options are turned into a map at construction, so getExecutionPlan reads only this map
        // and never the original node list.
        this.options = PlannerUtils.getMapOptions(options, true);
        this.action = action;
        this.pkgs = pkgs;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(env_name);
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        List<EndpointOperator> relList = new ArrayList<>();
        // pkgs must be a character string literal here. Any other node kind fails the cast with a
        // ClassCastException when the plan is built, because validate does not inspect it earlier.
        EndpointOperator alter_env = GenericEndpointOps.alterFunctionEnv(0, null, env_name.toString(), action,
                ((SqlCharStringLiteral) pkgs).toValue(), options);
        relList.add(alter_env);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {}
}
