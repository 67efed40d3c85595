package com.talrotix.planner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.Context;
import org.apache.calcite.plan.RelOptSchema;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.rel2endpointop.EndpointOperator;
import org.apache.calcite.rel.rules.TalrotixMultiJoin;
import org.apache.calcite.rel.rules.TalrotixRelDistributionContext;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.Pair;

/**
 * This class keeps track of various context information used for query planning & optimization
 */
public class TalrotixPlannerContext implements Context {
	Integer ssqVarId = 1000;
	Integer runtimeFilterVarId = 0;
	// Runtime filters of the query by tag, in the order they were injected
	LinkedHashMap<String, RuntimeFilterInjector.RuntimeFilter> runtimeFilters;
	// Switched off while subqueries and filter producers are optimized
	private boolean runtimeFilterInjectionEnabled;
	PlannerSettings plannerSettings;
	LinkedHashMap<String, RelNode> ssqMap;
	Map<RexNode, EndpointOperator> ssqOpMap;
	RelDataType finalRowType = null;
	IdentityHashMap<RelNode, Map<Integer, Integer>> relJoinFieldMapCache;
	IdentityHashMap<RelNode, TalrotixMultiJoin> relJoinToMultiJoinCache;
	IdentityHashMap<RelNode, TalrotixRelDistributionContext> relToRelDistCtxCache;
	HashMap<Pair<String, RelDataType>, String> recursiveViews;
	private final List<String> fakeTables;

	private String ddlObjectName;
	private boolean isInPlanningProcedure;
	private String procedureDefaultSchema;

	private RelOptSchema relOptSchema;

	public TalrotixPlannerContext(PlannerSettings plannerSettings) {
		this.plannerSettings = plannerSettings;
		ssqMap = new LinkedHashMap<>();
		ssqOpMap = new HashMap<>();
		runtimeFilters = new LinkedHashMap<>();
		runtimeFilterInjectionEnabled = true;
		relJoinFieldMapCache = new IdentityHashMap<>();
		relJoinToMultiJoinCache = new IdentityHashMap<>();
		relToRelDistCtxCache = new IdentityHashMap<>();
		recursiveViews = new HashMap<>();
		fakeTables = new ArrayList<>();
		relOptSchema = null;
		setDdlObjectName("");
		setInPlanningProcedure(false);
		setProcedureDefaultSchema("");
	}

	/**
	 * Reset all the internal context variables when planner is
	 * invoked again on a different query
	 */
	public void reset() {
		setDdlObjectName("");
		ssqMap = new LinkedHashMap<>();
		ssqOpMap = new HashMap<>();
		runtimeFilters = new LinkedHashMap<>();
		runtimeFilterInjectionEnabled = true;
		relJoinFieldMapCache = new IdentityHashMap<>();
		relJoinToMultiJoinCache = new IdentityHashMap<>();
		relToRelDistCtxCache = new IdentityHashMap<>();
		finalRowType = null;
		recursiveViews = new HashMap<>();
	}

	@Override
	public <T> T unwrap(Class<T> clazz) {
		return null;
	}

	public HashMap<Pair<String, RelDataType>, String> getRecursiveViews() {
		return this.recursiveViews;
	}

	public LinkedHashMap<String, RelNode> getSsqMap() {
		return ssqMap;
	}

	public Map<RexNode, EndpointOperator> getssqOpMap() {
		return ssqOpMap;
	}

	public String getSsqVar() {
		return "$SSQ_" + (++ssqVarId);
	}

	public Map<String, RuntimeFilterInjector.RuntimeFilter> getRuntimeFilters() {
		return runtimeFilters;
	}

	/** New runtime filter tag; tags have the form $RF_n. */
	public String getRuntimeFilterVar() {
		return "$RF_" + (++runtimeFilterVarId);
	}

	public boolean isRuntimeFilterInjectionEnabled() {
		return runtimeFilterInjectionEnabled;
	}

	public void setRuntimeFilterInjectionEnabled(boolean runtimeFilterInjectionEnabled) {
		this.runtimeFilterInjectionEnabled = runtimeFilterInjectionEnabled;
	}

	public PlannerSettings getPlannerSettings() {
		return plannerSettings;
	}

	public void setPlannerSettings(PlannerSettings plannerSettings) {
		this.plannerSettings = plannerSettings;
	}

	public RelOptSchema getRelOptSchema() {
		return relOptSchema;
	}

	public void setRelOptSchema(RelOptSchema relOptSchema) {
		this.relOptSchema = relOptSchema;
	}

	public RelDataType getFinalRowType() {
		return finalRowType;
	}

	public void setFinalRowType(RelDataType finalRowType) {
		this.finalRowType = finalRowType;
	}

	/**
	 * Used to cache two maps for each RelNode Key:
	 *
	 * 1. Map from virtual column position of new join condition to that of old join
	 * condition so we can map ref to new join nodes Key: 2. Map from input column
	 * position of new join condition to that of old join condition so we can map
	 * operands to new join nodes
	 */
	public void registerRelJoinFieldMapCache(RelNode keyNode, Map<Integer, Integer> fieldMap) {
		relJoinFieldMapCache.put(keyNode, fieldMap);
	}

	/**
	 * Retrieves Map from virtual column position of new join condition to that of
	 * old join condition
	 */
	public Map<Integer, Integer> getRelJoinFieldMapCache(RelNode keyNode) {
		if (relJoinFieldMapCache.containsKey(keyNode)) {
			return this.relJoinFieldMapCache.get(keyNode);
		}

		return null;
	}

	/**
	 * Used to cache the Rel -> TalrotixMultiJoin so that we do not need to re-build
	 * it again and again
	 */
	public void registerRelJoinToMultiJoinCache(RelNode keyNode, TalrotixMultiJoin mJoin) {
		this.relJoinToMultiJoinCache.put(keyNode, mJoin);
	}

	/**
	 * Retrieves the Rel -> TalrotixMultiJoin that represents this node
	 */
	public TalrotixMultiJoin getRelJoinToMultiJoinCache(RelNode keyNode) {
		if (relJoinToMultiJoinCache.containsKey(keyNode)) {
			return this.relJoinToMultiJoinCache.get(keyNode);
		}

		return null;
	}

	public void registerRelDistCtx(RelNode node, TalrotixRelDistributionContext distCtx) {
		this.relToRelDistCtxCache.put(node, distCtx);
	}

	public TalrotixRelDistributionContext getCachedRelDistCtxt(RelNode node) {
		return relToRelDistCtxCache.get(node);
	}

	public String getDdlObjectName() {
		return ddlObjectName;
	}

	public void setDdlObjectName(String ddlObjectName) {
		this.ddlObjectName = ddlObjectName;
	}

	public String getProcedureDefaultSchema() {
		return procedureDefaultSchema;
	}

	public void setProcedureDefaultSchema(String procedureDefaultSchema) {
		this.procedureDefaultSchema = procedureDefaultSchema;
	}

	public boolean isInPlanningProcedure() {
		return isInPlanningProcedure;
	}

	public void setInPlanningProcedure(boolean isInPlanningProcedure) {
		this.isInPlanningProcedure = isInPlanningProcedure;
	}

	public void addFakeTable(String fakeTable) {
		fakeTables.add(fakeTable);
	}

	public List<String> getFakeTables() {
		return fakeTables;
	}

}
