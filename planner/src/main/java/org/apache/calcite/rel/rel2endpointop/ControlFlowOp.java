/*
 * Marks a block boundary in the endpoint operator graph that the client handles and the server
 * never sees: its name is CONTROL_PREFIX followed by the control type, its request is an empty
 * byte array and it has no output table. Options are copied only when non-empty, and
 * getOperatorOptions creates an empty map the first time none is set.
 */
package org.apache.calcite.rel.rel2endpointop;

import com.midadex.MidaDexException;

import java.util.HashMap;
import java.util.Map;

/**
 * Control flow operator for block boundaries.
 * Not sent to the server -- handled client-side only.
 */
public class ControlFlowOp extends EndpointOperatorBase {
    /** Prefix for client-side control flow pseudo-endpoints. */
    public static final String CONTROL_PREFIX = "__control/";

    private final String controlType;

    public ControlFlowOp(int id,
            String controlType,
            Map<String, String> operatorOptions) {
        super(id, (EndpointOperator) null, false);
        this.controlType = controlType;
        // A null or empty map leaves operatorOptions as the base constructor set it; otherwise a
        // copy is kept, so later changes to the caller's map do not reach this operator.
        if (operatorOptions != null && !operatorOptions.isEmpty()) {
            this.operatorOptions = new HashMap<>(operatorOptions);
        }
    }

    /** Constructor for control markers that have an upstream source node. */
    public ControlFlowOp(int id,
            EndpointOperator src,
            String controlType,
            Map<String, String> operatorOptions) {
        super(id, src, false);
        this.controlType = controlType;
        if (operatorOptions != null && !operatorOptions.isEmpty()) {
            this.operatorOptions = new HashMap<>(operatorOptions);
        }
    }

    @Override
    public String getEndpointOperatorName() {
        // For controlType "end" the name is "__control/end"; a null controlType yields
        // "__control/null" through string concatenation.
        return CONTROL_PREFIX + controlType;
    }

    @Override
    public byte[] getAvroEncodedRequest() throws MidaDexException {
        return new byte[0];
    }

    @Override
    public String getOutputTableName() {
        return null;
    }

    @Override
    public Map<String, String> getOperatorOptions() {
        if (this.operatorOptions == null) {
            this.operatorOptions = new HashMap<>();
        }
        return this.operatorOptions;
    }

    public String getControlType() {
        return controlType;
    }

    @Override
    public void setOperatorId(Integer id) {
        this.id = id;
    }
}
