/*
 * Compiles an ALTER SCHEMA statement, whose only supported action is rename_schema. The
 * constructor rejects any other action with a RuntimeException, so value always holds the new
 * schema name as text. getExecutionPlan emits a single AlterSchemaOp carrying the schema name, the
 * action and the new name. validate resolves the schema name against the root schema before the
 * plan is used.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.rel2endpointop.AlterSchemaOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

/*****************************************************************************
 * Class SqlAlterSchema
 *
 *      Compile to an alter schema plan.
 *      
 *****************************************************************************/

public class SqlAlterSchema extends SqlDdl implements DirectSqlNodeExecution {

    public final SqlIdentifier  schemaName;
    public final String         action;
    /**
     * The new schema name, set only in the rename branch of the constructor.
     */
    public final String         value;
    
    public SqlAlterSchema(SqlParserPos pos, String action, SqlIdentifier schemaName, SqlIdentifier renamedSchemaName) {
        super(new SqlSpecialOperator("ALTER SCHEMA", SqlKind.OTHER_DDL), pos);
        this.action = action;
        this.schemaName = schemaName;
        
        // A null action makes the String switch throw NullPointerException.
        switch (action)
        {
            case ("rename_schema"):
                // renamedSchemaName must be non-null for a rename.
                value = renamedSchemaName.toString();
                break;
            default:
                throw new RuntimeException("Invalid syntax specified for alter schema statement");
        }
        
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(schemaName);
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }
    

	@Override
    public ExecutionPlan getExecutionPlan() {
		ArrayList<EndpointOperator> relList = new ArrayList<>();
		// This mirrors the constructor check; without a match the plan would have no operators.
		if("rename_schema".equals(action))
		{
		    // Id 0, no predecessor, and a null final argument.
		    AlterSchemaOp alterSchemaOp = new AlterSchemaOp(0, null, this.schemaName.toString(), this.action, this.value, null);
    		relList.add(alterSchemaOp);
		}
		return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
	}
	
	/**
	 * True for every instance the constructor accepts.
	 */
	public boolean isRename()
	{
		return (this.action != null) && (this.action.length() > 0) && 
			("rename_schema".equals(this.action));
	}

	@Override
	public void validate(TalrotixSchema rootSchema, Planner planner) {
		NameUtils.resolveSchema(this.schemaName, 0, rootSchema, true, true);
	}
}
