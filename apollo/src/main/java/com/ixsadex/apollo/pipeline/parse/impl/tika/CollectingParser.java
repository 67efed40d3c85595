/*
 * Wraps a Tika parser so that one input stream becomes one or more pipeline documents handed to an
 * Emitter, recursing into embedded resources up to a fixed nesting depth. parse() prepares the
 * ParseContext: with flattening it registers the plain wrapped parser, and otherwise an
 * EmbeddedParserDecorator that receives each embedded resource. parseInternal guards the depth,
 * parseRawData runs the content handler chosen from the config and can tee the raw bytes, and
 * addDocument or addFailedDocument builds the result through newDocument and emits it. Embedded
 * resources that have an open container are parsed in-process with a nested decorator, while the
 * others are re-emitted as separate streams with a child ParserContext. The counters and flags are
 * mutable instance state shared across this recursion, so reset() is needed before an instance is
 * reused.
 */
package com.ixsadex.apollo.pipeline.parse.impl.tika;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.models.Link;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.TikaParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;
import com.ixsadex.apollo.pipeline.parse.internal.ParserUtils;
import com.ixsadex.apollo.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.input.TeeInputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.extractor.ParsingEmbeddedDocumentExtractor;
import org.apache.tika.io.TemporaryResources;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.ParserDecorator;
import org.apache.tika.parser.html.HtmlMapper;
import org.apache.tika.parser.html.IdentityHtmlMapper;
import org.apache.tika.parser.pdf.PDFParserConfig;
import org.apache.tika.parser.pkg.CompressorParser;
import org.apache.tika.sax.ToHTMLContentHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Attempts to handle recursive parsing of embedded files, fully parsed up to max stack depth.
 * <p>
 * Returns extracted text and metadata of all files
 */
public class CollectingParser implements Parser {

    private static final Logger LOG = LoggerFactory.getLogger(CollectingParser.class);

    /**
     * Content-Type hints from tika to signal that an object is an image
     */
    public static final String IMAGE_TYPE = "image";

    /**
     * Limit to avoid against nested parsing loops, like a zip entry inside a zip.
     */
    private static final int maxStackDepth = 20;
    /**
     * Upper bound on the initial capacity of buffers sized from Content-Length; a larger declared
     * size is clamped to this value, and the buffers still grow as bytes are written.
     */
    private static final int maxBufferSize = 10 * 1024 * 1024; // 10 mb
    /**
     * Capacity used when Content-Length is absent, unparsable or negative, and the chunk size
     * writeToOut copies with.
     */
    private static final int defaultBufferSize = 1024;

    // highly evolved regex matching any URL
    private static final Pattern URI_MATCHER = Pattern.compile("" +
            "(?s)(?i)\\b((?:[a-z][\\w-]+:(?:/{1,3}|[a-z0-9%])|www\\d{0,3}[.]|[a-z0-9.\\-]+[.][a-z]{2,4}/)" +
            "(?:[^\\s()<>]+|\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*+\\))+(?:\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*+\\)|" +
            "[^\\s`!()\\[\\]{};:'\".,<>?«»“”‘’]))");

    /**
     * Metadata key signalling that there is no raw data to parse.
     */
    public static final String NO_RAW_DATA = "no_raw_data";

    /**
     * Suffixes that extractOtherLinks appends to any field name, e.g. "title" yields
     * "title.links.targetUri"; with the "body" prefix they form the body link fields below.
     */
    private static final String LINKS_TARGET_URI = ".links.targetUri";
    private static final String LINKS_TYPE = ".links.type";

    /**
     * Field where we put the internal location from which the doc came, something like "/embedded/#c".
     */
    private static final String TIKA_HANDLER_LOCATION_FIELD = "tikaHandlerLocation";

    /**
     * the status of parsing.
     */
    private static final String PARSING_FIELD = "parsing";

    /**
     * Filled by extractLinks with one value per link whenever a field is used at all, so index i
     * across these multi-valued fields describes the same link.
     */
    private static final String LINKS_TARGET_URI_FIELD = "body" + LINKS_TARGET_URI;
    private static final String LINKS_TITLE_FIELD = "body.links.title";
    private static final String LINKS_TYPE_FIELD = "body" + LINKS_TYPE;
    private static final String LINKS_ANCHOR_FIELD = "body.links.anchor";
    private static final String LINKS_PARAMS_FIELD = "body.links.params";

    /**
     * Does the actual parsing; it is also registered in plainContext and becomes the decorated
     * parser of every EmbeddedParserDecorator.
     */
    private final Parser wrappedParser;
    /**
     * Receives every emitted document and, in non-flatten mode, the embedded streams that lack an
     * open container.
     */
    private final transient Emitter collector;

    private final transient TikaParserStageConfig config;

    /**
     * Metadata of the enclosing document; newDocument copies its fields into each emitted document
     * only where that document has no field of the same name.
     */
    private final Metadata parentMeta;

    /**
     * Whether we should extract embedded images.
     */
    private final boolean includeImages;

    /**
     * Whether to extract files from archives into separate documents, or all contents will be flattened into a single
     * document.
     */
    private final boolean flatten;

    /**
     * Whether to add docs that we were unable to parse to the collection.
     */
    private final boolean addFailedDocs;

    /**
     * When true, the bytes the parser reads are teed into a buffer that becomes the content of the
     * emitted document, or of the failed document on error.
     */
    private final boolean addOriginalContent;
    /**
     * Holds only the wrapped parser; XMLTagParser is given this context so the decorator and HTML
     * mapper set on the caller's context do not apply to it.
     */
    private final ParseContext plainContext = new ParseContext();

