// Stand-in for the database's public client API (the maker's package): the ShowTableMonitorsRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class ShowTableMonitorsRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowTableMonitorsRequest.class, "monitor_names:string[]", "options:map<string>");

    public ShowTableMonitorsRequest(List<String> monitorNames, Map<String, String> options) {
        super(SCHEMA$, monitorNames, options);
    }
}
