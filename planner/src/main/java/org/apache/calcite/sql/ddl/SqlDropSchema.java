/*
 * Models DROP SCHEMA with IF EXISTS and CASCADE as a parse node. The constructor stores the
 * no_error_if_not_exists option. validate resolves the schema, and when MV rewriting is enabled it
 * removes matching entries from the MV registry. getExecutionPlan emits one ClearTableOp that
 * carries the schema name, the options and the cascade flag.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixMvRegistry;
import com.talrotix.planner.TalrotixQueryPlanner;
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
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlDropSchema extends SqlDrop implements DirectSqlNodeExecution {

    public final SqlIdentifier schemaName;
    public final Map<String, String> optionsMap;
    /**
     * Passed straight to ClearTableOp. Unlike SqlDropTable, no "cascade" entry is ever put into
     * optionsMap.
     */
    public final boolean cascade;

    public SqlDropSchema(SqlParserPos pos, SqlIdentifier schemaName, boolean ifExists, boolean cascade) {
        super(new SqlSpecialOperator("DROP SCHEMA", SqlKind.OTHER_DDL), pos, ifExists);
        this.schemaName = schemaName;
        this.cascade = cascade;

        this.optionsMap = new HashMap<>();
        // Written once from the ifExists flag that the superclass stored, as "true" or "false".
        this.optionsMap.put("no_error_if_not_exists", this.ifExists ? "true" : "false");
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
        // Here the fifth argument is true, where table and procedure drops pass false; cascade
        // comes from the statement.
        ClearTableOp clearTableOp = new ClearTableOp(0, null, schemaName.toString(), optionsMap, true, cascade);
        relList.add(clearTableOp);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        // The negated ifExists is passed, so a plain DROP SCHEMA and DROP SCHEMA IF EXISTS resolve
        // with opposite settings.
        NameUtils.resolveSchema(schemaName, 0, rootSchema, !ifExists, true);

        //remove registry entries starting with the dropped schema's name from the MV registry
        if(rootSchema.getQueryPlanner().getPlannerSettings().isRewriteMv()) {
            // The registry is only touched when MV rewriting is on. getSimple expects a one-part
            // identifier. Every entry whose key starts with that name is removed, so a schema
            // named "s" also matches keys beginning with "s2".
            TalrotixMvRegistry.getInstance(rootSchema.getQueryPlanner().getEndpointOptions(),
                    TalrotixQueryPlanner.getConfigProps(), null).removeStartsWith(schemaName.getSimple());
        }
    }
}
