/*
 * Job-store factory registered as a singleton, handing the parent the Curator client taken from
 * CuratorComponent at construction; its ready hook only logs.
 */
package com.ixsadex.apollo.service.stateful;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.startup.WhenReady;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class StatefulJobStoreFactory extends DefaultStatefulJobStoreFactory {
  private static final Logger LOG = LoggerFactory.getLogger(StatefulJobStoreFactory.class);

  @Inject
  public StatefulJobStoreFactory(ObjectMapper mapper,
                                 MetricRegistry metricRegistry,
                                 CuratorComponent curator)
  {
    super(mapper, metricRegistry, curator.get());
  }

  @WhenReady
  public void init(CuratorComponent curator) {
    LOG.info("initializing");
  }
}
