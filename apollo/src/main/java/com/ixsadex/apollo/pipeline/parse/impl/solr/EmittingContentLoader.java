/*
 * Turns one Solr update request body into a series of pipeline documents. load picks a reader from
 * the subtype of the context's content type, and each reader walks the input in order, passing
 * every added document, delete and commit to emit. emit increments the context's record number
 * before handing the document to the emitter, so the numbers follow the order of emission. XML is
 * read through a shared factory with external entities disabled and a resolver that returns empty
 * streams.
 */
package com.ixsadex.apollo.pipeline.parse.impl.solr;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.PipelineDocumentParserUtils;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.SolrUpdateParserStageConfig;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.solr.client.solrj.request.JavaBinUpdateRequestCodec;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrInputDocument;

/**
 * Reads a Solr update request (XML, JSON, CSV or javabin, by the content type of the context) and
 * emits a document for each document added, each delete and each commit.
 */
public class EmittingContentLoader {
  /**
   * Shared by all instances; tree reading and value conversion do not change its configuration.
   */
  private static final ObjectMapper MAPPER = ObjectMapperFactory.create();
  private static final XMLInputFactory XML_INPUT_FACTORY = XMLInputFactory.newInstance();
  static {
    XML_INPUT_FACTORY.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    // Any entity the reader would resolve is read as an empty stream instead of being fetched, so
    // input from outside the request body never enters the parse.
    XML_INPUT_FACTORY.setXMLResolver((publicID, systemID, baseURI, namespace) -> InputStream.nullInputStream());
  }

  private final InputStream inputStream;
  private final ParserContext context;
  private final SolrUpdateParserStageConfig parserConfig;
  private final Emitter emitter;

  public EmittingContentLoader(InputStream inputStream, ParserContext context, SolrUpdateParserStageConfig parserConfig, Emitter emitter) {
    this.inputStream = inputStream;
    this.context = context;
    this.parserConfig = parserConfig;
    this.emitter = emitter;
  }

  public boolean load() throws IOException {
    // Without a content type the request is treated as application/octet-stream, whose subtype
    // matches no branch, so load throws IOException. Parameters are not part of the subtype, so
    // "application/xml; charset=UTF-8" gives "xml". A malformed header makes MediaType.valueOf
    // throw IllegalArgumentException.
    MediaType type = MediaType.valueOf(context.getContentType().orElse(MediaType.APPLICATION_OCTET_STREAM));
    String subtype = type.getSubtype();
    // Only the subtype is compared, and exactly, so "text/xml" and "application/xml" both reach
    // the XML reader while "application/atom+xml" does not. A disabled format falls through the
    // later branches to the IOException.
    if (parserConfig.isEnableXml() && subtype.equals("xml")) {
      loadXml();
    } else if (parserConfig.isEnableJson() && subtype.equals("json")) {
      readJson();
    } else if (parserConfig.isEnableCsv() && subtype.equals("csv")) {
      loadCsv();
    } else if (subtype.equals("javabin")) {
      // The codec calls the handler for each added document while it unmarshals, then returns the
      // request. Deletes are emitted only afterwards, after every streamed document, whatever
      // their order in the input.
      UpdateRequest request = new JavaBinUpdateRequestCodec()
          .unmarshal(inputStream, (document, req, commitWithin, overwrite) -> emitDocument(document));
      loadDeletes(request);
    } else {
      throw new IOException("Unsupported Solr update content type " + type);
    }
    // Returns true whenever it does not throw.
    return true;
  }

  private void emit(PipelineDocument document) {
    context.incrementRecordNumber();
    emitter.emitDocument(document, context);
  }

  private void emitDocument(SolrInputDocument document) {
    emit(PipelineDocumentParserUtils.convertSolrInputDocumentToPipelineDocument(document));
  }

  private void loadDeletes(UpdateRequest request) {
    if (request.getDeleteById() != null) {
      // Each id and each query becomes its own delete document with no extra fields; all deletes
      // by id are emitted before the deletes by query.
      request.getDeleteById().forEach(id -> emit(PipelineDocument.newDeleteById(id, Collections.emptyMap())));
    }
    if (request.getDeleteQuery() != null) {
      request.getDeleteQuery().forEach(query -> emit(PipelineDocument.newDeleteByQuery(query, Collections.emptyMap())));
    }
  }

