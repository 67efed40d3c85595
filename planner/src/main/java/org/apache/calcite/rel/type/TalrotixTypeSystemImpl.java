package org.apache.calcite.rel.type;

import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.type.BasicSqlType;
import org.apache.calcite.sql.type.TalrotixDecimalTypes;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeUtil;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Talrotix-specific implementation of {@link RelDataTypeSystem}.
 */
public class TalrotixTypeSystemImpl extends RelDataTypeSystemImpl {

	/**
	 * Shared instance; the class has no fields of its own, so one instance can serve every caller.
	 */
	public static final RelDataTypeSystem DEFAULT = new TalrotixTypeSystemImpl();
	
	@Override
	public TimeFrameSet deriveTimeFrameSet(TimeFrameSet frameSet) {
    	return TalrotixSqlOperatorTable.addTimeUnitAliases(frameSet);
    }
	
	/**
	 * With true, combining character types of different lengths, as in a CASE or UNION, yields a
	 * varying type instead of a blank-padded fixed one.
	 */
	@Override
	public boolean shouldConvertRaggedUnionTypesToVarying() {
    	return true;
    }

	// Maximum precision and scale of the DECIMAL type
    public static final int MAX_PRECISION = 28;
	
  /**
   * DECIMAL allows up to 28 digits, and getMaxScale allows the same 28, so a scale may equal the
   * precision.
   */
  @Override public int getMaxPrecision(SqlTypeName typeName) {
    switch (typeName) {
    case DECIMAL:
      return MAX_PRECISION;
    default:
      return super.getMaxPrecision(typeName);
    }
  }

  @Override public int getMaxScale(SqlTypeName typeName) {
    switch (typeName) {
    case DECIMAL:
      return MAX_PRECISION;
    default:
      return super.getMaxScale(typeName);
    }
  }

  private int getMaxDecimalPrecision() {
  	return MAX_PRECISION;
  }

  @Override public int getDefaultPrecision(SqlTypeName typeName) {
    switch (typeName) {
    case CHAR:
    case BINARY:
      return 1;
    case VARCHAR:
    case VARBINARY:
      // Precision = -1 indicates that no precision was specified.
      return -1;
    case BOOLEAN:
      return 1;
    case TINYINT:
      return 3;
    case SMALLINT:
      return 5;
    case INTEGER:
      return 10;
    case BIGINT:
      // Default precision = 19 = length of Long.MIN_VALUE
      return 19;
    case UBIGINT:
      // Default precision = 20 = length of the largest unsigned 64-bit value
      return 20;
    case DECIMAL:
      // A DECIMAL declared without precision gets the full 28 digits.
      return getMaxDecimalPrecision();
    case REAL:
      return 7;
    case FLOAT:
      return 15;
    case DOUBLE:
      return 15;
    case TIME:
    case TIME_WITH_LOCAL_TIME_ZONE:
    case TIMESTAMP:
    case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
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
    case DATE:
      // Default precision for DATE is same as in java.sql.Date
      // (precision of 1 day).
      return 0;
    default:
      return super.getDefaultPrecision(typeName);
    }
  }
  
  /**
   * Java-backed types are replaced by their DECIMAL equivalent so getPrecision and getScale give
   * digit counts; other types pass through unchanged.
   */
  private static RelDataType exactType(RelDataTypeFactory typeFactory, RelDataType type) {
	  return RelDataTypeFactoryImpl.isJavaType(type)
			  ? typeFactory.decimalOf(type) : type;
  }
  
  /**
   * Returns null whenever the default rule does. Otherwise the scale is never below either
   * operand's scale, and the precision is never below the scale.
   */
  @Override public @Nullable RelDataType deriveDecimalMultiplyType(RelDataTypeFactory typeFactory,
		RelDataType type1, RelDataType type2) {
	// reuse default implementation to do the work
	final RelDataType product = super.deriveDecimalMultiplyType(typeFactory, type1, type2);
	// from the exact types calculate the results precision and scale
	if (product == null) return null;
	type1 = exactType(typeFactory, type1);
	type2 = exactType(typeFactory, type2);
	// Integer digits of the product: DECIMAL(10,2) * DECIMAL(8,3) gives 8 + 5 = 13.
	final int intDigits = type1.getPrecision() - type1.getScale() + (type2.getPrecision() - type2.getScale());
	int scale = TalrotixDecimalTypes.reducedScale(type1.getScale() + type2.getScale(),
			intDigits, getMaxNumericPrecision());
	// preserve the scale of the worst-case type if it's higher
	scale = Math.max(scale, Math.max(type1.getScale(), type2.getScale()));
	return typeFactory.createSqlType(SqlTypeName.DECIMAL,
			Math.max(product.getPrecision(), scale), scale);
  }
  
