package com.talrotix.planner;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.midadex.protocol.ShowSqlProcResponse;
import com.midadex.protocol.base_table_info;
import com.midadex.protocol.create_sql_proc_internal_request;
import com.midadex.protocol.object_info_kind;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.calcite.prepare.TalrotixPlannerImpl;
import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDelete;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlInsert;
import org.apache.calcite.sql.SqlJoin;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlMerge;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlTableRef;
import org.apache.calcite.sql.SqlTalrotixDelete;
import org.apache.calcite.sql.SqlTalrotixUpdate;
import org.apache.calcite.sql.SqlUpdate;
import org.apache.calcite.sql.SqlWithItem;
import org.apache.calcite.sql.ddl.TalrotixUnparseUtils;
import org.apache.calcite.sql.ddl.SqlCreateProcedure;
import org.apache.calcite.sql.ddl.SqlExceptionHandler;
import org.apache.calcite.sql.ddl.SqlForQueryStatement;
import org.apache.calcite.sql.ddl.SqlForStatement;
import org.apache.calcite.sql.ddl.SqlIfStatement;
import org.apache.calcite.sql.ddl.SqlProceduralBlock;
import org.apache.calcite.sql.ddl.SqlShowProcedure;
import org.apache.calcite.sql.ddl.SqlShowTable;
import org.apache.calcite.sql.ddl.SqlWhileStatement;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.util.SqlBasicVisitor;
import org.apache.calcite.sql.util.SqlVisitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rebuilds the stored definition of a view or procedure as the {@code CREATE} statement that
 * would create it, with table references rewritten to the tables' fully-qualified names. The
 * definition is returned as text in a one-row select replacing the SHOW node; nothing is executed.
 *
 * <p>Views are regenerated from their validated parse tree, parsed against the view's stored
 * default schema. The regenerated body is validated once more under a separate default schema,
 * and the resulting CREATE text must parse back; either failure raises an error.
 *
 * <p>Procedures keep their body text unchanged except for unqualified table references, which
 * are replaced in place by their qualified names.
 */
public final class DefinitionRegenerator {

	private static final Logger log = LoggerFactory.getLogger(DefinitionRegenerator.class);

	/** Column names of the SHOW TABLE {@code DDL} and SHOW PROCEDURE
	 * {@code PROCEDURE_DEFINITION} results. */
	private static final String VIEW_COLUMN = "DDL";
	private static final String PROCEDURE_COLUMN = "PROCEDURE_DEFINITION";

	/** Wrapper harness for parsing/rewriting a procedure body in place. */
	private static final String PROC_PREFIX = "CREATE PROCEDURE __ki_regen__() LANGUAGE SQL BEGIN\n";
	private static final String PROC_SUFFIX = "\nEND";

	/** Default schema set while checking that a regenerated view body validates on its own. */
	private static final String VERIFY_SCHEMA = "__ki_regenerate_verify__";

	private static final Pattern BARE_IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	private DefinitionRegenerator() {
	}

	/**
	 * Rewrites SHOW VIEW / SHOW PROCEDURE nodes into one-row selects of fully-qualified CREATE
	 * definitions; any other statement, and any SHOW that does not name a single view or
	 * procedure, passes through untouched.
	 */
	public static SqlNode maybeRewrite(SqlNode sqlStatement, TalrotixQueryPlanner queryPlanner) {
		if (sqlStatement instanceof SqlShowTable) {
			return rewriteView((SqlShowTable) sqlStatement, queryPlanner);
		}
		if (sqlStatement instanceof SqlShowProcedure) {
			return rewriteProcedure((SqlShowProcedure) sqlStatement, queryPlanner);
		}
		return sqlStatement;
	}

	// ---------------------------------------------------------------------------------------
	// Views
	// ---------------------------------------------------------------------------------------

