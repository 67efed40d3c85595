/*
 * Turns a parsed FETCH statement into a one-step plan for the cursor endpoint. The constructors
 * keep the cursor name, an optional count literal, an optional fetch type and INTO targets.
 * validate only stores the schema, and getExecutionPlan reads planner settings through it, so
 * validate must run first. The plan is a single cursor operation whose behaviour is carried
 * entirely by a string options map.
 */
package org.apache.calcite.sql.ddl;

import com.google.common.collect.ImmutableList;
import com.talrotix.planner.ExecutionPlan;
import com.talrotix.planner.TalrotixSchema;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.rel2endpointop.CursorOperationsOp;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.sql.SqlDdl;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSpecialOperator;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.tools.Planner;

/**
 * <b>FETCH cursorName</b>
 *
 * Represents a call in SQL of the form:
 * <code>FETCH cursorName</code>
 *
 */
public class SqlFetchCursor extends SqlDdl implements DirectSqlNodeExecution{

	private final SqlIdentifier cursorName;
	/**
	 * A null count, or one whose value is empty, is left out of both unparse and the plan options.
	 */
	private final SqlLiteral fetchCnt; // can be null
	private final String fetchType; // can be null or empty
	private final List<SqlIdentifier> intoVars;

	/**
	 * Null until validate runs; getExecutionPlan dereferences it without a check.
	 */
	TalrotixSchema rootSchema;

	public SqlFetchCursor(
			SqlParserPos pos,
			SqlIdentifier cursorName,
			SqlLiteral fetchCnt,
			String fetchType) {
		this(pos, cursorName, fetchCnt, fetchType, ImmutableList.of());
	}

	public SqlFetchCursor(
			SqlParserPos pos,
			SqlIdentifier cursorName,
			SqlLiteral fetchCnt,
			String fetchType,
			List<SqlIdentifier> intoVars) {
		super(new SqlSpecialOperator("FETCH CURSOR", SqlKind.OTHER_DDL), pos);
		this.cursorName = cursorName;
		this.fetchCnt = fetchCnt;
		this.fetchType = fetchType ;
		// A null list becomes an empty immutable list, so hasInto and unparse never see null.
		this.intoVars = intoVars != null ? ImmutableList.copyOf(intoVars) : ImmutableList.of();
	}

	public SqlIdentifier getCursorName() {
		return cursorName;
	}

	public SqlLiteral getFetchCnt() {
		return fetchCnt;
	}

	public String getFetchType() {
		return fetchType;
	}

	public List<SqlIdentifier> getIntoVars() {
		return intoVars;
	}

	public boolean hasInto() {
		return !intoVars.isEmpty();
	}

	@Override
	public List<SqlNode> getOperandList() {
		return ImmutableList.of(cursorName);
	}

	/**
	 * {@inheritDoc}
	 *
	 *
	 * @return The statement kind
	 */
	@Override
	public String getStatementKind() {
		return getOperator().getName();
	}

	@Override
	public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
		writer.keyword("FETCH");
		if (fetchType != null && !fetchType.isEmpty()) {
			writer.keyword(fetchType);
		}

		if (fetchCnt != null && !fetchCnt.toValue().isEmpty()) {
			writer.keyword(fetchCnt.toValue());
		}

		// FROM is always written, so FETCH NEXT 5 FROM c1 INTO a, b round-trips with the optional
		// parts in between.
		writer.keyword("FROM");
		cursorName.unparse(writer, 0, 0);

		if (!intoVars.isEmpty()) {
			writer.keyword("INTO");
			boolean first = true;
			for (SqlIdentifier v : intoVars) {
				if (!first) writer.sep(",");
				v.unparse(writer, 0, 0);
				first = false;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return The execution plan for the fetch.
	 */
	@Override
	public ExecutionPlan getExecutionPlan() {
		ArrayList<EndpointOperator> relList = new ArrayList<>();

		Map<String, String> options = new HashMap<>();

		// An empty scope adds no cursor_scope key instead of an empty value.
		String cursorScope = rootSchema.getQueryPlanner().getPlannerSettings().getCursorScope();
		if (!cursorScope.isEmpty())
			options.put("cursor_scope", cursorScope);

		// For example, FETCH NEXT 5 FROM c1 yields fetch_type "next", fetch_count "5" and
		// cursor_name "c1".
		if (fetchType != null && !fetchType.isEmpty()){
			// NOTE: fetchType is expected to be in lower cases, so convert it
			options.put("fetch_type", fetchType.toLowerCase());
		}
		if (fetchCnt != null && !fetchCnt.toValue().isEmpty()){
			options.put("fetch_count", fetchCnt.toValue());
		}
		// Add cursor name to options
		options.put("cursor_name", cursorName.toString());

		// Index 0, the operation "fetch", empty lists and a zero-length buffer: the cursor and
		// options map are all the endpoint receives.
		CursorOperationsOp cursorOperationsOp =
				new CursorOperationsOp(0, cursorName.toString(), "fetch",
						ImmutableList.of(), ImmutableList.of(), ByteBuffer.allocate(0), options);

		relList.add(cursorOperationsOp);

		// The statement kind comes from the operator name "FETCH CURSOR".
		return ExecutionPlan.of(relList, ImmutableList.of(), getStatementKind());

	}

	/**
	 * This function caches the database schema, used for building the execution plan
	 */
	@Override
	public void validate(TalrotixSchema rootSchema, Planner planner) {
		this.rootSchema = rootSchema;
	}
}
