/*
 * Describes a request to /remote/catalog for one named data source. It has no inputs, and the
 * request carries the data source name and the options map given to the constructor.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.remote_catalog_internal_request;

import java.util.Map;

import org.apache.calcite.util.JsonBuilder;

public class RemoteCatalogOp extends EndpointOperatorBase
{
    String m_datasource_name;
    /**
     * Keeps the constructor's map reference, and this is the map the request sends.
     */
    Map<String, String> m_options;
    public RemoteCatalogOp( Integer id, String datasource, Map<String, String> options)
    {
        super(id, null, options, false);
        this.m_datasource_name = datasource;
        this.m_options = options;
    }

    @Override
    public void accept( EndpointOpVisitor visitor )
    {
        visitor.visit( this );
    }

    @Override
    public String getEndpointOperatorName()
    {
        return "/remote/catalog";
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {
        remote_catalog_internal_request remote_catalog_request = new remote_catalog_internal_request( m_datasource_name, m_options);
        byte[] encodedRequest =  Avro.encode(remote_catalog_request ).array();
        return encodedRequest;
    }

    @Override
    public String toString()
    {
        JsonBuilder jsonBuilder = new JsonBuilder();
        Map<String, Object> executionStepMap = jsonBuilder.map();
        executionStepMap.put("Endpoint", "/remote/catalog");
        executionStepMap.put("Datasource", m_datasource_name );
        // The JSON shows only the endpoint and the data source, not the options.
        return (jsonBuilder.toJsonString( executionStepMap ));
    }

    @Override
    public boolean isPerpetualOp() {
        // Always reports false.
        return false;
    }
}
