package com.talrotix.host;

import static com.talrotix.host.DmlJobTest.option;
import static com.talrotix.host.PlannerFixture.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midadex.protocol.execute_sql_internal_response;

import java.util.List;

import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;

/** Views and materialized views: create, alter, refresh and drop; SQL in, plan out. */
class ViewJobTest {

    @Test
    void createViewStoresTheStatement() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("CREATE VIEW v1 AS SELECT id, name FROM customers");
        GenericRecord view = step(plan, 1);
        assertEquals(List.of("/create/type", "/create/view"), plan.getRequestTypes());
        assertEquals("sales.v1", view.get("view_name").toString());
        assertEquals("SELECT id, name FROM customers", view.get("statement").toString().trim());
        assertEquals(List.of("sales.customers"), ((List<?>) view.get("source_tables")).stream().map(Object::toString).toList());
    }

    @Test
    void viewReadingItselfIsRefused() throws Exception {
        assertTrue(PlannerFixture.failure("CREATE OR REPLACE VIEW big_orders AS SELECT id FROM big_orders").contains("circular dependency"));
        PlannerFixture.planned("CREATE VIEW hr.big_orders AS SELECT id FROM sales.big_orders");
    }

    @Test
    void createMaterializedViewFillsAndSchedulesIt() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("CREATE MATERIALIZED VIEW mv1 REFRESH EVERY 5 MINUTES AS"
                + " SELECT customer_id, COUNT(*) AS n FROM orders GROUP BY customer_id");
        GenericRecord group = step(plan, 0);
        GenericRecord view = step(plan, 1);
        assertEquals(List.of("/aggregate/groupby", "/create/materializedview"), plan.getRequestTypes());
        assertEquals("sales.mv1", option(group, "result_table"));
        assertEquals("periodic", option(view, "refresh_method"));
        assertEquals("300", option(view, "refresh_period"));
    }

    /** Each table of the hint gets a branch of its own, and the branches keep every row. */
    @Test
    void deltaQueryHintUnitesItsBranchesWithAll() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("CREATE MATERIALIZED VIEW mvd AS"
                + " SELECT /*+ KI_HINT_DELTA_QUERY */ o.id, c.name FROM orders o JOIN customers c ON o.customer_id = c.id");
        assertEquals("union_all", option(step(plan, plan.getRequestTypes().indexOf("/create/union")), "mode"));
    }

    @Test
    void alterRefreshAndDropMaterializedView() throws Exception {
        GenericRecord alter = step(PlannerFixture.plan("ALTER MATERIALIZED VIEW big_orders SET REFRESH ON CHANGE"), 0);
        assertEquals("set_refresh_method", alter.get("action").toString());
        assertEquals("on_change", alter.get("value").toString());
        GenericRecord refresh = step(PlannerFixture.plan("REFRESH MATERIALIZED VIEW big_orders"), 0);
        assertEquals("refresh", refresh.get("action").toString());
        execute_sql_internal_response drop = PlannerFixture.plan("DROP MATERIALIZED VIEW big_orders");
        assertEquals(List.of("/clear/table"), drop.getRequestTypes());
        assertEquals("sales.big_orders", step(drop, 0).get("table_name").toString());
    }
}
