package org.apache.calcite.sql.ddl.create;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.midadex.MidaDexException;
import com.midadex.protocol.base_table_info;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixQueryPlanner;
import com.talrotix.planner.PlannerUtils;
import com.talrotix.planner.catalog.TalrotixSchema;
import com.talrotix.planner.catalog.NameUtils;
import com.talrotix.planner.procedure.ProcedureAstSerializer;
import com.talrotix.planner.utils.MVUnderConstructionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import org.apache.calcite.sql.ddl.DirectSqlNodeExecution;
import org.apache.calcite.sql.ddl.execute.SqlExecuteProcedure;
import org.apache.calcite.sql.ddl.procedural.ProceduralValidation;
import org.apache.calcite.sql.ddl.procedural.SqlCloseCursor;
import org.apache.calcite.sql.ddl.procedural.SqlDeclareCursor;
import org.apache.calcite.sql.ddl.procedural.SqlDeclareVariable;
import org.apache.calcite.sql.ddl.procedural.SqlDynamicExecute;
import org.apache.calcite.sql.ddl.procedural.SqlFetchCursor;
import org.apache.calcite.sql.ddl.procedural.SqlForQueryStatement;
import org.apache.calcite.sql.ddl.procedural.SqlForStatement;
import org.apache.calcite.sql.ddl.procedural.SqlGetDiagnostics;
import org.apache.calcite.sql.ddl.procedural.SqlIfStatement;
import org.apache.calcite.sql.ddl.procedural.SqlProceduralBlock;
import org.apache.calcite.sql.ddl.procedural.SqlRaiseStatement;
import org.apache.calcite.sql.ddl.procedural.SqlVariableAssignment;
import org.apache.calcite.sql.ddl.procedural.SqlWhileStatement;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.tools.RelConversionException;
import org.apache.calcite.tools.ValidationException;

/**
 * Visits and validates <code>CREATE OR REPLACE PROCEDURE</code> calls.
 * <p>
 * Validation:
 * <ol>
 * <li>Check that the statements in the procedure are valid.</li>
 * </ol>
 *
 * @see DirectSqlNodeExecution
 */
public class SqlCreateProcedure extends SqlDdl implements DirectSqlNodeExecution
{
    public static final String CREATE_PROCEDURE = "CREATE PROCEDURE";
    public static final String BEGIN = "BEGIN";
    public static final String END = "END";

    private final SqlIdentifier procedureName;
    private final Map<String, String> options;
    private final boolean replaceable;


    // Keep the original statements that were parsed and verified.
    private String sqlStatement = null;

    // Root schema saved during validate.
    private TalrotixSchema rootSchema;


    private final SqlNodeList statementList;

    /**
     * Parsed parameter declarations from procedure parameter list.
     * Empty list means legacy style (BEGIN ... END, no parameters).
     */
    private final List<SqlNode> procedureParameters;

    /**
     * Procedure language: "SQL" (default), or another language name.
     */
    private final String procedureLanguage;

    private String schemaName;
    private String procName;

    private String savedDefaultSchema = null;

    /**
     * Creates a SqlCreateProcedure.
     *
     * @param pos  position
     * @param name procedure name
     * @param replace whether to replace an existing procedure
     * @param stmts statement list
     * @param refreshPeriod refresh period in seconds
     * @param refreshStart refresh start time
     * @param refreshSpan refresh span in seconds
     * @param refreshStop refresh stop time
     * @param options generic options
     */
    public SqlCreateProcedure(final SqlParserPos pos, final SqlIdentifier name, final boolean replace,
                              final SqlNodeList stmts,
                              final Long refreshPeriod, final SqlNode refreshStart,
                              final Long refreshSpan, final SqlNode refreshStop,
                              final Map<String, String> options)
    {
        this(pos, name, replace, stmts, refreshPeriod, refreshStart, refreshSpan, refreshStop, options, new ArrayList<>(), "SQL");
    }

