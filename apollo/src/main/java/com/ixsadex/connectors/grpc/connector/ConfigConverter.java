/*
 * Translates between the connector plugin API's Java model and the protobuf messages exchanged
 * over gRPC, in both directions. Connector configs go through JSON: a proto is printed with
 * JsonFormat and read by Jackson into a map, while the "properties" and "coreProperties" entries
 * are converted separately through ObjectProtosConverter; the reverse path pulls those two out and
 * lets JsonFormat merge the rest. Incoming ApiCall requests become start, fetch and stop contexts,
 * FetchItem messages become EmittedItem objects through toEmittedItem, and outgoing EmittedItems
 * become FetchItem messages through buildFetchItem before being wrapped in PluginCall responses
 * carrying the request id. Every member is static; the only shared state is one Jackson mapper and
 * one logger.
 */
package com.ixsadex.connectors.grpc.connector;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.protobuf.util.JsonFormat;
import com.ixsadex.fusion.connector.plugin.api.RequestInfo;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Phase;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext.FetchContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext.StopContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.FetcherType;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.AccessControlBuilder;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Candidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Checkpoint;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Delete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.DocumentAcl;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Error;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Skip;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.AccessControl;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.DeleteAccessControlItem;
import com.ixsadex.fusion.connector.plugin.api.job.JobRunInfo;
import com.ixsadex.fusion.connector.plugin.parsing.ParserConfigContainer;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos.FetchItem;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.ApiCall;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.FetcherFetchItemRes;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.FetcherFetchReq;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.FetcherStopReq;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.FetcherStopRes;
import com.ixsadex.fusion.proto.connectors.plugin.PluginProtos.PluginCall;
import com.ixsadex.fusion.proto.object.ObjectProtos;
import com.ixsadex.fusion.schema.ModelGenerator;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only conversion utility; the private constructor keeps it from being instantiated.
 */
public class ConfigConverter
{

  /**
   * Used only by convert, to warn when a nested map value is dropped.
   */
  private static final Logger logger = LoggerFactory.getLogger(ConfigConverter.class);
  /**
   * Map key under which a config's general properties travel; this entry and CORE_PROPERTIES are
   * handled apart from the other keys because their proto counterparts are ObjectValue structures
   * rather than plain JSON-mapped fields.
   */
  private static final String PROPERTIES = "properties";
  private static final String CORE_PROPERTIES = "coreProperties";
  /**
   * One mapper shared by every static method for both JSON reading and writing; it is never
   * reconfigured after construction.
   */
  private static final ObjectMapper objectMapper = new ObjectMapper();

  private ConfigConverter(){}

  /**
   * Parses the JSON text into a HashMap and hands it to mapToConnectorConfigProto, so the two
   * property keys become ObjectValue fields and every other key is merged by JsonFormat. Malformed
   * JSON surfaces as the IOException Jackson throws.
   */
  public static CommonProtos.ConnectorConfig stringToProtoConfig(String json) throws IOException
  {
    Map<String, Object> data = objectMapper.readValue(json, objectMapper.getTypeFactory().constructMapType(HashMap.class, String.class, Object.class));
    return mapToConnectorConfigProto(data);
  }

  /**
   * Builds the proto ObjectValue entry by entry, converting each value with
   * ObjectProtosConverter.toValue. A null or empty map gives an empty ObjectValue, and entries
   * with a null value are dropped. When skipNestedMap is true, top-level Map values are logged and
   * dropped; values nested inside lists are not checked. Example: {"a":1,"b":null,"c":{"x":2}}
   * gives only "a" with skipNestedMap true, and "a" plus "c" with it false.
   */
  public static ObjectProtos.ObjectValue convert(Map<String, Object> fields, final boolean skipNestedMap)
  {
    ObjectProtos.ObjectValue.Builder sb = ObjectProtos.ObjectValue.newBuilder();
    if (fields == null || fields.isEmpty()) {
      return sb.build();
    }
    fields.forEach((k, v) -> {
      if (v instanceof Map && skipNestedMap) {
        logger.warn("Nested map value is not allowed, so skipping it, key={}, value={}", k, v);
      }
      else if (v != null) {
        final ObjectProtos.Value protoValue = ObjectProtosConverter.toValue(v);
        sb.putFields(k, protoValue);
      }
    });
    return sb.build();
  }

  /**
   * Keeps nested maps. This is the form used for config properties, while the FetchItem encoders
   * pass true.
   */
  public static ObjectProtos.ObjectValue convert(Map<String, Object> fields)
  {
    return convert(fields, false);
  }

  /**
   * Goes proto to map through protoConnectorConfigToMap, then lets ModelGenerator build the
   * ConnectorConfig from that map.
   */
  public static ConnectorConfig toConnectorConfig(final CommonProtos.ConnectorConfig config)
  {
    return ModelGenerator.generate(ConnectorConfig.class, protoConnectorConfigToMap(config));
  }

