package com.ixsadex.apollo.common.error;

/**
 * An error of a request to another node (at the given URL) of the cluster.
 */
public class RemoteException extends RuntimeException {

  private final String url;

  public RemoteException(String url, Throwable cause) {
    super("Error from " + url + ": " + cause.getMessage(), cause);
    this.url = url;
  }

  public String getUrl() {
    return url;
  }
}
