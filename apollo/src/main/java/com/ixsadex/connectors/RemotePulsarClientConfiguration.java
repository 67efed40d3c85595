/*
 * Defines the Pulsar client, Pulsar admin and JWT support beans for the standalone connector host.
 * Timeouts, thread counts and service URLs come from PulsarConfigurationProperties. The
 * authentication and TLS switches and the trust file path come from the pulsar section of
 * RemotePluginConfiguration. Both clients use the one FusionClientJwtSupport bean, built from the
 * proxy settings, as their token source.
 */
package com.ixsadex.connectors;

import com.ixsadex.connectors.config.RemotePluginConfiguration;
import com.ixsadex.pulsar.FusionClientJwtSupport;
import com.ixsadex.pulsar.config.PulsarConfigurationProperties;

import java.util.concurrent.TimeUnit;

import org.apache.pulsar.client.admin.PulsarAdmin;
import org.apache.pulsar.client.admin.PulsarAdminBuilder;
import org.apache.pulsar.client.api.AuthenticationFactory;
import org.apache.pulsar.client.api.ClientBuilder;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.PulsarClientException;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties
public class RemotePulsarClientConfiguration {
    @Bean
    public PulsarClient pulsarClient(PulsarConfigurationProperties pulsarConfigurationProperties,
                                     RemotePluginConfiguration remotePluginConfiguration,
                                     FusionClientJwtSupport fusionClientJwtSupport) throws PulsarClientException {

        // Operation timeout and stats interval are in seconds and the back-off in milliseconds, so
        // a retry back-off of 500 caps the reconnect delay at half a second.
        ClientBuilder pulsarClientBuilder = PulsarClient.builder()
                .operationTimeout(pulsarConfigurationProperties.getOperationTimeout(), TimeUnit.SECONDS)
                .maxBackoffInterval(pulsarConfigurationProperties.getRetryBackOffPeriod(), TimeUnit.MILLISECONDS)
                .statsInterval(pulsarConfigurationProperties.getStatsIntervalInSeconds(), TimeUnit.SECONDS)
                .listenerThreads(pulsarConfigurationProperties.getListenerThreads())
                .serviceUrl(pulsarConfigurationProperties.getServiceUrl());

        if (remotePluginConfiguration.getPulsar().isAuthenticationEnabled()) {
            // The token comes from a supplier lambda, so a JWT is fetched and serialised whenever
            // Pulsar asks for one rather than once at build time.
            pulsarClientBuilder.authentication(AuthenticationFactory.token(() -> fusionClientJwtSupport.getJwt()
                    .serialize()));
        }

        if (remotePluginConfiguration.getPulsar().isTlsEnabled()) {
            // Only the trust certificate path is set; no other TLS option is changed here.
            pulsarClientBuilder.tlsTrustCertsFilePath(remotePluginConfiguration.getPulsar().getTlsTrustCertsFilePath());
        }

        return pulsarClientBuilder.build();
    }

    @Bean
    public PulsarAdmin pulsarAdmin(PulsarConfigurationProperties pulsarConfigurationProperties,
                                   RemotePluginConfiguration remotePluginConfiguration,
                                   FusionClientJwtSupport fusionClientJwtSupport) throws PulsarClientException {
        // The admin client uses the HTTP admin URL, separate from the client's service URL, but
        // follows the same authentication and TLS switches.
        PulsarAdminBuilder pulsarAdminBuilder = PulsarAdmin.builder()
                .serviceHttpUrl(pulsarConfigurationProperties.getAdminUrl());

        if (remotePluginConfiguration.getPulsar().isAuthenticationEnabled()) {
            pulsarAdminBuilder.authentication(AuthenticationFactory.token(() -> fusionClientJwtSupport.getJwt()
                    .serialize()));
        }

        if (remotePluginConfiguration.getPulsar().isTlsEnabled()) {
            pulsarAdminBuilder.tlsTrustCertsFilePath(remotePluginConfiguration.getPulsar().getTlsTrustCertsFilePath());
        }

        return pulsarAdminBuilder.build();
    }

    @Bean
    public FusionClientJwtSupport fusionClientJwtSupport(RemotePluginConfiguration remotePluginConfiguration) throws PulsarClientException {
        // Uses the same proxy URL, user and password that the blobs Feign client sends as basic
        // auth.
        return new FusionClientJwtSupport(
                remotePluginConfiguration.getProxy().getUrl(),
                remotePluginConfiguration.getProxy().getUser(),
                remotePluginConfiguration.getProxy().getPassword());
    }
}
