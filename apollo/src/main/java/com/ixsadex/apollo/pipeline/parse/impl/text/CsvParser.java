package com.ixsadex.apollo.pipeline.parse.impl.text;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableList;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.CsvParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.api.DocumentEmitter;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.MarkableError;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParserContextLoggingUtility;
import com.ixsadex.apollo.pipeline.parse.internal.ParserDiscoveryAnnotation;
import com.ixsadex.apollo.pipeline.parse.internal.ParserUtils;
import com.ixsadex.apollo.rest.ExtraMediaTypes;
import com.univocity.parsers.common.TextParsingException;
import com.univocity.parsers.csv.CsvFormat;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParserDiscoveryAnnotation(type = "csv")
public class CsvParser extends AbstractTextParser<CsvParserStageConfig> {

    private final static Logger LOG = LoggerFactory.getLogger(CsvParser.class);
    // Delimiters accepted from auto-detection; anything else falls back to the media type default
    private static final char[] DELIMITERS = new char[]{',', '\t', '|', '^', ' '};
    private static final String DELIMITER_WHITELIST = new String(DELIMITERS);
    private static final int AUTO_DETECTION_BUFFER_SIZE = 4096;

    private final MetricRegistry metricRegistry;

    @Inject
    public CsvParser(MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }

    static CsvParserSettings configToSettings(final CsvParserStageConfig parserConfig) {
        CsvParserSettings settings = new CsvParserSettings();

        // Input is read on the calling thread, so no separate reader thread is started for each
        // parse.
        settings.setReadInputOnSeparateThread(false);
        CsvFormat format = settings.getFormat();

        // Line separator and delimiter may be given in escaped form (e.g. "\t")
        String lineSeparator = StringEscapeUtils.unescapeJava(parserConfig.getLineSeparator());
        safeString(lineSeparator, format::setLineSeparator);

        String delimiter = StringEscapeUtils.unescapeJava(parserConfig.getDelimiter());
        // Only the first char of the unescaped delimiter is used. An unset or empty value leaves
        // the library default.
        safeCharAt(delimiter, format::setDelimiter);

        safeCharAt(parserConfig.getQuote(), format::setQuote);
        safeCharAt(parserConfig.getQuoteEscape(), format::setQuoteEscape);
        safeCharAt(parserConfig.getComment(), format::setComment);
        safeString(parserConfig.getNullValue(), settings::setNullValue);
        safeString(parserConfig.getEmptyValue(), settings::setEmptyValue);
        if (parserConfig.isAutoDetect()) {
            settings.detectFormatAutomatically();
        }
        if (parserConfig.isHasHeaders()) {
            settings.setHeaderExtractionEnabled(true);
        } else {
            settings.setHeaderExtractionEnabled(false);
        }
        settings.setSkipEmptyLines(parserConfig.isSkipEmptyLines());
        settings.setIgnoreLeadingWhitespaces(parserConfig.isTrimWhitespace());
        settings.setIgnoreTrailingWhitespaces(parserConfig.isTrimWhitespace());
        // Comments are collected so they can be attached to documents or emitted separately
        settings.setCommentCollectionEnabled(true);
        // The library enforces these limits while parsing and reports a breach as a
        // TextParsingException.
        settings.setMaxCharsPerColumn(parserConfig.getMaxColumnChars());
        settings.setMaxColumns(parserConfig.getMaxNumColumns());

        return settings;
    }

    /**
     * A null or empty value never reaches the setter, so the library default stays.
     */
    static void safeString(@Nullable String string, Consumer<String> operator) {
        if (StringUtils.isNotEmpty(string)) {
            operator.accept(string);
        }
    }

    /**
     * Only the first char is used, so "ab" sets 'a'.
     */
    static void safeCharAt(@Nullable String string, Consumer<Character> operator) {
        if (StringUtils.isNotEmpty(string)) {
            operator.accept(string.charAt(0));
        }
    }

    @Override
    public List<String> getDefaultMediaTypes() {
        return ImmutableList.of("text/csv", "text/tab-separated-values");
    }

