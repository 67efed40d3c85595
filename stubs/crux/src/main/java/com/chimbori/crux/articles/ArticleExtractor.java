// Stand-in for com.chimbori.crux.articles.ArticleExtractor (crux is not served): the calls HtmlParser makes, done with jsoup.
package com.chimbori.crux.articles;

import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Extracts the metadata of a page (from its meta and link tags) and its article content: the
 * element whose paragraphs hold the most text, weighed by the names of its class and id and by the
 * share of its text that is link text.
 */
public class ArticleExtractor {
  private static final Pattern POSITIVE = Pattern.compile("article|body|content|entry|main|page|post|story|text", Pattern.CASE_INSENSITIVE);
  private static final Pattern NEGATIVE = Pattern.compile("ad-|comment|foot|header|menu|nav|related|share|sidebar|social|sponsor|widget",
                                                          Pattern.CASE_INSENSITIVE);
  private static final int WORDS_PER_MINUTE = 225;

  private final Document document;
  private final Article article;

  private ArticleExtractor(String url, Document document) {
    this.document = document;
    this.article = new Article(url);
  }

  public static ArticleExtractor with(String url, Document document) {
    return new ArticleExtractor(url, document);
  }

  public ArticleExtractor extractMetadata() {
    article.title = firstNonEmpty(meta("og:title"), meta("twitter:title"), document.title());
    article.description = firstNonEmpty(meta("description"), meta("og:description"), meta("twitter:description"));
    article.siteName = meta("og:site_name");
    article.ampUrl = link("link[rel=amphtml]");
    article.videoUrl = firstNonEmpty(meta("og:video:url"), meta("og:video"));
    article.feedUrl = link("link[rel=alternate][type~=(rss|atom)]");
    article.faviconUrl = link("link[rel~=(?i)icon]");
    String keywords = meta("keywords");
    if (keywords != null) {
      for (String keyword : keywords.split(",")) {
        if (!keyword.trim().isEmpty()) {
          article.keywords.add(keyword.trim());
        }
      }
    }
    return this;
  }

  public ArticleExtractor extractContent() {
    Element best = null;
    double bestScore = 0;
    for (Element candidate : document.select("article, main, section, div, td, body")) {
      double score = score(candidate);
      if (score > bestScore) {
        best = candidate;
        bestScore = score;
      }
    }
    if (best != null) {
      article.document = best.clone();
      for (Element image : article.document.select("img")) {
        article.images.add(new Article.Image(image));
      }
    }
    return this;
  }

  public ArticleExtractor estimateReadingTime() {
    if (article.document != null) {
      String text = article.document.text().trim();
      int words = text.isEmpty() ? 0 : text.split("\\s+").length;
      article.estimatedReadingTimeMinutes = (int) Math.ceil((double) words / WORDS_PER_MINUTE);
    }
    return this;
  }

  public Article article() {
    return article;
  }

  private static double score(Element element) {
    double textLength = 0;
    for (Element paragraph : element.children()) {
      if (paragraph.tagName().equals("p") || paragraph.tagName().equals("pre") || paragraph.tagName().equals("blockquote")) {
        String text = paragraph.text();
        textLength += text.length() + 10 * text.split(",").length;
      }
    }
    if (textLength == 0) {
      return 0;
    }
    String names = element.className() + " " + element.id();
    double weight = 1 + (POSITIVE.matcher(names).find() ? 0.25 : 0) - (NEGATIVE.matcher(names).find() ? 0.5 : 0);
    int allText = element.text().length();
    double linkDensity = allText == 0 ? 0 : (double) element.select("a").text().length() / allText;
    return textLength * weight * (1 - linkDensity);
  }

  private String meta(String name) {
    Element meta = document.selectFirst("meta[property=" + name + "], meta[name=" + name + "]");
    return meta == null || meta.attr("content").trim().isEmpty() ? null : meta.attr("content").trim();
  }

  private String link(String selector) {
    Element link = document.selectFirst(selector);
    if (link == null) {
      return null;
    }
    String absolute = link.absUrl("href");
    return absolute.isEmpty() ? emptyToNull(link.attr("href")) : absolute;
  }

  private static String firstNonEmpty(String... values) {
    for (String value : values) {
      if (value != null && !value.trim().isEmpty()) {
        return value.trim();
      }
    }
    return null;
  }

  private static String emptyToNull(String value) {
    return value == null || value.isEmpty() ? null : value;
  }
}
