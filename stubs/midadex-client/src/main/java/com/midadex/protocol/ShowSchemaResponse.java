// Stand-in for the database's public client API (the maker's package): the ShowSchemaResponse response record.
package com.midadex.protocol;


import org.apache.avro.Schema;

public class ShowSchemaResponse extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowSchemaResponse.class, "schema_names:string[]", "additional_info:map<string>[]");

    public ShowSchemaResponse() {
        super(SCHEMA$);
    }
}