  /**
   * Produces the map form that ModelGenerator and _data() work with. Both the "properties" and
   * "coreProperties" keys are always put into the result, replacing whatever JSON rendering
   * JsonFormat produced for them.
   */
  public static Map<String, Object> protoConnectorConfigToMap(final CommonProtos.ConnectorConfig config)
  {
    try {
      //Convert config to Json and then to Map
      String jsonString = JsonFormat.printer().print(config);
      // JsonFormat prints lowerCamelCase field names by default, which is why the resulting keys
      // line up with the PROPERTIES and CORE_PROPERTIES constants that are overwritten next.
      Map<String, Object> configData = objectMapper.readValue(jsonString, objectMapper.getTypeFactory().constructMapType(Map.class, String.class, Object.class));
      // Convert properties
      final Map<String, Object> propertiesMap = ObjectProtosConverter.convert(config.getProperties());
      configData.put(PROPERTIES, propertiesMap);
      // Convert core properties
      final Map<String, Object> coreProps = ObjectProtosConverter.convert(config.getCoreProperties());
      configData.put(CORE_PROPERTIES, coreProps);
      return configData;
    } catch (Exception e) {
      // Printing or parsing failures are rethrown unchecked, so callers such as toConnectorConfig
      // need no throws clause.
      throw new RuntimeException(e);
    }
  }

  /**
   * Reads the config's backing map through _data(). Because mapToConnectorConfigProto works on a
   * copy, the config itself is left unchanged.
   */
  public static CommonProtos.ConnectorConfig toConnectorConfigProto(final ConnectorConfig configData)
  {
    return mapToConnectorConfigProto(configData._data());
  }

  /**
   * Converts each config in list order. A failure on any one element stops the whole conversion.
   */
  public static List<CommonProtos.ConnectorConfig> toProtoConnectorConfigs(final List<ConnectorConfig> configs)
  {
    return configs.stream().map(ConfigConverter::toConnectorConfigProto).collect(Collectors.toList());
  }

  /**
   * Sets the two property maps on the builder through convert, with nested maps kept. Every
   * remaining key is serialized to JSON with Jackson and merged into the same builder.
   */
  public static CommonProtos.ConnectorConfig mapToConnectorConfigProto(Map<String, Object> configData)
  {
    CommonProtos.ConnectorConfig.Builder builder = CommonProtos.ConnectorConfig.newBuilder();
    /*
    NOTE that we need to copy configData because we will remove properties and coreProperties
    and we don't want to modify the original configData object.
    */
    configData = new HashMap<>(configData);
    // The cast requires the entry to be a Map; any other non-null type raises ClassCastException
    // here. Removing the entry keeps it out of the JSON that JsonFormat parses below.
    Map<String, Object> properties = (Map<String, Object>)configData.remove(PROPERTIES);
    // An absent or null entry leaves the proto field unset rather than setting an empty
    // ObjectValue.
    if (properties != null) {
      builder.setProperties(convert(properties));
    }
    Map<String, Object> coreProperties = (Map<String, Object>)configData.remove(CORE_PROPERTIES);
    if (coreProperties != null) {
      builder.setCoreProperties(convert(coreProperties));
    }
    try {
      //Build the rest of the message using map to json
      String jsonString = objectMapper.writeValueAsString(configData);
      // Merges into a builder that already holds the property fields; since those keys were
      // removed, the merge cannot overwrite them. Keys with no matching proto field are ignored
      // instead of failing, so a misspelled key disappears silently.
      JsonFormat.parser().ignoringUnknownFields().merge(jsonString, builder);
      return builder.build();
    } catch (IOException e) {
      // JsonFormat parse errors arrive here too, because InvalidProtocolBufferException is an
      // IOException.
      throw new RuntimeException(e);
    }
  }

  /**
   * Copies id, metadata, fields, both phases, fetch group and the leaf flag unconditionally. The
   * parent id and the retry settings are copied only under their checks.
   */
  private static FetchInput toInput(CommonProtos.FetchItem.Input input)
  {
    FetchInput.Builder builder = FetchInput
            .builder(input.getId())
            .withMetadata(ObjectProtosConverter.convert(input.getMetadata()))
            .withFields(ObjectProtosConverter.convert(input.getFields()))
            .withTargetPhase(input.getTargetPhase())
            .withSourcePhase(input.getSourcePhase())
            .withFetchGroup(input.getFetchGroup())
            .withIsLeafNode(input.getIsLeafNode());
    // Proto3 string getters return "" when unset, so this check keeps an unset parent id from
    // becoming an empty-string parent.
    if (!Strings.isNullOrEmpty(input.getParentId())) {
      builder.withParentId(input.getParentId());
    }
    // Retry values are read only when the flag is set; a policy sent with retryEnabled false is
    // ignored. This mirrors toFetchInputProto, which sets the flag and the policy together.
    if (input.getRetryEnabled()) {
      builder.withRetryProperties(r -> {
        r.setMaxRetries(input.getRetryPolicy().getMaxRetries());
        r.setDelayInSeconds(input.getRetryPolicy().getDelayInSeconds());
        r.setCurrentRetryIndex(input.getRetryPolicy().getCurrentRetryIndex());
      });
    }
    return builder.build();
  }

