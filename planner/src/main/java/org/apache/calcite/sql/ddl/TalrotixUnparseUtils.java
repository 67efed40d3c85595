/*
 * Renders pieces of custom DDL statements through a Calcite SqlWriter: IF [NOT] EXISTS, WITH
 * OPTIONS and USING TABLE PROPERTIES lists, REFRESH clauses and TIER STRATEGY. The clause writers
 * emit nothing when their input is null, empty or false. Key/value lists print each key with
 * writer.literal and each value as a single-quoted string through unparseStringLiteral.
 * toDefinitionSql separately turns a query tree into storable SQL text by removing the
 * TALROTIX.ROOT catalog prefix in two passes, first from identifiers in the tree and then from the
 * printed string.
 */
package org.apache.calcite.sql.ddl;

import com.talrotix.planner.PlannerUtils;

import java.util.List;
import java.util.Map;

import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.TalrotixSqlDialect;
import org.apache.calcite.sql.util.SqlShuttle;

/**
 * Common utility methods for unparsing custom SQL DDL node types.
 */
public final class TalrotixUnparseUtils
{
    private TalrotixUnparseUtils() {}

    public static String toDefinitionSql(SqlNode query)
    {
        // Query blocks carry fully qualified internal identifiers
        // (e.g. TALROTIX.ROOT.table ...). DDL surfaces return storable SQL, so strip
        // this prefix from emitted definition SQL when both parts match.
        SqlNode transformed = query.accept(new CatalogPrefixStripper());
        // If the shuttle yields null, the original query is printed instead.
        String definitionSql = (transformed == null ? query : transformed)
                .toSqlString(TalrotixSqlDialect.DEFAULT)
                .getSql();
        // The text pass removes the quoted prefix wherever it still appears, e.g.
        // "TALROTIX"."ROOT"."T" becomes "T". String.replace removes every occurrence, including
        // any inside string literals.
        String fqPrefix = "\"TALROTIX\".\"ROOT\".";
        return definitionSql.replace(fqPrefix, "");
    }

    /**
     * Used with accept, so the copy of the tree gets the rewritten identifiers while leaving other
     * nodes to SqlShuttle's default handling.
     */
    private static final class CatalogPrefixStripper extends SqlShuttle
    {
        @Override
        public SqlNode visit(SqlIdentifier id)
        {
            // Needs more than two parts so a name remains after stripping: TALROTIX.ROOT.s.t
            // becomes s.t, while TALROTIX.ROOT alone is kept. The match is case-sensitive.
            if (id.names.size() > 2
                    && id.names.get(0).equals("TALROTIX")
                    && id.names.get(1).equals("ROOT"))
            {
                // Builds a new identifier from the parts at index 2 to the end; identifiers that
                // do not match pass through unchanged.
                return id.getComponent(2, id.names.size());
            }

            return id;
        }
    }

    /**
     * Writes WITH OPTIONS (k = 'v', ...) in the map's iteration order. The first flag keeps a
     * separator from appearing before the first pair.
     */
    public static void unparseWithOptions(SqlWriter writer, Map<String, String> options)
    {
        if (options == null || options.isEmpty())
            return;

        writer.keyword("WITH");
        writer.keyword("OPTIONS");
        SqlWriter.Frame frame = writer.startList("(", ")");
        boolean first = true;
        for (Map.Entry<String, String> e : options.entrySet())
        {
            if (!first) writer.sep(",");
            first = false;
            writer.literal(e.getKey());
            writer.keyword("=");
            unparseStringLiteral(writer, e.getValue());
        }
        writer.endList(frame);
    }

    public static void unparseIfNotExists(SqlWriter writer, boolean ifNotExists)
    {
        // When false, nothing is written and the statement reads straight on.
        if (ifNotExists)
        {
            writer.keyword("IF");
            writer.keyword("NOT");
            writer.keyword("EXISTS");
        }
    }

    public static void unparseIfExists(SqlWriter writer, boolean ifExists)
    {
        if (ifExists)
        {
            writer.keyword("IF");
            writer.keyword("EXISTS");
        }
    }

    public static void unparseStringLiteral(SqlWriter writer, String value)
    {
        // Wraps the value in single quotes and doubles any embedded quote, e.g. it's becomes
        // 'it''s'; a null value is written as ''.
        writer.literal("'" + (value == null ? "" : value.replace("'", "''")) + "'");
    }

    /**
     * Follows the same shape as unparseWithOptions, but under the keywords USING TABLE PROPERTIES.
     */
    public static void unparseTableProperties(SqlWriter writer, Map<String, String> tableProperties)
    {
        if (tableProperties == null || tableProperties.isEmpty())
            return;

        writer.keyword("USING");
        writer.keyword("TABLE");
        writer.keyword("PROPERTIES");
        final SqlWriter.Frame frame = writer.startList( "(", ")" );
        boolean first = true;
        for ( Map.Entry<String, String> e : tableProperties.entrySet() )
        {
            if (!first) writer.sep(",");
            first = false;
            writer.literal(e.getKey());
            writer.keyword("=");
            unparseStringLiteral(writer, e.getValue());
        }
        writer.endList( frame );
    }

    /**
     * Only one refresh mode is written, checked in the order change, query, duration. A non-null
     * options object with no mode set produces REFRESH OFF.
     */
    public static void unparseRefresh(SqlWriter writer, RefreshOptions refreshOptions)
    {
        if (refreshOptions == null)
            return;

        writer.keyword("REFRESH");

        if ( refreshOptions.refresh_change )
        {
            writer.keyword("ON");
            writer.keyword("CHANGE");
        }
        else if (refreshOptions.refresh_query)
        {
            writer.keyword("ON");
            writer.keyword("QUERY");
        }
        else if (refreshOptions.refresh_duration)
        {
            writer.keyword("EVERY");
            // The duration is written as a plain number literal, e.g. 300 gives EVERY 300 SECONDS.
            writer.literal(Long.toString(refreshOptions.durationSeconds));
            writer.keyword("SECONDS");

            if (refreshOptions.timestampLiteral != null)
            {
                writer.keyword("STARTING");
                writer.keyword("AT");
                // The start timestamp node prints itself with zero left and right precedence.
                refreshOptions.timestampLiteral.unparse(writer, 0, 0);
            }

            // A nonzero expSeconds takes priority over expTimestampLiteral. Zero counts as unset,
            // so expSeconds 0 with a timestamp writes STOP AFTER followed by the timestamp.
            if (refreshOptions.expSeconds != null && refreshOptions.expSeconds != 0)
            {
                writer.keyword("STOP");
                writer.keyword("AFTER");
                writer.literal(Long.toString(refreshOptions.expSeconds));
                writer.keyword("SECONDS");
            }
            else if (refreshOptions.expTimestampLiteral != null)
            {
                writer.keyword("STOP");
                writer.keyword("AFTER");
                refreshOptions.expTimestampLiteral.unparse(writer, 0, 0);
            }
        }
        else
        {
            writer.keyword("OFF");
        }
    }

    public static void unparseTier(SqlWriter writer, List<List<SqlTieredStrategy>> tieredStrategies)
    {
        if (tieredStrategies == null || tieredStrategies.isEmpty())
            return;

        writer.keyword("TIER");
        writer.keyword("STRATEGY");
        // PlannerUtils formats all strategies into one string, which is written as a single
        // parenthesized literal rather than through a writer list frame.
        writer.literal("(" + PlannerUtils.getTierStrategiesStr(tieredStrategies) + ")");
    }
}
