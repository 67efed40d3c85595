/*
 * JAX-RS writer for entities of clazz and its subtypes. Each entity is converted by the mapper
 * into a clazz value, which is handed to the redactor and then written as JSON to the response
 * stream.
 */
package com.ixsadex.apollo.rest.providers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;

/**
 * Writes entities of a type as JSON with their secrets redacted; the entity itself is left as it is
 */
public class RedactingMessageBodyWriter<T> implements MessageBodyWriter<T> {
  private final MessageBodyRedactor<T> redactor;
  private final Class<T> clazz;
  private final ObjectMapper mapper;

  public RedactingMessageBodyWriter(final MessageBodyRedactor<T> redactor, final Class<T> clazz, final ObjectMapper mapper) {
    this.redactor = redactor;
    this.clazz = clazz;
    this.mapper = mapper;
  }

  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // Subclasses match too, so one writer covers a whole type hierarchy; the media type is not
    // checked.
    return clazz.isAssignableFrom(type);
  }

  @Override
  public void writeTo(T entity, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                      MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
    // The redactor sees only this converted value, and that redacted value is what gets written.
    final T copy = mapper.convertValue(entity, clazz);
    redactor.redactEntity(copy);
    // AUTO_CLOSE_TARGET is off so the entity stream stays open; the JAX-RS runtime owns that
    // stream and closes it.
    mapper.writer().without(JsonGenerator.Feature.AUTO_CLOSE_TARGET).writeValue(entityStream, copy);
  }
}
