/*
 * Sets or resets the schedule of one job on the "jobs" service, addressed by its resource name
 * under /jobs/{resource}/schedule.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.jobs.config.JobConfig;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Schedules of the jobs of the job service; a job is named by its resource (e.g. "task:cleanup").
 */
@ServiceName("jobs")
@Path("/jobs")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface JobClientResource extends AbstractClientResource {

  /**
   * PUT sends the JobConfig and answers a JobConfig; validate is a primitive, so it is false
   * unless the caller passes true.
   */
  @PUT
  @Path("{resource}/schedule")
  JobConfig setJobConfig(@PathParam("resource") String resource, JobConfig jobConfig, @QueryParam("validate") boolean validate) throws RESTError;

  /**
   * DELETE on the same schedule path, with no body.
   */
  @DELETE
  @Path("{resource}/schedule")
  void resetJobConfig(@PathParam("resource") String resource) throws RESTError;
}
