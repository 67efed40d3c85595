package com.talrotix.planner;
import com.midadex.protocol.ShowModelResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.util.SqlShuttle;

public class QueryRewriteUtils {

	// Collects the literal MODEL_NAME of every GENERATE_EMBEDDINGS call that has no DIMENSIONS argument.
	private static void collectEmbeddingModelsWithoutDimensions(SqlNode node, Set<String> modelNames) {
		if (node instanceof SqlCall) {
			SqlCall call = (SqlCall) node;

			if (call.getOperator().getName().equalsIgnoreCase("GENERATE_EMBEDDINGS")) {
				boolean hasDimensions = false;
				String modelName = null;

				for (SqlNode operand : call.getOperandList()) {
					if (operand instanceof SqlCall &&
							((SqlCall) operand).getOperator().getKind() == SqlKind.ARGUMENT_ASSIGNMENT) {
						SqlCall assignment = (SqlCall) operand;
						// Calcite stores a named argument as (value, name), so the name is operand
						// 1 and the value operand 0; the call built below uses the same order.
						String paramName = ((SqlNode) assignment.getOperandList().get(1)).toString();
						if (paramName.equalsIgnoreCase("DIMENSIONS")) {
							hasDimensions = true;
						} else if (paramName.equalsIgnoreCase("MODEL_NAME")) {
							SqlNode value = assignment.getOperandList().get(0);
							if (value instanceof SqlLiteral) {
								// Only literal model names count; a name given by an expression or
								// parameter is never looked up.
								modelName = ((SqlLiteral) value).getValueAs(String.class);
							}
						}
					}
				}

				if (!hasDimensions && modelName != null) {
					modelNames.add(modelName);
				}
			}

			for (SqlNode operand : call.getOperandList()) {
				// Optional operand slots can be null.
				if (operand != null) {
					collectEmbeddingModelsWithoutDimensions(operand, modelNames);
				}
			}
		} else if (node instanceof SqlNodeList) {
			for (SqlNode child : (SqlNodeList) node) {
				if (child != null) {
					collectEmbeddingModelsWithoutDimensions(child, modelNames);
				}
			}
		}
	}

	// Adds a DIMENSIONS argument, taken from the model's remote_model_dimensions option,
	// to GENERATE_EMBEDDINGS calls that lack one; on any lookup failure the query is returned unchanged.
	private static SqlNode rewriteGenerateEmbeddingsDimensions(SqlNode sqlQuery, Map<String, String> connectionOptions) {
		// The set removes duplicate names and keeps first-seen order for the request.
		Set<String> modelsNeeded = new LinkedHashSet<>();
		collectEmbeddingModelsWithoutDimensions(sqlQuery, modelsNeeded);

		if (modelsNeeded.isEmpty()) {
			return sqlQuery;
		}

		Map<String, Integer> modelDimensions = new HashMap<>();
		try {
			ShowModelResponse response = MetadataUtils.showModels(new ArrayList<>(modelsNeeded), new HashMap<>(), connectionOptions);
			if (response != null && response.getModelNames() != null) {
				for (int i = 0; i < response.getModelNames().size(); i++) {
					String name = response.getModelNames().get(i);
					// Options are matched to names by index, so the two response lists must run in
					// parallel.
					Map<String, String> opts = response.getOptions().get(i);
					if (opts != null && opts.containsKey("remote_model_dimensions")) {
						try {
							// A non-numeric value skips only that model. For example, "768"
							// becomes DIMENSIONS => 768.
							modelDimensions.put(name, Integer.parseInt(opts.get("remote_model_dimensions")));
						} catch (NumberFormatException ignored) {
						}
					}
				}
			}
		} catch (Exception e) {
			return sqlQuery;
		}

		if (modelDimensions.isEmpty()) {
			return sqlQuery;
		}

		return sqlQuery.accept(new SqlShuttle() {
			@Override
			public SqlNode visit(SqlCall call) {
				// Children are rewritten first, so a GENERATE_EMBEDDINGS nested inside another one
				// gets its own DIMENSIONS before the outer call is checked.
				SqlCall visited = (SqlCall) super.visit(call);

				if (!visited.getOperator().getName().equalsIgnoreCase("GENERATE_EMBEDDINGS")) {
					return visited;
				}

				boolean hasDimensions = false;
				String modelName = null;
				for (SqlNode operand : visited.getOperandList()) {
					if (operand instanceof SqlCall &&
							((SqlCall) operand).getOperator().getKind() == SqlKind.ARGUMENT_ASSIGNMENT) {
						String paramName = ((SqlNode) ((SqlCall) operand).getOperandList().get(1)).toString();
						if (paramName.equalsIgnoreCase("DIMENSIONS")) {
							hasDimensions = true;
						} else if (paramName.equalsIgnoreCase("MODEL_NAME")) {
							SqlNode value = ((SqlCall) operand).getOperandList().get(0);
							if (value instanceof SqlLiteral) {
								modelName = ((SqlLiteral) value).getValueAs(String.class);
							}
						}
					}
				}

				// Each call is checked again because the same model can appear both with and
				// without DIMENSIONS. Models that are missing from the response are left as they
				// are.
				if (!hasDimensions && modelName != null && modelDimensions.containsKey(modelName)) {
					int dims = modelDimensions.get(modelName);
					SqlNode dimValue = SqlLiteral.createExactNumeric(String.valueOf(dims), SqlParserPos.ZERO);
					SqlNode dimName = new SqlIdentifier("DIMENSIONS", SqlParserPos.ZERO);
					SqlNode dimAssignment = SqlStdOperatorTable.ARGUMENT_ASSIGNMENT.createCall(SqlParserPos.ZERO, dimValue, dimName);

					List<SqlNode> newOperands = new ArrayList<>(visited.getOperandList());
					newOperands.add(dimAssignment);

					// DIMENSIONS is added last, so the other arguments keep their positions.
					return visited.getOperator().createCall(visited.getParserPosition(), newOperands);
				}

				return visited;
			}
		});
	}

}
