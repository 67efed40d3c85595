/*
 * Adapts the store package's EphemeralItemStore to the component lifecycle: the readiness hook
 * swaps in the Curator client from CuratorComponent, and close runs on container shutdown.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReader;
import com.ixsadex.apollo.store.ItemWriter;

import java.io.IOException;

import javax.annotation.PreDestroy;

import org.apache.curator.framework.CuratorFramework;

public class EphemeralItemStore<T> extends com.ixsadex.apollo.store.EphemeralItemStore<T> {

  public EphemeralItemStore(CuratorFramework curator, MetricRegistry metricRegistry,
                            String storePath, ItemReader itemReader, ItemWriter itemWriter) {
    super(curator, metricRegistry, storePath, itemReader, itemWriter);
  }

  @WhenReady
  public void init(CuratorComponent curator) {
    // Overwrites the inherited client given to the constructor with the one CuratorComponent holds
    // once it is ready.
    this.curatorFramework = curator.get();
  }

  @Override
  @PreDestroy
  public void close() throws IOException {
    super.close();
  }
}
