package com.ixsadex.apollo.solr.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.solr.XmlUtils;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.utils.ZKPaths;
import org.w3c.dom.Document;

public class ConfigSetManager {
	private static final String COLLECTIONS_ZKNODE = "/collections";


	/**
	 * ignoreUnknown lets the collection node hold other JSON fields without failing the mapping;
	 * only configName is read.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class CollectionProperties {
		public String configName;
	}

	private CuratorFramework curator;

	public ConfigSetManager(CuratorFramework curator) {
		this.curator = curator;
	}

	public String getConfigSetForCollection(String collection) throws Exception {
		String node = ZKPaths.makePath(COLLECTIONS_ZKNODE, collection);
		// Curator throws if the collection node does not exist; configName is null when the JSON
		// lacks that field.
		byte[] data = curator.getData().forPath(node);
		ObjectMapper mapper = new ObjectMapper();
		CollectionProperties props = mapper.readValue(data, CollectionProperties.class);
		return props.configName;
	}

	/**
	 * Gets a file from Solr config set.
	 *
	 * @param collection   Collection to find ZooKeeper path with configs
	 * @param configPath   path of a file in config set like <code>sorcerer_rule_types.txt</code>
	 *
	 */
	public byte[] getCollectionConfig(String collection, String configPath) throws Exception {
		String configSet = getConfigSetForCollection(collection);
		String node = getPathForConfigFile(configSet, configPath);
		return curator.getData().forPath(node);
	}

	public void saveCollectionConfig(String collection, String configPath, byte[] data) throws Exception {
		String configSet = getConfigSetForCollection(collection);
		String node = getPathForConfigFile(configSet, configPath);
		// Existing files are overwritten and new ones created; create() here makes no parent
		// nodes, so a configPath with subdirectories needs them to exist already.
		if (curator.checkExists().forPath(node) != null) {
			curator.setData().forPath(node, data);
		} else {
			curator.create().forPath(node, data);
		}
	}

	public Document getXmlConfig(String collection, String configPath) throws Exception {
		byte[] data = getCollectionConfig(collection, configPath);
		return XmlUtils.parseXmlDocument(data);
	}

	public void saveXmlConfig(String collection, String configPath, Document doc) throws Exception {
		byte[] data = XmlUtils.serializeXmlDocument(doc);
		saveCollectionConfig(collection, configPath, data);
	}

	/**
	 * For example, config set "myconf" and file "schema.xml" resolve to
	 * "/configs/myconf/schema.xml".
	 */
	public String getPathForConfigFile(String configSet, String configName) {
		String configPath = getPathForConfigSet(configSet);
		return ZKPaths.makePath(configPath, configName);
	}

	public String getPathForConfigSet(String configSet) {
		return ZKPaths.makePath(ConfigSetUploader.CONFIGS_ZKNODE, configSet);
	}
}
