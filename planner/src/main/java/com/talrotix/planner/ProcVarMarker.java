package com.talrotix.planner;

import com.midadex.Type;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDelete;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlInsert;
import org.apache.calcite.sql.SqlJoin;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlMerge;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlOrderBy;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlUnresolvedFunction;
import org.apache.calcite.sql.SqlUpdate;
import org.apache.calcite.sql.ddl.SqlCreateTable;
import org.apache.calcite.sql.ddl.SqlCreateView;
import org.apache.calcite.sql.ddl.SqlDeclareCursor;
import org.apache.calcite.sql.ddl.SqlExecuteProcedure;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.util.SqlShuttle;

/**
 * Marks references to declared procedure variables.
 * <p>
 * Every single-name identifier whose (lowercased) name matches a declared
 * variable is rewritten into an unresolved call of the internal marker function
 * {@code KI_PARAMETER('name')}.
 *
 * <p><b>Ambiguity with table columns.</b> When a root schema is available, the
 * column names of the tables referenced by the statement are collected first. A
 * variable reference in a condition position (WHERE, HAVING, ON, UPDATE/DELETE
 * conditions) whose name is also such a column is rejected with
 * {@link AmbiguousVariableException}. In other positions a matching name is
 * always marked as a variable. Qualified identifiers are never treated as
 * variable references.
 *
 * <p>The walk covers SELECT (including FROM, joins and derived tables),
 * ORDER BY, INSERT, UPDATE, DELETE, MERGE, the query bodies of
 * {@code CREATE TABLE/VIEW ... AS} and {@code DECLARE CURSOR}, and the
 * parameters of {@code EXECUTE PROCEDURE}.
 *
 * <p>Best-effort: if anything in the walk other than an ambiguity throws, the
 * original statement is returned.
 */
public final class ProcVarMarker {

    /** Internal marker function name. */
    public static final String MARKER_FN = "KI_PARAMETER";

    private ProcVarMarker() {}

    /** Marks declared-variable references in {@code stmt}; returns the marked node. */
    public static SqlNode mark(SqlNode stmt, Set<String> varNamesLower) {
        return mark(stmt, varNamesLower, null);
    }

    /**
     * Marks declared-variable references in {@code stmt}; returns the marked node.
     * A non-null {@code rootSchema} enables detection of the
     * variable/table-column ambiguity; pass {@code null} to mark unconditionally.
     */
    public static SqlNode mark(SqlNode stmt, Set<String> varNamesLower, TalrotixSchema rootSchema) {
        // With no variables there is nothing to mark, so the same instance comes back untouched. A
        // null statement is returned as null.
        if (stmt == null || varNamesLower == null || varNamesLower.isEmpty()) {
            return stmt;
        }
        Marker m = new Marker(varNamesLower, rootSchema);
        // Column collection is best effort. If it fails part-way, the set is emptied so the walk
        // behaves as if no schema were given, instead of checking against an incomplete list.
        try {
            m.collectColumnNames(stmt);
        } catch (Throwable t) {
            m.forgetColumnNames();
        }
        SqlNode marked;
        try {
            // DML, DDL and EXECUTE PROCEDURE nodes are updated in place, so the result may be stmt
            // itself. SELECT and ORDER BY nodes are rebuilt only when something changed.
            marked = m.markStatement(stmt);
        } catch (AmbiguousVariableException e) {
            // The ambiguity must reach the caller.
            throw e;
        } catch (Throwable t) {
            // The structural walk failed; fall back to the unmarked statement.
            return stmt;
        }
        return marked;
    }

    /**
     * Thrown when a variable reference is ambiguous with a column of a table
     * used by the statement.
     */
    public static final class AmbiguousVariableException extends RuntimeException {
        AmbiguousVariableException(String message) {
            super(message);
        }
    }

