// Stand-in for the database's public client API (the maker's package): the CreateProcRequest request record.
package com.midadex.protocol;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class CreateProcRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(CreateProcRequest.class, "proc_name:string", "execution_mode:string", "files:map<bytes>", "command:string", "args:string[]", "options:map<string>");

    public CreateProcRequest(String procName, String executionMode, Map<String, ByteBuffer> files, String command, List<String> args, Map<String, String> options) {
        super(SCHEMA$, procName, executionMode, files, command, args, options);
    }
}
