/*
 * Rewrites a logical plan so that a subtree reading only remote-query external tables of one
 * datasource runs as one SQL query on that datasource. The visit is top-down. processNode gathers
 * the base tables under an aggregate, limited sort, project, join, set operation or filter and
 * checks them. If they qualify, transformNode picks the SQL dialect from the datasource's JDBC
 * location, renders the subtree to SQL and returns a remote-query spool in its place. A node that
 * does not qualify is kept and its children are tried, so the largest qualifying subtree is
 * replaced first.
 */
package org.apache.calcite.rel.rules;

import com.midadex.protocol.ShowDatasourceResponse;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.MetadataUtils;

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

public class TalrotixMaterializeRemoteQueryVisitor extends RelShuttleImpl
{
    private final RelOptCluster cluster;
    TalrotixSchema rootSchema;
    /**
     * Appended to the derived-table alias in transformNode; at 0 the alias reads dt_00.
     */
    private Integer index = 0;

    public TalrotixMaterializeRemoteQueryVisitor(RelOptCluster cluster, TalrotixSchema rootSchema)
    {
        this.cluster = cluster;
        this.rootSchema = rootSchema;
    }

    @Override
    public RelNode visit(LogicalAggregate aggregate)
    {
        return processNode(aggregate);
    }

    @Override
    public RelNode visit(LogicalSort sort)
    {
        // Only a sort with a limit or offset is tried for pushdown; a sort that only orders keeps
        // its place and the default visit handles its input.
        if (RelOptUtil.isLimit(sort))
        {
            return processNode(sort);
        }

        return super.visit(sort);
    }

    @Override
    public RelNode visit(LogicalProject project)
    {
        return processNode(project);
    }

    @Override
    public RelNode visit(LogicalJoin join)
    {
        return processNode(join);
    }

    @Override
    public RelNode visit(LogicalUnion union)
    {
        return processNode(union);
    }

    @Override
    public RelNode visit(LogicalIntersect intersect)
    {
        return processNode(intersect);
    }

    @Override
    public RelNode visit(LogicalMinus minus)
    {
        return processNode(minus);
    }

    @Override
    public RelNode visit(LogicalFilter filter)
    {
        return processNode(filter);
    }

