package org.apache.calcite.sql.fun;

import org.apache.calcite.sql.SqlAggFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.util.Optionality;

/**
 * The {@code ATTR(x)} aggregate: the attribute value x of the group, evaluated by the database.
 * It takes one operand of any type and has that operand's type, nullable, since a group need
 * not have a value.
 */
public class SqlAttrFunction extends SqlAggFunction {

    public SqlAttrFunction(String name) {
        super(name, null, SqlKind.OTHER_FUNCTION, ReturnTypes.ARG0_FORCE_NULLABLE, null,
                OperandTypes.ANY, SqlFunctionCategory.SYSTEM, false, false, Optionality.FORBIDDEN);
    }
}
