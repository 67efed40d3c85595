/*
 * Represents the assignment of an expression to a variable as a syntax node tagged with a VARIABLE
 * ASSIGNMENT operator of kind OTHER_DDL. Both the target identifier and the value expression are
 * reported as operands.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;

/**
 * Variable assignment statement: assigns an expression's value to a variable.
 */
public class SqlVariableAssignment extends SqlDdl {
    private final SqlIdentifier variableName;
    private final SqlNode valueExpression;

    public SqlVariableAssignment(SqlParserPos pos, SqlIdentifier variableName, SqlNode valueExpression) {
        super(new SqlSpecialOperator("VARIABLE ASSIGNMENT", SqlKind.OTHER_DDL), pos);
        this.variableName = variableName;
        this.valueExpression = valueExpression;
    }

    @Override
    public List<SqlNode> getOperandList() {
        // The target comes first, then the value. If either is null, ImmutableList.of throws
        // NullPointerException.
        return ImmutableList.of(variableName, valueExpression);
    }

    public SqlIdentifier getVariableName() { return variableName; }
    /** The variable name as a string. */
    public String getVariableNameString() {
        return variableName.getSimple();
    }
    public SqlNode getValueExpression() { return valueExpression; }
}
