/*
 * Parse nodes for table key clauses. The base class reports SHARD KEY. The `primary` factory
 * returns a subclass reporting PRIMARY KEY, and `foreign_key` builds a `SqlForeignKeyConstraint`
 * from the referenced table, columns and alias. Unparsing writes the operator name followed by the
 * parenthesized column list.
 */
package org.apache.calcite.sql.ddl;

import java.util.List;

import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParserPos;

public class SqlKeyConstraint extends SqlCall {

	/**
	 * Shard keys use kind UNIQUE, while primary and foreign keys share kind PRIMARY_KEY, so only
	 * the operator name tells those two apart.
	 */
	public static final SqlSpecialOperator SHARD_KEY = new SqlSpecialOperator("SHARD KEY", SqlKind.UNIQUE);
	public static final SqlSpecialOperator PRIMARY = new SqlSpecialOperator("PRIMARY KEY", SqlKind.PRIMARY_KEY);
	public static final SqlSpecialOperator FOREIGN_KEY = new SqlSpecialOperator("FOREIGN KEY", SqlKind.PRIMARY_KEY);
	final SqlNodeList columnList;
	boolean isSoftKey;

	SqlKeyConstraint(SqlParserPos pos, SqlNodeList columnList, boolean isSoftKey ) {
		super(pos);
		this.columnList = columnList;
		this.isSoftKey = isSoftKey;
	}

	/**
	 * Shard keys are never soft; only the primary factory takes the soft-key flag from its caller.
	 */
	public static SqlKeyConstraint shard_key(SqlParserPos pos, SqlNodeList columnList) {
		return new SqlKeyConstraint(pos, columnList, false);
	}
	
	public static SqlKeyConstraint primary(SqlParserPos pos, SqlNodeList columnList, boolean isSoftKey) {
		return new SqlKeyConstraint(pos, columnList, isSoftKey) {
			@Override public SqlOperator getOperator() {
				return PRIMARY;
			}
		};
	}
	
	public static SqlKeyConstraint foreign_key(SqlParserPos pos, SqlNodeList columnList, SqlNode tableName, SqlNodeList referenceColumnList, SqlNode alias) {
		return new SqlForeignKeyConstraint(pos, columnList, tableName, referenceColumnList, alias);
	}

	@Override public SqlOperator getOperator() {
		return SHARD_KEY;
	}

	@Override public List<SqlNode> getOperandList() {
		return columnList.getList();
	}

	@Override
	public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
		// For example, a primary key on id unparses as "PRIMARY KEY (id)".
		writer.keyword(getOperator().getName());
		columnList.unparse(writer, 1, 1);
	}
	
	public boolean isSoftKey()
	{
		return this.isSoftKey;
	}
	
}
