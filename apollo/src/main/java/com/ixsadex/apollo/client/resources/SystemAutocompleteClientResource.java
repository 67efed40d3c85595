package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.AutocompleteConstants;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.AutocompleteDocument;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The documents of the system autocomplete collection, which describe the objects of the system.
 */
@ServiceName(AutocompleteConstants.SERVICE_NAME)
@Path(AutocompleteConstants.API_PATH)
public interface SystemAutocompleteClientResource extends AbstractClientResource {

  @POST
  @Path("docs")
  @Consumes(MediaType.APPLICATION_JSON)
  Response addAutocompleteDoc(@QueryParam("commit") boolean commit, List<AutocompleteDocument> docs) throws RESTError;

  /**
   * Deletes the documents of one object, given by its canonical name.
   */
  @DELETE
  @Path("docs")
  Response deleteDocs(@QueryParam("commit") boolean commit, @QueryParam("resource") String resource) throws RESTError;
}
