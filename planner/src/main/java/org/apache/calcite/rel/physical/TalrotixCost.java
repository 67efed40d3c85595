/*
 * Defines the planner's cost value as three doubles (rows, cpu, io) and the factory the planner
 * uses to create them. Costs compare lexicographically, rows first, then cpu, then io. The shared
 * INFINITY instance is recognised by identity in plus, minus and multiplyBy, so it stays infinite
 * through arithmetic. The arithmetic methods and the Factory's own methods return new instances or
 * the shared constants, and every method that takes another cost casts it to TalrotixCost.
 */
package org.apache.calcite.rel.physical;

import java.util.Objects;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptCostFactory;

public final class TalrotixCost implements RelOptCost
{
    /**
     * isInfinite matches this instance by identity, and plus returns it whenever either operand is
     * this instance.
     */
    static final TalrotixCost INFINITY =
        new TalrotixCost(
            Double.POSITIVE_INFINITY,
            Double.POSITIVE_INFINITY,
            Double.POSITIVE_INFINITY);

    /**
     * Each component is finite, so isInfinite is false for HUGE. Adding two HUGE costs overflows
     * each component to positive infinity, and isInfinite then reports true.
     */
    static final TalrotixCost HUGE =
        new TalrotixCost(
            Double.MAX_VALUE,
            Double.MAX_VALUE,
            Double.MAX_VALUE);

    static final TalrotixCost ZERO =
        new TalrotixCost(0.0, 0.0, 0.0);

    /**
     * One row and one unit of cpu with no io, so TINY compares greater than ZERO on the row count
     * alone.
     */
    static final TalrotixCost TINY =
        new TalrotixCost(1.0, 1.0, 0.0);

    final double rowCount;
    final double cpu;
    final double io;

    TalrotixCost(double rowCount, double cpu, double io)
    {
        this.rowCount = rowCount;
        this.cpu = cpu;
        this.io = io;
    }

    public double getRows()
    {
        return rowCount;
    }

    public double getCpu()
    {
        return cpu;
    }

    public double getIo()
    {
        return io;
    }

    public boolean isInfinite()
    {
        return (this == INFINITY)
            || (this.rowCount == Double.POSITIVE_INFINITY)
            || (this.cpu == Double.POSITIVE_INFINITY)
            || (this.io == Double.POSITIVE_INFINITY);
    }

    /**
     * The first component that differs decides the result, and io is compared only when rows and
     * cpu tie. For example, {10 rows, 500 cpu, 0 io} is not ≤ {10, 200, 9}, because the equal rows
     * pass control to cpu, and 500 > 200. A NaN row count is unequal to everything and never less,
     * so it yields false.
     */
    public boolean isLe(RelOptCost other)
    {
        TalrotixCost that = (TalrotixCost) other;
        if (this == that)
        {
            return true;
        }
        else if (this.rowCount != that.rowCount)
        {
            return (this.rowCount < that.rowCount);
        }
        else if (this.cpu != that.cpu)
        {
            return (this.cpu < that.cpu);
        }
        else
        {
            return this.io <= that.io;
        }
    }

    public boolean isLt(RelOptCost other)
    {
        // Because the lexicographic order is total for non-NaN values, this is true exactly when
        // isLe holds and at least one component differs.
        return this.isLe(other) && !this.equals(other);
    }

    /**
     * Exact double comparison of all three components, with no tolerance. Use isEqWithEpsilon for
     * rounding-tolerant checks.
     */
    public boolean equals(RelOptCost other)
    {
        return (this == other)
            || (other instanceof TalrotixCost
            && (this.rowCount == ((TalrotixCost) other).rowCount)
            && (this.cpu == ((TalrotixCost) other).cpu)
            && (this.io == ((TalrotixCost) other).io));
    }

    public boolean equals(Object obj)
    {
        return (obj instanceof TalrotixCost)
                && this.equals((RelOptCost) obj);
    }

    public int hashCode()
    {
        return Objects.hash(rowCount, cpu, io);
    }

