package org.apache.calcite.rel.rel2endpointop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.rel.core.Aggregate;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Post-processing pass that eliminates common (equivalent) operators
 * from the execution plan by merging them and rewiring the DAG.
 *
 * Equivalence is determined by "effective behavioral equivalence":
 * operators produce the same result set, but their output schemas
 * (column names) may differ. When merging, the discrepancy is resolved
 * by taking the union of columns from all instances.
 *
 * Supported op types: JoinOp, AggregateOp, CreateProjectionOp, SetOp
 * (exact class match only).
 */
class CommonOperatorEliminator {

  private static final Logger log = LogManager.getLogger(
      CommonOperatorEliminator.class.getName());

  /**
   * Main entry point. Iteratively merges equivalent operators until
   * no more merges are possible.
   *
   * @param operatorList the list of EndpointOperators
   * @return a new list with redundant operators removed
   */
  List<EndpointOperator> eliminate(List<EndpointOperator> operatorList) {
    List<EndpointOperator> result = new ArrayList<>(operatorList);

    // Single-element list has nothing to merge
    if (result.size() <= 1) {
      return result;
    }

    // Supported operator types, in merge order
    Class<?>[] targetTypes = {JoinOp.class, AggregateOp.class,
        CreateProjectionOp.class, SetOp.class};

    boolean globalChanged = true;
    while (globalChanged) {
      globalChanged = false;

      for (Class<?> targetType : targetTypes) {
        boolean changed = true;
        while (changed) {
          changed = false;

          // Build consumer map for the current result
          Map<EndpointOperator, List<EndpointOperator>> consumerMap =
              buildConsumerMap(result);

          // Group operators by equivalence key
          Map<String, List<EndpointOperator>> groups =
              groupByEquivalenceKey(result, targetType);

          // Find and merge equivalence groups
          for (Map.Entry<String, List<EndpointOperator>> groupEntry
              : groups.entrySet()) {
            List<EndpointOperator> group = groupEntry.getValue();
            if (group.size() < 2) {
              continue;
            }

            log.debug("COE: Found equivalence group of size {} for type {}"
                + " with key hash: {}",
                group.size(), targetType.getSimpleName(),
                groupEntry.getKey().hashCode());

            // Keep the first operator as survivor
            EndpointOperator survivor = group.get(0);

            for (int i = 1; i < group.size(); i++) {
              EndpointOperator redundant = group.get(i);

              // Check alias/output column conflicts
              if (hasAliasConflict(survivor, redundant)) {
                log.debug("COE: Alias conflict between operator {} and {},"
                    + " skipping", survivor.getEndpointOperatorId(),
                    redundant.getEndpointOperatorId());
                continue;
              }

              // Skip operators referencing KI_RECORD_ID
              if (referencesRecordId(survivor)
                  || referencesRecordId(redundant)) {
                log.debug("COE: Operator {} or {} references KI_RECORD_ID,"
                    + " skipping merge",
                    survivor.getEndpointOperatorId(),
                    redundant.getEndpointOperatorId());
                continue;
              }

              // Survivor cannot take the last slot if it already feeds
              // other operators in the list
              if (redundant == result.get(result.size() - 1)
                  && buildConsumerMap(result).containsKey(survivor)) {
                log.debug("COE: Operator {} is last and {} has consumers,"
                    + " skipping merge",
                    redundant.getEndpointOperatorId(),
                    survivor.getEndpointOperatorId());
                continue;
              }

              // Merge output column lists
              mergeColumnNames(survivor, redundant);

              // Rewire consumers of redundant to point to survivor
              rewireConsumers(survivor, redundant, consumerMap);

              // Preserve execution order: if redundant is the last
              // operator in the current list (e.g. final result),
              // move survivor to the end to maintain execution order
              if (redundant == result.get(result.size() - 1)) {
                result.remove(survivor);
                result.add(survivor);
              }

              // Remove redundant from result
              result.remove(redundant);

              changed = true;
              globalChanged = true;
              log.debug("COE: Merged operator {} into {} (type={})",
                  redundant.getEndpointOperatorId(),
                  survivor.getEndpointOperatorId(),
                  targetType.getSimpleName());
            }

            // If we merged something, break to restart grouping
            if (changed) {
              break;
            }
          }
        }
      }
    }

    return result;
  }

  // ===== Equivalence key computation =====

  private Map<String, List<EndpointOperator>> groupByEquivalenceKey(
      List<EndpointOperator> operators, Class<?> targetType) {
    Map<String, List<EndpointOperator>> groups = new LinkedHashMap<>();
    for (EndpointOperator op : operators) {
      if (op.getClass() != targetType) {
        continue;
      }
      String key = computeEquivalenceKey(op);
      if (key != null) {
        log.debug("COE: Operator {} (type={}) key=[{}]",
            op.getEndpointOperatorId(), targetType.getSimpleName(), key);
        groups.computeIfAbsent(key, k -> new ArrayList<>()).add(op);
      }
    }
    return groups;
  }

