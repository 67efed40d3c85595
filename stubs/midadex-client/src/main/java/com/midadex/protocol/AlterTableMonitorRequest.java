// Stand-in for the database's public client API (the maker's package): the AlterTableMonitorRequest request record.
package com.midadex.protocol;

import java.util.Map;

import org.apache.avro.Schema;

public class AlterTableMonitorRequest extends ProtocolRecord {
    public static final Schema SCHEMA$ = schema(AlterTableMonitorRequest.class, "monitor_name:string", "monitor_updates_map:map<string>", "options:map<string>");

    public AlterTableMonitorRequest(String monitorName, Map<String, String> monitorUpdatesMap, Map<String, String> options) {
        super(SCHEMA$, monitorName, monitorUpdatesMap, options);
    }
}
