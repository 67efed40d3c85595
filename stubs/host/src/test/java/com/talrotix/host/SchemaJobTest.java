package com.talrotix.host;

import static com.talrotix.host.DmlJobTest.option;
import static com.talrotix.host.PlannerFixture.step;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midadex.protocol.execute_sql_internal_response;

import java.util.List;

import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;

/** Schemas and databases: SQL in, plan out. */
class SchemaJobTest {

    @Test
    void createAlterAndDropSchema() throws Exception {
        execute_sql_internal_response create = PlannerFixture.plan("CREATE SCHEMA IF NOT EXISTS marketing");
        assertEquals(List.of("/create/schema"), create.getRequestTypes());
        assertEquals("true", option(step(create, 0), "no_error_if_exists"));
        GenericRecord rename = step(PlannerFixture.plan("ALTER SCHEMA sales RENAME TO sales2"), 0);
        assertEquals("rename_schema", rename.get("action").toString());
        assertEquals("sales2", rename.get("value").toString());
        execute_sql_internal_response drop = PlannerFixture.plan("DROP SCHEMA hr CASCADE");
        assertEquals(List.of("/clear/table"), drop.getRequestTypes());
        assertEquals("true", drop.getRequestOptions().get(0).get("is_collection"));
        assertEquals("true", option(step(drop, 0), "cascade"));
    }

    @Test
    void createAndDropDatabase() throws Exception {
        execute_sql_internal_response create = PlannerFixture.plan("CREATE DATABASE db2");
        assertEquals(List.of("/create/database"), create.getRequestTypes());
        assertEquals("db2", step(create, 0).get("database_name").toString());
        GenericRecord drop = step(PlannerFixture.plan("DROP DATABASE db2"), 0);
        assertEquals("database", drop.get("object_type").toString());
    }
}
