/*
 * Collects links as SAX events arrive during a parse. startElement pushes one entry per element
 * onto a stack: a pending link when the element's link attribute holds a non-blank target,
 * otherwise null. This keeps pops in endElement in step with the nesting. Text is appended to
 * every open pending link. endElement turns a popped link into a Link in the list that getLinks
 * returns.
 */
package com.ixsadex.apollo.pipeline.parse.impl.tika;

import com.ixsadex.apollo.common.models.Link;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the links of a parsed document: the elements with a link attribute (a, link and area
 * href; img, iframe, frame, embed, source, track, video, audio, input and script src; object data;
 * form action), with their title, anchor text and further attributes. Relative links are resolved
 * against the URL of the document.
 */
public class TikaLinkContentHandler extends DefaultHandler {
  /**
   * Maps a lower-cased element name to the attribute that holds its target.
   */
  private static final Map<String, String> LINK_ATTRIBUTE = new HashMap<>();
  static {
    for (String element : new String[]{"a", "link", "area"}) {
      LINK_ATTRIBUTE.put(element, "href");
    }
    for (String element : new String[]{"img", "iframe", "frame", "embed", "source", "track", "video", "audio", "input", "script"}) {
      LINK_ATTRIBUTE.put(element, "src");
    }
    LINK_ATTRIBUTE.put("object", "data");
    LINK_ATTRIBUTE.put("form", "action");
  }

  private final String baseUrl;
  private final boolean collapseWhitespaceInAnchor;
  private final List<Link> links = new ArrayList<>();
  /**
   * Innermost element first; null entries stand for non-link elements so the depth still matches.
   */
  private final LinkedList<PendingLink> open = new LinkedList<>();

  public TikaLinkContentHandler(String baseUrl, boolean collapseWhitespaceInAnchor) {
    this.baseUrl = baseUrl;
    this.collapseWhitespaceInAnchor = collapseWhitespaceInAnchor;
  }

  public List<Link> getLinks() {
    return links;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    // localName is empty when the parser is not namespace-aware, so the qualified name is used.
    String element = localName.isEmpty() ? qName : localName;
    String linkAttribute = LINK_ATTRIBUTE.get(element.toLowerCase());
    String target = linkAttribute == null ? null : attributes.getValue(linkAttribute);
    if (target != null && !target.trim().isEmpty()) {
      Map<String, Object> params = new HashMap<>();
      for (int i = 0; i < attributes.getLength(); i++) {
        String name = attributes.getLocalName(i).isEmpty() ? attributes.getQName(i) : attributes.getLocalName(i);
        // Target, title and rel go into their own Link fields; every other attribute, alt
        // included, goes into params.
        if (!name.equals(linkAttribute) && !name.equals("title") && !name.equals("rel")) {
          params.put(name, attributes.getValue(i));
        }
      }
      open.push(new PendingLink(element.toLowerCase(), resolve(target.trim()), attributes.getValue("title"), attributes.getValue("rel"), params));
    } else {
      open.push(null);
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    // Every open link gets the text, so text inside a nested element also counts toward the anchor
    // of each enclosing link.
    for (PendingLink link : open) {
      if (link != null) {
        link.anchor.append(ch, start, length);
      }
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    // An endElement without a matching startElement pops nothing, so it is ignored.
    PendingLink link = open.isEmpty() ? null : open.pop();
    if (link != null) {
      String anchor = link.anchor.toString();
      // For example, "  Read\n more " becomes "Read more".
      anchor = collapseWhitespaceInAnchor ? anchor.replaceAll("\\s+", " ").trim() : anchor;
      // An element with no text, such as an img with alt "Logo", gets the alt text as its anchor.
      if (anchor.isEmpty() && link.params.get("alt") != null) {
        anchor = String.valueOf(link.params.get("alt"));
      }
      links.add(new Link(link.type, baseUrl, link.target, link.title, anchor, link.rel, link.params));
    }
  }

  private String resolve(String target) {
    if (baseUrl == null) {
      return target;
    }
    try {
      return new URI(baseUrl).resolve(target).toString();
    } catch (Exception e) {
      // not a URI (e.g. a file name): keep the link as written
      return target;
    }
  }

  private static class PendingLink {
    final String type;
    final String target;
    final String title;
    final String rel;
    final Map<String, Object> params;
    final StringBuilder anchor = new StringBuilder();

    PendingLink(String type, String target, String title, String rel, Map<String, Object> params) {
      this.type = type;
      this.target = target;
      this.title = title;
      this.rel = rel;
      this.params = params;
    }
  }
}
