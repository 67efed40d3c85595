/*
 * Rewrites a logical plan top-down so that a subtree whose tables all come from remote queries of
 * one JDBC datasource is replaced by a single spool carrying SQL generated for that datasource.
 * transform creates the visitor and starts it at the root. Each overridden visit hands its node to
 * processNode, which collects the tables the subtree reads; if they qualify, transformNode turns
 * the subtree into dialect SQL and returns a LogicalRemoteQuerySpool. When a node does not
 * qualify, super.visit descends into its children, so a smaller subtree below it may still be
 * replaced. All visits share the cluster, the schema and the alias counter.
 */
package org.apache.calcite.rel.rules;

import com.midadex.protocol.ShowDatasourceResponse;
import com.talrotix.planner.catalog.TalrotixSchema;
import com.talrotix.planner.catalog.TalrotixTable;
import com.talrotix.planner.catalog.MetadataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.core.Spool;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalIntersect;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.logical.LogicalMinus;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalRemoteQuerySpool;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rel.logical.LogicalUnion;
import org.apache.calcite.rel.logical.LogicalValues;
import org.apache.calcite.rel.rel2endpointop.EndpointOpUtil;
import org.apache.calcite.rel.rel2sql.RelToSqlConverter;
import org.apache.calcite.rex.RexTableInputRef;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;

public class TalrotixMaterializeRemoteQueryVisitor extends RelShuttleImpl {

    private final RelOptCluster cluster;
    TalrotixSchema rootSchema;
    /**
     * Appended after "dt_0" in the alias of the wrapper query, so with the value 0 the alias is
     * dt_00.
     */
    private Integer index = 0;

    public TalrotixMaterializeRemoteQueryVisitor(RelOptCluster cluster, TalrotixSchema rootSchema) {
        this.cluster = cluster;
        this.rootSchema = rootSchema;
    }

    @Override
    public RelNode visit(LogicalAggregate aggregate) {
        return processNode(aggregate);
    }

    @Override
    public RelNode visit(LogicalSort sort) {
        // Only a sort that RelOptUtil.isLimit accepts is tried as a whole unit; any other sort is
        // kept, and its input is visited.
        if (RelOptUtil.isLimit(sort)) {
            return processNode(sort);
        }
        return super.visit(sort);
    }

    @Override
    public RelNode visit(LogicalProject project) {
        return processNode(project);
    }

    @Override
    public RelNode visit(LogicalJoin join) {
        return processNode(join);
    }

    @Override
    public RelNode visit(LogicalUnion union) {
        return processNode(union);
    }

    @Override
    public RelNode visit(LogicalIntersect intersect) {
        return processNode(intersect);
    }

    @Override
    public RelNode visit(LogicalMinus minus) {
        return processNode(minus);
    }

    @Override
    public RelNode visit(LogicalFilter filter) {
        return processNode(filter);
    }

    private RelNode processNode(RelNode relNode) {

        // The metadata query returns the tables the subtree reads. A null set means the references
        // could not be determined; the node is then kept and its children are visited.
        Set<RexTableInputRef.RelTableRef> tableRefSet = relNode.getCluster().getMetadataQuery().getTableReferences(relNode);

        if (tableRefSet != null) {
            Set<String> datasources = new HashSet<>();

            Map<List<String>, String> tableToQueryMap = new LinkedHashMap<>();
            boolean hasNonExternalTables = false;
            boolean hasNonSelectQuery = false;

            if (tableRefSet != null) {

                for (RexTableInputRef.RelTableRef tableRef : tableRefSet) {

                    TalrotixTable table = tableRef.getTable().unwrap(TalrotixTable.class);
                    if (table != null && table.isLogicalExternalTable()) {

                        // Any exception while reading a table's options abandons this node at once
                        // and visits its children instead.
                        try {
                            // get the remote query and the datasource name
                            List<String> filePaths = new ArrayList<>();
                            java.util.Map<String, String> createTableOptions = new HashMap<>();
                            java.util.Map<String, String> externalTableOptions = new HashMap<>();

                            // getExternalTableParameters fills the three collections passed in,
                            // and only the external table options are read afterwards.
                            table.getExternalTableParameters(filePaths, createTableOptions, externalTableOptions);

                            // Parse the remote_query parameter from the result map
                            final String ORIGINAL_REMOTE_QUERY = "remote_query";
                            final String DATASOURCE_NAME = "datasource_name";

                            String originalQuery = externalTableOptions.get(ORIGINAL_REMOTE_QUERY);
                            if (originalQuery != null && !originalQuery.isEmpty()) {
                                originalQuery = originalQuery.trim();
                            }

                            String dataSourceName = externalTableOptions.get(DATASOURCE_NAME);

                            if (originalQuery != null && !originalQuery.isEmpty()) {

                                String lowerQuery = originalQuery.toLowerCase(Locale.ROOT);
                                // The prefix test runs on the trimmed, lower-cased text, so " WITH
                                // x AS ..." passes. Text such as "insert ..." marks the subtree as
                                // not pushable, while the loop still goes on over the remaining
                                // tables.
                                if (!(lowerQuery.startsWith("select") || lowerQuery.startsWith("with"))) {
                                    // Make sure the remote query is of type SELECT or WITH
                                    hasNonSelectQuery = true;
                                    continue;
                                }

                                datasources.add(dataSourceName);

                                // Keyed by qualified name and handed to
                                // RemoteQueryRelToSqlConverter in transformNode; LinkedHashMap
                                // keeps the order in which the tables were met.
                                tableToQueryMap.put(tableRef.getQualifiedName(), originalQuery);

                            } else {
                                // An external table with no remote query counts like a local table
                                // and blocks the rewrite.
                                hasNonExternalTables = true;
                            }

                        } catch (Exception e) {
                            // could not process this table , keep this relnode and visit its children
                            return super.visit(relNode);
                        }
                    } else {
                        hasNonExternalTables = true;
                    }
                }

                // All three conditions must hold: exactly one datasource for the whole subtree,
                // every table an external remote-query table, and every remote query a SELECT or
                // WITH. Tables from two datasources give a set of size 2, so the node is not
                // rewritten.
                if (datasources.size() == 1 && (!hasNonExternalTables) && (!hasNonSelectQuery)) {

                    return transformNode(rootSchema, relNode, datasources.iterator().next(), tableToQueryMap);
                }
            }
        }

        return super.visit(relNode);

    }

