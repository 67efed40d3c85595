/*
 * Lets any prebuilt Avro record be sent as an endpoint step under a caller-chosen operator name.
 * Inputs, ssqInputs, options and the parametrized flag go straight to the base class. The stored
 * request is encoded unchanged on every call to getAvroEncodedRequest.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;

import java.util.List;
import java.util.Map;

import org.apache.avro.generic.IndexedRecord;

public class GenericEndpointOperator<T extends IndexedRecord> extends EndpointOperatorBase {

    /**
     * Fixed at construction, and each call to getAvroEncodedRequest serializes it again.
     */
    private final T request;
    private final String operatorName;

    public GenericEndpointOperator(Integer id, T request, String operatorName,
                                   List<EndpointOperator> inputs,
                                   List<EndpointOperator> ssqInputs,
                                   Map<String, String> options,
                                   boolean isParametrized){
        super(id, inputs, ssqInputs, options, isParametrized);
        this.request = request;
        this.operatorName = operatorName;
    } // end constructor

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {
            byte[] encodedRequest = Avro.encode(request).array();
            return encodedRequest;
    } // end method getAvroEncodedRequest

    @Override
    public String getEndpointOperatorName() {
        return operatorName;
    } // end method getEndpointOperatorName
} // end class GenericEndpointOperator
