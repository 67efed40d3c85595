/*
 * Turns a DO block into a single procedure-execution operator. validate only stores the root
 * schema, and getExecutionPlan reads it, so validate must run first. getExecutionPlan checks the
 * block's declarations and plans the embedded SQL extracted from it only to validate that SQL. It
 * then turns the statement list into either Python code (PLPGSQL) or a serialized AST for
 * interpretation. That payload goes into one ExecuteSqlProcOp together with endpoint options
 * (current schema, client encoding, procedure mode), and the plan declares no outputs.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.midadex.MidaDexException;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixQueryPlanner;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.ProcedureAstSerializer;
import com.talrotix.planner.ProcedurePythonTranspiler;
import com.talrotix.planner.utils.MVUnderConstructionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.parser.ParseException;
import org.apache.calcite.rel.rel2endpointop.EndpointOpUtil;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.ExecuteSqlProcOp;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.tools.RelConversionException;
import org.apache.calcite.tools.ValidationException;

/**
 * Parse tree node for anonymous block (DO) statements.
 *
 * Syntax:
 * <pre>
 *   DO [ LANGUAGE language ] <procedural_statements>
 * </pre>
 *
 * The block is validated before execution; its embedded SQL is planned
 * for validation only.
 */
public class SqlAnonymousBlock extends SqlDdl implements DirectSqlNodeExecution {
    /**
     * Keyword written by unparse; it is also the operator name that getStatementKind returns and
     * the statement kind passed to the returned plan.
     */
    public static final String ANONYMOUS_BLOCK = "DO";

    private final SqlNodeList statementList;
    private final String blockLanguage;

    /**
     * Assigned only in validate and dereferenced at the start of getExecutionPlan.
     */
    private TalrotixSchema rootSchema;

    /**
     * A DO block has no parameters, so the declaration checks get this empty list in place of a
     * parameter list.
     */
    private static final List<SqlNode> NO_PARAMS = new ArrayList<>();

    public SqlAnonymousBlock(SqlParserPos pos,
                             SqlNodeList statementList,
                             String blockLanguage) {
        super(new SqlSpecialOperator(ANONYMOUS_BLOCK, SqlKind.OTHER_DDL), pos);
        this.statementList = statementList;
        // A missing LANGUAGE clause is stored as "SQL"; unparse treats exactly that value as the
        // default and omits the clause.
        this.blockLanguage = blockLanguage != null ? blockLanguage : "SQL";
    }

    public SqlNodeList getStatementList() {
        return statementList;
    }

    public String getBlockLanguage() {
        return blockLanguage;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(statementList);
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    @Override
    public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
        writer.keyword(ANONYMOUS_BLOCK);
        // The comparison is case-sensitive: a block declared with LANGUAGE sql still writes
        // LANGUAGE sql back, while the null default writes nothing after DO.
        if (!"SQL".equals(blockLanguage)) {
            writer.keyword("LANGUAGE");
            writer.keyword(blockLanguage);
        }

        // Statements are unparsed one after another with zero precedence; no separator is written
        // between them here.
        for (SqlNode stmt : statementList) {
            stmt.unparse(writer, 0, 0);
        }
    }

    @Override
    public void validate(TalrotixSchema rootSchema, org.apache.calcite.tools.Planner planner) {
        this.rootSchema = rootSchema;
    }

    /**
     * Generate execution plan for the anonymous block.
     *
     * For PLPGSQL blocks, uses the Python transpiler to generate Python code.
     * For other blocks, uses AST serialization for interpretation.
     */
    @Override
    public ExecutionPlan getExecutionPlan() throws ParseException,
                                                   SqlParseException,
                                                   ValidationException,
                                                   RelConversionException,
                                                   MidaDexException,
                                                   MVUnderConstructionException {
        // The query planner supplies the full query text, the endpoint options and the planner
        // settings used below.
        final TalrotixQueryPlanner queryPlanner = rootSchema.getQueryPlanner();

        // Validate the statement list
        ProceduralValidation.checkUnsupportedTypes(NO_PARAMS, statementList);
        // Both checks see only the block's own statements and run before any SQL is extracted or
        // planned.
        ProceduralValidation.checkDuplicateDeclarations(NO_PARAMS, statementList);

        // Get full query text
        final String fullQueryText = queryPlanner.getQuery();

        // Extract SQL for validation
        String validationBatch = new ProceduralValidation(rootSchema, fullQueryText)
                .extractSqlForValidation(statementList, new LinkedHashMap<>());

        // Validate embedded SQL by planning it
        if (validationBatch != null && !validationBatch.isEmpty()) {
            // The batch plan is built only for validation and its result is discarded; a null or
            // empty batch skips this step entirely.
            EndpointOpUtil.getBatchPlan(validationBatch, rootSchema, "CREATE PROCEDURE", ImmutableMap.of());
        }

        // Generate call plan based on language
        final Map<String, String> execOptions = new HashMap<>(queryPlanner.getEndpointOptions());
        // Options start as a copy of the planner's endpoint options, so the keys added below stay
        // local to this plan; current_schema is always set from the default schema.
        execOptions.put("current_schema", queryPlanner.getPlannerSettings().getDefaultSchema());

        // Add client encoding for SQL statement decoding
        String clientEncoding = queryPlanner.getPlannerSettings().getEncoding();
        // The encoding key is sent only when the setting is non-null and non-empty.
        if (clientEncoding != null && !clientEncoding.isEmpty()) {
            execOptions.put("encoding", clientEncoding);
        }

        // Determine execution mode: Python for PLPGSQL, interpreted otherwise
        boolean usePython = "PLPGSQL".equalsIgnoreCase(blockLanguage);

        final String astOrPython;
        // PLPGSQL is matched case-insensitively, unlike the "SQL" test in unparse. Every other
        // language, including the default SQL, takes the AST interpretation branch.
        if (usePython) {
            // Use Python transpilation for PLPGSQL
            ProcedurePythonTranspiler.TranspileResult transpileResult =
                ProcedurePythonTranspiler.transpileFromStatementList(statementList, null, null);
            // The transpiler is called with both trailing arguments null, and its Python text
            // becomes the operator payload.
            astOrPython = transpileResult.pythonCode;
            execOptions.put("procedure_mode", "python");

            // Pass final SELECT SQL if present
            if (transpileResult.finalSelectSql != null && !transpileResult.finalSelectSql.isEmpty()) {
                // A final SELECT reported by the transpiler is passed as its own option,
                // final_select_sql; null or empty adds no key.
                execOptions.put("final_select_sql", transpileResult.finalSelectSql);
            }
        } else {
            // Use AST interpretation
            astOrPython = ProcedureAstSerializer.serializeStatementList(
                statementList, fullQueryText, rootSchema, new LinkedHashMap<>());
            // The serializer gets the full query text, the root schema and a fresh map, and its
            // output becomes the payload.
            execOptions.put("procedure_mode", "interpret");
        }

        final List<org.apache.calcite.rel.rel2endpointop.EndpointOperator> relList = new ArrayList<>();
        // One operator carries the payload and options; its first argument is 0 and its third is
        // null.
        relList.add(new ExecuteSqlProcOp(0, astOrPython, null, execOptions));

        // DO statements have no outputs
        return new ExecutionPlan("", relList, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                ANONYMOUS_BLOCK, null, null, null, false);
    }
}
