/*
 * Declares RATIO_TO_REPORT as an aggregate over one numeric argument that returns DOUBLE, is
 * usable only with OVER, and allows no window framing.
 */
package org.apache.calcite.sql.fun;

import org.apache.calcite.sql.SqlAggFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.util.Optionality;

/**
 * 
 *This class implement ratio to report function analytical function of oracle
 *
 */
public class SqlRatioToReportAggFunction extends SqlAggFunction {

    public SqlRatioToReportAggFunction() {
        // The two booleans mean ORDER BY is not required and OVER is required; FORBIDDEN disallows
        // WITHIN GROUP.
        super("RATIO_TO_REPORT", null, SqlKind.OTHER, ReturnTypes.DOUBLE,
                null, OperandTypes.NUMERIC, SqlFunctionCategory.NUMERIC, false, true, Optionality.FORBIDDEN);
    }

    @Override
    public boolean allowsFraming(){
        return false;
    }
}
