/*
 * Turns the inputs and parameters of table functions into strings and endpoint operators. Cursor
 * operands become graph-input entries of the form "table.column AS name". When a setting allows, a
 * simple projection is folded so its source table is read directly. String-literal parameters are
 * resolved to output table names. Function inputs are forced to materialize, and the virtual_union
 * option is stripped from set operations below an input. The methods share the frame stack, whose
 * depth marks nested table-function context, and relList, which receives the exchange operators
 * created here.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.PlannerSettings;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.commons.lang3.StringUtils;

public class RelToEndpointConverter implements ReflectiveVisitor {
	/**
	 * Only its size is read here: a depth above 2 is treated as a nested table function when
	 * resolving output table names.
	 */
	private final Deque<Frame> stack = new ArrayDeque<>();

	/**
	 * Exchange operators made in materializeInputTables are appended here as well as substituted
	 * into the input list.
	 */
	private final List<EndpointOperator> relList;
	private final PlannerSettings plannerSettings;
	private final RexToStringConverter rexToStringConverter; // Used to get table names for table function parameters.
	private final TalrotixSchema rootSchema;
	private final RelOptCluster relOptCluster;	


	/**
	 * Parse through the cursor operand to discover graph inputs for a graph function.
	 *
	 * @param inputOperatorList list of input operators converted from input to this function
	 * @param tableNames list of table names
	 * @param relNodes List of RelNodes
	 * @param cursorOperand RexCall node
	 * @param projectionsList passed on to nested cursor operands
	 * @return list of graphInputs
	 */
	private List<String> convertCursorOperandToGraphInput(
			List<EndpointOperator> inputOperatorList,
			List<String> tableNames,
			List<RelNode> relNodes,
			RexNode cursorOperand,
			List<List<String>> projectionsList) {

		List<String> graphInputs = new ArrayList<>();

		// A DEFAULT cursor contributes no graph inputs.
		if (((RexCall)cursorOperand).getOperator().getKind() == SqlKind.DEFAULT) {
			return graphInputs;
		}
		// Each operand of INPUT_TABLES is resolved recursively, and groups are separated by an
		// empty entry. For example, groups [a, b] and [c] give [a, b, "", c]. No separator is
		// added while the list is still empty, so a leading empty group leaves no gap.
		if (((RexCall)cursorOperand).getOperator().getName().equalsIgnoreCase("INPUT_TABLES")) {
			for (RexNode inputTablesOperand : ((RexCall)cursorOperand).getOperands()) {
				List<String> input = convertCursorOperandToGraphInput(
						inputOperatorList, tableNames, relNodes, inputTablesOperand, projectionsList);

				// separate the inputs of consecutive cursors with an empty entry
				if (!graphInputs.isEmpty()) {
					graphInputs.add("");
				}
				graphInputs.addAll(input);
			}
		}
		else {
			// Unwrapping the CAST exposes the input reference inside it. Any other operand shape
			// falls through and yields an empty list.
			if (cursorOperand.getKind() == SqlKind.CAST) {
				cursorOperand = ((RexCall) cursorOperand).getOperands().get(0);
			}

			if (cursorOperand instanceof RexInputRef) {
				// The index addresses tableNames, relNodes and inputOperatorList alike, so these
				// lists must be parallel to the function's inputs.
				Integer index = ((RexInputRef) cursorOperand).getIndex();
				String outputTableName = tableNames.get(index);
				int emptyIndex = -1;
				List<String> outputFieldNames = EndpointOpUtil.getColumnNames(relNodes.get(index).getRowType().getFieldList());
				boolean isFolded = false;

				// An input with an empty table name produces no graph inputs.
				if (!outputTableName.isEmpty()) {
					List<String> exprlist = null;
					CreateProjectionOp projectionOp = null;
					RelNode currentRel = relNodes.get(index);
					boolean isTableScan = false;
					boolean isTableLessInput = false;
					boolean isExternalTableScan = false;
					
					// With no converted operators there is nothing to fold, so each column is read
					// by name from outputTableName.
					if (inputOperatorList.size() > 0) {
						EndpointOperator operator = inputOperatorList.get(index);
						// Strips virtual_union from unmaterialized set operations below this input
						// before it is possibly folded.
						removeVirtualUnion(operator);
						if (operator instanceof CreateProjectionOp) {
							projectionOp = (CreateProjectionOp) operator;
							if (currentRel instanceof Calc)
								isTableScan = ((Calc) currentRel).getInput() instanceof TableScan;
							if (isTableScan)
								isExternalTableScan = ((Calc)currentRel).getInput().getTable().unwrap(TalrotixTable.class).isExternalTable();
							// Fold a simple projection over a non-external table scan, or a tableless
							// constants query, into the graph inputs by reading from the projection's input.
							if (plannerSettings.isMergeGraphInputs() && (
									(EndpointOpUtil.isSimpleCalc(currentRel) && isTableScan && !isExternalTableScan) 
									|| projectionOp.isTableLessConstantsQuery()
									|| (currentRel instanceof Calc && projectionOp.isSimpleProjectWithKiDummyConstants() &&
											isTableScan && !isExternalTableScan))) {
								// Folding reads from the projection's input table and replaces the
								// list entry with the projection's input. The caller then sees the
								// projection bypassed, and each column is emitted with its
								// projection expression.
								isFolded = true;
								if (projectionOp.isTableLessConstantsQuery() ) {
									isTableLessInput = true;
									// Literal cast-to-exact-type is switched off for folded
									// tableless input.
									projectionOp.setCastLiteralToExactType(false);
								}
								outputTableName = ((CreateProjectionOp)inputOperatorList.get(index)).getInputTableName();
								inputOperatorList.set(index, projectionOp.getInput());
							}
							// emptyIndex marks the first column whose expression is the empty
							// literal ''. That column yields an empty entry instead of a
							// reference.
							exprlist = projectionOp.getExprList();
							// find the first empty string literal expression
							for (int i = 0; i < exprlist.size(); i++) {				
								if ((exprlist.get(i)).equalsIgnoreCase("''")) {
									emptyIndex = i;
									break;
								}
							}
						}
					}

					// KI_DUMMY columns are dropped. A folded column over table t with expression e
					// and name y gives "t.e AS y". An unfolded column y gives "t.y AS y". Folding
					// indexes the expression list by output position, so the two lists must align.
					for (int i = 0; i < outputFieldNames.size(); i++) {
						if (i != emptyIndex) {
							if (!outputFieldNames.get(i).equalsIgnoreCase("KI_DUMMY")) {
								if (isFolded) {
									if (!isTableLessInput) 
										graphInputs.add(outputTableName + "." + projectionOp.getExprList().get(i) + " AS " + outputFieldNames.get(i));
									else 
										// tableless constant: unescape doubled quotes and wrap in braces
										graphInputs.add("{" + projectionOp.getExprList().get(i).replaceAll("''", "'")+ "}" + " AS " + outputFieldNames.get(i));

								}
								else {
									graphInputs.add(outputTableName + "." + outputFieldNames.get(i) + " AS " + outputFieldNames.get(i));
								}
							}
						}
						else {
							graphInputs.add("");
						}
					}
				}
			}

			
		}

		return graphInputs;
	}

	private String getOutputTableFromStringLiteral(String functionName, String parameterName, String prefixStr, RexNode operand) {
		String outputTable = "";

		// A string literal names the table and a DEFAULT operand leaves it empty; any other
		// operand is rejected.
		if (operand instanceof RexLiteral && SqlTypeFamily.STRING.contains(operand.getType())) {
			// Every single quote is removed, including any inside the name itself.
			outputTable = rexToStringConverter.convertExprToStr(null, operand, null).replaceAll("'", "");
		}
		else if (operand.getKind() != SqlKind.DEFAULT) { // a DEFAULT operand leaves the output table unset
			throw new RuntimeException("Invalid operand specified for " + parameterName + " parameter of " + functionName + " function ");
		}

		// Table-function context means execution as a function is off, or the stack is more than
		// two frames deep.
		boolean isTableFunction = !plannerSettings.isExecuteFunction() || stack.size() > 2;
		if (!outputTable.isEmpty()) {
			if (isTableFunction) {
				throw new RuntimeException(parameterName + " cannot be passed as a parameter to " + functionName + " table function");
			}
			else {
				// qualify an unqualified name with the default schema
				String[] names = StringUtils.split(outputTable, ".");
				// Only a one-part name is qualified. For example, "out" with default schema "s"
				// becomes "s.out", while "a.out" is kept unchanged.
				if (names.length == 1 && !plannerSettings.getDefaultSchema().isEmpty()) {
					 outputTable = plannerSettings.getDefaultSchema() + "." + outputTable;
				}
			}
		}
		else if (isTableFunction) {
			// If execute is a table function then create a default output.
			outputTable = getResultTableId(prefixStr);
		}

		return outputTable;
	}

	/**
	 * Pick the first column that is not KI_DUMMY, geometry, VARCHAR(2000) or variant.
	 * Returns null if there is no such column.
	 */
	private static String pickShardKeyColumn(RelDataType rowType) {
		for (RelDataTypeField field : rowType.getFieldList()) {
			if (field.getName().equalsIgnoreCase("KI_DUMMY")) continue;
			SqlTypeName tn = field.getType().getSqlTypeName();
			if (tn == SqlTypeName.GEOMETRY) continue;
			// Only VARCHAR of precision exactly 2000 is skipped; other lengths remain eligible.
			if (tn == SqlTypeName.VARCHAR && field.getType().getPrecision() == 2000) continue;
			if (tn == SqlTypeName.VARIANT) continue;
			return field.getName();
		}
		return null;
	}

	/**
	 * Each unmaterialized input must be materialized before the table function can read it. A
	 * trivial Calc whose row type equals its input's, over an already materialized operator, is
	 * bypassed: the entry and its table name are swapped for that input's. Other projections and
	 * set operations are flagged for forced materialization. A join is wrapped in a new forced
	 * "Exchange_" projection, which is added to relList and replaces the join entry and its table
	 * name.
	 */
	private void materializeInputTables(List<EndpointOperator> inputOperatorList,
										TableFunctionScan tableFunctionScan,
										List<String> tableNames) {
		int i = 0;
		for (EndpointOperator endpointOperator : inputOperatorList) {
			if (endpointOperator != null && !endpointOperator.isMaterialized()) {
				if (endpointOperator instanceof CreateProjectionOp) {
					// check for trivial project
					if ((tableFunctionScan.getInput(i) instanceof Calc) && (((Calc) tableFunctionScan.getInput(i)).getProgram().isTrivial())
								   && tableFunctionScan.getInput(i).getInput(0).getRowType().equals(tableFunctionScan.getInput(i).getRowType()) 
								   && inputOperatorList.get(i).getInput().isMaterialized()) {
						inputOperatorList.set(i, inputOperatorList.get(i).getInput());
						tableNames.set(i, inputOperatorList.get(i).getOutputTableName());
					} else
						((CreateProjectionOp)endpointOperator).setForceMaterialization(true);
				}
				else if (endpointOperator instanceof SetOp) {
					((SetOp)endpointOperator).setForceMaterialization(true);
				}
				else if (endpointOperator instanceof JoinOp) {
					CreateProjectionOp exchangeOperator =
							new CreateProjectionOp(
									getOperatorId(),
									endpointOperator,
									null,
									endpointOperator.getOutputTableName(),
									getResultTableId("Exchange_"),
									tableFunctionScan.getInputs().get(i).getRowType(),
									null,
									null,
									tableFunctionScan.getInputs().get(i).getRowType(),
									null,
									null,
									plannerSettings,
									false,
									relOptCluster,true,null );
					exchangeOperator.setForceMaterialization(true);
					relList.add(exchangeOperator);
					inputOperatorList.set(i, exchangeOperator);
					tableNames.set(i, exchangeOperator.getOutputTableName());
				}
			}
			// The position advances even for null or materialized entries, keeping it aligned with
			// the scan's inputs.
			i++;
		}
	}

	// Removes the virtual union option from unmaterialized set operations below this operator.
	// Returns false if an unmaterialized scan of a virtual union table is reached.
	boolean removeVirtualUnion(EndpointOperator input) {
		List<EndpointOperator> inputs = new ArrayList<>();
		// A null input counts as success.
		if (input == null) return true;
		boolean result = true;
		
		// Materialized operators end the descent, since nothing below them is revisited.
		if (!input.isMaterialized()) {
			if (input instanceof ScanOp) {
				if (!((ScanOp)input).isMaterialized()) {
					// The scan's input name is split on dots and resolved from the root schema. A
					// virtual-union table stops this branch with false.
					TalrotixTable table = EndpointOpUtil.getQualifiedTable(Arrays.asList(((ScanOp)input).getInputTableName().split("\\.")), rootSchema);
					if (table != null && table.isVirtualUnion()) {
						return false;
					}
				}
			}
			else if (input instanceof SetOp) {
				// A set operation loses its option, and its inputs are not visited.
				input.getOptions().remove("virtual_union");
			}
			else if (input instanceof JoinOp) {
				inputs.addAll(((JoinOp)input).getInputs());
			}
			else {
				inputs.add(input.getInput());
			}
		}
		for (EndpointOperator currentOp: inputs) {
			// The &= keeps visiting every branch even after one returns false, so options are
			// still removed everywhere else.
			result &= removeVirtualUnion(currentOp);
		}
		return result;
	}
}
