package org.apache.calcite.rel.rules;

import com.google.common.collect.ImmutableList;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalTableFunctionScan;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.fun.TalrotixSqlOperatorTable;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.tools.RelBuilderFactory;
import org.immutables.value.Value;

/**
 * Rewrites a {@link LogicalProject} containing one or more
 * {@code GENERATE_EMBEDDING(model, text)} calls into a
 * {@link LogicalJoin} of input table with {@link LogicalTableFunctionScan}
 * on {@code GENERATE_EMBEDDINGS} table-valued UDF.
 *
 * <p>Example: {@code SELECT GENERATE_EMBEDDING('model', z) FROM t} becomes
 * {@code SELECT t.*, g.z_embedding FROM t INNER JOIN
 * TABLE(GENERATE_EMBEDDINGS(CURSOR(SELECT DISTINCT z FROM t), 'z', 'z_embedding',
 * 'model', DEFAULT, DEFAULT)) AS g ON t.z = g.z}.
 *
 * <p>Multiple embedding calls with the same model and dimensions are batched
 * into a single table-valued UDF call. Different models chain additional joins.
 *
 * <p>When the text argument is a column reference, it is used directly as the
 * embedding source. When the text argument is an expression,
 * a virtual column is created in the table-valued UDF's cursor subquery.
 */
