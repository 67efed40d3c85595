// Stand-in for the database's public client API (the maker's package): the ExportQueryMetricsRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class ExportQueryMetricsRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ExportQueryMetricsRequest.class, "options:map<string>");

    public ExportQueryMetricsRequest(Map<String, String> options) {
        super(SCHEMA$, options);
    }
}
