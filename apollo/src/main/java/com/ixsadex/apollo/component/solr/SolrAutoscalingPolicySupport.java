/*
 * Installs a Solr autoscaling policy from a JSON file into a SolrCloud search cluster at most
 * once, recording the installed file's path in a ZooKeeper znode. installAutoScalingPolicy
 * resolves the file path, compares it with the znode, and validates the file. It then takes a
 * Curator inter-process mutex, re-checks the znode, posts the file through
 * PostAutoScalingPolicyRequest and writes the path back to the znode. Every failure is logged and
 * reported as false rather than thrown, so callers only need the boolean.
 */
package com.ixsadex.apollo.component.solr;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;
import com.ixsadex.cloud.api.call.impl.SolrPayloadRequest;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.ContentType;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.cloud.autoscaling.AutoScalingConfig;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.request.RequestWriter;
import org.apache.solr.common.util.ContentStream;
import org.apache.solr.common.util.ContentStreamBase;
import org.apache.solr.common.util.NamedList;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrAutoscalingPolicySupport {

  static final Logger log = LoggerFactory.getLogger(SolrAutoscalingPolicySupport.class);

  /**
   * Both paths are znodes in the cluster's ZooKeeper: the lock path is shared by all nodes that
   * try to install, and the policy znode holds the UTF-8 path of the last installed file.
   */
  static final String INSTALL_POLICY_LOCK_PATH = "/core/locks/install-solr-autoscaling-policy";
  static final String POLICY_ZNODE_PATH = "/core/solr-autoscaling-policy";

  /**
   * An environment variable holding an absolute file path; the default path is resolved relative
   * to the app home directory passed in.
   */
  public static final String POLICY_FILE_ENVVAR = "SOLR_AUTOSCALING_POLICY";
  public static final String DEFAULT_POLICY_FILE_PATH = "conf/init_solr_autoscaling_policy.json";

  /**
   * Installs an autoscaling policy into a search cluster from the json file specified by
   *  the {@code SOLR_AUTOSCALING_POLICY} envvar (or the default file under the app home's conf dir)
   *  if that policy has not been installed yet. The environment variable should contain the full path
   *  to an existing readable file that is a JSON object. The inter-process lock is only acquired
   *  after the cheap checks have passed.
   * @param searchCluster SearchCluster model;
   *                      used just for logging and to invoke tryLoadingPolicy method
   * @param solrClientForCluster SolrClient for the SearchCluster; must be an instance of SolrCloudClient
   *                             to proceed, since solrClientForCluster is expected to be able to get a
   *                             curator reference.
   * @param httpSolrClient HttpSolrClient from solrClientForCluster
   * @param appHomeDir application home directory, used to locate the default policy file
   * @return true if the policy was successfully installed, false otherwise.
   */
  public static boolean installAutoScalingPolicy(SearchCluster searchCluster,
                                                 SolrClient solrClientForCluster,
                                                 HttpSolrClient httpSolrClient,
                                                 // app.home
                                                 File appHomeDir) {
    long startMs = System.currentTimeMillis();

    // The cast to SolrCloudClient further down is needed to reach the CuratorFramework, so any
    // other client type stops here.
    if (!(solrClientForCluster instanceof SolrCloudClient)) {
      log.warn("Search cluster {} is not in SolrCloud mode! Skip installing an auto-scaling policy.", searchCluster.getId());
      return false;
    }

    // if the envvar isn't set, look in conf
    String policyFilePath = System.getenv(POLICY_FILE_ENVVAR);
    // The conf fallback is used only when the variable is unset or blank; a set but wrong path is
    // not replaced by the default and fails the isFile check below.
    if (policyFilePath == null || policyFilePath.trim().isEmpty()) {
      File lookInConf = new File(appHomeDir, DEFAULT_POLICY_FILE_PATH);
      if (lookInConf.isFile()) {
        policyFilePath = lookInConf.getAbsolutePath();
        log.info("Found Solr auto-scaling policy to bootstrap in file: {}", policyFilePath);
      }
    }
    // Still blank means neither the variable nor the default file under the conf directory was
    // usable.
    if (policyFilePath == null || policyFilePath.trim().isEmpty()) {
      // cannot do anything, fast exit
      return false;
    }

    File policyFile = new File(policyFilePath);

    if (!policyFile.isFile()) {
      log.debug("No auto-scaling policy file found at: {}, skipping bootstrap of Solr auto-scaling policy", policyFile.getAbsolutePath());
      return false;
    }

    log.trace("Checking if znode {} is set to {}", POLICY_ZNODE_PATH, policyFilePath);
    SolrCloudClient solrCloudClient = (SolrCloudClient)solrClientForCluster;
    CuratorFramework curator = solrCloudClient.getCuratorFramework();
    String installedPolicyZnode = getAutoScalingInstalledFromZk(curator);
    // Only the path is compared, not the file's contents, so a changed file at the same path is
    // treated as already installed and returns true without posting.
    if (policyFilePath.equals(installedPolicyZnode)) {
      log.info("Solr auto-scaling policy from {} already installed.", policyFilePath);
      return true;
    }

    // Validation runs before the lock so that a malformed file never costs a lock wait or a POST.
    if (!validateFile(policyFile))
      return false;

    // if we're here ... then we need to aquire an inter-process lock and install the policy
    // if we cannot aquire the lock and install, then the client call will fail-fast
    InterProcessSemaphoreMutex lock = new InterProcessSemaphoreMutex(curator, INSTALL_POLICY_LOCK_PATH);
    // Seconds; acquire returns false on timeout, and errors such as a lost connection are kept in
    // acquireExc so the log below can tell the two apart.
    int maxWait = 15;
    boolean acquiredLock = false;
    Exception acquireExc = null;
    try {
      acquiredLock = lock.acquire(maxWait, TimeUnit.SECONDS);
      log.debug("Acquired inter-process lock {}", INSTALL_POLICY_LOCK_PATH);
    } catch (Exception exc) {
      acquireExc = exc;
    }

    if (!acquiredLock) {
      log.error("Failed to acquire inter-process lock within {} secs for installing Solr auto-scaling policy from {}! Root cause: {}",
          maxWait, policyFilePath, (acquireExc != null ? acquireExc.toString() : "timeout"));
      return false;
    }

    boolean installed = false;
    // Another node may have finished installing while this one waited, so the check is repeated
    // while holding the lock to avoid a second POST.
    log.trace("After acquiring inter-process lock, re-checking if znode {} is set to {}", POLICY_ZNODE_PATH, policyFilePath);
    try {
      if (policyFilePath.equals(getAutoScalingInstalledFromZk(curator))) {
        log.info("Solr auto-scaling policy from {} already installed by another admin node.", policyFilePath);
        // Returning here still runs the finally block that releases the lock, but it skips the
        // timing log and the debug-only policy load.
        return true;
      }
      // The znode is written only after a successful POST, so a failed POST leaves it unchanged
      // and a later call retries. A failed znode write is only logged and installed is still set
      // to true.
      if (postPolicyFileToSolr(policyFile, httpSolrClient)) {
        setAutoScalingInstalledInZk(curator, policyFilePath);
        installed = true;
      }
    } finally {
      try {
        lock.release();
        log.debug("Released inter-process lock {}", INSTALL_POLICY_LOCK_PATH);
      } catch (Exception e) {
        // A failed release is logged but does not change the result returned to the caller.
        log.warn("Failed to release inter-process lock at path " + INSTALL_POLICY_LOCK_PATH, e);
      }
    }
    long diffMs = System.currentTimeMillis() - startMs;
    log.info("Took {} ms to install Solr auto-scaling policy from {}", diffMs, policyFilePath);

    // Reading the config back is purely diagnostic output, so it is done only when debug logging
    // is on; its result is ignored here.
    if (installed && log.isDebugEnabled()) {
      tryLoadingPolicy(searchCluster, httpSolrClient.getHttpClient());
    }

    return installed;
  }

  /**
   * Any exception from the request is caught and turned into false, so the caller sees only
   * whether the POST succeeded. The response is not inspected beyond being logged.
   */
  private static boolean postPolicyFileToSolr(File policyFile, HttpSolrClient httpSolrClient) {
    boolean installed = false;

    String policyFilePath = policyFile.getAbsolutePath();
    String baseURL = httpSolrClient.getBaseURL();
    log.info("Installing Solr auto-scaling policy from {} into Solr at {}", policyFilePath, baseURL);
    PostAutoScalingPolicyRequest req = new PostAutoScalingPolicyRequest(policyFile);
    // Built only for the log messages; the request itself is sent to the client's base URL plus
    // the request path.
    String policyUrl = httpSolrClient.getBaseURL()+req.getPath();
    log.debug("POSTing Solr auto-scaling file from {} to {}", policyFile.getAbsolutePath(), policyUrl);
    try {
      NamedList<Object> resp = httpSolrClient.request(req);
      log.debug("POST Solr auto-scaling policy from {} returned: {}", policyFilePath, resp);
      installed = true;
    } catch (Exception exc) {
      log.warn("Failed to POST Solr auto-scaling " +
          "file from "+policyFile.getAbsolutePath()+" to "+policyUrl+" due to: "+exc+"; please install the " +
          "auto-scaling policy manually.", exc);
    }

    return installed;
  }

  /**
   * Returns null when the znode is missing, empty, or unreadable, so callers treat all three as
   * not installed. For example, a znode holding the bytes of "/opt/app/conf/p.json" yields that
   * string, which is then compared with the resolved file path.
   */
  private static String getAutoScalingInstalledFromZk(CuratorFramework curator) {
    long startMs = System.currentTimeMillis();
    String installedPolicyZnode = null;
    try {
      byte[] data = curator.getData().forPath(POLICY_ZNODE_PATH);
      if (data != null && data.length > 0) {
        installedPolicyZnode = new String(data, StandardCharsets.UTF_8);
      }
    } catch (KeeperException.NoNodeException noNodeException) {
      // no-op, expected if the znode doesn't exist
    } catch (Exception exc) {
      log.warn("Failed to see if znode exists at " + POLICY_ZNODE_PATH + " due to: " + exc);
    }
    long diffMs = System.currentTimeMillis() - startMs;
    log.trace("Lookup znode {} found {}, took {} ms", POLICY_ZNODE_PATH, installedPolicyZnode, diffMs);
    return installedPolicyZnode;
  }

  /**
   * Tries an update first because the znode normally exists after the first install. On
   * NoNodeException it falls back to creating the znode together with any missing parents.
   */
  private static void setAutoScalingInstalledInZk(CuratorFramework curator, String policyFilePath) {
    byte[] znodeData = policyFilePath.getBytes(StandardCharsets.UTF_8);
    try {
      curator.setData().forPath(POLICY_ZNODE_PATH, znodeData);
      log.debug("Set znode {} to {} after installing auto-scaling policy", POLICY_ZNODE_PATH, policyFilePath);
    } catch (KeeperException.NoNodeException nee) {
      try {
        curator.create().creatingParentsIfNeeded().forPath(POLICY_ZNODE_PATH, znodeData);
      } catch (Exception nee2) {
        log.error("Failed to create znode at path " + POLICY_ZNODE_PATH + " to " + policyFilePath +
            " after getting a NoNodeException", nee2);
      }
    } catch (Exception exc) {
      log.error("Failed to set znode at path " + POLICY_ZNODE_PATH + " to " + policyFilePath, exc);
    }
  }

  /**
   * Opens a short-lived CloudSolrClient against the cluster's ZooKeeper connect string. The
   * try-with-resources closes it, and any failure to build it or read the config yields an empty
   * Optional.
   */
  public static Optional<AutoScalingConfig> tryLoadingPolicy(SearchCluster searchCluster, HttpClient httpClient) {
    AutoScalingConfig asc = null;
    String zkConnectString = searchCluster.getConnectString();
    try (CloudSolrClient csc = new CloudSolrClient.Builder().withHttpClient(httpClient)
        .withZkHost(zkConnectString).build()) {
      asc = csc.getZkStateReader().getAutoScalingConfig();
      log.debug("Successfully loaded auto-scaling policy from Solr cluster {}: {}", zkConnectString, asc);
    } catch (Exception exc) {
      log.warn("Failed to load auto-scaling policy information from Solr", exc);
    }

    return Optional.ofNullable(asc);
  }

  /**
   * Reads the whole file into memory in 1024-byte chunks before parsing. Only a non-empty file
   * whose top-level JSON value is an object passes, so an array like [1,2] or a bare number is
   * rejected.
   */
  public static boolean validateFile(File policyFile) {
    boolean isValid = false;
    ObjectMapper objectMapper = ObjectMapperFactory.create();

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] aby = new byte[1024];
    int read = -1;
    try (FileInputStream fis = new FileInputStream(policyFile)) {
      while ((read = fis.read(aby)) != -1)
        baos.write(aby, 0, read);

      // Closing a ByteArrayOutputStream has no effect on toByteArray, so the buffer is still
      // readable afterwards.
      baos.flush();
      baos.close();

      byte[] bytesFromFile = baos.toByteArray();
      if (bytesFromFile.length > 0) {
        JsonNode tree = objectMapper.readTree(bytesFromFile);
        if (tree.isObject()) {
          isValid = true; // it's a valid json object
          if (log.isDebugEnabled()) {
            log.debug("Parsed {} bytes from auto-scaling policy {} into JSON: {}", bytesFromFile.length, policyFile.getAbsolutePath(), tree);
          }
        } else {
          log.debug("Solr auto-scaling policy file {} is invalid, expected JSON object but found: {}", policyFile.getAbsolutePath(), tree);
        }
      } else {
        log.debug("Solr auto-scaling policy file {} is empty.", policyFile.getAbsolutePath());
      }
    } catch (Exception exc) {
      // errors reading or parsing the policy file are logged and reported as an invalid file
      log.error("Failed to parse auto-scaling policy from "+policyFile.getAbsolutePath(), exc);
    }

    return isValid;
  }

  /**
   * Custom Solr POST request that POSTs the auto-scaling file content as the payload.
   */
  @VisibleForTesting
  public static class PostAutoScalingPolicyRequest extends SolrPayloadRequest {
    /**
     * Posts to the /api/cluster/autoscaling path relative to the client's base URL, with the
     * policy file attached as the single content stream.
     */
    PostAutoScalingPolicyRequest(File policyFile) {
      this.setMethod(SolrRequest.METHOD.POST);
      this.setPath("/api/cluster/autoscaling");
      addContentStream(new ContentStreamBase.FileStream(policyFile));
    }

    /**
     * The writer copies the raw bytes of the attached stream into the request body and labels it
     * application/json, rather than encoding it in any other form.
     */
    @Override
    public RequestWriter.ContentWriter getContentWriter(String expectedType) {
      return new RequestWriter.ContentWriter() {
        @Override
        public void write(OutputStream os) throws IOException {
          Collection<ContentStream> streams = getContentStreams();
          // Bytes are written only when there is exactly one stream; with none or several the body
          // is left empty.
          if (streams != null && !streams.isEmpty() && streams.size() <= 1) {
            ContentStream contentStream = Iterables.get(streams, 0);
            try (InputStream in = contentStream.getStream()) {
              IOUtils.copy(in, os);
            }
          }
        }

        @Override
        public String getContentType() {
          return ContentType.APPLICATION_JSON.getMimeType();
        }
      };
    }
  }

}
