/*
 * Renders SQL text with single-quoted string literals, backslash-escaped embedded quotes,
 * unchanged identifier casing and lenient, case-insensitive settings. The two contexts differ only
 * in how identifiers are quoted, and DEFAULT is a ready instance built on the double-quoting one.
 * Unparsing goes through the base SqlDialect except in two cases. Niladic function-id calls gain
 * empty parentheses. Interval literals are written as INTERVAL 'value' UNIT, with multi-unit
 * qualifiers collapsed into one count of months or milliseconds.
 */
package org.apache.calcite.sql.dialect;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.rel.type.TalrotixTypeSystemImpl;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlIntervalLiteral;
import org.apache.calcite.sql.SqlIntervalQualifier;
import org.apache.calcite.sql.SqlSyntax;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.type.SqlTypeFactoryImpl;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.validate.SqlConformanceEnum;

/**
 * A <code>SqlDialect</code> implementation that use quotes for string literals
 * <code>'...\'...'</code>, and intervals in format
 * <code>INTERVAL 'intervalValue' timeUnit</code>, for example <code>INTERVAL '1' HOUR</code>.
 */
public class TalrotixSqlDialect extends SqlDialect {
  public static final SqlDialect.Context DEFAULT_CONTEXT =
          SqlDialect.EMPTY_CONTEXT
                  .withDatabaseProduct(DatabaseProduct.UNKNOWN)
                  .withUnquotedCasing(Casing.UNCHANGED)
                  .withQuotedCasing(Casing.UNCHANGED)
                  .withCaseSensitive(false)
                  .withConformance(SqlConformanceEnum.LENIENT)
                  .withLiteralQuoteString("'")
                  .withLiteralEscapedQuoteString("\\'")
                  .withIdentifierQuoteString("\"");

  /**
   * Same settings as DEFAULT_CONTEXT except that the identifier quote string is empty, so names
   * are written without surrounding quotes.
   */
  public static final SqlDialect.Context API_CONTEXT =
          SqlDialect.EMPTY_CONTEXT
                  .withDatabaseProduct(DatabaseProduct.UNKNOWN)
                  .withUnquotedCasing(Casing.UNCHANGED)
                  .withQuotedCasing(Casing.UNCHANGED)
                  .withCaseSensitive(false)
                  .withConformance(SqlConformanceEnum.LENIENT)
                  .withLiteralQuoteString("'")
                  .withLiteralEscapedQuoteString("\\'")
                  .withIdentifierQuoteString("");

  public static final SqlDialect DEFAULT = new TalrotixSqlDialect(DEFAULT_CONTEXT);

  //~ Constructors -----------------------------------------------------------

  public TalrotixSqlDialect(SqlDialect.Context context) {
    super(context);
  }

  @Override
  public void unparseCall(SqlWriter writer, SqlCall input, int leftPrec, int rightPrec) {
    // A FUNCTION_ID call with no operands is always written with empty parentheses, so an operator
    // named CURRENT_TIME comes out as CURRENT_TIME().
    if (input.getOperator().getSyntax() == SqlSyntax.FUNCTION_ID && input.operandCount() == 0) {
      writer.print(input.getOperator().getName() + "()");
    } else {
      super.unparseCall(writer, input, leftPrec, rightPrec);
    }
  }

  @Override
  public void unparseSqlIntervalLiteral(
          SqlWriter writer, SqlIntervalLiteral literal, int leftPrec,
          int rightPrec) {
    final SqlIntervalLiteral.IntervalValue interval =
            (SqlIntervalLiteral.IntervalValue) literal.getValue();
    writer.keyword("INTERVAL");
    // The sign is written before the quoted value, so a negative one-hour interval becomes
    // INTERVAL -'1' HOUR.
    if (interval.getSign() == -1) {
      writer.print("-");
    }

    SqlIntervalQualifier qualifier = interval.getIntervalQualifier();
    String start = qualifier.timeUnitRange.startUnit.name();
    // Qualifiers with an end unit, such as YEAR TO MONTH or DAY TO SECOND, are parsed through a
    // RexLiteral into one number; for example '1-2' YEAR TO MONTH becomes '14' MONTH.
    if (qualifier.getEndUnit() != null) {
      RelDataTypeFactory typeFactory = new SqlTypeFactoryImpl(TalrotixTypeSystemImpl.DEFAULT);
      RelDataType type = literal.createSqlType(typeFactory);

      RexLiteral sqlLiteral = RexLiteral.fromJdbcString(
              type, literal.getTypeName(), literal.getValueAs(String.class));

      writer.literal("'" + sqlLiteral.getValue().toString() + "'");
      // Year-month intervals count months, and every other multi-unit interval counts
      // milliseconds; for example '1 02' DAY TO HOUR gives '93600000' MILLISECOND.
      if (literal.getTypeName().getFamily() == SqlTypeFamily.INTERVAL_YEAR_MONTH) {
        writer.keyword("MONTH");
      } else {
        writer.keyword("MILLISECOND");
      }
    } else {
      // Single-unit intervals keep their original text, followed by the start unit name, as in '3'
      // HOUR.
      writer.literal("'" + literal.getValue().toString() + "'");
      writer.keyword(start);
    }
  }
}
