/*
 * Describes a graph matching step sent to /match/graph: sample points are matched against a named
 * graph with a solve method, and the solution goes to solutionTable, which is also the output
 * table. Operator options are not taken from the base class. They are built by
 * EndpointOpUtil.getGraphOperatorOptions from the inputs, the output field names, the solution
 * table and the result table index.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.MatchGraphRequest;

import java.util.List;
import java.util.Map;

public class MatchGraphOp extends EndpointOperatorBase
{
    String graphName;
    List<String> samplePoints;
    String solveMethod;
    String solutionTable;
    List<String> outputFieldNames;
    /**
     * Stays -1 unless options carries "result_table_index".
     */
    int resultTableIndex = -1;

    public MatchGraphOp( Integer id, List<EndpointOperator> inputOperators, String graphName, List<String> samplePoints, String solveMethod, String solutionTable, List<String> fieldNames, Map<String, String> options )
    {
        super(id, inputOperators, (List<EndpointOperator>)null, options, false);
        this.graphName = graphName;
        this.samplePoints = samplePoints;
        this.solveMethod = solveMethod;
        this.solutionTable = solutionTable;
        this.outputFieldNames = fieldNames;
        // The index is parsed as an integer, so a non-numeric value throws NumberFormatException.
        // It is then removed from options, which keeps it out of the encoded request; only
        // getOperatorOptions receives it.
        if( (options != null) && (options.get("result_table_index")!=null) ) {
            resultTableIndex = Integer.parseInt( options.get("result_table_index") );
            this.options.remove("result_table_index");
        }
    }

    @Override
    public void accept( EndpointOpVisitor visitor )
    {
        visitor.visit( this );
    }

    @Override
    public boolean isMaterialized() {
        // Always reports a materialized result.
        return true;
    }

    @Override public String getOutputTableName() {
        return this.solutionTable;
    }

    @Override
    public String getEndpointOperatorName()
    {
        return "/match/graph";
    }

    public String getSolveMethod()
    {
        return this.solveMethod;
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException
    {
        MatchGraphRequest matchGraphRequest = new MatchGraphRequest( this.graphName, this.samplePoints, this.solveMethod, this.solutionTable, options );
        byte[] encodedRequest = Avro.encode(matchGraphRequest ).array();
        return encodedRequest;
    }

    @Override
    public Map<String, String> getOperatorOptions()
    {
        return EndpointOpUtil.getGraphOperatorOptions(inputs, outputFieldNames, solutionTable, resultTableIndex);
    }
}
