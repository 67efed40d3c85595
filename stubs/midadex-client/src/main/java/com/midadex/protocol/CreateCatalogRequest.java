// Stand-in for the database's public client API (the maker's package): the CreateCatalogRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class CreateCatalogRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(CreateCatalogRequest.class, "name:string", "table_format:string", "location:string", "type:string", "credential:string", "datasource:string", "options:map<string>");

    public CreateCatalogRequest(String name, String tableFormat, String location, String type, String credential, String datasource, Map<String, String> options) {
        super(SCHEMA$, name, tableFormat, location, type, credential, datasource, options);
    }
}
