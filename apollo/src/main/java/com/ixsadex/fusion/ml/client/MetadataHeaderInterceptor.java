/*
 * Wraps each new call so that when it starts, the provider's header map is read and every entry is
 * added to the outgoing headers. The provider is asked again on every call, so the headers may
 * differ from call to call.
 */
package com.ixsadex.fusion.ml.client;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

/**
 * Adds the headers of a {@link MetadataHeaderProvider} to every call.
 */
public class MetadataHeaderInterceptor implements ClientInterceptor {

  private final MetadataHeaderProvider metadataHeaderProvider;

  public MetadataHeaderInterceptor(MetadataHeaderProvider metadataHeaderProvider) {
    this.metadataHeaderProvider = metadataHeaderProvider;
  }

  @Override
  public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {
    return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
      @Override
      public void start(Listener<RespT> responseListener, Metadata headers) {
        // Metadata.put adds a value without removing an earlier one under the same name, so a name
        // already present gets a second value.
        metadataHeaderProvider.getMetadataHeader().forEach((name, value) ->
            headers.put(Metadata.Key.of(name, Metadata.ASCII_STRING_MARSHALLER), value));
        // The headers are added before delegating because they are sent once the call starts.
        super.start(responseListener, headers);
      }
    };
  }
}
