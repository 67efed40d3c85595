/*
 * Registers a weekly service-call task, "delete-old-system-metrics", that posts a Solr
 * delete-by-query to the system_monitor update URL. Registration runs through the base registrar
 * when init, marked @WhenReady, is called.
 */
package com.ixsadex.apollo.jobs;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.resources.TaskClientResource;
import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.ConfigCallParams;
import com.ixsadex.apollo.common.models.Task;
import com.ixsadex.apollo.common.models.jobs.config.CronTrigger;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.SystemMonitorCollectionRegistrar;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Collections;

import javax.inject.Inject;

@AutoBindSingleton
public class SystemMonitorCleanupTaskRegistrar extends AbstractTaskJobRegistrar {

    private final ConfigurationComponent config;

    @Inject
    public SystemMonitorCleanupTaskRegistrar(FusionClient fusionClient, ConfigurationComponent config) {
        super(fusionClient);
        this.config = config;
    }

    @WhenReady
    public void init(SystemMonitorCollectionRegistrar collectionRegistrar,
                     CuratorComponent curatorComponent,
                     TaskClientResource taskClientResource,
                     JobClientResource jobClientResource,
                     LinkManager linkManager) throws Exception {
        register(curatorComponent, taskClientResource, jobClientResource, linkManager);
    }

    @Override
    protected TaskAndTrigger getConf() {

        // The XML body is a Solr update that deletes documents whose timestamp_tdt lies more than
        // 30 days before NOW at run time, then commits. The wt=json parameter requests a JSON
        // response.
        ConfigCallParams solrDeleteCall = new ConfigCallParams(
                "solr://system_monitor/update", CallMethod.POST,
                Collections.singletonMap("wt","json"), Collections.EMPTY_MAP,
                "<root><delete><query>timestamp_tdt:[* TO NOW-30DAYS]</query></delete><commit /></root>");

        // Cron "0 26 4 ? * SUN" fires at 04:26:00 each Sunday, six minutes after the system-log
        // cleanup at 04:20. The always-true condition means creation depends only on the task not
        // existing yet.
        return new TaskAndTrigger(
                new Task.ServiceCallTask("delete-old-system-metrics", solrDeleteCall),
                new CronTrigger(true, "0 26 4 ? * SUN"),
                () -> true
        );
    }
}
