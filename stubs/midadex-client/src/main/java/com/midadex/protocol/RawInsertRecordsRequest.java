// Stand-in for the database's public client API (the maker's package): the RawInsertRecordsRequest request record.
package com.midadex.protocol;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class RawInsertRecordsRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(RawInsertRecordsRequest.class, "table_name:string", "list:bytes[]", "list_str:string[]", "list_encoding:string", "options:map<string>");

    public RawInsertRecordsRequest(String tableName, List<ByteBuffer> list, List<String> listStr, String listEncoding, Map<String, String> options) {
        super(SCHEMA$, tableName, list, listStr, listEncoding, options);
    }
}
