package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.midadex.protocol.ShowSqlProcResponse;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.MetadataUtils;
import com.talrotix.planner.ProcVarMarker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.parser.TalrotixParserImpl;
import org.apache.calcite.prepare.TalrotixPlannerImpl;
import org.apache.calcite.rel.rel2endpointop.EndpointOpUtil;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.dialect.TalrotixSqlDialect;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.validate.SqlConformanceEnum;

/**
 * Static-validation helpers for procedural SQL procedures. Construct via
 * {@code new ProceduralValidation(rootSchema, fullQueryText)} when calling
 * any instance method that needs {@code extractSqlForValidation} or
 * {@code expandNestedProcedureForValidation}.
 */
final class ProceduralValidation {

    private final TalrotixSchema rootSchema;
    /**
     * Full query text (the original {@code CREATE PROCEDURE ... } string).
     * Used by {@link #extractRawSql(SqlNode)} as a fallback when a
     * statement-node's {@code toSqlString} fails.
     */
    private final String fullQueryText;

    /** Procedure names already expanded inline during this validation pass.
     *  Prevents infinite recursion when a proc calls itself (directly or
     *  through mutual recursion). */
    private final Set<String> expandedProcs = new HashSet<>();

    /**
     * With null fields, nested expansion returns immediately and the raw-text fallback always
     * yields null.
     */
    private ProceduralValidation() {
        this(null, null);
    }

    ProceduralValidation(TalrotixSchema rootSchema, String fullQueryText) {
        this.rootSchema = rootSchema;
        this.fullQueryText = fullQueryText;
    }

    private static final Set<String> UNSUPPORTED_PROC_VAR_TYPES =
            ImmutableSet.of(
                    "VARBINARY");  // bytes-typed

    /**
     * Every element of params must be a SqlDeclareVariable; the cast fails otherwise.
     */
    static void checkUnsupportedTypes(List<SqlNode> params, SqlNodeList stmtList) {
        // Walk parameters + every variable declaration in the body (recursively
        // through block/if/loop nesting) and fail fast if any are typed BYTES.
        if (params != null) {
            for (SqlNode p : params) {
                checkVarType((SqlDeclareVariable) p, "parameter");
            }
        }
        if (stmtList != null) {
            for (SqlNode node : stmtList) {
                walkForUnsupportedTypes(node);
            }
        }
    }

    private static void checkVarType(SqlDeclareVariable dv, String role) {
        SqlDataTypeSpec dt = dv.getDataType();
        // A declaration without a type name is not checked.
        if (dt == null || dt.getTypeName() == null) return;
        // Upper-casing makes the set lookup match varbinary in any case.
        String typeName = dt.getTypeName().getSimple().toUpperCase();
        if (UNSUPPORTED_PROC_VAR_TYPES.contains(typeName)) {
            throw new RuntimeException("Procedural stored procedures do not support bytes-typed "
                    + role + "s. "
                    + role.substring(0, 1).toUpperCase() + role.substring(1)
                    + " '" + dv.getVariableNameString()
                    + "' has type " + typeName + ". "
                    + "Bytes values have no working substitution or parameter-binding path in the "
                    + "interpreter or Python transpiler and would silently misbehave at runtime. "
                    + "Supported types include INT, BIGINT, DOUBLE, FLOAT, DECIMAL, VARCHAR, "
                    + "CHAR, BOOLEAN, TIMESTAMP, DATE, and TIME.");
        }
    }

