/*
 * Hands out Solr connections for search clusters and collections, and caches them. It keeps a
 * REST-style SolrClient per cluster, a SolrJ client per cluster (standalone HTTP or SolrCloud),
 * buffering writers per collection and buffer setting, and a document-assignment strategy per
 * collection. A collection lookup goes from the collection record to its searchClusterId, then to
 * the SearchCluster in searchClusterCache, then to the cached client for that cluster. Removal
 * listeners close evicted clients, and the flush methods plus collection-change callbacks
 * invalidate entries. Callers waiting for a cluster register a callback that a scheduled checker
 * retries every 15 seconds until the cluster answers a system-info call.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.CloseableRegistry;
import com.ixsadex.apollo.common.HttpClientFactory;
import com.ixsadex.apollo.common.auth.AuthContext;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.models.PartitionByTimeFeature;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.component.solr.SolrAutoscalingPolicySupport;
import com.ixsadex.apollo.partitioning.DefaultDocumentAssignmentStrategy;
import com.ixsadex.apollo.partitioning.DocumentAssignmentStrategy;
import com.ixsadex.apollo.partitioning.PartitionByTimeAssignmentStrategy;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.solr.client.StandaloneSolrClient;
import com.ixsadex.apollo.solrj.AuthenticatedHttpSolrClient;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReadStore;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.Closeable;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.ws.rs.client.Client;

import org.apache.curator.framework.CuratorFramework;
import org.apache.http.client.HttpClient;
import org.apache.solr.client.solrj.ResponseParser;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.cloud.autoscaling.AutoScalingConfig;
import org.apache.solr.client.solrj.impl.BinaryRequestWriter;
import org.apache.solr.client.solrj.impl.BinaryResponseParser;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.impl.LBHttpSolrClient;
import org.apache.solr.client.solrj.request.RequestWriter;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bound as one shared instance, so every caller shares the same client caches, listener map and
 * HttpClient.
 */
@AutoBindSingleton
@Singleton
public class SearchClusterComponent implements SolrClientFactory, CollectionComponent.CollectionChangeAware {

	private static final Logger log = LoggerFactory.getLogger(SearchClusterComponent.class);

	/**
	 * Holds the SearchCluster definitions by id. Every client loader reads from it, and a missing
	 * id becomes the IllegalArgumentException from getItemNotFoundException.
	 */
	private final SearchClusterStore.Cache searchClusterCache;

	private final CollectionComponent collectionComponent;

	private final ConfigurationComponent config;

	private final MetricRegistry metricRegistry;

	private final ClientComponent clientComponent;

	private final CollectionStore collectionStore;

	/**
	 * Built once in the constructor and passed to every SolrJ client the SolrServerLoader creates,
	 * both standalone and cloud.
	 */
	protected final HttpClient httpClient;

	private final AuthContextComponent authContextComponent;

	private SearchCluster defaultSearchCluster;

	/**
	 * Receives a client only after that client has returned non-null system info. The call happens
	 * either at once in onSearchClusterAvailable or later on the ListenerChecker's thread.
	 */
	public interface SolrClientAvailableCallback {
		void onAvailable(SolrClient solrClient);
	}

	/**
	 * Pending availability checks. Each registration adds a new anonymous Callable, so keys never
	 * collide; the Date is the time the check was added and is matched on removal.
	 */
	private final ConcurrentMap<Callable<Boolean>, Date> listeners = new ConcurrentHashMap<>();

	/**
	 * Strategies keyed by collection id: at most 50 entries, each dropped after 5 minutes without
	 * access.
	 */
	private final Cache<String, DocumentAssignmentStrategy> dasCache =
			CacheBuilder.<String, DocumentAssignmentStrategy>newBuilder()
			.maximumSize(50)
			.expireAfterAccess(5, TimeUnit.MINUTES)
			.build();

