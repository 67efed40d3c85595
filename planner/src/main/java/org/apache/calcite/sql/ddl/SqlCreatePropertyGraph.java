/*
 * Models a CREATE PROPERTY GRAPH statement and lowers it to a CREATE_GRAPH table-function call,
 * wrapped first in a collection-table call and then in an SqlExecuteFunction. The parser fills
 * VertexSpec and EdgeSpec objects, using the holder methods to set each element's property mode
 * and list, and passes them with the option map to the constructor. When every vertex names a KEY
 * column, the function node is built at once. Otherwise it stays null until validate supplies the
 * root schema, and each missing vertex key is then read from the catalog as the table's
 * single-column primary key. Each vertex and edge becomes a CURSOR over a SELECT that renames its
 * id columns to NODE, EDGE_ID, NODE1 and NODE2 and then appends property columns and a LABEL
 * literal.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.PlannerSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.calcite.parser.ParseException;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlUnresolvedFunction;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

/**
 * Calcite representation of a DDL-defined property graph
 * (CREATE PROPERTY GRAPH ... VERTEX TABLES (... PROPERTY/PROPERTIES ...) ...).
 * Once every vertex is KEYed it lowers via the SqlExecuteFunction carrier to a
 * CREATE_GRAPH table-function call with NODES, EDGES, OPTIONS and GRAPH arguments.
 *
 * It honors the per-element property clause:
 *   - PROPERTIES (a, b) / PROPERTY (a [AS alias], ...) : the listed columns
 *     become the node/edge properties (selected as 'name' or
 *     'name as alias').
 *   - NO PROPERTIES : no property columns.
 *   - (absent)      : property columns default to ALL base-table columns,
 *     selected as "*".
 *
 * Vertex keys are optional. When a vertex KEY is omitted the primary key of its
 * table is inferred from the catalog during validation.
 */
public class SqlCreatePropertyGraph extends SqlCreateGraph {

    /** How a vertex/edge element declares its properties. */
    public enum PropsMode { ALL_COLUMNS, LIST, NONE }

    /** Wraps a setter so the owning spec's PropsMode can be assigned by reference. */
    public final static class PropsModeHolder {
        /**
         * Receives the mode passed to set. Each spec's propsModeHolder supplies a lambda that
         * writes that spec's own propsMode field.
         */
        private final Consumer<PropsMode> setter;
        PropsModeHolder(Consumer<PropsMode> setter){this.setter = setter;}
        public void set(PropsMode m){ setter.accept(m);}
    }
    /** One table of VERTEX TABLES. cols are column names. */
    public static class VertexSpec {
        public SqlIdentifier table;
        public String alias;          // may be null
        /**
         * Only element 0 is ever read, by buildVertexSelect. A null or empty list makes the
         * constructor defer building the function node.
         */
        public List<String> keyCols;  // single node-id column, may be empty (default inferred at validate)
        public String label;           // label literal, may be null
        /**
         * Defaults to ALL_COLUMNS, so an element with no property clause selects * from its table.
         */
        public PropsMode propsMode = PropsMode.ALL_COLUMNS;
        /**
         * Each entry is {base column, property name}, and a null property name keeps the column's
         * own name. The list is read only when propsMode is LIST.
         */
        public List<String[]> propCols = new ArrayList<>(); // {baseCol, propName}

        /**
         * Returns a new holder on each call. Setting through it changes this spec's propsMode
         * field directly.
         */
        public PropsModeHolder propsModeHolder(){ return new PropsModeHolder(m -> propsMode = m); };
        /**
         * Returns the live list, so entries the caller adds become this spec's properties.
         */
        public List<String[]> propColsHolder(){ return propCols; };
    }

    /** One table of EDGE TABLES. srcCols/dstCols are the edge columns referencing nodes. */
    public static class EdgeSpec {
        public SqlIdentifier table;
        public String alias;        // may be null
        public List<String> keyCols;  // single edge-id column, may be empty
        /**
         * Only the first column of srcCols and of dstCols is selected, as NODE1 and NODE2
         * respectively.
         */
        public List<String> srcCols;  // edge columns holding the source node id
        public String srcRef;
        public List<String> dstCols;
        public String dstRef;
        public String label;
        public PropsMode propsMode = PropsMode.ALL_COLUMNS;
        /**
         * Same {base column, property name} pairs as in VertexSpec, read only in LIST mode.
         */
        public List<String[]> propCols = new ArrayList<>();

        public PropsModeHolder propsModeHolder(){ return new PropsModeHolder(m -> propsMode = m); };
        public List<String[]> propColsHolder(){ return propCols; };

    }