  private String computeEquivalenceKey(EndpointOperator op) {
    if (op instanceof JoinOp) {
      return computeJoinKey((JoinOp) op);
    } else if (op instanceof AggregateOp) {
      return computeAggregateKey((AggregateOp) op);
    } else if (op instanceof CreateProjectionOp) {
      return computeProjectionKey((CreateProjectionOp) op);
    } else if (op instanceof SetOp) {
      return computeSetOpKey((SetOp) op);
    }
    return null;
  }

  private String computeJoinKey(JoinOp join) {
    String inputIds = getInputIds(join);
    return "JOIN:" + inputIds
        + "|" + join.tableNames
        + "|" + join.expressions
        + "|" + join.options;
  }

  private String computeAggregateKey(AggregateOp agg) {
    String inputId = agg.getInput() != null
        ? String.valueOf(agg.getInput().getEndpointOperatorId()) : "null";
    // Use only grouping keys, not all agg output column names.
    // This allows SUM(cnt) and MAX(cnt) over the same input,
    // filter, and group_by to be merged.
    List<String> groupingKeys = getAggregateGroupingKeys(agg);
    // Exclude result_table from options; consumers are pointed at
    // the survivor's table by rewireConsumers after merging.
    Map<String, String> optionsCopy = new HashMap<>(agg.getOptions());
    optionsCopy.remove("result_table");
    return "AGG:" + inputId
        + "|" + agg.getInputTableName()
        + "|" + groupingKeys
        + "|" + agg.getHavingFilter()
        + "|" + agg.getOffset()
        + "|" + agg.getLimit()
        + "|" + agg.getEncoding()
        + "|" + optionsCopy;
  }

  /**
   * Extract just the grouping keys from the AggregateOp's column
   * names. These are the first N columns where N = group count.
   */
  private List<String> getAggregateGroupingKeys(AggregateOp agg) {
    List<String> colNames = agg.getColumn_names();
    if (agg.getRel() instanceof Aggregate) {
      int groupCount = ((Aggregate) agg.getRel()).getGroupCount();
      if (groupCount <= colNames.size()) {
        return colNames.subList(0, groupCount);
      }
    }
    // Fallback: use all column names
    return colNames;
  }

  private String computeProjectionKey(CreateProjectionOp proj) {
    String inputId = proj.getInput() != null
        ? String.valueOf(proj.getInput().getEndpointOperatorId()) : "null";
    // qualify_filter gets its own slot in the key
    String qualifyFilter = proj.getOptions().get("qualify_filter");
    return "PROJ:" + inputId
        + "|" + proj.getInputTableName()
        + "|" + proj.getFilterStr()
        + "|" + qualifyFilter
        + "|" + proj.getSortKey()
        + "|" + proj.getLimit()
        + "|" + proj.getOffset()
        + "|" + proj.isRedistributedProjection()
        + "|" + proj.isReplicatedProjection()
        + "|" + proj.getShardKeyStr()
        + "|" + proj.getOptions();
  }

  private String computeSetOpKey(SetOp setOp) {
    String inputIds = getInputIds(setOp);
    return "SET:" + inputIds
        + "|" + setOp.table_names
        + "|" + setOp.input_column_names
        + "|" + setOp.options;
  }

  /**
   * Get a string of input operator IDs, in input order, for the
   * equivalence key. Operators reading from the same input(s) are
   * candidates for merging.
   */
  private String getInputIds(EndpointOperator op) {
    List<EndpointOperator> inputs = op.getInputs();
    if (inputs == null || inputs.isEmpty()) {
      return "none";
    }
    return inputs.stream()
        .map(i -> String.valueOf(i.getEndpointOperatorId()))
        .collect(Collectors.joining(","));
  }

  // ===== Alias conflict detection =====

  /**
   * Check if two operators have conflicting alias→expression mappings.
   * If the same alias maps to different expressions in the two operators,
   * they cannot be merged.
   */
  private boolean hasAliasConflict(EndpointOperator survivor,
                                   EndpointOperator redundant) {
    Map<String, String> survivorAliasMap = getAliasToExprMap(survivor);
    Map<String, String> redundantAliasMap = getAliasToExprMap(redundant);

    if (survivorAliasMap == null || redundantAliasMap == null) {
      return false;
    }

    for (Map.Entry<String, String> entry : redundantAliasMap.entrySet()) {
      String alias = entry.getKey();
      String expr = entry.getValue();
      String survivorExpr = survivorAliasMap.get(alias);
      if (survivorExpr != null && !survivorExpr.equals(expr)) {
        log.debug("COE: Alias conflict on '{}': '{}' vs '{}'",
            alias, survivorExpr, expr);
        return true;
      }
    }
    return false;
  }