    /**
     * Sent along with every emitted document and copied as the base of each child context in
     * parseRecursively.
     */
    private final transient ParserContext parserContext;

    /**
     * extractHtmlLinks adds a TikaLinkContentHandler to every handler; extractOtherLinks adds a
     * regex scan of the other field values, and that scan runs only from extractLinks, so it needs
     * the link handler as well.
     */
    private final boolean extractHtmlLinks;
    private final boolean extractOtherLinks;

    /**
     * Location of the main document.
     */
    private final String id;

    /**
     * Not an error, just signal that we didn't use the main document. This can be true if we filtered out images but we were handed an
     * image, and we successfully process it.
     */
    private boolean isMainDiscarded = false;

    /**
     * Marks the "skipped.nesting.limit" and "skipped.image" meters and is passed to the error
     * handling.
     */
    private final transient MetricRegistry metricRegistry;

    /**
     * Our errors are not terminal for up-pipe processing. So that we can still be non-blocking or control when the throw happens, this will
     * be set to true if an error is handled at this level.
     */
    private boolean hadError = false;

    /**
     * Supplies the N in the "itemN" names given to resources that have neither resourceName nor
     * embeddedRelationshipId; after reset() numbering starts again at item1.
     */
    private int unknownCount = 0; // used for naming unknown embedded nodes. Any caller should call reset() first.

    /**
     * A value of -1 disables the check. Once count reaches the limit after an embedded parse,
     * hitMaxEmbeddedResources is set and the documents added later carry the limit marker; this
     * class does not stop parsing itself.
     */
    private int maxEmbeddedResources = -1; // no limit.
    private boolean hitMaxEmbeddedResources = false;

    /**
     * track the depth of our recursion so we can punt at a max depth.
     */
    private int currentDepth = 0;

    /**
     * Incremented once per emitted document, whether successful or failed with addFailedDocs on;
     * reset() does not clear it.
     */
    private int count = 0; // count of output docs.

    /**
     * Only stores settings; flattenCompound becomes flatten, and no parsing happens until parse().
     */
    public CollectingParser(Parser wrappedParser, Emitter emitter, TikaParserStageConfig config,
                            ParserContext parserContext, Metadata parentMeta,
                            String id, boolean includeImages, boolean flattenCompound, boolean addOriginalContent,
                            boolean addFailedDocs, boolean extractHtmlLinks, boolean extractOtherLinks, MetricRegistry metricRegistry) {

        this.config = config;
        this.collector = emitter;
        this.wrappedParser = wrappedParser;
        this.parserContext = parserContext;
        this.parentMeta = parentMeta;
        this.id = id;
        this.includeImages = includeImages;
        flatten = flattenCompound;
        this.addOriginalContent = addOriginalContent;
        this.addFailedDocs = addFailedDocs;
        this.metricRegistry = metricRegistry;

        plainContext.set(Parser.class, wrappedParser);

        this.extractHtmlLinks = extractHtmlLinks;
        this.extractOtherLinks = extractOtherLinks;
    }

    /**
     * Returns the number of output docs.
     *
     * @return int
     */
    public int getCount() {
        return count;
    }

    public Set<MediaType> getSupportedTypes(ParseContext context) {
        return wrappedParser.getSupportedTypes(context);
    }


    /**
     * Recurses into embedded documents
     */
    @Override
    public void parse(InputStream stream, ContentHandler ignore, Metadata metadata, ParseContext context)
            throws IOException, SAXException, TikaException {

        // Computed before the decorator is built; when neither resourceName nor
        // embeddedRelationshipId is present it uses up item1. The null container skips compressor
        // name trimming. Embedded locations are built from this name, while the main document's
        // own location is id.
        String name = getResourceName(metadata, null);

        // With flattening, Tika's own recursion calls the wrapped parser, so embedded content
        // flows into the same handler and produces a single document.
        if (flatten) {
            context.set(Parser.class, wrappedParser);

        } else {
            // Otherwise every embedded resource Tika finds goes to the decorator, which turns it
            // into a document of its own.
            EmbeddedParserDecorator decorator = new EmbeddedParserDecorator(name, metadata, parserContext, collector);
            context.set(Parser.class, decorator);

            // The extractor calls the Parser registered in the context for each embedded resource;
            // an extractor the caller already set is kept.
            EmbeddedDocumentExtractor extractor = context.get(EmbeddedDocumentExtractor.class);
            if (extractor == null) {
                extractor = new ParsingEmbeddedDocumentExtractor(context);
                context.set(EmbeddedDocumentExtractor.class, extractor);
            }
        }
        // Set in both modes; parseRawData may replace it with IdentityHtmlMapper, and that replacement
        // stays in this shared context for later embedded parses.
        context.set(HtmlMapper.class, ExtendedHtmlMapper.INSTANCE);
        // Inline PDF images are requested only when images are kept, because skipImage would drop
        // them otherwise.
        if (includeImages) {
            PDFParserConfig pdfParserConfig = new PDFParserConfig();
            pdfParserConfig.setExtractInlineImages(true);
            context.set(PDFParserConfig.class, pdfParserConfig);
        }

        // Only streams created here are drained and closed; a TikaInputStream passed in by the
        // caller is left open.
        InputStream streamToClose = null;
        try {

            TikaInputStream tikaInputStream;
            if (stream == null) {
                // A null stream is treated as empty content so the metadata can still produce a
                // document.
                tikaInputStream = TikaInputStream.get(new byte[0]);
                streamToClose = tikaInputStream;

            } else if (stream instanceof TikaInputStream) {
                tikaInputStream = (TikaInputStream) stream;
            } else {
                tikaInputStream = TikaInputStream.get(stream);
                streamToClose = tikaInputStream;
            }

            // isMain is true only on this call, which is what lets an image main document set
            // isMainDiscarded.
            parseInternal(id, tikaInputStream, metadata, context, wrappedParser, true);

        } finally {

            if (streamToClose != null) {
                // Remaining bytes are drained before closing, so the source is read to the end
                // even when the parser stopped early.
                IOUtils.drainInputStream(streamToClose);

                try {
                    streamToClose.close();
                } catch (IOException e) {
                    // Close failures never propagate; those reporting an already closed stream or
                    // pipe go to debug and all others are logged as errors.
                    if (StringUtils.containsIgnoreCase(e.getMessage(), "stream closed") ||
                            StringUtils.containsIgnoreCase(e.getMessage(), "pipe closed")) {
                        LOG.debug("Could not drain remaining bytes from input stream because stream is already closed.", e);
                    } else {
                        LOG.error("Error closing stream.", e);
                    }
                }
            }
        }
    }

