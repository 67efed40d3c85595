/*
 * Represents TRUNCATE TABLE over one or more tables, carried out as delete-all-records operations.
 * validate resolves the parsed identifiers into final table names. getExecutionPlan chains one
 * DeleteRecordsOp per table, each taking the previous one as its input. Without a prior validate
 * the name list is empty and the plan holds no operators.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.rel.rel2endpointop.DeleteRecordsOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

/**
 * Parse tree for SQL TRUNCATE TABLE statement.
 */
public class SqlTruncateTable extends SqlDdl implements DirectSqlNodeExecution  {
    /**
     * The constructor casts each parsed node, so a non-identifier node fails there with a
     * ClassCastException.
     */
    public final List<SqlIdentifier> tableNames;
	/**
	 * A single map instance is shared by every operator this statement builds.
	 */
	public Map<String, String> optionsMap;
	/**
	 * Filled by validate. Each call appends to it, so calling validate twice lists every table
	 * twice.
	 */
	private final List<String> finalTableNames;
    

    
    /** Creates a SqlTruncateTable. */
    public SqlTruncateTable(SqlParserPos pos, List<SqlNode> tableNames) {
        super(new SqlSpecialOperator("TRUNCATE TABLE", SqlKind.OTHER_DDL), pos);
        this.tableNames = tableNames.stream().map(x->(SqlIdentifier)x).collect(Collectors.toList());
		this.optionsMap = new HashMap<String, String>();
		this.finalTableNames = new ArrayList<String>();
    }
    
    /** Returns the operands to this call. */
    @Override
    public List<SqlNode> getOperandList() {
        return tableNames.stream().map(x->(SqlNode)x).collect(Collectors.toList());
    }


    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    // Called after validation
    @Override
    public ExecutionPlan getExecutionPlan() {
		List<EndpointOperator> relList = new ArrayList<EndpointOperator>();
		int i = 0;
		EndpointOperator prevOp = null;
		for (final String finalTableName : finalTableNames)
		{
			// The same map is updated on every pass, so all operators see identical options.
			optionsMap.put("delete_all_records","true");  // set delete all records as true to mimic truncate operation
			// For tables a and b this builds op 0 for a with no input, then op 1 for b with op 0
			// as input, following the order validate returned.
			EndpointOperator truncateOp = new DeleteRecordsOp(i, prevOp, null, finalTableName, null, optionsMap, false);
			relList.add(truncateOp);
			prevOp = truncateOp;
			i++;
		}
    	return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    // Resolves the table names, used for Direct Execution 
	@Override
	public void validate(TalrotixSchema rootSchema, Planner planner) {

		// Both flags passed to the resolver are false, and the resolved names keep the order of
		// the parsed list.
		finalTableNames.addAll(
				PlannerUtils.resolveAndValidateTableNames(
						tableNames, 
						rootSchema, 
						false, 
						false));
	}

}
