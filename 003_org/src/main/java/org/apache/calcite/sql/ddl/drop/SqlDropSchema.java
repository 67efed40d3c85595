/*
 * Represents DROP SCHEMA as a node that runs directly instead of being planned relationally.
 * validate checks the schema name against the catalog and, when materialized-view rewriting is on,
 * removes registry entries for the schema. getExecutionPlan turns the node into a single
 * ClearTableOp, and the IF EXISTS flag reaches that operator through the options map built once in
 * the constructor.
 */
package org.apache.calcite.sql.ddl.drop;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixQueryPlanner;
import com.talrotix.planner.catalog.TalrotixMvRegistry;
import com.talrotix.planner.catalog.TalrotixSchema;
import com.talrotix.planner.catalog.NameUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.ClearTableOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.sql.SqlDrop;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.ddl.DirectSqlNodeExecution;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlDropSchema extends SqlDrop implements DirectSqlNodeExecution{

    public final SqlIdentifier schemaName;
    public final boolean cascade;
    public final Map<String, String> optionsMap;
    public SqlDropSchema(
            SqlParserPos pos,
            SqlIdentifier schemaName,
            boolean ifExists,
            boolean cascade) {
        super(new SqlSpecialOperator("DROP SCHEMA", SqlKind.OTHER_DDL), pos, ifExists);
        this.schemaName = schemaName;
        this.cascade = cascade;
        this.optionsMap = new HashMap<>();
        // The key is always present as "true" or "false", so the endpoint gets an explicit value
        // even when IF EXISTS is absent.
        optionsMap.put("no_error_if_not_exists", this.ifExists ? "true" : "false");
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
        List<EndpointOperator> relList = new ArrayList<>();

        // A stored-procedure drop passes false, false for the last two arguments; here the fifth
        // argument is true and the sixth carries the CASCADE flag.
        ClearTableOp clearTableOp = new ClearTableOp(0, null, schemaName.toString(), optionsMap, true, cascade);
        relList.add(clearTableOp);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(
            TalrotixSchema rootSchema,
            Planner planner) {
        // The flag passed is the negation of ifExists, so IF EXISTS changes how this call treats a
        // missing schema.
        NameUtils.resolveSchema(schemaName, 0, rootSchema, !ifExists, true);
        // Cleanup runs only when MV rewriting is enabled, and it removes entries whose keys start
        // with the schema's simple name.
        if (rootSchema.getQueryPlanner().getPlannerSettings().isRewriteMv()) {
            TalrotixMvRegistry.getInstance(rootSchema.getQueryPlanner().getEndpointOptions(), TalrotixQueryPlanner.getConfigProps(), null)
                    .removeStartsWith(schemaName.getSimple());
        }
    }
}