  /**
   * {@code <add><doc><field name="id">1</field>...</doc></add>}, {@code <delete><id>1</id><query>*:*</query></delete>},
   * {@code <commit/>}, each alone or within {@code <update>}
   */
  private void loadXml() throws IOException {
    try {
      XMLStreamReader reader = XML_INPUT_FACTORY.createXMLStreamReader(inputStream);
      try {
        while (reader.hasNext()) {
          // Only start tags are acted on, whatever their nesting, so <add>, <delete> and <update>
          // wrappers simply pass through to the elements inside them.
          if (reader.next() != XMLStreamConstants.START_ELEMENT) {
            continue;
          }
          switch (reader.getLocalName()) {
            case "doc":
              // readXmlDoc consumes everything up to the matching </doc>, so <field> elements
              // never reach this switch.
              emitDocument(readXmlDoc(reader));
              break;
            case "id":
              // getElementText reads up to the end tag and throws XMLStreamException if the
              // element contains child elements; trimming drops whitespace around the id.
              emit(PipelineDocument.newDeleteById(reader.getElementText().trim(), Collections.emptyMap()));
              break;
            case "query":
              emit(PipelineDocument.newDeleteByQuery(reader.getElementText().trim(), Collections.emptyMap()));
              break;
            case "commit":
              emit(PipelineDocument.newCommit());
              break;
            default:
              break;
          }
        }
      } finally {
        // Closing a StAX reader does not close the underlying input stream.
        reader.close();
      }
    } catch (XMLStreamException e) {
      // Wrapping the XMLStreamException keeps load's contract at IOException alone.
      throw new IOException("Could not parse Solr XML update", e);
    }
  }

  private SolrInputDocument readXmlDoc(XMLStreamReader reader) throws XMLStreamException {
    SolrInputDocument document = new SolrInputDocument();
    while (reader.hasNext()) {
      int event = reader.next();
      // Each call stops at the first </doc> at its own level, because nested calls consume theirs.
      // For example, <doc><field name="a">1</field><doc><field name="b">2</field></doc></doc>
      // gives a document with a=1 and one child with b=2.
      if (event == XMLStreamConstants.END_ELEMENT && reader.getLocalName().equals("doc")) {
        break;
      } else if (event == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals("doc")) {
        document.addChildDocument(readXmlDoc(reader));
      } else if (event == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals("field")) {
        // The attributes must be read before getElementText, which moves the reader to the end
        // tag, where they are no longer available.
        String name = reader.getAttributeValue(null, "name");
        String update = reader.getAttributeValue(null, "update");
        // null="true" stores a null value even if the element has text.
        boolean isNull = "true".equals(reader.getAttributeValue(null, "null"));
        String text = reader.getElementText();
        Object value = isNull ? null : text;
        // Values stay strings. An update attribute wraps the value in a one-entry map keyed by the
        // operation, so update="set" with text 5 gives {set=5}.
        document.addField(name, update == null ? value : Collections.singletonMap(update, value));
      }
    }
    return document;
  }

  private void readJson() throws IOException {
    try (JsonParser parser = MAPPER.getFactory().createParser(inputStream)) {
      JsonToken token = parser.nextToken();
      // A top-level value that is not an object, such as an array of documents, is read whole and
      // passed to loadJson; empty input gives a null token and nothing is emitted.
      if (token != JsonToken.START_OBJECT) {
        if (token != null) {
          loadJson(MAPPER.readTree(parser));
        }
        return;
      }
      ObjectNode node = MAPPER.createObjectNode();
      List<JsonNode> commands = new ArrayList<>();
      // The object is read key by key so that repeated keys survive: each add, delete or commit
      // becomes its own one-key command in input order, while node keeps only the last value per
      // key. {"add":{...},"add":{...}} gives two commands and two documents.
      while (parser.nextToken() == JsonToken.FIELD_NAME) {
        String key = parser.getCurrentName();
        // Moving to the value lets readTree consume exactly that subtree and leaves the parser
        // ready for the next field name.
        parser.nextToken();
        JsonNode value = MAPPER.readTree(parser);
        node.set(key, value);
        if (key.equals("add") || key.equals("delete") || key.equals("commit")) {
          ObjectNode command = MAPPER.createObjectNode();
          command.set(key, value);
          commands.add(command);
        }
      }
      // With no command keys the whole object is one document, as in {"id":"1","title":"x"}.
      if (commands.isEmpty()) {
        loadJson(node);
      } else {
        for (JsonNode command : commands) {
          loadJson(command);
        }
      }
    }
  }

