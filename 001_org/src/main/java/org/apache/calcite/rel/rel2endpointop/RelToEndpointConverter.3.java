/*
 * Prepares endpoint operators that feed a table function scan so that each one's output exists as
 * a real table, and checks operator chains for virtual-union tables. materializeInputTables walks
 * the scan's inputs by position and bypasses, forces or wraps each non-materialized operator,
 * rewriting the parallel table-name list to match. removeVirtualUnion walks back through
 * non-materialized operators, strips the virtual_union option from set operations and reports
 * whether any unmaterialized scan reads a virtual-union table.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.PlannerSettings;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.util.ReflectiveVisitor;

public class RelToEndpointConverter implements ReflectiveVisitor{
    /**
     * Operators produced by the conversion; exchange projections created here are appended so they
     * are planned too.
     */
    private final List<EndpointOperator> relList;
    private final PlannerSettings plannerSettings;
    private final TalrotixSchema rootSchema;
    private final RelOptCluster relOptCluster;
      /**
       * Precondition: inputOperatorList, tableNames and the scan's inputs share order and length,
       * since all three are read and written at the same index i.
       */
      private void materializeInputTables(List<EndpointOperator> inputOperatorList,
                       TableFunctionScan tableFunctionScan, List<String> tableNames){
    int i=0;
    for(EndpointOperator endpointOperator : inputOperatorList){
      if( (endpointOperator != null) && (!endpointOperator.isMaterialized())){
        if( endpointOperator instanceof CreateProjectionOp ){
          // if this is a trivial calc node then we don't need a projection op.
          if( (tableFunctionScan.getInput(i) instanceof Calc) 
              && (((Calc) tableFunctionScan.getInput(i)).getProgram()).isTrivial()
              && tableFunctionScan.getInput(i).getInput(0).getRowType().equals(tableFunctionScan.getInput(i).getRowType())
              && (inputOperatorList.get(i)).getInput().isMaterialized()){

            // A trivial Calc whose row type equals its input's adds nothing, so its already
            // materialized input replaces it and no projection runs.
            inputOperatorList.set(i, inputOperatorList.get(i).getInput());
            // Read after the set above, so the name is that of the bypassed-to input.
            tableNames.set(i, inputOperatorList.get(i).getOutputTableName() );
          }else{
            ((CreateProjectionOp)endpointOperator).setForceMaterialization(true);
          }
        }
        else if( endpointOperator instanceof SetOp ){
          // union/unionall/intersect/intersectall/minus/minusall/except/exceptall can have multiple materialized inputs,
          // so we materialize all the inputs, irrespective of the count
          ((SetOp)endpointOperator).setForceMaterialization(true);
        }
        // a non-materialized join output is wrapped in an exchange projection that is forced to materialize
        else if( endpointOperator instanceof JoinOp ) {
          // Both row-type arguments are the scan input's row type, so the exchange copies the join
          // output unchanged.
          CreateProjectionOp exchangeOperator = new CreateProjectionOp(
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
              relOptCluster,
              true,
              null);

          exchangeOperator.setForceMaterialization(true);
          // Registering before the swap keeps the new operator in the plan even though it only
          // replaces a list entry.
          relList.add(exchangeOperator);
          inputOperatorList.set(i, exchangeOperator);
          tableNames.set(i, exchangeOperator.getOutputTableName() );
        }
      }
      i++;
    }
  }

/**
 * Returns true for null or materialized input, and false as soon as an unmaterialized scan
 * resolves to a virtual-union table.
 */
boolean removeVirtualUnion(EndpointOperator input) {
    List<EndpointOperator> inputs = new ArrayList<>();
    if (input == null) {
        return true;
    }
    boolean result = true;
    if (!input.isMaterialized()) {

        if (input instanceof ScanOp) {
            if (((ScanOp) input).isMaterialized() == false) {
                TalrotixTable table = EndpointOpUtil.getQualifiedTable(
                                               Arrays.asList(((ScanOp) input).getInputTableName().split("\\.")), rootSchema);
                if (table != null && table.isVirtualUnion()) {
                    return false;
                }
            }
        } else if (input instanceof SetOp) {
            // inputs stays empty here, so recursion stops at a set operation instead of descending
            // into its branches.
            input.getOptions().remove("virtual_union");
        } else if (input instanceof JoinOp) {
            inputs.addAll(((JoinOp) input).getInputs());
        } else {
            inputs.add(input.getInput());
        }
        for (EndpointOperator currentOp : inputs) {
            // Results are ANDed, so one false anywhere below makes the whole result false.
            result &= removeVirtualUnion(currentOp);
        }
    }
    return result;
}
}
