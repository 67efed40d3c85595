/*
 * Holds the settings for a parser stage that sends documents to a Tika server, and maps them to
 * and from JSON with Jackson. The @JsonCreator constructor reads each property by its key
 * constant. It replaces a missing boxed value with a default parsed from the same string constant
 * that the schema annotation advertises, so the documented and runtime defaults cannot drift
 * apart. Getters carry matching @JsonProperty keys, so serializing an instance writes the settings
 * back under the names the constructor reads. The few setters are test-only and hidden from
 * Jackson.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.annotations.VisibleForTesting;
import com.ixsadex.apollo.parsing.TransportEncoding;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

/**
 * Registers TYPE as the logical name Jackson uses for this subclass, and reuses it as the schema
 * type so both places share one identifier.
 */
@JsonTypeName(TikaServerParserStageConfig.TYPE)
@Annotations.Schema(type = TikaServerParserStageConfig.TYPE, title="Apache Tika Server", description = "A simplified Apache Tika parser more geared towards an Enterprise Search crawl where all" +
    " documents are parsed by sending them to a Tika Server. Files will be sent to the tika-server service for " +
    "parsing, which greatly lessens the amount of memory needed on Connector pods.")
public class TikaServerParserStageConfig extends ParserStageConfig {
    /**
     * Public so other code can refer to this stage's type name without repeating the literal.
     */
    public static final String TYPE = "tikaserver";
    private static final String CUSTOM_TIKA_SERVER_ENDPOINTS = "customTikaServerEndpoints";
    private static final String MAX_BYTES_RETURNED = "maxBytesReturned";
    /**
     * Defaults are kept as strings because annotation attributes require compile-time String
     * constants; the constructor parses the same strings, here 100000000 bytes via Long.parseLong.
     */
    private static final String MAX_BYTES_RETURNED_DEFAULT_VALUE = "100000000";//100MB
    private static final String MAX_METADATA_FIELD_BYTES = "maxMetadataFieldBytes";
    private static final String MAX_METADATA_FIELD_BYTES_DEFAULT_VALUE = "30000";
    private static final String MAX_EMBEDDED_DOCS = "maxEmbeddedDocuments";
    /**
     * -1 is parsed with Integer.parseInt and widened to long when maxEmbeddedDocs is absent; the
     * schema description gives -1 as the unlimited setting.
     */
    private static final String MAX_EMBEDDED_DOCUMENTS_DEFAULT_VALUE = "-1";
    private static final String PARSE_TIMEOUT_MS = "parseTimeoutMs";
    private static final String PARSE_TIMEOUT_MS_DEFAULT_VALUE = "15000";
    private static final String INCLUDE_IMAGES = "includeImages";
    private static final String ADD_ORIGINAL_CONTENT = "addOriginalContent";
    private static final String ADD_FAILED_DOCS = "addFailedDocs";
    private static final String CONTENT_ENCODING = "contentEncoding";
    private static final String EXCLUDE_CONTENT_TYPES = "excludeContentTypes";
    private static final String CLEAN_NON_ASCII_TEXT = "cleanNonAsciiText";
    /**
     * Retry defaults: 2 retries, 1000 ms initial delay, 60000 ms delay cap, factor 2 and 120000 ms
     * total retry time; per the schema descriptions, delays grow 1000, 2000, 4000 ms and so on
     * until the cap.
     */
    private static final String TIKA_SERVER_CLIENT_MAX_RETRIES = "tikaServerClientMaxRetries";
    private static final String TIKA_SERVER_CLIENT_MAX_RETRIES_DEFAULT = "2";
    private static final String TIKA_SERVER_CLIENT_BACKOFF_DELAY_MS = "tikaServerClientBackOffDelayMs";
    private static final String TIKA_SERVER_CLIENT_BACKOFF_DELAY_MS_DEFAULT = "1000";
    private static final String TIKA_SERVER_CLIENT_BACKOFF_MAX_DELAY_MS = "tikaServerClientBackOffMaxDelayMs";
    private static final String TIKA_SERVER_CLIENT_BACKOFF_MAX_DELAY_MS_DEFAULT = "60000";
    private static final String TIKA_SERVER_CLIENT_BACKOFF_DELAY_FACTOR = "tikaServerClientBackOffDelayFactor";
    private static final String TIKA_SERVER_CLIENT_BACKOFF_DELAY_FACTOR_DEFAULT = "2";
    private static final String TIKA_SERVER_CLIENT_RETRY_MAX_DURATION_MS = "tikaServerClientRetryMaxDurationMs";
    private static final String TIKA_SERVER_CLIENT_RETRY_MAX_DURATION_MS_DEFAULT = "120000";


