/*
 * CURRENT_DATE function whose isDynamicFunction answers false, overriding what the inherited class
 * reports.
 */
package org.apache.calcite.sql.fun;

/**
 * The <code>CURRENT_DATE</code> function.
 */
public class SqlKiCurrentDateFunction extends SqlCurrentDateFunction {
    //~ Methods ----------------------------------------------------------------

    @Override
    public boolean isDynamicFunction() {
        return false;
    }
}
