package com.talrotix.planner;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the replayable SQL for logical views, materialized views and procedures from server metadata.
 *
 * <p>The {@code TABLE PROPERTIES} clause is emitted only when a non-default option is present: chunk size and
 * the two chunk-memory bounds only when given, the TTL only when given and not {@code -1}, and the primary key
 * type only when it is not {@code memory}.
 */
final class DefinitionDdl {

    private static final String CRLF = "\r\n";
    /** The primary key type the server defaults to; it is not emitted. */
    private static final String DEFAULT_PRIMARY_KEY_TYPE = "memory";

    private static final Pattern CHUNK_SIZE = jsonNumber("chunk_size");
    private static final Pattern CHUNK_COLUMN_MAX_MEMORY = jsonNumber("chunk_column_max_memory");
    private static final Pattern CHUNK_MAX_MEMORY = jsonNumber("chunk_max_memory");
    private static final Pattern VRAM = Pattern.compile(
            "\"materialize_on_gpu\"\\s*:\\s*\"true\"", Pattern.CASE_INSENSITIVE);
    /** The request JSON carries a {@code "ttl"} key only when one was given. */
    private static final Pattern TTL_GIVEN = Pattern.compile(
            "\"ttl\"\\s*:\\s*", Pattern.CASE_INSENSITIVE);
    // One side of a KEY = VALUE term: a double- or single-quoted string, or a bare run containing no quote
    // and no '='.
    private static final String ASSIGNMENT_PART = "\\s*(?:\"[^\"]*\"|'[^']*'|[^\"'=]+)\\s*";
    private static final String ASSIGNMENT = "(?:" + ASSIGNMENT_PART + "=" + ASSIGNMENT_PART + ")";

    /**
     * A {@code USING TABLE PROPERTIES (key = value, ...)} clause, anchored on the {@code key = value}
     * assignments.
     */
    static final Pattern USING_TABLE_PROPERTIES = Pattern.compile(
            "\\bUSING\\s+TABLE\\s+PROPERTIES\\s*\\(" + ASSIGNMENT + "(?:," + ASSIGNMENT + ")*" + "\\)",
            Pattern.CASE_INSENSITIVE);

    /**
     * A block comment containing a {@code KI_HINT_} token; comments opening with {@code /*+} are not matched.
     */
    private static final Pattern KI_HINT_BLOCK = Pattern.compile(
            "/\\*(?!\\+)[^*]*?\\bKI_HINT_[\\s\\S]*?\\*/", Pattern.CASE_INSENSITIVE);

    /** The leading query keyword a hint follows. */
    private static final Pattern LEADING_KEYWORD = Pattern.compile("^\\s*(SELECT|WITH)\\b", Pattern.CASE_INSENSITIVE);

    private DefinitionDdl() {}

    /** A numeric JSON option, optionally quoted, captured as an integer group. */
    private static Pattern jsonNumber(String key) {
        // Only the leading digits are captured, from the first occurrence of the key. A negative
        // or non-numeric value does not match, so that option is omitted. The quote before the key
        // keeps chunk_max_memory from matching inside chunk_column_max_memory.
        return Pattern.compile("\"" + key + "\"\\s*:\\s*\"?(\\d+)", Pattern.CASE_INSENSITIVE);
    }

    // ---- views ---------------------------------------------------------------------------------

    /** {@code CREATE VIEW <qname> AS <body>;} */
    static String logicalView(String qualifiedName, String body) {
        return "CREATE VIEW " + quotedName(qualifiedName) + CRLF + " AS " + body + ";";
    }

    /**
     * The replayable materialized-view DDL:
     * <ul>
     *   <li>{@code TEMP} when {@code is_view_persisted} is {@code false};
     *   <li>{@code VRAM} when the request sets {@code materialize_on_gpu} to {@code true};
     *   <li>the {@code REFRESH} clause ({@link #refreshOptions}), always emitted;
     *   <li>{@code AS <body>};
     *   <li>{@code USING TABLE PROPERTIES} only for non-defaults ({@link #tableProperties}).
     * </ul>
     */
    static String materializedView(String qualifiedName, Map<String, String> info, String requestJson, String body) {
        // A null request is treated as empty JSON, so VRAM, TTL and every JSON-driven table
        // property are left out.
        String json = requestJson == null ? "" : requestJson;
        StringBuilder sb = new StringBuilder("CREATE ");
        // Only an explicit "false" makes the view TEMP. A missing key leaves it persisted.
        if ("false".equalsIgnoreCase(info.get("is_view_persisted"))) sb.append("TEMP ");
        if (VRAM.matcher(json).find()) sb.append("VRAM ");
        sb.append("MATERIALIZED VIEW ").append(quotedName(qualifiedName)).append(CRLF);
        // REFRESH sits between the name and AS.
        sb.append(refreshOptions(info));
        sb.append(" AS ").append(body);
        sb.append(tableProperties(info, json));
        return sb.append(";").toString();
    }

