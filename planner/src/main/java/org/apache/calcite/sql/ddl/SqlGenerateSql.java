/*
 * Represents a GENERATE SQL statement, which carries a question literal, a list of table
 * identifiers, a list of rule strings and WITH options. validate checks the table names against
 * the planner settings, lays out their schemas, resolves each table and then resolves the options,
 * all against the given root schema. getExecutionPlan turns the stored parts into a plan of
 * exactly one generic endpoint operator with id 0.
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
import java.util.stream.Collectors;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlGenerateSql extends SqlDdl implements DirectSqlNodeExecution {
    static final Logger log = LoggerFactory.getLogger(SqlAlterTier.class);

    // grammar components
    // ------------------
    private final SqlLiteral question;
    private final List<SqlIdentifier> tableNames;
    private final List<String> rulesList;
    private final Map<String, String> optionsMap;

    public SqlGenerateSql(SqlParserPos pos, SqlNode question, List<SqlIdentifier> tables, List<String> rules, Map<String, String> withOptions) {
        super(new SqlSpecialOperator("GENERATE SQL", SqlKind.OTHER_DDL), pos);
        // The cast fails with ClassCastException for any non-literal node; a null question passes
        // the cast and is sent as an empty string by getExecutionPlan.
        this.question = (SqlLiteral) question;
        tableNames = tables;
        rulesList = rules;
        // Option keys are lower-cased once here, so later lookups and resolveOptions see keys in
        // lower case whatever case the user wrote.
        optionsMap = PlannerUtils.getLowerCaseKeys(withOptions);
    }

    @Override
    public List<SqlNode> getOperandList() {
        // No operands are exposed, so generic tree walks over this node see none of the tables or
        // the question.
        return ImmutableList.of();
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        List<EndpointOperator> relList = new ArrayList<>();
        EndpointOperator generateSqlOp = GenericEndpointOps.generateSql(0,
                question != null ? question.toValue() : "",
                tableNames.stream().map(name -> NameUtils.getIdentifierNameAsString(name)).collect(Collectors.toList()),
                rulesList, optionsMap);
        relList.add(generateSqlOp);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        NameUtils.checkTempTableNames(tableNames, rootSchema.getQueryPlanner().getPlannerSettings());
        NameUtils.layoutSchemas(tableNames, new ArrayList<>(), null, rootSchema, rootSchema.getQueryPlanner().getEndpointOptions());

        // Tables are resolved one by one; the first one that fails to resolve stops validation.
        for (SqlIdentifier identifier : tableNames) {
            NameUtils.resolveIdentifier(identifier, rootSchema, true, true, false);
        }
        NameUtils.resolveOptions(optionsMap, rootSchema);
    }
}