    /** Builds the unresolved marker call {@code KI_PARAMETER('name')}. */
    static SqlNode makeMarker(String name, SqlParserPos pos) {
        // The marker function is left unresolved, to be looked up by name later. The name literal
        // keeps the spelling used in the query, not the lowercased form.
        SqlOperator op = new SqlUnresolvedFunction(
            new SqlIdentifier(MARKER_FN, SqlParserPos.ZERO),
            null, null, null, null,
            SqlFunctionCategory.USER_DEFINED_FUNCTION);
        SqlNode arg = SqlLiteral.createCharString(name, SqlParserPos.ZERO);
        // Only the call carries the reference's position, so errors on the marker point at the
        // original identifier.
        return new SqlBasicCall(op, new SqlNode[] { arg }, pos);
    }

    private static final class Marker {
        private final Set<String> vars;
        private final ExprShuttle exprShuttle;
        private final TalrotixSchema rootSchema;
        /**
         * Holds lowercased names so lookups match the lowercased variable set.
         */
        private final Set<String> columnNames = new HashSet<>();
        /** True while walking a condition position (WHERE/HAVING/ON/UPDATE/DELETE condition). */
        private boolean inColumnScope = false;

        Marker(Set<String> vars, TalrotixSchema rootSchema) {
            this.vars = vars;
            this.rootSchema = rootSchema;
            this.exprShuttle = new ExprShuttle();
        }

        /** Abandons the best-effort column-name collection. */
        void forgetColumnNames() {
            columnNames.clear();
        }

        /**
         * Collects the lowercased column names of every table referenced in the
         * statement's FROM clauses and DML targets (recursing into joins, derived
         * tables and subqueries), so a variable that shadows a column can be
         * detected. No-op when the rootSchema is unavailable.
         */
        void collectColumnNames(SqlNode node) {
            // Without a schema the set stays empty, so no reference is ever rejected as ambiguous.
            if (node == null || rootSchema == null) return;
            if (node instanceof SqlSelect) {
                collectTables(((SqlSelect) node).getFrom());
            } else if (node instanceof SqlDelete) {
                collectTables(((SqlDelete) node).getTargetTable());
            } else if (node instanceof SqlUpdate) {
                collectTables(((SqlUpdate) node).getTargetTable());
            } else if (node instanceof SqlInsert) {
                collectTables(((SqlInsert) node).getTargetTable());
            } else if (node instanceof SqlMerge) {
                collectTables(((SqlMerge) node).getTargetTable());
                collectTables(((SqlMerge) node).getSourceTableRef());
            }
            // Recurses into every operand, so tables used by subqueries anywhere in the statement
            // also contribute. The set is statement-wide: a column of a subquery's table also
            // counts for the outer conditions.
            if (node instanceof SqlCall) {
                for (SqlNode op : ((SqlCall) node).getOperandList()) {
                    collectColumnNames(op);
                }
            } else if (node instanceof SqlNodeList) {
                for (SqlNode c : (SqlNodeList) node) {
                    collectColumnNames(c);
                }
            }
        }

        private void collectTables(SqlNode from) {
            if (from == null) return;
            if (from instanceof SqlJoin) {
                collectTables(((SqlJoin) from).getLeft());
                collectTables(((SqlJoin) from).getRight());
            } else if (from.getKind() == SqlKind.AS && from instanceof SqlCall) {
                // Operand 0 is the source. The alias names no table and is skipped.
                collectTables(((SqlCall) from).getOperandList().get(0));
            } else if (from instanceof SqlIdentifier) {
                addColumnsOf((SqlIdentifier) from);
            } else {
                // Derived table (subquery) or anything else carrying nested SELECTs.
                collectColumnNames(from);
            }
        }

        private void addColumnsOf(SqlIdentifier tableName) {
            try {
                // Resolve on a copy of the name so the FROM identifier is left untouched.
                SqlIdentifier probe = new SqlIdentifier(tableName.names, SqlParserPos.ZERO);
                TalrotixTable t = NameUtils.resolveIdentifier(probe, rootSchema, false, true, true);
                // A table without a type contributes no columns.
                if (t == null || t.getTableType() == null) return;
                for (Type.Column c : t.getTableType().getColumns()) {
                    // Locale.ROOT lowercasing matches the way variable names are compared in the
                    // shuttle.
                    columnNames.add(c.getName().toLowerCase(Locale.ROOT));
                }
            } catch (Exception ignored) {
                // Unresolvable table: contributes no columns.
            }
        }

