/*
 * Turns annotated text into JSON strings in the layout used by Solr pre-analyzed fields, with keys
 * v, str, tokens, t, s, e and i. toPreAnalyzedField gathers tokens per SENTENCE annotation and
 * emits either one JSON value per sentence or one for the whole text. Each word token yields a
 * lowercased token with increment 1, followed by zero-increment pseudo-tokens for its supported
 * annotations at the same offsets, and each sentence with tokens ends with an end marker. The
 * shared mapper is set to serialize fields only, so the field names of PAFDoc and PAFToken become
 * the JSON keys.
 */
package com.ixsadex.apollo.component;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.nlp.AnnotatedText;
import com.ixsadex.apollo.common.pipeline.Annotation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class AnnotationIndexingUtils {

  private static final Set<String> SUPPORTED_TOKEN_LEVEL_ANNOTATIONS = new HashSet<>(Arrays.asList(
      "LEMMA",
      "NAMED_ENTITY",
      "PART_OF_SPEECH"));
  private static final String TYPE_LABEL_DELIMITER = "__";
  private static final String EOS_MARKER = "__EOS__";
  static ObjectMapper objectMapper = ObjectMapperFactory.create();
  static {
    // All accessors are hidden, then fields of any visibility are exposed, so the package-private
    // fields are serialized directly and getters play no part.
    objectMapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
    objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
  }

  public static List<String> toPreAnalyzedField (AnnotatedText annotatedText, boolean sentenceMultiValued) {
    List<String> fieldValues = Lists.newArrayList();
    if (sentenceMultiValued) {
      for (Annotation sentenceAnnotation : annotatedText.getAnnotationsByType("SENTENCE")) {
        // In this mode each sentence is detached into its own AnnotatedText, and each JSON value
        // carries that sentence's text and tokens.
        AnnotatedText detachedSentence = annotatedText.detach(sentenceAnnotation);
        List<PAFToken> pafTokens = Lists.newArrayList();
        for (Annotation subDocumentSentenceAnnotation : detachedSentence.getAnnotationsByType("SENTENCE")) {
          pafTokens.addAll(sentenceToPAFTokens(detachedSentence, subDocumentSentenceAnnotation));
        }
        PAFDoc doc = new PAFDoc(detachedSentence.getText(), pafTokens);
        fieldValues.add(pafDocToJSON(doc));
      }
    } else {
      // Otherwise every sentence's tokens go into one value with the full text; text with no
      // SENTENCE annotations gives one value with an empty token list.
      List<PAFToken> pafTokens = Lists.newArrayList();
      for (Annotation sentenceAnnotation : annotatedText.getAnnotationsByType("SENTENCE")) {
        pafTokens.addAll(sentenceToPAFTokens(annotatedText, sentenceAnnotation));
      }
      PAFDoc doc = new PAFDoc(annotatedText.getText(), pafTokens);
      fieldValues.add(pafDocToJSON(doc));
    }
    return fieldValues;
  }

  private static String pafDocToJSON (PAFDoc doc) {
    try {
      return objectMapper.writeValueAsString(doc);
    } catch (Exception e) {
      // Serialization failures are rethrown unchecked, so callers need no checked-exception
      // handling.
      throw new RuntimeException(e);
    }
  }

  private static List<PAFToken> sentenceToPAFTokens (AnnotatedText annotatedText, Annotation sentenceAnnotation) {
    List<PAFToken> pafTokens = Lists.newArrayList();
    Annotation lastToken = null;
    for (Annotation token : annotatedText.getTokens()) {
      // Every token of the text is scanned for each sentence, and only tokens lying fully within
      // the sentence's span are kept.
      if (token.getStart() < sentenceAnnotation.getStart() || token.getEnd() > sentenceAnnotation.getEnd()) {
        continue;
      }
      String tokenText = annotatedText.getCoveredText(token);
      pafTokens.add(new PAFToken(tokenText.toLowerCase(), token.getStart(), token.getEnd(), 1));
      Map<String, List<Annotation>> annotationsByType = annotatedText.getConnectedAnnotations(token);

      // The set is a HashSet, so the order of pseudo-tokens across annotation types is not fixed.
      for (String annotationType : SUPPORTED_TOKEN_LEVEL_ANNOTATIONS) {
        if (!annotationsByType.containsKey(annotationType)) {
          continue;
        }
        for (Annotation annotation : annotationsByType.get(annotationType)) {
          // Type "LEMMA" with label "run" gives "LEMMA__run"; a blank label gives just the type.
          // Increment 0 places these at the word's position.
          StringBuffer psuedoTokenText = new StringBuffer(annotation.getType());
          if (StringUtils.isNotBlank(annotation.getLabel())) {
            psuedoTokenText.append(TYPE_LABEL_DELIMITER);
            psuedoTokenText.append(annotation.getLabel());
          }
          pafTokens.add(new PAFToken(psuedoTokenText.toString(), token.getStart(), token.getEnd(), 0));
        }
      }

      lastToken = token;
    }
    if (lastToken != null) {
      // The end marker reuses the last kept token's offsets with increment 0; a sentence with no
      // kept tokens gets no marker.
      pafTokens.add(new PAFToken(EOS_MARKER, lastToken.getStart(), lastToken.getEnd(), 0));
    }
    return pafTokens;
  }

  static class PAFDoc {
    String v = "1";
    String str;
    List<PAFToken> tokens;

    public PAFDoc(String str, List<PAFToken> tokens) {
      this.str = str;
      this.tokens = tokens;
    }

    public PAFDoc() {
    }
  }

  static class PAFToken {
    String t;
    int s;
    int e;
    int i;

    public PAFToken(String t, int s, int e, int i) {
      this.t = t;
      this.s = s;
      this.e = e;
      this.i = i;
    }

    public PAFToken() {
    }
  }
}
