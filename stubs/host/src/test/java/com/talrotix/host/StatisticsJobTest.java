package com.talrotix.host;

import static com.talrotix.host.PlannerFixture.step;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midadex.protocol.execute_sql_internal_response;

import java.util.List;

import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;

/** Collect and drop column statistics, and the host's statistics read while planning: SQL in, plan out. */
class StatisticsJobTest {

    @Test
    void collectAndDropStatistics() throws Exception {
        execute_sql_internal_response collect = PlannerFixture.plan("COLLECT STATISTICS ON orders (status)");
        GenericRecord request = step(collect, 0);
        assertEquals(List.of("/collect/statistics"), collect.getRequestTypes());
        assertEquals("sales.orders", request.get("table_name").toString());
        assertEquals("status", ((List<?>) request.get("column_names")).get(0).toString());
        execute_sql_internal_response drop = PlannerFixture.plan("DROP STATISTICS ON orders (status)");
        assertEquals(List.of("/clear/statistics"), drop.getRequestTypes());
        assertEquals("status", step(drop, 0).get("column_name").toString());
    }

    @Test
    void costBasedPlanningUsesTheHostStatistics() throws Exception {
        // catalog.json gives orders.customer_id 480 distinct values.
        execute_sql_internal_response plan = PlannerFixture.plan("SELECT /* KI_HINT_COST_BASED_OPTIMIZATION */"
                + " customer_id, COUNT(*) AS n FROM orders GROUP BY customer_id");
        assertEquals("success", plan.getStatus(), plan.getMessage());
        assertEquals("480", plan.getRequestOptions().get(0).get("estimated_row_count"));
    }
}
