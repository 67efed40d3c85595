package com.talrotix.planner;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.midadex.protocol.ShowSqlProcResponse;
import com.midadex.protocol.base_table_info;
import com.midadex.protocol.create_sql_proc_internal_request;
import com.midadex.protocol.object_info_kind;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.calcite.prepare.KineticaPlannerImpl;
import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDelete;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlInsert;
import org.apache.calcite.sql.SqlJoin;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlMerge;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlTableRef;
import org.apache.calcite.sql.SqlUpdate;
import org.apache.calcite.sql.SqlWithItem;
import org.apache.calcite.sql.ddl.TalrotixUnparseUtils;
import org.apache.calcite.sql.ddl.SqlExceptionHandler;
import org.apache.calcite.sql.ddl.SqlForQueryStatement;
import org.apache.calcite.sql.ddl.SqlForStatement;
import org.apache.calcite.sql.ddl.SqlIfStatement;
import org.apache.calcite.sql.ddl.SqlProceduralBlock;
import org.apache.calcite.sql.ddl.SqlShowProcedure;
import org.apache.calcite.sql.ddl.SqlShowTable;
import org.apache.calcite.sql.ddl.SqlWhileStatement;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.util.SqlBasicVisitor;
import org.apache.calcite.sql.util.SqlVisitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Regenerates and qualifies the SQL definition of views and procedures for
 * {@code SHOW} statements on a single view, materialized view, or procedure.
 * Results are returned as a one-row {@code SELECT}.
 *
 * <p><b>Views</b> are re-parsed and validated against the default schema stored
 * with the view (rather than the caller's default schema), then unparsed to
 * fully qualified SQL via {@link TalrotixUnparseUtils#toDefinitionSql(SqlNode)}.
 *
 * <p><b>Procedure</b> bodies are shown via {@link #rewriteProcedure}, which
 * fully-qualifies the table references <em>in place</em> (see
 * {@link #qualifyInPlace}) rather than regenerating the text, so every other
 * part of the stored body keeps its original layout. As with views, the body is
 * parsed against the stored schema so each table is resolved in context; only
 * the resolved names are spliced in.
 */
public final class DefinitionRegenerator {
    private static final Logger log = LoggerFactory.getLogger( DefinitionRegenerator.class );

    /** Name of the column carrying the regenerated view definition. */
    private static final String VIEW_COLUMN = "DDL";

    /** Name of the column carrying the regenerated procedure definition. */
    private static final String PROCEDURE_COLUMN = "PROCEDURE_DEFINITION";

    /** Wrapper used to parse a procedure body as a complete statement. */
    private static final String PROC_PREFIX =
            "CREATE PROCEDURE __ki_regen__() LANGUAGE SQL BEGIN\n";
    private static final String PROC_SUFFIX = "\nEND";

    /** A bare parser identifier that needs no double-quoting. */
    private static final Pattern BARE_IDENTIFIER = Pattern.compile( "[A-Za-z_][A-Za-z0-9_]*" );

    private DefinitionRegenerator() {
    }

    /**
     * Returns a one-row {@code SELECT} holding the regenerated definition for a
     * {@code SHOW} on a single view, materialized view, or procedure. Returns
     * {@code node} unchanged for anything else (wildcards, ordinary
     * tables/schemas, unknown objects) so the normal {@code SHOW} handling proceeds.
     */
    public static SqlNode maybeRewrite(SqlNode node, TalrotixQueryPlanner queryPlanner) {
        // SHOW TABLE requests are handled as views. Only single logical or materialized views are
        // rewritten.
        if (node instanceof SqlShowTable) {
            return rewriteView((SqlShowTable) node, queryPlanner);
        }
        if (node instanceof SqlShowProcedure) {
            return rewriteProcedure((SqlShowProcedure) node, queryPlanner);
        }
        return node;
    }

    /**
     * Rewrites a SHOW on a single view or materialized view into a one-row SELECT of its
     * regenerated definition. Base tables, wildcards, unresolved names, and table, schema or
     * describe requests are passed through unchanged.
     */
    private static SqlNode rewriteView(SqlShowTable show, TalrotixQueryPlanner queryPlanner) {
        SqlIdentifier name = show.tableName;
        if (name == null || isWildcard(name)) {
            return show; // not a single-object request
        }

        // Table, schema and describe requests are left for the normal SHOW handling.
        if (show.isTableRequest() ||
            show.isSchemaRequest() ||
            show.isDescribeRequest()) {
            return show;
        }

        TalrotixSchema rootSchema = (TalrotixSchema)queryPlanner.getRootSchema();
        // The lookup may come back null; in that case the statement passes
        // through unchanged.
        TalrotixTable table = NameUtils.resolveIdentifier(name, rootSchema, false, false, true);
        if (table == null || (!table.isLogicalView() && !table.isMaterializedView())) {
            return show; // base table or not found - default handling
        }

        String qualifiedName = table.getQualifiedTableName();
        // The view is recorded as a read object before its definition is read. This stays in place
        // even when the statement is later passed through or fails.
        queryPlanner.addQueryObject(qualifiedName,
                new base_table_info(object_info_kind.table, qualifiedName,
                        ImmutableList.of(PlannerUtils.TABLE_READ)));

        String definitionSql;
        String definitionDefaultSchema;
        try {
            if (table.isMaterializedView()) {
                // A materialized view's definition and create-time schema are
                // read from the options of its stored request JSON.
                String json = table.getRequestAvroJson();
                // A materialized view without stored request JSON falls back to the normal SHOW
                // rather than failing.
                if (json == null || json.isEmpty()) {
                    return show; // default handling
                }
                JsonNode mvNode = new ObjectMapper().readTree(json);
                // A missing view_definition yields null, which is reported below as "no stored
                // definition". A missing current_schema yields "", so no schema override is
                // applied.
                definitionSql = mvNode.path("options").path("view_definition").asText(null);
                definitionDefaultSchema = mvNode.path("options").path("current_schema").asText("");
            } else {
                definitionSql = table.getViewSql();
                definitionDefaultSchema = table.getViewDefaultSchema();
            }
        }
        catch (Exception e) {
            throw new RuntimeException( "Could not read the stored definition of view '"
                    + qualifiedName + "': " + e.getMessage(), e );
        }
        // A view that resolved but has a blank definition fails the statement. Unlike a missing
        // procedure, it is not passed through.
        if (definitionSql == null || definitionSql.trim().isEmpty()) {
            throw new RuntimeException( "View '" + qualifiedName
                    + "' has no stored definition to regenerate." );
        }

        String regenerated =
                regenerateQuery(definitionSql, definitionDefaultSchema, queryPlanner, qualifiedName);

        return oneRowSelect( regenerated, VIEW_COLUMN, show.getParserPosition() );
    }

    /**
     * Parses and validates {@code definitionSql} against {@code storedSchema},
     * then unparses the result to fully-qualified SQL. The caller's default
     * schema and the planner's parsed state are restored afterwards so the
     * enclosing statement is unaffected.
     */
    private static String regenerateQuery(String definitionSql,
                                          String storedSchema,
                                          TalrotixQueryPlanner queryPlanner,
                                          String contextName) {
        PlannerSettings settings = queryPlanner.getPlannerSettings();
        String previousDefaultSchema = settings.getDefaultSchema();
        KineticaPlannerImpl planner =
                (KineticaPlannerImpl)queryPlanner.getPlanner();
        try {
            // A null or empty stored schema leaves the caller's default schema in effect.
            if (storedSchema != null && !storedSchema.isEmpty()) {
                settings.setDefaultSchema(storedSchema);
            }
            SqlNode validated =
                    queryPlanner.sqlStatementToValidatedSqlNode(planner, definitionSql);
            return TalrotixUnparseUtils.toDefinitionSql(validated);
        }
        catch (Exception e) {
            throw new RuntimeException( "Could not regenerate the definition of '"
                    + contextName + "': " + e.getMessage(), e );
        }
        finally {
            // This runs on both success and failure, so a failed regeneration never leaves the
            // caller's default schema replaced by the view's stored one.
            settings.setDefaultSchema(previousDefaultSchema);
            // The planner's parsed state is reset after the definition is parsed, so the enclosing
            // statement is not affected.
            planner.setParsedState();
        }
    }

    /**
     * Rewrites a SHOW on a single procedure into a one-row SELECT of its body with resolvable
     * table references qualified. Wildcards and missing or blank procedures are passed through
     * unchanged.
     */
    private static SqlNode rewriteProcedure(SqlShowProcedure show, TalrotixQueryPlanner queryPlanner) {
        SqlIdentifier name = show.procedureName;
        if (name == null || isWildcard(name)) {
            return show; // not a single-object request
        }

        TalrotixSchema rootSchema = (TalrotixSchema)queryPlanner.getRootSchema();
        ProcedureDefinition def = ProcedureDefinition.fetch(name.toString(), rootSchema);
        // A missing procedure or a blank body passes the SHOW through, so the normal handling
        // reports it.
        if (def == null || def.body == null || def.body.trim().isEmpty()) {
            return show; // not found - let the server report it
        }

        String qualified = qualifyInPlace(def.body, def.currentSchema, queryPlanner, name.toString());
        return oneRowSelect( qualified, PROCEDURE_COLUMN, show.getParserPosition() );
    }

    /**
     * Fully-qualifies the unqualified table references in a procedure
     * {@code body} <em>in place</em>, returning it with every resolved reference
     * rewritten but all other text untouched. Each reference's position is taken
     * from a {@code CREATE PROCEDURE} wrap of the body parsed against the stored
     * schema, and only that exact span is replaced. Planner settings are
     * restored afterwards.
     */
    private static String qualifyInPlace(String body,
                                         String storedSchema,
                                         TalrotixQueryPlanner queryPlanner,
                                         String contextName) {
        PlannerSettings settings = queryPlanner.getPlannerSettings();
        String previousDefaultSchema = settings.getDefaultSchema();
        KineticaPlannerImpl planner = (KineticaPlannerImpl) queryPlanner.getPlanner();
        TalrotixSchema rootSchema = (TalrotixSchema) queryPlanner.getRootSchema();

        String wrapped = PROC_PREFIX + body + PROC_SUFFIX;

        try {
            // As with views, an empty stored schema, including the "" that fetch returns when none
            // is recorded, keeps the caller's default schema.
            if (storedSchema != null && !storedSchema.isEmpty()) {
                settings.setDefaultSchema(storedSchema);
            }

            // The wrapped body is only parsed, not validated. Each reference is resolved
            // individually below, under the stored default schema set above.
            SqlNode parsed = queryPlanner.sqlStatementToSqlNode(planner, wrapped);

            // Collect every table reference with a parser position, resolve it in
            // context, and record the span to replace plus the qualified name.
            List<SqlIdentifier> refs = new ArrayList<>();
            collectTableRefs(parsed, refs);

            List<int[]> spans = new ArrayList<>();      // [startOffset, endOffsetExclusive) in wrapped
            List<String> qualifiedTexts = new ArrayList<>();
            int[] lineStarts = lineStartOffsets(wrapped);

            for (SqlIdentifier ref : refs) {
                // Only single-part names are qualified. A name with a schema part is left exactly
                // as written, even if it would resolve differently.
                if (ref.names.size() > 1) {
                    continue; // already schema-qualified in the source - leave as-is
                }
                SqlParserPos pos = ref.getParserPosition();
                // A reference without a real source position cannot be mapped to a span, so it is
                // skipped.
                if (pos == null || pos.equals(SqlParserPos.ZERO)) {
                    continue;
                }

                // Names that do not resolve are left untouched.
                TalrotixTable table =
                        NameUtils.resolveIdentifier(ref, rootSchema, false, false, true);
                if (table == null) {
                    continue;
                }

                int startOffset = offsetOf(lineStarts, wrapped, pos.getLineNum(), pos.getColumnNum());
                int endOffset = offsetOf(lineStarts, wrapped, pos.getEndLineNum(), pos.getEndColumnNum()) + 1;
                // Spans that fall outside the wrapped text or are empty are skipped rather than
                // risking a bad splice.
                if (startOffset < 0 || endOffset > wrapped.length() || endOffset <= startOffset) {
                    continue;
                }

                String qualifiedText = quoteQualifiedName(table.getQualifiedTableName());
                // If the source already reads exactly as the qualified form, no span is recorded,
                // so the text stays byte-identical.
                if (qualifiedText.equals(wrapped.substring(startOffset, endOffset))) {
                    continue; // already written exactly as the qualified form
                }

                spans.add(new int[]{startOffset, endOffset});
                qualifiedTexts.add(qualifiedText);
            }

            String spliced = applySplices(wrapped, spans, qualifiedTexts);
            // Stripping by prefix and suffix length relies on every splice falling inside the
            // body. A replacement in the prefix or suffix would shift the cut and corrupt the
            // returned text.
            return spliced.substring(
                    PROC_PREFIX.length(), spliced.length() - PROC_SUFFIX.length());
        }
        catch (Exception e) {
            throw new RuntimeException( "Could not regenerate the definition of procedure '"
                    + contextName + "': " + e.getMessage(), e );
        }
        finally {
            settings.setDefaultSchema(previousDefaultSchema);
            planner.setParsedState();
        }
    }

    /**
     * The fetched definition of a procedure: its raw source {@code body} and the
     * {@code current_schema} it was created against.
     */
    static final class ProcedureDefinition {
        final String body;
        final String currentSchema;

        private ProcedureDefinition(String body, String currentSchema) {
            this.body = body;
            this.currentSchema = currentSchema;
        }

        /**
         * Fetches the definition of {@code procedureName}, or {@code null} if the
         * procedure is not found or the fetch fails. The returned {@code body} is
         * the first procedure definition; the {@code currentSchema} is read from
         * the options of the stored request JSON, or empty if absent.
         */
        static ProcedureDefinition fetch(String procedureName, TalrotixSchema rootSchema) {
            try {
                Map<String, String> options = new HashMap<>();
                options.put( "return_request_avro_json", "true" );
                // With this option a missing procedure returns an empty definition list, which
                // becomes null below instead of an exception.
                options.put( "no_error_if_not_exists", "true" );
                ShowSqlProcResponse response =
                        MetadataUtils.showSqlProc( procedureName, options,
                                                   rootSchema.getQueryPlanner().getEndpointOptions() );
                if (response == null
                        || response.getProcedureDefinitions() == null
                        || response.getProcedureDefinitions().isEmpty()) {
                    return null;
                }

                // Only the first returned definition is used.
                String body = response.getProcedureDefinitions().get(0);

                String currentSchema = "";
                if (response.getAdditionalInfo() != null
                        && !response.getAdditionalInfo().isEmpty()) {
                    String avroJson = response.getAdditionalInfo().get(0).get( "request_avro_json" );
                    if (avroJson != null && !avroJson.isEmpty()) {
                        create_sql_proc_internal_request createReq =
                                new ObjectMapper().readValue( avroJson, create_sql_proc_internal_request.class );
                        String cs = createReq.getOptions().get( "current_schema" );
                        // Without a current_schema option the schema stays "", so the caller's
                        // default schema applies when qualifying.
                        if (cs != null) {
                            currentSchema = cs;
                        }
                    }
                }

                return new ProcedureDefinition( body, currentSchema );
            }
            catch (Exception e) {
                // A failed fetch omits the definition instead of aborting the SHOW.
                log.debug( "could not fetch procedure definition for {}", procedureName, e );
                return null;
            }
        }
    }

    /**
     * Collects every table-reference {@link SqlIdentifier} in a procedural
     * definition, descending into blocks, exception handlers, IF/WHILE/FOR
     * bodies and IF conditions; every other statement is walked as a query.
     */
    private static void collectTableRefs(SqlNode node, List<SqlIdentifier> out) {
        if (node == null) {
            return;
        }
        if (node instanceof SqlProceduralBlock) {
            SqlProceduralBlock block = (SqlProceduralBlock) node;
            for (SqlNode statement : block.getStatements()) {
                collectTableRefs(statement, out);
            }
            for (SqlNode handler : block.getExceptionHandlers()) {
                for (SqlNode statement : ((SqlExceptionHandler) handler).getBody()) {
                    collectTableRefs(statement, out);
                }
            }
            return;
        }
        if (node instanceof SqlIfStatement) {
            SqlIfStatement ifStmt = (SqlIfStatement) node;
            for (SqlNode statement : ifStmt.getThenBlock()) {
                collectTableRefs(statement, out);
            }
            if (ifStmt.hasElsifBlocks()) {
                for (List<SqlNode> elsif : ifStmt.getElsifBlocks()) {
                    for (SqlNode statement : elsif) {
                        collectTableRefs(statement, out);
                    }
                }
            }
            if (ifStmt.hasElseBlock()) {
                for (SqlNode statement : ifStmt.getElseBlock()) {
                    collectTableRefs(statement, out);
                }
            }
            // IF conditions are walked after the branches. Collection order does not matter,
            // because splices are reordered by offset.
            collectFromCondition(ifStmt, out);
            return;
        }
        if (node instanceof SqlWhileStatement) {
            SqlWhileStatement whileStmt = (SqlWhileStatement) node;
            if (whileStmt.getBodyStatements() != null) {
                for (SqlNode statement : whileStmt.getBodyStatements()) {
                    collectTableRefs(statement, out);
                }
            }
            return;
        }
        if (node instanceof SqlForStatement) {
            SqlForStatement forStmt = (SqlForStatement) node;
            if (forStmt.getBodyStatements() != null) {
                for (SqlNode statement : forStmt.getBodyStatements()) {
                    collectTableRefs(statement, out);
                }
            }
            return;
        }
        if (node instanceof SqlForQueryStatement) {
            SqlForQueryStatement forQuery = (SqlForQueryStatement) node;
            if (forQuery.getBodyStatements() != null) {
                for (SqlNode statement : forQuery.getBodyStatements()) {
                    collectTableRefs(statement, out);
                }
            }
            // The FOR loop's driving query is searched as well as its body.
            collectFromQuery(forQuery.getQuery(), out);
            return;
        }

        // Anything else (SELECT, INSERT, etc.) is walked as a query statement.
        collectFromQuery(node, out);
    }

    /**
     * Walks a query (or expression) for table references. Only the table
     * positions of specific clauses are taken: {@code JOIN} -> left/right,
     * {@code SELECT} -> FROM, {@code INSERT}/{@code UPDATE}/{@code DELETE} ->
     * target table (+ FROM), {@code MERGE} -> target/source. {@code WITH} item
     * names are recorded and references matching them are excluded.
     */
    private static void collectFromQuery(SqlNode query, List<SqlIdentifier> out) {
        if (query == null) {
            return;
        }

        Set<String> cteNames = new HashSet<>();
        List<SqlIdentifier> found = new ArrayList<>();

        SqlVisitor<Void> visitor = new SqlBasicVisitor< Void >() {
            @Override
            public Void visit(SqlCall call) {
                List<SqlNode> tablePositions = new ArrayList<>();
                switch (call.getOperator().getKind()) {
                    case JOIN:
                        tablePositions.add( ((SqlJoin) call).getLeft() );
                        tablePositions.add( ((SqlJoin) call).getRight() );
                        break;
                    case SELECT:
                        if (((SqlSelect) call).getFrom() != null) {
                            tablePositions.add( ((SqlSelect) call).getFrom() );
                        }
                        break;
                    case INSERT:
                        tablePositions.add( ((SqlInsert) call).getTargetTable() );
                        break;
                    case UPDATE:
                        tablePositions.add( ((SqlUpdate) call).getTargetTable() );
                        if (((SqlUpdate) call).getFromClause() != null) {
                            tablePositions.add( ((SqlUpdate) call).getFromClause() );
                        }
                        break;
                    case DELETE:
                        tablePositions.add( ((SqlDelete) call).getTargetTable() );
                        if (((SqlDelete) call).getFromClause() != null) {
                            tablePositions.add( ((SqlDelete) call).getFromClause() );
                        }
                        break;
                    case MERGE:
                        tablePositions.add( ((SqlMerge) call).getTargetTable() );
                        if (((SqlMerge) call).getSourceTableRef() != null) {
                            tablePositions.add( ((SqlMerge) call).getSourceTableRef() );
                        }
                        break;
                    case WITH_ITEM:
                        // CTE names are lowercased so the later filter matches them
                        // case-insensitively. The set only covers this one query, so a WITH name
                        // in one statement does not hide a table of the same name in another.
                        cteNames.add( ((SqlWithItem) call).name.toString().toLowerCase() );
                        break;
                    default:
                        break;
                }
                for (SqlNode tablePosition : tablePositions) {
                    addTableRef( tablePosition, found );
                }
                // Delegating to the base visitor continues into every operand, so subqueries,
                // nested joins and set operations are also searched for table positions.
                return super.visit(call);
            }
        };
        try {
            query.accept(visitor);
        }
        catch (RuntimeException stopped) {
            // The references collected before the failure are kept.
            log.debug( "table-reference walk stopped early", stopped );
        }

        // Filtering runs after the whole walk, so a reference is excluded even when its WITH item
        // is visited after it.
        for (SqlIdentifier id : found) {
            if (!cteNames.contains(id.toString().toLowerCase())) {
                out.add(id);
            }
        }
    }

    /**
     * Reduces a table position to its underlying identifier. Subqueries and other expressions add
     * nothing here; the visitor reaches them separately.
     */
    private static void addTableRef(SqlNode node, List<SqlIdentifier> out) {
        if (node == null) {
            return;
        }
        if (node.getKind() == SqlKind.IDENTIFIER) {
            out.add((SqlIdentifier) node);
        }
        else if (node instanceof SqlTableRef) {
            // TABLE ref - unwrap to its first operand.
            addTableRef(((SqlTableRef) node).getOperandList().get(0), out);
        }
        else if (node.getKind() == SqlKind.AS) {
            // 'table AS alias' - only the table (operand 0) is a reference.
            addTableRef(((SqlBasicCall) node).getOperandList().get(0), out);
        }
    }

    /**
     * Walks the condition of an IF statement: the subquery of an
     * {@code EXISTS} condition, otherwise the condition expression.
     */
    private static void collectFromCondition(SqlIfStatement ifStmt, List<SqlIdentifier> out) {
        if (ifStmt.isExistsCondition() && ifStmt.getExistsQuery() != null) {
            collectFromQuery(ifStmt.getExistsQuery(), out);
        }
        else if (ifStmt.getCondition() != null) {
            collectFromQuery(ifStmt.getCondition(), out);
        }
    }

    /**
     * Builds {@code SELECT '<text>' AS <column>} with no {@code FROM} clause.
     * A {@code null} {@code text} yields an empty string.
     */
    static SqlNode oneRowSelect(String text, String columnName, SqlParserPos pos) {
        SqlNode literal = SqlLiteral.createCharString( text == null ? "" : text, pos );
        SqlNode aliased = SqlStdOperatorTable.AS.createCall( pos, literal, new SqlIdentifier(columnName, pos) );
        // All clauses except the select list are empty or null, so the statement yields exactly
        // one row and reads no table.
        return new SqlSelect(pos,
                new SqlNodeList( pos ),
                new SqlNodeList( ImmutableList.of( aliased ), pos ),
                null, null, null, null, null, null, null, null, new SqlNodeList( pos ));
    }

    private static boolean isWildcard(SqlIdentifier name) {
        // Any '*' in the name, not only a bare star, counts as a wildcard and passes the statement
        // through.
        return name.isStar() || name.toString().contains( "*" );
    }

    /**
     * Converts a 1-based parser position (line, column) into a 0-based offset
     * using a precomputed per-line offset table. Returns {@code -1} for an
     * out-of-range line or offset.
     */
    static int offsetOf(int[] lineStarts, String text, int line, int column) {
        if (line < 1 || line > lineStarts.length) {
            return -1;
        }
        // Columns are 1-based, so column 1 maps to the line's start offset.
        int offset = lineStarts[line - 1] + (column - 1);
        // An offset equal to the text length is allowed, because it is valid as an exclusive end.
        return offset < 0 || offset > text.length() ? -1 : offset;
    }

    /** Start offsets of each line in {@code text} (index 0 is line number 1). */
    static int[] lineStartOffsets(String text) {
        List< Integer > starts = new ArrayList<>();
        starts.add( 0 );
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt( i ) == '\n') {
                starts.add( i + 1 );
            }
        }
        int[] result = new int[starts.size()];
        for (int i = 0; i < starts.size(); i++) {
            result[i] = starts.get( i );
        }
        return result;
    }

    /**
     * Splices the replacement {@code texts} into {@code text} at the given
     * {@code spans}. Replacements are applied from the end of the string toward
     * the start so earlier offsets stay valid. A span that ends past the start
     * of an already-applied span overlaps it and is skipped.
     */
    static String applySplices(String text, List<int[]> spans, List<String> texts) {
        List< Integer > order = new ArrayList<>();
        for (int i = 0; i < spans.size(); i++) {
            order.add( i );
        }
        // The indices are sorted rather than the spans themselves, so each span stays paired with
        // its replacement text. Descending start order means each replacement only moves text
        // after the spans still to be applied.
        order.sort( Comparator.comparingInt( (Integer i) -> spans.get(i)[0] ).reversed() );

        StringBuilder sb = new StringBuilder( text );
        // Starting at MAX_VALUE lets the span with the greatest start always be applied.
        int lastStart = Integer.MAX_VALUE;
        for (int i : order) {
            int[] span = spans.get( i );
            // Overlap example: spans [12,20) and [10,14) are applied in that order. After the
            // first, lastStart is 12, and 14 > 12, so [10,14) is skipped. A span ending exactly at
            // lastStart still applies.
            if (span[1] > lastStart) {
                continue; // overlaps a later replacement - skip
            }
            sb.replace( span[0], span[1], texts.get( i ) );
            lastStart = span[0];
        }
        return sb.toString();
    }

    /**
     * Quotes each part of a dotted {@code qualifiedName} (as returned by
     * {@link TalrotixTable#getQualifiedTableName()}) only when required, leaving
     * bare identifiers plain. A part made only of letters, digits and
     * underscores (not starting with a digit) stays unquoted; any other part is
     * double-quoted with embedded quotes doubled.
     */
    static String quoteQualifiedName(String qualifiedName) {
        if (qualifiedName == null || qualifiedName.isEmpty()) {
            return qualifiedName;
        }
        StringBuilder sb = new StringBuilder();
        // The -1 limit keeps empty parts. An empty part fails the bare pattern and becomes "".
        for (String part : qualifiedName.split("\\.", -1)) {
            if (sb.length() > 0) {
                sb.append( '.' );
            }
            // For example, my schema.t1 becomes "my schema".t1, and a"b becomes "a""b".
            if (BARE_IDENTIFIER.matcher( part ).matches()) {
                sb.append( part );
            }
            else {
                sb.append( '"' ).append( part.replace( "\"", "\"\"" ) ).append( '"' );
            }
        }
        return sb.toString();
    }
}
