package com.talrotix.planner;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.apache.calcite.parser.TalrotixParserImpl;
import org.apache.calcite.sql.JoinConditionType;
import org.apache.calcite.sql.JoinType;
import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlJoin;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlUnresolvedFunction;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.fun.SqlCase;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlAbstractParserImpl;
import org.apache.calcite.sql.parser.SqlParserPos;

public class QueryRewriteUtils {

    public static boolean enableViz = false;

    /**
     * PostgreSQL array columns declared 1-based: conkey, confkey.
     */
    private static final Set<String> PG_ONE_BASED_ARRAY_COLUMNS =
            ImmutableSet.of("conkey", "confkey");

    // ======== pg_get_keywords ========

    /** Cached keyword rows, derived from the parser's metadata. */
    private static volatile List<Object[]> pgKeywordRowsCache = null;

    /**
     * Build (and cache) keyword rows from the parser's metadata.
     */
    private static List<Object[]> getPgKeywordRows() {
        // The volatile field is read once into a local so the fast path costs a single volatile
        // read. The lock and second check below make sure the rows are built only once. The cached
        // list is returned as-is to every caller, so callers must not modify it.
        List<Object[]> cached = pgKeywordRowsCache;
        if (cached != null) {
            return cached;
        }
        synchronized (QueryRewriteUtils.class) {
            if (pgKeywordRowsCache != null) {
                return pgKeywordRowsCache;
            }
            List<Object[]> rows = new ArrayList<>();
            SqlAbstractParserImpl.Metadata md =
                    TalrotixParserImpl.FACTORY.getParser(new StringReader(""))
                            .getMetadata();
            for (String token : md.getTokens()) {
                // Only identifier-shaped tokens become keyword rows. Punctuation, operators and
                // quoted tokens in the parser's token list are skipped.
                if (!token.matches("[A-Za-z][A-Za-z0-9_]*")) {
                    continue;
                }
                if (!md.isKeyword(token)) {
                    continue;
                }
                String catcode;
                String catdesc;
                boolean barelabel;
                // The order of these checks matters. A token that is both non-reserved and a
                // reserved function name is reported as "U", not "T".
                if (md.isNonReservedKeyword(token)) {
                    catcode = "U"; catdesc = "unreserved"; barelabel = true;
                } else if (md.isReservedFunctionName(token)) {
                    catcode = "T";
                    catdesc = "reserved (can be function or type name)";
                    barelabel = true;
                } else {
                    catcode = "R"; catdesc = "reserved"; barelabel = false;
                }
                String baredesc = barelabel ? "can be bare label" : "requires AS";
                // Row layout: word in lower case, category code, bare-label flag, category
                // description, bare-label description. The boolean is the third column, not the
                // last.
                rows.add(new Object[]{token.toLowerCase(), catcode,
                        barelabel, catdesc, baredesc});
            }
            pgKeywordRowsCache = rows;
            return rows;
        }
    }

    // ======== to_regclass → scalar subquery over system tables ========

