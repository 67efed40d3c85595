/*
 * Serializes a ThreadDump into a JAX-RS response body and leaves the byte format to a subclass
 * through writeThreadDump. The runtime checks isWriteable, may call getSize, and then calls
 * writeTo. getSize renders the whole dump into a throwaway in-memory buffer only to count its
 * bytes, so one response can render a dump twice.
 */
package com.ixsadex.apollo.rest;

import com.ixsadex.apollo.client.resources.SystemClientResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;

/**
 * Base class for writing ThreadDumps as REST responses.
 */
public abstract class AbstractThreadDumpWriter implements MessageBodyWriter<SystemClientResource.ThreadDump> {

  @Override
  public boolean isWriteable(Class<?> type, Type type1, Annotation[] antns, MediaType mt) {
    return SystemClientResource.ThreadDump.class.isAssignableFrom(type);
  }

  @Override
  public long getSize(SystemClientResource.ThreadDump t, Class<?> type, Type type1, Annotation[] antns, MediaType mt) {
    if (t == null) return 0;

    // The byte count comes from a full render. A null dump reports 0, and writeTo then writes
    // nothing, so the two stay consistent.
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    writeThreadDump(t, os);
    return os.size();
  }

  @Override
  public void writeTo(SystemClientResource.ThreadDump t,
                      Class<?> type,
                      Type type1,
                      Annotation[] antns,
                      MediaType mt,
                      MultivaluedMap<String, Object> mm,
                      OutputStream os) throws IOException, WebApplicationException {
    if (t != null) {
      writeThreadDump(t, os);
    }
  }

  /**
   * Implementations write the complete encoding to os. getSize and writeTo both call this, so the
   * length reported by getSize matches the body only if each call produces the same bytes.
   */
  protected abstract void writeThreadDump(SystemClientResource.ThreadDump t, OutputStream os);
}
