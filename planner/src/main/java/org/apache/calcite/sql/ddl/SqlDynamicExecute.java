/*
 * Holds an EXECUTE of a dynamic SQL expression with optional INTO variables and USING expressions.
 * Null lists become empty lists, so hasInto, hasUsing and getOperandList never see null.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;

public class SqlDynamicExecute extends SqlDdl {

    private final SqlNode sqlExpression;
    private final List<SqlIdentifier> intoVariables;
    private final List<SqlNode> usingExpressions;

    public SqlDynamicExecute(SqlParserPos pos, SqlNode sqlExpression,
                             List<SqlIdentifier> intoVariables, List<SqlNode> usingExpressions) {
        super(new SqlSpecialOperator("EXECUTE", SqlKind.OTHER_DDL), pos);
        this.sqlExpression = sqlExpression;
        this.intoVariables = intoVariables != null ? intoVariables : new ArrayList<>();
        this.usingExpressions = usingExpressions != null ? usingExpressions : new ArrayList<>();
    }

    /**
     * Operands come in the order expression, INTO variables, USING expressions. For example, one
     * INTO and one USING give indexes 0, 1 and 2. Guava's copyOf rejects null elements, so a null
     * expression throws here.
     */
    @Override
    public List<SqlNode> getOperandList() {
        List<SqlNode> ops = new ArrayList<>();
        ops.add(sqlExpression);
        ops.addAll(intoVariables);
        ops.addAll(usingExpressions);
        return ImmutableList.copyOf(ops);
    }

    public SqlNode getSqlExpression() {
        return sqlExpression;
    }

    public List<SqlIdentifier> getIntoVariables() {
        return intoVariables;
    }

    public List<SqlNode> getUsingExpressions() {
        return usingExpressions;
    }

    public boolean hasInto() {
        return !intoVariables.isEmpty();
    }

    public boolean hasUsing() {
        return !usingExpressions.isEmpty();
    }
}
