/*
 * Makes a SchemaProcessor bound to the given visitor.
 */
package com.ixsadex.apollo.pipeline.schema;

public interface SchemaProcessorFactory {

  SchemaProcessor create(SchemaProcessor.Visitor visitor);
}
