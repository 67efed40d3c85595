/*
 * Creates and owns the application's single Curator ZooKeeper client. The constructor builds the
 * client from CuratorConfiguration values with an instrumented retry policy, adds a listener that
 * counts connection state changes in the metric registry, starts the client and waits up to the
 * startup timeout for a connection. On success it reports both the client and itself ready to the
 * DependencyManager; on failure it closes the client and throws, which aborts construction. It
 * hands out the client as a Provider and closes it on shutdown or close.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.ApolloCuratorFrameworkFactory;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.startup.DependencyManager;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Provider;

import org.apache.curator.RetrySleeper;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.BoundedExponentialBackoffRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
@Singleton
public class CuratorComponent implements Provider<CuratorFramework>, Closeable
{
    private static final Logger LOG = LoggerFactory.getLogger(CuratorComponent.class);
    private final CuratorFramework curator;
    private final CuratorConfiguration configuration;

    @Inject
    public CuratorComponent(DependencyManager dependencyManager,
                            CuratorConfiguration configuration,
                            MetricRegistry metricRegistry,
                            InstrumentedBoundedExponentialBackoffRetry retryPolicy,
                            CuratorDependencyComponent curatorDependencyComponent) {
        this.configuration = configuration;

        LOG.info("Initializing Curator using connect string " + configuration.zkConnect.get() + " and namespace "
                + configuration.namespace.get());
        this.curator = ApolloCuratorFrameworkFactory.newClient(
                configuration.zkConnect.get(),
                configuration.namespace.get(),
                configuration.sessionTimeoutMs.get(),
                configuration.connectTimeoutMs.get(),
                retryPolicy);

        curator.getConnectionStateListenable().addListener(new ConnectionStateListener() {
            @Override
            public void stateChanged(CuratorFramework client, ConnectionState newState) {
                LOG.info("CuratorComponent changed state to {}", newState);
                // One counter per state, named from the lowercased enum name, for example
                // "curator.state.connected" or "curator.state.lost".
                metricRegistry.counter("curator.state." + newState.toString().toLowerCase()).inc();
            }
        });

        LOG.debug("Starting " + curator);
        curator.start();

        // fail startup if ZooKeeper can't be reached within the configured startup timeout
        boolean ready;
        try {
            // Integer division means the log shows whole seconds, so a value of 15500 ms is logged
            // as 15.
            LOG.info("Waiting {} seconds for zk connection", configuration.startupConnectMs.get()/1000);
            ready = curator.blockUntilConnected(configuration.startupConnectMs.get(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LOG.warn("Interrupted curator.blockUntilConnected");
            // An interruption counts as not connected, so construction fails in the branch below.
            ready = false;
        }

        if (ready) {
            LOG.info("zk connection acquired");
            // Readiness is reported only after a connection exists, with the client first and then
            // this component.
            dependencyManager.isReady(curator);
            dependencyManager.isReady(this);
        } else {
            LOG.error("Zookeeper is not available");
            // The client was already started, so it is closed before the exception to release it
            // when construction fails.
            curator.close();
            throw new IllegalStateException("Zookeeper is not available");
        }
    }

    @Override
    public CuratorFramework get()
    {
        return curator;
    }

    public String getZkConnect() {
        return configuration.zkConnect.get();
    }

    public String getNamespace() {
        return configuration.namespace.get();
    }


    @PreDestroy
    public void shutdown()
    {
        LOG.debug("Shutting down " + curator);
        if (null != curator)
            curator.close();
    }

    @Override
    public void close() throws IOException {
        shutdown();
    }

    static class InstrumentedBoundedExponentialBackoffRetry extends BoundedExponentialBackoffRetry {
        private final MetricRegistry metricRegistry;

        @Inject
        public InstrumentedBoundedExponentialBackoffRetry(CuratorConfiguration curatorConfiguration, MetricRegistry metricRegistry) {
            // Sleeps grow exponentially from the base, are capped at the maximum sleep, and stop
            // after the configured number of retries.
            super(curatorConfiguration.baseSleepMs.get(), curatorConfiguration.maxSleepMs.get(), curatorConfiguration.maxRetries.get());
            this.metricRegistry = metricRegistry;
        }

        /*
            Gets injected into ApolloCuratorFrameworkFactory.newClient so that we can get a metric for retries
         */
        @Override
        public boolean allowRetry(int retryCount, long elapsedTimeMs, RetrySleeper sleeper) {
            boolean shouldRetry = super.allowRetry(retryCount, elapsedTimeMs, sleeper);
            // if we can retry, increment the retry counter
            if (shouldRetry) {
                metricRegistry.counter("curator.op.retry").inc();
            } else {
                metricRegistry.counter("curator.op.fail").inc();
            }
            return shouldRetry;
        }
    }
}
