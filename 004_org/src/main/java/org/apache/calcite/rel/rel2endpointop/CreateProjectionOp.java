/*
 * Builds one server request step that projects, and optionally filters, sorts, limits and
 * redistributes, an input table, turning Calcite row expressions into the server's expression
 * text. The constructor maps the used input columns through getFieldMap and fills the parallel
 * exprList and projectionList through buildProjectionList. Setters such as setSortInfo,
 * setShardKey, setReplicated, setLimit and setTopValuesIndexAccess then record more state, partly
 * in the shared options map. isMaterialized, canBeFolded and the upgrade checks read that state.
 * getAvroEncodedRequest finally chooses between a join-table request and a projection request, so
 * these setters must run before encoding.
 */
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
	 * Operator names of distance functions whose ascending sort getIndexSortContext may serve from
	 * a vector index.
	 */
	static Set<String> VECTOR_FUNCTIONS = new HashSet<String>(Arrays.asList("L1_DISTANCE", "L2_DISTANCE", "L2_DISTSQ",
			"LINF_DISTANCE", "COSINE_DISTANCE", "LP_DISTANCE"));

	/**
	 * Comparison kinds that let a predicate comparing an attribute-indexed column to a literal
	 * cover the index sort in doesPredicateCoverSort.
	 */
	static Set<SqlKind> ORDERED_INDEX_ACCESS_OPS = new HashSet<SqlKind>(Arrays.asList(SqlKind.EQUALS,
			SqlKind.LESS_THAN,
			SqlKind.LESS_THAN_OR_EQUAL,
			SqlKind.GREATER_THAN,
			SqlKind.GREATER_THAN_OR_EQUAL));
	
	/**
	 * setTopValuesIndexAccess gives up when the numeric limit exceeds this many rows; a limit of
	 * exactly 20000 still qualifies.
	 */
	static int TOPN_OPT_THRESHOLD = 20000;

	private final RelDataType inputRowType;
	private final RelDataType outputRowType;
	private final List<RexNode> projections;
	private final RexNode filter;
	/**
	 * projectionList and exprList run in parallel: entry i of exprList is the bare expression text
	 * for output column i, and entry i of projectionList is that text with its AS alias.
	 */
	private final ArrayList<String> projectionList;
	private final ArrayList<String> exprList;
	private final RexProgram program;
	private final PlannerSettings plannerSettings;
	private final RelOptCluster relOptCluster;
	private final TalrotixRelDistributionContext outputRelDistributionContext;
	/**
	 * Cache of getFieldMap("") built once in the constructor; getFieldMap hands out copies of it
	 * for the empty prefix.
	 */
	private final HashMap<Integer,String> inputFieldMap;
	private String projection_name;
	private List<String> outputColumnNames;
	private String filterStr;
	/**
	 * Empty means no ordering; isSimpleProjectWithKiDummyConstants and isSimpleProjectExchange
	 * return false when it is set.
	 */
	private String sortKey;
	private String limitStr;
	private String offsetStr;
	private String shardKeyStr;
	/**
	 * Set by setShardKey and setReplicated; either one makes the projection redistributed, which
	 * forces materialization and blocks folding.
	 */
	private boolean reshardProjection = false;
	private boolean replicateProjection = false;
	/**
	 * True once a limit or offset is recorded; it forces materialization and blocks folding.
	 */
	private boolean sortProjection = false;
	private boolean forceMaterialization;

        //Index access for top values access.
        private boolean topValuesIndexAccess = false;
        /**
         * Set by setTopValuesIndexAccess: when the sort can be served by an index, indexHavingExpr
         * holds the single filter conjunct on the index column and indexResidualFilter the
         * conjunction of the other conjuncts, or null if there are none.
         */
        private RexNode indexHavingExpr = null;
        private RexNode indexResidualFilter = null;

	CreateProjectionOp(Integer id, EndpointOperator input, List<EndpointOperator> ssqInputs,
			String table_name, String projection_name, RelDataType inputRowType, List<RexNode> projections, 
			RexNode filter, RelDataType outputRowType, RexProgram program, Map<String, String> options,
			PlannerSettings plannerSettings, boolean isParametrized,
			RelOptCluster relOptCluster, boolean castLiteralToExactType,
			TalrotixRelDistributionContext outputRelDistributionContext) {
		super(id, input == null ? null : ImmutableList.of(input), ssqInputs, options, isParametrized);
		this.inputTableNames.add(table_name);
		this.projection_name = projection_name;
		this.inputRowType = inputRowType;
		this.outputRowType = outputRowType;
		this.outputColumnNames = EndpointOpUtil.getColumnNames(outputRowType.getFieldList());
		this.projections = projections;
		this.filter = filter;
		this.program = program;
		this.plannerSettings = plannerSettings;
		this.relOptCluster = relOptCluster;
		// An absent or empty input table name forces materialization from the start.
		this.forceMaterialization = table_name == null || table_name.length() == 0;
		this.outputRelDistributionContext = outputRelDistributionContext;
		this.exprList = new ArrayList<String>();
		this.projectionList = new ArrayList<String>();
		// inputFieldMap is still null here, so this call computes the map instead of copying the
		// cache; it must run before buildProjectionList, which renders column references through
		// it.
		this.inputFieldMap = getFieldMap("");
		buildProjectionList(inputFieldMap, projectionList, exprList, castLiteralToExactType);
		// The filter text is rendered once here; setFilterStr can replace it, and
		// getAvroEncodedRequest sends the stored text.
		this.filterStr = getFilterStr("");
		this.sortKey = "";
		this.options.put("ttl", "-1");
	}

	public boolean isTopValuesIndexAccess() {
		return topValuesIndexAccess;
	}

	@Override
	public void accept(EndpointOpVisitor visitor) {
		visitor.visit(this);
	}

	public RelDataType getInputRowType() {
		return inputRowType;
	}

	public RelDataType getOutputRowType() {
		return outputRowType;
	}

	public TalrotixRelDistributionContext getOutputRelDistributionContext() {
		return outputRelDistributionContext;
	}

	/**
	 * Renders the filter with column references resolved through getFieldMap(prefix); returns null
	 * when there is no filter.
	 */
	String getFilterStr(String prefix) {
		if (filter != null) {
			Map<Integer,String> filedMap = getFieldMap(prefix);
			RexToStringConverter rexToStringConverter = new RexToStringConverter(relOptCluster);
			return rexToStringConverter.convertExprToStr(program, filter, filedMap);
		}
		return null;
	}

	/**
	 * Renders each output expression with prefixed column names and exact literal casts, then
	 * rekeys the map by output position offset by startIndex, e.g. startIndex 3 with two outputs
	 * gives {3: first expression, 4: second expression}.
	 */
	HashMap<Integer,String> getProjectionFieldMap(String prefix, int startIndex) {
		ArrayList<String> tempProjectionList = new ArrayList<String>();
		ArrayList<String> tempExprList = new ArrayList<String>();
		HashMap<Integer,String> fieldMap = getFieldMap(prefix);
		buildProjectionList(fieldMap, tempProjectionList, tempExprList, true);
		// The input-column entries are dropped, so only the rendered output expressions remain.
		fieldMap.clear();
		for(int i=0; i<tempExprList.size(); i++) {
			fieldMap.put(startIndex, tempExprList.get(i));
			startIndex++;
		}
		return fieldMap;
	}

	/** Maps the used input field indexes to their (prefixed) column names */
	HashMap<Integer,String> getFieldMap(String prefix) {
		HashMap<Integer,String> fieldMap = new HashMap<Integer,String>();
		// Only the empty prefix may reuse the cache; any other prefix rebuilds the map so that
		// every name carries the prefix.
		if (inputFieldMap != null && !inputFieldMap.isEmpty()
                     && prefix != null && prefix.isEmpty()) {
			fieldMap.putAll(inputFieldMap);
			return fieldMap;
		}
		List<String> inputColumnNames = inputRowType.getFieldNames();
		List<RexNode> exprs = null;
		if (program != null) {
			// split() yields the expanded project expressions and the filter expressions, so input
			// columns used only by the condition are mapped too.
			Pair<ImmutableList<RexNode>, ImmutableList<RexNode>> expressions = program.split(); 
			exprs = new ArrayList<RexNode>();
			exprs.addAll((ImmutableList<RexNode>)expressions.getKey());
			if(expressions.getValue() != null)
				exprs.addAll((ImmutableList<RexNode>)expressions.getValue());
		} else if (projections != null) {
			// Without a program, the filter is scanned alongside the projections for the same
			// reason.
			exprs = new ArrayList<RexNode>(projections);
			if (filter != null) {
				exprs.add(filter);
			}
		}
		if (exprs != null) {
			// InputFinder collects every input index referenced anywhere in the expressions, and
			// only those get entries; e.g. projecting $2 and filtering on $0 maps just 0 and 2.
			RelOptUtil.InputFinder inputFinder = new RelOptUtil.InputFinder();
			for (Ord<RexNode> ord : Ord.zip(exprs)) {
				ord.e.accept(inputFinder);
			}
			ImmutableBitSet inputFieldsUsed = inputFinder.build();
			List<Integer> indices = inputFieldsUsed.asList();
			for(Integer index: indices) {
				fieldMap.put(index, prefix + EndpointOpUtil.normalizeObjectName(inputColumnNames.get(index)));
			}
		} else {
			// With neither a program nor projections, every input column is mapped by position.
			for(int i = 0; i < inputRowType.getFieldCount(); i++) {
				fieldMap.put(i, prefix + EndpointOpUtil.normalizeObjectName(inputColumnNames.get(i)));
			}
		}
		return fieldMap;
	}

	/** Fills the expression list and the aliased projection list */
	void buildProjectionList(Map<Integer,String> fieldMap, ArrayList<String> projectionList,
			ArrayList<String> exprList, boolean castLiteralToExactType) {
		RexNode expr;
		String exprString = "";
		boolean isKIFunction = false;
		RexToStringConverter rexToStringConverter = new RexToStringConverter(this.relOptCluster, false);
		RexToStringConverter rexToStringConverterExactCast = new RexToStringConverter(this.relOptCluster, true);

		int i = 0;
		// Walks the output columns in order with i as the position; projections, when present,
		// must have an entry for each output column.
		for (String columnName : outputColumnNames) {
			exprString = "";
			if (projections != null && projections.get(i)!=null) {
				if(program != null) {
					// With a program, each projection is a RexLocalRef into the program's
					// expression list, which holds the real expression.
					expr = program.getExprList().get(((RexLocalRef) projections.get(i)).getIndex());
				} else {
					expr = projections.get(i);
				}
				isKIFunction = expr.getKind().equals(SqlKind.OTHER_FUNCTION)
						&& PlannerUtils.isKIRemoveFunction(((RexCall)expr).getOperator().getName());
				// The three named KI marker functions are not rendered; their columns get the
				// placeholder KI_DUMMY instead.
				if (isKIFunction && ((RexCall)expr).getOperator().getName().equals("KI_SHARD_KEY_REMOVE")) {
					exprString = "KI_DUMMY";
				} else if (isKIFunction && ((RexCall)expr).getOperator().getName().equals("KI_REPLICATE_REMOVE")) {
					exprString = "KI_DUMMY";
				} else if (isKIFunction && ((RexCall)expr).getOperator().getName().equals("KI_MATCH_COLUMN")) {
					exprString = "KI_DUMMY";
				} else if (expr instanceof RexLiteral && castLiteralToExactType) {
					exprString = rexToStringConverterExactCast.convertExprToStr(program, projections.get(i), fieldMap);
				} else {
					exprString = rexToStringConverter.convertExprToStr(program, projections.get(i), fieldMap);
				}
			} else {
				// Without a projection, output column i takes the mapped name of input column i.
				exprString = fieldMap.get(i);
			}
			// Text that comes out empty adds nothing, and reading exprList.get(i) below relies on
			// every earlier column having added an entry.
			if (exprString.length() > 0) {
				exprList.add(exprString);
				// E.g. text X for column C gives "X AS C", with the alias passed through
				// normalizeObjectName.
				exprString = exprList.get(i) + " AS " + EndpointOpUtil.normalizeObjectName(columnName);
				projectionList.add(i, exprString);
			}
			i++;
		}
	}

	/**
	 * Folding requires an input operator and rules out SSQ inputs (unless allow_ssqs is set),
	 * record-id references, a limit or offset, window functions, redistribution, forced
	 * materialization and a metadata input that carries SSQs. hasKIRecordID is true when there are
	 * no expressions, so such a projection never folds.
	 */
	boolean canBeFolded(boolean allow_ssqs) {
		return (inputs != null && inputs.size() > 0
				&& (allow_ssqs || !this.hasSSQInputs())
				&& !this.hasKIRecordID() 
				&& !sortProjection
				&& !this.hasWindowExpressions()
				&& !this.isRedistributedProjection()
				&& !this.forceMaterialization
				&& !this.isMDOpWithSSQs());
	}

	/**
	 * When result caching is checked and enabled, any filter blocks the upgrade outright;
	 * otherwise only the window, redistribution, metadata-SSQ and forced-materialization checks
	 * apply.
	 */
	boolean canBeUpgradedToGRBC(boolean checkForQueryCaching) {
		boolean canCombine = true;
		if (checkForQueryCaching && plannerSettings.isQueryResultCachable() && filter != null) {
			canCombine = false;
		}else
		{
			canCombine = (!hasWindowExpressions() && !isRedistributedProjection()
					&& !this.isMDOpWithSSQs()
					&& !this.forceMaterialization);
		}
		return canCombine;
	}

    /**
     * Same structural checks as the GRBC upgrade, except that forced materialization is allowed
     * and top-values index access is not.
     */
    boolean canBeUpgradedToAR() {
	    return (!hasWindowExpressions() && !isRedistributedProjection()
			    && !this.isMDOpWithSSQs()
				&& !this.isTopValuesIndexAccess());
    }

    // Used to indicate that a Projection Op has some constant expressions
    // in the project list.
    public boolean hasConstants() {
        // Only the program path is checked; without a program the result is false even if the
        // projections hold literals.
        if(program != null) {
			for(RexLocalRef projection : program.getProjectList()) {
                int index = projection.getIndex();
				if(program.getExprList().get(index) instanceof RexLiteral)
                        return true;
            }
        }
        return false;
    }

    //Identify and return true for simple Project operator with just
    //identity mappings and KI_DUMMY constants in the project list.
    public boolean isSimpleProjectWithKiDummyConstants() {
        List<RexLocalRef> exprs = null;
        if(program != null) {
            exprs = program.getProjectList();
            // A filter condition, a column-count mismatch or a sort key rules it out before the
            // per-column check.
            if(program.getCondition() != null) return false;
        } else {
            return false;
        }
        if (outputColumnNames.size() != exprs.size())
            return false;

        if (!sortKey.isEmpty()) {
            return false;
        }
        if (exprs != null) {
	    int i = 0;
	    for (String columnName : outputColumnNames) {
		RexNode expr = null;
		if (projections != null && projections.get(i)!=null) {
		    if(program != null) {
			expr = program.getExprList().get(((RexLocalRef) projections.get(i)).getIndex());
		    } else if (projections != null) {
			expr = projections.get(i);
		    }

		    // Each resolved expression must be a plain input reference, or a literal whose output
		    // column is named ki_dummy in any letter case.
		    if (expr != null && !(expr instanceof RexInputRef)
			&& !((expr instanceof RexLiteral) && columnName.equalsIgnoreCase("ki_dummy")))
			return false;
		}
		i++;
	    }
        }
        return true;
    }

    //Returns true when the query block has no SSQs, reads at most a
    //single SYSTEM.ITER scan and projects only constants. For eg.
    //SELECT 'abc', 'def'
    public boolean isTableLessConstantsQuery() {
        if(getSsqInputs() != null && getSsqInputs().size() > 0) {
            return false;
        }
        //Any input other than a single SYSTEM.ITER scan disqualifies the block
        if(inputs != null && !inputs.isEmpty()) {
            if (inputs.size() != 1)
                return false;
            else if (!(inputs.get(0) instanceof ScanOp ) || !((inputs.get(0).getOutputTableName())
                                                              .equals("SYSTEM.ITER"))) {
                return false;
            }
        }
        // Without a program no expression check is made, so the result is true whenever the input
        // checks pass.
        if(program != null) {
			for(RexLocalRef projection : program.getProjectList()) {
                int index = projection.getIndex();
                if(!(program.getExprList().get(index) instanceof RexLiteral))
                    return false;
            }
        }
        return true;
    }

    /**
     * True only when the direct input is a PopulateMDTablesOp that has SSQ inputs of its own;
     * getOperatorOptions then asks for SSQ replacement by tag.
     */
    public boolean isMDOpWithSSQs() {
        EndpointOperator input = this.getInput();
        return (input != null && (input instanceof PopulateMDTablesOp) &&
                !input.getSsqInputs().isEmpty());
    }

        public boolean hasFilter() {
		return filter != null;
	}
	
	@Override
	public byte[] getAvroEncodedRequest() throws MidaDexException {
		byte[] encodedRequest;
		// Replication is checked first, so when both flags are set the shard key is not sent.
		// These writes go into the shared options map and remain after encoding.
		if(replicateProjection) {
			options.put("is_replicated", "true");
		} else if(reshardProjection) {
			options.put("shard_key", shardKeyStr);
		}
		List<String> prunedColumnNames = EndpointOpUtil.fixUpKiFunctions(projectionList);
		// Not materialized: the step becomes a join-table request over the single input table,
		// with the filter as its only expression and any order_by option removed.
		if (isMaterialized() == false) {
			List<String> table_names = new ArrayList<String>();
			table_names.add(this.getInputTableName());
			List<String> expressions = new ArrayList<String>();
			if (filterStr != null && !filterStr.isEmpty()) {
				expressions.add(filterStr);
			}
			if (!plannerSettings.isChunkSkipping()) {
				options.put("chunk_skipping", "false");
			}
			options.remove("order_by");
			CreateJoinTableRequest joinTableRequest = new CreateJoinTableRequest(projection_name, table_names, prunedColumnNames, expressions, options);
			encodedRequest = Avro.encode(joinTableRequest).array();
		} else {
			if (filterStr != null && !filterStr.isEmpty()) {
                                // When setTopValuesIndexAccess has split the filter, the index
                                // predicate goes to top_values_index_filter and only the rest goes
                                // to expression; e.g. a filter of just $3 < 100 sends no
                                // expression option. Both cases need filterStr to be non-empty.
                                if (indexResidualFilter != null
                                    || indexHavingExpr != null) {
                                        Map<Integer,String> filedMap = getFieldMap("");
                                        RexToStringConverter rexToStringConverter = new RexToStringConverter(relOptCluster);
					if (indexResidualFilter != null)
                                                options.put("expression",
                                                            rexToStringConverter.convertExprToStr(program, indexResidualFilter, filedMap));
                                        if (indexHavingExpr != null)
                                                options.put("top_values_index_filter",
                                                            rexToStringConverter.convertExprToStr(program, indexHavingExpr, filedMap));
                                } else {
                                        options.put("expression", filterStr);
                                }
			}
			if (!plannerSettings.isPreserveDictEncoding()) {
				options.put("preserve_dict_encoding", "false");
			}

			if (topValuesIndexAccess) {
				options.put("top_values_search_by_index", "true");
			}
			CreateProjectionRequest createProjectionRequest = new CreateProjectionRequest(getInputTableName(), projection_name, prunedColumnNames, options);
			encodedRequest = Avro.encode(createProjectionRequest).array();
		}

		return encodedRequest;
	}

	@Override
	public String getEndpointOperatorName() {
		// The endpoint name has to match the request type that getAvroEncodedRequest picks from
		// the same isMaterialized test.
		if (isMaterialized() == false) {
			return "/create/jointable";
		}
		return "/create/projection";
	}

	public ArrayList<String> getExprList() {
		return exprList;
	}

	/**
	 * Returns null as soon as any output is not a literal. Character literals add their raw string
	 * value and other literals their rendered text from exprList, each aliased with the column
	 * name as given, e.g. 'abc' for column C gives abc AS C.
	 */
	public ArrayList<String> getExprListAsValueStrings() {
		RexNode expr = null;
		int i = 0;
		ArrayList<String> exprList = new ArrayList<>();
		for (String columnName : outputColumnNames) {
			if (projections != null && projections.get(i)!=null) {
				if(program != null) {
					expr = program.getExprList().get(((RexLocalRef) projections.get(i)).getIndex());
				}
				else if (projections != null) {
					expr = projections.get(i);
				}
			}
			if (expr instanceof RexLiteral) {
				String finalExpr = "";
				if (expr.getType().getFamily().equals(SqlTypeFamily.CHARACTER)) {
					finalExpr = ((RexLiteral) expr).getValueAs(String.class);
				} else {
					finalExpr = this.exprList.get(i);
				}


				// An empty character literal is added without an alias.
				if (!finalExpr.isEmpty()) {
					exprList.add(finalExpr + " AS " + columnName);
				}
				else
					exprList.add(finalExpr);
			}else {
				return null;
			}
			i++;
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
	 * An empty limit removes the option and clears sortProjection only if no offset remains; any
	 * other value is stored as the option and marks the projection as sorted, which forces
	 * materialization.
	 */
	public void setLimit(String limit) {
		this.limitStr = limit;
		if(limitStr.isEmpty()) {
			options.remove("limit");
			if(offsetStr == null || offsetStr.isEmpty())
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
	 * Works like setLimit with the roles of limit and offset swapped.
	 */
	public void setOffset(String offset) {
		this.offsetStr = offset;
		if(offsetStr.isEmpty()) {
			options.remove("offset");
			if(limitStr == null || limitStr.isEmpty())
				sortProjection = false;
		}
		else {
			options.put("offset", offset);
			sortProjection = true;
		}
	}

	@Override
	public Map<String, String> getOperatorOptions() {
		// Adds to the base options SSQ replacement by tag for a metadata input with SSQs, and the
		// expected distribution rendered against the output column names.
		super.getOperatorOptions();
		if (isMDOpWithSSQs()) {
			this.operatorOptions.put( "replace_ssq_by_tag", "true");
		}

		if (outputRelDistributionContext != null)
			this.operatorOptions.put("expected_result_distribution", outputRelDistributionContext.toString(outputColumnNames));

		return this.operatorOptions;
	}

	public String getInputTableName() {
		// Returns the first entry of inputTableNames, the list to which the constructor appended
		// the given table name.
		return inputTableNames.get(0);
	}

	public String getOutputTableName() {
		return projection_name;
	}

	public void setOutputTableName(String tableName) {
		this.projection_name = tableName;
	}

	public List<RexNode> getProjections() {
		return projections;
	}
	public RexProgram getProgram()
	{
		return this.program;
	}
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
	 * Clearing the key also drops the order_by option; a non-empty key is only stored, because
	 * setSortInfo is what writes order_by.
	 */
	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
		if(this.sortKey.isEmpty())
			options.remove("order_by");
	}
	public String getShardKeyStr() {
		return shardKeyStr;
	}
	public List<String> getOutputColumnNames() {
		return outputColumnNames;
	}
	/**
	 * Rebuilds projectionList from exprList with new aliases; exprList must hold at least one
	 * entry per name.
	 */
	public void setOutputColumnNames(List<String> outputColumnNames, boolean quoteAlias) {
		this.outputColumnNames = outputColumnNames;
		String exprString;
		int i = 0;
		projectionList.clear();
		Pattern pattern = Pattern.compile("[^a-zA-Z0-9_]");

		for (String columnName : outputColumnNames) {
			Matcher matcher = pattern.matcher(columnName);
			// Any character outside letters, digits and underscore makes the alias double-quoted,
			// e.g. a name with a space is quoted while total_sales stays bare.
			if (matcher.find()) {
				exprString = exprList.get(i) + " AS \"" + EndpointOpUtil.normalizeObjectName(columnName) + "\"";
			} else {
				exprString = exprList.get(i) + " AS " + EndpointOpUtil.normalizeObjectName(columnName);
			}
			projectionList.add(i, exprString);
			i++;
		}
		// With export of order-by columns enabled, expressions beyond the named columns are
		// appended without an alias.
		if(this.plannerSettings.isExportOrderByCols() && i < exprList.size()) {
			for (;i<exprList.size(); i++) {
				projectionList.add(i, this.exprList.get(i));
			}
		}
	}
	public void setForceMaterialization(boolean forceMaterialization) {
		this.forceMaterialization = forceMaterialization;
	}
	public void setReplicated() {
		this.replicateProjection = true;
	}
	/**
	 * Resharding cancels an earlier replication request, while setReplicated leaves the reshard
	 * flag as it is.
	 */
	public void setShardKey(String shardKey) {
		this.replicateProjection = false;
		this.reshardProjection = true;
		this.shardKeyStr = shardKey;
	}
	/**
	 * Sort fields are named by position from either the input row type or the output column names,
	 * without normalization or prefix.
	 */
	public void setSortInfo(List<RelFieldCollation> sortKeyExpr, RexNode offsetExpr, RexNode limitExpr, boolean useInputRowType) {
		Map<Integer,String> sortFieldMap = new HashMap<Integer, String>();
		int i=0;
		RexToStringConverter rexToStringConverter = new RexToStringConverter(relOptCluster);
		// A dynamic parameter in the limit or offset marks the operator as parametrized.
		if(EndpointOpUtil.containsDynamicParam(offsetExpr) || EndpointOpUtil.containsDynamicParam(limitExpr))
			this.isParametrized = true;
		if (useInputRowType) {
			for(String columnName: EndpointOpUtil.getColumnNames(inputRowType.getFieldList()))
			{
				sortFieldMap.put(i, columnName);
				i++;
			}
		} else {
			for(String columnName: outputColumnNames) {
				sortFieldMap.put(i, columnName);
				i++;
			}
		}
		sortKey = "";
		if (sortKeyExpr != null) {
			// Each collation adds its name, direction and null order, separated by commas, e.g.
			// field 0 descending with nulls last and field 2 ascending with nulls first, over
			// columns a, b, c, give "a DESC NULLS LAST,c ASC NULLS FIRST".
			for(i=0; i < sortKeyExpr.size(); i++) {
				RelFieldCollation fieldCollation = sortKeyExpr.get(i);
				sortKey += sortFieldMap.get(fieldCollation.getFieldIndex());
				sortKey +=  " "+fieldCollation.getDirection().shortString;
				sortKey +=  " "+"NULLS "+fieldCollation.nullDirection.toString();
				if(i+1 < sortKeyExpr.size() )
					sortKey += ",";
			}
			if(!sortKey.isEmpty())
				options.put("order_by", sortKey);
		}
		// Limit and offset are rendered without a program; either one sets sortProjection, which
		// forces materialization.
		if(limitExpr != null)
		{
			limitStr = rexToStringConverter.convertExprToStr(null, limitExpr, sortFieldMap);
			options.put("limit", limitStr);
			sortProjection = true;
		}
		if(offsetExpr != null) {
			offsetStr = rexToStringConverter.convertExprToStr(null, offsetExpr, sortFieldMap);
			options.put("offset", offsetStr);
			sortProjection = true;
		}
	}

	@Override
	public boolean isMaterialized() {
		// The projection becomes its own table when late materialization is off or forced, or when
		// it has window functions, redistribution, nondeterministic expressions or a limit or
		// offset; otherwise it is encoded as a join table.
		return (isMaterializedProjection()
				|| hasWindowExpressions()
				|| isRedistributedProjection()
				|| !hasDeterministicExpressions()
				|| this.sortProjection);
	}

	public boolean isMaterializedProjection() {
		return (!plannerSettings.isLateMaterializationEnabled() || this.forceMaterialization);
	}

	public boolean isRedistributedProjection() {
		return (reshardProjection || replicateProjection);
	}

	//True for an unfiltered, unsorted identity projection that only
	//reshards or replicates its input.
	public boolean isSimpleProjectExchange() {
		List<RexNode> exprs = null;
		if(program != null) {
			// With a program, every expression in its list, not only the projected ones, must be a
			// plain input reference.
			exprs = program.getExprList();
			if(program.getCondition() != null) return false;
		}
		else if (projections != null) {
			exprs = projections;
		}
		if (!sortKey.isEmpty()) {
			return false;
		}
		if (exprs != null) {
			for(RexNode expr:exprs) {
				if (!(expr instanceof RexInputRef))
					return false;
			}
		}
		// Input and output must have the same field names in the same order, and a shard key or
		// replication must be set.
		if(inputRowType != null && outputRowType != null
				&& inputRowType.getFieldCount() == outputRowType.getFieldCount()
				&& inputRowType.getFieldNames().equals(outputRowType.getFieldNames())) {
		    if ((shardKeyStr != null && !shardKeyStr.isEmpty()) || this.replicateProjection)
			return true;
		    else
			return false;
		}
		return false;
	}

	public boolean hasWindowExpressions() {
		List<RexNode> projs = program != null ? program.getExprList(): projections;
		return (projs != null && RexOver.containsOver(projs, null));
	}

	public boolean hasDeterministicExpressions() {
		// Only the project expressions are checked, not the filter; with neither a program nor
		// projections the result is true.
		List<RexNode> projs = projections;
		if (program != null) {
			Pair<ImmutableList<RexNode>, ImmutableList<RexNode>> exprs = program.split();
			projs = exprs.getKey();
		}
		return (projs == null || (projs != null && PlannerUtils.areDeterministicExprs(projs)));
	}

	public boolean hasSSQInputs() {
		return (ssqInputs != null && ssqInputs.size() > 0);
	}

	public boolean hasKIRecordID() {
		// With neither a program nor projections this returns true, which keeps canBeFolded false.
		List<RexNode> projs = program != null ? program.getExprList(): projections;
		return (projs == null || ((projs != null && TalrotixJoinUtils.containsKiRecordId(projs))));
	}

	public boolean isReplicatedProjection() {
		return replicateProjection;
	}

	public boolean isSortProjection() {
		return this.sortProjection;
	}
	public void setSortProjection(boolean sortProjection) {
		this.sortProjection = sortProjection;
	}
	public void setCastLiteralToExactType(boolean castLiteralToExactType) {
		// Rebuilds both lists from scratch; getFieldMap("") supplies a copy of the cached input
		// map.
		projectionList.clear();
		exprList.clear();
		buildProjectionList(getFieldMap(""), projectionList, exprList, castLiteralToExactType);
	}

	public String toString() {
		// Serializes the step number, table names, aliased column list, any non-empty options and
		// the input list as a JSON string.
		JsonBuilder jsonBuilder = new JsonBuilder();
		Map<String, Object> executionStepMap = jsonBuilder.map();
		executionStepMap.put("Endpoint",  "/create/projection");
		executionStepMap.put("Step number", this.id);
		executionStepMap.put("tableName", this.getInputTableName());
		executionStepMap.put("projectionName", this.projection_name);
		executionStepMap.put("columnNames", this.projectionList);
		if (this.options != null && this.options.size() > 0)
			executionStepMap.put("options", this.options);
		executionStepMap.put("inputs_list", this.getInputsList());
		return jsonBuilder.toJsonString(executionStepMap);
	}

	public IndexSortContext getIndexSortContext(TalrotixTable tableObj,
						    RelDataType rowType,
						    RexNode currentNode,
						    RelFieldCollation fieldCollation) {
		// A context whose field ids stay -1 means the sort expression cannot use an index.
		IndexSortContext ctxt = new IndexSortContext(-1);
		RexNode op1 = null, op2 = null;

		if ((currentNode instanceof RexCall) && (((RexCall)currentNode).operands.size() >= 2)) {
			op1 = ((RexCall)currentNode).operands.get(0);
			op2 = ((RexCall)currentNode).operands.get(1);
		}
		// Attribute index case: the sort key is a plain column that has an attribute index, and is
		// not binary, varbinary or a VARCHAR longer than 256 characters.
		if ((currentNode instanceof RexInputRef) && (tableObj != null)
		    && !tableObj.getAttributeIndexes().isEmpty()) {
			//check and see if it's an attribute index sort
			int field_id = ((RexInputRef)currentNode).getIndex();
			String field_name = rowType.getFieldNames().get(field_id);
			RelDataType field = rowType.getFieldList().get(field_id).getType();
			boolean isVarField = (field.getSqlTypeName() == SqlTypeName.BINARY)
				|| (field.getSqlTypeName() == SqlTypeName.VARBINARY)
				|| (field.getSqlTypeName() == SqlTypeName.VARCHAR && field.getPrecision() > 256);
			if (!isVarField && tableObj.getAttributeIndexes().contains(field_name)) {
				ctxt = new IndexSortContext(field_id);
			}
		} else if(currentNode instanceof RexCall && VECTOR_FUNCTIONS.contains(((RexCall)currentNode).getOperator().getName())
			  && op1 != null && op2 != null
			  && op1 instanceof RexInputRef
			  && fieldCollation.getDirection() == RelFieldCollation.Direction.ASCENDING
			  && ((RexUtil.isConstant(op2))
			      || ((op2 instanceof RexCall)
				  && (((RexCall)op2).getOperator().getName().equals("KI_SSQ_VAR"))
				  && (((((RexCall)op2).getType().getSqlTypeName().getFamily() == SqlTypeFamily.CHARACTER)
				       || ((((RexCall)op2).getType().getSqlTypeName().getFamily() == SqlTypeFamily.BINARY))))))) {
			//check and see if this is a vector index sort
			RexInputRef vector_variable = (RexInputRef)((RexCall)currentNode).operands.get(0);
			// Vector index case: an ascending sort on one of VECTOR_FUNCTIONS whose first operand
			// is a column and whose second is a constant or a character or binary KI_SSQ_VAR; the
			// column index and reference vector are recorded.
			int vector_field_id = vector_variable.getIndex();
			RexNode ref_vector = ((RexCall)currentNode).operands.get(1);
			ctxt = new IndexSortContext(vector_field_id, ref_vector);
			// The hash of the expression text lets doesPredicateCoverSort find the same distance
			// expression in a filter.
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

	public boolean doesPredicateCoverSort(RexNode term, IndexSortContext ctxt) {
		RexNode modifiedTerm = term;
		if (modifiedTerm instanceof RexLocalRef) {
			//Get rid of local refs to simplify things
			modifiedTerm = this.getProgram().expandLocalRef((RexLocalRef) modifiedTerm);
		}
		boolean index_covered = false;
		if (modifiedTerm instanceof RexCall) {
			if (((ctxt.attr_index_field_id != -1)
			     && ORDERED_INDEX_ACCESS_OPS.contains(((RexCall)modifiedTerm).getOperator().getKind()))
			    || ((ctxt.vector_index_field_id != -1)
				&& (((RexCall)modifiedTerm).getOperator().getKind() == SqlKind.LESS_THAN))) {
				// Attribute case: a two-operand comparison from ORDERED_INDEX_ACCESS_OPS with the
				// indexed column on the left and a literal on the right, e.g. $3 < 100 when the
				// index field is 3; $3 < $4 or 100 > $3 do not qualify.
				if (ctxt.attr_index_field_id != -1
				    && ((RexCall)modifiedTerm).getOperands().size() == 2
				    && (((RexCall)modifiedTerm).getOperands().get(1) instanceof RexLiteral)
				    && (((RexCall)modifiedTerm).getOperands().get(0) instanceof RexInputRef)
				    && ((RexInputRef)((RexCall)modifiedTerm).getOperands().get(0)).getIndex()
				    == ctxt.attr_index_field_id) {
				    index_covered = true;
				} else if (ctxt.vector_index_field_id != -1
					   && ((RexCall)modifiedTerm).getOperands().size() == 2
					   && (((RexCall)modifiedTerm).getOperands().get(0) instanceof RexCall)
					   && RexUtil.isConstant((RexNode)((RexCall)modifiedTerm).getOperands().get(1))) {
					// Vector case: only LESS_THAN with the distance call on the left and a
					// constant on the right, matched to the sort expression by the hash of its
					// text.
					RexCall vector_expr = (RexCall)(((RexCall)modifiedTerm).getOperands().get(0));
					if (vector_expr.toString().hashCode() == ctxt.getExprHashCode()) {
						index_covered = true;
					}
				}
			}
		}
		return index_covered;
	}


        /**
         * Deep visitor that appends the index of every input reference it meets, duplicates
         * included, to the list the caller passes in.
         */
        public static class InputRefVisitor extends  RexVisitorImpl<Void> {
	    private final List<Integer> refIndexes;
	    InputRefVisitor(List<Integer> refCounts) {
		super(true);
		this.refIndexes = refCounts;
	    }

	    @Override
	    public Void visitInputRef(RexInputRef inputRef) {
		this.refIndexes.add(inputRef.getIndex());
                return null;
	    }
	}


	/**
	 * Decides whether a single-key sort with a small limit can be answered from an index, and if
	 * so splits this projection's filter into the index predicate and the residual.
	 */
	public void setTopValuesIndexAccess(Sort e, TalrotixSchema rootSchema,
					    boolean useInputRowType) {
		List<RelFieldCollation> sortKeyExpr = e.getCollation().getFieldCollations();
		// When the optimization is disabled or for CMAS, earlier state is left as it is.
		if (plannerSettings.isNoTopNOptimization() || plannerSettings.isCMAS())
			return;

		// Bind-variable limits and limits above TOPN_OPT_THRESHOLD are skipped; a null limit
		// passes this check.
		if (limitStr != null
                    && (limitStr.startsWith("KI_BIND_VAR")
                        || (Long.parseLong(limitStr) > TOPN_OPT_THRESHOLD))) {
			return;
		}

		RexProgram sortProgram = null;
		CreateProjectionOp inputProjectionOp = ((this.getInput() instanceof CreateProjectionOp)
							? (CreateProjectionOp)this.getInput(): null);
		if ((sortKeyExpr != null) && (sortKeyExpr.size() == 1)) {
			RelFieldCollation fieldCollation = sortKeyExpr.get(0);
			int field_id = fieldCollation.getFieldIndex();
			RexNode input = null;
			// The table is looked up by splitting the input table name on dots.
			TalrotixTable tableObj
				= EndpointOpUtil.getQualifiedTable(Arrays.asList(this.getInputTableName().split("\\.")), rootSchema);
			RelDataType finalRowType;
			// When sorting on the input row type and the input is another projection, that
			// projection's table and program describe the sort column.
			if (useInputRowType) {
				if(inputProjectionOp != null) {
					tableObj = EndpointOpUtil.getQualifiedTable(Arrays.asList(inputProjectionOp
												  .getInputTableName().split("\\.")), rootSchema);
					sortProgram = inputProjectionOp.getProgram();
				}
			} else if (program != null) {
				sortProgram = program;
			}
			if (tableObj == null)
				return;

			// The sort key is resolved to an expression over the program's input columns so that
			// its column can be matched against the table's attribute indexes.
			if (sortProgram != null) {
				input = sortProgram.getProjectList().get(field_id);
				if (input instanceof RexLocalRef)
					input = sortProgram.expandLocalRef((RexLocalRef) input);
				finalRowType = sortProgram.getInputRowType();
			} else if (useInputRowType) {
				input = RexInputRef.of(field_id, inputRowType);
				finalRowType = inputRowType;
			} else {
				input = RexInputRef.of(field_id, outputRowType);
				finalRowType = outputRowType;
			}

			IndexSortContext ctxt = getIndexSortContext(tableObj,
								    finalRowType,
								    input, fieldCollation);
			boolean sortByIndex = ((ctxt.attr_index_field_id != -1)
					       || (ctxt.vector_index_field_id != -1));
			// A vector index sort also needs a fetch, that is a limit, on the Sort.
			if ((ctxt.vector_index_field_id != -1) && (e.fetch == null))
				sortByIndex = false;
			if (!sortByIndex)
				return;

			// Without a program, or without a condition, index access is accepted and no filter
			// split is made.
			if (sortByIndex && (program != null)) {
				RexNode existingFilter = program.getCondition();
				if (existingFilter != null) {
					if (existingFilter instanceof RexLocalRef)
						existingFilter = program.expandLocalRef((RexLocalRef) existingFilter);
					List<RexNode> rexList = new ArrayList<RexNode>();
					// The condition is split into AND-ed conjuncts, and each one is classified by
					// the input columns it references.
					RelOptUtil.decomposeConjunction(existingFilter, rexList);
					List<RexNode> preFilters = new ArrayList<RexNode>();
					List<RexNode> postFilters = new ArrayList<RexNode>();
					boolean filterByIndex = false;
					for (RexNode term: rexList) {
						List<Integer> field_id_refs = new ArrayList<Integer>();
						term.accept(new InputRefVisitor(field_id_refs));
						boolean indexFilter = false;
						// A conjunct that touches the index column must reference exactly one
						// column occurrence and cover the sort, and only one such conjunct is
						// allowed; e.g. $3 > 10 AND $3 < 100 on index field 3 abandons index
						// access at the second term.
						if (field_id_refs.contains(ctxt.attr_index_field_id)
						    || field_id_refs.contains(ctxt.vector_index_field_id)) {
							if ((field_id_refs.size() == 1)
							    && (doesPredicateCoverSort(term, ctxt))
							    && !filterByIndex) {
							    filterByIndex = true;
							    indexFilter = true;
							    postFilters.add(term);
							} else {
								filterByIndex = false;
								//If filter on the refs but doesn't cover sort, stop the processing as of now.
								sortByIndex = false;
								postFilters.clear();
							}
						}
						// Conjuncts on other columns become residual filters while index access is
						// still possible.
						if (sortByIndex && !indexFilter) {
							preFilters.add(term);
						}
					}
					// Every conjunct must have been classified; e.g. $3 < 100 AND $5 = 'x' gives
					// indexHavingExpr $3 < 100 and indexResidualFilter $5 = 'x'.
					if (!sortByIndex ||
					    ((preFilters.size() + postFilters.size()) != rexList.size())) {
						sortByIndex = false;
					} else {
						// If no conjunct touches the index column, both index fields keep their
						// earlier values.
						if (!postFilters.isEmpty())  {
							this.indexHavingExpr = postFilters.get(0);
							if (!preFilters.isEmpty()) {
								this.indexResidualFilter = RexUtil.composeConjunction(relOptCluster.getRexBuilder(), preFilters);
							} else {
								this.indexResidualFilter = null;
							}
						}

					}
				}
			}
			// Reached only for a single sort key; the early returns above leave the flag
			// unchanged.
			this.topValuesIndexAccess = sortByIndex;
		}
	}
}
