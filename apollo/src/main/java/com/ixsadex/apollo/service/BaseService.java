/*
 * Registers the application's core REST resources as service-discovery instances. The constructor
 * only hands the shared registry, configuration, history store and instance factory to
 * AbstractService. getServiceInstances turns a fixed list of resource classes into one
 * ServiceInstance each, using the given factory.
 */
package com.ixsadex.apollo.service;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.AppResource;
import com.ixsadex.apollo.resources.ConfigurationResource;
import com.ixsadex.apollo.resources.HistoryResource;
import com.ixsadex.apollo.resources.IntrospectionResource;
import com.ixsadex.apollo.resources.NodesResource;
import com.ixsadex.apollo.resources.ObjectGroupResource;
import com.ixsadex.apollo.resources.RegistrationResource;
import com.ixsadex.apollo.resources.SearchClusterResource;
import com.ixsadex.apollo.resources.SolrAdminProxyResource;
import com.ixsadex.apollo.resources.SolrProxyResource;
import com.ixsadex.apollo.resources.SystemResource;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

@AutoBindSingleton
public class BaseService extends AbstractService {

  @Inject
  protected BaseService(CuratorServiceRegistryComponent serviceRegistry, ConfigurationComponent config,
                     HistoryStore historyStore, ServiceInstanceFactory serviceFactory) throws Exception {
    super(serviceRegistry, config, historyStore, serviceFactory);
  }

  @Override
  protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception {
    return Sets.newHashSet(
        serviceFactory.create(ConfigurationResource.class),
        serviceFactory.create(HistoryResource.class),
        serviceFactory.create(IntrospectionResource.class),
        serviceFactory.create(NodesResource.class),
        serviceFactory.create(RegistrationResource.class),
        serviceFactory.create(SearchClusterResource.class),
        serviceFactory.create(SolrAdminProxyResource.class),
        serviceFactory.create(SolrProxyResource.class),
        serviceFactory.create(SystemResource.class),
        serviceFactory.create(ObjectGroupResource.class),
        serviceFactory.create(AppResource.class)
    );
  }
}