	/**
	 * The key holds collection, buffer size and flush interval, so one collection with two buffer
	 * settings gets two separate writers. An entry idle for an hour is evicted. Eviction and
	 * explicit invalidation both go through the removal listener, which closes the writer and only
	 * logs a failed close.
	 */
	private final LoadingCache<BSSConfig, BufferingSolrServer> collectionToBufferingSolrServerCache =
		      CacheBuilder.newBuilder()
		       .removalListener(notification -> {
		    	   if (notification != null && notification.getValue() != null) {
		    		   try {
		    			   ((BufferingSolrServer) notification.getValue()).close();
		    		   } catch (IOException ioExc) {
		    			   log.warn("Failed to close BufferingSolrServer due to: "+ioExc, ioExc);
		    		   }
		    	   }
		       })
		       .expireAfterAccess(1, TimeUnit.HOURS)
		       .build(new CacheLoader<BSSConfig, BufferingSolrServer>() {
						@Override
						public BufferingSolrServer load(final BSSConfig config) throws Exception {
							// Cluster settings supply the concurrency (config fallback when null
							// or not positive) and the cluster id. The wrapped SolrJ client comes
							// from getSolrServer, so every writer on a cluster shares that
							// cluster's single cached SolrJ client.
							SearchCluster sc = getSearchCluster(config.collectionName);
							return new BufferingSolrServer(getSolrServer(config.collectionName), config.bufferSize, config.flushInterval,
									getConcurrency(sc.getConcurrency()), sc.getId(), config.collectionName, metricRegistry,
									getCollection(config.collectionName).solrParams.name);
		            	}
		        });

	/**
	 * One SolrJ client per cluster id, with no time-based expiry. Only the invalidate calls remove
	 * entries, and the removed client is handed to CloseableRegistry with a 30-second limit.
	 */
	private final LoadingCache<String, org.apache.solr.client.solrj.SolrClient> clusterToSolrServerCache =
			CacheBuilder.newBuilder()
			.removalListener(notification -> {
				if (notification != null && notification.getValue() != null) {
					CloseableRegistry.close(notification.getValue(), 30, TimeUnit.SECONDS);
				}
			})
			.build(new SolrServerLoader());

	/**
	 * Non-cloud clusters get an authenticated HttpSolrClient whose base URL is the connect string.
	 * Cloud clusters get a CloudSolrClient that treats the connect string as the ZooKeeper host.
	 */
	private class SolrServerLoader extends CacheLoader<String, org.apache.solr.client.solrj.SolrClient> {

		@Override
		public org.apache.solr.client.solrj.SolrClient load(String clusterId) throws Exception {
			ItemReadStore.ItemAndVersion<SearchCluster> scOrNot = searchClusterCache.getItem(clusterId);
			if (scOrNot.isPresent() == false)
				throw getItemNotFoundException(clusterId);
			SearchCluster searchCluster = scOrNot.get();
			// One binary parser and writer pair is used for each client. The parser goes to the
			// builders and is set again, together with the writer, on the built client.
			final ResponseParser parser = new BinaryResponseParser();
			final RequestWriter requestWriter = new BinaryRequestWriter();
			if (searchCluster.isCloud() == false) {
				final HttpSolrClient server = new AuthenticatedHttpSolrClient.Builder()
						.withAuthContext(getAuthContext(searchCluster))
						.withBaseSolrUrl(searchCluster.getConnectString())
						.withHttpClient(httpClient)
						.withResponseParser(parser)
						.build();
				server.setRequestWriter(requestWriter);
				server.setParser(parser);
				return server;
			}
			else {
				// The nested builders put the cluster's auth context into every per-node HTTP
				// client the load balancer creates, and all of them share httpClient.
				final CloudSolrClient server = new CloudSolrClient.Builder()
												.withZkHost(searchCluster.getConnectString())
												.withHttpClient(httpClient)
												.withLBHttpSolrClientBuilder(
													      new LBHttpSolrClient.Builder()
														.withHttpClient(httpClient)
														.withHttpSolrClientBuilder(
																new AuthenticatedHttpSolrClient.Builder()
																.withResponseParser(parser)
																.withAuthContext(getAuthContext(searchCluster))
																.withHttpClient(httpClient)
															)
														)
												.build();
				server.setRequestWriter(requestWriter);
				server.setParser(parser);

				// ZooKeeper timeouts are set only when the cluster defines them; otherwise the
				// CloudSolrClient keeps its own defaults.
				if (searchCluster.getZkClientTimeout() != null)
					server.setZkClientTimeout(searchCluster.getZkClientTimeout());
				if (searchCluster.getZkConnectTimeout() != null)
					server.setZkConnectTimeout(searchCluster.getZkConnectTimeout());

				return server;
			}
	       }
	}

