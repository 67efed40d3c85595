package com.ixsadex.apollo.component.auth;

import javax.security.auth.login.Configuration;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.impl.CloudSolrClient;

// TODO: move to commmons
public class ZookeeperKerberosLogin {

  public synchronized static void zkKerberosConnect(SolrClient client, Configuration user) {
    if (!(client instanceof CloudSolrClient)) {
      // not zk client
      return;
    }

    // Temporarily install the given JAAS configuration so the ZooKeeper connection is made with it,
    // then restore the previous system configuration.
    Configuration systemConf = Configuration.getConfiguration();
    Configuration.setConfiguration(user);

    try {
      ((CloudSolrClient) client).connect();
    } finally {
      if (systemConf == null) {
        System.clearProperty("java.security.auth.login.config"); // no previous configuration to restore
      } else {
        Configuration.setConfiguration(systemConf);
      }
    }
  }
}
