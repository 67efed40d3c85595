package com.ixsadex.apollo.client.resources;

/**
 * Common type of the client resources: JAX-RS interfaces, each annotated with the {@code ServiceName} of the service
 * that serves it, that the services implement and that clients call through proxies.
 */
public interface AbstractClientResource {
}
