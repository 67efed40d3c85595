package com.talrotix.host;

import static com.talrotix.host.PlannerFixture.failure;
import static com.talrotix.host.PlannerFixture.planned;
import static com.talrotix.host.PlannerFixture.plannedRequests;
import static com.talrotix.host.PlannerFixture.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.midadex.protocol.execute_sql_internal_response;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Queries: SQL in, plan out, through the planner's start class and workers. */
class QueryJobTest {

    @Test
    void selectConstantReadsTheIterTable() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("SELECT 1");
        assertEquals("success", plan.getStatus(), plan.getMessage());
        assertEquals("/get/records/bycolumn", plan.getRequestTypes().get(plan.getRequestTypes().size() - 1));
    }

    @Test
    void unknownTableIsReported() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("SELECT * FROM nosuch");
        assertEquals("failure", plan.getStatus());
        assertTrue(plan.getMessage().contains("'nosuch' not found"), plan.getMessage());
    }

    @Test
    void undecodableRequestIsAnsweredWithAnEncodedFailure() throws Exception {
        assertEquals("failure", PlannerFixture.planRaw(new byte[0]).getStatus());
    }

    @Test
    void joinOfUnqualifiedTablesBuildsAJoinTable() throws Exception {
        execute_sql_internal_response plan = planned("SELECT o.id, c.name FROM orders o JOIN customers c ON o.customer_id = c.id",
                "/create/jointable", "/get/records/bycolumn");
        JsonNode join = request(plan, 0);
        assertEquals("[\"sales.orders AS TableAlias_0_\",\"sales.customers AS TableAlias_1_\"]", join.path("table_names").toString());
        assertTrue(join.path("expressions").get(0).asText().startsWith("inner join TableAlias_0_, TableAlias_1_"), join.toString());
        assertEquals(join.path("join_table_name").asText(), request(plan, 1).path("table_name").asText());
    }

    @Test
    void groupByWithHavingAggregates() throws Exception {
        JsonNode groupBy = request(planned("SELECT customer_id, COUNT(*), SUM(amount) FROM orders GROUP BY customer_id HAVING COUNT(*) > 1",
                "/aggregate/groupby", "/get/records/bycolumn"), 0);
        assertEquals("[\"customer_id AS customer_id\",\"COUNT(*) AS EXPR_1\",\"SUM(amount) AS EXPR_2\"]", groupBy.path("column_names").toString());
        assertEquals("(COUNT(*) > LONG(1) )", groupBy.path("options").path("having").asText().trim());
    }

    @Test
    void replicateGroupByMarkerLeavesTheOtherAggregatesTheirAliases() throws Exception {
        JsonNode groupBy = request(planned("SELECT customer_id, KI_REPLICATE_GROUP_BY(customer_id) AS r, SUM(id) AS s FROM orders GROUP BY customer_id",
                "/aggregate/groupby", "/get/records/bycolumn"), 0);
        assertEquals("[\"customer_id AS customer_id\",\"SUM(id) AS s\"]", groupBy.path("column_names").toString());
        assertEquals("true", groupBy.path("options").path("result_table_force_replicated").asText());
    }

    @Test
    void lineStringOfOrderedPointsIn3dIsAGeometry() throws Exception {
        assertEquals(List.of("geometry"), planned("SELECT ST_LINESTRINGFROMORDEREDPOINTS3D(x, y, y, seen) FROM lab.places").getOutputColumnTypes());
    }

    @Test
    void groupingSetsOverAReorderedJoinProjection() throws Exception {
        JsonNode groupBy = plannedRequests("SELECT x.st, x.region, COUNT(*) FROM (SELECT c.region AS region, o.status AS st FROM orders o "
                + "JOIN customers c ON o.customer_id = c.id) x GROUP BY GROUPING SETS ((x.region), (x.st))",
                "/create/jointable", "/aggregate/groupby", "/get/records/bycolumn").get(1);
        assertEquals("( ( st ) , ( region ) )", groupBy.path("options").path("grouping_sets").asText());
    }

    @Test
    void extractOfAUnitWithoutADatabaseFunctionIsReported() throws Exception {
        assertEquals("SqlEngine: Function not handled: ISODOW", failure("SELECT EXTRACT(ISODOW FROM order_date) FROM orders"));
    }

    @Test
    void intersectIsASetOperation() throws Exception {
        JsonNode setOp = request(planned("SELECT id FROM orders INTERSECT SELECT id FROM customers", "/create/union", "/get/records/bycolumn"), 0);
        assertEquals("intersect", setOp.path("options").path("mode").asText());
        assertEquals("[\"sales.orders\",\"sales.customers\"]", setOp.path("table_names").toString());
    }

    @Test
    void unionOverAParameterizedBranchIsParametrized() throws Exception {
        execute_sql_internal_response plan = planned("SELECT id + ? FROM orders UNION ALL SELECT id FROM customers",
                "/create/union", "/get/records/bycolumn");
        assertEquals("true", plan.getRequestOptions().get(0).get("parametrized"));
    }

    @Test
    void windowFunctionIsProjected() throws Exception {
        JsonNode projection = request(planned("SELECT id, ROW_NUMBER() OVER (PARTITION BY customer_id ORDER BY order_date) AS rn FROM orders",
                "/create/projection", "/get/records/bycolumn"), 0);
        assertEquals("ROW_NUMBER() OVER (PARTITION BY customer_id ORDER BY order_date  ASC NULLS LAST ) AS rn",
                projection.path("column_names").get(1).asText());
    }

    @Test
    void boundedFrameWithoutOrderStaysAWindow() throws Exception {
        JsonNode projection = request(planned("SELECT id, SUM(amount) OVER (ROWS BETWEEN 1 PRECEDING AND CURRENT ROW) AS s FROM orders",
                "/create/projection", "/get/records/bycolumn"), 0);
        assertTrue(projection.path("column_names").get(1).asText().contains("SUM(amount) OVER (ROWS BETWEEN 1 PRECEDING AND CURRENT ROW)"),
                projection.toString());
    }

    @Test
    void cteFilterComparesDecimalsThroughTheDatabaseCast() throws Exception {
        JsonNode groupBy = request(planned("WITH big AS (SELECT * FROM orders WHERE amount > 100) SELECT COUNT(*) FROM big",
                "/aggregate/groupby", "/get/records/bycolumn"), 0);
        assertEquals("sales.orders", groupBy.path("table_name").asText());
        assertEquals("(amount > DECIMAL(100.00,12,2) )", groupBy.path("options").path("expression").asText().trim());
    }

    @Test
    void leftJoinUsingKeepsTheLeftColumn() throws Exception {
        JsonNode join = request(planned("SELECT * FROM ki_catalog.ki_table_wal LEFT JOIN ki_catalog.ki_table_wal_settings USING (table_name)",
                "/populate/metadatatables", "/populate/metadatatables", "/create/jointable", "/get/records/bycolumn"), 2);
        assertTrue(join.path("expressions").get(0).asText().startsWith("left join"), join.toString());
    }

    @Test
    void recursiveCteRepeatsItsIteratorQuery() throws Exception {
        execute_sql_internal_response plan = planned("WITH RECURSIVE t(n) AS (SELECT 1 UNION ALL SELECT n + 1 FROM t WHERE n < 10) SELECT n FROM t",
                "/create/jointable", "/create/type", "/create/table", "/repeat/union", "/get/records/bycolumn");
        JsonNode repeat = request(plan, 3);
        assertEquals(request(plan, 0).path("join_table_name").asText(), repeat.path("seed_table_name").asText());
        assertEquals("SELECT \"n\" + 1\nFROM \"t\"\nWHERE \"n\" < 10", repeat.path("iterator_query").asText());
        assertEquals("t", repeat.path("options").path("with_result_table_name").asText());
        assertEquals(repeat.path("result_table_name").asText(), request(plan, 4).path("table_name").asText());
    }

    @Test
    void materializeHintSpoolsTheSubquery() throws Exception {
        execute_sql_internal_response plan = planned(
                "WITH t AS (SELECT /*+ KI_HINT_MATERIALIZE */ customer_id, SUM(amount) AS s FROM orders GROUP BY customer_id) SELECT * FROM t WHERE s > 5",
                "/aggregate/groupby", "/create/projection", "/get/records/bycolumn");
        JsonNode spool = request(plan, 1);
        assertEquals(request(plan, 0).path("options").path("result_table").asText(), spool.path("table_name").asText());
        assertEquals(spool.path("projection_name").asText(), request(plan, 2).path("table_name").asText());
    }

    @Test
    void regclassLooksTheTableUpInTheSystemCatalogs() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan(
                "SELECT relname FROM pg_catalog.pg_class WHERE oid = 'sales.orders'::regclass AND pg_table_is_visible(oid)");
        assertEquals("success", plan.getStatus(), plan.getMessage());
        JsonNode catalog = request(plan, plan.getRequestTypes().indexOf("/populate/metadatatables"));
        assertEquals("ki_catalog.ki_schemas", catalog.path("metadata_table").asText());
        assertEquals("(schema_name = 'sales' )", catalog.path("expression").asText().trim());
        assertEquals("pg_catalog.pg_class", request(plan, 0).path("table_names").get(0).asText());
    }

    @Test
    void catalogFilterOfTwoBooleanParametersIsPlanned() throws Exception {
        List<JsonNode> steps = plannedRequests("SELECT * FROM ki_catalog.ki_table_wal WHERE ? AND ?",
                "/populate/metadatatables", "/get/records/bycolumn");
        assertEquals("", steps.get(0).path("expression").asText());
        assertEquals("( KI_BIND_VAR(0) AND KI_BIND_VAR(1) )", steps.get(1).path("options").path("expression").asText());
    }

    @Test
    void catalogJsonVectorAndKiFunctionsTakeTheirRewrites() throws Exception {
        Map<String, String> columns = Map.of(
                "SELECT current_database()", "'TALROTIX' AS EXPR_0",
                "SELECT pg_catalog.current_database()", "'TALROTIX' AS EXPR_0",
                "SELECT pg_catalog.cardinality(tags) FROM docs", "0 AS EXPR_0",
                "SELECT current_catalog", "'TALROTIX' AS current_catalog",
                "SELECT body['a'][0] FROM docs", "JSON_VALUE(body,'$.a[0]',STRING(null),0) AS EXPR_0",
                "SELECT body['a.b'] FROM docs", "JSON_VALUE(body,'$.\"a.b\"',STRING(null),0) AS EXPR_0",
                "SELECT emb * 2 FROM docs", "  (emb*2 )   AS EXPR_0",
                "SELECT emb / 2 FROM docs", "  (emb/2 )   AS EXPR_0");
        for (Map.Entry<String, String> column : columns.entrySet()) {
            JsonNode read = request(planned(column.getKey(), "/get/records/bycolumn"), 0);
            assertEquals(column.getValue(), read.path("column_names").get(0).asText(), column.getKey());
        }
        JsonNode projection = plannedRequests("SELECT KI_MATCH_COLUMN(id) FROM customers",
                "/create/projection", "/get/records/bycolumn").get(0);
        assertEquals("[]", projection.path("column_names").toString());
        assertTrue(PlannerFixture.failure("SELECT id[1] FROM customers").contains("Cannot apply 'ITEM'"));
    }

    @Test
    void projectsMergeUnlessARandomOrKiExpressionWouldBeComputedTwice() throws Exception {
        List<JsonNode> random = plannedRequests("SELECT r + r AS rr FROM (SELECT RAND() AS r FROM customers) t",
                "/create/projection", "/get/records/bycolumn");
        assertEquals("[\"RAND() AS r\"]", random.get(0).path("column_names").toString());
        assertEquals("[\"  (r + r )   AS rr\"]", random.get(1).path("column_names").toString());
        List<JsonNode> ki = plannedRequests("SELECT k + k AS kk FROM (SELECT KI_SHARD_KEY(id) FROM customers) t(k)",
                "/create/projection", "/get/records/bycolumn");
        assertEquals("id", ki.get(0).path("options").path("shard_key").asText());
        assertEquals("[\"  (__KI_FUNC + __KI_FUNC )   AS kk\"]", ki.get(1).path("column_names").toString());
        JsonNode merged = request(planned("SELECT x * 2 AS y FROM (SELECT id + 1 AS x FROM customers) t", "/get/records/bycolumn"), 0);
        assertEquals("[\"  (  (id + 1 )   * 2 )   AS y\"]", merged.path("column_names").toString());
    }

    @Test
    void atTimeZoneCallsTheDatabaseTimezoneFunction() throws Exception {
        JsonNode get = request(planned("SELECT ts AT TIME ZONE 'UTC' FROM trades", "/get/records/bycolumn"), 0);
        assertEquals("[\"TIMEZONE('UTC',ts) AS EXPR_0\"]", get.path("column_names").toString());
        JsonNode seen = request(planned("SELECT seen AT TIME ZONE 'UTC' FROM lab.places", "/get/records/bycolumn"), 0);
        assertEquals("[\"TIMEZONE('UTC',seen) AS EXPR_0\"]", seen.path("column_names").toString());
    }

    @Test
    void asofConditionCarriesItsWindowAndMode() throws Exception {
        String asof = "SELECT t.sym, q.px FROM trades t LEFT JOIN quotes q ON t.sym = q.sym AND ASOF(t.ts, q.ts, INTERVAL '0' SECOND, INTERVAL '5' SECOND";
        String on = request(planned(asof + ", MIN)", "/create/jointable", "/get/records/bycolumn"), 0).path("expressions").get(0).asText();
        assertTrue(on.startsWith("left join") && on.contains("BETWEEN(TableAlias_1_.ts, TIMESTAMPADD('MILLISECOND', long( 0 ),TableAlias_0_.ts ) , "
                + "TIMESTAMPADD('MILLISECOND', long( 5000 ),TableAlias_0_.ts ) ) AND MINIMIZE(TableAlias_1_.ts)"), on);
        assertTrue(request(planned(asof + ", MAX)"), 0).path("expressions").get(0).asText().contains("MAXIMIZE(TableAlias_1_.ts)"));
        assertEquals("SqlEngine: Invalid number of arguments to ASOF function", failure(asof + ")"));
    }

    @Test
    void leftSemiAndAntiJoinsAreSemiAndAntiJoins() throws Exception {
        for (String type : List.of("semi", "anti")) {
            JsonNode join = request(planned("SELECT c.name FROM customers c LEFT " + type + " JOIN orders o ON c.id = o.customer_id",
                    "/create/jointable", "/get/records/bycolumn"), 0);
            assertTrue(join.path("expressions").get(0).asText().startsWith(type + " join TableAlias_0_,TableAlias_1_ on"), join.toString());
        }
    }

    @Test
    void antiJoinOnASingleValueKeepsTheRowsItDoesNotMatch() throws Exception {
        JsonNode read = plannedRequests("SELECT c.id FROM customers c LEFT ANTI JOIN (SELECT MAX(region) m FROM customers) t ON c.region = t.m",
                "/aggregate/groupby", "/get/records/bycolumn", "/get/records/bycolumn").get(2);
        assertEquals("IF ( bool(   (region =  char16($SSQ_1001) )   ) != 0 and NOT IS_NULL ( bool(   (region =  char16($SSQ_1001) )   ) ) ,0,1 )",
                read.path("options").path("expression").asText());
    }

    @Test
    void correlatedUnnestOfAJsonColumnJoinsTheIterTable() throws Exception {
        List<JsonNode> unnest = plannedRequests("SELECT d.id, u.v, u.n FROM docs d, UNNEST(d.doc) WITH ORDINALITY AS u(v, n)",
                "/create/jointable", "/get/records/bycolumn");
        assertEquals("[\"sales.docs AS TableAlias_0_\",\"SYSTEM.ITER AS TableAlias_1_\"]", unnest.get(0).path("table_names").toString());
        assertEquals("(TableAlias_1_.i < JSON_LENGTH(TableAlias_0_.doc) )", unnest.get(0).path("expressions").get(0).asText().split(" on ")[1].trim());
        assertEquals("[\"id AS id\",\"JSON_QUERY(doc,CONCAT('$.',string(i) ),65536) AS v\",\"i AS n\"]",
                unnest.get(1).path("column_names").toString());
    }

    @Test
    void unnestAsAFunctionIndexesItsArrayAndRejectsANumber() throws Exception {
        JsonNode select = plannedRequests("SELECT id, pg_catalog.unnest(nums) FROM docs", "/create/jointable", "/get/records/bycolumn").get(1);
        assertEquals("ARRAY_ITEM( nums,   (1 + i )   ) AS ki_unnest_val", select.path("column_names").get(1).asText());
        JsonNode constant = request(planned("SELECT v FROM TABLE(unnest(ARRAY[1, 2])) AS u(v)", "/get/records/bycolumn"), 0);
        assertEquals("(i < ARRAY_LENGTH(ARRAY_APPEND(MAKE_ARRAY(1),2),1) )", constant.path("options").path("expression").asText().trim());
        assertTrue(failure("SELECT v FROM UNNEST(5) AS u(v)").endsWith("Invalid operands specified"));
        JsonNode pairs = plannedRequests("SELECT d.id, j.k, j.v FROM docs d, TABLE(jsonb_each_text(d.doc)) AS j(k,v)",
                "/create/jointable", "/get/records/bycolumn").get(1);
        assertTrue(pairs.path("column_names").get(1).asText().startsWith("JSON_VALUE(doc,CONCAT('keys($).',string(i) )"), pairs.toString());
    }

    @Test
    void leftUnnestKeepsOuterRowsWithoutElements() throws Exception {
        JsonNode join = plannedRequests("SELECT d.id, u.v FROM docs d LEFT JOIN UNNEST(d.nums) AS u(v) ON TRUE",
                "/create/jointable", "/get/records/bycolumn").get(0);
        assertEquals("left join TableAlias_0_, TableAlias_1_  on   (TableAlias_1_.i < ARRAY_LENGTH(TableAlias_0_.nums,1) )",
                join.path("expressions").get(0).asText().trim());
    }
}
