/*
 * Walks a logical plan from the top and pushes whole subtrees down to one remote datasource. For
 * each aggregate, limit sort, project, join, union, intersect, minus or filter, processNode
 * collects the tables under it. Every table must be an external table whose remote query begins
 * with SELECT or WITH, and all of them must name one datasource. When that holds, transformNode
 * renders the subtree as SQL in that datasource's dialect, inlines each remote query, and replaces
 * the subtree with a remote-query spool; otherwise the children are visited. processNode fills the
 * dataSource and tableToQueryMap fields before transformNode reads them.
 */
package org.apache.calcite.rel.rules;

import com.midadex.protocol.ShowDatasourceResponse;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.MetadataUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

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
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.parser.SqlParserPos;

public class TalrotixMaterializeRemoteQueryVisitor extends RelShuttleImpl {
	
	private final RelOptCluster cluster;

	TalrotixSchema rootSchema;
	/**
	 * Datasource name of the last table processNode accepted; with the single-datasource check it
	 * is the one datasource the subtree reads when transformNode runs.
	 */
	private String dataSource;
	/**
	 * Maps qualified table name to its trimmed remote query; entries accumulate over every node
	 * this instance checks, and all of them are substituted in transformNode.
	 */
	private Map<String, String> tableToQueryMap; 
	
	/**
	 * Appended to the derived-table alias, so with the value 0 the alias is dt_00.
	 */
	private Integer index = 0;

	public TalrotixMaterializeRemoteQueryVisitor(RelOptCluster cluster, TalrotixSchema rootSchema) {
		this.cluster = cluster;
		this.rootSchema = rootSchema;
		this.tableToQueryMap = new HashMap<String, String>();
	}

	@Override public RelNode visit(LogicalAggregate aggregate) {
		return processNode(aggregate);
	}

	@Override public RelNode visit(LogicalSort sort) {
		// Only a sort that RelOptUtil treats as a limit is a candidate; other sorts just have
		// their input visited.
		if (RelOptUtil.isLimit(sort)) {
			return processNode(sort);
		}
		return super.visit(sort);
	}

	@Override public RelNode visit(LogicalProject project) {
		return processNode(project);
	}

	@Override public RelNode visit(LogicalJoin join) {
		return processNode(join);
	}

	@Override public RelNode visit(LogicalUnion union) {
		return processNode(union);
	}

	@Override public RelNode visit(LogicalIntersect intersect) {
		return processNode(intersect);
	}

	@Override public RelNode visit(LogicalMinus minus) {
		return processNode(minus);
	}

	@Override public RelNode visit(LogicalFilter filter) {
		return processNode(filter);
	}

	private RelNode processNode(RelNode relNode) {
		// When the metadata query returns null, the node is kept and its children are visited.
		Set<RexTableInputRef.RelTableRef> tableRefSet = relNode.getCluster().getMetadataQuery().getTableReferences(relNode);
		if (tableRefSet != null) {
			Set<String> datasources = new HashSet<String>();
			boolean hasNonExternalTables = false;
			boolean hasNonSelectQuery = false;
			if (tableRefSet != null) {
				for (RexTableInputRef.RelTableRef tableRef : tableRefSet) {
					TalrotixTable table = tableRef.getTable().unwrap(TalrotixTable.class);
					if (table  != null && table.isLogicalExternalTable()) {
						try {
							List<String> filePaths = new ArrayList<String>();
							Map<String, String> createTableOptions = new HashMap<String, String>();
							Map<String, String> externalTableOptions = new HashMap<String, String>();
							table.getExternalTableParameters(filePaths, createTableOptions, externalTableOptions);

							String originalQuery = externalTableOptions.get("remote_query");
							if (originalQuery != null && !originalQuery.isEmpty()) {
								originalQuery = originalQuery.trim();
							}
							String dataSourceName = externalTableOptions.get("datasource_name");
							if (originalQuery == null || originalQuery.isEmpty()) {
								// External table without a remote query; it cannot be sent to the remote source
								hasNonExternalTables = true;
							} else if (!(originalQuery.regionMatches(true, 0, "select", 0, 6) || originalQuery.regionMatches(true, 0, "with", 0, 4))) {
								// The trimmed query must start, case-insensitively, with SELECT or
								// WITH because it is inlined as a derived table; any other
								// statement blocks the push-down.
								hasNonSelectQuery = true;
							} else {
								datasources.add(dataSourceName);
								this.dataSource = dataSourceName;
								this.tableToQueryMap.put(table.getQualifiedTableName(), originalQuery);
							}
						} catch (Exception e) {
							// A failure while reading the external table options leaves this node
							// unchanged and does not visit its children.
							return relNode;
						}
					} else {
						// A table that does not unwrap to an external table cannot be sent to the
						// remote source.
						hasNonExternalTables = true;
					}
				}
				if (datasources.size() == 1 && !hasNonExternalTables && !hasNonSelectQuery) {
					// The whole subtree is replaced, so nothing under a pushed node is visited;
					// the highest qualifying node wins.
					return transformNode(rootSchema, relNode);
				}
			}
		}
		return super.visit(relNode);
	}

