package org.apache.calcite.sql.type;

import com.google.common.collect.BoundType;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.Sarg;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Decimal helpers for deciding whether a common type or comparison drops digits, and for fitting
 * SARG endpoints to an exact DECIMAL type.
 */
public final class TalrotixDecimalTypes {
    /** Maximum scale supported by {@code DECIMAL}. */
    public static final int MAX_SCALE = 18;

    /** Reduces scale if necessary for type to not alter integer digits. */
    public static int reducedScale(int fullScale, int integerDigits, int maxPrecision) {
        // Scale is kept at 6 or more unless fullScale is already smaller, and never above 18.
        // Example: fullScale 10, integerDigits 35, maxPrecision 38 gives max(3, 6) = 6, then
        // min(10, 6) = 6.
        return Math.min(Math.min(fullScale, Math.max(maxPrecision - integerDigits, 6)), MAX_SCALE);
    }

    private TalrotixDecimalTypes() {
    }

    /**
     * Returns the equivalent {@code DECIMAL} type for decimal and integer types,
     * or null otherwise.
     */
    public static @Nullable RelDataType decimalView(RelDataTypeFactory typeFactory, RelDataType type) {
        switch (type.getSqlTypeName()) {
            case DECIMAL:
                return type;
            case TINYINT:
            case SMALLINT:
            case INTEGER:
            case BIGINT:
                // Keeps the integer type's precision at scale 0; for example, a precision-10
                // INTEGER becomes DECIMAL(10,0).
                return typeFactory.createTypeWithNullability(typeFactory.createSqlType(SqlTypeName.DECIMAL, type.getPrecision(), 0), type.isNullable());

            // NOTE: include FLOAT? Currently no
            default:
                return null;
        }
    }

    /**
     * Returns decimal views of the given types, or null if some type has no
     * decimal view or none of the types is a {@code DECIMAL}.
     */
    public static @Nullable List<RelDataType> decimalViews(RelDataTypeFactory typeFactory,
            List<RelDataType> types) {
        final List<RelDataType> views = new ArrayList<>();
        boolean anyDecimal = false;
        for (RelDataType type : types) {
            final RelDataType view = decimalView(typeFactory, type);
            if (view == null) {
                return null;
            }

            anyDecimal |= type.getSqlTypeName() == SqlTypeName.DECIMAL;
            views.add(view);
        }
        // A list of only integer types, or an empty list, yields null because no DECIMAL is
        // present.
        return anyDecimal ? views : null;
    }

