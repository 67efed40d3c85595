// Stand-in for the database's public client API (the maker's package): the DropCatalogRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class DropCatalogRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(DropCatalogRequest.class, "name:string", "options:map<string>");

    public DropCatalogRequest(String name, Map<String, String> options) {
        super(SCHEMA$, name, options);
    }
}
