package com.ixsadex.connectors.grpc.connector;

import com.ixsadex.fusion.connector.plugin.api.security.Subject;
import com.ixsadex.fusion.proto.security.SecurityProtos;

/**
 * Converts the security messages of the plugin protocol to the plugin API types.
 */
public class SecurityFilterConverter {

  private SecurityFilterConverter() {}

  public static Subject fromGrpcSubject(SecurityProtos.Subject subject) {
    return new Subject(subject.getUserId());
  }
}
