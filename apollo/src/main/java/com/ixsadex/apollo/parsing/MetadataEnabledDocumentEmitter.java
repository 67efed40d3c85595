/*
 * Copies parser context values onto a pipeline document, both as metadata and as parser fields. It
 * then may prefix the document id with the value named by the context's id-field entry. Unless the
 * emitter is built with copyDocument false, the input is copied and left unchanged; otherwise it
 * is changed in place. The id is left as it is when it already equals the first value of
 * idSourceField.
 */
package com.ixsadex.apollo.parsing;

import com.google.common.base.Strings;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;

import java.util.List;
import java.util.function.BiFunction;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataEnabledDocumentEmitter implements BiFunction<PipelineDocument, ParserContext, PipelineDocument> {
  private final static Logger logger = LoggerFactory.getLogger(MetadataEnabledDocumentEmitter.class);
  private final String idSourceField;
  private final boolean copyDocument;

  public MetadataEnabledDocumentEmitter(String idSourceField) {
    this(idSourceField, true);
  }

  public MetadataEnabledDocumentEmitter(String idSourceField, boolean copyDocument) {
    this.idSourceField = idSourceField;
    this.copyDocument = copyDocument;
  }

  @Override
  public PipelineDocument apply(PipelineDocument inputDocument, ParserContext ctx) {
    PipelineDocument doc = copyDocument ? inputDocument.copyOf() : inputDocument;
    ctx.forEachNonInternal((key, values) -> {
      String type = ParserContext.PRIMARY_PARSER_FIELDS.get(key);
      // Keys absent from PRIMARY_PARSER_FIELDS are typed as s in the field key.
      if (type == null) type = "s";
      // The key match ignores case, and this key takes its value from the context's dedicated
      // getter rather than from the last recorded value.
      if (key.equalsIgnoreCase("absolute_resource_name")) {
        doc.addMetadata(key, ctx.getAbsoluteResourceName());
        doc.addField(PipelineDocument.metadataKey("parser", key, type), ctx.getAbsoluteResourceName());
      } else {
        // Only the most recent value for each key is kept, and a null last value becomes the text
        // null.
        doc.addMetadata(key, String.valueOf(ctx.getLast(key)));
        doc.addField(PipelineDocument.metadataKey("parser", key, type), String.valueOf(ctx.getLast(key)));
      }
    });

    boolean hasSourceId = false;
    String docId = doc.getId();
    String idFieldValue = (String)doc.getFirstFieldValue(idSourceField);

    // hasSourceId is true only when the source field name, its first value and the document id are
    // all non-empty and the id equals that value.
    if (!Strings.isNullOrEmpty(idSourceField) &&
        !Strings.isNullOrEmpty(idFieldValue) &&
        !Strings.isNullOrEmpty(docId)) {
      hasSourceId = docId.equals(idFieldValue);
    }

    // The id-field entry is read as a list and only its first element is used; a missing entry
    // gives an empty name.
    String idField = ctx.get("id-field") == null ? "" : String.valueOf(((List) ctx.get("id-field")).get(0));
    String prefix = null;
    // A non-empty metadata value takes precedence over a field value of the same name.
    if (StringUtils.isNotEmpty(doc.getMetadata(idField))) {
      prefix = doc.getMetadata(idField);
    } else if(doc.getFirstFieldValue(idField) != null) {
      prefix = String.valueOf(doc.getFirstFieldValue(idField));
    }

    if(!hasSourceId) {
      if (prefix != null) {
        // For example, prefix books and id 42 give books#42; with no id, the prefix alone becomes
        // the id.
        doc.setId(docId == null ? prefix : prefix + "#" + docId);
      } else if (docId == null && !idField.isEmpty()) {
        // Warns only when an id field was named but neither metadata nor a field supplied a value
        // and the document has no id.
        logger.warn("Cannot set id as both metadata and pipeline field for " + idField + ", are empty");
      }
    }

    return doc;
  }
}