    /**
     * No fallback is applied in the constructor, so this stays null when the JSON omits it;
     * callers must handle null as well as a list.
     */
    @Annotations.SchemaProperty(title = "Custom tika server endpoints", name = CUSTOM_TIKA_SERVER_ENDPOINTS, description = "Optional - If you do not want to use the Fusion's default http://tikaserver service, you can instead specify one or more alternative tika server URLs.")
    @Annotations.StringProperty(minLength = 1)
    private List<String> customTikaServerEndpoints;

    /**
     * Never null after construction, because the constructor swaps a missing list for an empty
     * immutable one.
     */
    @Annotations.SchemaProperty(title = "Content types to exclude", name = EXCLUDE_CONTENT_TYPES, description = "List of content types to exclude from parsing")
    @Annotations.StringProperty(minLength = 1)
    private List<String> excludeContentTypes;

    /**
     * Can only be true when addFailedDocs was also true at construction time; see the constructor.
     */
    @Annotations.SchemaProperty(title = "Add original document content (raw bytes)", name = ADD_ORIGINAL_CONTENT, defaultValue = "false")
    private boolean addOriginalContent;

    @Annotations.SchemaProperty(title = "Add failed documents", name = ADD_FAILED_DOCS, defaultValue = "false")
    private boolean addFailedDocs;

    @Annotations.SchemaProperty(title = "Include images", name = INCLUDE_IMAGES, defaultValue = "false")
    private boolean includeImages;

    /**
     * Unlike the other scalars, this gets no fallback in the constructor; a missing value stays
     * null even though the schema advertises "binary".
     */
    @Annotations.SchemaProperty(title = "Content transport encoding of the content (per RFC1341)", name = CONTENT_ENCODING, defaultValue = "binary")
    private TransportEncoding contentEncoding;

    @Annotations.SchemaProperty(title = "Max bytes returned", name = MAX_BYTES_RETURNED, description = "Sets the maximum amount of bytes that can be returned from the parser.", defaultValue = MAX_BYTES_RETURNED_DEFAULT_VALUE)
    private long maxBytesReturned;

    @Annotations.SchemaProperty(title = "Max metadata field bytes", name = MAX_METADATA_FIELD_BYTES, description = "Sets the maximum amount of bytes that can be stored in each field.", defaultValue = MAX_METADATA_FIELD_BYTES_DEFAULT_VALUE)
    private long maxMetadataFieldBytes;

    /**
     * Stored as long, but its default is produced with Integer.parseInt and then widened.
     */
    @Annotations.SchemaProperty(title = "Max embedded documents", name = MAX_EMBEDDED_DOCS, description = "The maximum number of embedded documents to parse. Any additional embedded documents past this number will be ignored. If set to -1, it will parse an unlimited. If parse is set to 1, no embedded docs will be parsed. If set to 0, the parser will parse nothing.", defaultValue = MAX_EMBEDDED_DOCUMENTS_DEFAULT_VALUE)
    private long maxEmbeddedDocs;

    @Annotations.SchemaProperty(title = "Parse timeout (ms)", name = PARSE_TIMEOUT_MS, description = "The maximum amount of time in milliseconds that a single parse can take.", defaultValue = PARSE_TIMEOUT_MS_DEFAULT_VALUE)
    private long parseTimeoutMs;

    @Annotations.SchemaProperty(title = "Remove all non-ascii text", name = CLEAN_NON_ASCII_TEXT, defaultValue = "false")
    private boolean cleanNonAsciiText;

    /**
     * Fields for the retry settings are long or double, while the constructor accepts Integer or
     * Double and widens the values.
     */
    @Annotations.SchemaProperty(title = "Tika server client max retries", name = TIKA_SERVER_CLIENT_MAX_RETRIES, description = "Sets the max number of retries to perform. -1 indicates to retry forever", defaultValue = TIKA_SERVER_CLIENT_MAX_RETRIES_DEFAULT)
    private long tikaServerClientMaxRetries;

