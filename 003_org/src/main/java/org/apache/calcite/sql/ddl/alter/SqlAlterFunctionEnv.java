/*
 * Represents an ALTER FUNCTION ENVIRONMENT statement. The constructor turns the option node list
 * into a string map; getExecutionPlan sends the environment name, action, package string and that
 * map as one endpoint operator. validate does nothing, so nothing about the environment is checked
 * before planning.
 */
package org.apache.calcite.sql.ddl.alter;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.PlannerUtils;
import com.talrotix.planner.catalog.TalrotixSchema;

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
import org.apache.calcite.sql.ddl.DirectSqlNodeExecution;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlAlterFunctionEnv extends SqlDdl implements DirectSqlNodeExecution{

    private final SqlIdentifier env_name;
    /**
     * Either null or a character string literal; getValue relies on this.
     */
    private final SqlNode pkgs;
    private final Map<String, String> options;
    String action;

    public SqlAlterFunctionEnv(SqlParserPos pos, SqlIdentifier env_name, String action, SqlNode pkgs,
                               SqlNodeList options) {
        super((new SqlSpecialOperator("ALTER FUNCTION ENVIRONMENT", SqlKind.OTHER_DDL)), pos);
        this.env_name = env_name;
        // Options are converted once, at construction, so later reads of options see this map
        // rather than the node list.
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
        return this.getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        List<EndpointOperator> relList = new ArrayList<>();
        // The plan's only operator has id 0 and a null second argument; the package text comes
        // from getValue.
        EndpointOperator alter_env = GenericEndpointOps.alterFunctionEnv(0, null, env_name.toString(), action, getValue(), options);
        relList.add(alter_env);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    String getAction(){
        return action;
    }

    String getValue(){
        // Null gives an empty string; otherwise the literal's value without quotes, so a literal
        // 'numpy' becomes numpy. A node of any other type makes the cast throw.
        return pkgs == null ? "" : ((SqlCharStringLiteral) pkgs).toValue();
    }

    Map<String, String> getOptions(){
        return options;
    }

    /**
     * Empty: the environment name is not resolved against the schema.
     */
    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {

    }
}
