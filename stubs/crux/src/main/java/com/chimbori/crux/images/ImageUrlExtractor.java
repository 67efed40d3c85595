// Stand-in for com.chimbori.crux.images.ImageUrlExtractor (crux is not served): the calls HtmlParser makes, done with jsoup.
package com.chimbori.crux.images;

import java.net.URI;

import org.jsoup.nodes.Element;

/**
 * Finds the URL of the image an element shows (src, lazy-loading data-src, or the first srcset
 * entry; or the background image of its style), made absolute against the page URL.
 */
public class ImageUrlExtractor {
  private final String url;
  private final Element element;
  private String imageUrl;

  private ImageUrlExtractor(String url, Element element) {
    this.url = url;
    this.element = element;
  }

  public static ImageUrlExtractor with(String url, Element element) {
    return new ImageUrlExtractor(url, element);
  }

  public ImageUrlExtractor findImage() {
    Element image = element.tagName().equals("img") ? element : element.selectFirst("img");
    String found = null;
    if (image != null) {
      found = firstNonEmpty(image.attr("src"), image.attr("data-src"), image.attr("srcset").trim().split("[\\s,]+")[0]);
    }
    if (found == null && element.attr("style").contains("url(")) {
      String style = element.attr("style");
      found = style.substring(style.indexOf("url(") + 4, style.indexOf(')', style.indexOf("url("))).replaceAll("[\"']", "").trim();
    }
    imageUrl = found == null ? null : resolve(found);
    return this;
  }

  public String imageUrl() {
    return imageUrl;
  }

  private String resolve(String link) {
    try {
      return url == null ? link : new URI(url).resolve(link).toString();
    } catch (Exception e) {
      // not a URI: keep the link as written
      return link;
    }
  }

  private static String firstNonEmpty(String... values) {
    for (String value : values) {
      if (value != null && !value.trim().isEmpty()) {
        return value.trim();
      }
    }
    return null;
  }
}
