/*
 * Plans a /show/proc request for a named function. The request object is built once in the
 * constructor, after include_files=true has been added to the operator's options. Encoding and
 * toString both reuse that one object, while getOperatorOptions reports only the describe flag.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.ShowProcRequest;

import java.util.HashMap;
import java.util.Map;

public class ShowFunctionOp extends EndpointOperatorBase
{
    String functionName;
    boolean isDescribe;
    ShowProcRequest showProcRequest;

    public ShowFunctionOp(Integer id, EndpointOperator input, String functionName, boolean isDescribe)
    {
        super(id, input, null, false);
        this.functionName = functionName;
        this.isDescribe = isDescribe;

        // include_files is added before the request is built so that the request carries it.
        options.put("include_files", "true");
        showProcRequest = new ShowProcRequest(functionName, options);
    }

    @Override
    public String getEndpointOperatorName()
    {
        return "/show/proc";
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException
    {
        byte[] encodedRequest = Avro.encode(showProcRequest).array();
        return encodedRequest;
    }

    @Override
    public Map<String, String> getOperatorOptions() {
        // Only the describe flag is returned; the request options are not copied into this map.
        Map<String, String> requestOptions = new HashMap<>();
        if (isDescribe) {
            requestOptions.put("is_describe", "true");
        }

        return requestOptions;
    }

    @Override
    public String getOutputTableName()
    {
        return functionName;
    }

    @Override
    public String toString()
    {
        return showProcRequest.toString();
    }

}
