package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

/**
 * How an input or a failed item is retried: the retry limit, the delay before the next try and
 * the number of the current try.
 */
public class RetryProperties {

  private int maxRetries;
  private int delayInSeconds;
  private int currentRetryIndex;

  public int getMaxRetries() {
    return maxRetries;
  }

  public void setMaxRetries(int maxRetries) {
    this.maxRetries = maxRetries;
  }

  public int getDelayInSeconds() {
    return delayInSeconds;
  }

  public void setDelayInSeconds(int delayInSeconds) {
    this.delayInSeconds = delayInSeconds;
  }

  public int getCurrentRetryIndex() {
    return currentRetryIndex;
  }

  public void setCurrentRetryIndex(int currentRetryIndex) {
    this.currentRetryIndex = currentRetryIndex;
  }
}
