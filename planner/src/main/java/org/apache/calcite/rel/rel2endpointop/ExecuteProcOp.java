/*
 * Represents a call to a procedure named by functionName, with several input and output tables,
 * per-table input column names and string parameters. The request is filled through setters from
 * these fields and the options. getOperatorOptions builds its flags afresh on each call and does
 * not use the inherited operatorOptions. The first output table name serves as this operator's
 * output table and as the "name" shown by toString.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.ExecuteProcRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class ExecuteProcOp extends EndpointOperatorBase {

    String functionName;
    boolean saveUDFStats;
    List<String> outputTablenames;
    Map<String, List<String>> inputColumNames;
    Map<String, String> params;


    public ExecuteProcOp(Integer id, String functionName, boolean saveUDFStats, List<EndpointOperator> inputs, List<String> outputTableNames, List<String> inputTableNames, Map<String, List<String>> inputColumNames, Map<String, String> params, Map<String,String> options ){
        // Inputs are copied without nulls; no subquery inputs are kept.
        super( id, inputs, null, options, false );
        this.outputTablenames = outputTableNames;
        // Stores the caller's list itself in place of the base's empty one, so renames through
        // replaceInputTableName write into that same list.
        this.inputTableNames = inputTableNames;
        this.functionName = functionName;
        this.inputColumNames = inputColumNames;
        this.params = params;
        this.saveUDFStats = saveUDFStats;
    }


    @Override
    public String getEndpointOperatorName() {
        return "/execute/proc";
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {
        ExecuteProcRequest executeProcRequest = new ExecuteProcRequest();
        executeProcRequest.setProcName( functionName );
        executeProcRequest.setInputTableNames( inputTableNames );
        executeProcRequest.setOutputTableNames( outputTablenames );
        executeProcRequest.setInputColumnNames( inputColumNames );
        executeProcRequest.setParams( params );
        executeProcRequest.setOptions( options );
        byte[] encodedRequest = Avro.encode( executeProcRequest ).array();
        return encodedRequest;
    }

    @Override
    public Map<String, String> getOperatorOptions() {
        // A new map on each call, so the inherited operatorOptions field and its subquery flag
        // play no part here.
        Map<String, String> operatorOptions = new HashMap<>();

        // Set only when there is exactly one output table and its name starts with "sys_sql_temp":
        // ["sys_sql_temp_5"] sets the flag, while ["results"] or two names do not.
        if( (outputTablenames.size() == 1) && !outputTablenames.get( 0 ).isEmpty() && (outputTablenames.get( 0 ).startsWith( "sys_sql_temp" ) )) {
            operatorOptions.put( "is_table_function","true" );
        }

        // When saveUDFStats is false the key is left out entirely rather than set to "false".
        if (saveUDFStats) operatorOptions.put( "save_udf_stats","true" );

        return operatorOptions;
    }

    @Override
    public String getOutputTableName() {
        // Returns only the first of possibly several output tables; the list must not be empty.
        return outputTablenames.get( 0 );
    }

    public List<String> getOutputTableNames() {
        return outputTablenames;
    }

    public void setOutputTablenames( List<String> outputTablenames ) {
        this.outputTablenames = outputTablenames;
    }

    @Override
    public String toString() {
        JsonBuilder jsonBuilder = new JsonBuilder();
        Map<String, Object> DDLInfoMap = jsonBuilder.map();
        DDLInfoMap.put( "Endpoint", "/execute/proc" );
        // Shows the first output table as the operator's name, together with its input ids.
        DDLInfoMap.put( "name", outputTablenames.get(0) );
        DDLInfoMap.put( "inputs_list", getInputsList() );
        return jsonBuilder.toJsonString( DDLInfoMap );
    }
}
