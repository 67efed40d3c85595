/*
 * Models a CREATE CATALOG statement and checks its clauses in the constructor, so a bad
 * combination fails before validation or planning. The type is lowercased, OR REPLACE becomes a
 * "recreate" option, and the JDBC rules or the non-JDBC rules are applied depending on that type.
 * validate then looks up the named credential and data source and resolves the options against the
 * root schema. getExecutionPlan turns the fields into one catalog endpoint operator, with each
 * absent clause sent as an empty string.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlCreateCatalog extends SqlDdl implements DirectSqlNodeExecution {

    /**
     * Used as the operator name, so getStatementKind returns this text.
     */
    public static final String EXT_CATALOG = "CREATE CATALOG";
    public static final String JDBC_CATALOG_TYPE = "jdbc";
    // The valid options of a JDBC catalog
    private static final Set<String> JDBC_CATALOG_OPTIONS = ImmutableSet.of(
            "database", "schema", "recreate"
    );
    private final SqlIdentifier catalogName;
    private final SqlNode locationLiteral;
    private final SqlNode catalogTypeLiteral;
    private final SqlNode tableFormatLiteral;
    /**
     * Credential and data source are identifiers rather than literals; they are sent as their
     * identifier text and looked up in validate.
     */
    private final SqlIdentifier credentialLiteral;
    private final SqlIdentifier dsLiteral;
    /**
     * The map comes from the caller and is not copied; the constructor may add "recreate" to it,
     * and the same map is passed to resolveOptions and into the plan.
     */
    private Map<String, String> catalogOptions;

    public SqlCreateCatalog(SqlParserPos pos, boolean isReplaceable, SqlIdentifier catalogName, SqlNode locationLiteral, SqlNode catalogTypeLiteral,
                            SqlNode tableFormatLiteral, SqlIdentifier credentialLiteral, SqlIdentifier dsLiteral, Map<String, String> catalogOptions) {
        super(new SqlSpecialOperator(EXT_CATALOG, SqlKind.OTHER_DDL), pos);
        this.catalogName = catalogName;
        this.locationLiteral = locationLiteral;
        // Type is always lowercase so that a JDBC type is not missed because of case
        this.catalogTypeLiteral = catalogTypeLiteral == null ? null :
                SqlLiteral.createCharString( ((SqlCharStringLiteral) catalogTypeLiteral).toValue().toLowerCase(Locale.ROOT),
                catalogTypeLiteral.getParserPosition());
        this.tableFormatLiteral = tableFormatLiteral;
        this.credentialLiteral = credentialLiteral;
        this.dsLiteral = dsLiteral;
        this.catalogOptions = catalogOptions;
        // OR REPLACE has no field of its own and is carried as recreate=true; "recreate" is in
        // JDBC_CATALOG_OPTIONS, so a replaceable JDBC catalog passes the option check below.
        if (isReplaceable){
            this.catalogOptions.put("recreate", "true");
        }
        // isJdbc reads the already lowercased type, so this check must come after that assignment;
        // TYPE 'JDBC' becomes "jdbc" and matches.
        if (isJdbc()) {
            // getSimple expects a one-part name.
            String name = catalogName.getSimple();
            // Reserved names are matched ignoring case, so "talrotix" or "Root" are refused too.
            if (name.equalsIgnoreCase("TALROTIX")
                    || name.equalsIgnoreCase("ROOT")) {
                throw new RuntimeException("Catalog name '" + name + "' is reserved");
            }
            // A JDBC catalog goes against a DATASOURCE
            if (dsLiteral == null) {
                throw new RuntimeException("A JDBC catalog needs a DATASOURCE");
            }
            // Any one of these clauses is enough to reject the statement.
            if (tableFormatLiteral != null || locationLiteral != null || credentialLiteral != null) {
                throw new RuntimeException(
                        "A JDBC catalog takes no TABLE FORMAT, LOCATION or CREDENTIAL; they come from its data source");
            }
            // Check the options exist, we do not check their values here, e.g. database=23
            for (String option : catalogOptions.keySet()) {
                // Keys are compared exactly and case-sensitively against the allowed set; only the
                // keys are checked, not their values.
                if (!JDBC_CATALOG_OPTIONS.contains(option)) {
                    throw new RuntimeException(
                            "Unknown JDBC catalog option '" + option + "'; the options are DATABASE and SCHEMA");
                }
            }
        } else {
            // This branch also covers a statement with no TYPE, since getType then returns "" and
            // the message names an empty type.
            if (tableFormatLiteral == null) {
                throw new RuntimeException("TABLE FORMAT is required for a '" + getType() +  "' catalog");
            }
            // Without a data source, access_delegation must be vended_credentials
            String access_delegation = catalogOptions.get("access_delegation");
            // Example: with no DATASOURCE and no access_delegation key, get returns null,
            // "vended_credentials".equals(null) is false, and the constructor throws. With a
            // DATASOURCE, any access_delegation value or none is accepted.
            if ((dsLiteral == null) && !"vended_credentials".equals(access_delegation)) {
                throw new RuntimeException("access_delegation required when datasource is not available");
            }
        }
    }

    /**
     * Returns the lowercased type text, or "" when TYPE was omitted, which makes isJdbc false.
     */
    private String getType() {
        return catalogTypeLiteral != null ? ((SqlCharStringLiteral) catalogTypeLiteral).toValue() : "";
    }

    private boolean isJdbc() {
        return JDBC_CATALOG_TYPE.equals(getType());
    }

    @Override
    public List<SqlNode> getOperandList() {
        // Only the catalog name is exposed as an operand.
        return ImmutableList.of(catalogName);
    }

    @Override
    public String getStatementKind() { return getOperator().getName(); }

    @Override
    public ExecutionPlan getExecutionPlan() {
        List<EndpointOperator> relList = new ArrayList<>();
        String type = getType();
        // These casts assume the parser supplied character string literals; toValue yields the
        // text without quotes.
        String format = tableFormatLiteral != null ? ((SqlCharStringLiteral) tableFormatLiteral).toValue() : "";
        String locationStr = locationLiteral != null ? ((SqlCharStringLiteral) locationLiteral).toValue() : "";
        // SqlIdentifier.toString joins the name parts with dots.
        String credentialStr = credentialLiteral != null ? credentialLiteral.toString() : "";
        String dsStr = dsLiteral != null ? dsLiteral.toString() : "";
        EndpointOperator catalogOp = GenericEndpointOps.createCatalog(
                0,
                catalogName.toString(),
                locationStr,
                type,
                format,
                credentialStr,
                dsStr,
                catalogOptions
        );
        relList.add(catalogOp);
        // The plan holds this single operator and an empty second list.
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {
        // A credential or data source is looked up only when one was named and its text is not
        // empty.
        if (credentialLiteral != null && !credentialLiteral.toString().isEmpty()) {
            NameUtils.resolveObject(credentialLiteral, rootSchema, object_info_kind.credential, true);
        }
        if (dsLiteral != null && !dsLiteral.toString().isEmpty()) {
            NameUtils.resolveObject(dsLiteral, rootSchema, object_info_kind.datasource, true);
        }
        // Options are resolved whether or not a credential or data source was given.
        NameUtils.resolveOptions(catalogOptions, rootSchema);
    }

}
