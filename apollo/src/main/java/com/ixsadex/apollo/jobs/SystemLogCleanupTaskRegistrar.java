/*
 * Registers, through the base registrar, a weekly cleanup task with id "delete-old-system-logs"
 * that targets "system_logs". Governator binds it as a singleton, and init, marked @WhenReady,
 * passes the injected resources on to register.
 */
package com.ixsadex.apollo.jobs;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.resources.TaskClientResource;
import com.ixsadex.apollo.common.models.Task;
import com.ixsadex.apollo.common.models.jobs.config.CronTrigger;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.SystemLogCollectionRegistrar;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.inject.Inject;

@AutoBindSingleton
public class SystemLogCleanupTaskRegistrar extends AbstractTaskJobRegistrar {

    private final ConfigurationComponent config;

    @Inject
    public SystemLogCleanupTaskRegistrar(FusionClient fusionClient, ConfigurationComponent config) {
        super(fusionClient);
        this.config = config;
    }

    @WhenReady
    public void init(SystemLogCollectionRegistrar collectionRegistrar,
                     CuratorComponent curatorComponent,
                     TaskClientResource taskClientResource,
                     JobClientResource jobClientResource,
                     LinkManager linkManager) throws Exception {
        // The lock path comes from this class, so it does not contend with other registrar
        // subclasses.
        register(curatorComponent, taskClientResource, jobClientResource, linkManager);
    }

    @Override
    protected TaskAndTrigger getConf() {
        // The Quartz-style cron "0 20 4 ? * SUN" fires at 04:20:00 every Sunday. The condition
        // always returns true, so the task is created whenever no task with its id exists.
        return new TaskAndTrigger(
                new Task.SystemLogsCleanupTask("delete-old-system-logs", "system_logs", 30),
                new CronTrigger(true, "0 20 4 ? * SUN"),
                () -> true
        );
    }
}
