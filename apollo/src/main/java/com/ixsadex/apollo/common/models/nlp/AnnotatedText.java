package com.ixsadex.apollo.common.models.nlp;

import com.ixsadex.apollo.common.pipeline.Annotation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A text with its annotations (spans by type, e.g. SENTENCE, TOKEN, LEMMA).
 */
public class AnnotatedText {

  public static final String TOKEN = "TOKEN";

  private final String text;
  private final List<Annotation> annotations;

  public AnnotatedText(String text, List<Annotation> annotations) {
    this.text = text;
    this.annotations = new ArrayList<>(annotations);
    this.annotations.sort(Comparator.comparingInt(Annotation::getStart).thenComparingInt(Annotation::getEnd));
  }

  public String getText() {
    return text;
  }

  /** The annotations of the type, in text order */
  public List<Annotation> getAnnotationsByType(String type) {
    return annotations.stream().filter(a -> type.equals(a.getType())).collect(Collectors.toList());
  }

  public List<Annotation> getTokens() {
    return getAnnotationsByType(TOKEN);
  }

  public String getCoveredText(Annotation annotation) {
    return text.substring(annotation.getStart(), annotation.getEnd());
  }

  /** The annotations of other types that overlap the span of the given one, by type */
  public Map<String, List<Annotation>> getConnectedAnnotations(Annotation annotation) {
    Map<String, List<Annotation>> connected = new LinkedHashMap<>();
    for (Annotation other : annotations) {
      if (!other.getType().equals(annotation.getType())
          && other.getStart() < annotation.getEnd() && annotation.getStart() < other.getEnd()) {
        connected.computeIfAbsent(other.getType(), type -> new ArrayList<>()).add(other);
      }
    }
    return connected;
  }

  /** The text covered by the annotation, with the annotations inside it (offsets relative to it) */
  public AnnotatedText detach(Annotation span) {
    List<Annotation> inside = new ArrayList<>();
    for (Annotation a : annotations) {
      if (a.getStart() >= span.getStart() && a.getEnd() <= span.getEnd()) {
        inside.add(new Annotation(a.getType(), a.getStart() - span.getStart(), a.getEnd() - span.getStart(), a.getLabel()));
      }
    }
    return new AnnotatedText(getCoveredText(span), inside);
  }
}
