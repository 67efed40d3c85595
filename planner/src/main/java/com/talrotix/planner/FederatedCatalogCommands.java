package com.talrotix.planner;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.midadex.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.rel.type.TalrotixTypeSystemImpl;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.SqlBasicTypeNameSpec;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.ddl.SqlCreateView;
import org.apache.calcite.sql.ddl.SqlRemoteCatalog;
import org.apache.calcite.sql.ddl.SqlShowRemoteObjects;
import org.apache.calcite.sql.ddl.SqlShowRemoteObjects.ObjectKind;
import org.apache.calcite.sql.ddl.SqlShowTable;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.SqlTypeFactoryImpl;
import org.apache.calcite.sql.type.SqlTypeName;

/**
 * Catalog commands against federated (external) catalogs:
 * {@code SHOW DATABASES}, {@code SHOW SCHEMAS}, {@code SHOW TABLES} and
 * {@code DESCRIBE TABLE}.
 *
 * <p>These statements are answered from the remote catalog listing and
 * rewritten to a {@code SELECT * FROM (VALUES ...)} query before validation.
 * Result columns are {@code DATABASE_NAME}, {@code SCHEMA_NAME},
 * {@code TABLE_NAME} and {@code TABLE_TYPE} for listings, and
 * {@code COLUMN_NAME}, {@code DATA_TYPE}, {@code IS_NULLABLE} and
 * {@code PROPERTIES} for DESCRIBE.
 */
public final class FederatedCatalogCommands {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private FederatedCatalogCommands() {
    }

    /**
     * Rewrites a federated catalog command to a values query over the remote
     * metadata, or returns the node unchanged.
     *
     * @throws RuntimeException as a user error: a DDL while the default
     *     catalog is federated, a materialized view over a federated table,
     *     or a malformed SHOW reference
     */
    public static SqlNode maybeRewrite(SqlNode node, TalrotixQueryPlanner queryPlanner) {
        Map<String, String> connectionOptions = queryPlanner.getEndpointOptions();
        PlannerSettings plannerSettings = queryPlanner.getPlannerSettings();
        RemoteCatalogCalls remoteCalls = queryPlanner.getRemoteCatalogCalls();

        // This runs before any rewrite, so DDL is refused even when it would otherwise be returned
        // unchanged. SHOW and remote catalog DDL pass through to the branches below.
        rejectDdlInDefaultCatalog(node, plannerSettings, connectionOptions);

        // A materialized view over a federated table is refused.
        if ((node instanceof SqlCreateView) && ((SqlCreateView) node).isMaterialized()
                && FederatedNameResolver.readsFederatedTable(((SqlCreateView) node).getQueryNode(),
                        plannerSettings, connectionOptions)) {
            throw new RuntimeException(
                    "Materialized views over federated tables are not supported; use CREATE TABLE ... "
                            + "AS SELECT to copy them");
        }

        if (node instanceof SqlShowRemoteObjects) {
            return showRemoteObjects((SqlShowRemoteObjects) node, plannerSettings,
                    remoteCalls, connectionOptions);
        }

        // DESCRIBE forms: with a catalog name the catalog's schemas are listed,
        // otherwise the table name is resolved to a federated reference.
        if ((node instanceof SqlShowTable) && ((SqlShowTable) node).isDescribeRequest()) {
            String catalogName = ((SqlShowTable) node).getCatalogName();
            // A catalog name that is not a JDBC catalog is left to the ordinary DESCRIBE handling.
            if (catalogName != null) {
                if (!FederatedNameResolver.isJdbcCatalog(catalogName, connectionOptions)) {
                    return node;
                }
                return showRemoteObjects(
                        new SqlShowRemoteObjects(node.getParserPosition(),
                                ObjectKind.SCHEMAS, new SqlIdentifier(catalogName,
                                        node.getParserPosition())),
                        plannerSettings, remoteCalls, connectionOptions);
            }
            SqlIdentifier tableName = ((SqlShowTable) node).tableName;
            // A missing or star table name cannot be resolved to one remote table, so the node is
            // returned unchanged.
            if ((tableName == null) || tableName.isStar()) {
                return node;
            }
            FederatedNameResolver.Reference withDescribe =
                    FederatedNameResolver.reference(tableName, plannerSettings,
                            connectionOptions);
            if (withDescribe == null) {
                return node; // not a federated table
            }
            // DESCRIBE output comes from the remote type schema, so a cached plan could show stale
            // columns.
            plannerSettings.setPlanCachingEnabled(false);
            return describe(withDescribe, tableName.getParserPosition(),
                    remoteCalls, connectionOptions);
        }

        return node;
    }