    // ---- refresh clause --------------------------------------------------------------------------

    /**
     * The view's REFRESH clause: {@code REFRESH OFF} (manual), {@code REFRESH ON CHANGE},
     * {@code REFRESH ON QUERY}, or {@code REFRESH EVERY <n> <unit>} with optional quoted
     * {@code STARTING AT}/{@code STOP AFTER} for a periodic refresh.
     *
     * <p>The periodic {@code refresh_period} is in seconds; a positive multiple of 60 is re-expressed in the
     * largest whole unit (minutes, hours or days).
     */
    static String refreshOptions(Map<String, String> info) {
        // The clause always starts on a new line. For an unrecognized method it holds only the
        // REFRESH keyword.
        StringBuilder sb = new StringBuilder(CRLF).append("REFRESH ");
        String method = nz(info.get("refresh_method"));
        switch (method) {
            case "manual":
                sb.append("OFF");
                break;
            case "on_change":
                sb.append("ON CHANGE");
                break;
            case "on_query":
                sb.append("ON QUERY");
                break;
            case "periodic":
                long seconds = parseSeconds(info.get("refresh_period"));
                // A positive multiple of 60 is rewritten in the largest whole unit. For example,
                // 7200 gives 120 minutes, which gives "EVERY 2 HOURS", and 86400 gives "EVERY 1
                // DAY". A zero, negative or non-multiple value such as 90 stays "EVERY 90
                // SECONDS".
                if (seconds > 0 && seconds % 60 == 0) {
                    long minutes = seconds / 60;
                    if (minutes % 60 == 0) {
                        long hours = minutes / 60;
                        if (hours % 24 == 0) {
                            sb.append(every(hours / 24, "DAY", false));
                        } else {
                            sb.append(every(hours, "HOUR", false));
                        }
                    } else {
                        sb.append(every(minutes, "MINUTE", true));
                    }
                } else {
                    sb.append(every(seconds, "SECOND", true));
                }
                if (!nz(info.get("refresh_start_time")).isEmpty()) {
                    sb.append(" STARTING AT '").append(info.get("refresh_start_time")).append("'");
                }
                if (!nz(info.get("refresh_stop_time")).isEmpty()) {
                    sb.append(" STOP AFTER '").append(info.get("refresh_stop_time")).append("'");
                }
                break;
            default:
                break; // unrecognized/absent method: no refresh mode is appended
        }
        return sb.toString();
    }

    private static String every(long n, String unit, boolean pluralUnlessOne) {
        // Hours and days are reached only with n of at least 1, so both rules agree there. The
        // pluralUnlessOne rule matters for seconds and minutes, where 0 reads "0 SECONDS".
        boolean plural = pluralUnlessOne ? n != 1 : n > 1;
        return "EVERY " + n + " " + unit + (plural ? "S" : "");
    }

    /** Parses a seconds value; a missing value gives 0. */
    private static long parseSeconds(String value) {
        try {
            // The cast truncates a fractional period, so "90.7" becomes 90 seconds. Surrounding
            // whitespace is trimmed before parsing.
            return value == null ? 0L : (long) Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0L; // malformed -> 0
        }
    }

    // ---- table properties ------------------------------------------------------------------------

