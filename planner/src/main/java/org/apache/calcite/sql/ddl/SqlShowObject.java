/*
 * Represents a parsed SHOW OBJECT statement for a name of a given object kind. validate resolves
 * the name against the root schema as that kind, so an unresolvable name is caught at validation.
 * getExecutionPlan emits a single showObject operator with the flattened name, the kind and the
 * describe flag. The plan is built without a row type argument, so planning reads no schema.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;

import java.util.ArrayList;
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

public class SqlShowObject extends SqlDdl implements DirectSqlNodeExecution {
    private final SqlIdentifier objectName;
    private final object_info_kind objectKind;
    private final boolean isDescribe;
    TalrotixSchema rootSchema = null;

    public SqlShowObject(SqlParserPos pos, SqlIdentifier objectName, object_info_kind objectKind, boolean is_desc) {
        super(new SqlSpecialOperator("SHOW OBJECT", SqlKind.OTHER_DDL), pos);
        this.objectName = objectName;
        this.objectKind = objectKind;
        this.isDescribe=is_desc;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(objectName);
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        final List<EndpointOperator> relList = new ArrayList<>();
        // Unlike the sibling statements, no id is passed to this factory.
        final EndpointOperator showOp = GenericEndpointOps.showObject(
                NameUtils.getIdentifierNameAsString(objectName),
                objectKind,
                isDescribe);
        
        relList.add(showOp);

        // This is the three-argument ExecutionPlan.of, so no row type is declared.
        return ExecutionPlan.of(relList, ImmutableList.of(), this.getStatementKind());
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        // The schema is only used for this lookup and is not stored.
        NameUtils.resolveObject(objectName, rootSchema, objectKind,false);
    }
}
