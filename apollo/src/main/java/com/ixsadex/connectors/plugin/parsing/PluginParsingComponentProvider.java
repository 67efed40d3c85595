package com.ixsadex.connectors.plugin.parsing;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.PipelineDocumentParserUtils;
import com.ixsadex.apollo.parsing.MetadataEnabledDocumentEmitter;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Content;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Error;
import com.ixsadex.fusion.connector.plugin.parsing.ParserConfigContainer;

import java.io.InputStream;
import java.util.function.Consumer;

/**
 * Parses the content items a plugin emits with the parsing component of the job's parser config: each document the
 * component emits becomes a document whose fields are the content's fields and the parsed fields, its id made by
 * {@link MetadataEnabledDocumentEmitter} with the content's id as the prefix; a parsing error becomes an error item.
 */
public class PluginParsingComponentProvider {

  private static final ObjectMapper MAPPER = ObjectMapperFactory.create();
  /** The parsed document's metadata key, named by the context's id field, that holds the content's id. */
  private static final String CONTENT_ID = ParserContext.internal("content_id");

  private final ParsingComponent.ParsingComponentFactory parsingComponentFactory;

  public PluginParsingComponentProvider(ParsingComponent.ParsingComponentFactory parsingComponentFactory) {
    this.parsingComponentFactory = parsingComponentFactory;
  }

  /**
   * The parsing component of a job's parser config, its stages read by their type.
   */
  public ParsingComponent get(ParserConfigContainer parserConfig) {
    return parsingComponentFactory.create(MAPPER.convertValue(parserConfig.getConfig(), ParserConfig.class));
  }

  /**
   * Emits the documents parsed from the content, or an error item if the stream cannot be parsed.
   */
  public void parse(ParsingComponent parsingComponent, Content content, Consumer<EmittedItem> emitter) {
    ParserContext context = new DefaultParserContext();
    context.setInitialResourceName(content.getResourceName());
    context.putSingle(ParserContext.ID_FIELD_NAME, CONTENT_ID);
    MetadataEnabledDocumentEmitter ids = new MetadataEnabledDocumentEmitter(parsingComponent.getParserConfig().getIdField());
    try (InputStream in = content.getInputStreamSupplier().get()) {
      parsingComponent.parse(in == null ? InputStream.nullInputStream() : in, context,
          (doc, ctx) -> emitter.accept(toDocument(content, ids.apply(doc.addMetadata(CONTENT_ID, content.getId()), ctx).getId(), doc)),
          (e, ctx) -> emitter.accept(error(content, e)));
    } catch (Exception e) {
      emitter.accept(error(content, e));
    }
  }

  private static EmittedItem error(Content content, Exception e) {
    return Error.builder(content.getId(), "Error parsing content: " + e).build();
  }

  private static Document toDocument(Content content, String id, PipelineDocument parsed) {
    Document.Builder builder = Document.builder(id)
        .withParentId(content.getParentId())
        .metadata(m -> m.merge(content.getMetadata()))
        .fields(f -> f.merge(content.getFields()).merge(PipelineDocumentParserUtils.toMap(parsed)))
        .withACLs(content.getAcls())
        .withDenyACLs(content.getDenyAcls());
    if (content.isUpdateACLsOnAncestorChange()) {
      builder.withUpdateACLsOnAncestorChange();
    }
    return builder.build();
  }
}
