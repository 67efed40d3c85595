package com.ixsadex.apollo.solr.client;

import com.google.common.base.Stopwatch;
import com.ixsadex.apollo.solr.Utils;

import io.github.lukehutch.fastclasspathscanner.FastClasspathScanner;
import io.github.lukehutch.fastclasspathscanner.matchprocessor.FileMatchProcessorWithContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.ACLBackgroundPathAndBytesable;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Uploads config set to ZooKeeper.
 *
 * All bundled Solr config sets are stored under {@code CONFIGS_CLASSPATH_DIR} directory on classpath. We can choose the most
 * appropriate config set using {@link ConfigSetUploader#chooseBestTemplate()}.
 *
 * Uploading config sets requires extracting zips to temporary directory and then uploading these config files via CuratorFramework.
 */
public class ConfigSetUploader {
	private static final Logger LOG = LoggerFactory.getLogger(ConfigSetUploader.class);

	public static final String CONFIGS_ZKNODE = "/configs";

	/**
	 * Pattern for the Solr version string, like 5.4.1-SNAPSHOT.
	 * Matches just the first three numeric parts of the string.
	 */
	private static final Pattern SOLR_VERSION_PATTERN = Pattern.compile("^(\\d+)\\.(\\d+).(\\d+)");

	private static final String CONFIGS_CLASSPATH_DIR = "solr/conf";

	private static final String CONFIG_ZIP_FILENAME_PATTERN = "^" + CONFIGS_CLASSPATH_DIR + "/(\\d+)\\.(\\d+).(\\d+)\\.zip$";

	/**
	 * Pattern to detect config file name.
	 * Has three groups: major, minor and bugfix versions.
	 */
	private static final Pattern CONFIG_ZIP_PATTERN = Pattern.compile(CONFIG_ZIP_FILENAME_PATTERN);

	/**
	 * If any error happens or Solr version is not supported this template is used.
	 */
	private static final String FALLBACK_TEMPLATE = CONFIGS_CLASSPATH_DIR + "/4.4.0.zip";

	private final InfoAPI infoApi;
	private final CuratorFramework curator;

	ConfigSetUploader(CuratorFramework curator, InfoAPI infoAPI) {
		this.curator = curator;
		this.infoApi = infoAPI;
	}

	/**
	 * Uploads config set to ZooKeeper and returns name of config set.
	 * Uses template for config set which is known to work the best for current instance of Solr.
	 *
	 * @return config set name
	 */
	public String uploadConfigsForCollection(String collection) throws Exception {
		String template = chooseBestTemplate();
		LOG.info("Uploading '{}' config set for collection '{}'", template, collection);
		return uploadConfigsFromResourceZip(template, collection);
	}

	/**
	 * Uploads config set to ZooKeeper and returns name of config set.
	 * Uses the given template.
	 *
	 * @return config set name
	 */
	public String uploadConfigsForCollection(String collection, String template) throws Exception {
		LOG.info("Uploading '{}' config set for collection '{}'", template, collection);
		return uploadConfigsFromResourceZip(template, collection);
	}

	public void deleteConfigSet(String configSet) throws Exception {
		String path = "/configs/" + configSet;
		curator.delete().deletingChildrenIfNeeded().forPath(path);
	}

	private String chooseBestTemplate() {
		String solrVersion;
		try {
			solrVersion = infoApi.getSystemInfo().version.solrSpecVersion;
		} catch (Exception e) {
			LOG.warn("Could not detect Solr version (exception talking to Solr Info API), fallback to " + FALLBACK_TEMPLATE + " template", e);
			return FALLBACK_TEMPLATE;
		}
		return chooseBestTemplate(solrVersion);
	}

	/**
	 * Chooses the newest matching template for specified solrVersion.
	 * I.e. for Solr 5.1.2 and templates 4.4.0.zip, 5.0.0.zip => 5.0.0.zip
	 * <p>
	 * Algorithm is simple: iterates over all available template configs from newest to oldest and returns first version which is
	 * older or equal to specified solr version, if there is no such templates, returns FALLBACK_TEMPLATE.
	 *
	 * @param solrVersion Solr version in format x.y.z
	 * @return path for template to use.
	 */
	static String chooseBestTemplate(String solrVersion) {
		Matcher m = SOLR_VERSION_PATTERN.matcher(solrVersion);
		if (m.lookingAt()) {
			SolrVersion version = new SolrVersion(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m
					.group(3)));
			for (SolrVersion i : listAllConfigs()) {
				if (version.compareTo(i) >= 0) {
					return filename(i.major, i.minor, i.bugfix);
				}
			}
		}
		LOG.warn(
				"Not supported Solr version " + solrVersion + ", fallback to " + FALLBACK_TEMPLATE + " template"
		);
		return FALLBACK_TEMPLATE;
	}

	private static List<SolrVersion> BUNDLED_SOLR_CONFIGS = null;

	/**
	 * Scans classpath for available Solr configs, configs must follow convention of starting with 3 numbers for version,
	 * path must be {@link ConfigSetUploader#CONFIGS_CLASSPATH_DIR solr/conf/x.y.z.zip}.
	 *
	 * @return All available configs in classpath, sorted from newest to oldest.
	 */
	public static synchronized List<SolrVersion> listAllConfigs() {
		if (BUNDLED_SOLR_CONFIGS != null) return BUNDLED_SOLR_CONFIGS;
		BUNDLED_SOLR_CONFIGS = readAllConfigs();
		return BUNDLED_SOLR_CONFIGS;
	}

	private static List<SolrVersion> readAllConfigs() {
		Stopwatch timer = Stopwatch.createStarted();
		final List<SolrVersion> res = new ArrayList<SolrVersion>();
		FileMatchProcessorWithContext processor = new FileMatchProcessorWithContext() {
			@Override
			public void processMatch(File classpathElt, String relativePath, InputStream inputStream, long lengthBytes) throws IOException {
				Matcher m = CONFIG_ZIP_PATTERN.matcher(relativePath);
				if (m.matches()) {
					int major = Integer.parseInt(m.group(1));
					int minor = Integer.parseInt(m.group(2));
					int bugfix = Integer.parseInt(m.group(3));
					res.add(new SolrVersion(major, minor, bugfix));
				}
			}
		};
		FastClasspathScanner scanner = new FastClasspathScanner(CONFIGS_CLASSPATH_DIR)
				.matchFilenamePattern(CONFIG_ZIP_FILENAME_PATTERN, processor);
		scanner.scan();
		Collections.sort(res);
		Collections.reverse(res);
		LOG.info("Found available Solr configs {}", res);
		LOG.info("Scanning available Solr configs took {}", timer.stop());
		return res;
	}

	public static void main(String[] args) throws Exception {
		System.err.println(listAllConfigs());
	}

	private static class SolrVersion implements Comparable<SolrVersion> {
		final int major;
		final int minor;
		final int bugfix;

		SolrVersion(int major, int minor, int bugfix) {
			this.major = major;
			this.minor = minor;
			this.bugfix = bugfix;
		}

		@Override
		public int compareTo(SolrVersion that) {
			if (this.major != that.major) return Integer.compare(major, that.major);
			if (this.minor != that.minor) return Integer.compare(minor, that.minor);
			return Integer.compare(bugfix, that.bugfix);
		}

		@Override
		public String toString() {
			return major + "." + minor + "." + bugfix;
		}
	}

	private static String filename(int major, int minor, int bugfix) {
		return CONFIGS_CLASSPATH_DIR + "/" + major + "." + minor + "." + bugfix + ".zip";
	}

	public String uploadConfigsFromResourceZip(String resourcePath, String collection) throws Exception {
		InputStream is = getClass().getClassLoader().getResourceAsStream(resourcePath);
		if (is == null) {
			throw new IllegalArgumentException("Could not load Solr configs from " + resourcePath);
		}
		return uploadConfigsFromZipInputStream(is, collection);
	}

	public String uploadConfigsFromZipInputStream(InputStream is, String collection) throws Exception {
		File zipFile = Utils.createTempFile(false);
		try {
			FileUtils.copyInputStreamToFile(is, zipFile);
			File tmpDir = Utils.createTempFile(true);
			try {
				Utils.extract(zipFile, tmpDir);
				return uploadConfigsForCollection(tmpDir, collection);
			} finally {
				try {
					FileUtils.deleteDirectory(tmpDir);
				} catch (IOException ignore) {
				}
			}
		} finally {
			FileUtils.deleteQuietly(zipFile);
		}
	}

	public String uploadConfigsForCollection(File confDir, String collection) throws Exception {
		String configSet = collection;

		if (curator.checkExists().forPath(ConfigSetUploader.CONFIGS_ZKNODE + "/" + configSet) != null) {
			LOG.info("Reusing existing '" + ConfigSetUploader.CONFIGS_ZKNODE + "/" + configSet + "' Solr config set when creating collection " + collection);
		} else {
			uploadToZk(confDir, ConfigSetUploader.CONFIGS_ZKNODE + "/" + configSet);
		}

		return configSet;
	}

	private void uploadToZk(File dir, String zkPath) throws Exception {
		File[] files = dir.listFiles();
		if (files == null) {
			throw new IllegalArgumentException("Illegal directory: " + dir);
		}

		((ACLBackgroundPathAndBytesable) curator.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT)).forPath(zkPath);
		for (File file : files) {
			// Skip all hidden files or directories
			if (file.getName().startsWith(".")) continue;

			String fileZkPath = zkPath + "/" + file.getName();
			if (!file.isDirectory()) {
				String result = curator.create()
						.withMode(CreateMode.PERSISTENT)
						.forPath(fileZkPath, FileUtils.readFileToByteArray(file));

				if (!fileZkPath.equals(result)) {
					LOG.warn("Uploading to zookeeper failed {}.", result);
				}
			} else {
				uploadToZk(file, fileZkPath);
			}

		}
	}

	/**
	 * Downloads a Solr config set from Zookeeper to a ZIP file. ZIP file contains contents of config set directly,
	 * no parent directory. For example, it will contain first level directories like {@code lang}, {@code xslt} etc...
	 *
	 * @param zipFile Non-null file where to store ZIP archive. It will be overwritten if it exists.
	 * @param zkPath  Path in Zookeeper to config set to download
	 */
	public void downloadToZip(File zipFile, String zkPath) throws Exception {
		File tmpDir = Utils.createTempFile(true);
		try {
			downloadToDir(tmpDir, zkPath);
			ZipUtil.pack(tmpDir, zipFile);
		} finally {
			FileUtils.deleteQuietly(tmpDir);
		}
	}

	/**
	 * Downloads a Solr config set from Zookeeper to a local directory. Local directory will contain contents of config set directly,
	 * no parent directory. For example, it will contain first level directories like {@code lang}, {@code xslt} etc...
	 *
	 * @param rootDir Non-null directory to store config set.
	 * @param zkPath  Path in Zookeeper to config set to download
	 */
	public void downloadToDir(File rootDir, String zkPath) throws Exception {
		List<String> children = curator.getChildren().forPath(zkPath);
		for (String filename : children) {
			String path = ZKPaths.makePath(zkPath, filename);
			File file = new File(rootDir, filename);
			Stat stat = curator.checkExists().forPath(path);
			if (stat.getNumChildren() > 0) {
				file.mkdir();
				downloadToDir(file, path);
			} else {
				byte[] contents = curator.getData().forPath(path);
				FileUtils.writeByteArrayToFile(file, contents);
			}
		}
	}
}
