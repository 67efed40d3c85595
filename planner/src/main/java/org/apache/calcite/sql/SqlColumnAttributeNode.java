package org.apache.calcite.sql;

import java.util.Objects;

import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.util.SqlVisitor;
import org.apache.calcite.sql.validate.SqlValidator;
import org.apache.calcite.sql.validate.SqlValidatorScope;
import org.apache.calcite.util.Litmus;

/**
 * One entry of a column definition's attribute list in DDL, such as {@code VARCHAR(16, dict,
 * primary_key)}: either a named attribute (AttributeString, e.g. "nullable", "primary_key") or a
 * length or precision (Length, with a null AttributeString).
 */
public class SqlColumnAttributeNode extends SqlNode {
    /** The attribute's name, or null for a length entry. */
    public final String AttributeString;
    /** The length of a length entry; 0 for a named attribute. */
    public final Integer Length;

    /** A named attribute. */
    public SqlColumnAttributeNode(SqlParserPos pos, String attributeString) {
        super(pos);
        this.AttributeString = attributeString;
        this.Length = 0;
    }

    /** A length or precision entry. */
    public SqlColumnAttributeNode(SqlParserPos pos, Integer length) {
        super(pos);
        this.AttributeString = null;
        this.Length = length;
    }

    /** The entry as a literal: the name as a string, or the length as a number. */
    private SqlLiteral toLiteral() {
        return AttributeString != null
                ? SqlLiteral.createCharString(AttributeString, getParserPosition())
                : SqlLiteral.createExactNumeric(Length.toString(), getParserPosition());
    }

    @Override
    public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
        if (AttributeString == null) {
            writer.print(Length.intValue());
        } else {
            writer.print(AttributeString);
        }
    }

    @Override
    public void validate(SqlValidator validator, SqlValidatorScope scope) {
        // An attribute is a name or a number fixed by the parser; there is nothing to resolve.
    }

    @Override
    public <R> R accept(SqlVisitor<R> visitor) {
        return visitor.visit(toLiteral());
    }

    @Override
    public boolean equalsDeep(SqlNode node, Litmus litmus) {
        if (!(node instanceof SqlColumnAttributeNode)) {
            return litmus.fail("{} != {}", this, node);
        }
        SqlColumnAttributeNode that = (SqlColumnAttributeNode) node;
        if (!Objects.equals(AttributeString, that.AttributeString) || !Objects.equals(Length, that.Length)) {
            return litmus.fail("{} != {}", this, node);
        }
        return litmus.succeed();
    }

    @Override
    public SqlNode clone(SqlParserPos pos) {
        return AttributeString != null
                ? new SqlColumnAttributeNode(pos, AttributeString)
                : new SqlColumnAttributeNode(pos, Length);
    }
}
