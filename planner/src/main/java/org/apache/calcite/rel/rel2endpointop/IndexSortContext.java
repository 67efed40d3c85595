/*
 * Holds the planner's choice of index for a sort. It stores either an attribute index field id, or
 * a vector index field id with a constant reference vector, plus a hash code of the sort
 * expression. Each constructor sets one kind and leaves the other id at -1, so -1 marks the kind
 * not in use. The expression hash stays 0 until setExprHashCode is called.
 */
package org.apache.calcite.rel.rel2endpointop;

import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;

class IndexSortContext {

    int    attr_index_field_id = -1;  //An attribute index id in the fieldmap obtained using the column name.
    int    vector_index_field_id = -1;  // Vector index column name/id in fieldmap obtained using
                                      // the column name
    RexNode ref_vector = null;       //Reference vector
    int expr_hashcode = 0;

    IndexSortContext(int attr_index_field_id)
    {
        this.attr_index_field_id = attr_index_field_id;
    }

    IndexSortContext(int vector_index_field_id, RexNode const_vec)
    {
        this.vector_index_field_id = vector_index_field_id;
        ref_vector = const_vec;
    }

    public int getAttr_index_field_id() {
        return attr_index_field_id;
    }

    public void setAttr_index_field_id(int attr_index_field_id) {
        this.attr_index_field_id = attr_index_field_id;
    }

    public int getVector_index_field_id() {
        return vector_index_field_id;
    }

    public void setVector_index_field_id(int vector_index_field_id) {
        this.vector_index_field_id = vector_index_field_id;
    }

    public RexNode getRef_vector() {
        return ref_vector;
    }

    /**
     * Accepts only a RexLiteral, although the field and getter use the wider RexNode type.
     */
    public void setRef_vector(RexLiteral ref_vector) {
        this.ref_vector = ref_vector;
    }

    public int getExprHashCode() {
        return expr_hashcode;
    }

    public void setExprHashCode(int hash_code) {
        expr_hashcode = hash_code;
    }
}
