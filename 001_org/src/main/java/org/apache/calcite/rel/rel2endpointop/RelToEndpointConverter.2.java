/*
 * Converts a relational plan tree into an ordered list of endpoint operators. getPlan visits the
 * root through visitChild, which pushes a Frame on the shared stack and reflectively invokes the
 * matching visit overload. The operator returned for the root is then wrapped according to planner
 * settings. For CTAS it aligns output column names and may add a materializing projection;
 * otherwise it may add a query-cache view or paging projections, and always ends with a
 * GetRecordsByColumnOp that reads the result. Helpers build graph input strings from cursor
 * operands and resolve function output table names, using the stack depth to tell whether a call
 * is nested.
 */
package org.apache.calcite.rel.rel2endpointop;
import com.talrotix.planner.TalrotixTable;
import com.talrotix.planner.PlannerSettings;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Calc;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.core.TableModify;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.TalrotixSort;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.ReflectUtil;
import org.apache.calcite.util.ReflectiveVisitor;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns a relational plan into a chain of endpoint operators.
 */
public class RelToEndpointConverter implements ReflectiveVisitor
{

	private static final Logger log = LogManager.getLogger( RelToEndpointConverter.class.getName() );

	/**
	 * Maps a RelNode's runtime class to the matching visit overload; visit(RelNode) is the
	 * fallback when nothing more specific exists.
	 */
	private final ReflectUtil.MethodDispatcher<EndpointOperator> dispatcher;
	/**
	 * Frames of the nodes currently being visited; visitChild pushes and always pops, so its size
	 * is the current nesting depth, which getOutputTableFromStringLiteral reads.
	 */
	private final Deque<Frame> stack = new ArrayDeque<>();
	/**
	 * Operators in production order; getPlan inspects its last element, appends the final
	 * operators and returns this same list.
	 */
	private final List<EndpointOperator> relList ;
	private final PlannerSettings plannerSettings;
	private final RexToStringConverter rexToStringConverter;
	

	private final RelOptCluster relOptCluster;

	/**
	 * Column names the final result should carry; getPlan compares them with the top operator's
	 * names and renames on mismatch. While empty, the CTAS renaming branch is skipped because it
	 * requires size > 0.
	 */
	private List<String> outputColumnNames = new ArrayList<>();
	
	/**
	 * Set by getPlan to the TableModify operation name with single quotes stripped, or SELECT
	 * otherwise.
	 */
	private String statementKind = "";
	/**
	 * When true, getPlan skips column renaming and the query-cache view, so a subquery keeps its
	 * own column names.
	 */
	private boolean processingSSQ;
	/**
	 * Row type given to the CTAS projection as its output type, and also as its input type when
	 * the top operator is a SetOp.
	 */
	private RelDataType outputRowType;
	
	/**
	 * One entry of the visit stack: the node being visited, its parent (null at the root) and its
	 * input ordinal in that parent.
	 */
	private static class Frame
	{
		private final int ordinalInParent;
		private final RelNode r;
		private final RelNode parent;


		Frame( int ordinalInParent, RelNode r, RelNode parent )
		{
			this.ordinalInParent = ordinalInParent;
			this.r = r;
			this.parent = parent;

		}
	}