  /**
   * Check if an operator references KI_RECORD_ID in any output alias
   * or expression. Such operators are not merged.
   */
  private boolean referencesRecordId(EndpointOperator op) {
    Map<String, String> aliasMap = getAliasToExprMap(op);
    if (aliasMap == null) {
      return false;
    }
    for (Map.Entry<String, String> entry : aliasMap.entrySet()) {
      if (containsRecordId(entry.getKey())
          || containsRecordId(entry.getValue())) {
        return true;
      }
    }
    return false;
  }

  private boolean containsRecordId(String s) {
    return s != null && s.toUpperCase().contains("KI_RECORD_ID");
  }

  /**
   * Build a map from output alias/column → expression for the
   * given operator. Returns null if the operator type doesn't
   * support alias extraction.
   */
  private Map<String, String> getAliasToExprMap(EndpointOperator op) {
    Map<String, String> map = new LinkedHashMap<>();

    if (op instanceof JoinOp) {
      JoinOp join = (JoinOp) op;
      for (String colName : join.columnNames) {
        String[] parts = parseAliasedExpr(colName);
        map.put(parts[1], parts[0]);
      }
    } else if (op instanceof AggregateOp) {
      AggregateOp agg = (AggregateOp) op;
      List<String> colNames = agg.getColumn_names();
      List<String> aliases = agg.getAliasList();
      for (int i = 0; i < colNames.size(); i++) {
        String alias = (aliases != null && i < aliases.size()
            && aliases.get(i) != null && !aliases.get(i).isEmpty())
            ? aliases.get(i) : colNames.get(i);
        map.put(alias, colNames.get(i));
      }
    } else if (op instanceof CreateProjectionOp) {
      CreateProjectionOp proj = (CreateProjectionOp) op;
      List<String> exprList = proj.getExprList();
      List<String> outputCols = proj.getOutputColumnNames();
      for (int i = 0; i < exprList.size() && i < outputCols.size(); i++) {
        map.put(outputCols.get(i), exprList.get(i));
      }
    } else if (op instanceof SetOp) {
      SetOp setOp = (SetOp) op;
      for (String colName : setOp.output_column_names) {
        map.put(colName, colName);
      }
    } else {
      return null;
    }
    return map;
  }

  private String[] parseAliasedExpr(String colExpr) {
    int asIdx = colExpr.toUpperCase().lastIndexOf(" AS ");
    if (asIdx >= 0) {
      String expr = colExpr.substring(0, asIdx).trim();
      String alias = colExpr.substring(asIdx + 4).trim();
      return new String[]{expr, alias};
    }
    return new String[]{colExpr, colExpr};
  }

  // ===== Column merging =====

  /**
   * Merge the output columns of redundant into survivor.
   * The union of columns from all instances is taken.
   */
  private void mergeColumnNames(EndpointOperator survivor,
                                EndpointOperator redundant) {
    if (survivor instanceof JoinOp) {
      mergeJoinColumns((JoinOp) survivor, (JoinOp) redundant);
    } else if (survivor instanceof AggregateOp) {
      mergeAggregateColumns((AggregateOp) survivor, (AggregateOp) redundant);
    } else if (survivor instanceof CreateProjectionOp) {
      mergeProjectionColumns((CreateProjectionOp) survivor,
          (CreateProjectionOp) redundant);
    } else if (survivor instanceof SetOp) {
      mergeSetOpColumns((SetOp) survivor, (SetOp) redundant);
    }
  }

  private void mergeJoinColumns(JoinOp survivor, JoinOp redundant) {
    LinkedHashSet<String> merged = new LinkedHashSet<>(survivor.columnNames);
    merged.addAll(redundant.columnNames);
    survivor.setColumnNames(new ArrayList<>(merged));
    // Also merge fieldMap entries whose keys are not yet present
    for (Map.Entry<Integer, String> entry : redundant.fieldMap.entrySet()) {
      survivor.fieldMap.putIfAbsent(entry.getKey(), entry.getValue());
    }
  }

  private void mergeAggregateColumns(AggregateOp survivor,
                                     AggregateOp redundant) {
    // Preserve grouping columns from survivor; only merge
    // aggregate expressions from redundant (columns beyond the
    // group count).
    int groupCount = 0;
    if (survivor.getRel() instanceof Aggregate) {
      groupCount = ((Aggregate) survivor.getRel()).getGroupCount();
    }

    List<String> survivorCols = survivor.getColumn_names();
    List<String> survivorAliases = survivor.getAliasList();
    List<String> redundantCols = redundant.getColumn_names();
    List<String> redundantAliases = redundant.getAliasList();

    // Track columns by (expression, alias) identity to avoid
    // adding duplicates.
    Set<String> existing = new LinkedHashSet<>();
    for (int i = 0; i < survivorCols.size(); i++) {
      String alias = (survivorAliases != null && i < survivorAliases.size())
          ? survivorAliases.get(i) : "";
      existing.add(survivorCols.get(i) + "|" + alias);
    }

    // Only merge aggregate expressions (skip group-by columns)
    for (int i = groupCount; i < redundantCols.size(); i++) {
      String alias = (redundantAliases != null && i < redundantAliases.size())
          ? redundantAliases.get(i) : "";
      String key = redundantCols.get(i) + "|" + alias;
      if (!existing.contains(key)) {
        survivorCols.add(redundantCols.get(i));
        if (survivorAliases != null) {
          survivorAliases.add(alias);
        }
        existing.add(key);
      }
    }
  }

