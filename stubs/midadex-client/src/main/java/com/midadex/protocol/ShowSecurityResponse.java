// Stand-in for the database's public client API (the maker's package): the ShowSecurityResponse response record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class ShowSecurityResponse extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowSecurityResponse.class, "info:map<map<string>>");

    public ShowSecurityResponse() {
        super(SCHEMA$);
    }

    public Map<String, Map<String, String>> getInfo() { return value(0); }
}