    /**
     * The format is resolved from the peek alone, and the stream counts as parseable if one record
     * can be read. Only TextParsingException turns into false, and other exceptions propagate.
     */
    @Override
    protected boolean isParseable(final String peek, final ParserContext context,
                                  final CsvParserStageConfig parserConfig) {
        // Check to see if the stream looks like it works with this parser.
        final CsvParserStageConfig resolvedConfig = resolveFormat(peek.toCharArray(), parserConfig, context.getContentType());
        final CsvParserSettings settings = configToSettings(resolvedConfig);
        final com.univocity.parsers.csv.CsvParser parser = new com.univocity.parsers.csv.CsvParser(settings);
        parser.beginParsing(new StringReader(peek));
        try {
            // Pull one line out of the stream in order to verify that it is at least possible to parse
            parser.parseNext();
        } catch (TextParsingException e) {
            context.addNotParseableCause(getClass(), "Could not parse stream, check logs for more details");
            LOG.info("Failed to parse input", e);
            return false;
        } finally {
            parser.stopParsing();
        }
        return true;
    }

    /**
     * A null or non-TSV media type gets a comma delimiter.
     */
    static CsvFormat newDefaultFormat(@Nullable MediaType mediaType) {
        CsvFormat format = new CsvFormat();
        if (mediaType != null && mediaType.isCompatible(ExtraMediaTypes.TEXT_TSV_TYPE)) {
            format.setDelimiter('\t');
        } else {
            format.setDelimiter(',');
        }
        format.setLineSeparator("\n");
        format.setComment('#');
        format.setQuote('"');
        format.setQuoteEscape('"');
        return format;
    }

    /**
     * Reconciles all known possible values for delimiters to determine the {@link CsvParserStageConfig} that will
     * be used for parsing. The priority order is:
     * <ul>
     * <li>Explicitly set format values</li>
     * <li>Auto-detected format values</li>
     * <li>Default values  for format conventions </li>
     * </ul>
     * <p>
     * The final object created by this will make it so that no empty or null strings are set.
     *
     * @param peek           The chunk used for auto-detection. It may be empty.
     * @param originalConfig The original config, which may have explicit values set by the user, or may leave them
     *                       empty to have them resolved here.
     * @param mediaType      MediaType of the content that determines priorities for some explicit characters
     *                       (e.g. field delimiter)
     * @return A new config object containing the correct settings
     */
    static CsvParserStageConfig resolveFormat(final char[] peek, final CsvParserStageConfig originalConfig,
                                              final Optional<String> mediaType) {
        // Without a content type, CSV is assumed. MediaType.valueOf throws
        // IllegalArgumentException on a string it cannot parse.
        MediaType declaredMediaType = mediaType.map(MediaType::valueOf).orElse(ExtraMediaTypes.TEXT_CSV_TYPE);

        final CsvFormat defaultFormat;
        if (originalConfig.isAutoDetect()) {
            final CsvParserSettings settings = configToSettings(originalConfig);
            final com.univocity.parsers.csv.CsvParser parser = new com.univocity.parsers.csv.CsvParser(settings);
            parser.beginParsing(new CharArrayReader(peek));
            // The detected format can be read once beginParsing has consumed the peek.
            defaultFormat = parser.getDetectedFormat();
        } else {
            defaultFormat = newDefaultFormat(declaredMediaType);
        }

        final String delimiter;
        // An explicit delimiter is kept in its escaped form here and is not checked against the
        // whitelist. configToSettings unescapes it later, so "\\t" becomes a tab there.
        if (StringUtils.isNotEmpty(originalConfig.getDelimiter())) {
            delimiter = originalConfig.getDelimiter();
        } else if (DELIMITER_WHITELIST.indexOf(defaultFormat.getDelimiter()) == -1) {
            // We want to constrain things to the whitelisted characters. TSV mimetype
            // should override auto-detection
            if (declaredMediaType.isCompatible(ExtraMediaTypes.TEXT_TSV_TYPE)) {
                delimiter = "\t";
            } else {
                delimiter = ",";
            }
        } else {
            delimiter = Character.toString(defaultFormat.getDelimiter());
        }

        final String lineSeparator;
        if (StringUtils.isNotEmpty(originalConfig.getLineSeparator())) {
            lineSeparator = originalConfig.getLineSeparator();
        } else {
            // This is the detected separator or the default "\n".
            lineSeparator = defaultFormat.getLineSeparatorString();
        }

        // Unlike the delimiter and line separator, quote, quote escape and comment ignore the
        // detected format and fall back to fixed defaults.
        final char quote;
        if (StringUtils.isNotEmpty(originalConfig.getQuote())) {
            quote = originalConfig.getQuote().charAt(0);
        } else {
            quote = '"';
        }

        final char quoteEscape;
        if (StringUtils.isNotEmpty(originalConfig.getQuoteEscape())) {
            quoteEscape = originalConfig.getQuoteEscape().charAt(0);
        } else {
            quoteEscape = '"';
        }

        final char comment;
        if (StringUtils.isNotEmpty(originalConfig.getComment())) {
            comment = originalConfig.getComment().charAt(0);
        } else {
            comment = '#';
        }

        // autoDetect is stored as false so configToSettings does not start detection again on the
        // resolved config. Every format field here is non-empty, so safeString and safeCharAt
        // always apply them.
        return new CsvParserStageConfig(originalConfig.getId(), originalConfig.getCharset(),
                originalConfig.getIgnoreBOM(), originalConfig.getErrorHandling(),
                // We've already determined this at this point. No recomputing
                false, delimiter, lineSeparator, originalConfig
                .isHasHeaders(), originalConfig.getHeaders(),
                new String(new char[]{quote}), new String(new char[]{quoteEscape}),
                new String(new char[]{comment}), originalConfig.getNullValue(),
                originalConfig.getEmptyValue(), originalConfig.getFillValue(),
                originalConfig.isTrimWhitespace(),
                originalConfig.isSkipEmptyLines(), originalConfig.getIncludeRowNumber(),
                originalConfig.getCommentHandling(), originalConfig.getMaxRowLength(), originalConfig.getMaxNumColumns(),
                originalConfig.getMaxColumnChars(), originalConfig.getColumnHandling());
    }

