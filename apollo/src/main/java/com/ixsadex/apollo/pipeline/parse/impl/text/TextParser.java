package com.ixsadex.apollo.pipeline.parse.impl.text;

import com.google.common.collect.ImmutableList;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParserContextLoggingUtility;
import com.ixsadex.apollo.pipeline.parse.api.TextParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.internal.ParserDiscoveryAnnotation;
import com.ixsadex.apollo.util.IOUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A parser which emits plain text either as a single document or as one document per line, optionally collecting
 * comment lines into a separate field.
 */
@ParserDiscoveryAnnotation(type="text")
public class TextParser extends AbstractTextParser<TextParserStageConfig> {

  private static final Logger LOG = LoggerFactory.getLogger(TextParser.class);

  public static final List<String> TYPES = ImmutableList
          .copyOf(Arrays.asList("text/*", "application/xml", "application/json"));

  public static final String MAX_LENGTH_REACHED = "parser.text.maxLengthReached";

  public static final String MAX_LINE_LENGTH_REACHED = "parser.text.maxLineLengthReached";

  private static final String delimiter = System.lineSeparator();

  @Override
  public void init(final TextParserStageConfig parserConfig) {
  }

  @Override
  public List<String> getDefaultMediaTypes() {
    return TYPES;
  }

  @Override
  protected boolean isParseable(final String peek, final ParserContext context,
          final TextParserStageConfig parserConfig) {
    // Let stage config match type.
    return true;
  }

  @Override
  protected boolean parse(final Reader reader, final ParserContext context,
          final TextParserStageConfig parserConfig, final Emitter emitter) throws IOException {

    // Keep the last 2 characters of the reader so we can check if the reader ended with EOL
    TailingReader tr = new TailingReader(reader, 2);

    int maxLineLength = parserConfig.getMaxLineLength();
    // No limit on the number of lines and truncate the lines
    BoundedBufferedReader bbr = new BoundedBufferedReader(tr, -1, maxLineLength);

    // body variables
    StringBuilder body = new StringBuilder();
    List<String> comments = new ArrayList<>();
    // starts at -1 so the first line read is line 0
    int currentLine = -1;
    int bodyLine = 0;

    int maxLength = parserConfig.getMaxLength();
    boolean maxLengthReached = false;

    String line;
    while ((line = bbr.readLine()) != null) {
      currentLine++;

      if (currentLine < parserConfig.getSkipHeaderLines()) {
        continue;
      }

      // comment handling
      if (line.startsWith(parserConfig.getComment())) {
        switch (parserConfig.getCommentHandling()) {
          case IGNORE:
            continue;
          case AS_FIELD:
            comments.add(line);
            continue;
        }
      }

      // line handling
      if (parserConfig.getTrimWhitespace()) {
        line = line.trim();
      }

      if (parserConfig.getSkipEmptyLines() && line.isEmpty()) {
        continue;
      }

      if (parserConfig.getSplitLines()) {
        // emit each line
        emitLine(line, currentLine, comments, maxLength, bbr.reachedMaxLineLength(), context, parserConfig, emitter);
        continue;
      }


      // body handling
      // keep going until max length is reached
      // append with delimiters
      // set MAX LENGTH context
      maxLengthReached = appendWithDelimiter(body, line, bodyLine, maxLength);

      // break out of the loop if the max length was reached and splitLines is false.
      if (maxLengthReached) {
        context.putSingle(MAX_LENGTH_REACHED, true);
        break;
      }

      // set MAX LINE LENGTH context
      if (bbr.reachedMaxLineLength()) {
        context.putSingle(MAX_LINE_LENGTH_REACHED, true);
      }

      bodyLine++;
    }

    // determine whether there's an empty line at the end and whether it should be added to the output
    if (!parserConfig.getSkipEmptyLines()) {
      String tail = tr.getTail();
      if (tail.endsWith("\n") && !parserConfig.getSkipEmptyLines()) {
        if (parserConfig.getSplitLines()) {
          if (comments.size() > 0) {
            emitLine("", currentLine, comments, maxLength, false, context, parserConfig, emitter);
          }
        } else if (!maxLengthReached) {
          body.append(delimiter);
        }
      }
    }

    if (!parserConfig.getSplitLines()) {
      emitRecord(body.toString(), comments, context, parserConfig, emitter);
    }

    // parser context history
    IOUtils.drainReader(reader);
    ParserContextLoggingUtility.logParserHistoryAnyType(context, "text/plain", TextParser.class, parserConfig);

    return true;
  }

  private void emitLine(String line, int lineNumber, List<String> comments, int maxLength,
          boolean reachedMaxLineLength, ParserContext context, TextParserStageConfig config, Emitter emitter)
          throws IOException {
    context.putSingle("line_number", lineNumber);

    // truncate at the maximum character length
    if (line.length() > maxLength) {
      line = line.substring(0, maxLength);
      context.putSingle(MAX_LENGTH_REACHED, true);
    }

    // if reached max line length
    if (reachedMaxLineLength) {
      context.putSingle(MAX_LINE_LENGTH_REACHED, true);
    }

    emitRecord(line, comments, context, config, emitter);

    // reset context variables
    comments.clear();
    context.remove("line_number");
    context.remove(MAX_LENGTH_REACHED);
    context.remove(MAX_LINE_LENGTH_REACHED);
  }

  private boolean appendWithDelimiter(StringBuilder body, String record, int currentLine, int maxLength) {
    // add line delimiter
    if (currentLine > 0) {
      body.append(delimiter);
    }

    // append line to string builder
    body.append(record);

    // truncate body at the maximum character length
    if (body.length() > maxLength) {
      body.setLength(maxLength);
      return true;
    }
    return false;
  }

  private void emitRecord(String body, List<String> comments, ParserContext context, TextParserStageConfig config,
          Emitter emitter) throws IOException {

    PipelineDocument doc = new PipelineDocument();
    doc.addField(config.getOutputField(), body);

    // handle comments
    switch (config.getCommentHandling()) {
      case AS_FIELD:
        if (comments.size() > 0) {
          doc.addFields(config.getCommentField(), comments);
          doc.addHints(config.getCommentField(), "type_string", "field_multi_valued");
        }
        break;
      default:
        break;
    }

    // handle record number
    if (config.getSplitLines()) {
      context.incrementRecordNumber();
    }

    emitter.emitDocument(doc, context);
  }

}
