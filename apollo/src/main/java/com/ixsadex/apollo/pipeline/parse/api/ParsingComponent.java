/*
 * Selects one parser for an input stream, runs it, and forwards each document it produces to a
 * caller-supplied emitter. The constructor turns each configured stage into a runtime parser, in
 * stage order. parse peeks at the start of the stream and handles empty input. It then detects or
 * requires a media type and filters the stage/parser pairs in four steps: the enabled flag, a
 * media type or resource-name match, parseability of the peeked bytes, and whether the context was
 * already parsed by that parser. The first pair that passes all four parses the stream through a
 * recursive emitter, which re-enters parse for nested streams. Every emitted document gets fusion
 * fields, optional truncation and a parsing-time field from a stopwatch that restarts after each
 * emission.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.google.common.base.Preconditions;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.Pair;
import com.ixsadex.apollo.common.util.StreamUtils;
import com.ixsadex.apollo.pipeline.parse.internal.ParserFactory;
import com.ixsadex.apollo.pipeline.parse.internal.ParserUtils;
import com.ixsadex.apollo.pipeline.parse.internal.RuntimeParser;
import com.ixsadex.apollo.rest.providers.ParserContextAdditionalInfoProvider;
import com.ixsadex.apollo.util.PeekableInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;

public class ParsingComponent {
  static final Logger LOG = LoggerFactory.getLogger(ParsingComponent.class);

  /**
   * These prefixes have the form FileSystem.getPathMatcher expects, and they also act as the case
   * labels that choose a stage pattern's syntax in resourceNameMatches.
   */
  public static final String GLOB = "glob:";
  public static final String REGEX = "regex:";

  /**
   * Holds the milliseconds from the start of parsing, or from the previous emission, up to the
   * emission of each document.
   */
  private final static String PARSING_TIME_FIELD_NAME = PipelineDocument.metadataKey("parser", "parsing_time_l");

  private final ParserConfig parserConfig;
  /**
   * Index i matches stage i of parserConfig.getParserStages(), and getMatchingParsers zips the two
   * lists by position, so this order must follow the stage order.
   */
  private final List<RuntimeParser> parserInstances;

  public ParsingComponent(final ParserConfig parserConfig, final ParserFactory parserFactory) {
    this.parserConfig = parserConfig;
    parserInstances = parserConfig.getParserStages().stream()
        .map(parserFactory::create)
        .collect(Collectors.toList());
  }

  public ParserConfig getParserConfig() {
    return parserConfig;
  }

  /**
   * A parser may throw this to stop early; parse catches it, logs it at debug level and returns
   * normally instead of failing.
   */
  public static class StreamClosedAcceptably extends RuntimeException {
  }

  /**
   * Takes in the stream and context, finds the first parser (from the list of candidate parsers)
   * that can parse the stream, and calls DocumentEmitter.emitDocument with each generated document.
   *
   * @param untouchableInputStream  the stream to parse.
   * @param context                 the parser context; additional metadata may be added by the parser.
   * @param originalDocumentEmitter receives the parsed documents.
   * @param errorHandler            receives errors reported by the parsers.
   */
  public void parse(InputStream untouchableInputStream, final ParserContext context, final DocumentEmitter originalDocumentEmitter, final ErrorHandler errorHandler) throws IOException {
    // The parser receives the wrapped stream, not the original, after the peek below.
    final PeekableInputStream inputStream = PeekableInputStream.wrap(untouchableInputStream);
    // The same bytes feed media type detection, every isParseable check and the hex dump of any
    // ParsingException; a zero-length result means the stream is empty.
    final byte[] peek = inputStream.peek(65536); // NB: 64KB hard coded
    final StopWatch stopWatch = new StopWatch();
    // Wraps the caller's emitter. A null or non-positive max field length skips truncation.
    // Resetting and restarting the stopwatch after each emission makes each following document's
    // time count from the previous one.
    DocumentEmitter documentEmitter = (doc, ctx) -> {
      context.forEachFusionField((key, vs) -> doc.setFields(ParserContextAdditionalInfoProvider.stripFusionFieldPrefix(key), vs));
      if (parserConfig.getMaxFieldLength() != null && parserConfig.getMaxFieldLength() > 0) {
        ParserUtils.truncateDocumentFields(doc, parserConfig.getMaxFieldLength());
      }
      doc.setField(PARSING_TIME_FIELD_NAME, stopWatch.getTime());
      doc.setHints(PARSING_TIME_FIELD_NAME, "type_long");
      originalDocumentEmitter.emitDocument(doc, ctx);
      // reset the parsing time stopwatch
      stopWatch.reset();
      stopWatch.start();
    };

    // An empty stream yields exactly one empty document and skips media type detection and parser
    // selection.
    if (0 == peek.length) {
      processEmptyStream(context, documentEmitter);
      // No parsing should happen after this
      return;
    }

    // Set the max parsing depth to the parser configuration's max allowed depth
    context.setMaxParsingDepth(parserConfig.getMaxParserDepth());

    // If media type discovery is enabled, make an attempt
    final boolean enableMediaTypeDetection = !Boolean.FALSE.equals(parserConfig.isEnableMediaTypeDetection());
    if (enableMediaTypeDetection) {

      final boolean detectMediaTypeBasedOnExtension = !Boolean.FALSE.equals(parserConfig.isDetectMediaTypeBasedOnExtension());
      ParserUtils.detectMediaType(peek, context, detectMediaTypeBasedOnExtension);
    }
    // Enforce the need for a discovered or declared media type
    if (!context.getContentType().isPresent()) {
      throw ParsingException.create(ParserErrors.NoMediaTypeFound, peek, context);
    }

    // Diagnostics go out through the wrapping emitter's emitDiagnostic.
    final ParserDiagnosticContext pdc = new ParserDiagnosticContext(documentEmitter::emitDiagnostic);
    // Put the diagnostic id in the parser context
    context.putSingle("diagnostic_id", pdc.getDiagnosticId());
    // Records whether any candidate was rejected because the context was already parsed by it, so
    // the no-match branch can tell that case apart from a real failure.
    final AlreadyParsedPredicate apr = new AlreadyParsedPredicate(context);
    // The stream is lazy and findFirst stops at the first survivor, so stage order sets priority,
    // and isParseable runs only on candidates up to and including the chosen one. The
    // already-parsed filter only sees parsers that found the peek parseable.
    Optional<RuntimeParser> matchedParser = getMatchingParsers(context, pdc)
        .filter(parser -> isParseable(parser, peek, context, pdc))
        .filter(apr)
        .findFirst();

    if (matchedParser.isPresent()) {
      logParserHistory(context);
      pdc.add(ParserDiagnosticType.SELECTED_TYPE);
      try {
        // Nested streams go back through parse with this emitter, so their documents also pass
        // through the wrapper above.
        final RecursiveEmitter emitter = new RecursiveEmitter(this, documentEmitter, errorHandler);
        final RuntimeParser parser = matchedParser.get();
        // Record the parser that we're parsing with
        context.setParsedBy(parser.getId());
        // Timing starts only here, so detection and parser selection are not counted in the first
        // document's parsing time.
        if (!stopWatch.isStarted()) {
          stopWatch.start();
        }
        parser.parse(inputStream, context, emitter);
        LOG.debug("ParserDiagnosticContext [{}]", pdc);
      } catch (IOException e) {
        // ParsingException is itself an IOException, so one thrown from a nested parse is wrapped
        // again here with this level's peek and context.
        throw ParsingException.create(ParserErrors.ErrorDuringParsing, peek, context, e);
      } catch (final StreamClosedAcceptably e) {
        LOG.debug(String.format("Received a StreamClosedAcceptably exception while parsing with context [%s] using parserConfig [%s]", context.dumpFlattenedKeyValues(), parserConfig.toString()), e);
        return;
      } catch (Throwable t) {
        LOG.error(String.format("Error while parsing with context [%s] using parserConfig [%s]", context.dumpFlattenedKeyValues(), parserConfig.toString()), t);
        throw t;
      } finally {
        if (stopWatch.isStarted()) {
          stopWatch.stop();
        }
      }
    } else { // no matching parser
      // Fail unless the stream was filtered out because it was already parsed
      if (!apr.alreadyParsed) {
        throw ParsingException.create(ParserErrors.CouldNotFindParserForStream, peek, context);
      } else {
        // We assume it was already parsed and filtered out by the already parsed predicate.
        // Don't log parser history and emit an empty document if the document was already parsed
        final RecursiveEmitter emitter = new RecursiveEmitter(this, documentEmitter, errorHandler);
        emitter.emitDocument(new PipelineDocument(), context);
      }
    }
  }

  // returns true if this parsingComponent has at least one matching parser.
  public boolean hasMatchingParser(final ParserContext context) {
    // Diagnostics are discarded here. The check covers only the enabled flag and the media type or
    // resource-name match, not parseability or the already-parsed state.
    final ParserDiagnosticContext pdc = new ParserDiagnosticContext(diagnostic -> {
      // NOOP
    });

    return getMatchingParsers(context, pdc).findAny().isPresent();
  }

  /**
   * Requires a content type in the context; without one, get() throws NoSuchElementException. A
   * malformed type string makes MediaType.valueOf throw IllegalArgumentException.
   */
  Stream<RuntimeParser> getMatchingParsers(ParserContext context, final ParserDiagnosticContext pdc) {
    //TODO - Perhaps we can do this once in the parse and reuse in hasMatchingParser
    MediaType mediaType = MediaType.valueOf(context.getContentType().get());

    // A stage's accepted types are its own media types plus the parser's defaults when it inherits
    // them; ignored types come from the stage only.
    final Predicate<Pair<ParserStageConfig, RuntimeParser>> hasAcceptableTypePred = p -> {
      boolean hasAcceptableType = hasAcceptableType(mediaType,
          resolveAcceptableTypes(p.getLeft().getMediaTypes(),
              p.getRight().getDefaultMediaTypes(),
              p.getLeft().isInheritMediaTypes(),
              pdc), p.getLeft().getIgnoredMediaTypes(), pdc);
      return hasAcceptableType;
    };

    // A stage qualifies by a media type match or by a resource-name match, so a stage with no
    // acceptable type can still be picked by path pattern.
    final Predicate<Pair<ParserStageConfig, RuntimeParser>> hasMatchingResourceNamePred = p -> {
      return resourceNameMatches(context.getAbsoluteResourceName("/"), p.getLeft().getPathPatterns(), p.getRight().getDefaultPathPatterns(), pdc);
    };

    // MDC keys and the diagnostic context's current stage are set for each pair before its filters
    // run, so diagnostics added by the filters belong to that stage. The keys are removed only for
    // pairs that pass both filters.
    return StreamUtils.zip(parserConfig.getParserStages(), parserInstances)
        .map(p -> {
          MDC.put("parserId", p.getLeft().getId());
          MDC.put("parserType", p.getLeft().getType());
          MDC.put("parserDiagnosticId", pdc.getDiagnosticId());
          pdc.setParserStageConfig(p.getLeft());
          return p;
        })
        .filter(pair -> isEnabled(pair.getLeft(), pdc))
        .filter(hasAcceptableTypePred.or(hasMatchingResourceNamePred))
        .map(p -> {
          MDC.remove("parserId");
          MDC.remove("parserType");
          MDC.remove("parserDiagnosticId");
          return p;
        })
        .map(Pair::getRight);
  }

  static boolean isEnabled(final ParserStageConfig stageConfig, ParserDiagnosticContext pdc) {
    boolean enabled = stageConfig.getEnabled();

    if (enabled) {
      pdc.add(ParserDiagnosticType.ENABLED_TYPE);
    } else {
      pdc.add(ParserDiagnosticType.NOT_ENABLED_TYPE);
    }

    return enabled;
  }

  /**
   * The parser may leave an explanation under not_parseable_cause in the context; it is copied
   * into the diagnostic.
   */
  static boolean isParseable(final RuntimeParser parser, final byte[] peek, final ParserContext context, final ParserDiagnosticContext pdc) {
    boolean result = parser.isParseable(peek, context);
    if (!result) {
      pdc.add(ParserDiagnosticType.NOT_PARSEABLE_TYPE, context.getFirst("not_parseable_cause", String.class));
    } else {
      pdc.add(ParserDiagnosticType.PARSEABLE_TYPE);
    }
    return result;
  }

  // A stream is empty if no data can be peeked. (peek has no elements)
  private void processEmptyStream(final ParserContext context, final DocumentEmitter emitter) throws IOException {
    // -1 marks that no line or record was read.
    context.putSingle("line_number", -1);
    context.putSingle("record_number", -1);
    logParserHistory(context);
    emitter.emitDocument(new PipelineDocument(), context);
  }

  private void logParserHistory(final ParserContext context) throws IOException {
    // An empty stream may reach this point without a content type, so octet-stream stands in for
    // it.
    String contentType = context.getContentType().orElse(MediaType.APPLICATION_OCTET_STREAM);
    ParserContextLoggingUtility.logParserHistoryAnyType(context, contentType, ParsingComponent.class, parserConfig);
  }

  static boolean hasAcceptableType(final MediaType mediaType, final Collection<String> acceptableTypes, final Collection<String> parserDefinedIgnores, ParserDiagnosticContext pdc) {
    boolean foundAcceptableType = false;
    boolean foundUnacceptableType = false;

    if (!mediaType.equals(MediaType.WILDCARD_TYPE)) {

      //Check ignored types first
      IGNORE_TYPES_LOOP:
      for (String parserDefinedIgnore : parserDefinedIgnores) {
        final MediaType ignoreType = MediaType.valueOf(parserDefinedIgnore);
        if (ignoreType.isCompatible(mediaType)) {
          foundUnacceptableType = true;
          pdc.add(ParserDiagnosticType.MATCHED_IGNORABLE_TYPE, mediaType.toString(), parserDefinedIgnore);
          break IGNORE_TYPES_LOOP;
        } else {
          LOG.trace("Did not match '" + mediaType + "' with ignored type '" + parserDefinedIgnore + "'");
        }
      }
      if (!foundUnacceptableType) {
        //Check acceptable types
        for (final String acceptableType : acceptableTypes) {
          final MediaType acceptable = MediaType.valueOf(acceptableType);
          if (acceptable.isCompatible(mediaType)) {
            foundAcceptableType = true;
            pdc.add(ParserDiagnosticType.MATCHED_ACCEPTABLE_TYPE, mediaType.toString(), acceptableType);
            break;
          } else {
            LOG.trace("Failed to match media-type '" + mediaType + " with '" + acceptableType + "'");
          }
        }
      }
    } else {
      foundAcceptableType = true;
      pdc.add(ParserDiagnosticType.WILDCARD_FOUND_TYPE);
    }

    if (foundAcceptableType && !foundUnacceptableType) {
      return true;
    } else {
      pdc.add(ParserDiagnosticType.NO_MEDIA_TYPE_FOUND_TYPE, mediaType.toString());
      return false;
    }
  }

  /**
   * Returns the union of both collections, with the parser defaults included only when
   * inheritTypes is set. The HashSet drops duplicates, and its unspecified order does not matter
   * because any single match suffices. A null collection fails the precondition with
   * NullPointerException.
   */
  static Set<String> resolveAcceptableTypes(final Collection<String> userDefinedAccepts, final Collection<String> parserDefinedAccepts, boolean inheritTypes, ParserDiagnosticContext pdc) {
    Preconditions.checkNotNull(userDefinedAccepts);
    Preconditions.checkNotNull(parserDefinedAccepts);
    Set<String> types = new HashSet<>();
    if (inheritTypes) {
      types.addAll(parserDefinedAccepts);
    }
    types.addAll(userDefinedAccepts);

    return types;
  }

  public static String assemblePattern(final String patternStyle, final String patternFormat) {
    return patternStyle + patternFormat;
  }

  static boolean resourceNameMatches(@Nullable String resourceName, final List<ParserConfig.SyntaxAndPattern> pathPatterns,
                                     final List<ParserConfig.SyntaxAndPattern> defaultPathPatterns, ParserDiagnosticContext pdc) {
    boolean matchResult = false;
    if (resourceName != null) {
      List<ParserConfig.SyntaxAndPattern> allPathPatterns = new ArrayList<>();
      allPathPatterns.addAll(pathPatterns);
      allPathPatterns.addAll(defaultPathPatterns);

      for (ParserConfig.SyntaxAndPattern pattern : allPathPatterns) {
        String matchString;
        PathMatcher matcher;
        switch (pattern.getSyntax()) {
          case GLOB:
            matchString = assemblePattern(GLOB, pattern.getPattern());
            matcher = FileSystems.getDefault().getPathMatcher(matchString);
            break;
          case REGEX:
            matchString = assemblePattern(REGEX, pattern.getPattern());
            matcher = FileSystems.getDefault().getPathMatcher(matchString);
            break;
          default:
            throw new IllegalStateException("Cannot get here");
        }

        Path resourceNamePath = null;
        try {
          // A name that cannot form a Path is treated as not matching the current pattern; it is
          // parsed again for each pattern, so the debug log repeats.
          resourceNamePath = Paths.get(resourceName);
        } catch (InvalidPathException ipe) {
          // Ignoring errors like java.nio.file.InvalidPathException: Illegal char <'> at index 253
          // and only logging them with debug.
          LOG.debug("Detected a Path unfriendly token " + resourceName, ipe);
        }

        if (null != resourceNamePath && matcher.matches(resourceNamePath)) {
          pdc.add(ParserDiagnosticType.MATCHED_RESOURCE_NAME_TYPE, resourceName, matchString);
          matchResult = true;
          break;
        } else {
          LOG.debug("Failed to match stream '" + resourceName + "' with pattern '" + pattern + "'");
        }
      }

      if (!matchResult) {
        pdc.add(ParserDiagnosticType.NO_RESOURCENAME_PATTERNS_MATCHED_TYPE, resourceName);
        matchResult = false;
      }
    } else {
      pdc.add(ParserDiagnosticType.RESOURCE_NAME_IS_NULL);
      matchResult = false;
    }

    return matchResult;
  }

  /**
   * Each call to create builds new parser instances from the given configuration through the
   * injected ParserFactory.
   */
  @Component
  public static class ParsingComponentFactory {

    private final ParserFactory parserFactory;

    @Inject
    public ParsingComponentFactory(final ParserFactory parserFactory) {
      this.parserFactory = parserFactory;
    }

    public ParsingComponent create(final ParserConfig parserConfig) {
      return new ParsingComponent(parserConfig, parserFactory);
    }
  }

  /**
   * Keeps the parent document from the most recent emitStreamWithDocument call for as long as the
   * emitter lives, so every later document it emits, nested or not, receives that parent's
   * flattened fields.
   */
  private class RecursiveEmitter implements Emitter {
    private PipelineDocument document;
    private final ParsingComponent parsingComponent;
    private final DocumentEmitter documentEmitter;
    private final ErrorHandler errorHandler;

    RecursiveEmitter(final ParsingComponent parsingComponent, final DocumentEmitter documentEmitter, final ErrorHandler errorHandler) {
      this.parsingComponent = parsingComponent;
      this.documentEmitter = documentEmitter;
      this.errorHandler = errorHandler;
    }

    @Override
    public void emitDocument(final PipelineDocument doc, final ParserContext context) {
      ParserUtils.generateDocumentID(doc, parsingComponent.parserConfig.getIdField());
      if (this.document != null) {
        doc.addFields(this.document.getFlattenedFields());
      }
      // Removes the parser recorded at selection from the context before the document goes
      // downstream.
      context.clearParsedBy();
      documentEmitter.emitDocument(doc, context);
    }

    @Override
    public void emitStream(InputStream stream, ParserContext context) throws IOException {
      // Re-enters parse with this emitter downstream. Nested documents pass through the nested
      // call's wrapper, then this emitDocument, then this level's wrapper, so fusion fields,
      // truncation and timing apply at every level.
      parsingComponent.parse(stream, context, this, errorHandler);
    }

    @Override
    public void emitError(IOException parsingException, ParserContext context) {
      errorHandler.emitError(parsingException, context);
    }

    @Override
    public void emitStreamWithDocument(InputStream stream, PipelineDocument document, ParserContext context) throws IOException {
      // Parents chain: the new parent first inherits the current parent's fields. In an archive
      // holding an archive holding a file, the file's documents get the fields of both archive
      // documents.
      if (this.document != null) {
        document.addFields(this.document.getFlattenedFields());
      }
      this.document = document;
      this.emitStream(stream, context);
    }
  }

  private class AlreadyParsedPredicate implements Predicate<RuntimeParser> {
    /**
     * Once set, this flag stays true. parse reads it only when no parser matched, and in that case
     * every candidate was tested.
     */
    public boolean alreadyParsed;

    private ParserContext context;

    public AlreadyParsedPredicate(final ParserContext context) {
      this.context = context;
    }

    @Override
    public boolean test(final RuntimeParser parser) {
      boolean parsedBy = context.isParsedBy(parser.getId());
      if (parsedBy) {
        alreadyParsed = true;
      }
      return !parsedBy; // true keeps parsers that have not parsed this content yet
    }
  }

}
