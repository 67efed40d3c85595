/*
 * Gives JAAS one required Kerberos login entry that reads the principal's key from a keytab. A
 * LoginContext built on it authenticates without prompting.
 */
package com.ixsadex.apollo.common.auth.kerberos;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * JAAS configuration that logs in a principal from a keytab with the JDK's Kerberos login module.
 */
public class KrbConfiguration extends Configuration {

    private final String keyTab;
    private final String principal;

    public KrbConfiguration(String keyTab, String principal) {
        this.keyTab = keyTab;
        this.principal = principal;
    }

    public String getPrincipal() {
        return principal;
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        Map<String, String> options = new HashMap<>();
        options.put("keyTab", keyTab);
        options.put("principal", principal);
        // The keytab is used with no prompting, so login fails instead of asking for a password.
        // Cached tickets are ignored, krb5.conf is reread on each login, and the subject may act
        // as a client initiator.
        options.put("useKeyTab", "true");
        options.put("storeKey", "true");
        options.put("doNotPrompt", "true");
        options.put("useTicketCache", "false");
        options.put("refreshKrb5Config", "true");
        options.put("isInitiator", "true");
        return new AppConfigurationEntry[] {
            new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                                      AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)
        };
    }
}