	/**
	 * REST-style clients per cluster id. Cloud clients are also registered with CloseableRegistry
	 * when created. On removal each client is closed with a 30-second limit, and a failure is
	 * logged, not thrown.
	 */
	private final LoadingCache<String, SolrClient> clusterToSolrClientCache = CacheBuilder.newBuilder()
			.removalListener(notification -> {
				if (notification != null && notification.getValue() != null) {
					try {
						CloseableRegistry.close(notification.getValue(), 30, TimeUnit.SECONDS);
					} catch (Exception e) {
						log.error("Error shutting down SolrClient instance for cluster '"+notification.getKey()+"'", e);
					}
				}
			})
			.build(new CacheLoader<String, SolrClient>() {
				// Reuses the Jersey client that ClientComponent keeps for the cluster id. The
				// cluster's auth is registered on it again each time a SolrClient is built.
				private Client getClientFromCache(SearchCluster searchCluster) {
					Client client = clientComponent.getOrCreateJerseyClient(searchCluster.getId());
					authContextComponent.registerClient(searchCluster, client);
					return client;
				}
				@Override
				public SolrClient load(final String clusterId) throws Exception {
					ItemReadStore.ItemAndVersion<SearchCluster> sc = searchClusterCache.getItem(clusterId);
					if (sc.isPresent()) {
						try {
							SearchCluster searchCluster = sc.get();
							if (searchCluster.isCloud()) {
								SolrCloudClient scc = new SolrCloudClient(SearchClusterValidator.getZkConnectConfig(searchCluster), getClientFromCache(searchCluster), metricRegistry);
								CloseableRegistry.register(scc);
								return scc;
							}
							return new StandaloneSolrClient(searchCluster.getConnectString(), getClientFromCache(searchCluster), metricRegistry);
						} catch (Exception e) {
							throw new RuntimeException("Error starting up connection to Solr cluster "+clusterId, e);
						}
					} else
						throw getItemNotFoundException(clusterId);
				}
			});

	/**
	 * Runs in this order: schedules the listener polling, builds the shared HttpClient from the
	 * "solr" settings (with a null configuration when no ConfigurationComponent is given), then
	 * subscribes to collection changes so cached strategies get dropped.
	 */
	@Inject
	public SearchClusterComponent(SearchClusterStore.Cache searchClusterCache, final CollectionStore collectionStore, CollectionComponent collectionComponent, ClientComponent clientComponent, ConfigurationComponent configurationComponent, MetricRegistry metricRegistry, ScheduledRunnableComponent scheduler, AuthContextComponent authContextComponent) {
		this.searchClusterCache = searchClusterCache;
		this.collectionComponent = collectionComponent;
		this.config = configurationComponent;
		this.metricRegistry = metricRegistry;
		this.clientComponent = clientComponent;
		this.collectionStore = collectionStore;
		this.authContextComponent = authContextComponent;

		// Without a scheduler nothing polls listeners, so callbacks queued by addListenerInternal
		// never run. With one, the first check runs after 1 second and then every 15 seconds.
		if (scheduler != null)
			scheduler.scheduleAtFixedRate(getClass().getName() + ".listeners",
					new ListenerChecker(),
					1, 15, TimeUnit.SECONDS);

		this.httpClient = HttpClientFactory.createHttpClient("solr", metricRegistry, config == null ? null : config.getConfiguration()).build();

		if (collectionComponent != null) {
			collectionComponent.addCollectionChangeListener(this);
		}
	}

