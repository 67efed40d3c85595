/*
 * Runs one Curator leader election per service name under /core/leaders/. The first registration
 * creates and starts the latch; later registrations only attach listeners. Lookup and registration
 * are synchronized on this object.
 */
package com.ixsadex.apollo.service.stateful;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.apache.curator.framework.recipes.leader.LeaderLatch;
import org.apache.curator.framework.recipes.leader.LeaderLatchListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a leader latch per service and manages the leader election for it.
 */
@Singleton
public class RedirectDispatcherLeaders implements Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(RedirectDispatcherLeaders.class);
    private static final String LEADER_PATH = "/core/leaders/";

    private final Map<String, LeaderLatch> leaderLatches = new HashMap<String, LeaderLatch>();
    private final CuratorComponent curatorComponent;

    @Inject
    public RedirectDispatcherLeaders(CuratorComponent curatorComponent) {
        this.curatorComponent = curatorComponent;
    }

    /**
     * Returns null for a service that was never registered.
     */
    public synchronized LeaderLatch getLeaderLatch(String service) {
        return leaderLatches.get(service);
    }

    /**
     * The redirectUri becomes this node's participant id, but only on the first registration for a
     * service; later calls just add a listener and ignore their URI. The latch is stored only
     * after start succeeds, so a failing start leaves no entry.
     */
    public synchronized void registerLeaderRedirection(String service, String redirectUri, LeaderLatchListener listener) throws Exception {
        LeaderLatch leaderLatch = leaderLatches.get(service);

        if ( leaderLatch != null ) {
            leaderLatch.addListener(listener);
        } else {
            LOG.info("Starting leader election process for " + service + " with id  " + redirectUri);
            leaderLatch = new LeaderLatch(curatorComponent.get(), LEADER_PATH + service, redirectUri);
            leaderLatch.addListener(listener);
            leaderLatch.start();
            leaderLatches.put(service, leaderLatch);
        }
    }

    @PreDestroy
    @Override
    public void close() {
        for ( LeaderLatch leaderLatch : leaderLatches.values() ) {
            try {
                leaderLatch.close();
            } catch ( IOException e ) {
                // Logs a close failure without the exception itself and goes on closing the
                // remaining latches.
                LOG.warn("Error while closing latch " + leaderLatch);
            }
        }
    }
}
