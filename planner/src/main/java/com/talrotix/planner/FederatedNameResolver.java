package com.talrotix.planner;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.rel.rel2endpointop.EndpointOpUtil;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDelete;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlInsert;
import org.apache.calcite.sql.SqlJoin;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlMerge;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlTableRef;
import org.apache.calcite.sql.SqlUpdate;
import org.apache.calcite.sql.SqlWith;
import org.apache.calcite.sql.SqlWithItem;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.util.SqlBasicVisitor;

/**
 * Handles federated table names in a query: resolves each
 * {@code <catalog>.[database.][schema.]<table>} reference -- to a
 * JDBC catalog, a Delta catalog, or an Iceberg catalog -- and
 * substitutes the temp table mirroring the remote table for it.
 */
public final class FederatedNameResolver
{
    public static final String TEMP_TABLE_PREFIX = "sys_sql_temp.ExtRemoteQueryOp_";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The layout of a catalog's physical space, as the resolver maps
     * user names onto remote names.
     */
    enum Layout
    {
        /** Remote names are {@code [database.]schema.table}; the bound
         *  DATABASE and SCHEMA fill in parts the user leaves out. */
        QUALIFIED,

        /** Remote names are not qualified by database. */
        CONNECTION_DATABASE,

        /** The remote has no schemas: the part before the table is the
         *  remote database. */
        NO_SCHEMAS,

        /** Iceberg: remote names are namespace + table, with SCHEMA as
         *  the default namespace. */
        NAMESPACES,

        /** Unity Delta: remote names are {@code catalog.schema.table},
         *  defaulted from DATABASE and SCHEMA. */
        UNITY;

        static Layout of(String qualifyDatabase, String qualifySchema)
        {
            if ("false".equals(qualifyDatabase)) {
                return CONNECTION_DATABASE;
            }
            if ("false".equals(qualifySchema)) {
                return NO_SCHEMAS;
            }
            return QUALIFIED;
        }
    }

    /**
     * The catalog behind the first user name part, as the resolver
     * sees it: how user names map onto the remote's space
     * ({@link Layout}), and the database/schema names bound to it.
     */
    public static final class Catalog
    {
        public final String name;
        /** The data source federating a JDBC catalog; null for Delta
         *  and Iceberg catalogs. */
        public final String dataSource;
        public final SqlDialect dialect;

        /**
         * How the user's names map onto the remote's space.
         */
        public final Layout layout;

        /**
         * The bound DATABASE option, if any; null for Iceberg catalogs.
         */
        public final String database;

        /**
         * The bound SCHEMA option, if any: the default schema (or
         * Iceberg namespace) of single-part names.
         */
        public final String schema;

        Catalog(String name, String dataSource, SqlDialect dialect, Layout layout, String database, String schema)
        {
            this.name = name;
            this.dataSource = dataSource;
            this.dialect = dialect;
            this.layout = layout;
            this.database = database;
            this.schema = schema;
        }

