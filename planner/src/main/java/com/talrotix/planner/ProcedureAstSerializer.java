/*
 * Turns a parsed procedural SQL body (Calcite nodes) into JSON text, built by hand, with one
 * object per block, declaration, statement and exception handler, and every expression kept as SQL
 * text unparsed with the dialect. Each public entry point makes a fresh instance, and writeBlock
 * and writeStatement then recurse through nested statement lists. They share one StringBuilder and
 * one needComma flag, so every JSON array opener must reset that flag. When unparsing a node
 * fails, its text is cut out of the raw body by parser positions. CALL statements look up the
 * callee's parameter modes through the schema to list OUT/INOUT write-back variables, typed from
 * varTypes, which must be filled before the CALL is reached.
 */
package com.talrotix.planner;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.midadex.protocol.ShowSqlProcResponse;
import com.midadex.protocol.create_sql_proc_internal_request;
import com.midadex.protocol.object_info_kind;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.sql.SqlBasicTypeNameSpec;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.ddl.SqlDeclareVariable;
import org.apache.calcite.sql.ddl.SqlDynamicExecute;
import org.apache.calcite.sql.ddl.SqlExceptionHandler;
import org.apache.calcite.sql.ddl.SqlExecuteProcedure;
import org.apache.calcite.sql.ddl.SqlFetchCursor;
import org.apache.calcite.sql.ddl.SqlForQueryStatement;
import org.apache.calcite.sql.ddl.SqlForStatement;
import org.apache.calcite.sql.ddl.SqlGetDiagnostics;
import org.apache.calcite.sql.ddl.SqlIfStatement;
import org.apache.calcite.sql.ddl.SqlProceduralBlock;
import org.apache.calcite.sql.ddl.SqlRaiseStatement;
import org.apache.calcite.sql.ddl.SqlVariableAssignment;
import org.apache.calcite.sql.ddl.SqlWhileStatement;
import org.apache.calcite.sql.dialect.TalrotixSqlDialect;
import org.apache.calcite.sql.parser.SqlParserPos;

public class ProcedureAstSerializer {

    /**
     * The single output buffer; each write method appends to it, so the order of the calls is the
     * order of the JSON.
     */
    private final StringBuilder sb = new StringBuilder();
    /**
     * Whether the next element of the array being written needs a leading comma. Array openers set
     * it false and comma() sets it true.
     */
    private boolean needComma = false;
    /**
     * Used only by extractFromRawBody when unparsing fails; null means such a node throws instead.
     */
    private String rawBody = null;
    // Schema the procedures called by the body are looked up in; null when there is none.
    private TalrotixSchema schema = null;
    // Declared type of each variable: the seeded parameters, then the declarations as written.
    private final Map<String, String> varTypes = new LinkedHashMap<>();

    /**
     * Without a raw body, any node that cannot be unparsed makes the call throw.
     */
    public static String serialize(SqlProceduralBlock block) {
        return serialize(block, null);
    }

    /**
     * A fresh instance per call keeps the buffer, the comma flag and varTypes from leaking between
     * calls. With no schema, every CALL comes out as a plain sql object.
     */
    public static String serialize(SqlProceduralBlock block, String rawBody) {
        ProcedureAstSerializer s = new ProcedureAstSerializer();
        s.rawBody = rawBody;
        s.writeBlock(block);
        return s.sb.toString();
    }

    public static String serializeStatementList(SqlNodeList stmtList) {
        return serializeStatementList(stmtList, null);
    }

    /**
     * No schema and no seeded types, so every CALL is written as a plain sql object.
     */
    public static String serializeStatementList(SqlNodeList stmtList, String rawBody) {
        return serializeStatementList(stmtList, rawBody, null, new LinkedHashMap<>());
    }

