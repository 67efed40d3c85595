/*
 * Wraps a SolrCloud SolrJ client so callers can read, count, page through, update and delete Solr
 * documents as plain maps. Reads turn each SolrDocument into a HashMap through toMap, and
 * doPageableQuery and getAccessControlByQuery both run through the cursor loop in
 * doPageableQueryList. Writes go through update, which builds one POST UpdateRequest.
 * deleteByQuery and deleteAll instead run a streaming delete expression that reuses the same
 * client through a custom SolrClientCache. SolrJ failures are rethrown as RuntimeException, so
 * every boolean method returns true whenever it returns at all.
 */
package com.ixsadex.connectors.client;

import com.ixsadex.connectors.helpers.FusionSolrUpdateRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.io.SolrClientCache;
import org.apache.solr.client.solrj.io.Tuple;
import org.apache.solr.client.solrj.io.stream.StreamContext;
import org.apache.solr.client.solrj.io.stream.TupleStream;
import org.apache.solr.client.solrj.io.stream.expr.DefaultStreamFactory;
import org.apache.solr.client.solrj.io.stream.expr.StreamFactory;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.CursorMarkParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSimpleSolrClient implements SimpleSolrClient {

    private static final Logger logger = LoggerFactory.getLogger(DefaultSimpleSolrClient.class);

    /**
     * Format for a graph-query filter taking the from field, the to field, returnRoot, maxDepth
     * and then a quoted root id; for example ("parent", "id", false, 3, "doc1") gives {!graph
     * from=parent to=id returnRoot=false maxDepth=3}id:"doc1".
     */
    public static final String GRAPH_FQ_WITH_PARAMS = "{!graph from=%s to=%s returnRoot=%b maxDepth=%d}id:\"%s\"";

    private final SolrClient client;

    private final String zkHost;

    /**
     * Given to the delete stream's StreamContext so the streaming expression gets this instance's
     * existing CloudSolrClient instead of building a connection of its own.
     */
    private final SolrClientCache streamingDeleteClientCache;

    private final Random random = new Random(5150L);

    public DefaultSimpleSolrClient(SolrClient client) {
        this.client = client;
        // The cast means the client must be a CloudSolrClient; any other SolrClient fails here
        // with ClassCastException. doDeleteByQuery passes this ZooKeeper host to the stream
        // factory, which is why the cache below accepts it.
        this.zkHost = ((CloudSolrClient) client).getZkHost();
        this.streamingDeleteClientCache = new SolrClientCache() {
            // Serves only the wrapped client's ZooKeeper host; a lookup for any other host throws
            // IllegalStateException instead of opening a new client.
            @Override
            public synchronized CloudSolrClient getCloudSolrClient(final String zkHost) {
                CloudSolrClient cloudSolrClient = (CloudSolrClient) client;
                if (zkHost.equals(cloudSolrClient.getZkHost())) {
                    return cloudSolrClient;
                } else {
                    throw new IllegalStateException();
                }
            }
        };
    }

    /**
     * Puts every delete-by-id, every delete-by-query and every document from the request into a
     * single POST UpdateRequest. When all three lists are empty, nothing is sent and true is still
     * returned. No commit is issued here; that is left to commit.
     */
    @Override
    public boolean update(String collection, FusionSolrUpdateRequest request) {
        // update docs
        if (!request.getDocumentsToUpdate().isEmpty()
                || !request.getDeleteByIds().isEmpty() || !request.getDeleteByQueries().isEmpty()) {
            UpdateRequest updateRequest = new UpdateRequest();
            updateRequest.setMethod(SolrRequest.METHOD.POST);

            // deleteById
            updateRequest.deleteById(request.getDeleteByIds());

            // deleteByQuery
            request.getDeleteByQueries().forEach(updateRequest::deleteByQuery);

            // add / update
            request.getDocumentsToUpdate().forEach(d -> {
                // Each map is copied entry by entry into a new SolrInputDocument, with keys as
                // field names and values set as given.
                SolrInputDocument doc = new SolrInputDocument();
                d.forEach(doc::setField);
                updateRequest.add(doc);
            });

            NamedList<Object> response;
            try {
                response = client.request(updateRequest, collection);
            } catch (SolrServerException | IOException e) {
                // Checked SolrJ failures become unchecked, so callers see an exception rather than
                // a false return.
                throw new RuntimeException("Error while attempting to send update", e);
            }
            logger.debug("Response: {}", response);
        }

        return true;
    }

    @Override
    public boolean deleteByQuery(String collection, String query) {
        doDeleteByQuery(this.zkHost, collection, query);
        return true;
    }

    /**
     * Deletes by running a Solr streaming expression. An /export search emits id and _version_ for
     * every match, sorted by id, and the delete decorator sends them in batches of 100.
     * pruneVersionField=true strips _version_ from each tuple before it is sent.
     */
    private void doDeleteByQuery(String zkHost, String collection, String query) {
        StreamFactory streamFactory = new DefaultStreamFactory().withCollectionZkHost(collection, zkHost);

        // Double quotes in the query are backslash-escaped so the query stays one quoted q
        // parameter; for example, title:"a b" becomes q="title:\"a b\"".
        String searchExp = "search(" + collection + ", q=\"" + query.replace("\"", "\\\"") + "\", qt=\"/export\", fl=\"id,_version_\", sort=\"id desc\")";
        String exp = "delete(" + collection + ", batchSize=100, pruneVersionField=true, " + searchExp + ")";

        logger.info("delete expression: {}", exp);

        StreamContext streamContext = new StreamContext();
        streamContext.setSolrClientCache(this.streamingDeleteClientCache);
        Tuple t;
        try (TupleStream s = streamFactory.constructStream(exp)) {
            s.setStreamContext(streamContext);
            s.open();
            // The stream performs its deletes as it is read, so it is drained until the EOF tuple.
            // A tuple flagged EXCEPTION aborts the loop with a RuntimeException.
            do {
                t = s.read();
                logger.debug("Delete stream tuple: {}", t.getFields());
                if (t.EXCEPTION) {
                    logger.warn("Error from stream: {}", t.getException());
                    throw new RuntimeException("Error from delete stream: " + t.getException());
                }
            } while (!t.EOF);
            logger.debug("Done reading tuple stream for exp {}", exp);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean delete(String collection, Collection<String> ids) {
        UpdateResponse response;
        try {
            // deleteById takes a List, so the incoming Collection is copied into an ArrayList
            // first.
            response = client.deleteById(collection, new ArrayList<>(ids));
        } catch (SolrServerException | IOException e) {
            throw new RuntimeException("Error while deleting by ids", e);
        }
        logger.debug("Response: {}", response);
        return true;
    }

    @Override
    public boolean deleteAll(String collection) {
        // Matches every document with *:* and removes them through the streaming delete rather
        // than through a plain delete-by-query request.
        return deleteByQuery(collection, "*:*");
    }

    @Override
    public boolean commit(String collection) {
        UpdateResponse response;
        try {
            response = client.commit(collection);
        } catch (SolrServerException | IOException e) {
            throw new RuntimeException("Error while requesting commit", e);
        }
        logger.debug("Response: {}", response);
        return true;
    }

    /**
     * Fetches documents through the /get handler in one request. Ids that are not found are simply
     * absent, so the result can be shorter than ids.
     */
    @Override
    public List<Map<String, Object>> getDocumentsByIds(String collection, List<String> ids) {
        // escape commas, since /get splits the ids parameter on them
        List<String> escapedIds = ids.stream().map(id -> id.replaceAll(",", "\\\\,")).collect(Collectors.toList());
        // The ids go as one multi-valued parameter; for example, ["a,b", "c"] is sent as a\,b and
        // c. expandMacros=false keeps a ${...} inside an id from being expanded as a parameter
        // macro. POST keeps long id lists out of the URL.
        SolrParams q = new SolrQuery()
                .setRequestHandler("/get")
                .setFields("*")
                .set("ids", escapedIds.toArray(new String[0]))
                .set("expandMacros", "false");
        QueryResponse response;
        try {
            response = client.query(collection, q, SolrRequest.METHOD.POST);
        } catch (SolrServerException | IOException e) {
            throw new RuntimeException("Error while sending IDs to /get", e);
        }
        logger.debug("Response: {}", response);
        return response.getResults().stream().map(this::toMap).collect(Collectors.toList());
    }

    @Override
    public Map<String, Object> getDocumentById(String collection, String id) {
        // Goes through the batch lookup with a one-element list and takes the first result; an
        // unknown id throws instead of returning null.
        List<Map<String, Object>> results = getDocumentsByIds(collection, Collections.singletonList(id));
        if (results.isEmpty()) {
            throw new RuntimeException("Document with id '" + id + "' not found!");
        }
        return results.get(0);
    }

    @Override
    public long getCount(String collection, String query) {
        // Delegates with a null filter query.
        return getCount(collection, query, null);
    }

    @Override
    public long getCount(String collection, String query, String fq) {
        // rows=0 asks for no documents, so only numFound is read from the response.
        SolrQuery q = new SolrQuery()
                .setQuery(query)
                .setFilterQueries(fq)
                .setRows(0);
        QueryResponse response;
        try {
            response = client.query(collection, q);
        } catch (SolrServerException | IOException e) {
            throw new RuntimeException("Exception while querying collection", e);
        }
        return response.getResults().getNumFound();
    }

    @Override
    public void doPageableQuery(String collection, String query, String fq, Consumer<Map<String, Object>> consumer) {
        // Splits each page into per-document callbacks, so documents arrive in the same cursor
        // order and page size.
        doPageableQueryList(collection, query, fq, docs -> docs.forEach(consumer));
    }

    @Override
    public void doPageableQueryList(String collectionName, String query, String fq, Consumer<List<Map<String, Object>>> consumer) {
        // Cursor paging needs a sort on the uniqueKey, hence the id sort; each page holds up to
        // 1000 documents.
        SolrQuery q = new SolrQuery()
                .setQuery(query)
                .setFilterQueries(fq)
                .setRows(1000)
                .setSort("id", SolrQuery.ORDER.asc);

        String cursorMark = CursorMarkParams.CURSOR_MARK_START;
        while (true) {
            q.set(CursorMarkParams.CURSOR_MARK_PARAM, cursorMark);
            QueryResponse response;
            try {
                response = client.query(collectionName, q);
            } catch (SolrServerException | IOException e) {
                throw new RuntimeException("Exception while paginating query request", e);
            }

            String nextCursorMark = response.getNextCursorMark();
            List<Map<String, Object>> docs = response.getResults().stream().map(this::toMap).collect(Collectors.toList());
            // The consumer is called for every page before the end check. The cursor only stops
            // advancing on a page that returned no documents, so the final call receives an empty
            // list.
            consumer.accept(docs);

            // Paging ends when no cursor comes back or it equals the one just sent; otherwise the
            // next request resumes after the last sorted id.
            if (nextCursorMark == null || cursorMark.equals(nextCursorMark)) {
                return;
            } else {
                cursorMark = nextCursorMark;
            }
        }
    }

    /**
     * Copies each field name together with the value getFieldValue returns for it.
     */
    private Map<String, Object> toMap(SolrDocument d) {
        HashMap<String, Object> m = new HashMap<>();
        d.getFieldNames().forEach(k -> m.put(k, d.getFieldValue(k)));
        return m;
    }

    @Override
    public void getAccessControlByQuery(String collectionName, String from,
                                        String to, boolean returnRoot,
                                        int maxDepthLimit, String id,
                                        Consumer<Map<String, Object>> consumer) {
        // The id is escaped because it sits inside the quoted id:"..." term; for example, a"b
        // becomes id:"a\"b". All matches are then paged with q=*:* and passed one at a time to the
        // consumer.
        String fq = String.format(DefaultSimpleSolrClient.GRAPH_FQ_WITH_PARAMS, from, to, returnRoot, maxDepthLimit, escapeQuotedTerm(id));
        logger.debug("Filter query = {}", fq);
        doPageableQuery(collectionName, "*:*", fq, consumer);
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added in front of a
     * quote is not doubled again; a null value passes through as null.
     */
    private static String escapeQuotedTerm(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    public void postRequest(String collection, List<Map<String, Object>> documents) {
        try {
            // Turns each map into an add on a FusionSolrUpdateRequest and reuses update. Any
            // exception, including unchecked ones from update, is wrapped in another
            // RuntimeException.
            FusionSolrUpdateRequest request = new FusionSolrUpdateRequest();
            documents.forEach(request::add);
            update(collection, request);
        } catch(final Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void update(String collection, List<Map<String, Object>> documents) {
    }
}
