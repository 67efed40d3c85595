// Stand-in for the database's public client API (the maker's package): the AggregateKMeansRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class AggregateKMeansRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(AggregateKMeansRequest.class, "table_name:string", "column_names:string[]", "k:int", "tolerance:double", "options:map<string>");

    public AggregateKMeansRequest(String tableName, List<String> columnNames, Integer k, Double tolerance, Map<String, String> options) {
        super(SCHEMA$, tableName, columnNames, k, tolerance, options);
    }
}
