/*
 * Turns plain-text log streams into documents by matching each line against one compiled Grok
 * expression. init must run first: it loads every pattern file in the classpath directory held in
 * GROK_PATTERN_DIR, then adds any user definitions from the stage config, and finally compiles the
 * configured pattern into the single shared grok instance. isParseable tests only the first line
 * of the peeked text. parse emits one document per non-empty line, holding either the captured
 * fields or the raw line under UNMATCHED_PROPERTY_NAME.
 */
package com.ixsadex.apollo.pipeline.parse.impl.text;

import com.google.common.collect.ImmutableList;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.PipelineDocumentParserUtils;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.GrokParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.internal.ParserDiscoveryAnnotation;

import io.thekraken.grok.api.Grok;
import io.thekraken.grok.api.Match;
import io.thekraken.grok.api.exception.GrokException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParserDiscoveryAnnotation(type="grok")
public class GrokParser extends AbstractTextParser<GrokParserStageConfig> {

  private static final Logger LOG = LoggerFactory.getLogger(GrokParser.class);

  private static final List<String> TYPES = ImmutableList
          .copyOf(Arrays.asList("text/plain", "text/x-log"));

  /**
   * Field name that receives lines the pattern does not match, so such lines are still emitted
   * rather than dropped.
   */
  public static final String UNMATCHED_PROPERTY_NAME = "unmatched";
  private String GROK_PATTERN_DIR = "/grok-patterns";

  /**
   * Holds both the loaded pattern definitions and the compiled expression, so matching only works
   * as configured after init has run.
   */
  private final Grok grok;

  public GrokParser() {
    this.grok = new Grok();
  }

  @Override
  protected boolean isParseable(String peek, ParserContext context,
                                GrokParserStageConfig parserConfig) {
    // Only the text before the first newline decides; for a peek of "a b\nc", only "a b" is
    // matched.
    String line = peek.split("\n")[0];
    try {
      Match gm = grok.match(line);
      // The match results are read through isNull and toMap only after captures() has run on the
      // match.
      gm.captures();
      if (gm.isNull()) {
        context.addNotParseableCause(this.getClass(),
                "Could not parse stream with Grok pattern: " + parserConfig.getGrokPattern());
        return false;
      }
      return true;
    } catch (Exception e) {
      context.addNotParseableCause(this.getClass(),
              "Could not parse stream with Grok pattern: " + parserConfig.getGrokPattern());
      return false;
    }
  }

  @Override
  protected boolean parse(Reader reader, ParserContext context,
                          GrokParserStageConfig parserConfig, Emitter emitter) throws IOException {

    BufferedReader bbr = new BufferedReader(reader);
    String line;
    while ((line = bbr.readLine()) != null) {
      // Empty lines produce no document, but lines of only whitespace are still matched and
      // emitted.
      if (!line.isEmpty()) {
        Match gm = grok.match(line);
        gm.captures();
        PipelineDocument doc;
        if (!gm.isNull()) {
          // Each named capture of the matched line becomes a field of the document.
          doc = PipelineDocumentParserUtils.fromMap(gm.toMap());
        } else {
          doc = PipelineDocumentParserUtils
                  .fromMap(Collections.singletonMap(UNMATCHED_PROPERTY_NAME, line));
        }
        emitter.emitDocument(doc, context);
      }
    }

    // Returns true once the reader is exhausted, however many lines matched.
    return true;
  }

  @Override
  public List<String> getDefaultMediaTypes() {
    return TYPES;
  }


  @Override
  public void init(GrokParserStageConfig parserConfig) {
    // Load "predefined" Pattern files

    FileSystem fileSystem = null;
    boolean isJar = false;
    try {
      URL url = getClass().getResource(GROK_PATTERN_DIR);
      if (url == null) {
        throw new IOException(GROK_PATTERN_DIR + " is not on the classpath");
      }
      URI uri = url.toURI();
      Path myPath;
      // A URI inside a jar cannot be turned into a Path by Paths.get, so a zip file system is
      // opened for it and closed in the finally block.
      if (uri.getScheme().equals("jar")) {
        fileSystem = FileSystems.newFileSystem(uri, Collections.emptyMap());
        myPath = fileSystem.getPath(GROK_PATTERN_DIR);
        isJar = true;
      } else {
        myPath = Paths.get(uri);
      }
      // Depth 1 lists the directory and its direct children; the directory entry itself is skipped
      // by the endsWith check below, so only top-level files are read.
      try (Stream<Path> walk = Files.walk(myPath, 1)) {
        Iterator<Path> it = walk.iterator();
        while (it.hasNext()) {
          Path path = it.next();
          if (!path.toString().endsWith(GROK_PATTERN_DIR)) {
            InputStream is;
            // Inside a jar the path string is the resource name within the archive, so the class
            // loader opens it.
            if (isJar) {
              is = getClass().getResourceAsStream(path.toString());
            } else {
              is = new FileInputStream(path.toFile());
            }
            if (is != null) {
              Reader r = new InputStreamReader(is);
              grok.addPatternFromReader(r);
            }
          }
        }
      }
      LOG.debug("Loaded {} predefined Grok patterns", grok.getPatterns().size());
    } catch (URISyntaxException | IOException e) {
      LOG.error("Failed to load predefined grok patterns", e);
    } catch (GrokException e) {
      LOG.error("Failed to parse predefined grok patterns", e);
    } finally {
      if (fileSystem != null) {
        try {
          fileSystem.close();
        } catch (IOException e) {
          LOG.error("Failed to clean up grok parser resources");
        }
      }
    }

    // Load user-defined patterns
    if (parserConfig.getGrokDefinition() != null && !parserConfig.getGrokDefinition().isEmpty()) {
      try {
        grok.addPatternFromReader(new StringReader(parserConfig.getGrokDefinition()));
      } catch (GrokException e) {
        LOG.error("Failed to parse user-defined grok patterns");
      }
    }

    // Compile Grok pattern
    try {
      // Only a compile failure aborts init, raised as an IllegalArgumentException that names the
      // pattern.
      grok.compile(parserConfig.getGrokPattern());
    } catch (GrokException e) {
      throw new IllegalArgumentException("Failed to compile grok pattern: " + parserConfig.getGrokPattern(), e);
    }
  }

}
