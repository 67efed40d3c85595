/*
 * Splits an XML stream into records: a StAX reader walks start and end tags while a stack tracks
 * the open element names, and each time the slash-joined stack equals a configured root path,
 * Jackson reads that element's subtree into a map that is emitted as one document. A
 * SizeLimitingStreamFilter sits between the raw reader and this walk. It is switched on only while
 * one record is read, and it drops events once that record's estimated size passes the limit.
 * Records come from a lazy iterator, so each one is emitted before the next is read.
 */
package com.ixsadex.apollo.pipeline.parse.impl.xml;

import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.google.common.collect.AbstractIterator;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.PipelineDocumentParserUtils;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.JsonParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.api.Parser;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.XmlParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.internal.ParserDiscoveryAnnotation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;

import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParserDiscoveryAnnotation(type = "xml")
public class XmlParser implements Parser<XmlParserStageConfig> {
    private static final Logger LOG = LoggerFactory.getLogger(XmlParser.class);

    /**
     * Shared by parse, parseXmlStream and isValidXmlStream, so the settings in the block below
     * apply to every reader this class creates, the filtered reader included.
     */
    private static final XMLInputFactory factory = XMLInputFactory.newInstance();
    static {
        // do not resolve external entities from parsed input
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        // do not fetch external DTDs named in parsed input
        factory.setXMLResolver((publicID, systemID, baseURI, namespace) -> InputStream.nullInputStream());
    }


    /**
     * Used only by readDoc to turn one record's subtree into a map.
     */
    private static final XmlMapper xmlMapper;
    static {
        final JacksonXmlModule xmlModule = new JacksonXmlModule();
        // Element text that sits next to attributes or child elements is stored under the key
        // "_txt" in the record map.
        xmlModule.setXMLTextElementName("_txt");
        // readDoc asks for Object.class, so this deserializer builds every record map this parser
        // emits.
        xmlModule.addDeserializer(Object.class, new FixedUntypedObjectDeserializer());
        xmlMapper = new XmlMapper(xmlModule);
    }


    @Override
    public boolean isParseable(byte[] peek, ParserContext context, XmlParserStageConfig parserConfig) {
        // The stage config plays no part here; the decision rests only on the peeked bytes.
        return isValidXmlStream(getClass(), peek, context);
    }

    @Override
    public boolean parse(InputStream inputStream, ParserContext context, XmlParserStageConfig parserConfig,
                      Emitter emitter) throws IOException {
        try {
            // Under the StAX contract, closing this reader in the finally block does not close
            // inputStream, so the caller keeps ownership of the stream and can still drain it.
            final XMLStreamReader reader = factory.createXMLStreamReader(inputStream);
            try {
                // The configured maxSize becomes the per-record limit of the size filter; hasNext
                // on this iterator is what drives the actual reading.
                Iterator<Map<String, Object>> iterator =
                    parseXmlStream(parserConfig.getRootPaths(), reader, parserConfig.getMaxSize());

                while (iterator.hasNext()) {
                    Map<String, Object> map = iterator.next();

                    // send record to callback handler:
                    PipelineDocument pipelineDoc =
                        PipelineDocumentParserUtils.fromMap(map, JsonParserStageConfig.ListHandling.INDEX_NUMBERED.equals(parserConfig.getListHandling()));
                    // The record number is bumped before the document is emitted, so the emitter
                    // sees the number of the document it receives. DefaultRuntimeParser resets the
                    // counter before calling parse.
                    context.incrementRecordNumber();
                    emitter.emitDocument(pipelineDoc, context);
                }

                // Reached whenever the iterator runs out, including when the root element matches
                // no path; in that case zero documents are emitted and the result is still true.
                return true;
            } finally {
                reader.close();
            }
        } catch (XMLStreamException|XmlParsingException e) {
            throw new IOException("Could not parse XML stream", e);
        }
    }

    @Override
    public List<String> getDefaultMediaTypes() {
        return Arrays.asList("text/xml", "application/xml");
    }

