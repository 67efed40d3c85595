package org.apache.calcite.sql.ddl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.midadex.MidaDexException;
import com.midadex.protocol.ShowSqlProcResponse;
import com.midadex.protocol.base_table_info;
import com.midadex.protocol.create_sql_proc_internal_request;
import com.midadex.protocol.object_info_kind;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.MetadataUtils;
import com.talrotix.planner.NameUtils;
import com.talrotix.planner.PlannerSettings;
import com.talrotix.planner.PlannerUtils;
import com.talrotix.planner.ProcedureAstSerializer;
import com.talrotix.planner.ProcedurePythonTranspiler;
import com.talrotix.planner.utils.MVUnderConstructionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.parser.TalrotixParserImpl;
import org.apache.calcite.parser.ParseException;
import org.apache.calcite.rel.rel2endpointop.EndpointOpUtil;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rel2endpointop.ExecuteSqlProcOp;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDynamicParam;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.validate.SqlConformanceEnum;
import org.apache.calcite.tools.Planner;
import org.apache.calcite.tools.RelConversionException;
import org.apache.calcite.tools.ValidationException;

/**
 * <b>EXECUTE PROCEDURE &lt;PROC_NAME&gt;</b>
 *
 * This class represents the procedure execution command, which simply translates to the execution of the procedure definition
 * supplied in the input.
 * 
 */
public class SqlExecuteProcedure extends SqlCall implements DirectSqlNodeExecution {
	/**
	 * Typename including <b>EXECUTE PROCEDURE</b>
	 */
	public static final String EXECUTE_PROCEDURE = "EXECUTE PROCEDURE";
	private final Map<String, String> optionsMap;

	/**
	 * Definition of the procedure to call.
	 */
	private String procedureDefinition = null;

	private TalrotixSchema rootSchema = null;

	private final SqlIdentifier procedureName;
	/**
	 * Name of the procedure fully qualified with a schema
	 */
	private String qualifiedProcedureName = null;

	private String savedDefaultSchema = null;
	/**
	 * Defaults to empty so unparse and planning can iterate without a null check.
	 */
	private SqlNodeList parameters = SqlNodeList.EMPTY;
	private List<Map<String, String>> additionalInfo;

	private String paramNames = null;
	private String paramTypes = null;
	private String paramMidadexTypes = null;
	private String paramModes = null;
	private boolean isProcedural = false;
	private String procedureLanguage = "SQL";

	/**
	 * Creates an SqlExecuteProcedure.
	 */
	public SqlExecuteProcedure(SqlParserPos pos, SqlIdentifier procedureName, SqlNodeList parameters) {
		this(pos, procedureName, parameters, SqlNodeList.EMPTY);
	}

