/*
 * Handles the http and https schemes by building an HttpCall on the system client, which
 * ClientComponent gets or creates at each build rather than at construction.
 */
package com.ixsadex.apollo.call.impl;

import com.ixsadex.apollo.call.Call;
import com.ixsadex.cloud.api.call.CallBuilder;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.component.ClientComponent;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.inject.Inject;

@AutoBindSingleton(multiple = true, baseClass = CallBuilder.class)
public class HttpCallBuilder implements CallBuilder {

    private final ClientComponent client;

    @Inject
    public HttpCallBuilder(ClientComponent client) {
        this.client = client;
    }

    @Override
    public Call build(CallParams callParams) throws Exception {
        return new HttpCall(client.getOrCreateSystemClient(), callParams);
    }

    @Override
    public String[] getSchemes() {
        return new String[] {"http", "https"};
    }
}
