/*
 * Sends text to an NLP model as a one-field row named "input" and unpacks the output row into
 * RawAnnotations. annotate builds the PredictRequest, calls MLModelServiceClient.predict, then
 * indexes the output fields by name. Offset fields are flat double arrays of start and end pairs,
 * and label arrays hold one entry per pair. Tokens, parts of speech and lemmas share the token
 * offsets, named entities have their own offsets and labels, and sentences have offsets only. A
 * missing field yields an empty list, so that annotation type is skipped, and exceptions from
 * predict pass through unchanged.
 */
package com.ixsadex.fusion.ml.client;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ixsadex.fusion.ml.api.ModelServiceOuterClass;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Wrapper around the basic model service client to define the specific
 * protocol for communicating with our NLP models Service including
 * parsing NLP specific results.
 */
public class NLPModelServiceClient {

  /**
   * Field names shared with the model: the input field it reads and the output fields parsed
   * below.
   */
  public static final String INPUT_ROW_FIELD_NAME = "input";
  public static final String TOKEN_OFFSETS = "token_offsets";
  public static final String POS_LABELS = "pos_labels";
  public static final String LEMMA_LABELS = "lemma_labels";
  public static final String NER_OFFSETS = "ner_offsets";
  public static final String NER_LABELS = "ner_labels";
  public static final String SENTENCE_OFFSETS = "sentence_offsets";

  private final MLModelServiceClient client;
  /**
   * Set only in the constructor; every request goes to this one model.
   */
  private String modelId;

  public NLPModelServiceClient(MLModelServiceClient client, String modelId) {
    this.client = client;
    this.modelId = modelId;
  }

  /**
   * Annotate a text using the NLP model and extract the result into raw annotations
   */
  public RawAnnotations annotate(String text) throws ModelDoesNotExistException, ModelExecutionException {
    ModelServiceOuterClass.Row row = ModelServiceOuterClass.Row.newBuilder()
        .addFields(ModelServiceOuterClass.Field.newBuilder()
            .setName(INPUT_ROW_FIELD_NAME)
            .setValue(ModelServiceOuterClass.Value.newBuilder().setStringValue(text).build()))
        .build();

    ModelServiceOuterClass.PredictRequest request = ModelServiceOuterClass.PredictRequest.newBuilder()
        .setModelId(modelId)
        .setInputRow(row)
        .build();

    ModelServiceOuterClass.Row outputRow = client.predict(request);

    // Convert the result from the model into raw annotation objects
    Map<String, ModelServiceOuterClass.Field> fieldsByName = Maps.newHashMap();
    // If two fields share a name, the later one replaces the earlier in the map.
    for (ModelServiceOuterClass.Field field : outputRow.getFieldsList()) {
      fieldsByName.put(field.getName(), field);
    }

    List<Double> tokenOffsets = extractDoubleList(fieldsByName, TOKEN_OFFSETS);
    List<String> posLabels = extractStringList(fieldsByName, POS_LABELS);
    List<String> lemmaLabels = extractStringList(fieldsByName, LEMMA_LABELS);

    RawAnnotations annotatedText = new RawAnnotations(text);

    // Offsets come in start and end pairs, so [0, 5, 6, 11] gives tokens (0, 5) and (6, 11), and
    // each double is truncated by intValue, making 5.0 become 5.
    if (! tokenOffsets.isEmpty()) {
      int tokenIndex = 0;
      // The loop steps two entries per token, while tokenIndex counts pairs to pick the matching
      // label: pair 0 uses label 0 and pair 1 uses label 1.
      for (int i = 0; i < tokenOffsets.size(); i += 2) {
        annotatedText.addAnnotation(RawAnnotations.Type.TOKEN, new RawAnnotations.RawAnnotation(tokenOffsets.get(i).intValue(), tokenOffsets.get(i + 1).intValue()));

        // Parts of speech are added only when the model returned labels, and they then need one
        // label for each offset pair.
        if (! posLabels.isEmpty()) {
          annotatedText.addAnnotation(RawAnnotations.Type.PART_OF_SPEECH, new RawAnnotations.RawAnnotation(tokenOffsets.get(i).intValue(), tokenOffsets.get(i + 1).intValue(), posLabels.get(tokenIndex)));
        }

        // Lemmas reuse the token's span, so a token, its part of speech and its lemma share the
        // same start and end.
        if (! lemmaLabels.isEmpty()) {
          annotatedText.addAnnotation(RawAnnotations.Type.LEMMA, new RawAnnotations.RawAnnotation(tokenOffsets.get(i).intValue(), tokenOffsets.get(i + 1).intValue(), lemmaLabels.get(tokenIndex)));
        }

        tokenIndex ++;
      }
    }

    List<Double> nerOffsets = extractDoubleList(fieldsByName, NER_OFFSETS);
    List<String> nerLabels = extractStringList(fieldsByName, NER_LABELS);

    if (! nerOffsets.isEmpty()) {
      int tokenIndex = 0;
      for (int i = 0; i < nerOffsets.size(); i += 2) {
        // Named entities index their labels by pair, so when NER offsets are present the NER
        // labels must hold one entry for each pair.
        annotatedText.addAnnotation(RawAnnotations.Type.NAMED_ENTITY, new RawAnnotations.RawAnnotation(nerOffsets.get(i).intValue(), nerOffsets.get(i + 1).intValue(), nerLabels.get(tokenIndex)));
        tokenIndex ++;
      }
    }

    List<Double> sentenceOffsets = extractDoubleList(fieldsByName, SENTENCE_OFFSETS);

    if (! sentenceOffsets.isEmpty()) {
      for (int i = 0; i < sentenceOffsets.size(); i += 2) {
        // Sentences use the two-argument RawAnnotation, so their label is null.
        annotatedText.addAnnotation(RawAnnotations.Type.SENTENCE, new RawAnnotations.RawAnnotation(sentenceOffsets.get(i).intValue(), sentenceOffsets.get(i + 1).intValue()));
      }
    }

    return annotatedText;
  }

  /**
   * Returns a new list built from the field's string array, or an empty list when the field is
   * missing.
   */
  public List<String> extractStringList(Map<String, ModelServiceOuterClass.Field> fieldsByName, String fieldName) {
    ModelServiceOuterClass.Field field = fieldsByName.get(fieldName);
    if (field == null) {
      return Lists.newArrayList();
    }

    return field.getValue().getStringArrayValue().getValueList().stream()
        .collect(Collectors.toList());
  }

  /**
   * Returns the field's double array, or a new empty list when the field is missing.
   */
  public List<Double> extractDoubleList(Map<String, ModelServiceOuterClass.Field> fieldsByName, String fieldName) {
    ModelServiceOuterClass.Field field = fieldsByName.get(fieldName);
    if (field == null) {
      return Lists.newArrayList();
    }

    return field.getValue().getDoubleArrayValue().getValueList();
  }

}
