/*
 * Represents an EXECUTE PROCEDURE call and turns it into an execution plan for a stored procedure
 * fetched through MetadataUtils.showSqlProc. validate must run first: it looks up the procedure,
 * rejects invalidated or unknown ones, and stores the body, qualified name, parameter names, flags
 * and schema on the instance. getExecutionPlan then reads that state and takes one of two paths. A
 * procedural body is re-parsed and then transpiled to Python or serialized to an AST for a single
 * procedure operator; any other body is planned as a batch, with literal arguments attached as a
 * JSON array. While planning, it changes shared planner state (the procedure default schema and
 * the auth_username endpoint option) and resets both in a finally block.
 */
package org.apache.calcite.sql.ddl;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.midadex.MidaDexException;
import com.midadex.protocol.ShowSqlProcResponse;
import com.midadex.protocol.base_table_info;
import com.midadex.protocol.create_sql_proc_internal_request;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.MetadataUtils;
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.PlannerSettings;
import com.talrotix.planner.PlannerUtils;
import com.talrotix.planner.ProcedureAstSerializer;
import com.talrotix.planner.ProcedurePythonTranspiler;
import com.talrotix.planner.utils.MVUnderConstructionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.parser.TalrotixParserImpl;
import org.apache.calcite.parser.ParseException;
import org.apache.calcite.rel.rel2endpointop.EndpointOpUtil;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.ExecuteSqlProcOp;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDynamicParam;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.validate.SqlConformanceEnum;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.tools.RelConversionException;
import org.apache.calcite.tools.ValidationException;

public class SqlExecuteProcedure extends SqlCall implements DirectSqlNodeExecution {
    public static final String EXECUTE_PROCEDURE = "EXECUTE PROCEDURE";

    /**
     * Keys are lower-cased option names taken from the call options, and values are their text;
     * the only key read here is execution_mode, which selects Python transpilation.
     */
    private final Map<String, String> optionsMap;
    /**
     * This field and those below it, apart from parameters, keep their defaults until validate
     * fills them from the stored procedure's metadata.
     */
    private String procedureDefinition = null;
    private TalrotixSchema rootSchema = null;
    private final SqlIdentifier procedureName;
    private String qualifiedProcedureName = null;
    private String savedDefaultSchema = null;
    /**
     * getExecutionPlan may clear this list in place when every argument is a placeholder, so a
     * later call on the same node sees no arguments.
     */
    private SqlNodeList parameters = SqlNodeList.EMPTY;
    private List<Map<String, String>> additionalInfo;
    /**
     * Passed unchanged both to the Python transpiler and to the procedure operator.
     */
    private String paramNames = null;
    private String paramTypes = null;
    /**
     * Set from the stored is_procedural option; it chooses the parse-and-transpile path over batch
     * planning and also decides which JSON builder handles the arguments.
     */
    private boolean isProcedural = false;
    private String procedureLanguage = "SQL";

    public SqlExecuteProcedure(SqlParserPos pos, SqlIdentifier procedureName, SqlNodeList parameters) {
        this(pos, procedureName, parameters, SqlNodeList.EMPTY);
    }

    /**
     * callOptions is read as a flat key/value sequence: element 0 is the first key, element 1 its
     * value, element 2 the next key, and so on.
     */
    public SqlExecuteProcedure(SqlParserPos pos,
                               SqlIdentifier procedureName,
                               SqlNodeList parameters,
                               SqlNodeList callOptions) {
        super(pos);
        this.procedureName = procedureName;
        this.parameters = parameters;
        this.optionsMap = new HashMap<>();

        if (callOptions != null) {
            int n = callOptions.size();
            // The i + 1 < n bound drops an unpaired last element; with n = 3 only the pair at
            // positions 0 and 1 is read.
            for (int i = 0; i + 1 < n; i += 2) {
                SqlNode k = callOptions.get(i);
                SqlNode v = callOptions.get(i + 1);
                String key;
                if (k instanceof SqlIdentifier) {
                    key = ((SqlIdentifier) k).getSimple();
                } else if (k instanceof SqlLiteral) {
                    // Literals are read through toValue and any other node through toString, for
                    // keys and values alike.
                    key = ((SqlLiteral) k).toValue();
                } else {
                    key = k.toString();
                }
                String value = (v instanceof SqlLiteral) ? ((SqlLiteral) v).toValue() : v.toString();
                // A later duplicate key overwrites an earlier one, and keys that differ only in
                // case collapse into one entry; for example EXECUTION_MODE and execution_mode
                // share a slot.
                this.optionsMap.put(key.toLowerCase(), value);
            }
        }
    }