  /**
   * A list of documents, one document, or commands: {"add": {"doc": {...}}, "delete": {"id": ...} or
   * {"query": ...}, "commit": {}}
   */
  private void loadJson(JsonNode node) throws IOException {
    if (node.isArray()) {
      for (JsonNode doc : node) {
        emitDocument(jsonDoc(doc));
      }
    } else if (node.has("add") || node.has("delete") || node.has("commit")) {
      for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
        Map.Entry<String, JsonNode> command = it.next();
        // A command value may be one object or an array, and both are looped the same way, so
        // "delete":["1","2"] gives two deletes by id.
        for (JsonNode value : command.getValue().isArray() ? command.getValue() : Collections.singletonList(command.getValue())) {
          if (command.getKey().equals("add")) {
            // An add uses its "doc" member when present, otherwise the value itself as the
            // document.
            emitDocument(jsonDoc(value.has("doc") ? value.get("doc") : value));
          } else if (command.getKey().equals("delete") && value.has("query")) {
            emit(PipelineDocument.newDeleteByQuery(value.get("query").asText(), Collections.emptyMap()));
          } else if (command.getKey().equals("delete")) {
            // Any delete without "query" takes its "id" member, or the value's own text for a bare
            // string or number.
            emit(PipelineDocument.newDeleteById(value.has("id") ? value.get("id").asText() : value.asText(), Collections.emptyMap()));
          } else if (command.getKey().equals("commit")) {
            // Each commit value gives one plain commit document; options inside it are not read.
            emit(PipelineDocument.newCommit());
          }
        }
      }
    } else if (node.isObject()) {
      // A scalar top-level value matches no branch and emits nothing.
      emitDocument(jsonDoc(node));
    }
  }

  private SolrInputDocument jsonDoc(JsonNode node) throws IOException {
    SolrInputDocument document = new SolrInputDocument();
    for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
      Map.Entry<String, JsonNode> field = it.next();
      // Each element of an array is added separately, giving a multi-valued field. treeToValue
      // turns nested objects into maps and numbers into boxed Java numbers.
      if (field.getValue().isArray()) {
        for (JsonNode value : field.getValue()) {
          document.addField(field.getKey(), MAPPER.treeToValue(value, Object.class));
        }
      } else {
        document.addField(field.getKey(), MAPPER.treeToValue(field.getValue(), Object.class));
      }
    }
    return document;
  }

  /**
   * A header row naming the fields, then one document per row.
   */
  private void loadCsv() {
    CsvParserSettings settings = new CsvParserSettings();
    // The first row gives the field names, and every later row becomes one document.
    settings.setHeaderExtractionEnabled(true);
    // Parsing on the calling thread keeps each row's emission on the same thread as load.
    settings.setReadInputOnSeparateThread(false);
    com.univocity.parsers.csv.CsvParser parser = new com.univocity.parsers.csv.CsvParser(settings);
    // The body is decoded as UTF-8, whatever charset the content type names.
    parser.beginParsing(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
    try {
      String[] row;
      while ((row = parser.parseNext()) != null) {
        String[] headers = parser.getContext().headers();
        SolrInputDocument document = new SolrInputDocument();
        // Stopping at the shorter of row and header drops extra cells and leaves missing ones out.
        // Cells the parser returns as null add no field.
        for (int i = 0; i < row.length && i < headers.length; i++) {
          if (row[i] != null) {
            document.addField(headers[i], row[i]);
          }
        }
        emitDocument(document);
      }
    } finally {
      // stopParsing runs in finally, so the parser and its reader are released even if emitting a
      // row throws.
      parser.stopParsing();
    }
  }
}