    @Annotations.SchemaProperty(title = "Tika server client backoff delay (ms)", name = TIKA_SERVER_CLIENT_BACKOFF_DELAY_MS,
        description = "Sets the delay between retries, exponentially backing off to the max delay and multiplying\n" +
            " successive delays by the delay factor", defaultValue = TIKA_SERVER_CLIENT_BACKOFF_DELAY_MS_DEFAULT)
    private long tikaServerClientBackOffDelayMs;

    @Annotations.SchemaProperty(title = "Tika server client max backoff delay (ms)", name = TIKA_SERVER_CLIENT_BACKOFF_MAX_DELAY_MS,
        description = "Sets maximum delay that can be reached while backing off during retries",
        defaultValue = TIKA_SERVER_CLIENT_BACKOFF_MAX_DELAY_MS_DEFAULT)
    private long tikaServerClientBackOffMaxDelayMs;

    @Annotations.SchemaProperty(title = "Tika server client max backoff delay factor", name = TIKA_SERVER_CLIENT_BACKOFF_DELAY_FACTOR,
        description = "Successive delays are multiplied by this factor while retrying",
        defaultValue = TIKA_SERVER_CLIENT_BACKOFF_DELAY_FACTOR_DEFAULT)
    private double tikaServerClientBackOffDelayFactor;

    /**
     * The field name differs from its key and getter name; only the key constant and the getter
     * name appear in JSON.
     */
    @Annotations.SchemaProperty(title = "Tika server client retry max duration (ms)", name = TIKA_SERVER_CLIENT_RETRY_MAX_DURATION_MS,
        description = "Sets the max duration to perform retries for, else the execution will be failed",
        defaultValue = TIKA_SERVER_CLIENT_RETRY_MAX_DURATION_MS_DEFAULT)
    private long tikaServerClienRetryMaxDurationMs;