	/**
	 * Converts the tree rooted at e and returns relList with the final operators appended. The
	 * statement kind is decided from e, while wrappers are chosen from the operator x returned for
	 * it; whenever an outer operator is added, x is reassigned so later checks see the outermost
	 * one.
	 */
	private List<EndpointOperator> getPlan( RelNode e )
	{
		log.debug("getPlan called on: " + e.toString());
		
		// The root is visited with ordinal 0 and no parent, so the stack depth is 1 inside its
		// visit method.
		EndpointOperator x = visitChild( 0, e, null );
		
		if(e instanceof TableModify)
		{
			statementKind = ((TableModify)e).getOperation().toString().replaceAll("'", "");
		}
		else // Select is called directly instead of being handled through TableModify
		{
			// Default Kind
			statementKind = "SELECT";
			
			// Matches any character other than a letter, digit or underscore; names containing one
			// are later quoted in AS aliases.
			Pattern pattern = Pattern.compile("[^a-zA-Z0-9_]");
		
			// Example: "total price" contains a space and sets this true, while "total_price" does
			// not.
			boolean hasSplNames = outputColumnNames != null 
					&& outputColumnNames.stream().anyMatch(colName->  pattern.matcher(colName).find());

			// For CTAS outside a subquery, requested names are pushed onto the top operator when
			// they differ; only projections, aggregates and set operations are renamed here.
			if(!processingSSQ && plannerSettings.isCTAS() && outputColumnNames != null && outputColumnNames.size() > 0)
			{
				if(x instanceof CreateProjectionOp)
				{
					CreateProjectionOp projectionOp = (CreateProjectionOp) x;
					List<String> operatorColumnNames = projectionOp.getOutputColumnNames();
	
					if(operatorColumnNames != null && !operatorColumnNames.equals(outputColumnNames))
					{
						// Passes false as the second flag, unlike the read path further down,
						// which passes hasSplNames.
						projectionOp.setOutputColumnNames(outputColumnNames,false);
					}
				}
				else if(x instanceof AggregateOp)
				{
					AggregateOp aggregateOp = (AggregateOp) x;
					List<String> operatorColumnNames = aggregateOp.getAliasList();
	
					if(operatorColumnNames != null && !operatorColumnNames.equals(outputColumnNames))
					{
						aggregateOp.setAliasList(outputColumnNames);
					}
				}
				else if(x instanceof SetOp)
				{
					SetOp aggregateOp = (SetOp) x;
					List<String> operatorColumnNames = aggregateOp.getOutputColumnNames();
					
					if(operatorColumnNames != null && !operatorColumnNames.equals(outputColumnNames))
					{
						aggregateOp.setOutputColumnNames(outputColumnNames);
					}
				}
			}
		
			
			// For CTAS, projections are materialized; for CMAS only when the materialized view is projected
			if(getPlannerSettings().isCTAS() && (!getPlannerSettings().isCMAS() || (getPlannerSettings().isCMAS() && getPlannerSettings().isProjectMaterializedView())) &&  x instanceof CreateProjectionOp)
			{
				CreateProjectionOp projectionOp = (CreateProjectionOp) x;
				projectionOp.setForceMaterialization(true);
			}
			
			else if(getPlannerSettings().isCTAS() && (x instanceof JoinOp || x instanceof ScanOp || e instanceof TableFunctionScan || x instanceof FilterOp || x instanceof PopulateMDTablesOp
					|| (x instanceof SetOp && plannerSettings.isCTASReplicated())))
			{
				// Add a projection on top of the operator for the CTAS result
				Map<String,String> options = new HashMap<>();
				// The added projection reads x's output table and is appended after x, so it
				// becomes the last operator; for a SetOp the stored outputRowType serves as its
				// input row type, otherwise e's row type.
				CreateProjectionOp createProjectionOp = new CreateProjectionOp( getOperatorId(), x, null, x.getOutputTableName(), getResultTableId("Projection_"),
						x instanceof SetOp ?  outputRowType : e.getRowType(), null,null,outputRowType,null,options,plannerSettings,false,relOptCluster,true, null);

				// Materialized always outside CMAS; under CMAS only when the materialized view is
				// projected and x is a join.
				if(!plannerSettings.isCMAS() || (plannerSettings.isProjectMaterializedView() && plannerSettings.isCMAS() && x instanceof JoinOp))
				{
					createProjectionOp.setForceMaterialization(true);
				}
				relList.add(createProjectionOp);
			}
			
			else if(!getPlannerSettings().isCTAS())
			{
				// Paging is materialized only when results are not cached.
				boolean materialize_paging = !getPlannerSettings().isQueryResultCachable() && plannerSettings.isMaterializedPaging();
				
				Map<String,String> options = new HashMap<>();
				CreateViewOp createViewOp = null;
				
				// At least one operator must already exist, because the last element of relList is
				// inspected below.
				if(getPlannerSettings().isQueryResultCachable() && !relList.isEmpty() && !processingSSQ)
				{
					log.debug("Query results are cacheable ");
					Map<String,String> qc_options = new HashMap<>();
					qc_options.put("refresh_method", "manual");
					qc_options.put("ttl", Integer.toString(plannerSettings.getQueryCacheTTL()));
					String finalViewName = getResultTableId("QueryCache_");
					// The cache view uses manual refresh and the configured TTL, and its name is
					// also given to the last operator below.
					createViewOp = new CreateViewOp(0,null, finalViewName, true, qc_options, false);
					EndpointOperator lastEndpointOp = relList.get(relList.size()-1);
					
					// A projection that will be replaced by a direct read is skipped, so the view
					// properties go to its input instead.
					if(x instanceof CreateProjectionOp && ((CreateProjectionOp)x).canBeUpgradedToGRBC(true))
					{
						lastEndpointOp = lastEndpointOp.getInput();
					}
					
					if(lastEndpointOp instanceof CreateProjectionOp || lastEndpointOp instanceof SetOp 
							|| lastEndpointOp instanceof AggregateOp || lastEndpointOp instanceof JoinOp )
					{
						EndpointOpUtil.updateViewProperties(lastEndpointOp, finalViewName, "", true, false, false, plannerSettings, new HashMap<>(),true, true);
						
						// Every operator other than read and insert operators also receives the
						// cache TTL option.
						for(EndpointOperator operator : relList)
						{
							if(!(operator instanceof InsertRecordsOp) && !(operator instanceof GetRecordsByColumnOp))
							{
								Map<String,String> query_cache_options = new HashMap<>();
								query_cache_options.put("ttl", Integer.toString(plannerSettings.getQueryCacheTTL()));
								operator.addOptions(query_cache_options);
							}
						}
					}
					
					if(x instanceof CreateProjectionOp && !((CreateProjectionOp)x).canBeUpgradedToGRBC(true))
					{
						CreateProjectionOp projectionOp = (CreateProjectionOp) x;
						
						// A projection that cannot become a direct read but has a sort, offset or
						// limit gets an outer projection carrying the sort key; e is cast to
						// TalrotixSort here to pass its distribution context.
						if((projectionOp.getOffset() != null && !projectionOp.getOffset().isEmpty()) || (projectionOp.getLimit()!= null && !projectionOp.getLimit().isEmpty()) || (projectionOp.getSortKey() != null && !projectionOp.getSortKey().isEmpty()))
						{
							Map<String,String> outer_project_options = new HashMap<>();
							String sortKey = projectionOp.getSortKey();
							String offsetStr = projectionOp.getOffset();
							String limitStr = projectionOp.getLimit();
							
							if (sortKey != null && sortKey.length()>0)
							{
								outer_project_options.put("order_by", projectionOp.getSortKey());
								
								// With no limit and no offset the sort moves entirely: the inner
								// projection loses its order_by option, sort key and sort flag.
								if((limitStr == null || limitStr.isEmpty()) && (offsetStr == null || offsetStr.isEmpty()))
								{
									projectionOp.options.remove("order_by");
									projectionOp.setSortKey("");
									projectionOp.setSortProjection(false);
								}
							}
							
							// Adding a Projection on Projection Operator with sort key
							CreateProjectionOp outerProjectOp = new CreateProjectionOp( getOperatorId(), x, null, x.getOutputTableName(), getResultTableId("Projection_"),
									e.getRowType(), null,null,e.getRowType(),null,outer_project_options,plannerSettings,false,relOptCluster,true, ((TalrotixSort)e).relDistCtxt);
							
							if (sortKey != null && sortKey.length()>0)
							{
								outerProjectOp.setSortKey(sortKey);
							}

							// Offset and limit move to the outer projection only when an offset
							// exists, and only then is the inner sort key cleared. Example: offset
							// 10 with limit 5 both move; limit 5 alone stays on the inner
							// projection.
							if(offsetStr != null && !offsetStr.isEmpty())
							{
								outerProjectOp.setOffset((offsetStr));
								projectionOp.setOffset(""); //Since outer Project Op has the offset, clear the inner projection's offset

								if(limitStr != null && !limitStr.isEmpty())
								{
									outerProjectOp.setLimit((limitStr));
									projectionOp.setLimit("");
								}
								projectionOp.setSortKey(""); //Since outer Project Op has sort key, make the inner projection's sortkey empty
							}
						
							relList.add(outerProjectOp);
							// Later checks now test the outer projection instead of the original
							// one.
							x = outerProjectOp;
						}
					}	
				}
				else if(materialize_paging && x instanceof CreateProjectionOp && ((CreateProjectionOp)x).canBeUpgradedToGRBC(true) && !e.getInputs().isEmpty() && !getPlannerSettings().isCMAS())
				{
					// The directly readable projection is split in two: a materialized projection
					// over x's input, then an outer projection over it that reuses x's options,
					// sort key and limit and keeps x's output row type.
					Map<String,String> projectionOptions = x.getOptions();
					CreateProjectionOp materializedProjectionOp = new CreateProjectionOp( getOperatorId(), x.getInput(), null, x.getInput().getOutputTableName(), 
																								getResultTableId("Projection_"),e.getInput(0).getRowType(), null, 
																								null, e.getInput(0).getRowType(), null, projectionOptions, 
																								plannerSettings, false, relOptCluster, true, null);
					materializedProjectionOp.setForceMaterialization(true);
					// x is removed from relList before the replacements are appended, so the new
					// pair ends the list.
					removeLastRel(x);
					relList.add(materializedProjectionOp);
					CreateProjectionOp outerProjectOp = new CreateProjectionOp( getOperatorId(), materializedProjectionOp, null, materializedProjectionOp.getOutputTableName(), 
																					getResultTableId("Projection_"),e.getInput(0).getRowType(), null, 
																					null, ((CreateProjectionOp)x).getOutputRowType(), null, x.getOptions(),
																					plannerSettings, false, relOptCluster, true, null);
					
					if(((CreateProjectionOp)x).getSortKey() != null)
					{
						outerProjectOp.setSortKey(((CreateProjectionOp)x).getSortKey());
					}
					
					if(((CreateProjectionOp)x).getLimit() != null)
					{
						outerProjectOp.setLimit(((CreateProjectionOp)x).getLimit());
					}
					x = outerProjectOp;
					relList.add(x);
				}
				
				// A projection readable directly is replaced by a GetRecordsByColumnOp that
				// performs its projection, filter, sort and paging, reusing x's operator id and
				// subquery inputs.
				if(x instanceof CreateProjectionOp && ((CreateProjectionOp)x).canBeUpgradedToGRBC(true))
				{
				
					CreateProjectionOp projectionOp = (CreateProjectionOp)x;
					List<EndpointOperator> inputOperatorList = projectionOp.getSsqInputs();
					
					// If output column names are not same do projections at GRBC
					if(!processingSSQ && outputColumnNames.size() == projectionOp.getOutputColumnNames().size() && 
							(!outputColumnNames.equals(projectionOp.getOutputColumnNames()) || hasSplNames))
					{
						// Renaming happens only when the name counts match; it also runs when
						// names are equal but some need quoting.
						projectionOp.setOutputColumnNames(outputColumnNames,hasSplNames);
					}
					
					if(projectionOp.getSortKey()!= null && projectionOp.getSortKey().length()>0)
					{
						options.put("sort_by", projectionOp.getSortKey());
					}
					
					if(projectionOp.getFilterStr() != null && !projectionOp.getFilterStr().isEmpty())
					{
						// Without index filters the projection's filter string is used as is;
						// otherwise expressions are rendered again from the program with the
						// projection's field map, the residual filter becoming expression and the
						// having expression becoming top_values_index_filter.
						if(projectionOp.getIndexResidualFilter() == null && projectionOp.getIndexHavingExpr() == null)
						{
							options.put("expression", projectionOp.getFilterStr());
						}
						else
						{
							Map<Integer,String> filedMap = projectionOp.getFieldMap("");
							
							RexToStringConverter rexToStringConverter = new RexToStringConverter(relOptCluster);

							if(projectionOp.getIndexResidualFilter() != null)
							{
								options.put("expression",rexToStringConverter.convertExprToStr(projectionOp.getProgram(), projectionOp.getIndexResidualFilter(),filedMap));
							}
							if(projectionOp.getIndexHavingExpr() != null)
							{
								options.put("top_values_index_filter",rexToStringConverter.convertExprToStr(projectionOp.getProgram(),projectionOp.getIndexHavingExpr(),filedMap));

							}
						}
					}	

					// Top-values index access adds the search flag and, when one is configured,
					// the vector search algorithm.
					if(projectionOp.isTopValuesIndexAccess())
					{
						options.put("top_values_search_by_index", "true");
						if(!plannerSettings.getVectorSearchAlgorithm().isEmpty())
						{
							options.put("top_values_sort_algorithm", plannerSettings.getVectorSearchAlgorithm());
						}
					}
					
					List<String> projections = projectionOp.getProjectionList();
					
					// Without an input the source table is SYSTEM.ITER; a null limit becomes -9999
					// and a null offset 0.
					GetRecordsByColumnOp getRecordsByColumnOp = new GetRecordsByColumnOp(x.getEndpointOperatorId(), projectionOp.getInput(),inputOperatorList,
							projectionOp.getInput() != null ? projectionOp.getInput().getOutputTableName() : "SYSTEM.ITER", projections,
							projectionOp.getLimit()!= null ? projectionOp.getLimit() : "-9999", projectionOp.getOffset() != null ? projectionOp.getOffset() : "0",
									plannerSettings.getEncoding(), options, projectionOp.isParametrized()); 
				
					removeLastRel(projectionOp);
					
					if(createViewOp != null && relList.size() == 1)
					{
						removeLastRel(createViewOp);
					}
					
					relList.add(getRecordsByColumnOp);
				}
				else
				{
					List<String> finalColumnNames;
					if(processingSSQ)
					{						
						// For subqueries do not rename columns
						finalColumnNames = getColumnNames(e.getRowType().getFieldList());	
					}
					else
					{
						// Otherwise each output name becomes an alias for e's column at the same
						// position, so e must have at least as many columns as there are names.
						List<String> scanColumnNames = getColumnNames( e.getRowType().getFieldList());	
									
						// Names are reused as they are only when identical and none needs quoting.
						if(scanColumnNames.equals(outputColumnNames) && !hasSplNames)
						{
							finalColumnNames = outputColumnNames;
						} 
						else
						{
							// Example: columns [a, b] with output names [x, "my col"] give a AS x
							// and a AS-quoted b AS "my col".
							finalColumnNames = new ArrayList<>();
	
							int i = 0;
							for(String columnName: outputColumnNames)
							{								
								Matcher matcher = pattern.matcher(columnName); 
								if (matcher.find()) //enclose in double quotes
								{
									finalColumnNames.add(scanColumnNames.get(i++) + " AS \"" + columnName+"\"");
								}
								else
								{
									finalColumnNames.add(scanColumnNames.get(i++) + " AS " + columnName);
								}
							}
						}
					}
					// Final read of x's whole output table with the same default limit and offset
					// as above.
					GetRecordsByColumnOp getRecordsByColumnOp = new GetRecordsByColumnOp(getOperatorId(), x,null, x.getOutputTableName(),finalColumnNames, "-9999","0",plannerSettings.getEncoding(),null,false);
					relList.add(getRecordsByColumnOp);
				}
			}
		}
		// The shared relList itself is returned, including operators the visit methods added.
		return relList;
	}

