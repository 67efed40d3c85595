/*
 * Wraps every new call so that on start it asks the service account support for a JWT and, when
 * one is returned, sends it in the Authorization header as "Bearer " plus the token value. The
 * token is fetched for each call, not kept here. When no token is available, the call starts
 * without the header.
 */
package com.ixsadex.fusion.ml.client.auth;

import com.ixsadex.cloud.security.ServiceAccountJwtSupport;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import org.springframework.security.oauth2.jwt.Jwt;

/**
 * Sends the service account's JWT as the bearer token of every call.
 */
public class GrpcJwtAuthServiceAccountClientInterceptor implements ClientInterceptor {

  /**
   * gRPC lower-cases ASCII key names, so the header goes out as authorization.
   */
  private static final Metadata.Key<String> AUTHORIZATION = Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER);

  private final ServiceAccountJwtSupport jwtSupport;

  public GrpcJwtAuthServiceAccountClientInterceptor(ServiceAccountJwtSupport jwtSupport) {
    this.jwtSupport = jwtSupport;
  }

  @Override
  public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {
    return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
      @Override
      public void start(Listener<RespT> responseListener, Metadata headers) {
        Jwt jwt = jwtSupport.getJwt();
        // A null token leaves the headers untouched instead of failing the call.
        if (jwt != null) {
          headers.put(AUTHORIZATION, "Bearer " + jwt.getTokenValue());
        }
        // Runs after the header is set because the headers are sent when the call starts.
        super.start(responseListener, headers);
      }
    };
  }
}