    /**
     * Creates a SqlCreateProcedure with parameter declarations.
     *
     * @param pos  position
     * @param name procedure name
     * @param replace whether to replace an existing procedure
     * @param stmts statement list
     * @param refreshPeriod refresh period in seconds
     * @param refreshStart refresh start time
     * @param refreshSpan refresh span in seconds
     * @param refreshStop refresh stop time
     * @param options generic options
     * @param procedureParameters parameter declarations (null for legacy style)
     */
    public SqlCreateProcedure(final SqlParserPos pos, final SqlIdentifier name, final boolean replace,
                              final SqlNodeList stmts,
                              final Long refreshPeriod, final SqlNode refreshStart,
                              final Long refreshSpan, final SqlNode refreshStop,
                              final Map<String, String> options,
                              final List<SqlNode> procedureParameters)
    {
        this(pos, name, replace, stmts, refreshPeriod, refreshStart, refreshSpan, refreshStop, options, procedureParameters, "SQL");
    }

    /**
     * Creates a SqlCreateProcedure with parameter declarations and language support.
     *
     * @param pos  position
     * @param name procedure name
     * @param replace whether to replace an existing procedure
     * @param stmts statement list (may be null)
     * @param refreshPeriod refresh period in seconds
     * @param refreshStart refresh start time
     * @param refreshSpan refresh span in seconds
     * @param refreshStop refresh stop time
     * @param options generic options
     * @param procedureParameters parameter declarations (null for legacy style)
     * @param procedureLanguage procedure language; null means "SQL"
     */
    public SqlCreateProcedure(final SqlParserPos pos, final SqlIdentifier name, final boolean replace,
                              final SqlNodeList stmts,
                              final Long refreshPeriod, final SqlNode refreshStart,
                              final Long refreshSpan, final SqlNode refreshStop,
                              final Map<String, String> options,
                              final List<SqlNode> procedureParameters,
                              final String procedureLanguage)
    {
        super(new SqlSpecialOperator(CREATE_PROCEDURE, SqlKind.OTHER_DDL), pos);
        this.procedureName = name;
        this.replaceable = replace;
        // This is a fresh map, so the keys added later in validate and getExecutionPlan never
        // reach the caller's map.
        this.options = new HashMap<>();
        this.statementList = stmts;
        this.procedureParameters = (procedureParameters != null) ? procedureParameters : new ArrayList<>();
        this.procedureLanguage = (procedureLanguage != null) ? procedureLanguage : "SQL";

        // Convert refresh parameters into periodic refresh options.
        if (refreshPeriod > 0)
        {
            this.options.put("refresh_period", refreshPeriod.toString());
            // Set a refresh start time if it's supplied.
            if (refreshStart != null)
            {
                // The start time must be a character literal, or this cast throws
                // ClassCastException.
                this.options.put("refresh_start_time", ((SqlCharStringLiteral)refreshStart).toValue());
            }
        }
        // refreshSpan is unboxed, as refreshPeriod is above, so neither may be null. A nonzero
        // span takes precedence, and any stop time is then ignored.
        if (refreshSpan != 0)
        {
            // Preference: check for span.
            this.options.put("refresh_span", refreshSpan.toString());
        }
        else
        {
            // Next: check for a stop time.
            if (refreshStop != null)
            {
                this.options.put("refresh_stop_time", ((SqlCharStringLiteral)refreshStop).toValue());
            }
        }

        // Now merge in the additional options
        if ((options != null) && !options.isEmpty())
        {
            // Caller options are merged last, so an explicit refresh_* key overrides the value
            // derived from the refresh arguments.
            this.options.putAll(options);
        }
    }

    public List<SqlNode> getProcedureParameters() {
        return procedureParameters;
    }

    public SqlNodeList getStatementList() {
        return statementList;
    }

    /**
     * Returns true if this procedure was declared with parameters,
     * false if legacy style (BEGIN...END with no parameters).
     */
    public boolean hasParameters() {
        return procedureParameters != null && !procedureParameters.isEmpty();
    }

    @Override
    public List<SqlNode> getOperandList()
    {
        return ImmutableList.of(procedureName);
    }

