/*
 * Reads a constraint's query parameters by a namespace-qualified key, falling back to a default.
 */
package com.ixsadex.apollo.orchestrator.constraints;

public class ConstraintQueryParamHelper {

    public static String getQueryParamValue(Constraint constraint, String namespace, String paramName) {
        return getQueryParamValue(constraint, namespace, paramName, null);
    }

    /**
     * Matches namespace + "." + paramName ignoring case, so namespace "solr" with name "commit"
     * finds a param written "SOLR.Commit". The first match wins; with no match the default comes
     * back, which is null for the three-argument form.
     */
    public static String getQueryParamValue(Constraint constraint, String namespace, String paramName, String defaultValue) {
        return constraint.getQueryParams().stream()
                .filter(qp -> qp.getParam().equalsIgnoreCase(namespace + "." + paramName))
                .findFirst()
                .orElse(new Constraint.QueryParam(namespace+"." +paramName, defaultValue)).getValue();
    }

    public static boolean getQueryParamBooleanValue(Constraint constraint, String namespace, String paramName) {
        return getQueryParamBooleanValue(constraint, namespace, paramName, false);
    }

    public static boolean getQueryParamBooleanValue(Constraint constraint, String namespace, String paramName, boolean defaultValue) {
        // Only the text "true", in any case, counts as true, so "yes" gives false; a missing param
        // yields the default through its string form.
        return "true".equalsIgnoreCase(getQueryParamValue(constraint, namespace, paramName, String.valueOf(defaultValue)));
    }
}