    /**
     * Depth guard around parseInternalUnchecked: the top-level call makes currentDepth 1 and each
     * parseDirectly adds one. With a limit of 20, a 21st level is metered and logged but yields no
     * document and sets no error flag.
     */
    private void parseInternal(String location, InputStream stream, Metadata metadata, ParseContext context, Parser parser,
                               boolean isMain) throws IOException, TikaException {

        currentDepth++; // increment nesting level

        if (currentDepth > maxStackDepth) {
            metricRegistry.meter("skipped.nesting.limit").mark();
            LOG.warn("Avoiding parsing loop in {}, nesting level: {}", location, currentDepth);
            currentDepth--;
            return;
        }

        try {
            parseInternalUnchecked(location, stream, metadata, context, parser, isMain);
        } finally {
            // Decremented in finally so that an exception still unwinds the nesting count for
            // sibling resources.
            currentDepth--;
        }
    }

    /**
     * Chooses among three outcomes: a document built from metadata alone, an image skip, or a full
     * parse of the raw bytes.
     */
    private void parseInternalUnchecked(String location, InputStream stream, Metadata metadata, ParseContext context, Parser parser,
                                        boolean isMain) throws IOException, TikaException {

        String contentType = metadata.get(Metadata.CONTENT_TYPE);
        // Presence of the key alone triggers the no-data path; its value is never read.
        boolean noRawData = metadata.get(NO_RAW_DATA) != null;

        if (contentType == null) {
            // The default is written back so the content handler, skipImage and newDocument all
            // see the same type.
            contentType = "application/octet-stream";
            metadata.set(Metadata.CONTENT_TYPE, contentType);
        }

        // Special case where there is no raw data to parse; a document is still emitted from the metadata.

        if (noRawData) {

            // The handler receives no input, so the body stays empty and the fields come from the
            // metadata; the marker key is removed first so it does not become a field, and it is
            // reused as the parse status.
            TikaParsingHandler handler = getContentHandler(location, metadata, config, extractHtmlLinks);
            metadata.remove(NO_RAW_DATA);
            addDocument(handler, metadata, null, isMain, NO_RAW_DATA);

        } else if (!skipImage(isMain, contentType)) {

            // default is to read the raw data
            parseRawData(location, stream, metadata, context, parser, isMain, contentType);
        }
    }

