/*
 * Models DROP PROCEDURE as a parse node whose IF EXISTS flag and qualified name feed one drop
 * operator. The constructor turns the ifExists literal into the no_error_if_not_exists option.
 * validate resolves the procedure as a stored_procedure object and builds its schema-qualified
 * name. getExecutionPlan must run after validate, because it reads that name.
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
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.ClearTableOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.sql.SqlDrop;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlDropProcedure extends SqlDrop implements DirectSqlNodeExecution {

    public final SqlIdentifier procedureName;
    public final Map<String, String> optionsMap;
    /**
     * Stays null until validate assigns it. A plan built before validate would carry a null name.
     */
    public String qualifiedProcName;

    public SqlDropProcedure(SqlParserPos pos, SqlIdentifier procedureName, SqlLiteral ifExists) {
        // IF EXISTS counts as set only when the literal's text equals TRUE, ignoring case. Any
        // other text leaves it off.
        super(new SqlSpecialOperator("DROP PROCEDURE", SqlKind.OTHER_DDL), pos, ifExists.toString().equalsIgnoreCase("TRUE"));
        this.procedureName = procedureName;
        this.optionsMap = new HashMap<>();
        // The option is fixed at construction from the flag, as the string "true" or "false".
        this.optionsMap.put("no_error_if_not_exists", this.ifExists ? "true" : "false");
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
        List<EndpointOperator> relList = new ArrayList<>();
        // A procedure drop reuses ClearTableOp with both trailing flags false. That is the same
        // flag pair SqlDropTable passes when cascade is off.
        EndpointOperator dropSqlProcedureOp = new ClearTableOp(0, null, qualifiedProcName, optionsMap, false, false);
        relList.add(dropSqlProcedureOp);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        NameUtils.resolveObject(procedureName, rootSchema, object_info_kind.stored_procedure, false);
        // Joins the last two name parts with a dot: ["db","s","p"] gives "s.p". A one-part name
        // fails here with IndexOutOfBoundsException.
        qualifiedProcName = procedureName.names.get(procedureName.names.size()-2) + "." + procedureName.names.get(procedureName.names.size()-1);
    }

}
