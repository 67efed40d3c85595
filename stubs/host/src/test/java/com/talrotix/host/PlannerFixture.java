package com.talrotix.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.midadex.Avro;
import com.midadex.protocol.execute_sql_internal_response;
import com.talrotix.planner.TalrotixPlanner;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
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
 * One planner for the whole test run, started as its start class starts it, with the stand-in host serving its
 * metadata from catalog.json: tests send SQL and read the plan it answers.
 */
final class PlannerFixture {
    private static Properties props;
    private static ZContext ctx;

    private PlannerFixture() {
    }

    private static synchronized void start() throws Exception {
        if (props != null) {
            return;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream("../../planner/conf/planner.properties")) {
            p.load(in);
        }
        p.setProperty("temp_directory", Files.createTempDirectory("talrotix").toString());
        try (ServerSocket free = new ServerSocket(0)) {
            p.setProperty("planner.frontend", "tcp://127.0.0.1:" + free.getLocalPort());
        }
        ctx = new ZContext();
        StandInHost.serve(ctx, p, HostCatalog.load(Paths.get("catalog.json")), new AtomicBoolean(true));
        TalrotixPlanner planner = new TalrotixPlanner(p);
        Thread broker = new Thread(() -> {
            try {
                planner.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "planner");
        broker.setDaemon(true);
        broker.start();
        props = p;
    }

    /** Plans one statement with the options a host sends (current schema sales). */
    static execute_sql_internal_response plan(String sql) throws Exception {
        return plan(sql, Map.of());
    }

    static execute_sql_internal_response plan(String sql, Map<String, String> extra) throws Exception {
        start();
        Map<String, String> options = new HashMap<>(Map.of("username", "admin", "password", "", "current_schema", "sales"));
        options.putAll(extra);
        byte[] reply = StandInHost.send(props, sql, options);
        if (reply == null) {
            throw new AssertionError("no answer from the planner for " + sql);
        }
        return Avro.decode(new execute_sql_internal_response(), ByteBuffer.wrap(reply));
    }

    /** Sends request bytes as they are to the planner and decodes its answer. */
    static execute_sql_internal_response planRaw(byte[] request) throws Exception {
        start();
        try (ZContext client = new ZContext()) {
            ZMQ.Socket planner = client.createSocket(SocketType.REQ);
            planner.setReceiveTimeOut(60000);
            planner.connect(props.getProperty("planner.frontend"));
            planner.send(request);
            return Avro.decode(new execute_sql_internal_response(), ByteBuffer.wrap(planner.recv()));
        }
    }

    /** Plans the statement, checks it succeeded and returns the plan. */
    static execute_sql_internal_response planned(String sql) throws Exception {
        return planned(sql, Map.of());
    }

    static execute_sql_internal_response planned(String sql, Map<String, String> extra) throws Exception {
        execute_sql_internal_response plan = plan(sql, extra);
        assertEquals("success", plan.getStatus(), plan.getMessage());
        return plan;
    }

    /** Plans the statement, checks it succeeded with these steps and returns the plan. */
    static execute_sql_internal_response planned(String sql, String... endpoints) throws Exception {
        execute_sql_internal_response plan = planned(sql);
        assertEquals(List.of(endpoints), plan.getRequestTypes());
        return plan;
    }

    /** Plans the statement, checks it succeeded with these steps and returns their decoded requests. */
    static List<JsonNode> plannedRequests(String sql, String... endpoints) throws Exception {
        execute_sql_internal_response plan = planned(sql, endpoints);
        List<JsonNode> requests = new ArrayList<>();
        for (int step = 0; step < endpoints.length; step++) {
            requests.add(request(plan, step));
        }
        return requests;
    }

    /** Plans the statement, checks it failed and returns the planner's error message. */
    static String failure(String sql) throws Exception {
        execute_sql_internal_response plan = plan(sql);
        assertEquals("failure", plan.getStatus());
        return plan.getMessage();
    }

    /** The decoded request of one step of the plan, as JSON. */
    static JsonNode request(execute_sql_internal_response plan, int step) throws Exception {
        return HostCatalog.MAPPER.readTree(HostCatalog.decodeRequest(plan.getRequestTypes().get(step), plan.getRequests().get(step)).toString());
    }

    /** The decoded request of a step of a successful plan. */
    static GenericRecord step(execute_sql_internal_response plan, int step) throws Exception {
        assertEquals("success", plan.getStatus(), plan.getMessage());
        return HostCatalog.decodeRequest(plan.getRequestTypes().get(step), plan.getRequests().get(step));
    }
}
