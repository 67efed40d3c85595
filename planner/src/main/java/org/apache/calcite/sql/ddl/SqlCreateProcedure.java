/*
 * Models a CREATE [OR REPLACE] PROCEDURE statement and turns it into the operators that store the
 * procedure. The constructor gathers refresh and generic options. validate must run before
 * getExecutionPlan because it cuts the body text out of the query, keeps the root schema, splits
 * the resolved name into schema and procedure parts, and records the schema the body runs under.
 * getExecutionPlan then decides whether the body is procedural. A procedural body is only checked
 * by planning a validation batch; any other body is planned as a batch. It then adds parameter and
 * procedural metadata to the options and returns an optional drop operator followed by the create
 * operator.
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
import com.talrotix.planner.ProcedureAstSerializer;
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
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.tools.RelConversionException;
import org.apache.calcite.tools.ValidationException;

/**
 * Parse tree for {@code CREATE PROCEDURE} statement.
 */
public  class SqlCreateProcedure extends SqlDdl implements DirectSqlNodeExecution
{
    /**
     * The operator name, also returned as the statement kind and passed to batch planning; BEGIN
     * and END are the keywords validate uses to find the body.
     */
    public static final String CREATE_PROCEDURE = "CREATE PROCEDURE";
    public static final String BEGIN = "BEGIN";
    public static final String END = "END";
    private final SqlIdentifier procedureName;
    /**
     * Options stored with the procedure, filled in three stages: the constructor adds refresh and
     * generic options, validate adds current_schema, and getExecutionPlan adds procedural and
     * parameter metadata.
     */
    private final Map<String, String> options;


    private final boolean replaceable;
    /**
     * Body text cut from the query by validate; it stays null until validate has run.
     */
    private String sqlStatement = null;
    /**
     * Set by validate and dereferenced throughout getExecutionPlan, so validate has to be called
     * first.
     */
    private TalrotixSchema rootSchema;
    private final SqlNodeList statementList;
    private final List<SqlNode> procedureParameters;
    private final String procedureLanguage;

    // Details parsed out from the full name (procedure name is multiple path names)
    private String schemaName;
    /**
     * Both name parts are taken from the resolved identifier in validate and joined by
     * getFinalObjectName.
     */
    private String procName;
    /**
     * Default schema of the execute_as user, looked up in validate; when non-empty,
     * getExecutionPlan makes it the planner's procedure default schema before the body is planned.
     */
    private String savedDefaultSchema = null;

    /**
     * Form without parameters: delegates with an empty parameter list and the language "SQL".
     */
    public SqlCreateProcedure(SqlParserPos pos, SqlIdentifier procedureName,
        boolean replaceable, SqlNodeList queryList,
        Long durationSeconds, SqlNode timestampLiteral,
        Long expSeconds, SqlNode expTimestampLiteral,
        Map<String, String> genericOptions) {
            this( pos, procedureName, replaceable, queryList,
                durationSeconds, timestampLiteral,
                expSeconds, expTimestampLiteral,
                genericOptions, new ArrayList<>(), "SQL" );
    }

    /**
     * Same as the full constructor, with the language fixed to "SQL".
     */
    public SqlCreateProcedure(SqlParserPos pos, SqlIdentifier procedureName,
        boolean replaceable, SqlNodeList queryList,
        Long durationSeconds, SqlNode timestampLiteral,
        Long expSeconds, SqlNode expTimestampLiteral,
        Map<String, String> genericOptions,
        List<SqlNode> procedureParameters) {
            this( pos, procedureName, replaceable, queryList,
                durationSeconds, timestampLiteral,
                expSeconds, expTimestampLiteral,
                genericOptions, procedureParameters, "SQL" );
    }

