/*
 * Builds the plan for CREATE USER or ALTER USER from the parsed clauses. The constructor marks
 * names starting with '@' as external and unquotes the password literal. For ALTER, each clause
 * given adds its own alter-user operator with the next id, in the order password, resource group,
 * default schema, activated. For CREATE, the optional clauses go into the options map and a single
 * create-user operator carries them; validate does nothing.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOps;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.parser.SqlParserUtil;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.util.ImmutableNullableList;

public class SqlCreateOrAlterUser extends SqlDdl implements DirectSqlNodeExecution {
	public static final String CREATE_USER = "CREATE USER";
	public static final String ALTER_USER = "ALTER USER";

	public final SqlIdentifier userName;
	public final SqlIdentifier resourceGroupName;
	public final SqlIdentifier schemaName;
	public final SqlNode passwordLiteral;
	public final String password;
	/**
	 * True when the user name starts with '@'; only the create operator receives this flag.
	 */
	public boolean isExternal = false;
	/**
	 * Three states: null means the clause was absent, and true or false is sent as text.
	 */
	public Boolean activated = null;
	public final boolean isAlter;
	public Map<String, String> options;

	public SqlCreateOrAlterUser(SqlParserPos pos,
								SqlIdentifier userName,
								SqlNode passwordLiteral,
								SqlIdentifier resourceGroupName,
								SqlIdentifier schemaName,
								Boolean activated,
								boolean isAlter,
								Map<String, String> options) {
		super(new SqlSpecialOperator(isAlter ? ALTER_USER : CREATE_USER, SqlKind.OTHER_DDL), pos);
		this.userName = userName;
		this.passwordLiteral = passwordLiteral;
		this.resourceGroupName = resourceGroupName;
		this.schemaName = schemaName;
		this.activated = activated;
		this.isAlter = isAlter;
		this.options = options;
		isExternal = userName != null && userName.toString().charAt(0) == '@';

		// SqlParserUtil.parseString removes the surrounding single quotes and collapses doubled
		// quotes, e.g. 'it''s' becomes it's; an absent or empty literal leaves password null.
		if (passwordLiteral != null && passwordLiteral.toString().length() > 0)
			password = SqlParserUtil.parseString(passwordLiteral.toString());
		else
			password = null;
	}

	@Override
	public List<SqlNode> getOperandList() {
		// ImmutableNullableList is used because passwordLiteral may be null.
		return ImmutableNullableList.of(userName, passwordLiteral);
	}

	@Override
	public String getStatementKind() {
		return getOperator().getName();
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		List<EndpointOperator> relList = new ArrayList<>();

		// Ids follow the order operators are added, e.g. ALTER USER with a password and an
		// activated clause gives set_password id 0 and set_activated id 1.
		Integer id = 0;

		if (isAlter) {
			// An empty password adds no set_password operator.
			if (password != null && password.length() > 0) {
				EndpointOperator alterUserOp = GenericEndpointOps.alterUser(
					id,
					userName.toString(),
					"set_password",
					password,
					options
				);
				relList.add(alterUserOp);
				id++;
			}

			// As with the schema below, an identifier whose first part is empty is sent as the
			// empty string instead of its text.
			if (resourceGroupName != null) {
				EndpointOperator alterUserOp = GenericEndpointOps.alterUser(
					id,
					userName.toString(),
					"set_resource_group",
					resourceGroupName.names.get(0).length() == 0 ? "" : resourceGroupName.toString(),
					options
				);
				relList.add(alterUserOp);

				id++;
			}

			if (schemaName != null) {
				EndpointOperator alterUserOp = GenericEndpointOps.alterUser(
						id,
						userName.toString(),
						"set_default_schema",
						schemaName.names.get(0).length() == 0 ? "" : schemaName.toString(),
						options
				);
				relList.add(alterUserOp);

				id++;
			}
			if (activated != null) {
				EndpointOperator alterUserOp = GenericEndpointOps.alterUser(
					id,
					userName.toString(),
					"set_activated",
					activated ? "true" : "false",
					options
				);
				relList.add(alterUserOp);
				id++;
			}
		} else {
			// For CREATE, the options map is written in place, so it must be non-null and mutable;
			// unlike ALTER, a group with an empty first part is left out entirely rather than sent
			// as the empty string.
			if (resourceGroupName != null && resourceGroupName.names.get(0).length() > 0)
				options.put("resource_group", resourceGroupName.toString());

			if (schemaName != null)
				options.put("default_schema", schemaName.toString());

			if (activated != null) {
				options.put("activated", activated ? "true" : "false");
			}
			// The password may be null here when none was given.
			EndpointOperator createUserOp = GenericEndpointOps.createUser(
					id,
					userName.toString(),
					password,
					options,
					isExternal);
			relList.add(createUserOp);
		}

		return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
	}

	@Override
	public void validate(TalrotixSchema rootSchema, Planner planner) {
	}
}
