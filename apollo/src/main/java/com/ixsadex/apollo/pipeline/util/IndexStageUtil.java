/*
 * Renders a StringTemplate string against one pipeline document and its context. renderTemplate
 * binds the context properties, the context itself as ctx and a current timestamp as _NOW_. It
 * then binds document metadata, field values and finally the document as doc, and renders. Every
 * property, metadata and field key passes through the caller's escapeKey first. DocumentAdaptor
 * lets expressions such as doc.title reach document fields and metadata. A template that fails to
 * compile is returned as given, and a null template gives null.
 */
package com.ixsadex.apollo.pipeline.util;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.pipeline.Context;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.stringtemplate.v4.Interpreter;
import org.stringtemplate.v4.ModelAdaptor;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.compiler.STException;
import org.stringtemplate.v4.misc.STNoSuchPropertyException;

public class IndexStageUtil {
  public static final String CONTEXT_TEMPLATE_KEY = "ctx";
  public static final String DOC_TEMPLATE_KEY = "doc";
  public static String renderTemplate(String templateStr, PipelineDocument pipelineDocument, Context context, Function<String,String> escapeKey) {
    if (templateStr == null) { return null; }

    // Configure template object; handle potential exceptions
    ST template;
    try {
      // ST compiles the string here, so syntax errors surface as STException at construction and
      // the raw text is returned instead of a rendered one.
      template = new ST(templateStr);
    } catch (STException e) {
      // if the StringTemplate is invalid, just return the string unchanged
      return templateStr;
    }

    // Register a model adaptor so that document properties can be resolved in the template
    template.groupThatCreatedThisInstance.registerModelAdaptor(PipelineDocument.class, new DocumentAdaptor());

    Map<String, Object> props = context.getProperties();
    if (props != null && !props.isEmpty()) {
      for (Map.Entry<String, Object> entry : props.entrySet()) {
        // ST.add rejects attribute names containing a dot, so escapeKey is where such keys must be
        // made acceptable; adding a name already present accumulates values into a multi-valued
        // attribute rather than replacing the earlier one.
        template.add(escapeKey.apply(entry.getKey()), entry.getValue());
      }
    }
    template.add(CONTEXT_TEMPLATE_KEY, context);
    // The timestamp is taken once per render call and formatted by DateUtils.solrFormat.
    template.add("_NOW_", DateUtils.solrFormat(new Date()));

    // add metadata map
    Map<String, String> metadata = pipelineDocument.getMetadata();
    if (metadata != null && !metadata.isEmpty()) {
      for (Map.Entry<String, String> entry : metadata.entrySet()) {
        template.add(escapeKey.apply(entry.getKey()), entry.getValue());
      }
    }

    // add fields
    Set<String> fieldNames = pipelineDocument.getAllFieldNames();
    if (fieldNames != null && !fieldNames.isEmpty()) {
      for (String fieldName : fieldNames) {
        Object pf = pipelineDocument.getFieldValues(fieldName);
        // limitation- this doesn't handle if a field has the same name as a metadata field
        template.add(escapeKey.apply(fieldName), pf);
      }
    }
    // the document itself is added after metadata and fields
    template.add(DOC_TEMPLATE_KEY, pipelineDocument);
    return template.render();
  }

  /**
   * Registered for PipelineDocument, so ST calls it for each doc.<name> expression. The fixed
   * names map to document getters and shadow any field or metadata entry with the same name; other
   * names fall back to field values, then metadata.
   */
  static class DocumentAdaptor implements ModelAdaptor {
    public DocumentAdaptor() {}

    @Override
    public Object getProperty(Interpreter interp, ST self, Object o,
                              Object property, String propertyName) throws STNoSuchPropertyException {
      PipelineDocument doc = (PipelineDocument)o;
      Object result = null;
      if ( propertyName.equals("id") ) {
        result = doc.getId();
      } else if ( propertyName.equals("metadata") ) {
        result = doc.getMetadata();
      } else if ( propertyName.equals("metadataNames") ) {
        result = doc.getMetadataNames();
      } else if ( propertyName.equals("fields") ) {
        result = doc.getFields();
      } else if ( propertyName.equals("fieldNames") ) {
        result = doc.getFieldNames();
      } else if ( propertyName.equals("allFieldNames") ) {
        result = doc.getAllFieldNames();
      } else if ( propertyName.equals("content") ) {
        result = doc.getContent();
      } else if ( propertyName.equals("commands") ) {
        result = doc.getCommands();
      } else {
        // Example: doc.title yields getFieldValues("title"), and only if that is null
        // getMetadata("title"); null is returned when neither holds the name.
        result = doc.getFieldValues(propertyName);
        if (result == null) {
          result = doc.getMetadata(propertyName);
        }
      }
      return result;
    }
  }
}
