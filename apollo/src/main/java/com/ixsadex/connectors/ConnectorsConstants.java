/*
 * Holds a shared error message for missing connector configuration.
 */
package com.ixsadex.connectors;

public class ConnectorsConstants {
  public static final String DATASOURCE_DATA_IS_REQUIRED = "Connector configuration is required.";
}
