package com.ixsadex.apollo.pipeline.parse.impl.tika;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.tika.parser.html.DefaultHtmlMapper;
import org.apache.tika.parser.html.HtmlMapper;

/**
 * The default mapping of HTML, which also keeps the media and form elements that link to other
 * resources, with their link attributes, so that their links are extracted.
 */
public class ExtendedHtmlMapper extends DefaultHtmlMapper {

  public static final HtmlMapper INSTANCE = new ExtendedHtmlMapper();

  private static final Set<String> LINK_ELEMENTS = new HashSet<>(Arrays.asList("embed", "source", "track", "video", "audio", "form", "input"));
  private static final Set<String> LINK_ATTRIBUTES = new HashSet<>(Arrays.asList("src", "href", "action", "data", "type", "name", "alt", "title"));

  @Override
  public String mapSafeElement(String name) {
    String safe = super.mapSafeElement(name);
    if (safe == null && LINK_ELEMENTS.contains(name.toLowerCase(Locale.ROOT))) {
      safe = name.toLowerCase(Locale.ROOT);
    }
    return safe;
  }

  @Override
  public String mapSafeAttribute(String elementName, String attributeName) {
    String safe = super.mapSafeAttribute(elementName, attributeName);
    if (safe == null && LINK_ELEMENTS.contains(elementName.toLowerCase(Locale.ROOT))
        && LINK_ATTRIBUTES.contains(attributeName.toLowerCase(Locale.ROOT))) {
      safe = attributeName.toLowerCase(Locale.ROOT);
    }
    return safe;
  }
}
