/*
 * Turns incoming ApiCall protobuf messages for one connector into plugin actions and PluginCall
 * replies that carry the request id. Fetcher start, fetch and stop go through the
 * FetchManagerRegistry: start registers a FetchManager under the config id, fetch looks it up, and
 * stop stops it and unregisters it. Security-filter and validation requests schematize the config
 * from the request each time. They ask the connector's factory for an optional component and
 * answer with an empty result when there is none. Start, stop, security-filter and validation
 * replies come back as Mono values, while fetch replies and emitted items are pushed through the
 * caller's consumer.
 */
package com.ixsadex.connectors.client;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.protobuf.ProtocolStringList;
import com.ixsadex.connectors.grpc.connector.ConfigConverter;
import com.ixsadex.connectors.grpc.connector.SecurityFilterConverter;
import com.ixsadex.connectors.plugin.PluginInfoBuilder;
import com.ixsadex.connectors.plugin.RuntimeContext;
import com.ixsadex.connectors.plugin.api.Connector;
import com.ixsadex.connectors.plugin.api.ConnectorConfigHelper;
import com.ixsadex.connectors.plugin.controller.FetchManager;
import com.ixsadex.connectors.plugin.controller.FetchManagerRegistry;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext.FetchContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilterComponent;
import com.ixsadex.fusion.connector.plugin.api.security.Subject;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos.ValidationError.Builder;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos;
import com.ixsadex.fusion.proto.security.SecurityProtos;
import com.ixsadex.fusion.schema.ValidationError;

import io.grpc.Status;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

import static com.ixsadex.connectors.grpc.connector.ConfigConverter.protoConnectorConfigToMap;
import static com.ixsadex.connectors.grpc.connector.ConfigConverter.toFetchContext;
import static com.ixsadex.connectors.grpc.connector.ConfigConverter.toFetchItemResProto;
import static com.ixsadex.connectors.grpc.connector.ConfigConverter.toFetcherStopReq;
import static com.ixsadex.connectors.grpc.connector.ConfigConverter.toFetcherStopResProto;
import static com.ixsadex.connectors.grpc.connector.ConfigConverter.toStartContext;
import static com.ixsadex.connectors.grpc.connector.ObjectProtosConverter.toValue;

public class ClientMessageHandler {
  private final static Logger logger = LoggerFactory.getLogger(ClientMessageHandler.class);

  private final FetchManagerRegistry fetchManagerRegistry;
  private final Connector connector;
  private final String tag;
  private final RuntimeContext runtimeContext;

  public ClientMessageHandler(String tag, Connector connector, FetchManagerRegistry fetchManagerRegistry, RuntimeContext runtimeContext) {
    this.tag = tag;
    this.fetchManagerRegistry = fetchManagerRegistry;
    this.connector = connector;
    this.runtimeContext = runtimeContext;
  }

  public CommonProtos.PluginInfo getPluginInfo() {
    return PluginInfoBuilder.build(connector, runtimeContext.getId());
  }

