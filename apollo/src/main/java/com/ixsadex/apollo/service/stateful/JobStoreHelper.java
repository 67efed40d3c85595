/*
 * Adds and removes job ids in the store shared per service name through the factory. Each id is
 * stored with this resource instance's URI as its value.
 */
package com.ixsadex.apollo.service.stateful;

import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemStore;

public class JobStoreHelper {

    private final String jobStoreUri;
    private ItemStore<String> jobStore;

    public JobStoreHelper(
            String serviceName,
            Class<? extends AbstractResource> resourceClass,
            ServiceInstanceFactory serviceFactory,
            StatefulJobStoreFactory jobStoreFactory
    ){
        this.jobStoreUri = serviceFactory.getUri(resourceClass);
        this.jobStore = jobStoreFactory.createJobStore(serviceName);
    }

    public void addJob(String id){
        this.jobStore.putItem(id, jobStoreUri);
    }

    public void deleteJob(String id){
        this.jobStore.deleteItem(id);
    }

    public void deleteAllJobs(){
        this.jobStore.deleteAllItems();
    }
}