    /**
     * Builds a scalar subquery returning the oid of the {@code pg_class} row
     * named by {@code operand}: a literal {@code 'name'} or
     * {@code 'schema.name'}, or an expression whose value is split at run
     * time. Rows in {@code currentSchema} are preferred and at most one row
     * is returned.
     */
    private static SqlNode buildRegClassLookup(SqlNode operand, SqlParserPos pos,
                                               String currentSchema) {
        final String cAlias = "ki_regclass_c";
        final String nAlias = "ki_regclass_n";
        SqlNode schemaExpr = null;
        SqlNode tableExpr = null;
        if (operand instanceof SqlCharStringLiteral) {
            // On the literal path, double quotes are removed anywhere in the name and the split is
            // at the first dot only. For example, 'public."Orders"' gives schema public and table
            // Orders, while 'a.b.c' gives schema a and table b.c.
            String name = ((SqlCharStringLiteral) operand)
                    .getValueAs(String.class).replace("\"", "").trim();
            int dot = name.indexOf('.');
            if (dot >= 0) {
                schemaExpr = SqlLiteral.createCharString(
                        name.substring(0, dot).trim(), pos);
                tableExpr = SqlLiteral.createCharString(
                        name.substring(dot + 1).trim(), pos);
            } else {
                tableExpr = SqlLiteral.createCharString(name, pos);
            }
        }

        // Non-literal operand: strip quotes and split the value at the dot
        // at run time.
        SqlNode hasSchema = null;
        // tableExpr is still null only when the operand was not a character literal. Here the name
        // is computed in SQL at run time. schemaExpr is built even when the value has no dot, but
        // the NOT hasSchema branch below makes it irrelevant in that case.
        if (tableExpr == null) {
            SqlNode dotLiteral = SqlLiteral.createCharString(".", pos);
            SqlNode unquoted =
                    trimBoth(SqlStdOperatorTable.REPLACE.createCall(pos,
                            castToVarchar(operand, pos),
                            SqlLiteral.createCharString("\"", pos),
                            SqlLiteral.createCharString("", pos)), pos);
            // hasSchema = POSITION('.' IN unquoted) > 0
            SqlNode dotPos = SqlStdOperatorTable.POSITION.createCall(pos, dotLiteral, unquoted);
            hasSchema = SqlStdOperatorTable.GREATER_THAN.createCall(pos, dotPos,
                    SqlLiteral.createExactNumeric("0", pos));
            schemaExpr = trimBoth(TalrotixSqlOperatorTable.SPLIT.createCall(pos, unquoted,
                    dotLiteral, SqlLiteral.createExactNumeric("1", pos)), pos);
            SqlNode afterDot = trimBoth(TalrotixSqlOperatorTable.SPLIT.createCall(pos, unquoted,
                    dotLiteral, SqlLiteral.createExactNumeric("2", pos)), pos);
            // Without a dot, the whole unquoted value is used as the table name.
            tableExpr = new SqlCase(pos, null,
                    new SqlNodeList(ImmutableList.of(hasSchema), pos),
                    new SqlNodeList(ImmutableList.of(afterDot), pos),
                    unquoted);
        }

        // Schema predicate: on the expression path it applies only when the
        // value contains a dot; for a literal only when a schema was given.
        SqlNode schemaCond;
        // On a literal without a dot, schemaExpr is null. This call is then built but never used,
        // because schemaCond becomes null below.
        SqlNode schemaMatches = SqlStdOperatorTable.EQUALS.createCall(pos,
                new SqlIdentifier(ImmutableList.of(nAlias, "schema_name"), pos),
                schemaExpr);
        // A run-time value with no dot matches a table of that name in any schema. The ORDER BY
        // below then decides which row wins.
        if (hasSchema != null) {
            schemaCond = SqlStdOperatorTable.OR.createCall(pos,
                    SqlStdOperatorTable.NOT.createCall(pos, hasSchema),
                    schemaMatches);
        } else if (schemaExpr instanceof SqlCharStringLiteral) {
            schemaCond = schemaMatches;
        } else {
            schemaCond = null;
        }

        SqlNode where = SqlStdOperatorTable.EQUALS.createCall(pos,
                new SqlIdentifier(ImmutableList.of(nAlias, "oid"), pos),
                new SqlIdentifier(ImmutableList.of(cAlias, "relnamespace"), pos));
        where = SqlStdOperatorTable.AND.createCall(pos, where,
                SqlStdOperatorTable.EQUALS.createCall(pos,
                        new SqlIdentifier(ImmutableList.of(cAlias, "relname"), pos),
                        tableExpr));
        // With no schema condition, relname alone filters rows, so several schemas can match.
        if (schemaCond != null) {
            where = SqlStdOperatorTable.AND.createCall(pos, where, schemaCond);
        }

        // pg_class AS ki_regclass_c, ki_catalog.ki_schemas AS ki_regclass_n
        SqlNode from = new SqlJoin(pos,
                SqlStdOperatorTable.AS.createCall(pos,
                        new SqlIdentifier("pg_class", pos),
                        new SqlIdentifier(cAlias, pos)),
                SqlLiteral.createBoolean(false, pos),
                JoinType.COMMA.symbol(pos),
                SqlStdOperatorTable.AS.createCall(pos,
                        new SqlIdentifier(
                                ImmutableList.of("ki_catalog", "ki_schemas"), pos),
                        new SqlIdentifier(nAlias, pos)),
                JoinConditionType.NONE.symbol(pos), null);

        // ORDER BY CASE WHEN n.schema_name = <current> THEN 0 ELSE 1 END:
        // prefer the current schema.
        SqlNode preferCurrent = new SqlCase(pos, null,
                new SqlNodeList(ImmutableList.of(
                        SqlStdOperatorTable.EQUALS.createCall(pos,
                                new SqlIdentifier(ImmutableList.of(nAlias, "schema_name"), pos),
                                SqlLiteral.createCharString(
                                        currentSchema == null ? "" : currentSchema, pos))), pos),
                new SqlNodeList(ImmutableList.of(
                        SqlLiteral.createExactNumeric("0", pos)), pos),
                SqlLiteral.createExactNumeric("1", pos));

        SqlNodeList selectList = new SqlNodeList(pos);
        selectList.add(new SqlIdentifier(ImmutableList.of(cAlias, "oid"), pos));
        // FETCH 1 after the ORDER BY keeps only the best-ranked row, so the scalar subquery never
        // yields more than one value. With no matching row, a scalar subquery yields NULL.
        return new SqlSelect(pos,
                null,
                selectList,
                from,
                where,
                null,
                null,
                null,
                null,
                new SqlNodeList(ImmutableList.of(preferCurrent), pos),
                null,
                SqlLiteral.createExactNumeric("1", pos),
                SqlNodeList.EMPTY);
    }

