/*
 * Represents a CREATE [OR REPLACE] PROCEDURE statement and turns it into an execution plan of
 * endpoint operators. The constructor folds the refresh, expiration and generic options into one
 * options map. validate must run first: it cuts the body text out of the planner's query, resolves
 * the schema and procedure names, keeps the root schema and sets the current_schema option.
 * getExecutionPlan then decides whether the body is procedural, checks variable types, and either
 * validates the body's plain SQL or plans the whole body. It collects the objects the body uses
 * and emits an optional drop operator followed by the creation operator.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.parser.ParseException;
import org.apache.calcite.rel.rel2endpointop.CreateSqlProcedureOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOpUtil;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.dialect.TalrotixSqlDialect;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.tools.RelConversionException;
import org.apache.calcite.tools.ValidationException;

/**
 * State is filled in three stages: the constructor, then validate, then getExecutionPlan; the
 * non-final fields stay null until validate has run.
 */
public class SqlCreateProcedure extends SqlDdl implements DirectSqlNodeExecution {

    /**
     * Also passed as the statement kind to batch planning and to the empty plan built for
     * procedural bodies.
     */
    public static final String CREATE_PROCEDURE = "CREATE PROCEDURE";
    private final SqlIdentifier procedureName;
    /**
     * Keys come from the constructor (refresh and generic options), validate (current_schema) and
     * getExecutionPlan (is_procedural, procedure_language, param_names, param_types); the whole
     * map is handed to the creation operator.
     */
    private final Map<String, String> options;
    /**
     * When true, the plan starts with a drop of the existing procedure that tolerates its absence.
     */
    private final boolean replaceable;
    /**
     * Body text cut from the planner query by validate; it is planned as a batch for
     * non-procedural bodies and stored with the creation operator.
     */
    private String sqlStatement = null;
    private TalrotixSchema rootSchema;
    /**
     * Parsed body statements; every walker in this class checks it or its children for null.
     */
    private final SqlNodeList statementList;
    /**
     * Elements are cast to SqlDeclareVariable wherever they are read, so any other node type here
     * fails with a ClassCastException.
     */
    private final List<SqlNode> procedureParameters;
    private final String procedureLanguage;
    /**
     * Both names are taken from the last two parts of the resolved identifier in validate and
     * joined by getFinalObjectName.
     */
    private String schemaName;
    private String procName;

    /** Stores the name of the default schema for the procedure user (i.e. the
      * execute_as= option). */
    private String savedDefaultSchema = null;


    // ---------- Extended SQL compound block markers ----------
    public static final String BEGIN = "BEGIN";
    /**
     * Its length is used in validate to keep the closing keyword in the body text when a DECLARE
     * section precedes BEGIN.
     */
    public static final String END   = "END";

    /**
     * Form without parameters; delegates with an empty mutable parameter list and language "SQL".
     */
    public SqlCreateProcedure(
            SqlParserPos position,
            SqlIdentifier procedureName,
            boolean replaceable,
            SqlNodeList queryList,
            Long durationSeconds,
            SqlNode timestampLiteral,
            Long expSeconds,
            SqlNode expTimestampLiteral,
            Map<String, String> genericOptions)
    {
        this(position, procedureName, replaceable, queryList,
             durationSeconds, timestampLiteral, expSeconds,
             expTimestampLiteral, genericOptions, new ArrayList<>(), "SQL");
    }


    /**
     * Form with parameters; the language defaults to "SQL".
     */
    public SqlCreateProcedure(
            SqlParserPos position,
            SqlIdentifier procedureName,
            boolean replaceable,
            SqlNodeList queryList,
            Long durationSeconds,
            SqlNode timestampLiteral,
            Long expSeconds,
            SqlNode expTimestampLiteral,
            Map<String, String> genericOptions,
            List<SqlNode> procedureParameters)
    {
        this(position, procedureName, replaceable, queryList,
             durationSeconds, timestampLiteral, expSeconds,
             expTimestampLiteral, genericOptions, procedureParameters, "SQL");
    }


