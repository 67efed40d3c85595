/*
 * Creates a new SchemaProcessor for each visitor, so each one gets its own empty schema cache.
 */
package com.ixsadex.apollo.pipeline.schema;

public class DefaultSchemaProcessorFactory implements SchemaProcessorFactory {

  @Override
  public SchemaProcessor create(SchemaProcessor.Visitor visitor) {
    return new SchemaProcessor(visitor);
  }
}