        /**
         * The dotted name to query the table by in the remote.
         *
         * <p>Parts the user wrote quoted are quoted in the remote's
         * dialect, to preserve exact casing.
         */
        public String remoteName(SqlIdentifier id, int from)
        {
            // `from` is the index of the first remote part: 0 for short names under the default
            // catalog, 1 when the first part names the catalog.
            if (layout == Layout.NAMESPACES) {
                return catalogPath(id, from);
            }
            if (layout == Layout.UNITY) {
                return unityPath(id, from);
            }

            // User parts keep their spelling unless written quoted, while the bound DATABASE and
            // SCHEMA added below are always quoted, so their stored casing is kept.
            List<String> parts = new ArrayList<>();
            for (int i = from; i < id.names.size(); i++) {
                String part = id.names.get(i);
                parts.add(id.getComponentParserPosition(i).isQuoted()
                    ? dialect.quoteIdentifier(part) : part);
            }
            // For example, cat.s.orders has from = 1 and count = 2; under QUALIFIED with DATABASE
            // db bound, the result is db (quoted in the dialect) followed by .s.orders.
            int count = id.names.size() - from;
            if (count > 3) {
                throw new RuntimeException("Catalog '" + name + "' names its tables with at"
                    + " most " + name + ".<database>.<schema>.<table>");
            }
            // Three parts are database.schema.table, and the database part must match the bound
            // DATABASE, if any.
            if (count == 3) {
                if (layout == Layout.NO_SCHEMAS) {
                    throw new RuntimeException("Catalog '" + name + "' has no schemas; name its"
                        + " tables as " + name + ".<database>.<table>");
                }
                checkDatabase(id, from);
                if (layout == Layout.CONNECTION_DATABASE) {
                    parts.remove(0);
                }
            }
            else if (count == 2) {
                if (layout == Layout.NO_SCHEMAS) {
                    checkDatabase(id, from);
                }
                // else the first of the two parts is the schema
                else if (layout == Layout.QUALIFIED && database != null) {
                    parts.add(0, dialect.quoteIdentifier(database));
                }
            }
            else {
                // A single part is the table. NO_SCHEMAS prefixes the bound database and other
                // layouts the bound schema; with nothing bound, the bare table name is sent.
                String container = layout == Layout.NO_SCHEMAS ? database : schema;
                // QUALIFIED with a bound DATABASE needs both prefixes, so orders becomes
                // db.s.orders. Inserting at 0 schema-first leaves the database in front.
                if (layout == Layout.QUALIFIED && database != null) {
                    if (schema == null) {
                        throw new RuntimeException("Catalog '" + name + "' has a DATABASE but no"
                            + " SCHEMA; name the schema of '" + id + "'");
                    }
                    parts.add(0, dialect.quoteIdentifier(schema));
                    parts.add(0, dialect.quoteIdentifier(database));
                }
                else if (container != null) {
                    parts.add(0, dialect.quoteIdentifier(container));
                }
            }
            return String.join(".", parts);
        }

        /**
         * The dotted name to describe the table under in the Iceberg
         * catalog -- whose remote names are namespace + table wholesale.
         */
        private String catalogPath(SqlIdentifier id, int from)
        {
            // Iceberg parts are sent unquoted and with no cap on their number, so a multi-level
            // namespace such as a.b.t is kept as written.
            List<String> parts = new ArrayList<>(id.names.subList(from, id.names.size()));
            if (parts.size() == 1) {
                if (schema == null) {
                    throw new RuntimeException("Catalog '" + name + "' has no SCHEMA; name the"
                        + " namespace of '" + id + "'");
                }
                parts.add(0, schema);
            }
            return String.join(".", parts);
        }

        /**
         * The dotted name to describe the table under in a Unity Delta
         * catalog: {@code catalog.schema.table}, with the catalog taken
         * from DATABASE and the schema from SCHEMA when left out.
         */
        private String unityPath(SqlIdentifier id, int from)
        {
            // Three parts are catalog.schema.table, two are schema.table, and one is the table
            // alone. Missing parts default from SCHEMA, then DATABASE.
            List<String> parts = new ArrayList<>(id.names.subList(from, id.names.size()));
            if (parts.size() > 3) {
                throw new RuntimeException("Catalog '" + name + "' names its tables as " + name
                    + ".<catalog>.<schema>.<table>");
            }
            if (parts.size() == 3) {
                checkDatabase(id, from);
                return String.join(".", parts);
            }
            if (database == null) {
                throw new RuntimeException("Catalog '" + name + "' spans Unity catalogs; name"
                    + " the table as " + name + ".<catalog>.<schema>.<table>, or bind the catalog"
                    + " to one with DATABASE");
            }
            if (parts.size() == 1) {
                if (schema == null) {
                    throw new RuntimeException("Catalog '" + name + "' has no SCHEMA; name the"
                        + " schema of '" + id + "'");
                }
                parts.add(0, schema);
            }
            // For example, orders with DATABASE main and SCHEMA sales gives main.sales.orders.
            parts.add(0, database);
            return String.join(".", parts);
        }

        public boolean isIceberg()
        {
            return layout == Layout.NAMESPACES;
        }

        private void checkDatabase(SqlIdentifier id, int at)
        {
            if (database == null) {
                return;
            }
            String part = id.names.get(at);
            // Quoted parts compare exactly and unquoted ones ignore case; with no bound database,
            // any database part is accepted.
            boolean same = id.getComponentParserPosition(at).isQuoted()
                ? part.equals(database) : part.equalsIgnoreCase(database);
            if (!same) {
                throw new RuntimeException("Catalog '" + name + "' is bound to database '" + database
                    + "', not '" + part + "'");
            }
        }
    }

