// Stand-in for the database's public client API (the maker's package): the ShowStatisticsRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class ShowStatisticsRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowStatisticsRequest.class, "table_names:string[]", "options:map<string>");

    public ShowStatisticsRequest(List<String> tableNames, Map<String, String> options) {
        super(SCHEMA$, tableNames, options);
    }
}