	/**
	 * Runs once its dependencies are ready. It records the default cluster, installs the
	 * autoscaling policy on admin processes, and then asks to be told when the default cluster
	 * answers.
	 */
	@WhenReady
	public void init(DefaultSearchClusterRegistrar.DefaultSearchCluster dsc, DependencyManager dependencyManager, CollectionStore collectionStore) {
		defaultSearchCluster = dsc.getDefaultSearchCluster();
		// Any one of three checks is enough: the COMPONENT environment variable matches, the
		// single register-name property equals "admin", or the register-names property contains
		// "admin" anywhere, so a list such as "api,admin" also matches.
		if ("fusion-admin".equals(System.getenv("COMPONENT")) || ("admin".equals(System.getProperty("com.ixsadex.apollo.app.register.name"))) || (System.getProperty("com.ixsadex.apollo.app.register.names", "").contains("admin")))
		{
			// Loads the default cluster's REST client if it is not cached yet; a load failure
			// propagates out of init.
			final SolrClient solrClient = getSolrClientForSearchCluster(defaultSearchCluster.getId());
			String baseURL = solrClient.getBaseUri();
			// Removes a trailing /solr, so a base such as host:8983/solr becomes host:8983 for the
			// second HTTP client.
			if (baseURL.endsWith("/solr"))
				baseURL = baseURL.substring(0, (baseURL.length() - "/solr".length()));

			// tempSolrClient is opened only to lend its HttpClient to the authenticated client.
			// Both clients are closed when the try ends, and an IOException from close is only
			// logged.
			try (HttpSolrClient tempSolrClient = getHttpSolrClient(defaultSearchCluster);
				HttpSolrClient httpSolrClient = new AuthenticatedHttpSolrClient.Builder()
					.withAuthContext(getAuthContext(defaultSearchCluster))
					.withHttpClient(tempSolrClient.getHttpClient())
					.withBaseSolrUrl(baseURL)
					.withResponseParser(new BinaryResponseParser())
					.build()) {
				SolrAutoscalingPolicySupport.installAutoScalingPolicy(defaultSearchCluster, solrClient, httpSolrClient, config.getAppHomeDirectory());
			} catch (IOException ioExc) {
				log.warn("Failed to close HttpSolrClient due to: "+ioExc, ioExc);
			}
		}
		// Once the default cluster is alive, its client is wrapped in a DefaultSolrClient lambda
		// and reported ready to the dependency manager.
		onSearchClusterAvailable(defaultSearchCluster.getId(), solrClient -> dependencyManager.isReady((DefaultSolrClient) () -> solrClient));
	}

	/**
	 * The cache's wrapper exception is removed. Throwables.propagate rethrows a runtime cause
	 * unchanged, such as the IllegalArgumentException for an unknown cluster, and wraps a checked
	 * cause in RuntimeException.
	 */
	@Override
	public SolrClient getSolrClientForSearchCluster(final String clusterId) {
		try {
			return clusterToSolrClientCache.get(clusterId);
		} catch (ExecutionException | UncheckedExecutionException e) {
			throw Throwables.propagate(e.getCause());
		}
	}

	@Override
	public SolrClient getSolrClientForCollection(final String collectionId) {
		SearchCluster sc = getSearchCluster(collectionId);
		return getSolrClientForSearchCluster(sc.getId());
	}

	/**
	 * Each call returns a new wrapper around the cached per-cluster SolrJ client, with the
	 * collection's Solr name as the default target. An unknown collection throws
	 * IllegalArgumentException from getCollection. Only ExecutionException is rewrapped here.
	 */
	@Override
	public org.apache.solr.client.solrj.SolrClient getSolrServer(final String collectionId) {
		try {
			Collection collection = getCollection(collectionId);
			final String clusterId = collection.searchClusterId;
			org.apache.solr.client.solrj.SolrClient perSearchClusterSolrClient = clusterToSolrServerCache.get(clusterId);
			return new OverrideCollectionAndDelegateSolrClient(perSearchClusterSolrClient, collection.solrParams.name);
		} catch (ExecutionException e) {
			throw new RuntimeException("Could not load SolrClient instance for collection "+collectionId, e.getCause());
		}
	}

	/**
	 * Sends a request to a fixed collection whenever the caller passes none. For up to 30 seconds
	 * it retries requests that fail because Solr found no healthy node.
	 */
	public static class OverrideCollectionAndDelegateSolrClient extends org.apache.solr.client.solrj.SolrClient {
		private final org.apache.solr.client.solrj.SolrClient delegate;
		private final String collectionId;

		OverrideCollectionAndDelegateSolrClient(org.apache.solr.client.solrj.SolrClient delegate, String collectionId) {
			this.delegate = delegate;
			this.collectionId = collectionId;
		}

