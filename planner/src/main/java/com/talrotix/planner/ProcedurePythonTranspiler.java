package com.talrotix.planner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.ddl.SqlCloseCursor;
import org.apache.calcite.sql.ddl.SqlDeclareCursor;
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

/**
 * Transpiles a parsed SQL procedure (AST) into Python source code.
 *
 * Current Value Convention:
 *   All variables always hold their current value.
 *   Assignments update the variable in-place.
 *
 * Generated code structure:
 *   def proc_execute(h_db, proc_params):
 *       # parameters and helpers
 *       # declarations
 *       x = None
 *       # statements
 *       ...
 *       return __last_result  # may be None if no SQL statement ran
 */
public class ProcedurePythonTranspiler {

    private final StringBuilder code = new StringBuilder();
    private int indent = 0;
    private int blockCounter = 0;  // for unique shadow and loop variable names
    private static final String INDENT = "    ";

    // Variables currently in scope (parameters, declarations, loop variables).
    private final LinkedHashSet<String> currentVars = new LinkedHashSet<>();

    private final Map<String, String> varMidadexTypes = new HashMap<>();

    private String paramModes = null;

    // Schema used to read planner settings and resolve CALL write-back targets.
    private TalrotixSchema engineSchema = null;

    // sql.procedure_return_final_select (default ON): whether the transpiled
    // code should capture the final statement result into __final_result.
    // Read at generate() time from the planner settings on engineSchema.
    private boolean returnFinalSelect = true;


    private static boolean isPassThroughType(String t) {
        if (t == null || t.isEmpty()) return true;
        if (t.equals("ustring") || t.equals("uuid") || t.equals("json")
                || t.equals("geometry") || t.equals("ipv4")) return true;
        if (t.startsWith("char")) return true;  // char(N) / charN
        return false;
    }

    /**
     * Result of proc transpilation: the Python code and optionally
     * the extracted final SELECT SQL (for reporting result schema).
     */
    public static class TranspileResult {
        public final String pythonCode;
        public final String finalSelectSql;  // e.g. "SELECT acc_id, balance FROM accounts WHERE..."
        public TranspileResult(String pythonCode, String finalSelectSql) {
            this.pythonCode = pythonCode;
            this.finalSelectSql = finalSelectSql;
        }
    }

    /** Transpile to Python. */
    public static TranspileResult transpile(SqlProceduralBlock block, String paramNames) {
        return transpile(block, paramNames, null);
    }

    public static TranspileResult transpile(SqlProceduralBlock block, String paramNames,
            String paramMidadexTypes) {
        return transpile(block, paramNames, paramMidadexTypes, null);
    }

    public static TranspileResult transpile(SqlProceduralBlock block, String paramNames,
            String paramMidadexTypes, String paramModes) {
        return transpile(block, paramNames, paramMidadexTypes, paramModes, null);
    }

    public static TranspileResult transpile(SqlProceduralBlock block, String paramNames,
            String paramMidadexTypes, String paramModes, TalrotixSchema schema) {
        ProcedurePythonTranspiler t = new ProcedurePythonTranspiler();
        t.paramModes = paramModes;
        t.engineSchema = schema;
        return t.generate(block, paramNames, paramMidadexTypes);
    }

    /** Transpile Python from a statement list. */
    public static TranspileResult transpileFromStatementList(SqlNodeList stmtList,
            String paramNames) {
        return transpileFromStatementList(stmtList, paramNames, null, null);
    }

    public static TranspileResult transpileFromStatementList(SqlNodeList stmtList,
            String paramNames, String paramMidadexTypes) {
        return transpileFromStatementList(stmtList, paramNames, paramMidadexTypes, null);
    }

    public static TranspileResult transpileFromStatementList(SqlNodeList stmtList,
            String paramNames, String paramMidadexTypes, String paramModes) {
        return transpileFromStatementList(stmtList, paramNames, paramMidadexTypes, paramModes, null);
    }

    public static TranspileResult transpileFromStatementList(SqlNodeList stmtList,
            String paramNames, String paramMidadexTypes, String paramModes,
            TalrotixSchema schema) {
        // If the statement list contains a SqlProceduralBlock, use it directly.
        // This preserves exception handlers and declarations.
        for (SqlNode node : stmtList) {
            if (node instanceof SqlProceduralBlock) {
                return transpile((SqlProceduralBlock) node, paramNames, paramMidadexTypes,
                        paramModes, schema);
            }
        }
        // Otherwise wrap in a block (for procedures without BEGIN...END)
        ProcedurePythonTranspiler t = new ProcedurePythonTranspiler();
        t.paramModes = paramModes;
        t.engineSchema = schema;
        SqlProceduralBlock block = new SqlProceduralBlock(
            SqlParserPos.ZERO,
            Collections.<SqlNode>emptyList(),
            stmtList.getList());
        return t.generate(block, paramNames, paramMidadexTypes);
    }