    public SqlCreateProcedure(SqlParserPos pos, SqlIdentifier procedureName,
        boolean replaceable, SqlNodeList queryList,
        Long durationSeconds, SqlNode timestampLiteral,
        Long expSeconds, SqlNode expTimestampLiteral,
        Map<String, String> genericOptions,
        List<SqlNode> procedureParameters,
        String procedureLanguage) {
      // The kind is OTHER_DDL, and the operator's name "CREATE PROCEDURE" is what getStatementKind
      // reports.
      super(new SqlSpecialOperator(CREATE_PROCEDURE,
          SqlKind.OTHER_DDL), pos);
      this.procedureName = procedureName;
      this.replaceable = replaceable;
      options = new HashMap<>();
      this.statementList = queryList;
      // A null parameter list becomes an empty list, so the loops and hasParameters in
      // getExecutionPlan can iterate it without a null check.
      this.procedureParameters = procedureParameters != null
          ? procedureParameters : new ArrayList<>();
      this.procedureLanguage = procedureLanguage != null
          ? procedureLanguage : "SQL";
      // A refresh period is stored only when it is positive, and the start time only alongside a
      // period; for example, 3600 with a literal gives refresh_period "3600" plus
      // refresh_start_time set to the literal's text.
      if( durationSeconds > 0 ) {
          options.put( "refresh_period", durationSeconds.toString() );
          if( timestampLiteral != null ) {
              options.put( "refresh_start_time", ( (SqlCharStringLiteral)timestampLiteral).toValue() );
          }
      }
      // At most one end bound is stored: a nonzero span wins, and the stop timestamp is used only
      // when the span is 0.
      if( expSeconds != 0) {
          options.put("refresh_span", expSeconds.toString() );
      } else if( expTimestampLiteral != null ) {
          options.put("refresh_stop_time", ((SqlCharStringLiteral)expTimestampLiteral).toValue() );
      }
      // Generic options go in last, so a generic key with the same name replaces a refresh value
      // set above.
      if( genericOptions != null && !genericOptions.isEmpty() ) {
        options.putAll( genericOptions );
      }

    }

    /** Returns the procedure parameters (for stored procedures). */
    public List<SqlNode> getProcedureParameters() {
        return procedureParameters;
    }

    /** Returns the statement list. */
    public SqlNodeList getStatementList() {
        return statementList;
    }

    /** Returns true if this procedure declares any parameters. */
    public boolean hasParameters() {
        return procedureParameters != null && !procedureParameters.isEmpty();
    }


    @Override public List<SqlNode> getOperandList() {
        // Only the name is an operand; the statements and parameters are kept in fields instead.
        return ImmutableList.of(procedureName);
    }

