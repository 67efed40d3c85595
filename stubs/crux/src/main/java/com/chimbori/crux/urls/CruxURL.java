// Stand-in for com.chimbori.crux.urls.CruxURL (crux is not served): the calls HtmlParser makes.
package com.chimbori.crux.urls;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A URL, classified by the file extension of its path; redirecting URLs (e.g.
 * https://www.google.com/url?q=https://example.com/) resolve to their target.
 */
public class CruxURL {
  private static final Set<String> ARCHIVE = new HashSet<>(Arrays.asList("zip", "rar", "7z", "tar", "gz", "tgz", "bz2", "xz"));
  private static final Set<String> AUDIO = new HashSet<>(Arrays.asList("mp3", "wav", "ogg", "oga", "m4a", "flac", "aac", "wma"));
  private static final Set<String> DOCUMENT = new HashSet<>(Arrays.asList("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp", "rtf", "epub"));
  private static final Set<String> IMAGE = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "svg", "webp", "tif", "tiff", "ico"));
  private static final Set<String> VIDEO = new HashSet<>(Arrays.asList("mp4", "m4v", "avi", "mov", "mkv", "webm", "flv", "wmv", "mpg", "mpeg"));
  private static final Set<String> REDIRECT_PARAMETERS = new HashSet<>(Arrays.asList("url", "u", "q", "target", "dest", "redirect"));

  private final URI uri;

  private CruxURL(URI uri) {
    this.uri = uri;
  }

  /**
   * @return the URL, or null if it cannot be parsed
   */
  public static CruxURL parse(String url) {
    try {
      return new CruxURL(new URI(url.trim().replace(" ", "%20")));
    } catch (Exception e) {
      return null;
    }
  }

  public CruxURL resolveRedirects() {
    String query = uri.getRawQuery();
    if (query != null) {
      for (String parameter : query.split("&")) {
        int equals = parameter.indexOf('=');
        if (equals > 0 && REDIRECT_PARAMETERS.contains(parameter.substring(0, equals))) {
          String target = URLDecoder.decode(parameter.substring(equals + 1), StandardCharsets.UTF_8);
          CruxURL resolved = target.startsWith("http://") || target.startsWith("https://") ? parse(target) : null;
          if (resolved != null) {
            return resolved.resolveRedirects();
          }
        }
      }
    }
    return this;
  }

  private String extension() {
    String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
    int dot = path.lastIndexOf('.');
    return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot + 1);
  }

  public boolean isLikelyArchive() {
    return ARCHIVE.contains(extension());
  }

  public boolean isLikelyAudio() {
    return AUDIO.contains(extension());
  }

  public boolean isLikelyBinaryDocument() {
    return DOCUMENT.contains(extension());
  }

  public boolean isLikelyImage() {
    return IMAGE.contains(extension());
  }

  public boolean isLikelyVideo() {
    return VIDEO.contains(extension());
  }

  /**
   * @return true for a web page below the root of a site that is not of one of the other kinds
   */
  public boolean isLikelyArticle() {
    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
    String path = uri.getPath() == null ? "" : uri.getPath();
    return (scheme.equals("http") || scheme.equals("https")) && path.length() > 1
           && !isLikelyArchive() && !isLikelyAudio() && !isLikelyBinaryDocument() && !isLikelyImage() && !isLikelyVideo();
  }

  @Override
  public String toString() {
    return uri.toString();
  }
}
