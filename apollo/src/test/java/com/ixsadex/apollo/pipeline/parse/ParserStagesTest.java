/*
 * Runs single parsers and stage lists through ParsingComponent, feeding in bytes with a resource
 * name and a content type and gathering the documents that come out. Each component is built from
 * a JSON ParserConfig by a DefaultParserFactory over a StaticListableBeanFactory. That bean
 * factory holds the parser instances under their stage type, so no Spring context is needed. The
 * tests cover CSV rows, plain text, XML with an external DTD reference, ZIP entries, HTML links,
 * repeated Solr update adds, CSV column alignment and grok patterns, plus a grok stage that is
 * rejected when it is built.
 */
package com.ixsadex.apollo.pipeline.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.Parser;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;
import com.ixsadex.apollo.pipeline.parse.impl.solr.SolrUpdateParser;
import com.ixsadex.apollo.pipeline.parse.impl.text.CsvParser;
import com.ixsadex.apollo.pipeline.parse.impl.text.GrokParser;
import com.ixsadex.apollo.pipeline.parse.impl.text.TextParser;
import com.ixsadex.apollo.pipeline.parse.impl.tika.TikaParser;
import com.ixsadex.apollo.pipeline.parse.impl.xml.XmlParser;
import com.ixsadex.apollo.pipeline.parse.internal.DefaultParserFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.StaticListableBeanFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class ParserStagesTest {
    /**
     * Raw JSON spliced after a stage's id. It adds a grok definition of two named patterns, WORD
     * and NUM, one per line, and opens the grokPattern string, so the caller must append the
     * pattern and its closing quote. For example, appending "\"" gives an empty pattern.
     */
    private static final String GROK_DEFINITION = ", \"grokDefinition\": \"WORD \\\\w+\\nNUM \\\\d+\", \"grokPattern\": \"";

    @Test
    void parsesDocumentsThroughTheFirstMatchingParserStage() throws Exception {
        MetricRegistry metrics = new MetricRegistry();
        StaticListableBeanFactory beans = new StaticListableBeanFactory();
        // The bean name has to match the stage type used in the config and the key of
        // parserClasses, because the factory links the three by that name.
        beans.addBean("csv", new CsvParser(metrics));
        beans.addBean("text", new TextParser());
        Map<String, Class<? extends Parser>> parserClasses = Map.of("csv", CsvParser.class, "text", TextParser.class);
        ParserConfig config = ObjectMapperFactory.create().readValue(
            "{\"id\": \"p\", \"parserStages\": [{\"type\": \"csv\", \"id\": \"csv\"}, {\"type\": \"text\", \"id\": \"text\"}]}",
            ParserConfig.class);
        ParsingComponent component = new ParsingComponent.ParsingComponentFactory(
            new DefaultParserFactory(parserClasses, beans, metrics)).create(config);

        // The header row gives the field names and each later row becomes one document, so
        // "Ann,31" and "Bob,42" make two documents, the second with name=Bob and age=42.
        List<PipelineDocument> csvDocs = parse(component, "people.csv", "text/csv", "name,age\nAnn,31\nBob,42\n");
        assertEquals(2, csvDocs.size());
        assertEquals("Bob", csvDocs.get(1).getFirstFieldValue("name"));
        assertEquals("42", csvDocs.get(1).getFirstFieldValue("age"));

        // The csv stage does not take the .txt input, so it reaches the text stage. Its two lines
        // come back as one body joined with the platform line separator.
        List<PipelineDocument> textDocs = parse(component, "notes.txt", "text/plain", "first line\nsecond line");
        assertEquals(1, textDocs.size());
        assertEquals("first line" + System.lineSeparator() + "second line", textDocs.get(0).getFirstFieldValue("body"));
    }

    @Test
    void parsesXmlWhoseDoctypeNamesADtdFile() throws Exception {
        // The DOCTYPE names books.dtd, which exists nowhere here, yet parsing still succeeds.
        // Nested elements become dotted field names, so title inside book yields book.title.
        List<PipelineDocument> docs = parse(component("xml", new XmlParser(), ""), "books.xml", "application/xml",
            "<?xml version=\"1.0\"?>\n<!DOCTYPE books SYSTEM \"books.dtd\">\n<books><book><title>Emma</title></book></books>");
        assertEquals(1, docs.size());
        assertEquals("Emma", docs.get(0).getFirstFieldValue("book.title"));
    }

    @Test
    void parsesEachEntryOfAZipIntoADocumentOfItsOwn() throws Exception {
        ParsingComponent component = component("tika", new TikaParser(new MetricRegistry()), "");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String[] file : new String[][] {{"a.txt", "alpha"}, {"b.txt", "beta"}}) {
                // Each entry gets a fixed timestamp so the archive bytes are the same on every
                // run.
                ZipEntry entry = new ZipEntry(file[0]);
                // these bytes make the archive's charset guess IBM500
                entry.setTimeLocal(LocalDateTime.of(2026, 12, 5, 12, 0));
                out.putNextEntry(entry);
                out.write(file[1].getBytes(StandardCharsets.UTF_8));
            }
        }

        // Each entry becomes its own document, followed by one for the archive itself, which keeps
        // the resource name "two.zip". That makes 2 + 1 = 3 documents.
        List<PipelineDocument> docs = parse(component, "two.zip", "application/zip", zip.toByteArray());
        assertEquals(3, docs.size());
        // Entry bodies are trimmed because the extracted text may carry surrounding whitespace.
        assertEquals(List.of("alpha", "beta", "two.zip"), List.of(docs.get(0).getFirstFieldValue("body").toString().trim(),
            docs.get(1).getFirstFieldValue("body").toString().trim(), docs.get(2).getFirstFieldValue("resourceName")));
    }

    @Test
    void tikaExtractsTheLinksOfAnHtmlPageByDefault() throws Exception {
        // No link option is given, so the link extraction checked below is the parser's default
        // behaviour.
        List<PipelineDocument> docs = parse(component("tika", new TikaParser(new MetricRegistry()), ""), "page.html", "text/html",
                                            "<html><body><a href=\"http://example.com/next\">next</a></body></html>");
        assertEquals("http://example.com/next", docs.get(0).getFirstFieldValue("body.links.targetUri"));
    }

    @Test
    void solrUpdateJsonKeepsEveryRepeatedAdd() throws Exception {
        // The JSON object repeats the "add" key. Both adds must still produce a document instead
        // of the second one overwriting the first.
        List<PipelineDocument> docs = parse(component("solr-update", new SolrUpdateParser(), ""), "update.json", "application/json",
                                            "{\"add\": {\"doc\": {\"id\": \"1\"}}, \"add\": {\"doc\": {\"id\": \"2\"}}}");
        assertEquals(2, docs.size());
    }

    @Test
    void csvAlignKeepsTheValuesAfterAnEmptyField() throws Exception {
        // With ALIGN, the empty age field still takes its column, so "Oslo" lands in city instead
        // of moving left into age.
        List<PipelineDocument> docs = parse(component("csv", new CsvParser(new MetricRegistry()), ", \"columnHandling\": \"ALIGN\""),
                                            "people.csv", "text/csv", "name,age,city\nAnn,,Oslo\n");
        assertEquals("Oslo", docs.get(0).getFirstFieldValue("city"));
    }

    @Test
    void grokParsesEachLineWithThePatternsOfItsDefinition() throws Exception {
        // Each input line is matched on its own, so "Bob 42" on the second line gives the second
        // document, with name=Bob from WORD and age=42 from NUM.
        List<PipelineDocument> docs = parse(component("grok", new GrokParser(), GROK_DEFINITION + "%{WORD:name} %{NUM:age}\""),
                                            "people.log", "text/plain", "Ann 31\nBob 42\n");
        assertEquals(List.of("Bob", "42"), List.of(docs.get(1).getFirstFieldValue("name"), docs.get(1).getFirstFieldValue("age")));
    }

    @Test
    void grokStageWithAnEmptyPatternFailsToStart() {
        // The error comes from building the component, before any input is parsed.
        assertThrows(IllegalArgumentException.class, () -> component("grok", new GrokParser(), GROK_DEFINITION + "\""));
    }

    /**
     * Builds a one-stage component in which the type string serves as bean name, stage type and
     * stage id. The options text is inserted raw after the id, so it must be empty or start with a
     * comma.
     */
    private static ParsingComponent component(String type, Parser<?> parser, String options) throws Exception {
        MetricRegistry metrics = new MetricRegistry();
        StaticListableBeanFactory beans = new StaticListableBeanFactory();
        beans.addBean(type, parser);
        ParserConfig config = ObjectMapperFactory.create().readValue("{\"id\": \"p\", \"parserStages\": [{\"type\": \"" + type
            + "\", \"id\": \"" + type + "\"" + options + "}]}", ParserConfig.class);
        // The parser's runtime class is registered under the type, so the factory can match the
        // stage to the bean added above.
        return new ParsingComponent.ParsingComponentFactory(
            new DefaultParserFactory(Map.of(type, parser.getClass()), beans, metrics)).create(config);
    }

    private static List<PipelineDocument> parse(ParsingComponent component, String name, String contentType, String content) throws Exception {
        // Strings are encoded as UTF-8 before parsing.
        return parse(component, name, contentType, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The resource name and content type are set on a fresh context for each call, so no state
     * carries over between parses. Every emitted document is gathered in order, and any reported
     * error fails the test.
     */
    private static List<PipelineDocument> parse(ParsingComponent component, String name, String contentType, byte[] content) throws Exception {
        ParserContext context = new DefaultParserContext();
        context.setInitialResourceName(name);
        context.setInitialContentType(contentType);
        List<PipelineDocument> docs = new ArrayList<>();
        component.parse(new ByteArrayInputStream(content), context,
                        (doc, ctx) -> docs.add(doc), (error, ctx) -> fail(error));
        return docs;
    }
}
