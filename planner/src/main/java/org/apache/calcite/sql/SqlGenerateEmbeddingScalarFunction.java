package org.apache.calcite.sql;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;

/**
 * The scalar {@code GENERATE_EMBEDDING(model, text [, dimensions])}: the embedding of text by the
 * model, a vector of dimensions (default 1024) values typed BINARY(dimensions). The planner
 * replaces the calls with a join to the GENERATE_EMBEDDINGS table function
 * (TalrotixGenerateEmbeddingRewriteRule), which reads the model and dimensions as literals.
 */
public class SqlGenerateEmbeddingScalarFunction extends SqlFunction {
    public static final String GENERATE_EMBEDDING_FUNCTION = "GENERATE_EMBEDDING";
    /** The dimensions of an embedding when the call gives none. */
    public static final int DEFAULT_DIMENSIONS = 1024;

    public SqlGenerateEmbeddingScalarFunction() {
        super(GENERATE_EMBEDDING_FUNCTION, SqlKind.OTHER_FUNCTION,
                SqlGenerateEmbeddingScalarFunction::inferEmbeddingType, null,
                OperandTypes.or(
                        OperandTypes.family(SqlTypeFamily.CHARACTER, SqlTypeFamily.CHARACTER),
                        OperandTypes.family(SqlTypeFamily.CHARACTER, SqlTypeFamily.CHARACTER, SqlTypeFamily.INTEGER)),
                SqlFunctionCategory.SYSTEM);
    }

    private static RelDataType inferEmbeddingType(SqlOperatorBinding opBinding) {
        int dimensions = DEFAULT_DIMENSIONS;
        if (opBinding.getOperandCount() > 2 && opBinding.isOperandLiteral(2, false)) {
            dimensions = opBinding.getOperandLiteralValue(2, Integer.class);
        }
        RelDataTypeFactory typeFactory = opBinding.getTypeFactory();
        // No embedding is made for a null text, so the result is nullable where the text is.
        return typeFactory.createTypeWithNullability(
                typeFactory.createSqlType(SqlTypeName.BINARY, dimensions),
                opBinding.getOperandType(1).isNullable());
    }
}
