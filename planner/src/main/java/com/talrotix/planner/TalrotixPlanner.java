/*
 * Runs a request broker between a ROUTER socket bound for hosts and a ROUTER socket on an
 * in-process endpoint, with worker threads that share the broker's ZeroMQ context, properties and
 * running flag. main loads the properties, registers stop() as a shutdown hook and calls run().
 * run() binds both sockets, starts the daemon workers and then stays in broker() until the flag
 * clears or polling fails. broker() keeps a queue of free worker identities and a map from
 * generated request ids to host identities, so each worker reply goes back to the host that asked.
 */
package com.talrotix.planner;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZFrame;
import org.zeromq.ZMQ;
import org.zeromq.ZMsg;

/**
 * Starts the planner: loads the properties file named on the command line, starts the workers on
 * {@code inproc://planner_endpoint} and brokers requests from the host-facing frontend to the free workers.
 *
 * <p>Frontend (ROUTER): the host sends {@code [payload]} from a REQ socket (or {@code ["", payload]} from a
 * DEALER) and gets {@code ["", response]} back. Backend (ROUTER): worker {@code [id,"READY"]}, broker
 * {@code [id,"WORK",requestId,payload]}, worker {@code [id,"RESPONSE",requestId,bytes]}.
 */
public final class TalrotixPlanner {
    private static final Logger log = LogManager.getLogger(TalrotixPlanner.class);

    static final String BACKEND = "inproc://planner_endpoint";
    static final String FRONTEND_KEY = "planner.frontend";
    static final String DEFAULT_FRONTEND = "tcp://127.0.0.1:5570";
    static final String WORKERS_KEY = "planner.workers";

    /**
     * Read for the frontend address and worker count, and passed unchanged to every worker.
     */
    private final Properties props;
    /**
     * Shared with every worker; stop() clears it and both the broker loop and the workers read it.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);

    public TalrotixPlanner(Properties props) {
        this.props = props;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: TalrotixPlanner <planner.properties>");
            System.exit(2);
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            props.load(in);
        }
        TalrotixPlanner planner = new TalrotixPlanner(props);
        // On JVM shutdown the hook only clears the flag; the broker loop sees it within one 200 ms
        // poll and returns, and leaving the try block in run() closes the context.
        Runtime.getRuntime().addShutdownHook(new Thread(planner::stop));
        planner.run();
    }

    public void stop() {
        running.set(false);
    }

    /** Runs the broker until {@link #stop()} is called; then closes the context, which ends the workers. */
    public void run() throws Exception {
        // Closing the context here also closes both sockets and ends the workers' sockets, which
        // is how the workers stop.
        try (ZContext ctx = new ZContext()) {
            ZMQ.Socket frontend = ctx.createSocket(SocketType.ROUTER);
            ZMQ.Socket backend = ctx.createSocket(SocketType.ROUTER);
            // Bound before any worker thread starts, so the endpoint exists when the workers
            // connect to BACKEND.
            backend.bind(BACKEND);
            String frontendAddress = props.getProperty(FRONTEND_KEY, DEFAULT_FRONTEND);
            frontend.bind(frontendAddress);

            // Defaults to 2 and throws NumberFormatException on a non-numeric value; with 0, no
            // worker ever reports, the idle queue stays empty and host requests are never read.
            int count = Integer.parseInt(props.getProperty(WORKERS_KEY, "2"));
            for (int i = 0; i < count; i++) {
                Thread t = new Thread(new TalrotixPlannerWorker(running, "worker-" + i, ctx, props),
                        "planner-worker-" + i);
                // Daemon threads do not keep the JVM alive once the main thread returns from
                // run().
                t.setDaemon(true);
                t.start();
            }
            log.info("Planner started " + count + " workers; frontend at " + frontendAddress);
            broker(ctx, frontend, backend);
            log.info("Planner stopping");
        }
    }

    private void broker(ZContext ctx, ZMQ.Socket frontend, ZMQ.Socket backend) {
        // FIFO of free worker identities: add() appends at the tail and poll() takes the head, so
        // the worker free the longest gets the next job.
        Deque<String> idle = new ArrayDeque<>();
        // Request id to host routing identity, so a RESPONSE can be sent to the host that sent the
        // request.
        Map<String, byte[]> clients = new HashMap<>();
        long nextRequest = 0;
        try (ZMQ.Poller backendOnly = ctx.createPoller(1); ZMQ.Poller both = ctx.createPoller(2)) {
            backendOnly.register(backend, ZMQ.Poller.POLLIN);
            both.register(backend, ZMQ.Poller.POLLIN);
            // The backend is registered first in both pollers, so index 0 is the backend whichever
            // poller is used.
            int frontIndex = both.register(frontend, ZMQ.Poller.POLLIN);
            while (running.get() && !Thread.currentThread().isInterrupted()) {
                // Take host requests only while a worker is free.
                ZMQ.Poller items = idle.isEmpty() ? backendOnly : both;
                // With no free worker the frontend is not polled at all; host requests wait queued
                // in ZeroMQ until a worker is free.
                int front = idle.isEmpty() ? -1 : frontIndex;
                // A negative result (for example after the context is closed or the thread is
                // interrupted) ends the loop; a timeout returns 0 and just rechecks the flag.
                if (items.poll(200) < 0) {
                    break;
                }
                if (items.pollin(0)) {
                    ZMsg msg = ZMsg.recvMsg(backend);
                    String worker = msg.popString();
                    String type = msg.popString();
                    if ("RESPONSE".equals(type)) {
                        // The third frame is the request id; removing it keeps the map from
                        // growing, and an id with no entry leaves client null so the body is
                        // dropped.
                        byte[] client = clients.remove(msg.popString());
                        ZFrame body = msg.pop();
                        if (client != null) {
                            ZMsg reply = new ZMsg();
                            reply.add(client);
                            // The empty delimiter frame rebuilds the envelope a REQ socket
                            // expects, giving the host ["", response].
                            reply.add(new byte[0]);
                            reply.add(body);
                            reply.send(frontend);
                        }
                    }
                    // Any backend message (READY or RESPONSE) marks the sender free again.
                    idle.add(worker);
                    msg.destroy();
                }
                if (front >= 0 && items.pollin(front)) {
                    ZMsg msg = ZMsg.recvMsg(frontend);
                    // The first frame is the identity the ROUTER added; pollLast takes the
                    // payload, so both [payload] from a REQ (after its empty frame) and ["",
                    // payload] from a DEALER yield the same body.
                    byte[] client = msg.pop().getData();
                    ZFrame body = msg.pollLast();
                    // Ids are "request-0", "request-1", ... from a long counter.
                    String requestId = "request-" + nextRequest++;
                    clients.put(requestId, client);
                    ZMsg work = new ZMsg();
                    // Safe to poll here because the frontend is only read when idle was non-empty
                    // at the start of this pass.
                    work.add(idle.poll());
                    work.add("WORK");
                    work.add(requestId);
                    work.add(body);
                    work.send(backend);
                    msg.destroy();
                }
            }
        }
    }
}