    /**
     * Emits exactly one document on success, or one failed document on error. With returnXml off
     * the parser runs with a text body handler. With returnXml and keepOriginalStructure, XML or
     * HTML bytes are copied unparsed, and any other type gets only a warning and an empty body.
     * With returnXml, XML types use XMLTagParser, and all other types use the parser with
     * IdentityHtmlMapper.
     */
    private void parseRawData(String location, InputStream stream, Metadata metadata, ParseContext context,
                              Parser parser, boolean isMain, String contentType) throws TikaException, IOException {

        String sizeString = metadata.get(Metadata.CONTENT_LENGTH);
        // E.g. "2048" gives a capacity of 2048, "abc" or an absent value gives 1024, and
        // "50000000" is clamped to 10 MB.
        int bufferSize = getBufferSize(sizeString);

        // Only holds wrappers created in this method; the stream passed in is not closed here.
        List<InputStream> streamsToClose = new ArrayList<>(3);

        ByteArrayOutputStream copyStream = null;

        try {

            TikaInputStream tikaInputStream;
            if (stream instanceof TikaInputStream) {
                tikaInputStream = (TikaInputStream) stream;
            } else {
                tikaInputStream = TikaInputStream.get(stream);
                streamsToClose.add(tikaInputStream);
            }

            if (addOriginalContent) {
                copyStream = new ByteArrayOutputStream(bufferSize);
                // The tee copies only what the parser actually reads, so the saved content can be
                // shorter than the input when parsing stops early.
                tikaInputStream = wrapWithTeeInputStream(tikaInputStream, copyStream);
                streamsToClose.add(tikaInputStream);
            }

            TikaParsingHandler handler = getContentHandler(location, metadata, config, extractHtmlLinks);

            try {

                if (config.isReturnXml()) {

                    if (config.isKeepOriginalStructure()) {

                        // matches() tests the whole string, so a type carrying parameters such as
                        // "text/html; charset=UTF-8" fails both checks and only gets the warning.
                        if (isXmlBasedContentType(contentType) || isHtmlBasedContentType(contentType)) {
                            // XXX not necessarily XML here.
                            this.writeToOut(tikaInputStream, handler.getOutput());
                        } else {
                            // Nothing is written in this case, yet a document with an empty body
                            // is still emitted below.
                            LOG.warn("The input document must be XML or HTML when returning XML and keeping the original document structure.");
                        }

                    } else if (isXmlBasedContentType(contentType)) {

                        // limited xml document parse for a much simpler XML element document.

                        XMLTagParser xmlP = new XMLTagParser();
                        // The restricted plainContext is used here instead of the caller's
                        // context.
                        xmlP.parse(tikaInputStream, handler, metadata, plainContext);

                    } else {

                        // This mapper stays in the shared context after the call, so later parses
                        // that use this context keep all tags as well.
                        context.set(HtmlMapper.class, IdentityHtmlMapper.INSTANCE);
                        parser.parse(tikaInputStream, handler, metadata, context);
                    }

                } else {
                    parser.parse(tikaInputStream, handler, metadata, context);
                }

            } catch (Exception | Error e) {
                // The cause chain is searched for the write-limit message. In that case only a
                // marker is added to the caller's metadata: no document is emitted and hadError is
                // not set.
                if (isWriteLimitReached(e)) {
                    // we had no success to hand off for an output document for final processing.
                    metadata.add(TikaConstants.WRITE_LIMIT_REACHED, "true");
                    return;
                }
                // Errors and non-Tika exceptions are wrapped so that the failed document's message
                // names the location.
                TikaException err = (e instanceof TikaException) ? (TikaException) e : new TikaException("Exception parsing " + location, e);
                // When the tee was active, whatever bytes were read before the failure become the
                // failed document's content.
                addFailedDocument(location, metadata, copyStream != null ? copyStream.toByteArray() : null, err);
                return;
            }

            // Embedded parses during this parse can set the flag, and because it lasts until
            // reset(), every later document is marked as well.
            if (hitMaxEmbeddedResources) {
                metadata.set(TikaConstants.EMBEDDED_RESOURCE_LIMIT_REACHED, "true");
            }

            addDocument(handler, metadata, copyStream != null ? copyStream.toByteArray() : null, isMain, "ok");

        } finally {

            // close intermediate streams

            for (InputStream is : streamsToClose) {
                // Each close failure is logged and skipped so the remaining wrappers are still
                // closed.
                try {
                    is.close();
                } catch (Exception e) {
                    LOG.warn("Error closing intermediate stream, ignoring: " + is, e);
                }
            }

            if (copyStream != null) {
                copyStream.close();
            }
        }
    }

    /**
     * Reads from the returned stream pull from the original and copy into the buffer. The
     * original's open container is carried over, so parsers that look for an already opened
     * container on the stream still find it.
     */
    private TikaInputStream wrapWithTeeInputStream(TikaInputStream tikaInputStream, ByteArrayOutputStream copy) {

        TeeInputStream tee = new ResettableTeeInputStream(tikaInputStream, copy);

        // Splice an extra layer here so that the currently generated Tika stream can
        // be closed independently of the main stream and reset and re-used.

        Object container = tikaInputStream.getOpenContainer();
        tikaInputStream = TikaInputStream.get(tee); // using this type generates an extra wrapper layer
        tikaInputStream.setOpenContainer(container);

        return tikaInputStream;
    }

    /**
     * Marks the meter for every skipped image, but flags the main document as discarded only for
     * the top-level call.
     */
    private void skipImage(boolean isMain) {
        metricRegistry.meter("skipped.image").mark();
        if (isMain) {
            isMainDiscarded = true;
        }
    }

    /**
     * The prefix test matches any "image/..." type and is case-sensitive.
     */
    private boolean skipImage(boolean isMain, String contentType) {

        if (contentType.startsWith(IMAGE_TYPE) && !includeImages) {
            skipImage(isMain);
            return true;
        }
        return false;
    }

    /**
     * -1 disables the check; 0 sets the flag after the first embedded parse.
     */
    public void setMaxEmbeddedResources(int max) {
        maxEmbeddedResources = max;
    }

    /**
     * Returns whether the main document was discarded because it was an image and images are not included.
     *
     * @return boolean
     */
    public boolean isMainDiscarded() {
        return isMainDiscarded;
    }

    /**
     * Returns whether we had any handled exceptions for this document.
     *
     * @return boolean
     */
    public boolean hadError() {
        return hadError;
    }

    /**
     * Always call this if using the parser for recursive parsing.
     */
    public void reset() {
        // count, currentDepth and isMainDiscarded are left unchanged by reset().
        unknownCount = 0;
        hitMaxEmbeddedResources = false;
        hadError = false;
    }

    private boolean isWriteLimitReached(Throwable t) {
        // Only a message that begins with this text counts, and the search ends at the first null
        // cause.
        if (t.getMessage() != null
                && t.getMessage().indexOf("Your document contained more than") == 0) {
            return true;
        } else if (t.getCause() != null) {
            return isWriteLimitReached(t.getCause());
        }
        return false;
    }

    /**
     * Single values are copied with set and multiple values with add in their original order, so
     * newDocument can edit the copy without changing the caller's metadata.
     */
    private static Metadata deepCopy(Metadata m) {
        Metadata clone = new Metadata();
        for (String n : m.names()) {
            if (!m.isMultiValued(n)) {
                clone.set(n, m.get(n));
            } else {
                String[] vals = m.getValues(n);
                for (int i = 0; i < vals.length; i++) {
                    clone.add(n, vals[i]);
                }
            }
        }
        return clone;
    }