	private static SqlNode rewriteView(SqlShowTable showTable, TalrotixQueryPlanner queryPlanner) {
		SqlIdentifier tableName = showTable.tableName;
		// Names containing '*' refer to several objects, so they keep the regular SHOW path.
		if ((tableName == null) || isWildcard(tableName)) {
			// "SHOW TABLE *" -- not a single view to regenerate
			return showTable;
		}
		// Table, schema and describe requests want the regular SHOW output, not a regenerated
		// CREATE.
		if (showTable.isTableRequest() || showTable.isSchemaRequest() || showTable.isDescribeRequest()) {
			return showTable;
		}

		TalrotixSchema rootSchema = (TalrotixSchema) queryPlanner.getRootSchema();
		TalrotixTable table = NameUtils.resolveIdentifier(tableName, rootSchema, false, false, true);
		if ((table == null) || !(table.isLogicalView() || table.isMaterializedView())) {
			// unknown tables and non-view tables keep the regular SHOW path
			return showTable;
		}
		String qualifiedName = table.getQualifiedTableName();
		// record the view as a TABLE read object of the query
		queryPlanner.addQueryObject(qualifiedName, new base_table_info(object_info_kind.table,
				qualifiedName, ImmutableList.of(PlannerUtils.TABLE_READ)));

		String currentSchema;
		String requestAvroJson = table.getRequestAvroJson();
		String viewSql;
		try {
			if (table.isMaterializedView()) {
				if ((requestAvroJson == null) || requestAvroJson.isEmpty()) {
					// no stored request to read the definition from; keep the regular SHOW path
					return showTable;
				}
				JsonNode options = new ObjectMapper().readTree(requestAvroJson).path("options");
				// A missing view_definition yields null, which is reported at the empty-definition
				// check below. A missing current_schema yields "", which keeps the caller's
				// default schema during regeneration.
				viewSql = options.path("view_definition").asText(null);
				currentSchema = options.path("current_schema").asText("");
				if (viewSql != null) {
					// drop the stored table properties clause before regenerating the body
					viewSql = DefinitionDdl.USING_TABLE_PROPERTIES.matcher(viewSql).replaceAll(" ");
				}
			} else {
				viewSql = table.getViewSql();
				currentSchema = table.getViewDefaultSchema();
			}
		} catch (Exception e) {
			throw new RuntimeException("Could not read the stored definition of view '"
					+ qualifiedName + "': " + e.getMessage(), e);
		}
		if ((viewSql == null) || viewSql.trim().isEmpty()) {
			throw new RuntimeException("View '" + qualifiedName + "' has no stored definition to regenerate.");
		}

		// The body is regenerated from the stored SQL, and the hints are then reattached from that
		// same stored SQL.
		String regeneratedBody = DefinitionDdl.reattachHints(viewSql,
				regenerateQuery(viewSql, currentSchema, queryPlanner, qualifiedName));

		// the regenerated body must validate without relying on the stored default schema
		verifyRunsBack(regeneratedBody, queryPlanner, qualifiedName);

		String ddl = table.isMaterializedView()
				? DefinitionDdl.materializedView(qualifiedName, table.getAdditionalInfo(), requestAvroJson,
						regeneratedBody)
				: DefinitionDdl.logicalView(qualifiedName, regeneratedBody);

		// the regenerated definition must itself parse back, or SHOW would hand out a broken definition
		verifyParses(ddl, queryPlanner, qualifiedName);

		return oneRowSelect(ddl, VIEW_COLUMN, showTable.getParserPosition());
	}

	/**
	 * Validates a view body against its stored default schema with table references qualified,
	 * and returns the unparsed definition text.
	 */
	private static String regenerateQuery(String viewSql, String currentSchema, TalrotixQueryPlanner queryPlanner,
			String qualifiedName) {
		PlannerSettings plannerSettings = queryPlanner.getPlannerSettings();
		String defaultSchema = plannerSettings.getDefaultSchema();
		TalrotixPlannerImpl planner = (TalrotixPlannerImpl) queryPlanner.getPlanner();
		try {
			// An empty stored schema leaves the caller's default schema in effect.
			if ((currentSchema != null) && !currentSchema.isEmpty()) {
				// resolve bare identifiers against the default schema the view was created with
				plannerSettings.setDefaultSchema(currentSchema);
			}
			plannerSettings.setQualifyTableReferences(true);
			SqlNode query = queryPlanner.sqlStatementToValidatedSqlNode(planner, viewSql);
			return TalrotixUnparseUtils.toDefinitionSql(query);
		} catch (Exception e) {
			throw new RuntimeException("Could not regenerate the definition of '"
					+ qualifiedName + "': " + e.getMessage(), e);
		} finally {
			// These run in finally so the shared settings and planner are reset even when
			// validation throws. The qualify flag is set back to false, not to an earlier value.
			plannerSettings.setDefaultSchema(defaultSchema);
			plannerSettings.setQualifyTableReferences(false);
			planner.setParsedState();
		}
	}