  private void mergeProjectionColumns(CreateProjectionOp survivor,
                                      CreateProjectionOp redundant) {
    // Merge output_column_names and exprList by (expr, alias) identity
    // to avoid adding duplicates.
    List<String> survivorExprs = survivor.getExprList();
    List<String> survivorCols = new ArrayList<>(
        survivor.getOutputColumnNames());
    List<String> redundantExprs = redundant.getExprList();
    List<String> redundantCols = redundant.getOutputColumnNames();

    Set<String> existing = new LinkedHashSet<>();
    for (int i = 0; i < survivorExprs.size()
        && i < survivorCols.size(); i++) {
      existing.add(survivorExprs.get(i) + "|" + survivorCols.get(i));
    }

    List<String> newExprs = new ArrayList<>(survivorExprs);
    List<String> newCols = new ArrayList<>(survivorCols);
    for (int i = 0; i < redundantExprs.size()
        && i < redundantCols.size(); i++) {
      String key = redundantExprs.get(i) + "|" + redundantCols.get(i);
      if (!existing.contains(key)) {
        newExprs.add(redundantExprs.get(i));
        newCols.add(redundantCols.get(i));
        existing.add(key);
      }
    }
    survivorExprs.clear();
    survivorExprs.addAll(newExprs);
    survivor.setOutputColumnNames(newCols, false);
  }

  private void mergeSetOpColumns(SetOp survivor, SetOp redundant) {
    LinkedHashSet<String> merged = new LinkedHashSet<>(
        survivor.output_column_names);
    merged.addAll(redundant.output_column_names);
    survivor.setOutputColumnNames(new ArrayList<>(merged));
  }

  // ===== DAG rewiring =====

  /**
   * Rewire all consumers of redundant so they point to survivor.
   * Consumers are found via the consumerMap.
   */
  private void rewireConsumers(EndpointOperator survivor,
                               EndpointOperator redundant,
                               Map<EndpointOperator, List<EndpointOperator>> consumerMap) {
    String oldTableName = redundant.getOutputTableName();
    String newTableName = survivor.getOutputTableName();

    // Replace redundant with survivor in each consumer's inputs/ssqInputs
    List<EndpointOperator> consumers = consumerMap.getOrDefault(
        redundant, Collections.emptyList());
    for (EndpointOperator consumer : consumers) {
      replaceInInputs(((EndpointOperatorBase) consumer).inputs, redundant, survivor);
      if (((EndpointOperatorBase) consumer).ssqInputs != null) {
        replaceInInputs(((EndpointOperatorBase) consumer).ssqInputs, redundant, survivor);
      }
      // Patch op-specific input table name references
      consumer.replaceInputTableName(oldTableName, newTableName);
    }
  }

  /**
   * Replace all occurrences of old in the list with replacement.
   */
  private void replaceInInputs(List<EndpointOperator> inputs,
                               EndpointOperator old,
                               EndpointOperator replacement) {
    if (inputs == null) {
      return;
    }
    for (int i = 0; i < inputs.size(); i++) {
      if (inputs.get(i) == old) {
        inputs.set(i, replacement);
      }
    }
  }

  /**
   * Build a map from each operator to its consumers (reverse of inputs).
   * Scans both regular inputs and ssqInputs.
   */
  private Map<EndpointOperator, List<EndpointOperator>> buildConsumerMap(
      List<EndpointOperator> operators) {
    Map<EndpointOperator, List<EndpointOperator>> map = new IdentityHashMap<>();
    for (EndpointOperator parent : operators) {
      // Regular inputs
      List<EndpointOperator> children = parent.getInputs();
      if (children != null) {
        for (EndpointOperator child : children) {
          map.computeIfAbsent(child, k -> new ArrayList<>()).add(parent);
        }
      }
      // ssqInputs
      List<EndpointOperator> ssqChildren = parent.getSsqInputs();
      if (ssqChildren != null) {
        for (EndpointOperator child : ssqChildren) {
          map.computeIfAbsent(child, k -> new ArrayList<>()).add(parent);
        }
      }
    }
    return map;
  }
}