    private TranspileResult generate(SqlProceduralBlock block, String paramNames, String paramMidadexTypes) {
        // sql.procedure_return_final_select: resolve once. Default ON when no
        // schema is given or the planner settings cannot be read.
        try {
            returnFinalSelect = (engineSchema == null)
                    || engineSchema.getQueryPlanner().getPlannerSettings()
                            .isProcedureReturnFinalSelect();
        } catch (Exception resolveEx) {
            returnFinalSelect = true;
        }
        String extractedFinalSelect = null;

        // Generate Python function
        line("# Auto-generated Python from SQL procedure");
        line("# Do not edit -- regenerated on each CREATE PROCEDURE");
        line("");

        // Procedure exception carrying (condition, message) so
        // EXCEPTION WHEN <cond> THEN handlers can match errors by
        // condition name. Emitted once at module scope.
        emitSqlProcExceptionClass();
        line("");

        // Type-coercion helper: emitted once at module scope so every
        // DECLARE / assignment / FETCH-INTO / SELECT-INTO site can route the value
        // through it.
        emitCoerceValueHelper();
        line("");

        line("def proc_execute(h_db, proc_params):");
        indent++;

        // Extract parameters from proc_params dict using Current Value Convention.
        // Track parameter names as in-scope variables.
        if (paramNames != null && !paramNames.isEmpty()) {
            String[] names = paramNames.split(",");
            String[] types = (paramMidadexTypes != null && !paramMidadexTypes.isEmpty())
                    ? paramMidadexTypes.split(",") : new String[0];
            String[] modes = (paramModes != null && !paramModes.isEmpty())
                    ? paramModes.split(",") : new String[0];
            for (int i = 0; i < names.length; i++) {
                String n = names[i].trim();
                if (!n.isEmpty()) {
                    String t = (i < types.length) ? types[i].trim() : "";
                    varMidadexTypes.put(n, t);
                    currentVars.add(n);  // register as known variable
                    String mode = (i < modes.length) ? modes[i].trim().toUpperCase() : "IN";
                    if (mode.equals("OUT")) {
                        // OUT-only param: never sent by client, initialise to None
                        line(n + " = None");
                    } else {
                        line(n + " = proc_params.get('" + n + "')");
                        // Coerce IN/INOUT value to its declared type.
                        if (!t.isEmpty()) {
                            line(n + " = __coerce_value(" + n + ", '" + escapePy(t) + "', '" + escapePy(n) + "')");
                        } else {
                            // Unknown / empty type: best-effort numeric coercion.
                            line("try:");
                            indent++;
                            line(n + " = int(" + n + ")");
                            indent--;
                            line("except (ValueError, TypeError):");
                            indent++;
                            line("try:");
                            indent++;
                            line(n + " = float(" + n + ")");
                            indent--;
                            line("except (ValueError, TypeError):");
                            indent++;
                            line("pass");
                            indent--;
                            indent--;
                        }
                    }
                }
            }
            line("");
        }

        // __last_result is the most recent SQL result (for error checking + row count).
        // __final_result is the result of the last data-returning statement.
        line("__last_result = None");
        line("__final_result = None");
        line("__last_row_count = 0");
        line("import json as __json");
        line("");

        // ── Iterative cursor scope ──
        // Read __cursor_scope from proc_params. If present, every SQL call is
        // augmented with the cursor_scope option. Empty means no scope is used.
        // The variable is referenced from the __with_cursor_scope() helper emitted below.
        line("__cursor_scope = ''");
        line("try:");
        indent++;
        line("__cs = proc_params.get('__cursor_scope')");
        line("if __cs: __cursor_scope = str(__cs)");
        indent--;
        line("except Exception:");
        indent++;
        line("pass");
        indent--;

        // Helper: every SQL call routes through this to inject cursor_scope when set.
        // No-op when __cursor_scope is empty. The caller's own cursor_scope
        // option wins (we don't override it).
        line("def __with_cursor_scope(__opts):");
        indent++;
        line("if __cursor_scope and 'cursor_scope' not in (__opts or {}):");
        indent++;
        line("__opts = dict(__opts) if __opts else {}");
        line("__opts['cursor_scope'] = __cursor_scope");
        indent--;
        line("return __opts or {}");
        indent--;
        line("");
        // Sentinel raised by a bare RAISE inside an EXCEPTION handler;
        // re-raises the caught exception. A distinct class so it can
        // be caught by the originating handler.
        line("class __BareReRaise(Exception):");
        indent++;
        line("pass");
        indent--;
        line("");
        // Sentinel raised by EXIT WHEN -- BaseException subclass so
        // it slips past any intermediate `except Exception` blocks (the
        // engine-error wrapper, nested handler dispatch, etc.) and is
        // caught only by the immediately-enclosing loop's try/except.
        line("class __ExitLoopSignal(BaseException):");
        indent++;
        line("pass");
        indent--;
        line("");

        // Server-error wrapper: parse the marker in engine error messages and
        // convert into a __SqlProcException. The marker is
        //   [KI_SQL_PROC_EXC:<COND>]<message>[/KI_SQL_PROC_EXC]
        // Plain errors (no marker) become a __SqlProcException with the
        // catch-all MIDADEX_EXCEPTION condition so generic WHEN OTHERS still
        // catches them.
        line("def __wrap_server_error(__msg):");
        indent++;
        line("__m = __msg or ''");
        line("__open  = '[KI_SQL_PROC_EXC:'");
        line("__close = '[/KI_SQL_PROC_EXC]'");
        line("__i = __m.find(__open)");
        line("if __i >= 0:");
        indent++;
        line("__j = __m.find(']', __i)");
        line("__k = __m.find(__close, __j) if __j > __i else -1");
        line("if __j > __i and __k > __j:");
        indent++;
        line("__cond = __m[__i + len(__open):__j]");
        line("__body = __m[__j + 1:__k]");
        line("return __SqlProcException(__cond, __body)");
        indent--;
        indent--;
        line("return __SqlProcException('MIDADEX_EXCEPTION', __m)");
        indent--;
        line("");

        // Match helper for EXCEPTION WHEN: returns True when the handler's
        // condition list catches this exception. OTHERS matches all.
        line("def __cond_matches(__exc, __conds):");
        indent++;
        line("for __c in __conds:");
        indent++;
        line("if __c == 'OTHERS': return True");
        line("if __exc.condition.upper() == __c.upper(): return True");
        indent--;
        line("return False");
        indent--;
        line("");

        // KI_PARAMETER substitution helper: replaces KI_PARAMETER('name')
        // references in SQL text with the current value of the named variable.
        line("import re");
        // Build the KI_PARAMETER matcher from concatenated chr() pieces to avoid
        // mixing quote kinds inside the Java string literal.
        line("__KI_RE = re.compile(chr(34) + '?KI_PARAMETER' + chr(34) + '?' + r'\\s*\\(\\s*' + chr(39) + r'([^' + chr(39) + r']*)' + chr(39) + r'\\s*\\)')");
        line("");
        line("def __subst_sql(__sql, __local_vars):");
        indent++;
        line("def __r(__m):");
        indent++;
        line("__nm = __m.group(1); __found = False; __vv = None");
        line("if __nm in __local_vars: __vv = __local_vars[__nm]; __found = True");
        line("else:");
        indent++;
        line("for __k in __local_vars:");
        indent++;
        line("if __k.lower() == __nm.lower(): __vv = __local_vars[__k]; __found = True; break");
        indent--;
        indent--;
        line("if not __found: return __m.group(0)");
        line("if __vv is None: return 'NULL'");
        line("if isinstance(__vv, (int, float)): return str(__vv)");
        line("return chr(39) + str(__vv).replace(chr(39), chr(39)+chr(39)) + chr(39)");
        indent--;
        line("return __KI_RE.sub(__r, __sql)");
        indent--;
        // Parameterized variant: return (template_sql_with_?, ordered_param_list).
        // The values are passed to h_db.execute_sql through the
        // query_parameters option.
        line("def __subst_sql_params(__sql, __local_vars):");
        indent++;
        line("__params = []");
        line("def __r(__m):");
        indent++;
        // Wrap each bound value in CAST(? AS <type>) so the placeholder has a definite type.
        line("__nm = __m.group(1); __found = False; __vv = None");
        line("if __nm in __local_vars: __vv = __local_vars[__nm]; __found = True");
        line("else:");
        indent++;
        line("for __k in __local_vars:");
        indent++;
        line("if __k.lower() == __nm.lower(): __vv = __local_vars[__k]; __found = True; break");
        indent--;
        indent--;
        line("if not __found: return __m.group(0)");
        line("if __vv is None: return 'CAST(NULL AS VARCHAR)'");
        // bool before int -- isinstance(True, int) is True.
        line("if isinstance(__vv, bool): __ph = 'CAST(? AS BIGINT)'");
        line("elif isinstance(__vv, int): __ph = 'CAST(? AS BIGINT)'");
        line("elif isinstance(__vv, float): __ph = 'CAST(? AS DOUBLE)'");
        line("else: __ph = 'CAST(? AS VARCHAR)'");
        line("__params.append(__vv); return __ph");
        indent--;
        line("__out = __KI_RE.sub(__r, __sql)");
        line("return (__out, __params)");
        indent--;

        // Local evaluator: the expression may only reference procedure
        // variables -- no builtins, no attribute access, no internal names.
        // Division is left to the server too: Python's '/' gives a float where
        // SQL divides two integers to an integer.
        // Anything else raises and is evaluated server-side instead.
        line("def __py_eval(__py_expr, __local_vars):");
        indent++;
        line("import ast as __ast");
        line("if any(isinstance(__n, __ast.Div) for __n in __ast.walk(__ast.parse(__py_expr, mode='eval'))): raise ValueError('division')");
        line("__code = compile(__py_expr, '<expr>', 'eval')");
        line("__ns = {}");
        line("for __k, __v in __local_vars.items():");
        indent++;
        line("if not __k.startswith('_') and __k not in ('h_db', 'proc_params'): __ns[__k] = __v");
        indent--;
        line("for __c in __code.co_consts:");
        indent++;
        line("if hasattr(__c, 'co_names'): raise ValueError('unsupported expression')");
        indent--;
        line("for __nm in __code.co_names:");
        indent++;
        line("if __nm not in __ns: raise NameError(__nm)");
        indent--;
        line("return eval(__code, {'__builtins__': {}}, __ns)");
        indent--;

        // Condition evaluator: try Python eval() first, fall back to a server-side
        // SELECT for expressions Python can't handle. A NULL variable is left out of the
        // Python evaluation, so a condition that reads one is evaluated by the server with
        // SQL's NULL semantics (NULL <> 1 is not true, while None != 1 is).
        line("def __eval_cond(__py_expr, __sql_expr, __local_vars):");
        indent++;
        line("try:");
        indent++;
        line("return bool(__py_eval(__py_expr, {__k: __v for __k, __v in __local_vars.items() if __v is not None}))");
        indent--;
        line("except Exception:");
        indent++;
        // Bind variable values through query_parameters rather than inlining them.
        line("__tpl, __pv = __subst_sql_params(__sql_expr, __local_vars)");
        line("__sql = 'SELECT CASE WHEN (' + __tpl + ') THEN 1 ELSE 0 END'");
        line("__opts = {'query_parameters': __json.dumps(__pv, default=str)} if __pv else {}");
        line("__r = h_db.execute_sql(__sql, encoding='json', options=__with_cursor_scope(__opts))");
        line("__si = __r.get('status_info', {})");
        line("if __si.get('status') == 'ERROR':");
        indent++;
        line("raise __wrap_server_error(__si.get('message', ''))");
        indent--;
        line("__p = h_db.parse_dynamic_response(__r)");
        line("if __p.get('response'):");
        indent++;
        line("__c = list(__p['response'].values())[0]");
        line("return len(__c) > 0 and str(__c[0]) == '1'");
        indent--;
        line("return False");
        indent--;
        indent--;

        // Generic-expression evaluator: used for default values, assignments and
        // other expressions. Tries Python eval() first, falls back to a
        // SELECT against the engine for anything Python can't evaluate
        // (e.g. SQL functions).
        line("def __eval_expr(__py_expr, __sql_expr, __local_vars):");
        indent++;
        line("try:");
        indent++;
        line("return __py_eval(__py_expr, __local_vars)");
        indent--;
        line("except Exception:");
        indent++;
        line("__tpl, __pv = __subst_sql_params(__sql_expr, __local_vars)");
        line("__sql = 'SELECT (' + __tpl + ')'");
        line("__opts = {'query_parameters': __json.dumps(__pv, default=str)} if __pv else {}");
        line("__r = h_db.execute_sql(__sql, encoding='json', options=__with_cursor_scope(__opts))");
        line("__si = __r.get('status_info', {})");
        line("if __si.get('status') == 'ERROR':");
        indent++;
        line("raise __wrap_server_error(__si.get('message', ''))");
        indent--;
        line("__p = h_db.parse_dynamic_response(__r)");
        line("if __p.get('response'):");
        indent++;
        line("__c = list(__p['response'].values())[0]");
        line("if len(__c) > 0: return __c[0]");
        indent--;
        line("return None");
        indent--;
        indent--;
        line("");

        // Open TRY block for the procedure body. Statements
        // are emitted at +1 indent so any uncaught __SqlProcException is
        // converted by the wrapper emitted below.
        line("try:");
        indent++;

        // Declare variables (Current Value Convention).
        for (SqlNode decl : block.getDeclarations()) {
            SqlDeclareVariable dv = (SqlDeclareVariable) decl;
            String name = dv.getVariableNameString();
            currentVars.add(name);
            String gpType = ProcedureAstSerializer.getMidadexCoreTypeName(dv.getDataType());
            varMidadexTypes.put(name, gpType);
            // Non-pass-through types route their default value through __coerce_value.
            boolean needsCoerce = !isPassThroughType(gpType);
            if (dv.hasDefaultValue()) {
                String sqlDefVal = toSql(dv.getDefaultValue());
                if (sqlDefVal.equals("NULL") || sqlDefVal.equals("null")) {
                    line(name + " = None");
                } else {
                    // Pick the cheapest path for the default value:
                    //   *  single-quoted SQL string / numeric -> direct Python literal
                    //   *  otherwise                          -> __eval_expr
                    String rhs;
                    if (isSqlStringLiteral(sqlDefVal)) {
                        rhs = toPythonLiteral(sqlDefVal);
                    } else if (sqlDefVal.matches("-?\\d+(\\.\\d+)?")) {
                        rhs = sqlDefVal;
                    } else {
                        String pyDefVal = toPythonExpr(sqlDefVal);
                        rhs = "__eval_expr('" + escapePy(pyDefVal) + "', '"
                                + escapePy(sqlDefVal) + "', dict(locals()))";
                    }
                    if (needsCoerce) {
                        line(name + " = __coerce_value(" + rhs + ", '" + escapePy(gpType) + "', '" + escapePy(name) + "')");
                    } else {
                        line(name + " = " + rhs);
                    }
                }
            } else {
                // No DEFAULT: value is NULL.
                line(name + " = None");
            }
        }

        if (!block.getDeclarations().isEmpty()) line("");

        // Wrap body in try/except for EXCEPTION WHEN support.
        boolean topLevelHasHandlers = block.hasExceptionHandlers();
        List<SqlNode> stmts = block.getStatements();
        if (topLevelHasHandlers) {
            line("__e = None");
            line("try:");
            indent++;
        }

        // Emit all statements, but track the last SELECT for final SELECT
        for (int si = 0; si < stmts.size(); si++) {
            SqlNode stmt = stmts.get(si);
            boolean isLast = (si == stmts.size() - 1);
            if (isLast && isSelectStatement(stmt)) {
                // Last statement is SELECT -- extract SQL for reporting
                // and write the variable values for C++ to execute it
                extractedFinalSelect = toSql(stmt);
                writeLastSelect(stmt);
            } else {
                writeStatement(stmt);
            }
        }

        if (topLevelHasHandlers) {
            if (stmts.isEmpty()) {
                line("pass");
            }
            indent--;
            // SqlProcException: typed (condition, message). RAISE and the
            // server-error wrapper both produce it directly;
            // __cond_matches on the handler WHEN list compares by condition
            // name (case-insensitive).
            line("except __SqlProcException as __pe:");
            indent++;
            line("__e = __pe");
            indent--;
            // A bare RAISE that reaches here was not inside any handler.
            line("except __BareReRaise:");
            indent++;
            line("raise RuntimeError('RAISE; outside an EXCEPTION handler')");
            indent--;
            line("except Exception as __raw:");
            indent++;
            // Classify any other error into a __SqlProcException via its message marker.
            line("__e = __wrap_server_error(str(__raw))");
            indent--;
            writeHandlerDispatch(block.getExceptionHandlers());
        }

        line("");
        line("# Return the last result-producing SELECT (sql.procedure_return_final_select);");
        line("# fall back to the last statement's response for DML-only procedures.");
        line("__result_out = __final_result if __final_result is not None else __last_result");
        line("# Save the chosen result to proc_data.results for C++ to read");
        line("if __result_out is not None:");
        indent++;
        line("proc_data.results['__response_schema_str'] = str(__result_out.get('response_schema_str', ''))");
        line("__je = __result_out.get('json_encoded_response', '')");
        line("proc_data.results['__json_encoded_response'] = __je if isinstance(__je, str) else __je.decode('utf-8') if __je else ''");
        line("proc_data.results['__total_number_of_records'] = str(__result_out.get('total_number_of_records', 0))");
        indent--;
        indent--;  // close the outer try body

        // Propagate an uncaught procedure exception as a RuntimeError whose
        // message carries the condition and message in the marker format.
        line("except __SqlProcException as __pe:");
        indent++;
        line("raise RuntimeError('[KI_SQL_PROC_EXC:' + __pe.condition + ']' + __pe.message + '[/KI_SQL_PROC_EXC]')");
        indent--;
        line("except __ExitLoopSignal:");
        indent++;
        line("raise RuntimeError('EXIT WHEN used outside any loop')");
        indent--;
        line("");
        line("return __last_result");
        indent--;

        return new TranspileResult(code.toString(), extractedFinalSelect);
    }

