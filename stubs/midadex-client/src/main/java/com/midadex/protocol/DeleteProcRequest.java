// Stand-in for the database's public client API (the maker's package): the DeleteProcRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class DeleteProcRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(DeleteProcRequest.class, "proc_name:string", "options:map<string>");

    public DeleteProcRequest() {
        super(SCHEMA$);
    }

    public void setProcName(String procName) { put(0, procName); }
    public void setOptions(Map<String, String> options) { put(1, options); }
}
