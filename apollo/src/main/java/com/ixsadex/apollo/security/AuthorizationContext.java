/*
 * Pairs a request's subject with an Authorizer and answers access questions for it. Most
 * isAuthorized overloads reduce their input to an HttpAccessRequest and check it against the
 * subject's permissions; the overload that takes an explicit permission collection goes straight
 * to the authorizer. The context also carries the raw auth token and optional new tokens. It can
 * turn itself into headers that pass it on to calls made to other services.
 */
package com.ixsadex.apollo.security;

import com.ixsadex.apollo.names.FusionResource;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Collection;
import java.util.stream.Collectors;

import javax.ws.rs.Path;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriBuilder;

/**
 * The subject of a request and the authorizer that decides what it may access
 */
public class AuthorizationContext {

    /**
     * The context of requests that carry no authorization information: authorization is not enforced
     */
    public static final AuthorizationContext DEFAULT = new AuthorizationContext((permissions, request) -> true, Subject.DEFAULT);

    private final Authorizer authorizer;
    private final Subject subject;
    /**
     * When present, toStringHeaders sends this token alone instead of the subject's details.
     */
    private final String token;
    /**
     * Set only through getNewTokenHolder. hasNewToken looks at this field alone, not at newToken2.
     */
    private String newToken;
    private String newToken2;

    public AuthorizationContext(Authorizer authorizer, Subject subject) {
        this(authorizer, subject, null);
    }

    public AuthorizationContext(Authorizer authorizer, Subject subject, String token) {
        this.authorizer = authorizer;
        this.subject = subject;
        this.token = token;
    }

    /**
     * A context that only carries tokens to hand on to the calls made in it
     */
    public static AuthorizationContext getNewTokenHolder(String newToken, String newToken2) {
        // Takes DEFAULT's authorizer, which grants every request, and the default subject, so a
        // holder's toStringHeaders yields no headers.
        AuthorizationContext holder = new AuthorizationContext(DEFAULT.authorizer, Subject.DEFAULT);
        holder.newToken = newToken;
        holder.newToken2 = newToken2;
        return holder;
    }

    public Subject getSubject() {
        return subject;
    }

    public boolean hasNewToken() {
        return newToken != null;
    }

    public String getNewToken() {
        return newToken;
    }

    public String getNewToken2() {
        return newToken2;
    }

    public boolean isAuthorized(HttpAccessRequest request) {
        return isAuthorized(subject.getPermissions(), request);
    }

    public boolean isAuthorized(Collection<GlobPermission> permissions, HttpAccessRequest request) {
        return authorizer.isAuthorized(permissions, request);
    }

    public boolean isAuthorized(HttpMethod method, String path) {
        return isAuthorized(new HttpAccessRequest(method, path));
    }

    /**
     * Whether the resource may be read; a resource without a REST path is granted by no permission
     */
    public boolean isAuthorized(FusionResource resource) {
        // A resource with no URI gives a null path, which RegexpAuthorizer denies outright.
        return isAuthorized(HttpMethod.GET, resource.getURI().map(URI::getPath).orElse(null));
    }

    /**
     * Whether the JAX-RS method of the resource class may be called with the given path parameters
     */
    public boolean isAuthorized(Class<?> resourceClass, String methodName, Object... pathArgs) {
        // Takes the first public method with this name that carries an HTTP method annotation.
        // With overloads, which one is found depends on the order getMethods returns them.
        for (Method method : resourceClass.getMethods()) {
            if (!method.getName().equals(methodName)) continue;
            for (Annotation annotation : method.getAnnotations()) {
                // Annotations such as @GET are themselves annotated with @HttpMethod, whose value
                // names the verb.
                javax.ws.rs.HttpMethod httpMethod = annotation.annotationType().getAnnotation(javax.ws.rs.HttpMethod.class);
                if (httpMethod != null) {
                    UriBuilder builder = UriBuilder.fromPath("/");
                    if (resourceClass.isAnnotationPresent(Path.class)) builder.path(resourceClass);
                    if (method.isAnnotationPresent(Path.class)) builder.path(method);
                    // Example: a class with @Path("jobs") and a method with @GET and
                    // @Path("{id}"), called with pathArgs "j1", checks GET on "/jobs/j1". The
                    // false argument leaves slashes in arguments unencoded, so an argument "a/b"
                    // spans two segments.
                    return isAuthorized(HttpMethod.valueOf(httpMethod.value()), builder.build(pathArgs, false).getPath());
                }
            }
        }
        // If no method has this name, or none has an HTTP method annotation, access is denied.
        return false;
    }

    /**
     * The headers that hand this context on to another service; read back by the legacy context provider
     */
    public MultivaluedMap<String, String> toStringHeaders() {
        MultivaluedMap<String, String> headers = new MultivaluedHashMap<>();
        // A token takes precedence. Otherwise the subject is spelled out, unless it is null or
        // equal to the default subject; that case gives an empty map.
        if (token != null) {
            headers.putSingle("fusion-auth-token", token);
        } else if (subject != null && !Subject.DEFAULT.equals(subject)) {
            headers.putSingle("fusion-auth-version", "0");
            headers.putSingle("fusion-user-id", subject.getUserId());
            // The permissions are joined with ';' in the serializer's line form, which
            // GlobPermissionDeserializer.readFromString splits apart again.
            headers.putSingle("fusion-user-permissions", subject.getPermissions().stream()
                .map(GlobPermissionSerializer::writeToString).collect(Collectors.joining(";")));
            if (!subject.getRoles().isEmpty()) {
                // Each role becomes its own value of the header.
                headers.put("fusion-user-role-names", subject.getRoles());
            }
            SubjectRealm realm = subject.getRealm();
            if (realm != null) {
                // Each realm field is sent only when it is set.
                if (realm.getName() != null) headers.putSingle("fusion-user-realm-name", realm.getName());
                if (realm.getType() != null) headers.putSingle("fusion-user-realm-type", realm.getType());
                if (realm.getPrincipal() != null) headers.putSingle("fusion-user-name", realm.getPrincipal());
            }
        }
        return headers;
    }

    @Override
    public String toString() {
        return "AuthorizationContext{subject=" + subject + '}';
    }
}
