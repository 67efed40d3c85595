/*
 * A planner trait that records row placement as a distribution type plus an ordered list of field
 * positions. Two traits are equal only when both the type and the field list match in order, so a
 * hash on $0, $1 differs from one on $1, $0. satisfies accepts any required trait of type ANY and
 * otherwise demands equality; registration with the planner does nothing.
 */
package org.apache.calcite.rel.physical;

import com.google.common.collect.ImmutableList;

import java.util.Objects;

import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTrait;
import org.apache.calcite.plan.RelTraitDef;

/**
 * How the rows of a relational expression are spread over the ranks: all on one, hashed on some
 * fields, a full copy on each (broadcast), or no requirement (ANY, the default).
 */
public class TalrotixRelDistributionTrait implements RelTrait {

    public enum DistributionType {
        SINGLETON, HASH_DISTRIBUTED, BROADCAST_DISTRIBUTED, ANY
    }

    /** One field that the rows are hashed on. */
    public static class DistributionField {
        private final int fieldId;

        public DistributionField(int fieldId) {
            this.fieldId = fieldId;
        }

        public int getFieldId() {
            return fieldId;
        }

        @Override public boolean equals(Object o) {
            // Fields compare by position only.
            return o instanceof DistributionField && ((DistributionField) o).fieldId == fieldId;
        }

        @Override public int hashCode() {
            return fieldId;
        }

        @Override public String toString() {
            return "$" + fieldId;
        }
    }

    /**
     * Type ANY with no fields; toString prints it as just ANY.
     */
    public static final TalrotixRelDistributionTrait DEFAULT =
            new TalrotixRelDistributionTrait(DistributionType.ANY, ImmutableList.of());

    private final DistributionType type;
    private final ImmutableList<DistributionField> fields;

    /**
     * The list is kept as given; equals and hashCode compare it element by element.
     */
    public TalrotixRelDistributionTrait(DistributionType type, ImmutableList<DistributionField> fields) {
        this.type = type;
        this.fields = fields;
    }

    public DistributionType getType() {
        return type;
    }

    public ImmutableList<DistributionField> getFields() {
        return fields;
    }

    @Override public RelTraitDef<TalrotixRelDistributionTrait> getTraitDef() {
        return TalrotixRelDistributionTraitDef.INSTANCE;
    }

    /** Every distribution satisfies ANY; otherwise only the same one does. */
    @Override public boolean satisfies(RelTrait trait) {
        // e.g. HASH_DISTRIBUTED[$0] satisfies ANY and HASH_DISTRIBUTED[$0], but not
        // HASH_DISTRIBUTED[$1] or SINGLETON; a trait of another class is never satisfied.
        return trait instanceof TalrotixRelDistributionTrait
                && (((TalrotixRelDistributionTrait) trait).type == DistributionType.ANY || equals(trait));
    }

    @Override public void register(RelOptPlanner planner) {
    }

    @Override public boolean equals(Object o) {
        return o instanceof TalrotixRelDistributionTrait && ((TalrotixRelDistributionTrait) o).type == type
                && ((TalrotixRelDistributionTrait) o).fields.equals(fields);
    }

    @Override public int hashCode() {
        return Objects.hash(type, fields);
    }

    @Override public String toString() {
        // e.g. HASH_DISTRIBUTED[$0, $2], with brackets and commas from the list's toString, or
        // SINGLETON alone when there are no fields.
        return fields.isEmpty() ? type.toString() : type + fields.toString();
    }
}
