/*
 * Plans CREATE CATALOG as one create-catalog endpoint operation. The constructor records the
 * clauses and checks up front that either a datasource or vended-credentials access delegation is
 * present. validate checks that any named credential and datasource exist and passes the option
 * map to resolveOptions. getExecutionPlan turns each optional clause into a string, using an empty
 * string for any clause left out, and sends them along with the options.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.NameUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlCreateCatalog extends SqlDdl implements DirectSqlNodeExecution {

    public static final String EXT_CATALOG = "CREATE CATALOG";
    private final SqlIdentifier catalogName ;
    private final SqlNode locationLiteral;
    private final SqlNode catalogTypeLiteral;
    private final SqlNode tableFormatLiteral;
    private final SqlIdentifier credentialLiteral;
    private final SqlIdentifier dsLiteral;
    /**
     * This is the caller's map itself: the constructor writes into it, and validate hands it to
     * resolveOptions before getExecutionPlan sends it.
     */
    private Map<String, String> catalogOptions;

    public SqlCreateCatalog(SqlParserPos pos, boolean isReplaceable, SqlIdentifier catalogName, SqlNode locationLiteral, SqlNode catalogTypeLiteral, SqlNode tableFormatLiteral, SqlIdentifier credentialLiteral, SqlIdentifier dsLiteral, Map<String, String> catalogOptions ) {
        super(new SqlSpecialOperator( EXT_CATALOG, SqlKind.OTHER_DDL ), pos);
        this.catalogName = catalogName;
        this.locationLiteral = locationLiteral;
        this.catalogTypeLiteral = catalogTypeLiteral;
        this.tableFormatLiteral = tableFormatLiteral;
        this.credentialLiteral = credentialLiteral;
        this.dsLiteral = dsLiteral;
        this.catalogOptions = catalogOptions;

        // OR REPLACE travels as a "recreate" option set to "true", not as a separate argument.
        if(isReplaceable)
            this.catalogOptions.put("recreate", "true");
        String access_delegation = catalogOptions.get("access_delegation");
        // Without a datasource, the statement is accepted only when access_delegation is exactly
        // "vended_credentials". A missing option or any other value throws while the node is being
        // built.
        if( (this.dsLiteral == null) && !("vended_credentials".equals(access_delegation)) )
            throw new RuntimeException("access_delegation required when datasource is not available");
    }

    @Override
    public List<SqlNode> getOperandList()
    {
        return ImmutableList.of( this.catalogName );
    }

    @Override
    public String getStatementKind() {
        return getOperator().getName();
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        List<EndpointOperator> relList = new ArrayList<>();

        // Type, format and location must be character string literals. Credential and datasource
        // are identifiers and use their text form.
        String type = this.catalogTypeLiteral != null ? ((SqlCharStringLiteral) this.catalogTypeLiteral).toValue(): "";
        String format = this.tableFormatLiteral != null? ((SqlCharStringLiteral) this.tableFormatLiteral).toValue() : "";
        String locationStr = this.locationLiteral != null? ((SqlCharStringLiteral) this.locationLiteral).toValue() : "";
        String credentialStr = this.credentialLiteral != null? this.credentialLiteral.toString() : "";
        String dsStr = this.dsLiteral != null? this.dsLiteral.toString() : "";

        EndpointOperator catalogOp = GenericEndpointOps.createCatalog( 0, this.catalogName.toString(), locationStr, type, format, credentialStr, dsStr, catalogOptions);

        relList.add(catalogOp);
        return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
    }

    @Override
    public void validate(TalrotixSchema rootSchema, Planner planner) {

		// Empty names are skipped as well as absent ones, so a lookup happens only when a name was
		// given.
		if( (this.credentialLiteral != null) && (!this.credentialLiteral.toString().isEmpty()) )
			NameUtils.resolveObject(this.credentialLiteral, rootSchema, object_info_kind.credential, true);

		if( (this.dsLiteral != null) && (!this.dsLiteral.toString().isEmpty()) )
			NameUtils.resolveObject(this.dsLiteral, rootSchema, object_info_kind.datasource, true);

        NameUtils.resolveOptions(this.catalogOptions, rootSchema);
    }
}
