package com.talrotix.host;

import static com.talrotix.host.PlannerFixture.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midadex.protocol.execute_sql_internal_response;

import java.util.List;
import java.util.Map;

import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;

/** Credentials, data sources and sinks, and catalogs: SQL in, plan out. */
class DataSourceJobTest {

    @Test
    void createOrReplaceCredential() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan(
                "CREATE OR REPLACE CREDENTIAL s3_cred TYPE = 'aws_access_key' IDENTITY = 'AKIA' SECRET = 'xyz'");
        GenericRecord credential = step(plan, 0);
        assertEquals(List.of("/create/credential"), plan.getRequestTypes());
        assertEquals("sales.s3_cred", credential.get("credential_name").toString());
        assertEquals("true", ((Map<?, ?>) credential.get("options")).get("recreate").toString());
    }

    @Test
    void alterShowAndDropCredential() throws Exception {
        execute_sql_internal_response alter = PlannerFixture.plan("ALTER CREDENTIAL s3_cred SET secret = 'new'");
        assertEquals("new", ((Map<?, ?>) step(alter, 0).get("credential_updates_map")).get("secret").toString());
        execute_sql_internal_response show = PlannerFixture.plan("DESCRIBE CREDENTIAL *");
        assertEquals(List.of("/show/credential"), show.getRequestTypes());
        assertEquals("true", show.getRequestOptions().get(0).get("is_describe"));
        execute_sql_internal_response drop = PlannerFixture.plan("DROP CREDENTIAL s3_cred");
        assertEquals("credential", step(drop, 0).get("object_type").toString());
        assertEquals(List.of("/drop/object/internal"), drop.getRequestTypes());
    }

    @Test
    void createDataSourceResolvesItsCredential() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan(
                "CREATE DATA SOURCE s3_ds LOCATION = 's3://bucket' WITH OPTIONS (credential = 's3_cred')");
        GenericRecord source = step(plan, 0);
        assertEquals(List.of("/create/datasource"), plan.getRequestTypes());
        assertEquals("s3://bucket", source.get("location").toString());
        assertEquals("sales.s3_cred", ((Map<?, ?>) source.get("options")).get("credential").toString());
    }

    @Test
    void createDataSink() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan(
                "CREATE DATA SINK k_sink LOCATION = 'kafka://host:9092' WITH OPTIONS (kafka_topic_name = 't')");
        assertEquals(List.of("/create/datasink"), plan.getRequestTypes());
        assertEquals("kafka://host:9092", step(plan, 0).get("destination").toString());
    }

    @Test
    void alterShowAndDropDataSourceAndSink() throws Exception {
        execute_sql_internal_response alter = PlannerFixture.plan("ALTER DATA SINK k_sink SET destination = 'kafka://h2'");
        assertEquals(List.of("/alter/datasink"), alter.getRequestTypes());
        assertEquals("sales.k_sink", step(alter, 0).get("name").toString());
        assertEquals(List.of("/show/datasource"), PlannerFixture.plan("SHOW DATA SOURCE *").getRequestTypes());
        execute_sql_internal_response drop = PlannerFixture.plan("DROP DATA SINK k_sink");
        assertEquals("datasink", step(drop, 0).get("object_type").toString());
    }

    @Test
    void createCatalogs() throws Exception {
        execute_sql_internal_response iceberg = PlannerFixture.plan("CREATE CATALOG lake LOCATION = 'http://rest' TYPE = 'Iceberg'"
                + " TABLE FORMAT = 'iceberg' CREDENTIAL = s3_cred WITH OPTIONS (access_delegation = 'vended_credentials')");
        assertEquals(List.of("/create/catalog"), iceberg.getRequestTypes());
        assertEquals("iceberg", step(iceberg, 0).get("type").toString());
        execute_sql_internal_response jdbc = PlannerFixture.plan("CREATE CATALOG pg TYPE = 'jdbc' DATA SOURCE pg_ds WITH OPTIONS (database = 'db1')");
        assertEquals("sales.pg_ds", step(jdbc, 0).get("datasource").toString());
        assertEquals(List.of("/drop/object/internal"), PlannerFixture.plan("DROP CATALOG pg").getRequestTypes());
    }

    @Test
    void remoteCatalogOfADataSource() throws Exception {
        execute_sql_internal_response plan = PlannerFixture.plan("REMOTE CATALOG FOR DATA SOURCE pg_ds WITH OPTIONS (schema = 'public')");
        assertEquals(List.of("/remote/catalog"), plan.getRequestTypes());
        assertEquals("sales.pg_ds", step(plan, 0).get("datasource_name").toString());
    }

    @Test
    void catalogClausesAreChecked() throws Exception {
        execute_sql_internal_response jdbc = PlannerFixture.plan("CREATE CATALOG pg TYPE = 'jdbc' LOCATION = 'x' DATA SOURCE pg_ds");
        assertEquals("failure", jdbc.getStatus());
        assertTrue(jdbc.getMessage().contains("A JDBC catalog takes no TABLE FORMAT, LOCATION or CREDENTIAL"), jdbc.getMessage());
        execute_sql_internal_response lake = PlannerFixture.plan("CREATE CATALOG lake TYPE = 'iceberg' TABLE FORMAT = 'iceberg'");
        assertTrue(lake.getMessage().contains("access_delegation required"), lake.getMessage());
    }
}
