/*
 * Base for registering one scheduled task at startup, with the task, its time-based trigger and a
 * creation condition supplied by a subclass through getConf(). register stores the client
 * resources, then runs registerJob under a Curator ZooKeeper mutex, so processes sharing ZooKeeper
 * register a given subclass's task one at a time. registerJob lists existing tasks with
 * hidden=true and acts only when no task has the same id and the condition holds. It then creates
 * the task, links it into the "_shared" group and stores a job config holding the trigger.
 */
package com.ixsadex.apollo.jobs;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.resources.TaskClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Task;
import com.ixsadex.apollo.common.models.jobs.config.JobConfig;
import com.ixsadex.apollo.common.models.jobs.config.TimeBasedTrigger;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTaskJobRegistrar {

    private final Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * Class.toString() makes this, for example, "/core/locks/class
     * com.ixsadex.apollo.jobs.SystemLogCleanupTaskRegistrar", so each subclass has its own lock.
     */
    private final String lock_znode = "/core/locks/" + getClass();

    private final FusionClient fusionClient;
    /**
     * Set by register before any use, and null until then.
     */
    private TaskClientResource taskClientResource;
    private JobClientResource jobClientResource;
    private CuratorComponent curatorComponent;
    private LinkManager linkManager;

    public static class TaskAndTrigger {
        public final Task task;
        public final TimeBasedTrigger trigger;
        /**
         * Consulted only when no task with the same id exists yet.
         */
        public final Supplier<Boolean> shouldCreate;

        public TaskAndTrigger(Task task, TimeBasedTrigger trigger, Supplier<Boolean> shouldCreate) {
            this.task = task;
            this.trigger = trigger;
            this.shouldCreate = shouldCreate;
        }
    }

    /**
     * Return a task and a trigger that will be used to register the task
     */
    protected abstract TaskAndTrigger getConf();

    public AbstractTaskJobRegistrar(FusionClient fusionClient){
        this.fusionClient = fusionClient;
    }

    protected void register(CuratorComponent curatorComponent,
                            TaskClientResource taskClientResource,
                            JobClientResource jobClientResource,
                            LinkManager linkManager) throws Exception {
        // These must be stored first, since inLock and registerJob read them.
        this.curatorComponent = curatorComponent;
        this.taskClientResource = taskClientResource;
        this.jobClientResource = jobClientResource;
        this.linkManager = linkManager;

        inLock(this::registerJob);

    }

    private void inLock(Callable<Void> callable) throws Exception {
        // A new, non-reentrant mutex is created on each call, on this class's znode.
        InterProcessSemaphoreMutex lock = new InterProcessSemaphoreMutex(curatorComponent.get(), lock_znode);

        // If acquiring fails, the failure is only logged and the callable still runs without the
        // lock.
        try {
            lock.acquire();
        } catch (Exception e) {
            LOG.warn("Could not acquire Zk lock", e);
        }
        try {
            callable.call();
        } finally {
            // A failed release, including one after a failed acquire, is logged rather than
            // thrown, so the callable's own exception is the one that propagates.
            try {
                lock.release();
            } catch (Exception e) {
                LOG.warn("Could not release Zk lock", e);
            }
        }
    }

    private Void registerJob() throws Exception {

        TaskAndTrigger conf = getConf();

        try {
            boolean exists = fusionClient.target(TaskClientResource.class)
                    .queryParam("hidden", "true")
                    .get(r -> r.getAllEntities())
                    .orThrow()
                    .stream()
                    .anyMatch(task -> task.getId().equals(conf.task.getId()));
            if (exists) {
                LOG.info("Task '" + conf.task.getId() + "' already exists. Not registering");
                return null;
            } else if (getConf().shouldCreate.get()) {
                LOG.info("Registering task " + conf.task.getId() + " and its job schedule " + conf.trigger);
                // Steps run in order and are not undone: a RESTError from the link or job call
                // leaves the created task in place.
                taskClientResource.createEntity(conf.task);
                linkManager.addLinkIfNotExists(FusionResource.task(conf.task.getId()), FusionResource.group("_shared"), LinkType.IsPartOf);
                FusionResource resource = FusionResource.task(conf.task.getId());
                JobConfig jobConfig = JobConfig.createJobConfig(resource, true, Collections.singletonList(conf.trigger));
                jobClientResource.setJobConfig(resource.getSimpleName(), jobConfig, true);
            } else {
                LOG.info("Not creating task " + conf.task.getId() + " because its condition returned false");
            }

            return null;
        } catch (RESTError restError) {
            // Only RESTError is wrapped, with the task id and trigger; other exceptions pass
            // through unchanged.
            throw new Exception("Could not register task " + conf.task.getId() +" and its job schedule " + conf.trigger, restError);
        }
    }
}