    /**
     * Converts the refresh arguments into option strings. For example, durationSeconds 3600 with a
     * start literal gives refresh_period "3600" plus refresh_start_time. A start literal is
     * ignored when the duration is not positive. A non-zero expSeconds wins over an expiration
     * timestamp, so at most one of refresh_span and refresh_stop_time is set.
     */
    public SqlCreateProcedure(
            SqlParserPos position,
            SqlIdentifier procedureName,
            boolean replaceable,
            SqlNodeList queryList,
            Long durationSeconds,
    SqlNode timestampLiteral,
    Long expSeconds,
    SqlNode expTimestampLiteral,
    Map<String, String> genericOptions,
    List<SqlNode> procedureParameters,
    String procedureLanguage)
{
    // getStatementKind returns this operator's name, so the kind reported in the final plan is
    // "CREATE PROCEDURE".
    super(new SqlSpecialOperator(CREATE_PROCEDURE, SqlKind.OTHER_DDL), position);
    this.procedureName = procedureName;
    this.replaceable = replaceable;
    // A fresh map, so the options added later never write into the caller's genericOptions.
    this.options = new HashMap<>();
    this.statementList = queryList;
    // Null is normalized to an empty list so later loops over the parameters need no null check.
    this.procedureParameters = procedureParameters != null ? procedureParameters : new ArrayList<>();
    this.procedureLanguage = procedureLanguage != null ? procedureLanguage : "SQL";


        //reformat refresh period from midadex api format to sql format.
        if (durationSeconds > 0) {
            // Stored as its decimal text, for example 3600 becomes "3600".
            this.options.put("refresh_period", durationSeconds.toString());
            if (timestampLiteral != null)
            {
                // The cast requires a character string literal; toValue yields the literal's text
                // without quotes.
                this.options.put("refresh_start_time", ((SqlCharStringLiteral)timestampLiteral).toValue());
            }
        }

        //reformat refresh expiration from midadex api format to sql format.
        if (expSeconds != 0)
        {
                // Any non-zero value counts here, including a negative one, and it suppresses the
                // stop time below.
                this.options.put("refresh_span", expSeconds.toString());
        }
        else if (expTimestampLiteral != null)
        {
                this.options.put("refresh_stop_time", ((SqlCharStringLiteral)expTimestampLiteral).toValue());
        }

        //generic options pass-thru
        if (genericOptions != null && !genericOptions.isEmpty())
        {
                // Applied after the refresh keys, so a generic option with the same key replaces
                // the converted value.
                this.options.putAll(genericOptions);
        }
    }

    public List<SqlNode> getProcedureParameters() {
        return procedureParameters;
    }


    /** Returns the body statement list (may be null). */
    public SqlNodeList getStatementList() {
        return statementList;
    }

    /** Returns true if the procedure declares parameters. */
    public boolean hasParameters()
    {
        return procedureParameters != null && !procedureParameters.isEmpty();
    }

    /**
     * Only the name is exposed as an operand; parameters and body are not part of the operand
     * list.
     */
    public List<SqlNode> getOperandList()
    {

        return ImmutableList.of(procedureName);
    }

    public String getStatementKind() {
        return getOperator().getName();
    }