	/**
	 * Creates an SqlExecuteProcedure
	 *
	 * @param pos
	 */
	public SqlExecuteProcedure(SqlParserPos pos, SqlIdentifier procedureName, SqlNodeList parameters, SqlNodeList callOptions) {
		super(pos);
		this.procedureName = procedureName;
		this.parameters = parameters;
		this.optionsMap = new HashMap<>();
		if (callOptions != null) {
			int n = callOptions.size();
			// Options arrive as a flat key, value, key, value list. A trailing key without a value
			// is skipped, so [a, 1, b] yields only a -> 1.
			for (int i = 0; i + 1 < n; i += 2) {
				SqlNode k = callOptions.get(i);
				SqlNode v = callOptions.get(i + 1);
				final String key;
				if (k instanceof SqlIdentifier) {
					key = ((SqlIdentifier) k).getSimple();
				} else if (k instanceof SqlLiteral) {
					key = ((SqlLiteral) k).toValue();
				} else {
					key = k.toString();
				}
				final String value = (v instanceof SqlLiteral)
						? ((SqlLiteral) v).toValue() : v.toString();
				// Keys are lower-cased so lookups such as execution_mode match any spelling. A
				// repeated key keeps the last value.
				optionsMap.put(key.toLowerCase(), value);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * Just return generic placeholder SqlOperator.
	 */

	@Nonnull
	@Override
	public SqlOperator getOperator() {
		// A new placeholder operator is built on each call, and its name doubles as the statement
		// kind.
		return new SqlSpecialOperator(EXECUTE_PROCEDURE, SqlKind.PROCEDURE_CALL);
	}

	/**
	 * {@inheritDoc}
	 *
	 * Return list containing just the procedure name as the only operand for now.
	 */

	@Override
	public List<SqlNode> getOperandList() {
		return ImmutableList.of(procedureName);
	}

	public SqlNodeList getParameters() {
		return parameters;
	}

	public void setParameters(SqlNodeList parameters) {
		this.parameters = parameters;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return The statement kind 
	 */
	@Override
	public String getStatementKind() {
		return getOperator().getName();
	}

	@Override
	public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {

		writer.keyword("EXECUTE");
		writer.keyword("PROCEDURE");
		procedureName.unparse(writer, leftPrec, rightPrec);

		final SqlWriter.Frame frame = writer.startList(SqlWriter.FrameTypeEnum.FUN_CALL, "(", ")");
		if (parameters != null) {
			for (SqlNode param : parameters) {
				// Inside a FUN_CALL frame, sep emits nothing before the first element, so no
				// leading comma appears.
				writer.sep(",");
				param.unparse(writer, 0, 0);
			}
		}
		writer.endList(frame);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return The execution plan for the procedure call.
	 */
	@Override
	public ExecutionPlan getExecutionPlan() throws ParseException, SqlParseException,
	ValidationException, RelConversionException, MidaDexException, MVUnderConstructionException {

		// Pass the default schema saved with the procedure to the planner in case any
		// target tables need a default schema.

		if (this.savedDefaultSchema != null && !this.savedDefaultSchema.isEmpty()) {

			this.rootSchema.getQueryPlanner().getPlannerContext()
			.setProcedureDefaultSchema(this.savedDefaultSchema);
		}

		// auth_username is kept out of the endpoint options while planning. It is put back at the
		// end only when no internal secure token is set.
		this.rootSchema.getQueryPlanner().getEndpointOptions().remove("auth_username");

		PlannerSettings originalPlannerSettings = this.rootSchema.getQueryPlanner().getPlannerSettings();

		Map<Integer, SqlNode> dynamicParameters = new HashMap<>();
		// allMatch is true for an empty list, but then the map stays empty and nothing is cleared.
		// If every argument of a batch procedure is a ? marker, they move into a map keyed by
		// 0-based position for its statements and the list is emptied, so the JSON builder below
		// is skipped. A procedural procedure keeps them, and its JSON builder rejects them.
		if (!this.isProcedural && this.parameters.stream().allMatch(x -> x instanceof SqlDynamicParam)) {
			int i = 0;
			for (SqlNode parameter : this.parameters.getList()) {
				dynamicParameters.put(i, parameter);
				i++;
			}
			if (!dynamicParameters.isEmpty()) {
				this.parameters.clear();
			}
		}

		ExecutionPlan executionPlan;
		try {
		if (this.isProcedural) {
			// Procedural procedure: transpile body to Python or serialize it to an AST,
			// then execute via endpoint.
			// Append output-parameter SELECT if procedure has OUT/INOUT params
			String body = procedureDefinition;
			String outSelect = buildOutParamSelect(paramNames, paramModes);
			if (outSelect != null)
			{
				// The OUT/INOUT SELECT runs after the body, so it reads the final values of those
				// variables.
				body = body + ";\n" + outSelect;
			}
			// The stored body is wrapped in a throwaway CREATE PROCEDURE so the procedural grammar
			// parses it. Only its statement list is used afterward.
			String wrappedDef = "CREATE PROCEDURE __exec_temp__() LANGUAGE SQL "
					+ "BEGIN " + body + " END";
			SqlParser.Config parserConfig = SqlParser.configBuilder()
					.setParserFactory(TalrotixParserImpl.FACTORY)
					.setConformance(SqlConformanceEnum.LENIENT)
					.setQuotedCasing(Casing.UNCHANGED)
					.setUnquotedCasing(Casing.UNCHANGED)
					.setCaseSensitive(false).build();
			SqlParser parser = SqlParser.create(wrappedDef, parserConfig);
			SqlNode parsed = parser.parseStmt();
			SqlCreateProcedure tempProc = (SqlCreateProcedure) parsed;
			SqlNodeList stmtList = tempProc.getStatementList();
			if (stmtList == null || stmtList.size() == 0)
			{
				throw new RuntimeException("Failed to parse procedural procedure body");
			}

			// Fold trailing statements into block for scoping
			if (outSelect != null)
			{
				// Only done when a SELECT was appended, so that trailing statement is moved into
				// the leading block's scope.
				stmtList = foldTrailingIntoBlock(stmtList);
			}

			// Build execution options inline (copy base + overlay procedure-specific options)
			Map<String, String> execOptions = new HashMap<>(
					rootSchema.getQueryPlanner().getEndpointOptions());
			execOptions.remove("username");
			execOptions.remove("password");
			execOptions.remove("query_text");
			// The schema saved with the procedure takes precedence over the session default
			// schema.
			String interpreterSchema = (savedDefaultSchema != null && !savedDefaultSchema.isEmpty())
					? savedDefaultSchema
							: rootSchema.getQueryPlanner().getPlannerSettings().getDefaultSchema();
					execOptions.put("current_schema", interpreterSchema);
					String clientEncoding = rootSchema.getQueryPlanner().getPlannerSettings().getEncoding();
					if (clientEncoding != null && !clientEncoding.isEmpty())
					{
						execOptions.put("encoding", clientEncoding);
					}
					// Propagate execute_as option stored with the procedure
					if (additionalInfo != null && !additionalInfo.isEmpty())
					{
						// Only the first metadata entry is consulted, matching the single
						// definition read in validate.
						String executeAs = additionalInfo.get(0).get("execute_as");
						if (executeAs != null && !executeAs.isEmpty())
						{
							execOptions.put("execute_as", executeAs);
						}
					}

					// Build query_parameters JSON from call-site args
					if (parameters != null && parameters.size() > 0)
					{
						String pjson = buildParametersJson(parameters);
						if (pjson != null && !pjson.isEmpty())
						{
							execOptions.put("query_parameters", pjson);
						}
					}
					// Per-EXECUTE execution_mode option.
					// "python" → transpile to Python.
					// Absent or anything else → serialize to AST and run the interpreter.
					String execMode = optionsMap.get("execution_mode");
					// Only "python" in any letter case selects the transpiler. Any other value or
					// no value selects the interpreter.
					boolean usePython = (execMode != null)
							&& execMode.equalsIgnoreCase("python");
					String astOrPython;
					if (usePython)
					{
						ProcedurePythonTranspiler.TranspileResult tr =
								ProcedurePythonTranspiler.transpileFromStatementList(stmtList,
										paramNames, paramMidadexTypes, paramModes, rootSchema);
						astOrPython = tr.pythonCode;
						execOptions.put("procedure_mode", "python");
						if (tr.finalSelectSql != null && !tr.finalSelectSql.isEmpty())
							execOptions.put("final_select_sql", tr.finalSelectSql);
					}
					else
					{
						// Seed the AST with the proc's declared (name, type)
						// pairs.
						LinkedHashMap<String, String> seedVarTypes = new LinkedHashMap<>();
						// Names and types pair by position, bounded by the shorter list, and blank
						// entries are dropped. For example, "a, b" with "INT" seeds only a -> INT.
						if (paramNames != null && !paramNames.isEmpty()
								&& paramTypes != null && !paramTypes.isEmpty()) {
							String[] ns = paramNames.split(",");
							String[] ts = paramTypes.split(",");
							for (int i = 0; i < ns.length && i < ts.length; i++) {
								String n = ns[i].trim();
								String t = ts[i].trim();
								if (!n.isEmpty() && !t.isEmpty())
									seedVarTypes.put(n, t);
							}
						}
						astOrPython = ProcedureAstSerializer.serializeStatementList(
								stmtList, wrappedDef, rootSchema, seedVarTypes);
						execOptions.put("procedure_mode", "interpret");
					}

					// Build a single ExecuteSqlProcOp
					List<EndpointOperator> relList = new ArrayList<>();
					ExecuteSqlProcOp procOp = new ExecuteSqlProcOp(0, astOrPython,
							paramNames, execOptions);
					relList.add(procOp);

					executionPlan = new ExecutionPlan("", relList, new ArrayList<>(),
							new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), "EXECUTE PROCEDURE", null,
							null, null, false);
		}
		else
		{
			executionPlan = EndpointOpUtil.getBatchPlan(procedureDefinition, rootSchema, "EXECUTE PROCEDURE", dynamicParameters);
		}
		// Restored after either branch, so the settings in effect before planning apply again.
		rootSchema.getQueryPlanner().setPlannerSettings(originalPlannerSettings);

		// Set the parameters json object in the EndpointOperator if there is any
		if (!this.isProcedural && parameters != null && parameters.size() > 0) {
			String parameters_json = "";

			List<SqlNode> parametersList = parameters.getList();
			for (SqlNode sqlNode : parametersList) {
				if (!parameters_json.isEmpty()) {
					parameters_json += ",";
				}
				if (sqlNode instanceof SqlLiteral) {
					SqlLiteral literal = (SqlLiteral) sqlNode;
					if (literal.getTypeName() == SqlTypeName.NULL) {
						parameters_json += "null";
						continue;
					}
					final SqlTypeFamily typeFamily =
							((SqlLiteral) sqlNode).getTypeName().getFamily();
					final SqlTypeName typeName = ((SqlLiteral) sqlNode).getTypeName();
							// Character and datetime values are JSON-quoted after stripping one
							// surrounding quote on each side, so 'abc' becomes abc before quoting.
							// Other literals go in as raw text.
							if (typeFamily.equals(SqlTypeFamily.NULL) || typeFamily.equals(SqlTypeFamily.CHARACTER)
									|| SqlTypeFamily.DATETIME.getTypeNames().contains(typeName)) {
								String inputString = ((SqlLiteral) sqlNode).getValue().toString();
								if (inputString.startsWith("'")) {
									inputString = inputString.replaceFirst("'", "");
								}
								if (inputString.endsWith("'")) {
									inputString =
											inputString.substring(0, inputString.length() - 1);
								}
								inputString = inputString.replace("''", "'");
								parameters_json += ProcedureAstSerializer.jsonString(inputString);
							} else {
								parameters_json += ((SqlLiteral) sqlNode).getValue().toString();
							}
				} else {
					// Parameter value not constant, not sure how to set up parametersJson,
					// -- will throw a runtime exception
					throw new RuntimeException("Only constant parameter could be passed to stored procedure");
				}
			}

			if (!parameters_json.isEmpty()) {
				// Elements are joined with a bare comma, so literals 1 and 2.5 give "[ 1,2.5 ]".
				parameters_json = "[ " + parameters_json + " ]";
				executionPlan.setParametersJson(parameters_json);
			}
		}

		} finally {
		if (rootSchema.getQueryPlanner().getPlannerSettings().getInternalSecureToken().isEmpty()) {
			rootSchema.getQueryPlanner().getEndpointOptions().put("auth_username", rootSchema
					.getQueryPlanner().getPlannerSettings().getAuthUserName());
		}

		// Reset the default schema in case any other statement uses the changed up
		// schema
		rootSchema.getQueryPlanner().getPlannerContext()
		.setProcedureDefaultSchema("");
		}

		// The plan reports the procedure itself as its only base table, replacing whatever
		// planning collected.
		executionPlan.getBaseTableList().clear();
		executionPlan.getBaseTableList().add(qualifiedProcedureName);

		rootSchema.getQueryPlanner().addQueryObject(
				qualifiedProcedureName,
				new base_table_info(object_info_kind.stored_procedure, procedureName.toString(),
						ImmutableList.of(PlannerUtils.SQL_PROC_EXECUTE)));

		return executionPlan;
	}

	/**
	 * This function does two things.
	 * 1) Determines if this is a valid procedure that exists in the database
	 * 2) Caches the database schema, used for building the execution plan
	 */
	@Override
	public void validate(TalrotixSchema rootSchema, Planner planner) {
		try {
			NameUtils.resolveObject(procedureName, rootSchema, object_info_kind.stored_procedure, false);

			HashMap<String, String> options = new HashMap<>();
			options.put("return_request_avro_json", "true");
			// A missing procedure returns an empty response instead of an error, and the check
			// below reports it.
			options.put("no_error_if_not_exists", "true");
			ShowSqlProcResponse showSqlProcResponse = new ShowSqlProcResponse();
			showSqlProcResponse = MetadataUtils.showSqlProc(procedureName.toString(),
					options, rootSchema.getQueryPlanner().getEndpointOptions());
			if (showSqlProcResponse == null || showSqlProcResponse.getProcedureDefinitions() == null
					|| showSqlProcResponse.getProcedureDefinitions().isEmpty()) {
				throw new RuntimeException("Couldn't find the procedure: '" + procedureName + "'");
			}
			// Only the first returned definition and name are used.
			procedureDefinition = showSqlProcResponse.getProcedureDefinitions().get(0);
			qualifiedProcedureName = showSqlProcResponse.getProcedureNames().get(0);
			this.additionalInfo = showSqlProcResponse.getAdditionalInfo();

			String request_avro_json = showSqlProcResponse.getAdditionalInfo().get(0).get("request_avro_json");
			if (request_avro_json != null && !request_avro_json.isEmpty()) {
				ObjectMapper mapper = new ObjectMapper();
				create_sql_proc_internal_request obj = mapper.readValue(request_avro_json, create_sql_proc_internal_request.class);
				// All parameter metadata comes from the stored create request options. Without
				// that JSON, the procedure runs as non-procedural SQL with no parameter names.
				this.savedDefaultSchema = obj.getOptions().get("current_schema");

				this.paramNames = obj.getOptions().get("param_names");
				this.paramTypes = obj.getOptions().get("param_types");
				this.paramMidadexTypes = obj.getOptions().get("param_midadex_types");
				this.paramModes = obj.getOptions().get("param_modes");
				this.isProcedural = "true".equals(obj.getOptions().get("is_procedural"));
				String lang = obj.getOptions().get("procedure_language");
				if (lang != null) this.procedureLanguage = lang;
			}

		} catch (Exception e) {
			// Every failure, including the not-found case, surfaces as a RuntimeException carrying
			// only the message text.
			throw new RuntimeException(e.getMessage());
		}
		// Set only after validation succeeds, and getExecutionPlan depends on it.
		this.rootSchema = rootSchema;
	}

	public boolean hasExecuteAs() {
		// Presence of the key is enough here, even with an empty value. The execution path ignores
		// an empty execute_as.
		return this.additionalInfo != null && this.additionalInfo.get(0).containsKey("execute_as");
	}

	public boolean hasRefreshOptions() {
		return this.additionalInfo != null && this.additionalInfo.get(0).containsKey("execute_interval");
	}

	/**
	 * Build a SELECT statement that returns OUT/INOUT parameter values.
	 * Returns null if no OUT/INOUT params exist.
	 */
	private static String buildOutParamSelect(String paramNames, String paramModes) {
		// Names and modes are parallel comma lists. For example, names "a,b,c" with modes
		// "IN,out,INOUT" give SELECT "b" AS "b", "c" AS "c".
		if (paramNames == null || paramNames.isEmpty() || paramModes == null || paramModes.isEmpty())
			return null;
		String[] names = paramNames.split(",");
		String[] modes = paramModes.split(",");
		StringBuilder sel = new StringBuilder();
		for (int i = 0; i < names.length && i < modes.length; i++) {
			String mode = modes[i].trim().toUpperCase();
			if (mode.equals("OUT") || mode.equals("INOUT")) {
				String n = names[i].trim();
				if (!n.isEmpty()) {
					if (sel.length() > 0) sel.append(", ");
					sel.append("\"").append(n).append("\" AS \"").append(n).append("\"");
				}
			}
		}
		return sel.length() > 0 ? "SELECT " + sel : null;
	}

	/**
	 * When an OUT/INOUT SELECT is appended, wrap all statements in a block
	 * for variable scoping.
	 */
	private static SqlNodeList foldTrailingIntoBlock(SqlNodeList stmtList) {
		// Nothing is folded unless a leading procedural block is followed by more statements.
		if (stmtList == null || stmtList.size() < 2)
			return stmtList;
		if (!(stmtList.get(0) instanceof SqlProceduralBlock))
			return stmtList;

		SqlProceduralBlock block = (SqlProceduralBlock) stmtList.get(0);
		List<SqlNode> merged = new ArrayList<>(block.getStatements());
		for (int i = 1; i < stmtList.size(); i++)
			merged.add(stmtList.get(i));

		// The first block's declarations and handlers are kept, so the appended statements see its
		// variables and handlers.
		SqlProceduralBlock combined = new SqlProceduralBlock(
				block.getParserPosition(),
				block.getDeclarations(),
				merged,
				block.getExceptionHandlers());
		return new SqlNodeList(
				Collections.singletonList(combined),
				stmtList.getParserPosition());
	}

	/**
	 * Build a JSON array string from SqlNodeList of call-site arguments.
	 * Returns null if parameters is null or empty.
	 */
	private static String buildParametersJson(SqlNodeList parameters) {
		if (parameters == null || parameters.size() == 0)
			return null;
		StringBuilder sb = new StringBuilder("[ ");
		List<SqlNode> paramsList = parameters.getList();
		for (int i = 0; i < paramsList.size(); i++) {
			SqlNode sqlNode = paramsList.get(i);
			if (i > 0) sb.append(", ");
			// For example, arguments 5, 'x', NULL give [ 5, "x", null ] with ", " separators.
			// Non-literals carry no value here and are refused.
			if (sqlNode instanceof SqlLiteral) {
				SqlLiteral literal = (SqlLiteral) sqlNode;
				if (literal.getTypeName() == SqlTypeName.NULL) {
					sb.append("null");
				} else {
					final SqlTypeFamily typeFamily = literal.getTypeName().getFamily();
					final SqlTypeName typeName = literal.getTypeName();
					if (typeFamily.equals(SqlTypeFamily.NULL)
							|| typeFamily.equals(SqlTypeFamily.CHARACTER)
							|| SqlTypeFamily.DATETIME.getTypeNames().contains(typeName)) {
						String val = literal.getValue().toString();
						if (val.startsWith("'")) val = val.substring(1);
						if (val.endsWith("'")) val = val.substring(0, val.length() - 1);
						val = val.replace("''", "'");
						sb.append(ProcedureAstSerializer.jsonString(val));
					} else {
						sb.append(literal.getValue().toString());
					}
				}
			} else {
				// Dynamic params (?) and other non-literals have no value here
				throw new RuntimeException("Only constant parameter could be passed to stored procedure");
			}
		}
		sb.append(" ]");
		return sb.toString();
	}

}
