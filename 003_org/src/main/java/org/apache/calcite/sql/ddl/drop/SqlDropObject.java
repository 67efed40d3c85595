package org.apache.calcite.sql.ddl.drop;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.catalog.TalrotixSchema;
import com.talrotix.planner.catalog.NameUtils;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.calcite.rel.rel2endpointop.ClearTableOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlDrop;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.ddl.DirectSqlNodeExecution;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

/**
 * DROP for simple object kinds (catalog, container registry, credential, data source/sink,
 * function, function environment, model, resource group, role, user, stream, procedure,
 * context, database).
 *
 * <p>The DROP operator name, statement kind, name resolution and endpoint dispatch for each
 * object kind are kept in a static table keyed by the object kind.
 *
 * <p>Special cases:
 * <ul>
 *   <li>{@code stored_procedure} builds qualified name {@code schema.proc} and uses {@link ClearTableOp};
 *       its {@code no_error_if_not_exists} option follows {@code ifExists}.
 *   <li>{@code context} and {@code database} go through {@link GenericEndpointOps#dropObject}.
 * </ul>
 */
public class SqlDropObject extends SqlDrop implements DirectSqlNodeExecution {

    /**
     * Operator name (rendering), statement kind, and endpoint dispatch for each kind.
     * {@code endpoint} is the rel2endpointop builder function that turns this node instance into
     * the {@link EndpointOperator}.
     */
    private static final class DropSpec {
        /**
         * Used only as the SqlSpecialOperator name. It can differ from statementKind, for example
         * DROP EXTERNAL DATA SINK reports "DROP EXTERNAL DATA SOURCE".
         */
        final String operatorName;
        final String statementKind;
        final object_info_kind resolveKind; // null = no resolve
        final Function<SqlDropObject, EndpointOperator> endpoint;

        DropSpec(String operatorName,
                 String statementKind,
                 object_info_kind resolveKind,
                 Function<SqlDropObject, EndpointOperator> endpoint) {
            this.operatorName = operatorName;
            this.statementKind = statementKind;
            this.resolveKind = resolveKind;
            this.endpoint = endpoint;
        }
    }

    /**
     * Filled only by spec() from the static block below. Kinds missing here are rejected by
     * specFor at construction.
     */
    private static final Map<object_info_kind, DropSpec> SPECS = new EnumMap<>(object_info_kind.class);

    static {
        // --- no resolve ---
        spec(object_info_kind.catalog, "DROP CATALOG", "DROP CATALOG", null,
                d -> GenericEndpointOps.dropCatalog(0, d.objectName.toString(), null));

        spec(object_info_kind.container_registry, "DROP CONTAINER REGISTRY", "DROP CONTAINER REGISTRY", null,
                d -> GenericEndpointOps.dropContainerRegistry(0, d.objectName.toString(), new HashMap<>()));

        // --- credential: operator + statement kind use "CREDENTIAL"; resolve goes through credential kind ---
        spec(object_info_kind.credential, "DROP CREDENTIAL", "DROP CREDENTIAL", object_info_kind.credential,
                d -> GenericEndpointOps.dropCredential(0, d.objectName.toString(), null));

        // --- external data source / sink: same endpoint with isStore flag ---
        spec(object_info_kind.datasource, "DROP EXTERNAL DATA SOURCE", "DROP EXTERNAL DATA SOURCE", object_info_kind.datasource,
                d -> GenericEndpointOps.deleteExternalDataSource(0, d.objectName.toString(), false, null));
        // A data sink is resolved as a datasource and reports the data source statement kind. Only
        // isStore=true tells the endpoint it is a sink.
        spec(object_info_kind.datasink, "DROP EXTERNAL DATA SINK", "DROP EXTERNAL DATA SOURCE", object_info_kind.datasource,
                d -> GenericEndpointOps.deleteExternalDataSource(0, d.objectName.toString(), true, null));

        // --- function: no resolve, no options ---
        spec(object_info_kind.user_defined_function, "DROP FUNCTION", "DROP FUNCTION", null,
                d -> GenericEndpointOps.dropProc(0, d.objectName.toString(), null));
        // Shares the "DROP FUNCTION" statement kind with user-defined functions. The name goes in
        // the third argument, with the second left null.
        spec(object_info_kind.function_environment, "DROP FUNCTION ENVIRONMENT", "DROP FUNCTION", null,
                d -> GenericEndpointOps.dropFunctionEnv(0, null, d.objectName.toString(), null));

        // --- model / resource group / role / user: no resolve ---
        spec(object_info_kind.model, "DROP MODEL", "DROP MODEL", null,
                d -> GenericEndpointOps.dropModel(0, d.objectName.toString(), new HashMap<>()));
        spec(object_info_kind.resource_group, "DROP RESOURCE GROUP", "DROP RESOURCE GROUP", null,
                d -> GenericEndpointOps.deleteResourceGroup(0, d.objectName.toString(), null));
        spec(object_info_kind.role, "DROP ROLE", "DROP ROLE", null,
                d -> GenericEndpointOps.deleteRole(0, d.objectName.toString(), null));
        spec(object_info_kind.user, "DROP USER", "DROP USER", null,
                d -> GenericEndpointOps.deleteUser(0, d.objectName.toString(), null));

        // --- stream (monitor) ---
        spec(object_info_kind.monitor, "DROP STREAM", "DROP STREAM", object_info_kind.monitor,
                d -> GenericEndpointOps.clearTableMonitor(0, null, d.objectName.toString(), new HashMap<>()));

        // --- stored procedure: ClearTableOp path, not GenericEndpointOps.dropObject ---
        spec(object_info_kind.stored_procedure, "DROP PROCEDURE", "DROP PROCEDURE", object_info_kind.stored_procedure,
                SqlDropObject::dropProcedure);

        // --- context / database: dropObject goes through the generic endpoint; only context is resolved ---
        spec(object_info_kind.context, "DROP CONTEXT", "DROP OBJECT", object_info_kind.context,
                SqlDropObject::dropViaObjectEndpoint);
        // Database renders as "DROP CONTEXT" but is never resolved in validate.
        // dropViaObjectEndpoint still passes objectInfoKind, so the endpoint receives database,
        // not context.
        spec(object_info_kind.database, "DROP CONTEXT", "DROP OBJECT", null,
                SqlDropObject::dropViaObjectEndpoint);
    }

