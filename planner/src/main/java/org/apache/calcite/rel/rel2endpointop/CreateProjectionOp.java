package org.apache.calcite.rel.rel2endpointop;

import com.google.common.collect.ImmutableList;
import com.midadex.Avro;
import com.midadex.MidaDexException;
import com.midadex.protocol.CreateJoinTableRequest;
import com.midadex.protocol.CreateProjectionRequest;
import com.talrotix.planner.TalrotixSchema;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.PlannerSettings;
import com.talrotix.planner.PlannerUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.rules.TalrotixJoinUtils;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexOver;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.JsonBuilder;
import org.apache.calcite.util.Pair;

public class CreateProjectionOp extends EndpointOperatorBase {
	public static final String QUALIFY_FILTER = "qualify_filter";	
	/**
	 * Operator names that getIndexSortContext treats as vector-distance calls, so an ascending
	 * sort on them may use a vector index; the match against the operator name is case-sensitive.
	 */
	static Set<String> VECTOR_FUNCTIONS = new HashSet<>(Arrays.asList("L1_DISTANCE", "L2_DISTANCE", "L2_DISTSQ", "LINF_DISTANCE", "COSINE_DISTANCE", "LP_DISTANCE"));
	/**
	 * Comparison kinds that let a filter on an attribute-indexed column cover the sort in
	 * doesPredicateCoverSort; a vector-index filter must be LESS_THAN instead.
	 */
	static Set<SqlKind> ORDERED_INDEX_ACCESS_OPS = new HashSet<>(Arrays.asList(SqlKind.EQUALS, SqlKind.LESS_THAN, SqlKind.LESS_THAN_OR_EQUAL, SqlKind.GREATER_THAN, SqlKind.GREATER_THAN_OR_EQUAL));
	/**
	 * Largest numeric limit for which setTopValuesIndexAccess still tries an index-driven top-N;
	 * the test is ">", so 20000 qualifies and 20001 does not.
	 */
	static int TOPN_OPT_THRESHOLD = 20000;
	
	private final RelDataType inputRowType;
	private final RelDataType outputRowType;
	private final List<RexNode> projections;
	private final RexNode filter;
	/**
	 * Entry i holds the output expression rendered with " AS " and the alias; it is built from
	 * exprList at the same index.
	 */
	private final ArrayList<String> projectionList;
	/**
	 * Entry i holds the bare SQL text of output column i; setOutputColumnNames and
	 * getExprListAsValueStrings read it by position.
	 */
	private final ArrayList<String> exprList;
	private final RexProgram program;
	private final PlannerSettings plannerSettings;
	private final RelOptCluster relOptCluster;
	private TalrotixRelDistributionContext outputRelDistributionContext;

	/**
	 * Cached map from input field index to normalized column name with no prefix; once filled,
	 * getFieldMap("") returns a copy of it instead of recomputing.
	 */
	private final HashMap<Integer, String> inputFieldMap;

	private String projection_name;
	private List<String> outputColumnNames;
	private String filterStr;
	private String sortKey;
	private String limitStr;
	private String offsetStr;
	private String shardKeyStr;
	private boolean reshardProjection = false;
	private List<String> keyColumnOrder = null;
	private boolean replicateProjection = false;
	private boolean sortProjection = false;
	/**
	 * Set when the operator has no input table name; it forces isMaterialized to be true and
	 * blocks folding and GRBC upgrade.
	 */
	private boolean forceMaterialization;
	private boolean topValuesIndexAccess = false;
	/**
	 * The single filter conjunct on the index column, split off by setTopValuesIndexAccess; it is
	 * sent as top_values_index_filter.
	 */
	private RexNode indexHavingExpr = null;
	/**
	 * The remaining conjuncts after the index term is split off; they are sent as the ordinary
	 * expression option.
	 */
	private RexNode indexResidualFilter = null;

	private boolean castLiteralToExactType;

	public static final String BM25_GLOBAL_FUNC = "TEXT_MATCH_BM25_GLOBAL";

	CreateProjectionOp(Integer id,
			EndpointOperator input,
			List<EndpointOperator> ssqInputs,
			String table_name,
			String projection_name,
			RelDataType inputRowType,
			List<RexNode> projections,
			RexNode filter,
			RelDataType outputRowType,
			RexProgram program,
			Map<String, String> options,
			PlannerSettings plannerSettings,
			boolean isParametrized,
			RelOptCluster relOptCluster,
			boolean castLiteralToExactType,
			TalrotixRelDistributionContext outputRelDistributionContext) {

		// A single input is wrapped in a one-element list; a null input leaves the operator
		// without inputs, which canBeFolded rejects.
		super(id, input == null ? null : ImmutableList.of(input), ssqInputs, options, isParametrized);
		inputTableNames.add(table_name);
		this.projection_name = projection_name;
		this.inputRowType = inputRowType;
		this.outputRowType = outputRowType;
		this.outputColumnNames = EndpointOpUtil.getColumnNames(this.outputRowType.getFieldList(), plannerSettings);
		this.projections = projections;
		this.filter = filter;
		this.program = program;
		this.plannerSettings = plannerSettings;
		this.relOptCluster = relOptCluster;
		// An empty or null table name means there is no table to project lazily, so the result has
		// to be materialized.
		forceMaterialization = (table_name == null || table_name.length() == 0);
		this.outputRelDistributionContext = outputRelDistributionContext;
		this.castLiteralToExactType = castLiteralToExactType;
		this.exprList = new ArrayList<String>();
		this.projectionList = new ArrayList<String>();
		// At this point inputFieldMap is still null, so getFieldMap computes the map from the row
		// type. It must run before buildProjectionList and getFilterStr, which then reuse the
		// cached copy.
		inputFieldMap = getFieldMap("");
		buildProjectionList(inputFieldMap, projectionList, exprList, castLiteralToExactType);
		this.filterStr = getFilterStr("");
		this.sortKey = "";
		// Every new operator starts with a ttl of -1 in its options; copy overwrites this with the
		// source's options.
		this.options.put("ttl", "-1");
	}