	/**
	 * Validates the regenerated view body with the verify schema as default schema, proving it
	 * does not depend on the caller's or the stored default schema. Nothing is executed.
	 */
	private static void verifyRunsBack(String regeneratedBody, TalrotixQueryPlanner queryPlanner,
			String qualifiedName) {
		PlannerSettings plannerSettings = queryPlanner.getPlannerSettings();
		String defaultSchema = plannerSettings.getDefaultSchema();
		TalrotixPlannerImpl planner = (TalrotixPlannerImpl) queryPlanner.getPlanner();
		try {
			// With the verify schema as default, any reference the regeneration left unqualified
			// resolves against it instead of the view's stored schema.
			plannerSettings.setDefaultSchema(VERIFY_SCHEMA);
			queryPlanner.sqlStatementToValidatedSqlNode(planner, regeneratedBody);
		} catch (Exception e) {
			throw new RuntimeException("Regenerated definition of '" + qualifiedName
					+ "' does not run back: " + e.getMessage()
					+ "\nRegenerated text:\n" + regeneratedBody, e);
		} finally {
			plannerSettings.setDefaultSchema(defaultSchema);
			planner.setParsedState();
		}
	}

	/**
	 * Parses a regenerated DDL creator text without executing it, so a broken regenerated
	 * definition surfaces as a clear error at SHOW time rather than silently returning text that
	 * can not be executed back.
	 */
	private static void verifyParses(String ddl, TalrotixQueryPlanner queryPlanner, String qualifiedName) {
		TalrotixPlannerImpl planner = (TalrotixPlannerImpl) queryPlanner.getPlanner();
		try {
			// A trailing semicolon and any whitespace after it are removed before parsing. The
			// text is only parsed here, not validated.
			queryPlanner.sqlStatementToSqlNode(planner, ddl.replaceFirst(";\\s*$", ""));
		} catch (Exception e) {
			throw new RuntimeException("Regenerated definition of '" + qualifiedName
					+ "' does not parse back: " + e.getMessage()
					+ "\nRegenerated text:\n" + ddl, e);
		} finally {
			planner.setParsedState();
		}
	}

	// ---------------------------------------------------------------------------------------
	// Procedures
	// ---------------------------------------------------------------------------------------

	private static SqlNode rewriteProcedure(SqlShowProcedure showProcedure, TalrotixQueryPlanner queryPlanner) {
		SqlIdentifier procedureName = showProcedure.procedureName;
		if ((procedureName == null) || isWildcard(procedureName)) {
			return showProcedure;
		}
		TalrotixSchema rootSchema = (TalrotixSchema) queryPlanner.getRootSchema();
		String qualifiedName = procedureName.toString();
		String defaultSchema = queryPlanner.getPlannerSettings().getDefaultSchema();
		// A single-part name is qualified with the caller's default schema. A multi-part name, or
		// any name when there is no default schema, is looked up as written.
		if ((procedureName.names.size() == 1) && (defaultSchema != null) && !defaultSchema.isEmpty()) {
			qualifiedName = defaultSchema + "." + procedureName.names.get(0);
		}

		ProcedureDefinition def = ProcedureDefinition.fetch(qualifiedName, rootSchema);
		if ((def == null) || (def.body == null) || def.body.trim().isEmpty()) {
			// unknown procedures keep the regular SHOW path
			return showProcedure;
		}

		String qualifiedBody = qualifyInPlace(def.body, def.currentSchema, queryPlanner, qualifiedName);
		String ddl = DefinitionDdl.procedure(def.name, def.info, def.createOptions, qualifiedBody);
		// Error messages here use the name returned by the backend, not the name as written in the
		// SHOW.
		verifyParses(ddl, queryPlanner, def.name);
		return oneRowSelect(ddl, PROCEDURE_COLUMN, showProcedure.getParserPosition());
	}

