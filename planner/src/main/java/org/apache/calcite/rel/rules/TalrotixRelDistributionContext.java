/*
 * Holds what is known about how a relation's rows are spread: whether that is derived yet, whether
 * the rows are replicated, whether the relation can generate nulls, its candidate shard-key
 * distributions and the contexts of its sources. Both string forms and firstShardKeyNames flatten
 * the candidates and sources through TalrotixJoinUtils.flattenRelDistributionCtxDists2. The
 * column-name forms print any trailing alias in place of the expression.
 */
package org.apache.calcite.rel.rules;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.calcite.rel.RelDistribution;

public class TalrotixRelDistributionContext {
  private boolean derived;
  public boolean replicated;
  public boolean isNullGenerating;
  public List<RelDistribution> candidateShardKeyList;
  public List<TalrotixRelDistributionContext> sourceDists;

  /**
   * Splits "expr AS name" without regard to case; the greedy first group makes the split at the
   * last AS, so "a as b as c" gives c, and a column with no AS is left as is.
   */
  private static final Pattern aliasRegEx = Pattern.compile("^\\s*(\\S.*)\\s+as\\s+(\\S+)\\s*$", Pattern.CASE_INSENSITIVE);

  public TalrotixRelDistributionContext(boolean replicated, boolean isNullGenerating, List<RelDistribution> distList)
  {
    setDerived(false);
    setReplicated(replicated);
    this.isNullGenerating = isNullGenerating;
    this.candidateShardKeyList = distList;
    setSourceDists(new ArrayList<TalrotixRelDistributionContext>());
  }

  public boolean isNullGenerating()
  {
      return this.isNullGenerating;
  }

  public void setNullGenerating(boolean aBool)
  {
      this.isNullGenerating = aBool;
  }

  public List<RelDistribution> getCandidateShardKeyList()
  {
    return this.candidateShardKeyList;
  }

  public void setCandidateShardKeyList(List<RelDistribution>aList)
  {
    this.candidateShardKeyList = aList;
  }


  public boolean isReplicated() {
      return this.replicated;
  }

  public void setReplicated(boolean aBool) {
      this.replicated = aBool;
  }

  public List<TalrotixRelDistributionContext> getSourceDists() {
      return this.sourceDists;
  }

  public void setSourceDists(List<TalrotixRelDistributionContext> sourceDistList) {
      this.sourceDists = sourceDistList;
  }


  public boolean isDerived() {
    return this.derived;
  }

  public void setDerived(boolean derivedVal) {
    this.derived = derivedVal;
  }

  /**
   * The new context shares this context's candidate list object, replacing the empty list passed
   * to the constructor; its sources go into a new list that holds the same context objects.
   */
  public TalrotixRelDistributionContext copy()
  {
    TalrotixRelDistributionContext newCtxt = new TalrotixRelDistributionContext(this.replicated, this.isNullGenerating, new ArrayList<RelDistribution>());
    newCtxt.candidateShardKeyList = this.candidateShardKeyList;
    newCtxt.setDerived(this.derived);
    newCtxt.sourceDists.addAll(this.sourceDists);
    return newCtxt;
  }

  @Override
  public String toString() {

	  // The checks run in order, so an underived context prints as not derived even when it is
	  // replicated.
	  if(!this.derived) {
		  return "Not Derived Yet";
	  }
	
	  if(this.replicated) {
		  return "replicated";
	  }

	  if(this.candidateShardKeyList.isEmpty() && this.sourceDists.isEmpty()) {
		  return "random";
	  }
	  
	  //flatten the candidate distribution info
	  List<RelDistribution> dists = TalrotixJoinUtils.flattenRelDistributionCtxDists2(this, false);
	  
	return dists.toString();
  }

  /**
   * Returns null when the context is underived or replicated, or when no hash distribution has
   * keys; otherwise it returns the names from the first hash distribution, so keys [2, 0] over
   * [id, x, "y AS z"] give [z, id].
   */
  public List<String> firstShardKeyNames(List<String> columnNames) {
    if(!this.derived || this.replicated) {
      return null;
    }
    //flatten the candidate distribution info
    for(RelDistribution dist : TalrotixJoinUtils.flattenRelDistributionCtxDists2(this, false)) {
      if (dist.getType() != RelDistribution.Type.HASH_DISTRIBUTED) {
        continue;
      }
      List<String> names = new ArrayList<String>();
      for(int keyIndex : dist.getKeys()) {
        String column = columnNames.get(keyIndex);
        Matcher matcher = aliasRegEx.matcher(column);
        if (matcher.find()) {
          column = matcher.group(2);
        }
        names.add(column);
      }
      if (! names.isEmpty()) {
        return names;
      }
    }
    return null;
  }

  /**
   * Each hash distribution becomes its comma-joined key names followed by ";", so keys [0, 2] over
   * [id, x, "y AS z"] give "id,z;"; other types add nothing, and empty output reads random.
   */
  public String toString(List<String> columnNames) {

    if (!this.derived) {
      return "NA";
    }

    if (this.replicated) {
      return "replicated";
    }

    if (this.candidateShardKeyList.isEmpty() && this.sourceDists.isEmpty()) {
      return "random";
    }

  	StringBuilder bldr = new StringBuilder();
  	List<RelDistribution> dists = TalrotixJoinUtils.flattenRelDistributionCtxDists2(this, false);
    for (RelDistribution dist : dists) {
      if (dist.getType() == RelDistribution.Type.HASH_DISTRIBUTED) {
        List<Integer> keys = dist.getKeys();
        for(int i = 0; i < keys.size(); i++) {
          int keyIndex = keys.get(i);
          String column = columnNames.get(keyIndex);
          if (i > 0) {
            bldr.append(",");
          }
          // Remove alias from output:
          Matcher matcher = aliasRegEx.matcher(column);
          if (matcher.find()) {
            column = matcher.group(2);
          }
          bldr.append(column);
        }
        bldr.append(";");
      }
    }
    String outputDistribution = bldr.toString();
    if (outputDistribution.isEmpty()) {
      return "random";
    }
    return outputDistribution;
  }
}
