/*
 * Parse node for an INDEX clause, holding its columns, an index type string and an options map.
 * Only the columns are operands and only they are unparsed, so type and options reach callers
 * solely through their getters.
 */
package org.apache.calcite.sql.ddl;

import java.util.List;
import java.util.Map;

import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParserPos;

public class SqlIndex extends SqlCall {

	public static final SqlSpecialOperator INDEX = new SqlSpecialOperator("INDEX", SqlKind.OTHER);
	final SqlNodeList columnList;
	String indexType;
	Map<String, String> options;

	SqlIndex(SqlParserPos pos, SqlNodeList columnList, String indexType, Map<String, String> options) {
		super(pos);
		this.columnList = columnList;
		this.indexType = indexType;
		this.options = options;
	}

	/**
	 * Returns an anonymous subclass whose operator is the same INDEX constant the base class
	 * returns.
	 */
	public static SqlIndex Index(SqlParserPos pos, SqlNodeList columnList, String indexType, Map<String, String> options) {
		return new SqlIndex(pos, columnList, indexType, options) {
			@Override public SqlOperator getOperator() {
				return INDEX;
			}
		};
	}

	@Override public SqlOperator getOperator() {
		return INDEX;
	}

	@Override public List<SqlNode> getOperandList() {
		return columnList.getList();
	}

	@Override
	public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
		// Nonzero precedence makes the node list add parentheses, giving for example "INDEX (a,
		// b)".
		writer.keyword(getOperator().getName());
		columnList.unparse(writer, 1, 1);
	}

    public String getIndexType() {
        return indexType;
    }

    public Map<String, String> getOptions() {
        return options;
    }
}
