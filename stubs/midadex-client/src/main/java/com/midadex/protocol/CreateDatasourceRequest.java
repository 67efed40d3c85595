// Stand-in for the database's public client API (the maker's package): the CreateDatasourceRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class CreateDatasourceRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(CreateDatasourceRequest.class, "name:string", "location:string", "user_name:string", "password:string", "options:map<string>");

    public CreateDatasourceRequest(String name, String location, String userName, String password, Map<String, String> options) {
        super(SCHEMA$, name, location, userName, password, options);
    }
}
