/*
 * Answers GET on the root path with the fixed string "ok" as JSON, which shows that the
 * application is serving requests.
 */
package com.ixsadex.apollo.resources;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/")
public class RootResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String ok() {
        return "ok";
    }

}