    /** Emit the SqlProcException class used for SQL-standard exception handling. */
    private void emitSqlProcExceptionClass() {
        line("class __SqlProcException(Exception):");
        indent++;
        line("def __init__(self, condition='MIDADEX_EXCEPTION', message=''):");
        indent++;
        line("Exception.__init__(self, message)");
        line("self.condition = condition");
        line("self.message = message");
        indent--;
        indent--;
    }

    /** Emit the __coerce_value runtime helper. Used by every assign / DECLARE /
     *  FETCH-INTO / SELECT-INTO site so values are validated against the declared
     *  variable type before being stored into a variable. */
    private void emitCoerceValueHelper() {
        line("def __coerce_value(value, target_type, var_name):");
        indent++;
        line("if value is None:");
        indent++;
        line("return None");
        indent--;
        // Pass-through types (text-domain / geo wrappers / char) -- skip
        // coercion entirely.
        line("if target_type == '' or target_type in ('ustring', 'json', 'uuid', 'geometry', 'ipv4'):");
        indent++;
        line("return value");
        indent--;
        line("if len(target_type) >= 4 and target_type[:4] == 'char':");
        indent++;
        line("return value");
        indent--;
        line("try:");
        indent++;
        line("__s = value.strip() if isinstance(value, str) else str(value).strip()");
        indent--;
        line("except Exception:");
        indent++;
        line("__s = ''");
        indent--;
        line("try:");
        indent++;
        line("if target_type == 'int8':");
        indent++;
        line("__v = int(__s)");
        line("if -128 <= __v <= 127: return __v");
        indent--;
        line("elif target_type == 'int16':");
        indent++;
        line("__v = int(__s)");
        line("if -32768 <= __v <= 32767: return __v");
        indent--;
        line("elif target_type == 'int':");
        indent++;
        line("__v = int(__s)");
        line("if -2147483648 <= __v <= 2147483647: return __v");
        indent--;
        line("elif target_type == 'long':");
        indent++;
        line("return int(__s)");
        indent--;
        line("elif target_type == 'ulong':");
        indent++;
        line("__v = int(__s)");
        line("if __v >= 0: return __v");
        indent--;
        line("elif target_type == 'float' or target_type == 'double':");
        indent++;
        line("return float(__s)");
        indent--;
        line("elif target_type == 'decimal8' or target_type == 'decimal12':");
        indent++;
        // Use Decimal to preserve fixed-point precision.
        line("import decimal as __decimal");
        line("try:");
        indent++;
        line("return __decimal.Decimal(__s)");
        indent--;
        line("except __decimal.InvalidOperation:");
        indent++;
        line("pass");
        indent--;
        indent--;
        line("elif target_type == 'bool':");
        indent++;
        line("__lc = __s.lower()");
        line("if __lc == 'true' or __lc == 't' or __lc == '1': return True");
        line("if __lc == 'false' or __lc == 'f' or __lc == '0': return False");
        indent--;
        line("elif target_type == 'date':");
        indent++;
        line("from datetime import datetime as __dt");
        line("return __dt.strptime(__s, '%Y-%m-%d').date()");
        indent--;
        line("elif target_type == 'time':");
        indent++;
        line("from datetime import datetime as __dt");
        line("return __dt.strptime(__s, '%H:%M:%S').time()");
        indent--;
        line("elif target_type == 'datetime' or target_type == 'timestamp':");
        indent++;
        line("from datetime import datetime as __dt");
        line("if 'T' in __s: return __dt.strptime(__s, '%Y-%m-%dT%H:%M:%S' + ('.%f' if '.' in __s else ''))");
        line("return __dt.strptime(__s, '%Y-%m-%d %H:%M:%S' + ('.%f' if '.' in __s else ''))");
        indent--;
        line("else:");
        indent++;
        line("return value");
        indent--;
        indent--;
        line("except (ValueError, TypeError):");
        indent++;
        line("pass");
        indent--;
        // Value does not fit the declared type.
        line("raise __SqlProcException('USER_EXCEPTION',");
        indent++;
        line("'invalid input syntax for type ' + target_type + ' (variable \"' + var_name + '\"): \"' + str(value) + '\"')");
        indent--;
        indent--;
    }

