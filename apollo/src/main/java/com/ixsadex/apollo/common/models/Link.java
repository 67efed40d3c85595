package com.ixsadex.apollo.common.models;

import java.util.Collections;
import java.util.Map;

/**
 * A link found in a parsed document (e.g. an HTML anchor or image): its element type, the URI of
 * the document holding it, the target URI, title, anchor text, relation and further attributes.
 */
public class Link {

  public final String type;
  public final String sourceUri;
  public final String targetUri;
  public final String title;
  public final String anchor;
  public final String rel;
  public final Map<String, Object> params;

  public Link(String type, String sourceUri, String targetUri, String title, String anchor, String rel,
              Map<String, Object> params) {
    this.type = type;
    this.sourceUri = sourceUri;
    this.targetUri = targetUri;
    this.title = title;
    this.anchor = anchor;
    this.rel = rel;
    this.params = params == null ? Collections.emptyMap() : params;
  }

  @Override
  public String toString() {
    return "Link{type='" + type + "', targetUri='" + targetUri + "', title='" + title + "', anchor='" + anchor + "'}";
  }
}
