/*
 * Keeps a Pulsar namespace named tenant/target either present or absent, as the constraint's
 * action asks, using an admin client that is built lazily. The constructor, trySolve and getState
 * each call initializePulsarAdmin first, so a client that failed to build is retried on every
 * call. While the client is still null, both methods report UNSATISFIED. The tenant is read from
 * configuration on each call and defaults to fusion. trySolve checks what already exists before it
 * changes anything, while getState only reads the namespace list and maps presence against the
 * action.
 */
package com.ixsadex.apollo.orchestrator.solvers;

import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintState;
import com.ixsadex.apollo.orchestrator.constraints.PulsarNamespaceConstraint;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.inject.Inject;

import org.apache.pulsar.client.admin.PulsarAdmin;
import org.apache.pulsar.client.admin.PulsarAdminException;
import org.apache.pulsar.client.api.PulsarClientException;
import org.apache.pulsar.common.policies.data.TenantInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PulsarNamespaceConstraintSolver implements Solver<PulsarNamespaceConstraint> {

  private static final Logger LOG = LoggerFactory.getLogger(PulsarNamespaceConstraintSolver.class);

  private static final String PULSAR_ADMIN_URL = "pulsar.admin-url";
  private static final String PULSAR_TENANT_NAME = "pulsar.tenant-name";

  /**
   * Null until a build succeeds; once set, the client is reused for the life of the solver and
   * never rebuilt.
   */
  private PulsarAdmin pulsarAdmin;

  private final ConfigurationComponent configurationComponent;

  @Inject
  PulsarNamespaceConstraintSolver(ConfigurationComponent configurationComponent) {
    this.configurationComponent = configurationComponent;
    // A build failure here is only logged, so construction still succeeds with a null client.
    initializePulsarAdmin();
  }

  @Override
  public Class<PulsarNamespaceConstraint> getConstraintType() {
    return PulsarNamespaceConstraint.class;
  }

  @Override
  public ConstraintState trySolve(PulsarNamespaceConstraint constraint) {
    initializePulsarAdmin();
    if (pulsarAdmin == null) {
      return ConstraintState.UNSATISFIED;
    }
    String tenant = configurationComponent.getConfiguration().getString(PULSAR_TENANT_NAME, "fusion");
    // Composes the full name; for example, tenant fusion and target app1 give fusion/app1.
    String namespace = getNamespace(tenant, constraint.getTarget());

    if (constraint.getConstraintAction().equals(PulsarNamespaceConstraint.NamespaceConstraintAction.DELETE)) {
      try {
        LOG.info("Solving namespace delete {}", namespace);
        // The true flag asks Pulsar for a forced delete; any PulsarAdminException is logged and
        // reported as UNSATISFIED.
        pulsarAdmin.namespaces().deleteNamespace(namespace, true);
      } catch (PulsarAdminException e) {
        LOG.error("Error deleting namespace '" + constraint.getTarget() + "'", e);
        return ConstraintState.UNSATISFIED;
      }
      return ConstraintState.SATISFIED;
    } else {
      try {
        // Any action other than DELETE means create, and the tenant has to exist before a
        // namespace can be created under it.
        List<String> tenants = pulsarAdmin.tenants().getTenants();

        if (!tenants.contains(tenant)) {
          LOG.info("Created pulsar tenant '{}'", tenant);
          // A new tenant gets no admin roles and is allowed on every cluster the admin API reports
          // at this moment.
          pulsarAdmin.tenants().createTenant(
                  tenant,
                  new TenantInfo(
                          Collections.emptySet(),
                          new HashSet(pulsarAdmin.clusters().getClusters())));
        }

        // getNamespaces returns full tenant/name strings, which is why it is compared with the
        // composed name rather than the bare target.
        List<String> namespaces = pulsarAdmin.namespaces().getNamespaces(tenant);
        if (!namespaces.contains(namespace)) {
          // A failure at any step, including tenant creation, falls to the catch below and returns
          // UNSATISFIED.
          pulsarAdmin.namespaces().createNamespace(namespace);
          LOG.info("Solving pulsar namespace create {}", namespace);
        }
        return ConstraintState.SATISFIED;
      } catch (PulsarAdminException e) {
        LOG.error("Exception creating namespace '" + namespace + "'", e);
        return ConstraintState.UNSATISFIED;
      }
    }
  }

  @Override
  public ConstraintState getState(PulsarNamespaceConstraint constraint) {
    initializePulsarAdmin();
    if (pulsarAdmin == null) {
      return ConstraintState.UNSATISFIED;
    }
    String tenant = configurationComponent.getConfiguration().getString(PULSAR_TENANT_NAME, "fusion");
    // Presence satisfies a create and leaves a delete unsatisfied; absence does the reverse.
    if (hasNamespace(constraint, tenant)) {
      return (constraint.getConstraintAction() ==
              PulsarNamespaceConstraint.NamespaceConstraintAction.DELETE) ?
              ConstraintState.UNSATISFIED : ConstraintState.SATISFIED;
    } else {
      return (constraint.getConstraintAction() ==
              PulsarNamespaceConstraint.NamespaceConstraintAction.DELETE) ?
              ConstraintState.SATISFIED : ConstraintState.UNSATISFIED;
    }
  }

  private boolean hasNamespace(PulsarNamespaceConstraint constraint, String tenant) {
    String namespace = getNamespace(tenant, constraint.getTarget());

    try {
      return pulsarAdmin.namespaces().getNamespaces(tenant).contains(namespace);
    } catch (PulsarAdminException ex) {
      // An unreachable admin API leaves the constraint unsatisfied for either action
      LOG.error("Error checking namespace '" + namespace + "'", ex);
      return constraint.getConstraintAction() == PulsarNamespaceConstraint.NamespaceConstraintAction.DELETE;
    }
  }

  /**
   * Initializes the Pulsar Admin client from the configured admin URL, if it has not been created yet.
   *
   * <p>If the client cannot be built, it is left unset.
   */
  protected void initializePulsarAdmin() {

    if (pulsarAdmin == null) {
      String adminServiceUrl =
              configurationComponent.getConfiguration()
                      .getString(PULSAR_ADMIN_URL, "http://localhost:8080");

      try {
        pulsarAdmin =
                PulsarAdmin.builder()
                        .serviceHttpUrl(adminServiceUrl)
                        .build();
      } catch (PulsarClientException pulsarClientException) {
        LOG.error("Error creating Pulsar admin client for '" + adminServiceUrl + "'", pulsarClientException);
      }
    }
  }

  protected String getNamespace(String tenant, String appName) {
    return String.format("%s/%s", tenant, appName);
  }
}
