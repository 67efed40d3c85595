/*
 * Represents ALTER TIER: the parsed option list is converted to a string map once, in the
 * constructor, and getExecutionPlan sends one alter-tier operator with id 0 built from the tier
 * name and that map. validate performs no checks, so names and options go out as written.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;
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

/**
 * Parse tree for {@code ALTER TIER} statement.
 */
public class SqlAlterTier extends SqlDdl implements DirectSqlNodeExecution {
    final static Logger log = LoggerFactory.getLogger(SqlAlterTier.class);
    private final SqlIdentifier objectName;
    private final Map<String, String> optionsMap;

    /** Creates a SqlAlterTier. */
    public SqlAlterTier(SqlParserPos pos, SqlIdentifier objectName, SqlNodeList optionsNode) {
        super(new SqlSpecialOperator("ALTER TIER", SqlKind.OTHER_DDL), pos);
        this.objectName = objectName;
        // Built once here, so every plan from this node uses the same map.
        this.optionsMap = PlannerUtils.getMapOptions(optionsNode, true);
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
        List<EndpointOperator> relList = new ArrayList<>();
        // The identifier is rendered to its name string rather than resolved against a schema.
        EndpointOperator alterTierOp = GenericEndpointOps.alterTier(0, NameUtils.getIdentifierNameAsString(objectName), optionsMap);
        relList.add(alterTierOp);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    /**
     * Nothing is resolved or checked; the tier name reaches the operator as written.
     */
    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {

    }
}
