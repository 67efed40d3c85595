/*
 * Turns a parsed CREATE BACKUP statement into a one-step execution plan. The constructor stores
 * the operands and normalizes the key options. validate() must run before getExecutionPlan(). It
 * checks each listed object name against the schema and builds resolvedBackupObjects, which maps
 * each object kind to a comma-joined list of names. getExecutionPlan() then packs the name, type,
 * resolved objects, data sink and options into a CreateBackupRequest and sends it to the
 * "/create/backup" endpoint operator.
 */
package org.apache.calcite.sql;

import com.google.common.collect.ImmutableList;
import com.midadex.protocol.CreateBackupRequest;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.PlannerUtils;
import com.talrotix.planner.catalog.TalrotixSchema;
import com.talrotix.planner.catalog.NameUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.GenericEndpointOperator;
import org.apache.calcite.sql.ddl.DirectSqlNodeExecution;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

public class SqlCreateBackup extends SqlDdl implements DirectSqlNodeExecution
{
	public static final SqlSpecialOperator OPERATOR = new SqlSpecialOperator("CREATE BACKUP", SqlKind.OTHER);
	private final SqlIdentifier backupName;
	private final SqlNode backupType;
	/**
	 * Object names grouped by kind, as parsed; validate() reads this map and does not change it.
	 */
	Map<object_info_kind, List<SqlIdentifier>> backupObjects;
	/**
	 * Stays null until validate() runs, and getExecutionPlan() passes it on as it stands.
	 */
	Map<String, String> resolvedBackupObjects;
	private final SqlIdentifier dataSinkName;
	private final Map<String, String> options;

	@SuppressWarnings("nullness")
	public SqlCreateBackup(
			SqlParserPos pos,
			SqlIdentifier backupName,
			SqlNode backupType,
			Map<object_info_kind, List<SqlIdentifier>> backupObjects,
			SqlIdentifier dataSinkName,
			SqlNodeList keyOptions,
			boolean recreate)
	{
		super(OPERATOR, pos);
		this.backupName = backupName;
		this.backupType = backupType;
		this.backupObjects = backupObjects;
		this.dataSinkName = dataSinkName;
		options = PlannerUtils.getMapOptions(keyOptions, true);
		// The "schema" option is stored under the key "all", so the request only ever carries the
		// "all" key.
		if (options.containsKey("schema"))
		{
			options.put("all", options.remove("schema"));
		}
		// When recreate is false, nothing is added, and any "recreate" entry from keyOptions is
		// kept.
		if (recreate) {
			options.put("recreate", "true");
		}

	}

	@SuppressWarnings("nullness")
	@Override
	public SqlOperator getOperator()
	{
		return OPERATOR;

	}

	@Override
	public List<SqlNode> getOperandList()
	{
		return ImmutableList.of(backupName);
	}


	@Override
	public ExecutionPlan getExecutionPlan()
	{
		// backupType must be a SqlLiteral, or the cast fails; dataSinkName is sent in its full
		// dotted form.
		CreateBackupRequest request = new CreateBackupRequest(backupName.getSimple(),
				((SqlLiteral) backupType).getValueAs(String.class),
				resolvedBackupObjects, dataSinkName.toString(), options);
		ArrayList<EndpointOperator> relList = new ArrayList<EndpointOperator>();
		GenericEndpointOperator<CreateBackupRequest> operator = new GenericEndpointOperator<>(0, request, "/create/backup", ImmutableList.of(), ImmutableList.of(), new HashMap<>(), false);
		relList.add(operator);
		return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());
	}

	@Override
	public String getStatementKind()
	{
		return "CREATE BACKUP";
	}

	@Override
	public void validate(TalrotixSchema rootSchema, Planner planner)
	{
		resolvedBackupObjects = new HashMap<>();
		for(Map.Entry<object_info_kind, List<SqlIdentifier>> entry : backupObjects.entrySet()) {
			object_info_kind objectType = entry.getKey();
			List<SqlIdentifier> objectIdentifierList = entry.getValue();
			List<String> objectNameList = new ArrayList<>();
			for (SqlIdentifier objectIdentifier: objectIdentifierList) {
				// Only kinds whose ordinal falls between schema and stored_procedure, or between
				// graph and datasink (both ends included), are checked against the schema; names
				// of other kinds are recorded without a check.
				if ((objectType.ordinal() >= object_info_kind.schema.ordinal() &&
						objectType.ordinal() <= object_info_kind.stored_procedure.ordinal()) ||
						(objectType.ordinal() >= object_info_kind.graph.ordinal() &&
						objectType.ordinal() <= object_info_kind.datasink.ordinal())) {
					// If the objectIdentifier is not a "*" AND only specified "schema"
					if (!objectIdentifier.isStar() && objectIdentifier.names.size() == 1) {
						// A one-part name is first tried as a schema; for example, "sales" under
						// kind table names the whole schema if a schema of that name exists.
						TalrotixSchema resolvedSchema = NameUtils.resolveSchema(objectIdentifier, 0, rootSchema, false, true);
						// Not a schema name, so resolve it as an object of this kind
						if (resolvedSchema == null) {
							NameUtils.resolveObject(objectIdentifier, rootSchema, objectType, false);
						}
					} else if (!objectIdentifier.isStar()) {
						// Qualified name: resolve it as an object of this kind
						NameUtils.resolveObject(objectIdentifier, rootSchema, objectType, false);
					}

				}
				// A star identifier skips resolution but is still recorded, in its toString form.
				objectNameList.add(objectIdentifier.toString());
				// This is rewritten on each pass, so the final value holds every name; for
				// example, a.t1 and a.t2 under kind table give "a.t1,a.t2". A kind with an empty
				// list gets no entry.
				resolvedBackupObjects.put(entry.getKey().toString(), String.join(",", objectNameList));
			}
		}
		// The data sink is always resolved as a datasink object, whatever kinds were listed.
		NameUtils.resolveObject(dataSinkName, rootSchema, object_info_kind.datasink, false);
	}



}