    @Override
    protected boolean parse(final Reader stream, final ParserContext context,
                            final CsvParserStageConfig originalConfig, final Emitter emitter)
            throws IOException {

        // With auto-detection, a leading chunk of the stream is buffered and used to detect the format
        int bufferSize = Math.max(originalConfig.getMaxRowLength(), AUTO_DETECTION_BUFFER_SIZE);
        final Reader reader = new BufferedReader(stream, bufferSize);
        final CsvParserStageConfig parserConfig;
        if (originalConfig.isAutoDetect()) {
            // The read below asks for at most bufferSize chars, which stays within the mark limit,
            // so reset can always rewind and the library then parses from the first char.
            reader.mark(bufferSize);
            final char[] buffer = new char[bufferSize];
            // A single read may return fewer chars than asked, giving a smaller sample. An empty
            // stream returns -1, which leads to the empty array below.
            int read = reader.read(buffer);
            reader.reset();
            // It's possible the buffer will be empty... trim it if it is
            final char[] trimmed;
            if (read > 0) {
                trimmed = new char[read];
                System.arraycopy(buffer, 0, trimmed, 0, read);
            } else {
                trimmed = new char[0];
            }
            parserConfig = resolveFormat(trimmed, originalConfig, context.getContentType());
        } else {
            // No buffering is needed at all
            parserConfig = resolveFormat(new char[0], originalConfig, context.getContentType());
        }

        // The resolved format is exposed in the context so later stages can see what was actually
        // used.
        context.putSingle("csv_delimiter", parserConfig.getDelimiter());
        context.putSingle("csv_line_separator", parserConfig.getLineSeparator());
        context.putSingle("csv_quote", parserConfig.getQuote());
        context.putSingle("csv_quote_escape", parserConfig.getQuoteEscape());
        context.putSingle("csv_comment", parserConfig.getComment());

        // Actually set up the library
        final CsvParserSettings settings = configToSettings(parserConfig);

        final com.univocity.parsers.csv.CsvParser parser = new com.univocity.parsers.csv.CsvParser(settings);

        parser.beginParsing(reader);

        try {
            int initialNumColumns = 0;
            HeaderMaker headerMaker = null;

            while (true) {
                final String[] row;
                // A parsing error is reported and ends the parse
                try {
                    row = parser.parseNext();
                } catch (TextParsingException exception) {
                    // handleError may throw to abort the parse. If it does not, the loop ends and
                    // no further rows are read, but comments collected so far are still handled
                    // below.
                    handleParsingError(exception, parser, context, parserConfig, emitter);
                    break;
                }

                if (row == null) {
                    break;
                }

                // If there are no headers set explicitly and headers are present in the file,
                // use those. If headers are not present in the file and the user hasn't specified
                // headers, then set headers to a field_<number> scheme
                if (headerMaker == null) {
                    final String[] headers;
                    if (parserConfig.isHasHeaders()) {
                        // With a header row and explicit headers, the library still consumes the
                        // file's header row, and the explicit list replaces it.
                        if (parserConfig.getHeaders().size() > 0) {
                            headers = parserConfig.getHeaders().toArray(new String[]{});
                            initialNumColumns = parserConfig.getHeaders().size();
                        } else {
                            // The file's headers are available only after the first parseNext
                            // call.
                            headers = parser.getContext().headers();
                            initialNumColumns = parser.getContext().headers().length;
                        }
                    } else {
                        // Without a header row, the column count comes from the first data row,
                        // not from the length of the explicit header list.
                        if (parserConfig.getHeaders().size() > 0) {
                            headers = parserConfig.getHeaders().toArray(new String[]{});
                        } else {
                            // An empty header list makes HeaderMaker name the columns field_1,
                            // field_2, and so on.
                            headers = new String[]{};
                        }
                        initialNumColumns = row.length;
                    }

                    // Only null entries fail this check. Empty strings pass and are trimmed by
                    // HeaderMaker.
                    if (checkHeaders(headers)) {
                        headerMaker = new HeaderMaker(headers);
                    } else {
                        // If the headers are problematic, generate a dummy header this round
                        final CsvParsingException exception = new CsvParsingException("Null or empty header value found",
                                0, String.join(",", headers));
                        ParserUtils.handleError(parserConfig.getErrorHandling(), context, emitter, metricRegistry, exception);
                        // The fallback names every column field_N. headerMaker is now non-null, so
                        // headers are checked only once per parse.
                        headerMaker = new HeaderMaker();
                    }
                }

                // The expected column count is fixed by the first row or header and is used for
                // every later row.
                final int numColumns = initialNumColumns;

                // Raw content of the current row
                final String currentLine = parser.getContext().currentParsedContent();
                // We should never show any more of the raw row than that
                final String truncatedLine = getTruncatedRow(currentLine, 64);
                context.putSingle("line_number", parser.getContext().currentLine());
                PipelineDocument currentDocument = new PipelineDocument();

                // Rejected rows skip comment handling and record numbering. Their collected
                // comments stay in the context and go with a later row or the end-of-stream
                // handling.
                if (row.length > parserConfig.getMaxNumColumns()) {
                    // No cause is set on this exception, only the truncated row
                    final String message = String.format("Excessive column count %s (maximum is %s), check your field delimiter (currently \"%s\").",
                            row.length,
                            parserConfig.getMaxNumColumns(), StringEscapeUtils.escapeJava(parserConfig.getDelimiter()));
                    final CsvParsingException exception = new CsvParsingException(message, parser.getContext().currentLine(), truncatedLine);
                    ParserUtils.handleError(parserConfig.getErrorHandling(), context, emitter, metricRegistry, exception);
                    continue;
                }

                final int lineLength = currentLine.length();
                if (lineLength > parserConfig.getMaxRowLength()) {
                    final String message = String.format("Excessive row length %s (maximum is %s), check your line separator (currently \"%s\").",
                            lineLength,
                            parserConfig.getMaxRowLength(), StringEscapeUtils.escapeJava(parserConfig.getLineSeparator()));
                    final CsvParsingException exception = new CsvParsingException(message, parser.getContext().currentLine(), truncatedLine);
                    ParserUtils.handleError(parserConfig.getErrorHandling(), context, emitter, metricRegistry, exception);
                    continue;
                }


                // Null entries (empty fields) count toward the column total.
                // default to DEFAULT even though that is also whatever the switch statement would return if
                // no explicit option was set
                boolean truncateOrFill = false;
                // DEFAULT keeps the row as it is, and values beyond the known headers are named
                // field_N by HeaderMaker.
                if (numColumns != row.length) {
                    switch (parserConfig.getColumnHandling()) {
                        case ERROR:
                            final CsvParsingException exception = new CsvParsingException("Invalid number of columns " +
                                    row.length +
                                    ", expected " +
                                    numColumns, parser.getContext().currentLine(), truncatedLine);
                            ParserUtils.handleError(parserConfig.getErrorHandling(), context, emitter, metricRegistry, exception);
                            // An ERROR row emits no document and does not advance the record
                            // number.
                            continue;
                        case ALIGN:
                            truncateOrFill = true;
                            break;
                        case DEFAULT:
                            truncateOrFill = false;
                            break;
                    }
                }

                final String[] rowToCopy;
                // Only align lines if the ALIGN option is set
                if (truncateOrFill) {
                    // ALIGN example with 3 expected columns: row ["a", null, "c", "d"] has 4
                    // values, so indexes 0 to 2 are copied and give "a", fill, "c", and
                    // "d" is dropped. Row ["a", "b"] copies indexes 0 and 1 and index 2 keeps the
                    // fill value. The bound never passes row.length.
                    rowToCopy = new String[numColumns];
                    Arrays.fill(rowToCopy, parserConfig.getFillValue());
                    // we are copying over the values up to the known number of fields since this is aligned
                    // to the known number of fields
                    for (int i = 0; i < Math.min(numColumns, row.length) ; i++) {
                        // Only use the value if it isn't null, otherwise the fill value stays
                        if (row[i] != null) {
                            rowToCopy[i] = row[i];
                        }
                    }
                } else {
                    rowToCopy = row;
                }

                // The column can be affected by the previous step, since if ALIGN is set we may have rows that are a
                // different length than the original data
                for (int i = 0; i < rowToCopy.length; i++) {
                    // Null values add no field, so a null fill value leaves the field absent.
                    if (rowToCopy[i] != null) {
                        currentDocument.addField(headerMaker.getHeader(i), rowToCopy[i]);
                    }
                }

                // add relevant comments
                if (!(parser.getContext().comments().isEmpty())) {
                    switch (parserConfig.getCommentHandling()) {
                        case AS_FIELD:
                            parser.getContext().comments()
                                    .forEach((k, v) -> currentDocument.addField("comment", v));
                            break;
                        case AS_DOCUMENT:
                            emitCommentDocs(parser.getContext().comments(), context, emitter);
                            break;
                    }
                    //now, clear the comments
                    parser.getContext().comments().clear();
                }

                if (parserConfig.getIncludeRowNumber()) {
                    context.putSingle("line_number", parser.getContext().currentLine());
                }

                emitRecord(emitter, currentDocument, context);
            }

            // Comments after the last row have no row to attach to, so only AS_DOCUMENT emits
            // them. Otherwise they are discarded.
            if (!(parser.getContext().comments().isEmpty())) {
                if (parserConfig.getCommentHandling().equals(CsvParserStageConfig.CsvCommentHandling.AS_DOCUMENT)) {
                    emitCommentDocs(parser.getContext().comments(), context, emitter);
                }
                parser.getContext().comments().clear();
            }
        } finally {
            // Tear down the parser so that it cleans up fully.
            parser.stopParsing();
        }

        // This is reached only when parsing ends without an exception.
        ParserContextLoggingUtility.logParserHistoryAnyType(context, "text/csv", CsvParser.class, parserConfig);

        return true;
    }

