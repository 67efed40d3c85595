/*
 * Wraps one configured Parser so that every call runs with logging context keys for the parser's
 * id and type. Parse calls are also timed under a metric name scoped to that parser. When the
 * delegate's parse throws IOException, the wrapper drains the rest of the input and counts an
 * error. It then hands the exception to the configured error handling and reports false instead of
 * rethrowing. It also maintains the context's depth and record counters around the delegate call.
 */
package com.ixsadex.apollo.pipeline.parse.internal;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.base.Strings;
import com.ixsadex.apollo.pipeline.MetricRegistryView;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.OutputFieldPrefixingEmitterWrapper;
import com.ixsadex.apollo.pipeline.parse.api.Parser;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParserStageConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.input.CountingInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class DefaultRuntimeParser implements RuntimeParser {

    /**
     * Logs under the Parser interface's name rather than this class's name.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Parser.class);

    private final String id;

    private final String type;

    @SuppressWarnings("rawtypes")
    private final Parser delegateParser;
    
    private final ParserStageConfig delegateConfig;

    private final MetricRegistry metricRegistry;

    @SuppressWarnings("rawtypes")
    private DefaultRuntimeParser(Parser delegateParser, ParserStageConfig delegateConfig, MetricRegistry metricRegistry) {
        this.id = delegateConfig.getId();
        this.type = delegateConfig.getType();
        this.delegateParser = delegateParser;
        this.delegateConfig = delegateConfig;
        // MetricRegistry.name joins with dots, so a type "xml" with id "x1" gives metric names
        // under "parser.xml.x1".
        this.metricRegistry = new MetricRegistryView(metricRegistry, MetricRegistry.name("parser", type, id));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends ParserStageConfig> RuntimeParser create(Parser<T> delegateParser, T delegateConfig, MetricRegistry metricRegistry) {
        return new DefaultRuntimeParser(delegateParser, delegateConfig, metricRegistry);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean isParseable(byte[] peek, ParserContext context) {
        // The keys are removed in the finally block even when the delegate throws, so they never
        // leak into later log lines on this thread.
        MDC.put("parserId", this.id);
        MDC.put("parserType", this.type);
        try {
            return delegateParser.isParseable(peek, context, delegateConfig);
        } finally {
            MDC.remove("parserId");
            MDC.remove("parserType");
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean parse(InputStream inputStream, ParserContext context, Emitter emitter) throws IOException {

        // The timer is stopped in the finally block, so failed parses are timed too; draining and
        // error handling after the try are not included.
        Timer.Context timer = metricRegistry.timer("parse").time();

        IOException parsingException = null;
        boolean parsed;
        // The delegate gets this wrapper instead of the raw emitter, and the same wrapper is later
        // passed to error handling.
        OutputFieldPrefixingEmitterWrapper wrapper = new OutputFieldPrefixingEmitterWrapper(delegateConfig.getOutputFieldPrefix(), emitter);
        final String resourceName = context.getResourceName();
        // The resource key is set only when a name exists, and the finally block uses the same
        // flag to remove only what was set.
        final boolean resourceNameIsPresent = ! Strings.isNullOrEmpty(resourceName);
        try {
            MDC.put("parserId", this.id);
            MDC.put("parserType", this.type);
            if (resourceNameIsPresent) {
                MDC.put("resourceName", context.getResourceName());
            }
            // The id and type are added to the context before the delegate runs, so they are
            // present in the context it receives.
            context.add("id", this.delegateConfig.getId());
            context.add("type", this.delegateConfig.getType());
            context.incrementDepth();
            // Resetting just before the delegate runs lets the parser number its own documents, as
            // XmlParser does per record.
            context.resetRecordNumber(); // reset here, so that the parser can call incrementRecordNumber for each document it emits

            parsed = delegateParser.parse(inputStream, context, delegateConfig, wrapper);

        } catch (IOException e) {
            // Only IOException is caught. Other exceptions still pass through the finally block
            // and propagate to the caller.
            parsed = false;
            parsingException = e;
        } finally {
            timer.stop();
            // Paired with the incrementDepth inside the try, so depth is restored even after a
            // failure.
            context.decrementDepth();
            MDC.remove("parserId");
            MDC.remove("parserType");
            if (resourceNameIsPresent) {
                MDC.remove("resourceName");
            }
        }

        if (parsingException != null) {
            try {
                // Reads the stream to its end so that no unread bytes remain after a failed parse;
                // the counter only feeds the debug message, which is logged after the logging
                // context keys were removed.
                CountingInputStream countingStream = new CountingInputStream(inputStream);
                while ((countingStream.read()) != -1) {
                    // drain remaining
                }
                LOG.debug("Parsing failed for input [{}] -- drained {} remaining bytes.", context.getAbsoluteResourceName(), countingStream.getByteCount());
            } catch (IOException e) {
                LOG.debug("Attempted to drain input-stream but was already closed");
            }

            // Counted under this parser's scoped metric names, next to the parse timer.
            metricRegistry.meter("error").mark();

            // How the failure is handled depends on the configured error handling. Whatever it
            // does short of throwing, this method returns false.
            ParserUtils.handleError(delegateConfig.getErrorHandling(), context, wrapper, metricRegistry, parsingException);
            return false;
        } else {
            // Without an exception, the delegate's own result is returned unchanged.
            return parsed;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<String> getDefaultMediaTypes() {
        return delegateParser.getDefaultMediaTypes();
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<ParserConfig.SyntaxAndPattern> getDefaultPathPatterns() {
        return delegateParser.getDefaultPathPatterns();
    }

    @Override
    public String getId() {
        return id;
    }

}