    /**
     * Every optional parameter is boxed so that an absent JSON property arrives as null and can be
     * told apart from an explicit false or 0.
     */
    @JsonCreator
    public TikaServerParserStageConfig(
            @JsonProperty("id") String id,
            @JsonProperty(CUSTOM_TIKA_SERVER_ENDPOINTS) List<String> customTikaServerEndpoints,
            @JsonProperty(INCLUDE_IMAGES) Boolean includeImages,
            @JsonProperty(ADD_ORIGINAL_CONTENT) Boolean addOriginalContent,
            @JsonProperty(ADD_FAILED_DOCS) Boolean addFailedDocs,
            @JsonProperty(CONTENT_ENCODING) TransportEncoding contentEncoding,
            @JsonProperty(MAX_BYTES_RETURNED) Long maxBytesReturned,
            @JsonProperty(MAX_METADATA_FIELD_BYTES) Long maxMetadataFieldBytes,
            @JsonProperty(MAX_EMBEDDED_DOCS) Long maxEmbeddedDocs,
            @JsonProperty(PARSE_TIMEOUT_MS) Long parseTimeoutMs,
            @JsonProperty(EXCLUDE_CONTENT_TYPES) List<String> excludeContentTypes,
            @JsonProperty(CLEAN_NON_ASCII_TEXT) Boolean cleanNonAsciiText,
            @JsonProperty(TIKA_SERVER_CLIENT_MAX_RETRIES) Integer tikaServerClientMaxRetries,
            @JsonProperty(TIKA_SERVER_CLIENT_BACKOFF_DELAY_MS) Integer tikaServerClientBackOffDelayMs,
            @JsonProperty(TIKA_SERVER_CLIENT_BACKOFF_MAX_DELAY_MS) Integer tikaServerClientBackOffMaxDelayMs,
            @JsonProperty(TIKA_SERVER_CLIENT_BACKOFF_DELAY_FACTOR) Double tikaServerClientBackOffDelayFactor,
            @JsonProperty(TIKA_SERVER_CLIENT_RETRY_MAX_DURATION_MS) Integer tikaServerClienRetryMaxDurationMs,
            @JsonProperty("errorHandling") ErrorHandling errorHandling) {
        // id and errorHandling are passed to the parent config unchanged; this class does no
        // checks on them.
        super(id, errorHandling);

        // Normalizing to an empty list lets consumers iterate without a null check.
        this.excludeContentTypes = excludeContentTypes == null ?
            Collections.emptyList() :
            excludeContentTypes;

        // A null Boolean becomes false; unboxing it directly would throw a NullPointerException.
        this.includeImages = includeImages == null ? false : includeImages;
        this.addFailedDocs = addFailedDocs == null ? false : addFailedDocs;
        // addFailedDocs must be assigned first because this line reads the normalized field.
        // Example: addOriginalContent=true with addFailedDocs missing gives true && false, so the
        // result is false; a null addOriginalContent short-circuits to false without unboxing.
        this.addOriginalContent = addOriginalContent != null && addOriginalContent && this.addFailedDocs;

        // Both references are stored as given, and the caller's list is kept rather than copied.
        this.contentEncoding = contentEncoding;
        this.customTikaServerEndpoints = customTikaServerEndpoints;

        // A supplied value is used as is, including 0 or a negative number; only null triggers the
        // default.
        this.maxBytesReturned = maxBytesReturned == null ?
            Long.parseLong(MAX_BYTES_RETURNED_DEFAULT_VALUE) :
            maxBytesReturned;
        // With the default string "-1" this yields -1L.
        this.maxEmbeddedDocs = maxEmbeddedDocs == null ?
            Integer.parseInt(MAX_EMBEDDED_DOCUMENTS_DEFAULT_VALUE) :
            maxEmbeddedDocs;
        this.maxMetadataFieldBytes = maxMetadataFieldBytes == null ?
            Long.parseLong(MAX_METADATA_FIELD_BYTES_DEFAULT_VALUE) :
            maxMetadataFieldBytes;
        this.parseTimeoutMs = parseTimeoutMs == null ?
            Long.parseLong(PARSE_TIMEOUT_MS_DEFAULT_VALUE) :
            parseTimeoutMs;
        this.cleanNonAsciiText = cleanNonAsciiText == null ? false : cleanNonAsciiText;

        // The Integer argument is unboxed and widened to long; a null falls back to 2 parsed from
        // the default string.
        this.tikaServerClientMaxRetries = tikaServerClientMaxRetries == null ? Integer.parseInt(TIKA_SERVER_CLIENT_MAX_RETRIES_DEFAULT) : tikaServerClientMaxRetries;
        this.tikaServerClientBackOffDelayMs = tikaServerClientBackOffDelayMs == null ? Integer.parseInt(TIKA_SERVER_CLIENT_BACKOFF_DELAY_MS_DEFAULT) : tikaServerClientBackOffDelayMs;
        this.tikaServerClientBackOffMaxDelayMs = tikaServerClientBackOffMaxDelayMs == null ? Integer.parseInt(TIKA_SERVER_CLIENT_BACKOFF_MAX_DELAY_MS_DEFAULT) : tikaServerClientBackOffMaxDelayMs;
        // "2" parses to 2.0; an explicit factor is kept unchanged, with no range check.
        this.tikaServerClientBackOffDelayFactor = tikaServerClientBackOffDelayFactor == null ? Double.parseDouble(TIKA_SERVER_CLIENT_BACKOFF_DELAY_FACTOR_DEFAULT) : tikaServerClientBackOffDelayFactor;
        // A null gives 120000 ms, the default total time allowed for retries.
        this.tikaServerClienRetryMaxDurationMs = tikaServerClienRetryMaxDurationMs == null ? Integer.parseInt(TIKA_SERVER_CLIENT_RETRY_MAX_DURATION_MS_DEFAULT) : tikaServerClienRetryMaxDurationMs;
    }

    /**
     * May return null, since this list is not normalized in the constructor.
     */
    @JsonProperty(CUSTOM_TIKA_SERVER_ENDPOINTS) public List<String> getCustomTikaServerEndpoints() {
        return customTikaServerEndpoints;
    }

    @JsonProperty(INCLUDE_IMAGES)
    public boolean isIncludeImages() {
        return includeImages;
    }

    @JsonIgnore
    @VisibleForTesting
    public void setIncludeImages(boolean includeImages) {
        this.includeImages = includeImages;
    }

    @JsonProperty(EXCLUDE_CONTENT_TYPES)
    public List<String> getExcludeContentTypes() {
        return excludeContentTypes;
    }

    @JsonProperty(ADD_ORIGINAL_CONTENT) public boolean isAddOriginalContent() {
        return addOriginalContent;
    }

    @JsonProperty(ADD_FAILED_DOCS)
    public boolean isAddFailedDocs() {
        return addFailedDocs;
    }


