// Stand-in for the database's public client API (the maker's package): the CreateDatasinkRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class CreateDatasinkRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(CreateDatasinkRequest.class, "name:string", "destination:string", "options:map<string>");

    public CreateDatasinkRequest(String name, String destination, Map<String, String> options) {
        super(SCHEMA$, name, destination, options);
    }
}