	/**
	 * Qualifies table references in a procedure body in place (all other text is left
	 * byte-identical) and returns the body with the harness stripped. Each single-part table
	 * reference that resolves to a {@link TalrotixTable} is spliced to its qualified name, as
	 * formatted by {@link #quoteQualifiedName}.
	 */
	private static String qualifyInPlace(String body, String currentSchema, TalrotixQueryPlanner queryPlanner,
			String qualifiedName) {
		PlannerSettings plannerSettings = queryPlanner.getPlannerSettings();
		String defaultSchema = plannerSettings.getDefaultSchema();
		TalrotixPlannerImpl planner = (TalrotixPlannerImpl) queryPlanner.getPlanner();
		TalrotixSchema rootSchema = (TalrotixSchema) queryPlanner.getRootSchema();

		// The body is wrapped in a full CREATE PROCEDURE statement so it can be parsed. All parser
		// positions then refer to the wrapped text, which is why offsets are computed on it and
		// not on the bare body.
		String wrapped = PROC_PREFIX + body + PROC_SUFFIX;
		try {
			if ((currentSchema != null) && !currentSchema.isEmpty()) {
				// resolve bare identifiers against the default schema the procedure was created with
				plannerSettings.setDefaultSchema(currentSchema);
			}
			SqlNode root = queryPlanner.sqlStatementToSqlNode(planner, wrapped);

			List<SqlIdentifier> refs = new ArrayList<>();
			collectTableRefs(root, refs);

			List<int[]> spans = new ArrayList<>();
			List<String> texts = new ArrayList<>();
			int[] lineStarts = lineStartOffsets(wrapped);
			for (SqlIdentifier ref : refs) {
				// A reference with more than one name part is left exactly as written, even if
				// another schema would resolve it differently.
				if (ref.names.size() > 1) {
					continue; // already qualified as written -- keep it byte-identical
				}
				SqlParserPos pos = ref.getParserPosition();
				// A reference without a real source position cannot be located in the text, so it
				// is left alone.
				if ((pos == null) || pos.equals(SqlParserPos.ZERO)) {
					continue;
				}
				TalrotixTable table = NameUtils.resolveIdentifier(ref, rootSchema, false, false, true);
				if (table == null) {
					continue; // unresolved references are left as written
				}
				int start = offsetOf(lineStarts, wrapped, pos.getLineNum(), pos.getColumnNum());
				// The parser's end column points at the last character of the identifier, so one
				// is added to get the exclusive end that substring and replace expect.
				int end = offsetOf(lineStarts, wrapped, pos.getEndLineNum(), pos.getEndColumnNum()) + 1;
				// Spans that fall outside the text or are empty are skipped, so the reference
				// keeps its written form instead of failing the SHOW.
				if ((start < 0) || (end > wrapped.length()) || (end <= start)) {
					continue;
				}
				String replacement = quoteQualifiedName(table.getQualifiedTableName());
				// A reference whose text already equals the quoted qualified name is not spliced,
				// so the body stays byte-identical there.
				if (replacement.equals(wrapped.substring(start, end))) {
					continue; // text already matches the qualified form
				}
				spans.add(new int[] { start, end });
				texts.add(replacement);
			}

			String qualified = applySplices(wrapped, spans, texts);
			// strip only the wrapper; everything in between stays as spliced
			return qualified.substring(PROC_PREFIX.length(), qualified.length() - PROC_SUFFIX.length());
		} catch (Exception e) {
			throw new RuntimeException("Could not regenerate the definition of procedure '"
					+ qualifiedName + "': " + e.getMessage(), e);
		} finally {
			plannerSettings.setDefaultSchema(defaultSchema);
			planner.setParsedState();
		}
	}

	/** The stored definition of a procedure, as returned by the backend's show proc. */
	static final class ProcedureDefinition {
		final String name;
		final String body;
		final String currentSchema;
		final Map<String, String> info;
		final Map<String, String> createOptions;

		private ProcedureDefinition(String name, String body, String currentSchema, Map<String,
				String> info, Map<String, String> createOptions) {
			this.name = name;
			this.body = body;
			this.currentSchema = currentSchema;
			this.info = info;
			this.createOptions = createOptions;
		}