    private RelNode processNode(RelNode relNode)
    {
        // Base tables referenced anywhere under this node, from the metadata query; Calcite gives
        // null when it cannot work them out, and then the node is kept.
        Set<RexTableInputRef.RelTableRef> tableRefSet = relNode.getCluster().getMetadataQuery().getTableReferences(relNode);

        if (tableRefSet != null)
        {
            Set<String> datasources = new HashSet<>();
            // Keyed by qualified table name, pairing each remote table read in the subtree with
            // its query text.
            Map<List<String>, String> tableToQueryMap = new LinkedHashMap<>();
            boolean hasNonExternalTables = false;
            boolean hasNonSelectQuery = false;

            if (tableRefSet != null)
            {
                for (RexTableInputRef.RelTableRef tableRef : tableRefSet)
                {
                    TalrotixTable table = tableRef.getTable().unwrap(TalrotixTable.class);
                    if (table != null && table.isLogicalExternalTable())
                    {
                        try
                        {
                            List<String> filePaths = new ArrayList<>();
                            Map<String, String> createTableOptions = new HashMap<String, String>();
                            Map<String, String> externalTableOptions = new HashMap<String, String>();

                            table.getExternalTableParameters(filePaths, createTableOptions, externalTableOptions);
                            String originalQuery = externalTableOptions.get("remote_query");

                            if (originalQuery != null && !originalQuery.isEmpty())
                            {
                                // Trimming lets a query with leading whitespace still pass the
                                // prefix check below.
                                originalQuery = originalQuery.trim();
                            }

                            String dataSourceName = externalTableOptions.get("datasource_name");

                            if (originalQuery == null || originalQuery.isEmpty())
                            {
                                // An external table with no remote query cannot be pushed, so it
                                // counts like a native table.
                                hasNonExternalTables = true;
                            }
                            else
                            {
                                String lowerQuery = originalQuery.toLowerCase(Locale.ROOT);

                                // Case-insensitive prefix test: "With t AS (...) SELECT ..."
                                // lowers to a "with" prefix and is accepted, while an UPDATE sets
                                // hasNonSelectQuery and blocks the pushdown.
                                if (!lowerQuery.startsWith("select") && !lowerQuery.startsWith("with"))
                                {
                                    hasNonSelectQuery = true;
                                }
                                else
                                {
                                    // Being a set, two tables of one datasource add a single
                                    // entry, which the size check below relies on.
                                    datasources.add(dataSourceName);
                                    tableToQueryMap.put(tableRef.getQualifiedName(), originalQuery);
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            // If reading the external parameters fails, this node is kept
                            // and its children are visited.
                            return super.visit(relNode);
                        }

                    }
                    else
                    {
                        hasNonExternalTables = true;
                    }
                }

                // Pushdown needs exactly one distinct datasource and every table to be a
                // select-like remote query; a join of tables from datasources A and B gives size
                // 2, so the join stays and each side is tried on its own.
                if (datasources.size() == 1 && !hasNonExternalTables && !hasNonSelectQuery)
                {
                    String datasource = datasources.iterator().next();
                    return transformNode(rootSchema, relNode, datasource, tableToQueryMap);
                }
            }
        }

        // Keep this node and visit its inputs, where a smaller subtree may still qualify.
        return super.visit(relNode);
    }

    private RelNode transformNode(TalrotixSchema rootSchema, RelNode relNode, String dataSource, Map<List<String>, String> tableToQueryMap)
    {
        ShowDatasourceResponse datasourceResponse = MetadataUtils.showDataSource(dataSource, new HashMap<String,String>(),
            rootSchema.getQueryPlanner().getEndpointOptions());


        List<Map<String, String>> additionalInfo = datasourceResponse.getAdditionalInfo();

        if (additionalInfo != null && additionalInfo.size() > 0)
        {
            // Only the first additional-info entry's location is read.
            String location = additionalInfo.get(0).get("location");

            if (location != null && location.startsWith("jdbc"))
            {
                int strIndex = location.indexOf(":", location.indexOf(":") + 1);
                String databaseName = location.substring(5, strIndex);

                // For a cdata URL the name is the next colon-delimited segment, so
                // "jdbc:cdata:abc:x" yields "abc".
                if (databaseName.equalsIgnoreCase("cdata"))
                {
                    int firstIndex = strIndex;
                    strIndex = location.indexOf(":", strIndex + 1);
                    databaseName = location.substring(firstIndex + 1, strIndex);
                }

                // The dialect is chosen by the upper-cased name, such as POSTGRESQL.
                SqlDialect dialect = EndpointOpUtil.getDialect(databaseName.toUpperCase(Locale.ROOT));

                // The converter receives the dialect and the table-to-query map built in
                // processNode.
                RelToSqlConverter converter = new RemoteQueryRelToSqlConverter(dialect, tableToQueryMap);
                SqlNode sqlNode = EndpointOpUtil.toRemotePortable(converter.visitRoot(relNode).asStatement());

                // When no portable statement comes back, the node is kept and its inputs are
                // visited instead.
                if (sqlNode == null)
                {
                    return super.visit(relNode);
                }

                String sqlStr = sqlNode.toSqlString(dialect).toString();
                // Wraps the query as a derived table with explicit column names: for column names
                // a and b this gives "SELECT * FROM ( <sql>) dt_00 ( a,b)".
                sqlStr = "SELECT * FROM ( " + sqlStr + ") dt_0" + index.toString() + " ( " +
                    String.join(",", EndpointOpUtil.getColumnNames(relNode.getRowType().getFieldList(),
                    rootSchema.getQueryPlanner().getPlannerSettings())) + ")";
                // The spool stands in for the whole subtree: its input is an empty values node
                // with the same row type, so parents still see the same fields, and it carries the
                // SQL and the datasource name.
                return LogicalRemoteQuerySpool.create(LogicalValues.createEmpty(cluster, relNode.getRowType()), Spool.Type.EAGER, Spool.Type.EAGER, sqlStr, dataSource);
            }
        }

        return super.visit(relNode);
    }

    public static RelNode transform(RelNode root,  RelOptCluster cluster, TalrotixSchema rootSchema)
    {
        TalrotixMaterializeRemoteQueryVisitor visitor = new TalrotixMaterializeRemoteQueryVisitor(cluster, rootSchema);
        return root.accept(visitor);
    }
}
