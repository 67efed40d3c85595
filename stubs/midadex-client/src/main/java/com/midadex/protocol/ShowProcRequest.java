// Stand-in for the database's public client API (the maker's package): the ShowProcRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class ShowProcRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowProcRequest.class, "proc_name:string", "options:map<string>");

    public ShowProcRequest(String procName, Map<String, String> options) {
        super(SCHEMA$, procName, options);
    }
}
