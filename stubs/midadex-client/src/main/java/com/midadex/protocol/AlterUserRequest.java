// Stand-in for the database's public client API (the maker's package): the AlterUserRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class AlterUserRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(AlterUserRequest.class, "name:string", "action:string", "value:string", "options:map<string>");

    public AlterUserRequest(String name, String action, String value, Map<String, String> options) {
        super(SCHEMA$, name, action, value, options);
    }
}
