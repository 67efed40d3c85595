package com.ixsadex.cloud.api.call.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.rest.StatusHelper;
import com.ixsadex.cloud.api.call.Call;
import com.ixsadex.cloud.error.ErrorInfo;
import com.ixsadex.cloud.error.FusionException;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriBuilder;
import org.springframework.web.util.UriComponentsBuilder;

public class ServiceCall implements Call {

  private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  private String fusionProtocol;
  private final CallParams callParams;
  private final ObjectMapper objectMapper;
  private final RestTemplate restTemplate;

  public ServiceCall(RestTemplate restTemplate, CallParams callParams, ObjectMapper objectMapper) {
    this.restTemplate = restTemplate;
    this.objectMapper = objectMapper;
    this.callParams = callParams;
    this.fusionProtocol = System.getProperty("fusion.protocol", "http") + "://";
  }

  @Override
  public Map<String, Object> execute() {
    String url;
    if (callParams.uri.startsWith("service://")) {
      url = callParams.uri.replace("service://", fusionProtocol);
    } else if (callParams.uri.startsWith("extservice://")) {
      url = callParams.uri.replace("extservice://", fusionProtocol);
    } else {
      throw new IllegalStateException("Only service or extservice schemas allowed: " + callParams.uri);
    }

    Map<String, Object> resMap;

    try {
      // A null entity is sent as a null body; any other entity is written as a JSON string, and a
      // serialization failure is rethrown as a FusionException carrying the target URL.
      resMap = call(url, callParams.queryParams, callParams.headers, callParams.method,
        callParams.entity == null ? null : objectMapper.writeValueAsString(callParams.entity));
    } catch (JsonProcessingException e) {
      throw new FusionException(
        ErrorInfo.createFrom(e)
          .withMessage("Call to " + url + " failed"),
        e);
    }

    return resMap;
  }

  @Override
  public boolean isAuthorized() {
    // No authorization check is made for this call type.
    return true;
  }

  private Map<String, Object> call(String url, Map<String, String> queryParams, Map<String, String> headers,
                                    CallMethod method, String entity) {
    // Query parameters are appended to whatever query the URL already has, one value per map
    // entry.
    UriBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
    if (queryParams != null) {
      queryParams.entrySet().forEach(entry -> builder.queryParam(entry.getKey(), entry.getValue()));
    }

    // Each header gets a single value from the caller's map; the map is filled before the bearer
    // token is added below.
    MultiValueMap<String, String> multiValueMap = new LinkedMultiValueMap<>();
    if (headers != null) {
      multiValueMap.setAll(headers);
    }

    // When the security context holds a JWT authentication, its raw token is forwarded; add
    // appends, so a caller-supplied Authorization header would end up with a second value rather
    // than being replaced.
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    if (authentication instanceof JwtAuthenticationToken) {
      Jwt jwt = ((JwtAuthenticationToken) authentication).getToken();
      multiValueMap.add("Authorization", String.format("Bearer %s", jwt.getTokenValue()));
    }

    // A null method defaults to GET; otherwise the method's HTTP name is resolved to Spring's
    // HttpMethod.
    RequestEntity<String> request = new RequestEntity<>(
      entity,
      multiValueMap,
      method == null ? HttpMethod.GET : HttpMethod.resolve(method.toHttpString()),
      builder.build());

    log.debug("Starting rpc call to a service: {}", request);

    ResponseEntity<String> response = restTemplate.exchange(request, String.class);

    log.debug("Finished rpc call to a service: {}", request);

    // status and headers are always present; the keys below are added only in the cases they
    // cover.
    Map<String, Object> respMap = new HashMap<>();
    respMap.put("status", response.getStatusCodeValue());
    respMap.put("headers", response.getHeaders());

    // mimeType is taken from the first Content-Type value and omitted entirely when the header is
    // absent.
    String mimeType = null;
    if (response.getHeaders().containsKey("Content-Type")) {
      mimeType = response.getHeaders().getFirst("Content-Type");
    }

    if (mimeType != null) {
      respMap.put("mimeType", mimeType);
    }

    // Body placement by status: 200 with a body puts it under entity, 204 puts it nowhere, and a
    // non-2xx reply such as 404 with a body puts it under errorEntity instead.
    Response.StatusType respStatus = StatusHelper.fromStatusCode(response.getStatusCodeValue());
    if (respStatus.getFamily().equals(Response.Status.Family.SUCCESSFUL)
      && response.hasBody() && respStatus.getStatusCode() != Response.Status.NO_CONTENT.getStatusCode()) {
      respMap.put("entity", response.getBody());
    }
    if (!respStatus.getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
      if (response.hasBody()) {
        respMap.put("errorEntity", response.getBody());
      }
    }

    return respMap;
  }
}
