/*
 * Represents CHECK TABLES over one or more tables with an option map. The parsed identifiers are
 * kept as given, while qualifiedNames starts empty and is handed to the resolver together with
 * them in validate. getExecutionPlan sends qualifiedNames and the options in one check-table
 * operator with id 0, so the tables checked are whatever that list holds.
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
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlCheckTable extends SqlDdl implements DirectSqlNodeExecution {
    final static Logger log = LoggerFactory.getLogger(SqlCheckTable.class);
    /**
     * Identifiers as parsed; only read by validate.
     */
    private final List<SqlIdentifier> tableNames;
    /**
     * Created empty in the constructor; the plan operator reads this list rather than tableNames.
     */
    private final List<String> qualifiedNames;
    private final Map<String, String> optionsMap;

    /** Creates a SqlCheckTable. */
    public SqlCheckTable(SqlParserPos pos, List<SqlIdentifier> tableNames, SqlNodeList optionsNode) {
        super(new SqlSpecialOperator("CHECK TABLES", SqlKind.OTHER_DDL), pos);
        this.tableNames = tableNames;
        // Converted once from the parsed option nodes and sent unchanged.
        this.optionsMap = PlannerUtils.getMapOptions(optionsNode, true);
        this.qualifiedNames = new ArrayList<String>();
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of();
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        List<EndpointOperator> relList = new ArrayList<EndpointOperator>();
        // Single operator; the order of table names follows qualifiedNames.
        EndpointOperator checkTableOp = GenericEndpointOps.checkTable(0, qualifiedNames, optionsMap);
        relList.add(checkTableOp);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        // Resolution reads tableNames and writes into qualifiedNames against the root schema.
        PlannerUtils.resolveQualifiedTableNames(tableNames, qualifiedNames, rootSchema);
    }
}