  public Mono<PluginProtos.PluginCall> handleFetcherStartReq(PluginProtos.ApiCall apiCall, Consumer<PluginProtos.PluginCall> consumer) {
    final PluginProtos.FetcherStartReq fetcherStartReq = apiCall.getFetcherStartReq();
    final String configId = fetcherStartReq.getConfig().getId();
    // A missing raw id throws IllegalStateException straight to the caller instead of returning an
    // error Mono.
    Preconditions.checkState(!Strings.isNullOrEmpty(configId), "Invalid 'config' property - missing 'id' field");
    ConnectorConfig config = ConnectorConfigHelper.schematize(connector.getSchema(), protoConnectorConfigToMap(fetcherStartReq.getConfig()));
    // Null when the request carries no last-used config; it is passed on to the start context as
    // is.
    ConnectorConfig lastUsedConfig = (apiCall.getFetcherStartReq().hasLastUsedConfig()) ?
            ConnectorConfigHelper.schematize(connector.getSchema(), protoConnectorConfigToMap(fetcherStartReq.getLastUsedConfig())) :
            null;
    // Checks the schematized config, separately from the raw proto id check above, and reports an
    // empty type or id as an INVALID_ARGUMENT error Mono.
    if (Strings.isNullOrEmpty(config.type()) || Strings.isNullOrEmpty(config.id())) {
      return Mono.error(Status.INVALID_ARGUMENT.withDescription("Invalid 'configId' property").asRuntimeException());
    }

    try {
      logger.info("Registering new instance for id: {}", config.id());
      // Registered before start so that a failing start leaves an instance the catch block can
      // unregister.
      final FetchManager fm = fetchManagerRegistry.registerInstance(config);

      // 1st shard_id
      final ProtocolStringList allClientIds = fetcherStartReq.getAllClientIdsList();
      // True only when this runtime's id is first in the list; with ids [A, B], runtime A gets
      // true and B gets false, and an empty list gives false everywhere.
      final boolean exclusiveExecution = !allClientIds.isEmpty() && allClientIds.get(0).equals(runtimeContext.getId());

      fm.start(toStartContext(apiCall, config, lastUsedConfig, exclusiveExecution),
              emittedItem -> consumer.accept(toFetchItemResProto(apiCall, emittedItem)),
              exclusiveExecution
      );
    } catch (Exception e) {
      // Logs the root cause's message, falling back to the top-level message when the root cause
      // has none.
      logger.error("Problem starting connector; unregistering now: {}", Optional.ofNullable(Throwables.getRootCause(e).getMessage()).orElse(e.getMessage()));
      try {
        // If unregistering also fails, that error is returned instead of the start error.
        fetchManagerRegistry.unregisterInstance(config.id());
      } catch (Exception e1) {
        return Mono.error(e1);
      }
      return Mono.error(e);
    }

    // Built only after start returned without throwing; the state is the JobState constant whose
    // number is 0.
    return Mono.just(
            pluginCallFromApiCall(apiCall, runtimeContext)
                    .setFetcherStartRes(PluginProtos.FetcherStartRes.newBuilder()
                            .setConfigId(config.id())
                            .setState(CommonProtos.JobState.valueOf(0))
                            .build()
                    ).build()
    );
  }

  public void handleFetchReq(PluginProtos.ApiCall apiCall, Consumer<PluginProtos.PluginCall> consumer) {
    final String configId = apiCall.getFetcherFetchReq().getConfigId();
    // Uses an empty string as the input id when the request has no input.
    final String itemId = apiCall.getFetcherFetchReq().hasInput() ? apiCall.getFetcherFetchReq().getInput().getId() : "";

    try {
      final FetchManager manager = fetchManagerRegistry.getInstance(configId);
      final PluginProtos.FetcherFetchRes.Builder fetchRes = PluginProtos.FetcherFetchRes.newBuilder().setConfigId(configId).setInputId(itemId);
      // For an unknown config id no fetch is run, but the FetcherFetchRes below is still sent.
      if (manager != null) {
        final FetchContext fetchContext = toFetchContext(apiCall, manager.getConnectorConfig());
        manager.doFetch(fetchContext, emittedItem -> consumer.accept(toFetchItemResProto(apiCall, emittedItem)));
      }
      // Sent after doFetch returns, carrying the config id and input id.
      consumer.accept(PluginProtos.PluginCall.newBuilder().setRequestId(apiCall.getRequestId()).setFetchRes(fetchRes).build());
    } catch (Exception e) {
      logger.error("Problem while calling client fetch()", e);
      final Throwable rootCause = Throwables.getRootCause(e);
      // The failure is reported as a fetch item error whose text is the root cause class name and
      // message, e.g. "java.lang.IllegalStateException: bad state".
      consumer.accept(PluginProtos.PluginCall.newBuilder()
              .setRequestId(apiCall.getRequestId())
              .setFetchItemRes(PluginProtos.FetcherFetchItemRes.newBuilder()
                      .setItem(CommonProtos.FetchItem.newBuilder()
                              .setError(CommonProtos.FetchItem.Error.newBuilder()
                                      .setId(apiCall.getFetcherFetchReq().getInput().getId())
                                      .setError(String.format("%s: %s", rootCause.getClass().getName(), rootCause.getMessage()))
                                      .build())
                              .build())
                      .build())
              .build());
      // A closing FetcherFetchRes with no config or input id follows the error item, so the caller
      // still gets an end-of-fetch reply.
      consumer.accept(PluginProtos.PluginCall.newBuilder().setRequestId(apiCall.getRequestId()).setFetchRes(PluginProtos.FetcherFetchRes.newBuilder().build()).build());
    }
  }