    /**
     * Returns whether some type loses decimal scale or integer capacity compared to {@code common}.
     *
     * @param common The common type; anything other than a {@code DECIMAL} with a scale of at most
     *               {@link #MAX_SCALE} counts as losing digits.
     * @param types  The types to compare against {@code common} for range safety.
     *
     * @return True if a decimal precision is to be reduced or integer capacity lost as a result.
     */
    public static boolean losesDigits(@Nullable RelDataType common, List<RelDataType> types) {
        // A null common type, meaning no least-restrictive type exists, counts as a loss.
        if (common == null || common.getSqlTypeName() != SqlTypeName.DECIMAL || common.getScale() > MAX_SCALE) {
            return true;
        }
        for (RelDataType type : types) {
            // Example: a common type of DECIMAL(10,2) against DECIMAL(10,4) loses scale, since 2 <
            // 4.
            if (common.getScale() < type.getScale() || integerDigits(common) < integerDigits(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether {@code leastRestrictive} scale reduction would take place for the given types,
     * if all of the types were to be replaced with their equivalent decimal views.
     */
    public static boolean leastRestrictiveLosesDigits(RelDataTypeFactory typeFactory,
            List<RelDataType> types) {
        final @Nullable List<RelDataType> views = decimalViews(typeFactory, types);
        // Null views means no decimal is involved, so no loss is reported.
        return views != null && losesDigits(typeFactory.leastRestrictive(views), views);
    }

    /** Returns whether comparing the given types at face value risks losing digits. */
    public static boolean comparisonLosesDigits(RelDataTypeFactory typeFactory, RelDataType type1,
            RelDataType type2) {
        if (type1.isStruct() && type2.isStruct()) {
            // Structs with different field counts report no loss. A struct compared with a scalar
            // falls through to the decimal check, which also reports false.
            if (type1.getFieldCount() != type2.getFieldCount()) {
                return false;
            }
            for (int i = 0; i < type1.getFieldCount(); i++) {
                if (comparisonLosesDigits(typeFactory, type1.getFieldList().get(i).getType(), type2.getFieldList().get(i)
                        .getType())) {
                    return true;
                }
            }
            return false;
        }

        return leastRestrictiveLosesDigits(typeFactory, List.of(type1, type2));
    }

    /** Returns whether the value can be held by the type without precision or scale loss. */
    public static boolean fitsExactly(BigDecimal value, RelDataType type) {
        try {
            // Example: 1.25 at scale 1 throws and so does not fit. 123.4 fits DECIMAL(4,1) but not
            // DECIMAL(3,1), because its precision is 4.
            final BigDecimal scaled = value.setScale(type.getScale(), RoundingMode.UNNECESSARY);
            return scaled.precision() <= type.getPrecision();
        } catch (ArithmeticException ignore) {
            return false; // precision loss
        }
    }

    /** Returns the output type of the given numeric values. */
    public static RelDataType exactCommonType(RelDataTypeFactory typeFactory, RelDataType type, List<BigDecimal> values) {
        final RelDataType exact = exactType(typeFactory, values);
        // The given type is kept when every value already fits, or when no exact type exists
        // within the limits.
        return allFit(values, type) || exact == null ? type : typeFactory.createTypeWithNullability(exact, type.isNullable());
    }

    /**
     * Tries to compute a {@code DECIMAL} type for a SARG that holds all of its endpoints without
     * digit loss, or else tightens the SARG to the type of the reference expression.
     *
     * <p>Non-decimal SARGs are returned unchanged. Null handling of the SARG is preserved.</p>
     *
     * @param refType The type of a reference expression that was compared against the SARG, if valid.
     *
     * @return Tightened or exact version of the SARG and its corresponding type, or null if a valid
     *         pair could not be formed.
     */
    public static @Nullable Pair<Sarg<?>, RelDataType> exactSarg(RelDataTypeFactory typeFactory,
            Sarg<?> sarg, RelDataType sargType, @Nullable RelDataType refType) {
        @Nullable List<BigDecimal> values = endpoints(sarg);
        // Endpoints are null when any bound is not a BigDecimal.
        if (values == null || sargType.getSqlTypeName() != SqlTypeName.DECIMAL) {
            // Not a decimal SARG
            return Pair.of(sarg, sargType);
        } else if (sargType.getScale() <= MAX_SCALE && allFit(values, sargType)) {
            // Type already holds every endpoint exactly
            return Pair.of(sarg, sargType);
        }

        // If possible, just widen the type instead of reducing the SARG
        final @Nullable RelDataType exact = exactType(typeFactory, values);
        if (exact != null) {
            return Pair.of(sarg, typeFactory.createTypeWithNullability(exact, sargType.isNullable()));
        }

        final @Nullable RelDataType refView = refType == null ? null : decimalView(typeFactory, refType);
        if (refView != null && refView.getScale() <= MAX_SCALE) {
            // The SARG is tightened to the decimal view, but the returned type is refType itself,
            // carrying the SARG's nullability.
            return Pair.of(tighten(sarg, refView), typeFactory.createTypeWithNullability(refType, sargType.isNullable()));
        }

        // Reached when the endpoints exceed the scale or precision limits and no usable reference
        // type exists.
        return null;
    }

    /** Rounds the SARG's ranges inward to the scale of the type and drops ranges outside its bounds. */
    static Sarg<BigDecimal> tighten(Sarg<?> sarg, RelDataType type) {
        final int scale = type.getScale();
        // Largest magnitude the type can hold. For DECIMAL(5,2), max = 10^3 - 0.01 = 999.99 and
        // step = 0.01.
        final BigDecimal max = BigDecimal.TEN.pow(type.getPrecision() - scale).subtract(BigDecimal.ONE.movePointLeft(scale));
        final BigDecimal step = BigDecimal.ONE.movePointLeft(scale);

        final RangeSet<BigDecimal> tightened = TreeRangeSet.create();
        for (Range<?> r : sarg.rangeSet.asRanges()) {
            // Unchecked cast. exactSarg calls this only after endpoints() has found every bound to
            // be a BigDecimal.
            final Range<BigDecimal> range = (Range<BigDecimal>) r;

            @Nullable BigDecimal lower = null;
            BoundType lowerType = BoundType.CLOSED;
            if (range.hasLowerBound()) {
                final BigDecimal l = range.lowerEndpoint();
                // A lower bound above max drops the range. A lower bound below -max leaves the
                // range unbounded below.
                if (l.compareTo(max) > 0) {
                    continue; // dropped
                } else if (l.compareTo(max.negate()) >= 0) {
                    // CEILING rounds inward. At scale 2, a bound of (1.234 becomes [1.24. The
                    // original bound type survives only when no rounding happened.
                    lower = l.setScale(scale, RoundingMode.CEILING);
                    lowerType = lower.compareTo(l) == 0 ? range.lowerBoundType() : BoundType.CLOSED;
                }
            }

            @Nullable BigDecimal upper = null;
            BoundType upperType = BoundType.CLOSED;
            if (range.hasUpperBound()) {
                final BigDecimal u = range.upperEndpoint();
                if (u.compareTo(max.negate()) < 0) {
                    continue; // dropped
                } else if (u.compareTo(max) <= 0) {
                    // FLOOR rounds inward. At scale 2, 5.678) becomes 5.67].
                    upper = u.setScale(scale, RoundingMode.FLOOR);
                    upperType = upper.compareTo(u) == 0 ? range.upperBoundType() : BoundType.CLOSED;
                }
            }

            if (lower != null && upper != null) {
                final int c = lower.compareTo(upper);
                // Rounding can empty a range. For example, (1.231, 1.239) at scale 2 gives lower
                // 1.24 > upper 1.23.
                if (c > 0 || (c == 0 && (lowerType == BoundType.OPEN || upperType == BoundType.OPEN))) {
                    // Empty range
                } else {
                    tightened.add(Range.range(lower, lowerType, upper, upperType));
                }
            } else if (lower != null) {
                tightened.add(Range.downTo(lower, lowerType));
            } else if (upper != null) {
                tightened.add(Range.upTo(upper, upperType));
            } else {
                tightened.add(Range.all());
            }
        }

        // TreeRangeSet does not join [1.00, 1.23] and [1.24, 2], even though together they cover
        // every scale-2 value, so adjacent ranges are merged explicitly.
        return Sarg.of(sarg.nullAs, mergeAdjacent(tightened, step));
    }

    /** Joins closed ranges whose endpoints lie exactly one step apart. */
    private static RangeSet<BigDecimal> mergeAdjacent(RangeSet<BigDecimal> ranges, BigDecimal step) {
        RangeSet<BigDecimal> merged = TreeRangeSet.create();
        Range<BigDecimal> previous = null;

        // Ranges come back in ascending order, so only consecutive pairs need checking.
        for (Range<BigDecimal> range : ranges.asRanges()) {
            if (previous == null
                    || !previous.hasUpperBound()
                    || !range.hasLowerBound()
                    || previous.upperBoundType() != BoundType.CLOSED
                    || range.lowerBoundType() != BoundType.CLOSED
                    || previous.upperEndpoint().add(step).compareTo(range.lowerEndpoint()) != 0) {
                if (previous != null) {
                    merged.add(previous);
                }
                previous = range;
                continue;
            }

            previous = span(previous, range);
        }

        if (previous != null) {
            merged.add(previous);
        }
        return merged;
    }

    private static Range<BigDecimal> span(Range<BigDecimal> left, Range<BigDecimal> right) {
        if (!left.hasLowerBound() && !right.hasUpperBound()) {
            return Range.all();
        } else if (!left.hasLowerBound()) {
            return Range.upTo(right.upperEndpoint(), right.upperBoundType());
        } else if (!right.hasUpperBound()) {
            return Range.downTo(left.lowerEndpoint(), left.lowerBoundType());
        } else {
            return Range.range(left.lowerEndpoint(), left.lowerBoundType(), right.upperEndpoint(), right.upperBoundType());
        }
    }

    /** Returns the exact decimal type compatible with the values, or null if too big. */
    private static @Nullable RelDataType exactType(RelDataTypeFactory typeFactory, List<BigDecimal> values) {
        // intDigits starts at 1 so purely fractional values still get one integer digit. Example:
        // 123.45 and 0.001 give intDigits 3 and scale 3, so DECIMAL(6,3).
        int intDigits = 1;
        int scale = 0;
        for (BigDecimal value : values) {
            final BigDecimal v = value.stripTrailingZeros();
            intDigits = Math.max(intDigits, v.precision() - v.scale());
            // A negative scale after stripping, such as 1200 becoming 12E+2, counts as scale 0,
            // while its integer digits (4) are still counted.
            scale = Math.max(scale, Math.max(v.scale(), 0));
        }
        if (scale > MAX_SCALE || intDigits + scale > typeFactory.getTypeSystem().getMaxPrecision(SqlTypeName.DECIMAL)) {
            return null;
        }
        return typeFactory.createSqlType(SqlTypeName.DECIMAL, intDigits + scale, scale);
    }

    private static boolean allFit(List<BigDecimal> values, RelDataType type) {
        for (BigDecimal value : values) {
            if (!fitsExactly(value, type)) {
                return false;
            }
        }
        return true;
    }

    /** Return SARG endpoints, or null if any bound is not a decimal. */
    private static @Nullable List<BigDecimal> endpoints(Sarg<?> sarg) {
        final List<BigDecimal> values = new ArrayList<>();
        for (Range<?> range : sarg.rangeSet.asRanges()) {
            // An unbounded side yields null and is skipped. An empty SARG gives an empty list, not
            // null.
            for (Object bound : new Object[] {
                    range.hasLowerBound() ? range.lowerEndpoint() : null,
                    range.hasUpperBound() ? range.upperEndpoint() : null}) {
                if (bound instanceof BigDecimal) {
                    values.add((BigDecimal) bound);
                } else if (bound != null) {
                    return null; // non-decimal
                }// else no endpoint at this bound
            }
        }
        return values;
    }

    private static int integerDigits(RelDataType type) {
        return type.getPrecision() - type.getScale();
    }
}
