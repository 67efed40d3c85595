/*
 * Builds a Spring context from the parser configuration and the default parser factory, then
 * checks that the factory knows the expected parser types. It also checks that a one-stage
 * pipeline using the tikafork parser turns a short plain-text stream into one document holding
 * that text. The context is closed by the try-with-resources block, which ends every bean it
 * created.
 */
package com.ixsadex.apollo.pipeline.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;
import com.ixsadex.apollo.pipeline.parse.internal.DefaultParserFactory;
import com.ixsadex.apollo.pipeline.parse.internal.ParserConfiguration;
import com.ixsadex.apollo.pipeline.parse.internal.ParserFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ParserConfigurationTest {

  @Test
  void wiresTheAnnotatedParsersAndTheTikaProcessPool() throws Exception {
    try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
      // The context must supply a MetricRegistry because parsers such as CsvParser and TikaParser
      // are built with one.
      context.registerBean(MetricRegistry.class);
      context.register(ParserConfiguration.class, DefaultParserFactory.class);
      // Nothing is instantiated until refresh, so getBean only works after this call.
      context.refresh();
      ParserFactory factory = context.getBean(ParserFactory.class);
      // containsAll allows the factory to offer more types than these; on failure the message
      // shows the set it really has.
      assertTrue(factory.getParserTypes().containsAll(Set.of("csv", "text", "html", "xml", "grok", "tika", "tikafork", "tikaserver", "solr-update")),
          factory.getParserTypes().toString());

      ParserConfig config = ObjectMapperFactory.create().readValue(
          "{\"id\": \"p\", \"parserStages\": [{\"type\": \"tikafork\", \"id\": \"fork\"}]}", ParserConfig.class);
      // The component is built from the JSON config, so the stage type "tikafork" must be a name
      // the factory resolves.
      ParsingComponent component = new ParsingComponent.ParsingComponentFactory(factory).create(config);
      ParserContext parserContext = new DefaultParserContext();
      parserContext.setInitialResourceName("notes.txt");
      parserContext.setInitialContentType("text/plain");
      List<PipelineDocument> docs = new ArrayList<>();
      // Documents are gathered by the first callback, and any parse error fails the test at once.
      component.parse(new ByteArrayInputStream("forked text".getBytes(StandardCharsets.UTF_8)), parserContext,
          (doc, ctx) -> docs.add(doc), (error, ctx) -> fail(error));
      assertEquals(1, docs.size());
      // The document is checked through its string form, so the text only has to appear somewhere
      // in it.
      assertTrue(docs.get(0).toString().contains("forked text"), docs.get(0).toString());
    }
  }
}