    /**
     * Refuses DDL while the default catalog is a federated catalog. SHOW
     * statements and remote catalog DDL are let through.
     */
    private static void rejectDdlInDefaultCatalog(SqlNode node,
            PlannerSettings plannerSettings, Map<String, String> connectionOptions) {
        String defaultCatalog = plannerSettings.getDefaultCatalog();
        if (defaultCatalog == null || !(node instanceof SqlDdl)) {
            return;
        }
        // SHOW statements are recognized by their class name prefix, so a SHOW node class whose
        // name does not start with "SqlShow" would be refused here.
        boolean ownMetadataDdl = node.getClass().getSimpleName().startsWith("SqlShow")
                || (node instanceof SqlRemoteCatalog);
        if (!ownMetadataDdl) {
            if (FederatedNameResolver.isFederatedCatalog(defaultCatalog, connectionOptions)) {
                throw new RuntimeException("DDL is not supported while the default catalog is the "
                        + "external catalog '" + defaultCatalog + "'; SET CATALOG TALROTIX first");
            }
        }
    }

    // ─── SHOW DATABASES | SCHEMAS | SHOW TABLES ────────────────────────────

    /**
     * Lists databases, schemas or tables of a remote catalog, named by
     * {@code IN <catalog>[.<db>[.<schema>]]} or by the default catalog.
     * Iceberg catalogs are listed by namespace instead.
     */
    private static SqlNode showRemoteObjects(SqlShowRemoteObjects show,
            PlannerSettings plannerSettings, RemoteCatalogCalls remoteCalls,
            Map<String, String> connectionOptions) {
        ObjectKind kind = show.objectKind;
        // An explicit IN container wins over the default catalog. With neither, names is empty and
        // the statement is refused below.
        List<String> names = (show.container != null) ? show.container.names
                : (plannerSettings.getDefaultCatalog() != null)
                        ? Collections.singletonList(plannerSettings.getDefaultCatalog())
                        : Collections.emptyList();
        if (names.isEmpty()) {
            throw new RuntimeException("SHOW " + kind + " expects IN <catalog>, "
                    + "or a default catalog");
        }
        FederatedNameResolver.Catalog catalog = FederatedNameResolver.lookupCatalog(
                names.get(0), true, connectionOptions);
        // The answer depends on the remote catalog, not only on the SQL text.
        plannerSettings.setPlanCachingEnabled(false);
        if (catalog.isIceberg()) {
            return showNamespaces(show, kind, names, catalog, remoteCalls,
                    connectionOptions);
        }
        // This is the most names each kind accepts: DATABASES takes only the catalog, SCHEMAS
        // takes catalog.db, and TABLES takes up to catalog.db.schema. It is checked only for
        // non-Iceberg catalogs, because namespaces may nest deeper.
        int limit = (kind == ObjectKind.DATABASES) ? 1 : (kind == ObjectKind.SCHEMAS) ? 2 : 3;
        if (names.size() > limit) {
            throw new RuntimeException((kind == ObjectKind.DATABASES)
                    ? "SHOW DATABASES expects FROM <catalog>, or a default catalog"
                    : (kind == ObjectKind.SCHEMAS)
                            ? "SHOW SCHEMAS expects <catalog> or <catalog>.<db>"
                            : "SHOW TABLES expects <catalog>, <catalog>.<schema> or "
                                    + "<catalog>.<db>.<schema>");
        }

        boolean noSchemaCatalog = (catalog.layout == FederatedNameResolver.Layout.NO_SCHEMAS);
        // The database part: <catalog>.<db>.<schema>, or <catalog>.<db> for SHOW SCHEMAS.
        String database = ((names.size() == 3)
                || ((names.size() == 2) && (kind == ObjectKind.SCHEMAS)))
                        ? names.get(1) : null;
        // For SHOW TABLES the last name is the schema: cat.db.s and cat.s both give "s". With only
        // the catalog named, a NO_SCHEMAS catalog falls back to its bound database, because in
        // that layout the database takes the place of the schema. Any other catalog falls back to
        // its configured schema.
        String schemaFilter = (kind != ObjectKind.TABLES) ? null
                : (names.size() > 1) ? names.get(names.size() - 1)
                        : noSchemaCatalog ? catalog.database : catalog.schema;
        if ((kind == ObjectKind.TABLES) && (schemaFilter == null)) {
            throw new RuntimeException("Catalog '" + catalog.name + "' has no SCHEMA; "
                    + "SHOW TABLES IN " + catalog.name + ".<schema>");
        }
        if (catalog.database != null) {
            // A catalog bound to a database only answers for that database.
            String namedDatabase = noSchemaCatalog ? schemaFilter : database;
            if ((namedDatabase != null) && !namedDatabase.equalsIgnoreCase(catalog.database)) {
                throw new RuntimeException("Catalog '" + catalog.name
                        + "' is bound to database '" + catalog.database
                        + "', not '" + namedDatabase + "'");
            }
            // Schema layouts always send the bound database as the "catalog" option, even when the
            // user named none. A NO_SCHEMAS catalog already passes it as the schema filter.
            if (!noSchemaCatalog) {
                database = catalog.database;
            }
        }
        Map<String, String> options = new HashMap<>();
        // The remote call selects the listing by object_type. "catalogs" lists databases and
        // "table_list" lists tables.
        options.put("object_type", (kind == ObjectKind.DATABASES)
                ? "catalogs" : (kind == ObjectKind.SCHEMAS) ? "schemas" : "table_list");
        if (database != null) {
            options.put("catalog", database);
        }
        if (schemaFilter != null) {
            options.put("schema", schemaFilter);
        }

        List<List<String>> rows = new ArrayList<>();
        for (String remoteJson : remoteCatalog(catalog, options, remoteCalls, connectionOptions)) {
            JsonNode entry = FederatedNameResolver.parse(remoteJson);
            String objectCatalog = text(entry, "catalog");
            // A catalog bound to a database lists only that database's databases and schemas.
            if ((catalog.database != null) && (kind != ObjectKind.TABLES)
                    && ((objectCatalog == null) || !objectCatalog.equalsIgnoreCase(catalog.database))) {
                continue;
            }
            if (kind == ObjectKind.DATABASES) {
                rows.add(Collections.singletonList(objectCatalog));
            } else if (kind == ObjectKind.SCHEMAS) {
                rows.add(Arrays.asList(objectCatalog, text(entry, "schema")));
            } else {
                rows.add(Arrays.asList(objectCatalog, text(entry, "schema"),
                        text(entry, "table"), text(entry, "type")));
            }
        }
        // The column names must match the row widths built above: 1 for databases, 2 for schemas
        // and 4 for tables.
        if (kind == ObjectKind.DATABASES) {
            return valuesQuery(Collections.singletonList("DATABASE_NAME"), rows, show.getParserPosition());
        } else if (kind == ObjectKind.SCHEMAS) {
            return valuesQuery(Arrays.asList("DATABASE_NAME", "SCHEMA_NAME"), rows, show.getParserPosition());
        }
        return valuesQuery(Arrays.asList("DATABASE_NAME", "SCHEMA_NAME", "TABLE_NAME", "TABLE_TYPE"), rows, show.getParserPosition());
    }

