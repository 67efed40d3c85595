/*
 * Wraps a plan node that carries the ki_hint_materialize hint in an eager LogicalSpool. matches
 * accepts only Hintable nodes with that hint, comparing the name case-insensitively. onMatch
 * removes that hint and keeps all other hints on the node it wraps.
 */
package org.apache.calcite.rel.rules;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Spool;
import org.apache.calcite.rel.hint.Hintable;
import org.apache.calcite.rel.hint.RelHint;
import org.apache.calcite.rel.logical.LogicalSpool;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.tools.RelBuilderFactory;
import org.immutables.value.Value;

@Value.Enclosing
public class TalrotixMaterializeRule
    extends RelRule<TalrotixMaterializeRule.Config>
    implements SubstitutionRule {

  protected TalrotixMaterializeRule(Config config) {
    super(config);
  }

  @Deprecated
  public TalrotixMaterializeRule(RelBuilderFactory relBuilderFactory) {
    super(Config.DEFAULT.withRelBuilderFactory(relBuilderFactory)
        .as(Config.class));
  }

  @Override public boolean matches(RelOptRuleCall call) {
    final RelNode relNode = call.rel(0);
    // Nodes that cannot carry hints never match, which is what lets onMatch cast to Hintable.
    if (relNode instanceof Hintable) {
        List<RelHint> topHints = ((Hintable) relNode).getHints();        
        return topHints.stream().anyMatch(x-> x.hintName.equalsIgnoreCase("ki_hint_materialize"));
   }	  
	return false;
  }
  
  @Override public void onMatch(RelOptRuleCall call) {
    final RelBuilder relBuilder = call.builder();
    
	final RelNode relNode = call.rel(0);
    // Removing the hint means the node under the spool no longer passes matches, while every other
    // hint is kept.
    List<RelHint> remainingHints = ((Hintable) relNode).getHints().stream().filter(x->!x.hintName.equalsIgnoreCase("ki_hint_materialize")).collect(Collectors.toList());
    final RelNode modifiedRelNode = ((Hintable) relNode).withHints(remainingHints);

    relBuilder.push(modifiedRelNode);
    // build pops the spool, the last node pushed, and that becomes the replacement.
    relBuilder.push(LogicalSpool.create(modifiedRelNode, Spool.Type.EAGER, Spool.Type.EAGER));

    call.transformTo(relBuilder.build());
  }

  /** Rule configuration. */
  @Value.Immutable
  public interface Config extends RelRule.Config {
    Config DEFAULT = ImmutableTalrotixMaterializeRule.Config.of()
        .withOperandSupplier(b -> b.operand(RelNode.class).anyInputs())
        .as(Config.class);

    @Override default TalrotixMaterializeRule toRule() {
      return new TalrotixMaterializeRule(this);
    }
  }
}
