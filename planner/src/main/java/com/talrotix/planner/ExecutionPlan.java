/*
 * Carries the result of planning one statement. It holds the endpoint operator list, the logical
 * and final plans, the referenced base tables and views, the tables to clear, the newly created
 * objects and the statement kind. It also holds request details attached after construction, such
 * as the parsed SQL, parameter JSON and name mapping, the dynamic-parameter count, warnings and
 * procedure data. Every field except isParametrized can be replaced through a setter.
 */
package com.talrotix.planner;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlNode;

public class ExecutionPlan {
  private List<EndpointOperator> relList;
  private List<List<String>> clearTableList;
  private List<String> baseTableList;
  private List<String> baseViewList;
  private List<String> newObjectsList;
  private String stmtKind;
  private RelNode logicalPlan;
  private RelNode plan;
  /**
   * Fixed at construction, and the only field with no setter.
   */
  private final boolean isParametrized;
  private SqlNode parsedSqlNode;
  private List<String> warnings;
  /**
   * Starts at 0 in every constructor path. Only setnDynamicParams changes it.
   */
  private int nDynamicParams;
  private String userQuery;
  private String parametersJson;
  private String paramNameMapping;
  // SQL text of the procedure AST for CREATE PROCEDURE; null for other statements.
  private String procedureAst;
  // Orchestration mode for CREATE PROCEDURE; null for other statements.
  private String procedureMode;
  private RelDataType finalRowType;

  /**
   * Lists are stored by reference without copying. Warnings always start as a new empty list, so
   * getWarnings never returns null.
   */
  public ExecutionPlan(String userQuery, List<EndpointOperator> relList,
                       List<List<String>> clearTableList,
                       List<String> baseTableList,
                       List<String> baseViewList,
                       List<String> newObjectsList,
                       String stmtKind, RelNode logicalPlan,
                       RelNode plan, RelDataType finalRowType, boolean isParametrized) {
    this.userQuery = userQuery;
    this.relList = relList;
    this.clearTableList = clearTableList;
    // The setter only assigns, so routing through it behaves the same as a direct field
    // assignment.
    setBaseTableList(baseTableList);
    this.baseViewList = baseViewList;
    setNewObjectsList(newObjectsList);
    this.stmtKind = stmtKind;
    this.logicalPlan = logicalPlan;
    this.plan = plan;
    this.isParametrized = isParametrized;
    this.warnings = new ArrayList<>();
    this.nDynamicParams = 0;
    this.finalRowType = finalRowType;
  }

  /**
   * Shortcut for plans that have only operators: the user query is "", all base, view and clear
   * lists and both plans are null, and the plan is not parametrized.
   */
  public static ExecutionPlan of(List<EndpointOperator> relList, List<String> newObjectsList,
                                 String stmtKind) {
    return new ExecutionPlan("", relList, null, null, null,
        newObjectsList, stmtKind, null, null, null, false);
  }

  /**
   * Same as the other of, but also records the final row type.
   */
  public static ExecutionPlan of(List<EndpointOperator> relList, List<String> newObjectsList,
                                 String stmtKind, RelDataType finalRowType) {
    return new ExecutionPlan("", relList, null, null, null,
        newObjectsList, stmtKind, null, null, finalRowType, false);
  }

  public List<EndpointOperator> getRelList() {
    return relList;
  }

  public RelDataType getFinalRowType() {
    return finalRowType;
  }

  public void setStmtKind(String stmtKind) {
    this.stmtKind = stmtKind;
  }

  public String getStmtKind() {
    return stmtKind;
  }

  public void setRelList(List<EndpointOperator> relList) {
    this.relList = relList;
  }

  /**
   * Returns a new empty list when none was set. Items added to that list are not stored in the
   * plan, so use setClearTableList to keep them.
   */
  public List<List<String>> getClearTableList() {
    return clearTableList == null ? new ArrayList<>() : clearTableList;
  }

  public List<String> getBaseTableList() {
    return baseTableList;
  }

  public void setBaseViewList(List<String> baseViewList) {
    this.baseViewList = baseViewList;
  }

  public void setClearTableList(List<List<String>> clearTableList) {
    this.clearTableList = clearTableList;
  }

  public RelNode getPlan() {
    return plan;
  }

  public RelNode getLogicalPlan() {
    return logicalPlan;
  }

  public void setPlan(RelNode newPlan) {
    this.plan = newPlan;
  }

  public void setLogicalPlan(RelNode newPlan) {
    this.logicalPlan = newPlan;
  }

  public boolean isParametrized() {
    return isParametrized;
  }

  public void setBaseTableList(List<String> baseTableList) {
    this.baseTableList = baseTableList;
  }

  public List<String> getBaseViewList() {
    return baseViewList;
  }

  public void setParsedSqlNode(SqlNode parsedSqlNode) {
    this.parsedSqlNode = parsedSqlNode;
  }

  public void setParametersJson(String parametersJson) {
    this.parametersJson = parametersJson;
  }

  /**
   * Appends rather than replaces, and removes duplicates only within the incoming list. For
   * example, stored ["a"] plus ["a","b","a"] gives ["a","a","b"]. A null argument throws
   * NullPointerException.
   */
  public void setWarnings(List<String> warnings) {
    this.warnings.addAll(warnings.stream()
        .distinct()
        .collect(Collectors.toList()));
  }

  public void setUserQuery(String userQuery) {
    this.userQuery = userQuery;
  }

  public SqlNode getParsedSqlNode() {
    return parsedSqlNode;
  }

  /**
   * Returns the stored list itself, so changes made by the caller show up in this plan.
   */
  public List<String> getWarnings() {
    return warnings;
  }

  public void setNewObjectsList(List<String> newObjectsList) {
    this.newObjectsList = newObjectsList;
  }

  public List<String> getNewObjectsList() {
    return newObjectsList;
  }

  /**
   * Holds any count given; nothing checks it against the parsed SQL.
   */
  public void setnDynamicParams(int nDynamicParams) {
    this.nDynamicParams = nDynamicParams;
  }

  public int getnDynamicParams() {
    return nDynamicParams;
  }

  public String getUserQuery() {
    return userQuery;
  }

  public void setParamNameMapping(String paramNameMapping) {
    this.paramNameMapping = paramNameMapping;
  }

  public String getParamNameMapping() {
    return paramNameMapping;
  }

  public void setProcedureAst(String procedureAst) {
    this.procedureAst = procedureAst;
  }

  public String getProcedureAst() {
    return procedureAst;
  }

  public void setProcedureMode(String procedureMode) {
    this.procedureMode = procedureMode;
  }

  public String getProcedureMode() {
    return procedureMode;
  }

  public String getParametersJson() {
    return parametersJson;
  }
}