    /**
     * The Iceberg form of {@link #showRemoteObjects}: {@code IN <catalog>}
     * lists the namespaces, {@code IN <catalog>.<namespace>} (or the catalog's
     * schema) lists that namespace's tables. Iceberg catalogs have no
     * databases, so the database column stays null.
     */
    private static SqlNode showNamespaces(SqlShowRemoteObjects show,
            ObjectKind kind, List<String> names, FederatedNameResolver.Catalog catalog,
            RemoteCatalogCalls remoteCalls, Map<String, String> connectionOptions) {
        if (kind == ObjectKind.DATABASES) {
            throw new RuntimeException("Iceberg catalog '" + catalog.name + "' has no "
                    + "databases; SHOW SCHEMAS IN " + catalog.name
                    + " lists its namespaces");
        }
        // Every name after the catalog forms one namespace: cat.a.b gives "a.b". SHOW SCHEMAS with
        // only the catalog sends no schema option.
        String namespace = (names.size() > 1) ? String.join(".", names.subList(1, names.size()))
                : (kind == ObjectKind.TABLES) ? catalog.schema : null;
        if ((kind == ObjectKind.TABLES) && (namespace == null)) {
            throw new RuntimeException("Catalog '" + catalog.name + "' has no SCHEMA; "
                    + "SHOW TABLES IN " + catalog.name + ".<namespace>");
        }
        Map<String, String> options = new HashMap<>();
        options.put("object_type",
                (kind == ObjectKind.SCHEMAS) ? "schemas" : "table_list");
        if (namespace != null) {
            // Nested namespace parts are joined with '.'.
            options.put("schema", namespace);
        }
        List<List<String>> rows = new ArrayList<>();
        for (String remoteJson : remoteCatalog(catalog, options, remoteCalls, connectionOptions)) {
            JsonNode entry = FederatedNameResolver.parse(remoteJson);
            if (kind == ObjectKind.SCHEMAS) {
                // Iceberg has no database level, so the first cell is always null and the columns
                // still line up with the JDBC listing.
                rows.add(Arrays.asList(null, text(entry, "schema")));
            } else {
                rows.add(Arrays.asList(null, text(entry, "schema"),
                        text(entry, "table"), text(entry, "type")));
            }
        }
        if (kind == ObjectKind.SCHEMAS) {
            return valuesQuery(Arrays.asList("DATABASE_NAME", "SCHEMA_NAME"), rows, show.getParserPosition());
        }
        return valuesQuery(Arrays.asList("DATABASE_NAME", "SCHEMA_NAME", "TABLE_NAME", "TABLE_TYPE"), rows, show.getParserPosition());
    }