	private PlannerSettings getPlannerSettings() {
		return plannerSettings;
	}

	/**
	 * Invokes the visit overload matching e's runtime class through the reflective dispatcher.
	 */
	private EndpointOperator dispatch( RelNode e )
	{
		return dispatcher.invoke( e );
	}

	/**
	 * The frame is popped in finally, so the stack stays balanced even when a visit method throws.
	 */
	private EndpointOperator visitChild(int i, RelNode e, RelNode parent) {
		try {
			stack.push(new Frame(i, e, parent));
			return dispatch(e);
		} finally {
			stack.pop();
		}
	}

	/** Fallback if none of the {@code visit} methods match. */
	public EndpointOperator visit(RelNode e)
	{
		throw new AssertionError("Need to implement " + e.getClass().getName());
	}

	/**
	 * Builds graph input strings for one cursor operand of a table function. A DEFAULT call yields
	 * an empty list, INPUT_TABLES is expanded recursively, and any other operand is an input
	 * reference, possibly under a CAST, whose index selects the table name, rel node and input
	 * operator. Folding an input replaces its entry in inputOperatorList.
	 */
	private List<String> convertCursorOperandToGraphInput(List<EndpointOperator> inputOperatorList, List<String> tableNames,List<RelNode> relNodes, RexNode cursorOperand, List<List<String>> projectionsList)
	{
		List<String> graphInputs = new ArrayList<>();

		if(((RexCall)cursorOperand).getOperator().getKind() == SqlKind.DEFAULT)
		{
			return graphInputs;
		}
		
		
		if(((RexCall)cursorOperand).getOperator().getName().equalsIgnoreCase("INPUT_TABLES"))
		{
			for(RexNode inputTablesOperand : ((RexCall)cursorOperand).getOperands())
			{				
				List<String> input = convertCursorOperandToGraphInput(inputOperatorList, tableNames,relNodes, inputTablesOperand, projectionsList);
				
				if(!graphInputs.isEmpty()) 
				{
					// A separator is added only once earlier entries exist. Example: tables giving
					// [t1.a AS a] and [t2.b AS b] produce [t1.a AS a, "", t2.b AS b].
					graphInputs.add(""); // empty slot between input tables
				}
				graphInputs.addAll(input);
			}
		}
		else 
		{
			if(cursorOperand.getKind() == SqlKind.CAST)
			{
				// The CAST is unwrapped to reach the input reference beneath it.
				cursorOperand = ((RexCall)cursorOperand).getOperands().get(0);
			}
			
			Integer index = ((RexInputRef) cursorOperand).getIndex();
			
			if(cursorOperand instanceof RexInputRef)
			{
				String outputTableName = tableNames.get(index);
				int emptyIndex = -1;
				List<String> outputFieldNames =  getColumnNames(relNodes.get(index).getRowType().getFieldList());
				boolean isFolded = false;
				
				// An empty table name marks an empty slot and contributes no entries.
				if(!outputTableName.isEmpty()) // Non Empty Slot
				{
					List<String> exprlist = null;
					CreateProjectionOp projectionOp = null;
					RelNode currentRel = relNodes.get(index);
					boolean isTableLessInput = false;
					

					// With an empty operator list nothing is folded, no empty-literal column is
					// found, and every column is referenced by table name.
					if(inputOperatorList.size() > 0)
					{
						// Get the corresponding operator for this input
						EndpointOperator  operator = inputOperatorList.get(index);
						removeVirtualUnion(operator);
	
						if(operator instanceof CreateProjectionOp)
						{
							projectionOp = (CreateProjectionOp)operator;
							
							boolean isTableScan = false;
							boolean isExternalTableScan = false;
							
							if(currentRel instanceof Calc)
							{
								isTableScan = ((Calc)currentRel).getInput() instanceof TableScan;
							}
							
							if(isTableScan)
							{
								isExternalTableScan = ((Calc)currentRel).getInput().getTable().unwrap(TalrotixTable.class).isExternalTable();
							}
							
							// Folding requires merging to be enabled and an input that is a simple
							// Calc directly over a non-external table scan, a table-less constants
							// query, or a Calc projection with KI_DUMMY constants over a
							// non-external scan.
							if (plannerSettings.isMergeGraphInputs() && (EndpointOpUtil.isSimpleCalc(currentRel) && isTableScan && !isExternalTableScan|| projectionOp.isTableLessConstantsQuery() 
									|| ((currentRel instanceof Calc) && projectionOp.isSimpleProjectWithKiDummyConstants() && isTableScan && !isExternalTableScan)))
							{
								isFolded = true;

								if(projectionOp.isTableLessConstantsQuery())
								{
									isTableLessInput = true;// Table-less constants are emitted as literal expressions
									projectionOp.setCastLiteralToExactType(false);
								}

								// A folded input reads from the projection's own input table, and
								// the projection is replaced by its input in inputOperatorList, so
								// the caller no longer sees it.
								outputTableName = ((CreateProjectionOp)inputOperatorList.get(index)).getInputTableName();

								// Remove the input op from the tree
								inputOperatorList.set(index, projectionOp.getInput());
								
							}
							exprlist = projectionOp.getExprList();

							// The first expression equal to '' marks a literal empty-string
							// column; only that index becomes an empty slot.
							for(int i = 0; i < exprlist.size(); i++)
							{
								if(exprlist.get(i).equalsIgnoreCase("''"))
								{
									emptyIndex = i;
									break;
								}
							}
						}
					}	

					// Columns are matched to expressions by index. The empty-literal column yields
					// an empty string; KI_DUMMY columns are dropped; other columns give
					// table.column AS name, such as t.c AS c.
					for(int i = 0; i < outputFieldNames.size(); i++)
					{
						if(i != emptyIndex) 
						{
							if(!outputFieldNames.get(i).equalsIgnoreCase("KI_DUMMY"))
							{
								if(isFolded)
								{
									// Folded inputs emit table.expression AS name, or for
									// table-less inputs the literal in braces with doubled quotes
									// collapsed.
									if(!isTableLessInput)
									{
										graphInputs.add(outputTableName + "." + projectionOp.getExprList().get(i)+ " AS " + outputFieldNames.get(i));
									}
									else
									{
										graphInputs.add("{" + projectionOp.getExprList().get(i).replaceAll("''", "'") + "}" + " AS " + outputFieldNames.get(i));
									}
								}
								else
								{
									graphInputs.add(outputTableName + "." + outputFieldNames.get(i) + " AS "+outputFieldNames.get(i));	
								}
							}
						}
						else
						{
							graphInputs.add(""); // empty slot for input literal constant
						}
					}
				}
			}
		}

		return graphInputs;
	}

