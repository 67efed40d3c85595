/*
 * Builds the PluginInfo message that announces a connector: its suffixed type, the client id and
 * its SDK and plugin versions.
 */
package com.ixsadex.connectors.plugin;

import com.google.common.base.Strings;
import com.ixsadex.connectors.plugin.api.Connector;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;

/**
 * Describes a registered connector to the server.
 */
public class PluginInfoBuilder {

  private PluginInfoBuilder() {}

  public static CommonProtos.PluginInfo build(Connector connector, String clientId) {
    return CommonProtos.PluginInfo.newBuilder()
        .setType(connector.getType())
        .setClientId(clientId)
        .setSdkVersion(Strings.nullToEmpty(connector.getSdkVersion()))
        .setPluginVersion(Strings.nullToEmpty(connector.getPluginVersion()))
        .build();
  }
}