    // ─── DESCRIBE TABLE x.y.z ───────────────────────────────────────────────

    /** A federated reference's columns, built from its remote type schema and
     *  column properties, as a tabular DESCRIBE. */
    private static SqlNode describe(FederatedNameResolver.Reference withDescribe, SqlParserPos pos,
            RemoteCatalogCalls remoteCalls, Map<String, String> connectionOptions) {
        String remoteName = withDescribe.remoteName;
        JsonNode typeEntry = FederatedNameResolver.describe(withDescribe.catalog,
                Collections.singletonList(remoteName), remoteCalls, connectionOptions).get(remoteName);
        // The properties map is keyed by column name, with a list of property names for each
        // column.
        Map<String, List<String>> columnProperties = MAPPER.convertValue(
                typeEntry.get("properties"),
                new TypeReference<Map<String, List<String>>>() {});
        // Column properties are normalized to lower case.
        columnProperties.replaceAll((column, properties) -> properties.stream()
                .map(property -> property.toLowerCase(Locale.ROOT)).collect(Collectors.toList()));
        Type type = new Type("", typeEntry.get("type_schema").asText(), columnProperties);
        RelDataTypeFactory typeFactory = new SqlTypeFactoryImpl(new TalrotixTypeSystemImpl());
        List<List<String>> rows = new ArrayList<>();
        for (Type.Column column : type.getColumns()) {
            // DATA_TYPE is the type text built by TalrotixTable.createType with the Talrotix type
            // system, and PROPERTIES joins the lower-cased properties with ", ". A column with no
            // properties gives an empty string.
            rows.add(Arrays.asList(column.getName(), TalrotixTable.createType(column, typeFactory).toString(),
                    column.isNullable() ? "YES" : "NO", String.join(", ", column.getProperties())));
        }
        return valuesQuery(Arrays.asList("COLUMN_NAME", "DATA_TYPE", "IS_NULLABLE", "PROPERTIES"), rows, pos);
    }

