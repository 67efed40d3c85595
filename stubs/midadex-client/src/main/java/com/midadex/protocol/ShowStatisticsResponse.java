// Stand-in for the database's public client API (the maker's package): the ShowStatisticsResponse response record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class ShowStatisticsResponse extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowStatisticsResponse.class, "table_names:string[]", "stastistics_map:map<string>[][]");

    public ShowStatisticsResponse() {
        super(SCHEMA$);
    }

    public List<String> getTableNames() { return value(0); }
    public List<List<Map<String, String>>> getStastisticsMap() { return value(1); }
}
