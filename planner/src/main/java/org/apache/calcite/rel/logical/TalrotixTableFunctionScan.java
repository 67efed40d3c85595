/*
 * A table function scan in the Talrotix convention with its own row count estimate. Calls to three
 * named graph operators are estimated at one row, and any other call falls back to the base
 * estimate. copy makes the new node share the source's distribution context, while each new node
 * otherwise starts with an empty default.
 */
package org.apache.calcite.rel.logical;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.TalrotixRel;
import org.apache.calcite.rel.TalrotixRelShuttle;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.metadata.RelColumnMapping;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;

public class TalrotixTableFunctionScan extends TableFunctionScan implements TalrotixRel {
    /**
     * Default context with an empty list; copy replaces it with the source node's object.
     */
    public TalrotixRelDistributionContext relDistCtxt = new TalrotixRelDistributionContext(false, false,
            new ArrayList<>());

    public TalrotixTableFunctionScan(RelOptCluster cluster, RelTraitSet traits, List<RelNode> inputs, Type elementType,
                                     RelDataType rowType, RexNode call, Set<RelColumnMapping> columnMappings) {
        // The parameter order differs from the superclass: this constructor takes elementType,
        // rowType, then call, and passes call first to super.
        super(cluster, traits, inputs, call, elementType, rowType, columnMappings);
    }

    @Override
    public TalrotixTableFunctionScan copy(RelTraitSet traitSet, List<RelNode> inputs,
                                          RexNode rexCall, Type elementType, RelDataType rowType, Set<RelColumnMapping> columnMappings) {
        // Arguments follow this class's constructor order (elementType, rowType, call), not the
        // order copy receives them in.
        TalrotixTableFunctionScan talrotixTableFunctionScan =  new TalrotixTableFunctionScan(getCluster(), traitSet, inputs, elementType, rowType,
                rexCall, columnMappings);
        talrotixTableFunctionScan.relDistCtxt = this.relDistCtxt;
        return talrotixTableFunctionScan;
    }

    @Override
    public TalrotixRel accept(TalrotixRelShuttle shuttle) {
        return shuttle.visit(this);
    }

    @Override
    public double estimateRowCount(RelMetadataQuery mq) {
        // The operator name is compared ignoring case, so "query_graph" and "Query_Graph" both
        // give 1; a call that is not a RexCall takes the base estimate.
        if (this.getCall() != null && this.getCall() instanceof RexCall
                && (((RexCall) this.getCall()).getOperator().getName().equalsIgnoreCase("QUERY_GRAPH")
                || ((RexCall) this.getCall()).getOperator().getName().equalsIgnoreCase("SOLVE_GRAPH")
                || ((RexCall) this.getCall()).getOperator().getName().equalsIgnoreCase("MATCH_GRAPH"))) {
            return 1;
        }
        return super.estimateRowCount(mq);
    }

}
