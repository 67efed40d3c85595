/*
 * Builds gRPC Context values that carry connector identifiers under fixed logging keys, each by
 * delegating to Logging.with. The single-key methods each add one key and value. The two
 * config-based methods start from the context that Logging.getContext returns for the config. They
 * then add the datasource id, connector type and collection id read from the config, and one of
 * them also adds the job run id.
 */
package com.ixsadex.connectors.plugin.logging;

import com.ixsadex.connectors.plugin.Logging;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;

import io.grpc.Context;

/**
 * Appends connector specific items to the logging context
 */
public class ConnectorContextHelper {

    private static String CONNECTOR_TYPE = "connectorType";
    private static String DATASOURCE_ID = "datasourceId";
    private static String COLLECTION_ID = "collectionId";
    private static String JOB_RUN_ID = "jobRunId";

    public static Context withConnectorType(String val) {
        return Logging.with(CONNECTOR_TYPE, val);
    }

    public static Context withDatasourceId(String val) {
        return Logging.with(DATASOURCE_ID, val);
    }

    public static Context withCollectionId(String val) {
        return Logging.with(COLLECTION_ID, val);
    }

    public static Context withJobRunId(String val) {
        return Logging.with(JOB_RUN_ID, val);
    }

    /**
     * Puts the same keys as withConfig plus the job run key in one call. The config must be
     * non-null, because its accessors are called directly while the arguments are evaluated.
     */
    public static Context withConfigAndJobRunId(ConnectorConfig config, String jobRunId) {
        return Logging.with(Logging.getContext(config),
            DATASOURCE_ID, config.id(),
            CONNECTOR_TYPE, config.type(),
            COLLECTION_ID, config.collectionId(),
            JOB_RUN_ID, jobRunId);
    }

    public static Context withConfig(ConnectorConfig config) {
        return Logging.with(Logging.getContext(config),
            DATASOURCE_ID, config.id(),
            CONNECTOR_TYPE, config.type(),
            COLLECTION_ID, config.collectionId());
    }
}