  public Mono<PluginProtos.PluginCall> handleFetcherStopReq(PluginProtos.ApiCall request) {
    final String fetchConfigId = request.getFetcherStopReq().getConfigId();
    // An unknown config id is not an error; it yields a StopResult holding only the id.
    final FetchManager fm = fetchManagerRegistry.getInstance(fetchConfigId);

    StopResult stopResult;
    if (fm != null) {
      try {
        stopResult = fm.stop(toFetcherStopReq(request, fm.getConnectorConfig()));
        // A null stop result or a failed unregister throws IllegalStateException inside the try.
        Preconditions.checkState(stopResult != null, "Expected a stop result but received null");
        boolean unregistered = fetchManagerRegistry.unregisterInstance(fetchConfigId);
        Preconditions.checkState(unregistered, "Failed to unregister");
      } catch (Exception e) {
        // Unchecked exceptions are rethrown unchanged and checked ones are wrapped, so stop
        // failures surface as thrown exceptions, not as an error Mono.
        Throwables.throwIfUnchecked(e);
        throw new RuntimeException(e);
      }
    } else {
      stopResult = new StopResult(fetchConfigId);
    }

    return Mono.just(toFetcherStopResProto(request, stopResult));
  }

  public Mono<PluginProtos.PluginCall> handleSecurityFilterReq(PluginProtos.ApiCall apiCall) {
    // Throws IllegalArgumentException when the call carries no security filter request.
    Preconditions.checkArgument(apiCall.hasSecurityFilterReq());

    final PluginProtos.SecurityFilterReq securityFilterReq = apiCall.getSecurityFilterReq();
    logger.info("Building security filter for user: [{}]", securityFilterReq.getSubject().getUserId());

    final SecurityProtos.Subject subjectProto = securityFilterReq.getSubject();
    final Subject subject = SecurityFilterConverter.fromGrpcSubject(subjectProto);

    // The config comes from the request itself, not from a registered FetchManager, so no started
    // fetcher is needed.
    final ConnectorConfig connectorConfig = ConnectorConfigHelper.schematize(connector.getSchema(), protoConnectorConfigToMap(securityFilterReq.getConnectorConfig()));

    final Optional<SecurityFilterComponent> securityFilterComponent = connector.getFactory().newSecurityFilterComponent(connectorConfig);

    PluginProtos.PluginCall.Builder pluginCallBuilder = pluginCallFromApiCall(apiCall, runtimeContext);
    if (securityFilterComponent.isPresent()) {
      final SecurityFilter securityFilter = securityFilterComponent.get().buildSecurityFilter(subject);
      PluginProtos.SecurityFilterRes securityFilterRes = PluginProtos.SecurityFilterRes.newBuilder()
              .setSecurityFilter(
                      CommonProtos.SecurityFilter.newBuilder()
                              .setFilter(securityFilter.getFilter())
                              .putAllNestedClauses(securityFilter.getNestedClauses())
              ).build();

      return Mono.just(pluginCallBuilder.setSecurityFilterRes(securityFilterRes).build());
    } else {
      logger.debug("Connector [{}] has no security filter component", connectorConfig.type());
      // Without a component the reply holds an empty SecurityFilterRes and no filter.
      return Mono.just(pluginCallBuilder.setSecurityFilterRes(PluginProtos.SecurityFilterRes.newBuilder()).build());
    }
  }

