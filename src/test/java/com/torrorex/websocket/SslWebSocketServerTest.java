/*
 * Runs the WebSocket server with TLS enabled from a PKCS12 test store on the classpath. It checks
 * that a wss client is authenticated and pushed to, and that a bad store path fails only the
 * connection that reads it.
 */
package com.torrorex.websocket;

import com.torrorex.websocket.base.EventClientMsg;
import com.torrorex.websocket.utils.JsonMapper;

import java.io.InputStream;
import java.net.http.HttpClient;
import java.security.KeyStore;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.test.context.TestPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

@TestPropertySource(properties = {"websocket.push.ws.ssl-enable=true",
        "websocket.push.ws.ssl-path=classpath:test-keystore.p12", "websocket.push.ws.store-pass=changeit"})
class SslWebSocketServerTest extends WebSocketTestSupport {

    private static final ClassPathResource KEYSTORE = new ClassPathResource("test-keystore.p12");

    /**
     * A client that trusts the test keystore's self-signed certificate (CN and SAN localhost).
     */
    private static HttpClient trustingClient() throws Exception {
        // The same store serves as trust material here, so the self-signed server certificate
        // validates without any system trust store.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = KEYSTORE.getInputStream()) {
            keyStore.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean the client presents no certificate, matching the one-way server
        // context.
        sslContext.init(null, tmf.getTrustManagers(), null);
        return HttpClient.newBuilder().sslContext(sslContext).build();
    }

    @Test
    void wssClientAuthenticatesAndReceivesPush() throws Exception {
        Client client = connect(trustingClient(), "wss", "token=t&clientId=11&topics=secure");
        // The message targets only the secure topic, which the client subscribed to in its query.
        pushService.push("token", message("secret", "secure"));
        String frame = client.received.poll(5, TimeUnit.SECONDS);
        assertEquals("secret", JsonMapper.jsonToObject(frame, EventClientMsg.class).getContent());
    }

    @Test
    void missingKeystoreRefusesConnectionAndServerStaysUp() throws Exception {
        HttpClient http = trustingClient();
        String sslPath = wsConfig.getSslPath();
        try {
            // ssl-path is read for each new connection
            wsConfig.setSslPath("/no/such/keystore.p12");
            // With no store at that path the connection cannot be set up, and the connect future
            // fails.
            assertThrows(ExecutionException.class, () -> connect(http, "wss", "token=t&clientId=12"));
            // the next connection is served, here with the keystore given as a file path
            wsConfig.setSslPath(KEYSTORE.getFile().getPath());
            // Succeeding here shows that the earlier failure left the server listening.
            connect(http, "wss", "token=t&clientId=12");
        } finally {
            // Restored so the other test in this class, which shares the context, still finds the
            // classpath store.
            wsConfig.setSslPath(sslPath);
        }
    }
}
