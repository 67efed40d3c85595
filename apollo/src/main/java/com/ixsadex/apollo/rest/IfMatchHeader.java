package com.ixsadex.apollo.rest;

/**
 * The value of an If-Match header: the quoted version (entity tag) of the item a request expects to change.
 * "-1" (or "*") matches any version.
 */
public class IfMatchHeader {

    public static final IfMatchHeader DEFAULT = new IfMatchHeader("\"-1\"");
    public static final IfMatchHeader BLOB_DEFAULT = new IfMatchHeader("\"0\"");

    private final String value;
    private final int version;

    /**
     * Used by JAX-RS to read the header
     *
     * @throws IllegalArgumentException when the value is not a version
     */
    public IfMatchHeader(String value) {
        this.value = value;
        String tag = value.trim();
        if (tag.startsWith("W/")) {
            tag = tag.substring(2);
        }
        if (tag.length() > 1 && tag.startsWith("\"") && tag.endsWith("\"")) {
            tag = tag.substring(1, tag.length() - 1);
        }
        this.version = "*".equals(tag) ? -1 : Integer.parseInt(tag);
    }

    public int toInt() {
        return version;
    }

    /**
     * The header value, as sent by clients
     */
    @Override
    public String toString() {
        return value;
    }
}