    private final PlannerSettings plannerSettings;
    private final RemoteCatalogCalls calls;
    private final Map<String, String> connectionOptions;
    /**
     * Keyed by upper-cased name, with misses cached as null, so each catalog name is looked up
     * remotely at most once per resolver.
     */
    private final Map<String, Catalog> catalogs = new HashMap<>();
    /**
     * Maps catalog name to remote names in first-seen order. Values stay null until createTables
     * fills in the temp table, and describe results are matched back by this order.
     */
    private final Map<String, Map<String, SqlIdentifier>> tempTables = new LinkedHashMap<>();
    /**
     * Keyed by Catalog.name, the spelling of the first lookup, which is the same key tempTables
     * uses.
     */
    private final Map<String, Catalog> catalogsByName = new HashMap<>();
    /**
     * Holds one set of upper-cased CTE names per enclosing WITH, innermost on top.
     */
    private final Deque<Set<String>> cteNames = new ArrayDeque<>();
    private boolean collecting = true;

    private FederatedNameResolver(PlannerSettings plannerSettings, RemoteCatalogCalls calls, Map<String, String> connectionOptions)
    {
        this.plannerSettings = plannerSettings;
        this.calls = calls;
        this.connectionOptions = connectionOptions;
    }

    /**
     * Rewrites the federated table references in the query: the
     * default catalog's for short names, otherwise the catalog named
     * by the references' own first parts. Validation then sees temp
     * tables (mirroring each referenced remote table) in place of the
     * references. A query without references is left unchanged, and
     * the second walk is skipped.
     *
     * @throws RuntimeException on unresolvable names -- e.g. a
     * four-part name whose first part is no catalog
     */
    public static void rewrite(SqlNode query, PlannerSettings plannerSettings, RemoteCatalogCalls calls, Map<String, String> connectionOptions)
    {
        if (query == null) {
            return;
        }
        FederatedNameResolver resolver = new FederatedNameResolver(plannerSettings, calls, connectionOptions);
        if (plannerSettings.getDefaultCatalog() != null) {
            // a default catalog changes what bare names mean, without a hint in their text
            plannerSettings.setPlanCachingEnabled(false);
        }
        // On this first walk collecting is true, so resolve only records each remote name and the
        // tree is left unchanged.
        query.accept(resolver.new Rewriter());
        if (resolver.tempTables.isEmpty()) {
            return;
        }
        // Temp tables must be filled in before collecting is cleared, because the second walk
        // looks up every recorded remote name and needs its entry set.
        resolver.createTables();
        resolver.collecting = false;
        // The second walk meets the same names under the same CTE scopes, so each reference finds
        // the entry the first walk recorded.
        query.accept(resolver.new Rewriter());
        // Caching is disabled whenever any reference was substituted, with or without a default
        // catalog.
        plannerSettings.setPlanCachingEnabled(false);
    }

    /**
     * A federated table reference, resolved.
     */
    public static final class Reference
    {
        public final Catalog catalog;
        /** The reference as the remote knows it, dot-separated. */
        public final String remoteName;

        Reference(Catalog catalog, String remoteName)
        {
            this.catalog = catalog;
            this.remoteName = remoteName;
        }
    }

    /**
     * Resolves a dotted table name into a federated table reference,
     * with the same mapping the planner uses, or null when the name is
     * not a federated table reference.
     */
    public static Reference reference(SqlIdentifier id, PlannerSettings plannerSettings, Map<String, String> connectionOptions)
    {
        // No remote calls are made here, so calls may be null. With no WITH scope, a bare name is
        // never taken for a CTE.
        FederatedNameResolver resolver = new FederatedNameResolver(plannerSettings, null, connectionOptions);
        Catalog catalog = resolver.resolveCatalog(id);
        return catalog == null ? null : new Reference(catalog, catalog.remoteName(id, remoteStart(id)));
    }