    /**
     * This walk visits the same container kinds as walkForDuplicateDeclarations and
     * collectSqlStatements. A new nesting construct must be added to all of them, or declarations
     * inside it go unchecked.
     */
    private static void walkForUnsupportedTypes(SqlNode node) {
        if (node == null) return;
        if (node instanceof SqlProceduralBlock) {
            SqlProceduralBlock block = (SqlProceduralBlock) node;
            for (SqlNode d : block.getDeclarations()) {
                checkVarType((SqlDeclareVariable) d, "variable");
            }
            for (SqlNode s : block.getStatements()) walkForUnsupportedTypes(s);
            for (SqlNode h : block.getExceptionHandlers()) {
                SqlExceptionHandler eh = (SqlExceptionHandler) h;
                for (SqlNode s : eh.getBody()) walkForUnsupportedTypes(s);
            }
        } else if (node instanceof SqlIfStatement) {
            SqlIfStatement ifs = (SqlIfStatement) node;
            for (SqlNode s : ifs.getThenBlock()) walkForUnsupportedTypes(s);
            if (ifs.hasElsifBlocks()) for (List<SqlNode> blk : ifs.getElsifBlocks()) {
                for (SqlNode s : blk) walkForUnsupportedTypes(s);
            }
            if (ifs.hasElseBlock()) for (SqlNode s : ifs.getElseBlock()) walkForUnsupportedTypes(s);
        } else if (node instanceof SqlWhileStatement) {
            SqlWhileStatement ws = (SqlWhileStatement) node;
            if (ws.getBodyStatements() != null) for (SqlNode s : ws.getBodyStatements())
                walkForUnsupportedTypes(s);
        } else if (node instanceof SqlForStatement) {
            SqlForStatement fs = (SqlForStatement) node;
            if (fs.getBodyStatements() != null) for (SqlNode s : fs.getBodyStatements())
                walkForUnsupportedTypes(s);
        } else if (node instanceof SqlForQueryStatement) {
            SqlForQueryStatement fq = (SqlForQueryStatement) node;
            if (fq.getBodyStatements() != null) for (SqlNode s : fq.getBodyStatements())
                walkForUnsupportedTypes(s);
        }
    }

    /**
     * OUT parameters cannot have DEFAULT values.
     */
    static void checkParameterModes(List<SqlNode> params) {
        if (params == null) return;
        for (SqlNode p : params) {
            SqlDeclareVariable dv = (SqlDeclareVariable) p;
            if (dv.getParamMode() == SqlDeclareVariable.ParamMode.OUT
                    && dv.hasDefaultValue()) {
                throw new RuntimeException("OUT parameter \""
                        + dv.getVariableNameString()
                        + "\" cannot have a default value.");
            }
        }
    }

    /**
     * Duplicate variable declarations must be rejected. Walks params and
     * every block's declarations recursively. Each block gets its own dedup
     * set, so same-name vars in separate blocks are allowed.
     */
    static void checkDuplicateDeclarations(List<SqlNode> params, SqlNodeList stmtList) {
        // Parameter names are compared exactly; "a" and "A" are not duplicates.
        Set<String> paramNames = new HashSet<>();
        if (params != null) {
            for (SqlNode p : params) {
                String name = ((SqlDeclareVariable) p).getVariableNameString();
                if (!paramNames.add(name)) {
                    throw new RuntimeException("Duplicate parameter declaration \""
                            + name + "\".");
                }
            }
        }
        if (stmtList != null) {
            for (SqlNode node : stmtList) {
                walkForDuplicateDeclarations(node);
            }
        }
    }

    private static void walkForDuplicateDeclarations(SqlNode node) {
        if (node == null) return;
        if (node instanceof SqlProceduralBlock) {
            SqlProceduralBlock block = (SqlProceduralBlock) node;
            // Each block has its own set, and parameters are not in it, so a block may reuse a
            // parameter name or an outer block's name. Names are compared exactly, so differing
            // case is not a duplicate.
            Set<String> seen = new HashSet<>();
            for (SqlNode d : block.getDeclarations()) {
                String name = ((SqlDeclareVariable) d).getVariableNameString();
                if (!seen.add(name)) {
                    throw new RuntimeException(
                            "Duplicate declaration \"" + name + "\".");
                }
            }
            for (SqlNode s : block.getStatements()) walkForDuplicateDeclarations(s);
            for (SqlNode h : block.getExceptionHandlers()) {
                SqlExceptionHandler eh = (SqlExceptionHandler) h;
                for (SqlNode s : eh.getBody()) walkForDuplicateDeclarations(s);
            }
        } else if (node instanceof SqlIfStatement) {
            SqlIfStatement ifs = (SqlIfStatement) node;
            for (SqlNode s : ifs.getThenBlock()) walkForDuplicateDeclarations(s);
            if (ifs.hasElsifBlocks()) for (List<SqlNode> blk : ifs.getElsifBlocks()) {
                for (SqlNode s : blk) walkForDuplicateDeclarations(s);
            }
            if (ifs.hasElseBlock()) for (SqlNode s : ifs.getElseBlock()) walkForDuplicateDeclarations(s);
        } else if (node instanceof SqlWhileStatement) {
            SqlWhileStatement ws = (SqlWhileStatement) node;
            if (ws.getBodyStatements() != null) for (SqlNode s : ws.getBodyStatements())
                walkForDuplicateDeclarations(s);
        } else if (node instanceof SqlForStatement) {
            SqlForStatement fs = (SqlForStatement) node;
            if (fs.getBodyStatements() != null) for (SqlNode s : fs.getBodyStatements())
                walkForDuplicateDeclarations(s);
        } else if (node instanceof SqlForQueryStatement) {
            SqlForQueryStatement fq = (SqlForQueryStatement) node;
            if (fq.getBodyStatements() != null) for (SqlNode s : fq.getBodyStatements())
                walkForDuplicateDeclarations(s);
        }
    }

