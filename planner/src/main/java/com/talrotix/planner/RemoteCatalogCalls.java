package com.talrotix.planner;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Remote catalog calls collected during planning and answered from supplied results. */
public final class RemoteCatalogCalls {

    /** Option name for the pending calls. */
    public static final String CALLS_OPTION = "remote_catalog_calls";

    /** Option name for the results array keyed by a deterministic content key. */
    public static final String RESULTS_OPTION = "remote_catalog_results";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Tables plus any result tables returned by a catalog call. */
    public static final class Result {
        public final List<String> tables;
        public final List<String> resultTables;

        Result(List<String> tables, List<String> resultTables) {
            this.tables = tables;
            this.resultTables = resultTables;
        }
    }

    /** Carries the pending calls as JSON. */
    public static final class NeededException extends RuntimeException {
        private final String calls;

        NeededException(String calls) {
            super("remote catalog calls needed");
            this.calls = calls;
        }

        public String getCalls() {
            return calls;
        }
    }

    private final Map<String, Result> results = new HashMap<>();
    private final Map<String, ObjectNode> needed = new LinkedHashMap<>();

    RemoteCatalogCalls() {
    }

    static RemoteCatalogCalls of(String json) {
        RemoteCatalogCalls calls = new RemoteCatalogCalls();
        if (json == null) return calls;
        try {
            // Expects an array of objects with "key", "tables" and "result_tables". An entry
            // without "key" fails the whole parse through the wrapped RuntimeException.
            for (JsonNode result : MAPPER.readTree(json)) {
                calls.results.put(result.get("key").asText(), new Result(
                    strings(result.get("tables")), strings(result.get("result_tables"))));
            }
        } catch (Exception e) {
            throw new RuntimeException("Unexpected remote_catalog_results: " + json, e);
        }
        return calls;
    }

    private static List<String> strings(JsonNode array) {
        // A missing list reads as empty.
        if (array == null) return Collections.emptyList();
        List<String> values = new ArrayList<>();
        for (JsonNode value : array) values.add(value.asText());
        return values;
    }

    /** Returns a supplied result or queues the exact call as needed. */
    public Result get(String catalog, Map<String, String> options, boolean createTables,
            Map<String, String> connectionOptions) {
        // The call counts as internal when a security token is present or no user name is set.
        boolean internal = connectionOptions.containsKey("internal_security_token")
            || connectionOptions.get("auth_username") == null;
        // This key must match the one sent back in the results. Options pass through a TreeMap so
        // their order does not matter, and only the catalog is uppercased. Example: catalog "hr",
        // options {b=2, a=1}, no table creation, internal gives "HR\n{a=1, b=2}\nfalse\ntrue".
        String key = catalog.toUpperCase(Locale.ROOT)
            + '\n' + new TreeMap<>(options)
            + '\n' + createTables
            + '\n' + internal;
        Result result = results.get(key);
        // A repeated lookup queues the call once. The LinkedHashMap keeps first-seen order.
        if (result == null && !needed.containsKey(key)) {
            ObjectNode call = MAPPER.createObjectNode();
            call.put("key", key);
            call.put("catalog", catalog);
            ObjectNode callOptions = call.putObject("options");
            options.forEach(callOptions::put);
            call.put("create_tables", createTables);
            call.put("internal", internal);
            needed.put(key, call);
        }
        // Null until a matching result has been supplied.
        return result;
    }

    /** Throws all queued calls as one JSON payload, if any are queued. */
    public void throwIfNeeded() {
        if (needed.isEmpty()) return;
        ArrayNode calls = MAPPER.createArrayNode();
        needed.values().forEach(calls::add);
        // Cleared before throwing, so the same calls are not sent twice from this instance.
        needed.clear();
        throw new NeededException(calls.toString());
    }

    /** Looks up a call without creating tables and throws if any call is still needed. */
    public Result call(String catalog, Map<String, String> options,
            Map<String, String> connectionOptions) {
        Result result = get(catalog, options, false, connectionOptions);
        // Throws for any call queued earlier as well, not just this one.
        throwIfNeeded();
        return result;
    }
}
