/*
 * Builds the Jersey HTTP clients that REST connectors use, with a trust store and a client key
 * store read from the classpath. Each client gets Jackson JSON and multipart support and logs
 * payloads under the given client name. Subclasses such as SimpleRestConnector build their target
 * from the returned client.
 */
package cz.obmerel.test.harness.connectors.rest;

import cz.obmerel.test.harness.connectors.Connector;
import cz.obmerel.test.harness.constants.HarnessConfigConstants;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.apache.logging.log4j.jul.LogManager;
import org.glassfish.jersey.SslConfigurator;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jackson.internal.jackson.jaxrs.json.JacksonJsonProvider;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

public abstract class BaseRestConnector implements Connector {

    protected Client createHttpClient(String clientName) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        // Uses the harness default read timeout, which is in seconds like the timeout of the other
        // overload.
        return createHttpClient(clientName, HarnessConfigConstants.DEFAULT_REST_READ_TIMEOUT);
    }

    protected Client createHttpClient(String clientName, long timeout) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Both stores use the JVM default keystore type. If a resource is missing,
        // getResourceAsStream returns null, and load then leaves the store empty instead of
        // failing.
        trustStore.load(getInputStream("keystores/mb_root"), "changeit".toCharArray());
        keyStore.load(getInputStream("keystores/api_gw_client.p12"), "changeit".toCharArray());

        ClientConfig clientConfig = new ClientConfig()
                .register(JacksonFeature.class)
                .register(JacksonJsonProvider.class)
                .register(MultiPartFeature.class)
                .register(new LoggingFeature(LogManager.getLogManager().getLogger(clientName), Level.FINE, LoggingFeature.Verbosity.PAYLOAD_ANY, 1024 * 1024))
                .property("jersey.config.client.httpUrlConnection.setMethodWorkaround", true);

        return ClientBuilder
                .newBuilder()
                .withConfig(clientConfig)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .sslContext(SslConfigurator.newInstance()
                        .trustStore(trustStore)
                        .keyStore(keyStore)
                        .keyStorePassword("changeit"
                                .toCharArray()
                        )
                        .createSSLContext()
                )
                .build();
    }

    public InputStream getInputStream(String inputName) {
        return getClass().getClassLoader().getResourceAsStream(inputName);
    }
}