    /**
     * Only this field changes; addOriginalContent was derived at construction and keeps its
     * earlier value.
     */
    @JsonIgnore
    @VisibleForTesting
    public void setAddFailedDocs(boolean addFailedDocs) {
        this.addFailedDocs = addFailedDocs;
    }

    /**
     * May return null when no encoding was supplied.
     */
    @JsonProperty(CONTENT_ENCODING)
    public TransportEncoding getContentEncoding() {
        return contentEncoding;
    }

    @JsonProperty(MAX_BYTES_RETURNED)
    public long getMaxBytesReturned() {
        return maxBytesReturned;
    }

    @JsonProperty(MAX_METADATA_FIELD_BYTES)
    public long getMaxMetadataFieldBytes() {
        return maxMetadataFieldBytes;
    }

    @JsonProperty(PARSE_TIMEOUT_MS)
    public long getParseTimeoutMs() {
        return parseTimeoutMs;
    }

    /**
     * Returns the stored number without interpreting it; the schema description gives -1 as the
     * unlimited value.
     */
    @JsonProperty(MAX_EMBEDDED_DOCS)
    public long getMaxEmbeddedDocs() {
        return maxEmbeddedDocs;
    }

    /**
     * Test-only mutator; the instance is otherwise effectively read-only after construction.
     */
    @VisibleForTesting
    @JsonIgnore
    public void setCleanNonAsciiText(boolean cleanNonAsciiText) {
        this.cleanNonAsciiText = cleanNonAsciiText;
    }

    @JsonProperty(CLEAN_NON_ASCII_TEXT)
    public boolean isCleanNonAsciiText() {
        return cleanNonAsciiText;
    }

    /**
     * Serialized under the same key the constructor reads, so a written config reads back with the
     * same value.
     */
    @JsonProperty(TIKA_SERVER_CLIENT_MAX_RETRIES)
    public long getTikaServerClientMaxRetries() {
        return tikaServerClientMaxRetries;
    }

    @JsonProperty(TIKA_SERVER_CLIENT_BACKOFF_DELAY_FACTOR)
    public double getTikaServerClientBackOffDelayFactor() {
        return tikaServerClientBackOffDelayFactor;
    }

    @JsonProperty(TIKA_SERVER_CLIENT_BACKOFF_MAX_DELAY_MS)
    public long getTikaServerClientBackOffMaxDelayMs() {
        return tikaServerClientBackOffMaxDelayMs;
    }

    @JsonProperty(TIKA_SERVER_CLIENT_BACKOFF_DELAY_MS)
    public long getTikaServerClientBackOffDelayMs() {
        return tikaServerClientBackOffDelayMs;
    }

    /**
     * Exposes the field under the key name, bridging the field's own spelling.
     */
    @JsonProperty(TIKA_SERVER_CLIENT_RETRY_MAX_DURATION_MS)
    public long getTikaServerClientRetryMaxDurationMs() {
        return tikaServerClienRetryMaxDurationMs;
    }

    @Override
    public String toString() {
        // Builds the string by concatenation in a fixed field order; a newly added setting appears
        // here only if it is added by hand.
        return "TikaServerParserStageConfig{" +
                "customTikaServerEndpoints=" + customTikaServerEndpoints +
                ", includeImages=" + includeImages +
                ", addFailedDocs=" + addFailedDocs +
                ", contentEncoding=" + contentEncoding +
                ", maxBytesReturned=" + maxBytesReturned +
                ", maxMetadataFieldBytes=" + maxMetadataFieldBytes +
                ", maxEmbeddedDocs=" + maxEmbeddedDocs +
                ", parseTimeoutMs=" + parseTimeoutMs +
                ", excludeContentTypes=" + excludeContentTypes +
                ", cleanNonAsciiText=" + cleanNonAsciiText +
                ", tikaServerClientMaxRetries=" + tikaServerClientMaxRetries +
                ", tikaServerClientBackOffDelayMs=" + tikaServerClientBackOffDelayMs  +
                ", tikaServerClientBackOffMaxDelayMs=" + tikaServerClientBackOffMaxDelayMs +
                ", tikaServerClientBackOffDelayFactor=" + tikaServerClientBackOffDelayFactor +
                ", tikaServerClientRetryMaxDurationMs=" + tikaServerClienRetryMaxDurationMs +
                '}';
    }
}
