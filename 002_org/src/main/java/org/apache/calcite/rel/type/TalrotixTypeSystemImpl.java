/*
 * Customizes Calcite's type rules for this engine. DECIMAL is capped at 28 for both precision and
 * scale. Each type gets a fixed default precision, AVG over numeric arguments yields DOUBLE, and
 * SUM widens FLOAT to DOUBLE and INTEGER to BIGINT. Schema names are reported as not case
 * sensitive, and time-frame derivation adds the operator table's time unit aliases. The shared
 * DEFAULT instance has no fields, so getDefaultPrecision can call getMaxPrecision freely, and
 * every type not handled here falls through to the Calcite base class.
 */
package org.apache.calcite.rel.type;

import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.type.BasicSqlType;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;

public class TalrotixTypeSystemImpl extends RelDataTypeSystemImpl
{
    /**
     * Serves as both the maximum precision and the maximum scale of DECIMAL, so a scale may equal
     * the full precision, e.g. DECIMAL(28, 28).
     */
    public static final int MAX_PRECISION = 28;

    public static final RelDataTypeSystem DEFAULT = new TalrotixTypeSystemImpl();

    @Override
    public TimeFrameSet deriveTimeFrameSet(TimeFrameSet frameSet)
    {
        // Returns the planner's frame set extended with the time unit aliases known to the
        // operator table.
        return TalrotixSqlOperatorTable.addTimeUnitAliases( frameSet );
    }

    @Override
    public boolean shouldConvertRaggedUnionTypesToVarying()
    {
        // Always convert column types of set operators SqlKind.(UNION, EXCEPT, INTERSECT) to VARYING if they 
        // do not match precision or scale on either side.
        return true;
    }

    @Override
    public int getMaxPrecision(SqlTypeName typeName)
    {
        switch ( typeName )
        {
            case DECIMAL:
                return MAX_PRECISION; 
            default:
                // Only DECIMAL is overridden; all other types keep the base class limits.
                return super.getMaxPrecision(typeName);
        }
    }

    @Override
    public int getMaxScale(SqlTypeName typeName)
    {
        switch (typeName)
        {
            case DECIMAL:
                return MAX_PRECISION;
            default:
                return super.getMaxScale(typeName);
        }
    }

    /**
     * Holds the same 28 as MAX_PRECISION but as a separate literal, so changing one without the
     * other makes the DECIMAL default differ from its maximum.
     */
    private int getMaxDecimalPrecision()
    {
        return 28;
    }

    @Override
    public int getDefaultPrecision(SqlTypeName typeName)
    {
        switch (typeName)
        {
            case CHAR:
            case BINARY:
                return 1;
            case VARCHAR:
            case VARBINARY:
                // -1 is Calcite's "precision not specified" value, so VARCHAR and VARBINARY get no
                // default length, like the unknown types in the default branch.
                return -1;
            case TINYINT:
                return 3;
            case SMALLINT:
                return 5;
            case INTEGER:
                return 10;
            case BIGINT:
                return 19;
            case BOOLEAN:
                return 1;
            case FLOAT:
                return 15;
            case REAL:
                return 7;
            case DOUBLE:
                return 15;
            case DATE:
                return 0;
            // TIME has no return of its own and falls through to the group below, so it also
            // defaults to its maximum precision.
            case TIME:

            case TIME_WITH_LOCAL_TIME_ZONE:
            case TIMESTAMP:
            case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                // Getting the maximum from getMaxPrecision here means these types use the base
                // class limit, since only DECIMAL is overridden.
                return getMaxPrecision(typeName);

            case INTERVAL_YEAR:
            case INTERVAL_YEAR_MONTH:
            case INTERVAL_MONTH:
            case INTERVAL_DAY:
            case INTERVAL_DAY_HOUR:
            case INTERVAL_DAY_MINUTE:
            case INTERVAL_DAY_SECOND:
            case INTERVAL_HOUR:
            case INTERVAL_HOUR_MINUTE:
            case INTERVAL_HOUR_SECOND:
            case INTERVAL_MINUTE:
            case INTERVAL_MINUTE_SECOND:
            case INTERVAL_SECOND:
                return getMaxPrecision(typeName);
            case DECIMAL:
                // Gives 28, matching the DECIMAL maximum.
                return getMaxDecimalPrecision();
            default:
                return -1;
        }
    }

    @Override
    public RelDataType deriveAvgAggType(RelDataTypeFactory typeFactory, RelDataType argumentType)
    {
        // Only NUMERIC family arguments become DOUBLE, and the argument's nullability is kept;
        // e.g. AVG over a nullable INTEGER gives a nullable DOUBLE. Other families return the
        // argument type unchanged.
        if (argumentType.getFamily().equals(SqlTypeFamily.NUMERIC)) {
            return typeFactory.createTypeWithNullability(typeFactory.createSqlType(SqlTypeName.DOUBLE), argumentType.isNullable());
        }
        return argumentType;
    }

    @Override
    public RelDataType deriveSumType(RelDataTypeFactory typeFactory, RelDataType argumentType)
    {
        // Only BasicSqlType instances are remapped, each keeping its nullability: INTEGER widens
        // to BIGINT for a larger sum range, and FLOAT becomes DOUBLE. Every other case, DECIMAL
        // included, uses the base derivation.
        if (argumentType instanceof BasicSqlType)
        {
            SqlTypeName typeName = argumentType.getSqlTypeName();
            if (typeName == SqlTypeName.FLOAT) {
                typeName = SqlTypeName.DOUBLE;
                return typeFactory.createTypeWithNullability(typeFactory.createSqlType(typeName), argumentType.isNullable());
            } else if (typeName == SqlTypeName.INTEGER) {
                typeName = SqlTypeName.BIGINT;
                return typeFactory.createTypeWithNullability(typeFactory.createSqlType(typeName), argumentType.isNullable());
            }
        }
        return super.deriveSumType(typeFactory, argumentType);
    }

    @Override
    public boolean isSchemaCaseSensitive() {
        // Reports schema names as not case sensitive.
        return false;
    }
}
