// Stand-in for the database's public client API (the maker's package): the ClearTableMonitorRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class ClearTableMonitorRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ClearTableMonitorRequest.class, "monitor_name:string", "options:map<string>");

    public ClearTableMonitorRequest(String monitorName, Map<String, String> options) {
        super(SCHEMA$, monitorName, options);
    }
}
