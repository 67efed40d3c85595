/*
 * Base for text parsers: turns raw bytes into characters before handing them to a subclass.
 * isParseable settles a charset on the shared ParserContext and decodes the peeked bytes into a
 * String for the subclass check. parse reads that same context charset to build a Reader, unless a
 * byte order mark overrides it. If no charset was set beforehand and no BOM is found, parse
 * throws, so the context must carry a charset first.
 */
package com.ixsadex.apollo.pipeline.parse.impl.text;

import com.ixsadex.apollo.pipeline.parse.api.AbstractTextParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.Parser;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.internal.ParserUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Optional;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTextParser<T extends AbstractTextParserStageConfig> implements Parser<T> {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractTextParser.class);

    @Override
    public boolean isParseable(byte[] peek, ParserContext context, T parserConfig) {
        // Detect or take the configured charset, then decode the peek and check it as text.
        if (!context.getCharset().isPresent()) {
            // The literal value "detect" asks for detection from the peeked bytes. Any other value
            // is used as a charset name as-is.
            if (parserConfig.getCharset().equals("detect")) {
                context.setCharset(ParserUtils.detectCharset(peek, context));
            } else {
                context.setCharset(parserConfig.getCharset());
            }
        }
        // The value is read back from the context, so a charset that was already present takes
        // precedence over the configured one.
        Optional<String> charset = context.getCharset();

        if (charset.isPresent()) {
            try {
                // Decoding with an unknown charset name throws UnsupportedEncodingException. Bytes
                // that are malformed under a known charset are replaced rather than rejected.
                return isParseable(new String(peek, charset.get()), context, parserConfig);
            } catch (UnsupportedEncodingException e) {
                LOG.warn("Failed to parse with unsupported charset " + charset.get());
                context.addNotParseableCause(this.getClass(), "Could not parse stream, unsupported charset " + charset.get());
                return false;
            }
        }
        LOG.warn("Somehow ended up with no charset here, cannot parse");
        context.addNotParseableCause(this.getClass(), "Could not parse stream, no charset specified or detected");
        return false;
    }

    protected abstract boolean isParseable(String text, ParserContext context, T parserConfig);

    @Override
    public boolean parse(InputStream inputStream, ParserContext context, T parserConfig, Emitter emitter) throws IOException {
        // The BOM bytes are consumed here, so the subclass Reader never sees them as text.
        BOMInputStream bomInputStream = new BOMInputStream(inputStream, ByteOrderMark.UTF_8, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_32LE, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_32BE);

        String bomCharset = bomInputStream.getBOMCharsetName();

        // A detected BOM overwrites the charset chosen during isParseable, unless the config says
        // to ignore BOMs.
        if (bomCharset != null && !parserConfig.getIgnoreBOM()) {
            context.setCharset(bomCharset);
        }

        if (context.getCharset().isPresent()) {
            Reader reader = new InputStreamReader(bomInputStream, context.getCharset().get());
            return parse(reader, context, parserConfig, emitter);
        } else {
            // This is reached only when the context still has no charset after the BOM step.
            throw new IOException("Cannot parse InputStream as text, charset is null");
        }
    }

    protected abstract boolean parse(Reader reader, ParserContext context, T parserConfig, Emitter emitter) throws IOException;

}
