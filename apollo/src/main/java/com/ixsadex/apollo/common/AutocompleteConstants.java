/*
 * Holds the names and default values for the autocomplete module. Configuration keys are built by
 * appending a suffix to one common prefix, and each default sits beside the key it backs.
 */
package com.ixsadex.apollo.common;

public class AutocompleteConstants {
    // Identify the service name for this module.
    public static final String SERVICE_NAME = "autocomplete";

    /**
     * Resolves to "/autocomplete", so changing SERVICE_NAME moves this path, the blob prefix and
     * every default derived from it together.
     */
    public static final String API_PATH = "/" + SERVICE_NAME;

    // Configuration subset properties
    public static final String CONFIG_SUBSET = "com.ixsadex.apollo.autocomplete";
    /**
     * Every key shares CONFIG_SUBSET, so this one reads
     * "com.ixsadex.apollo.autocomplete.solr.collection".
     */
    public static final String SOLR_COLLECTION = CONFIG_SUBSET + ".solr.collection";
    public static final String DOCUMENTATION_BLOB_NAME = CONFIG_SUBSET + ".documentationBlobName";
    public static final String UI_BLOB = CONFIG_SUBSET + ".uiBlob";
    public static final String UI_BLOB_NAME = CONFIG_SUBSET + ".uiBlobName";
    public static final String BLOBS_PATH_PREFIX = AutocompleteConstants.SERVICE_NAME;
    public static final String BLOBS_FILE_RESOURCE_PARENT_RESOURCE_PATH = "/";
    /**
     * The key says the value is in milliseconds, so DEFAULT_CLEANUP_INTERVAL of 300000 means five
     * minutes.
     */
    public static final String CLEANUP_INTERVAL = CONFIG_SUBSET + ".solr.cleanup.interval.ms";
    public static final String DOC_URL = CONFIG_SUBSET + ".doc.url";

    // Some defaults
    public static final String DEFAULT_COLLECTION = "system_" + SERVICE_NAME;
    /**
     * Resolves to "autocomplete_documentation.json", and DEFAULT_UI_BLOB resolves the same way to
     * "autocomplete_ui-panel.json".
     */
    public static final String DEFAULT_DOCUMENTATION_BLOB = SERVICE_NAME + "_documentation.json";
    public static final String DEFAULT_UI_BLOB = SERVICE_NAME + "_ui-panel.json";
    public static final int DEFAULT_CLEANUP_INTERVAL = 300000;
    public static final String DEFAULT_DOC_URL = "https://doc.ixsadex.com/" + SERVICE_NAME + "/5.4/" + SERVICE_NAME + "_documentation.json";

    // Max number of autocomplete events that can be queued.
    public static final int MAX_EVENT_QUEUE_SIZE = 1000;

    public static final int FUSION_OBJ_ID_PRIORITY = 300;
    public static final int FUSION_OBJ_TYPE_PRIORITY = 100;

    public static final String AUTOCOMPLETE_MAX_NGRAM = "25";

    public static String AUTOCOMPLETE_SOLR_TYPE_NAME = "autocomplete";

    // Add per document canonical label boosting factor at 100.
    public static final int CANONICAL_LABEL_BOOST = 100;
}