    /**
     * These are kept so that validate can build the function node later when the constructor could
     * not.
     */
    private final SqlParserPos pos;
    private final SqlIdentifier graphName;
    private final List<VertexSpec> vertices;
    private final List<EdgeSpec> edges;
    private final Map<String, String> options;

    public SqlCreatePropertyGraph(SqlParserPos pos, boolean replaceable, boolean directed,
                                     SqlIdentifier graphName, List<VertexSpec> vertices,
                                     List<EdgeSpec> edges, Map<String, String> options) {
        // The function node is passed as null here and is set below or in validate.
        super(pos, replaceable, directed, null);
        this.pos = pos;
        this.graphName = graphName;
        this.vertices = vertices;
        this.edges = edges;
        this.options = options;
        // Without a root schema a key-less vertex would make resolvePrimaryKey throw, so in that
        // case building waits for validate. Edge keys are not checked because the EDGE_ID column
        // is optional.
        if (allKeysExplicit()) {
            setFunctionNode(buildExecuteFunctionNode(pos, graphName, vertices, edges, options, null));
        }
    }

    /** Connection-dependent validation: infer any primary keys the key-less DDL deferred. */
    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        super.validate(rootSchema, planner);
        // A non-null node means the constructor already built it from explicit keys. Only the
        // deferred case is built here, now with the schema so missing keys can be resolved.
        if (getFunctionNode() == null) {
            setFunctionNode(buildExecuteFunctionNode(pos, graphName, vertices, edges, options, rootSchema));
        }
    }

    @Override
    public List<SqlNode> getOperandList() {
        final SqlNode fn = getFunctionNode();
        // The list is empty until the function node exists, for example for a key-less graph
        // before validate.
        return fn == null ? com.google.common.collect.ImmutableList.of() : com.google.common.collect.ImmutableList.of(fn);
    }

    private boolean allKeysExplicit() {
        for (VertexSpec v : vertices)
            if (v.keyCols == null || v.keyCols.isEmpty()) return false;
        // edge keys are optional
        return true;
    }

    // ---------------- node construction ----------------

    static SqlNode buildExecuteFunctionNode(SqlParserPos pos, SqlIdentifier graphName,
                                            List<VertexSpec> vertices, List<EdgeSpec> edges,
                                            Map<String, String> options, TalrotixSchema rootSchema) {
        final SqlCall call = buildCreateGraphCall(pos, graphName, vertices, edges, options, rootSchema);
        // COLLECTION_TABLE wraps the CREATE_GRAPH call as TABLE(...) before it goes into the
        // execute carrier.
        final SqlCall collection = SqlStdOperatorTable.COLLECTION_TABLE.createCall(pos, call);
        return new SqlExecuteFunction(pos, null, collection);
    }

    static SqlCall buildCreateGraphCall(SqlParserPos pos, SqlIdentifier graphName,
                                        List<VertexSpec> vertices, List<EdgeSpec> edges,
                                        Map<String, String> options, TalrotixSchema rootSchema) {
        // Every argument is named through ARGUMENT_ASSIGNMENT and added in a fixed order: NODES,
        // then EDGES if any, then OPTIONS if any, then GRAPH.
        final List<SqlNode> args = new ArrayList<>();

        final List<SqlNode> vertexSelects = new ArrayList<>();
        // There is one CURSOR per vertex table, in declaration order, and all of them are grouped
        // under a single INPUT_TABLES call. NODES is always added, even for an empty vertex list.
        for (VertexSpec v : vertices)
            vertexSelects.add(SqlStdOperatorTable.CURSOR.createCall(pos, buildVertexSelect(v, pos, rootSchema)));
        final SqlNode nodesInput = TalrotixSqlOperatorTable.INPUT_TABLES.createCall(pos, vertexSelects);
        args.add(SqlStdOperatorTable.ARGUMENT_ASSIGNMENT.createCall(pos, nodesInput, new SqlIdentifier("NODES", pos)));

        // The EDGES argument is left out entirely when the list is null or empty, which gives a
        // node-only call.
        if (edges != null && !edges.isEmpty()) {
            final List<SqlNode> edgeSelects = new ArrayList<>();
            for (EdgeSpec e : edges)
                edgeSelects.add(SqlStdOperatorTable.CURSOR.createCall(pos, buildEdgeSelect(e, pos)));
            final SqlNode edgesInput = TalrotixSqlOperatorTable.INPUT_TABLES.createCall(pos, edgeSelects);
            args.add(SqlStdOperatorTable.ARGUMENT_ASSIGNMENT.createCall(pos, edgesInput, new SqlIdentifier("EDGES", pos)));
        }

        if (options != null && !options.isEmpty()) {
            final List<SqlNode> kv = new ArrayList<>();
            // The pairs are flattened into alternating key and value literals, in the map's own
            // iteration order (insertion order for maps built by optionsMap).
            for (Map.Entry<String, String> en : options.entrySet()) {
                kv.add(SqlLiteral.createCharString(en.getKey(), pos));
                kv.add(SqlLiteral.createCharString(en.getValue(), pos));
            }
            final SqlNode optionsCall = TalrotixSqlOperatorTable.OPTIONS.createCall(pos, kv);
            args.add(SqlStdOperatorTable.ARGUMENT_ASSIGNMENT.createCall(pos, optionsCall, new SqlIdentifier("OPTIONS", pos)));
        }

        // The graph name is passed as one dotted string, so identifier parts [s, g] become 's.g'.
        args.add(SqlStdOperatorTable.ARGUMENT_ASSIGNMENT.createCall(pos,
                SqlLiteral.createCharString(String.join(".", graphName.names), pos), new SqlIdentifier("GRAPH", pos)));

        // The operator is identified only by its name and its category as a user-defined table
        // function. No return-type inference, operand type inference or operand type checker is
        // given.
        final SqlOperator createGraphFn = new SqlUnresolvedFunction(
                new SqlIdentifier("CREATE_GRAPH", pos), null, null, null, null,
                SqlFunctionCategory.USER_DEFINED_TABLE_FUNCTION);
        return createGraphFn.createCall(null, pos, args.toArray(new SqlNode[0]));
    }

    private static SqlSelect buildVertexSelect(VertexSpec v, SqlParserPos pos, TalrotixSchema rootSchema) {
        final List<SqlNode> items = new ArrayList<>();
        // An explicit KEY wins, and only its first column is used. With no key, resolvePrimaryKey
        // needs rootSchema, which only validate passes.
        final String keyCol = (v.keyCols != null && !v.keyCols.isEmpty())
                ? v.keyCols.get(0)
                : resolvePrimaryKey(v.table, rootSchema); // catalog primary key
        // The key comes first, renamed NODE, then the properties, then LABEL. For example, KEY(id)
        // PROPERTIES(name AS n) LABEL 'P' on table t gives SELECT id AS NODE, name AS n, 'P' AS
        // LABEL FROM t.
        items.add(as(pos, colRef(keyCol, pos), "NODE"));
        addProperties(items, v.propsMode, v.propCols, pos);
        if (v.label != null)
            items.add(as(pos, SqlLiteral.createCharString(v.label, pos), "LABEL"));
        return select(items, v.table, pos);
    }

    /** Infer the single-column primary key of a vertex base table from the catalog. */
    private static String resolvePrimaryKey(SqlIdentifier table, TalrotixSchema rootSchema) {
        // Only the last name part is taken, and it is used just in the error messages.
        final String tableName = simpleName(table);
        if (rootSchema == null)
            throw new RuntimeException("CREATE PROPERTY GRAPH: vertex table '" + tableName +
                    "' has no KEY clause and the catalog is not available to infer its primary key");
        final PlannerSettings ps = rootSchema.getQueryPlanner().getPlannerSettings();
        // The in-planning-graph flag is switched off for the lookup and restored in finally, so it
        // returns to its previous value even when resolution throws.
        final boolean prevInPlanningGraph = ps.isInPlanningGraph();
        TalrotixTable kt = null;
        Exception lookupError = null;
        try {
            ps.setIsInPlanningGraph(false);
            kt = NameUtils.resolveIdentifier(table, rootSchema, false, false, true);
        } catch (Exception ex) {
            // The failure is kept so that the error below can append its message and carry it as
            // the cause.
            lookupError = ex;
        } finally {
            ps.setIsInPlanningGraph(prevInPlanningGraph);
        }
        if (kt == null)
            throw new RuntimeException("CREATE PROPERTY GRAPH: cannot resolve vertex table '" +
                    tableName + "' to infer its primary key; specify KEY (column)" +
                    (lookupError != null ? " (" + lookupError.getMessage() + ")" : ""), lookupError);
        final List<String> pk = kt.getPrimaryKeyColumnNames();
        // Exactly one primary-key column is accepted. Both a missing key and a composite key fail,
        // and the message asks for an explicit KEY.
        if (pk.size() != 1)
            throw new RuntimeException("CREATE PROPERTY GRAPH: vertex table '" + tableName + "' has " +
                    (pk.isEmpty() ? "no" : "a composite") + " primary key; specify KEY (column)");
        return pk.get(0);
    }

    private static SqlSelect buildEdgeSelect(EdgeSpec e, SqlParserPos pos) {
        final List<SqlNode> items = new ArrayList<>();
        // The EDGE_ID column is emitted only when the edge declares a key.
        if (e.keyCols != null && !e.keyCols.isEmpty())
            items.add(as(pos, colRef(e.keyCols.get(0), pos), "EDGE_ID"));
        // srcCols and dstCols must each hold at least one column, and only the first is selected.
        items.add(as(pos, colRef(e.srcCols.get(0), pos), "NODE1"));
        items.add(as(pos, colRef(e.dstCols.get(0), pos), "NODE2"));
        addProperties(items, e.propsMode, e.propCols, pos);
        if (e.label != null)
            items.add(as(pos, SqlLiteral.createCharString(e.label, pos), "LABEL"));
        return select(items, e.table, pos);
    }

    private static void addProperties(List<SqlNode> items, PropsMode mode, List<String[]> propCols,
                                      SqlParserPos pos) {
        if (mode == PropsMode.ALL_COLUMNS) {
            // All base-table columns become properties.
            items.add(SqlIdentifier.star(pos));
        } else if (mode == PropsMode.LIST) {
            // Each listed column is aliased to its property name or, when that is null, to itself:
            // {a, null} gives a AS a, and {a, b} gives a AS b.
            for (String[] p : propCols)
                items.add(as(pos, colRef(p[0], pos), p[1] != null ? p[1] : p[0]));
        }
        // PropsMode.NONE -> no property columns
    }

    private static SqlIdentifier colRef(String col, SqlParserPos pos) {
        return new SqlIdentifier(col, pos);            // table-unqualified simple name
    }

    private static SqlNode as(SqlParserPos pos, SqlNode expr, String alias) {
        // The alias becomes a new simple identifier, so the output column takes that name.
        return SqlStdOperatorTable.AS.createCall(pos, expr, new SqlIdentifier(alias, pos));
    }

    private static SqlSelect select(List<SqlNode> items, SqlNode from, SqlParserPos pos) {
        // Only the select list and the FROM source are filled in. The other clauses are null, and
        // the last argument is an empty node list.
        return new SqlSelect(pos, null,
                new SqlNodeList(items, pos), from,
                null, null, null, null, null, null, null, new SqlNodeList(pos));
    }

    // ---------------- static helpers ----------------

    public static List<String> names(SqlNodeList idents) {
        // Each node is cast to SqlIdentifier and contributes its single simple name. A null list
        // gives an empty result.
        final List<String> out = new ArrayList<>();
        if (idents != null)
            for (SqlNode n : idents)
                out.add(((SqlIdentifier) n).getSimple());
        return out;
    }

    public static List<String> singleKey(SqlNodeList cols, String what) throws org.apache.calcite.parser.ParseException {
        // Null input or any count other than one is rejected, so a returned list holds exactly one
        // name.
        if (cols == null || cols.size() != 1)
            throw new org.apache.calcite.parser.ParseException("CREATE PROPERTY GRAPH: " + what +
                    " must be a single column; multi-column keys are not supported (the GQL MATCH path" +
                    " binds a single id column per vertex/endpoint).");
        return names(cols);
    }

    public static String simpleName(SqlIdentifier id) {
        // Gives the last part of a possibly qualified name, so db.t gives t. Null input gives
        // null.
        return id == null ? null : id.names.get(id.names.size() - 1);
    }

    /** Build an options map from a flattened {@code k, v, k, v, ...} list. */
    public static Map<String, String> optionsMap(SqlNodeList kv) {
        // Insertion order is kept, and a repeated key keeps its last value. With an odd count the
        // loop's i + 1 < size test skips the trailing unpaired node.
        final Map<String, String> m = new java.util.LinkedHashMap<>();
        if (kv != null)
            for (int i = 0; i + 1 < kv.size(); i += 2)
                m.put(literalText(kv.get(i)), literalText(kv.get(i + 1)));
        return m;
    }

    /**
     * Identifiers yield their simple name and character literals their unquoted value. Any other
     * node yields its toString text.
     */
    private static String literalText(SqlNode node) {
        if (node instanceof SqlIdentifier) return ((SqlIdentifier) node).getSimple();
        if (node instanceof SqlCharStringLiteral) return ((SqlCharStringLiteral) node).toValue();
        return node.toString();
    }
}

// End SqlCreatePropertyGraph.java