	/**
	 * Re-runs the constructor, which rebuilds exprList and projectionList from the same
	 * expressions, and then carries over all mutable planning state. Options, column names, key
	 * order and operator options are copied into fresh collections so the two operators don't
	 * share them.
	 */
	CreateProjectionOp copy(Integer id) {
		CreateProjectionOp c = new CreateProjectionOp(id, getInput(), (ssqInputs == null) ? null : new ArrayList<>(ssqInputs),
				getInputTableName(), projection_name, inputRowType, projections, filter,
				outputRowType, program, new HashMap<String, String>(options), plannerSettings, isParametrized,
				relOptCluster, castLiteralToExactType, outputRelDistributionContext);
		// The constructor has already added ttl, so the map is cleared and refilled to mirror the
		// source options exactly, including any ttl changed later.
		c.options.clear();
		c.options.putAll(options);
		c.outputColumnNames = (outputColumnNames == null) ? null : new ArrayList<String>(outputColumnNames);
		c.filterStr = filterStr;
		c.sortKey = sortKey;
		c.limitStr = limitStr;
		c.offsetStr = offsetStr;
		c.shardKeyStr = shardKeyStr;
		c.keyColumnOrder = (keyColumnOrder == null) ? null : new ArrayList<String>(keyColumnOrder);
		c.reshardProjection = reshardProjection;
		c.replicateProjection = replicateProjection;
		c.sortProjection = sortProjection;
		c.forceMaterialization = forceMaterialization;
		c.topValuesIndexAccess = topValuesIndexAccess;
		c.indexHavingExpr = indexHavingExpr;
		c.indexResidualFilter = indexResidualFilter;
		if (operatorOptions != null)
			c.setOperatorOptions(new HashMap<String, String>(operatorOptions));
		return c;
	}
	
	public boolean isTopValuesIndexAccess() {
		return topValuesIndexAccess;
	}

	@Override
	public void accept(EndpointOpVisitor visitor) {
		visitor.visit(this);
	}

	public RelDataType getInputRowType() {
		return this.inputRowType;
	}
	
	public RelDataType getOutputRowType() {
		return this.outputRowType;
	}

	public TalrotixRelDistributionContext getOutputRelDistributionContext() {
		return outputRelDistributionContext;
	}

	public void setOutputRelDistributionContext(
			TalrotixRelDistributionContext outputRelDistributionContext) {
		this.outputRelDistributionContext = outputRelDistributionContext;
	}
	
	/**
	 * Returns null when there is no filter. The prefix is prepended to every column name, so a
	 * prefix of "t." renders column a as t.a.
	 */
	String getFilterStr(String prefix) {
		String filterStr = null;
		if (this.filter != null) {
			Map<Integer, String> filedMap = getFieldMap(prefix);
			RexToStringConverter rexToStringConverter = new RexToStringConverter(relOptCluster);
			filterStr = rexToStringConverter.convertExprToStr(program, filter, filedMap);
		}
		return filterStr;
	}
	
	/**
	 * Renders every output expression against the prefixed input names and re-keys the results
	 * from startIndex. For example, startIndex 3 with two outputs gives {3: expr0, 4: expr1}, so
	 * outer operators can refer to these expressions by position. Literals are always rendered
	 * with exact casts here.
	 */
	HashMap<Integer, String> getProjectionFieldMap(String prefix, int startIndex) {
		ArrayList<String> tempProjectionList = new ArrayList<String>();
		ArrayList<String> tempExprList = new ArrayList<String>();
		HashMap<Integer, String> fieldMap = getFieldMap(prefix);
		buildProjectionList(fieldMap, tempProjectionList, tempExprList, true);		
		// The same map object is reused for the result, so the old input-field entries must be
		// dropped first.
		fieldMap.clear();
		for (int i = 0; i < tempExprList.size(); i++) {
			fieldMap.put(startIndex, tempExprList.get(i));
			startIndex++;
		}
		return fieldMap;
	}
	
	private String normalizeObjectName(String name) {
		return EndpointOpUtil.normalizeObjectName(name, plannerSettings);
	}
	
	HashMap<Integer, String> getFieldMap(String prefix) {
		HashMap<Integer, String> fieldMap = new HashMap<Integer, String>();
		// Only the unprefixed map is cached; any other prefix is rebuilt, so names such as t.a are
		// never mixed with plain ones.
		if (inputFieldMap != null && !inputFieldMap.isEmpty() && prefix != null && prefix.isEmpty()) {
			fieldMap.putAll(this.inputFieldMap);
			return fieldMap;
		}
		List<String> inputColumnNames = inputRowType.getFieldNames();
		List<RexNode> exprs = null;
		if (program != null) {
			// Use internal filters and program.
			Pair<ImmutableList<RexNode>, ImmutableList<RexNode>> expressions = program.split();
			exprs = new ArrayList<>();
			exprs.addAll(expressions.getKey()); // projections
			if (expressions.getValue() != null) {
				exprs.addAll(expressions.getValue()); // filters
			}
		} else if (projections != null) {
			exprs = new ArrayList<>(projections);
			if (filter != null) {
				exprs.add(filter);
			}
		}
		
		if (exprs != null) {
			// Fields to be projected and filtered are a subset of input fields.
			// Use bitset to determine that subset.
			RelOptUtil.InputFinder inputFinder = new RelOptUtil.InputFinder();
			for (Ord<RexNode> ord : Ord.zip(exprs)) {
				ord.e.accept(inputFinder);
			}
			
			// Only the fields that the projections or the filter actually reference get a name.
			// For example, expressions using $0 and $2 of a three-column input give {0: a, 2: c}.
			ImmutableBitSet inputFieldsUsed = inputFinder.build();
	
			// Create a map for the input fields.
			List<Integer> indices = inputFieldsUsed.asList();
			for (Integer index : indices) {
				fieldMap.put(index, prefix + normalizeObjectName(inputColumnNames.get(index)));
			}
		}
		else { 
			// With neither a program nor a projection list, every input field is mapped by
			// position.
			for (int i=0; i<inputRowType.getFieldCount(); i++) {
				fieldMap.put(i, prefix + normalizeObjectName(inputColumnNames.get(i)));
			}
		}

		return fieldMap;
	}
	
