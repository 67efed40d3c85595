package com.talrotix.host;

import static com.talrotix.host.PlannerFixture.failure;
import static com.talrotix.host.PlannerFixture.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midadex.protocol.execute_sql_internal_response;

import java.util.List;
import java.util.Map;

import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;

/** Insert, update, delete, upsert and truncate: SQL in, plan out. */
class DmlJobTest {

    static String option(GenericRecord request, String key) {
        Object value = ((Map<?, ?>) request.get("options")).get(key);
        return value == null ? null : value.toString();
    }

    static void assertFails(String sql, String message) throws Exception {
        String error = failure(sql);
        assertTrue(error.contains(message), error);
    }

    @Test
    void insertValuesSendsTheRows() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("INSERT INTO customers VALUES (1, 'a', 'east', DATE '2020-01-01')");
        GenericRecord insert = step(plan, 0);
        assertEquals(List.of("/insert/records"), plan.getRequestTypes());
        assertEquals("sales.customers", insert.get("table_name").toString());
        assertEquals(1, ((List<?>) insert.get("list")).size());
    }

    @Test
    void insertSelectAppendsFromTheSource() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan(
                "INSERT INTO orders (id, customer_id, order_date, amount) SELECT id, id, since, 10 FROM customers");
        GenericRecord append = step(plan, 0);
        assertEquals(List.of("/append/records"), plan.getRequestTypes());
        assertEquals("sales.customers", append.get("source_table_name").toString());
        assertEquals("since", ((Map<?, ?>) append.get("field_map")).get("order_date").toString());
    }

    @Test
    void updateSendsFilterAndNewValues() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("UPDATE orders SET status = 'x' WHERE id = 5");
        GenericRecord update = step(plan, 0);
        assertEquals(List.of("/update/records"), plan.getRequestTypes());
        assertEquals("(id = LONG(5) )", ((List<?>) update.get("expressions")).get(0).toString().trim());
        assertEquals("'x'", ((Map<?, ?>) ((List<?>) update.get("new_values_maps")).get(0)).get("status").toString());
    }

    @Test
    void deleteSendsTheFilter() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("DELETE FROM orders WHERE status = 'x'");
        assertEquals(List.of("/delete/records"), plan.getRequestTypes());
        assertEquals("(status = 'x' )", ((List<?>) step(plan, 0).get("expressions")).get(0).toString().trim());
    }

    @Test
    void upsertByHintUpdatesOnAnExistingKey() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan(
                "INSERT /* KI_HINT_UPDATE_ON_EXISTING_PK */ INTO customers VALUES (1, 'a', 'east', DATE '2020-01-01')");
        assertEquals("true", option(step(plan, 0), "update_on_existing_pk"));
    }

    @Test
    void insertOnConflictMergesIntoTheTable() throws Exception {
        execute_sql_internal_response update = PlannerFixture.plan("INSERT INTO customers (id, name, region, since)"
                + " VALUES (1, 'a', 'e', DATE '2020-01-01') ON CONFLICT (id) DO UPDATE SET name = 'b'");
        int last = update.getRequestTypes().size() - 1;
        assertEquals("MERGE", update.getOptions().get("statement_kind"));
        assertTrue(update.getRequestTypes().contains("/append/records"), update.getRequestTypes().toString());
        assertEquals("/update/records", update.getRequestTypes().get(last));
        assertEquals("true", update.getRequestOptions().get(last).get("is_merge_into"));
        execute_sql_internal_response nothing = PlannerFixture.plan("INSERT INTO customers (id, name, region, since)"
                + " VALUES (1, 'a', 'e', DATE '2020-01-01') ON CONFLICT (id) DO NOTHING");
        last = nothing.getRequestTypes().size() - 1;
        assertEquals("/append/records", nothing.getRequestTypes().get(last));
        assertEquals("true", option(step(nothing, last), "ignore_existing_pk"));
    }

    @Test
    void insertOrDeleteThatReadsItsTargetKeepsTheWritePermission() throws Exception {
        assertEquals(List.of("table_read", "table_insert"), PlannerFixture.planned("INSERT INTO orders SELECT * FROM orders WHERE id = 1")
                .getObjectsUsed().get("sales.orders").getPermissions());
        assertEquals(List.of("table_read", "table_delete"), PlannerFixture.planned(
                "DELETE FROM orders WHERE id IN (SELECT id FROM orders WHERE status = 'x')").getObjectsUsed().get("sales.orders").getPermissions());
    }

    @Test
    void truncateDeletesAllRecords() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("TRUNCATE TABLE orders");
        assertEquals(List.of("/delete/records"), plan.getRequestTypes());
        assertEquals("true", option(step(plan, 0), "delete_all_records"));
    }

    @Test
    void updateFromAJoinTakesEachNewValueFromItsColumn() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("UPDATE orders SET status = c.region, amount = 1"
                + " FROM orders JOIN customers c ON orders.customer_id = c.id WHERE c.region = 'east'");
        int last = plan.getRequestTypes().size() - 1;
        GenericRecord update = step(plan, last);
        GenericRecord view = step(plan, last - 1);
        assertEquals("/update/records", plan.getRequestTypes().get(last));
        assertEquals(view.get("join_table_name").toString(), option(update, "view_name"));
        Map<?, ?> values = (Map<?, ?>) ((List<?>) update.get("new_values_maps")).get(0);
        List<?> columns = (List<?>) view.get("column_names");
        assertTrue(columns.contains("region AS " + values.get("status")), columns + " " + values);
        assertTrue(columns.contains("1 AS " + values.get("amount")), columns + " " + values);
    }

    @Test
    void deleteFromAJoinDeletesThroughTheJoin() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan(
                "DELETE FROM o FROM orders o, customers c WHERE o.customer_id = c.id AND c.region = 'x'");
        int last = plan.getRequestTypes().size() - 1;
        GenericRecord delete = step(plan, last);
        assertEquals("/delete/records", plan.getRequestTypes().get(last));
        assertEquals("sales.orders", delete.get("table_name").toString());
        assertEquals(step(plan, last - 1).get("join_table_name").toString(), option(delete, "view_name"));
    }

    @Test
    void updateFromMustNameTheTargetWithoutAlias() throws Exception {
        assertFails("UPDATE orders SET status = 'x' FROM customers c WHERE orders.customer_id = c.id",
                "Target table specified must be in the FROM clause");
        assertFails("UPDATE orders o SET status = 'x' FROM orders o2 WHERE o.id = o2.id",
                "Alias name is not allowed for target table");
    }

    @Test
    void logicalViewsAreNotModified() throws Exception {
        assertFails("DELETE FROM big_orders WHERE id = 1", "Logical views are not supported in modify operations");
        assertFails("UPDATE big_orders SET amount = 1", "Logical views are not supported in modify operations");
    }
}
