/*
 * Compiles an ALTER PROCEDURE statement into one AlterSqlProcedureOp, whose option map holds
 * either an execute_as user or a refresh schedule. validate must run before getExecutionPlan. It
 * resolves the procedure as a stored procedure and copies the last two name parts into procName
 * and schemaName; until then both are empty strings. The option map is created once in the
 * constructor and filled on each getExecutionPlan call, so repeat calls write to the same keys.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.midadex.MidaDexException;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.utils.MVUnderConstructionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.AlterSqlProcedureOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.tools.RelConversionException;
import org.apache.calcite.tools.ValidationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*****************************************************************************
 * Class SqlAlterProcedure
 *
 *      Compile to an alter procedure plan.
 *      
 *****************************************************************************/

public class SqlAlterProcedure extends SqlDdl implements DirectSqlNodeExecution {
    static final Logger log = LoggerFactory.getLogger(SqlAlterProcedure.class);
    
    private final SqlIdentifier     procedureName;
	private final SqlIdentifier 	executeAs;
	/**
	 * Refresh period in seconds; when executeAs is null, a positive value selects the schedule
	 * branch.
	 */
	private final Long 				durationSeconds;
	/**
	 * A nonzero value is sent as refresh_span and takes precedence over expTimestampLiteral.
	 */
	private final Long 				expSeconds;
	private final SqlNode			timestampLiteral;
	private final SqlNode			expTimestampLiteral;
	/**
	 * Empty until validate fills it from the resolved identifier.
	 */
	String schemaName = "";
	String procName = "";

	
	private final Map<String, String> options;
	

    
    public SqlAlterProcedure(SqlParserPos pos, SqlIdentifier procedureName, SqlIdentifier executeAs, 
    						Long durationSeconds, SqlNode timestampLiteral, Long expSeconds, SqlNode expTimestampLiteral) {
        super(new SqlSpecialOperator("ALTER PROCEDURE", SqlKind.OTHER_DDL), pos);
        this.procedureName = procedureName;
		this.executeAs = executeAs;
		this.durationSeconds = durationSeconds;
		this.timestampLiteral = timestampLiteral;
		this.expSeconds = expSeconds;
		this.expTimestampLiteral = expTimestampLiteral;
		this.options = new HashMap<String, String>();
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
	public ExecutionPlan getExecutionPlan()
			throws SqlParseException, ValidationException, RelConversionException, MidaDexException,  MVUnderConstructionException {
		ArrayList<EndpointOperator> relList = new ArrayList<>();
		// execute_as excludes every schedule value; with it set, the duration and timestamps are
		// ignored.
		if (this.executeAs != null) {
			this.options.put("execute_as", this.executeAs.toString());
		} else if (this.durationSeconds > 0) {
			this.options.put("refresh_period", this.durationSeconds.toString());
			if (this.timestampLiteral != null) {
				// The literal must be a SqlCharStringLiteral; toValue yields its unquoted text.
				this.options.put("refresh_start_time", ((SqlCharStringLiteral)this.timestampLiteral).toValue());
			}
			// Span and stop time are mutually exclusive. For example, duration 3600 with
			// expSeconds 0 and a stop literal gives refresh_period "3600" plus refresh_stop_time.
			if (!(this.expSeconds == 0)) {
				this.options.put("refresh_span", this.expSeconds.toString());
			} else if (this.expTimestampLiteral != null) {
				this.options.put("refresh_stop_time", ((SqlCharStringLiteral)this.expTimestampLiteral).toValue());
			}
				
		}
		// A single operator with id 0 and no predecessor, holding the names taken from validate.
		AlterSqlProcedureOp alterSqlProcOp = new AlterSqlProcedureOp(0, null, this.procName, this.schemaName, this.options);
		
		relList.add(alterSqlProcOp);

		return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
	}

	@Override
	public void validate(TalrotixSchema rootSchema, Planner planner) {
         // Resolution runs before the name parts are read.
         NameUtils.resolveObject(this.procedureName, rootSchema, object_info_kind.stored_procedure, false);
		// Takes the last two parts, so the identifier must have at least two; [s, p] gives schema
		// s and procedure p.
		this.procName = this.procedureName.names.get(this.procedureName.names.size() - 1);
		this.schemaName = this.procedureName.names.get(this.procedureName.names.size() - 2);
	}

}