    /**
     * True if any table reference in the query resolves to a federated
     * table.
     */
    public static boolean readsFederatedTable(SqlNode query, PlannerSettings plannerSettings, Map<String, String> connectionOptions)
    {
        if (query == null) {
            return false;
        }
        FederatedNameResolver resolver = new FederatedNameResolver(plannerSettings, null, connectionOptions);
        // Only the collecting walk runs, so nothing is described and the tree is not changed; a
        // write to a federated table still throws.
        query.accept(resolver.new Rewriter());
        return !resolver.tempTables.isEmpty();
    }

    private final class Rewriter extends SqlBasicVisitor<Void>
    {
        @Override
        public Void visit(SqlCall call)
        {
            // names defined by a WITH clause stay local within its scope
            if (call instanceof SqlWith) {
                // Upper-cased so that isLocalName compares bare table names against CTE names
                // ignoring case.
                Set<String> names = new HashSet<>();
                for (SqlNode item : ((SqlWith)call).withList) {
                    names.add(((SqlWithItem)item).name.getSimple().toUpperCase(Locale.ROOT));
                }
                cteNames.push(names);
                try {
                    // The whole WITH, items and body, is visited with these names in scope, and
                    // finally pops them even when resolution throws.
                    return super.visit(call);
                }
                finally {
                    cteNames.pop();
                }
            }

            if (call instanceof SqlSelect) {
                SqlSelect select = (SqlSelect)call;
                if (select.getFrom() != null) {
                    // The FROM is rewritten before super.visit descends, so subqueries nested in
                    // it are visited afterwards and rewritten in turn.
                    select.setFrom(rewriteFromItem(select.getFrom()));
                }
            }
            else if (call instanceof SqlInsert) {
                // Only the target is refused; the source query of an INSERT is still visited and
                // rewritten by super.visit.
                rejectWrite(((SqlInsert)call).getTargetTable());
            }
            else if (call instanceof SqlUpdate) {
                rejectWrite(((SqlUpdate)call).getTargetTable());
            }
            else if (call instanceof SqlDelete) {
                rejectWrite(((SqlDelete)call).getTargetTable());
            }
            else if (call instanceof SqlMerge) {
                SqlMerge merge = (SqlMerge)call;
                rejectWrite(merge.getTargetTable());
                if (merge.getSourceTableRef() != null) {
                    // The MERGE source may be a federated table; only the target is refused.
                    merge.setSourceTableRef(rewriteFromItem(merge.getSourceTableRef()));
                }
            }
            return super.visit(call);
        }
    }

    private void rejectWrite(SqlNode target)
    {
        if (target instanceof SqlIdentifier && resolveCatalog((SqlIdentifier)target) != null) {
            throw new RuntimeException("Writing to federated table '" + target + "' is not supported");
        }
    }

    private SqlNode rewriteFromItem(SqlNode fromItem)
    {
        if (fromItem instanceof SqlJoin) {
            SqlJoin join = (SqlJoin)fromItem;
            // Joins are rewritten in place, and either side may be any from item, including a
            // nested join.
            join.setLeft(rewriteFromItem(join.getLeft()));
            join.setRight(rewriteFromItem(join.getRight()));
            return join;
        }

        if (fromItem instanceof SqlIdentifier) {
            SqlIdentifier tempTable = resolve((SqlIdentifier)fromItem);
            // A bare reference gets an alias so that columns qualified by the original table name
            // still resolve.
            return tempTable == null ? fromItem : alias(tempTable, (SqlIdentifier)fromItem);
        }

        if (fromItem instanceof SqlTableRef) {
            SqlTableRef tableRef = (SqlTableRef) fromItem;
            SqlNode name = tableRef.operand(0);
            SqlIdentifier tempTable = name instanceof SqlIdentifier ? resolve((SqlIdentifier)name) : null;
            if (tempTable == null) {
                return fromItem;
            }
            tableRef.setOperand(0, tempTable);
            // The table ref keeps its extras, and the whole call is aliased.
            return alias(tableRef, (SqlIdentifier)name);
        }

        // An explicit alias already names the table, so only its operand is replaced and no alias
        // is added.
        if (fromItem.getKind() == SqlKind.AS) {
            SqlCall as = (SqlCall) fromItem;
            SqlNode operand = as.operand(0);
            if (operand instanceof SqlIdentifier) {
                SqlIdentifier tempTable = resolve((SqlIdentifier)operand);
                if (tempTable != null) {
                    as.setOperand(0, tempTable);
                }
            }
            else if (operand instanceof SqlTableRef) {
                SqlTableRef tableRef = (SqlTableRef) operand;
                SqlNode name = tableRef.operand(0);
                SqlIdentifier tempTable = name instanceof SqlIdentifier ? resolve((SqlIdentifier)name) : null;
                if (tempTable != null) {
                    tableRef.setOperand(0, tempTable);
                }
            }
            return fromItem;
        }

        return fromItem;
    }

