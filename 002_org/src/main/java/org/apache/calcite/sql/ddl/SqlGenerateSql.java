/*
 * Represents a GENERATE SQL statement that carries a question, a list of tables, rule strings and
 * WITH options, and plans it as one generate-sql operator. validate rewrites the table identifiers
 * in place by substituting temporary-table names, laying out schemas and resolving each one, and
 * it also resolves the options. getExecutionPlan turns each identifier into a name string, so it
 * sees resolved names only after validate has run.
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

    private final SqlLiteral question;
    private final List<SqlIdentifier> tableNames;
    private final List<String> rulesList;
    private final Map<String, String> optionsMap;

    public SqlGenerateSql(SqlParserPos pos, SqlNode question, List<SqlIdentifier> tables, List<String> rules, Map<String, String> withOptions) {

        super(new SqlSpecialOperator("GENERATE SQL", SqlKind.OTHER_DDL), pos);
        // The question node is cast to a literal here, so only a literal question can be stored.
        this.question = (SqlLiteral) question;
        this.tableNames = tables;
        this.rulesList = rules;
        this.optionsMap = PlannerUtils.getLowerCaseKeys(withOptions);

    }

    @Override
    public List<SqlNode> getOperandList() {
        // No operands are exposed; the question, tables, rules and options live only in fields.
        return ImmutableList.of();
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {

        List<EndpointOperator> relList = new ArrayList<>();
        // A null question is sent as an empty string, and each table identifier is converted to
        // its name string in list order.
        EndpointOperator generateSqlOp = GenericEndpointOps.generateSql(0,
                question != null ? question.toValue() : "", tableNames.stream().map(name -> NameUtils.getIdentifierNameAsString(name)).collect(Collectors.toList()), rulesList, this.optionsMap);
        relList.add(generateSqlOp);

        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        // The order matters: temporary-table names are substituted before schema layout and
        // resolution, so the later steps work on the substituted identifiers.
        NameUtils.replaceTempTableNames(this.tableNames, rootSchema.getQueryPlanner().getPlannerSettings());
        NameUtils.layoutSchemas(this.tableNames, new ArrayList<>(), null, rootSchema,
                rootSchema.getQueryPlanner().getEndpointOptions());
        for (SqlIdentifier identifier : tableNames) {
            NameUtils.resolveIdentifier(identifier, rootSchema, true, true, false);
        }
        NameUtils.resolveOptions(this.optionsMap, rootSchema);
    }
}