  /**
   * Unlike toInput, the fetch group is passed on only when non-empty. The leaf and transient flags
   * are always copied, and the parent id is not read.
   */
  private static Candidate toCandidate(CommonProtos.FetchItem.Candidate candidate)
  {
    Candidate.Builder builder = Candidate.builder(candidate.getId())
            .withMetadata(ObjectProtosConverter.convert(candidate.getMetadata()))
            .withFields(ObjectProtosConverter.convert(candidate.getFields()));
    if (candidate.getSourcePhase() != null) {
      builder = builder.withSourcePhase(candidate.getSourcePhase());
    }
    if (candidate.getTargetPhase() != null) {
      builder = builder.withTargetPhase(candidate.getTargetPhase());
    }
    if (!Strings.isNullOrEmpty(candidate.getFetchGroup())) {
      builder.withFetchGroup(candidate.getFetchGroup());
    }
    builder.withIsLeafNode(candidate.getIsLeafNode());
    builder.withTransient(candidate.getIsTransient());

    return builder.build();
  }

  /**
   * Metadata and fields are converted up front and then merged into the builder's maps through
   * callbacks. Inbound and outbound ids are added in their proto order.
   */
  private static EmittedItem toAccessControl(final CommonProtos.FetchItem.AccessControl accessControl)
  {
    final Map<String, Object> metadata = ObjectProtosConverter.convert(accessControl.getMetadata());
    final Map<String, Object> fields = ObjectProtosConverter.convert(accessControl.getFields());
    final AccessControlBuilder.Builder builder = AccessControl.builder(accessControl.getId())
            .addAllInbound(accessControl.getInboundList())
            .addAllOutbound(accessControl.getOutboundList())
            .metadata(m -> m.merge(metadata))
            .fields(f -> f.merge(fields))
            .withIsLeafNode(accessControl.getIsLeafNode());
    return builder.build();
  }

  /**
   * Conditions are collected into a HashSet, so duplicates collapse and order is lost. A query is
   * attached only when fields are non-empty, and it carries the matchAll flag. Each boolean turns
   * on one builder option.
   */
  private static EmittedItem toDeleteAccessControlItem(final CommonProtos.FetchItem.DeleteAccessControlItem delete)
  {
    DeleteAccessControlItem.Builder builder = DeleteAccessControlItem
            .builder(delete.getId())
            .withConditions(Sets.newHashSet(delete.getConditionsList()));
    final Map<String, Object> fields = ObjectProtosConverter.convert(delete.getFields());
    if (!fields.isEmpty()) {
      builder = builder.withQuery(fields, delete.getMatchAll());
    }
    if (delete.getDeleteReferenceFromInbound()) {
      builder = builder.withDeleteReferenceFromInbound();
    }
    if (delete.getDeleteReferenceFromOutbound()) {
      builder = builder.withDeleteReferenceFromOutbound();
    }
    // The depth limit is read only with its flag. For example, with deleteChildrenFromInbound true
    // and a limit of 3, the builder gets withDeleteChildrenFromInbound(3); with the flag false,
    // the limit is ignored.
    if (delete.getDeleteChildrenFromInbound()) {
      builder = builder.withDeleteChildrenFromInbound(Long.valueOf(delete.getInboundDepthLimit()).intValue());
    }
    if (delete.getDeleteInCascadeFromInbound()){
      builder = builder.withDeleteInCascadeFromInbound();
    }
    if (delete.getDeleteChildrenFromOutbound()){
      builder = builder.withDeleteChildrenFromOutbound(Long.valueOf(delete.getOutboundDepthLimit()).intValue());
    }
    if (delete.getDeleteInCascadeFromOutbound()){
      builder = builder.withDeleteInCascadeFromOutbound();
    }
    if (delete.getSkipDelete()){
      builder = builder.withSkipDeleteItem();
    }

    return builder.build();
  }

  /**
   * Only the id and metadata are read; a parent id written by mapToGrpc is not carried back into
   * the Checkpoint.
   */
  private static EmittedItem toCheckpoint(final CommonProtos.FetchItem.Checkpoint checkpoint)
  {
    return Checkpoint.builder(checkpoint.getId())
            .withMetadata(ObjectProtosConverter.convert(checkpoint.getMetadata()))
            .build();
  }