    /**
     * As above. The procedures that CALL statements invoke are looked up in {@code schema} to
     * find the variables their OUT/INOUT parameters are written back into; {@code seedVarTypes}
     * holds the (name, type) pairs of the procedure's parameters.
     */
    public static String serializeStatementList(SqlNodeList stmtList, String rawBody,
            TalrotixSchema schema, Map<String, String> seedVarTypes) {
        ProcedureAstSerializer s = new ProcedureAstSerializer();
        s.rawBody = rawBody;
        s.schema = schema;
        s.varTypes.putAll(seedVarTypes);
        // The first procedural block found becomes the whole output and the other nodes are not
        // written. Otherwise the statements are wrapped in a synthetic block with empty
        // declarations and no exception_handlers key.
        for (SqlNode node : stmtList) {
            if (node instanceof SqlProceduralBlock) {
                s.writeBlock((SqlProceduralBlock) node);
                return s.sb.toString();
            }
        }
        s.sb.append("{\"type\":\"block\",\"declarations\":[],\"statements\":[");
        s.needComma = false;
        for (SqlNode stmt : stmtList) {
            s.writeStatement(stmt);
        }
        s.sb.append("]}");
        return s.sb.toString();
    }

    /**
     * Declarations are written before statements, so their types are in varTypes before any CALL
     * below looks them up. Nested blocks add to the same map, and a redeclared name replaces the
     * earlier type.
     */
    private void writeBlock(SqlProceduralBlock block) {
        sb.append("{\"type\":\"block\",\"declarations\":[");
        needComma = false;
        for (SqlNode decl : block.getDeclarations()) {
            writeDeclaration((SqlDeclareVariable) decl);
        }
        sb.append("],\"statements\":[");
        // Reset so the first statement gets no leading comma after the declarations array.
        needComma = false;
        for (SqlNode stmt : block.getStatements()) {
            writeStatement(stmt);
        }
        sb.append("]");
        // The exception_handlers key appears only when the block has handlers.
        if (block.hasExceptionHandlers()) {
            sb.append(",\"exception_handlers\":[");
            needComma = false;
            for (SqlNode h : block.getExceptionHandlers()) {
                writeExceptionHandler((SqlExceptionHandler) h);
            }
            sb.append("]");
        }
        sb.append("}");
    }

    /**
     * Writes {"conditions":[...],"body":[...]}. The condition names are plain strings joined with
     * a local first flag, so they do not touch needComma.
     */
    private void writeExceptionHandler(SqlExceptionHandler h) {
        comma();
        sb.append("{\"conditions\":[");
        boolean first = true;
        for (String cond : h.getConditions()) {
            if (!first) sb.append(",");
            sb.append(jsonString(cond));
            first = false;
        }
        sb.append("]");
        sb.append(",\"body\":[");
        needComma = false;
        for (SqlNode stmt : h.getBody()) {
            writeStatement(stmt);
        }
        // An empty body leaves needComma false, so it is set true here so the next handler still
        // gets its separating comma.
        needComma = true;
        sb.append("]}");
    }

    private void writeDeclaration(SqlDeclareVariable dv) {
        // An untyped declaration is recorded and emitted as VARCHAR. The type goes into varTypes
        // before any statement of this block is written.
        String type = dv.getDataType() != null ? dv.getDataType().toString() : "VARCHAR";
        varTypes.put(dv.getVariableNameString(), type);
        comma();
        sb.append("{\"name\":").append(jsonString(dv.getVariableNameString()));
        sb.append(",\"type\":").append(jsonString(type));
        sb.append(",\"default\":");
        // The default is emitted as SQL text, or as JSON null when none is declared.
        if (dv.hasDefaultValue()) {
            sb.append(jsonString(toSql(dv.getDefaultValue())));
        } else {
            sb.append("null");
        }
        sb.append("}");
    }

