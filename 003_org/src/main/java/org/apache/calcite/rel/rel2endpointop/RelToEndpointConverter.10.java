package org.apache.calcite.rel.rel2endpointop;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.talrotix.planner.config.PlannerSettings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.Intersect;
import org.apache.calcite.rel.core.Minus;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.logical.LogicalValues;
import org.apache.calcite.rel.physical.TalrotixPIntersect;
import org.apache.calcite.rel.physical.TalrotixPMinus;
import org.apache.calcite.rel.physical.TalrotixPUnion;
import org.apache.calcite.rel.physical.ShardingTrait;
import org.apache.calcite.rel.physical.ShardingTraitDef;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexFieldAccess;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Converts relational plan nodes into endpoint operators.
 */
public class RelToEndpointConverter implements ReflectiveVisitor {

	private static final Logger log = LogManager.getLogger(RelToEndpointConverter.class.getName());

	private final List<EndpointOperator> relList;

	private final IdentityHashMap<RelNode, EndpointOperator> equivMap;

	private final PlannerSettings plannerSettings;

	private int multiTableOpCounter = 0;

	/**
	 * Builds one SetOp for a UNION, INTERSECT or EXCEPT node, reusing the operator already built
	 * for this exact node object if there is one.
	 */
	private EndpointOperator buildSetOperatorEndpoints(RelNode rel, SqlKind setKind) {
		ArrayList<String> inputTNames = new ArrayList<>();
		List<List<String>> thisProjList = new ArrayList<>();
		List<EndpointOperator> inputOps = new ArrayList<>();

		log.debug("Building set operator endpoint");

		EndpointOperator newRel = reuseCached(rel);

		if (newRel != null) {
			return newRel;
		}

		String opName;

		// The counter is raised only while the children are visited and is lowered again once the
		// SetOp is registered; a cached node returns before it changes.
		multiTableOpCounter++;

		boolean paramterized = false;
		for (int i = 0; i < rel.getInputs().size(); i++) {
			EndpointOperator childOp = visitChild(i, rel.getInputs().get(i), rel);
			log.trace("set operator child:" + i + " node: " + childOp.toString());

			// Forced materialization is set before the fold test below, so such a child is not
			// folded into the set operator.
			if (childOp instanceof CreateProjectionOp
					&& ((CreateProjectionOp) childOp).projectionReferencesBM25Global()) {
				((CreateProjectionOp) childOp).setForceMaterialization(true);
			}

			List<String> exprList;
			if (!(childOp instanceof CreateProjectionOp)
					|| !((CreateProjectionOp) childOp).canBeFolded(false)
					|| childOp.getInput() == null || ((CreateProjectionOp) childOp).hasFilter()
			) {
				// cannot fold the projection operator into set operator
				opName = childOp.getOutputTableName();

				// A scan is read by table name only and gets no entry in the input operator list,
				// though its name is still recorded.
				if (!(childOp instanceof ScanOp)) {
					inputOps.add(childOp);
				}

				List<RelDataTypeField> fieldList = rel.getInputs().get(i).getRowType()
						.getFieldList();
				exprList = getColumnNames(fieldList);
			} else {
				// Folding: the set operator reads the projection's input table with the
				// projection's expressions, so the projection itself never runs and its input
				// becomes the dependency.
				CreateProjectionOp cop = (CreateProjectionOp) childOp;
				opName = cop.getInput().getOutputTableName();
				exprList = cop.getExprList();
				inputOps.add(childOp.getInput());
				// Only folded children set this, and any parameterized folded child makes it true.
				paramterized = paramterized || cop.isParametrized();
			}
			inputTNames.add(opName);
			thisProjList.add(exprList);
		}
		List<String> outputColNames = getColumnNames(rel.getRowType().getFieldList());

		// Permute columns so that key column come first.
		List<Integer> keyFirstOrder = setOpKeyFirstOrder(rel);
		// The same order is applied to every input's expression list and to the output names so
		// columns stay aligned; keys [2, 0] on four fields give [2, 0, 1, 3].
		if (keyFirstOrder != null) {
			for (int i = 0; i < thisProjList.size(); i++) {
				thisProjList.set(i, permute(thisProjList.get(i), keyFirstOrder));
			}
			outputColNames = permute(outputColNames, keyFirstOrder);
		}

		Map<String, String> opts = new HashMap<>();
		if (setKind.equals(SqlKind.UNION)) {
			if (((Union) rel).all) {
				opts.put("mode", "union_all");
				if (plannerSettings.isVirtualUnionEnabled()) {
					if (!((Union) rel).getHints().stream()
							.anyMatch(hint -> hint.hintName
									.equalsIgnoreCase("ki_hint_no_virtual_union"))) {
						// Virtual union is requested only for UNION ALL with the setting on, no
						// ki_hint_no_virtual_union hint, and at least one input other than
						// SYSTEM.ITER.
						if (!inputTNames.stream()
								.allMatch(name -> name.equals("SYSTEM.ITER"))) {
							opts.put("virtual_union", "true");
						}
					}
				}
			} else {
				opts.put("mode", "union");
			}
			if (rel instanceof TalrotixPUnion && ((TalrotixPUnion) rel).partialDistinct) {
				opts.put("partial_distinct","true");
			}

		} else if (setKind.equals(SqlKind.INTERSECT)) {
			if (((Intersect) rel).all)
				opts.put("mode", "intersect_all");
			else
				opts.put("mode", "intersect");
		} else if (setKind.equals(SqlKind.EXCEPT)) {
			if (((Minus) rel).all)
				opts.put("mode", "except_all");
			else
				opts.put("mode", "except");
		}

		// store distribution context
		TalrotixRelDistributionContext relDistCtxt = null;
		// Other node types leave the context null.
		if (rel instanceof TalrotixPUnion) {
			relDistCtxt = ((TalrotixPUnion) rel).relDistCtxt;
		} else if (rel instanceof TalrotixPIntersect) {
			relDistCtxt = ((TalrotixPIntersect) rel).relDistCtxt;
		} else if (rel instanceof TalrotixPMinus) {
			relDistCtxt = ((TalrotixPMinus) rel).relDistCtxt;
		}

		SetOp op = new SetOp(getOperatorId(), inputOps,
				getResultTableId("SetOp_"), inputTNames, thisProjList, outputColNames,
				opts, paramterized, relDistCtxt, rel);

		relList.add(op);
		// Registered by identity so a later visit of the same node reuses this operator.
		equivMap.put(rel, op);

		multiTableOpCounter--;

		return op;
	}

