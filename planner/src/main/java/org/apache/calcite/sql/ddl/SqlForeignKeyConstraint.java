/*
 * Represents a FOREIGN KEY constraint made of the referencing columns held by the parent class,
 * the referenced table, the referenced columns and an optional alias. It renders in three ways.
 * toString builds a plain text form, unparse writes the column list and the REFERENCES clause
 * through a SqlWriter, and unparseInline writes only the REFERENCES part, for use on a single
 * column definition.
 */
package org.apache.calcite.sql.ddl;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.util.ImmutableNullableList;

public class SqlForeignKeyConstraint extends SqlKeyConstraint {
    private final SqlNode tableName;
    private final SqlNodeList referenceColumnList;
    private final SqlNode alias;

    /**
     * Creates a SqlForeignKeyConstraint.
     *
     * @param pos              Parser position
     * @param columnList       List of column names (The left part of the constraint)
     * @param tableName        Table name
     * @param referenceColumnList    The right part of the constraint
     * @param alias            Optional alias, may be null
     */
    SqlForeignKeyConstraint(SqlParserPos pos, SqlNodeList columnList, SqlNode tableName, SqlNodeList referenceColumnList,
                        SqlNode alias) {
        super(pos, columnList, false);
        this.tableName = tableName;
        this.referenceColumnList = referenceColumnList;
        this.alias = alias;
    }

    @Override
    public SqlOperator getOperator() {
        return SqlForeignKeyConstraint.FOREIGN_KEY;
    }

    @Override
    public List<SqlNode> getOperandList() {
        // Operands are the referenced table, the referenced columns and the alias, which may be
        // null, so a null-tolerant list is used; the referencing columns are not included.
        return ImmutableNullableList.of(tableName, referenceColumnList, alias);
    }

    /**
     * Wraps each part in double quotes and joins the parts with dots; for example, [s, t] gives
     * "s"."t".
     */
    String wrapWithQuotesAndJoin(List<String> strings) {
        return strings.stream()
                .map(s -> "\"" + s + "\"")
                .collect(Collectors.joining("."));

    }

    /**
     * Example: columns a and b referencing t(x, y) with alias fk give (a,b) references t(x,y) as
     * fk. The counter i puts commas only between items, never after the last one.
     */
    @Override
    public String toString() {
        StringBuilder constraintString = new StringBuilder();
        constraintString.append("(");
        int i = 0;
        for(SqlNode columnName : columnList) {
            constraintString.append(columnName.toString());
            ++i;
            if(i < columnList.size())
                constraintString.append(",");
        }

        constraintString.append(") references ");
        constraintString.append(tableName.toString());
        constraintString.append("(");
        i = 0;
        for(SqlNode columnName : referenceColumnList) {
            constraintString.append(columnName.toString());
            ++i;
            if(i < referenceColumnList.size())
                constraintString.append(",");
        }
        constraintString.append(")");

        if(alias != null) {
            constraintString.append(" as ").append(alias);
        }

        return constraintString.toString();
    }

    @Override public void unparse(SqlWriter writer, int leftPrec, int rightPrec)
    {
        // An outer SIMPLE frame wraps the whole clause, while each column list gets its own
        // parenthesised frame.
        SqlWriter.Frame frame = writer.startList(SqlWriter.FrameTypeEnum.SIMPLE);

        SqlWriter.Frame frame1 = writer.startList("(", ")");
        columnList.unparse(writer, 0, 0);
        writer.endList(frame1);

        // Whitespace is forced around the references keyword and the table name, then switched off
        // so the referenced column list's parenthesis follows the table name directly.
        writer.setNeedWhitespace(true);
        writer.sep("references");
        writer.setNeedWhitespace(true);
        tableName.unparse(writer, 0, 0);
        writer.setNeedWhitespace(false);

        SqlWriter.Frame frame2 = writer.startList("(", ")");
        referenceColumnList.unparse(writer, 0, 0);
        writer.endList(frame2);

        if(alias != null ) {
            writer.setNeedWhitespace(true);
            writer.sep("as");
            writer.setNeedWhitespace(true);
            alias.unparse(writer, 0, 0);
        }
        writer.endList(frame);
    }

    /**
     * Unparses the constraint inline on a column definition, where the referencing column is the
     * column being defined: only the REFERENCES part is written.
     */
    public void unparseInline(SqlWriter writer)
    {
        // Writes only REFERENCES, the table, the parenthesised referenced columns and an optional
        // AS alias, because the column being defined is the implicit referencing column.
        writer.keyword("REFERENCES");
        tableName.unparse(writer, 0, 0);
        SqlWriter.Frame frame = writer.startList("(", ")");
        referenceColumnList.unparse(writer, 0, 0);
        writer.endList(frame);

        if(alias != null ) {
            writer.keyword("AS");
            alias.unparse(writer, 0, 0);
        }
    }

    public SqlIdentifier getTableName() {
        // The cast requires the table name node to be an identifier; any other node type throws
        // ClassCastException.
        return (SqlIdentifier)tableName;
    }
}
