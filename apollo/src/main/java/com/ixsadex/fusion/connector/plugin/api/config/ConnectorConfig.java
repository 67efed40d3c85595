package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;

/**
 * The configuration of a datasource: its id, connector type, target collection, the system
 * settings every connector shares and the connector's own properties.
 *
 * @param <T> the model of the connector's own properties
 */
public interface ConnectorConfig<T extends Model> extends Model {

  String id();

  String type();

  String collectionId();

  CoreConfig coreProperties();

  T properties();
}
