/*
 * Receives the Curator client through a @WhenReady method once it is reported ready, and only logs
 * it at debug level; CuratorComponent takes an instance of this class as a constructor argument.
 */
package com.ixsadex.apollo.component;

import com.google.inject.Singleton;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.apache.curator.framework.CuratorFramework;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
@Singleton
public class CuratorDependencyComponent {
    private static final Logger LOG = LoggerFactory.getLogger(CuratorDependencyComponent.class);

    /*
        Runs once the Curator client is ready.
     */
    @WhenReady
    public void init(CuratorFramework curator) {
        LOG.debug("when ready " + curator);
    }
}