    @Override
    public String getStatementKind() {
        return this.getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() throws
        ParseException, SqlParseException, ValidationException, RelConversionException, MidaDexException, MVUnderConstructionException {
            // Each operator gets the next index through ++i, so the drop is 0 and the create is 1
            // under OR REPLACE; otherwise the create is 0.
            int i = -1;
            List<EndpointOperator> relList = new ArrayList<>();

            // In SQL procedures, or OR REPLACE - drop first
            if( replaceable )
            {
                // The drop is told a missing procedure is not an error, so OR REPLACE also works
                // when nothing exists yet.
                HashMap<String, String> clearOptions = new HashMap<>();
                clearOptions.put("no_error_if_not_exists", "true"); // if does not exist -> this is not an error for CREATE OR REPLACE
                EndpointOperator dropObjectOp = GenericEndpointOps.dropObject( ++i
                    , getFinalObjectName(), object_info_kind.stored_procedure, clearOptions);
                relList.add( dropObjectOp );
            }

            // Unqualified names in the body are then resolved against the execute_as user's schema
            // rather than the caller's.
            if( savedDefaultSchema != null && !savedDefaultSchema.isEmpty() ) {
                // Set the current schema to the one in effect when creating the procedure
                rootSchema.getQueryPlanner().getPlannerContext().setProcedureDefaultSchema(savedDefaultSchema);
            }

            // Check if procedural - either has params or contains procedural statements
            boolean hasProcedural = hasParameters();
            // A body is procedural if it declares parameters or if any top-level statement is one
            // of these node types; statements nested inside those nodes are not examined here.
            if( !hasProcedural && statementList != null ) {
                for( org.apache.calcite.sql.SqlNode node : statementList ) {
                    if( node instanceof SqlProceduralBlock
                        || node instanceof SqlIfStatement
                        || node instanceof SqlWhileStatement
                        || node instanceof SqlForStatement
                        || node instanceof SqlForQueryStatement
                        || node instanceof SqlVariableAssignment
                        || node instanceof SqlGetDiagnostics
                        || node instanceof SqlDynamicExecute
                        || node instanceof SqlRaiseStatement
                        || node instanceof SqlDeclareCursor
                        || node instanceof SqlFetchCursor
                        || node instanceof SqlCloseCursor
                        || node instanceof SqlExecuteProcedure ) {
                        hasProcedural = true;
                        break;
                    }
                }
            }
            // With the final-select setting, a query before the last statement
            // also makes the procedure procedural
            if( !hasProcedural && statementList != null && statementList.size() > 1 ) {
                // For example, with the setting on, [SELECT, INSERT] becomes procedural, while
                // [INSERT, SELECT] or a single statement does not, because the last statement is
                // never checked.
                TalrotixQueryPlanner qp = rootSchema.getQueryPlanner();
                if( qp.getPlannerSettings().isProcedureReturnFinalSelect() ) {
                    for( int si = 0; si < statementList.size() - 1; si++ ) {
                        org.apache.calcite.sql.SqlNode node = statementList.get( si );
                        if( node != null && node.isA( org.apache.calcite.sql.SqlKind.QUERY ) ) {
                            hasProcedural = true;
                            break;
                        }
                    }
                }
            }

            // Semantic validation for procedural procedures
            if( hasProcedural ) {
                // These semantic checks run only for procedural bodies.
                ProceduralValidation.checkUnsupportedTypes(procedureParameters, statementList);
                ProceduralValidation.checkDuplicateDeclarations(procedureParameters, statementList);
                // Validate parameter modes (IN/OUT/INOUT)
                ProceduralValidation.checkParameterModes( procedureParameters );
            }

            ExecutionPlan executionPlan;
            if( hasProcedural && statementList != null ) {
                // Procedural SQL: extract validation SQL and validate statements
                // but don't plan for non-procedural execution (BEGIN/END isn't supported)
                Map< String, String > varTypes = new java.util.LinkedHashMap<>();
                // Every parameter is cast to SqlDeclareVariable; the map keeps declaration order
                // and falls back to the type text "VARCHAR" when no type is declared.
                for( SqlNode param : procedureParameters ) {
                    SqlDeclareVariable dv = (SqlDeclareVariable) param;
                    varTypes.put( dv.getVariableNameString(),
                        dv.getDataType() != null ? dv.getDataType().toString() : "VARCHAR" );
                }
                // Prefer the full query text from the query planner
                String fullQueryText = (rootSchema != null)
                    ? rootSchema.getQueryPlanner().getQuery() : sqlStatement;
                // The batch is planned only so that planning errors surface here; its result is
                // discarded.
                String validationBatch = new ProceduralValidation( rootSchema, fullQueryText )
                    .extractSqlForValidation( statementList, varTypes );
                if( validationBatch != null && !validationBatch.isEmpty() ) {
                    EndpointOpUtil.getBatchPlan( validationBatch, rootSchema, CREATE_PROCEDURE, ImmutableMap.of() );
                }
                // An empty placeholder plan stands in so the code below always has a plan; it
                // holds no operators.
                executionPlan = new ExecutionPlan( "", new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                    CREATE_PROCEDURE, null, null, null, false );
            } else {
                // A non-procedural body is planned directly from the text extracted by validate.
                executionPlan = EndpointOpUtil.getBatchPlan(sqlStatement, rootSchema, CREATE_PROCEDURE, ImmutableMap.of() );
            }

            // This matches any option key starting with "refresh", including generic ones, so a
            // parametrized non-procedural body cannot be scheduled.
            if( !hasProcedural && executionPlan.isParametrized()
                && options.keySet().stream().anyMatch( x -> x.startsWith("refresh") )
            ) {
                throw new RuntimeException("Parametrized procedures are not supported with periodic refresh options");
            }
            List<String> objectsUsed = new ArrayList<>();
            if (executionPlan != null) {
                // Collects the names of objects the planner recorded while planning, keeping those
                // whose kind lies between schema and stored_procedure in enum order, both ends
                // included.
                for (Map.Entry<String, base_table_info> object : rootSchema.getQueryPlanner().getQueryObjects().entrySet()) {
                    int ordinal = object.getValue().getObjectKind().ordinal();
                    if (ordinal >= object_info_kind.schema.ordinal() && ordinal <= object_info_kind.stored_procedure.ordinal()) {
                        objectsUsed.add(object.getKey());
                    }
                }
                // Duplicates are removed and the names sorted, so the dependency list has a stable
                // order.
                objectsUsed = objectsUsed.stream().distinct().collect(Collectors.toList());
                Collections.sort(objectsUsed);
            }
            // Persist procedural metadata
            if( hasProcedural ) {
                // The language recorded here is the one given to the constructor, "SQL" by
                // default.
                options.put("is_procedural", "true");
                options.put("procedure_language", procedureLanguage);
            }
            // Persist parameter metadata for all procedures (SQL and procedural)
            if( hasParameters() ) {
                // Builds four parallel comma-separated lists in declaration order, so position k
                // in each list describes the same parameter; for parameters a IN and b OUT,
                // param_names is "a,b" and param_modes is "IN,OUT".
                StringBuilder paramNames = new StringBuilder();
                StringBuilder paramTypes = new StringBuilder();
                StringBuilder paramMidadexTypes = new StringBuilder();
                StringBuilder paramModes = new StringBuilder();
                boolean anyNonInMode = false;
                for( SqlNode param : procedureParameters ) {
                    SqlDeclareVariable dv = (SqlDeclareVariable) param;
                    if( paramNames.length() > 0 ) {
                        paramNames.append( "," );
                        paramTypes.append( "," );
                        paramMidadexTypes.append( "," );
                        paramModes.append( "," );
                    }
                    paramNames.append( dv.getVariableNameString() );
                    paramTypes.append( dv.getDataType() != null ? dv.getDataType().toString() : "VARCHAR" );
                    paramMidadexTypes.append( ProcedureAstSerializer.getMidadexCoreTypeName( dv.getDataType() ) );
                    paramModes.append( dv.getParamMode().name() );
                    if( dv.getParamMode() != SqlDeclareVariable.ParamMode.IN ) {
                        anyNonInMode = true;
                    }
                }
                options.put("param_names", paramNames.toString());
                options.put("param_types", paramTypes.toString());
                options.put("param_midadex_types", paramMidadexTypes.toString());
                // Only store modes if any parameter is not IN
                if( anyNonInMode ) {
                    options.put( "param_modes", paramModes.toString() );
                }
            }

            // The create operator gets the drop operator when there is one, or null otherwise,
            // along with the split name, the body text, the sorted dependencies and the options.
            CreateSqlProcedureOp sqlProcedure = new CreateSqlProcedureOp( ++i
                , relList.size() > 0 ? relList.get(0) : null
                , procName
                , schemaName
                , sqlStatement
                , objectsUsed
                , options
            );

            relList.add( sqlProcedure );

            // The returned plan carries the full query text, the drop and create operators, and
            // the schema-qualified name as the affected object.
            return new ExecutionPlan(this.rootSchema.getQueryPlanner().getQuery(), relList, null, null, null, ImmutableList.of(getFinalObjectName()), this.getStatementKind(), null, null, null, false );

        }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner ) throws MidaDexException {
        TalrotixQueryPlanner queryPlanner = rootSchema.getQueryPlanner();
        String query = queryPlanner.getQuery();
        // SQL is everything between BEGIN and END keywords - or if DECLARE
        // sections are used, from the DECLARE to the final END keyword
        int beginIndex = PlannerUtils.indexOfKeyword( query, BEGIN, false );
        int declareIndex = PlannerUtils.indexOfKeyword( query, "DECLARE", false );
        int lastEndIndex = PlannerUtils.indexOfKeyword(query, END, true ); //find last END
        int startOffset;
        int endOffset;
        // When DECLARE appears before BEGIN, the body runs from DECLARE through the final END
        // inclusive. Otherwise it is the text after BEGIN, stopping one character before the final
        // END. For "...BEGIN SELECT 1; END", that gives " SELECT 1;".
        if( declareIndex > 0 && declareIndex < beginIndex ) {
            startOffset = declareIndex;
            endOffset = lastEndIndex + END.length();
        } else {
            startOffset = beginIndex + BEGIN.length();
            endOffset = lastEndIndex - 1;
        }
        sqlStatement = queryPlanner.getQuery().substring(startOffset, endOffset);
        // Kept for getExecutionPlan, which plans and looks up objects through this schema.
        this.rootSchema = rootSchema;
        NameUtils.resolveNewObject( procedureName, rootSchema,false );
        // After resolution, the last name part is the procedure and the one before it is the
        // schema.
        procName = procedureName.names.get( procedureName.names.size() - 1 );
        schemaName = procedureName.names.get( procedureName.names.size() - 2 );
        // A name starting with "#" is rejected before any options are changed.
        if( procName.startsWith( "#" ) ) {
            throw new RuntimeException("Temporary SQL procedures are not allowed: " + procName + ".");
        }

        // Disable temp tables for procedure definitions
        queryPlanner.getPlannerSettings().setTemporaryTablesEnabled(false);

        if (options.get("execute_as") != null) {
            String execute_as = options.get("execute_as");

            // An empty execute_as value skips the lookup, which leaves savedDefaultSchema null and
            // lets the fallback below apply.
            if (!execute_as.isEmpty()) {
                savedDefaultSchema = PlannerUtils.getDfltSchemaOfUsr( execute_as, rootSchema.getQueryPlanner().getEndpointOptions() );
            }

            if (savedDefaultSchema != null) {
                // Save the default schema along with the procedure parameters -
                // this will enable changing of the current schema during
                // the procedure's execution and revert to original schema on return
                options.put("current_schema", savedDefaultSchema);
            }
        }

        // This also covers a lookup that returned null, so on every path current_schema is set
        // here, replacing any value passed as a generic option.
        if (savedDefaultSchema == null) {
            // Otherwise use the current default schema
            options.put( "current_schema", queryPlanner.getPlannerSettings().getDefaultSchema() );
        }
    }

    /**
     * Schema-qualified name used as the drop target and as the plan's affected object; it is
     * meaningful only after validate has filled both parts.
     */
    public String getFinalObjectName()
    {
        return schemaName + "." + procName;
    }
}
