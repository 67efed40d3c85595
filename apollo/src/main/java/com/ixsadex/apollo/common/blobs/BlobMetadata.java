package com.ixsadex.apollo.common.blobs;

import java.util.HashMap;

/**
 * The user metadata of a blob (key to value), sent as "fusion-blob-&lt;key&gt;" headers.
 */
public class BlobMetadata extends HashMap<String, String> {
}
