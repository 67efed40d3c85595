/*
 * Prepares an /alter/sql/proc request for a procedure named schema.procedure. The request is built
 * once in the constructor, so later changes to the name fields do not change what is encoded, and
 * its operator options carry only an execute-as setting.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.google.common.collect.ImmutableList;
import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.alter_sql_proc_internal_request;

import java.util.HashMap;
import java.util.Map;

public class AlterSqlProcedureOp extends EndpointOperatorBase {
    String procedureName;
    String schemaName;
    alter_sql_proc_internal_request sqlProcInternalRequest;

    public AlterSqlProcedureOp(Integer id, EndpointOperator input, String procedureName, String schemaName,
                               Map<String, String> options) {
        super(id, input, options, false);
        this.procedureName = procedureName;
        this.schemaName = schemaName;
        // The qualified name is the schema and procedure joined by a dot, for example "s1.p1"; the
        // two text fields are empty and the list is empty.
        sqlProcInternalRequest = new alter_sql_proc_internal_request(
                schemaName + "." + procedureName,
                "",
                "",
                ImmutableList.of(),
                options
        );
    }

    @Override
    public String getEndpointOperatorName() {
        return "/alter/sql/proc";
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {
        // Encodes the request built in the constructor.
        byte[] encodedRequest = Avro.encode(sqlProcInternalRequest).array();
        return encodedRequest;
    }

    /**
     * Starts from a new map rather than the base class's options, so the result holds at most one
     * entry: EXECUTE_AS copied under the key CREATE_EXECUTE_AS.
     */
    public Map<String, String> getOperatorOptions() {
        Map<String, String> requestOptions = new HashMap<>();
        if (options.containsKey("EXECUTE_AS")) {
            requestOptions.put("CREATE_EXECUTE_AS", options.get("EXECUTE_AS"));
        }
        return requestOptions;
    }

    @Override
    public String getOutputTableName() {
        // Gives the bare procedure name, without the schema prefix used in the request.
        return procedureName;
    }

    public String toString() {
        // Uses the request object's own text form instead of a JSON summary.
        return sqlProcInternalRequest.toString();
    }
}
