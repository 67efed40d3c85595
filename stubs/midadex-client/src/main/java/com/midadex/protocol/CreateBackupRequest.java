// Stand-in for the database's public client API (the maker's package): the CreateBackupRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class CreateBackupRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(CreateBackupRequest.class, "backup_name:string", "backup_type:string", "backup_objects_map:map<string>", "datasink_name:string", "options:map<string>");

    public CreateBackupRequest(String backupName, String backupType, Map<String, String> backupObjectsMap, String datasinkName, Map<String, String> options) {
        super(SCHEMA$, backupName, backupType, backupObjectsMap, datasinkName, options);
    }
}