		@Override
		public NamedList<Object> request(SolrRequest request, String collection) throws SolrServerException, IOException {
			String col = collection;
			if (col == null)
				col = collectionId;

			NamedList<Object> resp = null;
			try {
				resp = delegate.request(request, col);
			} catch (SolrException solrExc) {

				boolean retrySucceeded = false;
				// Only the no-healthy-node message starts the retry loop; any other SolrException
				// is rethrown at once by the check below.
				if (isNoHealthyNodeException(solrExc)) {

					long startAt = System.nanoTime();
					// The deadline counts from the first failure. Each failed attempt sleeps 500
					// ms, so if requests fail instantly there are about 60 attempts (30 s / 0.5
					// s).
					final long timeout = startAt + TimeUnit.NANOSECONDS.convert(30, TimeUnit.SECONDS);
					int retryCount = 0;
					while (System.nanoTime() < timeout) {
						++retryCount;
						try {
							resp = delegate.request(request, col);
							retrySucceeded = true;
							long tookMs = TimeUnit.MILLISECONDS.convert(System.nanoTime()-startAt, TimeUnit.NANOSECONDS);
							log.info("Retry update request to {} succeeded after seeing a {} error from Solr, took {} ms " +
								"for the request to succeed.", col, solrExc.getMessage(), tookMs);
							break;
						} catch (SolrException innerSolrExc) {
							// Any other error during retrying is thrown straight away and replaces
							// the original exception.
							if (!isNoHealthyNodeException(innerSolrExc)) {
								throw innerSolrExc; // done trying to retry
							}

							// just warn to avoid flooding the logs ...
							log.warn("Continuing to see {} error from Solr when trying to index to {}; have re-tried the request for {} times so far ...",
									innerSolrExc.getMessage(), col, retryCount);

							try {
								Thread.sleep(500);
							} catch (InterruptedException ie) {
								// The interrupt flag is restored and retrying stops; the original
								// exception is then thrown below.
								Thread.currentThread().interrupt();
								break;
							}
						}
					}

					if (!retrySucceeded) {
						log.error("Failed to send update request to {} due to {}, tried {} attempts unsuccessfully.", col,
								solrExc.getMessage(), retryCount);
					}
				}

				// After a timeout or interrupt, the first exception is thrown, not the last one
				// seen during retries.
				if (!retrySucceeded) {
					throw solrExc; // something went wrong that we don't deal with ...
				}
			}

			return resp;
		}

		/**
		 * Matches case-insensitively on the trimmed message as a substring; a null message never
		 * matches.
		 */
		protected boolean isNoHealthyNodeException(SolrException solrExc) {
			boolean match = false;
			String excMsg = solrExc.getMessage();
			if (excMsg != null) {
				excMsg = excMsg.toLowerCase().trim();
				// special handling if it's Solr's inability to find a healthy node
				match = excMsg.contains("could not find a healthy node to handle the request");
			}
			return match;
		}

		/**
		 * Gives the raw delegate, which has neither the default collection nor the retry
		 * behaviour.
		 */
		public org.apache.solr.client.solrj.SolrClient getSolrClient() {
			return delegate;
		}

		/**
		 * Closing the wrapper closes the delegate, which for getSolrServer results is the
		 * per-cluster client held in clusterToSolrServerCache.
		 */
		@Override
		public void close() throws IOException {
			delegate.close();
		}
	}

	/**
	 * Buffer size and flush interval come from the collection's cluster. When a value is null or
	 * not positive, the config key is used, and then the config default.
	 */
	@Override
	public BufferingSolrServer getBufferingSolrServer(final String collectionId) {
		SearchCluster sc = getSearchCluster(collectionId);
		return getBufferingSolrServer(collectionId, getBufferSize(sc.getBufferSize()), getBufferFlushInterval(sc.getBufferFlushInterval()));
	}

	@Override
	public BufferingSolrServer getBufferingSolrServer(final String collectionId, int bufferSize, long flushInterval) {
		try {
			// Equal settings map to the same cached writer. A new setting creates a new writer
			// through the loader.
			return collectionToBufferingSolrServerCache.get(new BSSConfig(collectionId, bufferSize, flushInterval));
		} catch (ExecutionException e) {
			throw new RuntimeException("Could not load buffering SolrClient instance for collection " + collectionId, e.getCause());
		}
	}

	/**
	 * Looks first in CollectionComponent, then in CollectionStore, and throws
	 * IllegalArgumentException when neither has the id.
	 */
	public Collection getCollection(String collectionId) {
		final Optional<Collection> col = collectionComponent.getCollection(collectionId);
		if (col.isPresent()) {
			return col.get();
		}

		ItemReadStore.ItemAndVersion<Collection> collectionWithVersion = this.collectionStore.getItem(collectionId);
		if (collectionWithVersion.isPresent()) {
			return collectionWithVersion.get();
		}

		throw new IllegalArgumentException("collectionId " + collectionId + " not found");
	}

	@Override
	public int getCommitWithin(String collectionId) {
		try {
			Collection collection = getCollection(collectionId);
			if (collection.commitWithin != null)
				return collection.commitWithin;
		} catch (IllegalArgumentException ignore) {
			// unknown collection
		}
		return this.config.solrCommitWithin;
	}

