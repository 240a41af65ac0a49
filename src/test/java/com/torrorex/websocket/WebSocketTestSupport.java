/*
 * Gives each test a running server and a way to open clients. The port is chosen before the
 * context starts, and recordCallbacks swaps the example's logging callbacks for queue writers
 * before every test. connect opens a JDK client whose Client listener collects text frames, and
 * tests then poll those queues with timeouts or use await for state that changes asynchronously.
 */
package com.torrorex.websocket;

import com.torrorex.websocket.base.ClientAcceptResult;
import com.torrorex.websocket.base.ClientMsg;
import com.torrorex.websocket.base.WebSocketServerInitializer;
import com.torrorex.websocket.component.WebSocketPushService;
import com.torrorex.websocket.component.WsConfig;
import com.torrorex.websocket.example.ExampleApplication;
import com.torrorex.websocket.message.BaseMessage;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Boots the example application on a free port, with callbacks that record what they get, and
 * connects JDK WebSocket clients to it. The context is closed after each test class, so only one
 * SyncReceiver listens on the Redis channel at a time.
 */
@SpringBootTest(classes = ExampleApplication.class)
@DirtiesContext
abstract class WebSocketTestSupport {

    @Autowired
    WsConfig wsConfig;

    @Autowired
    WebSocketServerInitializer initializer;

    @Autowired
    WebSocketPushService pushService;

    /**
     * JUnit creates a fresh test instance per test method by default, so each test starts with
     * empty queues.
     */
    final BlockingQueue<ClientAcceptResult> accepted = new LinkedBlockingQueue<>();

    final BlockingQueue<ClientMsg> read = new LinkedBlockingQueue<>();

    final BlockingQueue<Long> inactive = new LinkedBlockingQueue<>();

    @DynamicPropertySource
    static void freePort(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the OS pick a free port; the socket is closed before the server binds that
        // number.
        try (ServerSocket socket = new ServerSocket(0)) {
            int port = socket.getLocalPort();
            registry.add("websocket.push.ws.ws-port", () -> port);
        }
    }

    @BeforeEach
    void recordCallbacks() {
        // Replaces the callbacks installed by the ExampleApplication constructor, pointing them at
        // this instance's queues.
        initializer.initAuthentication(ExampleApplication::authenticate, ExampleApplication::toClientInfo,
                accepted::add, read::add, inactive::add);
    }

    Client connect(String query) throws Exception {
        return connect(HttpClient.newHttpClient(), "ws", query);
    }

    Client connect(HttpClient http, String scheme, String query) throws Exception {
        Client client = new Client();
        URI uri = URI.create(scheme + "://localhost:" + wsConfig.getWsPort() + wsConfig.getWsUri() + "?" + query);
        // A refused handshake completes this future exceptionally, so get throws
        // ExecutionException; a server that never answers makes it time out after 5 s.
        client.socket = http.newWebSocketBuilder().buildAsync(uri, client).get(5, TimeUnit.SECONDS);
        return client;
    }

    static BaseMessage message(String content, String... topics) {
        BaseMessage message = new BaseMessage();
        message.setContent(content);
        // Set.of rejects duplicate topics, and with no topics given the message carries an empty
        // set.
        message.setTopics(Set.of(topics));
        return message;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // Rechecks every 20 ms and fails the test once 5 s pass without the condition holding.
            assertTrue(System.currentTimeMillis() < deadline, "condition not met in 5 s");
            Thread.sleep(20);
        }
    }

    static class Client implements WebSocket.Listener {

        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        final CompletableFuture<Void> closed = new CompletableFuture<>();

        WebSocket socket;

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            received.add(data.toString());
            // The JDK client delivers only as many messages as requested, so without this call the
            // queue would stop after the first frame.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // Completes on either close or error, so the idle test succeeds however the connection
            // ends.
            closed.complete(null);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            closed.complete(null);
        }
    }
}
