// Stand-in for the database server that drives the planner: answers the planner's metadata requests from a
// catalog file, sends SQL statements to the planner and prints the plans it returns.
package com.talrotix.host;

import com.midadex.Avro;
import com.midadex.protocol.execute_sql_internal_request;
import com.midadex.protocol.execute_sql_internal_response;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.avro.generic.GenericRecord;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * Usage: {@code StandInHost <planner.properties> <catalog.json> [option=value ...] [SQL]}. Without SQL on the command
 * line each non-empty line of stdin is one statement. The options go with each statement (default username=admin,
 * password empty; e.g. current_schema=sales).
 */
public final class StandInHost {
    private StandInHost() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: StandInHost <planner.properties> <catalog.json> [option=value ...] [SQL]");
            System.exit(2);
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            props.load(in);
        }
        HostCatalog catalog = HostCatalog.load(Paths.get(args[1]));
        Map<String, String> options = new HashMap<>();
        options.put("username", "admin");
        options.put("password", "");
        StringBuilder sql = new StringBuilder();
        for (int i = 2; i < args.length; i++) {
            if (sql.length() == 0 && args[i].matches("[A-Za-z_][\\w.-]*=.*")) {
                options.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
            } else {
                sql.append(sql.length() == 0 ? "" : " ").append(args[i]);
            }
        }

        try (ZContext ctx = new ZContext()) {
            AtomicBoolean running = new AtomicBoolean(true);
            Thread server = serve(ctx, props, catalog, running);
            try {
                if (sql.length() > 0) {
                    plan(props, sql.toString(), options);
                } else {
                    BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                    for (String line = stdin.readLine(); line != null; line = stdin.readLine()) {
                        if (!line.isBlank()) {
                            plan(props, line, options);
                        }
                    }
                }
            } finally {
                running.set(false);
                server.join();
            }
        }
    }

    /** Answers the planner's metadata requests from the catalog on its own thread while running is set. */
    static Thread serve(ZContext ctx, Properties props, HostCatalog catalog, AtomicBoolean running) {
        ZMQ.Socket metadata = ctx.createSocket(SocketType.REP);
        metadata.setReceiveTimeOut(200);
        metadata.bind(metadataAddress(props));
        Thread server = new Thread(() -> {
            while (running.get()) {
                byte[] request = metadata.recv();
                if (request != null) {
                    try {
                        metadata.send(catalog.reply(request));
                    } catch (Exception e) {
                        throw new IllegalStateException("Cannot encode the metadata reply", e);
                    }
                }
            }
        }, "metadata");
        server.setDaemon(true);
        server.start();
        return server;
    }

    /** The address MetadataUtils connects to; JeroMQ turns an ipc name into a loopback port by its hash, so the text must match. */
    static String metadataAddress(Properties props) {
        String tempDirectory = props.get("temp_directory").toString();
        tempDirectory = tempDirectory.replace("${gaia.persist_directory}", props.getProperty("persist_directory"));
        return "ipc:///" + tempDirectory + "/midadex_metadata_proxy_0";
    }

    /**
     * Sends one statement to the planner's frontend; null when it gives no answer in time. Each statement connects from
     * a context of its own, as MetadataUtils does: a new REQ socket of a long-lived context now and then waits out the
     * 30 s handshake interval before its connection comes up.
     */
    static byte[] send(Properties props, String sql, Map<String, String> options) throws Exception {
        String frontend = props.getProperty("planner.frontend", "tcp://127.0.0.1:5570");
        int timeout = Integer.parseInt(props.getProperty("sql.planner.timeout", "60"));
        try (ZContext ctx = new ZContext()) {
            ZMQ.Socket planner = ctx.createSocket(SocketType.REQ);
            planner.setReceiveTimeOut(timeout * 1000);
            planner.connect(frontend);
            planner.send(Avro.encode(new execute_sql_internal_request(sql, new HashMap<>(options))).array());
            return planner.recv();
        }
    }

    private static void plan(Properties props, String sql, Map<String, String> options) throws Exception {
        System.out.println("SQL: " + sql);
        byte[] reply = send(props, sql, options);
        if (reply == null) {
            System.out.println("No response from the planner at " + props.getProperty("planner.frontend", "tcp://127.0.0.1:5570"));
            return;
        }
        execute_sql_internal_response response = new execute_sql_internal_response();
        try {
            Avro.decode(response, ByteBuffer.wrap(reply));
        } catch (Exception e) {
            // The worker answers a failure outside planning with plain text.
            System.out.println(new String(reply, StandardCharsets.UTF_8));
            return;
        }
        System.out.println("status: " + response.getStatus());
        System.out.println("message: " + response.getMessage());
        System.out.println("statement kind: " + response.getOptions().getOrDefault("statement_kind", ""));
        List<String> endpoints = response.getRequestTypes();
        for (int i = 0; i < endpoints.size(); i++) {
            System.out.println("step " + i + ": " + endpoints.get(i));
            // The planner sends dependencies only for EXPLAIN and parallel plans.
            System.out.println("  dependencies: " + (i < response.getRequestDependency().size()
                    ? response.getRequestDependency().get(i) : "not sent"));
            System.out.println("  options: " + response.getRequestOptions().get(i));
            // The work tables the host clears once the step has run.
            System.out.println("  clears: " + (i < response.getLastUseWorktbls().size() ? response.getLastUseWorktbls().get(i) : "[]"));
            ByteBuffer request = response.getRequests().get(i);
            String text = request.remaining() + " bytes";
            try {
                GenericRecord decoded = HostCatalog.decodeRequest(endpoints.get(i), request);
                if (decoded != null) {
                    text = decoded.toString();
                    text = HostCatalog.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(HostCatalog.MAPPER.readTree(text));
                }
            } catch (Exception e) {
                // The byte count, or the record's own text where it is no JSON, stands.
            }
            System.out.println("  request: " + text.replace("\n", "\n  "));
        }
    }
}