    // ======================================================================
    // Statement dispatch
    // ======================================================================

    private void writeStatement(SqlNode stmt) {
        if (stmt instanceof SqlIfStatement) {
            writeIf((SqlIfStatement) stmt);
        } else if (stmt instanceof SqlWhileStatement) {
            SqlWhileStatement ws = (SqlWhileStatement) stmt;
            // EXIT WHEN is represented as a WHILE without a body
            if (ws.getBodyStatements() == null) {
                writeExitWhen(ws);
            } else {
                writeWhile(ws);
            }
        } else if (stmt instanceof SqlForStatement) {
            writeFor((SqlForStatement) stmt);
        } else if (stmt instanceof SqlForQueryStatement) {
            writeForQuery((SqlForQueryStatement) stmt);
        } else if (stmt instanceof SqlVariableAssignment) {
            writeAssign((SqlVariableAssignment) stmt);
        } else if (stmt instanceof SqlGetDiagnostics) {
            writeGetDiagnostics((SqlGetDiagnostics) stmt);
        } else if (stmt instanceof SqlDynamicExecute) {
            writeDynamicExecute((SqlDynamicExecute) stmt);
        } else if (stmt instanceof SqlFetchCursor && ((SqlFetchCursor) stmt).hasInto()) {
            writeFetchInto((SqlFetchCursor) stmt);
        } else if (stmt instanceof SqlExecuteProcedure) {
            writeCall((SqlExecuteProcedure) stmt);
        } else if (stmt instanceof SqlRaiseStatement) {
            writeRaise((SqlRaiseStatement) stmt);
        } else if (stmt instanceof SqlProceduralBlock) {
            // Nested BEGIN...END: inner declarations that shadow an outer
            // variable are saved before the block and restored in a finally.
            SqlProceduralBlock nested = (SqlProceduralBlock) stmt;
            int blockId = blockCounter++;
            boolean nestedHasHandlers = nested.hasExceptionHandlers();
            LinkedHashSet<String> innerDecls = new LinkedHashSet<>();
            for (SqlNode decl : nested.getDeclarations()) {
                innerDecls.add(((SqlDeclareVariable) decl).getVariableNameString());
            }
            LinkedHashSet<String> shadowed = new LinkedHashSet<>();
            for (String name : innerDecls) {
                if (currentVars.contains(name)) shadowed.add(name);
            }
            String savePrefix = "__shadow_" + blockId + "_";
            for (String name : shadowed) {
                line(savePrefix + name + " = " + name);
            }
            Map<String, String> savedTypes = new HashMap<>();
            for (String name : shadowed) {
                savedTypes.put(name, varMidadexTypes.get(name));
            }
            for (SqlNode decl : nested.getDeclarations()) {
                SqlDeclareVariable dv = (SqlDeclareVariable) decl;
                String varName = dv.getVariableNameString();
                String gpType = ProcedureAstSerializer.getMidadexCoreTypeName(dv.getDataType());
                varMidadexTypes.put(varName, gpType);
                boolean needsCoerce = !isPassThroughType(gpType);
                if (dv.hasDefaultValue()) {
                    String defVal = toSql(dv.getDefaultValue());
                    if (defVal.equals("NULL") || defVal.equals("null")) {
                        line(varName + " = None");
                    } else {
                        String rhs;
                        if (isSqlStringLiteral(defVal)) {
                            rhs = toPythonLiteral(defVal);
                        } else if (defVal.matches("-?\\d+(\\.\\d+)?")) {
                            rhs = defVal;
                        } else {
                            rhs = "__eval_expr('" + escapePy(toPythonExpr(defVal)) + "', '"
                                    + escapePy(defVal) + "', dict(locals()))";
                        }
                        if (needsCoerce) {
                            line(varName + " = __coerce_value(" + rhs + ", '" + escapePy(gpType) + "', '" + escapePy(varName) + "')");
                        } else {
                            line(varName + " = " + rhs);
                        }
                    }
                } else {
                    line(varName + " = None");
                }
            }
            currentVars.addAll(innerDecls);
            line("try:");
            indent++;
            if (nestedHasHandlers) {
                line("__e = None");
                line("try:");
                indent++;
            }
            for (SqlNode s : nested.getStatements()) {
                writeStatement(s);
            }
            if (nested.getStatements().isEmpty() && !nestedHasHandlers) {
                line("pass");
            }
            if (nestedHasHandlers) {
                if (nested.getStatements().isEmpty()) {
                    line("pass");
                }
                indent--;
                line("except __SqlProcException as __pe:");
                indent++;
                line("__e = __pe");
                indent--;
                line("except __BareReRaise:");
                indent++;
                line("raise RuntimeError('RAISE; outside an EXCEPTION handler')");
                indent--;
                line("except Exception as __raw:");
                indent++;
                line("__e = __wrap_server_error(str(__raw))");
                indent--;
                writeHandlerDispatch(nested.getExceptionHandlers());
            }
            indent--;
            line("finally:");
            indent++;
            if (shadowed.isEmpty()) {
                line("pass");
            } else {
                for (String name : shadowed) {
                    line(name + " = " + savePrefix + name);
                }
            }
            indent--;
            line("");
            // Restore the outer scope
            currentVars.removeAll(innerDecls);
            for (String name : innerDecls) {
                varMidadexTypes.remove(name);
            }
            for (String name : shadowed) {
                currentVars.add(name);
                String t = savedTypes.get(name);
                if (t != null) {
                    varMidadexTypes.put(name, t);
                }
            }
        } else {
            writeSql(stmt);
        }
    }

