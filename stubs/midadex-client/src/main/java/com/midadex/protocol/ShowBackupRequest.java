// Stand-in for the database's public client API (the maker's package): the ShowBackupRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class ShowBackupRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(ShowBackupRequest.class, "backup_name:string", "datasource_name:string", "options:map<string>");

    public ShowBackupRequest(String backupName, String datasourceName, Map<String, String> options) {
        super(SCHEMA$, backupName, datasourceName, options);
    }
}