    @Override
    public String getStatementKind()
    {
        return getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan()
            throws ParseException, SqlParseException, ValidationException,
            RelConversionException, MidaDexException, MVUnderConstructionException
    {

        // The counter starts at -1, so the first operator gets 0. With replace, the drop is 0 and
        // the create is 1; otherwise the create is 0.
        int i = -1;
        List<EndpointOperator> relList = new ArrayList<>();

        // Check if we need to first delete the outstanding procedure (if any) with this name.
        if (replaceable)
        {
            HashMap<String, String> clearOptions = new HashMap<>();
            // Replace must also succeed when no procedure of this name exists yet.
            clearOptions.put("no_error_if_not_exists", "true");

            EndpointOperator dropObjectOp =  GenericEndpointOps.dropObject(++i, getFinalObjectName(),
                                                                           object_info_kind.stored_procedure, clearOptions);
            relList.add(dropObjectOp);
        }

        // savedDefaultSchema, rootSchema, procName, schemaName and sqlStatement are all set in
        // validate, so validate must run before this method. Setting the schema here makes the
        // batch planning below resolve names against the execute_as user's default schema.
        if ((savedDefaultSchema != null) && !savedDefaultSchema.isEmpty())
        {
            // Replace the default schema for creating the procedure with the one had by the executing user
            rootSchema.getQueryPlanner().getPlannerContext().setProcedureDefaultSchema(savedDefaultSchema);
        }

        // Determine if this procedure is procedural rather than executed as a batch:
        // procedures with parameters or with procedural statements.
        boolean hasProcedural = hasParameters();
        if (!hasProcedural && statementList != null) {
            for (SqlNode stmt : statementList) {
                // Only top-level statements are inspected. A single match is enough to switch from
                // batch execution to procedural handling.
                if ((stmt instanceof SqlProceduralBlock)
                    || (stmt instanceof SqlIfStatement)
                    || (stmt instanceof SqlWhileStatement)
                    || (stmt instanceof SqlForStatement)
                    || (stmt instanceof SqlForQueryStatement)
                    || (stmt instanceof SqlVariableAssignment)
                    || (stmt instanceof SqlGetDiagnostics)
                    || (stmt instanceof SqlDynamicExecute)
                    || (stmt instanceof SqlRaiseStatement)
                    || (stmt instanceof SqlDeclareCursor)
                    || (stmt instanceof SqlFetchCursor)
                    || (stmt instanceof SqlCloseCursor)
                    || (stmt instanceof SqlExecuteProcedure)) {
                    hasProcedural = true;
                    break;
                }
            }
        }

        // When the planner setting is enabled, a query before the last statement
        // makes the procedure procedural.
        if (!hasProcedural && statementList != null && statementList.size() > 1
            && rootSchema.getQueryPlanner().getPlannerSettings().isProcedureReturnFinalSelect()) {
            // The last statement is skipped, so a lone trailing SELECT keeps the batch form. For
            // SELECT; INSERT; SELECT, the first SELECT makes the procedure procedural.
            for (int si = 0; si < statementList.size() - 1; si++) { // all except last
                SqlNode s = statementList.get(si);
                if (s != null && s.isA(SqlKind.QUERY)) {
                    hasProcedural = true;
                    break;
                }
            }
        }

        ExecutionPlan executionPlan;
        if (hasProcedural) {
            // Run early validations that can catch bad input quickly.
            ProceduralValidation.checkUnsupportedTypes(procedureParameters, statementList);
            ProceduralValidation.checkDuplicateDeclarations(procedureParameters, statementList);
            ProceduralValidation.checkParameterModes(procedureParameters);
        }

        if (hasProcedural && statementList != null) {
            // Procedural body: validate the extracted SQL as a batch and use an empty plan.
            Map<String, String> varTypes = new java.util.LinkedHashMap<>();
            for (SqlNode param : procedureParameters) {
                // Every parameter is cast to SqlDeclareVariable. A parameter without a declared
                // type is recorded as VARCHAR for validation only.
                SqlDeclareVariable dv = (SqlDeclareVariable) param;
                varTypes.put(dv.getVariableNameString(),
                        dv.getDataType() != null ? dv.getDataType().toString() : "VARCHAR");
            }
            // Use full original query text from the planner, not just the body region.
            String fullQueryText = (rootSchema != null) ? rootSchema.getQueryPlanner().getQuery() : this.sqlStatement;
            ProceduralValidation proceduralValidation = new ProceduralValidation(rootSchema, fullQueryText);
            String validationBatch = proceduralValidation.extractSqlForValidation(statementList, varTypes);
            if (validationBatch != null && !validationBatch.isEmpty()) {
                // The plan is discarded. The call is made only so that an invalid extracted batch
                // throws here. An empty or null batch skips this check.
                EndpointOpUtil.getBatchPlan(validationBatch, this.rootSchema, CREATE_PROCEDURE, ImmutableMap.of());
            }
            // A procedural body gets an empty plan, so it is never reported as parametrized and
            // skips the refresh check below.
            executionPlan = new ExecutionPlan("", new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), CREATE_PROCEDURE, null, null, null, false);
        } else {
            executionPlan = EndpointOpUtil.getBatchPlan(this.sqlStatement, this.rootSchema, CREATE_PROCEDURE, ImmutableMap.of());
        }

        // Do not allow creation of parametrized procedures with periodic refresh.
        if (!hasProcedural && executionPlan.isParametrized() && options.keySet().stream().anyMatch(x -> x.startsWith("refresh")))
        {
            // Any option key beginning with "refresh" counts, including keys merged from the
            // caller's options.
            throw new RuntimeException("Parametrized procedures are not supported with periodic refresh options");
        }

        // Collect all the objects used inside the procedure.
        List<String> objectsUsed = new ArrayList<String>();
        if (executionPlan != null)
        {
            for (Map.Entry<String, base_table_info> object : rootSchema.getQueryPlanner().getQueryObjects().entrySet())
            {
                int ordinal = object.getValue().getObjectKind().ordinal();
                // This range check depends on the declaration order of object_info_kind. Every
                // kind declared from schema through stored_procedure, inclusive, is recorded, so
                // reordering that enum changes which objects are listed.
                if ((ordinal >= object_info_kind.schema.ordinal()) && (ordinal <= object_info_kind.stored_procedure.ordinal()))
                {
                    objectsUsed.add(object.getKey());
                }
            }

            // Removing duplicates and then sorting gives a stable, duplicate-free list regardless
            // of the iteration order of the query-object map.
            objectsUsed = objectsUsed.stream().distinct().collect(Collectors.toList());
            Collections.sort(objectsUsed);
        }

        // For procedural procedures, mark them and append the procedure language to options.
        if (hasProcedural)
        {
            // These are written into the same options map that is passed to the create operator,
            // so repeated calls overwrite rather than accumulate.
            options.put("is_procedural", "true");
            options.put("procedure_language", this.procedureLanguage);
        }

        // When the procedure has parameters, serialize their names, types and modes into options.
        if (hasParameters())
        {
            StringBuilder sbNames = new StringBuilder();
            StringBuilder sbTypes = new StringBuilder();
            StringBuilder sbMidadexTypes = new StringBuilder();
            StringBuilder sbModes = new StringBuilder();
            boolean hasNonInParams = false;
            for (SqlNode p : procedureParameters)
            {
                SqlDeclareVariable dv = (SqlDeclareVariable) p;
                // The four strings are parallel, comma-separated lists with one entry per
                // parameter in declaration order. For example, names "a,b", types
                // "INTEGER,VARCHAR" and modes "IN,OUT".
                if (sbNames.length() > 0)
                {
                    sbNames.append(",");
                    sbTypes.append(",");
                    sbMidadexTypes.append(",");
                    sbModes.append(",");
                }
                sbNames.append(dv.getVariableNameString());
                sbTypes.append(dv.getDataType() != null ? dv.getDataType().toString() : "VARCHAR");
                sbMidadexTypes.append(ProcedureAstSerializer.getMidadexCoreTypeName(dv.getDataType()));
                sbModes.append(dv.getParamMode().name());
                if (dv.getParamMode() != SqlDeclareVariable.ParamMode.IN)
                {
                    hasNonInParams = true;
                }
            }
            options.put("param_names", sbNames.toString());
            options.put("param_types", sbTypes.toString());
            options.put("param_midadex_types", sbMidadexTypes.toString());
            // Only emit param_modes when at least one param is not IN
            if (hasNonInParams)
            {
                // When this key is absent, every parameter was declared IN.
                options.put("param_modes", sbModes.toString());
            }
        }

        // Issue the CREATE-SQL-PROCEDURE command.
        EndpointOperator sqlProcedure = new CreateSqlProcedureOp(++i, ((relList.size() > 0) ? relList.get(0) : null), procName, schemaName, this.sqlStatement, objectsUsed, options);
        relList.add(sqlProcedure);

        // The full query text is reported, and the only output object is the schema-qualified
        // procedure name.
        return new ExecutionPlan(rootSchema.getQueryPlanner().getQuery(), relList, null, null, null, ImmutableList.of(getFinalObjectName()), getStatementKind(), null, null, null, false);
    }

