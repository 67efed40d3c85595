/*
 * Converts autocomplete documents to and from flat maps keyed by Solr field names, and builds
 * autocomplete documents from the entities held in an export container. toSolrFieldMap writes each
 * core field plus derived title, autocomplete, all-text and "user_" fields; mapToDoc and
 * mapToResult read such a map back, defaulting missing values and recovering additional fields
 * from the "user_..._t" keys only. extractAutocompleteDocsFromExport uses
 * getExportContainerObjectEntityFields to find entity list fields by reflection, then passes each
 * list to generateAutocompleteDocs. That method drops null entities and those matched by
 * defaultEntitiesToReject, and lets the factory turn the rest into documents.
 */
package com.ixsadex.apollo.common.util;

import com.ixsadex.apollo.autocomplete.impl.AutocompleteSolrFields;
import com.ixsadex.apollo.common.AutocompleteDocumentFactory;
import com.ixsadex.apollo.common.AutocompleteEntityViewer;
import com.ixsadex.apollo.common.autocomplete.AutocompleteResult;
import com.ixsadex.apollo.common.models.AutocompleteDocument;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.models.ExportContainer;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.common.objects.PossiblyHiddenEntity;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceEntitySubType;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutocompleteDocumentUtils {
  private final static Logger LOG = LoggerFactory.getLogger(AutocompleteDocumentUtils.class);

  /**
   * converts an {@link AutocompleteDocument} to a map of the real SolrDocument fieldnames
   */
  public static Map<String, Object> toSolrFieldMap(AutocompleteDocument document) {
    Map<String, Object> newDoc = new HashMap<>();
    newDoc.put(AutocompleteSolrFields.CANONICAL_TYPE.getFieldName(), document.getCanonicalType());
    newDoc.put(AutocompleteSolrFields.CANONICAL_FORM.getFieldName(), document.getCanonicalForm());
    newDoc.put(AutocompleteSolrFields.CANONICAL_LABEL.getFieldName(), document.getCanonicalLabel());
    newDoc.put(AutocompleteSolrFields.SURFACE_TYPE.getFieldName(), document.getSurfaceType());
    newDoc.put(AutocompleteSolrFields.SURFACE_FORM.getFieldName(), document.getSurfaceForm());
    newDoc.put(AutocompleteSolrFields.SURFACE_PRIORITY.getFieldName(), document.getSurfacePriority());
    newDoc.put(AutocompleteSolrFields.ADDITIONAL_TEXT.getFieldName(), document.getAdditionalText());
    // The title is the canonical label with punctuation blanked out by
    // applyCanonicalLabelCorrections; a null canonical label makes that call throw
    // NullPointerException, unlike the plain puts above.
    newDoc.put(AutocompleteSolrFields.AUTOCOMPLETE_TITLE.getFieldName(), applyCanonicalLabelCorrections(document.getCanonicalLabel()));

    // Each additional field is written twice: "user_<key>_t" with the full value and
    // "user_<key>_s" cut by abbreviate to at most 10240 characters, ending in "...". For key
    // "color" both user_color_t and user_color_s are set, but mapToDoc and mapToResult read back
    // only the _t copy.
    document.getAdditionalFields().forEach((key, value) -> {
      //adding type-based suffix to fields
      newDoc.put(String.format("user_%s_t", key), value);
      newDoc.put(String.format("user_%s_s",key), StringUtils.abbreviate(value, 10240));
    });

    //autocomplete_t = surface_form_t
    newDoc.put(AutocompleteSolrFields.AUTOCOMPLETE.getFieldName(), document.getSurfaceForm());

    //allText = canonicalForm + surfaceForm + canonicalLabel + additionalText
    newDoc.put(AutocompleteSolrFields.ALL_TEXT.getFieldName(),
        Stream.of(
          document.getCanonicalForm(),
          document.getSurfaceForm(),
          document.getCanonicalLabel(),
          document.getAdditionalText()
        ).filter(Objects::nonNull).collect(Collectors.joining(" ")));
    return newDoc;
  }

  /**
   * Replaces each character that is not a Unicode letter, digit or plain space with a space, so
   * the length is kept; for example "C++ Guide" becomes "C   Guide". Tabs and newlines are blanked
   * too.
   */
  public static String applyCanonicalLabelCorrections (String canonicalLabel) {
    return canonicalLabel.replaceAll("[^\\p{IsAlphabetic}\\p{IsDigit} ]", " ");
  }

  /**
   * converts a SolrDocument map to an {@link AutocompleteDocument}
   */
  public static AutocompleteDocument mapToDoc(Map<String, Object> solrFieldMap) {
    // Missing fields default to the empty string and the priority to -1; a stored priority that is
    // not an integer string makes Integer.parseInt throw NumberFormatException.
    AutocompleteDocument autocompleteDocument =
      new AutocompleteDocument(
        solrFieldMap.getOrDefault(AutocompleteSolrFields.CANONICAL_TYPE.getFieldName(), "").toString(),
        solrFieldMap.getOrDefault(AutocompleteSolrFields.CANONICAL_FORM.getFieldName(), "").toString(),
        solrFieldMap.getOrDefault(AutocompleteSolrFields.CANONICAL_LABEL.getFieldName(), "").toString(),
        solrFieldMap.getOrDefault(AutocompleteSolrFields.SURFACE_TYPE.getFieldName(), "").toString(),
        solrFieldMap.getOrDefault(AutocompleteSolrFields.SURFACE_FORM.getFieldName(), "").toString(),
        Integer.parseInt(solrFieldMap.getOrDefault(AutocompleteSolrFields.SURFACE_PRIORITY.getFieldName(), "-1").toString()),
        solrFieldMap.getOrDefault(AutocompleteSolrFields.ADDITIONAL_TEXT.getFieldName(), "").toString()
      );

    // Only keys of the form "user_<key>_t" become additional fields, with both affixes removed, so
    // "user_color_t" is stored as "color"; the "_s" copies are skipped.
    solrFieldMap.forEach((key, value) -> {
      if (key.startsWith("user_") && key.endsWith("_t")) {
        String trimmedKey = key.substring("user_".length(), key.length() - "_t".length());
        autocompleteDocument.setAdditionalField(trimmedKey, value);
      }
    });

    return autocompleteDocument;
  }

  /**
   * converts a SolrDocument map to an {@link AutocompleteResult}
   */
  public static AutocompleteResult mapToResult(Map<String, Object> solrFieldMap) {
    // Uses the same defaults as mapToDoc, but reads a plain "snippet" key rather than an
    // AutocompleteSolrFields name, and takes no surface or additional-text fields.
    AutocompleteResult result = new AutocompleteResult(
        solrFieldMap.getOrDefault(AutocompleteSolrFields.CANONICAL_TYPE.getFieldName(), "").toString(),
        solrFieldMap.getOrDefault(AutocompleteSolrFields.CANONICAL_FORM.getFieldName(), "").toString(),
        solrFieldMap.getOrDefault(AutocompleteSolrFields.CANONICAL_LABEL.getFieldName(), "").toString(),
        Integer.parseInt(solrFieldMap.getOrDefault(AutocompleteSolrFields.SURFACE_PRIORITY.getFieldName(), "-1").toString()),
          solrFieldMap.getOrDefault("snippet", "").toString()
      );

    solrFieldMap.forEach((key, value) -> {
      if (key.startsWith("user_") && key.endsWith("_t")) {
        String trimmedKey = key.substring("user_".length(), key.length() - "_t".length());
        result.setAdditionalProperty(trimmedKey, value);
      }
    });

    return result;
  }

  /**
   * iterates over the entity list fields in an ExportContainer and produces a list of AutocompleteDocuments from their entities.
   * uses AutocompleteDocumentFactory to create Autocomplete documents.
   */
  static public List<AutocompleteDocument> extractAutocompleteDocsFromExport(
      ExportContainer container,
      AutocompleteDocumentFactory factory,
      AutocompleteEntityViewer entityViewer
  ) {
    List<AutocompleteDocument> docs = new ArrayList<>();
    List<Field> exportObjectFields = getExportContainerObjectEntityFields();

    for (final Field exportContainerObjectEntityField : exportObjectFields) {
      exportContainerObjectEntityField.setAccessible(true);

      try {
        // The unchecked cast relies on getExportContainerObjectEntityFields keeping only List
        // fields whose element type is an Entity subtype; a null list is accepted because
        // generateAutocompleteDocs returns early on null.
        @SuppressWarnings("unchecked")
        Collection<? extends Entity> entities =
            (Collection<? extends Entity>) exportContainerObjectEntityField.get(container.objects);
        //parametric type can't be determined at runtime
        AutocompleteDocumentUtils.generateAutocompleteDocs(entities, docs::add, factory, entityViewer);
      } catch (IllegalAccessException e) {
        // A field that cannot be read is logged and skipped, so the returned list just lacks that
        // field's documents instead of the whole export failing.
        LOG.warn("Failed to read field " + exportContainerObjectEntityField.getName() + " from ExportContainer", e);
      }
    }
    return docs;
  }

  /*
   * @return List of fields in the ExportContainer Object that are Lists with generic types of Entity
   */
  public static List<Field> getExportContainerObjectEntityFields() {
    // getFields returns public fields only, including inherited ones.
    Field[] exportContainerObjectFields = ExportContainer.FusionObjects.class.getFields();

    List<Field> entityFields = new ArrayList<>();
    for (final Field field : exportContainerObjectFields) {
      Annotations.SchemaProperty schemaProperty = field.getAnnotation(Annotations.SchemaProperty.class);

      if(schemaProperty != null) {
        // Every public field carrying SchemaProperty must have a parameterized type whose first
        // argument is a plain class, or these casts throw ClassCastException.
        ParameterizedType exportContainerFieldGenericType = (ParameterizedType) field.getGenericType();
        Class<?> listClass = (Class<?>) exportContainerFieldGenericType.getActualTypeArguments()[0];

        // Keeps fields declared exactly as List (not a subtype or Collection) of an Entity
        // subtype, and leaves out List of Link, so links never produce autocomplete documents.
        if (Entity.class.isAssignableFrom(listClass) && List.class == field.getType() && !listClass.equals(Link.class)) {
          entityFields.add(field);
        }
      }
    }
    return entityFields;
  }


  /**
   * Streams the non-null entities that no rejection predicate matches; for each, the viewer's
   * optional subtype and the entity's FusionResource go to the factory, and every document it
   * returns, possibly none, is passed to the consumer in stream order.
   */
  public static void generateAutocompleteDocs(Collection<? extends Entity> entityCollection,
                                              Consumer<AutocompleteDocument> documentConsumer,
                                              AutocompleteDocumentFactory factory,
                                              AutocompleteEntityViewer entityViewer) {
    if (entityCollection == null) {
      return;
    }


    entityCollection
        .stream()
        .filter(Objects::nonNull)
        .filter(defaultEntitiesToReject().negate())
        .flatMap(entity -> {
          Optional<FusionResourceEntitySubType> optionalSubType = entityViewer.createView(entity);
          return factory.generate(FusionResource.of(entity), optionalSubType).stream();
        })
        .forEach(documentConsumer);
  }

  /**
   * Builds a predicate that runs the typed predicate only on entities whose runtime class is
   * entityClazz or a subclass; null entities and other types get defaultReturnValue. With
   * Blob.class and false, a non-Blob entity yields false, so that check never rejects it.
   */
  static <T extends Entity> Predicate<Entity> filterEntitiesForAutocomplete (Class<T> entityClazz, java.util.function.Predicate<T> predicate, boolean defaultReturnValue) {
    return (Entity entity) -> {
      if (entity == null) {
        return defaultReturnValue;
      }

      if (entityClazz.isAssignableFrom(entity.getClass())) { //test predicate only if the passed in entity is of the same class supported by the predicate
        //use the definition of the passed in predicate
        return predicate.test((T) entity);
      }
      return defaultReturnValue;
    };
  }

  /**
   * The default set of predicates for which entities should be rejected from being processed by Lucid AutoComplete
   */
  public static Predicate<Entity> defaultEntitiesToReject() {
    //reject all entities that are marked as hidden
    Predicate<Entity> isHidden = filterEntitiesForAutocomplete(PossiblyHiddenEntity.class, PossiblyHiddenEntity::isHidden, false);
    //reject all blobs that should not be processed by autocomplete
    Predicate<Entity> isAppkitResource = filterEntitiesForAutocomplete(Blob.class,
      blob -> blob.getBlobType().equals(BlobResourceType.APPKIT_RESOURCE_FILE), false);

    // An entity is rejected when either check holds; since both default to false, entities of
    // other types pass through.
    return isHidden.or(isAppkitResource);
  }
}
