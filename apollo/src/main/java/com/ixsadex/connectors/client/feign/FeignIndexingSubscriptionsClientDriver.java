/*
 * Declares the HTTP calls of the Feign client named subscriptions. Listing, reading, creating and
 * updating return raw responses, so callers check the status and decode the body themselves.
 */
package com.ixsadex.connectors.client.feign;

import com.ixsadex.connectors.models.IndexingSubscription;

import feign.Response;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * HTTP calls to the indexing subscriptions service.
 */
@FeignClient(name = "subscriptions")
public interface FeignIndexingSubscriptionsClientDriver {

  @GetMapping("/subscriptions")
  Response listSubscriptions();

  @GetMapping("/subscriptions/{id}")
  Response getSubscription(@PathVariable("id") String id);

  @PostMapping("/subscriptions")
  Response createSubscription(@RequestBody IndexingSubscription subscription);

  /**
   * The subscription is created under the /apps path, with the appId segment taken from
   * appContext.
   */
  @PostMapping("/apps/{appId}/subscriptions")
  Response createSubscriptionWithAppContext(@RequestBody IndexingSubscription subscription, @PathVariable("appId") String appContext);

  /**
   * A deletion names a resource path segment and the topics as a query parameter. Unlike the other
   * calls it returns no Response, so the caller gets no status to check.
   */
  @DeleteMapping("/subscriptions/{resource}")
  void deleteSubscription(@PathVariable("resource") String resource, @RequestParam("topics") List<String> topics);

  /**
   * The subscription to update is addressed by id, and the full subscription is sent as the body.
   */
  @PutMapping("/subscriptions/{id}")
  Response updateSubscription(@PathVariable("id") String id, @RequestBody IndexingSubscription subscription);
}