	/**
	 * Determine a column reordering for a set operator in which the hash sharding
	 * key columns come first, in key order, followed by the remaining columns in
	 * their original order. Returns {@code null} when cascades distribution is
	 * disabled, the node is not hash sharded, it has no keys, or its keys are
	 * already in ascending order.
	 */
	private List<Integer> setOpKeyFirstOrder(RelNode setOp) {
		if (!plannerSettings.isUseCascadesDistribution()) {
			return null;
		}

		ShardingTrait t = setOp.getTraitSet().getTrait(ShardingTraitDef.INSTANCE);
		if ( t == null ||
				 t.getType() != ShardingTrait.Type.HASH ||
				 t.getKeys().isEmpty() ||
				 Ordering.natural().isOrdered(t.getKeys()) ) {
			return null;
		}

		// Keys keep their trait order; every other column follows once, in ascending index order.
		List<Integer> order = new ArrayList<>(t.getKeys());
		for (int i = 0; i < setOp.getRowType().getFieldCount(); i++) {
			if ( !order.contains(i) ) {
				order.add(i);
			}
		}
		return order;
	}

	/**
	 * The result has one entry per index in permut; each index must lie within lst.
	 */
	private static <T> List<T> permute(List<T> lst, List<Integer> permut) {
		List<T> permutated = new ArrayList<>(permut.size());
		for (int i : permut) {
			permutated.add(lst.get(i));
		}
		return permutated;
	}

	/**
	 * Tries TIMESTAMP, then DATE, then TIME, and returns null when none parses.
	 */
	private Long stringToEpochMillis(RexBuilder rexBuilder, String strValue) {
		RelDataTypeFactory typeFactory = rexBuilder.getTypeFactory();
		RelDataType targetType;
		RexLiteral  result;
		try {
			targetType = typeFactory.createSqlType(SqlTypeName.TIMESTAMP);
			result = RexLiteral.fromJdbcString(targetType, SqlTypeName.TIMESTAMP, strValue);
			return result.getValueAs(Long.class);
		} catch (Exception | AssertionError e) {
			try {
				targetType = typeFactory.createSqlType(SqlTypeName.DATE);
				result = RexLiteral.fromJdbcString(targetType, SqlTypeName.DATE, strValue);
				// DATE yields days since the epoch; "1970-01-02" is 1 day, giving 86400000 ms.
				return result.getValueAs(Integer.class) * 86400000L;
			} catch (Exception | AssertionError e2) {
				try {
					targetType = typeFactory.createSqlType(SqlTypeName.TIME);
					result = RexLiteral.fromJdbcString(targetType, SqlTypeName.TIME, strValue);
					// TIME yields milliseconds since midnight, with no date part.
					return result.getValueAs(Integer.class).longValue();
				} catch (Exception | AssertionError e3) {
					// Not a TIMESTAMP, DATE or TIME value
					return null;
				}
			}
		}
	}

	/** Holder for the {@code Values} rel produced by unwrapping an insert
	 * input, together with the output column indices that carried a
	 * {@code DEFAULT} marker.
	 */
	private static final class UnwrappedInsert {
		final Values values;
		final Set<Integer> defaultMarkerCols;
		UnwrappedInsert(Values values, Set<Integer> defaultMarkerCols) {
			this.values = values;
			this.defaultMarkerCols = defaultMarkerCols;
		}
	}

	/** User-input error raised for an invalid insert value. */
	private static final class InvalidInsertValueException extends RuntimeException {
		InvalidInsertValueException(String msg) {
			super(msg);
		}
	}

