/*
 * Carries a stored procedure call to the /execute/sql/proc endpoint: a serialized procedure AST, a
 * parameter-names string and an options map, with no input operator and no output table. The
 * constructor turns null parameter names into an empty string and null options into an empty map,
 * while a null AST is kept and later sent as zero bytes. getAvroEncodedRequest puts these three
 * values into an execute_sql_proc_request and Avro-encodes it.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.execute_sql_proc_request;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Endpoint operator for executing stored procedures via the execute/sql/proc endpoint.
 */
public class ExecuteSqlProcOp extends EndpointOperatorBase {
    public static final String ENDPOINT_NAME = "/execute/sql/proc";

    private final String procedureAst;
    private final String paramNames;
    private final Map<String, String> execOptions;

    /**
     * Create an ExecuteSqlProcOp.
     *
     * @param id Operator ID
     * @param procedureAst Serialized procedure AST
     * @param paramNames Parameter names
     * @param execOptions Execution options map
     */
    public ExecuteSqlProcOp(final int id,
                            final String procedureAst,
                            final String paramNames,
                            final Map<String, String> execOptions) {
        super(id, (EndpointOperator) null, false);
        this.procedureAst = procedureAst;
        this.paramNames = paramNames != null ? paramNames : "";
        // The map is stored as given, not copied, so changes the caller makes afterwards show up
        // in the next encoded request.
        this.execOptions = execOptions != null ? execOptions : new HashMap<>();
    }

    @Override
    public String getEndpointOperatorName() {
        return ENDPOINT_NAME;
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {
        execute_sql_proc_request request = new execute_sql_proc_request();
        byte[] astBytes = procedureAst != null ? procedureAst.getBytes(StandardCharsets.UTF_8) : new byte[0];
        request.setProcedureAst(ByteBuffer.wrap(astBytes));
        request.setParamNames(paramNames);
        request.setOptions(execOptions);
        return Avro.encode(request).array();
    }

    @Override
    public Map<String,String> getOperatorOptions() {
        if (this.operatorOptions == null) {
            this.operatorOptions = new HashMap<>();
        }
        return this.operatorOptions;
    }

    @Override
    public String getOutputTableName() {
        return null;
    }

    @Override
    public String toString() {
        // ast_length counts the string's UTF-16 characters, not the UTF-8 bytes that are encoded,
        // and a null AST reports 0.
        return "/execute/sql/proc [ast_length=" + (procedureAst != null ? procedureAst.length() : 0) +
               ", params=" + paramNames + "]";
    }
}
