/*
 * Builds one schema processor around a RedactingSchemaVisitor from a SchemaProcessorFactory, then
 * runs each entity passed to redactEntity through it. The stored class is only exposed to
 * subclasses. The nested SearchCluster subclass fixes T and uses the default factory.
 */
package com.ixsadex.apollo.rest.providers;

import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.pipeline.schema.DefaultSchemaProcessorFactory;
import com.ixsadex.apollo.pipeline.schema.RedactingSchemaVisitor;
import com.ixsadex.apollo.pipeline.schema.SchemaProcessor;
import com.ixsadex.apollo.pipeline.schema.SchemaProcessorFactory;

public class DefaultMessageBodyRedactor<T> implements MessageBodyRedactor<T> {
  private final SchemaProcessor processor;
  private final Class<T> clazz;

  protected DefaultMessageBodyRedactor(final Class<T> clazz) {
    this(clazz, new DefaultSchemaProcessorFactory());
  }

  protected DefaultMessageBodyRedactor(final Class<T> clazz, SchemaProcessorFactory schemaProcessorFactory) {
    // The factory is called once here, so a single processor serves every redactEntity call on
    // this instance.
    processor = schemaProcessorFactory.create(new RedactingSchemaVisitor());
    this.clazz = clazz;
  }

  protected Class<T> getClazz() {
    return clazz;
  }

  protected SchemaProcessor getRedactingProcessor() {
    return processor;
  }

  @Override
  public void redactEntity(final T entity) {
    processor.process(entity);
  }

  public static class SearchClusterMessageBodyRedactor extends DefaultMessageBodyRedactor<SearchCluster> {
    protected SearchClusterMessageBodyRedactor() {
      super(SearchCluster.class);
    }
  }
}
