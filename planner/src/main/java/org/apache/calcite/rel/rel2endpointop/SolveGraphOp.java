/*
 * Plans a /solve/graph request that solves a graph and writes the solution into a named table.
 * That table is the step's output, and the step always counts as materialized. The constructor
 * takes result_table_index out of the options, so it is not part of the encoded request.
 * getOperatorOptions passes that index to EndpointOpUtil.getGraphOperatorOptions together with the
 * inputs, output field names and solution table.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.SolveGraphRequest;

import java.util.List;
import java.util.Map;

public class SolveGraphOp extends EndpointOperatorBase
{

    String graphName;
    List<String> weightsOnEdges;
    List<String> restrictions;
    String solverType;
    List<String> sourceNodes;
    List<String> destinationNodes;
    String solutionTable;
    List<String> outputFieldNames;
    /**
     * -1 means the options gave no result table index.
     */
    int resultTableIndex = -1;

    public SolveGraphOp(Integer id, List<EndpointOperator> inputs,
            String graphName, List<String> weightsOnEdges,
            List<String> restrictions, String solverType, List<String> sourceNodes,
            List<String> destinationNodes, String solutionTable,
            List<String> outputFieldNames, Map<String, String> options)
    {
        super(id, inputs, null, options, false);
        this.graphName = graphName;
        this.weightsOnEdges = weightsOnEdges;
        this.restrictions = restrictions;
        this.solverType = solverType;
        this.sourceNodes = sourceNodes;
        this.destinationNodes = destinationNodes;
        this.solutionTable = solutionTable;
        this.outputFieldNames = outputFieldNames;

        // Reads from the caller's map but removes from this.options; for example,
        // result_table_index="2" sets the index to 2. A non-integer value makes Integer.parseInt
        // throw NumberFormatException.
        if (options != null && options.get("result_table_index") != null){
            resultTableIndex = Integer.parseInt(options.get("result_table_index"));
            this.options.remove("result_table_index");
        }
    }

    @Override
    public void accept(EndpointOpVisitor visitor)
    {
        visitor.visit(this);
    }

    @Override
    public boolean isMaterialized()
    {
        return true;
    }

    @Override
    public String getOutputTableName()
    {
        return solutionTable;
    }

    @Override
    public String getEndpointOperatorName()
    {
        return "/solve/graph";
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException
    {
        SolveGraphRequest solveGraphRequest = new SolveGraphRequest(graphName,
                weightsOnEdges, restrictions, solverType, sourceNodes,
                destinationNodes, solutionTable, options);

        byte[] encodedRequest = Avro.encode(solveGraphRequest).array();
        return encodedRequest;
    }

    @Override
    public Map<String, String> getOperatorOptions() {
        // Unlike the encoded request, these options come from the plan inputs, the output fields
        // and the stored index, not from this.options.
        return EndpointOpUtil.getGraphOperatorOptions(inputs, outputFieldNames, solutionTable, resultTableIndex);
    }
}
