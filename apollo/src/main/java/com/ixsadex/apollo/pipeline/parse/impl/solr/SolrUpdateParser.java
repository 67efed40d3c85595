/*
 * Decides from the request content type alone whether a body is a Solr update payload, and if so
 * hands the whole stream to an EmittingContentLoader, whose result becomes the parse result. The
 * XML, JSON and CSV families are each gated by a flag in the stage config, while the javabin type
 * is always accepted. The same four media-type sets drive both the parseability check and the
 * default media-type list.
 */
package com.ixsadex.apollo.pipeline.parse.impl.solr;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.Parser;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.SolrUpdateParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.internal.ParserDiscoveryAnnotation;
import com.ixsadex.apollo.rest.ExtraMediaTypes;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParserDiscoveryAnnotation(type = "solr-update")
public class SolrUpdateParser implements Parser<SolrUpdateParserStageConfig> {
    private static final Logger LOG = LoggerFactory.getLogger(SolrUpdateParser.class);

    private static final String APPLICATION_JAVABIN = "application/javabin";

    /**
     * Each set holds the string form of its media types. isParseable matches with Set.contains, so
     * the content type must equal one of these strings exactly.
     */
    private static final Set<String> SUPPORTED_XML_MEDIA_TYPES = Sets.newHashSet(MediaType.APPLICATION_XML_TYPE.toString(), MediaType.TEXT_XML_TYPE.toString());
    private static final Set<String> SUPPORTED_JSON_MEDIA_TYPES = Sets.newHashSet(MediaType.APPLICATION_JSON_TYPE.toString(), ExtraMediaTypes.TEXT_JSON_TYPE.toString());
    private static final Set<String> SUPPORTED_CSV_MEDIA_TYPES = Sets.newHashSet(ExtraMediaTypes.TEXT_CSV_TYPE.toString());

    // Add the app defined JAVA_BIN_TYPE
    private static final Set<String> SUPPORTED_JAVA_BIN_MEDIA_TYPES = Sets.newHashSet(MediaType.valueOf(APPLICATION_JAVABIN).toString());

    @Override
    public boolean isParseable(byte[] peek, ParserContext context, SolrUpdateParserStageConfig parserConfig) {
        // Just look at the content type, we'll do more in parse.
        if (!context.getContentType().isPresent()) {
            // With no content type there is nothing to match against, so the body is rejected here
            // without looking at the peeked bytes.
            return false;
        }
        String contentType = context.getContentType().get();
        if (parserConfig.isEnableXml() && SUPPORTED_XML_MEDIA_TYPES.contains(contentType)) {
            return true;
        } else if (parserConfig.isEnableJson() && SUPPORTED_JSON_MEDIA_TYPES.contains(contentType)) {
            return true;
        } else if (parserConfig.isEnableCsv() && SUPPORTED_CSV_MEDIA_TYPES.contains(contentType)) {
            return true;
        } else if (SUPPORTED_JAVA_BIN_MEDIA_TYPES.contains(contentType)) {
            // The binary format is accepted regardless of the enable flags above.
            return true;
        }
        return false;
    }

    @Override
    public boolean parse(InputStream inputStream, ParserContext context, SolrUpdateParserStageConfig parserConfig, Emitter emitter) throws IOException {
        // Real format validation and emitting happen inside the loader. A false or an IOException
        // from it surfaces directly as this parser's outcome.
        EmittingContentLoader loader = new EmittingContentLoader(inputStream, context, parserConfig, emitter);
        return loader.load();
    }

    @Override
    public List<String> getDefaultMediaTypes() {
        // The groups are added in the order XML, JSON, CSV, javabin. Order within a group follows
        // HashSet iteration, so it is not fixed.
        List<String> defaultMediaType = new ArrayList<>();
        defaultMediaType.addAll(SUPPORTED_XML_MEDIA_TYPES);
        defaultMediaType.addAll(SUPPORTED_JSON_MEDIA_TYPES);
        defaultMediaType.addAll(SUPPORTED_CSV_MEDIA_TYPES);
        defaultMediaType.addAll(SUPPORTED_JAVA_BIN_MEDIA_TYPES);
        return defaultMediaType;
    }
}