  /**
   * Each Acl wrapper is reduced to its string value, keeping list order; the update-children flag
   * is copied as is.
   */
  private static DocumentAcl toDocumentAcl(final CommonProtos.FetchItem.DocumentAcl documentAcl)
  {
    return DocumentAcl
            .builder(documentAcl.getDocumentId())
            .withAcls(documentAcl.getAclsList().stream().map(CommonProtos.FetchItem.Acl::getValue).collect(Collectors.toList()))
            .withUpdateChildren(documentAcl.getUpdateChildren())
            .build();
  }

  /**
   * Conditions go into a HashSet, which removes duplicates, and the converted metadata is merged
   * into the Skip's metadata map.
   */
  private static Skip toSkip(CommonProtos.FetchItem.Skip skip)
  {
    return Skip
            .builder(skip.getId())
            .withConditions(new HashSet<>(skip.getConditionsList()))
            .metadata(m -> m.merge(ObjectProtosConverter.convert(skip.getMetadata())))
            .build();
  }

  /**
   * The canonical id is always passed on, possibly as "", while the parent id is set only when
   * non-empty. Allow and deny ACL wrappers are unwrapped to strings in order.
   */
  private static Document toDocument(final CommonProtos.FetchItem.Document document)
  {
    final Document.Builder builder = Document.builder(document.getId())
            .withCanonicalId(document.getCanonicalId())
            .metadata(m -> m.merge(ObjectProtosConverter.convert(document.getMetadata())))
            .fields(f -> f.merge(ObjectProtosConverter.convert(document.getFields())))
            .withIsContainer(document.getIsContainer())
            .withACLs(document.getAclsList().stream().map(CommonProtos.FetchItem.Acl::getValue).collect(Collectors.toList()))
            .withDenyACLs(document.getDenyAclsList().stream().map(CommonProtos.FetchItem.Acl::getValue).collect(Collectors.toList()));
    if (!Strings.isNullOrEmpty(document.getParentId())) {
      builder.withParentId(document.getParentId());
    }
    // The option has no argument, so it is enabled only when the proto flag is true; false leaves
    // the builder's default.
    if (document.getUpdateOnAncestorChange()){
      builder.withUpdateACLsOnAncestorChange();
    }
    return builder.build();
  }

  /**
   * Unlike toDeleteAccessControlItem, a query is always attached here, even when the converted
   * fields map is empty. matchAll is passed with it, and skipContentDelete enables its option only
   * when true.
   */
  private static Delete toDelete(final CommonProtos.FetchItem.Delete delete)
  {
    Delete.Builder builder = Delete
            .builder(delete.getId());
    if (delete.getSkipContentDelete()){
      builder = builder.withSkipContentDelete();
    }
    return builder.withConditions(Sets.newHashSet(delete.getConditionsList()))
                  .withQuery(ObjectProtosConverter.convert(delete.getFields()), delete.getMatchAll())
                  .build();
  }

  /**
   * Starts from the item id and error text. The retry policy is copied only when retryEnabled is
   * set, and the metadata is merged last.
   */
  private static Error toError(final CommonProtos.FetchItem.Error error)
  {
    final Error.Builder errorBuilder = Error
            .builder(error.getId(), error.getError());
    if (error.getRetryEnabled()) {
      errorBuilder.retryPolicy(r -> {
        r.setMaxRetries(error.getRetryPolicy().getMaxRetries());
        r.setDelayInSeconds(error.getRetryPolicy().getDelayInSeconds());
        r.setCurrentRetryIndex(error.getRetryPolicy().getCurrentRetryIndex());
      });
    }
    errorBuilder.metadata(m -> m.merge(ObjectProtosConverter.convert(error.getMetadata())));
    return errorBuilder.build();
  }

  /**
   * Ids and run counters are copied directly. Only the first and last run times go through
   * TimeConverter.getEpochMillis, which turns the proto timestamp values into the millisecond form
   * JobRunInfo takes.
   */
  public static JobRunInfo toJobRunInfo(final CommonProtos.JobRunInfo jobRunInfoProto)
  {
    return new JobRunInfo(jobRunInfoProto.getId(),
                          jobRunInfoProto.getConfigId(),
                          jobRunInfoProto.getTotalRuns(),
                          jobRunInfoProto.getCurrentRunNumber(),
                          TimeConverter.getEpochMillis(jobRunInfoProto.getFirstRunTimeMs()),
                          TimeConverter.getEpochMillis(jobRunInfoProto.getLastRunTimeMs())
    );
  }

  /**
   * Reads the fetch request payload from the call; if it is unset, protobuf getters yield default
   * instances and the context is built from empty values. The connector config comes from the
   * caller, not from the request.
   */
  public static FetchContext toFetchContext(ApiCall request, final ConnectorConfig connectorConfig)
  {
    final FetcherFetchReq fetchRequest = request.getFetcherFetchReq();
    final FetchInput fetchInput = toInput(fetchRequest.getInput());
    return new FetcherContext.DefaultFetchContext(
            connectorConfig,
            toJobRunInfo(fetchRequest.getJobRunInfo()),
            new RequestInfo(request.getRequestId()),
            toPhase(fetchRequest.getPhase()),
            fetchInput
    );
  }

