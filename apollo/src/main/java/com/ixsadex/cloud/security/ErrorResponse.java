/*
 * Describes an HTTP error as a status, a short machine code, an optional message and an optional
 * cause, and turns it into a Spring ResponseStatusException. Static factories fix the status and
 * code for common cases. createException wraps the instance in an ErrorResponseException, and that
 * exception's getResponse renders the same instance as a JSON body.
 */
package com.ixsadex.cloud.security;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.server.ResponseStatusException;

/**
 * With default Jackson settings, only the properties exposed through getters, code and msg, reach
 * the JSON body, and NON_EMPTY leaves out a null or empty message.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ErrorResponse {
    private HttpStatus status;
    private final String code;
    private final Throwable e;
    private final String msg;

    public ErrorResponse(HttpStatus status, String code, String message) {
        this.status = status;
        this.code = code;
        this.msg = message;
        this.e = null;
    }

    public ErrorResponse(HttpStatus status, String code, String message, Throwable e) {
        this.status = status;
        this.code = code;
        this.msg = message;
        this.e = e;
    }

    public static ErrorResponse of(HttpStatus httpStatus, String code) {
        return new ErrorResponse(httpStatus, code, null);
    }

    public static ErrorResponse of(HttpStatus httpStatus, String code, String message) {
        return new ErrorResponse(httpStatus, code, message);
    }

    /**
     * Same as notFound(null): status 404, code not-found and no message.
     */
    public static ErrorResponse notFound() {
        return notFound(null);
    }

    public static ErrorResponse conflict(String message) {
        return new ErrorResponse(HttpStatus.CONFLICT, "conflict", message);
    }

    public static ErrorResponse badRequest(String message) {
        return new ErrorResponse(HttpStatus.BAD_REQUEST, "bad-request", message);
    }

    public static ErrorResponse internalError(String message) {
        return new ErrorResponse(HttpStatus.INTERNAL_SERVER_ERROR, "internal-error", message);
    }

    public static ErrorResponse internalError (String message, Throwable e) {
        return new ErrorResponse(HttpStatus.INTERNAL_SERVER_ERROR, "internal-error", message, e);
    }

    public static ErrorResponse validationError(String message) {
            return new ErrorResponse(HttpStatus.BAD_REQUEST, "validation-error", message);
    }

    public static ErrorResponse notFound(String message) {
        return new ErrorResponse(HttpStatus.NOT_FOUND, "not-found", message);
    }

    public static ErrorResponse unautheticated() {
        return new ErrorResponse(HttpStatus.UNAUTHORIZED, "authentication-error", null);
    }

    public static ErrorResponse unautheticated(String message) {
        return new ErrorResponse(HttpStatus.UNAUTHORIZED, "authentication-error", message);
    }

    public static ErrorResponse unauthorized(String message) {
        return new ErrorResponse(HttpStatus.UNAUTHORIZED, "unauthorized", message);
    }

    /**
     * Sends 403 but reuses the code unauthorized, so clients can tell it apart from unauthorized
     * only by its status.
     */
    public static ErrorResponse forbidden(String message) {
        return new ErrorResponse(HttpStatus.FORBIDDEN, "unauthorized", message);
    }

    public static ErrorResponse of(HttpStatus status, String code, String message, Throwable e) {
        return new ErrorResponse(status, code, message, e);
    }

    public String getMsg() {
        return msg;
    }

    public String getCode() {
        return code;
    }

    /**
     * The exception takes its status, reason and cause from this instance.
     */
    public ResponseStatusException createException() {
        return new ErrorResponseException(this);
    }

    public static class ErrorResponseException extends ResponseStatusException {
        private final ErrorResponse errorResponse;

        /**
         * The message becomes the exception's reason, and e, which may be null, becomes its cause.
         */
        public ErrorResponseException(ErrorResponse errorResponse) {
            super(errorResponse.status, errorResponse.getMsg(), errorResponse.e);
            this.errorResponse = errorResponse;
        }

        /**
         * Example: notFound("x").createException().getResponse() yields status 404 with a JSON
         * body carrying code not-found and msg x.
         */
        public ResponseEntity getResponse() {
            return ResponseEntity
                    .status(this.getStatus())
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(errorResponse);
        }
    }
}
