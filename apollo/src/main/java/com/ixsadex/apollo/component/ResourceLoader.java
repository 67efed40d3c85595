package com.ixsadex.apollo.component;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Loads named resources (files) from a store
 */
public interface ResourceLoader {

    InputStream get(String name) throws IOException;

    boolean exists(String name) throws IOException;

    List<String> listResources() throws IOException;
}
