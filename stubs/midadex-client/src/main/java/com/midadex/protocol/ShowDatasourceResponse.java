// Stand-in for the database's public client API (the maker's package): the ShowDatasourceResponse response record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class ShowDatasourceResponse extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowDatasourceResponse.class, "additional_info:map<string>[]");

    public ShowDatasourceResponse() {
        super(SCHEMA$);
    }

    public List<Map<String, String>> getAdditionalInfo() { return value(0); }
}
