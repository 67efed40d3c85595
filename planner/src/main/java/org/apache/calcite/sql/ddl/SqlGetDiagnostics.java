/*
 * Represents GET DIAGNOSTICS as a syntax node that pairs a target variable identifier with the
 * name of a diagnostic item, which is kept as a plain string. Only the variable is reported as an
 * operand; the item is read through getDiagnosticItem.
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
 * GET DIAGNOSTICS statement: stores a diagnostic item into a variable.
 */
public class SqlGetDiagnostics extends SqlDdl {
    private final SqlIdentifier variableName;
    private final String diagnosticItem;

    public SqlGetDiagnostics(SqlParserPos pos, SqlIdentifier variableName, String diagnosticItem) {
        super(new SqlSpecialOperator("GET DIAGNOSTICS", SqlKind.OTHER_DDL), pos);
        this.variableName = variableName;
        this.diagnosticItem = diagnosticItem;
    }

    @Override
    public List<SqlNode> getOperandList() {
        // The item string is not a SqlNode, so it cannot appear here. A null variable makes
        // ImmutableList.of throw NullPointerException.
        return ImmutableList.of(variableName);
    }

    public SqlIdentifier getVariableName() { return variableName; }
    /** The variable name as a string. */
    public String getVariableNameString() {
        return variableName.getSimple();
    }
    public String getDiagnosticItem() { return diagnosticItem; }
}