    /**
     * Each branch calls comma() before writing, so the separator always precedes the element. The
     * branches are tested in order, so a FETCH without INTO, like any node with no branch of its
     * own, ends up as a plain sql object.
     */
    private void writeStatement(SqlNode stmt) {
        if (stmt instanceof SqlProceduralBlock) {
            comma();
            writeBlock((SqlProceduralBlock) stmt);
        } else if (stmt instanceof SqlIfStatement) {
            comma();
            writeIf((SqlIfStatement) stmt);
        } else if (stmt instanceof SqlWhileStatement) {
            SqlWhileStatement ws = (SqlWhileStatement) stmt;
            // A while node with no body stands for EXIT WHEN and is written without a body array.
            if (ws.getBodyStatements() == null) {
                comma();
                writeExitWhen(ws);
            } else {
                comma();
                writeWhile(ws);
            }
        } else if (stmt instanceof SqlForStatement) {
            comma();
            writeFor((SqlForStatement) stmt);
        } else if (stmt instanceof SqlForQueryStatement) {
            comma();
            writeForQuery((SqlForQueryStatement) stmt);
        } else if (stmt instanceof SqlVariableAssignment) {
            comma();
            writeAssign((SqlVariableAssignment) stmt);
        } else if (stmt instanceof SqlGetDiagnostics) {
            comma();
            writeGetDiagnostics((SqlGetDiagnostics) stmt);
        } else if (stmt instanceof SqlDynamicExecute) {
            comma();
            writeDynamicExecute((SqlDynamicExecute) stmt);
        } else if (stmt instanceof SqlRaiseStatement) {
            comma();
            writeRaise((SqlRaiseStatement) stmt);
        } else if (stmt instanceof SqlFetchCursor && ((SqlFetchCursor) stmt).hasInto()) {
            comma();
            writeFetchInto((SqlFetchCursor) stmt);
        } else if (stmt instanceof SqlExecuteProcedure) {
            comma();
            writeCall((SqlExecuteProcedure) stmt);
        } else {
            comma();
            writeSql(stmt);
        }
        // Nested arrays inside the element just written reset needComma to false, so it is
        // restored here for the enclosing list's next statement.
        needComma = true;
    }

    /**
     * The condition is either an EXISTS query, wrapped as "EXISTS (<query>)" with condition_type
     * exists, or an expression with condition_type expression. The then array is always written;
     * the elsif and else keys appear only when present.
     */
    private void writeIf(SqlIfStatement ifs) {
        sb.append("{\"type\":\"if\"");
        if (ifs.isExistsCondition()) {
            sb.append(",\"condition\":")
                    .append(jsonString("EXISTS (" + toSql(ifs.getExistsQuery()) + ")"));
            sb.append(",\"condition_type\":\"exists\"");
        } else {
            sb.append(",\"condition\":").append(jsonString(toSql(ifs.getCondition())));
            sb.append(",\"condition_type\":\"expression\"");
        }
        sb.append(",\"then\":[");
        needComma = false;
        for (SqlNode stmt : ifs.getThenBlock()) {
            writeStatement(stmt);
        }
        sb.append("]");

        if (ifs.hasElsifBlocks()) {
            sb.append(",\"elsif\":[");
            needComma = false;
            // Elsif conditions and elsif blocks are parallel lists matched by index i. Each pair
            // becomes {"condition":...,"body":[...]}.
            for (int i = 0; i < ifs.getElsifConditions().size(); i++) {
                comma();
                sb.append("{\"condition\":")
                        .append(jsonString(toSql(ifs.getElsifConditions().get(i))));
                sb.append(",\"body\":[");
                needComma = false;
                for (SqlNode stmt : ifs.getElsifBlocks().get(i)) {
                    writeStatement(stmt);
                }
                // Set true even after an empty body, so the next elsif entry is separated by a
                // comma.
                needComma = true;
                sb.append("]}");
            }
            sb.append("]");
        }

        if (ifs.hasElseBlock()) {
            sb.append(",\"else\":[");
            needComma = false;
            for (SqlNode stmt : ifs.getElseBlock()) {
                writeStatement(stmt);
            }
            sb.append("]");
        }

        sb.append("}");
    }