    /**
     * Requires validate to have run, since it reads rootSchema, sqlStatement and the resolved
     * names. Ordinal i starts at -1, so with OR REPLACE the drop gets 0 and the creation gets 1;
     * otherwise the creation gets 0.
     */
    @Override
    public ExecutionPlan getExecutionPlan() throws ParseException, SqlParseException, ValidationException,
            RelConversionException, MidaDexException, MVUnderConstructionException
    {

        int i = -1;
        final List<EndpointOperator> relList = new ArrayList<>();

        if (replaceable)
        {
            HashMap<String, String> clearOptions = new HashMap<>();
            // Makes OR REPLACE succeed when no procedure of that name exists yet.
            clearOptions.put("no_error_if_not_exists", "true");
            i++;
            final EndpointOperator dropObjectOp = GenericEndpointOps.dropObject(i, getFinalObjectName(),  object_info_kind.stored_procedure, clearOptions);
            relList.add(dropObjectOp);
        }

        // Sets the default schema for the procedure user before building the execution plan.
        // Has to be set before the getBatchPlan() method is called.
        if( (this.savedDefaultSchema != null) && !this.savedDefaultSchema.isEmpty() )
        {
            // savedDefaultSchema is filled by validate from the execute_as user; when it is null
            // or empty the planner context keeps its own default schema.
            this.rootSchema.getQueryPlanner().getPlannerContext().setProcedureDefaultSchema( this.savedDefaultSchema );
        }

        // Determine if this is actually procedural SQL (has parameters, or
        // body contains procedural statements like DECLARE cursor, IF, LOOP, etc.)
        boolean hasProcedural = hasParameters();
        // Only top-level statements are inspected, which is enough because nested procedural forms
        // sit inside a block, IF or loop that itself matches. For example, a body holding one
        // INSERT and no parameters stays non-procedural and is planned whole.
        if (!hasProcedural && statementList != null) {
            for (SqlNode stmt : statementList) {
                if (stmt instanceof SqlProceduralBlock
                        || stmt instanceof SqlIfStatement
                        || stmt instanceof SqlWhileStatement
                        || stmt instanceof SqlForStatement
                        || stmt instanceof SqlForQueryStatement
                        || stmt instanceof SqlVariableAssignment
                        || stmt instanceof SqlGetDiagnostics
                        || stmt instanceof SqlDynamicExecute
                        || stmt instanceof SqlRaiseStatement
                        || stmt instanceof SqlDeclareCursor
                        || stmt instanceof SqlFetchCursor
                        || stmt instanceof SqlCloseCursor
                        || stmt instanceof SqlExecuteProcedure) {
                    hasProcedural = true;
                    break;
                }
            }
        }

        // Refuse parameter and variable types the procedural runtime cannot
        // handle (bytes types) before planning.
        if (hasProcedural) {
            // Runs before any validation or planning, so a refused type fails the statement
            // without touching the planner.
            assertNoUnsupportedTypes(statementList);
        }

        // For procedural SQL, only the plain SQL statements found in the body
        // are validated, with procedure variables replaced by typed NULL casts;
        // the resulting plan is empty. Otherwise the whole body is planned.
        final ExecutionPlan executionPlan;
        if (hasProcedural && statementList != null) {
            // Insertion order is kept, so parameters are substituted before variables declared in
            // nested blocks; a parameter without a type is treated as VARCHAR.
            Map<String, String> varTypes = new LinkedHashMap<>();
            for (SqlNode param : procedureParameters) {
                SqlDeclareVariable dv = (SqlDeclareVariable) param;
                varTypes.put(dv.getVariableNameString(),
                        dv.getDataType() != null ? dv.getDataType().toString() : "VARCHAR");
            }
            // The batch joins plain statements, cursor queries and FOR-loop queries, each ended by
            // ";\n"; it is empty when the body holds only procedural statements.
            String validationBatch = extractSqlForValidation(statementList, varTypes);
            if (validationBatch != null && !validationBatch.isEmpty()) {
                // The returned plan is discarded; the call is made only so that parse, validation
                // or conversion errors in the body abort CREATE PROCEDURE.
                EndpointOpUtil.getBatchPlan(validationBatch, rootSchema, CREATE_PROCEDURE,
                        ImmutableMap.of());
            }
            // Procedural bodies produce no plan of their own here; the creation operator below
            // carries the body text instead.
            executionPlan = new ExecutionPlan("", new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                CREATE_PROCEDURE, null, null, null, false);
        } else {
            // Planning the whole body also records in the query planner the objects it touches,
            // which the loop below reads.
            executionPlan = EndpointOpUtil.getBatchPlan(sqlStatement, rootSchema, CREATE_PROCEDURE,
                    ImmutableMap.of());
        }

        // Only non-procedural plans are checked. Any option key starting with "refresh" counts,
        // which covers the four converted keys and any generic option with that prefix.
        if (!hasProcedural && executionPlan.isParametrized()
            && this.options.keySet().stream().anyMatch(x -> x.startsWith("refresh")) )
        {
            throw new RuntimeException("Parametrized procedures are not supported with periodic refresh options");
        }
        List<String> objectsUsed = new ArrayList<>();
        if (executionPlan != null)
        {
            // Keeps an object only when its kind's ordinal lies between schema and
            // stored_procedure inclusive, so the filter depends on the declaration order of that
            // enum.
            for (Map.Entry<String, base_table_info> object : rootSchema.getQueryPlanner().getQueryObjects().entrySet()) {
                int ordinal = object.getValue().getObjectKind().ordinal();
                if( (ordinal >= object_info_kind.schema.ordinal()) &&
                    (ordinal <= object_info_kind.stored_procedure.ordinal()) ) {
                    objectsUsed.add(object.getKey());
                }
            }
            // Removing duplicates and sorting gives a stable order, for example keys "s.b" and
            // "s.a" are stored as "s.a", "s.b".
            objectsUsed = objectsUsed.stream().distinct().collect(Collectors.toList());
            Collections.sort(objectsUsed);
        }

        // Store procedure metadata in options
        if (hasProcedural) {
            // Set only for procedural bodies; non-procedural ones get neither key.
            options.put("is_procedural", "true");
            options.put("procedure_language", procedureLanguage);
        }
        // Names and types are comma-joined in declaration order, so parameters a and b give
        // param_names "a,b" and param_types holding each type spec's toString at the same
        // positions.
        if (hasParameters()) {
            // Store parameter names and types as comma-separated options
            StringBuilder paramNames = new StringBuilder();
            StringBuilder paramTypes = new StringBuilder();
            for (SqlNode param : procedureParameters) {
                SqlDeclareVariable pd = (SqlDeclareVariable) param;
                if (paramNames.length() > 0) { paramNames.append(","); paramTypes.append(","); }
                paramNames.append(pd.getVariableNameString());
                paramTypes.append(pd.getDataType().toString());
            }
            options.put("param_names", paramNames.toString());
            options.put("param_types", paramTypes.toString());
        }

        // ++i takes the next ordinal, and the drop operator, when present, is passed as this
        // operator's input so creation follows it.
        final CreateSqlProcedureOp sqlProcedure = new CreateSqlProcedureOp(
                ++i, relList.size() > 0 ? relList.get(0) : null,
                procName, schemaName, sqlStatement, objectsUsed, options);

        // The 'replace' op goes first, then the procedure creation
        relList.add(sqlProcedure);

        // The plan carries the full query text, the drop and creation operators in order, and the
        // schema-qualified name as its only object.
        return new ExecutionPlan(
                rootSchema.getQueryPlanner().getQuery(), relList,
                null, null, null, ImmutableList.of(getFinalObjectName()),
                getStatementKind(), null, null, null, false);
    }

