package com.ixsadex.fusion.ml.client;

/**
 * An exception if a prediction was attempted on a non existing model.
 */
public class ModelDoesNotExistException extends Exception {
  public ModelDoesNotExistException(String message) {
    super(message);
  }
}
