// Stand-in for the database's public client API (the maker's package): the RestoreBackupRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class RestoreBackupRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(RestoreBackupRequest.class, "backup_name:string", "restore_objects_map:map<string>", "datasource_name:string", "options:map<string>");

    public RestoreBackupRequest(String backupName, Map<String, String> restoreObjectsMap, String datasourceName, Map<String, String> options) {
        super(SCHEMA$, backupName, restoreObjectsMap, datasourceName, options);
    }
}
