/*
 * Builds a context variable whose type comes from a fixed inference rule; the convenience
 * constructors make that rule from a type and precision, forcing nullability, and chain to the
 * SYSTEM-category base constructor.
 */
package org.apache.calcite.sql.fun;

import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlReturnTypeInference;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeTransforms;

public class SqlKIStringContextVariable extends SqlBaseContextVariable {

    /**
     * Precision for the name-only constructor, which yields a nullable VARCHAR(64).
     */
    public static final int DEFAULT_PRECISION = 64;

    public SqlKIStringContextVariable(String name, SqlReturnTypeInference returnTypeInference) {
        super(name, returnTypeInference, SqlFunctionCategory.SYSTEM);
    }

    public SqlKIStringContextVariable(String name, SqlTypeName typeName, int precision) {
        // FORCE_NULLABLE is applied after the explicit type, so VARCHAR with precision 32 gives a
        // nullable VARCHAR(32).
        this(name, ReturnTypes.cascade(ReturnTypes.explicit(typeName, precision), SqlTypeTransforms.FORCE_NULLABLE));
    }

    public SqlKIStringContextVariable(String name) {
        this(name, ReturnTypes.cascade(ReturnTypes.explicit(SqlTypeName.VARCHAR, DEFAULT_PRECISION),
                SqlTypeTransforms.FORCE_NULLABLE));
    }
}