    public boolean isEqWithEpsilon(RelOptCost other)
    {
        if (!(other instanceof TalrotixCost))
        {
            return false;
        }
        TalrotixCost that = (TalrotixCost) other;
        // The identity check lets INFINITY equal itself, because infinity minus infinity is NaN,
        // which fails every tolerance test. The tolerance is an absolute 1e-05 per component.
        return (this == that)
            || ((Math.abs(this.rowCount - that.rowCount) < 1e-05)
            && (Math.abs(this.cpu - that.cpu) < 1e-05)
            && (Math.abs(this.io - that.io) < 1e-05));
    }

    public RelOptCost minus(RelOptCost other)
    {
        if (this == INFINITY)
        {
            return this;
        }
        TalrotixCost that = (TalrotixCost) other;
        // Components may go negative when the other cost is larger. Nothing clamps them.
        return new TalrotixCost(
            this.rowCount - that.rowCount,
            this.cpu - that.cpu,
            this.io - that.io);
    }

    public RelOptCost multiplyBy(double factor)
    {
        if (this == INFINITY)
        {
            return this;
        }
        return new TalrotixCost(rowCount * factor, cpu * factor, io * factor);
    }

    /**
     * Example: {100 rows, 400 cpu, 0 io} divided by {50, 100, 10} multiplies the row ratio 2 by
     * the cpu ratio 4 and skips io because this.io is 0. That gives d = 8 and n = 2, so the result
     * is 8^(1/2) ≈ 2.83.
     */
    public double divideBy(RelOptCost cost)
    {
        // Compute the geometric average of the ratios of all of the factors
        // which are non-zero and finite.
        TalrotixCost that = (TalrotixCost) cost;
        double d = 1;
        double n = 0;
        if ((this.rowCount != 0)
            && !Double.isInfinite(this.rowCount)
            && (that.rowCount != 0)
            && !Double.isInfinite(that.rowCount))
        {
            d *= this.rowCount / that.rowCount;
            ++n;
        }
        if ((this.cpu != 0)
            && !Double.isInfinite(this.cpu)
            && (that.cpu != 0)
            && !Double.isInfinite(that.cpu))
        {
            d *= this.cpu / that.cpu;
            ++n;
        }
        if ((this.io != 0)
            && !Double.isInfinite(this.io)
            && (that.io != 0)
            && !Double.isInfinite(that.io))
        {
            d *= this.io / that.io;
            ++n;
        }
        // No usable component pair, for example both costs are ZERO, so the costs are treated as
        // equal.
        if (n == 0)
        {
            return 1.0;
        }
        // n is a double, so 1 / n is a real exponent such as 0.5, not integer division.
        return Math.pow(d, 1 / n);
    }

    public RelOptCost plus(RelOptCost other)
    {
        TalrotixCost that = (TalrotixCost) other;
        if ((this == INFINITY) || (that == INFINITY))
        {
            return INFINITY;
        }
        return new TalrotixCost(
            this.rowCount + that.rowCount,
            this.cpu + that.cpu,
            this.io + that.io);
    }

    public String toString()
    {
        return "{" + rowCount + " rows, " + cpu + " cpu, "
            + io + " io}";
    }

    /**
     * makeHugeCost, makeInfiniteCost, makeTinyCost and makeZeroCost return the shared constants
     * rather than fresh objects. This lets the identity checks on INFINITY succeed for costs
     * obtained through the factory.
     */
    public static final class Factory implements RelOptCostFactory
    {
        public RelOptCost makeCost(double rowCount, double cpu, double io)
        {
            return new TalrotixCost(rowCount, cpu, io);
        }

        public RelOptCost makeHugeCost()
        {
            return TalrotixCost.HUGE;
        }

        public RelOptCost makeInfiniteCost()
        {
            return TalrotixCost.INFINITY;
        }

        public RelOptCost makeTinyCost()
        {
            return TalrotixCost.TINY;
        }

        public RelOptCost makeZeroCost()
        {
            return TalrotixCost.ZERO;
        }
    }
}
