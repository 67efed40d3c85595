/*
 * Rewrites row expressions over a joined row: input references below leftFieldCount stay
 * unchanged, and each later reference is replaced by the parameter expression at its offset past
 * the left fields.
 */
package com.talrotix.planner;

import java.util.List;

import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;

public class ReplaceRightSideRefs extends RexShuttle {
    private final int leftFieldCount;
    private final List<RexNode> params;

    public ReplaceRightSideRefs(int leftFieldCount, List<RexNode> params) {
        this.leftFieldCount = leftFieldCount;
        this.params = params;
    }

    @Override
    public RexNode visitInputRef(RexInputRef ref) {
        int idx = ref.getIndex();
        if (idx < leftFieldCount) {
            return ref;
        } else {
            // Right side reference -> replace with RexNode param
            return params.get(idx - leftFieldCount);
        }
    }
}
