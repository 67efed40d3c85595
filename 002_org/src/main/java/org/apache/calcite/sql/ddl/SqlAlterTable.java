/*
 * Represents an ALTER TABLE statement as an ordered list of alteration requests and turns them
 * into a chain of endpoint operators. validate resolves the target table and rewrites each request
 * in place: it stamps the resolved table name and normalizes temp table names, rename targets,
 * column lists, tier strategy text, datasource names and nullable changes. getExecutionPlan then
 * walks the same requests in order, merging each run of consecutive column changes into one
 * operator and chaining most other operators after the one before. The foreignKeyConstraints and
 * tierStrategies lists are read by the same index as alterTableRequests.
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

/**
 * Parse tree for {@code ALTER TABLE} statement.
 */
public class SqlAlterTable extends SqlDdl implements DirectSqlNodeExecution {
    /**
     * Identifier as parsed; its last name part is the fallback table name and is also stripped
     * from tier strategy text.
     */
    private final SqlIdentifier tableName;
    /**
     * Requests in statement order; validate mutates their values and options, and getExecutionPlan
     * reads the mutated state.
     */
    private final List<AlterTableRequest> alterTableRequests;
    /**
     * Read only at indexes whose request creates or deletes a foreign key, and may hold null
     * there.
     */
    private final List<SqlKeyConstraint> foreignKeyConstraints;
    /**
     * Indexed like alterTableRequests; an entry is read only for a set_strategy_definition request
     * and may be null.
     */
    private final List<List<List<SqlTieredStrategy>>> tierStrategies;
    /**
     * Starts as the identifier's text; validate replaces it with the resolved qualified name, or
     * with the bare last name part when the table does not resolve, and the plan uses whatever
     * value it holds.
     */
    private String qualifiedTableName;

    /** Creates a SqlAlterTable. */
    public SqlAlterTable(SqlParserPos pos, SqlIdentifier tableName, List<AlterTableRequest> alterTableRequests,
                         List<SqlKeyConstraint> foreignKeyConstraints, List<List<List<SqlTieredStrategy>>> tierStrategies) {
        super(new SqlSpecialOperator("ALTER TABLE", SqlKind.ALTER_TABLE), pos);
        this.tableName = tableName;
        this.qualifiedTableName = tableName.toString();
        this.alterTableRequests = alterTableRequests;
        this.foreignKeyConstraints = foreignKeyConstraints;
        this.tierStrategies = tierStrategies;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return null;
    }

