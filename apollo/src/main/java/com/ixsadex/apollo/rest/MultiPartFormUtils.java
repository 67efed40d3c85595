/*
 * Extracts the single uploaded file from a multipart form as an InputStream. A null form, an empty
 * form, or a form with more than one part is rejected with a 400 RESTError, so callers receive
 * either a stream or a client error.
 */
package com.ixsadex.apollo.rest;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;

import java.io.InputStream;

import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

public class MultiPartFormUtils {

  public static InputStream getInputStream(FormDataMultiPart form) throws RESTError {
    if (form == null) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Expected form data as input");
    }

    if (form.getBodyParts().size() == 0) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Could not find file in a multipart request");
    }

    if (form.getBodyParts().size() > 1) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Multipart request should have only one part (file document)");
    }

    // The cast requires the only part to be a form-data part. getValueAs then converts that part's
    // entity into a stream.
    FormDataBodyPart bp = (FormDataBodyPart) form.getBodyParts().get(0);
    return bp.getValueAs(InputStream.class);
  }
}
