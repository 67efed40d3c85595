/*
 * Represents a parsed SHOW PROCEDURE statement. validate stores the root schema and resolves the
 * name as a stored procedure. getExecutionPlan splits the identifier into a schema name and a
 * procedure name, taking the default schema from the planner settings reached through the stored
 * schema. It passes both names, with an always-empty options map, to a single showSqlProcedure
 * operator. It declares one PROCEDURE_DEFINITION column with the describe flag false. Because
 * getExecutionPlan dereferences rootSchema directly, calling it before validate throws a
 * NullPointerException.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.object_info_kind;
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

public class SqlShowProcedure extends SqlDdl implements DirectSqlNodeExecution {
    public final SqlIdentifier procedureName;
    /**
     * Always empty, since the only constructor creates it and nothing fills it.
     */
    public final Map<String,String> optionsMap;
    TalrotixSchema rootSchema = null;

    public SqlShowProcedure(final SqlParserPos pos, final SqlIdentifier procedureName) {
        super(new SqlSpecialOperator("SHOW PROCEDURE", SqlKind.OTHER_DDL), pos);
        this.procedureName = procedureName;
        this.optionsMap = new HashMap<>();
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(procedureName);
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
String procName;
String schemaName="";
        // The default schema is read even when the name is qualified, which needs rootSchema to be
        // set already.
        String defaultSchema = rootSchema.getQueryPlanner().getPlannerSettings().getDefaultSchema();
// A qualified name gives schema and procedure; an unqualified one uses the default schema, a star matches all
if (this.procedureName.names.size()>1 ){
            // For a.b.c only the last two parts are used: the schema is b and the procedure is c,
            // and a is dropped.
            schemaName = this.procedureName.names.get(this.procedureName.names.size()-2);
            procName =this.procedureName.names.get(this.procedureName.names.size()-1);
        } else if (this.procedureName.isStar() || this.procedureName.names.get(0).equals("*")) {
            // schemaName keeps its initial value; both a parsed star identifier and a literal "*"
            // part lead here.
            procName="*";
        } else
        {
                // For example, "p" with default schema "s" gives schema s and procedure p.
                schemaName = defaultSchema;
                procName = this.procedureName.names.get(0);
        }
                final List<EndpointOperator> relList = new ArrayList<>();
        // Id 0 and a null second argument are passed, followed by the procedure name, the schema
        // name and the empty options map.
        final EndpointOperator showSqlProcedureOp = GenericEndpointOps.showSqlProcedure(0, null, procName ,schemaName,this.optionsMap);

        relList.add(showSqlProcedureOp);

        RelDataType finalRowtype = null;

        finalRowtype = PlannerUtils.getDescribeRowType(rootSchema,false,ImmutableList.of("PROCEDURE_DEFINITION"),"DDL");
    return ExecutionPlan.of(relList, ImmutableList.of(), this.getStatementKind(), finalRowtype);
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        this.rootSchema = rootSchema;
        // The schema is stored before lookup, and the name must resolve as a stored procedure.
        NameUtils.resolveObject(procedureName, rootSchema, object_info_kind.stored_procedure,false);
    }
}