	private RelNode transformNode(TalrotixSchema rootSchema, RelNode relNode) {
		// Only the location in the first additionalInfo entry is used, and only a location that
		// begins with jdbc leads to a push-down.
		ShowDatasourceResponse datasourceResponse = MetadataUtils.showDataSource(this.dataSource,
				new HashMap<>(), rootSchema.getQueryPlanner().getEndpointOptions());

		List<Map<String, String>> additionalInfo = datasourceResponse.getAdditionalInfo();
		if (additionalInfo != null && additionalInfo.size() > 0) {
			String location = additionalInfo.get(0).get("location");
			if (location != null && location.startsWith("jdbc")) {
				// The database name is the text between the first and second colons: for
				// jdbc:abc:rest the colons sit at 4 and 8, so substring(5, 8) gives abc.
				int strIndex = location.indexOf(":", location.indexOf(":")+1);
				String databaseName = location.substring(5, strIndex);
				// When that segment is cdata, the next segment is used, so jdbc:cdata:abc:rest
				// gives abc.
				if(databaseName.equalsIgnoreCase("cdata")) {
					int firstIndex = strIndex;
					strIndex = location.indexOf(":", strIndex+1);
					databaseName = location.substring(firstIndex+1, strIndex);
				}

				SqlDialect dialect = EndpointOpUtil.getDialect(databaseName.toUpperCase(Locale.ROOT));
				RelToSqlConverter converter = new RelToSqlConverter(dialect);
				SqlNode sqlNode = converter.visitRoot(relNode).asStatement();
				String sqlStr = sqlNode.toSqlString(dialect).toString();

				// The converted SQL names each table by this quoted root prefix plus its
				// identifier, and that text is what gets replaced below.
				String prefixStr = dialect.quoteIdentifier("TALROTIX") + "." + dialect.quoteIdentifier("ROOT") + ".";
				for (Map.Entry<String, String> entry : tableToQueryMap.entrySet()) {
					String originalQuery = entry.getValue();

					// The default schema segment is dropped, so with default schema s the
					// qualified name s.t becomes the identifier t.
					List<String> tableNames = Arrays.stream(entry.getKey().split("\\.")).filter(e -> !Objects.equals(e, rootSchema.getQueryPlanner().getPlannerSettings().getDefaultSchema()))
							.collect(Collectors.toList());
					SqlIdentifier tableIdentifier = new SqlIdentifier(tableNames, SqlParserPos.ZERO);
					String tableName = prefixStr + tableIdentifier.toSqlString(dialect).toString();
					originalQuery = "( " + originalQuery + ") ";					
					// Each table reference becomes its remote query in parentheses, aliased by the
					// last part of the table name in the dialect's quoting.
					sqlStr = sqlStr.replace(tableName, originalQuery + " AS "+dialect.quoteIdentifier(tableIdentifier.names.get(tableIdentifier.names.size()-1)));
				}				
				// The outer select renames the columns to the subtree's field names, so they match
				// the row type the spool declares.
				sqlStr  = "SELECT * FROM ( " + sqlStr + ") dt_0" + index.toString() + " ( " + String.join(",", EndpointOpUtil.getColumnNames(relNode.getRowType().getFieldList())) + ")";
				// The empty Values input only supplies the row type; the spool carries the SQL
				// text and the datasource name.
				return LogicalRemoteQuerySpool.create(LogicalValues.createEmpty(cluster, relNode.getRowType()), Spool.Type.EAGER, Spool.Type.EAGER, sqlStr, this.dataSource);
			}
		}
		// With no usable jdbc location the node is kept and its children are still visited.
		return super.visit(relNode);		
	}

	/**
	 * Each call builds a new visitor, so the table-to-query map starts empty.
	 */
	public static RelNode transform(RelNode root, RelOptCluster cluster, TalrotixSchema rootSchema) {
		TalrotixMaterializeRemoteQueryVisitor visitor = new TalrotixMaterializeRemoteQueryVisitor(cluster,  rootSchema);
		return root.accept(visitor);
	}
}
