package com.ixsadex.apollo.security;

/**
 * Thrown when the current subject may not perform an operation
 */
public class AccessDeniedException extends RuntimeException {
    public AccessDeniedException(String message) {
        super(message);
    }
}