  /**
   * Returns null unless both operands are exact numerics and at least one is DECIMAL, such as
   * INTEGER / DECIMAL(5,2).
   */
  @Override public @Nullable RelDataType deriveDecimalDivideType(RelDataTypeFactory typeFactory,
		RelDataType type1, RelDataType type2) {
	// to make things easier we just calculate the precision and scale from the
	// exact operands types
	if (!SqlTypeUtil.isExactNumeric(type1)
		|| !SqlTypeUtil.isExactNumeric(type2)
		|| (!SqlTypeUtil.isDecimal(type1) && !SqlTypeUtil.isDecimal(type2)))
	  return null;
	type1 = exactType(typeFactory, type1);
	type2 = exactType(typeFactory, type2);
	// adjust scale and precision if greater than the maximum
	final int int_digits = type1.getPrecision() - type1.getScale() + type2.getScale();
	// calc the minimum allowed scale the scale for the result
	// min scale is 6, so 0.xxxxxx is always be represented
	int scale = TalrotixDecimalTypes.reducedScale(
			Math.max(6, type1.getScale() + type2.getScale() + 1),
			int_digits, getMaxNumericPrecision());
	// preserve the scale of the first argument of the division
	// just in case the maximum scale was reached
	scale = Math.max(scale, type1.getScale());
	// we reduce the precision to be >= scale and as big as possible to
	// represent the integer part of the quotient, in case the original
	// calculated precision was bigger it will be reduced
	final int precision = Math.max(scale, Math.min(int_digits + scale, getMaxNumericPrecision()));
	// Continuing the example, if the scale stays 6, the precision is 11 + 6 = 17 when
	// getMaxNumericPrecision allows it. It never falls below the scale.
	return typeFactory.createSqlType(SqlTypeName.DECIMAL, precision, scale);
  }
  
  @Override public RelDataType deriveAvgAggType(
		  RelDataTypeFactory typeFactory, RelDataType argumentType) {
    // Any numeric argument averages to DOUBLE and keeps the argument's nullability; other types
    // are returned as they are, without coercion.
    if (argumentType.getFamily().equals(SqlTypeFamily.NUMERIC)) {
    	return typeFactory.createTypeWithNullability(
    			typeFactory.createSqlType(SqlTypeName.DOUBLE),
    			argumentType.isNullable());
    }
    return argumentType; // overrides the default coerce type
  }

  @Override public RelDataType deriveCovarType(
		  RelDataTypeFactory typeFactory,
      RelDataType arg0Type, RelDataType arg1Type) {
    // Always DOUBLE, nullable if either argument is nullable.
    return typeFactory.createTypeWithNullability(
    		typeFactory.createSqlType(SqlTypeName.DOUBLE),
    		arg0Type.isNullable() || arg1Type.isNullable());
  }

  @Override public RelDataType deriveSumType(
          RelDataTypeFactory typeFactory, RelDataType argumentType) {
    // Only basic SQL types are remapped here, and nullability is kept. BIGINT, DECIMAL, DOUBLE and
    // all other types use the inherited rule.
    if (argumentType instanceof BasicSqlType) {
      SqlTypeName typeName = argumentType.getSqlTypeName();
      if(typeName == SqlTypeName.REAL || typeName == SqlTypeName.FLOAT) {
        // Result more like double
        typeName = SqlTypeName.DOUBLE;
        return typeFactory.createTypeWithNullability(
        		typeFactory.createSqlType(typeName),
        		argumentType.isNullable());
      } else if(typeName == SqlTypeName.TINYINT || typeName == SqlTypeName.SMALLINT ||
              typeName == SqlTypeName.INTEGER) {
        // Result is more like bigint
        typeName = SqlTypeName.BIGINT;
        return typeFactory.createTypeWithNullability(
        		typeFactory.createSqlType(typeName),
        		argumentType.isNullable());
      }
    }
    return super.deriveSumType(typeFactory, argumentType);
  }
  
  /**
   * Schema object names match regardless of letter case.
   */
  @Override public boolean isSchemaCaseSensitive() {
     return false;
  }
  

}
