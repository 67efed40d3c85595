package org.apache.calcite.rel.rel2endpointop;

import com.talrotix.planner.catalog.TalrotixSchema;
import com.talrotix.planner.catalog.TalrotixTable;
import com.talrotix.planner.config.PlannerSettings;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.util.ReflectiveVisitor;

/**
 * Converts relational nodes into endpoint operators.
 */
public class RelToEndpointConverter implements ReflectiveVisitor {

	private final List<EndpointOperator> relList;

	private final PlannerSettings plannerSettings;

	private final TalrotixSchema rootSchema;

	private final RelOptCluster relOptCluster;

	/**
	 * Ensures that every input of a table function is materialized. A trivial projection over a
	 * materialized table is replaced by that table, other projections and set operations are forced
	 * to materialize, and a join is wrapped in a materialized exchange projection.
	 * @param inputOperatorList input operators; index of list is index in table function
	 * @param tableFunctionScan the table function whose inputs are checked
	 * @param tableNames input table names, updated when an input operator is replaced
	 */
	private void materializeInputTables(List<EndpointOperator> inputOperatorList,
										TableFunctionScan tableFunctionScan,
										List<String> tableNames) {
		// i is the position shared by inputOperatorList, tableNames and the scan's inputs, so all
		// three must keep the same order and length.
		int i = 0;
	    // loop on all inputs
		for(EndpointOperator endpointOperator : inputOperatorList) {
			if(endpointOperator != null && !endpointOperator.isMaterialized()) {
				if(endpointOperator instanceof CreateProjectionOp) {
					// verify if projection is redundant
					if(isTrivialCalcOverMaterialized(tableFunctionScan.getInput(i), inputOperatorList.get(i))) {
						// table is directly materialized, replace projection with underlying materialized table
						inputOperatorList.set(i, inputOperatorList.get(i).getInput());
						// Read after the replacement, so this is the underlying materialized
						// table's name, not the projection's.
						tableNames.set(i, inputOperatorList.get(i).getOutputTableName());
					}
					else {
						// this is not materialized, so force the projection to be materialized
						((CreateProjectionOp)endpointOperator).setForceMaterialization(true);
					}
				}
				else if(endpointOperator instanceof SetOp) {
					((SetOp) endpointOperator).setForceMaterialization(true);
				}
				else if(endpointOperator instanceof JoinOp) {
					// wrap the join in a materialized exchange projection
					CreateProjectionOp exchangeOperator = new CreateProjectionOp(getOperatorId(),
							endpointOperator, null, endpointOperator.getOutputTableName(),
							getResultTableId("Exchange_"), ((RelNode) tableFunctionScan.getInputs().get(i)).getRowType(),
							null, null, ((RelNode) tableFunctionScan.getInputs().get(i)).getRowType(),
							null, null, plannerSettings, false, relOptCluster, true, null);

					exchangeOperator.setForceMaterialization(true);
					// Registered in relList so the exchange is emitted as its own operator, in
					// addition to replacing the join as the input.
					relList.add(exchangeOperator);
					inputOperatorList.set(i, exchangeOperator);
					tableNames.set(i, exchangeOperator.getOutputTableName());
				}
				// TODO handle other materialized types of endpoint operators
			}
			// Advanced for every entry, including null or materialized ones, so the three lists
			// stay aligned.
			i++;
		}
	}

	/**
	 * Traverses the non-materialized operators below the given input and removes the "virtual_union"
	 * option from set operations found there.
	 * @param input an input endpoint to traverse.
	 * @return false if a scan of a virtual union table is found below, true otherwise.
	 */
	boolean removeVirtualUnion(EndpointOperator input) {
		List<EndpointOperator> inputs = new ArrayList<>();
		boolean result = true;
		if(input == null) {
			return true;
		}
		// A materialized input ends the traversal and counts as true.
		if (!input.isMaterialized()) {
			// exit case - table is resolved to virtual union table
			if(input instanceof ScanOp) {
				if(!((ScanOp)input).isMaterialized()) {
					// The input table name is split on dots into a qualified path before lookup.
					TalrotixTable table = EndpointOpUtil.getQualifiedTable(Arrays.asList(((ScanOp)input).
							getInputTableName().split("\\.")), rootSchema);
					if(table != null && table.isVirtualUnion()) {
						return false;
					}
				}
			}
			else if(input instanceof SetOp) {
				// remove virtual union flag
				input.getOptions().remove("virtual_union");
			}
			// join op: traverse all of its inputs
			else if(input instanceof JoinOp) {
				inputs.addAll(((JoinOp) input).getInputs());
			}
			else {
				// A null input here is handled by the null check at the top of the recursive call.
				inputs.add(input.getInput());
			}
			// continue with the collected inputs
			for (EndpointOperator currentOp : inputs) {
				// The recursive call runs even after a false result, so virtual_union is still
				// removed from every reachable set operation; any false makes the whole result
				// false.
				result &= removeVirtualUnion(currentOp);
			}
		}
		return result;
	}
}
