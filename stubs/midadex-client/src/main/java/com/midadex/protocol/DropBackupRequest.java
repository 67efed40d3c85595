// Stand-in for the database's public client API (the maker's package): the DropBackupRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class DropBackupRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(DropBackupRequest.class, "backup_name:string", "datasink_name:string", "options:map<string>");

    public DropBackupRequest(String backupName, String datasinkName, Map<String, String> options) {
        super(SCHEMA$, backupName, datasinkName, options);
    }
}