    /**
     * Handle specific possible error conditions according to the error handling provided.
     *
     * @param exception    Exception that was thrown
     * @param parser       The current parser
     * @param context      Parser context
     * @param parserConfig Parser config
     * @param emitter      Emitter wrapping the downstream
     * @throws CsvParsingException Thrown if appropriate halt conditions for the overall parse exist.
     */
    void handleParsingError(TextParsingException exception,
                            final com.univocity.parsers.csv.CsvParser parser,
                            final ParserContext context, final CsvParserStageConfig parserConfig,
                            final Emitter emitter) throws CsvParsingException {
        final String line;
        // The library may not have the parsed content, so a placeholder is shown instead.
        if (exception.getParsedContent() != null) {
            line = getTruncatedRow(exception.getParsedContent(), 64);
        } else {
            line = "!! Line not available !!";
        }
        // Keep the wrapped message short even if the original exception message is huge
        final CsvParsingException wrapped = new CsvParsingException("Text parsing exception : '" +
                getTruncatedRow(exception.getMessage(), 500) + "'",
                parser.getContext().currentLine(),
                line,
                exception);
        ParserUtils.handleError(parserConfig.getErrorHandling(), context, emitter, metricRegistry, wrapped);
    }

    void emitRecord(DocumentEmitter emitter, PipelineDocument document, ParserContext context) {
        // Only row documents advance the record number. Comment documents do not.
        context.incrementRecordNumber();
        emitter.emitDocument(document, context);
    }

