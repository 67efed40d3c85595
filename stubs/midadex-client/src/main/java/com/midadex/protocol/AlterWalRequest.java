// Stand-in for the database's public client API (the maker's package): the AlterWalRequest request record.
package com.midadex.protocol;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class AlterWalRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(AlterWalRequest.class, "table_names:string[]", "options:map<string>");

    public AlterWalRequest(List<String> tableNames, Map<String, String> options) {
        super(SCHEMA$, tableNames, options);
    }

    /** Names of the write-ahead-log settings that this request takes in its options. */
    public static final class Options {
        public static final String MAX_SEGMENT_SIZE = "max_segment_size";
        public static final String SEGMENT_COUNT = "segment_count";
        public static final String SYNC_POLICY = "sync_policy";
        public static final String FLUSH_FREQUENCY = "flush_frequency";
        public static final String CHECKSUM = "checksum";

        private Options() {
        }
    }
}