    /** Write handler dispatch chain shared across top-level block-wrappers and
     *  nested block-statements. Caller must have already emitted `__e` (the
     *  __SqlProcException caught by an outer except clause). The
     *  dispatcher routes by handler conditions, runs the matching body, or
     *  ends with `if not __handled: raise __e` so unmatched exceptions propagate. */
    private void writeHandlerDispatch(List<SqlNode> handlers) {
        line("if __e is not None:");
        indent++;
        line("__orig_e = __e");
        line("__handled = False");
        boolean first = true;
        for (SqlNode h : handlers) {
            SqlExceptionHandler eh = (SqlExceptionHandler) h;
            String condsList = pyConditionList(eh.getConditions());
            // Standard if/elif against the SqlProcException. A bare RAISE
            // inside the body re-raises __orig_e so the next outer block /
            // caller can still match against it.
            line((first ? "if " : "elif ") + "__cond_matches(__e, " + condsList + "):");
            first = false;
            indent++;
            // Expose the message as sqlerrm and mark the exception handled so
            // the trailing `if not __handled: raise` doesn't re-raise it.
            line("sqlerrm = __e.message");
            line("__handled = True");
            // Wrap handler body so bare RAISE re-raises __orig_e.
            line("try:");
            indent++;
            // Track sqlerrm as a current variable while emitting the body.
            // Save/restore so the variable doesn't leak out of the body.
            boolean hadSqlerrm = currentVars.contains("sqlerrm");
            currentVars.add("sqlerrm");
            List<SqlNode> body = eh.getBody();
            for (SqlNode s : body) {
                writeStatement(s);
            }
            if (!hadSqlerrm) currentVars.remove("sqlerrm");
            if (body.isEmpty()) line("pass");
            indent--;
            line("except __BareReRaise:");
            indent++;
            line("raise __orig_e");
            indent--;
            indent--;  // close the if/elif body
        }
        line("if not __handled: raise __e");
        line("__e = None");
        indent--;
        line("");
    }

    /** Format a handler's condition list as a Python list literal of quoted strings. */
    private String pyConditionList(List<String> conds) {
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (String c : conds) {
            if (!first) sb.append(", ");
            sb.append("'").append(c.replace("'", "\\'")).append("'");
            first = false;
        }
        sb.append("]");
        return sb.toString();
    }

    /** Transpile a RAISE statement.
     *   * bare RAISE -- re-raise the currently-handled exception via the
     *     __BareReRaise sentinel. Only meaningful inside a handler.
     *   * RAISE [<COND>] [<expr>] -- raise a SqlProcException carrying the
     *     condition name and the evaluated message expression. */
    private void writeRaise(SqlRaiseStatement r) {
        if (r.isReRaise()) {
            line("raise __BareReRaise()");
            return;
        }
        String msgVar;
        if (r.getMessageExpr() != null) {
            String sqlMsg = toSql(r.getMessageExpr());
            String pyMsg = toPythonExpr(sqlMsg);
            line("__raise_msg = __eval_expr('" + escapePy(pyMsg) + "', '"
                    + escapePy(sqlMsg) + "', dict(locals()))");
            msgVar = "('' if __raise_msg is None else str(__raise_msg))";
        } else {
            msgVar = "''";
        }
        // Without an explicit condition name the condition is USER_EXCEPTION.
        String cond = (r.getConditionName() != null && !r.getConditionName().isEmpty())
            ? r.getConditionName() : "USER_EXCEPTION";
        line("raise __SqlProcException('" + cond + "', " + msgVar + ")");
    }

    // ======================================================================
    // IF / ELSIF / ELSE
    // ======================================================================

    private void writeIf(SqlIfStatement ifs) {
        if (ifs.isExistsCondition()) {
            // EXISTS subquery condition: the SQL text is passed as both forms,
            // so eval() fails and the server-side evaluator runs it
            String subquery = toSql(ifs.getExistsQuery());
            String sqlExpr = "EXISTS (" + subquery + ")";
            line("if __eval_cond('" + escapePy(sqlExpr) + "', '"
                    + escapePy(sqlExpr) + "', "
                    + "dict(locals())):");
        } else {
            String sqlCond = toSql(ifs.getCondition());
            String pyCond = toPythonExpr(sqlCond);
            line("if __eval_cond('" + escapePy(pyCond) + "', '"
                    + escapePy(sqlCond) + "', "
                    + "dict(locals())):");
        }
        indent++;
        for (SqlNode stmt : ifs.getThenBlock()) {
            writeStatement(stmt);
        }
        if (ifs.getThenBlock().isEmpty()) {
            line("pass");
        }
        indent--;

        // ELSIF clauses
        if (ifs.hasElsifBlocks()) {
            for (int i = 0; i < ifs.getElsifConditions().size(); i++) {
                String sqlElsif = toSql(ifs.getElsifConditions().get(i));
                String pyElsif = toPythonExpr(sqlElsif);
                line("elif __eval_cond('" + escapePy(pyElsif) + "', '"
                        + escapePy(sqlElsif) + "', "
                        + "dict(locals())):");
                indent++;
                List<SqlNode> body = ifs.getElsifBlocks().get(i);
                for (SqlNode stmt : body) {
                    writeStatement(stmt);
                }
                if (body.isEmpty()) line("pass");
                indent--;
            }
        }

        // ELSE clause
        if (ifs.hasElseBlock()) {
            line("else:");
            indent++;
            for (SqlNode stmt : ifs.getElseBlock()) {
                writeStatement(stmt);
            }
            if (ifs.getElseBlock().isEmpty()) {
                line("pass");
            }
            indent--;
        }

        line("");
    }

    // ======================================================================
    // WHILE
    // ======================================================================

    private void writeWhile(SqlWhileStatement ws) {
        // Wrap the body in try/except so EXIT WHEN (which raises
        // __ExitLoopSignal) can break out of the loop without unwinding the
        // enclosing procedure block. Iterations are capped at 100000.
        String sqlCond = toSql(ws.getCondition());
        String pyCond = toPythonExpr(sqlCond);
        String iterVar = "__loop_iter_" + blockCounter++;
        line(iterVar + " = 0");
        line("while __eval_cond('" + escapePy(pyCond) + "', '"
                + escapePy(sqlCond) + "', "
                + "dict(locals())) and " + iterVar + " < 100000:");
        indent++;
        line(iterVar + " += 1");
        line("try:");
        indent++;
        for (SqlNode stmt : ws.getBodyStatements()) {
            writeStatement(stmt);
        }
        if (ws.getBodyStatements().isEmpty()) {
            line("pass");
        }
        indent--;
        line("except __ExitLoopSignal:");
        indent++;
        line("break");
        indent--;
        indent--;
        line("");
    }

    // ======================================================================
    // FOR integer range
    // ======================================================================

    private void writeFor(SqlForStatement fs) {
        String iter = fs.getIteratorNameString();
        // toSql() marks in-scope variable references so toPythonExpr can
        // turn them back into bare Python names.
        String sqlStart = toSql(fs.getRangeStart());
        String sqlEnd = toSql(fs.getRangeEnd());
        String pyStart = toPythonExpr(sqlStart);
        String pyEnd = toPythonExpr(sqlEnd);
        line("__for_start = int(__eval_expr('" + escapePy(pyStart) + "', '"
                + escapePy(sqlStart) + "', "
                + "dict(locals())))");
        line("__for_end = int(__eval_expr('" + escapePy(pyEnd) + "', '"
                + escapePy(sqlEnd) + "', "
                + "dict(locals())))");
        // The range is inclusive of the end value; the iterator is an
        // in-scope variable only while the body is emitted.
        line("for " + iter + " in range(__for_start, __for_end + 1):");
        indent++;
        line("try:");
        indent++;
        boolean iterWasVar = currentVars.contains(iter);
        currentVars.add(iter);
        for (SqlNode stmt : fs.getBodyStatements()) {
            writeStatement(stmt);
        }
        if (!iterWasVar) currentVars.remove(iter);
        if (fs.getBodyStatements().isEmpty()) {
            line("pass");
        }
        indent--;
        line("except __ExitLoopSignal:");
        indent++;
        line("break");
        indent--;  // close the except-block body
        indent--;  // close the for body
        line("");
    }