  private static Phase toPhase(final CommonProtos.Phase phase)
  {
    return new Phase(toFetcherType(phase.getType()), phase.getName());
  }

  /**
   * Maps enum constants by name. valueOf throws IllegalArgumentException for a proto constant with
   * no Java counterpart, such as the UNRECOGNIZED value that proto3 Java enums carry.
   */
  private static FetcherType toFetcherType(final CommonProtos.FetcherType type)
  {
    return FetcherType.valueOf(type.name());
  }

  /**
   * Reverse of toInput. Metadata and fields use skipNestedMap true, so nested map values are
   * logged and dropped rather than sent. String fields are set only when non-empty, because
   * protobuf setters throw NullPointerException on null.
   */
  public static CommonProtos.FetchItem.Input toFetchInputProto(FetchInput fetchInput)
  {
    CommonProtos.FetchItem.Input.Builder inputBuilder = CommonProtos.FetchItem.Input.newBuilder()
            .setMetadata(ConfigConverter.convert(fetchInput.getMetadata(), true))
            .setFields(ConfigConverter.convert(fetchInput.getFields(), true));
    if (!Strings.isNullOrEmpty(fetchInput.getId())) {
      inputBuilder.setId(fetchInput.getId());
    }
    if (!Strings.isNullOrEmpty(fetchInput.getParentId())) {
      inputBuilder.setParentId(fetchInput.getParentId());
    }
    if (!Strings.isNullOrEmpty(fetchInput.getTargetPhase())) {
      inputBuilder = inputBuilder.setTargetPhase(fetchInput.getTargetPhase());
    }
    if (!Strings.isNullOrEmpty(fetchInput.getSourcePhase())) {
      inputBuilder = inputBuilder.setSourcePhase(fetchInput.getSourcePhase());
    }
    // The fetch group is gated by hasFetchGroup rather than a string check, so whatever value the
    // input holds is sent whenever that check passes.
    if(fetchInput.hasFetchGroup()){
      inputBuilder.setFetchGroup(fetchInput.getFetchGroup());
    }
    inputBuilder.setIsLeafNode(fetchInput.isLeafNode());
    // The flag and the policy are set together, which is the pairing toInput relies on when
    // reading them back.
    if (fetchInput.getRetryProperties().isPresent()) {
      inputBuilder.setRetryEnabled(true);
      inputBuilder.setRetryPolicy(CommonProtos.FetchItem.RetryPolicy.newBuilder().setMaxRetries(fetchInput.getRetryProperties().get().getMaxRetries()).setDelayInSeconds(fetchInput.getRetryProperties().get().getDelayInSeconds()).setCurrentRetryIndex(fetchInput.getRetryProperties().get().getCurrentRetryIndex()).build());
    }
    return inputBuilder.build();
  }

  /**
   * The id is set unconditionally, so a null candidate id makes the protobuf setter throw
   * NullPointerException. Nested map values in metadata and fields are dropped, and the transient
   * and leaf flags are always written.
   */
  public static CommonProtos.FetchItem.Candidate toCandidateProto(Candidate candidate)
  {
    CommonProtos.FetchItem.Candidate.Builder builder = CommonProtos.FetchItem.Candidate.newBuilder()
            .setId(candidate.getId())
            .setMetadata(ConfigConverter.convert(candidate.getMetadata(), true))
            .setFields(ConfigConverter.convert(candidate.getFields(), true));
    if (!Strings.isNullOrEmpty(candidate.getParentId())) {
      builder.setParentId(candidate.getParentId());
    }
    if (!Strings.isNullOrEmpty(candidate.getTargetPhase())) {
      builder = builder.setTargetPhase(candidate.getTargetPhase());
    }
    if (!Strings.isNullOrEmpty(candidate.getSourcePhase())) {
      builder = builder.setSourcePhase(candidate.getSourcePhase());
    }
    if(candidate.hasFetchGroup()){
      builder.setFetchGroup(candidate.getFetchGroup());
    }
    builder.setIsTransient(candidate.isTransient())
            .setIsLeafNode(candidate.isLeafNode());
    return builder.build();
  }

  /**
   * Metadata and fields drop nested map values. Inbound and outbound collections are appended in
   * their iteration order, and the leaf flag is always written.
   */
  public static CommonProtos.FetchItem.AccessControl toAccessControlProto(AccessControl accessControl)
  {
    CommonProtos.FetchItem.AccessControl.Builder builder = CommonProtos.FetchItem.AccessControl.newBuilder()
            .setId(accessControl.getId())
            .setMetadata(ConfigConverter.convert(accessControl.getMetadata(), true))
            .addAllInbound(accessControl.getInbound())
            .addAllOutbound(accessControl.getOutbound())
            .setIsLeafNode(accessControl.isLeafNode())
            .setFields(ConfigConverter.convert(accessControl.getFields(), true));
    return builder.build();
  }

