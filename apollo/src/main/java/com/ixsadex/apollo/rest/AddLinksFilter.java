/*
 * Response filter that attaches a "links" list to an Entity response body before it is serialized.
 * filter passes the entity and the request's query parameters to doFilter. doFilter decides from
 * the links parameter whether to look up links through the injected LinkManager, converting each
 * one with LinkView.of. Lookup failures are logged, and the response goes out without links.
 */
package com.ixsadex.apollo.rest;

import com.ixsadex.apollo.common.models.ObjectGroup;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkView;
import com.ixsadex.apollo.names.FusionResource;

import java.io.IOException;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class AddLinksFilter implements ContainerResponseFilter {
  private static final Logger LOG = LoggerFactory.getLogger(AddLinksFilter.class);

  public static final String LINKS = "links";

  private final LinkManager linkManager;

  @Inject
  AddLinksFilter(final LinkManager linkManager) {
    this.linkManager = linkManager;
  }

  @Override
  public void filter(final ContainerRequestContext request, final ContainerResponseContext response) throws IOException {
    // Empty responses, such as 204, have no entity to decorate.
    if (response != null && response.getEntity() != null) {
      doFilter(response.getEntity(), request.getUriInfo().getQueryParameters());
    }
  }

  // the internal method that is used here so tests can call this directly
  void doFilter(Object o, MultivaluedMap<String, String> queryParameters) {
    // Only Entity types have an additional-properties map to carry the links, so any other body
    // passes through unchanged.
    if (Entity.class.isAssignableFrom(o.getClass())) {
      // add the links property

      // only add links if we're specifically asked to do so, or default to true for ObjectGroup
      String links = queryParameters.getFirst(LINKS);
      boolean addLinks;
      // Boolean.parseBoolean accepts only "true", ignoring case. So ?links=TRUE adds links, while
      // ?links=yes or ?links=false turns them off even for an ObjectGroup. Without the parameter,
      // only ObjectGroup instances get links.
      if (links != null) {
        addLinks = Boolean.parseBoolean(links);
      } else {
        addLinks = ObjectGroup.class.isAssignableFrom(o.getClass());
      }

      if (addLinks) {
        FusionResource res = FusionResource.of((Entity) o);

        try {
          Map<String, Object> additionalProperties = ((Entity) o).getAdditionalProperties();
          // This writes into the entity's own property map, so the links are serialized with the
          // body. A map that rejects put throws UnsupportedOperationException, which is caught
          // first and logged only at debug level.
          additionalProperties.put(LINKS, linkManager.getLinksInvolving(res).map(LinkView::of).collect(Collectors.toList()));
        } catch (UnsupportedOperationException e) {
          LOG.debug("Could not add links, not supported", e);
        } catch (Exception e) {
          LOG.error("Could not add links", e);
        }
      }
    }
  }
}