    // ======================================================================
    // FOR query
    // ======================================================================

    private void writeForQuery(SqlForQueryStatement fq) {
        String sql = toSql(fq.getQuery());

        // Rows are read through MidaDexSqlIterator in batches of 10000;
        // iterations are capped at 100000.
        line("from midadex.midadex_sql_iterator import MidaDexSqlIterator as __FqIter");
        // Substitute variable references in the SQL string before passing
        // it to the iterator -- the iterator's internal execute_sql won't
        // see our locals() environment.
        line("__fq_sql = __subst_sql(\"" + escapePy(sql) + "\", dict(locals()))");
        line("__fq_exit = False");
        String fqIterVar = "__fq_iter_" + blockCounter++;
        line(fqIterVar + " = 0");
        line("with __FqIter(db=h_db, sql=__fq_sql, batch_size=10000) as __fq_it:");
        indent++;
        line("for __fq_rec_values in __fq_it:");
        indent++;
        line("if " + fqIterVar + " >= 100000 or __fq_exit: break");
        line(fqIterVar + " += 1");
        line("__fq_vals = list(__fq_rec_values)");
        int idx = 0;
        for (SqlIdentifier var : fq.getVariables()) {
            String vn = var.getSimple();
            String t = varMidadexTypes.get(vn);
            // Route each fetched value through __coerce_value unless the
            // variable's type is a pass-through type.
            String src = "(__fq_vals[" + idx + "] if " + idx + " < len(__fq_vals) else None)";
            if (!isPassThroughType(t)) {
                line(vn + " = __coerce_value(" + src + ", '" + escapePy(t) + "', '"
                        + escapePy(vn) + "')");
            } else {
                line(vn + " = " + src);
            }
            idx++;
        }
        line("try:");
        indent++;
        List<String> fqAdded = new ArrayList<>();
        for (SqlIdentifier var : fq.getVariables()) {
            if (currentVars.add(var.getSimple())) fqAdded.add(var.getSimple());
        }
        for (SqlNode stmt : fq.getBodyStatements()) {
            writeStatement(stmt);
        }
        currentVars.removeAll(fqAdded);
        if (fq.getBodyStatements().isEmpty()) {
            line("pass");
        }
        indent--;
        line("except __ExitLoopSignal:");
        indent++;
        line("break");
        indent--;
        indent--;
        indent--;
        line("");
    }

    // ======================================================================
    // EXIT WHEN
    // ======================================================================

    private void writeExitWhen(SqlWhileStatement ew) {
        String sqlCond = toSql(ew.getCondition());
        String pyCond = toPythonExpr(sqlCond);
        line("if __eval_cond('" + escapePy(pyCond) + "', '"
                + escapePy(sqlCond) + "', "
                + "dict(locals())):");
        indent++;
        line("raise __ExitLoopSignal()");
        indent--;
    }

    // ======================================================================
    // Variable assignment
    // ======================================================================

    private void writeAssign(SqlVariableAssignment va) {
        String varName = va.getVariableNameString();
        String sqlExpr = toSql(va.getValueExpression());
        String tgtType = varMidadexTypes.get(varName);
        boolean needsCoerce = !isPassThroughType(tgtType);
        if (sqlExpr.equals("NULL") || sqlExpr.equals("null")) {
            line(varName + " = None");
            return;
        }
        // Literals have direct Python representations; only true expressions
        // go through __eval_expr:
        //   *  "'...'"  -> direct Python literal (toPythonLiteral unescapes + re-escapes)
        //   *  bare int / decimal literal -> direct
        //   *  anything else -> __eval_expr
        String rhs;
        if (isSqlStringLiteral(sqlExpr)) {
            rhs = toPythonLiteral(sqlExpr);
        } else if (sqlExpr.matches("-?\\d+(\\.\\d+)?")) {
            rhs = sqlExpr;
        } else {
            String pyExpr = toPythonExpr(sqlExpr);
            rhs = "__eval_expr('" + escapePy(pyExpr) + "', '"
                    + escapePy(sqlExpr) + "', dict(locals()))";
        }
        if (needsCoerce) {
            line(varName + " = __coerce_value(" + rhs + ", '"
                    + escapePy(tgtType) + "', '" + escapePy(varName) + "')");
        } else {
            line(varName + " = " + rhs);
        }
    }

    private void writeGetDiagnostics(SqlGetDiagnostics gd) {
        String varName = gd.getVariableNameString();

        if ("ROW_COUNT".equals(gd.getDiagnosticItem())) {
            String t = varMidadexTypes.get(varName);
            if (!isPassThroughType(t)) {
                line(varName + " = __coerce_value(__last_row_count, '" + escapePy(t) + "', '" + escapePy(varName) + "')");
            } else {
                line(varName + " = __last_row_count");
            }
        }
    }

    // ======================================================================
    // Dynamic SQL
    // ======================================================================

    private void writeDynamicExecute(SqlDynamicExecute de) {
        String sqlExpr = toSql(de.getSqlExpression());
        String pyExpr = toPythonExpr(sqlExpr);
        line("__dyn_sql = __eval_expr('" + escapePy(pyExpr) + "', '"
                + escapePy(sqlExpr) + "', "
                + "dict(locals()))");

        if (de.hasUsing()) {
            StringBuilder pyList = new StringBuilder("__dyn_params = [");
            boolean first = true;
            for (SqlNode arg : de.getUsingExpressions()) {
                if (!first) pyList.append(", ");
                String argSql = toSql(arg);
                String argPy = toPythonExpr(argSql);
                pyList.append("__eval_expr('").append(escapePy(argPy))
                        .append("', '").append(escapePy(argSql))
                        .append("', dict(locals()))");
                first = false;
            }
            pyList.append("]");
            line(pyList.toString());
            // USING values are bound through query_parameters.
            line("import json as __json");
            line("__dyn_opts = {'query_parameters': __json.dumps(__dyn_params, default=str)}");
        } else {
            line("__dyn_opts = {}");
        }

        line("__last_result = h_db.execute_sql(__dyn_sql, encoding='json', options=__with_cursor_scope(__dyn_opts))");
        line("__si = __last_result.get('status_info', {})");
        line("if __si.get('status') == 'ERROR':");
        indent++;
        line("raise __wrap_server_error(__si.get('message', ''))");
        indent--;
        // Capture row count after dynamic EXECUTE so GET DIAGNOSTICS
        // ROW_COUNT reflects it.
        line("__ca = __last_result.get('count_affected', 0)");
        line("__last_row_count = __ca if __ca > 0 else max(__last_result.get('total_number_of_records', 0), 0)");
        if (de.hasInto()) {
            line("__dyn_parsed = h_db.parse_dynamic_response(__last_result)");
            line("if __dyn_parsed.get('response'):");
            indent++;
            line("__dyn_cols = list(__dyn_parsed['response'].values())");
            int idx = 0;
            for (SqlIdentifier var : de.getIntoVariables()) {
                String vn = var.getSimple();
                String t = varMidadexTypes.get(vn);
                line("if len(__dyn_cols) > " + idx + " and len(__dyn_cols[" + idx + "]) > 0:");
                indent++;
                if (!isPassThroughType(t)) {
                    line(vn + " = __coerce_value(__dyn_cols[" + idx + "][0], '" + escapePy(t) + "', '" + escapePy(vn) + "')");
                } else {
                    line(vn + " = __dyn_cols[" + idx + "][0]");
                }
                indent--;
                idx++;
            }
            indent--;
        } else {
            emitSaveFinalResult();
        }
    }

    // ======================================================================
    // FETCH INTO
    // ======================================================================