  /**
   * Empty ACL lists are skipped, and each ACL string is wrapped in an Acl message. Parent and
   * canonical ids are set only when non-empty, so an empty id and a missing one look the same on
   * the wire. Both boolean flags are always written.
   */
  public static CommonProtos.FetchItem.Document toDocumentProto(Document document) {
    CommonProtos.FetchItem.Document.Builder builder = CommonProtos.FetchItem.Document.newBuilder()
        .setId(document.getId())
        .setMetadata(ConfigConverter.convert(document.getMetadata(), true))
        .setFields(ConfigConverter.convert(document.getFields(), true));
    if (!Strings.isNullOrEmpty(document.getParentId())) {
      builder.setParentId(document.getParentId());
    }
    if (!Strings.isNullOrEmpty(document.getCanonicalId())) {
      builder.setCanonicalId(document.getCanonicalId());
    }
    if (!document.getAcls().isEmpty()) {
      builder.addAllAcls(document.getAcls().stream().map(a -> CommonProtos.FetchItem.Acl.newBuilder().setValue(a).build()).collect(Collectors.toList()));
    }
    if (!document.getDenyAcls().isEmpty()) {
      builder.addAllDenyAcls(document.getDenyAcls().stream().map(a -> CommonProtos.FetchItem.Acl.newBuilder().setValue(a).build()).collect(Collectors.toList()));
    }
    builder.setUpdateOnAncestorChange(document.isUpdateACLsOnAncestorChange());
    builder.setIsContainer(document.isContainer());
    return builder.build();
  }

  /**
   * Fills the builder the caller supplies; buildFetchItem passes a fresh one. Fields drop nested
   * map values, and matchAll and skipContentDelete are always written.
   */
  public static CommonProtos.FetchItem.Delete mapToGrpc(Delete delete, CommonProtos.FetchItem.Delete.Builder builder)
  {
    return builder.setId(delete.getId()).addAllConditions(delete.getConditions()).setFields(ConfigConverter.convert(delete.getFields(), true))
            .setMatchAll(delete.isMatchAll()).setSkipContentDelete(delete.isSkipContentDelete()).build();
  }

  /**
   * Metadata is converted only when the Skip reports having it; otherwise the proto keeps its
   * default empty metadata.
   */
  public static CommonProtos.FetchItem.Skip mapToGrpc(Skip skip, CommonProtos.FetchItem.Skip.Builder builder)
  {
    builder.setId(skip.getId()).addAllConditions(skip.getConditions());
    if (skip.hasMetadata()) {
      builder.setMetadata(ConfigConverter.convert(skip.getMetadata(), true));
    }
    return builder.build();
  }

  /**
   * Fills the caller-supplied builder with the id, the metadata and, when an error text exists,
   * that text and the retry settings.
   */
  public static FetchItem.Error mapToGrpc(Error error, FetchItem.Error.Builder builder){
    if (error.getError() != null) {
      builder.setError(error.getError());
      // retryEnabled mirrors whether retry properties are present, which is the flag toError
      // checks before reading the policy back.
      builder.setRetryEnabled(error.getRetryProperties().isPresent());
      if(error.getRetryProperties().isPresent()){
        builder.setRetryPolicy(CommonProtos.FetchItem.RetryPolicy.newBuilder()
            .setMaxRetries(error.getRetryProperties().get().getMaxRetries())
            .setDelayInSeconds(error.getRetryProperties().get().getDelayInSeconds())
            .setCurrentRetryIndex(error.getRetryProperties().get().getCurrentRetryIndex()).build());
      }
    }
    if (error.hasMetadata()) {
      builder.setMetadata(ConfigConverter.convert(error.getMetadata(), true));
    }
    builder.setId(error.getId()).setMetadata(ConfigConverter.convert(error.getMetadata(), true));
    return builder.build();
  }

  /**
   * Every flag and both depth limits are always written, whatever the children flags are.
   * toDeleteAccessControlItem reads a depth limit back only when its matching children flag is
   * true.
   */
  public static CommonProtos.FetchItem.DeleteAccessControlItem mapToGrpc(final DeleteAccessControlItem delete, CommonProtos.FetchItem.DeleteAccessControlItem.Builder builder)
  {
    builder = builder.setId(delete.getId()).addAllConditions(delete.getConditions()).setFields(ConfigConverter.convert(delete.getFields(), true))
            .setMatchAll(delete.isMatchAll())
            .setDeleteChildrenFromInbound(delete.isDeleteChildrenFromInbound())
            .setDeleteInCascadeFromInbound(delete.isDeleteInCascadeFromInbound())
            .setDeleteChildrenFromOutbound(delete.isDeleteChildrenFromOutbound())
            .setDeleteInCascadeFromOutbound(delete.isDeleteInCascadeFromOutbound())
            .setOutboundDepthLimit(delete.getOutboundDepthLimit())
            .setInboundDepthLimit(delete.getInboundDepthLimit())
            .setDeleteReferenceFromInbound(delete.isDeleteReferenceFromInbound())
            .setDeleteReferenceFromOutbound(delete.isDeleteReferenceFromOutbound())
            .setSkipDelete(delete.isSkipDelete());
    return builder.build();
  }

