/*
 * Turns the current request's headers into a ParserContextAdditionalInfo that keeps only headers
 * starting with fusion-pc-, keyed by the name with that prefix removed. provide reads the injected
 * HttpHeaders and delegates to the static converter. A content-fields header is special: its first
 * value is parsed as a JSON object and spread into one field_ entry per key, or kept as text if
 * parsing fails.
 */
package com.ixsadex.apollo.rest.providers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.rest.ParserContextAdditionalInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.glassfish.hk2.api.Factory;

public class ParserContextAdditionalInfoProvider implements Factory<ParserContextAdditionalInfo> {

  private final ObjectMapper mapper;

  public static final String FUSION_PC_HEADER_PREFIX = "fusion-pc-";
  public static final String FUSION_FIELDS_HEADER_PREFIX = FUSION_PC_HEADER_PREFIX + "field_";
  public static final String FUSION_ID_FIELD_HEADER = FUSION_PC_HEADER_PREFIX + "id-field";
  public static final String FUSION_CONTENT_FIELD_HEADER_PREFIX = FUSION_FIELDS_HEADER_PREFIX + "content-fields";

  private final HttpHeaders headers;

  @Inject
  public ParserContextAdditionalInfoProvider(final HttpHeaders headers, final ObjectMapper mapper) {
    this.headers = headers;
    this.mapper = mapper;
  }

  @Override
  public ParserContextAdditionalInfo provide() {
    return toParserContextAdditionalInfo(headers.getRequestHeaders(), mapper);
  }

  public static ParserContextAdditionalInfo toParserContextAdditionalInfo(final MultivaluedMap<String, String> headers,
                                                                          final ObjectMapper mapper) {
    if(!headers.containsKey(FUSION_CONTENT_FIELD_HEADER_PREFIX)) {
      // The raw cast reuses the String-valued map as Object-valued; e.g. fusion-pc-id-field
      // becomes id-field, and a header such as accept is dropped.
      return new ParserContextAdditionalInfo(processFields((MultivaluedMap) headers));
    }

    // Convert headers so values can be assigned
    final MultivaluedMap<String, Object> temporalMap = new MultivaluedHashMap<>();
    headers.forEach((key, value) -> value.forEach(listItem -> {
      temporalMap.add(key, listItem);
    }));

    // Content fields need to be evaluated
    final String contentFieldsString = (String) temporalMap.remove(FUSION_CONTENT_FIELD_HEADER_PREFIX).get(0);

    // Check if content fields are simple text
    try {
      final Map<String, Object> contentFieldsMap = mapper.readValue(contentFieldsString, Map.class);
      // Each JSON key gains the field_ prefix, so {"body":"x"} yields fusion-pc-field_body, later
      // exposed as field_body; values may be nested objects, hence the Object-valued map.
      contentFieldsMap.forEach((key, value) -> temporalMap.add(FUSION_FIELDS_HEADER_PREFIX + key, value));
    } catch(Exception e) {
      // Unable to parse as JSON, leave as text
      temporalMap.put(FUSION_CONTENT_FIELD_HEADER_PREFIX, Arrays.asList(contentFieldsString));
    }

    return new ParserContextAdditionalInfo(processFields(temporalMap));
  }

  private static Map<String, List<Object>> processFields(final MultivaluedMap<String, Object> map) {
    // Keys are distinct and all carry the prefix, so the stripped keys stay distinct and toMap
    // never meets a duplicate.
    return map.entrySet().stream()
            .filter(Objects::nonNull)
            .filter(entry -> entry.getKey().startsWith(FUSION_PC_HEADER_PREFIX))
            .collect(Collectors.toMap(e -> stripPCHeaderPrefix(e.getKey()), e -> e.getValue()));
  }

  @Override
  public void dispose(ParserContextAdditionalInfo instance) {

  }

  private static String stripPrefix(final String headerName, final String prefix) {
    if (headerName.startsWith(prefix)) {
      return headerName.substring(prefix.length());
    }
    return headerName;
  }

  private static String stripPCHeaderPrefix(final String headerName) {
    return stripPrefix(headerName, FUSION_PC_HEADER_PREFIX);
  }

  /**
   * Strips only field_, for names already stripped of fusion-pc-; e.g. field_title becomes title,
   * and other names come back unchanged.
   */
  public static String stripFusionFieldPrefix(final String headerName) {
    return stripPrefix(headerName, "field_");
  }
}
