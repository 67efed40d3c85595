/*
 * Catalogue of the filter outcomes met while selecting a parser stage. Each constant pairs a
 * FilterType with a flag telling whether the outcome keeps the stage, plus a message format.
 * Formats with %s placeholders need their arguments given to String.format in the order the text
 * names them. getHashCode derives a number from these three values alone, so equal values give
 * equal codes.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import java.util.Objects;

/**
 * The outcomes of the filters that select a parser stage for a stream. Message formats with
 * arguments are filled with String.format.
 */
public enum ParserDiagnosticType {
  ENABLED_TYPE(FilterType.ENABLED, true, "The parser stage is enabled"),
  NOT_ENABLED_TYPE(FilterType.ENABLED, false, "The parser stage is not enabled"),
  PARSEABLE_TYPE(FilterType.PARSEABLE, true, "The parser can parse the stream"),
  NOT_PARSEABLE_TYPE(FilterType.PARSEABLE, false, "The parser cannot parse the stream: %s"),
  MATCHED_ACCEPTABLE_TYPE(FilterType.MEDIA_TYPE, true, "Media type '%s' matched acceptable type '%s'"),
  /**
   * Shares the MEDIA_TYPE filter with a matched acceptable type but carries a false flag, so a
   * match against an ignored type rules the stage out.
   */
  MATCHED_IGNORABLE_TYPE(FilterType.MEDIA_TYPE, false, "Media type '%s' matched ignored type '%s'"),
  /**
   * Passes the media type filter without naming any type, so its format takes no arguments.
   */
  WILDCARD_FOUND_TYPE(FilterType.MEDIA_TYPE, true, "The media type is a wildcard"),
  NO_MEDIA_TYPE_FOUND_TYPE(FilterType.MEDIA_TYPE, false, "No acceptable media type matched '%s'"),
  MATCHED_RESOURCE_NAME_TYPE(FilterType.RESOURCE_NAME, true, "Resource name '%s' matched pattern '%s'"),
  NO_RESOURCENAME_PATTERNS_MATCHED_TYPE(FilterType.RESOURCE_NAME, false, "No path pattern matched resource name '%s'"),
  RESOURCE_NAME_IS_NULL(FilterType.RESOURCE_NAME, false, "The resource name is null"),
  SELECTED_TYPE(FilterType.SELECTED, true, "The parser stage was selected to parse the stream");

  /**
   * Each filter has a lower-case name, used as the stable text input of getHashCode.
   */
  public enum FilterType {
    ENABLED("enabled"), PARSEABLE("parseable"), MEDIA_TYPE("media_type"), RESOURCE_NAME("resource_name"), SELECTED("selected");

    private final String type;

    FilterType(String type) {
      this.type = type;
    }

    public String getType() {
      return type;
    }
  }

  private final FilterType filterType;
  private final boolean expectedResult;
  private final String messageFormat;

  ParserDiagnosticType(FilterType filterType, boolean expectedResult, String messageFormat) {
    this.filterType = filterType;
    this.expectedResult = expectedResult;
    this.messageFormat = messageFormat;
  }

  public FilterType getFilterType() {
    return filterType;
  }

  /**
   * @return true if the outcome keeps the parser stage in the running
   */
  public boolean isExpectedResult() {
    return expectedResult;
  }

  public String getMessageFormat() {
    return messageFormat;
  }

  /**
   * @return a code of this outcome that stays the same between runs
   */
  public int getHashCode() {
    // Objects.hash combines the filter's type string, the Boolean and the format, and all three
    // hash by content. The code is therefore the same in every run, unlike the enum's own
    // hashCode, which is identity based.
    return Objects.hash(filterType.getType(), expectedResult, messageFormat);
  }
}