  /**
   * The parent id is set only when non-empty; the id and metadata are always set, with nested map
   * values dropped.
   */
  public static CommonProtos.FetchItem.Checkpoint mapToGrpc(final Checkpoint checkpoint, CommonProtos.FetchItem.Checkpoint.Builder builder)
  {
    if(!Strings.isNullOrEmpty(checkpoint.getParentId())){
      builder.setParentId(checkpoint.getParentId());
    }
    return builder.setId(checkpoint.getId())
            .setMetadata(convert(checkpoint.getMetadata(), true))
            .build();
  }

  private static CommonProtos.FetchItem.DocumentAcl toDocumentAclProto(DocumentAcl documentAcl){
    return CommonProtos.FetchItem.DocumentAcl.newBuilder()
            .setDocumentId(documentAcl.getId())
            .addAllAcls(
                    documentAcl.getAcls()
                            .stream()
                            .map(acl -> CommonProtos.FetchItem.Acl.newBuilder()
                                    .setValue(acl)
                                    .build()
                            ).collect(Collectors.toList())
            )
            .setUpdateChildren(documentAcl.isUpdateChildren())
            .build();
  }

  /**
   * Builds the start context from the start request's job run info and parser config, with the
   * parser config converted to a map and wrapped in a ParserConfigContainer. The current config,
   * the last used config and the exclusive-execution flag all come from the caller.
   */
  public static FetcherContext.StartContext toStartContext(final ApiCall request, final ConnectorConfig config, final ConnectorConfig lastUsedConfig, final boolean exclusiveExecution)
  {
    return new FetcherContext.DefaultStartContext(
            config,
            toJobRunInfo(request.getFetcherStartReq().getJobRunInfo()),
            new RequestInfo(request.getRequestId()),
            ParserConfigContainer.builder().withConfig(ObjectProtosConverter.convert(request.getFetcherStartReq().getParserConfig())).build(),
            lastUsedConfig,
            exclusiveExecution
    );
  }

  /**
   * Inverse of toJobRunInfo: counters are copied directly, and the two run times go back through
   * TimeConverter.toTimestamp.
   */
  public static CommonProtos.JobRunInfo toJobRunInfoProto(JobRunInfo jobRunInfo)
  {
    return CommonProtos.JobRunInfo.newBuilder()
            .setId(jobRunInfo.getId())
            .setConfigId(jobRunInfo.getConfigId())
            .setTotalRuns(jobRunInfo.getTotalRuns())
            .setCurrentRunNumber(jobRunInfo.getCurrentRunNumber())
            .setFirstRunTimeMs(TimeConverter.toTimestamp(jobRunInfo.getFirstRunTimeMs()))
            .setLastRunTimeMs(TimeConverter.toTimestamp(jobRunInfo.getLastRunTimeMs()))
            .build();
  }

  /**
   * Maps the Java phase type to the proto enum by constant name; a Java type with no proto
   * constant of the same name makes valueOf throw IllegalArgumentException.
   */
  public static CommonProtos.Phase toPhaseProto(Phase phase)
  {
    return CommonProtos.Phase.newBuilder()
            .setName(phase.getName())
            .setType(CommonProtos.FetcherType.valueOf(phase.getType().name()))
            .build();
  }

  /**
   * Dispatches on which oneof member is set. MESSAGE_NOT_SET, or any case not listed, reaches the
   * default branch and throws, so an empty FetchItem is rejected rather than ignored.
   */
  public static EmittedItem toEmittedItem(FetchItem fetchItem)
  {
    switch (fetchItem.getMessageCase()) {
      case DELETE:
        return ConfigConverter.toDelete(fetchItem.getDelete());
      case ERROR:
        return ConfigConverter.toError(fetchItem.getError());
      case DOCUMENT:
        return ConfigConverter.toDocument(fetchItem.getDocument());
      case CANDIDATE:
        return ConfigConverter.toCandidate(fetchItem.getCandidate());
      case SKIP:
        return ConfigConverter.toSkip(fetchItem.getSkip());
      case ACCESSCONTROL:
        return ConfigConverter.toAccessControl(fetchItem.getAccessControl());
      case DELETEACCESSCONTROLITEM:
        return ConfigConverter.toDeleteAccessControlItem(fetchItem.getDeleteAccessControlItem());
      case CHECKPOINT:
        return ConfigConverter.toCheckpoint(fetchItem.getCheckpoint());
      case DOCUMENTACL:
        return ConfigConverter.toDocumentAcl(fetchItem.getDocumentAcl());
      default:
        throw new RuntimeException(String.format("Unrecognized message type: %s", fetchItem.getMessageCase()));
    }
  }