    /**
     * Must run before getExecutionPlan. It stores rootSchema, sets sqlStatement, procName and
     * schemaName, and adds current_schema to the options.
     */
    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) throws MidaDexException
    {
        TalrotixQueryPlanner queryPlanner = rootSchema.getQueryPlanner();

        // Extract the SQL text from the parent planner that shows the
        // procedure definition.
        String query = queryPlanner.getQuery().toUpperCase();
        // Positions are found in an uppercased copy so that lowercase keywords match, but the text
        // is cut from the original query.
        int beginIndex = query.indexOf("BEGIN");
        int declareIndex = query.indexOf("DECLARE");
        int lastEndIndex = query.lastIndexOf("END");
        int startOffset;
        int endOffset;
        // With DECLARE before BEGIN, the body keeps DECLARE through the final END inclusive.
        // Otherwise it runs from just after BEGIN to one character before the last END. For
        // example, "... BEGIN INSERT INTO t VALUES (1); END" yields " INSERT INTO t VALUES (1);".
        if (declareIndex > 0 && declareIndex < beginIndex) {
            startOffset = declareIndex;
            endOffset   = lastEndIndex + END.length();
        } else {
            startOffset = beginIndex + BEGIN.length();
            endOffset   = lastEndIndex - 1;
        }
        sqlStatement = queryPlanner.getQuery().substring(startOffset, endOffset);

        // If needed, look at the procedure name to see if we should
        // place the procedure in a new schema.
        this.rootSchema = rootSchema;
        // The next lines read the last two parts of the identifier as procedure and schema, so the
        // identifier must have at least two parts after this call.
        NameUtils.resolveNewObject(procedureName, rootSchema,
                                   false);
        procName = procedureName.names.get(procedureName.names.size() - 1);
        schemaName = procedureName.names.get(procedureName.names.size() - 2);

        // Check for temporary table naming
        if (procName.startsWith("#"))
            throw new RuntimeException("Temporary SQL procedures are not allowed: "
                       + procName + ".");

        // If temporary tables are enabled, disable them here
        queryPlanner.getPlannerSettings().setTemporaryTablesEnabled(false);

        // Check if we need to replace the default schema value of the
        // query planner context and have an options parameter for executing procedure as a specific user
        // if so, override the default schema for getting the query object elements to resolve object names.

        if( (this.options.get("execute_as") != null ) )
        {
            String execute_as = this.options.get("execute_as");

            // Get the execute_as user's default schema
            if( !execute_as.isEmpty() )
            {
                // The lookup can return null; the check after this block then falls back to the
                // planner's default schema.
                this.savedDefaultSchema = PlannerUtils.getDfltSchemaOfUsr(execute_as, rootSchema.getQueryPlanner().getEndpointOptions());
            }
            // We got the default schema, so add the current_schema option with the value
            if( this.savedDefaultSchema != null )
            {
                // Stored so the procedure later resolves names against the execute_as user's
                // schema.
                this.options.put("current_schema", savedDefaultSchema);
            }
        }

        // If the user did not define another "execute as" user then we set the current_schema option to the default schema
        if( this.savedDefaultSchema == null )
        {
            // Reached when execute_as is absent, empty, or its user has no schema found; for
            // example, with no execute_as, current_schema takes the session default schema.
            this.options.put("current_schema", rootSchema.getQueryPlanner().getPlannerSettings().getDefaultSchema());
        }
    }

    /**
     * Used as the dropped object's name and as the plan's object list; valid only after validate.
     */
    public String getFinalObjectName() {
        return schemaName + "." + procName;
    }

    // =====================================================================
    // Variable type validation for Extended SQL procedural bodies
    // =====================================================================

    /** Variable data types that are refused in procedural bodies.
     *  Presence of any of these in a procedural body causes CREATE
     *  PROCEDURE to fail at planning time with a clear error. */
    private static final Set<String> UNSUPPORTED_PROC_VAR_TYPES =
            ImmutableSet.of("VARBINARY");

    /**
     * Parameters are checked first as "parameter", then declarations found anywhere in the body as
     * "variable".
     */
    private void assertNoUnsupportedTypes(SqlNodeList stmtList) {
        for (SqlNode p : procedureParameters) {
            checkVarType((SqlDeclareVariable) p, "parameter");
        }
        if (stmtList != null) {
            for (SqlNode s : stmtList) {
                walkForUnsupportedTypes(s);
            }
        }
    }

    /**
     * A variable without a type spec or type name passes. The type name is compared uppercased, so
     * "varbinary" is refused like "VARBINARY".
     */
    private void checkVarType(SqlDeclareVariable dv, String role) {
        SqlDataTypeSpec dt = dv.getDataType();
        if (dt == null) return;
        org.apache.calcite.sql.SqlIdentifier tn = dt.getTypeName();
        if (tn == null) return;
        String typeName = tn.getSimple().toUpperCase();
        if (UNSUPPORTED_PROC_VAR_TYPES.contains(typeName)) {
            // The role is capitalized for the sentence start, so "variable" appears as "Variable
            // '...'" in the message.
            throw new RuntimeException(
                    "Procedural stored procedures do not support bytes-typed "
                    + role + "s. " + role.substring(0, 1).toUpperCase()
                    + role.substring(1) + " '"
                    + dv.getVariableNameString() + "' has type "
                    + typeName + ". Bytes values have no working "
                    + "substitution or parameter-binding path in the "
                    + "interpreter or Python transpiler and would "
                    + "silently misbehave at runtime. Supported types "
                    + "include INT, BIGINT, DOUBLE, FLOAT, DECIMAL, "
                    + "VARCHAR, CHAR, BOOLEAN, TIMESTAMP, DATE, and TIME.");
        }
    }

    /**
     * Only block declarations are checked. Recursion descends through block statements, exception
     * handler bodies, IF branches and loop bodies; all other statements are ignored.
     */
    private void walkForUnsupportedTypes(SqlNode node) {
        if (node == null) return;
        if (node instanceof SqlProceduralBlock) {
            SqlProceduralBlock block = (SqlProceduralBlock) node;
            for (SqlNode d : block.getDeclarations()) {
                checkVarType((SqlDeclareVariable) d, "variable");
            }
            for (SqlNode s : block.getStatements()) {
                walkForUnsupportedTypes(s);
            }
            for (SqlNode h : block.getExceptionHandlers()) {
                SqlExceptionHandler eh = (SqlExceptionHandler) h;
                for (SqlNode s : eh.getBody()) {
                    walkForUnsupportedTypes(s);
                }
            }
        } else if (node instanceof SqlIfStatement) {
            SqlIfStatement ifs = (SqlIfStatement) node;
            for (SqlNode s : ifs.getThenBlock()) walkForUnsupportedTypes(s);
            if (ifs.hasElsifBlocks()) {
                for (List<SqlNode> blk : ifs.getElsifBlocks()) {
                    for (SqlNode s : blk) walkForUnsupportedTypes(s);
                }
            }
            if (ifs.hasElseBlock()) {
                for (SqlNode s : ifs.getElseBlock()) walkForUnsupportedTypes(s);
            }
        } else if (node instanceof SqlWhileStatement) {
            SqlWhileStatement ws = (SqlWhileStatement) node;
            if (ws.getBodyStatements() != null) {
                for (SqlNode s : ws.getBodyStatements()) {
                    walkForUnsupportedTypes(s);
                }
            }
        } else if (node instanceof SqlForStatement) {
            SqlForStatement fs = (SqlForStatement) node;
            if (fs.getBodyStatements() != null) {
                for (SqlNode s : fs.getBodyStatements()) {
                    walkForUnsupportedTypes(s);
                }
            }
        } else if (node instanceof SqlForQueryStatement) {
            SqlForQueryStatement fq = (SqlForQueryStatement) node;
            if (fq.getBodyStatements() != null) {
                for (SqlNode s : fq.getBodyStatements()) {
                    walkForUnsupportedTypes(s);
                }
            }
        }
    }

    /**
     * varTypes is extended in place as declarations are found, so the caller's map holds body
     * variables afterwards.
     */
    private String extractSqlForValidation(SqlNodeList stmtList,
                                            java.util.Map<String, String> varTypes) {
        StringBuilder batch = new StringBuilder();
        for (SqlNode stmt : stmtList) {
            collectSqlStatements(stmt, varTypes, batch);
        }
        return batch.toString();
    }

    /**
     * varTypes is shared across the whole walk, so a variable declared in one block stays
     * substitutable in later sibling statements. Each block's declarations are recorded before its
     * statements are visited.
     */
    private void collectSqlStatements(SqlNode node,
                                       java.util.Map<String, String> varTypes,
                                       StringBuilder batch) {
        if (node == null) return;
        if (node instanceof SqlProceduralBlock) {
            SqlProceduralBlock block = (SqlProceduralBlock) node;
            for (SqlNode d : block.getDeclarations()) {
                SqlDeclareVariable dv = (SqlDeclareVariable) d;
                // put rather than putIfAbsent, so a redeclared name takes the inner type for the
                // rest of the walk.
                varTypes.put(dv.getVariableNameString(),
                        dv.getDataType() != null ? dv.getDataType().toString() : "VARCHAR");
            }
            for (SqlNode s : block.getStatements()) collectSqlStatements(s, varTypes, batch);
            if (block.hasExceptionHandlers()) {
                // Expose a VARCHAR stand-in for `sqlerrm` only in blocks
                // that have exception handlers.
                varTypes.putIfAbsent("sqlerrm", "VARCHAR");
                for (SqlNode h : block.getExceptionHandlers()) {
                    SqlExceptionHandler eh = (SqlExceptionHandler) h;
                    for (SqlNode s : eh.getBody()) collectSqlStatements(s, varTypes, batch);
                }
            }
        } else if (node instanceof SqlIfStatement) {
            SqlIfStatement ifs = (SqlIfStatement) node;
            for (SqlNode s : ifs.getThenBlock()) collectSqlStatements(s, varTypes, batch);
            if (ifs.hasElsifBlocks()) {
                for (List<SqlNode> blk : ifs.getElsifBlocks()) {
                    for (SqlNode s : blk) collectSqlStatements(s, varTypes, batch);
                }
            }
            if (ifs.hasElseBlock()) {
                for (SqlNode s : ifs.getElseBlock()) collectSqlStatements(s, varTypes, batch);
            }
        } else if (node instanceof SqlWhileStatement) {
            SqlWhileStatement ws = (SqlWhileStatement) node;
            if (ws.getBodyStatements() != null) {
                for (SqlNode s : ws.getBodyStatements()) collectSqlStatements(s, varTypes, batch);
            }
        } else if (node instanceof SqlForStatement) {
            SqlForStatement fs = (SqlForStatement) node;
            // Declare the loop variable as int
            varTypes.putIfAbsent(fs.getIteratorNameString(), "INT");
            if (fs.getBodyStatements() != null) {
                for (SqlNode s : fs.getBodyStatements()) collectSqlStatements(s, varTypes, batch);
            }
        } else if (node instanceof SqlForQueryStatement) {
            SqlForQueryStatement fq = (SqlForQueryStatement) node;
            // Declare the loop variables as VARCHAR
            for (org.apache.calcite.sql.SqlIdentifier var : fq.getVariables()) {
                varTypes.putIfAbsent(var.getSimple(), "VARCHAR");
            }
            if (fq.getBodyStatements() != null) {
                for (SqlNode s : fq.getBodyStatements()) collectSqlStatements(s, varTypes, batch);
            }
            // Extract the query SQL
            try {
                // The query is added after the loop body has been visited, and any failure only
                // drops this query from the batch.
                String qsql = toSql(fq.getQuery());
                if (qsql != null && !qsql.isEmpty()) {
                    qsql = substituteVarsForValidation(qsql, varTypes);
                    batch.append(qsql).append(";\n");
                }
            } catch (Exception ignored) {}
        } else if (node instanceof SqlVariableAssignment) {
            // Skip
        } else if (node instanceof SqlGetDiagnostics) {
            // Skip
        } else if (node instanceof SqlDynamicExecute) {
            // Skip — dynamic SQL can't be validated at plan time
        } else if (node instanceof SqlExecuteProcedure) {
            // Skip
        } else if (node instanceof SqlRaiseStatement) {
            // Skip
        } else if (node instanceof SqlDeclareCursor) {
            // Extract the cursor's query
            try {
                // Cursor queries are validated like plain SQL; a missing query node or a
                // conversion failure adds nothing.
                SqlDeclareCursor dc = (SqlDeclareCursor) node;
                if (dc.getQueryNode() != null) {
                    String qsql = toSql(dc.getQueryNode());
                    if (qsql != null && !qsql.isEmpty()) {
                        qsql = substituteVarsForValidation(qsql, varTypes);
                        batch.append(qsql).append(";\n");
                    }
                }
            } catch (Exception ignored) {}
        } else if (node instanceof SqlFetchCursor) {
            // Skip
        } else if (node instanceof SqlCloseCursor) {
            // Skip
        } else {
            // Plain SQL statement (INSERT, UPDATE, DELETE, SELECT, etc.)
            // Convert with toSql; if that throws, fall back to extracting
            // raw SQL from the node's parser position.
            String sql = null;
            // Statements whose conversion fails and whose raw text cannot be recovered are left
            // out of the batch.
            try {
                sql = toSql(node);
            } catch (Exception e) {
                sql = extractRawSql(node);
            }
            if (sql != null && !sql.isEmpty()) {
                sql = substituteVarsForValidation(sql, varTypes);
                batch.append(sql).append(";\n");
            }
        }
    }

    /**
     * Extract raw SQL text for a node using its parser position and the
     * original query text. Used as fallback when {@code toSql} fails.
     */
    private String extractRawSql(SqlNode node) {
        // Parser positions refer to the full query text, so that text is preferred; sqlStatement
        // is used only when rootSchema is unset.
        String fullQuery = (rootSchema != null)
            ? rootSchema.getQueryPlanner().getQuery()
            : sqlStatement;
        if (fullQuery == null || fullQuery.isEmpty()) return null;
        org.apache.calcite.sql.parser.SqlParserPos pos = node.getParserPosition();
        // ZERO marks a node without a real position, and nothing can be cut for it.
        if (pos == null || pos == org.apache.calcite.sql.parser.SqlParserPos.ZERO) return null;

        // Use line/column coordinates (1-based) to extract from the full query
        String[] lines = fullQuery.split("\n", -1);
        // Parser positions are 1-based; these become 0-based indexes into lines.
        int startLine = pos.getLineNum() - 1;
        int startCol = pos.getColumnNum() - 1;
        int endLine = pos.getEndLineNum() - 1;
        int endCol = pos.getEndColumnNum() - 1;

        if (startLine < 0 || startLine >= lines.length) return null;
        if (endLine < startLine || (endLine == startLine && endCol <= startCol) ||
                endLine >= lines.length) {
            // Try scanning to next semicolon from start
            StringBuilder sb = new StringBuilder();
            for (int ln = startLine; ln < lines.length; ln++) {
                String line = lines[ln];
                int fromCol = (ln == startLine) ? Math.min(startCol, line.length()) : 0;
                int semiIdx = line.indexOf(';', fromCol);
                if (semiIdx >= 0) {
                    sb.append(line, fromCol, semiIdx);
                    break;
                }
                sb.append(line, fromCol, line.length()).append('\n');
            }
            return sb.toString().trim();
        }

        if (startLine == endLine) {
            // The end column is inclusive, hence +1. For example, "  SELECT 1;" with columns 3 to
            // 10 gives substring(2, 10), which is "SELECT 1".
            int end = Math.min(endCol + 1, lines[startLine].length());
            int start = Math.min(startCol, lines[startLine].length());
            return lines[startLine].substring(start, end).trim();
        }

        StringBuilder sb = new StringBuilder();
        // Multi-line case: the rest of the first line, all middle lines whole, then the last line
        // up to the inclusive end column.
        sb.append(lines[startLine].substring(Math.min(startCol, lines[startLine].length()))).append('\n');
        for (int ln = startLine + 1; ln < endLine; ln++) {
            sb.append(lines[ln]).append('\n');
        }
        sb.append(lines[endLine], 0, Math.min(endCol + 1, lines[endLine].length()));
        return sb.toString().trim();
    }

    /**
     * Replace procedural variable references (quoted identifiers) with typed
     * CAST(NULL AS type) placeholders. This lets Calcite validate the SQL
     * structure without needing actual procedure parameters.
     */
    private static String substituteVarsForValidation(String sql,
                                                       java.util.Map<String, String> varTypes) {
        // Plain text replacement of each double-quoted name. For example, {x: INT} turns SELECT
        // "x" FROM t into SELECT CAST(NULL AS INT) FROM t; unquoted occurrences are left
        // unchanged.
        for (java.util.Map.Entry<String, String> entry : varTypes.entrySet()) {
            String quoted = "\"" + entry.getKey() + "\"";
            String replacement = "CAST(NULL AS " + entry.getValue() + ")";
            sql = sql.replace(quoted, replacement);
        }
        return sql;
    }

    /** Convert a SqlNode to a SQL string in the Talrotix dialect, returning an
     *  empty string for a null node. */
    private static String toSql(SqlNode node) {
        if (node == null) return "";
        // Callers treat the empty result for a null node as nothing to add to the batch.
        return node.toSqlString(TalrotixSqlDialect.DEFAULT).getSql();
    }
}