	/**
	 * Renders each output column into exprList and its aliased form into projectionList. When a
	 * program is present, the projections are local refs that are resolved through the program's
	 * expression list. A missing projection at position i falls back to the input field at the
	 * same index.
	 */
	void buildProjectionList(Map<Integer, String> fieldMap, ArrayList<String> projectionList, ArrayList<String> exprList, boolean castLiteralToExactType) {
		// Fill up projections.
		// Within program, if project field at position i is null, relies
		// on identity mapping between output column names and input columns.
		
		String exprString = "";
		boolean isKIFunction = false;
		RexToStringConverter rexToStringConverter = new RexToStringConverter(relOptCluster, false);
		RexToStringConverter rexToStringConverterExactCast = new RexToStringConverter(relOptCluster, true);
		int i=0;
		for (String columnName : outputColumnNames) {
			exprString = ""; 
			if ( (projections != null) && (projections.get(i) != null)) { 
				RexNode expr;
				if  (program != null) {
					expr= program.getExprList().get(((RexLocalRef)(projections.get(i))).getIndex());
				}
				else {
					expr = projections.get(i);
				}
				
				
				// Only calls of kind OTHER_FUNCTION whose name is one of the planner's removable
				// functions are considered here; such nodes are cast to RexCall.
				isKIFunction = expr.getKind().equals(SqlKind.OTHER_FUNCTION  ) && PlannerUtils.isKIRemoveFunction(((RexCall)expr).getOperator().getName());
				if ( isKIFunction && ((RexCall)expr).getOperator().getName().equals("KI_SHARD_KEY_REMOVE")) {
					// Each of the three *_REMOVE functions renders as the placeholder KI_DUMMY
					// instead of its call text.
					exprString = "KI_DUMMY";
				}
				else if (isKIFunction && ((RexCall)expr).getOperator().getName().equals("KI_REPLICATE_REMOVE")) {
					exprString = "KI_DUMMY";						
				}
				else if (isKIFunction && ((RexCall)expr).getOperator().getName().equals("KI_MATCH_COLUMN_REMOVE")) {
					exprString = "KI_DUMMY";						
				}
				else if ((expr instanceof RexLiteral) && (castLiteralToExactType || SqlTypeName.APPROX_TYPES.contains(((RexLiteral)expr).getType().getSqlTypeName()))) {
					exprString = rexToStringConverterExactCast.convertExprToStr(program, projections.get(i), fieldMap);
				}
				else {
					// The raw projection node is passed together with the program, so the
					// converter resolves local refs itself.
					exprString = rexToStringConverter.convertExprToStr(program, projections.get(i), fieldMap);					
				}
			}
			else {
				// Identity mapping: output column i takes the name of input field i from the field
				// map.
				exprString = fieldMap.get(i);				
			}
			// Entries with empty text are skipped, so they add nothing to exprList or
			// projectionList.
			if (exprString.length() > 0) {
				exprList.add(exprString);
				// Set the actual column name
				exprString = exprList.get(i) + " AS " + normalizeObjectName(columnName);
				projectionList.add(i, exprString);
			}
			++i;
		}
	}

	
	/**
	 * Folding into a consumer requires an input, and rules out SSQ inputs (unless allowed),
	 * record-id expressions, sort/limit/offset, window functions, resharding or replication,
	 * forced materialization and an MD-table input that has SSQs.
	 */
	boolean canBeFolded(boolean allow_ssqs) {
		return ((inputs != null) && (inputs.size() > 0) && 
				(allow_ssqs || !hasSSQInputs()) && !hasKIRecordID() && 
				!sortProjection &&
				!hasWindowExpressions() &&
				!isRedistributedProjection() &&
				!forceMaterialization && !isMDOpWithSSQs()
				);
	}
	
	boolean canBeUpgradedToGRBC(boolean checkForQueryCaching) {
		boolean canCombine = true;
		// When the caller checks query caching, the result is cachable and there is a filter, the
		// upgrade is refused outright; otherwise the structural conditions decide.
		if (!checkForQueryCaching || !plannerSettings.isQueryResultCachable() || filter == null)
			canCombine = !hasWindowExpressions() && !isRedistributedProjection() && !isMDOpWithSSQs() && !forceMaterialization;
		else
			canCombine = false;
		return canCombine;
	}
	
	boolean canBeUpgradedToAR() {
		// Unlike the GRBC check, forced materialization does not block this upgrade, but
		// top-values index access does.
		return !hasWindowExpressions() && !isRedistributedProjection() && !isMDOpWithSSQs()  && !isTopValuesIndexAccess();
	}

