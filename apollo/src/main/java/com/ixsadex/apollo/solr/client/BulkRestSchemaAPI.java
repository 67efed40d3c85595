/*
 * Implements the schema operations as Solr Schema API calls. Reads GET /{collection}/schema/{part}
 * with defaults shown, and turns the field lists into name-keyed maps. Writes POST a
 * single-command JSON body to /{collection}/schema. Requests go through the base class, using
 * either a load balancer or a fixed base URI.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.solr.client.models.SolrCopyField;
import com.ixsadex.apollo.solr.client.models.SolrDynamicField;
import com.ixsadex.apollo.solr.client.models.SolrField;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

/**
 * {@link SchemaAPI} through Solr's Schema API (<code>/collection/schema</code>); changes take effect at once.
 */
public class BulkRestSchemaAPI extends BaseSolrAPI implements SchemaAPI {
    /**
     * A shared mapper used only to serialize command bodies; Jackson mappers are thread-safe for
     * this use.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public BulkRestSchemaAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
        super(client, metricRegistry, loadBalancer);
    }

    public BulkRestSchemaAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
        super(client, metricRegistry, baseUri);
    }

    @Override
    public Map<String, SolrField> getFieldsAsMap(String collection) throws SolrAPIException, IOException {
        // Only the list matching the requested part is filled in the response; the other two stay
        // null.
        return byName(read(collection, "fields").fields);
    }

    @Override
    public void addField(String collection, SolrField field) throws SolrAPIException, IOException {
        update(collection, "add-field", field);
    }

    @Override
    public Map<String, SolrDynamicField> getDynamicFieldsAsMap(String collection) throws SolrAPIException, IOException {
        // Returned in Solr's order and keyed by name, like the plain fields.
        return byName(read(collection, "dynamicfields").dynamicFields);
    }

    @Override
    public void addDynamicField(String collection, SolrDynamicField field) throws SolrAPIException, IOException {
        update(collection, "add-dynamic-field", field);
    }

    @Override
    public List<SolrCopyField> getCopyFields(String collection) throws SolrAPIException, IOException {
        List<SolrCopyField> copyFields = read(collection, "copyfields").copyFields;
        // A response with no copy field list gives an empty list, never null.
        return copyFields == null ? Collections.emptyList() : copyFields;
    }

    @Override
    public void addCopyField(String collection, SolrCopyField copyField) throws SolrAPIException, IOException {
        update(collection, "add-copy-field", copyField);
    }

    @Override
    public void deleteCopyField(String collection, SolrCopyField copyField) throws SolrAPIException, IOException {
        update(collection, "delete-copy-field", copyField);
    }

    private SchemaResponse read(String collection, String part) throws SolrAPIException, IOException {
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        // showDefaults makes Solr include each field's default properties, not only those set
        // explicitly.
        params.putSingle("showDefaults", "true");
        // The collection name is placed into the path as given.
        return doGetRequest("/" + collection + "/schema/" + part, params, SchemaResponse.class);
    }

    private void update(String collection, String command, Object argument) throws SolrAPIException, IOException {
        // For example, add-field with a field named "title" serializes as {"add-field": {...the
        // field's properties...}}.
        String body = MAPPER.writeValueAsString(Collections.singletonMap(command, argument));
        // The command goes in the body, so the POST sends no query parameters.
        doPostRequest("/" + collection + "/schema", new MultivaluedHashMap<>(), Entity.json(body));
    }

    private static <F extends SolrField> Map<String, F> byName(List<F> fields) {
        Map<String, F> map = new LinkedHashMap<>();
        if (fields != null) {
            // The LinkedHashMap keeps Solr's order. If a name appears twice, the later field
            // replaces the earlier one.
            fields.forEach(f -> map.put(f.name, f));
        }
        return map;
    }

    /**
     * Unknown response members such as responseHeader are ignored, so only the three lists are
     * bound.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class SchemaResponse {
        public List<SolrField> fields;
        public List<SolrDynamicField> dynamicFields;
        public List<SolrCopyField> copyFields;
    }
}
