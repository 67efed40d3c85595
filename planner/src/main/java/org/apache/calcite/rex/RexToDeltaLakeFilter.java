package org.apache.calcite.rex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.SqlTypeName;

/**
 * Walks a {@link RexProgram}'s filter expression tree and emits a Delta Lake
 * {@code PredicateSpec} JSON string.
 *
 * <h3>Delta Lake predicate wire format</h3>
 * <pre>{@code
 * // Column term: the column name as a JSON string
 * "id"
 *
 * // Literal: the raw JSON value
 * 42
 * "hello"
 * true
 * null
 *
 * // Binary comparison predicate — op: "Eq"|"NotEq"|"Lt"|"LtEq"|"Gt"|"GtEq"|"StartsWith"
 * {"Eq": ["id", 42]}
 *
 * // Unary predicate — op: "IsNull"|"NotNull"
 * {"IsNull": "id"}
 *
 * // Set predicate — op: "In"|"NotIn"
 * {"In": ["id", [1, 2]]}
 *
 * // Inexpressible predicate
 * "Unknown"
 * }</pre>
 */
public class RexToDeltaLakeFilter extends RexToDatalakeFilter {

  /**
   * Builds a converter that emits Delta Lake predicate JSON over the given program, using the
   * index-to-name map for field terms.
   */
  public RexToDeltaLakeFilter(
      RelOptCluster cluster,
      RexProgram program,
      Map<Integer, String> fieldIndexNameMap) {
    super(cluster, program, fieldIndexNameMap);
  }

  // ---- Backend hooks ------------------------------------------------------
  @Override protected String emitTerm(String fieldName) {
    // A column term is just the quoted name, e.g. "id", with no object wrapper.
    return makeStr(fieldName);
  }

  @Override protected String emitLiteral(String rawValueJson, SqlTypeName sqlType, RelDataType relType) {
    // The literal is emitted as its raw JSON value; no extra envelope.
    return rawValueJson;
  }

  /**
   * Example: op "LessThan", term "id" and literal 42 give {"Lt": ["id", 42]}. Any op that deltaOp
   * does not map throws IllegalArgumentException.
   */
  @Override protected String emitComparison(String op, String termJson, String literalJson) {
    // Canonical op names are mapped to Delta's names via deltaOp.
    return makeObj(makeKv(deltaOp(op),
        makeArr(Arrays.asList(termJson, literalJson))));
  }

  @Override protected String emitUnary(String deltaOp, String termJson) {
    // op already *is* the Delta type name ("IsNull" / "NotNull").
    return makeObj(makeKv(deltaOp, termJson));
  }

  /**
   * The literals array sits as the second element next to the term, e.g. {"NotIn": ["id", [1,
   * 2]]}.
   */
  @Override protected String emitSet(String deltaOp, String termJson, String literalsArrayJson) {
    return makeObj(makeKv(deltaOp,
        makeArr(Arrays.asList(termJson, literalsArrayJson))));
  }

  @Override protected String emitNot(RexNode child) {
    // No {"Not": <child>} form is emitted; the child is rewritten into its
    // negated form instead (Not of In → NotIn, Not of IsNull → NotNull, etc.).
    return negate(child);
  }

  /**
   * The cause is dropped, so callers get no error and see only "Unknown" in the output.
   */
  @Override protected String onInexpressible(UnsupportedOperationException cause) {
    // Inexpressible predicates degrade to "Unknown" instead of failing.
    return unknown();
  }

  // ---- Delta-specific helpers --------------------------------------------
  private static String unknown() {
    return makeStr("Unknown");
  }

  /** Canonical op name → Delta PredicateSpec type name. Only differs for the
   * ordering comparison operators; the rest match. */
  private static String deltaOp(String canonicalOp) {
    // Only these seven canonical names are accepted. Anything else is an error rather than
    // "Unknown", so new comparison ops must be added here before they can be emitted.
    switch (canonicalOp) {
    case "Eq":            return "Eq";
    case "NotEq":         return "NotEq";
    case "LessThan":      return "Lt";
    case "LessThanOrEq":  return "LtEq";
    case "GreaterThan":   return "Gt";
    case "GreaterThanOrEq": return "GtEq";
    case "StartsWith":    return "StartsWith";
    default:
      throw new IllegalArgumentException("Unknown comparison op: " + canonicalOp);
    }
  }