    /**
     * Emit a coercion probe for a literal bound to a declared type:
     *   {@code SELECT CAST(<lit> AS <type>) AS __coerce_check_<tag>;}
     */
    private void emitCoerceCheckForLiteral(SqlLiteral lit, SqlDataTypeSpec targetType,
                                                   StringBuilder batch, String tagForDebug) {
        if (lit == null || targetType == null) return;
        // A NULL literal casts to any type, so it needs no probe.
        if (lit.getValue() == null) return; // NULL literal needs no probe
        // The dialect rendering keeps the literal's quoting, so the cast sees the same value as
        // the source.
        String litSql = lit.toSqlString(TalrotixSqlDialect.DEFAULT).getSql();
        String typeSql = targetType.toString();
        batch.append("SELECT CAST(").append(litSql).append(" AS ")
             .append(typeSql).append(") AS __coerce_check_")
             .append(tagForDebug).append(";\n");
    }

    /**
     * Extracts SQL statements from the AST into a validation batch,
     * registering variable declarations into varTypes and substituting
     * variable markers with typed NULL casts.
     */
    String extractSqlForValidation(SqlNodeList stmtList,
                                          Map<String, String> varTypes) {
        StringBuilder batch = new StringBuilder();
        // Statements are appended in source order, one per line, each ending with ';'.
        for (SqlNode node : stmtList) {
            collectSqlStatements(node, varTypes, batch);
        }
        return batch.toString();
    }

