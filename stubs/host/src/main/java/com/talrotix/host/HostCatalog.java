// Stand-in for the database server that drives the planner: its catalog, read from a JSON file, and its
// answers to the planner's metadata requests (sql_metadata_internal_request / _response).
package com.talrotix.host;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.CreateTableExternalRequest;
import com.midadex.protocol.CreateTableExternalResponse;
import com.midadex.protocol.ProtocolRecord;
import com.midadex.protocol.ShowDatasourceRequest;
import com.midadex.protocol.ShowDatasourceResponse;
import com.midadex.protocol.ShowFunctionsRequest;
import com.midadex.protocol.ShowFunctionsResponse;
import com.midadex.protocol.ShowGraphGrammarResponse;
import com.midadex.protocol.ShowGraphRequest;
import com.midadex.protocol.ShowGraphResponse;
import com.midadex.protocol.ShowModelRequest;
import com.midadex.protocol.ShowModelResponse;
import com.midadex.protocol.ShowSecurityRequest;
import com.midadex.protocol.ShowSecurityResponse;
import com.midadex.protocol.ShowSqlProcRequest;
import com.midadex.protocol.ShowSqlProcResponse;
import com.midadex.protocol.ShowStatisticsRequest;
import com.midadex.protocol.ShowStatisticsResponse;
import com.midadex.protocol.ShowSystemPropertiesResponse;
import com.midadex.protocol.ShowTableRequest;
import com.midadex.protocol.ShowTableResponse;
import com.midadex.protocol.generate_sql_internal_request;
import com.midadex.protocol.generate_sql_internal_response;
import com.midadex.protocol.remote_catalog_internal_request;
import com.midadex.protocol.remote_catalog_internal_response;
import com.midadex.protocol.sql_metadata_internal_request;
import com.midadex.protocol.sql_metadata_internal_response;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.IndexedRecord;
import org.apache.avro.io.DecoderFactory;

/**
 * The catalog file (JSON, comments allowed):
 * <pre>
 * { "schemas": { "S": { "tables":     { "T": { "columns": [ {"name": "c", "type": "int|long|float|double|string|bytes",
 *                                                           "properties": ["primary_key", "date", ...]} ],
 *                                              "size": 100, "descriptions": ["REPLICATED"], "info": {"foreign_keys": "..."},
 *                                              "statistics": [ {"column_name": "c", "count": 100, ...} ] } },
 *                      "views":      { "V": { "definition": "SELECT ...", "columns": [...] } },
 *                      "procedures": { "P": { "definition": "statements", "options": {"param_names": "..."} } } } },
 *   "functions": [ {ShowFunctionsResponse fields of one function} ],
 *   "graphs": {"S.G": {ShowGraphResponse fields}}, "models": {"M": {ShowModelResponse fields}},
 *   "datasources": {"D": {additional_info}}, "catalogs": {"C": {info}}, "system_properties": {...}, "graph_grammar": {...},
 *   "users": {"U": {"default_schema": "S"}},
 *   "questions": {"question": [columns]}, "remote_queries": {"D": {"remote query": [columns]}} }
 * </pre>
 * The last two stand in for the AI service and the data sources: the result columns of a question and of a data
 * source's remote query, with which the host creates the result table the planner names.
 * SYSTEM.ITER is always present. Names match without regard to case.
 */
public class HostCatalog {
    static final ObjectMapper MAPPER = JsonMapper.builder().enable(JsonReadFeature.ALLOW_JAVA_COMMENTS).build();

    /** Class names of the request records by endpoint key, from the client API's and the planner's protocol packages. */
    private static Map<String, String> requestClasses;

    private final JsonNode root;
    private final ObjectNode schemas;

    public HostCatalog(JsonNode root) {
        this.root = root;
        this.schemas = ((ObjectNode) root).withObjectProperty("schemas");
        ObjectNode found = (ObjectNode) find(schemas, "SYSTEM");
        ObjectNode system = found != null ? found : schemas.putObject("SYSTEM");
        ObjectNode tables = system.withObjectProperty("tables");
        if (find(tables, "ITER") == null) {
            // The iterator table, as NameUtils.layoutSchemas describes it when it asks for no objects.
            ObjectNode iter = tables.putObject("ITER");
            iter.putArray("columns").addObject().put("name", "i").put("type", "int").putArray("properties").add("data").add("iterator");
            iter.putArray("descriptions").add("RESULT_TABLE").add("REPLICATED");
            iter.put("size", 1);
        }
    }

