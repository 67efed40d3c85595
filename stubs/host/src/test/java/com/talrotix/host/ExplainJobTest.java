package com.talrotix.host;

import static com.talrotix.host.PlannerFixture.planned;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midadex.protocol.execute_sql_internal_response;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** EXPLAIN and PREPARE: SQL in, plan out. */
class ExplainJobTest {

    @Test
    void explainMarksThePlanAndSendsItsDependencies() throws Exception {
        execute_sql_internal_response plan = planned("EXPLAIN PLAN FOR SELECT customer_id, COUNT(*) FROM orders GROUP BY customer_id", Map.of());
        assertEquals("true", plan.getIsExplain());
        assertEquals(List.of("/aggregate/groupby", "/get/records/bycolumn"), plan.getRequestTypes());
        assertEquals(List.of(List.of(-1), List.of(0)), plan.getRequestDependency());
        assertEquals("physical", plan.getOptions().get("explain_mode"));
        assertEquals("table", plan.getOptions().get("explain_format"));
    }

    @Test
    void explainVariantsSetModeAndFormat() throws Exception {
        assertEquals("analyze", planned("EXPLAIN PLAN WITH TYPE FOR SELECT * FROM orders", Map.of()).getOptions().get("explain_mode"));
        assertEquals("json", planned("EXPLAIN PLAN AS JSON FOR SELECT * FROM orders", Map.of()).getOptions().get("explain_format"));
        execute_sql_internal_response logical = planned("EXPLAIN PLAN WITHOUT IMPLEMENTATION FOR SELECT * FROM orders", Map.of());
        assertEquals("logical", logical.getOptions().get("explain_mode"));
        assertTrue(logical.getMessage().contains("TalrotixTableScan(table=[[TALROTIX, ROOT, orders]])"), logical.getMessage());
    }

    @Test
    void parameterMarkersParametrizeThePlan() throws Exception {
        for (String sql : List.of("PREPARE p AS SELECT name FROM customers WHERE id = ?", "SELECT name FROM customers WHERE id = $1")) {
            execute_sql_internal_response plan = planned(sql, Map.of());
            assertEquals("1", plan.getOptions().get("num_dynamic_params"), sql);
            assertEquals(List.of("int"), plan.getDynamicParamTypes());
            String expression = HostCatalog.decodeRequest(plan.getRequestTypes().get(0), plan.getRequests().get(0)).toString();
            assertTrue(expression.contains("(id = KI_BIND_VAR(0) )"), expression);
        }
    }

    @Test
    void preparedStatementOfThePostgresProxyIsNamed() throws Exception {
        execute_sql_internal_response plan = planned("PREPARE p1 AS SELECT name FROM customers WHERE id = $1",
                Map.of("postgres_proxy_request", "true"));
        assertEquals("p1", plan.getOptions().get("prepared_statement_name"));
        assertEquals("SELECT name FROM customers WHERE id = $1", plan.getOptions().get("prepared_statement_query"));
        plan = planned("PREPARE p1\nAS SELECT name FROM customers WHERE id = $1", Map.of("postgres_proxy_request", "true"));
        assertEquals("SELECT name FROM customers WHERE id = $1", plan.getOptions().get("prepared_statement_query"));
    }
}
