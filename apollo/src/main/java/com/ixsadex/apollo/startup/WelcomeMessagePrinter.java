/*
 * Logs the configured welcome.banner text when a DependencyResolutionCompleteEvent arrives, unless
 * print.welcome is false.
 */
package com.ixsadex.apollo.startup;

import com.google.common.eventbus.Subscribe;
import com.ixsadex.apollo.startup.events.DependencyResolutionCompleteEvent;
import com.netflix.governator.annotations.AutoBindSingleton;
import com.netflix.governator.annotations.Configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
public class WelcomeMessagePrinter {
  private static final Logger log = LoggerFactory.getLogger("welcome");
  @Configuration("welcome.banner")
  String welcomeMessage;

  @Configuration("print.welcome")
  Boolean printWelcome = true;

  @Subscribe
  public void printWelcomeMessage(DependencyResolutionCompleteEvent event) {
    // A null printWelcome counts as enabled.
    if  (printWelcome == null || printWelcome) {
      // Turns literal backslash-r-backslash-n sequences into newlines and doubled backslashes into
      // one, so a single-line setting can hold a banner of several lines.
      if (welcomeMessage != null)
        log.info("\n" + welcomeMessage.replace("\\r\\n", "\n").replace("\\\\", "\\"));
    }
  }
}
