/*
 * Prepares a "/create/sql/proc" request for a SQL procedure, holding its statement and the objects
 * it uses. The Avro request is built once in the constructor with a schema-qualified name, while
 * getOutputTableName returns the bare procedure name.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.create_sql_proc_internal_request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateSqlProcedureOp extends EndpointOperatorBase {
    String procedureName;
    String schemaName;
    List<String> source_tables;
    create_sql_proc_internal_request sqlProcInternalRequest;

    public CreateSqlProcedureOp(Integer execStepNum, EndpointOperator input, String procedureName, String schemaName, String statement, List<String> objectsUsed,  Map<String, String> options) {
        super(execStepNum, input, options, false);
        this.source_tables = objectsUsed;
        this.procedureName = procedureName;
        this.schemaName = schemaName;
        String proc_name_qualified = procedureName;
        // With schema "s" and procedure "p" the request names "s.p", and an empty schema leaves
        // "p". schemaName must be non-null.
        if(!this.schemaName.isEmpty()){
            proc_name_qualified = this.schemaName + "." + procedureName;
        }

        // The second request argument is always the empty string.
        sqlProcInternalRequest = new create_sql_proc_internal_request(proc_name_qualified, "", statement, source_tables, options);

    }

    @Override
    public String getEndpointOperatorName() {
        return "/create/sql/proc";
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {
        byte[] encodedRequest = null;
        encodedRequest = Avro.encode(sqlProcInternalRequest).array();
        return encodedRequest;
    }

    @Override
    public Map<String, String> getOperatorOptions() {
        Map<String, String> requestOptions = new HashMap<>();
        // An EXECUTE_AS option is passed on under the name CREATE_EXECUTE_AS. The inherited
        // options map must be non-null here.
        if(options.containsKey("EXECUTE_AS")){
            requestOptions.put("CREATE_EXECUTE_AS", options.get("EXECUTE_AS"));
        }

        return requestOptions;
    }

    @Override
    public String getOutputTableName() {
        return this.procedureName;
    }

    @Override
    public String toString() {
        return sqlProcInternalRequest.toString();
    }
}