    private void writeWhile(SqlWhileStatement ws) {
        sb.append("{\"type\":\"while\"");
        sb.append(",\"condition\":").append(jsonString(toSql(ws.getCondition())));
        sb.append(",\"body\":[");
        needComma = false;
        for (SqlNode stmt : ws.getBodyStatements()) {
            writeStatement(stmt);
        }
        sb.append("]}");
    }

    /**
     * The range bounds are emitted as SQL text, not evaluated.
     */
    private void writeFor(SqlForStatement fs) {
        sb.append("{\"type\":\"for\"");
        sb.append(",\"iterator\":").append(jsonString(fs.getIteratorNameString()));
        sb.append(",\"range_start\":").append(jsonString(toSql(fs.getRangeStart())));
        sb.append(",\"range_end\":").append(jsonString(toSql(fs.getRangeEnd())));
        sb.append(",\"body\":[");
        needComma = false;
        for (SqlNode stmt : fs.getBodyStatements()) {
            writeStatement(stmt);
        }
        sb.append("]}");
    }

    /**
     * The loop variables are written as simple identifier names, in the order given, ahead of the
     * query text.
     */
    private void writeForQuery(SqlForQueryStatement fq) {
        sb.append("{\"type\":\"for_query\"");
        sb.append(",\"variables\":[");
        boolean first = true;
        for (SqlIdentifier var : fq.getVariables()) {
            if (!first) sb.append(",");
            sb.append(jsonString(var.getSimple()));
            first = false;
        }
        sb.append("]");
        sb.append(",\"query\":").append(jsonString(toSql(fq.getQuery())));
        sb.append(",\"body\":[");
        needComma = false;
        for (SqlNode stmt : fq.getBodyStatements()) {
            writeStatement(stmt);
        }
        sb.append("]}");
    }

    private void writeExitWhen(SqlWhileStatement ew) {
        sb.append("{\"type\":\"exit_when\"");
        sb.append(",\"condition\":").append(jsonString(toSql(ew.getCondition())));
        sb.append("}");
    }

    /**
     * The variable goes by name and the value goes as SQL text, for the runtime to evaluate.
     */
    private void writeAssign(SqlVariableAssignment va) {
        sb.append("{\"type\":\"assign\"");
        sb.append(",\"var\":").append(jsonString(va.getVariableNameString()));
        sb.append(",\"expr\":").append(jsonString(toSql(va.getValueExpression())));
        sb.append("}");
    }

    private void writeGetDiagnostics(SqlGetDiagnostics gd) {
        sb.append("{\"type\":\"get_diagnostics\"");
        sb.append(",\"var\":").append(jsonString(gd.getVariableNameString()));
        sb.append(",\"item\":").append(jsonString(gd.getDiagnosticItem()));
        sb.append("}");
    }

    /**
     * sql_expr is the expression that yields the statement text. The into and using arrays are
     * written even when empty, with using values as SQL text.
     */
    private void writeDynamicExecute(SqlDynamicExecute de) {
        sb.append("{\"type\":\"execute_dynamic\"");
        sb.append(",\"sql_expr\":").append(jsonString(toSql(de.getSqlExpression())));
        sb.append(",\"into\":[");
        boolean first = true;
        for (SqlIdentifier var : de.getIntoVariables()) {
            if (!first) sb.append(",");
            sb.append(jsonString(var.getSimple()));
            first = false;
        }
        sb.append("]");
        sb.append(",\"using\":[");
        first = true;
        for (SqlNode expr : de.getUsingExpressions()) {
            if (!first) sb.append(",");
            sb.append(jsonString(toSql(expr)));
            first = false;
        }
        sb.append("]");
        sb.append("}");
    }

    /**
     * The catch-all shape: the whole node unparsed as one SQL text.
     */
    private void writeSql(SqlNode stmt) {
        sb.append("{\"type\":\"sql\"");
        sb.append(",\"text\":").append(jsonString(toSql(stmt)));
        sb.append("}");
    }

