/*
 * Turns error responses from Feign clients into ResponseFusionException instances and logs them. A
 * body is parsed as a JSON ErrorInfo and given the response status and the request id taken from
 * the fusion-request-id header. Without a body, or when reading or parsing fails, the exception is
 * built from the method key, request URL, status and a message instead.
 */
package com.ixsadex.cloud.error.feign;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.cloud.error.ErrorInfo;
import com.ixsadex.cloud.error.FusionException;
import com.ixsadex.cloud.error.ResponseFusionException;

import feign.Response;
import feign.codec.ErrorDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class FusionFeignErrorDecoder implements ErrorDecoder {
	
	static final Logger logger400 = LoggerFactory.getLogger("com.ixsadex.cloud.error.400.in");
	static final Logger logger500 = LoggerFactory.getLogger("com.ixsadex.cloud.error.500.in");

	@Autowired
	ObjectMapper mapper;

	@Override
	public Exception decode(String methodKey, Response response) {
		Optional<String> requestId = getRequestId(response);
		int status = response.status();
		// Only 400 to 499 use the 4xx logger; e.g. 404 goes to logger400, while 503, or any other
		// status such as 302, goes to logger500.
		Logger log = (status >= 400 && status < 500) ? logger400 : logger500;
		if (response.body() == null) {
			// Without a body, the error is built from the request details only.
			if (log.isDebugEnabled())
				log.debug("Received error response on call to {} {} without a body: {}", methodKey, response.request().url(), response);

			FusionException e = new ResponseFusionException(methodKey, response.request().url(), requestId.orElse(null), response.status(), String.format("Error on call to %s", methodKey), null);
			if (log.isInfoEnabled())
				log.info("{}", e.getErrorInfo());
			
			return e;
		} else
			try {
				if (log.isDebugEnabled())
					log.debug("Received error response {} on call to {}", response.status(), response.request().url());

				// try-with-resources closes the body stream whether parsing succeeds or throws.
				try (InputStream inputStream = response.body().asInputStream()) {
					// The status and request id applied here come from the response itself, not
					// from the parsed body.
					ErrorInfo error = mapper.readValue(inputStream, ErrorInfo.class).withStatusCode(response.status()).withTraceId(requestId.orElse(null));
					log.info("{}", error);
					return new ResponseFusionException(error);
				}
			} catch (IOException e) {
				// The body could not be read or parsed as an ErrorInfo.
				log.warn("Parsing response error", e);
				// The IOException's message becomes the error message in place of the unreadable
				// body.
				return new ResponseFusionException(methodKey, response.request().url(), requestId.orElse(null), response.status(), e.getMessage(), null);
			}
	}
	
    private Optional<String> getRequestId(Response response) {
        // Only the first value of the header is used; a header present with no values yields an
        // empty Optional.
        if (response.headers().containsKey("fusion-request-id")) {
            return response.headers().get("fusion-request-id").stream().findFirst();
        }
        return Optional.empty();
    }
}
