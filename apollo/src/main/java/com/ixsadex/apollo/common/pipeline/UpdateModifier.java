package com.ixsadex.apollo.common.pipeline;

/**
 * Solr atomic update modifiers; a field's hint "modifier_&lt;name&gt;" asks for an atomic update of the
 * field with that modifier.
 */
public enum UpdateModifier {
  SET("set"), ADD("add"), ADD_DISTINCT("add-distinct"), REMOVE("remove"), REMOVE_REGEX("removeregex"), INC("inc");

  public static final String HINT_PREFIX = "modifier_";

  private final String name;

  UpdateModifier(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String getHint() {
    return HINT_PREFIX + name;
  }

  /** @throws IllegalArgumentException if the hint names no modifier */
  public static UpdateModifier fromHint(String hint) {
    for (UpdateModifier modifier : values()) {
      if (modifier.getHint().equals(hint)) {
        return modifier;
      }
    }
    throw new IllegalArgumentException("Unknown update modifier hint: " + hint);
  }
}
