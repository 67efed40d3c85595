/*
 * Builds Apache Curator ZooKeeper clients with either default or caller-supplied timeouts and an
 * optional namespace. Each built client is passed to CloseableRegistry before it is returned. The
 * short form only fills in 60000 ms session and 15000 ms connect timeouts, and neither form starts
 * the client.
 */
package com.ixsadex.apollo.common;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;

public class ApolloCuratorFrameworkFactory {

    public static CuratorFramework newClient(String connectString, String namespace, RetryPolicy retryPolicy) {
        return newClient(connectString, namespace, 60000, 15000, retryPolicy);
    }

    public static CuratorFramework newClient(String connectString, String namespace, int sessionTimeoutMs, int connectTimeoutMs, RetryPolicy retryPolicy) {
        CuratorFrameworkFactory.Builder cfb = CuratorFrameworkFactory.builder()
                .connectString(connectString)
                .sessionTimeoutMs(sessionTimeoutMs)
                .connectionTimeoutMs(connectTimeoutMs)
                .retryPolicy(retryPolicy);

        // A null namespace leaves the builder without one, so paths are used as given rather than
        // prefixed.
        if (namespace != null) {
            cfb = cfb.namespace(namespace);
        }

        CuratorFramework cf = cfb.build();
        CloseableRegistry.register(cf);
        return cf;
    }
}
