// Stand-in for the database's public client API (the maker's package): the AlterBackupRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class AlterBackupRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(AlterBackupRequest.class, "backup_name:string", "action:string", "value:string", "datasink_name:string", "options:map<string>");

    public AlterBackupRequest(String backupName, String action, String value, String datasinkName, Map<String, String> options) {
        super(SCHEMA$, backupName, action, value, datasinkName, options);
    }
}
