/*
 * Spring MVC exception handler that converts thrown exceptions into HTTP responses whose body is
 * an ErrorInfo. Validation errors become a client error, Feign errors map by their status, and
 * connection failures become service unavailable with status 502. Other exceptions map by their
 * ResponseStatus annotation, by a ResponseStatusException's status, or else to a service error.
 * Each result passes through fusionErrorHandler or straight to errorInfoToResponse. That final
 * step stamps the application name, request URI and trace id on the error, logs it, and uses its
 * status code as the response status.
 */
package com.ixsadex.cloud.error.mvc;

import brave.propagation.TraceContext;

import com.ixsadex.cloud.error.ErrorInfo;
import com.ixsadex.cloud.error.ErrorType;
import com.ixsadex.cloud.error.FusionException;

import feign.FeignException;

import java.net.ConnectException;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.support.WebExchangeBindException;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

public class FusionExceptionMapper extends ResponseEntityExceptionHandler {

	@Value("${spring.application.name}")
	protected String appName;

	protected static final Logger logger400 = LoggerFactory.getLogger("com.ixsadex.cloud.error.400.out");
	protected static final Logger logger500 = LoggerFactory.getLogger("com.ixsadex.cloud.error.500.out");

	@ExceptionHandler(FusionException.class)
	protected ResponseEntity<Object> fusionErrorHandler(HttpServletRequest req, FusionException e) {
		// The stack trace is logged only at debug level, separately from the info-level summary
		// written in errorInfoToResponse.
		logStackTrace(e, e.getErrorInfo().statusCode());
		return errorInfoToResponse(req, e.getErrorInfo());
	}

	/**
	 * The exception is the trailing argument, so SLF4J prints its stack trace; the status picks
	 * the 4xx or 5xx logger through ErrorType.matchToBest.
	 */
	protected void logStackTrace(Exception e, int status) {
		((ErrorType.matchToBest(status) == ErrorType.CLIENT) ? logger400 : logger500).debug("Sending error {}", status, e);
	}

	@ExceptionHandler(WebExchangeBindException.class)
	protected ResponseEntity<Object> validationErrorHandler(HttpServletRequest req, Exception exception) {
		// Each field error becomes "field: message", e.g. "name: must not be blank", and all of
		// them are gathered into one client error.
		ErrorInfo error = ErrorType.CLIENT.createError(((WebExchangeBindException)exception).getFieldErrors().stream().map(e -> e.getField() + ": " + e.getDefaultMessage()).collect(Collectors.toList()));
		return fusionErrorHandler(req, new FusionException(error));
	}

	/**
	 * Handles feign errors by mapping the FeignException status to an ErrorInfo object carrying the response content.
	 * Without a status, the error is reported as service unavailable.
	 * 
	 * @param ex the ex
	 * @return response entity
	 */
	@ExceptionHandler(FeignException.class)
	protected ResponseEntity<Object> feignErrorHandler(HttpServletRequest req, FeignException ex) {
		ErrorInfo error;

		// A status of zero or below carries no HTTP status from the remote call, so it is reported
		// as service unavailable without a payload.
		if (ex.status() <= 0)
			error = ErrorType.SERVICE_UNAVAILABLE.createError(ex.getMessage());
		else
			error = ErrorType.matchToStatus(ex.status()).orElse(ErrorType.matchToBest(ex.status())).createError(ex.getMessage()).withPayload(ex.contentUTF8());
		
		return fusionErrorHandler(req, new FusionException(error));
	}
	
	@ExceptionHandler(ConnectException.class)
	protected ResponseEntity<Object> connectionErrorHandler(HttpServletRequest req, ConnectException ex) {
		// The error keeps the service-unavailable type but is sent with status 502.
		ErrorInfo error = ErrorType.SERVICE_UNAVAILABLE.createError(ex.getMessage()).withStatusCode(org.apache.http.HttpStatus.SC_BAD_GATEWAY);
		return fusionErrorHandler(req, new FusionException(error));
	}
	
	@ExceptionHandler(Exception.class)
	protected ResponseEntity<Object> defaultErrorHandler(HttpServletRequest req, Exception e) {
		// A FusionException anywhere in the cause chain takes precedence over the wrapping
		// exception and keeps its own status.
		e = findCause(e);
		if (e instanceof FusionException)
			return fusionErrorHandler(req, (FusionException)e);
		else {
			ErrorInfo errorInfo;
			// findAnnotation also searches superclasses and interfaces, and an annotated exception
			// is handled here before the ResponseStatusException check.
			ResponseStatus status = AnnotationUtils.findAnnotation(e.getClass(), ResponseStatus.class);
			if (status != null)
				errorInfo = ErrorType.matchToBest(status.code().value()).createError(e.getMessage());
			else if (e instanceof ResponseStatusException) {
				int statusValue = ((ResponseStatusException) e).getStatus().value();
				// Keeps the exact status and reason instead of mapping them to an ErrorType.
				errorInfo = new ErrorInfo(statusValue, ((ResponseStatusException) e).getReason());
			} else 
				errorInfo = ErrorType.SERVICE.createError(e.getMessage());
			
			logStackTrace(e, errorInfo.statusCode());
			return errorInfoToResponse(req, errorInfo);
		}
	}

	@Override
	protected ResponseEntity<Object> handleExceptionInternal(Exception e, Object body, HttpHeaders headers, HttpStatus status, WebRequest request) {
		// Assumes the request is a ServletWebRequest; any other WebRequest type throws
		// ClassCastException.
		HttpServletRequest req = ((ServletWebRequest)request).getRequest();
		if (e instanceof FusionException)
			return fusionErrorHandler(req, (FusionException)e);
		else {
			// The status chosen by Spring's built-in handling decides the error type, and the
			// logged status is that type's own status.
			ErrorType type = ErrorType.matchToBest(status.value());
			logStackTrace(e, type.getStatus());
			return errorInfoToResponse(req, type.createError(e.getMessage()));
		}
	}
	
	protected String traceId(HttpServletRequest req) {
		// Reads the TraceContext stored under this attribute name; any other value, or none, gives
		// a null trace id.
		Object traceId = req.getAttribute("brave.propagation.TraceContext");
		
		if (traceId instanceof TraceContext) {
			// The trace id identifies the whole trace across services.
			return ((TraceContext)traceId).traceIdString();
		}
		
		return null;
	}
	
	/**
	 * Walks down the causes and returns the first FusionException found; otherwise returns the
	 * original exception, not the root cause.
	 */
	protected Exception findCause(Exception e) {
		Throwable internal = e;
		while (internal.getCause() != null) {
			internal = internal.getCause();
			if (internal instanceof FusionException)
				return (Exception)internal;
		}
		return e;
	}
	
	protected ResponseEntity<Object> errorInfoToResponse(HttpServletRequest req, ErrorInfo errorInfo) {
		// Service name, request URI and trace id are added on every path, so each error body
		// carries them no matter which handler built it.
		ErrorInfo error = errorInfo.withService(appName, req.getRequestURI()).withTraceId(traceId(req));
		((error.getError().is4xx()) ? logger400 : logger500).info("{}", error);
		return ResponseEntity.status(error.statusCode()).body(error);
	}
}
