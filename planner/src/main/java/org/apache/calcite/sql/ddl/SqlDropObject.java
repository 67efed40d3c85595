/*
 * Models a DROP OBJECT statement as a parse node that becomes a one-step execution plan. The
 * parser supplies the identifier and an object_info_kind. validate checks the name against the
 * schema only for the context kind. getExecutionPlan then emits one drop-object operator carrying
 * the name text, the kind and an empty options map, labelled with the fixed statement kind DROP
 * OBJECT.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlDrop;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

/**
 * A <code>DROP OBJECT</code> command sent directly to the midadex
 */
public class SqlDropObject extends SqlDrop implements DirectSqlNodeExecution {

    public final SqlIdentifier objectName;
    public final object_info_kind objectInfoKind;

    public SqlDropObject(SqlParserPos pos, SqlIdentifier contextName, object_info_kind objectKind) {
        // The operator is named DROP CONTEXT, but getStatementKind returns its own literal and
        // never reads this name. The ifExists flag is always false here.
        super(new SqlSpecialOperator("DROP CONTEXT", SqlKind.OTHER_DDL), pos, false);
        this.objectName = contextName;
        this.objectInfoKind = objectKind;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(objectName);
    }

    @Override
    public String getStatementKind() {
        return "DROP OBJECT";
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        List<EndpointOperator> relList = new ArrayList<>();
        // Index 0 with no predecessor: the plan holds exactly this one operator. The options map
        // is empty, so no no_error_if_not_exists flag is sent.
        EndpointOperator dropObjectOp = GenericEndpointOps.dropObject(0, NameUtils.getIdentifierNameAsString(objectName),
                objectInfoKind, new HashMap<>());
        relList.add(dropObjectOp);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        // For every other kind the name is not resolved against the schema at all, so validate
        // passes for any identifier.
        if(objectInfoKind == object_info_kind.context) {
            NameUtils.resolveObject(objectName, rootSchema, objectInfoKind, false);
        }
    }

}
