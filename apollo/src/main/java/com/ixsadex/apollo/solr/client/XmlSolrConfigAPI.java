/*
 * Reads and edits a collection's solrconfig.xml through the config set manager: one method works
 * out which schema resource the config points to, the other strips document cache elements and
 * saves the file.
 */
package com.ixsadex.apollo.solr.client;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * {@link SolrConfigAPI} that edits the solrconfig.xml of the collection's config set in ZooKeeper; a change takes
 * effect when the collection is reloaded.
 */
public class XmlSolrConfigAPI implements SolrConfigAPI {
    private static final String SOLRCONFIG = "solrconfig.xml";
    private static final String DEFAULT_MANAGED_SCHEMA = "managed-schema";

    private final ConfigSetManager configSetManager;

    public XmlSolrConfigAPI(ConfigSetManager configSetManager, CollectionsAPI collectionsAPI, ConfigOverlayAPI configOverlayAPI) {
        this.configSetManager = configSetManager;
    }

    @Override
    public String getSchemaResourceName(String collection) throws Exception {
        NodeList factories = configSetManager.getXmlConfig(collection, SOLRCONFIG).getElementsByTagName("schemaFactory");
        // Only the first schemaFactory is consulted. A class ending in ClassicIndexSchemaFactory
        // means schema.xml. Otherwise a str named managedSchemaResourceName gives the name: <str
        // name="managedSchemaResourceName">my-schema</str> yields "my-schema". No factory, or no
        // such param, gives managed-schema.
        if (factories.getLength() > 0) {
            Element factory = (Element) factories.item(0);
            if (factory.getAttribute("class").endsWith("ClassicIndexSchemaFactory")) {
                return "schema.xml";
            }
            NodeList params = factory.getElementsByTagName("str");
            for (int i = 0; i < params.getLength(); i++) {
                Element param = (Element) params.item(i);
                if ("managedSchemaResourceName".equals(param.getAttribute("name"))) {
                    return param.getTextContent().trim();
                }
            }
        }
        return DEFAULT_MANAGED_SCHEMA;
    }

    @Override
    public void disableDocumentCache(String collection) throws Exception {
        Document doc = configSetManager.getXmlConfig(collection, SOLRCONFIG);
        NodeList caches = doc.getElementsByTagName("documentCache");
        // Walks backwards because the NodeList is live and shrinks as each element is removed; the
        // file is saved even when none was found.
        for (int i = caches.getLength() - 1; i >= 0; i--) {
            Node cache = caches.item(i);
            cache.getParentNode().removeChild(cache);
        }
        configSetManager.saveXmlConfig(collection, SOLRCONFIG, doc);
    }
}
