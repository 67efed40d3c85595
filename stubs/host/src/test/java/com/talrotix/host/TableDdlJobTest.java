package com.talrotix.host;

import static com.talrotix.host.DmlJobTest.option;
import static com.talrotix.host.PlannerFixture.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midadex.protocol.execute_sql_internal_response;

import java.util.List;
import java.util.Map;

import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;

/** Create, alter and drop table; indexes, partitions, tier strategies and table properties: SQL in, plan out. */
class TableDdlJobTest {

    @Test
    void createTableSendsTheColumnTypes() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan(
                "CREATE TABLE sales.items (id INT NOT NULL, name VARCHAR(32), price DECIMAL(10,2), PRIMARY KEY (id))");
        String type = step(plan, 0).get("type_id").toString().replaceAll("\\s", "");
        assertEquals(List.of("/create/table"), plan.getRequestTypes());
        assertTrue(type.contains("[\"id\",\"int\",\"primary_key\"]") && type.contains("[\"price\",\"string\",\"decimal(10,2)\",\"nullable\"]"), type);
    }

    @Test
    void createTableWithPartitionsTiersIndexAndProperties() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("CREATE TABLE IF NOT EXISTS items2 (id INT, ts TIMESTAMP, SHARD KEY (id))"
                + " PARTITION BY RANGE (YEAR(ts)) PARTITIONS (p1 MIN (2020) MAX (2021))"
                + " TIER STRATEGY ((( VRAM 1, RAM 7, PERSIST 5 ))) INDEX (id) USING TABLE PROPERTIES (ttl = 20)");
        GenericRecord create = step(plan, 0);
        assertEquals(List.of("/create/table", "/alter/table"), plan.getRequestTypes());
        assertEquals("RANGE", option(create, "partition_type"));
        assertEquals("p1 MIN(2020) MAX(2021)", option(create, "partition_definitions"));
        assertEquals("((VRAM  1, RAM  7, PERSIST  5))", option(create, "strategy_definition"));
        assertEquals("20", option(create, "ttl"));
        assertEquals("create_index", step(plan, 1).get("action").toString());
    }

    @Test
    void createTableAsProjectsTheQuery() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("CREATE TABLE big AS SELECT * FROM orders WHERE amount > 10");
        GenericRecord projection = step(plan, 0);
        assertEquals(List.of("/create/projection"), plan.getRequestTypes());
        assertEquals("sales.big", projection.get("projection_name").toString());
        assertEquals("true", option(projection, "persist"));
    }

    @Test
    void alterTableColumnsAndIndexes() throws Exception {
        execute_sql_internal_response add = PlannerFixture.plan("ALTER TABLE orders ADD COLUMN note VARCHAR(64)");
        Map<?, ?> column = (Map<?, ?>) ((List<?>) step(add, 0).get("column_alterations")).get(0);
        assertEquals(List.of("/alter/table/columns"), add.getRequestTypes());
        assertEquals("add_column", column.get("action").toString());
        assertEquals("char64,nullable", column.get("column_properties").toString());
        GenericRecord index = step(PlannerFixture.plan("ALTER TABLE orders ADD CHUNK SKIP INDEX (status)"), 0);
        assertEquals("create_index", index.get("action").toString());
        assertEquals("chunk_skip", option(index, "index_type"));
        GenericRecord tier = step(PlannerFixture.plan("ALTER TABLE orders SET TIER STRATEGY ((( VRAM 1, RAM 9 )))"), 0);
        assertEquals("set_strategy_definition", tier.get("action").toString());
        GenericRecord tierWhere = step(PlannerFixture.plan("ALTER TABLE orders SET TIER STRATEGY ((( VRAM 1, RAM 9 ) WHERE id > 5))"), 0);
        assertEquals("((VRAM  1, RAM  9) WHERE  id > 5)", tierWhere.get("value").toString());
    }

    @Test
    void dropTable() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("DROP TABLE IF EXISTS orders");
        GenericRecord drop = step(plan, 0);
        assertEquals(List.of("/clear/table"), plan.getRequestTypes());
        assertEquals("sales.orders", drop.get("table_name").toString());
        assertEquals("true", option(drop, "no_error_if_not_exists"));
    }
}
