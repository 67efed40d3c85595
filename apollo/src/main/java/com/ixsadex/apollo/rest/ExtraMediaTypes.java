package com.ixsadex.apollo.rest;

import javax.ws.rs.core.MediaType;

/**
 * Media types that {@link MediaType} does not name
 */
public class ExtraMediaTypes {
  public static final MediaType TEXT_CSV_TYPE = new MediaType("text", "csv");
  public static final MediaType TEXT_TSV_TYPE = new MediaType("text", "tab-separated-values");
  public static final MediaType TEXT_JSON_TYPE = new MediaType("text", "json");
}