	/**
	 * True when at least one projected program entry is a literal; without a program it is always
	 * false.
	 */
	public boolean hasConstants() {
		if (program != null) {
			for (RexLocalRef projection : program.getProjectList()) {
				int index = projection.getIndex();
				if (program.getExprList().get(index) instanceof RexLiteral) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True only with a program that has no condition and no sort key, whose project list matches
	 * the output column count, and whose projections are all input refs or literals in a column
	 * named ki_dummy (case-insensitive).
	 */
	public boolean isSimpleProjectWithKiDummyConstants() {
		List<RexLocalRef> exprs = null;
		if (program != null) {
			exprs = program.getProjectList();
			if (program.getCondition() != null) {
				return false;
			}
			if (outputColumnNames.size() != exprs.size())
		        return false;

			if (!sortKey.isEmpty()) {
				return false;
			}

			if (exprs != null) {
				int i=0;
				for (String columnName : outputColumnNames) {
					RexNode expr = null;
					if ( (projections != null) && (projections.get(i) != null)) {
						if  (program != null) {
							expr= program.getExprList().get(((RexLocalRef)(projections.get(i))).getIndex());
						}
						else {
							expr = projections.get(i);
						}
						if (expr != null) {
							if (!(expr instanceof RexInputRef)) {
								if (!(expr instanceof RexLiteral) || !columnName.equalsIgnoreCase("ki_dummy"))
									return false;
							}
						}
					}
					i++;
				}
			}
			
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * True when there are no SSQ inputs, the input is absent or a single scan of SYSTEM.ITER, and
	 * every projected program entry is a literal. Without a program, only the input checks apply.
	 */
	public boolean isTableLessConstantsQuery() {
		if ((ssqInputs != null) && (ssqInputs.size() > 0)) {
			return false;
		}
	    if ((inputs != null) && !inputs.isEmpty())  {
	    	if (inputs.size() == 1 && inputs.get(0) instanceof ScanOp) {
	    		if (!inputs.get(0).getOutputTableName().equals("SYSTEM.ITER")) {
	    			return false;
	    		}
	    	}
	    	else {
	    		return false;
	    	}
	    }

	    if (program != null) {
			for (RexLocalRef projection : program.getProjectList()) {
				int index = projection.getIndex();
				if (!(program.getExprList().get(index) instanceof RexLiteral)) {
					return false;
				}
			}
	    }

		return true;
	}
	
	public boolean isMDOpWithSSQs() {
		EndpointOperator input = getInput(); 
		// An MD-table population input that carries its own SSQ inputs; getOperatorOptions then
		// asks for SSQs to be replaced by tag.
		return (input != null && (input instanceof PopulateMDTablesOp) && !input.getSsqInputs().isEmpty());
	}
	
	public boolean hasFilter() {
		return (filter != null);	
	}
	
	@Override
	public byte[] getAvroEncodedRequest() throws MidaDexException {
		byte[] encodedRequest;
		// Replication takes precedence over a shard key. These options are written into the shared
		// map, so they stay set for later calls.
		if (replicateProjection) {
	      options.put("is_replicated", "true");
		}
		else if (reshardProjection) {
			options.put("shard_key", shardKeyStr);
		}
		// The projection list goes through the KI-function fix-up; when a shard key order is
		// known, the key columns are then moved to the front.
		List<String> prunedColumnNames = EndpointOpUtil.fixUpKiFunctions(projectionList);
		if (reshardProjection && (keyColumnOrder != null))
			prunedColumnNames = EndpointOpUtil.keyColumnsFirst(prunedColumnNames, keyColumnOrder);

		// The request type must match getEndpointOperatorName, which makes the same isMaterialized
		// test.
		if (!this.isMaterialized()) 
		{
			// for non-materialized projections create a jointable request
			// however explicitly set the chunk_skipping option
			List<String> table_names = new ArrayList<String>();
			table_names.add(getInputTableName());
			
			List<String> expressions = new ArrayList<String>();
			if ((filterStr != null) && !filterStr.isEmpty())
			{
				expressions.add(filterStr);
			}
			
			if (!plannerSettings.isChunkSkipping()) {
				options.put("chunk_skipping", "false");
			} 	
			// order_by is removed from the shared options map itself, so it is also gone from
			// later requests and from toString.
			options.remove("order_by");
			CreateJoinTableRequest joinTableRequest = new CreateJoinTableRequest(projection_name, table_names, 
					prunedColumnNames, expressions, options);

			encodedRequest = Avro.encode(joinTableRequest).array();
		} else {

			if ((filterStr != null) && !filterStr.isEmpty())
			{
				// Without an index split, the whole filter is sent as the expression. With a
				// split, the residual conjuncts and the index term are rendered separately so the
				// endpoint can apply the index term while reading top values.
				if (indexResidualFilter == null && indexHavingExpr == null)
					options.put("expression", filterStr);
				else {
					Map<Integer, String> filedMap = getFieldMap("");
					RexToStringConverter rexToStringConverter = new RexToStringConverter(relOptCluster);
					if (indexResidualFilter != null)
						options.put("expression", rexToStringConverter.convertExprToStr(program, indexResidualFilter, filedMap));
					if (indexHavingExpr != null)
						options.put("top_values_index_filter", rexToStringConverter.convertExprToStr(program, indexHavingExpr, filedMap));
				}
			}
			if (!plannerSettings.isPreserveDictEncoding())
				options.put("preserve_dict_encoding", "false");
			if (topValuesIndexAccess)
				options.put("top_values_search_by_index", "true");
			CreateProjectionRequest createProjectionRequest = new CreateProjectionRequest(getInputTableName(),
				projection_name, prunedColumnNames, options);
			
			encodedRequest = Avro.encode(createProjectionRequest).array();			
		}
		
		return encodedRequest;
	}

	@Override
	public String getEndpointOperatorName() {
		if (!this.isMaterialized()) {
			return "/create/jointable"; // non-materialized projection as join table
		}
		else {
			return "/create/projection";
		}

	}

	public ArrayList<String> getExprList() {
		return exprList;
	}
	
	/**
	 * Returns null as soon as an output is not a literal. Character literals use their raw value
	 * and other literals reuse the rendered exprList entry; for example, literal 'x' for column c
	 * gives "x AS c". Column names are not normalized here.
	 */
	public ArrayList<String> getExprListAsValueStrings() {
		RexNode expr = null;
		int i=0;
		ArrayList<String> exprList = new ArrayList<String>();
		for (String columnName : outputColumnNames) { 
			if ( (projections != null) && (projections.get(i) != null)) { 
				if  (program != null) {
					expr= program.getExprList().get(((RexLocalRef)(projections.get(i))).getIndex());
				}
				else {
					expr = projections.get(i);
				}
			}
			if (expr instanceof RexLiteral) {
				String finalExpr = "";
				
				if (expr.getType().getFamily().equals(SqlTypeFamily.CHARACTER))
					finalExpr = ((RexLiteral)expr).getValueAs(String.class);
				else
					finalExpr = this.exprList.get(i); 
				if (!finalExpr.isEmpty())
					exprList.add(finalExpr + " AS " + columnName);
				else
					exprList.add(finalExpr);
				++i;
			}
			else {
				return null;
			}
		}
		return exprList;
	}
	
	public RexNode getFilter() {
		return filter;
	}
	
	public String getFilterStr() {
		return filterStr;
	}

	public void setFilterStr(String filter) {
		this.filterStr = filter;
	}
	
	public String getLimit() {
		return limitStr;
	}
	
	/**
	 * The limit must not be null. An empty limit removes the option, and clears sortProjection
	 * only when no offset is set either, so a remaining offset keeps the operator materialized.
	 */
	public void setLimit(String limit) {
		this.limitStr = limit;
		if (limitStr.isEmpty()) {
			options.remove("limit");
			if ((offsetStr == null) || offsetStr.isEmpty())
				sortProjection = false;
		}
		else {
			options.put("limit", limit);
			sortProjection = true;
		}
	}
	
	public String getOffset() {
		return offsetStr;
	}
	
	/**
	 * Mirrors setLimit: the offset must not be null, and an empty offset clears sortProjection
	 * only when no limit remains.
	 */
	public void setOffset(String offset) {
		this.offsetStr = offset;
		if (offsetStr.isEmpty()) {
			options.remove("offset");
			if ((limitStr == null) || limitStr.isEmpty())
				sortProjection = false;
		}
		else {
			options.put("offset", offset);
			sortProjection = true;
		}
	}
	
	@Override
	public Map<String, String> getOperatorOptions() {
		// The base call prepares operatorOptions; the entries below are added to that map on every
		// call.
		super.getOperatorOptions();
		if (isMDOpWithSSQs())
			this.operatorOptions.put("replace_ssq_by_tag", "true");
		if (outputRelDistributionContext != null)
			this.operatorOptions.put("expected_result_distribution", outputRelDistributionContext.toString(outputColumnNames));
		return operatorOptions;
	}
	
	public String getInputTableName() {
		// The table name given to the constructor is always the first entry.
		return inputTableNames.get(0);
	}

	@Override
	public String getOutputTableName() {
		return projection_name;
	}

	public void setOutputTableName(String tableName) {
		this.projection_name = tableName;
	}

	public List<RexNode> getProjections() {
		return projections;
	}

	public RexProgram getProgram() {
		return program;
	}

	@Override
	public List<EndpointOperator> getSsqInputs() {
		return ssqInputs;
	}

	public List<String> getProjectionList() {
		return projectionList;
	}
	
	public String getSortKey() {
		return sortKey;
	}
	
	/**
	 * The key must not be null. An empty key removes order_by, but a non-empty one is not written
	 * to the options here; setSortInfo does that.
	 */
	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
		if (this.sortKey.isEmpty()) {
			options.remove("order_by");
		}
	}
	
	public String getShardKeyStr() {
		return shardKeyStr;
	}

	public List<String> getOutputColumnNames() {
		return outputColumnNames;
	}

	// Set output column names. This may result in new projection list.
	public void setOutputColumnNames(List<String> outputColumnNames, boolean quoteAlias) {
		this.outputColumnNames = outputColumnNames;
		int i=0;
		
		projectionList.clear();
		String exprString="";
		Pattern pattern = Pattern.compile( "[^a-zA-Z0-9_]" );
		for (String columnName : outputColumnNames) {
			Matcher matcher = pattern.matcher(columnName);
			if (matcher.find()) {
				exprString = exprList.get(i) + " AS " + "\"" + normalizeObjectName(columnName) + "\"";
			}
			else {
				exprString = exprList.get(i) + " AS " + normalizeObjectName(columnName);	
			}
			projectionList.add(i, exprString);
			++i;
		}
		
		// Expressions beyond the named columns, such as extra order-by columns, are kept without
		// an alias only when the setting allows it; otherwise they are dropped from projectionList
		// but stay in exprList.
		if (plannerSettings.isExportOrderByCols() && (i<exprList.size())) {
			for (;i<exprList.size(); ++i) {
				projectionList.add(i, exprList.get(i));
			}
		}
	}

	public void setForceMaterialization(boolean forceMaterialization) {
		this.forceMaterialization = forceMaterialization;
	}


	/**
	 * The reshard flag is not cleared here; getAvroEncodedRequest gives replication precedence
	 * when both are set.
	 */
	public void setReplicated() {
		this.replicateProjection = true;
	}
	
	/**
	 * A shard key cancels replication and forgets any earlier key order.
	 */
	public void setShardKey(String shardKey) {
		this.replicateProjection = false;
		this.reshardProjection = true;
		this.shardKeyStr = shardKey;
		keyColumnOrder = null;
	}
		
	public void setShardKeyColumnOrder(List<String> keyColumns) {
		// setShardKey clears keyColumnOrder, so the order has to be stored after it. For example,
		// keys [a, b] give the shard key "a,b" with a and b moved first.
		this.setShardKey(String.join(",", keyColumns));
		keyColumnOrder = new ArrayList<String>(keyColumns);
	}
	
	/**
	 * Builds the order_by, limit and offset options. Sort field indexes refer to either the input
	 * or the output column names, depending on useInputRowType. A limit or offset also sets
	 * sortProjection, which makes the operator materialized.
	 */
	public void setSortInfo(List<RelFieldCollation> sortKeyExpr, RexNode offsetExpr, RexNode limitExpr, boolean useInputRowType) {
		Map<Integer, String> sortFieldMap = new HashMap<>();
		int i=0;
		RexToStringConverter rexToStringConverter = new RexToStringConverter(relOptCluster);
		if (EndpointOpUtil.containsDynamicParam(offsetExpr) || EndpointOpUtil.containsDynamicParam(limitExpr))
			isParametrized = true;
		if (useInputRowType) {
			for(String columnName : EndpointOpUtil.getColumnNames(inputRowType.getFieldList(), plannerSettings)) {
				sortFieldMap.put(i, columnName);
				++i;
			}
		}
		else {
			for(String columnName : outputColumnNames) {
				sortFieldMap.put(i, columnName);
				++i;
			}
		}

		sortKey = "";
		if (sortKeyExpr != null) {
			// Each key renders as name, direction and null order, separated by commas; for
			// example, field 1 descending with nulls last becomes "b DESC NULLS LAST".
			for (i=0; i<sortKeyExpr.size(); i++) {
				RelFieldCollation fieldCollation = sortKeyExpr.get(i);
				sortKey += sortFieldMap.get(fieldCollation.getFieldIndex()) ;   
				sortKey += (" "+fieldCollation.getDirection().shortString);
				sortKey += (" " + "NULLS " + fieldCollation.nullDirection.toString());
				if ((i+1) < sortKeyExpr.size()) {
					sortKey += ",";
				}
			}
			if (!sortKey.isEmpty()) {
				this.options.put("order_by", sortKey);
			}
		}
		if (limitExpr != null) {
			// Limit and offset are rendered without a program, against the positional column-name
			// map.
			this.limitStr = rexToStringConverter.convertExprToStr(null, limitExpr, sortFieldMap);
			this.options.put("limit", limitStr);
			sortProjection = true;
		}
		if (offsetExpr != null) {
			this.offsetStr = rexToStringConverter.convertExprToStr(null, offsetExpr, sortFieldMap);
			this.options.put("offset", offsetStr);
			sortProjection = true;
		}
	}
	
	@Override
	public boolean isMaterialized() {
		// Materialization is needed when late materialization is off or forced, or when there are
		// window functions, redistribution, non-deterministic projections, or a sort/limit/offset.
		return (isMaterializedProjection() || hasWindowExpressions() || isRedistributedProjection() || !hasDeterministicExpressions() || sortProjection);
	}

	public boolean isMaterializedProjection() {
		return (plannerSettings.isLateMaterializationEnabled() == false || forceMaterialization);
	}

	public boolean isRedistributedProjection() {
		return (reshardProjection || replicateProjection);
	}

	/**
	 * True only when every projected expression is an input ref whose output name exactly equals
	 * the referenced input name (case-sensitive), with no condition, filter, sort, limit, offset,
	 * SSQ or redistribution.
	 */
	public boolean isPlainColumnSelection() {
		// Return true if this was just for column selection.
		if (program == null ||
			program.getCondition() != null ||
			!sortKey.isEmpty() ||
			(filterStr != null && !filterStr.isEmpty()) ||
			isRedistributedProjection() ||
			getSsqInputs() != null && !getSsqInputs().isEmpty() ||
			inputRowType == null ||
			outputRowType == null ||
			options.containsKey("limit") ||
			options.containsKey("offset")
			) {
			return false;
		}
		List<String> inputNames = inputRowType.getFieldNames();
		List<String> outputNames = outputRowType.getFieldNames();
		List<RexNode> exprs = program.expandList(program.getProjectList());
		for (int i = 0; i < exprs.size(); i++) {
			if (!(exprs.get(i) instanceof RexInputRef) ||
				!outputNames.get(i).equals(inputNames.get(((RexInputRef)(exprs.get(i))).getIndex()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Requires every entry of the program's whole expression list to be an input ref, the input
	 * and output names to match in order, and a shard key or replication to be set; it is a pure
	 * redistribution with no computation.
	 */
	public boolean isSimpleProjectExchange() {
		List<RexNode> exprs = null;
		if (program != null) {
			exprs = program.getExprList();
			if (program.getCondition() != null) {
				return false;
			}
		} else if (projections != null) {
			exprs = projections;
		}

		if (!sortKey.isEmpty()) {
			return false;
		}

		if (exprs != null) {
			for (RexNode expr : exprs) {
				if (!(expr instanceof RexInputRef)) {
					return false;
				}
			}
		}

		if (inputRowType != null &&
				outputRowType != null &&
				inputRowType.getFieldCount() == outputRowType.getFieldCount() &&
				inputRowType.getFieldNames().equals(outputRowType.getFieldNames())) {
			return (((shardKeyStr != null && !shardKeyStr.isEmpty()) || replicateProjection));
		}

		return false;
	}

	public boolean hasWindowExpressions() {
		List<RexNode> projs = (program != null) ? program.getExprList() : projections;
		return projs != null && RexOver.containsOver(projs, null);
	}

	/**
	 * Recursively searches the call tree for the global BM25 function, ignoring case; non-call
	 * nodes, including null, give false.
	 */
	public static boolean containsBM25Global(RexNode node) {
		if (node instanceof RexCall) {
			RexCall call = (RexCall) node;
			if (BM25_GLOBAL_FUNC.equalsIgnoreCase(call.getOperator().getName())) {
				return true;
			}
			for (RexNode operand : call.getOperands()) {
				if (containsBM25Global(operand)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean sortKeyReferencesBM25Global(List<RelFieldCollation> collations) {
		if (collations == null) {
			return false;
		}
		// Each sort index is mapped to its projected expression, expanded through the program when
		// there is one; indexes that are negative or out of range are skipped.
		List<RexLocalRef> projList = (program != null) ? program.getProjectList() : null;
		for (RelFieldCollation fc : collations) {
			int idx = fc.getFieldIndex();
			if (idx < 0) {
				continue;
			}
			RexNode expr = null;
			if (projList != null && idx < projList.size()) {
				expr = program.expandLocalRef(projList.get(idx));
			} else if (projections != null && idx < projections.size()) {
				expr = projections.get(idx);
			}
			if (containsBM25Global(expr)) {
				return true;
			}
		}
		return false;
	}

	public boolean projectionReferencesBM25Global() {
		List<RexLocalRef> projList = (program != null) ? program.getProjectList() : null;
		if (projList != null) {
			for (RexLocalRef ref : projList) {
				if (containsBM25Global(program.expandLocalRef(ref))) {
					return true;
				}
			}
		} else if (projections != null) {
			for (RexNode expr : projections) {
				if (containsBM25Global(expr)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean hasDeterministicExpressions() {
		List<RexNode> projs = projections;
		if (program != null) {
			Pair<ImmutableList<RexNode>, ImmutableList<RexNode>> exprs = program.split();
			projs = exprs.getKey();
		}
		// With a program, only the projection part of split() is checked. A missing projection
		// list counts as deterministic.
		return projs == null || (projs != null && PlannerUtils.areDeterministicExprs(projs));
	}

	public boolean hasSSQInputs() {
		return ssqInputs != null && ssqInputs.size() > 0;
	}

	public boolean hasKIRecordID() {
		List<RexNode> projs = (program != null) ? program.getExprList() : projections;
		// A missing expression list counts as containing a record id, which makes canBeFolded
		// false.
		return projs == null || (projs != null && TalrotixJoinUtils.containsKiRecordId(projs));
	}

	public boolean isReplicatedProjection() {
		return replicateProjection;
	}

	public boolean isSortProjection() {
		return sortProjection;
	}

	public void setSortProjection(boolean sortProjection) {
		this.sortProjection = sortProjection;
	}

	/**
	 * Both lists are rebuilt from outputColumnNames with normalized aliases, which replaces any
	 * aliases set by setOutputColumnNames.
	 */
	public void setCastLiteralToExactType(boolean castLiteralToExactType) {
		this.castLiteralToExactType = castLiteralToExactType;
		projectionList.clear();
		exprList.clear();
		buildProjectionList(getFieldMap(""), projectionList, exprList, castLiteralToExactType);
	}

	/**
	 * Renders a JSON summary of the step: the endpoint label, step id, input and projection table
	 * names, the projection column list, any non-empty options and the ids of its inputs.
	 */
	@Override
	public String toString() {
		JsonBuilder jsonBuilder = new JsonBuilder();
		Map<String, Object> executionStepMap = jsonBuilder.map();
		executionStepMap.put("Endpoint", "/create/projection");
		executionStepMap.put("Step number", id);
		executionStepMap.put("tableName", getInputTableName());
		executionStepMap.put("projectionName", projection_name);
		executionStepMap.put("columnNames", projectionList);
		if (!(options == null) && options.size() > 0) {
		executionStepMap.put("options", options);
		}
		List<Integer> inputs_list = getInputsList();
		executionStepMap.put("inputs_list", inputs_list);
		return jsonBuilder.toJsonString(executionStepMap);
	}

	/**
	 * Returns a context holding -1 when no index applies. A plain column qualifies when it is
	 * listed in the table's attribute indexes and is not binary, varbinary or a varchar longer
	 * than 256 (VARCHAR(256) qualifies, VARCHAR(300) does not). An ascending vector-distance call
	 * qualifies when its first operand is a column and its second operand is a constant or a
	 * character or binary KI_SSQ_VAR call.
	 */
	public IndexSortContext getIndexSortContext(TalrotixTable tableObj, RelDataType rowType, RexNode currentNode, RelFieldCollation fieldCollation) {
		IndexSortContext ctxt = new IndexSortContext(-1);

		// Standard binary operators have two operands.
		RexNode op1 = null, op2 = null;
		if (currentNode instanceof RexCall && ((RexCall)currentNode).operands.size() >= 2) {
			op1 = ((RexCall)currentNode).operands.get(0);
			op2 = ((RexCall)currentNode).operands.get(1);
		}

		if (currentNode instanceof RexInputRef && tableObj != null && !tableObj.getAttributeIndexes().isEmpty()) {
			RexInputRef index_variable = (RexInputRef) currentNode;
			int field_id = index_variable.getIndex();
			String field_name = rowType.getFieldNames().get(field_id);
			RelDataType field = rowType.getFieldList().get(field_id).getType();

			// Attribute index not used for binary data or 'large' varchar fields.
			boolean isVarField = (field.getSqlTypeName() == SqlTypeName.BINARY || field.getSqlTypeName() == SqlTypeName.VARBINARY ||
					(field.getSqlTypeName() == SqlTypeName.VARCHAR && field.getPrecision() > 256));
			if (!isVarField && tableObj.getAttributeIndexes().contains(field_name))
				ctxt = new IndexSortContext(field_id);
		} else if (currentNode instanceof RexCall && VECTOR_FUNCTIONS.contains(((RexCall)currentNode).getOperator().getName()) &&
				op1 != null && op2 != null && op1 instanceof RexInputRef &&
				fieldCollation.getDirection() == RelFieldCollation.Direction.ASCENDING &&
				(RexUtil.isConstant(op2) 
				|| (op2 instanceof RexCall
				&& ((RexCall)op2).getOperator().getName().equals("KI_SSQ_VAR")
				&& (((RexCall)op2).getType().getSqlTypeName().getFamily() == SqlTypeFamily.CHARACTER ||
				((RexCall)op2).getType().getSqlTypeName().getFamily() == SqlTypeFamily.BINARY)))) {

			RexInputRef vector_variable = (RexInputRef)((RexCall)currentNode).operands.get(0);
			int vector_field_id = vector_variable.getIndex();
			RexNode ref_vector = ((RexCall)currentNode).operands.get(1);

			ctxt = new IndexSortContext(vector_field_id, ref_vector);
			// The hash of the call's text lets doesPredicateCoverSort recognise the same distance
			// call inside a filter.
			ctxt.setExprHashCode(currentNode.toString().hashCode());
		}

		return ctxt;
	}
	
	public RexNode getIndexHavingExpr() {
		return indexHavingExpr;
	}

	public RexNode getIndexResidualFilter() {
		return indexResidualFilter;
	}

	/**
	 * For an attribute index, the term must be a two-operand ordered comparison of the index
	 * column against a literal, such as $2 > 10 with index field 2. For a vector index, it must be
	 * a LESS_THAN whose left side's text hash matches the sort expression and whose right side is
	 * constant, such as L2_DISTANCE($0, v) < 0.5. A local-ref term needs a program to expand it.
	 */
	public boolean doesPredicateCoverSort(RexNode term, IndexSortContext ctxt) {
		RexNode modifiedTerm = term;
		if (modifiedTerm instanceof RexLocalRef) {
			modifiedTerm = getProgram().expandLocalRef((RexLocalRef)modifiedTerm);
		}
		boolean index_covered = false;
		if (modifiedTerm instanceof RexCall &&
				((ctxt.attr_index_field_id != -1 && ORDERED_INDEX_ACCESS_OPS.contains(((RexCall)modifiedTerm).getOperator().getKind())) ||
						(ctxt.vector_index_field_id != -1 && ((RexCall)modifiedTerm).getOperator().getKind() == SqlKind.LESS_THAN))) {
			if (ctxt.attr_index_field_id != -1 &&
					((RexCall)modifiedTerm).getOperands().size() == 2 &&
					((RexCall)modifiedTerm).getOperands().get(1) instanceof RexLiteral &&
					(((RexCall)modifiedTerm).getOperands().get(0) instanceof RexInputRef && ((RexInputRef)((RexCall)modifiedTerm).getOperands().get(0)).getIndex() == ctxt.attr_index_field_id))
				index_covered = true;
			else if (ctxt.vector_index_field_id != -1 &&
					((RexCall)modifiedTerm).getOperands().size() == 2 &&
					(((RexCall)modifiedTerm).getOperands().get(0) instanceof RexCall && RexUtil.isConstant(((RexCall)modifiedTerm).getOperands().get(1)))) {
				RexCall vector_expr = (RexCall)((RexCall)modifiedTerm).getOperands().get(0);
				if (vector_expr.toString().hashCode() == ctxt.getExprHashCode()) {
					index_covered = true;
				}
			}
		}
		return index_covered;
	}

	public void setTopValuesIndexAccess(Sort e, TalrotixSchema rootSchema, boolean useInputRowType) {
		List<RelFieldCollation> sortKeyExpr = e.getCollation().getFieldCollations();
		if (plannerSettings.isNoTopNOptimization() || plannerSettings.isCMAS())
			return;
		// A bind-variable limit, or a numeric limit above the threshold, skips the optimisation;
		// any other limit text must be a decimal integer, or Long.parseLong throws.
		if (limitStr != null && (limitStr.startsWith("KI_BIND_VAR") || Long.parseLong(limitStr) > TOPN_OPT_THRESHOLD))
			return;
		
		RexProgram sortProgram = null;
		CreateProjectionOp inputProjectionOp = (getInput() instanceof CreateProjectionOp) ? (CreateProjectionOp)getInput() : null;

		// Only sorts on a single column are considered; with more keys, topValuesIndexAccess keeps
		// its previous value.
		if (sortKeyExpr != null && sortKeyExpr.size() == 1) {
			RelFieldCollation fieldCollation = sortKeyExpr.get(0);
			int field_id = fieldCollation.getFieldIndex();
			RexNode input = null;
			// The qualified table name is split on dots into a schema path.
			TalrotixTable tableObj = EndpointOpUtil.getQualifiedTable(Arrays.asList(getInputTableName().split("\\.")),
					rootSchema);

			// When sort indexes refer to the input row, the inner projection's table and program
			// are used when the input is a projection operator, so the sort column resolves to a
			// base-table field.
			if (useInputRowType) {
				if (inputProjectionOp != null) {
					tableObj = EndpointOpUtil.getQualifiedTable(Arrays.asList(inputProjectionOp.getInputTableName().split("\\.")),
							rootSchema);
					sortProgram = inputProjectionOp.getProgram();
				}
			}
			else if (program != null) {
				sortProgram = program;
			}
			
			if (tableObj == null) {
				return;
			}
			
			RelDataType finalRowType = null;
			if (sortProgram != null) {
				// The projected entry at the sort position is expanded to an expression over the
				// program's input row, which is the row type the index lookup must use.
				input = sortProgram.getProjectList().get(field_id);
				if (input instanceof RexLocalRef) {
					input = sortProgram.expandLocalRef((RexLocalRef)input);
				}
				finalRowType = sortProgram.getInputRowType();
			}
			else if (useInputRowType) {
				input = RexInputRef.of(field_id, inputRowType);
				finalRowType = inputRowType;
			}
			else {
				input = RexInputRef.of(field_id, outputRowType);
				finalRowType = outputRowType;
			}
			IndexSortContext ctxt = getIndexSortContext(tableObj, finalRowType, input, fieldCollation);
			boolean sortByIndex = (ctxt.attr_index_field_id != -1 || ctxt.vector_index_field_id != -1);
			// we will walk predicates for vector index only if we have a limit.
			if (ctxt.vector_index_field_id != -1) {
				// A vector index is only used when the Sort has a fetch (a limit).
				if (e.fetch == null)
					sortByIndex = false;
			}

			if (!sortByIndex) {
				return;
			}

			// Only this operator's own condition is examined, even when the sort column was
			// resolved through the input's program.
			if (sortByIndex && program != null) {
				// Now we need to see if the input (or its input as the case may be) has any filters
				// we cannot handle.
				RexNode existingFilter = program.getCondition();
				if (existingFilter != null) {
					if (existingFilter instanceof RexLocalRef) {
						existingFilter = program.expandLocalRef((RexLocalRef)existingFilter);
					}

					List<RexNode> rexList = new ArrayList<>();
					RelOptUtil.decomposeConjunction( existingFilter, rexList );

					// We must bail if some of the predicates can't be handled or if
					// more than one predicate refer to the index.
					List<RexNode> preFilters = new ArrayList<>();
					List<RexNode> postFilters = new ArrayList<>();
					boolean filterByIndex = false;
					for (RexNode term : rexList) {
						List<Integer> field_id_refs = new ArrayList<>();
						term.accept(new InputRefVisitor(field_id_refs));
						boolean indexFilter = false;
						// A term that touches the index column is accepted only if it references
						// exactly one field occurrence, covers the sort and is the first such
						// term. For example, $2 > 10 AND $0 = 'x' with an attribute index on field
						// 2 puts $2 > 10 in postFilters and $0 = 'x' in preFilters.
						if (field_id_refs.contains(ctxt.attr_index_field_id) || field_id_refs.contains(ctxt.vector_index_field_id)) {
							if (field_id_refs.size() == 1 && doesPredicateCoverSort(term, ctxt) && !filterByIndex) {
								filterByIndex = true;
								indexFilter = true;
								postFilters.add(term);
							} else {
								// A second or non-covering term on the index column disables index
								// access, and later terms are no longer collected, so the size
								// check below fails.
								filterByIndex = false;
								sortByIndex = false;
								postFilters.clear();
							}
						}
						if (sortByIndex && !indexFilter) {
							preFilters.add(term);
						}
					}
					// All predicates must be known
					if (sortByIndex && preFilters.size() + postFilters.size() == rexList.size()) {
						if (!postFilters.isEmpty()) {
							indexHavingExpr = postFilters.get(0);
							if (!preFilters.isEmpty())
								indexResidualFilter = RexUtil.composeConjunction(relOptCluster.getRexBuilder(), preFilters);
							else
								indexResidualFilter = null;
						}
					}
					else {
						sortByIndex = false;
					}
				}
			}
			// Now we have a single column sort using the attribute index/vector index
			topValuesIndexAccess = sortByIndex;
		}

		return;
	}

	/**
	 * Collects the index of every input ref it meets, searching deep into calls and keeping
	 * duplicates; for example, $1 + $1 > $3 gives [1, 1, 3], so a single-size list means exactly
	 * one reference.
	 */
	public static class InputRefVisitor extends RexVisitorImpl<Void> {
		private final List<Integer> refIndexes;
		InputRefVisitor(List<Integer> refCounts) {
			super(true);
			refIndexes = refCounts;
		}
		@Override
		public Void visitInputRef(RexInputRef inputRef) {
			refIndexes.add(inputRef.getIndex());
			return null;
		}
	}
}