    /**
     * The name is taken from resourceName, then embeddedRelationshipId, then a generated "itemN".
     * For a child of a container last parsed by CompressorParser whose name contains the child's
     * name, only the last path segment is kept: child "dir/foo" in container "dir/foo.gz" becomes
     * "foo".
     */
    private String getResourceName(Metadata metadata, Metadata containerMetadata) {
        String objectName = "";

        if (metadata.get("resourceName") != null) {
            objectName = metadata.get("resourceName");
        } else if (metadata.get("embeddedRelationshipId") != null) {
            objectName = metadata.get("embeddedRelationshipId");
        } else {
            // RAR and TAR may not include a name
            objectName = "item" + (++unknownCount);
        }

        // this handles the case where Tika mangles the object name
        // of embedded non-extracting compound documents, e.g. $[file]/tmp/$[file]/tmp/foo
        // will just be foo now.

        if (containerMetadata != null) {
            String containerName = containerMetadata.get("resourceName");
            String[] parsers = containerMetadata.getValues("X-Parsed-By");
            // The last X-Parsed-By value is taken as the parser that handled the container.
            String lastParser = (parsers != null && parsers.length > 0) ? parsers[parsers.length - 1] : null;

            if (containerName != null &&
                    lastParser != null
                    && lastParser.equals(CompressorParser.class.getName())) {

                if (containerName.contains(objectName)) {
                    String[] elements = objectName.split("/");
                    // A name made only of slashes splits to an empty array, so the name is kept
                    // unchanged.
                    if (elements.length > 0) {
                        objectName = elements[elements.length - 1];
                    }
                }
            }
        }
        return objectName;
    }

    /**
     * Parser decorator that handles embedded documents.
     */
    private class EmbeddedParserDecorator extends ParserDecorator {

        private static final long serialVersionUID = 207648200464263337L;

        /**
         * Prefix for child locations: the resource name at the top level, and "parent#child" for
         * deeper levels.
         */
        private final String location;

        /**
         * Metadata of the enclosing resource, used by getResourceName to trim names of compressed
         * children.
         */
        private final Metadata containerMeta;

        private final transient ParserContext parserContext;
        private final transient Emitter emitter;

        private EmbeddedParserDecorator(String location, Metadata containerMeta, ParserContext pctx, Emitter emitter) {
            // Decorating wrappedParser makes getWrappedParser() return the real parser, never
            // another decorator.
            super(wrappedParser);
            this.location = location;
            this.containerMeta = containerMeta;
            parserContext = pctx;
            this.emitter = emitter;
        }

        /**
         * Called by the embedded document extractor for each embedded resource. The passed handler
         * is ignored because every child builds its own. A TikaInputStream with an open container
         * is parsed in-process; anything else is sent out as a separate stream.
         */
        @Override
        public void parse(InputStream stream, ContentHandler ignore, Metadata metadata, ParseContext context)
                throws IOException, SAXException, TikaException {

            String childResourceName = getResourceName(metadata, containerMeta);

            if (stream instanceof TikaInputStream
                    && ((TikaInputStream) stream).getOpenContainer() != null) {
                parseDirectly(childResourceName, stream, metadata, context);
            } else {
                parseRecursively(childResourceName, stream, metadata);
            }
        }

        private void parseDirectly(String childResourceName, InputStream stream, Metadata metadata, ParseContext context)
                throws IOException, TikaException {

            // E.g. location "report.docx" and child "image1.png" give "report.docx#image1.png"; a
            // grandchild appends another '#'.
            String objectLocation = location + '#' + childResourceName;

            metadata.set(TikaConstants.EMBEDDED_RESOURCE_PATH, objectLocation);
            // newDocument later copies "container" into a document field.
            metadata.set("container", objectLocation);

            Parser preContextParser = context.get(Parser.class);

            // A fresh decorator with this child as its container gives grandchildren nested
            // locations and compressor name trimming against this child's metadata.
            context.set(Parser.class,
                    new EmbeddedParserDecorator(objectLocation, metadata, CollectingParser.this.parserContext, emitter));

            try {
                // isMain is false, so an image skipped here does not mark the main document as
                // discarded.
                parseInternal(objectLocation, stream, metadata, context, getWrappedParser(), false);
            } finally {
                // restore the previous parser no matter how parseInternal returns
                context.set(Parser.class, preContextParser);
            }

            // E.g. with a limit of 3, the check after the embedded parse that brings count to 3
            // sets the flag, and the documents added afterwards get the marker.
            if (maxEmbeddedResources > -1 && count >= maxEmbeddedResources) {
                hitMaxEmbeddedResources = true;
            }
        }

        /**
         * Hands the stream to the emitter as a separate document. The temporary resources are
         * closed when this block exits, right after emitStream returns.
         */
        private void parseRecursively(String childResourceName, InputStream stream, Metadata metadata) throws IOException {

            try (TemporaryResources temporaryResources = new TemporaryResources()) {

                TikaInputStream tikaInputStream = TikaInputStream.get(stream, temporaryResources);

                // The copy keeps the child's name, depth and entries from changing the parent
                // context; the child's charset is detected from its own bytes, not the container's.
                ParserContext childContext = DefaultParserContext.copyOf(parserContext);
                childContext.remove(ParserContext.CHARSET);
                childContext.setResourceName(childResourceName);

                childContext.add("container_resource_name", parserContext.getResourceName());

                // increment the parent depth because we are doing a separate doc.
                // this is different from parseInternal() which is handling sub-components of the same doc.

                childContext.incrementDepth();

                // Every metadata entry except resourceName becomes a list-valued context entry;
                // the name was already set via setResourceName.
                for (String name : metadata.names()) {
                    if (!"resourceName".equals(name)) {
                        String[] fieldValues = metadata.getValues(name);
                        childContext.put(name, Arrays.asList(fieldValues));
                    }
                }

                try {
                    // Only IOException from emitting is handled here, by setting hadError and
                    // applying the configured error handling; other exceptions propagate.
                    emitter.emitStream(tikaInputStream, childContext);

                } catch (IOException e) {
                    // handled here instead of being thrown up the pipeline
                    hadError = true;
                    ParserUtils.handleError(config.getErrorHandling(), childContext, emitter, metricRegistry, e);
                }

            }
        }
    }