	public SearchCluster getSearchCluster(final String collectionId) {
		return getSearchCluster(getCollection(collectionId));
	}

	/**
	 * A collection whose cluster id is not in the cache throws IllegalArgumentException naming
	 * that cluster id.
	 */
	public SearchCluster getSearchCluster(Collection col) {
		String searchClusterId = col.searchClusterId;
		ItemReadStore.ItemAndVersion<SearchCluster> cluster = searchClusterCache.getItem(searchClusterId);
		if (cluster.isPresent()) {
			return cluster.get();
		}
		throw getItemNotFoundException(searchClusterId);
	}

	/**
	 * Only cloud clients have a Curator; a standalone collection throws IllegalArgumentException.
	 */
	public CuratorFramework getCurator(String collectionId) {
		SolrClient client = getSolrClientForCollection(collectionId);
		if (client.isCloud())
			return ((SolrCloudClient) client).getCuratorFramework();
		else
			throw new IllegalArgumentException("Collection '"+collectionId+"' is not deployed in SolrCloud clustering mode");
	}

	private int getConcurrency(final Integer concurrency) {
		return getOrConfig(concurrency, "com.ixsadex.apollo.solr.buffer.concurrency", this.config.solrBufferConcurrency);
	}

	private int getBufferFlushInterval(final Integer bufferFlushInterval) {
		return getOrConfig(bufferFlushInterval, "com.ixsadex.apollo.solr.buffer.flushInterval", this.config.solrBufferFlushInterval);
	}

	private int getBufferSize(final Integer bufferSize) {
		return getOrConfig(bufferSize, "com.ixsadex.apollo.solr.buffer.size", this.config.solrBufferSize);
	}

	/**
	 * A positive firstChoice wins. Otherwise the config key is read with defvalue as fallback, so
	 * a cluster bufferSize of 0 or -1 gives config.getInt(key, solrBufferSize), while 500 gives
	 * 500.
	 */
	private int getOrConfig(final Integer firstChoice, final String configKey, final int defvalue) {
		if (firstChoice != null && firstChoice > 0) {
			return firstChoice;
		}
		return this.config.getInt(configKey, defvalue);
	}

	public SearchClusterStore.Cache getSearchClusterCache() {
		return searchClusterCache;
	}

	/**
	 * Builds a new client on every call, using the base URI of the cached REST client, and the
	 * caller must close it. Unlike the loader's clients, it is not given the shared httpClient.
	 */
	public HttpSolrClient getHttpSolrClient(SearchCluster searchCluster) {
		AuthContext authContext = getAuthContext(searchCluster);
		String baseURL = getSolrClientForSearchCluster(searchCluster.getId()).getBaseUri();
		return new AuthenticatedHttpSolrClient.Builder()
				.withAuthContext(authContext)
				.withBaseSolrUrl(baseURL)
				.withResponseParser(new BinaryResponseParser())
				.build();
	}

	public HttpSolrClient getHttpSolrClient(String collectionId) {
		return getHttpSolrClient(getSearchCluster(collectionId));
	}

	public AuthContext getAuthContext(SearchCluster searchCluster) {
		return authContextComponent.getAuthContext(searchCluster);
	}

	/**
	 * Each writer is flushed synchronously, then committed with SolrJ's waitFlush and waitSearcher
	 * both true. A commit failure is logged and the loop goes on, but an exception from syncFlush
	 * ends it.
	 */
	public void flushBuffers() {
		for (BufferingSolrServer server : collectionToBufferingSolrServerCache.asMap().values()) {
			server.syncFlush();
			try {
				server.commit(true, true);
			} catch (Exception exc) {
				log.warn("Could not commit", exc); // log a warning. Still might be able to flush other collections
			}
		}
	}

	/**
	 * Invalidating the three client caches fires their removal listeners, which close the clients.
	 * dasCache has no removal listener, so Closeable strategies are closed by hand before it is
	 * cleared. Auth contexts are reset last.
	 */
	public void flushCaches() {
		collectionToBufferingSolrServerCache.invalidateAll();
		clusterToSolrServerCache.invalidateAll();
		clusterToSolrClientCache.invalidateAll();

		for (DocumentAssignmentStrategy das : this.dasCache.asMap().values()) {
			if (das instanceof Closeable) {
				try {
					((Closeable) das).close();
				} catch (IOException ignore){}
			}
		}
		this.dasCache.invalidateAll();
		authContextComponent.invalidateAll();
	}