    private void collectSqlStatements(SqlNode node, Map<String, String> varTypes,
                                                    StringBuilder batch) {
        if (node == null) return;

        if (node instanceof SqlProceduralBlock) {
            SqlProceduralBlock block = (SqlProceduralBlock) node;
            // Register declarations and emit coercion probes.
            for (SqlNode d : block.getDeclarations()) {
                SqlDeclareVariable dv = (SqlDeclareVariable) d;
                // varTypes is one flat map for the whole pass, not scoped per block. A later
                // declaration with the same name overwrites the earlier type for every statement
                // collected after it. Untyped declarations are registered as VARCHAR.
                varTypes.put(dv.getVariableNameString(),
                        dv.getDataType() != null ? dv.getDataType().toString() : "VARCHAR");
                // If the declaration has a literal DEFAULT, emit a coercion
                // probe so invalid default literals fail at DDL validation.
                if (dv.hasDefaultValue() && dv.getDataType() != null
                        && dv.getDefaultValue() instanceof SqlLiteral) {
                    emitCoerceCheckForLiteral((SqlLiteral) dv.getDefaultValue(),
                            dv.getDataType(), batch, dv.getVariableNameString());
                }
            }
            for (SqlNode s : block.getStatements()) {
                collectSqlStatements(s, varTypes, batch);
            }
            // Exception handler bodies also contribute their statements to
            // the validation batch.
            if (block.hasExceptionHandlers()) {
                // Handler bodies may reference sqlerrm; seed it as VARCHAR
                // if not already declared.
                varTypes.putIfAbsent("sqlerrm", "VARCHAR");
                for (SqlNode h : block.getExceptionHandlers()) {
                    SqlExceptionHandler eh = (SqlExceptionHandler) h;
                    for (SqlNode s : eh.getBody()) {
                        collectSqlStatements(s, varTypes, batch);
                    }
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
            if (ws.getBodyStatements() != null) for (SqlNode s : ws.getBodyStatements()) collectSqlStatements(s, varTypes, batch);
        } else if (node instanceof SqlForStatement) {
            SqlForStatement fs = (SqlForStatement) node;
            // The FOR iterator is INT unless a variable of that name is already registered, in
            // which case the existing type is kept.
            varTypes.putIfAbsent(fs.getIteratorNameString(), "INT");
            if (fs.getBodyStatements() != null) for (SqlNode s : fs.getBodyStatements()) collectSqlStatements(s, varTypes, batch);
        } else if (node instanceof SqlForQueryStatement) {
            SqlForQueryStatement fq = (SqlForQueryStatement) node;
            for (SqlIdentifier v : fq.getVariables()) {
                varTypes.putIfAbsent(v.getSimple(), "VARCHAR");
            }
            if (fq.getBodyStatements() != null) for (SqlNode s : fq.getBodyStatements()) collectSqlStatements(s, varTypes, batch);
            // Also emit a probe for the inner SELECT so validation catches
            // references to missing tables and wrong column names.
            try {
                // This probe is appended after the loop body's statements. A failure to render or
                // mark the query is swallowed, and no probe is added.
                String qsql = toSql(markVarsForRender(fq.getQuery(), varTypes));
                if (qsql != null && !qsql.isEmpty()) {
                    qsql = substituteVarsForValidation(qsql, varTypes);
                    batch.append(qsql).append(";\n");
                }
            } catch (Exception ignore) {}
        } else if (node instanceof SqlVariableAssignment) {
            // Validate coercion of literal assignments to declared variable
            // types. Non-literal right-hand sides are not checked.
            SqlVariableAssignment sva = (SqlVariableAssignment) node;
            String varName = sva.getVariableNameString();
            String typeStr = varTypes.get(varName);
            // A probe is only emitted when the target is already registered and the value is a
            // non-NULL literal. An assignment to an unregistered name adds nothing.
            if (typeStr != null
                    && sva.getValueExpression() instanceof SqlLiteral) {
                SqlLiteral lit = (SqlLiteral) sva.getValueExpression();
                if (lit.getValue() != null) {
                    String litSql = lit.toSqlString(TalrotixSqlDialect.DEFAULT).getSql();
                    batch.append("SELECT CAST(").append(litSql).append(" AS ")
                         .append(typeStr).append(") AS __coerce_check_")
                         .append(varName).append(";\n");
                }
            }
        } else if (node instanceof SqlGetDiagnostics) {
            // Procedural construct with no SQL equivalent — skip during validation.
        } else if (node instanceof SqlDynamicExecute) {
            // EXECUTE IMMEDIATE — skip validation.
        } else if (node instanceof SqlExecuteProcedure) {
            // Nested EXECUTE PROCEDURE: dry-run the called procedure's body.
            expandNestedProcedureForValidation((SqlExecuteProcedure) node);
        } else if (node instanceof SqlRaiseStatement) {
            // RAISE is runtime-only; nothing to validate.
        } else if (node instanceof SqlDeclareCursor) {
            // Probe the cursor's query so references to missing tables or
            // columns are caught at create time rather than at FETCH.
            try {
                SqlDeclareCursor dc = (SqlDeclareCursor) node;
                if (dc.getQueryNode() != null) {
                    String qsql = toSql(markVarsForRender(dc.getQueryNode(), varTypes));
                    if (qsql != null && !qsql.isEmpty()) {
                        qsql = substituteVarsForValidation(qsql, varTypes);
                        batch.append(qsql).append(";\n");
                    }
                }
            } catch (Exception ignore) {}
        } else if (node instanceof SqlFetchCursor || node instanceof SqlCloseCursor) {
            // FETCH and CLOSE are stateful + runtime-only; skip validation.
        } else {
            // Render via toSql; fall back to raw source text when the
            // statement cannot be rendered (see {@link #extractRawSql}).
            String sql = null;
            // If rendering throws, the raw source slice is used instead. When that slice is null
            // or empty, the statement contributes nothing to the batch.
            try {
                sql = toSql(markVarsForRender(node, varTypes));
            } catch (Exception e) {
                sql = extractRawSql(node);
            }
            if (sql != null && !sql.isEmpty()) {
                sql = substituteVarsForValidation(sql, varTypes);
                batch.append(sql).append(";\n");
            }
        }
    }
    /** Recover the raw source text for a statement node by slicing the full
     *  query text by the node's parser-position offsets. Returns null if
     *  either (a) the full text is unavailable, or (b) the node has no usable
     *  parser position ({@link SqlParserPos#ZERO}), or (c) the start line is
     *  out of range. The result is trimmed of surrounding whitespace. */
    private String extractRawSql(SqlNode node) {
        String fullQuery = this.fullQueryText;
        if (fullQuery == null || fullQuery.isEmpty()) return null;
        SqlParserPos pos = node.getParserPosition();
        if (pos == null || pos == SqlParserPos.ZERO) return null;
        // The limit of -1 keeps trailing empty lines, so the array index matches the parser's line
        // number minus one (positions are 1-based).
        String[] lines = fullQuery.split("\n", -1);
        int startLine = pos.getLineNum() - 1;
        int startCol  = pos.getColumnNum() - 1;
        int endLine   = pos.getEndLineNum() - 1;
        int endCol    = pos.getEndColumnNum() - 1;
        if (startLine < 0 || startLine >= lines.length) return null;
        // This covers an end before the start, a zero-width range on one line, or an end past the
        // text. In those cases the slice runs from the start column to the first ';' found,
        // possibly on a later line. Without a ';', it runs to the end of the text.
        if (endLine < startLine || (endLine == startLine && endCol <= startCol) || endLine >= lines.length) {
            // Incomplete or degenerate endpoint — take everything from the
            // start position up to the next ';' statement terminator.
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
        StringBuilder sb = new StringBuilder();
        if (startLine == endLine) {
            // The end column is inclusive, hence +1. For example, 1-based columns 5..10 on one
            // line give substring(4, 10). Both bounds are clamped to the line length, so positions
            // past a short line do not throw.
            int end = Math.min(endCol + 1, lines[startLine].length());
            int start = Math.min(startCol, lines[startLine].length());
            return lines[startLine].substring(start, end).trim();
        }
        sb.append(lines[startLine].substring(Math.min(startCol, lines[startLine].length())))
          .append('\n');
        for (int ln = startLine + 1; ln < endLine; ln++) sb.append(lines[ln]).append('\n');
        sb.append(lines[endLine], 0, Math.min(endCol + 1, lines[endLine].length()));
        return sb.toString().trim();
    }

    // Matches KI_PARAMETER('name') markers, with KI_PARAMETER optionally
    // double-quoted; a doubled '' inside the name is an escaped quote.
    private static final Pattern PROC_VAR_MARKER_RE =
            Pattern.compile(
                    "(?i)\"?KI_PARAMETER\"?\\s*\\(\\s*'((?:[^']|'')*)'\\s*\\)");

    /** Replace KI_PARAMETER('name') markers in {@code sql} with
     *  {@code CAST(NULL AS <type>)} for each matched var, so the validation
     *  batch sees a concrete type for every variable reference. Unknown
     *  variables default to VARCHAR. */
    private static String substituteVarsForValidation(String sql,
                                                              Map<String, String> varTypes) {
        Matcher m = PROC_VAR_MARKER_RE.matcher(sql);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            // Undo the SQL quote escaping, e.g. a captured o''x becomes the name o'x before
            // lookup.
            String name = m.group(1).replace("''", "'");
            String type = lookupVarType(varTypes, name);
            // quoteReplacement makes '$' and '\' in the type text literal instead of group
            // references.
            m.appendReplacement(out,
                    Matcher.quoteReplacement(
                            "CAST(NULL AS " + type + ")"));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * An exact match wins. Otherwise the first case-insensitive match in the map's iteration order
     * is used, which is insertion order for a LinkedHashMap. No match, or a null map, gives
     * VARCHAR.
     */
    private static String lookupVarType(Map<String, String> varTypes, String name) {
        if (varTypes != null) {
            String t = varTypes.get(name);
            if (t != null) return t;
            for (Map.Entry<String, String> e : varTypes.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
            }
        }
        return "VARCHAR";
    }

    /** Apply {@link ProcVarMarker} to {@code node} so references to known
     *  proc variables in {@code varTypes} (matched case-insensitively) are
     *  marked before rendering; {@link #substituteVarsForValidation} then
     *  swaps the markers for typed NULL casts. Returns {@code node} unchanged
     *  when it is null or there are no variables. */
    private SqlNode markVarsForRender(SqlNode node, Map<String, String> varTypes) {
        if (node == null || varTypes == null || varTypes.isEmpty()) return node;
        // Keys are lower-cased with Locale.ROOT so marking is case-insensitive regardless of the
        // default locale.
        Set<String> lower = new HashSet<>();
        for (String k : varTypes.keySet()) {
            lower.add(k.toLowerCase(Locale.ROOT));
        }
        return ProcVarMarker.mark(node, lower, rootSchema);
    }

    /**
     * Validate a nested {@code EXECUTE PROCEDURE X(...)} call. Fetches X's
     * body via {@code show_sql_proc}, wraps it into a synthetic
     * {@code CREATE PROCEDURE __exec_validation_temp__() ... BEGIN ...body... END},
     * parses the wrap, collects its statements into a separate batch and
     * dry-runs that batch. All failures are swallowed. Guarded by the
     * {@link #expandedProcs} set to avoid infinite recursion on cyclic calls
     * (A calls B, B calls A).
     */
    private void expandNestedProcedureForValidation(SqlExecuteProcedure exec) {
        try {
            if (rootSchema == null) return; // can't fetch without a connection
            SqlNode nameNode = exec.getOperandList().get(0);
            // The called name is the text form of the first operand; an empty name skips
            // expansion.
            String calledName = nameNode == null ? null : nameNode.toString();
            if (calledName == null || calledName.isEmpty()) return;
            // The name is recorded before anything is fetched and is never removed, so each
            // procedure is expanded at most once per instance, even if it is called several times
            // or its fetch fails. Names differing only in case count as the same procedure.
            if (!expandedProcs.add(calledName.toLowerCase())) return; // recursion guard

            // Fetch the procedure definition.
            Map<String, String> showOpts = new HashMap<>();
            showOpts.put("return_request_avro_json", "true");
            // With this option a missing procedure yields an empty definition list, which returns
            // early below instead of throwing.
            showOpts.put("no_error_if_not_exists", "true");
            ShowSqlProcResponse resp = MetadataUtils.showSqlProc(
                    calledName, showOpts, rootSchema.getQueryPlanner().getEndpointOptions());
            if (resp == null || resp.getProcedureDefinitions() == null
                    || resp.getProcedureDefinitions().isEmpty()) return;
            // Only the first returned definition is expanded.
            String def = resp.getProcedureDefinitions().get(0);
            if (def == null || def.trim().isEmpty()) return;

            // Wrap the fetched body into a synthetic parseable PROCEDURE.
            String wrapped = "CREATE PROCEDURE __exec_validation_temp__() LANGUAGE SQL BEGIN "
                    + def + " END";
            // Casing is left unchanged so identifiers in the callee keep their original spelling
            // in the rendered batch.
            SqlParser.Config cfg =
                    SqlParser.configBuilder()
                            .setParserFactory(TalrotixParserImpl.FACTORY)
                            .setConformance(SqlConformanceEnum.LENIENT)
                            .setQuotedCasing(Casing.UNCHANGED)
                            .setUnquotedCasing(Casing.UNCHANGED)
                            .setCaseSensitive(false)
                            .build();
            SqlNode parsed =
                    SqlParser.create(wrapped, cfg).parseStmt();
            // If the wrapper does not parse as a procedure, expansion is abandoned.
            if (!(parsed instanceof SqlCreateProcedure)) return;
            SqlNodeList calleeStmts = ((SqlCreateProcedure) parsed).getStatementList();
            if (calleeStmts == null || calleeStmts.size() == 0) return;

            // Re-run the extractor in the callee context with its own batch
            // and variable types.
            StringBuilder calleeBatch = new StringBuilder();
            // The callee gets its own map, so caller variables do not leak into the callee's
            // substitutions. The wrapper declares no parameters, so callee parameters are not in
            // this map and are not marked as variables.
            Map<String, String> calleeVarTypes = new LinkedHashMap<>();
            for (SqlNode s : calleeStmts) {
                collectSqlStatements(s, calleeVarTypes, calleeBatch);
            }
            // A callee with nothing to validate skips the dry-run entirely.
            if (calleeBatch.length() == 0) return;

            // Dry-run the callee batch. Save the planner's dynamic parameter
            // count before the dry-run and restore it afterwards.
            TalrotixPlannerImpl pi = null;
            // Restoring this count in the finally block keeps the callee's dry-run from changing
            // the caller's dynamic parameter count, whether the dry-run succeeds or throws. If the
            // planner cannot be obtained, pi stays null and nothing is restored.
            int savedDynParamCount = 0;
            try {
                pi = (TalrotixPlannerImpl)
                        rootSchema.getQueryPlanner().getPlanner();
                savedDynParamCount = pi.getDynamicParamCount();
            } catch (Throwable ignore) { /* planner unavailable — best-effort */ }
            try {
                EndpointOpUtil.getBatchPlan(
                        calleeBatch.toString(), rootSchema, "CREATE PROCEDURE", ImmutableMap.of());
            } catch (Throwable t) {
                // Errors in the callee body are not reported against the caller.
            } finally {
                if (pi != null) {
                    pi.setDynamicParamCount(savedDynParamCount);
                }
            }
        } catch (Throwable ignore) {
            // Non-fatal: if show_sql_proc or the wrap/parse fails, skip
            // inlining (caller's own validation continues).
        }
    }

    private static String toSql(SqlNode node) {
        if (node == null) return "";
        return node.toSqlString(TalrotixSqlDialect.DEFAULT).getSql();
    }

}
