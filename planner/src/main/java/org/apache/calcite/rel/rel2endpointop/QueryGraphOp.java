/*
 * Describes a graph query sent to /query/graph: query and restriction identifiers are run against
 * a named graph out to a number of rings. The result lands in adjacencyTable, which is also the
 * output table. As in the match step, operator options come from
 * EndpointOpUtil.getGraphOperatorOptions rather than from the base class.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.QueryGraphRequest;

import java.util.List;
import java.util.Map;

public class QueryGraphOp extends EndpointOperatorBase
{
    String graphName;
    List<String> queries;
    List<String> restrictions;
    String adjacencyTable;
    int rings;
    List<String> outputFieldNames;
    int resultTableIndex = -1;

    public QueryGraphOp(Integer id, List<EndpointOperator>inputs, String graphName, List<String> queries, List<String> restrictions,
                         String adjacencyTable, String rings, List<String> outputFieldNames, Map<String, String> options )
    {
        super(id, inputs, (List<EndpointOperator>)null, options, false);

        this.graphName = graphName;
        // Queries and restrictions are appended to inputTableNames in that order, and the next two
        // lines slice that list back into views. For queries [q1, q2] and restrictions [r1], the
        // list is [q1, q2, r1], queries is [0, 2) and restrictions is [2, 3). This index math
        // treats the list as empty beforehand, and adding or removing entries later breaks both
        // views.
        this.inputTableNames.addAll( queries );
        this.inputTableNames.addAll( restrictions );
        this.queries = this.inputTableNames.subList(0, queries.size() );
        this.restrictions = this.inputTableNames.subList(queries.size(), this.inputTableNames.size());
        this.adjacencyTable = adjacencyTable;
        // rings arrives as text and is parsed here, so a non-numeric value throws
        // NumberFormatException.
        this.rings = Integer.parseInt(rings);
        this.outputFieldNames = outputFieldNames;

        // As in the match step, the index is taken out of options so only getOperatorOptions sees
        // it.
        if( (options != null) && (options.get("result_table_index")!=null) ) {
            this.resultTableIndex = Integer.parseInt(options.get("result_table_index"));
            this.options.remove("result_table_index");
        }
    }

    @Override
    public void accept( EndpointOpVisitor visitor )
    {
        visitor.visit( this );
    }

    public String getEndpointOperatorName()
    {
        return "/query/graph";
    }

    public boolean isMaterialized()
    {
        return true;
    }

    public String getOutputTableName()
    {
        return adjacencyTable;
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException
    {
        QueryGraphRequest queryGraphRequest = new QueryGraphRequest( graphName, queries, restrictions, adjacencyTable, rings, options );
        byte[] encodedRequest = Avro.encode(queryGraphRequest ).array();
        return encodedRequest;
    }

    @Override
    public Map<String, String> getOperatorOptions()
    {

        return EndpointOpUtil.getGraphOperatorOptions(inputs, outputFieldNames, adjacencyTable, resultTableIndex);
    }
}