    @Override
    public List<ParserConfig.SyntaxAndPattern> getDefaultPathPatterns() {
        // Matches files ending in .xml at any directory depth.
        String globPattern = "**/*.xml";
        ParserConfig.SyntaxAndPattern syntaxAndPattern = new ParserConfig.SyntaxAndPattern(ParserConfig.SyntaxAndPattern.Syntax.GLOB, globPattern);
        return Arrays.asList(syntaxAndPattern);
    }

    /**
     * Parse an xml stream, returning an iterator over the extracted documents
     *
     * The format (in JSON) of the returned documents should be, e.g. for rootPaths being ["/root/record"], the following:
     *
     * [
     *   {
     *     "id": 1234,
     *     "field": "value"
     *   },
     *   {
     *     "id": 1234,
     *     "somethingElse": "foo"
     *   }
     * ]
     *
     * @param rootPaths the paths to extract
     * @param reader the XML stream
     * @param maxSize the maximum size of an extracted XML "document"
     * @return an iterator of maps containing the extracted XML metadata
     */
    private static Iterator<Map<String, Object>> parseXmlStream(List<String> rootPaths,  final XMLStreamReader reader, final int maxSize)
        throws XMLStreamException {

        // A set gives constant-time path lookups on every start tag; duplicate root paths collapse
        // into one entry.
        final Set<String> splitPaths = new HashSet<>(rootPaths);

        // One filter serves the whole stream; start and stop bracket each record, so its counters
        // never carry over from one record to the next.
        final SizeLimitingStreamFilter filter = new SizeLimitingStreamFilter(maxSize);
        final XMLStreamReader filteredReader = factory.createFilteredReader(reader, filter);

        // Holds the local names from the document root down to the current element, but only
        // outside records, because readDoc consumes a record's inner tags without touching this
        // stack.
        final Stack<String> currentPath = new Stack<>();

        // AbstractIterator calls computeNext lazily from hasNext; each call either returns the
        // next record or ends the iteration through endOfData.
        return new AbstractIterator<Map<String, Object>>() {

            /**
             * pop current path and verify it matches the current element name
             */
            private void popCurrentPath() throws XMLStreamException {
                // Used for ordinary end tags and also right after readDoc. In the second case the
                // reader must rest on the end tag of the record just read, and a name mismatch
                // fails the stream.
                final String expectedEnd = currentPath.pop();
                if (!filteredReader.getLocalName().equals(expectedEnd)) {
                    throw new XMLStreamException("Expected end of " + expectedEnd + ", found "
                        + filteredReader.getLocalName() + " at " + filteredReader.getLocation().getLineNumber() + ":" + filteredReader.getLocation().getColumnNumber());
                }
            }

            @Override
            protected Map<String, Object> computeNext() {

                try {
                    // Text, comments and every other event type fall through the switch, so the
                    // loop only advances until a start tag completes a matching path.
                    while (filteredReader.hasNext()) {
                        switch (filteredReader.next()) {
                            case XMLStreamConstants.START_ELEMENT:
                                if (currentPath.isEmpty()) { // empty stack == root element
                                    // support '/' as a root path to pass through any doc/root element
                                    if (splitPaths.contains("/")) {
                                        filter.start("/");
                                        currentPath.push(filteredReader.getLocalName());
                                        final Map<String, Object> res = readDoc(filteredReader);
                                        filter.stop();
                                        return res;
                                    }
                                    final String rootNodeName = filteredReader.getLocalName();
                                    // This is a prefix test on the raw string: with root "a", the
                                    // path "/ab/c" also counts as present, and the walk goes on.
                                    final Optional<String> startingWithRootNodeName = splitPaths.stream().filter(s -> s.startsWith("/" + rootNodeName)).findAny();
                                    if (! startingWithRootNodeName.isPresent()) { // no root path starts at this root element
                                        // If the root element cannot begin any configured path,
                                        // the rest of the stream is never read.
                                        return endOfData();
                                    }
                                }

                                currentPath.push(filteredReader.getLocalName());
                                // For example, the stack [root, record] gives "/root/record"; the
                                // Stack is joined from bottom to top, so the order is document
                                // order.
                                final String path = "/" + StringUtils.join(currentPath,"/");
                                if (splitPaths.contains(path)) {

                                    // The record's own start tag was accepted while the filter was
                                    // stopped, so size counting covers only the record's content
                                    // and attributes of its children.
                                    filter.start(path);
                                    final Map<String, Object> res = readDoc(filteredReader);
                                    filter.stop();
                                    // The end tag was consumed inside readDoc, so the name is
                                    // popped here. Root paths nested under a matched element are
                                    // never checked on their own, because the whole subtree has
                                    // already been read.
                                    popCurrentPath();
                                    return res;
                                }
                                // Elements that do not match stay on the stack, so deeper paths
                                // below them can still match.
                                break;

                            case XMLStreamConstants.END_ELEMENT:
                                popCurrentPath();
                                break;
                        }
                    }

                } catch (XMLStreamException e) {
                    // Wrapped because computeNext cannot declare XMLStreamException; parse unwraps
                    // it into IOException.
                    throw new XmlParsingException("Could not parse XML stream", e);
                }

                // The input is exhausted, so the iteration ends normally.
                return endOfData();
            }
        };
    }

