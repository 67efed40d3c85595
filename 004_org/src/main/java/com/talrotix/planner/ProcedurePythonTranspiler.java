package com.talrotix.planner;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.ddl.SqlCloseCursor;
import org.apache.calcite.sql.ddl.SqlDeclareCursor;
import org.apache.calcite.sql.ddl.SqlDeclareVariable;
import org.apache.calcite.sql.ddl.SqlDynamicExecute;
import org.apache.calcite.sql.ddl.SqlExceptionHandler;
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
 * Generates a Python {@code proc_execute} function from a parsed SQL procedure body.
 *
 * <p>Expressions are evaluated with {@code eval()} first and fall back to a
 * server-side SELECT when Python cannot evaluate them.</p>
 *
 * <p>The generated code writes its results into {@code proc_data.results},
 * which the caller must provide.</p>
 */
public class ProcedurePythonTranspiler {

    private final StringBuilder code = new StringBuilder();
    private int indent = 0;
    private int blockCounter = 0;
    private static final String INDENT = "    ";

    // Set of variable names currently in scope (for BEGIN block shadowing)
    private final LinkedHashSet<String> currentVars = new LinkedHashSet<>();

    public static class TranspileResult {
        public final String pythonCode;
        public final String finalSelectSql;
        public TranspileResult(String pythonCode, String finalSelectSql) {
            this.pythonCode = pythonCode;
            this.finalSelectSql = finalSelectSql;
        }
    }

    public static TranspileResult transpile(SqlProceduralBlock block, String paramNames) {
        ProcedurePythonTranspiler t = new ProcedurePythonTranspiler();
        return t.generate(block, paramNames);
    }

    public static TranspileResult transpileFromStatementList(SqlNodeList stmtList, String paramNames) {
        // Check if the list contains a SqlProceduralBlock
        for (SqlNode node : stmtList) {
            if (node instanceof SqlProceduralBlock) {
                return transpile((SqlProceduralBlock) node, paramNames);
            }
        }
        // Fallback: wrap in a synthetic block
        ProcedurePythonTranspiler t = new ProcedurePythonTranspiler();
        SqlProceduralBlock block = new SqlProceduralBlock(
                SqlParserPos.ZERO, Collections.emptyList(), stmtList.getList());
        return t.generate(block, paramNames);
    }

