// Stand-in for com.chimbori.crux.articles.Article (crux is not served): the fields HtmlParser reads.
package com.chimbori.crux.articles;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jsoup.nodes.Element;

/**
 * What was extracted from a page: its metadata, the element holding the article content, its
 * images and the estimated reading time.
 */
public class Article {
  public final String url;
  public String title;
  public String description;
  public String siteName;
  public String ampUrl;
  public String videoUrl;
  public String feedUrl;
  public String faviconUrl;
  public Set<String> keywords = new LinkedHashSet<>();
  public Element document;
  public List<Image> images = new ArrayList<>();
  public int estimatedReadingTimeMinutes;

  Article(String url) {
    this.url = url;
  }

  /** An image of the article content */
  public static class Image {
    public final Element element;

    Image(Element element) {
      this.element = element;
    }
  }
}
