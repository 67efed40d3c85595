/*
 * Carries a column's data type from DDL parsing as plain data: a simple type name, array flag and
 * dimensions, length, scale, attributes, default value and column comment. Its tree methods do
 * nothing: unparse writes nothing, validate checks nothing, accept and clone return null, and
 * equalsDeep is false. Callers therefore read its fields directly rather than visiting or copying
 * it.
 */
package org.apache.calcite.sql;

import java.util.List;

import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.util.SqlVisitor;
import org.apache.calcite.sql.validate.SqlValidator;
import org.apache.calcite.sql.validate.SqlValidatorScope;
import org.apache.calcite.util.Litmus;

/**
 * A SqlDataTypeNode is a node of data type names and its parameters in planner.
 */
public class SqlDataTypeNode extends SqlNode {
    public final String typeName;
    public final boolean isArray;
    public final List<Integer> arrDims;
    public final Integer maxLength;
    public final Integer scale;
    public final SqlNodeList attributeList;
    /**
     * Unlike the type fields, the default value and column comment are not final and can be
     * replaced after construction.
     */
    public SqlNode defaultValue;
    public SqlNode columnComment;

    public SqlDataTypeNode(SqlParserPos pos, SqlIdentifier typeName, boolean isArray, List<Integer> arrDims, Integer maxLength, Integer scale, SqlNode defaultValue, SqlNodeList attributeList, SqlNode columnComment) {
        super(pos);
        // Only one-part type names are accepted; a qualified name such as a.b throws a
        // RuntimeException that carries the name.
        if (typeName.isSimple()) {
            this.typeName = typeName.getSimple();
            this.isArray = isArray;
            this.maxLength = maxLength;
            this.scale = scale;
            this.attributeList = attributeList;
            this.defaultValue = defaultValue;
            this.columnComment = columnComment;
            this.arrDims = arrDims;
        } else {
            throw new RuntimeException("Invalid data type name: " + typeName);
        }
    }

    @Override
    public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {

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
        // Always false, so even a node compared with itself is reported as different.
        return false;
    }

    @Override
    public SqlNode clone(SqlParserPos pos) {
        return null;
    }

    @Override
    public String toString() {
        // Returns only the bare type name, dropping array, length, scale and default details, e.g.
        // VARCHAR for a VARCHAR(10) column.
        return typeName;
    }

    public SqlNode getDefaultValue() {
      return defaultValue;
    }

    public SqlNode getColumnComment() {
      return columnComment;
    }
}

// End SqlDataTypeNode.java