    /**
     * The {@code USING TABLE PROPERTIES} clause carrying the non-default options, or empty when there are
     * none: chunk size and chunk-memory bounds, TTL, a non-{@code memory} primary key type,
     * {@code load_vectors_policy}, {@code build_pk_index_policy}, and a compression codec other than
     * {@code none}.
     */
    static String tableProperties(Map<String, String> info, String json) {
        // The TreeSet sorts by the full string, including the leading line break and indent. The
        // uppercase CHUNK and TTL entries therefore come before the lowercase keys, and identical
        // entries collapse into one.
        Set<String> props = new TreeSet<>(); // sorted -> stable regeneration
        Matcher m;
        if ((m = CHUNK_SIZE.matcher(json)).find()) props.add("\r\n    CHUNK SIZE = " + m.group(1));
        if ((m = CHUNK_COLUMN_MAX_MEMORY.matcher(json)).find()) {
            props.add("\r\n    CHUNK COLUMN MAX MEMORY = " + m.group(1));
        }
        if ((m = CHUNK_MAX_MEMORY.matcher(json)).find()) {
            props.add("\r\n    CHUNK MAX MEMORY = " + m.group(1));
        }
        // TTL only when one was given and it is not the never-expire value -1.
        String ttl = nz(info.get("table_ttl"));
        // The JSON only says whether a TTL was requested; the value itself comes from table_ttl in
        // the metadata.
        if (TTL_GIVEN.matcher(json).find() && !ttl.isEmpty() && !ttl.equals("-1")) {
            props.add("\r\n    TTL = " + ttl);
        }

        String pkType = nz(info.get("primary_key_type"));
        if (!pkType.isEmpty() && !pkType.equalsIgnoreCase(DEFAULT_PRIMARY_KEY_TYPE)) {
            props.add("\r\n    primary_key_type = '" + pkType + "'");
        }
        String vectors = jsonOption(json, "load_vectors_policy");
        if (!vectors.isEmpty()) {
            props.add("\r\n    load_vectors_policy = '" + vectors.toLowerCase() + "'");
        }
        String pkIndex = jsonOption(json, "build_pk_index_policy");
        if (!pkIndex.isEmpty()) {
            props.add("\r\n    build_pk_index_policy = '" + pkIndex.toLowerCase() + "'");
        }
        String codec = nz(info.get("compression_codec"));
        if (!codec.isEmpty() && !codec.equalsIgnoreCase("none")) {
            props.add("\r\n    compression_codec = '" + codec + "'");
        }
        // Each entry carries its own line break and indent, so joining on a bare comma puts one
        // property per line.
        return props.isEmpty() ? "" : "\r\nUSING TABLE PROPERTIES (" + String.join(",", props) + "\r\n)";
    }