    public static HostCatalog load(Path file) throws IOException {
        return new HostCatalog(MAPPER.readTree(file.toFile()));
    }

    /** Answers one encoded sql_metadata_internal_request; a failure is the reply's message, which the planner raises. */
    public byte[] reply(byte[] encoded) throws MidaDexException {
        sql_metadata_internal_response response = new sql_metadata_internal_response();
        response.responses = new ArrayList<>();
        response.message = "";
        try {
            sql_metadata_internal_request request = Avro.decode(new sql_metadata_internal_request(), ByteBuffer.wrap(encoded));
            for (int i = 0; i < request.getRequests().size(); i++) {
                response.responses.add(Avro.encode(answer(request.getRequestTypes().get(i), request.getRequests().get(i))));
            }
        } catch (Exception e) {
            response.responses.clear();
            response.message = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        return Avro.encode(response).array();
    }

    IndexedRecord answer(String endpoint, ByteBuffer bytes) throws IOException {
        switch (endpoint) {
            case "/show/table": {
                GenericRecord request = decode(ShowTableRequest.SCHEMA$, bytes);
                return fill(new ShowTableResponse(), showTable(text(request.get("table_name")), options(request)));
            }
            case "/show/statistics": {
                GenericRecord request = decode(ShowStatisticsRequest.SCHEMA$, bytes);
                List<JsonNode> rows = new ArrayList<>();
                for (Object name : list(request.get("table_names"))) {
                    for (Found table : objects("tables", text(name), noError(request), "Table")) {
                        if (table.body.has("statistics")) {
                            rows.add(MAPPER.createObjectNode().put("table_names", table.qualified())
                                    .set("stastistics_map", table.body.get("statistics")));
                        }
                    }
                }
                return fill(new ShowStatisticsResponse(), rows);
            }
            case "/show/functions": {
                // The catalog's functions (e.g. the cast functions the planner calls by name), or those named.
                GenericRecord request = decode(ShowFunctionsRequest.SCHEMA$, bytes);
                List<Object> names = list(request.get("names"));
                List<JsonNode> rows = new ArrayList<>();
                for (JsonNode function : root.path("functions")) {
                    if (names.isEmpty() || names.stream().anyMatch(n -> text(n).equalsIgnoreCase(function.path("function_names").asText()))) {
                        rows.add(function);
                    }
                }
                return fill(new ShowFunctionsResponse(), rows);
            }
            case "/show/graph/grammar":
                if (!root.has("graph_grammar")) {
                    throw new IllegalArgumentException("The catalog has no graph grammar");
                }
                return set(new ShowGraphGrammarResponse(), "components_json", root.get("graph_grammar"));
            case "/show/graph": {
                GenericRecord request = decode(ShowGraphRequest.SCHEMA$, bytes);
                return fill(new ShowGraphResponse(), named("graphs", "graph_names", List.of(text(request.get("graph_name"))), "Graph"));
            }
            case "/show/model": {
                GenericRecord request = decode(ShowModelRequest.SCHEMA$, bytes);
                List<Object> names = list(request.get("model_names"));
                if (names.isEmpty()) {
                    names = new ArrayList<>();
                    root.path("models").fieldNames().forEachRemaining(names::add);
                }
                return fill(new ShowModelResponse(), named("models", "model_names", names, "Model"));
            }
            case "/show/sql/proc": {
                GenericRecord request = decode(ShowSqlProcRequest.SCHEMA$, bytes);
                List<JsonNode> rows = new ArrayList<>();
                for (Found proc : objects("procedures", text(request.get("procedure_name")), noError(request), "Procedure")) {
                    ObjectNode info = MAPPER.createObjectNode();
                    if ("true".equals(options(request).get("return_request_avro_json"))) {
                        // The stored create request, which SqlExecuteProcedure reads back with Jackson.
                        ObjectNode create = MAPPER.createObjectNode().put("procedure_name", proc.name).put("schema", proc.schema)
                                .put("procedure_text", proc.body.path("definition").asText());
                        create.putArray("objects_used");
                        create.putObject("options").put("current_schema", proc.schema).setAll(copy(proc.body.path("options")));
                        info.put("request_avro_json", create.toString());
                    }
                    info.setAll(copy(proc.body.path("info")));
                    rows.add(MAPPER.createObjectNode().put("procedure_names", proc.qualified())
                            .put("procedure_definitions", proc.body.path("definition").asText()).set("additional_info", info));
                }
                return fill(new ShowSqlProcResponse(), rows);
            }
            case "/show/datasource": {
                GenericRecord request = decode(ShowDatasourceRequest.SCHEMA$, bytes);
                String name = text(request.get("name"));
                JsonNode datasource = find(root.path("datasources"), name);
                if (datasource == null) {
                    throw new IllegalArgumentException("Data source '" + name + "' does not exist");
                }
                return fill(new ShowDatasourceResponse(), List.of(MAPPER.createObjectNode().set("additional_info", datasource)));
            }
            case "/show/security": {
                // The named users' security information; a user the catalog does not list has none.
                GenericRecord request = decode(ShowSecurityRequest.SCHEMA$, bytes);
                ObjectNode info = MAPPER.createObjectNode();
                for (Object name : list(request.get("names"))) {
                    info.set(text(name), copy(find(root.path("users"), text(name))));
                }
                return set(new ShowSecurityResponse(), "info", info);
            }
            case "/show/system/properties":
                return set(new ShowSystemPropertiesResponse(), "property_map", root.path("system_properties"));
            case "/remote/catalog": {
                // A name that is no catalog gets an empty info map, which FederatedNameResolver reads as "not a catalog".
                GenericRecord request = decode(remote_catalog_internal_request.SCHEMA$, bytes);
                JsonNode catalog = find(root.path("catalogs"), text(options(request).get("catalog_name")));
                return set(new remote_catalog_internal_response(), "info", catalog);
            }
            case "/create/table/external": {
                // A remote query of a data source that the catalog declares becomes the named table with its columns.
                GenericRecord request = decode(CreateTableExternalRequest.SCHEMA$, bytes);
                String table = text(request.get("table_name"));
                createResultTable(table, find(root.path("remote_queries"), text(options(request).get("datasource_name"))),
                        options(request).get("remote_query"), "The stand-in host has no remote data sources to create an external table from");
                return set(new CreateTableExternalResponse(), "table_name", MAPPER.getNodeFactory().textNode(table));
            }
            case "/generate/sql/internal": {
                // A question that the catalog declares: its result columns become the result_table the planner names.
                GenericRecord request = decode(generate_sql_internal_request.SCHEMA$, bytes);
                String table = text(options(request).get("result_table"));
                createResultTable(table, root.path("questions"), text(request.get("question")), "The stand-in host has no AI service to generate SQL with");
                return set(new generate_sql_internal_response(), "info", MAPPER.createObjectNode().put("result_table", table));
            }
            default:
                throw new IllegalArgumentException("Endpoint " + endpoint + " is not served by the stand-in host");
        }
    }

    /** Adds the table schema.name with the columns the answers declare for key, or fails with the error where they declare none. */
    private void createResultTable(String table, JsonNode answers, String key, String error) {
        JsonNode columns = answers == null ? null : find(answers, key);
        if (columns == null) {
            throw new IllegalArgumentException(error);
        }
        String schema = table.substring(0, table.lastIndexOf('.'));
        String name = key(schemas, schema);
        schemas.withObjectProperty(name != null ? name : schema).withObjectProperty("tables")
                .putObject(table.substring(table.lastIndexOf('.') + 1)).set("columns", columns);
    }

    /**
     * The rows of a /show/table reply. The name is a comma-separated list of schemas, schema.object, bare object names
     * (found in every schema) and "*" (every table and view); with show_children a schema stands for its tables and
     * views, and "" for every schema.
     */
    private List<JsonNode> showTable(String names, Map<String, String> options) {
        boolean noError = "true".equals(options.get("no_error_if_not_exists"));
        boolean children = "true".equals(options.get("show_children"));
        Map<String, JsonNode> rows = new LinkedHashMap<>();
        if (children && names.isEmpty()) {
            schemas.fieldNames().forEachRemaining(schema -> rows.put(schema, schemaRow(schema)));
        }
        for (String name : names.isEmpty() ? new String[0] : names.split(",")) {
            name = name.trim();
            String schema = name.contains(".") || name.equals("*") ? null : key(schemas, name);
            if (schema != null && !children) {
                rows.put(schema, schemaRow(schema));
            }
            String objects = schema != null && children ? schema + ".*" : name;
            List<Found> found = new ArrayList<>(objects("tables", objects, true, "Table"));
            found.addAll(objects("views", objects, true, "View"));
            if (schema == null && found.isEmpty() && !noError) {
                throw new IllegalArgumentException("Table '" + name + "' does not exist");
            }
            found.forEach(object -> rows.put(object.qualified(), tableRow(object)));
        }
        return new ArrayList<>(rows.values());
    }

    private static ObjectNode schemaRow(String schema) {
        ObjectNode row = MAPPER.createObjectNode().put("table_names", schema);
        row.putArray("table_descriptions").add("COLLECTION").add("SCHEMA");
        row.putObject("additional_info").put("schema_name", schema);
        return row;
    }

    /** A table or view row: its type as an Avro record, column properties and the additional_info keys TalrotixTable reads. */
    private static ObjectNode tableRow(Found object) {
        ObjectNode row = MAPPER.createObjectNode().put("table_names", object.name);
        row.set("table_descriptions", object.body.path("descriptions").isArray() ? object.body.get("descriptions") : MAPPER.createArrayNode());
        ArrayNode fields = MAPPER.createArrayNode();
        ObjectNode properties = row.putObject("properties");
        for (JsonNode column : object.body.path("columns")) {
            String name = column.path("name").asText();
            ArrayNode columnProperties = column.path("properties").isArray() ? (ArrayNode) column.get("properties") : MAPPER.createArrayNode();
            ObjectNode field = fields.addObject().put("name", name);
            boolean nullable = false;
            for (JsonNode property : columnProperties) {
                nullable |= property.asText().equals("nullable");
            }
            String type = column.path("type").asText();
            field.set("type", nullable ? MAPPER.createArrayNode().add(type).add("null") : MAPPER.getNodeFactory().textNode(type));
            properties.set(name, columnProperties);
        }
        row.put("type_schemas", MAPPER.createObjectNode().put("type", "record").put("name", "type_name").set("fields", fields).toString());
        ObjectNode info = row.putObject("additional_info").put("collection_names", object.schema).put("schema_name", object.schema);
        if (object.kind.equals("views")) {
            // TalrotixTable reads a view's text and default schema from its stored create request.
            ObjectNode create = MAPPER.createObjectNode().put("view_name", object.name).put("collection_name", object.schema)
                    .put("type_id", "").put("statement", object.body.path("definition").asText());
            create.putArray("source_tables");
            create.putObject("options").put("current_schema", object.schema);
            info.put("object_kind", "logical_view").put("request_avro_type", "is_create_view").put("request_avro_json", create.toString());
        }
        info.setAll(copy(object.body.path("info")));
        row.put("sizes", object.body.path("size").asLong());
        row.put("full_sizes", object.body.path("size").asLong());
        return row;
    }

    /** A table, view or procedure with its schema. */
    private record Found(String kind, String schema, String name, JsonNode body) {
        String qualified() {
            return schema + "." + name;
        }
    }

    /** The objects of a section named by schema.name or by name in any schema; "*" for the name matches all. */
    private List<Found> objects(String kind, String qualifiedName, boolean noError, String what) {
        int dot = qualifiedName.lastIndexOf('.');
        String schemaName = dot < 0 ? null : qualifiedName.substring(0, dot);
        String name = qualifiedName.substring(dot + 1);
        List<Found> found = new ArrayList<>();
        for (Map.Entry<String, JsonNode> schema : schemas.properties()) {
            if (schemaName == null || schema.getKey().equalsIgnoreCase(schemaName)) {
                for (Map.Entry<String, JsonNode> object : schema.getValue().path(kind).properties()) {
                    if (name.equals("*") || object.getKey().equalsIgnoreCase(name)) {
                        found.add(new Found(kind, schema.getKey(), object.getKey(), object.getValue()));
                    }
                }
            }
        }
        if (found.isEmpty() && !noError) {
            throw new IllegalArgumentException(what + " '" + qualifiedName + "' does not exist");
        }
        return found;
    }

    /** Rows for the named top-level objects (graphs, models): each entry's fields plus its name. */
    private List<JsonNode> named(String section, String nameField, List<Object> names, String what) {
        List<JsonNode> rows = new ArrayList<>();
        for (Object name : names) {
            String key = key(root.path(section), text(name));
            if (key == null) {
                throw new IllegalArgumentException(what + " '" + name + "' does not exist");
            }
            rows.add(copy(root.path(section).get(key)).put(nameField, key));
        }
        return rows;
    }

    private static String key(JsonNode node, String name) {
        for (Map.Entry<String, JsonNode> entry : node.properties()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static JsonNode find(JsonNode node, String name) {
        String key = key(node, name);
        return key == null ? null : node.get(key);
    }

    private static ObjectNode copy(JsonNode node) {
        return node != null && node.isObject() ? ((ObjectNode) node).deepCopy() : MAPPER.createObjectNode();
    }

    /** Puts each row's value of each list field of the response into that list, converted to the field's type. */
    static <R extends IndexedRecord> R fill(R response, List<JsonNode> rows) {
        for (Schema.Field field : response.getSchema().getFields()) {
            Schema type = nonNull(field.schema());
            if (type.getType() == Schema.Type.ARRAY) {
                List<Object> values = new ArrayList<>();
                for (JsonNode row : rows) {
                    values.add(convert(row.get(field.name()), type.getElementType()));
                }
                response.put(field.pos(), values);
            }
        }
        return response;
    }

    static <R extends IndexedRecord> R set(R response, String field, JsonNode value) {
        Schema.Field f = response.getSchema().getField(field);
        response.put(f.pos(), convert(value, f.schema()));
        return response;
    }

    /** A JSON value as the Avro type: a container stands as its JSON text where a string is expected. */
    static Object convert(JsonNode value, Schema schema) {
        JsonNode node = value == null ? MAPPER.missingNode() : value;
        Schema type = nonNull(schema);
        switch (type.getType()) {
            case ARRAY:
                List<Object> list = new ArrayList<>();
                node.forEach(element -> list.add(convert(element, type.getElementType())));
                return list;
            case MAP:
                Map<String, Object> map = new HashMap<>();
                node.properties().forEach(entry -> map.put(entry.getKey(), convert(entry.getValue(), type.getValueType())));
                return map;
            case BOOLEAN: return node.asBoolean();
            case INT: return node.asInt();
            case LONG: return node.asLong();
            case FLOAT: return (float) node.asDouble();
            case DOUBLE: return node.asDouble();
            case BYTES: return ByteBuffer.wrap(node.asText().getBytes(StandardCharsets.UTF_8));
            default: return node.isContainerNode() ? node.toString() : node.asText();
        }
    }

    private static Schema nonNull(Schema schema) {
        return schema.getType() == Schema.Type.UNION
                ? schema.getTypes().stream().filter(t -> t.getType() != Schema.Type.NULL).findFirst().get() : schema;
    }

    private static GenericRecord decode(Schema schema, ByteBuffer bytes) throws IOException {
        byte[] data = new byte[bytes.remaining()];
        bytes.duplicate().get(data);
        return new GenericDatumReader<GenericRecord>(schema).read(null, DecoderFactory.get().binaryDecoder(data, null));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> options(GenericRecord request) {
        Object options = request.get("options");
        return options == null ? Map.of() : (Map<String, String>) options;
    }

    private static boolean noError(GenericRecord request) {
        return "true".equals(options(request).get("no_error_if_not_exists"));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return value == null ? new ArrayList<>() : (List<Object>) value;
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    /** Decodes a plan step's request with the record its endpoint names ("/a/b" is RawABRequest, ABRequest, a_b_request or a_b_internal_request), or null. */
    static GenericRecord decodeRequest(String endpoint, ByteBuffer bytes) throws Exception {
        if (requestClasses == null) {
            Map<String, String> classes = new HashMap<>();
            for (Class<?> anchor : List.of(ProtocolRecord.class, sql_metadata_internal_request.class)) {
                Path location = Paths.get(anchor.getProtectionDomain().getCodeSource().getLocation().toURI());
                List<String> files = new ArrayList<>();
                if (Files.isDirectory(location)) {
                    try (Stream<Path> list = Files.list(location.resolve("com/midadex/protocol"))) {
                        list.forEach(file -> files.add(file.getFileName().toString()));
                    }
                } else {
                    try (JarFile jar = new JarFile(location.toFile())) {
                        jar.stream().map(entry -> entry.getName()).filter(name -> name.startsWith("com/midadex/protocol/"))
                                .forEach(name -> files.add(name.substring("com/midadex/protocol/".length())));
                    }
                }
                for (String file : files) {
                    if (file.endsWith("Request.class") || file.endsWith("_request.class")) {
                        String name = file.substring(0, file.length() - ".class".length());
                        classes.put(name.replace("_", "").toLowerCase(Locale.ROOT), name);
                    }
                }
            }
            requestClasses = classes;
        }
        String key = endpoint.replace("/", "").replace("_", "").toLowerCase(Locale.ROOT);
        String name = requestClasses.getOrDefault(key + "request", requestClasses.get(key + "internalrequest"));
        // The planner sends a record's raw form (RawInsertRecordsRequest for /insert/records) where there is one.
        name = requestClasses.getOrDefault("raw" + key + "request", name);
        if (name == null) {
            return null;
        }
        return decode((Schema) Class.forName("com.midadex.protocol." + name).getField("SCHEMA$").get(null), bytes);
    }
}