    @Nonnull
    @Override
    public SqlOperator getOperator() {
        // The operator name EXECUTE PROCEDURE also serves as the statement kind returned by
        // getStatementKind.
        return new SqlSpecialOperator(EXECUTE_PROCEDURE, SqlKind.PROCEDURE_CALL);
    }

    @Override
    public List<SqlNode> getOperandList() {
        // Only the procedure name is exposed as an operand; the call arguments are not reached
        // through this list.
        return ImmutableList.of(this.procedureName);
    }

    @Override
    public String getStatementKind() {
        return this.getOperator().getName();
    }

    @Override
    public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
        writer.keyword("EXECUTE");
        writer.keyword("PROCEDURE");
        this.procedureName.unparse(writer, leftPrec, rightPrec);
        // Produces EXECUTE PROCEDURE name(a, b); inside the FUN_CALL frame, sep writes the comma
        // only between items, so no comma precedes the first argument.
        SqlWriter.Frame frame = writer.startList(SqlWriter.FrameTypeEnum.FUN_CALL, "(", ")");

        if (parameters != null) {
            for (SqlNode param : parameters) {
                writer.sep(",");
                param.unparse(writer, 0, 0);
            }
        }
        writer.endList(frame);
    }

    @Override
    public ExecutionPlan getExecutionPlan() throws ParseException, SqlParseException, ValidationException, RelConversionException, MidaDexException, MVUnderConstructionException {
        // The saved default schema is applied only when the stored definition recorded a non-empty
        // current_schema; the finally block clears it to an empty string.
        if (savedDefaultSchema != null && !savedDefaultSchema.isEmpty()) {
            rootSchema.getQueryPlanner().getPlannerContext().setProcedureDefaultSchema(savedDefaultSchema);
        }

        // auth_username is removed from the shared endpoint options for the duration of planning;
        // the finally block puts it back only when no internal secure token is set.
        rootSchema.getQueryPlanner().getEndpointOptions().remove("auth_username");
        ExecutionPlan executionPlan;
        try {
        // The settings captured here are reinstated once either path has produced a plan.
        PlannerSettings originalPlannerSettings = rootSchema.getQueryPlanner().getPlannerSettings();
        Map<Integer, SqlNode> dynamicParameters = new HashMap<Integer, SqlNode>();
        // When every parameter of a batch procedure is a placeholder, they are kept by position
        // for batch planning and the list is cleared, so the later JSON step sees no parameters.
        // An empty list also passes allMatch but adds nothing. A procedural procedure keeps them,
        // and its JSON step rejects them.
        if (!isProcedural && parameters.stream().allMatch(x -> x instanceof SqlDynamicParam)) {
            // Positions are zero-based, so arguments (?, ?) are stored under keys 0 and 1.
            int i = 0;
            for (SqlNode parameter : parameters.getList()) {
                dynamicParameters.put(i, parameter);
                i++;
            }
            if (!dynamicParameters.isEmpty()) {
                parameters.clear();
            }
        }

        if (isProcedural) {
            // Wrap the stored body into a synthetic CREATE PROCEDURE so that it can be
            // parsed into a statement list.
            String wrappedDef = "CREATE PROCEDURE __exec_temp__() LANGUAGE SQL BEGIN " + procedureDefinition + " END";

            // Casing is kept as written for both quoted and unquoted identifiers, and name
            // matching is case-insensitive.
            SqlParser.Config parserConfig = SqlParser.configBuilder()
                .setParserFactory(TalrotixParserImpl.FACTORY)
                .setConformance(SqlConformanceEnum.LENIENT)
                .setQuotedCasing(Casing.UNCHANGED)
                .setUnquotedCasing(Casing.UNCHANGED)
                .setCaseSensitive(false)
                .build();
            SqlParser parser = SqlParser.create(wrappedDef, parserConfig);
            SqlNode parsed = parser.parseStmt();
            // parseStmt throws on a body the grammar rejects; the cast relies on the wrapper
            // always making the statement a CREATE PROCEDURE.
            SqlCreateProcedure tempProc = (SqlCreateProcedure) parsed;
            SqlNodeList stmtList = tempProc.getStatementList();

            if (stmtList == null || stmtList.size() == 0) {
                throw new RuntimeException("Failed to parse procedural procedure body");
            }

            // Build endpoint options
            Map<String, String> execOptions = new HashMap<>(rootSchema.getQueryPlanner().getEndpointOptions());
            // The options start as a copy of the planner's endpoint options, so the entries added
            // below stay out of the shared map; the copy is taken after auth_username was removed,
            // so it lacks that key.
            execOptions.put("current_schema", rootSchema.getQueryPlanner().getPlannerSettings().getDefaultSchema());
            String clientEncoding = rootSchema.getQueryPlanner().getPlannerSettings().getEncoding();
            if (clientEncoding != null && !clientEncoding.isEmpty()) {
                execOptions.put("encoding", clientEncoding);
            }
            // execute_as is taken from the first metadata entry only, and an empty value is
            // ignored.
            if (additionalInfo != null && !additionalInfo.isEmpty()) {
                String executeAs = additionalInfo.get(0).get("execute_as");
                if (executeAs != null && !executeAs.isEmpty()) {
                    execOptions.put("execute_as", executeAs);
                }
            }
            if (parameters != null && parameters.size() > 0) {
                // Placeholder parameters are kept above, so they reach this step and are rejected
                // here with any other non-literal argument.
                String pjson = buildParametersJson(parameters);
                // buildParametersJson returns null only for an empty list, and the size check
                // above already rules that case out.
                if (pjson != null && !pjson.isEmpty()) {
                    execOptions.put("query_parameters", pjson);
                }
            }

            // Transpile: either to Python or to AST JSON
            // Python mode is triggered by option: execution_mode = 'python'
            // Otherwise: use AST JSON interpreter
            String execMode = optionsMap.get("execution_mode");
            // Because option keys were lower-cased at construction and the value is compared
            // ignoring case, EXECUTION_MODE = 'PYTHON' also selects this mode.
            boolean usePython = execMode != null && execMode.equalsIgnoreCase("python");

            String astOrPython;
            if (usePython) {
                // Besides the Python code, the transpiler may return a final SELECT, which is
                // passed as final_select_sql only when it is non-empty.
                ProcedurePythonTranspiler.TranspileResult tr =
                    ProcedurePythonTranspiler.transpileFromStatementList(stmtList, paramNames);
                astOrPython = tr.pythonCode;
                execOptions.put("procedure_mode", "python");
                if (tr.finalSelectSql != null && !tr.finalSelectSql.isEmpty()) {
                    execOptions.put("final_select_sql", tr.finalSelectSql);
                }
            } else {
                // The serializer receives the wrapped text as well as the parsed statement list.
                astOrPython = ProcedureAstSerializer.serializeStatementList(stmtList, wrappedDef);
                execOptions.put("procedure_mode", "interpret");
            }

            List<EndpointOperator> relList = new ArrayList<>();
            // The plan's single operator, id 0, carries the code, the parameter names and every
            // option gathered above.
            ExecuteSqlProcOp procOp = new ExecuteSqlProcOp(0, astOrPython,
                paramNames, execOptions);
            relList.add(procOp);

            // The plan has empty SQL text and four empty lists; only the operator list and the
            // statement kind are filled.
            executionPlan = new ExecutionPlan(
                "", relList,
                new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(),
                "EXECUTE PROCEDURE", null, null, null, false);
        } else {
            // Batch planning receives the stored definition and the placeholder map, which is
            // empty unless every argument was a placeholder.
            executionPlan = EndpointOpUtil.getBatchPlan(procedureDefinition, rootSchema, EXECUTE_PROCEDURE, dynamicParameters);
        }
        rootSchema.getQueryPlanner().setPlannerSettings(originalPlannerSettings);

        // Literal arguments of a batch procedure become a JSON array on the plan; for example, (1,
        // NULL, 2.5) gives [ 1,null,2.5 ], with items joined by a bare comma.
        if (!isProcedural && parameters != null && parameters.size() > 0) {
            String parameters_json = "";
            List<SqlNode> parametersList = parameters.getList();
            for (SqlNode sqlNode : parametersList) {
                if (!parameters_json.isEmpty()) {
                    parameters_json += ",";
                }
                if (sqlNode instanceof SqlLiteral) {
                    SqlLiteral literal = (SqlLiteral) sqlNode;
                    // SQL NULL is written as the JSON literal null rather than as a quoted string.
                    if (literal.getTypeName() == SqlTypeName.NULL) {
                        parameters_json += "null";
                    } else {
                        SqlTypeFamily typeFamily = ((SqlLiteral) sqlNode).getTypeName().getFamily();
                        SqlTypeName typeName = ((SqlLiteral) sqlNode).getTypeName();
                        // Character and datetime literals are quoted as JSON strings; any other
                        // literal, such as a number or a boolean, is written as its value's text.
                        if (typeFamily.equals(SqlTypeFamily.NULL)
                                || typeFamily.equals(SqlTypeFamily.CHARACTER)
                                || SqlTypeFamily.DATETIME.getTypeNames().contains(typeName)) {
                            String inputString = ((SqlLiteral) sqlNode).getValue().toString();
                            // Surrounding single quotes are removed before double quotes are
                            // added, so 'abc' becomes "abc". Inner quotes and backslashes are
                            // escaped.
                            if (inputString.startsWith("\'")) {
                                inputString = inputString.replaceFirst("\'", "");
                            }
                            if (inputString.endsWith("\'")) {
                                inputString = inputString.substring(0, inputString.length() - 1);
                            }
                            parameters_json += "\"" + new String(JsonStringEncoder.getInstance().quoteAsString(inputString)) + "\"";
                        } else {
                            parameters_json += ((SqlLiteral) sqlNode).getValue().toString();
                        }
                    }
                } else {
                    // Any non-literal argument, such as an expression or an identifier, aborts
                    // planning here.
                    throw new RuntimeException("Only constant parameter could be passed to stored procedure");
                }
            }
            if (!parameters_json.isEmpty()) {
                parameters_json = "[ " + parameters_json + " ]";
                executionPlan.setParametersJson(parameters_json);
            }
        }
        } finally {
            if (rootSchema.getQueryPlanner().getPlannerSettings().getInternalSecureToken().isEmpty()) {
                rootSchema.getQueryPlanner().getEndpointOptions().put("auth_username", rootSchema.getQueryPlanner().getPlannerSettings().getAuthUserName());
            }
            // The default schema is cleared on every exit, even when it was never set above.
            rootSchema.getQueryPlanner().getPlannerContext().setProcedureDefaultSchema("");
        }
        // The plan's base table list is replaced by the single qualified procedure name, and the
        // procedure is registered as a query object tagged with PlannerUtils.SQL_PROC_EXECUTE.
        executionPlan.getBaseTableList().clear();
        executionPlan.getBaseTableList().add(qualifiedProcedureName);
        rootSchema.getQueryPlanner().addQueryObject(qualifiedProcedureName, new base_table_info(object_info_kind.stored_procedure, this.procedureName.toString(), ImmutableList.of(PlannerUtils.SQL_PROC_EXECUTE)));
        return executionPlan;
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        try {
            NameUtils.resolveObject(this.procedureName, rootSchema, object_info_kind.stored_procedure, false);
            HashMap<String, String> options = new HashMap<>();
            options.put("return_request_avro_json", "true");
            options.put("no_error_if_not_exists", "true");
            ShowSqlProcResponse showSqlProcResponse = new ShowSqlProcResponse();
            showSqlProcResponse = MetadataUtils.showSqlProc(this.procedureName.toString(), options, rootSchema.getQueryPlanner().getEndpointOptions());
            if (showSqlProcResponse != null
                    && showSqlProcResponse.getProcedureDefinitions() != null
                    && !showSqlProcResponse.getProcedureDefinitions().isEmpty()) {
                // Check if the SQL procedure exists but is marked as invalid
                String isInvalidStr = showSqlProcResponse.getAdditionalInfo().get(0).get("IS_INVALIDATED");
                if (isInvalidStr != null && isInvalidStr.equalsIgnoreCase("true")) {
                    throw new RuntimeException("Cannot query invalidated procedure: '" + this.procedureName + "'");
                }
                // Only the first returned entry supplies the definition, the qualified name and
                // the flags.
                procedureDefinition = showSqlProcResponse.getProcedureDefinitions().get(0);
                qualifiedProcedureName = showSqlProcResponse.getProcedureNames().get(0);
                additionalInfo = showSqlProcResponse.getAdditionalInfo();

                String request_avro_json = showSqlProcResponse.getAdditionalInfo().get(0).get("request_avro_json");
                if (request_avro_json != null && !request_avro_json.isEmpty()) {
                    ObjectMapper mapper = new ObjectMapper();
                    // The request JSON stored with the procedure is deserialized with Jackson to
                    // recover its creation options: default schema, parameter names and types,
                    // procedural flag and language.
                    create_sql_proc_internal_request obj = mapper.readValue(request_avro_json, create_sql_proc_internal_request.class);
                    savedDefaultSchema = obj.getOptions().get("current_schema");
                    paramNames = obj.getOptions().get("param_names");
                    paramTypes = obj.getOptions().get("param_types");
                    // Any value other than exactly "true" (the comparison is case-sensitive) keeps
                    // the procedure on the batch path.
                    isProcedural = "true".equals(obj.getOptions().get("is_procedural"));
                    String lang = obj.getOptions().get("procedure_language");
                    if (lang != null) procedureLanguage = lang;
                }
            } else {
                throw new RuntimeException("Couldn't find the procedure: '" + procedureName + "'");
            }
            // rootSchema is stored only after a successful lookup, and getExecutionPlan relies on
            // it being set.
            this.rootSchema = rootSchema;
        } catch (Exception e) {
            // Every failure, including the not-found and invalidated errors, is rethrown as a
            // RuntimeException that keeps only the message.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Both checks read only the first metadata entry and return false before validate has run.
     */
    public boolean hasExecuteAs() {
        return additionalInfo != null && additionalInfo.get(0).containsKey("execute_as");
    }

    public boolean hasRefreshOptions() {
        return additionalInfo != null && additionalInfo.get(0).containsKey("execute_interval");
    }

    /**
     * Builds a JSON array string from SqlNodeList parameters for passing via
     * endpoint options as query parameters.
     */
    private static String buildParametersJson(SqlNodeList parameters) {
        // Unlike the batch path's inline builder, this one separates items with ", " and returns
        // null for no arguments; for example, (1, NULL) gives [ 1, null ].
        if (parameters == null || parameters.size() == 0) return null;
        StringBuilder sb = new StringBuilder("[ ");
        List<SqlNode> paramsList = parameters.getList();
        for (int i = 0; i < paramsList.size(); i++) {
            SqlNode sqlNode = paramsList.get(i);
            if (i > 0) sb.append(", ");
            if (sqlNode instanceof SqlLiteral) {
                SqlLiteral literal = (SqlLiteral) sqlNode;
                if (literal.getTypeName() == SqlTypeName.NULL) {
                    sb.append("null");
                } else {
                    SqlTypeFamily typeFamily = literal.getTypeName().getFamily();
                    SqlTypeName typeName = literal.getTypeName();
                    if (typeFamily.equals(SqlTypeFamily.NULL)
                            || typeFamily.equals(SqlTypeFamily.CHARACTER)
                            || SqlTypeFamily.DATETIME.getTypeNames().contains(typeName)) {
                        String val = literal.getValue().toString();
                        if (val.startsWith("'")) val = val.substring(1);
                        if (val.endsWith("'")) val = val.substring(0, val.length() - 1);
                        sb.append("\"").append(JsonStringEncoder.getInstance().quoteAsString(val)).append("\"");
                    } else {
                        sb.append(literal.getValue().toString());
                    }
                }
            } else {
                // Dynamic params (?) and other non-literals have no value here
                throw new RuntimeException("Only constant parameter could be passed to stored procedure");
            }
        }
        sb.append(" ]");
        return sb.toString();
    }
}
