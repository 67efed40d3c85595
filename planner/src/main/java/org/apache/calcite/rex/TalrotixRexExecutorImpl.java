package org.apache.calcite.rex;

import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.calcite.DataContext;
import org.apache.calcite.avatica.util.TimeUnitRange;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeUtil;
import org.apache.calcite.util.Util;

/**
 * Talrotix-specific implementation of {@link RexExecutor}.
 */
public class TalrotixRexExecutorImpl extends RexExecutorImpl {
	
	public TalrotixRexExecutorImpl(DataContext dataContext) {
    super(dataContext);
	}
	
	@Override
	public void reduce(RexBuilder rexBuilder, List<RexNode> constExps,
			List<RexNode> reducedValues) {
		// reducedValues must be empty on entry. Each slot starts as its original expression, so
		// slots never reduced, and every slot after a failure, hold the input.
		try {
			// first add the constant expressions to the reduced values
			// so the original is returned in case something goes wrong
			reducedValues.addAll(constExps);
			// limit the amount of expressions to 500, to avoid
			// compiling all the expressions into one using generated code
			// and using too much memory
			if (constExps.size() > 500)
				return;
			// Parallel lists: reducibleIndexes at position k is where reducibleExprs at position k
			// sits in constExps.
			final List<Integer> reducibleIndexes = new ArrayList<>();
			final List<RexNode> reducibleExprs = new ArrayList<>();
			final List<RexNode> reducible_values = new ArrayList<>();
			int i = 0;
			// extract reducible expressions
			for (final RexNode expr : constExps) {
				// Talrotix functions are not reduced here because that could
				// probably interfere with the type mapping of rex calls.
				// Expressions whose semantics are defined by the Talrotix core
				// are not reduced here either
				if (!PlannerUtils.containsTalrotixFunction(expr)
						&& !containsCoreOnlyArithmetic(expr)) {
					reducibleExprs.add(expr);
					reducibleIndexes.add(i);
				}
				i++;
			}
			// reduce the reducible expressions
			if (!reducibleExprs.isEmpty()) {
				// The results come back in the order of reducibleExprs and are written to the
				// recorded positions. The skipped expressions keep their originals.
				super.reduce(rexBuilder, reducibleExprs, reducible_values);
				i = 0;
				for (final Integer index : reducibleIndexes) {
					reducedValues.set(index, reducible_values.get(i));
					i++;
				}
			}
		} catch (final Exception e) {
			// Any failure drops partial results, so the output matches the input one to one.
			reducedValues.clear();
			reducedValues.addAll(constExps);
		}
	}
  
  /**
   * EXTRACT of these units is left unreduced.
   */
  private static final Set<TimeUnitRange> CORE_EXTRACT_UNITS =
      EnumSet.of(
          TimeUnitRange.WEEK,
          TimeUnitRange.MILLISECOND,
          TimeUnitRange.MICROSECOND,
          TimeUnitRange.NANOSECOND);

  // Returns true if the expression contains a call that must be evaluated by
  // the Talrotix core: decimal division, approximate MOD, EXTRACT of certain
  // units, or a cast of a decimal to a character type.
  static boolean containsCoreOnlyArithmetic(RexNode expr) {
    try {
      // Deep visit that stops at the first matching call by throwing the shared FoundOne.NULL
      // marker.
      expr.accept(
          new RexVisitorImpl<Void>(true) {
            @Override
            public Void visitCall(RexCall call) {
              if ((call.getKind() == SqlKind.DIVIDE
                      || call.getKind() == SqlKind.CHECKED_DIVIDE)
                  && call.getType().getSqlTypeName() == SqlTypeName.DECIMAL) {
                throw Util.FoundOne.NULL;
              }
              if (call.getKind() == SqlKind.MOD
                  && SqlTypeUtil.isApproximateNumeric(call.getType())) {
                throw Util.FoundOne.NULL;
              }
              // The first operand of EXTRACT is the time unit literal.
              if (call.getKind() == SqlKind.EXTRACT
                  && call.getOperands().get(0) instanceof RexLiteral
                  && CORE_EXTRACT_UNITS.contains(
                      ((RexLiteral) call.getOperands().get(0)).getValue())) {
                throw Util.FoundOne.NULL;
              }
              if (call.getKind() == SqlKind.CAST
                  && SqlTypeUtil.inCharFamily(call.getType())
                  && call.getOperands().get(0).getType().getSqlTypeName()
                      == SqlTypeName.DECIMAL) {
                throw Util.FoundOne.NULL;
              }
              return super.visitCall(call);
            }
          });
      // No call anywhere in the tree matched.
      return false;
    } catch (Util.FoundOne e) {
      return true;
    }
  }
}
