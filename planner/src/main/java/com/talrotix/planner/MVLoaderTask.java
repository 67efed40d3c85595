/*
 * Background Runnable that registers persisted materialized views in the TalrotixMvRegistry
 * singleton. It lists every table with showTable("*"), keeps only entries described as
 * materialized views that are persisted, named, and not manually refreshed, and reads each view's
 * definition and schema from the stored request JSON. One TalrotixQueryPlanner is reused for all
 * views and reset between table positions, and each definition is converted to a RelNode before
 * registration. Per-view failures are counted and logged without stopping the loop; any other
 * exception ends the whole run with one log entry.
 */
package com.talrotix.planner;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.midadex.protocol.ShowTableResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.calcite.prepare.TalrotixPlannerImpl;
import org.apache.calcite.rel.RelNode;
import org.apache.logging.log4j.Logger;

/**
 * Task to load persisted MVs into the MV registry.
 */
public class MVLoaderTask implements Runnable {

    Map<String, String> connectionOptions;
    Properties configProps;
    Logger logger;

    public MVLoaderTask(Map<String, String> connectionOptions, Properties configProps, Logger log) {
        this.connectionOptions = connectionOptions;
        this.configProps = configProps;
        this.logger = log;
    }

    @Override
    public void run() {
        int successCount = 0;
        int failureCount = 0;
        try {
            // get all tables from DB
            ShowTableResponse response = MetadataUtils.showTable("*",
                    false,
                    false,
                    false,
                    false,
                    connectionOptions);
            // One planner instance serves every view, which is why it is reset between iterations
            // below.
            TalrotixQueryPlanner queryPlanner = new TalrotixQueryPlanner(configProps);
            // register MVs
            for (int index = 0; index < response.getTableNames().size(); index++) {
                // Thread.interrupted clears the interrupt flag while checking it, and the run
                // stops with only the success count logged.
                if (Thread.interrupted()) {
                    logger.info("MV loading interrupted after loading {} MVs", successCount);
                    return;
                }
                if (response.getTableDescriptions().get(index).contains("MATERIALIZED_VIEW")) {
                    Map<String, String> additionalInfo = response.getAdditionalInfo().get(index);
                    String viewName = additionalInfo.get("view_table_name");
                    String refreshMethod = additionalInfo.get("refresh_method");
                    // A missing flag counts as not persisted.
                    boolean viewPersisted = (additionalInfo.get("is_view_persisted") != null &&
                            Boolean.parseBoolean(additionalInfo.get("is_view_persisted")));
                    // Skipped views count neither as success nor failure; for example,
                    // refresh_method "MANUAL" in any case is skipped.
                    if (!viewPersisted || viewName == null || viewName.isEmpty() ||
                            refreshMethod == null || refreshMethod.equalsIgnoreCase("manual"))
                        continue;
                    String requestAvroJson = additionalInfo.get("request_avro_json");
                    String requestAvroType = additionalInfo.get("request_avro_type");
                    if (requestAvroJson == null || requestAvroType == null)
                        continue;
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode root;
                    try {
                        // A JSON parse error counts as a failure for this view only.
                        root = mapper.readTree(requestAvroJson);
                    } catch (Exception e) {
                        failureCount++;
                        logger.error("Failed to load MV: {}", viewName, e);
                        continue;
                    }
                    // Jackson's path never returns null and asText(null) yields null for a missing
                    // node. A request without a view definition is therefore skipped silently,
                    // counting as neither success nor failure.
                    String query = root.path("options").path("view_definition").asText(null);
                    String currentSchema = root.path("options").path("current_schema").asText(null);
                    if (query != null) {
                        try {
                            // Keyed on the table position, not on whether a view was planned
                            // before, so the first registered view at any position above zero
                            // still triggers a reset.
                            if (index > 0) {
                                queryPlanner.reset();
                            }
                            queryPlanner.setQueryWithOptions(query, new HashMap<>());
                            queryPlanner.initPlannerSettings();
                            // The default schema is applied only after the settings are
                            // initialised, and only when the stored request named one.
                            if (currentSchema != null) {
                                queryPlanner.getPlannerSettings().setDefaultSchema(currentSchema);
                            }
                            // getPlanner is cast to TalrotixPlannerImpl, so sqlToRel requires that
                            // concrete planner type.
                            RelNode relNode = queryPlanner.sqlToRel((TalrotixPlannerImpl) queryPlanner.getPlanner(), query);
                            TalrotixMvRegistry.getInstance(connectionOptions, configProps, logger)
                                    .register(viewName, relNode);
                            successCount++;
                        } catch (Exception e) {
                            failureCount++;
                            logger.error("Failed to load MV: {}", viewName, e);
                        }
                    }
                }
            }
            logger.info("MV loading completed: {} succeeded, {} failed", successCount, failureCount);
        } catch (Exception e) {
            logger.error("Fatal error during MV loading", e);
        }
    }
}