    /**
     * Unchecked carrier that lets XML errors escape the iterator and readDoc; it is caught and
     * rethrown as IOException in parse.
     */
    private static class XmlParsingException extends RuntimeException {
        private static final long serialVersionUID = 4344301117989225953L;

        public XmlParsingException(String message, Throwable cause) {
            super(message, cause);
        }
    }


    /**
     * assuming that current event is START_ELEMENT, reads a field value
     * (which may be scalar, list, or map), and consumes until matching END_ELEMENT event
     */
    @SuppressWarnings("unchecked")
    private static Map<String,Object> readDoc(final XMLStreamReader reader)  {
        try {
            // Jackson reads the (sub-)tree at the current element, handling repeated elements (e.g. <a><b/><b/></a>)
            final Map<String, Object> res = (Map<String, Object>) xmlMapper.readValue(reader, Object.class);
            // Logged at trace level because this prints the full record content.
            LOG.trace("Parsed doc from XML stream: {}", res);
            return res;
        } catch (IOException e) {
            throw new XmlParsingException("Could not parse XML stream", e);
        }
    }

    /**
     * Static and package-visible, taking the caller's class, so the not-parseable reason is
     * recorded under whichever parser made the check.
     */
    static boolean isValidXmlStream(Class<? extends Parser> callerKlass, byte[] peek, ParserContext context) {
        // Parse a peek of the XML stream looking for a start tag
        try {
            // The peek can end in the middle of a document. Returning at the first start tag means
            // a cut-off later part does not count against it, while bytes that fail before any
            // start tag land in the catch.
            final XMLStreamReader reader = factory.createXMLStreamReader(new ByteArrayInputStream(peek));

            while (reader.hasNext()) {
                final int eventType = reader.next();
                if (eventType == XMLStreamConstants.START_ELEMENT) {
                    return true;
                }
            }
            LOG.debug("Could not find start element tag in XML stream");
            // The peek may be well-formed but hold only a prolog, comments or whitespace; in that
            // case this reason is recorded.
            context.addNotParseableCause(callerKlass, "Stream does not contain start element tag");
            return false;
        } catch (XMLStreamException e) {
            context.addNotParseableCause(callerKlass, "Stream does not look like valid XML stream: " + e.getMessage());
            LOG.debug("Could not parse a peek for XML stream", e);
            return false;
        }
    }

    /**
     * Estimates the size of one record as its events pass, and once the estimate exceeds maxSize
     * it hides further content. It lets through only the end tags needed to close elements that
     * were still open, so Jackson still sees a balanced tree.
     */
    public static class SizeLimitingStreamFilter implements StreamFilter {

        private final long maxSize;
        /**
         * Used only to name the record in the size-limit log message.
         */
        private String globalPath;
        /**
         * The element names opened inside the current record; the record's own element is not on
         * it, because its start tag passed before start was called.
         */
        private Stack<String> currentPath = new Stack<>();
        private long curLength = 0L;
        /**
         * The elements still open when the limit was hit; their end tags are the only later events
         * let through.
         */
        private Stack<String> rewindPath = new Stack<>();
        /**
         * Starts at -1 so the first record is numbered 0 in the log message.
         */
        private int num = -1;
        /**
         * Begins true, so events between records pass through without being counted.
         */
        private boolean stopped = true;

