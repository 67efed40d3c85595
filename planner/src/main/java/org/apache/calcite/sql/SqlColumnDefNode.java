/*
 * Holds one column definition from a CREATE TABLE statement and writes it back out as SQL. The
 * constructor copies the name, type, array shape, default, attributes and comment into a
 * ColumnDef. unparse() prints them in a fixed order: name, type, array, length or other
 * attributes, key, NOT NULL, default, comment and inline foreign key. A foreign key constraint can
 * be attached after construction through the setter.
 */
package org.apache.calcite.sql;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.sql.ddl.SqlForeignKeyConstraint;
import org.apache.calcite.sql.ddl.SqlKeyConstraint;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.util.SqlVisitor;
import org.apache.calcite.sql.validate.SqlValidator;
import org.apache.calcite.sql.validate.SqlValidatorScope;
import org.apache.calcite.util.Litmus;

public class SqlColumnDefNode extends SqlNode {
    public final ColumnDef columnDef;
    /**
     * Printed inline only when it is a SqlForeignKeyConstraint; other constraint kinds are stored
     * but not printed here.
     */
    private SqlKeyConstraint foreignKeyConstraint = null;

    public SqlColumnDefNode(SqlParserPos pos, SqlIdentifier columnName, SqlDataTypeNode type) {
        super(pos);
        String colname = columnName.toString();
        // The column name is kept as the identifier's string form, so a qualified identifier keeps
        // its dots.
        columnDef = new ColumnDef(colname, type.typeName, type.isArray, type.arrDims, type.getDefaultValue(), type.attributeList, type.getColumnComment());
    }

    public void setForeignKeyConstraint(SqlKeyConstraint foreignKeyConstraint) {
        this.foreignKeyConstraint = foreignKeyConstraint;
    }

    public SqlKeyConstraint getForeignKeyConstraint() {
        return foreignKeyConstraint;
    }

    public SqlNode getDefaultValue() {
        return columnDef.getDefaultValue();
    }

    /**
     * Maps the two local-time-zone type names to plain TIMESTAMP and TIME; any other name is
     * printed as is.
     */
    private static String sqlTypeKeyword(String dataType) {
        return switch (dataType) {
            case "TIMESTAMP_WITH_LOCAL_TIME_ZONE" -> "TIMESTAMP";
            case "TIME_WITH_LOCAL_TIME_ZONE" -> "TIME";
            default -> dataType;
        };
    }

    @Override
    public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
        // The stored name is wrapped in a one-part identifier again, so the writer can quote it.
        SqlIdentifier columnName = new SqlIdentifier(columnDef.getColumnDefName(), SqlParserPos.ZERO);
        columnName.unparse(writer, 0, 0);
        writer.keyword(sqlTypeKeyword(columnDef.getDataType()));
        if (columnDef.isArray()) {
            // Print the fixed dimension only when it is positive; otherwise emit a plain ARRAY.
            List<Integer> dims = columnDef.getArrayDims();
            // A null or empty dimension list counts the same as a non-positive one. For example,
            // [4] prints [4], and [0] or [] prints ARRAY.
            Integer firstDim = dims == null || dims.isEmpty() ? null : dims.get(0);
            if (firstDim != null && firstDim > 0) {
                writer.print("[");
                writer.print(firstDim);
                writer.print("]");
            } else {
                writer.keyword("ARRAY");
            }
        }
        List<SqlColumnAttributeNode> columnStr = new ArrayList<SqlColumnAttributeNode>();
        boolean nullable = false;
        boolean isPrimaryKey = false;
        boolean isSoftPrimaryKey = false;
        boolean initWithUUID = false;
        boolean initWithNow = false;

        // Each attribute must be a SqlColumnAttributeNode, or the cast fails.
        for (SqlNode n: columnDef.getAttributeList()) {
            SqlColumnAttributeNode sCANode = (SqlColumnAttributeNode) n;
            // An attribute with no string holds a length and is printed from Length as an int.
            if (sCANode.AttributeString == null) {columnStr.add(sCANode);continue;} //check if length
            switch (sCANode.AttributeString) {
                case "nullable": nullable = true; break;
                case "primary_key": isPrimaryKey=true; break;
                case "soft_primary_key": isSoftPrimaryKey=true; break;
                case "init_with_uuid": initWithUUID=true; break;
                case "init_with_now": initWithNow=true; break;
                default: columnStr.add(sCANode); break;
            }
        }
        // Lengths and unknown attributes are printed in their original order inside one
        // parenthesized list; for example, a length of 16 plus "dict" prints (16, dict).
        if (!columnStr.isEmpty()) {
            final SqlWriter.Frame frame = writer.startList("(", ")");
            for (SqlColumnAttributeNode ca : columnStr) {
                writer.sep(",");
                if(ca.AttributeString==null) writer.print(ca.Length.intValue());
                else writer.print(ca.AttributeString);
            }
            writer.endList(frame);
        }
        // When both flags are set, only SOFT PRIMARY KEY is printed.
        if (isSoftPrimaryKey) {
            writer.keyword("SOFT");
            writer.keyword("PRIMARY");
            writer.keyword("KEY");
        } else if (isPrimaryKey) {
            writer.keyword("PRIMARY");
            writer.keyword("KEY");
        }
        // Columns are NOT NULL unless a "nullable" attribute is present.
        if (!nullable) {
            writer.keyword("NOT");
            writer.keyword("NULL");
        }
        // The init attributes take precedence over an explicit default value.
        if (initWithUUID) {
            writer.keyword("DEFAULT");
            writer.keyword("NEW_UUID");
            // The empty frame prints the () after NEW_UUID.
            final SqlWriter.Frame frame2 = writer.startList("(", ")");
            writer.endList(frame2);
        } else if (initWithNow) {
            writer.keyword("DEFAULT");
            writer.keyword("CURRENT_TIMESTAMP");
        } else if (columnDef.getDefaultValue() != null) {
            writer.keyword("DEFAULT");
            columnDef.getDefaultValue().unparse(writer,0, 0);
        }
        if (columnDef.getColumnComment() != null) {
            writer.keyword("COMMENT");
            columnDef.getColumnComment().unparse(writer, 0, 0);
        }
        // The inline foreign key clause always comes last, after the comment.
        if (foreignKeyConstraint instanceof SqlForeignKeyConstraint) {
            ((SqlForeignKeyConstraint) foreignKeyConstraint).unparseInline(writer);
        }
    }

    @Override
    public void validate(SqlValidator validator, SqlValidatorScope scope) {

    }

    @Override
    public <R> R accept(SqlVisitor<R> visitor) {
        return null;
    }

    @Override
    public boolean equalsDeep(SqlNode node, Litmus litmus) {
        return false;
    }

    @Override
    public SqlNode clone(SqlParserPos pos) {
        return null;
    }
}