    /** A quoted property value inside the JSON, e.g. {@code "key":"value"}. */
    private static String jsonOption(String json, String key) {
        // The key is inserted into the regex unescaped, so it must contain no regex
        // metacharacters. The value stops at the first double quote.
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"",
                Pattern.CASE_INSENSITIVE).matcher(json);
        return m.find() ? m.group(1) : "";
    }

    // ---- procedures ----------------------------------------------

    /**
     * {@code CREATE PROCEDURE <qname> (<args>) [LANGUAGE <lang>] BEGIN <body> END} plus the optional
     * {@code EXECUTE EVERY n SECONDS [STARTING AT ..] [STOP AFTER ..]} and
     * {@code WITH OPTIONS (EXECUTE AS = '...')} clauses. The language is emitted only for a procedural
     * procedure that names one.
     */
    static String procedure(String qualifiedName, Map<String, String> info, Map<String, String> createOptions,
                            String body) {
        StringBuilder sb = new StringBuilder("CREATE PROCEDURE ").append(quotedName(qualifiedName));
        sb.append(parameters(createOptions));
        // A language is written only when is_procedural is "true" and procedure_language is
        // non-empty.
        if ("true".equalsIgnoreCase(createOptions.get("is_procedural"))
                && !nz(createOptions.get("procedure_language")).isEmpty()) {
            sb.append(" LANGUAGE ").append(createOptions.get("procedure_language"));
        }
        // Procedure text uses LF line ends, while the view DDL uses CRLF.
        sb.append("\nBEGIN\n").append(body).append("\nEND");
        // A schedule is emitted when execute_interval is present; start/stop only when populated.
        String interval = info.get("execute_interval");
        // Any non-null interval, including an empty one, emits the schedule verbatim. Start and
        // stop are added only when they are non-empty.
        if (interval != null) {
            sb.append("\nEXECUTE EVERY ").append(interval).append(" SECONDS");
            if (!nz(info.get("execute_start_time")).isEmpty()) {
                sb.append("\nSTARTING AT '").append(info.get("execute_start_time")).append("'");
            }
            if (!nz(info.get("execute_stop_time")).isEmpty()) {
                sb.append("\nSTOP AFTER '").append(info.get("execute_stop_time")).append("'");
            }
        }
        if (!nz(info.get("execute_as")).isEmpty()) {
            sb.append("\nWITH OPTIONS (EXECUTE AS  = '").append(info.get("execute_as")).append("')");
        }
        return sb.append(";\n").toString();
    }

    /**
     * The {@code ([mode] name type, ...)} argument list from the parallel {@code param_names},
     * {@code param_types} and optional {@code param_modes} lists, or empty when there are no names. An
     * {@code IN} mode is not written out.
     *
     * @throws IllegalStateException when the list sizes disagree
     */
    static String parameters(Map<String, String> createOptions) {
        List<String> names = splitTopLevel(createOptions.get("param_names"));
        if (names.isEmpty()) return "";
        List<String> types = splitTopLevel(createOptions.get("param_types"));
        List<String> modes = splitTopLevel(createOptions.get("param_modes"));
        // The mode list may be absent entirely. When it is present, it must pair one to one with
        // the names, just as the types must.
        if (types.size() != names.size() || (!modes.isEmpty() && modes.size() != names.size())) {
            throw new IllegalStateException("procedure parameter metadata is inconsistent: names=" + names
                    + " types=" + types + " modes=" + modes);
        }
        List<String> params = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            // A blank mode entry behaves like IN and writes no prefix.
            String mode = modes.isEmpty() ? "" : modes.get(i); // no modes: no mode prefix
            if (!mode.isEmpty() && !mode.equalsIgnoreCase("IN")) {
                params.add(mode + " " + names.get(i) + " " + types.get(i));
            } else {
                params.add(names.get(i) + " " + types.get(i));
            }
        }
        return " (" + String.join(", ", params) + ")";
    }

    /** Split a comma list that may contain nested parens; commas inside parens do not split. */
    static List<String> splitTopLevel(String csv) {
        List<String> out = new ArrayList<>();
        if (csv == null || csv.trim().isEmpty()) return out;
        // Commas split only at depth 0. For example, "a INT, b DECIMAL(10,2)" gives ["a INT", "b
        // DECIMAL(10,2)"]. Empty segments are kept, so "a,,b" gives three entries.
        int depth = 0;
        int start = 0;
        for (int i = 0; i < csv.length(); i++) {
            char c = csv.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) {
                out.add(csv.substring(start, i).trim());
                start = i + 1;
            }
        }
        out.add(csv.substring(start).trim());
        return out;
    }

    // ---- hints ---------------------------------------------------------------------------------

    /**
     * Return {@code regenerated} with the distinct {@code KI_HINT_} block comments of {@code storedBody}
     * inserted right after its leading {@code SELECT}/{@code WITH}, or in front when there is none.
     */
    static String reattachHints(String storedBody, String regenerated) {
        // Identical hint comments are kept once, in the order of their first appearance in the
        // stored body.
        Set<String> hints = new LinkedHashSet<>(); // distinct verbatim hints, stored order
        Matcher m = KI_HINT_BLOCK.matcher(storedBody);
        while (m.find()) {
            hints.add(m.group());
        }
        if (hints.isEmpty()) return regenerated;
        String block = String.join(" ", hints);
        Matcher lead = LEADING_KEYWORD.matcher(regenerated);
        if (lead.find()) {
            return regenerated.substring(0, lead.end()) + " " + block + regenerated.substring(lead.end());
        }
        return block + " " + regenerated; // no leading keyword to anchor; prepend
    }

    // ---- shared helpers --------------------------------------------------------------------------

    /** Quote a possibly-qualified {@code schema.Name} -> {@code "schema"."Name"}, split at the first dot. */
    static String quotedName(String qualifiedName) {
        // Only the first dot separates schema from name. For example, "s.a.b" gives "s"."a.b", and
        // any embedded double quote is doubled by quote.
        int dot = qualifiedName.indexOf('.');
        if (dot < 0) return quote(qualifiedName);
        return quote(qualifiedName.substring(0, dot)) + "." + quote(qualifiedName.substring(dot + 1));
    }

    private static String quote(String part) {
        return "\"" + part.replace("\"", "\"\"") + "\"";
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