    /**
     * Every metadata value becomes a string field hinted as multi-valued, followed by the raw
     * bytes when present, the location and a failure status. The document is emitted only with
     * addFailedDocs, but hadError and the configured error handling apply in every case.
     */
    private void addFailedDocument(String location, Metadata metadata, byte[] cache, Exception err) throws IOException {
        PipelineDocument doc = new PipelineDocument();

        for (String m : metadata.names()) {
            String[] vals = metadata.getValues(m);
            for (String v : vals) {
                doc.addField(m, v);
            }

            doc.addHints(m, "type_string", "field_multi_valued");
        }

        if (cache != null && cache.length > 0) {
            doc.setContent(cache);
        }

        doc.setField(TIKA_HANDLER_LOCATION_FIELD, location);
        doc.setHints(TIKA_HANDLER_LOCATION_FIELD, "type_string");

        // addField keeps any "parsing" value already copied from metadata next to this failure
        // status.
        doc.addField(PARSING_FIELD, ("failed: (invalid/unrecognized format?) " + err.getMessage()), "creator", "tika-parser");
        doc.addHint(PARSING_FIELD, "type_string");

        LOG.debug("Error: ", err);

        if (addFailedDocs) {
            collector.emitDocument(doc, parserContext);
            count++;
        }

        hadError = true;

        ParserUtils.handleError(config.getErrorHandling(), parserContext, collector, metricRegistry, toIOException(err));
    }

    /**
     * Keeps an IOException as is and wraps anything else with its message.
     */
    private IOException toIOException(Exception err) {
        return (err instanceof IOException) ? (IOException) err : new IOException("Error parsing: " + err.getMessage(), err);
    }

    /**
     * The suppliers put off reading the handler output and links until newDocument has ruled out a
     * filtered image; a null result is counted as a skipped image.
     */
    private void addDocument(TikaParsingHandler handler, Metadata metadata, byte[] cache, boolean isMainDoc, String parseStatus) {
        PipelineDocument doc = newDocument(() -> handler.getOutput().toByteArray(),
                () -> Optional.ofNullable(handler.getLinkHandler()).map(TikaLinkContentHandler::getLinks).orElse(null),
                handler.getLocation(), metadata, parentMeta, includeImages, extractOtherLinks, parseStatus);
        if (doc != null) {
            // cache is null when the tee was not active, and the document then has no content.
            if (addOriginalContent && cache != null) {
                doc.setContent(cache);
            }

            collector.emitDocument(doc, parserContext);
            count++;
        } else {
            // the doc was an image, and filtered out
            skipImage(isMainDoc);
        }
    }