    // ======== _pg_expandarray rewrite ========

    /**
     * Function-name set for _pg_expandarray rewriting: bare,
     * information_schema.* and pg_catalog.* qualified forms.
     */
    private static final Set<String> PG_EXPANDARRAY_NAMES = ImmutableSet.of(
            "_pg_expandarray",
            "information_schema._pg_expandarray",
            "pg_catalog._pg_expandarray");

    /** Upper bound for the expandarray iteration ordinal. */
    private static final String EXPANDARRAY_MAX_KEYS = "32";

    /** PostgreSQL type oid of varchar. */
    private static final String VARCHAR_TYPE_OID = "1043";

    /** PostgreSQL type oid of numeric. */
    private static final String NUMERIC_TYPE_OID = "1700";

    /** Upper bound for the generate_series iteration ordinal. */
    private static final String GENERATE_SERIES_MAX_ROWS = "1024";

    /** True for {@code _pg_expandarray(x)} regardless of qualification. */
    private static boolean isExpandArrayCall(SqlNode node) {
        // The operator name is lower-cased with Locale.ROOT, so the match does not depend on the
        // default locale. Qualified spellings only match if the operator name itself carries the
        // prefix.
        return node instanceof SqlCall && PG_EXPANDARRAY_NAMES.contains(
                ((SqlCall) node).getOperator().getName().toLowerCase(Locale.ROOT));
    }

