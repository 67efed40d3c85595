/*
 * Solr response parser that reads a JSON body into a map with Jackson and extracts values with a
 * fixed set of precompiled JsonPath expressions. Results go into a NamedList keyed by the
 * expression text. The stream variant wraps the body in a reader and delegates to the reader
 * variant. Paths that match nothing add no entry instead of failing the parse.
 */
package com.ixsadex.cloud.api.solr.parser;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.ResponseParser;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.util.NamedList;

public class JsonPathResponseParser extends ResponseParser {

    private final Map<String, JsonPath> paths;
    private final Configuration configuration;


    public JsonPathResponseParser(String... paths) {
        // Each expression is compiled once and keyed by its own text; a repeated expression makes
        // toMap throw IllegalStateException. Entries are not necessarily visited in argument
        // order.
        this.paths = Arrays.stream(paths).collect(Collectors.toMap(path -> path, expression -> JsonPath.compile(expression)));
        // With suppressed exceptions, a read of a missing path returns null or an empty list
        // instead of throwing.
        this.configuration = Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS);
    }

    @Override
    public String getWriterType() {
        return "json";
    }

    @Override
    public NamedList<Object> processResponse(InputStream body, String encoding) {
        try {
            // A null encoding falls back to UTF-8; an unknown charset name throws
            // UnsupportedEncodingException, an IOException, which is rethrown as a SolrException.
            return processResponse(new InputStreamReader(body, encoding == null ? "UTF-8" : encoding));
        } catch (IOException e) {
            throw new SolrException(SolrException.ErrorCode.SERVER_ERROR, "Cannot read solr response", e);
        }
    }


    @Override
    public NamedList<Object> processResponse(Reader reader) {
        NamedList<Object> list = new NamedList<>();
        try {
            ObjectMapper mapper = new ObjectMapper();
            // The whole body must be a JSON object; malformed JSON or a top-level array fails here
            // with an IOException.
            Map<String, Object> map = mapper.readValue(reader, Map.class);
            paths.forEach((path, parser) -> {
                Object value = parser.read(map, configuration);
                if (value != null) {
                    // List results are flattened: each non-null element becomes its own entry
                    // under the same key. For example, a path matching ids "a" and "b" adds two
                    // entries with that path as name, and an empty list adds none.
                    if (value instanceof List) {
                        ((List) value).stream().filter(Objects::nonNull).forEach(v -> list.add(path, v));
                    } else {
                        list.add(path, value);
                    }
                }
            });
            return list;
        } catch (IOException e) {
            throw new SolrException(SolrException.ErrorCode.SERVER_ERROR, "parsing error", e);
        }
    }

    @Override
    public String getContentType() {
        return null;
    }

    @Override
    public String getVersion() {
        return "1";
    }
}
