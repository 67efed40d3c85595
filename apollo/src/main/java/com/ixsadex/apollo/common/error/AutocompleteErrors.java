/*
 * Registers the autocomplete component's error types under component "AC", each with its own code
 * and message.
 */
package com.ixsadex.apollo.common.error;

public class AutocompleteErrors {

  public static final String COMPONENT = "AC";

  public static final ErrorType General = register(0, "AutocompleteDocument store encountered an error");
  public static final ErrorType QueryError = register(1, "AutocompleteDocument query pipeline request error");
  public static final ErrorType IndexError = register(2, "AutocompleteDocument index pipeline request error");

  public static final ErrorType CollectionNotReady = register(7, "AutocompleteDocument collection could not be created");

  /**
   * Fixes the component, so each constant supplies only a code and a message.
   */
  private static ErrorType register(int code, String message) {
    return ErrorType.register(COMPONENT, code, message);
  }
}