	/**
	 * Resolves the output table named by a function parameter. A string literal gives the name
	 * without quotes, a DEFAULT operand gives none, and anything else throws. Naming a table is
	 * rejected for table functions, an unnamed table function gets a generated id from prefixStr,
	 * and otherwise an empty string is returned.
	 */
	private String getOutputTableFromStringLiteral(String functionName, String parameterName, String prefixStr,
			RexNode operand) {
		
		String outputTable = "";
		if (operand instanceof RexLiteral && SqlTypeFamily.STRING.contains(operand.getType()))
		{
			outputTable = rexToStringConverter.convertExprToStr(null, operand, null).replaceAll("'", "");
		}
		else if(operand.getKind() != SqlKind.DEFAULT)
		{
			throw new RuntimeException("Invalid operand specified for " + parameterName + " parameter of " + functionName + " function ");
		}
		// A depth above 2 means the call is nested below the root's direct child, so it counts as
		// a table function even when executing a function.
		boolean isTableFunction = !plannerSettings.isExecuteFunction() || stack.size()>2 ;//isExecuteFunction == false implies Table Function
		
		if(!outputTable.isEmpty())
		{
			if(isTableFunction)
			{
				throw new RuntimeException(parameterName + " cannot be passed as a parameter to "+functionName+" table function");
			}
			String[] names = StringUtils.split(outputTable, ".");
			// Example: out with default schema s becomes s.out, while s2.out is kept as given.
			if (names.length == 1 && !plannerSettings.getDefaultSchema().isEmpty())
				outputTable = plannerSettings.getDefaultSchema() + "." + outputTable;
		}
		else if (isTableFunction) {
			outputTable = getResultTableId(prefixStr);
		}
		return outputTable;
	}

	
	/**
	 * Returns the first column name usable as a shard key, skipping KI_DUMMY, GEOMETRY, VARIANT
	 * and VARCHAR with precision exactly 2000; returns null when none qualifies, including for a
	 * row type with no fields.
	 */
	private static String pickShardKeyColumn(RelDataType rowType) {
	    for (RelDataTypeField field : rowType.getFieldList()) {
	        if (field.getName().equalsIgnoreCase("KI_DUMMY")) continue;
	        SqlTypeName tn = field.getType().getSqlTypeName();
	        if (tn == SqlTypeName.GEOMETRY) continue;
	        if (tn == SqlTypeName.VARCHAR && field.getType().getPrecision() == 2000) continue;
	        if (tn == SqlTypeName.VARIANT) continue;
	        
	        return field.getName();
	    }
	    return null;
	}
	
}