    private RelNode transformNode(TalrotixSchema rootSchema, RelNode relNode, String dataSource, Map<List<String>,
            String> tableToQueryMap) {

        ShowDatasourceResponse datasourceResponse = MetadataUtils.showDataSource(dataSource, new HashMap<>(),
                rootSchema.getQueryPlanner().getEndpointOptions());

        List<Map<String, String>> additionalInfo = datasourceResponse.getAdditionalInfo();

        if (additionalInfo != null && additionalInfo.size() > 0) {
            String location = additionalInfo.get(0).get("location");

            if (location != null && location.startsWith("jdbc")) {
                int strIndex = location.indexOf(":", location
                        .indexOf(":") + 1);

                // parse endpoint info
                String databaseName = location.substring(5, strIndex);
                // For a location such as "jdbc:cdata:xyz:...", the text between the second and
                // third colons is used instead, giving "xyz".
                if (databaseName.equalsIgnoreCase("cdata")) {
                    int firstIndex = strIndex;
                    strIndex = location
                            .indexOf(":", strIndex + 1);
                    databaseName = location.substring(firstIndex + 1, strIndex);
                }

                // The upper-cased database name picks the SQL dialect, and that dialect is used
                // both to convert the subtree and to print the SQL.
                SqlDialect dialect = EndpointOpUtil.getDialect(databaseName.toUpperCase(Locale.ROOT));

                RelToSqlConverter converter = new RemoteQueryRelToSqlConverter(dialect, tableToQueryMap);
                // visitRoot converts the entire subtree, and the statement is then passed through
                // toRemotePortable before printing.
                SqlNode sqlNode = EndpointOpUtil.toRemotePortable(converter.visitRoot(relNode).asStatement());

                if (sqlNode == null) {
                    // if SQL cannot be generated for the entire relnode, just return the current query.
                    return super.visit(relNode);
                }

                String sqlStr = sqlNode.toSqlString(dialect).toString();

                // Add a wrapper around the query to make sure the column names are correct.
                sqlStr = "SELECT * FROM ( " + sqlStr + ") dt_0" + index.toString() + " ( " +
                        String.join(",", EndpointOpUtil.getColumnNames(relNode.getRowType().getFieldList(),
                                rootSchema.getQueryPlanner().getPlannerSettings())) + ")";

                // The spool's input is an empty Values with the subtree's row type, so the
                // original inputs leave the plan. The spool carries the SQL text and the
                // datasource name, and no child of the replaced node is visited.
                return LogicalRemoteQuerySpool.create(
                        LogicalValues.createEmpty(cluster, relNode.getRowType()),
                        Spool.Type.EAGER,
                        Spool.Type.EAGER, sqlStr, dataSource);
            }
        }

        // Reached when the datasource reports no additional info, has no location, or has a
        // location that is not a JDBC URL; the node is then kept and its children are visited.
        return super.visit(relNode);
    }

    /**
     * Each call builds a new visitor, so the alias counter starts at 0 on every run.
     */
    public static RelNode transform(RelNode root, RelOptCluster cluster, TalrotixSchema rootSchema) {
        TalrotixMaterializeRemoteQueryVisitor visitor = new TalrotixMaterializeRemoteQueryVisitor(cluster, rootSchema);
        return root.accept(visitor);
    }

}