        // --- statement-level descent ------------------------------------

        /** Marks variables within a full statement; returns the marked statement. */
        SqlNode markStatement(SqlNode stmt) {
            if (stmt == null) return null;
            if (stmt instanceof SqlSelect) {
                return markSelect((SqlSelect) stmt);
            }
            if (stmt instanceof SqlOrderBy) {
                return markOrderBy((SqlOrderBy) stmt);
            }
            if (stmt instanceof SqlInsert) {
                return markInsert((SqlInsert) stmt);
            }
            if (stmt instanceof SqlUpdate) {
                return markUpdate((SqlUpdate) stmt);
            }
            if (stmt instanceof SqlDelete) {
                return markDelete((SqlDelete) stmt);
            }
            if (stmt instanceof SqlMerge) {
                return markMerge((SqlMerge) stmt);
            }
            // DDL carries a query body; EXECUTE PROCEDURE carries a parameter list.
            if (stmt instanceof SqlCreateTable) {
                SqlCreateTable ct = (SqlCreateTable) stmt;
                if (ct.getQueryNode() != null) {
                    // The query body is replaced only when marking produced a new node. The CREATE
                    // node itself is always returned.
                    SqlNode marked = markStatement(ct.getQueryNode());
                    if (marked != ct.getQueryNode()) {
                        ct.setQueryNode(marked);
                    }
                }
                return ct;
            }
            if (stmt instanceof SqlCreateView) {
                SqlCreateView cv = (SqlCreateView) stmt;
                if (cv.getQueryNode() != null) {
                    SqlNode marked = markStatement(cv.getQueryNode());
                    if (marked != cv.getQueryNode()) {
                        cv.setQueryNode(marked);
                    }
                }
                return cv;
            }
            if (stmt instanceof SqlDeclareCursor) {
                SqlDeclareCursor dc = (SqlDeclareCursor) stmt;
                if (dc.getQueryNode() != null) {
                    SqlNode marked = markStatement(dc.getQueryNode());
                    if (marked != dc.getQueryNode()) {
                        dc.setQueryNode(marked);
                    }
                }
                return dc;
            }
            if (stmt instanceof SqlExecuteProcedure) {
                SqlExecuteProcedure ep = (SqlExecuteProcedure) stmt;
                if (ep.getParameters() != null) {
                    SqlNode marked = markExpr(ep.getParameters());
                    if (marked != ep.getParameters()) {
                        // The shuttle returns a SqlNodeList for a SqlNodeList, so the cast holds.
                        ep.setParameters((SqlNodeList) marked);
                    }
                }
                return ep;
            }
            // Any other statement is walked as a plain expression in the current scope.
            return markExpr(stmt);
        }

        /** Marks an expression tree in the current scope. */
        SqlNode markExpr(SqlNode expr) {
            if (expr == null) return null;
            return expr.accept(exprShuttle);
        }

        /** A condition position: visit with {@link #inColumnScope} enabled. */
        SqlNode markCondition(SqlNode expr) {
            if (expr == null) return null;
            // The previous flag is restored rather than cleared, so a condition nested in another
            // keeps the outer scope. The finally also resets it when an ambiguity is thrown.
            // Nested queries inherit the flag: in WHERE x IN (SELECT v FROM t), the v in the
            // subquery's select list is checked too.
            boolean prev = inColumnScope;
            inColumnScope = true;
            try {
                return markExpr(expr);
            } finally {
                inColumnScope = prev;
            }
        }

