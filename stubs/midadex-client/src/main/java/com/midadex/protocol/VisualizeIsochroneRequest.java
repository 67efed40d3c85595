// Stand-in for the database's public client API (the maker's package): the VisualizeIsochroneRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class VisualizeIsochroneRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(VisualizeIsochroneRequest.class, "graph_name:string", "source_node:string", "max_solution_radius:int", "weights_on_edges:string[]", "restrictions:string[]", "num_levels:int", "generate_image:boolean", "levels_table:string", "style_options:map<string>", "solve_options:map<string>", "contour_options:map<string>", "options:map<string>");

    public VisualizeIsochroneRequest(String graphName, String sourceNode, Integer maxSolutionRadius, List<String> weightsOnEdges, List<String> restrictions, Integer numLevels, Boolean generateImage, String levelsTable, Map<String, String> styleOptions, Map<String, String> solveOptions, Map<String, String> contourOptions, Map<String, String> options) {
        super(SCHEMA$, graphName, sourceNode, maxSolutionRadius, weightsOnEdges, restrictions, numLevels, generateImage, levelsTable, styleOptions, solveOptions, contourOptions, options);
    }
}
