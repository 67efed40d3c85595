/*
 * Represents SHOW or DESCRIBE WAL FOR a list of tables, or for *, as a statement answered by
 * rewriting it into a catalog query. The constructor accepts only the show_settings option and
 * raises ParseException for any other key. toQuery resolves each listed table as a table object
 * unless the star form was used. It then hands the names, the star flag and the parsed
 * show_settings flag to PlannerUtils.transformShowWalQuery and returns the node that call builds.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.PlannerUtils;

import java.util.List;
import java.util.Map;

import org.apache.calcite.parser.ParseException;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParserPos;

public class SqlShowWal extends SqlDdl implements CatalogQueryShow {
    /**
     * Names as parsed. With isStar they are not resolved, and unparse prints * in their place.
     */
    private final List<SqlIdentifier> tableNames;
    private final boolean isStar;
    private final boolean isDescribe;
    private final Map<String, String> options;

	public SqlShowWal(
            SqlParserPos pos,
            List<SqlIdentifier> tableNames ,
            boolean isStar,
            boolean isDescribe,
            SqlNodeList withOptions
            ) throws ParseException
    {
        super(new SqlSpecialOperator( "SHOW WAL", SqlKind.OTHER_DDL), pos);
        this.tableNames = tableNames;
        this.isStar = isStar;
        this.isDescribe = isDescribe;


        options = PlannerUtils.getMapOptions(withOptions, true);
        // For example, show_settings = 'false' is accepted, while any other key such as foo fails
        // at parse time rather than at execution.
        for (String key : options.keySet()) {
            if (!key.equals("show_settings")) {
                throw new ParseException("Unsupported SHOW WAL option: '" + key + "'");
            }

        }
    }

	@Override
	public List<SqlNode> getOperandList() {
		return ImmutableList.copyOf(tableNames);
	}

	@Override
	public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
		writer.keyword((isDescribe ? "DESCRIBE": "SHOW"));
        writer.keyword("WAL");
        writer.keyword("FOR");
        if (isStar) {
            writer.print("*");
        } else {
            // Empty open and close strings, so the names are written comma-separated without
            // brackets.
            final SqlWriter.Frame frame = writer.startList("", "");
            for (SqlIdentifier tableName : tableNames) {
                writer.sep(",");
                tableName.unparse(writer, 0, 0);
            }
            writer.endList(frame);
        }

        TalrotixUnparseUtils.unparseWithOptions(writer, options);

	}

	@Override
	public SqlNode toQuery(TalrotixSchema rootSchema) {
        if(!isStar) {
            for (SqlIdentifier tableName : tableNames) {
                // Resolution happens here rather than in the constructor because it needs the root
                // schema.
                NameUtils.resolveObject(tableName, rootSchema, object_info_kind.table, false);
            }
        }
        // Only the value false, in any letter case, turns settings off. An absent key or 'true'
        // gives true, 'FALSE' gives false, and 'no' still gives true.
        boolean showSettings = !"false".equalsIgnoreCase(options.getOrDefault("show_settings", "true"));
		return PlannerUtils.transformShowWalQuery(tableNames, isStar, showSettings, this.getParserPosition());
	}

}