        SqlNode markSelect(SqlSelect s) {
            // The select list, GROUP BY, ORDER BY, FETCH and OFFSET are not condition positions,
            // so a name matching a column is marked there without a check.
            SqlNode selList = markExpr(s.getSelectList());
            SqlNode from = markFrom(s.getFrom());
            SqlNode where = markCondition(s.getWhere());
            SqlNode group = markExpr(s.getGroup());
            SqlNode having = markCondition(s.getHaving());
            SqlNode order = markExpr(s.getOrderList());
            SqlNode fetch = markExpr(s.getFetch());
            SqlNode offset = markExpr(s.getOffset());
            // Relies on the shuttle returning the same instance when nothing changed. Any
            // difference means at least one clause was rewritten.
            boolean changed = selList != s.getSelectList() || from != s.getFrom()
                || where != s.getWhere() || group != s.getGroup()
                || having != s.getHaving() || order != s.getOrderList()
                || fetch != s.getFetch() || offset != s.getOffset();
            if (!changed) return s;
            // Rebuild a fresh node rather than mutating in place.
            SqlSelect c = (SqlSelect) s.clone(s.getParserPosition());
            c.setSelectList((SqlNodeList) selList);
            c.setFrom(from);
            c.setWhere(where);
            c.setGroupBy((SqlNodeList) group);
            c.setHaving(having);
            c.setOrderBy((SqlNodeList) order);
            c.setFetch(fetch);
            c.setOffset(offset);
            return c;
        }

        SqlNode markFrom(SqlNode from) {
            if (from == null) return null;
            if (from instanceof SqlJoin) {
                SqlJoin j = (SqlJoin) from;
                SqlNode left = markFrom(j.getLeft());
                SqlNode right = markFrom(j.getRight());
                // The ON condition is a condition position.
                SqlNode cond = j.getCondition() == null
                    ? null
                    : markCondition(j.getCondition());
                if (left == j.getLeft() && right == j.getRight() && cond == j.getCondition()) {
                    return from;
                }
                // Join operands are left, natural flag, join type, right, condition type and
                // condition. The three flag literals are carried over unchanged.
                List<SqlNode> ops = j.getOperandList();
                return new SqlJoin(j.getParserPosition(), left,
                    (SqlLiteral) ops.get(1), (SqlLiteral) ops.get(2), right,
                    (SqlLiteral) ops.get(4), cond);
            }
            if (from.getKind() == SqlKind.AS && from instanceof SqlCall) {
                SqlCall as = (SqlCall) from;
                List<SqlNode> ops = as.getOperandList();
                SqlNode src = ops.get(0);
                // The aliased source is walked like an unaliased one. A table name is returned
                // unchanged.
                SqlNode markedSrc = markFrom(src);
                if (markedSrc == src) return from;
                SqlNode[] newOps = ops.toArray(new SqlNode[0]);
                newOps[0] = markedSrc;
                // Keeps the alias and any column list that follow the source.
                return new SqlBasicCall(as.getOperator(), newOps, as.getParserPosition());
            }
            if (from instanceof SqlSelect || from instanceof SqlOrderBy) {
                return markStatement(from);
            }
            if (from instanceof SqlIdentifier) {
                return from;  // a real table -- never a variable
            }
            return markExpr(from); // e.g. TABLE(fn(...)) or VALUES(...)
        }

        SqlNode markOrderBy(SqlOrderBy o) {
            SqlNode query = markStatement(o.query);
            SqlNode orderList = markExpr(o.orderList);
            SqlNode offset = markExpr(o.offset);
            SqlNode fetch = markExpr(o.fetch);
            if (query == o.query && orderList == o.orderList
                    && offset == o.offset && fetch == o.fetch) {
                return o;
            }
            // Rebuilt only when a part changed; otherwise the original node is kept.
            return new SqlOrderBy(o.getParserPosition(), query,
                (SqlNodeList) orderList, offset, fetch);
        }

        // --- DML ---------------------------------------------------------

        SqlNode markInsert(SqlInsert ins) {
            SqlNode src = ins.getSource();
            if (src != null) {
                SqlNode marked = markStatement(src);
                // Operand 2 of SqlInsert is the source. The target table and column list are never
                // walked, so they stay names.
                if (marked != src) ins.setOperand(2, marked);
            }
            return ins;
        }

        SqlNode markUpdate(SqlUpdate upd) {
            if (upd.getSourceExpressionList() != null) {
                // The SET target columns are not walked, so a variable named like a target column
                // never replaces it. Only the source expressions are marked, and not as a
                // condition.
                SqlNode marked = markExpr(upd.getSourceExpressionList());
                if (marked != upd.getSourceExpressionList()) {
                    // Operand 2 is the source expression list and operand 3 the condition.
                    upd.setOperand(2, marked);
                }
            }
            if (upd.getCondition() != null) {
                SqlNode marked = markCondition(upd.getCondition());
                if (marked != upd.getCondition()) {
                    upd.setOperand(3, marked);
                }
            }
            return upd;
        }

