/*
 * A time function of given name and type that reports itself as neither deterministic nor dynamic
 * to the planner.
 */
package org.apache.calcite.sql.fun;

import org.apache.calcite.sql.type.SqlTypeName;

public class SqlKIAbstractTimeFunction extends SqlAbstractTimeFunction {

    SqlKIAbstractTimeFunction(String name, SqlTypeName typeName) {
        super(name, typeName);
    }

    /*Talrotix custom*/
    @Override
    public boolean isDeterministic() {
        return false;
    }

    @Override
    public boolean isDynamicFunction() {
        return false;
    }

}
