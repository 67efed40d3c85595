package com.ixsadex.apollo.common.blobs;

import java.util.HashMap;

/**
 * Filters of a blob listing, sent as query parameters: the blob type ("resourceType"), whether
 * hidden blobs are shown ("hidden") and metadata values (other keys).
 */
public class BlobFilterParams extends HashMap<String, String> {

  public static final String BLOB_TYPE = "resourceType";
  public static final String SHOW_HIDDEN = "hidden";

  public String getBlobType() {
    return get(BLOB_TYPE);
  }

  public void setBlobType(String blobType) {
    put(BLOB_TYPE, blobType);
  }

  public boolean isShowingHiddenBlobs() {
    return Boolean.parseBoolean(get(SHOW_HIDDEN));
  }

  public void setShowingHiddenBlobs(boolean showingHiddenBlobs) {
    put(SHOW_HIDDEN, Boolean.toString(showingHiddenBlobs));
  }
}
