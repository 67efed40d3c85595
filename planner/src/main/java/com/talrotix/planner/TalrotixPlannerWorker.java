/*
 * Runs a ZeroMQ worker loop that takes planning requests from an in-process DEALER socket, turns
 * each into a serialized plan and sends the bytes back tagged with the request id. run() connects,
 * may warm up the planner with a dummy query, announces READY, then handles WORK messages until
 * the shared running flag is cleared or the thread is interrupted. Each payload passes through
 * avroRequestHandler, then sqlHandler, then TalrotixQueryPlanner; exceptions and assertion errors
 * on that path become an Avro-encoded failure response instead of being thrown. The planner and
 * currentJobId are per-worker state reused across requests, which is why a worker handles one
 * request at a time.
 */
package com.talrotix.planner;

import com.google.common.base.Throwables;
import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.execute_sql_internal_request;
import com.midadex.protocol.execute_sql_internal_response;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zeromq.ZContext;
import org.zeromq.ZFrame;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;
import org.zeromq.ZMsg;

// Talrotix Query planner
class TalrotixPlannerWorker implements Runnable {
    public static final Logger log = LogManager.getLogger(TalrotixPlannerWorker.class.getName());

    /**
     * Static, so all workers in the JVM share it. While it is false, as it starts,
     * preloadClassesWithDummyQuery does nothing; after a preload it is set back to false.
     */
    private static boolean PRELOAD = false;

    /**
     * Created once per worker and reused for every request; sqlHandler calls setQueryWithOptions
     * before getExecutionPlan each time.
     */
    private final TalrotixQueryPlanner queryPlanner;

    ZContext ctxt;
    /**
     * Used as the DEALER socket identity and in log lines.
     */
    String workerId;
    /**
     * Shared stop flag; the receive loop checks it between messages.
     */
    AtomicBoolean running;
    /**
     * Filled from the current_job_id option so run() can log it after the request; an empty string
     * means no job id was given.
     */
    String currentJobId = "";

    // Constructor
    public TalrotixPlannerWorker(AtomicBoolean running, String workerId,
            ZContext ctxt, Properties defaultProps) throws MidaDexException {
        // Create the query planner
        queryPlanner = new TalrotixQueryPlanner(defaultProps);

        this.ctxt = ctxt;
        this.workerId = workerId;
        this.running = running;
    }

    // Function that handles the failed response
    byte[] getFailureResponse(String errorMessage) {
        // Every response field gets an empty value, so only status, message and isExplain carry
        // content.
        try {
            // Create an empty response object with a failure message
            execute_sql_internal_response sqlResponse = new execute_sql_internal_response();

            // Create dummy parameters to serialize
            ArrayList<java.nio.ByteBuffer> requestList = new ArrayList<>();
            ArrayList<String> requestTypes = new ArrayList<>();
            ArrayList<Map<String, String>> requestOptions = new ArrayList<>();
            List<List<String>> clearTblsList = new ArrayList<>();
            ArrayList<List<Integer>> dependencyList = new ArrayList<List<Integer>>();
            ArrayList<String> outputColumnNames = new ArrayList<>();
            ArrayList<String> outputColumnTypes = new ArrayList<>();
            ArrayList<String> dynamicParamTypes = new ArrayList<>();
            java.nio.ByteBuffer outputColumnNullable = java.nio.ByteBuffer.allocate(1);

            // Populate the dummy response
            sqlResponse.setStatus("failure");
            sqlResponse.setRequests(requestList);
            sqlResponse.setRequestTypes(requestTypes);
            sqlResponse.setRequestOptions(requestOptions);
            sqlResponse.setRequestDependency(dependencyList);
            sqlResponse.setOutputColumnTypes(outputColumnTypes);
            sqlResponse.setOutputColumnNames(outputColumnNames);
            sqlResponse.setOutputColumnNullable(outputColumnNullable);
            sqlResponse.setDynamicParamTypes(dynamicParamTypes);
            sqlResponse.setMessage(errorMessage != null ? errorMessage : "Unknown error");
            sqlResponse.setIsExplain("false");
            sqlResponse.setLastUseWorktbls(clearTblsList);
            sqlResponse.setCacheMode("");
            sqlResponse.setObjectsUsed(new HashMap<String, com.midadex.protocol.base_table_info>());
            sqlResponse.setNewBaseTables(new ArrayList<String>());
            sqlResponse.setWarnings(new ArrayList<String>());
            sqlResponse.setOptions(new HashMap<String, String>());

            // Return an array of bytes constructed from the serialized response
            return Avro.encode(sqlResponse).array();
        } catch (Exception e) {
            // If encoding itself fails, the caller gets the plain bytes of this text rather than
            // an Avro record, in the platform default charset.
            String msg = "Avro encoding failed";
            log.error(msg, e);
            return msg.getBytes();
        }
    }