        SqlNode markDelete(SqlDelete del) {
            if (del.getCondition() != null) {
                SqlNode marked = markCondition(del.getCondition());
                if (marked != del.getCondition()) {
                    // Operand 1 of SqlDelete is the condition.
                    del.setOperand(1, marked);
                }
            }
            return del;
        }

        SqlNode markMerge(SqlMerge m) {
            if (m.getCondition() != null) {
                // The MERGE ON condition is a condition position, so it is checked for ambiguity.
                SqlNode marked = markCondition(m.getCondition());
                if (marked != m.getCondition()) {
                    m.setOperand(1, marked);
                }
            }
            if (m.getSourceTableRef() != null) {
                SqlNode marked = markFrom(m.getSourceTableRef());
                if (marked != m.getSourceTableRef()) {
                    m.setOperand(2, marked);
                }
            }
            // Only the update's source expressions are marked here. The update call is changed in
            // place inside the MERGE.
            SqlUpdate upd = m.getUpdateCall();
            if (upd != null && upd.getSourceExpressionList() != null) {
                SqlNode marked = markExpr(upd.getSourceExpressionList());
                if (marked != upd.getSourceExpressionList()) {
                    upd.setOperand(2, marked);
                }
            }
            SqlInsert ins = m.getInsertCall();
            if (ins != null && ins.getSource() != null) {
                // Walked as a statement, so a query source and a VALUES source take the same path
                // as in INSERT.
                SqlNode marked = markStatement(ins.getSource());
                if (marked != ins.getSource()) {
                    ins.setOperand(2, marked);
                }
            }
            return m;
        }

        /**
         * Shared expression descent. A single-name identifier naming a variable
         * becomes a marker call, unless we are in a condition position and the
         * name is also a column of a table used by the statement, in which case
         * it is rejected with {@link AmbiguousVariableException}.
         */
        private final class ExprShuttle extends SqlShuttle {
            @Override
            public SqlNode visit(SqlIdentifier id) {
                // Only a single-name identifier can be a variable reference.
                if (id.names != null && id.names.size() == 1) {
                    String simple = id.getSimple();
                    // Locale.ROOT keeps the lowercasing independent of the default locale,
                    // matching the collected column names.
                    String lower = simple.toLowerCase(Locale.ROOT);
                    if (vars.contains(lower)) {
                        if (inColumnScope && columnNames.contains(lower)) {
                            // Shadows a table column in a condition position -> reject.
                            throw new AmbiguousVariableException(
                                "Reference to \"" + simple + "\" is ambiguous: "
                                + "it is both a declared variable and a column of a "
                                + "table used by this statement. Qualify the column or "
                                + "rename the variable.");
                        }
                        // The marker keeps the original spelling.
                        return makeMarker(simple, id.getParserPosition());
                    }
                }
                return id;
            }

            @Override
            public SqlNode visit(SqlCall call) {
                // A nested query is walked as a full statement.
                if (call instanceof SqlSelect || call instanceof SqlOrderBy) {
                    // Re-entering the statement walk makes the subquery's own WHERE, HAVING and ON
                    // count as condition positions.
                    return markStatement(call);
                }
                // For "expr AS alias" only the expression is marked; the alias is left as is.
                if (call.getKind() == SqlKind.AS) {
                    List<SqlNode> ops = call.getOperandList();
                    SqlNode marked = ops.get(0).accept(this);
                    if (marked == ops.get(0)) return call;
                    SqlNode[] newOps = ops.toArray(new SqlNode[0]);
                    newOps[0] = marked;
                    return new SqlBasicCall(call.getOperator(), newOps, call.getParserPosition());
                }
                // The default shuttle walks the operands and returns a new call only when an
                // operand changed.
                return super.visit(call);
            }
        }
    }
}
