package org.apache.calcite.rel.rules;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.calcite.rel.RelDistribution;

/** Custom object used for determining distribution and replication of a sub-query.
 *
 */
public class TalrotixRelDistributionContext {


    /** Denote if this context object has been processed yet */
    private boolean derived;

    /** Denote if the sub-query is replicated */
    public boolean replicated;

    /** Denote if the table is on the nullable side of an outer join */
    public boolean isNullGenerating;

    /** Denote the distribution of the sub-query */
    public List<RelDistribution> candidateShardKeyList;

    /** Distribution contexts of the sources this sub-query is derived from */
    public List<TalrotixRelDistributionContext> sourceDists;

    public TalrotixRelDistributionContext (
            boolean replicated,
            boolean isNullGenerating,
            List<RelDistribution> distList  ) {
        setDerived(false);
        setReplicated(replicated);
        this.isNullGenerating = isNullGenerating;
        candidateShardKeyList = distList;
        setSourceDists(new ArrayList<>());
    }



    public boolean isNullGenerating() {
        return isNullGenerating;
    }

    public void setNullGenerating(boolean value) {
        isNullGenerating = value;
    }

    public List<RelDistribution> getCandidateShardKeyList() {
        return candidateShardKeyList;
    }

    public void setCandidateShardKeyList(List<RelDistribution> aList) {
        this.candidateShardKeyList = aList;
    }

    public boolean isReplicated() {
        return replicated;
    }

    public void setReplicated(boolean replicated) {
        this.replicated = replicated;
    }


    public List <TalrotixRelDistributionContext> getSourceDists() {
        return sourceDists;
    }

    public void setSourceDists(List<TalrotixRelDistributionContext> sourceDists) {
        this.sourceDists = sourceDists;
    }

    public boolean isDerived() {
        return derived;
    }

    public void setDerived(boolean derived) {
        this.derived = derived;
    }

    /** Shallow copy; the source contexts are shared with the original. */
    public TalrotixRelDistributionContext copy() {
        // copy by reference most things
        TalrotixRelDistributionContext newCtxt = new TalrotixRelDistributionContext(
                this.replicated,
                this.isNullGenerating,
                new ArrayList<>());
        // Share the table level distribution list
        newCtxt.candidateShardKeyList = this.candidateShardKeyList;
        // the derived need to point to orig ones
        newCtxt.setDerived(this.derived);
        newCtxt.sourceDists.addAll(this.sourceDists);
        return newCtxt;
    }

    public String toString ( ) {
        if (!derived) {
            return "Not Derived Yet";
        } else if (replicated) {
            return "replicated";
        } else if ( ( candidateShardKeyList.isEmpty()) && ( sourceDists.isEmpty() ) ) {
            // no keys means random
            return "random";
        }
        // flatten the distributions of this context and its sources
        List<RelDistribution> dists = TalrotixJoinUtils.flattenRelDistributionCtxDists2(this, false);
        return dists.toString();

    }

    public String toString (List<String> columnNames ) {
        if (!derived) {
            return "NA";
        } else if (replicated) {
            return "replicated";
        } else if ( ( candidateShardKeyList.isEmpty()) && ( sourceDists.isEmpty() ) ) {
            // no keys means random
            return "random";
        }
        // Create a string display of the "distribution".
        //  For example  "cust_id;order_id"
        //  The ordering is not yet defined.
        StringBuilder bldr = new StringBuilder();

        // flatten the distributions of this context and its sources
        List<RelDistribution> dists = TalrotixJoinUtils.flattenRelDistributionCtxDists2(this, false);

        // Build the result string from the hash distributions only
        for (RelDistribution dist: dists) {
            if (dist.getType() == RelDistribution.Type.HASH_DISTRIBUTED) {
                List<Integer> keys = dist.getKeys();
                for (int i =0; i < keys.size(); i++) {
                    int keyIndex = keys.get(i);
                    String column = columnNames.get(keyIndex);
                    if (i > 0) {
                        bldr.append(",");
                    }
                    // use the alias if the column is written as "expr AS alias"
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
        if (outputDistribution.isEmpty() ) {
            return "random";
        } else {
            return outputDistribution;
        }
    }

    private static final Pattern aliasRegEx = Pattern.compile("^\\s*(\\S.*)\\s+as\\s+(\\S+)\\s*$", Pattern.CASE_INSENSITIVE);



}