    // Function that handles requests to parse/plan
    public byte[] sqlHandler(String query, Map<String, String> optionsMap) {
        // The planner is stateful: getExecutionPlan plans whatever setQueryWithOptions last
        // stored, so the two calls must stay in this order.
        try {
            log.debug("QUERY: \n" + query);

            // Initialize the query planner with the query and the options map
            queryPlanner.setQueryWithOptions(query, optionsMap);
            log.debug("Query planner initialized successfully");

            // Get a logical plan for the given query and serialize the results
            byte[] logicalPlan = queryPlanner.getExecutionPlan();
            log.debug("Query plan generated successfully");

            // On success the planner's bytes are returned unchanged, with no status wrapper.
            return logicalPlan;
        } catch (Exception | AssertionError e) {
            // Extract the root cause of the error and log it
            Throwable rootCause = Throwables.getRootCause(e);

            // Prefers the deepest cause's message, and falls back to the outer throwable's message
            // when the root cause has none.
            String errorMessage = (rootCause != null && rootCause.getMessage() != null)
                    ? rootCause.getMessage()
                    : e.getMessage();

            if (errorMessage != null && errorMessage.indexOf("Was expecting one of:") > 0)
                errorMessage = errorMessage.substring(0, errorMessage.indexOf("Was expecting one of:"));

            // Both messages were null, so the stack trace goes to stderr before a generic text is
            // used.
            if (errorMessage == null) {
                e.printStackTrace();
                errorMessage = "Unexpected planner error";
            }

            // Include the stack trace only when debug logging is enabled
            if (log.isDebugEnabled())
                log.error(errorMessage, e);
            else
                log.error(errorMessage);

            // Return a failure response
            return getFailureResponse("SqlEngine: " + errorMessage);
        }
    }

    // Function that understands Avro-serialized requests
    public byte[] avroRequestHandler(byte[] raw_req) {
        Map<String, String> optionsMap = new HashMap<>();
        String userRequest;
        // Cleared first, so a request without current_job_id, or one that fails to decode, does
        // not log the previous request's job id.
        currentJobId = "";

        // The whole decode sits in this try, so a malformed buffer, or a null query whose length()
        // call then throws, comes back as a failure response.
        try {
            // Convert the raw_req to Avro and construct the request object
            java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(raw_req);
            execute_sql_internal_request decodedReq = new execute_sql_internal_request();
            Avro.decode(decodedReq, buf);

            // Get the message contents
            userRequest = decodedReq.getQuery();

            // Request options; remember the job id if one is given
            optionsMap = decodedReq.getOptions();
            // Options may be absent, in which case the null map is passed on to sqlHandler as it
            // is.
            if (optionsMap != null) {
                if (optionsMap.containsKey("current_job_id")) {
                    currentJobId = optionsMap.get("current_job_id");
                }
            }

            // Log the request size
            log.debug("Message received; length: " + userRequest.length());
        } catch (Exception e) {
            // Return failure response in case of any processing failure
            // Extract the cause of the error and log it
            String errorMessage = e.getCause() != null
                    ? e.getCause().getMessage()
                    : e.getMessage();

            log.error(Thread.currentThread().getName() + ":Avro decoding error: " + errorMessage);

            // Unlike sqlHandler's failures, this message has no "SqlEngine: " prefix; a null
            // message becomes "Unknown error".
            return getFailureResponse(errorMessage);
        }

        // Called outside the try, so planning errors are reported by sqlHandler's own catch rather
        // than as decoding errors.
        return sqlHandler(userRequest, optionsMap);
    }