    private static void spec(object_info_kind kind,
                             String operatorName,
                             String statementKind,
                             object_info_kind resolveKind,
                             Function<SqlDropObject, EndpointOperator> endpoint) {
        SPECS.put(kind, new DropSpec(operatorName, statementKind, resolveKind, endpoint));
    }

    public final SqlIdentifier objectName;
    public final object_info_kind objectInfoKind;
    private final DropSpec spec;

    public SqlDropObject(SqlParserPos pos, SqlIdentifier objectName, object_info_kind objectKind) {
        this(pos, objectName, objectKind, false);
    }

    /** IF EXISTS variant — only stored procedure consumes {@code ifExists} in its endpoint, as
     *  the {@code no_error_if_not_exists} option value. Other kinds ignore the flag there. */
    public SqlDropObject(SqlParserPos pos, SqlIdentifier objectName, object_info_kind objectKind, boolean ifExists) {
        // specFor runs before super so an unsupported kind throws before any field is set. It is
        // called a second time below because the super call must come first.
        super(new SqlSpecialOperator(specFor(objectKind).operatorName, SqlKind.OTHER_DDL), pos, ifExists);
        this.objectName = objectName;
        this.objectInfoKind = objectKind;
        this.spec = specFor(objectKind);
    }

    /**
     * A null kind also ends here: EnumMap.get(null) returns null, so the message reads "object
     * kind null".
     */
    private static DropSpec specFor(object_info_kind kind) {
        DropSpec s = SPECS.get(kind);
        if (s == null) {
            throw new IllegalArgumentException("DROP is not supported for object kind " + kind);
        }
        return s;
    }

    @Override
    public List<SqlNode> getOperandList() {
        return ImmutableList.of(objectName);
    }

    @Override
    public String getStatementKind() {
        return spec.statementKind;
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        // The endpoint operator is rebuilt from the current fields on each call. The plan always
        // holds exactly one operator.
        return ExecutionPlan.of(ImmutableList.of(spec.endpoint.apply(this)), ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        // Kinds registered with a null resolveKind skip lookup entirely: catalog, container
        // registry, function, function environment, model, resource group, role, user and
        // database.
        if (spec.resolveKind != null) {
            NameUtils.resolveObject(objectName, rootSchema, spec.resolveKind, false);
        }
    }

    private static EndpointOperator dropViaObjectEndpoint(SqlDropObject d) {
        return GenericEndpointOps.dropObject(0, NameUtils.getIdentifierNameAsString(d.objectName),
                d.objectInfoKind, new HashMap<>());
    }

    private static EndpointOperator dropProcedure(SqlDropObject d) {
        List<String> names = d.objectName.names;
        // Keeps the last two name parts, so [db, sch, p] becomes "sch.p". A one-part name fails
        // here with index -1.
        String qualifiedProcName = names.get(names.size() - 2) + "." + names.get(names.size() - 1);
        Map<String, String> options = new HashMap<>();
        // "false" is sent explicitly when IF EXISTS is absent, not just omitted.
        options.put("no_error_if_not_exists", d.ifExists ? "true" : "false");
        // Both trailing flags are false here. SqlDropSchema passes true and its cascade setting to
        // the same constructor.
        return new ClearTableOp(0, null, qualifiedProcName, options, false, false);
    }
}
