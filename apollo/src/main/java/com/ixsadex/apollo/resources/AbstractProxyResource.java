/*
 * Forwards incoming HTTP requests to another base URL through a JAX-RS Client, with one method per
 * verb. Each verb method builds the outgoing request with buildProxyRequest, which resolves the
 * target URI and copies the request headers. The GET, PUT and POST methods first wrap the raw body
 * in a one-byte PushbackInputStream and peek at it with isPresent. An empty body is then sent
 * without an entity, and the Content-Type header is dropped. The target's Response is returned
 * directly to the caller.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractProxyResource extends AbstractResource {

    private static final Logger log = LoggerFactory.getLogger(AbstractProxyResource.class);

    /**
     * Names are stored upper-cased and compared against upper-cased request header names, so the
     * match ignores case. Headers listed here are never copied to the outgoing request.
     */
    private static final List<String> HEADERS_TO_NOT_COPY = Arrays.asList("Transfer-Encoding".toUpperCase(), "Host".toUpperCase());

    protected AbstractProxyResource(ServiceInstanceFactory serviceInstanceFactory) {
        super(serviceInstanceFactory);
    }

    /**
     * HEAD carries no body, so hasEntity is false and Content-Type is dropped.
     */
    public Response proxyHeadRequest(Client client,
                                     URI sourceUri,
                                     String baseUrl,
                                     String path,
                                     HttpHeaders headers) throws Exception {

        Invocation.Builder builder = buildProxyRequest(client, sourceUri, baseUrl, path, headers, false);
        return builder.head();
    }

    /**
     * A GET body is supported here. When present, it is sent through method("GET", entity) because
     * builder.get() takes no entity, and the media type comes from the incoming Content-Type.
     */
    public Response proxyGetRequest(Client client,
                                    URI sourceUri,
                                    String baseUrl,
                                    String path,
                                    HttpHeaders headers,
                                    @Nullable InputStream rawEntity) throws Exception {
        PushbackInputStream entity = getPushbackInputStream(rawEntity);
        boolean hasEntity = isPresent(entity);

        Invocation.Builder builder = buildProxyRequest(client, sourceUri, baseUrl, path, headers, hasEntity);

        if (hasEntity) {
            return builder.method("GET", Entity.entity(entity, headers.getMediaType()));
        } else {
            return builder.get();
        }

    }

    /**
     * OPTIONS is forwarded without a body, and Content-Type is dropped.
     */
    public Response proxyOptionsRequest(Client client,
                                        URI sourceUri,
                                        String baseUrl,
                                        String path,
                                        HttpHeaders headers) throws Exception {

        Invocation.Builder builder = buildProxyRequest(client, sourceUri, baseUrl, path, headers, false);
        return builder.options();
    }

    /**
     * When the peeked body is empty, method("PUT") sends the request with no entity instead of an
     * empty one.
     */
    public Response proxyPutRequest(Client client,
                                    URI sourceUri,
                                    String baseUrl,
                                    String path,
                                    HttpHeaders headers,
                                    InputStream rawEntity) throws Exception {
        PushbackInputStream entity = getPushbackInputStream(rawEntity);
        boolean hasEntity = isPresent(entity);

        Invocation.Builder builder = buildProxyRequest(client, sourceUri, baseUrl, path, headers, hasEntity);

        if (hasEntity) {
            return builder.put(Entity.entity(entity, headers.getMediaType()));
        } else { // it's an empty PUT
            return builder.method("PUT");
        }
    }

    public Response proxyPostRequest(Client client,
                                     URI sourceUri,
                                     String baseUrl,
                                     String path,
                                     HttpHeaders headers,
                                     InputStream rawEntity) throws Exception {

        PushbackInputStream entity = getPushbackInputStream(rawEntity);
        boolean hasEntity = isPresent(entity);

        Invocation.Builder builder = buildProxyRequest(client, sourceUri, baseUrl, path, headers, hasEntity);

        if (hasEntity) {
            return builder.post(Entity.entity(entity, headers.getMediaType()));
        } else {
            return builder.method("POST"); // get a response, but provide no entity
        }
    }

    /**
     * Any incoming body is not forwarded, and Content-Type is dropped.
     */
    public Response proxyDeleteRequest(Client client,
                                       URI sourceUri,
                                       String baseUrl,
                                       String path,
                                       HttpHeaders headers) throws Exception {

        Invocation.Builder builder = buildProxyRequest(client, sourceUri, baseUrl, path, headers, false);
        return builder.delete();
    }

    public static Invocation.Builder buildProxyRequest(Client client,
                                                       URI sourceUri,
                                                       String targetBaseUrl,
                                                       String path,
                                                       HttpHeaders headers,
                                                       boolean hasEntity) throws IOException {

        URI targetUri = UriBuilder.fromUri(sourceUri)
                .uri(UriBuilder.fromUri(targetBaseUrl).path(path).build())
                .build();
        log.debug("Proxying {} to {}", sourceUri, targetUri);

        WebTarget target = client.target(targetUri);
        Invocation.Builder builder = target.request();

        for (Map.Entry<String, List<String>> entry : headers.getRequestHeaders().entrySet()) {

            // .. if hasEntity keep content type header, otherwise skip
            if (!hasEntity && entry.getKey().equalsIgnoreCase("Content-Type")) {
                continue;
            }

            // skip over headers that cannot be copied
            if (HEADERS_TO_NOT_COPY.contains(entry.getKey().toUpperCase())) {
                continue;
            }

            // A header with several values is added once per value, so multi-valued headers keep
            // all their values.
            for (String value : entry.getValue()) {
                builder = builder.header(entry.getKey(), value);
            }
        }

        return builder;
    }

    /**
     * A null input gives null, which isPresent treats as no body. A one-byte pushback buffer is
     * exactly what is needed to unread the single peeked byte.
     */
    public PushbackInputStream getPushbackInputStream(@Nullable InputStream rawEntity) {
        PushbackInputStream entity;
        if (rawEntity != null) {
            entity = new PushbackInputStream(rawEntity, 1);
        } else {
            entity = null;
        }
        return entity;
    }

    /**
     * Reads one byte; -1 means end of stream, so the body counts as absent. If the read fails, the
     * body is treated as absent and no pushback is attempted.
     */
    private boolean isPresent(PushbackInputStream entity) {
        if (entity == null) {
            return false;
        }

        boolean present = false;
        int firstByte;
        try {
            firstByte = entity.read();
            if (firstByte != -1) {
                present = true;
            }
        } catch (IOException e) {
            log.error("Error trying to peek at input stream to determine if it is empty; assuming it is empty. Error was: " + e.getMessage());
            return false;
        }

        try {
            // Pushing the byte back lets the forwarded body start at its first byte. A failure
            // here is only logged, and the earlier result is still returned.
            entity.unread(firstByte);
        } catch (IOException e) {
            log.error("Error in pushing back first read byte in input stream. Someone else likely closed the stream. Error was: " + e.getMessage());
        }

        return present;
    }
}
