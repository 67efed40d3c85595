package com.ixsadex.fusion.schema;

import java.util.Map;

/**
 * A configuration model: an interface whose methods read the properties of the data it is
 * generated from (see {@link ModelGenerator}).
 */
public interface Model {

  /**
   * @return the data of the model, by property name
   */
  Map<String, Object> _data();
}