@Value.Enclosing
public class TalrotixGenerateEmbeddingRewriteRule
    extends RelRule<TalrotixGenerateEmbeddingRewriteRule.Config>
    implements SubstitutionRule {

  /** Creates a TalrotixGenerateEmbeddingRewriteRule. */
  protected TalrotixGenerateEmbeddingRewriteRule(Config config) {
    super(config);
  }

  /** Deprecated constructor. */
  @Deprecated
  public TalrotixGenerateEmbeddingRewriteRule(RelBuilderFactory relBuilderFactory) {
    this(Config.DEFAULT.withRelBuilderFactory(relBuilderFactory)
        .as(Config.class));
  }

  /** Predicate: does the project contain a GENERATE_EMBEDDING call? */
  public static boolean containsGenerateEmbeddingCall(LogicalProject project) {
    for (RexNode expr : project.getProjects()) {
      if (containsScalarEmbeddingCall(expr)) {
        return true;
      }
    }
    return false;
  }

  /** Recursively checks for GENERATE_EMBEDDING in an expression tree. */
  private static boolean containsScalarEmbeddingCall(RexNode expr) {
    if (expr instanceof RexCall) {
      RexCall call = (RexCall) expr;
      if (call.getOperator().getName().equalsIgnoreCase("GENERATE_EMBEDDING")) {
        return true;
      }
      for (RexNode operand : call.getOperands()) {
        if (containsScalarEmbeddingCall(operand)) {
          return true;
        }
      }
    }
    return false;
  }

  @Override public void onMatch(RelOptRuleCall call) {
    LogicalProject project = call.rel(0);
    RelNode input = project.getInput();
    RelOptCluster cluster = project.getCluster();
    RexBuilder rexBuilder = cluster.getRexBuilder();
    RelDataTypeFactory typeFactory = cluster.getTypeFactory();

    // Collect all GENERATE_EMBEDDING calls from the project expressions
    List<EmbeddingCallInfo> allCalls = new ArrayList<>();
    for (RexNode expr : project.getProjects()) {
      findEmbeddingCalls(expr, allCalls);
    }

    if (allCalls.isEmpty()) {
      return; // no GENERATE_EMBEDDING found, nothing to rewrite
    }

    // Resolve column names: for column-ref text args, use as-is;
    // for expression text args, create a virtual column in a Project.
    RelNode embeddingInput = input; // input to use for TableFunctionScan
    List<RexNode> extraProjectExprs = null;
    List<String> extraProjectNames = null;
    int extraCount = 0;

    for (EmbeddingCallInfo info : allCalls) {
      if (info.textArg instanceof RexInputRef) {
        // Column reference: use directly as text_column
        int idx = ((RexInputRef) info.textArg).getIndex();
        info.resolvedColumnName =
            input.getRowType().getFieldList().get(idx).getName();
      } else {
        // Expression: need a virtual column in a Project subquery
        String tempName = "_emb_input_" + extraCount;
        if (extraProjectExprs == null) {
          extraProjectExprs = new ArrayList<>();
          extraProjectNames = new ArrayList<>();
          // Pass through all existing columns
          for (int i = 0; i < input.getRowType().getFieldCount(); i++) {
            extraProjectExprs.add(rexBuilder.makeInputRef(input, i));
            extraProjectNames.add(
                input.getRowType().getFieldList().get(i).getName());
          }
        }
        extraProjectExprs.add(info.textArg);
        extraProjectNames.add(tempName);
        info.resolvedColumnName = tempName;
        extraCount++;
      }
    }

    // If we have expression text args, build a cursor-subquery Project
    if (extraProjectExprs != null) {
      RelDataTypeFactory.Builder projTypeBuilder = typeFactory.builder();
      for (int i = 0; i < extraProjectExprs.size(); i++) {
        if (i < input.getRowType().getFieldCount()) {
          // Original column - reuse type
          projTypeBuilder.add(input.getRowType().getFieldList().get(i));
        } else {
          // Virtual embedding-input column
          projTypeBuilder.add(
              extraProjectNames.get(i), extraProjectExprs.get(i).getType());
        }
      }
      embeddingInput = LogicalProject.create(
          input, ImmutableList.of(), extraProjectExprs,
          projTypeBuilder.build());
    }

    // Group calls by (model, dimensions) to batch embedding calls.
    // Each model+dimensions group gets ONE TableFunctionScan call.
    // Multiple groups are chained as nested joins.
    LinkedHashMap<String, List<EmbeddingCallInfo>> callsByModel =
        new LinkedHashMap<>();
    for (EmbeddingCallInfo info : allCalls) {
      String groupKey = info.modelName + "|" +
          (info.dimensions != null ? info.dimensions : "default");
      callsByModel.computeIfAbsent(groupKey, k -> new ArrayList<>()).add(info);
    }

    // Build the join tree: for each model group, join with table-valued UDF scan
    RelNode currentLeft = embeddingInput;

    for (Map.Entry<String, List<EmbeddingCallInfo>> entry :
        callsByModel.entrySet()) {
      List<EmbeddingCallInfo> calls = entry.getValue();
      String modelName = calls.get(0).modelName;
      Integer groupDimensions = calls.get(0).dimensions;

      // Collect the unique resolved input column names of this group,
      // each with its "_embedding" output column name.
      LinkedHashSet<String> uniqueInputCols = new LinkedHashSet<>();
      List<String> outputColNames = new ArrayList<>();
      for (EmbeddingCallInfo info : calls) {
        if (uniqueInputCols.add(info.resolvedColumnName)) {
          outputColNames.add(info.resolvedColumnName + "_embedding");
        }
      }
      List<String> inputColNames = new ArrayList<>(uniqueInputCols);
      String inputColsStr = String.join(",", inputColNames);
      String outputColsStr = String.join(",", outputColNames);

      // The table-valued UDF reads each distinct text once, so every input
      // row joins exactly one of its rows.
      RelBuilder relBuilder = call.builder();
      RelNode textInput = relBuilder.push(embeddingInput)
          .project(relBuilder.fields(inputColNames)).distinct().build();

      // Build table-valued UDF's row type = input columns + output columns.
      // Output columns are BINARY with the embedding size (default 1024)
      // as precision.
      RelDataTypeFactory.Builder tfRowTypeBuilder = typeFactory.builder();
      for (RelDataTypeField field : textInput.getRowType().getFieldList()) {
        tfRowTypeBuilder.add(field);
      }
      int embeddingSize = groupDimensions != null ? groupDimensions : 1024;
      for (String outName : outputColNames) {
        // No embedding is made for a null text, so it is nullable where its text is.
        tfRowTypeBuilder.add(outName, SqlTypeName.BINARY, embeddingSize).nullable(textInput.getRowType()
            .getFieldList().get(outputColNames.indexOf(outName)).getType().isNullable());
      }
      RelDataType tfRowType = tfRowTypeBuilder.build();

      // table-valued UDF operands:
      // GENERATE_EMBEDDINGS(CURSOR(subquery), input_cols, output_cols,
      //                     model_name, dimensions, field_keys)
      RexNode cursorRef = rexBuilder.makeCast(
          typeFactory.createSqlType(SqlTypeName.CURSOR),
          rexBuilder.makeInputRef(textInput.getRowType(), 0));
      List<RexNode> funcOperands = new ArrayList<>();
      funcOperands.add(cursorRef);
      funcOperands.add(rexBuilder.makeLiteral(inputColsStr));
      funcOperands.add(rexBuilder.makeLiteral(outputColsStr));
      funcOperands.add(rexBuilder.makeLiteral(modelName));
      if (groupDimensions != null) {
        funcOperands.add(rexBuilder.makeExactLiteral(
            java.math.BigDecimal.valueOf(groupDimensions)));
      } else {
        funcOperands.add(rexBuilder.makeCall(SqlStdOperatorTable.DEFAULT));
      }
      funcOperands.add(rexBuilder.makeCall(SqlStdOperatorTable.DEFAULT)); // fieldKeys

      // Build table-valued UDF call
      RexNode funcCall = rexBuilder.makeCall(
          TalrotixSqlOperatorTable.GENERATE_EMBEDDINGS,
          funcOperands.toArray(new RexNode[0]));

      RelNode tableFuncScan = LogicalTableFunctionScan.create(
          cluster, ImmutableList.of(textInput), funcCall,
          null, tfRowType, null);

      // Build join condition: currentLeft.col = tableFuncScan.inputCol
      // for each input column in this group
      int currentLeftFieldCount = currentLeft.getRowType().getFieldCount();

      List<RexNode> joinConditions = new ArrayList<>();
      for (String textCol : inputColNames) {
        int leftIdx = findFieldIndex(currentLeft.getRowType(), textCol);
        int rightIdx = findFieldIndex(tableFuncScan.getRowType(), textCol);

        if (leftIdx >= 0 && rightIdx >= 0) {
          RexInputRef leftRef = new RexInputRef(leftIdx,
              currentLeft.getRowType().getFieldList().get(leftIdx).getType());
          RexInputRef rightRef = new RexInputRef(
              currentLeftFieldCount + rightIdx,
              tableFuncScan.getRowType().getFieldList()
                  .get(rightIdx).getType());
          // A null text matches the UDF's row of the null text, so its row is kept.
          joinConditions.add(rexBuilder.makeCall(leftRef.getType().isNullable()
              ? SqlStdOperatorTable.IS_NOT_DISTINCT_FROM : SqlStdOperatorTable.EQUALS, leftRef, rightRef));
        }
      }

      RexNode joinCondition;
      if (joinConditions.isEmpty()) {
        joinCondition = rexBuilder.makeLiteral(true);
      } else {
        joinCondition = RexUtil.composeConjunction(rexBuilder, joinConditions);
      }

      RelNode joinNode = LogicalJoin.create(
          currentLeft, tableFuncScan, ImmutableList.of(),
          joinCondition, new HashSet<>(), JoinRelType.INNER);

      // Map each embedding call to its output column in the joined result.
      // Output columns are always the last outputColNames.size() columns
      // of the TABLE function scan (the input columns come first).
      int embStartInRight = tableFuncScan.getRowType().getFieldCount()
          - outputColNames.size();
      for (EmbeddingCallInfo info : calls) {
        int colIdx = inputColNames.indexOf(info.resolvedColumnName);
        info.outputColumnIndex = currentLeftFieldCount + embStartInRight
            + colIdx;
      }

      currentLeft = joinNode;
    }

    RelNode joinResult = currentLeft;

    // Build the new projection: replace GENERATE_EMBEDDING calls with
    // references to the corresponding embedding output column
    List<RexNode> newProjectExprs = new ArrayList<>();
    for (RexNode expr : project.getProjects()) {
      newProjectExprs.add(
          replaceEmbeddingCalls(expr, rexBuilder, joinResult, allCalls));
    }

    RelDataTypeFactory.Builder newRowTypeBuilder = typeFactory.builder();
    List<RelDataTypeField> origFields = project.getRowType().getFieldList();
    for (int i = 0; i < newProjectExprs.size(); i++) {
      newRowTypeBuilder.add(origFields.get(i).getName(),
          newProjectExprs.get(i).getType());
    }

    RelNode newProject = LogicalProject.create(
        joinResult, project.getHints(), newProjectExprs,
        newRowTypeBuilder.build());

    call.transformTo(newProject);
  }

  /** Finds a field index by name in a row type. */
  private int findFieldIndex(RelDataType rowType, String fieldName) {
    List<RelDataTypeField> fields = rowType.getFieldList();
    for (int i = 0; i < fields.size(); i++) {
      if (fields.get(i).getName().equalsIgnoreCase(fieldName)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Recursively find GENERATE_EMBEDDING calls in an RexNode tree.
   */
  private void findEmbeddingCalls(RexNode expr, List<EmbeddingCallInfo> calls) {
    if (expr instanceof RexCall) {
      RexCall rexCall = (RexCall) expr;

      if (rexCall.getOperator().getName().equalsIgnoreCase("GENERATE_EMBEDDING")) {
        EmbeddingCallInfo info = new EmbeddingCallInfo();
        info.modelName = ((RexLiteral) rexCall.getOperands().get(0))
            .getValueAs(String.class);
        info.textArg = rexCall.getOperands().get(1);

        // Check for optional dimensions argument (3-arg call)
        if (rexCall.getOperands().size() > 2) {
          RexNode dimArg = rexCall.getOperands().get(2);
          if (dimArg instanceof RexLiteral) {
            info.dimensions = ((RexLiteral) dimArg).getValueAs(Integer.class);
          }
        }

        info.originalCall = rexCall;

        calls.add(info);
      } else {
        // Check operands recursively (e.g., inside COALESCE)
        for (RexNode operand : rexCall.getOperands()) {
          findEmbeddingCalls(operand, calls);
        }
      }
    }
  }

  /**
   * Replace GENERATE_EMBEDDING calls with references to the joined result columns.
   */
  private RexNode replaceEmbeddingCalls(RexNode expr, RexBuilder rexBuilder,
      RelNode joinResult, List<EmbeddingCallInfo> allCalls) {
    if (expr instanceof RexCall) {
      RexCall rexCall = (RexCall) expr;

      if (rexCall.getOperator().getName().equalsIgnoreCase("GENERATE_EMBEDDING")) {
        // Find the matching call info by original call (result RexCall)
        for (EmbeddingCallInfo info : allCalls) {
          if (info.originalCall == rexCall) {
            return rexBuilder.makeInputRef(
                joinResult.getRowType().getFieldList()
                    .get(info.outputColumnIndex).getType(),
                info.outputColumnIndex);
          }
        }
      }

      // Recursively process operands
      List<RexNode> newOperands = new ArrayList<>();
      boolean changed = false;
      for (RexNode operand : rexCall.getOperands()) {
        RexNode newOperand = replaceEmbeddingCalls(
            operand, rexBuilder, joinResult, allCalls);
        newOperands.add(newOperand);
        if (newOperand != operand) {
          changed = true;
        }
      }

      if (changed) {
        return rexCall.clone(rexCall.getType(), newOperands);
      }
    }

    return expr;
  }

  /** Information about a GENERATE_EMBEDDING call found in the project. */
  private static class EmbeddingCallInfo {
    String modelName;
    RexNode textArg;
    Integer dimensions;
    String resolvedColumnName;  // actual column name passed to Talrotix
    int outputColumnIndex = -1;
    RexCall originalCall;
  }

  /** Rule configuration. */
  @Value.Immutable
  public interface Config extends RelRule.Config {
    Config DEFAULT = ImmutableTalrotixGenerateEmbeddingRewriteRule.Config.of()
        .withOperandSupplier(b ->
            b.operand(LogicalProject.class)
                .predicate(TalrotixGenerateEmbeddingRewriteRule::containsGenerateEmbeddingCall)
                .anyInputs())
        .as(Config.class);

    @Override default TalrotixGenerateEmbeddingRewriteRule toRule() {
      return new TalrotixGenerateEmbeddingRewriteRule(this);
    }
  }
}
