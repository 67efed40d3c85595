package com.ixsadex.connectors.plugin.parsing;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Content;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Error;

import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;

/**
 * Parses the content items a plugin emits: the stream is read with Tika and the content becomes
 * a document whose fields are the content's fields, the Tika metadata and the text in "body".
 */
public class PluginParsingComponentProvider {

  public static final String BODY_FIELD = "body";

  private final Parser parser;

  public PluginParsingComponentProvider(Parser parser) {
    this.parser = parser;
  }

  /**
   * The document parsed from the content, or an error item if the stream cannot be parsed.
   */
  public EmittedItem parse(Content content) {
    Map<String, Object> parsed = new LinkedHashMap<>();
    try (InputStream in = content.getInputStreamSupplier().get()) {
      if (in != null) {
        Metadata metadata = new Metadata();
        metadata.set(Metadata.RESOURCE_NAME_KEY, content.getResourceName());
        BodyContentHandler handler = new BodyContentHandler(-1);
        parser.parse(in, handler, metadata, new ParseContext());
        for (String name : metadata.names()) {
          String[] values = metadata.getValues(name);
          parsed.put(name, values.length == 1 ? values[0] : Arrays.asList(values));
        }
        parsed.put(BODY_FIELD, handler.toString());
      }
    } catch (Exception e) {
      return Error.builder(content.getId(), "Error parsing content: " + e).build();
    }
    Document.Builder builder = Document.builder(content.getId())
        .withParentId(content.getParentId())
        .metadata(m -> m.merge(content.getMetadata()))
        .fields(f -> f.merge(content.getFields()).merge(parsed))
        .withACLs(content.getAcls())
        .withDenyACLs(content.getDenyAcls());
    if (content.isUpdateACLsOnAncestorChange()) {
      builder.withUpdateACLsOnAncestorChange();
    }
    return builder.build();
  }
}
