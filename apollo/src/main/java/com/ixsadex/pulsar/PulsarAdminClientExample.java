package com.ixsadex.pulsar;

import java.util.List;

import org.apache.pulsar.client.admin.PulsarAdmin;
import org.apache.pulsar.client.admin.PulsarAdminException;
import org.apache.pulsar.client.admin.Tenants;
import org.apache.pulsar.client.api.AuthenticationFactory;
import org.apache.pulsar.client.api.PulsarClientException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PulsarAdminClientExample {
  private static final Logger log = LoggerFactory.getLogger(PulsarAdminClientExample.class);
  // pulsar-proxy
  private static final String SERVICE_URL = System.getProperty("pulsar.adminUrl", "http://pulsar-proxy-IP");

  public static void main(String[] args) throws PulsarClientException, PulsarAdminException {

    // Create a Fusion Client support class that will create JWT
    String fusionProxyUrl = System.getProperty("proxy.url", "https://some-fusion-proxy");
    String user = "some_user";
    String pw = "some_pw";
    FusionClientJwtSupport fusionClientJwtSupport =
        new FusionClientJwtSupport(fusionProxyUrl, user, pw);
    // this is the full path of the file containing the CA certificate how you secured Pulsar proxy
    String tlsTrustCertsFilePath = "/path/to/truststore.jks";

    // Create a Pulsar Admin client with Pulsar proxy service address and JWT auth config
    PulsarAdmin admin =
        PulsarAdmin.builder()
            .authentication(AuthenticationFactory.token(() -> fusionClientJwtSupport.getJwt().serialize()))
            .serviceHttpUrl(SERVICE_URL)
            .tlsTrustCertsFilePath(tlsTrustCertsFilePath)
            .allowTlsInsecureConnection(false)
            .build();

    // Example: List all tenants
    Tenants tenants = admin.tenants();
    List<String> listOfTenants = tenants.getTenants();
    listOfTenants.forEach(log::info);

    // Close admin
    admin.close();
  }
}