	/**
	 * Drops both client kinds and the auth context for one cluster. Writers and strategies of the
	 * cluster's collections are left alone; flushCollectionId handles those one collection at a
	 * time.
	 */
	public void flushSearchClusterId(String id) {
		clusterToSolrClientCache.invalidate(id);
		clusterToSolrServerCache.invalidate(id);
		authContextComponent.invalidate(id);
	}

	public void flushCollectionId(String id) {
		// buffering servers are keyed by their config, so drop every entry for this collection
		collectionToBufferingSolrServerCache.asMap().keySet().removeIf(key -> Objects.equals(key.collectionName, id));
		invalidateCachedDocumentAssignmentStrategy(id);
	}

	/**
	 * getIfPresent does not load, so the first check only succeeds when a client is already
	 * cached. The liveness call runs on the caller's thread. Otherwise the check is queued, and
	 * the queued check does load the client.
	 */
	public void onSearchClusterAvailable(final String searchClusterId, final SolrClientAvailableCallback callback) {
		SolrClient sc = clusterToSolrClientCache.getIfPresent(searchClusterId);
		try {
			if (solrClientIsAlive(sc))
				callback.onAvailable(sc);
			else
				addListenerInternal(searchClusterId, callback);
		} catch (SolrAPIException | IOException solrExc) {
			// SolrClient isn't there or is not yet alive
			addListenerInternal(searchClusterId, callback);
		}
	}

	/**
	 * A client is alive when it is non-null and returns non-null system info. API and I/O errors
	 * go to the caller.
	 */
	private boolean solrClientIsAlive(SolrClient sc) throws SolrAPIException, IOException {
		return sc != null && sc.getInfoAPI().getSystemInfo() != null;
	}

