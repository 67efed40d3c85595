/*
 * Plans a /visualize/isochrone request around a source node of a graph, writing the contour levels
 * to a named table. That table is the step's output, and the step always counts as materialized.
 * Numeric and boolean parameters arrive as strings and are converted only at encoding time, so bad
 * values fail there rather than at construction. getOperatorOptions reuses
 * EndpointOpUtil.getGraphOperatorOptions with no output fields and an index of -1.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.VisualizeIsochroneRequest;

import java.util.List;
import java.util.Map;

public class VisualizeIsochroneOp extends EndpointOperatorBase
{

    String graphName;
    String sourceNode;
    String max_solution_radius;
    List<String> weightsOnEdges;
    List<String> restrictions;
    String num_levels;
    String generateImage;
    String levelsTable;
    Map<String, String> styleOptions;
    Map<String, String> solveOptions;
    Map<String, String> contourOptions;
    Map<String, String> options;

    public VisualizeIsochroneOp(Integer id, List<EndpointOperator> inputs,
            String graphName, String source_node, String max_solution_radius,
            List<String> weightsOnEdges, List<String> restrictions,
            String num_levels, String generateImage,
            String levelsTable,
            Map<String, String> styleOptions, Map<String, String> solveOptions,
            Map<String, String> contourOptions,
            Map<String, String> options)
    {
        super(id, inputs, null, options, false);
        this.graphName = graphName;
        this.sourceNode = source_node;
        this.max_solution_radius = max_solution_radius;
        this.weightsOnEdges = weightsOnEdges;
        this.restrictions = restrictions;
        this.num_levels = num_levels;
        this.generateImage = generateImage;
        this.levelsTable = levelsTable;
        this.styleOptions = styleOptions;
        this.solveOptions = solveOptions;
        this.contourOptions = contourOptions;
        this.options = options;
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
        return levelsTable;
    }

    @Override
    public Map<String, String> getOperatorOptions() {
        // No output field names are passed, and -1 is the same value SolveGraphOp keeps when no
        // result table index was given.
        return EndpointOpUtil.getGraphOperatorOptions(inputs, null, levelsTable, -1);
    }

    @Override
    public String getEndpointOperatorName()
    {
        return "/visualize/isochrone";
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException
    {
        // max_solution_radius and num_levels must be integer strings, such as "10" and "5".
        // Anything else makes Integer.parseInt throw NumberFormatException.
        VisualizeIsochroneRequest visualizeIsochroneRequest = new VisualizeIsochroneRequest(
                graphName, sourceNode, Integer.parseInt(max_solution_radius),
                weightsOnEdges, restrictions, Integer.parseInt(num_levels),
                (generateImage.equalsIgnoreCase("'true'")
                        || generateImage.equalsIgnoreCase("bool(1)")
                        || generateImage.equals("1")),
                levelsTable, styleOptions, solveOptions, contourOptions,
                options);

        byte[] encodedRequest = Avro.encode(visualizeIsochroneRequest).array();
        return encodedRequest;
    }

}
