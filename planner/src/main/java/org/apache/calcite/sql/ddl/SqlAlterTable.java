/*
 * Models ALTER TABLE as a list of requests, each made of an action string, a value and an options
 * map. Foreign-key constraints and tier strategies are held in lists indexed the same way as the
 * requests. validate must run before getExecutionPlan: it resolves the table's qualified name,
 * stores it in every request, and rewrites request values and options in place. Those rewrites
 * cover column names, constraint and schema names, tier strategy text, and column type and
 * property strings. validate also rejects rename, move and similar actions when they are combined
 * with other requests. getExecutionPlan then walks the requests in order and chains endpoint
 * operators, merging runs of column add, change and delete requests into one operator.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.midadex.Type;
import com.midadex.protocol.AlterTableRequest;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.PlannerSettings;
import com.talrotix.planner.PlannerUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.calcite.rel.rel2endpointop.AlterTableColumnsOp;
import org.apache.calcite.rel.rel2endpointop.AlterTableOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.dialect.CalciteSqlDialect;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.pretty.SqlPrettyWriter;
import org.apache.calcite.tools.Planner;

public class SqlAlterTable extends SqlDdl implements DirectSqlNodeExecution {
    private final SqlIdentifier tableName;
    private final List<AlterTableRequest> alterTableRequests;
    /**
     * validate reads entry i of this list for request i, and only for foreign-key actions.
     */
    private final List<SqlKeyConstraint> foreignKeyConstraints;
    /**
     * Entry i holds the nested strategy lists for request i and is read only for
     * set_strategy_definition.
     */
    private final List<List<List<SqlTieredStrategy>>> tierStrategies;
    /**
     * Starts as the name as written. validate replaces it with the resolved qualified name, or
     * with the last name part if the table does not resolve, and getExecutionPlan uses whichever
     * value is current.
     */
    private String qualifiedTableName;

    /**
     * Creates a SqlAlterTable
     */
    public SqlAlterTable(SqlParserPos pos, SqlIdentifier tableName, List<AlterTableRequest> alterTableRequests,
                         List<SqlKeyConstraint> foreignKeyConstraints, List<List<List<SqlTieredStrategy>>> ts) {
        super(new SqlSpecialOperator("ALTER TABLE", SqlKind.ALTER_TABLE), pos);
        this.tableName = tableName;
        this.qualifiedTableName = tableName.toString();

        this.alterTableRequests = alterTableRequests;
        this.foreignKeyConstraints = foreignKeyConstraints;
        this.tierStrategies = ts;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return null;
    }

    /**
     * True only when the statement has exactly one request and that request renames the table.
     */
    public boolean isRename() {
        return alterTableRequests.size() == 1
            && "rename_table".equals(alterTableRequests.get(0).getAction());
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        ArrayList<EndpointOperator> relList = new ArrayList<>();
        EndpointOperator prevOp;
        AlterTableColumnsOp alterTableColumnsOp = null;
        // j numbers the operators in the order they are created, starting at 0.
        int j = 0;
        for (int i = 0; i < alterTableRequests.size(); i++) {
            AlterTableRequest alterRequest = alterTableRequests.get(i);
            // prevOp is whatever operator was added last; each new operator is linked to it, so
            // the list forms a chain in request order.
            prevOp = relList.isEmpty() ? null : relList.get(relList.size() - 1);
            if ("add_column".equals(alterRequest.getAction())
                || "change_column".equals(alterRequest.getAction())
                || "delete_column".equals(alterRequest.getAction())) {
                // A run of consecutive column requests shares one AlterTableColumnsOp. Example:
                // add_column a, add_column b, rename_table gives one column operator with two
                // alterations, followed by one rename operator linked to it.
                if (alterTableColumnsOp == null) {
                    List<Map<String, String>> columnAlterations = new ArrayList<>();

                    Map<String, String> options = new HashMap<>();

                    alterTableColumnsOp = new AlterTableColumnsOp(j++, prevOp, qualifiedTableName,
                            columnAlterations, options);
                }

                // This needs the request's options map to exist. The map is mutated to carry
                // column_name and action and is then stored in the batch by reference.
                alterRequest.getOptions().put("column_name", alterRequest.getValue());
                alterRequest.getOptions().put("action", alterRequest.getAction());

                alterTableColumnsOp.getColumnAlterations().add(alterRequest.getOptions());
            } else {
                // A non-column request first closes any open column batch, so the batch keeps its
                // place ahead of this request in the chain.
                if (alterTableColumnsOp != null) {
                    relList.add(alterTableColumnsOp);
                    prevOp = alterTableColumnsOp;
                    alterTableColumnsOp = null;
                }
                if ("set_refresh_options".equals(alterRequest.getAction())) {
                    // Each refresh option becomes its own AlterTableOp, with the option key as the
                    // action and its value as the value, chained one after another. An empty
                    // options map adds no operator.
                    for (Map.Entry entry : alterRequest.getOptions().entrySet()) {
                        AlterTableRequest refreshRequest = new AlterTableRequest();
                        refreshRequest.setTableName(qualifiedTableName);
                        refreshRequest.setAction(entry.getKey().toString());
                        refreshRequest.setValue(entry.getValue().toString());
                        EndpointOperator refreshOperator = new AlterTableOp(j++, prevOp, refreshRequest);
                        relList.add(refreshOperator);
                        prevOp = refreshOperator;
                    }
                } else if ("alter_wal".equals(alterRequest.getAction())) {
                    // The WAL operator is built from the request's options map and gets no
                    // predecessor link.
                    EndpointOperator alterWalOp = GenericEndpointOps.alterWal(j++, null, qualifiedTableName, alterRequest.getOptions());
                    relList.add(alterWalOp);
                } else {
                    EndpointOperator currentOperator = new AlterTableOp(j++, prevOp, alterTableRequests.get(i));
                    relList.add(currentOperator);
                }
            }
        }
        // Flushes a column batch that ends the request list, which is never added inside the loop.
        if (alterTableColumnsOp != null) {
            relList.add(alterTableColumnsOp);
        }
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        List<SqlIdentifier> tableNames = new ArrayList<>();
        PlannerSettings plannerSettings = rootSchema.getQueryPlanner().getPlannerSettings();
        boolean validateColumn = plannerSettings.isValidateChangeColumn();

        //validate table name
        tableNames.add(this.tableName);
        // The name as written goes through the temporary-table name check before it is resolved.
        NameUtils.checkTempTableNames(tableNames, plannerSettings);

        TalrotixTable table =
            NameUtils.resolveIdentifier(tableName, rootSchema, true, true, true);
        if (table != null) {
            qualifiedTableName = table.getQualifiedTableName();
        } else {
            // When the table does not resolve, only the last name part is kept, so s.t becomes t.
            // Column resolution further down then receives a null table.
            qualifiedTableName = tableName.names.get(tableName.names.size() - 1);
        }

        for (int i = 0; i < alterTableRequests.size(); i++) {
            AlterTableRequest alterRequest = alterTableRequests.get(i);
            // Every request receives the resolved name, overwriting any name it carried before.
            alterRequest.setTableName(qualifiedTableName);

            Map<String, String> reqOpts = alterRequest.getOptions();
            if (reqOpts != null) {
                // If add_column_expression is present, convert it to MidaDex expression format
                String sqlExpr = reqOpts.get("add_column_expression");
                if (sqlExpr != null && !sqlExpr.isEmpty()) {
                    String midadexExpr = PlannerUtils.sqlExpressionToMidadex(rootSchema, sqlExpr, qualifiedTableName);
                    // When conversion returns an empty string or the same text, the SQL expression
                    // is left as it is and no _sql copy is added.
                    if (!midadexExpr.isEmpty() && !midadexExpr.equals(sqlExpr)) {
                        // Replace with MidaDex format expr, keeping the original SQL expression
                        reqOpts.put("add_column_expression", midadexExpr);
                        reqOpts.put("add_column_expression_sql", sqlExpr);
                    }
                }
            }

            if ("create_foreign_key".equals(alterRequest.getAction())
                || "delete_foreign_key".equals(alterRequest.getAction())) {
                if (this.foreignKeyConstraints.get(i) != null) {
                    // Qualify FK constraint names as they can contain table names
                    SqlForeignKeyConstraint foreignKeyConstraint = (SqlForeignKeyConstraint)this.foreignKeyConstraints.get(i);
                    if (foreignKeyConstraint != null && foreignKeyConstraint instanceof SqlForeignKeyConstraint) {
                        // The request value is replaced with the constraint's text only if
                        // qualification actually changed a name.
                        boolean nameRewritten = NameUtils.qualifyConstraintTableNames(SqlNodeList.of(foreignKeyConstraint), rootSchema);
                        if (nameRewritten)
                            alterRequest.setValue(foreignKeyConstraint.toString());
                    }
                }
            } else if ("rename_table".equals(alterRequest.getAction())) {
                // The new name reuses tableNames, so it passes through the same temporary-name
                // check as the current name.
                tableNames.clear();
                tableNames.add(new SqlIdentifier(alterRequest.getValue(),
                    SqlParserPos.ZERO));
                NameUtils.checkTempTableNames(tableNames, rootSchema.getQueryPlanner().getPlannerSettings());
                // A dotted new name such as s.t2 is resolved to a full table name; a bare name is
                // kept exactly as typed.
                if (Arrays.<String>asList(alterRequest.getValue().split("\\.")).size() > 1) {
                    alterRequest.setValue(NameUtils.resolveNameFromString(alterRequest.getValue(), rootSchema, object_info_kind.table));
                }
            } else if ("move_to_schema".equals(alterRequest.getAction())) {
                // The target is built as a two-part path from the request value and the table's
                // last name part, so the schema can be laid out and then resolved from that path.
                SqlIdentifier targetSchema = new SqlIdentifier(
                    ImmutableList.of(
                        alterRequest.getValue(),
                        tableName.names.get(tableName.names.size() - 1)
                    ), SqlParserPos.ZERO);
                List<SqlIdentifier> schemasToLayout = new ArrayList<>();
                schemasToLayout.add(targetSchema);
                NameUtils.layoutSchemas(schemasToLayout, new ArrayList<>(),
                    rootSchema.getQueryPlanner().getCatalogSchema(),
                    rootSchema,
                    rootSchema.getQueryPlanner().getEndpointOptions());
                TalrotixSchema resolvedSchema = NameUtils.resolveSchema(targetSchema, 0, rootSchema, false, true);
                // If the schema does not resolve, the value keeps the schema name as typed.
                if (resolvedSchema != null) {
                    alterRequest.setValue(resolvedSchema.getSchemaName());
                }
            }

            // set_column_compression is matched case-insensitively, while the other actions here
            // must match exactly.
            if ("create_index".equals(alterRequest.getAction())
                || "delete_index".equals(alterRequest.getAction())
                || "delete_column".equals(alterRequest.getAction())
                || "change_column".equals(alterRequest.getAction())
                || "set_column_compression".equalsIgnoreCase(alterRequest.getAction())) {
                // The value is a comma list of column names, with spaces around the commas
                // allowed. For example, "a , b" is split into a and b, each is resolved against
                // the table, and the results are rejoined with bare commas.
                String columns = alterRequest.getValue();
                String[] items = columns.split("\\s*,\\s*");
                List<String> columnsToValidate = Arrays.<String>asList(items);
                List<String> validatedColumns = new ArrayList<>();
                for (String cName : columnsToValidate) {
                    validatedColumns.add(NameUtils.getResolvedColumn(table, planner, cName));
                }
                alterRequest.setValue(String.join(",", validatedColumns));
            } else if ("set_strategy_definition".equals(alterRequest.getAction())) {
                List<List<SqlTieredStrategy>> tableTierStrategy = tierStrategies.get(i);
                if (tableTierStrategy != null) {
                    for (List<SqlTieredStrategy> tieredStrategies : tableTierStrategy) {
                        for (SqlTieredStrategy tieredStrategy : tieredStrategies) {
                            List<SqlNode> columnNames = tieredStrategy.getColumnNames();
                            SqlNode whereCondition = tieredStrategy.getPredicate();
                            // Only strategies with a column list or a predicate are rewritten. The
                            // predicate is unparsed without identifier quoting and checked through
                            // a dummy query on the table, and that query's parsed select supplies
                            // the resolved column names.
                            if (columnNames != null || whereCondition != null) {
                                SqlPrettyWriter sqlWriter = new SqlPrettyWriter(CalciteSqlDialect.DEFAULT);
                                sqlWriter.setQuoteAllIdentifiers(false);

                                if (whereCondition != null) {
                                    whereCondition.unparse(sqlWriter, 0, 0);
                                }
                                String whereString = sqlWriter.toSqlString()
                                    .toString();

                                StringBuilder qualifiedWhereClause = new StringBuilder();
                                try {
                                    ExecutionPlan executionPlan;
                                    executionPlan = PlannerUtils.getDummyPlan(tableName,
                                        columnNames != null
                                            ? new SqlNodeList(columnNames, SqlParserPos.ZERO)
                                            : new SqlNodeList(SqlParserPos.ZERO),
                                        whereString, rootSchema, planner, qualifiedWhereClause);
                                    SqlNode validatedNode = executionPlan.getParsedSqlNode();
                                    if (validatedNode != null && validatedNode instanceof SqlSelect) {

                                        SqlSelect selectNode = (SqlSelect) validatedNode;

                                        // Resolved select items that are identifiers are cut to
                                        // their last name part, so t.col becomes col; other
                                        // expressions are kept as returned.
                                        if (columnNames != null && columnNames.size() > 0) {
                                            List<SqlNode> resolvedColumns = new ArrayList<SqlNode>();

                                            for (SqlNode column : selectNode.getSelectList()
                                                .getList()) {
                                                resolvedColumns.add(column instanceof SqlIdentifier
                                                    ? new SqlIdentifier(((SqlIdentifier) column).names.get(
                                                    ((SqlIdentifier) column).names.size() - 1),
                                                    SqlParserPos.ZERO)
                                                    : column);
                                            }

                                            tieredStrategy.setColumnNames(resolvedColumns);
                                        }
                                    }
                                } catch (Exception ex) {
                                    // Any failure while building the dummy plan becomes a
                                    // RuntimeException with the same message, without the original
                                    // cause, and aborts validation.
                                    throw new RuntimeException(ex.getMessage());
                                }
                            }
                        }
                    }
                    // The whole strategy tree, including any rewritten column lists, is serialized
                    // back into the request value.
                    alterRequest.setValue(PlannerUtils.getTierStrategiesStr(tableTierStrategy));
                }
            } else if ("pause_datasource_subscription".equals(alterRequest.getAction())
                || "resume_datasource_subscription".equals(alterRequest.getAction())
                || "cancel_datasource_subscription".equals(alterRequest.getAction())) {
                // The value is split on dots into an identifier, resolved as a data source, and
                // written back in its dotted string form.
                SqlIdentifier datasourceName = new SqlIdentifier(Arrays.asList(alterRequest.getValue().split(
                         "[.]", 0)),
                    SqlParserPos.ZERO);
                NameUtils.resolveObject(datasourceName, rootSchema,
                    object_info_kind.datasource, false);
                alterRequest.setValue(datasourceName.toString());
            }

            // _nullable_change is an internal marker. It is removed and replaced by column_type
            // and column_properties built from the existing column, so only those two options
            // reach the request.
            if ("change_column".equals(alterRequest.getAction())
                && alterRequest.getOptions().containsKey("_nullable_change")
                && table != null) {
                // Convert _nullable_change to column_type + column_properties for AlterTableRequest
                String nullableChange = alterRequest.getOptions().remove("_nullable_change");
                String columnName = alterRequest.getValue();

                // Find the existing column in the table
                com.midadex.Type.Column col = null;
                for (com.midadex.Type.Column c : table.getTableType().getColumns()) {
                    if (c.getName().equalsIgnoreCase(columnName)) {
                        col = c;
                        break;
                    }
                }

                // If no column matches the name, ignoring case, the marker has already been
                // removed and no type or properties are added.
                if (col != null) {
                    // Determine column_type string from the column's Java type
                    Class<?> javaType = col.getType();
                    String colType;
                    // Only Integer, Long, Float, Double and ByteBuffer map to specific names;
                    // every other Java type is sent as string.
                    if (javaType == Integer.class) colType = "int";
                    else if (javaType == Long.class) colType = "long";
                    else if (javaType == Float.class) colType = "float";
                    else if (javaType == Double.class) colType = "double";
                    else if (javaType == ByteBuffer.class) colType = "bytes";
                    else colType = "string";

                    alterRequest.getOptions().put("column_type", colType);

                    // Build column_properties from existing column properties
                    java.util.List<String> props = new java.util.ArrayList<>(col.getProperties());
                    // Removing nullable and then adding it back makes the result depend only on
                    // the requested change. Example: properties [a, nullable] give "a,nullable"
                    // for drop_not_null and "a" for any other value.
                    props.remove("nullable");

                    if ("drop_not_null".equals(nullableChange)) {
                        // Add nullable back since NOT NULL is being dropped
                        props.add("nullable");
                    }

                    // Join properties and pass as column_properties
                    java.util.StringJoiner propJoiner = new java.util.StringJoiner(",");
                    for (String p : props) propJoiner.add(p);
                    alterRequest.getOptions().put("column_properties", propJoiner.toString());
                }
            }

            if ("change_column".equals(alterRequest.getAction())) {
                // Every change_column request carries the planner setting as the string true or
                // false.
                alterRequest.getOptions()
                    .put("validate_change_column", validateColumn ? "true" : "false");
            }

            // If the statement has more than one request, any request with one of these actions
            // fails validation with a message naming that action.
            if (("rename_table".equals(alterRequest.getAction())
                || "move_to_schema".equals(alterRequest.getAction())
                || "set_global_access_mode".equals(alterRequest.getAction())
                || "protected".equals(alterRequest.getAction())
                || "alter_wal".equals(alterRequest.getAction()))
                && alterTableRequests.size() > 1) {
                throw new RuntimeException(
                    alterRequest.getAction()
                        + " operation cannot be combined with other operations");
            }
        }
    }
}