    private TranspileResult generate(SqlProceduralBlock block, String paramNames) {
        String extractedFinalSelect = null;
        line("# Auto-generated Python from SQL procedure");
        line("# Do not edit -- regenerated on each CREATE PROCEDURE");
        line("");
        line("def proc_execute(h_db, proc_params):");
        indent++;

        // Extract parameter values and type-cast them
        // (from map<string,string> to int, float, etc.)
        if (paramNames != null && !paramNames.isEmpty()) {
            String[] names = paramNames.split(",");
            for (String name : names) {
                String n = name.trim();
                if (!n.isEmpty()) {
                    line(n + " = proc_params.get('" + n + "')");
                    currentVars.add(n);
                    // Auto-cast numeric parameters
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
            line("");
        }

        // Initialize the last-result holders.
        line("__last_result = None");
        line("__last_row_count = 0");
        line("import json as __json");
        line("");

        // Procedure-scoped cursor lifetime.
        //
        // __proc_job_id is taken from proc_params['__proc_job_id'] and is
        // passed as ``parent_connection_id`` on every execute_sql this proc
        // makes, so all cursors it opens share one scope.  The finally
        // clause closes all cursors in that scope on every exit path.
        line("__proc_job_id = ''");
        line("try:");
        indent++;
        line("__pjid = proc_params.get('__proc_job_id')");
        line("if __pjid: __proc_job_id = str(__pjid)");
        indent--;
        line("except Exception:");
        indent++;
        line("pass");
        indent--;
        line("def __with_cursor_scope(__opts):");
        indent++;
        line("if __proc_job_id and 'parent_connection_id' not in (__opts or {}):");
        indent++;
        line("__opts = dict(__opts) if __opts else {}");
        line("__opts['parent_connection_id'] = __proc_job_id");
        indent--;
        line("return __opts or {}");
        indent--;
        line("");

        // Inline exception support
        line("class __SqlProcException(Exception):");
        indent++;
        line("def __init__(self, condition='MIDADEX_EXCEPTION', message=''):");
        indent++;
        line("Exception.__init__(self, message)");
        line("self.condition = condition");
        line("self.message = message");
        indent--;
        indent--;
        line("");
        // Sentinel raised by a bare RAISE; inside a handler body; caught by
        // the enclosing handler dispatch so it can re-throw the original.
        line("class __BareReRaise(Exception):");
        indent++;
        line("pass");
        indent--;
        line("");
        // Raised by EXIT WHEN and caught by the enclosing loop's ``except``.
        line("class __ExitLoopSignal(BaseException):");
        indent++;
        line("pass");
        indent--;
        line("");
        // Server errors may carry a marker of the form
        // [KI_SQL_PROC_EXC:<CODE>]<message>[/KI_SQL_PROC_EXC]; unwrap it into
        // the condition code, otherwise tag the error as MIDADEX_EXCEPTION.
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

        // Helper: substitute "varName" references with literal variable values.
        line("def __subst_sql(__sql, __local_vars):");
        indent++;
        line("__out = []");
        line("__i = 0");
        line("__n = len(__sql)");
        line("while __i < __n:");
        indent++;
        line("__c = __sql[__i]");
        line("if __c == \"'\":");
        indent++;
        line("__j = __i + 1");
        line("while __j < __n:");
        indent++;
        line("if __sql[__j] == \"'\":");
        indent++;
        line("if __j + 1 < __n and __sql[__j+1] == \"'\": __j += 2; continue");
        line("__j += 1; break");
        indent--;
        line("__j += 1");
        indent--;
        line("__out.append(__sql[__i:__j]); __i = __j; continue");
        indent--;
        line("if __c == '\"':");
        indent++;
        line("__j = __i + 1");
        line("while __j < __n and __sql[__j] != '\"': __j += 1");
        line("__vn = __sql[__i+1:__j]");
        line("__j += 1");
        line("if __vn in __local_vars and not __vn.startswith('_') and __vn not in ('h_db','proc_data'):");
        indent++;
        line("__vv = __local_vars[__vn]");
        line("if __vv is None: __out.append('NULL')");
        line("elif isinstance(__vv, (int, float)): __out.append(str(__vv))");
        line("else: __out.append(\"'\" + str(__vv).replace(\"'\",\"''\") + \"'\")");
        indent--;
        line("else: __out.append(__sql[__i:__j])");
        line("__i = __j; continue");
        indent--;
        line("__out.append(__c); __i += 1");
        indent--;
        line("return ''.join(__out)");
        indent--;

        // Helper: build SQL with positional placeholders
        line("def __subst_sql_params(__sql, __local_vars):");
        indent++;
        line("__params = []");
        line("__i = 0");
        line("__out = []");
        line("__n = len(__sql)");
        line("while __i < __n:");
        indent++;
        line("__c = __sql[__i]");
        line("if __c == \"'\":");
        indent++;
        line("__j = __i + 1");
        line("while __j < __n:");
        indent++;
        line("if __sql[__j] == \"'\":");
        indent++;
        line("if __j + 1 < __n and __sql[__j+1] == \"'\": __j += 2; continue");
        line("__j += 1; break");
        indent--;
        line("__j += 1");
        indent--;
        line("__out.append(__sql[__i:__j]); __i = __j; continue");
        indent--;
        line("if __c == '\"':");
        indent++;
        line("__j = __i + 1");
        // Scan to the closing double quote.
        line("while __j < __n and __sql[__j] != '\"': __j += 1");
        line("__name = __sql[__i+1:__j]");
        line("__j += 1  # consume closing quote");
        // Swap to a positional placeholder only when the identifier names a
        // local variable. Other identifiers pass through untouched.
        line("if (__name in __local_vars and not __name.startswith('_') and __name not in ('h_db','proc_data')):");
        indent++;
        line("__vv = __local_vars[__name]");
        // Cast placeholder type by value type so the server sees concrete
        // parameter types.
        line("if isinstance(__vv, bool): __ph = 'CAST(? AS BIGINT)'");
        line("elif isinstance(__vv, int): __ph = 'CAST(? AS BIGINT)'");
        line("elif isinstance(__vv, float): __ph = 'CAST(? AS DOUBLE)'");
        line("else: __ph = 'CAST(? AS VARCHAR)'");
        line("__out.append(__ph); __params.append(__vv)");
        indent--;
        line("else:");
        indent++;
        line("__out.append(__sql[__i:__j])");
        indent--;
        line("__i = __j; continue");
        indent--;
        line("__out.append(__c); __i += 1");
        indent--;
        line("return (''.join(__out), __params)");
        indent--;

        // Helper: evaluate a Python expression over the procedure variables only,
        // without builtins, dunder names or private attribute access.
        line("def __py_eval(__py_expr, __local_vars):");
        indent++;
        line("import ast as __ast");
        line("__tree = __ast.parse(__py_expr, mode='eval')");
        line("for __nd in __ast.walk(__tree):");
        indent++;
        line("if isinstance(__nd, __ast.Attribute) and __nd.attr.startswith('_'): raise ValueError(__py_expr)");
        line("if isinstance(__nd, __ast.Name) and __nd.id.startswith('__'): raise ValueError(__py_expr)");
        indent--;
        line("return eval(compile(__tree, '<proc>', 'eval'), {'__builtins__': {}}, __local_vars)");
        indent--;

        // Helper: evaluate condition — try eval() first, fall back to SQL via execute_sql.
        // A NULL variable is left out of eval(), so a condition that reads one is evaluated by
        // the server with SQL's NULL semantics (NULL <> 1 is not true, while None != 1 is).
        line("def __eval_cond(__py_expr, __sql_expr, __local_vars):");
        indent++;
        line("try:");
        indent++;
        line("return bool(__py_eval(__py_expr, {__k: __v for __k, __v in __local_vars.items() if __v is not None}))");
        indent--;
        line("except Exception:");
        indent++;
        // Evaluate the condition on the server, binding variables as parameters.
        line("__tpl, __pv = __subst_sql_params(__sql_expr, __local_vars)");
        line("__sql = 'SELECT CASE WHEN (' + __tpl + ') THEN 1 ELSE 0 END'");
        line("__opts = {'query_parameters': __json.dumps(__pv)} if __pv else {}");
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

        // Helper: evaluate expression — try eval() first, fall back to SQL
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
        line("__opts = {'query_parameters': __json.dumps(__pv)} if __pv else {}");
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

        line("try:");
        indent++;  // proc_execute body

        // Initialize declared variables
        for (SqlNode decl : block.getDeclarations()) {
            SqlDeclareVariable dv = (SqlDeclareVariable) decl;
            String name = dv.getVariableNameString();
            currentVars.add(name);
            if (dv.hasDefaultValue()) {
                String sqlDefVal = toSql(dv.getDefaultValue());
                if (sqlDefVal.startsWith("'") && sqlDefVal.endsWith("'")) {
                    line(name + " = " + toPythonLiteral(sqlDefVal));
                } else if (sqlDefVal.matches("-?\\d+(\\.\\d+)?")) {
                    line(name + " = " + sqlDefVal);
                } else {
                    String pyDefVal = toPythonExpr(sqlDefVal);
                    line(name + " = __eval_expr('" + escapePy(pyDefVal) + "', '" + escapePy(sqlDefVal) + "', dict(locals()))");
                }
            } else {
                line(name + " = None");
            }
        }
        if (!block.getDeclarations().isEmpty()) line("");

        // Statements. If the block has exception handlers, wrap the
        // statement list in a ``try:`` whose except clauses feed the
        // handler dispatch.
        boolean topLevelHasHandlers = block.hasExceptionHandlers();
        List<SqlNode> stmts = block.getStatements();
        if (topLevelHasHandlers) {
            line("__e = None");
            line("try:");
            indent++;
        }
        for (int si = 0; si < stmts.size(); si++) {
            boolean isLast = (si == stmts.size() - 1);
            if (isLast && isSelectStatement(stmts.get(si))) {
                extractedFinalSelect = toSql(stmts.get(si));
                writeLastSelect(stmts.get(si));
            } else {
                writeStatement(stmts.get(si));
            }
        }

        // If exception handlers, wrap statements in try/except with a
        // typed dispatcher.  Close the try below and emit an except chain
        // that matches on {condition}.
        if (topLevelHasHandlers) {
            if (stmts.isEmpty()) line("pass");
            indent--;
            line("except __SqlProcException as __pe:");
            indent++;
            line("__e = __pe");
            indent--;
            line("except __BareReRaise:");
            indent++;
            // A bare ``raise;`` outside a handler body is an error.
            line("raise RuntimeError('RAISE; outside an EXCEPTION handler')");
            indent--;
            // Catch-all: any other Python exception from the body becomes
            // a __SqlProcException so the handler dispatch still fires.
            line("except Exception as __raw:");
            indent++;
            line("__e = __wrap_server_error(str(__raw))");
            indent--;
            writeHandlerDispatch(block.getExceptionHandlers());
        }

        // Save the last result
        line("");
        line("# Save last result to proc_data.results for C++ to read");
        line("if __last_result is not None:");
        indent++;
        line("proc_data.results['__response_schema_str'] = str(__last_result.get('response_schema_str', ''))");
        line("__je = __last_result.get('json_encoded_response', '')");
        line("proc_data.results['__json_encoded_response'] = __je if isinstance(__je, str) else __je.decode('utf-8') if __je else ''");
        line("proc_data.results['__total_number_of_records'] = str(__last_result.get('total_number_of_records', 0))");
        indent--;

        // Outer except clauses convert escaped ``__SqlProcException`` /
        // ``__ExitLoopSignal`` into ``RuntimeError``; the SQL exception
        // carries a parseable
        // ``[KI_SQL_PROC_EXC:CODE]<msg>[/KI_SQL_PROC_EXC]`` marker.
        indent--;  // close the outer ``try:``
        line("except __SqlProcException as __pe:");
        indent++;
        line("raise RuntimeError('[KI_SQL_PROC_EXC:' + __pe.condition + ']' + __pe.message + '[/KI_SQL_PROC_EXC]')");
        indent--;
        line("except __ExitLoopSignal:");
        indent++;
        line("raise RuntimeError('EXIT WHEN used outside any loop')");
        indent--;
        // ``finally:`` clause fires on every exit path (normal
        // completion, EXIT, RAISE / SqlProcException, runtime error).
        // Issue ``CLOSE ALL`` scoped to this proc's
        // ``__proc_job_id`` so any cursor left open by DECLARE /
        // DECLARE FOR — including ones whose matching CLOSE was
        // skipped because an exception propagated past it — is
        // cleaned up before the proc returns.
        line("finally:");
        indent++;
        line("if __proc_job_id:");
        indent++;
        line("try:");
        indent++;
        line("h_db.execute_sql('CLOSE ALL', encoding='json', options={'parent_connection_id': __proc_job_id})");
        indent--;
        line("except Exception:");
        indent++;
        line("pass");
        indent--;
        indent--;
        indent--;
        line("");
        line("return __last_result");
        indent--;

        return new TranspileResult(code.toString(), extractedFinalSelect);
    }

    private void writeStatement(SqlNode stmt) {
        if (stmt instanceof SqlIfStatement) {
            writeIf((SqlIfStatement) stmt);
        } else if (stmt instanceof SqlWhileStatement) {
            // Overloaded node: body!=null → LOOP/WHILE; body==null → EXIT WHEN cond.
            SqlWhileStatement ws = (SqlWhileStatement) stmt;
            if (ws.getBodyStatements() == null) writeExitWhen(ws);
            else writeWhile(ws);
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
        } else if (stmt instanceof SqlFetchCursor
                && ((SqlFetchCursor) stmt).hasInto()) {
            writeFetchInto((SqlFetchCursor) stmt);
        } else if (stmt instanceof SqlRaiseStatement) {
            writeRaise((SqlRaiseStatement) stmt);
        } else if (stmt instanceof SqlProceduralBlock) {
            SqlProceduralBlock nested = (SqlProceduralBlock) stmt;
            // Save currently-in-scope vars that will be redeclared so we
            // can restore on block exit.
            int blockId = blockCounter++;
            boolean nestedHasHandlers = nested.hasExceptionHandlers();
            LinkedHashSet<String> innerDecls = new LinkedHashSet<>();
            for (SqlNode decl : nested.getDeclarations()) {
                innerDecls.add(((SqlDeclareVariable) decl).getVariableNameString());
            }
            // Of the decls, which are actually SHADOWING an outer var
            // (so we need to save the outer value and restore on exit)?
            LinkedHashSet<String> shadowed = new LinkedHashSet<>();
            for (String name : innerDecls) {
                if (currentVars.contains(name)) shadowed.add(name);
            }

            String savePrefix = "__shadow_" + blockId + "_";
            for (String name : shadowed) {
                line(savePrefix + name + " = " + name);
            }
            // Initialize this inner block's variables so they exist in Python scope.
            for (SqlNode decl : nested.getDeclarations()) {
                SqlDeclareVariable dv = (SqlDeclareVariable) decl;
                String varName = dv.getVariableNameString();
                if (dv.hasDefaultValue()) {
                    String defVal = toSql(dv.getDefaultValue());
                    if (defVal.startsWith("'") && defVal.endsWith("'")) {
                        line(varName + " = " + toPythonLiteral(defVal));
                    } else if (defVal.matches("-?\\d+(\\.\\d+)?")) {
                        line(varName + " = " + defVal);
                    } else {
                        line(varName + " = __eval_expr('" + escapePy(toPythonExpr(defVal)) + "', '" + escapePy(defVal) + "', dict(locals()))");
                    }
                } else {
                    line(varName + " = None");
                }
            }
            currentVars.addAll(innerDecls);

            // try/finally guarantees the save-restore runs on EVERY
            // exit path — body success, break/continue, propagating
            // exception, inner handler re-raise — so the caller's
            // saved value always comes back.
            line("try:");
            indent++;
            if (nestedHasHandlers) {
                // Wrap the body in an inner try/except so this block's
                // handler clauses catch exceptions raised within it.
                line("__e = None");
                line("try:");
                indent++;
            }
            for (SqlNode s : nested.getStatements()) writeStatement(s);
            if (nested.getStatements().isEmpty() && !nestedHasHandlers) {
                line("pass");
            }
            if (nestedHasHandlers) {
                if (nested.getStatements().isEmpty()) line("pass");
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
                line("__e = None");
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

            // Remove the inner block's declarations first, then re-add
            // the shadowed outer vars so subsequent statements see the
            // OUTER var name.
            currentVars.removeAll(innerDecls);
            for (String name : shadowed) currentVars.add(name);
        } else {
            writeSql(stmt);
        }
    }

    /**
     * Emits an if/elif chain dispatching on the caught exception's
     * condition. Used by both procedure-top-level and nested-block
     * exception handling. Each clause's conditions are read from
     * {@link SqlExceptionHandler#getConditions()}.
     */
    private void writeHandlerDispatch(List<SqlNode> handlers) {
        line("if __e is not None:");
        indent++;
        line("__orig_e = __e");
        line("__handled = False");
        boolean first = true;
        for (SqlNode h : handlers) {
            SqlExceptionHandler eh = (SqlExceptionHandler) h;
            String condsList = pyConditionList(eh.getConditions());
            line((first ? "if " : "elif ")
                    + "__cond_matches(__e, " + condsList + "):");
            first = false;
            indent++;
            line("sqlerrm = __e.message");
            line("__handled = True");
            line("try:");
            indent++;
            List<SqlNode> body = eh.getBody();
            for (SqlNode s : body) writeStatement(s);
            if (body.isEmpty()) line("pass");
            indent--;
            line("except __BareReRaise:");
            indent++;
            // Re-raise original exception from the enclosing dispatcher.
            line("raise __orig_e");
            indent--;
            indent--;
        }
        line("if not __handled: raise __e");
        indent--;
        line("");
    }

    /**
     * Produces a Python list literal of condition strings, e.g.
     * {@code []}, {@code ['OTHERS']}, or
     * {@code ['CORRECT_DATA_EXCEPTION_DIVIDE_BY_ZERO', 'MIDADEX_EXCEPTION']}.
     */
    private String pyConditionList(List<String> conds) {
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (String c : conds) {
            if (!first) sb.append(", ");
            sb.append("'").append(escapePy(c)).append("'");
            first = false;
        }
        sb.append("]");
        return sb.toString();
    }

    private void writeRaise(SqlRaiseStatement r) {
        if (r.isReRaise()) {
            line("raise __BareReRaise()");
            return;
        }
        String msgVar;
        if (r.getMessageExpr() != null) {
            String sqlMsg = toSql(r.getMessageExpr());
            String pyMsg = toPythonExpr(sqlMsg);
            // Evaluate the message once into __raise_msg.
            line("__raise_msg = __eval_expr('" + escapePy(pyMsg) + "', '"
                    + escapePy(sqlMsg) + "', dict(locals()))");
            msgVar = "('' if __raise_msg is None else str(__raise_msg))";
        } else {
            msgVar = "''";
        }
        String cond = (r.getConditionName() != null && !r.getConditionName().isEmpty())
                ? r.getConditionName() : "USER_EXCEPTION";
        line("raise __SqlProcException('" + escapePy(cond) + "', " + msgVar + ")");
    }

    private void writeIf(SqlIfStatement ifs) {
        if (ifs.isExistsCondition()) {
            String subquery = toSql(ifs.getExistsQuery());
            String sqlExpr = "EXISTS (" + subquery + ")";
            line("if __eval_cond('" + escapePy(sqlExpr) + "', '" + escapePy(sqlExpr) + "', dict(locals())):");
        } else {
            String sqlCond = toSql(ifs.getCondition());
            String pyCond = toPythonExpr(sqlCond);
            line("if __eval_cond('" + escapePy(pyCond) + "', '" + escapePy(sqlCond) + "', dict(locals())):");
        }
        indent++;
        for (SqlNode stmt : ifs.getThenBlock()) writeStatement(stmt);
        if (ifs.getThenBlock().isEmpty()) line("pass");
        indent--;

        if (ifs.hasElsifBlocks()) {
            for (int i = 0; i < ifs.getElsifConditions().size(); i++) {
                String sqlElsif = toSql(ifs.getElsifConditions().get(i));
                String pyElsif = toPythonExpr(sqlElsif);
                line("elif __eval_cond('" + escapePy(pyElsif) + "', '" + escapePy(sqlElsif) + "', dict(locals())):");
                indent++;
                List<SqlNode> body = ifs.getElsifBlocks().get(i);
                for (SqlNode stmt : body) writeStatement(stmt);
                if (body.isEmpty()) line("pass");
                indent--;
            }
        }

        if (ifs.hasElseBlock()) {
            line("else:");
            indent++;
            for (SqlNode stmt : ifs.getElseBlock()) writeStatement(stmt);
            if (ifs.getElseBlock().isEmpty()) line("pass");
            indent--;
        }
        line("");
    }

    private void writeWhile(SqlWhileStatement ws) {
        String sqlCond = toSql(ws.getCondition());
        String pyCond = toPythonExpr(sqlCond);
        String iterVar = "__loop_iter_" + blockCounter++;
        line(iterVar + " = 0");
        line("while __eval_cond('" + escapePy(pyCond) + "', '" + escapePy(sqlCond) + "', dict(locals())) and " + iterVar + " < 100000:");
        indent++;
        line(iterVar + " += 1");
        // Wrap the body in try/except so an EXIT WHEN that fires deep
        // inside nested control flow can signal loop-break via exception.
        line("try:");
        indent++;
        for (SqlNode stmt : ws.getBodyStatements()) writeStatement(stmt);
        if (ws.getBodyStatements().isEmpty()) line("pass");
        indent--;
        line("except __ExitLoopSignal:");
        indent++;
        line("break");
        indent--;
        indent--;
        line("");
    }

    private void writeFor(SqlForStatement fs) {
        String iter = fs.getIteratorNameString();
        String sqlStart = toSql(fs.getRangeStart());
        String sqlEnd = toSql(fs.getRangeEnd());
        String pyStart = toPythonExpr(sqlStart);
        String pyEnd = toPythonExpr(sqlEnd);

        line("__for_start = int(__eval_expr('" + escapePy(pyStart) + "', '" + escapePy(sqlStart) + "', dict(locals())))");
        line("__for_end = int(__eval_expr('" + escapePy(pyEnd) + "', '" + escapePy(sqlEnd) + "', dict(locals())))");
        line("for " + iter + " in range(__for_start, __for_end + 1):");
        indent++;
        line("try:");
        indent++;
        for (SqlNode stmt : fs.getBodyStatements()) writeStatement(stmt);
        if (fs.getBodyStatements().isEmpty()) line("pass");
        indent--;
        line("except __ExitLoopSignal:");
        indent++;
        line("break");
        indent--;
        indent--;
        line("");
    }

    /**
     * Emits a Python loop over a {@code MidaDexSqlIterator(db=h_db, sql=...)}.
     * The loop enforces the same 100K-iteration safety cap as
     * WHILE, and it copies each record's values positionally into the
     * declared loop variables using the column order returned by the query.
     *
     * <p>Variable substitution mirrors {@link #writeSql}: the user's
     * SELECT text is captured as a Python string, and {@code
     * __subst_sql} rewrites references like <code>"x"</code> to their
     * current locals() values before the query is dispatched.</p>
     */
    private void writeForQuery(SqlForQueryStatement fq) {
        String sql = toSql(fq.getQuery());
        line("from midadex.midadex_sql_iterator import MidaDexSqlIterator as __FqIter");
        line("__fq_sql = __subst_sql(\"" + escapePy(sql) + "\", dict(locals()))");
        line("__fq_exit = False");
        String fqIterVar = "__fq_iter_" + blockCounter++;
        line(fqIterVar + " = 0");
        line("with __FqIter(db=h_db, sql=__fq_sql, batch_size=10000) as __fq_it:");
        indent++;
        line("for __fq_rec_values in __fq_it:");
        indent++;
        // Stop at the safety cap or when __fq_exit is set.
        line("if " + fqIterVar + " >= 100000 or __fq_exit: break");
        line(fqIterVar + " += 1");
        line("__fq_vals = list(__fq_rec_values)");
        int idx = 0;
        for (SqlIdentifier var : fq.getVariables()) {
            line(var.getSimple() + " = __fq_vals[" + idx
                    + "] if " + idx + " < len(__fq_vals) else None");
            idx++;
        }
        line("try:");
        indent++;
        for (SqlNode stmt : fq.getBodyStatements()) writeStatement(stmt);
        if (fq.getBodyStatements().isEmpty()) line("pass");
        indent--;
        line("except __ExitLoopSignal:");
        indent++;
        line("break");
        indent--;
        indent--;
        indent--;
        line("");
    }

    private void writeExitWhen(SqlWhileStatement ew) {
        String sqlCond = toSql(ew.getCondition());
        String pyCond = toPythonExpr(sqlCond);
        line("if __eval_cond('" + escapePy(pyCond) + "', '" + escapePy(sqlCond) + "', dict(locals())):");
        indent++;
        line("raise __ExitLoopSignal()");
        indent--;
    }

    private void writeAssign(SqlVariableAssignment va) {
        String varName = va.getVariableNameString();
        String sqlExpr = toSql(va.getValueExpression());
        if (sqlExpr.startsWith("'") && sqlExpr.endsWith("'")) {
            line(varName + " = " + toPythonLiteral(sqlExpr));
        } else if (sqlExpr.matches("-?\\d+(\\.\\d+)?")) {
            line(varName + " = " + sqlExpr);
        } else {
            String pyExpr = toPythonExpr(sqlExpr);
            line(varName + " = __eval_expr('" + escapePy(pyExpr) + "', '" + escapePy(sqlExpr) + "', dict(locals()))");
        }
    }

    private void writeGetDiagnostics(SqlGetDiagnostics gd) {
        String varName = gd.getVariableNameString();
        if ("ROW_COUNT".equals(gd.getDiagnosticItem())) {
            line(varName + " = __last_row_count");
        }
    }

    private void writeDynamicExecute(SqlDynamicExecute de) {
        // The SQL expression is an expression (typically a concatenation
        // of string literals and variables). Evaluate it in Python at
        // runtime to build the final SQL string. This supports patterns
        // like: EXECUTE 'INSERT INTO ' || tbl || ' VALUES (' || x || ')'
        String sqlExpr = toSql(de.getSqlExpression());
        String pyExpr = toPythonExpr(sqlExpr);
        line("__dyn_sql = __eval_expr('" + escapePy(pyExpr) + "', '" + escapePy(sqlExpr) + "', dict(locals()))");

        if (de.hasUsing()) {
            // Build a Python list literal of substitution values and
            // pass them as MidaDex query_parameters (positional ``?``).
            // ``__eval_expr`` falls back to server-side SQL when the
            // value expression can't be natively eval'd.
            StringBuilder pyList = new StringBuilder("__dyn_params = [");
            boolean first = true;
            for (SqlNode arg : de.getUsingExpressions()) {
                if (!first) pyList.append(", ");
                String argSql = toSql(arg);
                String argPy = toPythonExpr(argSql);
                pyList.append("__eval_expr('").append(escapePy(argPy))
                      .append("', '").append(escapePy(argSql)).append("', dict(locals()))");
                first = false;
            }
            pyList.append("]");
            line(pyList.toString());
            line("import json as __json");
            line("__dyn_opts = {'query_parameters': __json.dumps(__dyn_params)}");
        } else {
            line("__dyn_opts = {}");
        }

        line("__last_result = h_db.execute_sql(__dyn_sql, encoding='json', options=__with_cursor_scope(__dyn_opts))");
        line("__si = __last_result.get('status_info', {})");
        line("if __si.get('status') == 'ERROR':");
        indent++;
        // Route through __wrap_server_error so typed server markers are
        // unwrapped into their proper condition code before reaching
        // any enclosing EXCEPTION WHEN dispatcher.
        line("raise __wrap_server_error(__si.get('message', ''))");
        indent--;
        line("__ca = __last_result.get('count_affected', 0)");
        line("__last_row_count = __ca if __ca > 0 else max(__last_result.get('total_number_of_records', 0), 0)");

        // ``EXECUTE <expr> INTO <var, ...>``: parse the response and
        // assign each target the first value of the corresponding
        // column.  When the dynamic SQL returns no rows, leave the
        // target variables untouched.
        if (de.hasInto()) {
            line("__dyn_parsed = h_db.parse_dynamic_response(__last_result)");
            line("if __dyn_parsed.get('response'):");
            indent++;
            line("__dyn_cols = list(__dyn_parsed['response'].values())");
            int idx = 0;
            for (SqlIdentifier var : de.getIntoVariables()) {
                line("if len(__dyn_cols) > " + idx + " and len(__dyn_cols[" + idx + "]) > 0:");
                indent++;
                line(var.getSimple() + " = __dyn_cols[" + idx + "][0]");
                indent--;
                idx++;
            }
            indent--;
        }
    }

    /**
     * Emit a {@code FETCH [dir] [count] FROM <cursor>} call whose
     * first result row is assigned to the INTO target variables.
     */
    private void writeFetchInto(SqlFetchCursor fc) {
        StringBuilder fetchSql = new StringBuilder();
        fetchSql.append("FETCH");
        String ft = fc.getFetchType();
        if (ft != null && !ft.isEmpty() && !ft.equals("NEXT")) {
            fetchSql.append(" ").append(ft);
        } else {
            fetchSql.append(" NEXT");
        }
        if (fc.getFetchCnt() != null
                && !fc.getFetchCnt().toValue().isEmpty()) {
            fetchSql.append(" ").append(fc.getFetchCnt().toValue());
        }
        // The cursor name is written inline, not as a bound parameter.
        fetchSql.append(" FROM ").append(fc.getCursorName().toString());
        line("__last_result = h_db.execute_sql(\"" + escapePy(fetchSql.toString())
                + "\", encoding='json', options=__with_cursor_scope({}))");
        line("__si = __last_result.get('status_info', {})");
        line("if __si.get('status') == 'ERROR':");
        indent++;
        line("raise __wrap_server_error(__si.get('message', ''))");
        indent--;
        line("__ca = __last_result.get('count_affected', 0)");
        line("__last_row_count = __ca if __ca > 0 "
                + "else max(__last_result.get('total_number_of_records', 0), 0)");
        // Initialise target vars to None so callers get a defined
        // value even on the "no more rows" path.
        for (SqlIdentifier var : fc.getIntoVars()) {
            line(var.getSimple() + " = None");
        }
        line("__fc_parsed = h_db.parse_dynamic_response(__last_result)");
        line("if __fc_parsed.get('response'):");
        indent++;
        line("__fc_cols = list(__fc_parsed['response'].values())");
        int idx = 0;
        for (SqlIdentifier var : fc.getIntoVars()) {
            line("if len(__fc_cols) > " + idx + " and len(__fc_cols[" + idx + "]) > 0:");
            indent++;
            line(var.getSimple() + " = __fc_cols[" + idx + "][0]");
            indent--;
            idx++;
        }
        indent--;
    }

    private void writeSql(SqlNode stmt) {
        String sql = toSql(stmt);
        // Variable interpolation uses double-quoted identifiers (Talrotix-style).
        // Replace each known var as a quoted identifier with its literal value.
        line("__last_result = h_db.execute_sql(__subst_sql(\"" + escapePy(sql) + "\", dict(locals())), encoding='json', options=__with_cursor_scope({}))");
        // Surface server-side failures as a Python exception so the proc
        // aborts instead of the failure being silently swallowed.
        line("__si = __last_result.get('status_info', {})");
        line("if __si.get('status') == 'ERROR':");
        indent++;
        line("raise __wrap_server_error(__si.get('message', ''))");
        indent--;
        line("__ca = __last_result.get('count_affected', 0)");
        line("__last_row_count = __ca if __ca > 0 else max(__last_result.get('total_number_of_records', 0), 0)");
    }

    private boolean isSelectStatement(SqlNode stmt) {
        if (stmt instanceof SqlIfStatement || stmt instanceof SqlWhileStatement
                || stmt instanceof SqlForStatement
                || stmt instanceof SqlForQueryStatement
                || stmt instanceof SqlVariableAssignment
                || stmt instanceof SqlGetDiagnostics
                || stmt instanceof SqlProceduralBlock
                || stmt instanceof SqlDynamicExecute
                || stmt instanceof SqlRaiseStatement
                || stmt instanceof SqlDeclareCursor
                || stmt instanceof SqlFetchCursor
                || stmt instanceof SqlCloseCursor) {
            return false;
        }
        String sql = toSql(stmt).trim().toUpperCase();
        return sql.startsWith("SELECT");
    }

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

    private String toSql(SqlNode node) {
        if (node == null) return "";
        try {
            return node.toSqlString(TalrotixSqlDialect.DEFAULT).getSql();
        } catch (Exception e) {
            return node.toString();
        }
    }

    /**
     * Convert a SQL expression to a Python expression string that can be passed
     * to {@code eval()}. Strips double quotes from identifiers and rewrites
     * {@code =}, {@code <>} and {@code IS [NOT] NULL}.
     */
    private String toPythonExpr(String sqlExpr) {
        StringBuilder out = new StringBuilder(sqlExpr.length());
        int n = sqlExpr.length();
        int i = 0;
        while (i < n) {
            char c = sqlExpr.charAt(i);
            if (c == '\'') {
                // Copy the string literal verbatim, handling '' doubled-quote escapes.
                int start = i;
                boolean closed = false;
                i++;
                while (i < n) {
                    if (sqlExpr.charAt(i) != '\'') { i++; continue; }
                    if (i + 1 < n && sqlExpr.charAt(i + 1) == '\'') { i += 2; continue; }
                    i++;
                    closed = true;
                    break;
                }
                String content = closed ? sqlStringContent(sqlExpr.substring(start, i)) : null;
                if (content != null) out.append('\'').append(escapePy(content)).append('\'');
                else out.append(sqlExpr, start, i);
                continue;
            }
            if (c == '"') {
                // Double-quoted identifier in PG-dialect SQL is a column
                // reference; in Python it's a string literal. Strip the
                // quotes so eval() resolves the name as a Python variable.
                i++;
                while (i < n && sqlExpr.charAt(i) != '"') { out.append(sqlExpr.charAt(i)); i++; }
                if (i < n) i++;  // consume closing quote
                continue;
            }
            if (c == '<' && i + 1 < n && sqlExpr.charAt(i + 1) == '>') {
                out.append("!=");
                i += 2;
                continue;
            }
            if (c == '=') {
                char prev = out.length() > 0 ? out.charAt(out.length() - 1) : ' ';
                char next = (i + 1 < n) ? sqlExpr.charAt(i + 1) : ' ';
                if (prev != '=' && prev != '<' && prev != '>' && prev != '!' && next != '=') {
                    out.append("==");
                } else {
                    out.append('=');
                }
                i++;
                continue;
            }
            // ``IS [NOT] NULL`` -> ``is [not] None`` for native eval().
            // Only applied at an identifier boundary so we don't corrupt
            // names like ``should_null`` or function calls like ``isnull(x)``.
            if ((c == 'I' || c == 'i') && i + 1 < n
                    && (sqlExpr.charAt(i + 1) == 'S' || sqlExpr.charAt(i + 1) == 's')
                    && (i == 0 || !isIdentChar(sqlExpr.charAt(i - 1)))) {
                int j = i + 2;
                if (j < n && Character.isWhitespace(sqlExpr.charAt(j))) {
                    // 'is' — peek for optional NOT then NULL
                    while (j < n && Character.isWhitespace(sqlExpr.charAt(j))) j++;
                    boolean negated = false;
                    if (j + 3 <= n && (sqlExpr.charAt(j) == 'N' || sqlExpr.charAt(j) == 'n')
                            && (sqlExpr.charAt(j + 1) == 'O' || sqlExpr.charAt(j + 1) == 'o')
                            && (sqlExpr.charAt(j + 2) == 'T' || sqlExpr.charAt(j + 2) == 't')
                            && (j + 3 == n || Character.isWhitespace(sqlExpr.charAt(j + 3)))) {
                        negated = true;
                        j += 3;
                        while (j < n && Character.isWhitespace(sqlExpr.charAt(j))) j++;
                    }
                    if (j + 4 <= n
                            && (sqlExpr.charAt(j) == 'N' || sqlExpr.charAt(j) == 'n')
                            && (sqlExpr.charAt(j + 1) == 'U' || sqlExpr.charAt(j + 1) == 'u')
                            && (sqlExpr.charAt(j + 2) == 'L' || sqlExpr.charAt(j + 2) == 'l')
                            && (sqlExpr.charAt(j + 3) == 'L' || sqlExpr.charAt(j + 3) == 'l')
                            && (j + 4 == n || !isIdentChar(sqlExpr.charAt(j + 4)))) {
                        out.append(negated ? "is not None" : "is None");
                        i = j + 4;
                        continue;
                    }
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    private static boolean isIdentChar(char ch) {
        return Character.isLetterOrDigit(ch) || ch == '_';
    }

    /**
     * Convert a SQL literal to a Python literal.
     * Handles NULL -> None, numeric passthrough, string quote conversion.
     */
    private String toPythonLiteral(String value) {
        if (value == null) return "None";
        if (value.startsWith("'") && value.endsWith("'")) {
            String content = sqlStringContent(value);
            if (content != null) return "'" + escapePy(content) + "'";
            return "__eval_expr('" + escapePy(toPythonExpr(value)) + "', '"
                    + escapePy(value) + "', dict(locals()))";
        }
        if (value.matches("-?\\d+(\\.\\d+)?")) return value;
        if ("NULL".equalsIgnoreCase(value) || "null".equals(value)) return "None";
        // SQL string literal -> Python string literal
        return "'" + escapePy(value) + "'";
    }

    /**
     * Returns the text of a single quoted SQL string literal with doubled
     * quotes collapsed, or null if the value is not exactly one literal.
     */
    private static String sqlStringContent(String literal) {
        int n = literal.length();
        if (n < 2) return null;
        StringBuilder sb = new StringBuilder(n);
        int i = 1;
        while (i < n - 1) {
            char ch = literal.charAt(i);
            if (ch == '\'') {
                if (i + 1 < n - 1 && literal.charAt(i + 1) == '\'') {
                    sb.append('\'');
                    i += 2;
                    continue;
                }
                return null;
            }
            sb.append(ch);
            i++;
        }
        return sb.toString();
    }

    private String escapePy(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    private void line(String text) {
        for (int i = 0; i < indent; i++) code.append(INDENT);
        code.append(text).append("\n");
    }
}
