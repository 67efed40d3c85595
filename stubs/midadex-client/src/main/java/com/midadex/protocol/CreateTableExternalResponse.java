// Stand-in for the database's public client API (the maker's package): the CreateTableExternalResponse response record.
package com.midadex.protocol;


import org.apache.avro.Schema;

public class CreateTableExternalResponse extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(CreateTableExternalResponse.class, "table_name:string", "info:map<string>");

    public CreateTableExternalResponse() {
        super(SCHEMA$);
    }
}