    private void writeFetchInto(SqlFetchCursor fc) {
        StringBuilder fetchSql = new StringBuilder("FETCH");
        String ft = fc.getFetchType();
        if (ft != null && !ft.isEmpty() && !ft.equals("NEXT")) {
            fetchSql.append(" ").append(ft);
        } else {
            fetchSql.append(" NEXT");
        }
        if (fc.getFetchCnt() != null && !fc.getFetchCnt().toValue().isEmpty()) {
            fetchSql.append(" ").append(fc.getFetchCnt().toValue());
        }
        fetchSql.append(" FROM ").append(fc.getCursorName().toString());

        line("__last_result = h_db.execute_sql(\"" + escapePy(fetchSql.toString()) + "\", encoding='json', options=__with_cursor_scope({}))");
        line("__si = __last_result.get('status_info', {})");
        line("if __si.get('status') == 'ERROR':");
        indent++;
        line("raise __wrap_server_error(__si.get('message', ''))");
        indent--;
        // Capture row count after FETCH for GET DIAGNOSTICS ROW_COUNT.
        line("__ca = __last_result.get('count_affected', 0)");
        line("__last_row_count = __ca if __ca > 0 else max(__last_result.get('total_number_of_records', 0), 0)");
        for (SqlIdentifier var : fc.getIntoVars()) {
            line(var.getSimple() + " = None");
        }
        line("__fc_parsed = h_db.parse_dynamic_response(__last_result)");
        line("if __fc_parsed.get('response'):");
        indent++;
        line("__fc_cols = list(__fc_parsed['response'].values())");
        int idx = 0;
        for (SqlIdentifier var : fc.getIntoVars()) {
            String vn = var.getSimple();
            String t = varMidadexTypes.get(vn);
            line("if len(__fc_cols) > " + idx + " and len(__fc_cols[" + idx + "]) > 0:");
            indent++;
            if (!isPassThroughType(t)) {
                line(vn + " = __coerce_value(__fc_cols[" + idx + "][0], '" + escapePy(t) + "', '" + escapePy(vn) + "')");
            } else {
                line(vn + " = __fc_cols[" + idx + "][0]");
            }
            indent--;
            idx++;
        }
        indent--;
    }

    // ======================================================================
    // Final-result capture (shared by generic SQL and dynamic SQL statements)
    // ======================================================================

    /** Save the current __last_result to __final_result, ignoring status-only
     *  responses. Skipped entirely when sql.procedure_return_final_select is off.
     *  writeLastSelect (terminal final-SELECT) is unaffected. */
    private void emitSaveFinalResult() {
        if (!returnFinalSelect) return;
        line("if 'ki_status_only_response' not in (__last_result.get('info') or {}):");
        indent++;
        line("__final_result = __last_result");
        indent--;
    }

    // ======================================================================
    // Generic SQL statement
    // ======================================================================

    private void writeSql(SqlNode stmt) {
        String sql = toSql(stmt);
        // Every SQL call routes through __subst_sql to replace KI_PARAMETER('name')
        // references with the variables' current values as SQL literals.
        line("__last_result = h_db.execute_sql(__subst_sql(\"" + escapePy(sql) + "\", dict(locals())), encoding='json', options=__with_cursor_scope({}))");
        line("__si = __last_result.get('status_info', {})");
        line("if __si.get('status') == 'ERROR':");
        indent++;
        line("raise __wrap_server_error(__si.get('message', ''))");
        indent--;
        // Capture row count after every SQL so GET DIAGNOSTICS ROW_COUNT
        // works. For INSERT/UPDATE/DELETE the server reports
        // affected counts via "count_affected"; otherwise fall back to
        // "total_number_of_records" (rows returned).
        line("__ca = __last_result.get('count_affected', 0)");
        line("__last_row_count = __ca if __ca > 0 else max(__last_result.get('total_number_of_records', 0), 0)");

        emitSaveFinalResult();
    }

    // ======================================================================
    // CALL/proc-invocation
    // Routes through writeSql by default. When write-back targets are found
    // for the call, the returned columns are copied positionally into the
    // caller's variables.
    // ======================================================================

    private void writeCall(SqlExecuteProcedure call) {
        List<String> into = ProcedureAstSerializer.computeCallWriteback(call, engineSchema);
        if (into != null && !into.isEmpty()) {
            String sql = toSql(call);
            line("__last_result = h_db.execute_sql(__subst_sql(\"" + escapePy(sql) + "\", dict(locals())), encoding='json', options=__with_cursor_scope({}))");
            line("__si = __last_result.get('status_info', {})");
            line("if __si.get('status') == 'ERROR':");
            indent++;
            line("raise __wrap_server_error(__si.get('message', ''))");
            indent--;
            // positional OUT extraction off the typed response; null entries are skipped.
            line("__call_parsed = h_db.parse_dynamic_response(__last_result)");
            line("if __call_parsed.get('response'):");
            indent++;
            line("__call_cols = list(__call_parsed['response'].values())");
            int idx = 0;
            for (String vn : into) {
                if (vn != null) {
                    String t = varMidadexTypes.get(vn);
                    line("if len(__call_cols) > " + idx + " and len(__call_cols[" + idx + "]) > 0:");
                    indent++;
                    if (!isPassThroughType(t)) {
                        line(vn + " = __coerce_value(__call_cols[" + idx + "][0], '" + escapePy(t) + "', '" + escapePy(vn) + "')");
                    } else {
                        line(vn + " = __call_cols[" + idx + "][0]");
                    }
                    indent--;
                }
                idx++;
            }
            indent--;
            // The result of a call with write-back is not captured as the final result.
            return;
        }
        writeSql(call);
    }

    // ======================================================================
    // Helpers
    // ======================================================================

    private boolean isSelectStatement(SqlNode stmt) {
        // Only top-level SQL SELECT (not control flow)
        if (stmt instanceof SqlIfStatement) return false;
        if (stmt instanceof SqlWhileStatement) return false;
        if (stmt instanceof SqlForStatement) return false;
        if (stmt instanceof SqlForQueryStatement) return false;
        if (stmt instanceof SqlVariableAssignment) return false;
        if (stmt instanceof SqlGetDiagnostics) return false;
        if (stmt instanceof SqlProceduralBlock) return false;
        if (stmt instanceof SqlDynamicExecute) return false;
        if (stmt instanceof SqlRaiseStatement) return false;
        if (stmt instanceof SqlDeclareCursor) return false;
        if (stmt instanceof SqlFetchCursor) return false;
        if (stmt instanceof SqlCloseCursor) return false;
        // Check if it's a SELECT via SQL text
        String sql = toSql(stmt).trim().toUpperCase();
        return sql.startsWith("SELECT");
    }

    /**
     * Handle the procedure's final SELECT: instead of executing it here,
     * write all variable values to proc_data.results so C++ can substitute
     * them into the SELECT and execute it.
     */
    private void writeLastSelect(SqlNode stmt) {
        line("# Write all variable values to proc_data.results");
        line("# C++ will substitute these into the final SELECT and execute it");
        line("for __vn, __vv in list(locals().items()):");
        indent++;
        line("if not __vn.startswith('_') and not __vn.startswith('h_db') and not __vn.startswith('proc_data'):");
        indent++;
        line("proc_data.results[__vn] = '' if __vv is None else str(__vv)");
        indent--;
        indent--;
    }

    /**
     * Render a SqlNode to a SQL string with the Talrotix dialect, falling
     * back to the node's toString() if that fails.
     *
     * In-scope variable references are marked via ProcVarMarker before
     * serialization. If currentVars is empty, the AST is rendered unchanged.
     */
    private String toSql(SqlNode node) {
        if (node == null) return "";
        SqlNode marked = markVars(node);
        try {
            return marked.toSqlString(TalrotixSqlDialect.DEFAULT).getSql();
        } catch (Exception e) {
            return marked.toString();
        }
    }

    /** Apply ProcVarMarker to mark variable identifiers in the AST.
     *  Skipped when no variables are in scope or when node is null. */
    private SqlNode markVars(SqlNode node) {
        if (node == null || currentVars.isEmpty()) return node;
        // Build a lowered set for case-insensitive matching.
        Set<String> lower = new HashSet<>();
        for (String k : currentVars) lower.add(k.toLowerCase(Locale.ROOT));
        return ProcVarMarker.mark(node, lower);
    }

