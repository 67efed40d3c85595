package org.apache.calcite.rex;

import java.util.Collections;
import java.util.Map;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.type.SqlTypeName;

/**
 * Walks a {@link RexProgram}'s filter expression tree and emits an Iceberg
 * predicate JSON string.
 *
 * <h3>Iceberg predicate wire format</h3>
 * <pre>{@code
 * // Column reference
 * {"name": "id"}
 *
 * // Literal value (type is required)
 * {"type": "int",     "literal": 42}
 * {"type": "long",    "literal": 9876543210}
 * {"type": "float",   "literal": 3.14}
 * {"type": "double",  "literal": 2.718}
 * {"type": "boolean", "literal": true}
 * {"type": "string",  "literal": "hello"}
 * {"type": "date",        "literal": "2024-01-15"}   // ISO-8601 date
 * {"type": "time",        "literal": "13:20:56"}
 * {"type": "timestamp",   "literal": "2024-01-15T13:20:56"}
 * {"type": "timestamptz", "literal": "2024-01-15T13:20:56+00:00"}
 * {"type": "binary",  "literal": "00ff"}            // hex string
 * {"type": "decimal", "literal": "123.45"}          // decimal string
 *
 * // Binary predicate
 * {"Binary":  {"op": "Eq",   "term": {"name": "id"}, "literal": {"type": "int", "literal": 1}}}
 *
 * // Set predicate (In, NotIn)
 * {"Set":     {"op": "In",   "term": {"name": "id"}, "literals": [...]}}
 *
 * // Unary predicate (IsNull, NotNull)
 * {"Unary":   {"op": "IsNull", "term": {"name": "id"}}}
 * }</pre>
 */
public class RexToIcebergFilter extends RexToDatalakeFilter {

  /**
   * Builds a converter that emits Iceberg predicate JSON over the given program, using the
   * index-to-name map for field terms.
   */
  public RexToIcebergFilter(
      RelOptCluster cluster,
      RexProgram program,
      Map<Integer, String> fieldIndexNameMap) {
    super(cluster, program, fieldIndexNameMap);
  }

  // ---- Backend hooks ------------------------------------------------------
  @Override protected String emitTerm(String fieldName) {
    return makeObj(makeKv("name", makeStr(fieldName)));
  }

  /**
   * toIcebergType throws UnsupportedOperationException for SQL types it does not map, so this hook
   * can fail for some literals.
   */
  @Override protected String emitLiteral(String rawValueJson, SqlTypeName sqlType, RelDataType relType) {
    // Each literal carries an explicit type tag next to its JSON value.
    return makeObj(
        makeKv("type", makeStr(toIcebergType(sqlType, relType))),
        makeKv("literal", rawValueJson));
  }

  /**
   * The canonical op name is written unchanged, e.g. "LessThan". No renaming is done here, unlike
   * the Delta form.
   */
  @Override protected String emitComparison(String op, String termJson, String literalJson) {
    return makeObj(makeKv("Binary", makeObj(
        makeKv("op",      makeStr(op)),
        makeKv("term",    termJson),
        makeKv("literal", literalJson))));
  }

  /**
   * The parameter is named deltaOp, but its value is written as the Iceberg unary op ("IsNull" /
   * "NotNull").
   */
  @Override protected String emitUnary(String deltaOp, String termJson) {
    return makeObj(makeKv("Unary", makeObj(
        makeKv("op",   makeStr(deltaOp)),
        makeKv("term", termJson))));
  }

  @Override protected String emitSet(String op, String termJson, String literalsArrayJson) {
    return makeObj(makeKv("Set", makeObj(
        makeKv("op",       makeStr(op)),
        makeKv("term",     termJson),
        makeKv("literals", literalsArrayJson))));
  }

  /**
   * Negation keeps an explicit Not node around the child's positive form, instead of rewriting the
   * child.
   */
  @Override protected String emitNot(RexNode child) {
    return emitLogical("Not", Collections.singletonList(visitAsPredicate(child)));
  }

  /**
   * Any part of a filter that cannot be expressed fails the whole conversion. No partial or
   * "Unknown" predicate is emitted.
   */
  @Override protected String onInexpressible(UnsupportedOperationException cause) {
    // Re-throw so the caller surfaces the error rather than silently
    // substituting a no-op predicate.
    throw cause;
  }

  // ---- Iceberg-specific helpers ------------------------------------------

  /**
   * Maps Calcite SQL type names to Iceberg type strings used in predicate literals.
   * Throws {@link UnsupportedOperationException} for types Iceberg's predicate format
   * does not represent (interval, multiset, struct, etc.).
   */
  private static String toIcebergType(SqlTypeName sqlType, RelDataType relType) {
    // Narrow integer types widen to "int", and FLOAT and REAL both map to "float". A TINYINT
    // literal is therefore emitted as {"type": "int", ...}.
    switch (sqlType) {
      case BOOLEAN:   return "boolean";
      case TINYINT:
      case SMALLINT:
      case INTEGER:   return "int";
      case BIGINT:    return "long";
      case FLOAT:
      case REAL:      return "float";
      case DOUBLE:    return "double";
      case DECIMAL:   return "decimal";
      case CHAR:
      case VARCHAR:   return "string";
      case DATE:      return "date";
      case TIME:      return "time";
      case TIMESTAMP: return "timestamp";
      // Only the local-time-zone timestamp maps to "timestamptz"; plain TIMESTAMP is "timestamp".
      case TIMESTAMP_WITH_LOCAL_TIME_ZONE: return "timestamptz";
      case BINARY:
      case VARBINARY: return "binary";
      default:
        throw new UnsupportedOperationException(
            "SQL type " + sqlType + " is not representable in Iceberg predicate JSON");
    }
  }
}
