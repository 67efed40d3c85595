/*
 * Plans a union of several input tables into one output table through the /create/union endpoint.
 * The constructor writes a ttl of -1 into the options and records the input table names for the
 * base class. Encoding runs every column list through EndpointOpUtil.fixUpKiFunctions before
 * building the union request. Whether the result is materialized depends on the virtual_union
 * option, which setForceMaterialization can remove. getOperatorOptions adds the expected result
 * distribution and query metadata taken from the originating RelNode, and toString renders the
 * step as JSON.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.CreateUnionRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.util.JsonBuilder;

public class SetOp extends EndpointOperatorBase {

    String                            table_name;
    List<String>                      table_names;
    List<List<String>>                input_column_names;
    List<String>                      output_column_names;
    private final TalrotixRelDistributionContext relDistributionContext;
    RelNode                           setNode; // only needed for query metadata

    public SetOp(Integer id, List<EndpointOperator> inputs, String table_name, List<String> table_names, List<List<String>> input_column_names,
                 List<String> output_column_names, Map<String, String> options, boolean isParametrized, TalrotixRelDistributionContext relDistributionContext,
                 RelNode setNode)
    {
        super(id, inputs, null, options, isParametrized);
        this.table_name         = table_name;
        this.table_names        = table_names;
        this.input_column_names = input_column_names;
        this.output_column_names= output_column_names;
        // Writes ttl -1 into the operator's options, replacing any ttl the caller gave, so it
        // travels with the encoded request.
        this.options.put("ttl", "-1");
        this.relDistributionContext = relDistributionContext;
        this.setNode = setNode;

        // Prepare input table names
        this.inputTableNames = this.table_names;
    }

    @Override
    public void accept(EndpointOpVisitor visitor)
    {
        visitor.visit(this);
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {
        // Each input's column list is fixed up the same way as the output list, one list per
        // input, in the same order as table_names.
        List<String> prunedOutputColumns = EndpointOpUtil.fixUpKiFunctions(output_column_names);
        List<List<String>> prunedInputColumnNames = new ArrayList<>();
        for (List<String> input : input_column_names) {
            prunedInputColumnNames.add(EndpointOpUtil.fixUpKiFunctions(input));
        }
        CreateUnionRequest createUnionRequest = new CreateUnionRequest(table_name,
                table_names, prunedInputColumnNames, prunedOutputColumns, options);
        byte[] encodedRequest = Avro.encode(createUnionRequest).array();
        return encodedRequest;
    }

    @Override
    public String getEndpointOperatorName()
    {
        return "/create/union";
    }

    @Override
    public String getOutputTableName()
    {
        return table_name;
    }

    @Override
    public Map<String, String> getOperatorOptions() {
        // The base result is discarded. The method goes on to add entries to the operatorOptions
        // field and returns that field.
        super.getOperatorOptions();
        // Without a distribution context no expected_result_distribution entry is added. With one,
        // the context is rendered against the output column names.
        if (relDistributionContext != null) {
            this.operatorOptions.put(
                    "expected_result_distribution",
                    relDistributionContext.toString(output_column_names));
        }
        // Query metadata is derived from the set RelNode, which is kept only for this purpose.
        EndpointOpUtil.initQueryMetadata(setNode, this.operatorOptions);
        return this.operatorOptions;
    }

    /**
     * Renames the output table. Encoding and getOutputTableName both read this field, so a rename
     * made before encoding changes the union table that gets created.
     */
    public void setOutputTableName(String table_name)
    {
        this.table_name = table_name;
    }

    public List<String> getOutputColumnNames()
    {
        return output_column_names;
    }

    public void setOutputColumnNames(List<String> newOutputNames) {
        output_column_names = newOutputNames;
    }

    @Override
    public boolean isMaterialized()
    {
        // Materialized unless the virtual_union key is present at all, whatever its value; for
        // example, {virtual_union=true} gives false.
        return options.get("virtual_union") == null;
    }

    /**
     * Passing false leaves the options untouched, so this can never turn a materialized union into
     * a virtual one.
     */
    public void setForceMaterialization(boolean forceMaterialization) {
        // without the virtual_union option the union is materialized
        if ( forceMaterialization ) options.remove("virtual_union");
    }    
    
    @Override
    public String toString()
    {
        // The JSON lists the step number, inputs, columns and options, but not the output table
        // name.
        JsonBuilder jsonBuilder = new JsonBuilder();
        Map<String, Object> executionStepMap = jsonBuilder.map();
        executionStepMap.put("Endpoint", "/create/union");
        executionStepMap.put("Step number", id);
        executionStepMap.put("table_names", table_names);
        executionStepMap.put("input_column_names", input_column_names);
        executionStepMap.put("output_column_names", output_column_names);
        executionStepMap.put("options", options);
        executionStepMap.put("inputs_list", getInputsList());

        return jsonBuilder.toJsonString(executionStepMap);
    }
}