    /**
     * Emit each comment in the given map as its own {@link PipelineDocument}
     */
    void emitCommentDocs(Map<Long, String> comments, final ParserContext context, DocumentEmitter emitter) {
        // Each comment document carries its source line number, typed as long.
        comments.forEach((lineNumber, comment) -> {
            PipelineDocument commentDocument = new PipelineDocument();
            commentDocument.setField("line_number", lineNumber);
            commentDocument.addHint("line_number", "type_long");
            commentDocument.setField("comment", comment);
            commentDocument.addHint("comment", "type_string");
            emitter.emitDocument(commentDocument, context);
        });
    }

    /**
     * The result can exceed length by the suffix. For example, a 100-char line with length 64
     * becomes 61 chars plus "..." and then " (39 more)", since 100 - 64 + 3 = 39 hidden chars.
     */
    String getTruncatedRow(final String line, final int length) {
        if (line == null) {
            throw new IllegalArgumentException("String to truncate must not be null");
        }
        // StringUtils.abbreviate needs a width of at least 4 to fit its "..." marker.
        if (length < 4) {
            throw new IllegalArgumentException("Cannot truncate a string to less than 4 characters");
        }
        if (line.length() > length) {
            final String abbr = StringUtils.abbreviate(line, length);
            final String suffix = " (" + (line.length() - length + 3) + " more)";
            return abbr + suffix;
        }
        return line;
    }