    /**
     * Convert a SQL expression into an equivalent Python expression.
     * Walks the string character-by-character so quoted SQL string contents
     * (a 'AES@128' literal) are preserved verbatim. Translations:
     *   *  single-quoted SQL string -> Python single-quoted literal (escaped quotes decoded)
     *   *  KI_PARAMETER('name') marker -> bare name
     *   *  double-quoted SQL identifier (a "STREAM") -> emitted as bare
     *      identifier (a STREAM)
     *   *  <> -> !=, single = -> ==
     *   *  IS NULL / IS NOT NULL   -> `is None` / `is not None`
     *
     * Operator precedence is untouched.
     */
    private String toPythonExpr(String sqlExpr) {
        StringBuilder out = new StringBuilder(sqlExpr.length());
        int n = sqlExpr.length();
        int i = 0;
        while (i < n) {
            char c = sqlExpr.charAt(i);

            // SQL string literal -> Python string literal
            if (c == '\'') {
                int start = i;
                i++;
                while (i < n) {
                    char ch = sqlExpr.charAt(i);
                    // A quote is escaped by doubling it or, as the dialect writes it, by a backslash.
                    if ((ch == '\'' || ch == '\\') && i + 1 < n && sqlExpr.charAt(i + 1) == '\'') {
                        i += 2;
                        continue;
                    }
                    if (ch == '\'') { i++; break; }
                    i++;
                }
                out.append(toPythonLiteral(sqlExpr.substring(start, i)));
                continue;
            }

            // Variable marker KI_PARAMETER('name') -> bare name identifier
            int markerEnd = matchMarkerName(sqlExpr, i, out);
            if (markerEnd > i) {
                i = markerEnd;
                continue;
            }

            // SQL identifier escape double-quote -> bare identifier
            if (c == '"') {
                i++;
                while (i < n && sqlExpr.charAt(i) != '"') {
                    out.append(sqlExpr.charAt(i));
                    i++;
                }
                if (i < n) i++; // skip closing "
                continue;
            }

            // SQL <> -> Python !=
            if (c == '<' && i + 1 < n && sqlExpr.charAt(i + 1) == '>') {
                out.append("!=");
                i += 2;
                continue;
            }

            // Single '=' (not part of ==, <=, >=, !=) -> Python ==
            if (c == '=') {
                char prev = out.length() > 0 ? out.charAt(out.length() - 1) : ' ';
                char next = i + 1 < n ? sqlExpr.charAt(i + 1) : ' ';
                if (prev == '=' || prev == '<' || prev == '>' || prev == '!' || next == '=') {
                    out.append('=');
                } else {
                    out.append("==");
                }
                i++;
                continue;
            }

            // IS NULL / IS NOT NULL (case-insensitive) -> Python forms
            if ((c == 'I' || c == 'i') && i + 1 < n
                    && (sqlExpr.charAt(i + 1) == 'S' || sqlExpr.charAt(i + 1) == 's')
                    && (i == 0 || !isIdentChar(sqlExpr.charAt(i - 1)))) {
                // Look ahead for NULL or NOT NULL
                int j = i + 2;
                if (j < n && Character.isWhitespace(sqlExpr.charAt(j))) {
                    // skip whitespace
                    while (j < n && Character.isWhitespace(sqlExpr.charAt(j))) j++;
                    boolean negated = false;
                    if (j + 3 <= n
                            && (sqlExpr.charAt(j)   == 'N' || sqlExpr.charAt(j)   == 'n')
                            && (sqlExpr.charAt(j+1) == 'O' || sqlExpr.charAt(j+1) == 'o')
                            && (sqlExpr.charAt(j+2) == 'T' || sqlExpr.charAt(j+2) == 't')
                            && (j + 3 == n || Character.isWhitespace(sqlExpr.charAt(j+3)))) {
                        negated = true;
                        j += 3;
                        while (j < n && Character.isWhitespace(sqlExpr.charAt(j))) j++;
                    }
                    if (j + 4 <= n
                            && (sqlExpr.charAt(j)   == 'N' || sqlExpr.charAt(j)   == 'n')
                            && (sqlExpr.charAt(j+1) == 'U' || sqlExpr.charAt(j+1) == 'u')
                            && (sqlExpr.charAt(j+2) == 'L' || sqlExpr.charAt(j+2) == 'l')
                            && (sqlExpr.charAt(j+3) == 'L' || sqlExpr.charAt(j+3) == 'l')
                            && (j + 4 == n || !isIdentChar(sqlExpr.charAt(j+4)))) {
                        out.append(negated ? "is not None" : "is None");
                        i = j + 4;
                        continue;
                    }
                }
            }

            // Default: copy char through
            out.append(c);
            i++;
        }
        return out.toString();
    }

    private static boolean isIdentChar(char ch) {
        return Character.isLetterOrDigit(ch) || ch == '_';
    }

    private static boolean isSqlStringLiteral(String s) {
        if (s.length() < 2 || s.charAt(0) != '\'') return false;
        int i = 1;
        while (i < s.length()) {
            if (s.charAt(i) == '\\' && i + 1 < s.length() && s.charAt(i + 1) == '\'') { i += 2; continue; }
            if (s.charAt(i) == '\'') {
                if (i + 1 < s.length() && s.charAt(i + 1) == '\'') { i += 2; continue; }
                return i == s.length() - 1;
            }
            i++;
        }
        return false;
    }

    /** Emit a SQL literal as a Python literal.
     *   *  single-quoted SQL string -> emit as Python single-quoted (with
     *      embedded doubled or backslash-escaped quotes decoded: SQL `'it''s'`
     *      or `'it\'s'` -> Python `'it\'s'`)
     *   *  numeric literal -> emit as-is (e.g. `0`, `-5`)
     *   *  NULL -> None
     *   *  anything else -> quoted as a Python string.
     */
    private String toPythonLiteral(String value) {
        if (value == null) return "None";
        if (value.startsWith("'") && value.endsWith("'") && value.length() >= 2) {
            // strip surrounding quotes; decode SQL `''` doubled-escape and the
            // dialect's `\'` escape into a single quote; re-escape via the standard escapePy.
            String inner = value.substring(1, value.length() - 1).replace("''", "'").replace("\\'", "'");
            return "'" + escapePy(inner) + "'";
        }
        // Numeric literal: emit as-is
        if (value.matches("-?\\d+(\\.\\d+)?")) return value;
        // NULL literal (uppercase / lowercase variants)
        if ("NULL".equalsIgnoreCase(value)) return "None";
        // Fallback: wrap anything else as a quoted Python literal.
        return "'" + value.replace("'", "\\'") + "'";
    }

    private String escapePy(String s) {
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Try to match a variable marker `KI_PARAMETER('<name>')` (the function
     * name optionally double-quoted, case-insensitive) at position `i`. On
     * match, appends the parameter name (with doubled quotes decoded) to `out`
     * so Python's `eval` resolves it against the local variable scope, and
     * returns the new index. On non-match, returns `i` unchanged.
     */
    private int matchMarkerName(String s, int i, StringBuilder out) {
        int n = s.length();
        int p = i;
        if (p < n && s.charAt(p) == '"') p++;
        String fn = "KI_PARAMETER";
        if (p + fn.length() <= n && s.regionMatches(true, p, fn, 0, fn.length())) {
            p += fn.length();
            if (p < n && s.charAt(p) == '"') p++;
            while (p < n && Character.isWhitespace(s.charAt(p))) p++;
            if (p < n && s.charAt(p) == '(') {
                p++;
                while (p < n && Character.isWhitespace(s.charAt(p))) p++;
                if (p < n && s.charAt(p) == '\'') {
                    p++;
                    StringBuilder name = new StringBuilder();
                    while (p < n) {
                        char ch = s.charAt(p);
                        if (ch != '\'') { name.append(ch); p++; continue; }
                        if (p + 1 >= n || s.charAt(p + 1) != '\'') break;
                        name.append('\'');
                        p += 2;
                    }
                    if (p < n && s.charAt(p) == '\'') {
                        p++;
                        while (p < n && Character.isWhitespace(s.charAt(p))) p++;
                        if (p < n && s.charAt(p) == ')') {
                            p++;
                            out.append(name);
                            return p;
                        }
                    }
                }
            }
        }
        return i;
    }

    private void line(String text) {
        for (int i = 0; i < indent; i++) code.append(INDENT);
        code.append(text).append("\n");
    }
}
