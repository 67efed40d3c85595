/*
 * Immutable record of one filter check made while choosing a parser stage. The constructor sets
 * all seven values once, and each getter publishes its value under a JSON property of the same
 * name. A serialized diagnostic therefore carries the stage, the filter, whether it passed, the
 * cause text and a numeric code.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One step of choosing a parser stage for a stream: which filter was applied to which stage, its
 * outcome and why.
 */
public class ParserDiagnostic {
  private final String diagnosticId;
  private final String parserStageId;
  private final String parserType;
  private final String filter;
  private final boolean result;
  private final String cause;
  /**
   * The caller supplies the code, and it is stored as given with no check against the other
   * values.
   */
  private final int code;

  public ParserDiagnostic(String diagnosticId, String parserStageId, String parserType, String filter,
                          boolean result, String cause, int code) {
    this.diagnosticId = diagnosticId;
    this.parserStageId = parserStageId;
    this.parserType = parserType;
    this.filter = filter;
    this.result = result;
    this.cause = cause;
    this.code = code;
  }

  @JsonProperty("diagnosticId")
  public String getDiagnosticId() {
    return diagnosticId;
  }

  @JsonProperty("parserStageId")
  public String getParserStageId() {
    return parserStageId;
  }

  @JsonProperty("parserType")
  public String getParserType() {
    return parserType;
  }

  @JsonProperty("filter")
  public String getFilter() {
    return filter;
  }

  @JsonProperty("result")
  public boolean isResult() {
    return result;
  }

  @JsonProperty("cause")
  public String getCause() {
    return cause;
  }

  @JsonProperty("code")
  public int getCode() {
    return code;
  }

  @Override
  public String toString() {
    // Only the string values are wrapped in quotes; result and code are printed bare, and a null
    // string prints as 'null' inside the quotes.
    return "ParserDiagnostic{diagnosticId='" + diagnosticId + "', parserStageId='" + parserStageId + "', parserType='" +
           parserType + "', filter='" + filter + "', result=" + result + ", cause='" + cause + "', code=" + code + '}';
  }
}