    boolean checkHeaders(final String... headers) {
        return Arrays.stream(headers).noneMatch(header -> header == null);
    }

    /**
     * Header names are trimmed when stored, and any index past the stored headers is named
     * field_(index+1).
     */
    static class HeaderMaker {
        private final String[] headers;

        /**
         * With no arguments the list is empty, so every column gets a generated name.
         */
        public HeaderMaker(final String... headers) {
            this.headers = new String[headers.length];
            for (int i = 0; i < headers.length; i++) {
                if (headers[i] == null) {
                    throw new IllegalArgumentException("Header value cannot be null");
                }
                this.headers[i] = headers[i].trim();
            }
        }

        public String getHeader(final int idx) {
            if (headers == null || idx > headers.length - 1) {
                return "field_" + (idx + 1);
            }
            return headers[idx];
        }
    }

    /**
     * This extends IOException so it can leave parse through its throws clause. The message
     * carries the line number and the truncated line text.
     */
    public static class CsvParsingException extends IOException implements MarkableError {

        private final long currentLineNumber;
        private final String currentLine;

        public CsvParsingException(String message, long currentLineNumber, String currentLine) {
            super(message + " while parsing line " + currentLineNumber + ": " + currentLine);
            this.currentLineNumber = currentLineNumber;
            this.currentLine = currentLine;
        }

        public CsvParsingException(String message, long currentLineNumber, String currentLine, Throwable cause) {
            super(message + " while parsing line " + currentLineNumber + ": " + currentLine, cause);
            this.currentLineNumber = currentLineNumber;
            this.currentLine = currentLine;
        }

        /**
         * This form has no line, so the line number is -1 and the text is empty.
         */
        public CsvParsingException(String message) {
            super(message);
            this.currentLineNumber = -1L;
            this.currentLine = "";
        }

        public long getCurrentLineNumber() {
            return currentLineNumber;
        }

        public String getCurrentLine() {
            return currentLine;
        }

        @Override
        public void accept(PipelineDocument document) {
            // The failing line text is written into the error field of the document that is
            // marked.
            final String fieldName = ParserContext.name("error", "line", "text");
            document.setField(fieldName, getCurrentLine());
            document.addHint(fieldName, "type_string");
        }
    }
}