  /**
   * Negates a logical sub-predicate by producing the equivalent positive form.
   *
   * <p>Negation is modeled as a different predicate type rather than a
   * {@code {"Not": ...}} wrapper. We map each input shape:
   *
   * <ul>
   *   <li>boolean field ref          → NotEq true comparison</li>
   *   <li>Eq/NotEq/Lt/LtEq/Gt/GtEq  → the opposite comparison</li>
   *   <li>IsNull/IsNotNull           → NotNull/IsNull</li>
   *   <li>In/NotIn                   → NotIn/In (i.e. unchanged shape,
   *                                    flipped op)</li>
   *   <li>And/Or                     → De Morgan: child of And gets each
   *                                    child negated and joined with Or,
   *                                    and vice versa</li>
   *   <li>Between                    → OR of two strict comparisons</li>
   *   <li>NOT(x)                     → x</li>
   *   <li>CAST                       → negate the inner</li>
   * </ul>
   *
   * <p>IS_TRUE / IS_FALSE / STARTS_WITH / LIKE (rex form) and unhandled
   * kinds return {@code Unknown}.
   */
  protected String negate(RexNode node) {
    // Local refs are resolved through the program's expression list, so the negation is applied to
    // the referenced expression rather than to the ref itself.
    if (node instanceof RexLocalRef) {
      return negate(program.getExprList().get(((RexLocalRef) node).getIndex()));
    }
    // A bare boolean column is a predicate on its own, so its negation is written as a comparison
    // against true.
    if (isBooleanFieldRef(node)) {
      RexNode trueLit = cluster.getRexBuilder().makeLiteral(true);
      return binaryComparison("NotEq", node, trueLit);
    }
    // Literals, input refs that are not boolean, and other non-call nodes cannot be negated and
    // degrade to "Unknown".
    if (!(node instanceof RexCall)) {
      return unknown();
    }
    RexCall call = (RexCall) node;
    SqlKind kind = call.getKind();
    List<RexNode> ops = call.getOperands();

    switch (kind) {
    case AND: return negateLogical("Or", ops);
    case OR:  return negateLogical("And", ops);
    // Double negation: the operand is emitted as a normal positive predicate.
    case NOT: {
      ensureArity(kind, ops, 1);
      return visitAsPredicate(ops.get(0));
    }
    case IS_NULL:
      return emitUnary("NotNull", termJson(ops.get(0)));
    case IS_NOT_NULL:
      return emitUnary("IsNull", termJson(ops.get(0)));
    // The IN literals are typed from the term with any cast removed, so they match the column's
    // own type.
    case IN: {
      ensureArityAtLeast(kind, ops, 2);
      RexNode term = ops.get(0);
      List<String> literals = literalsFromOperands(ops.subList(1, ops.size()),
          unwrapCast(term).getType());
      return emitSet("NotIn", termJson(term), makeArr(literals));
    }
    case NOT_IN: {
      ensureArityAtLeast(kind, ops, 2);
      RexNode term = ops.get(0);
      List<String> literals = literalsFromOperands(ops.subList(1, ops.size()),
          unwrapCast(term).getType());
      return emitSet("In", termJson(term), makeArr(literals));
    }
    // NOT (x BETWEEN lo AND hi) is x < lo OR x > hi. Both bounds become strict because BETWEEN
    // includes its endpoints.
    case BETWEEN: {
      ensureArity(kind, ops, 3);
      return emitLogical("Or", Arrays.asList(
          binaryComparison("LessThan", ops.get(0), ops.get(1)),
          binaryComparison("GreaterThan", ops.get(0), ops.get(2))
      ));
    }
    // Each comparison maps to its complement, e.g. NOT (a < b) becomes a >= b. The operands keep
    // their order.
    case EQUALS:                  return binaryComparison("NotEq", ops.get(0), ops.get(1));
    case NOT_EQUALS:              return binaryComparison("Eq", ops.get(0), ops.get(1));
    case LESS_THAN:               return binaryComparison("GreaterThanOrEq", ops.get(0), ops.get(1));
    case LESS_THAN_OR_EQUAL:      return binaryComparison("GreaterThan", ops.get(0), ops.get(1));
    case GREATER_THAN:            return binaryComparison("LessThanOrEq", ops.get(0), ops.get(1));
    case GREATER_THAN_OR_EQUAL:   return binaryComparison("LessThan", ops.get(0), ops.get(1));
    // The cast is not emitted; the inner expression is negated in its place.
    case CAST: {
      ensureArity(kind, ops, 1);
      return negate(ops.get(0));
    }
    default:
      return unknown();
    }
  }

  /** De Morgan: ¬(A ∧ B) ≡ ¬A ∨ ¬B; ¬(A ∨ B) ≡ ¬A ∧ ¬B. */
  private String negateLogical(String positiveOp, List<RexNode> ops) {
    // An AND or OR with no operands is rejected rather than given an identity value.
    if (ops.isEmpty()) {
      throw new IllegalArgumentException(positiveOp + " has no operands");
    }
    List<String> children = new ArrayList<>(ops.size());
    for (RexNode o : ops) {
      children.add(negate(o));
    }
    // With a single operand no logical node is emitted; only its negation is returned.
    if (children.size() == 1) {
      return children.get(0);
    }
    // Left fold into binary nodes: for operands A, B, C the result is Or(Or(¬A, ¬B), ¬C).
    String acc = children.get(0);
    for (int i = 1; i < children.size(); i++) {
      acc = emitLogical(positiveOp, Arrays.asList(acc, children.get(i)));
    }
    return acc;
  }
}
