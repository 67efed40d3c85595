// Stand-in for the database's public client API (the maker's package): the RawUpdateRecordsRequest request record.
package com.midadex.protocol;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class RawUpdateRecordsRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(RawUpdateRecordsRequest.class, "table_name:string", "expressions:string[]", "new_values_maps:map<string>[]", "records_to_insert:bytes[]", "records_to_insert_str:string[]", "record_encoding:string", "options:map<string>");

    public RawUpdateRecordsRequest(String tableName, List<String> expressions, List<Map<String, String>> newValuesMaps, List<ByteBuffer> recordsToInsert, List<String> recordsToInsertStr, String recordEncoding, Map<String, String> options) {
        super(SCHEMA$, tableName, expressions, newValuesMaps, recordsToInsert, recordsToInsertStr, recordEncoding, options);
    }
}
