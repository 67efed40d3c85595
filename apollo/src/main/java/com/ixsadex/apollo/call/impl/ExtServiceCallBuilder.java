/*
 * Is bound as one of several CallBuilder implementations and handles the extservice scheme. Each
 * build creates a new ExtServiceCall that shares this builder's integration component and
 * ObjectMapper with all other calls.
 */
package com.ixsadex.apollo.call.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.call.Call;
import com.ixsadex.cloud.api.call.CallBuilder;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.external.ExternalIntegrationComponent;
import com.ixsadex.apollo.rest.ObjectMapperJaxRsProvider;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.inject.Inject;

@AutoBindSingleton(multiple = true, baseClass = CallBuilder.class)
public class ExtServiceCallBuilder implements CallBuilder {

    private final ExternalIntegrationComponent externalIntegrationComponent;
    private final ObjectMapper objectMapper;

    @Inject
    public ExtServiceCallBuilder(ExternalIntegrationComponent externalIntegrationComponent,
                                 ObjectMapperJaxRsProvider objectMapperProvider) {
        this.externalIntegrationComponent = externalIntegrationComponent;
        // Takes the ObjectMapper from the JAX-RS provider once at construction, so the call bodies
        // serialize the same way the REST layer does.
        this.objectMapper = objectMapperProvider.getContext(ObjectMapper.class);
    }

    @Override
    public Call build(CallParams serviceCallParams) {
        return new ExtServiceCall(externalIntegrationComponent, serviceCallParams, objectMapper);
    }

    @Override
    public String[] getSchemes() {
        return new String[]{"extservice"};
    }
}