        public SizeLimitingStreamFilter(long maxSize) {
            this.maxSize = maxSize;
        }

        /**
         * Every counter and stack is replaced, so nothing from an earlier, possibly truncated,
         * record affects the next one.
         */
        public void start(String globalPath) {
            this.globalPath = globalPath;
            currentPath = new Stack<>();
            curLength = 0L;
            rewindPath = new Stack<>();
            num++;
            stopped = false;
        }

        public void stop() {
            stopped = true;
        }

        @Override
        public boolean accept(XMLStreamReader reader) {
            if (stopped) {
                // Outside a record every event is accepted and nothing is counted.
                return true;
            }
            final int eventType = reader.getEventType();
            switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:
                case XMLStreamConstants.END_ELEMENT:
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.ATTRIBUTE:
                case XMLStreamConstants.CDATA:
                    if (eventType == XMLStreamConstants.START_ELEMENT) {
                        final String elementName = reader.getLocalName();
                        // The name is pushed even when the size limit is already exceeded, so the
                        // matching end tag can be paired with it below.
                        currentPath.push(elementName);
                    }

                    // if we're already done, ignore later elements, until we rewind and come far enough to the top
                    // of the currentPath so that it contains rewindPath
                    if (curLength > maxSize) {
                        if (eventType == XMLStreamConstants.END_ELEMENT) {
                            if (currentPath.isEmpty()) {
                                // don't break before the filter gets called on the root end_element in
                                // seek mode, at which point it can be ignored altogether
                                return true;
                            } else if (currentPath.equals(rewindPath)) {
                                // When the stack returns to the path that was open at the limit,
                                // this ancestor's end tag is kept and both stacks shrink together.
                                // Example: the limit is hit in text inside [a,b]; a later <c>…</c>
                                // is dropped, but </b> and </a> pass.
                                currentPath.pop();
                                rewindPath.pop();
                                return true;
                            } else {
                                // This closes an element opened after the limit, so its end tag is
                                // dropped along with its start tag.
                                currentPath.pop();
                            }
                        }
                        return false;
                    }

                    // The record's own end tag arrives with an empty stack, because its start tag
                    // was never pushed; this guard keeps the pop from failing on an empty Stack.
                    if (eventType == XMLStreamConstants.END_ELEMENT && !currentPath.isEmpty()) {
                        currentPath.pop();
                    }

                    // update current length and switch to honoring rewindPath when over size limit
                    if (eventType == XMLStreamConstants.START_ELEMENT) {
                        // For example, <name> adds 4*2+5 = 13.
                        curLength += reader.getLocalName().length() * 2 + "<></>".length(); // guess-timated
                        for (int i = 0; i < reader.getAttributeCount(); i++) {
                            curLength += reader.getAttributeLocalName(i).length();
                            curLength += reader.getAttributeValue(i).length();
                            // Each attribute adds its name, its value and 4; for example, id="7"
                            // adds 2+1+4 = 7.
                            curLength += 4;
                        }
                    }
                    if (eventType == XMLStreamConstants.CHARACTERS || eventType == XMLStreamConstants.CDATA) {
                        curLength += reader.getTextLength();
                    }
                    if (curLength > maxSize) {
                        // Copies the currently open elements. If the limit was crossed on a start
                        // tag, that element is taken off again, so both its start tag and its end
                        // tag are dropped.
                        rewindPath.addAll(currentPath);
                        if (eventType == XMLStreamConstants.START_ELEMENT) {
                            // exclude the element just started from the rewind path
                            rewindPath.pop();
                        }
                        LOG.debug("XML document \"{}#{}\" has reached maximum size limit ({}), ignoring all other data", globalPath, num, maxSize);
                        // The event that crossed the limit is dropped too, so a text node that
                        // pushes the size over the limit is lost in full.
                        return false;
                    }

                    return true;

                default:
                    // Event types this filter does not count are always passed through, even after
                    // the limit has been hit.
                    return true;
            }
        }
    }
}