    /**
     * A CALL whose OUT/INOUT parameters write back into variables copies the returned columns
     * positionally into "into" (null entries are skipped), with the variables' types alongside;
     * any other CALL is a plain SQL statement.
     */
    private void writeCall(SqlExecuteProcedure call) {
        List<String> into = computeCallWriteback(call, schema);
        // Only an empty list takes this path; a list whose entries are all null still produces a
        // call object.
        if (into.isEmpty()) {
            writeSql(call);
            return;
        }
        sb.append("{\"type\":\"call\"");
        sb.append(",\"text\":").append(jsonString(toSql(call)));
        // The types are collected alongside, so into and into_types line up index for index.
        StringBuilder types = new StringBuilder();
        sb.append(",\"into\":[");
        boolean first = true;
        for (String var : into) {
            if (!first) {
                sb.append(",");
                types.append(",");
            }
            sb.append(jsonString(var));
            // Null both for a non-variable argument and for a variable neither seeded nor declared
            // earlier. Example: into ["x", null] with x declared INT gives into_types ["<type text
            // of x>", null].
            types.append(jsonString(var != null ? varTypes.get(var) : null));
            first = false;
        }
        sb.append("],\"into_types\":[").append(types).append("]}");
    }

    /**
     * Variables that a CALL writes the called procedure's OUT/INOUT parameters back into, one per
     * such parameter in declaration order (the columns the call returns); null where the argument
     * is not a variable. Empty without a schema, when the procedure is not found or has no
     * OUT/INOUT parameters.
     */
    public static List<String> computeCallWriteback(SqlExecuteProcedure call, TalrotixSchema schema) {
        List<String> into = new ArrayList<>();
        if (schema == null) {
            return into;
        }
        // The name is resolved on a copy, so the call itself is left as written.
        SqlIdentifier procName = (SqlIdentifier) call.getOperandList().get(0).clone(SqlParserPos.ZERO);
        NameUtils.resolveObject(procName, schema, object_info_kind.stored_procedure, false);
        // Asks for metadata whose additional info carries the stored creation request as JSON
        // under request_avro_json.
        Map<String, String> options = new HashMap<>();
        options.put("return_request_avro_json", "true");
        options.put("no_error_if_not_exists", "true");
        ShowSqlProcResponse response = MetadataUtils.showSqlProc(procName.toString(), options,
                schema.getQueryPlanner().getEndpointOptions());
        // Each missing piece of the response ends the lookup with an empty list.
        if (response == null || response.getAdditionalInfo() == null || response.getAdditionalInfo().isEmpty()) {
            return into;
        }
        String requestJson = response.getAdditionalInfo().get(0).get("request_avro_json");
        if (requestJson == null || requestJson.isEmpty()) {
            return into;
        }
        Map<String, String> procOptions;
        try {
            // The stored request is parsed with Jackson, and only its options map is used. A parse
            // failure surfaces as an unchecked exception carrying just the message.
            procOptions = new ObjectMapper().readValue(requestJson, create_sql_proc_internal_request.class).getOptions();
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
        String paramModes = procOptions.get("param_modes");
        if (paramModes == null || paramModes.isEmpty()) {
            return into;
        }
        // The modes are comma-separated, one per declared parameter. Example: "IN, out,INOUT" for
        // CALL p(1, a, b.c) trims and upper-cases to IN, OUT, INOUT, giving ["a", null], because
        // b.c is not a simple identifier.
        String[] modes = paramModes.split(",");
        List<SqlNode> args = call.getParameters().getList();
        for (int i = 0; i < modes.length; i++) {
            String mode = modes[i].trim().toUpperCase();
            if (mode.equals("OUT") || mode.equals("INOUT")) {
                // A call with fewer arguments than modes gets a null entry for each missing
                // OUT/INOUT argument.
                SqlNode arg = i < args.size() ? args.get(i) : null;
                into.add((arg instanceof SqlIdentifier && ((SqlIdentifier) arg).isSimple())
                        ? ((SqlIdentifier) arg).getSimple() : null);
            }
        }
        return into;
    }

    /**
     * MidaDex core type name of a declared SQL type, as the procedure runtime coerces values to:
     * e.g. INTEGER is int, VARCHAR(10) is char16, DECIMAL(10,2) is decimal8. An undeclared type
     * is ustring; a type with no core counterpart gives "" (values pass through uncoerced).
     */
    public static String getMidadexCoreTypeName(SqlDataTypeSpec dataType) {
        if (dataType == null) {
            return "ustring";
        }
        // -1 when the type spec is not a basic one, so the length and precision checks below treat
        // it as unspecified.
        int precision = (dataType.getTypeNameSpec() instanceof SqlBasicTypeNameSpec)
                ? ((SqlBasicTypeNameSpec) dataType.getTypeNameSpec()).getPrecision() : -1;
        switch (dataType.getTypeName().getSimple().toUpperCase()) {
            case "TINYINT": return "int8";
            case "SMALLINT": return "int16";
            case "INT":
            case "INTEGER": return "int";
            case "BIGINT": return "long";
            case "UBIGINT": return "ulong";
            case "REAL":
            case "FLOAT": return "float";
            case "DOUBLE": return "double";
            // An 8-byte decimal holds up to 18 digits
            case "DEC":
            case "NUMERIC":
            // DECIMAL(20,4) gives decimal12, while DECIMAL with precision -1 or with 18 gives
            // decimal8.
            case "DECIMAL": return (precision > 18) ? "decimal12" : "decimal8";
            case "BOOLEAN": return "bool";
            case "DATE": return "date";
            case "TIME": return "time";
            case "TIMESTAMP": return "datetime";
            case "TIMESTAMP_WITH_LOCAL_TIME_ZONE": return "timestamp";
            case "BINARY":
            case "VARBINARY": return "bytes";
            case "GEOMETRY": return "geometry";
            case "UUID": return "uuid";
            case "JSON": return "json";
            case "IPV4": return "ipv4";
            case "CHAR":
            case "VARCHAR":
                // The smallest charN that holds the declared length; unbounded or longer is ustring
                for (int n = 1; n <= 256; n *= 2) {
                    if (precision > 0 && precision <= n) {
                        return "char" + n;
                    }
                }
                return "ustring";
            default: return "";
        }
    }

    /**
     * Rebuilds the FETCH text without its INTO clause; the target variable names go into a
     * separate into array.
     */
    private void writeFetchInto(SqlFetchCursor fc) {
        sb.append("{\"type\":\"fetch_into\"");
        StringBuilder fetchSql = new StringBuilder("FETCH");
        // A null, empty or NEXT fetch type becomes NEXT, and others are copied as written. The
        // count is appended only when its value text is non-empty, e.g. type null, no count,
        // cursor c1 gives "FETCH NEXT FROM c1".
        if (fc.getFetchType() == null || fc.getFetchType().isEmpty()
                || fc.getFetchType().equals("NEXT")) {
            fetchSql.append(" NEXT");
        } else {
            fetchSql.append(" ").append(fc.getFetchType());
        }
        if (fc.getFetchCnt() != null && !fc.getFetchCnt().toValue().isEmpty()) {
            fetchSql.append(" ").append(fc.getFetchCnt().toValue());
        }
        fetchSql.append(" FROM ").append(fc.getCursorName().toString());
        sb.append(",\"fetch_sql\":").append(jsonString(fetchSql.toString()));

        sb.append(",\"into\":[");
        boolean first = true;
        for (SqlIdentifier v : fc.getIntoVars()) {
            if (!first) sb.append(",");
            sb.append(jsonString(v.getSimple()));
            first = false;
        }
        sb.append("]}");
    }

    private void writeRaise(SqlRaiseStatement r) {
        sb.append("{\"type\":\"raise\"");
        // A bare re-raise carries only the flag. Otherwise the condition name is written, plus the
        // message expression as SQL when one is given.
        if (r.isReRaise()) {
            sb.append(",\"re_raise\":true");
        } else {
            sb.append(",\"condition\":").append(jsonString(r.getConditionName()));
            if (r.getMessageExpr() != null) {
                sb.append(",\"message\":").append(jsonString(toSql(r.getMessageExpr())));
            }
        }
        sb.append("}");
    }

    /**
     * A null node yields "". Any exception while unparsing falls back to slicing the raw body,
     * which itself throws if that is impossible.
     */
    private String toSql(SqlNode node) {
        if (node == null) return "";
        try {
            return node.toSqlString(TalrotixSqlDialect.DEFAULT).getSql();
        } catch (Exception ex) {
            return extractFromRawBody(node);
        }
    }

    private String extractFromRawBody(SqlNode node) {
        if (rawBody == null || rawBody.isEmpty()) {
            throw new RuntimeException("Cannot serialize SQL node (no unparse, no raw body): "
                + node.getClass().getSimpleName());
        }
        SqlParserPos pos = node.getParserPosition();
        if (pos == null || pos == SqlParserPos.ZERO) {
            throw new RuntimeException("Cannot serialize SQL node (no unparse, no position): "
                + node.getClass().getSimpleName());
        }

        // Limit -1 keeps trailing empty lines, so the array index matches the parser's line number
        // minus one. Parser lines and columns are 1-based, and the end column is inclusive.
        String[] lines = rawBody.split("\n", -1);
        int startLine = pos.getLineNum() - 1;
        int startCol = pos.getColumnNum() - 1;
        int endLine = pos.getEndLineNum() - 1;
        int endCol = pos.getEndColumnNum() - 1;

        // When there is no forward span, the text runs from the start to the first ';' on that or
        // a later line, without the ';', or to the end of the body. Example: line "    SELECT 1;"
        // starting at column 5 gives "SELECT 1".
        if (endLine < startLine || (endLine == startLine && endCol <= startCol)) {
            StringBuilder sb2 = new StringBuilder();
            for (int ln = startLine; ln < lines.length; ln++) {
                String line = lines[ln];
                int fromCol = (ln == startLine) ? startCol : 0;
                int semiIdx = line.indexOf(';', fromCol);
                if (semiIdx >= 0) {
                    sb2.append(line, fromCol, semiIdx);
                    break;
                } else {
                    sb2.append(line, fromCol, line.length()).append('\n');
                }
            }
            return sb2.toString().trim();
        }

        // For line "  a := b + 1;" with start column 8 and end column 12, this takes substring(7,
        // 12), which is "b + 1"; the end is clamped to the line length.
        if (startLine == endLine) {
            return lines[startLine].substring(startCol,
                Math.min(endCol + 1, lines[startLine].length())).trim();
        }

        // A multi-line span takes the rest of the first line, every middle line whole, and the
        // last line through the end column, joined with newlines.
        StringBuilder sb2 = new StringBuilder();
        sb2.append(lines[startLine].substring(startCol)).append('\n');
        for (int ln = startLine + 1; ln < endLine; ln++) {
            sb2.append(lines[ln]).append('\n');
        }
        sb2.append(lines[endLine], 0, Math.min(endCol + 1, lines[endLine].length()));
        return sb2.toString().trim();
    }

    /**
     * The separator is written only after a previous sibling; the flag is then set so the
     * following sibling gets one.
     */
    private void comma() {
        if (needComma) sb.append(",");
        needComma = true;
    }

    /**
     * Null becomes an unquoted null literal. Only quote, backslash, newline, carriage return and
     * tab are escaped, and every other character, other control characters included, is copied
     * unchanged: a"b becomes "a\"b".
     */
    public static String jsonString(String value) {
        if (value == null) return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':  sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:   sb.append(c); break;
            }
        }
        sb.append("\"");
        return sb.toString();
    }
}