    /**
     * Returns null for image types when images are excluded, before any content is read. Otherwise
     * the handler output is decoded as UTF-8 into "body", metadata fields except resourceName are
     * copied as string fields, and parent metadata fills fields that are missing. Location, links,
     * container, resourceName and status are then added, and the id is left null.
     */
    public static PipelineDocument newDocument(Supplier<byte[]> content, Supplier<List<Link>> links, String location, Metadata metadata,
                                               Metadata parentMeta, boolean includeImages, boolean extractOtherLinks, String parseStatus) {
        PipelineDocument doc = new PipelineDocument();

        String contentType = metadata.get(Metadata.CONTENT_TYPE);
        if (contentType == null) {
            contentType = "application/octet-stream";
        }

        if (contentType.startsWith(IMAGE_TYPE) && !includeImages) {
            return null;
        }

        // Working on a copy keeps the Content-Type and Last-Modified changes out of the caller's
        // metadata.
        metadata = deepCopy(metadata);
        // The default passed is the first Content-Type value, so a multi-valued type resolves to
        // the first value that differs from it: ["text/plain", "text/html"] gives "text/html".
        metadata.set(Metadata.CONTENT_TYPE, getMimeType(metadata, contentType));

        byte[] charData = content.get();

        String body = null;
        // Empty output leaves "body" absent rather than an empty string.
        if (charData.length > 0) {

            try {
                body = new String(charData, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // should never happen
                body = new String(charData, StandardCharsets.UTF_8);
            }

            LOG.trace("---\nExtracted content body length: {} extracted content body: <<{}>>", body.length(), body);
        }

        if (body != null) {
            doc.setField("body", body);
        }

        // Added only when the metadata has no Content-Length, and then it holds the body's
        // character count, not its byte count.
        String length = metadata.get(Metadata.CONTENT_LENGTH);
        if (length == null) {

            if (body != null) {
                doc.addField(Metadata.CONTENT_LENGTH, body.length());
                doc.addHint(Metadata.CONTENT_LENGTH, "type_string");
            }
        }

        String lastModificationDate = metadata.get(Metadata.LAST_MODIFIED);
        // A missing Last-Modified, or one equal to this exact value, is replaced with the CREATED
        // value.
        if (lastModificationDate == null || lastModificationDate.equals("0002-11-30T00:00:00Z")) {
            metadata.set(Metadata.LAST_MODIFIED, metadata.get(TikaCoreProperties.CREATED));
        }

        // resourceName is skipped here and added once at the end; a field with more than one value
        // also gets the multi-valued hint.
        for (String name : metadata.names()) {
            if (!"resourceName".equals(name)) {
                String[] fieldValues = metadata.getValues(name);
                for (String value : fieldValues) {
                    doc.addField(name, value, "creator", "tika-parser");
                }
                doc.addHint(name, "type_string");
                if (fieldValues.length > 1) {
                    doc.addHint(name, "field_multi_valued");
                }
            }
        }

        if (parentMeta != null) {
            for (String name : parentMeta.names()) {
                // Parent values only fill gaps: a parent "author" is inherited only when the child
                // has no "author" of its own.
                if (!doc.hasField(name)) {
                    for (String v : parentMeta.getValues(name)) {
                        doc.addField(name, v, "creator", "tika-parser");
                    }
                    doc.addHints(name, "type_string");
                    if (parentMeta.getValues(name).length > 1) {
                        doc.addHint(name, "field_multi_valued");
                    }
                }
            }
        }

        // The main document gets id here, and embedded ones get their "parent#child" path.
        doc.setField(TIKA_HANDLER_LOCATION_FIELD, location);
        doc.setHints(TIKA_HANDLER_LOCATION_FIELD, "type_string");

        // A null link list, as when HTML link extraction is off, adds no link fields and also
        // skips the other-link scan.
        Optional.ofNullable(links.get()).ifPresent(linksList -> extractLinks(linksList, extractOtherLinks, doc));

        // container and relative name labeling
        String containerName = metadata.get("container");
        if (containerName != null) {
            doc.setField("container", containerName, "creator", "tika-parser");
            doc.addHint("container", "type_string");
        }

        String resourceName = metadata.get("resourceName");
        if (resourceName != null) {
            // When parent metadata already supplied resourceName, neither the child's own name nor
            // absolute_resource_name is added.
            if (!doc.hasField("resourceName")) {
                doc.addField("absolute_resource_name", metadata.get("absolute_resource_name"));
                doc.addHint("absolute_resource_name", "type_string");

                doc.addField("resourceName", resourceName, "creator", "tika-parser");
                doc.addHint("resourceName", "type_string");
            }
        }

        // setField replaces any "parsing" value copied from metadata with this status.
        doc.setField(PARSING_FIELD, (parseStatus), "creator", "tika-parser");
        doc.addHint(PARSING_FIELD, "type_string");

        doc.setId(null);
        return doc;
    }

    /**
     * The first pass finds which of the five fields any link has a value for; the second adds one
     * value per link to each of those fields, with "" when missing. E.g. links A with URI and
     * title and B with URI only give targetUri [A, B] and title [A's title, ""], with no type,
     * anchor or params. Target URIs are collected so the other-link scan skips them.
     */
    public static void extractLinks(List<Link> links, boolean extractOtherLinks, PipelineDocument doc) {

        Set<String> knownLinks = new HashSet<>();
        boolean addTargetUris = false;
        boolean addTitles = false;
        boolean addTypes = false;
        boolean addAnchors = false;
        boolean addParams = false;

        for (Link lnk : links) {

            if (lnk.targetUri != null && !lnk.targetUri.isEmpty()) {
                knownLinks.add(lnk.targetUri);
                addTargetUris = true;
            }
            addTitles |= lnk.title != null && !lnk.title.isEmpty();
            addTypes |= lnk.type != null && !lnk.type.isEmpty();
            addAnchors |= lnk.anchor != null && !lnk.anchor.isEmpty();
            addParams |= !lnk.params.isEmpty();
        }

        for (Link lnk : links) {

            // empty values keep the multi-valued link fields aligned per link

            if (addTargetUris) {
                doc.addField(LINKS_TARGET_URI_FIELD, (lnk.targetUri != null) ? lnk.targetUri : "");
            }

            if (addTitles) {
                doc.addField(LINKS_TITLE_FIELD, (lnk.title != null) ? lnk.title : "");
            }

            if (addTypes) {
                doc.addField(LINKS_TYPE_FIELD, (lnk.type != null) ? lnk.type : "");
            }

            if (addAnchors) {
                doc.addField(LINKS_ANCHOR_FIELD, (lnk.anchor != null) ? lnk.anchor : "");
            }

            if (addParams) {
                doc.addField(LINKS_PARAMS_FIELD, lnk.params);
            }
        }

        // Hints are added for all five fields even when no values were added.
        doc.addHints(LINKS_TARGET_URI_FIELD, "type_string", "field_multi_valued");
        doc.addHints(LINKS_TITLE_FIELD, "type_string", "field_multi_valued");
        doc.addHints(LINKS_TYPE_FIELD, "type_string", "field_multi_valued");
        doc.addHints(LINKS_ANCHOR_FIELD, "type_string", "field_multi_valued");
        doc.addHints(LINKS_PARAMS_FIELD, "type_string", "field_multi_valued");

        if (extractOtherLinks) {
            extractOtherLinks(doc, knownLinks);
        }
    }

    /**
     * Returns the first Content-Type value that differs from defaultContentType, and the default
     * itself when there is none.
     */
    public static String getMimeType(Metadata metadata, String defaultContentType) {

        String mime = null;

        String[] mimes = metadata.getValues(Metadata.CONTENT_TYPE);
        if (mimes != null && mimes.length > 0) {

            // take the first value that differs from the default
            for (String mn : mimes) {
                if (!mn.equals(defaultContentType)) {
                    mime = mn;
                    break;
                }
            }
        }

        if (mime == null) {
            mime = defaultContentType;
        }

        return mime;
    }

    /**
     * The buffer is sized as in parseRawData. XML output uses an HTML writer only for exactly
     * "text/html" or "application/html" and an XML writer for every other type, while text output
     * uses the body handler. The returned handler bundles the location, the output buffer read
     * later by addDocument or writeToOut, and the optional link handler.
     */
    @SuppressWarnings("deprecation")
    private TikaParsingHandler getContentHandler(String mainUrl, Metadata metadata, TikaParserStageConfig config,
                                                 boolean extractHtmlLinks) throws TikaException {

        String sizeString = metadata.get(Metadata.CONTENT_LENGTH);
        int bufferSize = getBufferSize(sizeString);

        String contentType = metadata.get(Metadata.CONTENT_TYPE);

        if (contentType == null) {
            contentType = "application/octet-stream";
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream(bufferSize);

        ContentHandler main;
        try {

            if (config.isReturnXml()) {
                // Exact equality, so a type with parameters gets the XML writer.
                if (contentType.equals("application/html") || contentType.equals("text/html")) {
                    main = new ToHTMLContentHandler(out, "UTF-8");
                } else {
                    main = new ToXmlPIContentHandler(out, "UTF-8");
                }

            } else {
                main = new TikaBodyContentHandler(out, "UTF-8");
            }

        } catch (UnsupportedEncodingException uoe) {
            // this should never happen
            throw new TikaException("Error creating content handler.", uoe);
        }

        TikaLinkContentHandler linksHandler = null;
        if (extractHtmlLinks) {
            linksHandler = new TikaLinkContentHandler(mainUrl, true);
        }

        return new TikaParsingHandler(mainUrl, out, main, linksHandler);
    }

    private int getBufferSize(String sizeString) {

        int bufferSize = defaultBufferSize;
        if (sizeString != null && !sizeString.isEmpty()) {
            try {
                // A value that fails to parse leaves the default capacity in place.
                bufferSize = Integer.parseInt(sizeString);
            } catch (Exception e) {
                // ignore intentionally
            }

            if (bufferSize < 0) {
                bufferSize = defaultBufferSize;
            } else if (bufferSize > maxBufferSize) {
                bufferSize = maxBufferSize;
            }
        }
        return bufferSize;
    }

    private static boolean isXmlBasedContentType(String contentType) {
        boolean result = false;
        // Accepts plain or suffixed types such as "text/xml" or "application/atom+xml", but not
        // values with parameters.
        if (contentType != null && (contentType.matches("text/(\\w+\\+)?xml") || contentType.matches("application/(\\w+\\+)?xml"))) {
            result = true;
        }
        return result;
    }

    private static boolean isHtmlBasedContentType(String contentType) {
        boolean result = false;
        if (contentType != null && (contentType.matches("text/(\\w+\\+)?html") || contentType.matches("application/(\\w+\\+)?html"))) {
            result = true;
        }
        return result;
    }

    /**
     * Copies raw bytes in 1024-byte chunks until read returns zero or less; a read failure is
     * rethrown unchecked so the caller handles it as a parse error.
     */
    private void writeToOut(InputStream stream, ByteArrayOutputStream out) {

        byte[] buffer = new byte[defaultBufferSize];
        int bytesRead;
        try {
            while ((bytesRead = stream.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
            out.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The field names are copied into a sorted snapshot, which fixes the scan order and allows
     * fields to be added during the loop. knownLinks is shared across fields, so a URL found in
     * "body" and "title" is recorded only under "body". For "body" the results go into the same
     * body.links fields that extractLinks filled, typed "other".
     */
    private static void extractOtherLinks(PipelineDocument doc, Set<String> knownLinks) {

        Set<String> fieldNames = new TreeSet<>(doc.getFieldNames());
        for (String field : fieldNames) {
            if (field.startsWith("body.links")) {
                continue;
            }

            List<Object> values = doc.getFieldValues(field);
            if (!values.isEmpty()) {
                int otherLinks = 0;
                for (Object o : values) {
                    // Only text values are scanned; other value types are ignored.
                    if (o instanceof CharSequence) {

                        Matcher matcher = URI_MATCHER.matcher((CharSequence) o);
                        while (matcher.find()) {
                            String link = matcher.group();

                            // Deduplication is by exact string, so URLs that differ only in case
                            // are both kept.
                            if (!link.trim().isEmpty() && !knownLinks.contains(link)) {
                                knownLinks.add(link);
                                doc.addField(field + LINKS_TARGET_URI, link);
                                doc.addField(field + LINKS_TYPE, "other");
                                otherLinks++;
                            }
                        }
                    }
                }

                // Hints are added only for fields that gained links, and the multi-valued hint
                // only when there are two or more.
                if (otherLinks > 0) {

                    doc.addHint(field + LINKS_TARGET_URI, "type_string");
                    doc.addHint(field + LINKS_TYPE, "type_string");

                    if (otherLinks > 1) {
                        doc.addHint(field + LINKS_TARGET_URI, "field_multi_valued");
                        doc.addHint(field + LINKS_TYPE, "field_multi_valued");
                    }
                }
            }
        }
    }

    /**
     * A {@link TeeInputStream} variant that supports the reset operation.
     */
    private static class ResettableTeeInputStream extends TeeInputStream {

        private final ByteArrayOutputStream branch;

        public ResettableTeeInputStream(InputStream input, ByteArrayOutputStream branch) {
            super(input, branch);
            this.branch = branch;
        }

        /**
         * Clears the whole copy buffer as the input rewinds, so bytes read again after a reset to
         * the start are not copied twice.
         */
        @Override
        public synchronized void reset() throws IOException {
            super.reset();
            branch.reset();
        }
    }
}