    private synchronized void preloadClassesWithDummyQuery() {
        if (PRELOAD) {
            log.debug("Preloading classes");

            Map<String, String> opts = new HashMap<String, String>();
            opts.put("preload_request", "true");
            // Feeds a trivial query, marked with preload_request=true, through the normal handler,
            // so the decode and planning code runs once before real work arrives; the returned
            // bytes are discarded.
            execute_sql_internal_request request = new execute_sql_internal_request(
                    "select 1", opts);
            try {
                avroRequestHandler(Avro.encode(request).array());
            } catch (Exception e) {
                log.error(Thread.currentThread().getName() + ":Preloading error: " + e.getMessage());
            }
            // Reset whether or not the dummy query succeeded, so it is not retried.
            PRELOAD = false;

            log.debug("Preloading done");
        }
    }

    @Override
    public void run() {

        // ZMQ socket
        try (ZMQ.Socket socket = ctxt.createSocket(ZMQ.DEALER)) {
            // Set identity for the worker
            socket.setIdentity(workerId.getBytes());

            // The identity must be set before connect for the peer to route replies by workerId,
            // and an inproc endpoint only reaches a socket bound on the same ZContext.
            socket.connect("inproc://planner_endpoint");

            // Small delay to ensure connection is established
            try {
                // If interrupted here, the worker restores the interrupt flag and returns without
                // ever sending READY.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }

            log.info("Query planner worker started accepting sql requests");

            // Preload classes by sending a dummy query request
            preloadClassesWithDummyQuery();

            // Send ready message
            ZMsg readyMsg = new ZMsg();
            // Sent after preloading, so the warm-up has finished before the peer sees the worker
            // as available; a failed send is only logged and the loop still starts.
            readyMsg.add("READY");
            try {
                readyMsg.send(socket, false);
                log.debug("Worker " + workerId + " sent ready message");
            } catch (ZMQException e) {
                log.error("Failed to send ready message: " + e.getMessage());
            }

            // The flag and the interrupt status are checked once per loop pass, between messages.
            while (running.get() && !Thread.currentThread().isInterrupted()) {
                try {
                    // Receive work notification
                    ZMsg msg = ZMsg.recvMsg(socket);

                    if (msg != null) {
                        // A WORK message needs three frames: type, request id and payload. Shorter
                        // messages are dropped with no reply.
                        if (msg.size() < 3) {
                            msg.destroy();
                            continue;
                        }

                        String messageType = msg.popString();

                        // Any other message type with three or more frames is destroyed with no
                        // reply.
                        if ("WORK".equals(messageType)) {
                            String requestId = msg.popString();
                            ZFrame requestFrame = msg.pop();
                            byte[] requestData = requestFrame.getData();

                            log.info("Worker " + workerId + " processing " + requestId);

                            try {
                                // Process the request
                                Instant start = Instant.now();
                                // avroRequestHandler turns its own failures into failure bytes, so
                                // even a failed request usually gets a normal RESPONSE; the catch
                                // below handles only what escapes it.
                                byte[] response = avroRequestHandler(requestData);
                                Instant finish = Instant.now();
                                long timeElapsed = Duration.between(start, finish).toMillis();

                                // currentJobId was set by the avroRequestHandler call just made.
                                log.info("Worker " + workerId + " processed " + requestId
                                        + (!currentJobId.isEmpty() ? "(JobId:" + currentJobId + ")" : "") + " in "
                                        + timeElapsed + " ms");

                                // Send response
                                ZMsg responseMsg = new ZMsg();
                                // The reply carries RESPONSE, then the same request id so the peer
                                // can match it to its request, then the payload.
                                responseMsg.add("RESPONSE");
                                responseMsg.add(requestId);
                                responseMsg.add(response);
                                responseMsg.send(socket, false);

                            } catch (Exception e) {
                                // Send error response
                                log.error("Worker " + workerId + " error: " + e.getMessage());
                                ZMsg errorMsg = new ZMsg();
                                errorMsg.add("RESPONSE");
                                errorMsg.add(requestId);
                                // This path sends plain text, not an Avro record.
                                errorMsg.add(("Error: " + e.getMessage()).getBytes());
                                errorMsg.send(socket, false);
                            }
                        }

                        msg.destroy();
                    } else {
                        // Short sleep to prevent busy waiting
                        try {
                            // Reached when the receive returns null.
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            // An interrupt during this pause ends the loop directly.
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Log the error and keep serving requests
                    log.error(Thread.currentThread().getName()
                            + ": Error processing request: " + e.getMessage());
                }
            }

            log.info("Worker: " + workerId + " exiting");
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit path, including when setup or the loop throws.
            log.error("Worker: " + workerId + " exiting");
        }
    }
}
