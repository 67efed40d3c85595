/*
 * Once the service is ready, init takes a ZooKeeper-backed inter-process mutex so that one node at
 * a time runs setup, then makes sure a hidden "_system" app and a "_shared" object group exist
 * through the REST client. Each step first reads the entity: success means there is nothing to
 * create, a 404 leads to creation, and any other outcome raises a RESTError. The app step runs
 * before the group step, and a newly created group is linked to the app with an InContextOf link.
 * The Pulsar tenant and namespace check runs only on the path where the app already exists.
 */
package com.ixsadex.apollo.component;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Singleton;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.AppClientResource;
import com.ixsadex.apollo.client.resources.ObjectGroupClientResource;
import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.FusionApp;
import com.ixsadex.apollo.common.models.ObjectGroup;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.apache.pulsar.client.admin.PulsarAdmin;
import org.apache.pulsar.client.admin.PulsarAdminException;
import org.apache.pulsar.client.api.PulsarClientException;
import org.apache.pulsar.common.policies.data.TenantInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class SystemAppRegistrar {
    private static final Logger LOG = LoggerFactory.getLogger(SystemAppRegistrar.class);
    public static final String APP_NAME = "_system";
    public static final String GROUP_NAME = "_shared";
    /**
     * Immutable sets of pipeline names, each including APP_NAME.
     */
    public static final Set<String> PUBLIC_QUERY_PIPELINES = ImmutableSet.of(APP_NAME, "related-items");
    public static final Set<String> PUBLIC_INDEX_PIPELINES = ImmutableSet.of(APP_NAME, "nlp-pipeline");
    /**
     * Configuration keys read when building the Pulsar admin client and when choosing the tenant.
     */
    private static final String PULSAR_ADMIN_URL = "pulsar.admin-url";
    private static final String PULSAR_TENANT_NAME = "pulsar.tenant-name";
    /**
     * Resolves to "/core/locks/SystemAppRegistrar"; every instance contends on this same znode,
     * which is what serialises setup across nodes.
     */
    private final static String LOCK_ZNODE = "/core/locks/" + SystemAppRegistrar.class.getSimpleName();

    private final FusionClient fusionClient;
    private final LinkManager linkManager;
    private final ConfigurationComponent config;

    @Inject
    public SystemAppRegistrar(FusionClient fusionClient, LinkManager linkManager, ConfigurationComponent config) {
        this.fusionClient = fusionClient;
        this.linkManager = linkManager;
        this.config = config;
    }

    /**
     * acquire() with no arguments blocks until the lock is held. The finally frees it even when
     * either step throws, so other nodes are not left waiting. Only curatorComponent is used among
     * the parameters; the REST client and link manager come from the fields.
     */
    @WhenReady
    public void init(CuratorComponent curatorComponent, AppClientResource appResource,
                     ObjectGroupClientResource groupResource, LinkManager linkManager)
        throws Exception, RESTError {
        InterProcessSemaphoreMutex lock = new InterProcessSemaphoreMutex(curatorComponent.get(), LOCK_ZNODE);
        lock.acquire();
        try {
            createSystemApp();
            createSharedGroup();
        }
        finally {
            lock.release();
        }
    }

    /**
     * Creates the _system app if it doesn't exist
     * @throws RESTError
     */
    private void createSystemApp() throws RESTError {
        // Check if the app already exists
        FusionResponse response = fusionClient.target(AppClientResource.class).get(
            resource -> resource.getEntity(APP_NAME));

        // The namespace check runs here, before returning, so an existing app still gets its
        // tenant and namespace.
        if (response.isSuccessful()) {
            createNamespaceIfNotExists();
            LOG.info("System application already exists");
            return;
        }

        // make sure to handle only the right error (404)
        if (response.getError() == null || response.getError().httpStatus != Response.Status.NOT_FOUND) {
            // A response with no error, or with any status other than 404, counts as a failed
            // check; the original error is kept as the cause.
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General,
                                "Error while checking existence of system application  '" + APP_NAME + "' ",
                                response.getError());
        }

        FusionApp app = new FusionApp(APP_NAME, APP_NAME, "System objects");
        // The value is the string "true", not a boolean.
        app.setAdditionalProperty("hidden", "true");

        FusionResponse createResponse;
        // This try only covers exceptions thrown by the call itself; a response that comes back
        // unsuccessful is handled after the block.
        try {
            // NOTE:  We don't do any rollback if this fails.
            LOG.info("Creating System application " + APP_NAME);

            // disable related objects since we don't want to setup all the default related objects for _system app
            createResponse =
                fusionClient.target(AppClientResource.class)
                            .queryParam("relatedObjects", "false")
                            .get(
                                resource -> resource.createEntity(app));
        }
        catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General,
                                "Error while creating system application  '" + APP_NAME + "': ", e);
        }

        // A non-exception failure still aborts init, so the group step is not reached.
        if (!createResponse.isSuccessful()) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General,
                                "Error while creating system application  '" + APP_NAME + "': ",
                                createResponse.getError());
        }

    }

    /**
     * The tenant defaults to "fusion", giving the namespace "fusion/_system". A missing tenant is
     * created with no admin roles and with every cluster the admin reports as allowed. Pulsar
     * errors are only logged, so startup continues without the namespace. try-with-resources
     * closes the admin client on every path.
     */
    protected void createNamespaceIfNotExists() {
        String tenant = config.getConfiguration().getString(PULSAR_TENANT_NAME, "fusion");
        String namespace = getNamespace(tenant, APP_NAME);
        try (PulsarAdmin pulsarAdmin = getPulsarAdmin()) {

            List<String> tenants = pulsarAdmin.tenants().getTenants();
            // check tenant layer
            if(!tenants.contains(tenant)) {
                LOG.info("Created pulsar tenant '{}'", tenant);
                pulsarAdmin.tenants().createTenant(tenant,
                    new TenantInfo(Collections.emptySet(), new HashSet<>(pulsarAdmin.clusters().getClusters())));
            }
            // check namespace layer
            List<String> namespaces = pulsarAdmin.namespaces().getNamespaces(tenant);
            // create system apps namespace
            if (!namespaces.contains(namespace)) {
                LOG.info("Created pulsar namespace '{}'", namespace);
                pulsarAdmin.namespaces().createNamespace(namespace);
            }
        } catch(PulsarAdminException e) {
            LOG.error("Exception creating namespace '"+ namespace + "'", e);
        } catch (PulsarClientException pce) {
            LOG.error("Error initializing pulsar Pulsar admin", pce);
        }
    }

    protected PulsarAdmin getPulsarAdmin() throws PulsarClientException {
        String adminServiceUrl = config.getConfiguration().getString(PULSAR_ADMIN_URL, "http://localhost:8080");
        try {
            PulsarAdmin pulsarAdmin = PulsarAdmin.builder().serviceHttpUrl(adminServiceUrl).build();
            return pulsarAdmin;
        } catch (PulsarClientException pce) {
            LOG.error("Cannot initialize Pulsar Admin", pce);
            throw pce;
        }
    }

    /**
     * For example, ("fusion", "_system") gives "fusion/_system".
     */
    protected String getNamespace(String tenant, String appName) {
        return String.format("%s/%s", tenant, appName);
    }

    /**
     * Creates the _shared group if it doesn't exist
     * @throws RESTError
     */
    private void createSharedGroup() throws RESTError {
        // Check if the group already exists
        FusionResponse response = fusionClient.target(ObjectGroupClientResource.class).get(
            resource -> resource.getEntity(GROUP_NAME));

        // An existing group is not re-linked here, so the link is only added on the creation path.
        if (response.isSuccessful()) {
            LOG.info("Shared group already exists");
            return;
        }

        // make sure to handle only the right error (404)
        if (response.getError() == null || response.getError().httpStatus != Response.Status.NOT_FOUND) {
            // The same rule as for the app: only a 404 leads to creation.
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General,
                                "Error while checking existence of shared group  '" + GROUP_NAME + "' ",
                                response.getError());
        }

        // The group reuses its name as its display name.
        ObjectGroup group = ObjectGroup.newSystemGroup(
            GROUP_NAME,
            GROUP_NAME,
            "System objects that could be added to customer apps");

        FusionResponse createResponse;
        try {
            // NOTE:  We don't do any rollback if this fails.
            LOG.info("Creating Shared group " + GROUP_NAME);
            createResponse =
                fusionClient.target(ObjectGroupClientResource.class).get(
                    resource -> resource.createEntity(group));


            // The link is added only after a successful create. An exception from the link manager
            // falls into the catch below and is wrapped, even though the group already exists.
            if (createResponse.isSuccessful()) {
                linkManager.addLinkIfNotExists(FusionResource.group(GROUP_NAME), FusionResource.app(APP_NAME),
                                               LinkType.InContextOf);
            }
        }
        catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General,
                                "Error while creating shared group  '" + GROUP_NAME + "': ", e);
        }

        // A create that returns an error without throwing is turned into a RESTError here, after
        // the try block.
        if (!createResponse.isSuccessful()) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General,
                                "Error while creating shared group  '" + GROUP_NAME + "': ",
                                createResponse.getError());
        }

    }
}
