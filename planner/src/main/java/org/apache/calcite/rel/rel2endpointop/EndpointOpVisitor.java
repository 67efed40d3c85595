/*
 * Visitor over endpoint operators, with one overload for each listed operator type plus a generic
 * EndpointOperator fallback. Which overload runs is fixed at compile time by the static type that
 * each operator's accept passes.
 */
package org.apache.calcite.rel.rel2endpointop;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface EndpointOpVisitor {

  /**
   * Interface fields are implicitly static and final, so every implementor shares this one logger.
   */
  Logger logger = LoggerFactory.getLogger(EndpointOpVisitor.class);
  void visit(AggregateOp operator );
  void visit(AppendRecordsOp operator );
  void visit( ClearTableOp operator );
  void visit(CreateProjectionOp operator );
  void visit(CreateTableOp operator );
  void visit(CreateTypeOp operator );
  void visit(DeleteRecordsOp operator );
  void visit(EndpointOperator operator );
  void visit(FilterOp operator );
  void visit(GetRecordsByColumnOp operator );
  void visit(InsertRecordsOp operator );
  void visit(JoinOp operator);
  void visit(SetOp operator );
  void visit(ScanOp operator );
  void visit(UpdateRecordsOp operator);
}
