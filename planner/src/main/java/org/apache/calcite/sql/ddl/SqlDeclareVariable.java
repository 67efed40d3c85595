/*
 * Holds a declared variable or procedure parameter: its name, data type, optional default value
 * and mode. The four-argument constructor defaults the mode to IN. The operand list includes the
 * default only when one was given, so consumers see either two or three operands.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;

public class SqlDeclareVariable extends SqlDdl {

    /** Mode of a procedure parameter; declared variables are IN. */
    public enum ParamMode { IN, OUT, INOUT }

    private final SqlIdentifier variableName;
    private final SqlDataTypeSpec dataType;
    private final SqlNode defaultValue;
    private final ParamMode paramMode;

    public SqlDeclareVariable(SqlParserPos pos, SqlIdentifier variableName,
                              SqlDataTypeSpec dataType, SqlNode defaultValue) {
        this(pos, variableName, dataType, defaultValue, ParamMode.IN);
    }

    public SqlDeclareVariable(SqlParserPos pos, SqlIdentifier variableName,
                              SqlDataTypeSpec dataType, SqlNode defaultValue, ParamMode paramMode) {
        super(new SqlSpecialOperator("DECLARE VARIABLE", SqlKind.OTHER_DDL), pos);
        this.variableName = variableName;
        this.dataType = dataType;
        this.defaultValue = defaultValue;
        this.paramMode = paramMode;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return defaultValue != null
                ? ImmutableList.of(variableName, dataType, defaultValue)
                : ImmutableList.of(variableName, dataType);
    }

    public SqlIdentifier getVariableName() {
        return variableName;
    }

    /**
     * Calcite's getSimple expects a single-part identifier, so this only suits unqualified names.
     */
    public String getVariableNameString() {
        return variableName.getSimple();
    }

    public SqlDataTypeSpec getDataType() {
        return dataType;
    }

    public SqlNode getDefaultValue() {
        return defaultValue;
    }

    public boolean hasDefaultValue() {
        return defaultValue != null;
    }

    public ParamMode getParamMode() {
        return paramMode;
    }
}
