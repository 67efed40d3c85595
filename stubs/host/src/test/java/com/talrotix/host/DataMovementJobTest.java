package com.talrotix.host;

import static com.talrotix.host.PlannerFixture.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midadex.protocol.execute_sql_internal_response;

import java.util.List;
import java.util.Map;

import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;

/** Loading and exporting data, streams and table monitors: SQL in, plan out. */
class DataMovementJobTest {

    @Test
    void copyDataIntoATableFromFiles() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("COPY DATA INTO sales.orders FROM FILE PATHS 'data/orders.csv' FORMAT CSV");
        GenericRecord copy = step(plan, 0);
        assertEquals(List.of("/insert/records/fromfiles"), plan.getRequestTypes());
        assertEquals("sales.orders", copy.get("table_name").toString());
        assertEquals("csv", ((Map<?, ?>) copy.get("options")).get("file_type").toString());
    }

    @Test
    void loadDataFromADataSourceIntoANewTable() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("LOAD DATA INTO new_orders FROM FILE PATHS 'o.parquet' FORMAT PARQUET"
                + " WITH OPTIONS (datasource_name = 's3_ds') USING TABLE PROPERTIES (chunk_size = 1000)");
        GenericRecord load = step(plan, 0);
        assertEquals("sales.new_orders", load.get("table_name").toString());
        assertEquals("sales.s3_ds", ((Map<?, ?>) load.get("options")).get("datasource_name").toString());
        assertEquals("1000", ((Map<?, ?>) load.get("create_table_options")).get("chunk_size").toString());
    }

    @Test
    void exportTableIntoFileOfADataSink() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan(
                "EXPORT TABLE sales.orders INTO FILE PATHS 'out/orders.csv' FORMAT CSV WITH OPTIONS (datasink_name = 'k_sink')");
        GenericRecord export = step(plan, 0);
        assertEquals(List.of("/export/records/tofiles"), plan.getRequestTypes());
        assertEquals("out/orders.csv", export.get("filepath").toString());
        assertEquals("sales.k_sink", ((Map<?, ?>) export.get("options")).get("datasink_name").toString());
    }

    @Test
    void exportQueryMaterializesItFirst() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("EXPORT QUERY (SELECT id FROM sales.orders) INTO FILE PATHS 'q.parquet'");
        assertEquals(List.of("/create/jointable", "/export/records/tofiles"), plan.getRequestTypes());
        assertEquals(step(plan, 0).get("join_table_name").toString(), step(plan, 1).get("table_name").toString());
    }

    @Test
    void exportTableIntoARemoteQuery() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("EXPORT TABLE sales.orders INTO REMOTE QUERY"
                + " 'INSERT INTO public.orders VALUES (?, ?)' WITH OPTIONS (datasink_name = 'pg_sink')");
        GenericRecord export = step(plan, 0);
        assertEquals(List.of("/export/records/totable"), plan.getRequestTypes());
        assertEquals("sales.orders", export.get("table_name").toString());
        assertEquals("INSERT INTO public.orders VALUES (?, ?)", export.get("remote_query").toString());
    }

    @Test
    void exportQueryMetrics() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("EXPORT QUERY METRICS WHERE job_id = 5 INTO FILE PATHS 'm.csv'");
        assertEquals(List.of("/export/query/metrics"), plan.getRequestTypes());
        assertEquals("\"job_id\" = 5", ((Map<?, ?>) step(plan, 0).get("options")).get("expression").toString());
    }

    @Test
    void createStreamOnATableWithAFilter() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan(
                "CREATE OR REPLACE STREAM s1 ON TABLE sales.orders WHERE customer_id > 5 WITH OPTIONS (datasink_name = 'k_sink')");
        GenericRecord stream = step(plan, 0);
        assertEquals(List.of("/create/tablemonitor"), plan.getRequestTypes());
        assertEquals("true", plan.getRequestOptions().get(0).get("replaceable"));
        assertEquals("sales.s1", ((Map<?, ?>) stream.get("options")).get("monitor_id").toString());
        assertTrue(((Map<?, ?>) stream.get("options")).get("expression").toString().contains("customer_id > 5"));
    }

    @Test
    void createStreamOnAJoin() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("CREATE STREAM s2 ON (SELECT o.id, c.name FROM sales.orders o"
                + " JOIN sales.customers c ON o.customer_id = c.id)");
        GenericRecord stream = step(plan, 0);
        assertEquals("sales.orders", stream.get("table_name").toString());
        assertTrue(((Map<?, ?>) stream.get("options")).get("join_table_names").toString().contains("sales.customers"));
    }

    @Test
    void streamQueryMustBeAJoin() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("CREATE STREAM s2 ON (SELECT id FROM sales.orders)");
        assertEquals("failure", plan.getStatus());
        assertTrue(plan.getMessage().contains("Complex queries are not supported with CREATE STREAM"), plan.getMessage());
    }

    @Test
    void alterShowAndDropStream() throws Exception {
        execute_sql_internal_response alter = PlannerFixture.plan("ALTER STREAM s1 SET event = 'delete'");
        assertEquals(List.of("/alter/tablemonitor"), alter.getRequestTypes());
        assertEquals("delete", ((Map<?, ?>) step(alter, 0).get("monitor_updates_map")).get("event").toString());
        assertEquals(List.of("/show/tablemonitors"), PlannerFixture.plan("SHOW MONITOR *").getRequestTypes());
        execute_sql_internal_response drop = PlannerFixture.plan("DROP STREAM s1");
        assertEquals(List.of("/clear/tablemonitor"), drop.getRequestTypes());
        assertEquals("sales.s1", step(drop, 0).get("monitor_name").toString());
    }
}