  /**
   * Encodes by the first instanceof check that matches, so if one item class extends another, the
   * earlier check decides the wire form. A null item matches no branch and fails at getClass(),
   * which is why toFetchItemResProto checks for null first.
   */
  public static FetchItem buildFetchItem(final EmittedItem emittedItem)
  {
    FetchItem.Builder builder = FetchItem.newBuilder();
    if (emittedItem instanceof Candidate) {
      FetchItem.Candidate candidate = ConfigConverter.toCandidateProto((Candidate) emittedItem);
      return builder.setCandidate(candidate).build();
    }
    else if (emittedItem instanceof Document) {
      FetchItem.Document document = ConfigConverter.toDocumentProto((Document) emittedItem);
      return builder.setDocument(document).build();
    }
    else if (emittedItem instanceof Delete) {
      FetchItem.Delete delete = ConfigConverter.mapToGrpc((Delete) emittedItem, FetchItem.Delete.newBuilder());
      return builder.setDelete(delete).build();
    }
    else if (emittedItem instanceof Skip) {
      FetchItem.Skip skip = ConfigConverter.mapToGrpc((Skip) emittedItem, FetchItem.Skip.newBuilder());
      return builder.setSkip(skip).build();
    }
    else if (emittedItem instanceof Error) {
      FetchItem.Error error = ConfigConverter.mapToGrpc((Error) emittedItem, FetchItem.Error.newBuilder());
      return builder.setError(error).build();
    }
    else if (emittedItem instanceof Checkpoint) {
      FetchItem.Checkpoint checkpoint = ConfigConverter.mapToGrpc((Checkpoint) emittedItem, FetchItem.Checkpoint.newBuilder());
      return builder.setCheckpoint(checkpoint).build();
    }
    else if (emittedItem instanceof AccessControl) {
      FetchItem.AccessControl accessControlItem = ConfigConverter.toAccessControlProto((AccessControl) emittedItem);
      return builder.setAccessControl(accessControlItem).build();
    }
    else if (emittedItem instanceof DeleteAccessControlItem) {
      FetchItem.DeleteAccessControlItem delete = ConfigConverter.mapToGrpc((DeleteAccessControlItem) emittedItem, FetchItem.DeleteAccessControlItem.newBuilder());
      return builder.setDeleteAccessControlItem(delete).build();
    }
    else if (emittedItem instanceof DocumentAcl) {
      FetchItem.DocumentAcl documentAcl = ConfigConverter.toDocumentAclProto((DocumentAcl) emittedItem);
      return builder.setDocumentAcl(documentAcl).build();
    }
    throw new RuntimeException(String.format("Unknown EmittedItem type: %s", emittedItem.getClass()));
  }

  /**
   * Echoes the request id, config id and input id from the originating fetch request, so each
   * emitted item can be tied back to that request.
   */
  public static PluginCall toFetchItemResProto(final ApiCall request, final EmittedItem emittedItem)
  {
    // Fails fast with IllegalArgumentException before any message is built.
    Preconditions.checkArgument(emittedItem != null, "EmittedItem cannot be null");
    final FetcherFetchItemRes.Builder itemResBuilder = FetcherFetchItemRes.newBuilder();
    final String configId = request.getFetcherFetchReq().getConfigId();
    final String inputId = request.getFetcherFetchReq().getInput().getId();
    return PluginCall.newBuilder().setRequestId(request.getRequestId()).setFetchItemRes(
            itemResBuilder
                    .setConfigId(configId)
                    .setInputId(inputId)
                    .setItem(buildFetchItem(emittedItem))
    ).build();
  }

  /**
   * The config id in the response comes from the StopResult's id, not from the request; only the
   * request id is copied from the call.
   */
  public static PluginCall toFetcherStopResProto(ApiCall request, StopResult stopResponse)
  {
    return PluginCall.newBuilder()
            .setRequestId(request.getRequestId())
            .setFetcherStopRes(FetcherStopRes.newBuilder().setConfigId(stopResponse.getId()))
            .build();
  }

  /**
   * Builds a StopContext from the stop request's job run info and the request id; the connector
   * config comes from the caller.
   */
  public static StopContext toFetcherStopReq(ApiCall request, ConnectorConfig connectorConfig)
  {
    final FetcherStopReq stopRequest = request.getFetcherStopReq();
    return new FetcherContext.DefaultStopContext(
            connectorConfig,
            toJobRunInfo(stopRequest.getJobRunInfo()),
            new RequestInfo(request.getRequestId())
    );
  }

}
