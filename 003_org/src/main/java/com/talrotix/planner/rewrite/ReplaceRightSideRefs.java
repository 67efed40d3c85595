package com.talrotix.planner.rewrite;

import java.util.List;

import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;

/**
 * Replaces input refs to the right side (index at or above the left field
 * count) with the corresponding expression from {@code params}.
 */
public class ReplaceRightSideRefs extends RexShuttle {

    private final int leftFieldCount;
    private final List<RexNode> params;

    public ReplaceRightSideRefs(int leftFieldCount,
            List<RexNode> params) {
        this.leftFieldCount = leftFieldCount;
        this.params = params;
    }

    @Override
    public RexNode visitInputRef(RexInputRef ref) {
        int idx = ref.getIndex();

        // Left-side refs stay as-is
        if (idx < leftFieldCount) {
            // Left-side refs are returned as the same instance.
            return ref;
        }

        // Right-side refs map to the corresponding params
        RexNode expr = params.get(idx - leftFieldCount);
        return expr;
    }
}