		static ProcedureDefinition fetch(String procedureName, TalrotixSchema rootSchema) {
			try {
				Map<String, String> options = new HashMap<>();
				options.put("return_request_avro_json", "true");
				options.put("no_error_if_not_exists", "true");
				ShowSqlProcResponse response = MetadataUtils.showSqlProc(procedureName, options,
						rootSchema.getQueryPlanner().getEndpointOptions());
				// Because of no_error_if_not_exists, a missing procedure returns an empty list
				// instead of an error. The result is null here, and the SHOW keeps its regular
				// path.
				if ((response == null) || (response.getProcedureDefinitions() == null)
						|| response.getProcedureDefinitions().isEmpty()) {
					return null;
				}
				// Only the first returned definition is used, along with its name and additional
				// info.
				String body = response.getProcedureDefinitions().get(0);
				String name = ((response.getProcedureNames() != null)
						&& !response.getProcedureNames().isEmpty()) ? response.getProcedureNames().get(0)
								: procedureName;
				String currentSchema = "";
				Map<String, String> info = new HashMap<>();
				Map<String, String> createOptions = new HashMap<>();
				if ((response.getAdditionalInfo() != null) && !response.getAdditionalInfo().isEmpty()) {
					info.putAll(response.getAdditionalInfo().get(0));
					// The stored request JSON is taken out of the info map, so it is not passed on
					// to the DDL as additional info. The creation options and current_schema are
					// read from it.
					String requestJson = info.remove("request_avro_json");
					if ((requestJson != null) && !requestJson.isEmpty()) {
						create_sql_proc_internal_request request = new ObjectMapper()
								.readValue(requestJson, create_sql_proc_internal_request.class);
						if (request.getOptions() != null) {
							// retain the stored creation options
							createOptions.putAll(request.getOptions());
						}
						String stored = createOptions.get("current_schema");
						if (stored != null) {
							currentSchema = stored;
						}
					}
				}
				return new ProcedureDefinition(name, body, currentSchema, info, createOptions);
			} catch (Exception e) {
				// fall back to the regular SHOW path
				log.debug("could not fetch procedure definition for {}", procedureName, e);
				return null;
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// Table-reference collection
	// ---------------------------------------------------------------------------------------

	/** Collects the table references of every query/DML statement in a procedure, in no
	 * particular order -- ordering is irrelevant to the span splices. */
	private static void collectTableRefs(SqlNode node, List<SqlIdentifier> collectedRefs) {
		if (node == null) {
			return;
		}
		if (node instanceof SqlCreateProcedure) {
			SqlNodeList body = ((SqlCreateProcedure) node).getStatementList();
			if (body != null) {
				for (SqlNode statement : body) {
					collectTableRefs(statement, collectedRefs);
				}
			}
			return;
		}
		if (node instanceof SqlProceduralBlock) {
			SqlProceduralBlock block = (SqlProceduralBlock) node;
			for (SqlNode statement : block.getStatements()) {
				collectTableRefs(statement, collectedRefs);
			}
			for (SqlNode handler : block.getExceptionHandlers()) {
				for (SqlNode handlerStatement : ((SqlExceptionHandler) handler).getBody()) {
					collectTableRefs(handlerStatement, collectedRefs);
				}
			}
			return;
		}
		if (node instanceof SqlIfStatement) {
			SqlIfStatement ifStatement = (SqlIfStatement) node;
			for (SqlNode statement : ifStatement.getThenBlock()) {
				collectTableRefs(statement, collectedRefs);
			}
			if (ifStatement.hasElsifBlocks()) {
				for (List<SqlNode> elsifBlock : ifStatement.getElsifBlocks()) {
					for (SqlNode statement : elsifBlock) {
						collectTableRefs(statement, collectedRefs);
					}
				}
			}
			if (ifStatement.hasElseBlock()) {
				for (SqlNode statement : ifStatement.getElseBlock()) {
					collectTableRefs(statement, collectedRefs);
				}
			}
			// The IF condition is collected after the branches. Order does not matter, because
			// splices are sorted by offset later.
			collectFromCondition(ifStatement, collectedRefs);
			return;
		}
		if (node instanceof SqlWhileStatement) {
			SqlWhileStatement whileStatement = (SqlWhileStatement) node;
			if (whileStatement.getBodyStatements() != null) {
				for (SqlNode statement : whileStatement.getBodyStatements()) {
					collectTableRefs(statement, collectedRefs);
				}
			}
			return;
		}
		if (node instanceof SqlForStatement) {
			SqlForStatement forStatement = (SqlForStatement) node;
			if (forStatement.getBodyStatements() != null) {
				for (SqlNode statement : forStatement.getBodyStatements()) {
					collectTableRefs(statement, collectedRefs);
				}
			}
			return;
		}
		if (node instanceof SqlForQueryStatement) {
			SqlForQueryStatement forQueryStatement = (SqlForQueryStatement) node;
			if (forQueryStatement.getBodyStatements() != null) {
				for (SqlNode statement : forQueryStatement.getBodyStatements()) {
					collectTableRefs(statement, collectedRefs);
				}
			}
			collectFromQuery(forQueryStatement.getQuery(), collectedRefs);
			return;
		}
		collectFromQuery(node, collectedRefs);
	}

	/** Collects table references from a query or DML statement: FROM clauses, JOIN sides,
	 * INSERT/UPDATE/DELETE targets and FROM clauses, and MERGE target and source. Aliased and
	 * {@link SqlTableRef} references contribute their first operand; identifiers naming a CTE
	 * ({@code WITH} item) are excluded. */
	private static void collectFromQuery(SqlNode query, List<SqlIdentifier> collectedRefs) {
		if (query == null) {
			return;
		}
		Set<String> cteNames = new HashSet<>();
		List<SqlIdentifier> found = new ArrayList<>();
		SqlVisitor<Void> visitor = new SqlBasicVisitor<Void>() {
			@Override
			public Void visit(SqlCall call) {
				List<SqlNode> candidates = new ArrayList<>();
				switch (call.getOperator().getKind()) {
					case JOIN:
						candidates.add(((SqlJoin) call).getLeft());
						candidates.add(((SqlJoin) call).getRight());
						break;
					case SELECT:
						if (((SqlSelect) call).getFrom() != null) {
							candidates.add(((SqlSelect) call).getFrom());
						}
						break;
					case INSERT:
						candidates.add(((SqlInsert) call).getTargetTable());
						break;
					case UPDATE:
						candidates.add(((SqlUpdate) call).getTargetTable());
						if (call instanceof SqlTalrotixUpdate && ((SqlTalrotixUpdate) call).getFromClause() != null) {
							candidates.add(((SqlTalrotixUpdate) call).getFromClause());
						}
						break;
					case DELETE:
						candidates.add(((SqlDelete) call).getTargetTable());
						if (call instanceof SqlTalrotixDelete && ((SqlTalrotixDelete) call).getFromClause() != null) {
							candidates.add(((SqlTalrotixDelete) call).getFromClause());
						}
						break;
					case MERGE:
						candidates.add(((SqlMerge) call).getTargetTable());
						if (((SqlMerge) call).getSourceTableRef() != null) {
							candidates.add(((SqlMerge) call).getSourceTableRef());
						}
						break;
					case WITH_ITEM:
						cteNames.add(((SqlWithItem) call).name.toString().toLowerCase());
						break;
					default:
						break;
				}
				for (SqlNode candidate : candidates) {
					addTableRef(candidate, found);
				}
				// Calling super.visit continues into the operands, so nested subqueries and joins
				// are also visited. A SELECT whose FROM is a join adds nothing itself, because
				// addTableRef ignores joins; the JOIN call reached here contributes both sides.
				return super.visit(call); // keep walking the operands
			}
		};
		try {
			// A walk that throws keeps the references found so far. Qualification is best effort,
			// and uncollected references simply stay as written.
			query.accept(visitor);
		} catch (RuntimeException e) {
			// keep what was collected before the walk stopped
			log.debug("table-reference walk stopped early", e);
		}
		// CTE names are filtered only after the whole walk. References met before their WITH item
		// is visited are still excluded. The comparison is case-insensitive on the full identifier
		// text, and CTE names apply only within this one query.
		for (SqlIdentifier id : found) {
			if (!cteNames.contains(id.toString().toLowerCase())) {
				collectedRefs.add(id);
			}
		}
	}

	private static void addTableRef(SqlNode candidate, List<SqlIdentifier> collectedRefs) {
		if (candidate == null) {
			return;
		}
		// Only plain identifiers become references. Subqueries and other table expressions are
		// reached through the visitor walk instead.
		if (candidate.getKind() == SqlKind.IDENTIFIER) {
			collectedRefs.add((SqlIdentifier) candidate);
		} else if (candidate instanceof SqlTableRef) {
			addTableRef(((SqlTableRef) candidate).getOperandList().get(0), collectedRefs);
		} else if (candidate.getKind() == SqlKind.AS) {
			addTableRef(((SqlBasicCall) candidate).getOperandList().get(0), collectedRefs);
		}
	}

	/** Collects table references from an IF statement's condition: the EXISTS query when there
	 * is one, otherwise the condition expression. */
	private static void collectFromCondition(SqlIfStatement ifs, List<SqlIdentifier> collectedRefs) {
		// When the IF uses an EXISTS condition, only its query is walked. Otherwise the condition
		// expression itself is walked.
		if (ifs.isExistsCondition() && (ifs.getExistsQuery() != null)) {
			collectFromQuery(ifs.getExistsQuery(), collectedRefs);
		} else if (ifs.getCondition() != null) {
			collectFromQuery(ifs.getCondition(), collectedRefs);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Helpers
	// ---------------------------------------------------------------------------------------

	/** A one-row, one-column {@code SELECT '<ddl>' AS <alias>} replacing the SHOW node. */
	static SqlNode oneRowSelect(String ddl, String alias, SqlParserPos pos) {
		// A null definition becomes an empty string literal, so the select still has one row.
		SqlNode literal = SqlLiteral.createCharString(ddl == null ? "" : ddl, pos);
		SqlNode aliased = SqlStdOperatorTable.AS.createCall(pos, literal,
				new SqlIdentifier(alias, pos));

		return new SqlSelect(pos, new SqlNodeList(pos), new SqlNodeList(ImmutableList.of(aliased), pos), null,
				null, null, null, null, null, null, null, new SqlNodeList(pos));
	}

	private static boolean isWildcard(SqlIdentifier identifier) {
		// a star identifier, or any name containing '*'
		return identifier.isStar() || identifier.toString().contains("*");
	}

	/** Converts a 1-based line/column position to a 0-based character offset, or -1 when out of
	 * range. */
	static int offsetOf(int[] lineStarts, String text, int line, int column) {
		if ((line < 1) || (line > lineStarts.length)) {
			return -1;
		}
		int offset = lineStarts[line - 1] + (column - 1);
		return ((offset < 0) || (offset > text.length())) ? -1 : offset;
	}

	/** Builds a table of the character offset at which each line starts. */
	static int[] lineStartOffsets(String text) {
		List<Integer> starts = new ArrayList<>();
		starts.add(0);
		// Only '\n' starts a new line. For "ab\ncd" the table is {0, 3}, and its length is the
		// number of lines.
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				starts.add(i + 1);
			}
		}
		int[] result = new int[starts.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = starts.get(i);
		}
		return result;
	}

	/** Applies span replacements to {@code text} and returns the rewritten string. Replacements
	 * are applied from the highest start offset downward, so every still-pending offset keeps
	 * pointing at the original text; a span that overlaps the previously applied replacement is
	 * skipped. */
	static String applySplices(String text, List<int[]> spans, List<String> texts) {
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < spans.size(); i++) {
			order.add(i);
		}
		// Sorting by start offset, highest first, means each replacement only changes text after
		// every span still waiting, so their offsets stay valid. For spans 10-15 and 30-35, 30-35
		// is replaced first and 10-15 still points at the original characters.
		order.sort(Comparator.comparingInt((Integer i) -> spans.get(i)[0]).reversed());
		StringBuilder out = new StringBuilder(text);
		int lastStart = Integer.MAX_VALUE;
		for (int i : order) {
			int[] span = spans.get(i);
			// A span ending after the start of the last applied replacement overlaps it and is
			// dropped. Two references with the same span, such as one identifier collected twice,
			// are therefore spliced only once.
			if (span[1] > lastStart) {
				continue; // overlaps an already-applied replacement
			}
			out.replace(span[0], span[1], texts.get(i));
			lastStart = span[0];
		}
		return out.toString();
	}

	/** The dotted qualified name with each segment that is not a valid bare identifier
	 * double-quoted (embedded quotes doubled). */
	static String quoteQualifiedName(String qualifiedName) {
		if ((qualifiedName == null) || qualifiedName.isEmpty()) {
			return qualifiedName;
		}
		StringBuilder sb = new StringBuilder();
		// The limit of -1 keeps empty segments, which fail the bare-identifier pattern and come
		// out as "". For example, ki_home.my table becomes ki_home."my table", and a segment a"b
		// becomes "a""b".
		for (String segment : qualifiedName.split("\\.", -1)) {
			if (sb.length() > 0) {
				sb.append('.');
			}
			if (BARE_IDENTIFIER.matcher(segment).matches()) {
				sb.append(segment);
			} else {
				sb.append('"').append(segment.replace("\"", "\"\"")).append('"');
			}
		}
		return sb.toString();
	}
}