  public Mono<PluginProtos.PluginCall> handleValidateConfigReq(PluginProtos.ApiCall apiCall) {
    final PluginProtos.ValidateConfigReq request = apiCall.getValidateConfigReq();
    final ConnectorConfig config = ConnectorConfigHelper.schematize(connector.getSchema(), protoConnectorConfigToMap(request.getConnectorConfig()));
    final PluginProtos.ValidateConfigRes.Builder builder = PluginProtos.ValidateConfigRes.newBuilder();

    final Optional<ValidationComponent> validation = connector.getFactory().newValidationComponent(config);
    PluginProtos.PluginCall.Builder pluginCallBuilder = pluginCallFromApiCall(apiCall, runtimeContext);
    // Without a validation component the reply is an empty ValidateConfigRes, with no config,
    // errors or warnings.
    if (validation.isEmpty()) {
      logger.debug("Connector [{}] has no validation component", config.type());
      return Mono.just(pluginCallBuilder.setValidateConfigRes(builder).build());
    }

    final ValidationComponent validationComponent = validation.get();
    logger.info("validating configuration: [{},{}]", config.id(), config.type());
    ConnectorConfigValidationResult validationResult = validationComponent.validateConfig(getValidationContextFromRequest(request));

    if (!validationResult.isValid()) {
      logger.info("Configuration id={} was determined to be invalid: {}", config.id(), validationResult.getErrors());
    } else {
      logger.info("Configuration id={} is valid", config.id());
    }

    // The reply echoes the config returned by the validator, which may differ from the request's
    // config.
    final ConnectorConfig validatedConfig = validationResult.getConnectorConfig();
    final CommonProtos.ConnectorConfig responseProtoConfig = ConfigConverter.toConnectorConfigProto(validatedConfig);
    // Fields are set on the builder in place, and it is the builder itself that goes into the
    // reply below.
    builder
            .setConnectorConfig(responseProtoConfig)
            .addAllErrors(getErrorsProtoSet(validationResult.getErrors()))
            .addAllWarnings(validationResult.getWarnings())
            .build();
    logger.info("Sending back validation results");

    return Mono.just(pluginCallBuilder.setValidateConfigRes(builder).build());
  }

  /**
   * Passes the operation enum's descriptor name as a plain string to build the context.
   */
  static ValidationContext getValidationContextFromRequest(PluginProtos.ValidateConfigReq request) {
    PluginProtos.ValidateContext protoValidationContext = request.getValidationContext();
    String configOpName = protoValidationContext.getOperation().getValueDescriptor().getName();

    return ValidationContext.createValidationContext(configOpName);
  }

  /**
   * Null fields are left unset, so they read as proto defaults; list order follows the set's
   * iteration order.
   */
  static List<CommonProtos.ValidationError> getErrorsProtoSet(Set<ValidationError> errors) {

    List<CommonProtos.ValidationError> protoErrors = errors.stream().map((error) -> {
      final Builder protoValidationError = CommonProtos.ValidationError.newBuilder();
      if (error.getField() != null) {
        protoValidationError.setField(error.getField());
      }
      if (error.getCode() != null) {
        protoValidationError.setCode(error.getCode());
      }
      if (error.getMessage() != null) {
        protoValidationError.setMessage(error.getMessage());
      }
      if (error.getValue() != null) {
        protoValidationError.setValue(toValue(error.getValue()));
      }

      return protoValidationError.build();
    }).collect(Collectors.toList());

    return protoErrors;
  }

  /**
   * Replies built here carry this runtime's id as the client id, while the replies in
   * handleFetchReq are built separately and set only the request id.
   */
  static public PluginProtos.PluginCall.Builder pluginCallFromApiCall(PluginProtos.ApiCall apiCall, RuntimeContext runtimeContext) {
    return PluginProtos.PluginCall.newBuilder().setRequestId(apiCall.getRequestId()).setClientId(runtimeContext.getId());
  }

  public Connector getConnector() {
    return connector;
  }
}
