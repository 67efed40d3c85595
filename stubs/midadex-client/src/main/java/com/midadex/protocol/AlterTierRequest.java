// Stand-in for the database's public client API (the maker's package): the AlterTierRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class AlterTierRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(AlterTierRequest.class, "name:string", "options:map<string>");

    public AlterTierRequest(String name, Map<String, String> options) {
        super(SCHEMA$, name, options);
    }
}
