package com.talrotix.host;

import static com.talrotix.host.PlannerFixture.failure;
import static com.talrotix.host.PlannerFixture.plannedRequests;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.midadex.protocol.execute_sql_internal_response;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** External tables, remote catalogs and federated reads: SQL in, plan out. */
class ExternalJobTest {

    @Test
    void externalTableOverARemoteQuery() throws Exception {
        JsonNode create = plannedRequests("CREATE EXTERNAL TABLE ext_orders REMOTE QUERY 'SELECT * FROM orders' WITH OPTIONS (DATA SOURCE = 'lake_ds')",
                "/create/table/external").get(0);
        assertEquals("sales.ext_orders", create.path("table_name").asText());
        assertEquals("{\"external_table_type\":\"materialized\",\"data_source\":\"lake_ds\",\"remote_query\":\"SELECT * FROM orders\"}",
                create.path("options").toString());
    }

    @Test
    void remoteCatalogOfADataSource() throws Exception {
        assertEquals("sales.lake_ds", plannedRequests("REMOTE CATALOG FOR DATA SOURCE lake_ds", "/remote/catalog").get(0).path("datasource_name").asText());
    }

    /** The host runs the describe call the planner asks for, and plans the statement again with its results. */
    @Test
    void federatedTableIsDescribedByTheHost() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("SELECT * FROM lake.public.orders");
        assertEquals("success", plan.getStatus(), plan.getMessage());
        assertEquals(List.of(), plan.getRequestTypes());
        JsonNode call = HostCatalog.MAPPER.readTree(plan.getOptions().get("remote_catalog_calls")).get(0);
        assertEquals("{\"object_type\":\"describe\",\"remote_tables\":\"[\\\"public.orders\\\"]\"}", call.path("options").toString());
        assertTrue(call.path("create_tables").asBoolean());
        String results = "[{\"key\": " + call.path("key") + ", \"tables\": [\"{\\\"name\\\": \\\"public.orders\\\", \\\"error\\\": \\\"no such table\\\"}\"]}]";
        plan = PlannerFixture.plan("SELECT * FROM lake.public.orders", Map.of("remote_catalog_results", results));
        assertEquals("SqlEngine: Couldn't describe remote table 'lake.public.orders': no such table", plan.getMessage());
    }

    @Test
    void writingToAFederatedTableIsRefused() throws Exception {
        assertEquals("SqlEngine: Writing to federated table 'lake.public.orders' is not supported",
                failure("INSERT INTO lake.public.orders SELECT * FROM orders"));
    }
}