    // aliases the substituted table by the last part of the original
    // name, so references qualified by the table name still resolve
    private static SqlNode alias(SqlNode table, SqlIdentifier original)
    {
        SqlParserPos pos = original.getParserPosition();
        // For example, cat.db.s.Orders becomes the temp table AS Orders, keeping the quoting of
        // the last part.
        int last = original.names.size() - 1;
        return SqlStdOperatorTable.AS.createCall(pos, table,
            new SqlIdentifier(original.names.get(last), original.getComponentParserPosition(last)));
    }

    /**
     * The catalog a reference names, or null when it names a local
     * table.
     */
    private Catalog resolveCatalog(SqlIdentifier id)
    {
        int size = id.names.size();
        // A star is never a table reference.
        if (id.isStar()) {
            return null;
        }
        if (size <= 2) {
            // short names belong to the default catalog, if any, unless local
            String defaultCatalog = plannerSettings.getDefaultCatalog();
            if (defaultCatalog == null || isLocalName(id)) {
                return null;
            }
            // The default catalog is required, so a missing one is an error rather than a local
            // name.
            return catalog(defaultCatalog, true);
        }
        // A three-part name whose first part is no catalog returns null and is treated as a local
        // table.
        String first = id.names.get(0);
        // TALROTIX and ROOT never resolve to a remote catalog.
        if (first.equalsIgnoreCase("TALROTIX") || first.equalsIgnoreCase("ROOT")) {
            return null;
        }
        // a 4-part name names the catalog outright, so a miss is an error
        return catalog(first, size >= 4);
    }

    private Catalog catalog(String name, boolean required)
    {
        String key = name.toUpperCase(Locale.ROOT);
        // containsKey rather than get, so a cached miss is not looked up again; required is still
        // enforced on it.
        if (catalogs.containsKey(key)) {
            Catalog catalog = catalogs.get(key);
            if (catalog == null && required) {
                throw new RuntimeException("Catalog '" + name + "' does not exist");
            }
            return catalog;
        }
        Catalog catalog = lookupCatalog(name, required, connectionOptions);
        catalogs.put(key, catalog);
        if (catalog != null) {
            catalogsByName.put(catalog.name, catalog);
        }
        return catalog;
    }

    private boolean isLocalName(SqlIdentifier id)
    {
        // a bare name is local when a CTE in scope defines it; a
        // qualified one when its schema is a system schema
        if (id.names.size() == 1) {
            String name = id.names.get(0).toUpperCase(Locale.ROOT);
            return cteNames.stream().anyMatch(names -> names.contains(name));
        }
        // Lower-cased first, so ki_catalog.t, SYS_X.t and sys_sql_temp.t are all local.
        String schema = id.names.get(0).toLowerCase(Locale.ROOT);
        return LOCAL_SCHEMAS.contains(schema) || schema.startsWith("sys_");
    }

    private static final Set<String> LOCAL_SCHEMAS =
            ImmutableSet.of("ki_catalog", "information_schema", "pg_catalog");

    private static int remoteStart(SqlIdentifier id)
    {
        // Short names belong wholly to the remote, while longer ones drop their first part, the
        // catalog.
        return id.names.size() <= 2 ? 0 : 1;
    }