    /**
     * AST walker: returns the arg of the first _pg_expandarray call found, or
     * null.
     */
    private static SqlNode findExpandArrayArg(SqlNode node) {
        if (isExpandArrayCall(node)) {
            // Only the first operand is used. A zero-argument call of this name would throw here.
            return ((SqlCall) node).getOperandList().get(0);
        }
        if (node instanceof SqlCall) {
            for (SqlNode operand : ((SqlCall) node).getOperandList()) {
                // Null operands, which optional clauses can leave, are skipped. The search is
                // depth-first and left-to-right, so the leftmost call wins.
                SqlNode found = operand == null ? null : findExpandArrayArg(operand);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Scalar subquery yielding the name of the attribute at key position
     * {@code column} of the index {@code indexOid}.
     */
    private static SqlNode buildIndexColumnName(SqlNode indexOid, SqlNode column,
                                                SqlParserPos pos) {
        SqlNodeList selectList = new SqlNodeList(pos);
        selectList.add(new SqlIdentifier(ImmutableList.of("a", "attname"), pos));
        SqlNode from = new SqlJoin(pos,
                SqlStdOperatorTable.AS.createCall(pos,
                        new SqlIdentifier(ImmutableList.of("pg_catalog", "pg_index"), pos),
                        new SqlIdentifier("ix", pos)),
                SqlLiteral.createBoolean(false, pos),
                JoinType.COMMA.symbol(pos),
                SqlStdOperatorTable.AS.createCall(pos,
                        new SqlIdentifier(ImmutableList.of("pg_catalog", "pg_attribute"), pos),
                        new SqlIdentifier("a", pos)),
                JoinConditionType.NONE.symbol(pos),
                null);
        // ARRAY_ITEM picks the attribute number stored at position `column` of ix.indkey. That
        // number is then matched against a.attnum of the indexed table.
        SqlNode keyAttnum = new SqlBasicCall(
                new SqlUnresolvedFunction(
                        new SqlIdentifier("ARRAY_ITEM", pos),
                        null, null, null, null,
                        SqlFunctionCategory.USER_DEFINED_FUNCTION),
                ImmutableList.of(
                        new SqlIdentifier(ImmutableList.of("ix", "indkey"), pos),
                        column),
                pos);
        // The comma join has no ON clause, so all join conditions live in this WHERE.
        SqlNode where = SqlStdOperatorTable.AND.createCall(pos,
                SqlStdOperatorTable.AND.createCall(pos,
                        SqlStdOperatorTable.EQUALS.createCall(pos,
                                new SqlIdentifier(ImmutableList.of("ix", "indexrelid"), pos),
                                indexOid),
                        SqlStdOperatorTable.EQUALS.createCall(pos,
                                new SqlIdentifier(ImmutableList.of("a", "attrelid"), pos),
                                new SqlIdentifier(ImmutableList.of("ix", "indrelid"), pos))),
                SqlStdOperatorTable.EQUALS.createCall(pos,
                        new SqlIdentifier(ImmutableList.of("a", "attnum"), pos),
                        keyAttnum));
        return new SqlSelect(pos,
                null,
                selectList,
                from,
                where,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                SqlNodeList.EMPTY);
    }

    /**
     * format_type(oid, typmod): the sql_typename from ki_datatypes; with a
     * typmod above 4, varchar gets its length and numeric its precision and
     * scale appended.
     */
    private static SqlNode buildFormatType(SqlNode typeOid, SqlNode typeMod,
                                           SqlParserPos pos) {
        SqlNodeList selectList = new SqlNodeList(pos);
        selectList.add(new SqlIdentifier("sql_typename", pos));
        SqlNode baseName = new SqlSelect(pos,
                null,
                selectList,
                new SqlIdentifier("ki_datatypes", pos),
                SqlStdOperatorTable.EQUALS.createCall(pos,
                        new SqlIdentifier("oid", pos), typeOid),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                SqlNodeList.EMPTY);
        // Without a typmod, only the plain type name is returned. It is NULL when ki_datatypes has
        // no row for the oid.
        if (typeMod == null) {
            return baseName;
        }
        // The typmod carries a 4-byte offset, so values of 4 or less mean no declared modifier.
        // Example: varchar(20) has typmod 24, giving declared = 20 and the text "character
        // varying(20)".
        SqlNode four = SqlLiteral.createExactNumeric("4", pos);
        SqlNode declared = SqlStdOperatorTable.MINUS.createCall(pos, typeMod, four);
        SqlNode hasLength = SqlStdOperatorTable.GREATER_THAN.createCall(pos, typeMod, four);
        SqlNode isVarchar = SqlStdOperatorTable.EQUALS.createCall(pos, typeOid,
                SqlLiteral.createExactNumeric(VARCHAR_TYPE_OID, pos));
        SqlNode isNumeric = SqlStdOperatorTable.EQUALS.createCall(pos, typeOid,
                SqlLiteral.createExactNumeric(NUMERIC_TYPE_OID, pos));
        SqlNode varcharText = concat(pos,
                SqlLiteral.createCharString("character varying(", pos),
                castToVarchar(declared, pos),
                SqlLiteral.createCharString(")", pos));
        // numeric typmod packs precision and scale as (precision << 16) | scale
        SqlNode packed = SqlLiteral.createExactNumeric("65536", pos);
        // Example: numeric(10,2) has typmod ((10 << 16) | 2) + 4 = 655366. Then declared = 655362,
        // 655362 / 65536 = 10 and 655362 % 65536 = 2, giving "numeric(10,2)".
        SqlNode precision = SqlStdOperatorTable.DIVIDE_INTEGER.createCall(pos, declared, packed);
        SqlNode scale = SqlStdOperatorTable.MOD.createCall(pos, declared, packed);
        SqlNode numericText = concat(pos,
                SqlLiteral.createCharString("numeric(", pos),
                castToVarchar(precision, pos),
                SqlLiteral.createCharString(",", pos),
                castToVarchar(scale, pos),
                SqlLiteral.createCharString(")", pos));
        SqlNodeList whenList = new SqlNodeList(pos);
        SqlNodeList thenList = new SqlNodeList(pos);
        whenList.add(SqlStdOperatorTable.AND.createCall(pos, hasLength, isVarchar));
        thenList.add(varcharText);
        whenList.add(SqlStdOperatorTable.AND.createCall(pos, hasLength, isNumeric));
        thenList.add(numericText);
        // Any other type oid, or a typmod of 4 or less, falls through to the plain type name.
        return new SqlCase(pos, null, whenList, thenList, baseName);
    }

    /**
     * Rewrite a _pg_expandarray in the SELECT list as a join with SYSTEM.iter:
     * <pre>
     *   SELECT <items with _pg_expandarray(a) → a[ord], (_pg_expandarray(a)).n → ord>
     *   FROM src, SYSTEM.iter AS ki_expandarray (ki_xa_ord)
     *   WHERE ord >= 1 AND ord <= 32 AND ord <= ARRAY_UPPER(a, 1)
     * </pre>
     * Aliases of replaced calls are added to {@code expandedAliases}. Returns
     * null when there is no call or no FROM.
     */
    private static SqlNode expandArrayInSelect(SqlSelect select, Set<String> expandedAliases) {
        // The first call found drives the rewrite.
        SqlNode arrayArg = null;
        for (SqlNode item : select.getSelectList()) {
            arrayArg = findExpandArrayArg(item);
            if (arrayArg != null) {
                break;
            }
        }
        // A null result means no rewrite applies. Without a FROM clause there is nothing to join
        // SYSTEM.iter to.
        if (arrayArg == null || select.getFrom() == null) {
            return null;
        }
        SqlParserPos pos = select.getParserPosition();
        final String iterAlias = "ki_expandarray";
        final String iterCol = "ki_xa_ord";

        SqlNode iterRef = new SqlIdentifier(ImmutableList.of(iterAlias, iterCol), pos);

        // from = select.getFrom(), SYSTEM.iter AS ki_expandarray (ki_xa_ord)
        SqlNode innerFrom = new SqlJoin(pos,
                select.getFrom(),
                SqlLiteral.createBoolean(false, pos),
                JoinType.COMMA.symbol(pos),
                SqlStdOperatorTable.AS.createCall(pos,
                        new SqlIdentifier(ImmutableList.of("SYSTEM", "iter"), pos),
                        new SqlIdentifier(iterAlias, pos),
                        new SqlIdentifier(iterCol, pos)),
                JoinConditionType.NONE.symbol(pos),
                null);

        // (ord >= 1 AND ord <= 32 AND ord <= ARRAY_UPPER(a, 1))
        SqlNode baseBound = SqlStdOperatorTable.AND.createCall(pos,
                SqlStdOperatorTable.GREATER_THAN_OR_EQUAL.createCall(pos,
                        iterRef, SqlLiteral.createExactNumeric("1", pos)),
                SqlStdOperatorTable.LESS_THAN_OR_EQUAL.createCall(pos,
                        iterRef, SqlLiteral.createExactNumeric(EXPANDARRAY_MAX_KEYS, pos)));
        // Ordinals run from 1 to 32 and stop at the array's upper bound. Elements beyond position
        // 32 are never produced.
        SqlNode arrayBound = SqlStdOperatorTable.AND.createCall(pos,
                baseBound,
                SqlStdOperatorTable.LESS_THAN_OR_EQUAL.createCall(pos,
                        iterRef,
                        new SqlBasicCall(
                                new SqlUnresolvedFunction(
                                        new SqlIdentifier("ARRAY_UPPER", pos),
                                        null, null, null, null,
                                        SqlFunctionCategory.USER_DEFINED_FUNCTION),
                                ImmutableList.of(arrayArg,
                                        SqlLiteral.createExactNumeric("1", pos)),
                                pos)));
        // The original WHERE is kept and ANDed with the bound, so source-row filtering is
        // unchanged.
        SqlNode innerWhere = select.getWhere() == null
                ? arrayBound
                : SqlStdOperatorTable.AND.createCall(pos, select.getWhere(), arrayBound);

        // The same element node stands in for every _pg_expandarray call in the list, whatever its
        // argument. Every call therefore reads the first call's array.
        SqlNode aElemRef = SqlStdOperatorTable.ITEM.createCall(pos, arrayArg, iterRef);
        SqlNodeList newSelectList = new SqlNodeList(pos);
        for (SqlNode item : select.getSelectList()) {
            newSelectList.add(replaceExpandArray(item, aElemRef, iterRef, expandedAliases));
        }

        // GROUP BY, HAVING, WINDOW, ORDER BY, OFFSET and FETCH are carried over unchanged. Only
        // the select list, FROM and WHERE are replaced.
        return new SqlSelect(pos,
                null,
                newSelectList,
                innerFrom,
                innerWhere,
                select.getGroup(),
                select.getHaving(),
                select.getWindowList(),
                select.getOrderList(),
                select.getOffset(),
                select.getFetch(),
                SqlNodeList.EMPTY);
    }

    /**
     * Replace {@code _pg_expandarray(x)} with {@code element}, and
     * {@code (_pg_expandarray(x)).n} with {@code ordinal}; aliases of
     * replaced calls are added to {@code expandedAliases}.
     */
    private static SqlNode replaceExpandArray(SqlNode node, SqlNode element, SqlNode ordinal,
                                              Set<String> expandedAliases) {
        // Null operands stay null, so optional slots in rebuilt calls keep their positions.
        if (node == null) {
            return null;
        }
        // _pg_expandarray(x) AS alias: record the alias, keep it on the element.
        if (node.getKind() == SqlKind.AS && node instanceof SqlCall) {
            // The AS case is checked before the bare call so the alias is recorded in lower case.
            // The alias is then kept on the substituted element.
            SqlCall as = (SqlCall) node;
            SqlNode target = as.getOperandList().get(0);
            if (isExpandArrayCall(target) && as.getOperandList().get(1) instanceof SqlIdentifier) {
                expandedAliases.add(((SqlIdentifier) as.getOperandList().get(1))
                        .getSimple().toLowerCase(Locale.ROOT));
                return SqlStdOperatorTable.AS.createCall(as.getParserPosition(), element,
                        as.getOperandList().get(1));
            }
        }
        if (isExpandArrayCall(node)) {
            return element;
        }
        // A field access on the call resolves to the ordinal only for the field that
        // fieldIsOrdinal accepts. Every other field resolves to the element.
        if (node instanceof SqlCall && node.getKind() == SqlKind.DOT) {
            SqlCall dot = (SqlCall) node;
            if (isExpandArrayCall(dot.getOperandList().get(0))) {
                // (_pg_expandarray(v)).n → ordinal; any other field → element.
                return fieldIsOrdinal(dot.getOperandList().get(1))
                        ? ordinal
                        : element;
            }
        }
        if (node instanceof SqlCall) {
            SqlCall call = (SqlCall) node;
            List<SqlNode> newOps = new ArrayList<>();
            for (SqlNode operand : call.getOperandList()) {
                newOps.add(replaceExpandArray(operand, element, ordinal, expandedAliases));
            }
            // Every call is rebuilt from its operator with the new operands, even when nothing
            // below it changed.
            return call.getOperator().createCall(call.getParserPosition(), newOps);
        }
        return node;
    }

    // ======== generate_series rewrite ========

    private static boolean isGenerateSeriesCall(SqlNode node) {
        // Calls with fewer than two operands are not treated as generate_series.
        return node instanceof SqlCall
                && ((SqlCall) node).getOperator().getName().equalsIgnoreCase("GENERATE_SERIES")
                && ((SqlCall) node).getOperandList().size() >= 2;
    }

    private static SqlCall findGenerateSeriesCall(SqlNode node) {
        if (isGenerateSeriesCall(node)) {
            return (SqlCall) node;
        }
        if (node instanceof SqlCall) {
            for (SqlNode operand : ((SqlCall) node).getOperandList()) {
                SqlCall found = operand == null ? null : findGenerateSeriesCall(operand);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Rewrite a generate_series(a, b) in the SELECT list as a join with
     * SYSTEM.iter:
     * <pre>
     *   SELECT <items with generate_series(a, b) → a + ord>
     *   FROM src, SYSTEM.iter AS ki_genseries (ki_gs_ord)
     *   WHERE ord < 1024 AND a + ord <= b
     * </pre>
     * Operands after the second are ignored. Returns null when there is no
     * call or no FROM.
     */
    private static SqlNode generateSeriesInSelect(SqlSelect select) {
        SqlCall gs = null;
        for (SqlNode item : select.getSelectList()) {
            gs = findGenerateSeriesCall(item);
            if (gs != null) {
                break;
            }
        }
        if (gs == null || select.getFrom() == null) {
            return null;
        }
        SqlParserPos pos = select.getParserPosition();
        final String iterAlias = "ki_genseries";
        final String iterCol = "ki_gs_ord";

        SqlNode iterRef = new SqlIdentifier(ImmutableList.of(iterAlias, iterCol), pos);
        SqlNode aOp = gs.getOperandList().get(0);
        // The step operand, if any, is ignored, so the series always advances by one per ordinal.
        SqlNode bOp = gs.getOperandList().get(1);
        // Series value at this ordinal: a + ordinal.
        SqlNode rowVal = SqlStdOperatorTable.PLUS.createCall(pos,
                aOp, iterRef);

        SqlNode innerFrom = new SqlJoin(pos,
                select.getFrom(),
                SqlLiteral.createBoolean(false, pos),
                JoinType.COMMA.symbol(pos),
                SqlStdOperatorTable.AS.createCall(pos,
                        new SqlIdentifier(ImmutableList.of("SYSTEM", "iter"), pos),
                        new SqlIdentifier(iterAlias, pos),
                        new SqlIdentifier(iterCol, pos)),
                JoinConditionType.NONE.symbol(pos),
                null);

        // (ORDINAL < 1024 AND value <= b)
        SqlNode bound = SqlStdOperatorTable.AND.createCall(pos,
                SqlStdOperatorTable.LESS_THAN.createCall(pos,
                        iterRef, SqlLiteral.createExactNumeric(GENERATE_SERIES_MAX_ROWS, pos)),
                SqlStdOperatorTable.LESS_THAN_OR_EQUAL.createCall(pos,
                        rowVal, bOp));
        // As with _pg_expandarray, the original WHERE is ANDed with the bound rather than
        // replaced.
        SqlNode innerWhere = select.getWhere() == null
                ? bound
                : SqlStdOperatorTable.AND.createCall(pos, select.getWhere(), bound);

        SqlNodeList newSelectList = new SqlNodeList(pos);
        for (SqlNode item : select.getSelectList()) {
            // The same a + ordinal node is passed for every item. Every generate_series call
            // therefore yields the values of the first one found.
            newSelectList.add(replaceGenerateSeries(item, rowVal));
        }

        return new SqlSelect(pos,
                null,
                newSelectList,
                innerFrom,
                innerWhere,
                select.getGroup(),
                select.getHaving(),
                select.getWindowList(),
                select.getOrderList(),
                select.getOffset(),
                select.getFetch(),
                SqlNodeList.EMPTY);
    }

    // ======== unnest ========

    /**
     * True for a plain 1-arg OTHER_FUNCTION call named {@code unnest} or
     * {@code pg_catalog.unnest}.
     */
    private static boolean isPlainUnnestCall(SqlNode node) {
        // Only single-argument calls of kind OTHER_FUNCTION qualify. Multi-array unnest and calls
        // the parser gave another kind are not matched. The name comparison ignores case.
        return node instanceof SqlCall
                && node.getKind() == SqlKind.OTHER_FUNCTION
                && ((SqlCall) node).getOperandList().size() == 1
                && (((SqlCall) node).getOperator().getName().equalsIgnoreCase("unnest")
                || ((SqlCall) node).getOperator().getName().equalsIgnoreCase("pg_catalog.unnest"));
    }

    private static SqlCall findUnnestCall(SqlNode node) {
        if (isPlainUnnestCall(node)) {
            return (SqlCall) node;
        }
        if (node instanceof SqlCall) {
            for (SqlNode operand : ((SqlCall) node).getOperandList()) {
                // The search mirrors findGenerateSeriesCall: depth-first, leftmost match first,
                // skipping null operands.
                SqlCall found = operand == null ? null : findUnnestCall(operand);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

}
