// Stand-in for the database's public client API (the maker's package): the ShowProcStatusRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class ShowProcStatusRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowProcStatusRequest.class, "run_id:string", "options:map<string>");

    public ShowProcStatusRequest(String runId, Map<String, String> options) {
        super(SCHEMA$, runId, options);
    }
}