    @Override
    public void validate(TalrotixSchema rootSchema,
                         final Planner planner) throws MidaDexException
    {
        TalrotixQueryPlanner queryPlanner = rootSchema.getQueryPlanner();

        // Extract the sql-statements from the passed input statement.
        final String query = queryPlanner.getQuery();
        final int iBegin = PlannerUtils.indexOfKeyword(query, BEGIN, false);
        final int iDeclare = PlannerUtils.indexOfKeyword(query, "DECLARE", false);
        // The second argument to substring is an end index, not a length. Without a DECLARE, iEnd
        // - 1 also drops the one character just before END. If BEGIN is found at 19 and END at 35,
        // the body is characters 24 to 33.
        final int iEnd = PlannerUtils.indexOfKeyword(query, END, true);
        // With DECLARE before BEGIN, keep the DECLARE segment up to and including END.
        final int iStart = (iDeclare > 0 && iDeclare < iBegin) ? iDeclare : iBegin + BEGIN.length();
        final int iLength = (iDeclare > 0 && iDeclare < iBegin) ? (iEnd + END.length()) : (iEnd - 1);
        // The extracted text is what gets stored as the procedure body and is what the
        // non-procedural path plans as a batch.
        this.sqlStatement = query.substring(iStart, iLength);


        // Save for later use
        this.rootSchema = rootSchema;
        NameUtils.resolveNewObject(procedureName, rootSchema, false);
        // After resolution the name must have at least two parts, schema then procedure, or these
        // lookups fail with an index error.
        procName = procedureName.names.get(procedureName.names.size() - 1);
        schemaName = procedureName.names.get(procedureName.names.size() - 2);

        // Validate that the procedure name does not start with an invalid prefix
        if (procName.startsWith("#"))
        {
            // A leading "#" is rejected because it marks a temporary object name.
            throw new RuntimeException("Temporary SQL procedures are not allowed: "+procName+".");
        }

        // This disables temporary tables for the rest of planning of this statement.
        queryPlanner.getPlannerSettings().setTemporaryTablesEnabled(false);

        // Set the current schema option, preferring the default schema of the execute_as user.
        if (options.get("execute_as") != null)
        {
            String execute_as = options.get("execute_as");
            if (!execute_as.isEmpty())
            {
                // An empty execute_as leaves savedDefaultSchema null, so the planner default
                // schema is used below.
                this.savedDefaultSchema = PlannerUtils.getDfltSchemaOfUsr(execute_as, rootSchema.getQueryPlanner().getEndpointOptions());
            }

            if (this.savedDefaultSchema != null)
            {
                // set the expected current schema to the dflt schema
                options.put("current_schema", this.savedDefaultSchema);
            }
        }

        // This also applies when execute_as is set but no default schema was found for that user.
        if (this.savedDefaultSchema == null) // if execute_as is not set (or no user specified) use the planner's default schema
        {
            options.put("current_schema", rootSchema.getQueryPlanner().getPlannerSettings().getDefaultSchema());
        }
    }

    /**
     * Return the fully-qualified procedure-name.
     *
     * @return the procedure-name
     */
    public String getFinalObjectName()
    {
        return schemaName + "." + procName;
    }
}
