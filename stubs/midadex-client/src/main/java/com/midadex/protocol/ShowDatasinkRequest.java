// Stand-in for the database's public client API (the maker's package): the ShowDatasinkRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class ShowDatasinkRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowDatasinkRequest.class, "name:string", "options:map<string>");

    public ShowDatasinkRequest(String name, Map<String, String> options) {
        super(SCHEMA$, name, options);
    }
}