    /**
     * Looks up a catalog by name; null if it doesn't exist and isn't
     * required.
     *
     * @throws RuntimeException if the catalog is missing and required
     */
    public static Catalog lookupCatalog(String name, boolean required, Map<String, String> connectionOptions)
    {
        Map<String, String> info = lookup(name, connectionOptions);
        String type = info.get("catalog_type");
        if (type == null) {
            if (required) {
                throw new RuntimeException("Catalog '" + name + "' does not exist");
            }
            return null;
        }
        // table_format is checked before catalog_type, so Iceberg and Delta catalogs are taken
        // whatever their type.
        if (ICEBERG.equals(info.get("table_format"))) {
            return new Catalog(name, null, null, Layout.NAMESPACES, null, emptyToNull(info.get("schema")));
        }
        if (DELTA.equals(info.get("table_format"))) {
            // a Unity catalog: the remote is catalog.schema.table
            return new Catalog(name, null, null, Layout.UNITY, emptyToNull(info.get("database")), emptyToNull(info.get("schema")));
        }
        // Any other existing catalog type is an error even when the catalog is not required.
        if (!JDBC.equals(type)) {
            throw new RuntimeException("Catalog '" + name + "' is a '"
                + info.getOrDefault("table_format", type) + "' catalog; only JDBC, Iceberg and"
                + " Delta catalogs can be queried by name");
        }
        String vendor = jdbcVendor(info.get("location"));
        // The dialect quotes user-quoted parts and bound names in remoteName.
        return new Catalog(name, info.get("datasource"),
            EndpointOpUtil.getDialect(vendor.toUpperCase(Locale.ROOT)),
            Layout.of(info.get("jdbc_qualify_database"), info.get("jdbc_qualify_schema")),
            emptyToNull(info.get("database")), // DATABASE option, when bound
            emptyToNull(info.get("schema")));  // SCHEMA option, when bound
    }

    private static String emptyToNull(String value)
    {
        // An empty option counts as unbound, so no empty part is ever prefixed to a remote name.
        return value == null || value.isEmpty() ? null : value;
    }

    private static final String JDBC = "jdbc";
    private static final String ICEBERG = "iceberg";
    private static final String DELTA = "delta";

    /**
     * True when the name is a JDBC, Iceberg or Delta catalog.
     */
    public static boolean isFederatedCatalog(String name, Map<String, String> connectionOptions)
    {
        Map<String, String> info = lookup(name, connectionOptions);
        return JDBC.equals(info.get("catalog_type")) || ICEBERG.equals(info.get("table_format"))
            || DELTA.equals(info.get("table_format"));
    }

    /**
     * True when the name is a JDBC catalog.
     */
    public static boolean isJdbcCatalog(String name, Map<String, String> connectionOptions)
    {
        return JDBC.equals(lookup(name, connectionOptions).get("catalog_type"));
    }

    private static Map<String, String> lookup(String name, Map<String, String> connectionOptions)
    {
        // TALROTIX and ROOT skip the remote call; to every caller, an empty map means "not a
        // catalog".
        if (name.equalsIgnoreCase("TALROTIX") || name.equalsIgnoreCase("ROOT")) {
            return new HashMap<>();
        }
        Map<String, String> options = new HashMap<>();
        options.put("object_type", "lookup");
        Map<String, String> info = MetadataUtils.remoteCatalog(name, options, connectionOptions).getInfo();
        // Callers always get a map, so missing keys simply read as null.
        return info == null ? new HashMap<>() : info;
    }

    /**
     * The vendor of the JDBC datasource in the catalog's location: the
     * part between the first and second colon. A CData datasource
     * nests the real vendor: {@code talrotix:cdata:postgres:}.
     */
    static String jdbcVendor(String location)
    {
        int start = location.indexOf(':') + 1;
        int end = location.indexOf(':', start);
        if (end < 0) {
            return "";
        }
        String vendor = location.substring(start, end);
        if (vendor.equalsIgnoreCase("cdata")) {
            int cdataEnd = location.indexOf(':', end + 1);
            // A cdata location without a third colon keeps cdata as the vendor.
            if (cdataEnd > 0) {
                vendor = location.substring(end + 1, cdataEnd);
            }
        }
        return vendor;
    }

