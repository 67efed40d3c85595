/*
 * Builds the plan for a CREATE PROCEDURE statement, and validate must run before getExecutionPlan
 * because validate fills the fields the plan reads. The constructor turns the refresh clauses and
 * generic options into one options map. validate cuts the procedure body out of the raw query
 * text, resolves the schema and procedure name, and sets current_schema. getExecutionPlan may add
 * a drop-if-exists operator, plans the body as a batch to learn which objects it uses, and ends
 * with one CreateSqlProcedureOp carrying the body, sorted dependencies and options.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.midadex.MidaDexException;
import com.midadex.protocol.base_table_info;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixQueryPlanner;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.PlannerUtils;
import com.talrotix.planner.utils.MVUnderConstructionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.calcite.parser.ParseException;
import org.apache.calcite.rel.rel2endpointop.CreateSqlProcedureOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOpUtil;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.tools.RelConversionException;
import org.apache.calcite.tools.ValidationException;

public class SqlCreateProcedure extends SqlDdl implements DirectSqlNodeExecution {
    /**
     * validate uses BEGIN and END to find where the procedure body starts and ends in the raw
     * query text.
     */
    public static final String CREATE_PROCEDURE = "CREATE PROCEDURE";
    public static final String BEGIN = "BEGIN";
    public static final String END = "END";

    private final SqlIdentifier procedureName;
    private final Map<String, String> options;
    private final boolean replaceable;
    /**
     * Holds the body text between BEGIN and the last END; it stays null until validate runs.
     */
    private String sqlStatement = null;
    private TalrotixSchema rootSchema;
    private final SqlNodeList statementList;
    private String schemaName;
    private String procName;
    /**
     * Default schema of the execute_as user; it stays null when no such user or schema was found.
     */
    private String savedDefaultSchema = null;

    /**
     * durationSeconds and expSeconds are unboxed in the checks below, so the parser must pass
     * non-null values for both.
     */
    public SqlCreateProcedure(SqlParserPos pos, SqlIdentifier procedureName, boolean replaceable, SqlNodeList queryList,
                              Long durationSeconds, SqlNode timestampLiteral, Long expSeconds, SqlNode expTimestampLiteral,
                              Map<String, String> genericOptions) {
        super(new SqlSpecialOperator(CREATE_PROCEDURE, SqlKind.OTHER_DDL), pos);
        this.procedureName = procedureName;
        this.replaceable = replaceable;
        options = new HashMap<>();

        this.statementList = queryList;

        // A start time is recorded only with a positive period, e.g. durationSeconds=600 gives
        // refresh_period "600", and the start literal is ignored when the period is 0.
        if (durationSeconds > 0) {
            options.put("refresh_period", durationSeconds.toString());

            if (timestampLiteral != null) {
                options.put("refresh_start_time", ((SqlCharStringLiteral) timestampLiteral).toValue());
            }
        }

        // A non-zero span takes precedence over the stop time, e.g. expSeconds=3600 stores
        // refresh_span "3600" and the stop literal is dropped.
        if (expSeconds != 0) {
            options.put("refresh_span", expSeconds.toString());
        } else if (expTimestampLiteral != null) {
            options.put("refresh_stop_time", ((SqlCharStringLiteral) expTimestampLiteral).toValue());
        }

        // Generic options are copied last, so any key they share with the refresh keys above
        // replaces the derived value.
        if (genericOptions != null && !genericOptions.isEmpty()) {
            options.putAll(genericOptions);
        }
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(procedureName);
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan()
            throws ParseException, SqlParseException, ValidationException, RelConversionException, MidaDexException, MVUnderConstructionException {
        // Operator ids come from this counter, and starting at -1 makes the first ++i give 0.
        int i = -1;

        List<EndpointOperator> relList = new ArrayList<>();

        // For a replaceable procedure, any existing procedure is dropped first, and
        // no_error_if_not_exists keeps a missing one from failing the plan.
        if (replaceable) {
            HashMap<String, String> clearOptions = new HashMap<>();
            clearOptions.put("no_error_if_not_exists", "true");

            ++i;
            EndpointOperator dropObjectOp = GenericEndpointOps.dropObject(i, getFinalObjectName(), object_info_kind.stored_procedure, clearOptions);
            relList.add(dropObjectOp);
        }

        // The execute_as user's schema is set on the planner context before the body is planned,
        // so unqualified names in the body resolve against it.
        if (savedDefaultSchema != null && !savedDefaultSchema.isEmpty()) {
            rootSchema.getQueryPlanner().getPlannerContext().setProcedureDefaultSchema(savedDefaultSchema);
        }

        ExecutionPlan executionPlan = EndpointOpUtil.getBatchPlan(sqlStatement, rootSchema, CREATE_PROCEDURE, ImmutableMap.of());
        // Any option key starting with "refresh", including one from the generic options, rules
        // out a parametrized body.
        if (executionPlan.isParametrized() && options.keySet().stream().anyMatch(x -> x.startsWith("refresh"))) {
            throw new RuntimeException("Parametrized procedures are not supported with periodic refresh options");
        }

        // Add all the objects that were used in the sql procedure to the proc dependencies

        List<String> objectsUsed = new ArrayList<>();

        if (executionPlan != null) {
            // The planner records every object the batch plan touched; only those whose kind falls
            // in the schema-to-stored_procedure ordinal range become dependencies.
            for (Map.Entry<String, base_table_info> object : rootSchema.getQueryPlanner().getQueryObjects().entrySet()) {
                int ordinal = object.getValue().getObjectKind().ordinal();
                // Only object kinds whose ordinals lie between schema and stored procedure are copied over,
                // so the order of the enum constants matters.
                if (ordinal >= object_info_kind.schema.ordinal() && ordinal <= object_info_kind.stored_procedure.ordinal()) {
                    objectsUsed.add(object.getKey());
                }
            }
            // Duplicates are removed and the names sorted, so the dependency list comes out the
            // same whatever order the planner recorded them in.
            objectsUsed = objectsUsed.stream().distinct().collect(Collectors.toList());
            Collections.sort(objectsUsed);
        }
        // The id is 1 when a drop operator was added and 0 otherwise; the drop operator, if any,
        // is handed to the create operator as its predecessor.
        CreateSqlProcedureOp sqlProcedure = new CreateSqlProcedureOp(++i,
                relList.size() > 0 ? relList.get(0) : null,
                procName,
                schemaName,
                sqlStatement,
                objectsUsed,
                options);
        relList.add(sqlProcedure);

        return new ExecutionPlan(
                rootSchema.getQueryPlanner().getQuery(),
                relList,
                null,
                null,
                null,
                ImmutableList.of(getFinalObjectName()),
                getStatementKind(),
                null,
                null,
                null,
                false
        );
    }

    /**
     * Cuts the body from the raw query, e.g. "BEGIN x END" puts BEGIN at 0 and END at 8, so
     * substring(5, 7) yields " x" and the character just before END is dropped.
     */
    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner)
            throws MidaDexException {

        TalrotixQueryPlanner queryPlanner = rootSchema.getQueryPlanner();
        String query = queryPlanner.getQuery().toUpperCase();
        Matcher beginMatcher = Pattern.compile("\\b" + BEGIN + "\\b", Pattern.CASE_INSENSITIVE).matcher(queryPlanner.getQuery());
        int startIndex = beginMatcher.find() ? beginMatcher.start() : -1;
        int lastEndIndex = query.lastIndexOf(END);

        sqlStatement = queryPlanner.getQuery().substring(startIndex + BEGIN.length(), lastEndIndex - 1);
        this.rootSchema = rootSchema;

        // After resolution the identifier must have at least two parts, because the last is read
        // as the procedure name and the one before it as the schema.
        NameUtils.resolveNewObject(procedureName, rootSchema, false);

        procName = procedureName.names.get(procedureName.names.size() - 1);

        schemaName = procedureName.names.get(procedureName.names.size() - 2);

        // Names starting with "#" are rejected.
        if (procName.startsWith("#")) {
            throw new RuntimeException("Temporary SQL procedures are not allowed: " + procName + ".");
        }

        // Temporary tables are turned off in the shared planner settings before the body is
        // planned in getExecutionPlan.
        queryPlanner.getPlannerSettings().setTemporaryTablesEnabled(false);

        // A non-empty execute_as user supplies the default schema for current_schema; an empty or
        // unknown user leaves savedDefaultSchema null.
        if (options.get("execute_as") != null) {
            String execute_as = options.get("execute_as");
            if (!execute_as.isEmpty()) {
                savedDefaultSchema = PlannerUtils.getDfltSchemaOfUsr(execute_as, rootSchema.getQueryPlanner().getEndpointOptions());
            }

            if (savedDefaultSchema != null) {
                options.put("current_schema", savedDefaultSchema);
            }
        }

        // Without an execute_as schema, current_schema falls back to the session's default schema,
        // so the key is set on every path.
        if (savedDefaultSchema == null) {
            options.put("current_schema", rootSchema.getQueryPlanner().getPlannerSettings().getDefaultSchema());
        }
    }

    /**
     * The value is only meaningful after validate has set schemaName and procName, and
     * getExecutionPlan uses it for both the drop target and the reported object.
     */
    public String getFinalObjectName() {
        return schemaName + "." + procName;
    }
}
