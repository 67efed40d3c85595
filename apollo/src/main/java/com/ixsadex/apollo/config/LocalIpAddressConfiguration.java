package com.ixsadex.apollo.config;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.commons.configuration.AbstractConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class adds its default IP as a value to the configurations that use it.
 */
public class LocalIpAddressConfiguration extends AbstractConfiguration {
  private static final Logger log = LoggerFactory.getLogger(LocalIpAddressConfiguration.class);
  private static String DEFAULT_IP = "DEFAULT_IP";

  @Override
  public boolean isEmpty() {
    return false;
  }

  @Override
  public boolean containsKey(String key) {
    return DEFAULT_IP.equals(key);
  }

  @Override
  public Object getProperty(String key) {
    if (DEFAULT_IP.equals(key)) {
      return getDefaultIp();
    }
    return null;
  }

  @Override
  public Iterator<String> getKeys() {
    return Collections.singletonList(DEFAULT_IP).iterator();
  }

  @Override
  protected void addPropertyDirect(String key, Object value) {
    throw new UnsupportedOperationException("Unsupported operation");
  }

  /**
   * Determine the ip address for this host.
   *
   * @return the default IP address, 127.0.0.1 if one cannot be found.
   */
  private static String getDefaultIp() {
    String result = "127.0.0.1";

    // try the easy method first
    try {
      InetAddress localAddress = InetAddress.getLocalHost();
      if (localAddress != null && localAddress.getHostAddress() != null) {
        result = localAddress.getHostAddress();
      }
    } catch (UnknownHostException e) {
      log.debug("Got exception when trying to figure out default ip address, falling back to scanning network interfaces", e);
    }

    // if that resulted in localhost, scan the network interfaces for a site-local address;
    // this also covers the case where the default host name cannot be resolved
    if ("127.0.0.1".equals(result)) {
      try {
        Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
        if (netInterfaces != null) {
          while (netInterfaces.hasMoreElements()) {
            NetworkInterface ni = netInterfaces.nextElement();

            Enumeration<InetAddress> ips = ni.getInetAddresses();
            while (ips.hasMoreElements()) {
              InetAddress ip = ips.nextElement();
              if (ip.isSiteLocalAddress()) {
                result = ip.getHostAddress();
                break;
              }
            }
          }
        }
      } catch (SocketException e) {
        log.warn("Got exception when trying to read all network interfaces, falling back to 127.0.0.1", e);
      }
    }
    return result;
  }
}