	private static RexNode stripCasts(RexNode n) {
		// Nested casts are all removed, so CAST(CAST(x)) yields x.
		while (n instanceof RexCall && n.isA(SqlKind.CAST)) {
			n = ((RexCall) n).getOperands().get(0);
		}
		return n;
	}

	private static boolean isDefaultMarker(RexNode n) {
		RexNode b = stripCasts(n);
		// The marker is still found when wrapped in casts.
		return b instanceof RexCall
				&& ((RexCall) b).getOperator() == TalrotixSqlOperatorTable.KI_DEFAULT;
	}

	/**
	 * Try to fold an insert input of the form {@code Project(Values)} or
	 * {@code Calc(Values)} into a single synthetic {@code Values} rel. The synthesized
	 * Values holds one tuple per source row; each tuple has one entry per output column
	 * (resolving {@link RexInputRef}/{@link RexFieldAccess} projection items against
	 * the source row and forwarding literals as-is). A call to the {@code KI_DEFAULT}
	 * operator is folded to a typed {@code NULL} literal, and its column index is
	 * recorded in {@link UnwrappedInsert#defaultMarkerCols}. A non-empty {@code Values}
	 * input is returned directly. Returns {@code null} for any other input pattern, or
	 * when no column carries a {@code DEFAULT} marker.
	 */
	private UnwrappedInsert tryUnwrapInsertInput(RelNode input) {
		// Direct Values input: use its tuples as they are.
		if (input instanceof Values && ((Values) input).getTuples().size() > 0) {
			// Holds no DEFAULT columns. An empty Values falls through and ends up returning null.
			return new UnwrappedInsert((Values) input, Collections.emptySet());
		}

		// Extract projection items + source rel + expected row type from Project or Calc.
		List<RexNode> proj;
		RelNode src;
		RelDataType projRowType;
		if (input instanceof Project) {
			Project p = (Project) input;
			proj = p.getProjects();
			src = p.getInput();
			projRowType = p.getRowType();
		} else if (input instanceof Calc) {
			Calc c = (Calc) input;
			RexProgram prog = c.getProgram();
			// A filtered Calc could drop rows, so it cannot be turned into one tuple per source
			// row.
			if (prog.getCondition() != null) return null;
			proj = new ArrayList<>();
			for (RexLocalRef ref : prog.getProjectList()) {
				// Expanded so each item is written in terms of the Calc's input and not of local
				// refs.
				proj.add(prog.expandLocalRef(ref));
			}
			src = c.getInput();
			projRowType = c.getRowType();
		} else {
			return null;
		}
		if (!(src instanceof Values)) return null;
		Values v = (Values) src;
		if (v.getTuples().isEmpty()) return null;

		int n = proj.size();
		boolean[] isDefault = new boolean[n];
		boolean anyDefault = false;
		for (int i = 0; i < n; i++) {
			if (isDefaultMarker(proj.get(i))) {
				isDefault[i] = true;
				anyDefault = true;
				continue;
			}
			RexNode body = stripCasts(proj.get(i));
			// Only literals, input refs and field accesses can be folded per row.
			if (!(body instanceof RexLiteral)
					&& !(body instanceof RexInputRef)
					&& !(body instanceof RexFieldAccess)) {
				return null;
			}
		}
		// With no DEFAULT marker there is nothing to fold, and the caller gets null.
		if (!anyDefault) return null;

		RexBuilder rb = input.getCluster().getRexBuilder();
		List<RelDataTypeField> outFields = projRowType.getFieldList();
		List<ImmutableList<RexLiteral>> newTuples = new ArrayList<>();
		for (List<RexLiteral> srcTuple : v.getTuples()) {
			List<RexLiteral> newTuple = new ArrayList<>();
			for (int i = 0; i < n; i++) {
				if (isDefault[i]) {
					// Default-marked columns get a typed NULL.
					newTuple.add(rb.makeNullLiteral(outFields.get(i).getType()));
					continue;
				}
				RexNode body = stripCasts(proj.get(i));
				// Resolve a column ref against the source tuple; a literal is forwarded
				// as-is (other expressions were rejected above).
				int refIdx = -1;
				if (body instanceof RexInputRef) {
					refIdx = ((RexInputRef) body).getIndex();
				} else if (body instanceof RexFieldAccess) {
					refIdx = ((RexFieldAccess) body).getField().getIndex();
				}
				if (refIdx >= 0) {
					newTuple.add(srcTuple.get(refIdx));
				} else {
					newTuple.add((RexLiteral) body);
				}
			}
			newTuples.add(ImmutableList.copyOf(newTuple));
		}
		Values synthetic = LogicalValues.create(
				input.getCluster(), projRowType, ImmutableList.copyOf(newTuples));
		Set<Integer> defaultCols = new HashSet<>();
		// Indices are output column positions of the projection, not source columns.
		for (int i = 0; i < n; i++) {
			if (isDefault[i]) defaultCols.add(i);
		}
		return new UnwrappedInsert(synthetic, defaultCols);
	}

}