	private void addListenerInternal(final String searchClusterId, final SolrClientAvailableCallback callback) {
		// polled by the ListenerChecker until the solr client is alive

		listeners.put(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				try {
					SolrClient solrClient = clusterToSolrClientCache.get(searchClusterId);

					// check that we can actually make a call to solr via this client
					if (solrClientIsAlive(solrClient)) {
						callback.onAvailable(solrClient);
						return true;
					} else {
						log.debug("search cluster '"+searchClusterId+"' is not yet available: SolrClient is connecting but not yet alive");
					}
				} catch (Exception e) {
					log.debug("search cluster '"+searchClusterId+"' is not yet available: caught exception "+getDebugString(e));
				}

				return false;
			}
		}, new Date());
	}

	/**
	 * Builds a single line such as "class java.io.IOException: msg (caused by ...)" for debug
	 * logging.
	 */
	private String getDebugString(Exception e) {
		return e.getClass()+": "+e.getMessage()+(e.getCause() != null ? " (caused by "+e.getCause()+")" : "");
	}

	private IllegalArgumentException getItemNotFoundException(String clusterId) {
		return new IllegalArgumentException("clusterId '" + clusterId + "' does not exist");
	}

	/**
	 * Buffers are flushed while the clients are still open. The finally block clears the caches
	 * even if flushing throws.
	 */
	@PreDestroy
	public void shutdown() {
		try {
			flushBuffers();
		} finally {
			flushCaches();
		}
	}

	/**
	 * Runs every pending check. Those returning true are collected and removed after the loop, so
	 * the map is not changed while it is iterated.
	 */
	private class ListenerChecker implements Runnable {
		@Override
		public void run() {
			final Set<Map.Entry<Callable<Boolean>, Date>> toRemove = new HashSet<>();
			for (Map.Entry<Callable<Boolean>, Date> listener : listeners.entrySet()) {
				try {
					Boolean isAlive = listener.getKey().call();
					if (isAlive != null && isAlive == true)
						toRemove.add(listener);
				} catch (Exception e) {
					log.debug("Error while attempting to check a solr server's status: "+e.getMessage());
				}
			}

			for (Map.Entry<Callable<Boolean>, Date> listener : toRemove) {
				// Two-argument remove deletes the entry only if its key still maps to the same
				// Date.
				listeners.remove(listener.getKey(), listener.getValue());
			}
		}
	}

	/**
	 * Returns the cached strategy when there is one. Otherwise it builds a strategy from the
	 * current collection definition and caches it under the collection id.
	 */
	public DocumentAssignmentStrategy getDocumentAssignmentStrategy(String collectionId) {
		DocumentAssignmentStrategy das = dasCache.getIfPresent(collectionId);
		if (das != null)
			return das;

		DocumentAssignmentStrategy result = null;

		Collection collection = getCollection(collectionId);
		// An enabled partitionByTime feature gives the time-partition strategy, which needs
		// SolrCloud because getCurator throws for standalone clusters. A disabled or missing
		// feature falls through to the default strategy on the collection's Solr name.
		Optional<Feature> partitionByTimeOpt = collection.getFeature("partitionByTime");
		if (partitionByTimeOpt.isPresent()) {
			Feature partitionByTimeFeature = partitionByTimeOpt.get();
			if (partitionByTimeFeature.enabled) {
				result = new PartitionByTimeAssignmentStrategy(getSolrClientForCollection(collectionId),
						PartitionByTimeFeature.fromFeature(partitionByTimeFeature), getCurator(collectionId), collectionId);
			} else if (log.isDebugEnabled()) {
				log.debug("{} is configured for {} but is not enabled, using default strategy.",
						PartitionByTimeAssignmentStrategy.class.getSimpleName(), collectionId);
			}
		}

		if (result == null) {
			result = new DefaultDocumentAssignmentStrategy(collection.solrParams.name);
		}

		dasCache.put(collectionId, result);
		if (log.isDebugEnabled())
			log.debug("Cached instance of {} for {}", result.getClass().getSimpleName(), collectionId);

		return result;
	}

	/**
	 * Add, update and remove all drop the cached strategy, so the next
	 * getDocumentAssignmentStrategy call rebuilds it from the current collection definition.
	 */
	@Override
	public void onCollectionRemoved(String collectionId) {
		invalidateCachedDocumentAssignmentStrategy(collectionId);
	}

	@Override
	public void onCollectionAdded(String collectionId) {
		invalidateCachedDocumentAssignmentStrategy(collectionId);
	}

	@Override
	public void onCollectionUpdated(String collectionId) {
		invalidateCachedDocumentAssignmentStrategy(collectionId);
	}

	/**
	 * A null id does nothing. A Closeable strategy is closed before removal, and errors from close
	 * are ignored.
	 */
	protected void invalidateCachedDocumentAssignmentStrategy(String collectionId) {
		if (collectionId != null) {
			DocumentAssignmentStrategy das = dasCache.getIfPresent(collectionId);
			if (das instanceof Closeable) {
				try {
					((Closeable) das).close();
				} catch (IOException ignore){}
			}
			dasCache.invalidate(collectionId);
			log.debug("Removed DocumentAssignmentStrategy from cache for {}", collectionId);
		}
	}

	/**
	 * Value key for the writer cache: equals and hashCode both cover collection name, buffer size
	 * and flush interval.
	 */
	private static class BSSConfig {
		private final String collectionName;
		private final long flushInterval;
		private final int bufferSize;

		public BSSConfig(String collectionName, int bufferSize, long flushInterval) {
			this.flushInterval = flushInterval;
			this.bufferSize = bufferSize;
			this.collectionName = collectionName;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			BSSConfig bssConfig = (BSSConfig) o;
			return flushInterval == bssConfig.flushInterval &&
					bufferSize == bssConfig.bufferSize &&
					collectionName.equals(bssConfig.collectionName);
		}

		@Override
		public int hashCode() {
			return Objects.hash(flushInterval, bufferSize, collectionName);
		}
	}

	/**
	 * init satisfies it with a lambda returning the default cluster's client.
	 */
	public interface DefaultSolrClient {
		SolrClient getSolrClient();
	}

	/**
	 * Loads the cluster's SolrJ client if it is not cached. Cloud clients read the config from
	 * their ZooKeeper state reader; standalone clusters get a warning and null. Load failures
	 * surface as the cache's ExecutionException.
	 */
	public AutoScalingConfig getAutoScalingConfig(String clusterId) throws Exception {
		AutoScalingConfig asc = null;
		org.apache.solr.client.solrj.SolrClient solrj = clusterToSolrServerCache.get(clusterId);
		if (solrj instanceof CloudSolrClient) {
			asc = ((CloudSolrClient) solrj).getZkStateReader().getAutoScalingConfig();
		} else {
			log.warn("Search cluster {} is not in cloud mode (client is a {}). Can't load an auto-scaling policy for non-SolrCloud clusters!", clusterId, solrj.getClass().getName());
		}
		return asc;
	}
}
