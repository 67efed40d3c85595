package org.apache.calcite.sql.ddl;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlNode;

/**
 * The REFRESH clause of a materialized view or a table monitor: OFF, ON CHANGE, ON QUERY, or
 * EVERY n SECONDS with an optional STARTING AT timestamp and an optional STOP AFTER (seconds or
 * timestamp). The parser sets the fields; at most one of the refresh_* flags is set, and none
 * means OFF.
 */
public class RefreshOptions {
    public boolean refresh_change = false;
    public boolean refresh_query = false;
    public boolean refresh_duration = false;

    /** Refresh period in seconds, for EVERY. */
    public Long durationSeconds = 0L;
    /** STARTING AT timestamp string literal, or null. */
    public SqlNode timestampLiteral = null;
    /** STOP AFTER in seconds; null or 0 when not given. */
    public Long expSeconds = 0L;
    /** STOP AFTER timestamp string literal, or null. */
    public SqlNode expTimestampLiteral = null;

    public RefreshOptions() {
    }

    /**
     * The clause as endpoint options: refresh_method (manual, on_change, on_query or periodic)
     * and, for a periodic refresh, refresh_period, refresh_start_time and either refresh_span
     * (STOP AFTER seconds, which wins as in the unparsed form) or refresh_stop_time.
     *
     * @param forAlter true when the options are applied to an existing view, where each key is
     *     sent as an alter-table action of its own ("set_" + key)
     */
    public HashMap<String, String> getOptions(boolean forAlter) {
        HashMap<String, String> options = new LinkedHashMap<>();
        String method;
        if (refresh_change) {
            method = "on_change";
        } else if (refresh_query) {
            method = "on_query";
        } else if (refresh_duration) {
            method = "periodic";
        } else {
            method = "manual";
        }
        options.put("refresh_method", method);
        if (refresh_duration) {
            options.put("refresh_period", Long.toString(durationSeconds));
            if (timestampLiteral != null) {
                options.put("refresh_start_time", ((SqlCharStringLiteral) timestampLiteral).toValue());
            }
            if (expSeconds != null && expSeconds != 0) {
                options.put("refresh_span", Long.toString(expSeconds));
            } else if (expTimestampLiteral != null) {
                options.put("refresh_stop_time", ((SqlCharStringLiteral) expTimestampLiteral).toValue());
            }
        }
        if (!forAlter) {
            return options;
        }
        HashMap<String, String> alterOptions = new LinkedHashMap<>();
        options.forEach((key, value) -> alterOptions.put("set_" + key, value));
        return alterOptions;
    }
}
