package com.ixsadex.fusion.ml.client;

/**
 * An exception if a models prediction raised an exception
 */
public class ModelExecutionException extends Exception {
  public ModelExecutionException(String message) {
    super(message);
  }
}
