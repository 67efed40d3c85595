package org.apache.calcite.rel.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.sql.type.ArraySqlType;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;

public class UncollectJson extends Uncollect {
  public boolean isJsonObject;

  @Deprecated
  public UncollectJson(RelOptCluster cluster, RelTraitSet traitSet, RelNode child) {
    this(cluster, traitSet, child, false, false, Collections.<String>emptyList());
  }
  public UncollectJson(RelOptCluster cluster, RelTraitSet traitSet,
      RelNode input, boolean withOrdinality, boolean isJsonObject,
      List<String> itemAliases) {
    super(cluster, traitSet, input, withOrdinality, itemAliases);
    this.isJsonObject = isJsonObject;
  }

  /** Creates an UncollectJson. */
  public static UncollectJson create(RelTraitSet traitSet,
      RelNode input, boolean withOrdinality, boolean isJsonObject, List<String> itemAliases) {
    final RelOptCluster cluster = input.getCluster();
    return new UncollectJson(cluster, traitSet, input, withOrdinality, isJsonObject,
        itemAliases == null ? new ArrayList<>() : itemAliases);
  }

  //~ Methods ----------------------------------------------------------------

  @Override public RelWriter explainTerms(RelWriter pw) {
    return super.explainTerms(pw)
        .itemIf("withOrdinality", withOrdinality, withOrdinality)
        .itemIf("isJsonObject", isJsonObject, isJsonObject);
  }

  @Override public RelNode copy(RelTraitSet traitSet, RelNode input) {
    assert traitSet.containsIfApplicable(Convention.NONE);
    return new UncollectJson(getCluster(), traitSet, input, withOrdinality, isJsonObject, getItemAliases());
  }

  /**
   * {@inheritDoc}
   *
   * <p>The fields in the returned relation are made up as follows:
   *
   * <ul>
   *   <li>a character, ANY or VARIANT (JSON) field becomes a VARCHAR(2000) column named
   *   after the field or its alias; if {@code isJsonObject}, it becomes a key/value pair
   *   of such columns, named "KEY_xxx"/"VALUE_xxx" (xxx being the field's ordinal)
   *   unless aliases are given</li>
   *   <li>an ARRAY field becomes a column of its component type with the same name</li>
   *   <li>a field of any other type is rejected</li>
   *   <li>the component type of a struct field is used as its type</li>
   * </ul>
   *
   * <p>If {@code withOrdinality}, adds an INTEGER {@code ORDINALITY} column.
   */
  @Override protected RelDataType deriveRowType() {
    return deriveUncollectRowType(input, withOrdinality, isJsonObject, getItemAliases());
  }

  /**
   * Derives the type of the outputs of an UNNEST operator.
   *
   * @param rel Input rel
   * @param withOrdinality Whether to include ordinality in return type
   * @param isJsonObject Whether JSON fields expand to key/value pairs
   * @param itemAliases Names for the result columns
   * @return Row type of the result relation
   */
  public static RelDataType deriveUncollectRowType(
      RelNode rel, boolean withOrdinality, boolean isJsonObject, List<String> itemAliases) {
    final RelDataType type = rel.getRowType();
    assert type.isStruct() : type + " is not a struct";
    final boolean requireAlias = !itemAliases.isEmpty();
    assert !requireAlias
        || itemAliases.size() == (isJsonObject ? 2 : 1) * type.getFieldCount();
    final List<RelDataTypeField> fields = type.getFieldList();
    final RelDataTypeFactory typeFactory = rel.getCluster().getTypeFactory();
    final RelDataTypeFactory.Builder builder = typeFactory.builder();
    for (Ord<RelDataTypeField> field : Ord.zip(fields)) {
      // A struct field contributes its component type.
      final RelDataType ret;
      if (field.e.getType().isStruct()) {
        ret = field.e.getType().getComponentType();
        assert null != ret;
      } else {
        ret = field.e.getType();
      }

      if (ret.getFamily() == SqlTypeFamily.CHARACTER
              || ret.getSqlTypeName() == SqlTypeName.ANY
              || ret.getSqlTypeName() == SqlTypeName.VARIANT) {
        RelDataType jsonType = typeFactory.createSqlType(SqlTypeName.VARCHAR, 2000);

        if (isJsonObject) {
          if (requireAlias) {
            builder.add(itemAliases.get(2 * field.i), jsonType)
                .nullable(true);
            builder.add(itemAliases.get(2 * field.i + 1), jsonType)
                .nullable(true);
          } else {
            builder.add("KEY_" + field.i, jsonType).nullable(true);
            builder.add("VALUE_" + field.i, jsonType).nullable(true);
          }
        } else {
          if (requireAlias) {
            builder.add(itemAliases.get(field.i), jsonType)
                    .nullable(true);
          } else {
            builder.add(field.e.getName(), jsonType)
                    .nullable(true);
          }
        }
      } else {
        if (ret.getFamily() instanceof ArraySqlType) {
          builder.add(field.e.getName(), ((ArraySqlType) ret.getFamily()).getComponentType()).nullable(true);
        } else {
          throw new RuntimeException("Invalid operands specified");
        }
      }
    }
    if (withOrdinality) {
      builder.add("ORDINALITY", SqlTypeName.INTEGER);
    }
    return builder.build();
  }

}

//End UncollectJson.java
