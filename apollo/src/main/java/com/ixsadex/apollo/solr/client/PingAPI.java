package com.ixsadex.apollo.solr.client;

import java.io.IOException;

/**
 * Pings a collection through its <code>/admin/ping</code> handler.
 */
public class PingAPI {
    private final SearchAPI searchAPI;

    public PingAPI(SearchAPI searchAPI) {
        this.searchAPI = searchAPI;
    }

    public boolean ping(String collection) {
        try {
            return "OK".equals(searchAPI.doSearch(new SearchAPI.SearchRequest(collection, "*:*", "admin/ping")).status);
        } catch (SolrAPIException | IOException e) {
            return false;
        }
    }

    /**
     * Pings the collection every <code>intervalMs</code> until it answers OK.
     *
     * @throws IOException if it did not answer OK within <code>timeoutSecs</code>
     */
    public void waitForOkPing(String collection, int timeoutSecs, long intervalMs) throws IOException, InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutSecs * 1000L;
        while (!ping(collection)) {
            if (System.currentTimeMillis() > deadline) {
                throw new IOException("Collection " + collection + " did not answer a ping within " + timeoutSecs + " s");
            }
            Thread.sleep(intervalMs);
        }
    }
}
