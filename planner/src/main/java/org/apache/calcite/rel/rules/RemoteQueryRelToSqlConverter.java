/*
 * Turns relational expressions into SQL. A scan of a table whose qualified name appears in the
 * supplied map is emitted as a derived table: the mapped query text, written through a special
 * operator, aliased with the last part of the table name. Semi and anti joins become a WHERE [NOT]
 * EXISTS (SELECT 1 ...) predicate attached to the left input's select.
 */
package org.apache.calcite.rel.rules;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.rel2sql.RelToSqlConverter;
import org.apache.calcite.rel.rel2sql.SqlImplementor;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.validate.SqlValidatorUtil;
import org.apache.calcite.util.Util;

/**
 * Converts relational expressions to SQL, rendering scans of tables that map to
 * remote queries as derived tables over the remote query text.
 */
public class RemoteQueryRelToSqlConverter extends RelToSqlConverter {
  /**
   * Keyed by the full qualified table name list, e.g. [S, T].
   */
  private final Map<List<String>, String> remoteQueries;

  public RemoteQueryRelToSqlConverter(SqlDialect dialect, Map<List<String>, String> remoteQueries) {
    super(dialect);
    this.remoteQueries = remoteQueries;
  }

  @Override
  public Result visit(TableScan scan) {
    List<String> name = scan.getTable().getQualifiedName();
    // The lookup needs the whole qualified-name list to match; any other scan is converted
    // normally.
    String remoteQuery = remoteQueries.get(name);
    if (remoteQuery == null) {
      return super.visit(scan);
    }
    // Builds REMOTE_QUERY('text') AS T for name [S, T]; unparsing prints the text in parentheses
    // before the alias.
    SqlNode derivedTable =
        SqlStdOperatorTable.AS.createCall(SqlParserPos.ZERO, RemoteQueryOperator.INSTANCE
            .createCall(SqlParserPos.ZERO,
                SqlLiteral.createCharString(remoteQuery, SqlParserPos.ZERO)),
            new SqlIdentifier(Util.last(name), SqlParserPos.ZERO));
    // Tagging the result with Clause.FROM lets later clauses treat the derived table as a FROM
    // item.
    return result(derivedTable, ImmutableList.of(Clause.FROM), scan, null);
  }

  @Override
  protected Result visitAntiOrSemiJoin( final Join join ) {
    final SqlNode leftFrom = visitInput( join, 0 ).asFrom();
    // The EXISTS rewrite needs an alias to qualify left columns; without one, the inherited
    // conversion is used.
    String alias = SqlValidatorUtil.alias( leftFrom );
    if (alias == null) {
      return super.visitAntiOrSemiJoin( join );
    }
    RelDataType leftType = join.getLeft().getRowType();
    // Mapping the alias to the left row type makes the condition refer to left columns through
    // that alias.
    Result leftContext = result(leftFrom, ImmutableList.of(Clause.FROM), null, leftType,
        ImmutableMap.of(alias, leftType));
    final Result rightResult = visitInput( join, 1 ).resetAlias();
    SqlSelect sqlSelect = leftContext.asSelect();
    SqlNode sqlCondition = convertConditionToSqlNode( join.getCondition(),
        leftContext.qualifiedContext(), rightResult.qualifiedContext() );
    // The subquery only tests for existence, so its select list is the literal 1.
    SqlNodeList one = new SqlNodeList( ImmutableList.of( SqlLiteral.createExactNumeric("1", POS) ), POS );
    SqlSelect wherExistsSqlSelect;
    SqlNode subSelect = rightResult.asFrom();
    // A right input that already renders as a SELECT is changed in place: its select list becomes
    // 1, and any existing WHERE is ANDed with the join condition.
    if ( subSelect.getKind() == SqlKind.SELECT) {
      wherExistsSqlSelect = ( (SqlSelect)subSelect );
      wherExistsSqlSelect.setSelectList( one );
      if ( wherExistsSqlSelect.getWhere() != null ) {
        sqlCondition = SqlStdOperatorTable.AND.createCall(POS, wherExistsSqlSelect.getWhere(), sqlCondition);
      }
      wherExistsSqlSelect.setWhere( sqlCondition );
    } else {
      // Any other right FROM item is wrapped as SELECT 1 FROM item WHERE condition.
      wherExistsSqlSelect = new SqlSelect( POS, null, one, subSelect,
          sqlCondition, null, null, null, null, null, null, null, null);
    }
    sqlCondition = SqlStdOperatorTable.EXISTS.createCall(POS, wherExistsSqlSelect);
    if (join.getJoinType() == JoinRelType.ANTI) {
      // An anti join keeps left rows with no matching right row, hence NOT EXISTS.
      sqlCondition = SqlStdOperatorTable.NOT.createCall(POS, sqlCondition);
    }
    if ( sqlSelect.getWhere() != null ) {
      // An existing left WHERE is kept and ANDed with the EXISTS predicate.
      sqlCondition = SqlStdOperatorTable.AND.createCall(POS, sqlSelect.getWhere(), sqlCondition );
    }
    sqlSelect.setWhere( sqlCondition );
    return result(sqlSelect, ImmutableList.of(Clause.FROM), join, null);
  }

  static final class RemoteQueryOperator extends SqlSpecialOperator {
    static final RemoteQueryOperator INSTANCE = new RemoteQueryOperator();

    private RemoteQueryOperator() {
      // Registered with kind OTHER and precedence 100.
      super("REMOTE_QUERY", SqlKind.OTHER, 100);
    }

    @Override public void unparse(
        SqlWriter writer,
        SqlCall call,
        int leftPrec,
        int rightPrec) {
      // The operand is the character literal built in visit(TableScan).
      String remoteQuery = ((SqlLiteral) call.operand(0)).getValueAs(String.class);
      writer.print("( "+remoteQuery+")");
      // Forces a space before the following AS alias.
      writer.setNeedWhitespace(true);
    }
  }
}