    // ─── remote plumbing ────────────────────────────────────────────────────

    /** Lists the catalog's remote objects with the given options. */
    private static List<String> remoteCatalog(FederatedNameResolver.Catalog catalog, Map<String, String> options,
            RemoteCatalogCalls remoteCalls, Map<String, String> connectionOptions) {
        return remoteCalls.call(catalog.name, options, connectionOptions).tables;
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        // A missing field and a JSON null both map to Java null, so the cell becomes a typed SQL
        // NULL. Jackson's asText on a null node would otherwise give the four-letter text "null".
        return (value == null || value.isNull()) ? null : value.asText();
    }

    /** Builds {@code SELECT * FROM (VALUES ...) AS t(columns)} of varchar
     *  literals; a null cell is a {@code CAST(NULL AS VARCHAR)}. With no rows,
     *  one row of nulls is selected with {@code WHERE FALSE}, giving an empty
     *  result with the same columns. */
    static SqlNode valuesQuery(List<String> columns, List<List<String>> rows, SqlParserPos pos) {
        // VALUES cannot be written with zero rows, so one all-null row stands in and the WHERE
        // FALSE added below filters it out. The null row still fixes the column count, so callers
        // see the same columns whether or not the remote catalog returned anything.
        boolean foundNothing = rows.isEmpty();
        if (foundNothing) {
            rows = Collections.singletonList(
                    Collections.nCopies(columns.size(), (String) null));
        }
        List<SqlNode> valueRows = new ArrayList<>();
        for (List<String> row : rows) {
            List<SqlNode> values = new ArrayList<>();
            for (String value : row) {
                // A bare NULL literal has no type inside VALUES. Casting it to VARCHAR keeps the
                // column's type in line with the string literals in other rows, and it lets an
                // all-null row be validated.
                values.add(value == null
                        ? SqlStdOperatorTable.CAST.createCall(pos,
                                SqlLiteral.createNull(pos),
                                new SqlDataTypeSpec(
                                        new SqlBasicTypeNameSpec(SqlTypeName.VARCHAR, pos), pos))
                        : SqlLiteral.createCharString(value, pos));
            }
            valueRows.add(SqlStdOperatorTable.ROW.createCall(pos, values));
        }
        List<SqlNode> asArgs = new ArrayList<>();
        asArgs.add(SqlStdOperatorTable.VALUES.createCall(pos, valueRows.toArray(new SqlNode[0])));
        // The derived table is aliased "t", and the given column names become its column list.
        asArgs.add(new SqlIdentifier("t", pos));
        for (String column : columns) {
            asArgs.add(new SqlIdentifier(column, pos));
        }
        SqlNode from = SqlStdOperatorTable.AS.createCall(pos, asArgs);
        return new SqlSelect(pos, new SqlNodeList(pos),
                new SqlNodeList(Collections.singletonList(SqlIdentifier.star(pos)), pos),
                from, foundNothing ? SqlLiteral.createBoolean(false, pos) : null,
                null, null, null, null, null, null, new SqlNodeList(pos));
    }

}