    // on the collecting walk records the remote table and returns null;
    // afterwards returns the temp table mirroring it
    private SqlIdentifier resolve(SqlIdentifier id)
    {
        Catalog catalog = resolveCatalog(id);
        if (catalog == null) {
            return null;
        }
        String remoteName = catalog.remoteName(id, remoteStart(id));
        if (collecting) {
            // putIfAbsent keeps a remote name's first position, so repeated references share one
            // temp table and one describe entry.
            tempTables.computeIfAbsent(catalog.name, k -> new LinkedHashMap<>())
                .putIfAbsent(remoteName, null);
            return null;
        }
        SqlIdentifier tempTable = tempTables.get(catalog.name).get(remoteName);
        // A fresh clone per reference, placed at that reference's position.
        return (SqlIdentifier)tempTable.clone(id.getParserPosition());
    }

    private void createTables()
    {
        // one describe call per catalog
        Map<String, RemoteCatalogCalls.Result> results = new HashMap<>();
        // Every catalog's describe call is issued before any result is read, and throwIfNeeded
        // runs before the results are used.
        for (Map.Entry<String, Map<String, SqlIdentifier>> entry : tempTables.entrySet()) {
            List<String> remoteNames = new ArrayList<>(entry.getValue().keySet());
            results.put(entry.getKey(), calls.get(entry.getKey(), describeOptions(remoteNames), true, connectionOptions));
        }
        calls.throwIfNeeded();
        for (Map.Entry<String, Map<String, SqlIdentifier>> entry : tempTables.entrySet()) {
            Catalog catalog = catalogsByName.get(entry.getKey());
            Map<String, SqlIdentifier> tables = entry.getValue();
            List<String> remoteNames = new ArrayList<>(tables.keySet());
            RemoteCatalogCalls.Result result = results.get(entry.getKey());
            // Checked before mapping, so every requested remote name is present and carries no
            // error.
            checkDescribed(catalog, remoteNames, result);
            // result tables map back to the remote names by position
            for (int i = 0; i < remoteNames.size(); i++) {
                String table = result.resultTables.get(i);
                // Each result table is schema.table split at its first dot, so s.t_1 becomes the
                // two-part identifier (s, t_1).
                int dot = table.indexOf('.');
                tables.put(remoteNames.get(i), new SqlIdentifier(
                    ImmutableList.of(table.substring(0, dot), table.substring(dot + 1)), SqlParserPos.ZERO));
            }
        }
    }

    /**
     * Describes remote tables, returning each table's json by remote
     * name. Throws on tables missing from the result or carrying an
     * error.
     */
    public static Map<String, JsonNode> describe(Catalog catalog, List<String> remoteNames, RemoteCatalogCalls calls, Map<String, String> connectionOptions)
    {
        RemoteCatalogCalls.Result result = calls.call(catalog.name, describeOptions(remoteNames), connectionOptions);
        return checkDescribed(catalog, remoteNames, result);
    }

    private static Map<String, String> describeOptions(List<String> remoteNames)
    {
        Map<String, String> options = new HashMap<>();
        options.put("object_type", "describe");
        try {
            // Names travel as a JSON array in the given order, e.g. ["db.s.t1","s.t2"].
            options.put("remote_tables", MAPPER.writeValueAsString(remoteNames));
            return options;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // maps each described table's json by name, throwing if a requested
    // table is missing or failed
    private static Map<String, JsonNode> checkDescribed(Catalog catalog, List<String> remoteNames, RemoteCatalogCalls.Result result)
    {
        Map<String, JsonNode> types = new HashMap<>();
        for (String entry : result.tables) {
            JsonNode node = parse(entry);
            // A later entry with the same name overwrites an earlier one. Names match exactly, so
            // remoteName's quoting must equal the returned name field.
            types.put(node.get("name").asText(), node);
        }

        for (String remoteName : remoteNames) {
            JsonNode type = types.get(remoteName);
            if (type == null) {
                throw new RuntimeException("Couldn't describe remote table '" + catalog.name + "." + remoteName + "'");
            }
            if (type.has("error")) {
                throw new RuntimeException("Couldn't describe remote table '" + catalog.name
                    + "." + remoteName + "': " + type.get("error").asText());
            }
        }
        // The map may also hold tables that were not requested.
        return types;
    }

    static JsonNode parse(String json)
    {
        try {
            return MAPPER.readTree(json);
        }
        catch (Exception e) {
            throw new RuntimeException("Unexpected remote catalog entry: " + json, e);
        }
    }
}