    /**
     * True only when the statement holds exactly one request and that request is a rename_table
     * action.
     */
    public boolean isRename() {
        return (alterTableRequests.size()==1 && alterTableRequests.get(0).getAction() == "rename_table");

    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        // Operator ids come from j, which goes up once per operator created, so ids follow
        // creation order rather than position in relList.
        ArrayList<EndpointOperator> relList = new ArrayList<EndpointOperator>();
        AlterTableColumnsOp alterTableColumnsOp = null;
        int j = 0;
        for(int i=0; i<alterTableRequests.size(); i++) {
            AlterTableRequest alterRequest = alterTableRequests.get(i);
            // prevOp is recomputed each iteration as the last operator already appended, so each
            // new operator chains after it.
            EndpointOperator prevOp = relList.isEmpty() ? null : relList.get(relList.size()-1);
            // Consecutive column changes are collected into a single operator
            if(alterRequest.getAction()=="add_column" || alterRequest.getAction()=="change_column" || alterRequest.getAction()=="delete_column") {
                // Example: add_column a, change_column b, set_refresh_options {x=1}, delete_column
                // c gives a column operator with id 0 holding a and b, a refresh operator with id
                // 1 chained after it, and a second column operator with id 2 chained after the
                // refresh operator and appended at the end.
                if(alterTableColumnsOp==null) {
                    List<Map<String, String>> columnAlterations = new ArrayList<Map<String, String>>();
                    Map<String, String> options = new HashMap<String, String>();
                    alterTableColumnsOp = new AlterTableColumnsOp(j++, prevOp, qualifiedTableName, columnAlterations, options);
                }
                // The request value is the column name; it and the action are written into the
                // request's own options map, and that map becomes one entry in the grouped
                // operator.
                alterRequest.getOptions().put("column_name", alterRequest.getValue());
                alterRequest.getOptions().put("action", alterRequest.getAction());
                alterTableColumnsOp.getColumnAlterations().add(alterRequest.getOptions());
            } else  {
                // A non-column request closes any open column group: the group is appended first
                // so it keeps its place, and the next operator chains after it.
                if(alterTableColumnsOp!= null) {
                    relList.add(alterTableColumnsOp);
                    prevOp = alterTableColumnsOp;
                    alterTableColumnsOp=null;
                }

                // Each refresh option becomes its own AlterTableOp, with the option key as action
                // and the option value as value, chained one after another in the options map's
                // iteration order.
                if(alterRequest.getAction()=="set_refresh_options") {
                    for(Map.Entry entry : alterRequest.getOptions().entrySet()) {
                        AlterTableRequest refreshRequest = new AlterTableRequest();
                        refreshRequest.setTableName(qualifiedTableName);
                        refreshRequest.setAction(entry.getKey().toString());
                        refreshRequest.setValue(entry.getValue().toString());
                        EndpointOperator refreshOperator = new AlterTableOp(j++, prevOp, refreshRequest);
                        relList.add(refreshOperator);
                        prevOp = refreshOperator;
                    }
                } else if (alterRequest.getAction() == "alter_wal") {
                    // The WAL operator is built with no predecessor and does not move prevOp,
                    // although a later operator still chains after it through relList.
                    EndpointOperator alterWalOp = GenericEndpointOps.alterWal(j++, null, qualifiedTableName, alterRequest.getOptions());
                    relList.add(alterWalOp);
                } else {

                    // Any other action is sent unchanged in one AlterTableOp chained after the
                    // previous operator.
                    EndpointOperator currentOperator = new AlterTableOp(j++, prevOp, alterTableRequests.get(i));
                    relList.add(currentOperator);
                }
            }
        }
        // A column group still open after the last request is appended here; without this step
        // trailing column changes would not reach the plan.
        if (alterTableColumnsOp!=null) {
            relList.add(alterTableColumnsOp);
        }

        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        // Scratch list: it first carries the target table for temp-name replacement and is later
        // cleared and reused for rename targets.
        List<SqlIdentifier> tableNames = new ArrayList<SqlIdentifier>();
        PlannerSettings plannerSettings =  rootSchema.getQueryPlanner().getPlannerSettings();
        // Read once and written into the options of every change_column request below.
        boolean validateColumn = plannerSettings.isValidateChangeColumn();
        tableNames.add(tableName);
        // Temp-table name replacement is applied to the list holding the identifier before the
        // identifier is resolved.
        NameUtils.replaceTempTableNames(tableNames, plannerSettings);
        TalrotixTable table = NameUtils.resolveIdentifier(tableName, rootSchema, true, true, true);
        // When the table resolves its qualified name is used; otherwise only the last part, so s.t
        // gives t, and table stays null for the column and nullable steps below.
        if (table != null) {
            qualifiedTableName = table.getQualifiedTableName();
        } else {
            qualifiedTableName = tableName.names.get(tableName.names.size()-1);

        }
        // Each request is stamped with the resolved table name, then rewritten by action; more
        // than one of the checks below can apply to the same request.
        for(int i=0; i<alterTableRequests.size(); i++) {
            AlterTableRequest alterRequest = alterTableRequests.get(i);
            alterRequest.setTableName(qualifiedTableName);
            if(alterRequest.getAction() == "create_foreign_key" || alterRequest.getAction() == "delete_foreign_key") {
                // The request value is replaced by the constraint's text only when temp table
                // names were replaced inside the constraint.
                if(foreignKeyConstraints.get(i)!= null ) {
                    SqlForeignKeyConstraint foreignKeyConstraint = (SqlForeignKeyConstraint)foreignKeyConstraints.get(i);
                    if(foreignKeyConstraint != null && foreignKeyConstraint instanceof SqlForeignKeyConstraint){
                        boolean hasTempTable = NameUtils.replaceTempTableNamesInConstraints(SqlNodeList.of(foreignKeyConstraint), rootSchema);
                        if (hasTempTable) {
                            alterRequest.setValue(foreignKeyConstraint.toString());
                        }
                    }
                }
            } else if(alterRequest.getAction()=="rename_table") {
                tableNames.clear();
                // Rename target: temp-name replacement runs first, then a dotted name such as s.t2
                // is resolved to its qualified form, while a bare name is kept as given.
                tableNames.add(new SqlIdentifier(alterRequest.getValue(), SqlParserPos.ZERO));
                if (NameUtils.replaceTempTableNames(tableNames, rootSchema.getQueryPlanner().getPlannerSettings())) {
                    alterRequest.setValue(tableNames.get(0).toString());
                }
                if(Arrays.asList(alterRequest.getValue().split("\\.")).size()>1){
                    alterRequest.setValue(NameUtils.resolveNameFromString(alterRequest.getValue(), rootSchema, object_info_kind.table));
                }
            }
            //Validate all columns
            if(alterRequest.getAction() == "create_index" || alterRequest.getAction() == "delete_index" ||
                    alterRequest.getAction() == "delete_column" || alterRequest.getAction() == "change_column" ||
                    alterRequest.getAction().equalsIgnoreCase("set_column_compression")) {
                // Comma-separated column list with spaces around commas ignored; each name is
                // resolved against the table and the results are joined with plain commas, so "a ,
                // b" becomes the two resolved names as "x,y".
                String columns = alterRequest.getValue();
                String[] items = columns.split("\\s*,\\s*");
                List<String> columnsToValidate = Arrays.asList(items);
                List<String> validatedColumns = new ArrayList<>();
                for(String columnName: columnsToValidate) {
                    String validatedName = NameUtils.getResolvedColumn(table, planner, columnName);
                    validatedColumns.add(validatedName);
                }
                alterRequest.setValue(String.join(",",validatedColumns));
            }

            //Validate strategy definition
            if(alterRequest.getAction() == "set_strategy_definition") {
                // Each strategy with columns or a predicate is checked by building a dummy plan
                // against the table, and the validated select's WHERE and select list replace the
                // strategy's own.
                List<List<SqlTieredStrategy>> tableTierStrategy = tierStrategies.get(i);
                if(tableTierStrategy != null) {
                    for(List<SqlTieredStrategy> tieredStrategies : tableTierStrategy) {
                        for(SqlTieredStrategy tieredStrategy : tieredStrategies) {
                            List<SqlNode> columnNames = tieredStrategy.getColumnNames();
                            SqlNode whereCondition = tieredStrategy.getPredicate();

                            // Strategies with neither columns nor a predicate are skipped; the
                            // predicate is unparsed without quoting identifiers, and with no
                            // predicate the writer's empty output is passed as the where text.
                            if(columnNames != null || whereCondition != null) {
                                SqlPrettyWriter sqlWriter = new SqlPrettyWriter(CalciteSqlDialect.DEFAULT);
                                sqlWriter.setQuoteAllIdentifiers(false);
                                if(whereCondition != null) {
                                    whereCondition.unparse(sqlWriter, 0, 0);
                                }
                                String whereString = sqlWriter.toSqlString().toString();
                                StringBuilder qualifiedWhereClause = new StringBuilder();
                                try {
                                    ExecutionPlan executionPlan = PlannerUtils.getDummyPlan(tableName,  new SqlNodeList(columnNames, SqlParserPos.ZERO), whereString, rootSchema, planner, qualifiedWhereClause);
                                    SqlNode validatedNode = executionPlan.getParsedSqlNode();
                                    // Only a SqlSelect result is fed back, and the column list is
                                    // replaced only when the strategy had at least one column.
                                    if(validatedNode!=null && validatedNode instanceof SqlSelect) {
                                        SqlSelect selectNode = (SqlSelect)validatedNode;
                                        whereCondition = selectNode.getWhere();
                                        if(whereCondition != null) {
                                            tieredStrategy.setPredicate(whereCondition);
                                        }
                                        if(columnNames != null && columnNames.size() > 0) {
                                            tieredStrategy.setColumnNames(selectNode.getSelectList().getList());
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any failure while building the dummy plan surfaces as a
                                    // RuntimeException carrying the original message.
                                    throw new RuntimeException(e.getMessage());
                                }
                            }

                        }
                    }
                    // The strategies are rendered back to text and each occurrence of the table's
                    // last name part plus a dot is removed, so with table s.t the text "t.c1"
                    // becomes "c1".
                    String tierString = PlannerUtils.getTierStrategiesStr(tableTierStrategy);
                    tierString = tierString.replace(tableName.names.get(tableName.names.size()-1) + ".", "");
                    alterRequest.setValue(tierString);
                }

            }
            if(alterRequest.getAction() == "pause_datasource_subscription" || alterRequest.getAction() == "resume_datasource_subscription" || alterRequest.getAction() == "cancel_datasource_subscription") {
                // The datasource value is split on dots into an identifier, resolved as a
                // datasource, and written back as the identifier's text.
                SqlIdentifier datasourceName = new SqlIdentifier(Arrays.asList(alterRequest.getValue().split("[.]", 0)), SqlParserPos.ZERO);
                NameUtils.resolveObject(datasourceName, rootSchema, object_info_kind.datasource, false);
                alterRequest.setValue(datasourceName.toString());
            }

            // The internal _nullable_change option is handled only when the table resolved; it is
            // removed and replaced by column_type and column_properties taken from the current
            // column, and left in place otherwise.
            if (alterRequest.getAction() == "change_column" &&
                    alterRequest.getOptions().containsKey("_nullable_change") && table != null) {
                String nullableChange = alterRequest.getOptions().remove("_nullable_change");
                String columnName = alterRequest.getValue();
                // Look up column type from table for change_column
                Type.Column srcCol = null;
                // Column names match ignoring case and the first match wins; with no match no type
                // or properties are added.
                for (Type.Column c : table.getTableType().getColumns()) {
                    if (c.getName().equalsIgnoreCase(columnName)) {
                        srcCol = c;
                        break;
                    }
                }
                if (srcCol != null) {
                    Class<?> javaType = srcCol.getType();
                    String colType;
                    // Integer, Long, Float, Double and ByteBuffer map to their own type names; any
                    // other Java type is sent as string.
                    if (javaType == Integer.class) colType = "int";
                    else if (javaType == Long.class) colType = "long";
                    else if (javaType == Float.class) colType = "float";
                    else if (javaType == Double.class) colType = "double";
                    else if (javaType == ByteBuffer.class) colType = "bytes";
                    else colType = "string";
                    alterRequest.getOptions().put("column_type", colType);
                    // Rebuild the column properties from the existing ones, with "nullable" removed or added
                    List<String> props = new ArrayList<String>(srcCol.getProperties());
                    props.remove("nullable");
                    // Dropping NOT NULL makes the column nullable
                    if ("drop_not_null".equals(nullableChange)) {
                        props.add("nullable");
                    }
                    StringJoiner propJoiner = new StringJoiner(",");
                    for (String p : props) {
                        propJoiner.add(p);
                    }
                    alterRequest.getOptions().put("column_properties", propJoiner.toString());
                }
            }
            if (alterRequest.getAction() == "change_column") {
                // Every change_column request carries the planner's validate setting as "true" or
                // "false".
                alterRequest.getOptions().put("validate_change_column", validateColumn ? "true" : "false");
            }

            // These actions must be the only request in the statement; the check runs after the
            // request has been rewritten, so a combined statement fails at the first such request.
            if(alterRequest.getAction()=="rename_table" || alterRequest.getAction()=="move_to_schema" || alterRequest.getAction()=="set_global_access_mode" || alterRequest.getAction()=="protected" || alterRequest.getAction() == "alter_wal") {
                if(alterTableRequests.size() > 1 )
                {throw new RuntimeException(alterRequest.getAction()+" operation cannot be combined with other operations");}
            }

        }
    }
}
