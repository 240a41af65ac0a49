/*
 * Drives the plain ws server end to end through real JDK clients: handshake and rejection, inbound
 * frames, client close, idle timeout, topic push with its acceptance callback, filtering on the
 * Redis sync channel, and broadcast. Each test uses its own topic names and client ids, so
 * per-topic counts from one test cannot satisfy another within the shared context.
 */
package com.torrorex.websocket;

import com.torrorex.websocket.base.ClientAcceptResult;
import com.torrorex.websocket.base.ClientMsg;
import com.torrorex.websocket.base.Constants;
import com.torrorex.websocket.base.EventClientMsg;
import com.torrorex.websocket.manager.ChannelManager;
import com.torrorex.websocket.message.BaseMessage;
import com.torrorex.websocket.utils.JsonMapper;

import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WebSocketServerTest extends WebSocketTestSupport {

    private final ChannelManager cm = ChannelManager.getInstance();

    @Autowired
    private StringRedisTemplate redis;

    @Test
    void startedServerAcceptsHandshakeWithTokenAndRegistersClientUnderItsTopics() throws Exception {
        connect("token=t&clientId=1&topics=start-a&topics=start-b");
        // Two topics values on the query register the single client once under each topic.
        assertEquals(1, cm.clientCount("start-a"));
        assertEquals(1, cm.clientCount("start-b"));
    }

    @Test
    void handshakeWithoutTokenIsRefusedWith401AndNothingIsRegistered() {
        ExecutionException e = assertThrows(ExecutionException.class, () -> connect("clientId=2&topics=refused"));
        // The JDK client reports a refused upgrade as a WebSocketHandshakeException carrying the
        // server's HTTP response.
        assertEquals(401, ((WebSocketHandshakeException) e.getCause()).getResponse().statusCode());
        // Zero shows that rejection returns before any topic registration happens.
        assertEquals(0, cm.clientCount("refused"));
    }

    @Test
    void clientFrameReachesReadConsumerWithHandshakeClientIdAndNonJsonFrameIsDropped() throws Exception {
        Client client = connect("token=t&clientId=3&topics=read");
        client.socket.sendText("not json", true).get();
        // Unquoted and single-quoted JSON is accepted, and the 99 sent here loses to the handshake
        // id 3.
        client.socket.sendText("{clientId: 99, content: 'hi'}", true).get();
        // The first message read must be this one, which shows the non-JSON frame produced no
        // message.
        ClientMsg msg = read.poll(5, TimeUnit.SECONDS);
        assertEquals(3L, msg.getClientId());
        assertEquals("hi", msg.getContent());
    }

    @Test
    void closingClientReachesInactiveConsumerAndLeavesItsTopics() throws Exception {
        Client client = connect("token=t&clientId=4&topics=leave");
        client.socket.sendClose(WebSocket.NORMAL_CLOSURE, "bye").get();
        assertEquals(4L, inactive.poll(5, TimeUnit.SECONDS));
        // Topic removal is not guaranteed to be finished when the callback fires, so it is polled.
        await(() -> !cm.containChannelList("leave"));
    }

    @Test
    void idleClientIsClosedByServer() throws Exception {
        // idle-time is read for each new connection
        Long idleTime = wsConfig.getIdleTime();
        wsConfig.setIdleTime(1L);
        try {
            Client client = connect("token=t&clientId=5&topics=idle");
            // Completes when the server closes the idle connection; the client sends nothing in
            // the meantime.
            client.closed.get(5, TimeUnit.SECONDS);
            assertEquals(5L, inactive.poll(5, TimeUnit.SECONDS));
            await(() -> !cm.containChannelList("idle"));
        } finally {
            // Restored so later connections in this context use the configured idle time.
            wsConfig.setIdleTime(idleTime);
        }
    }

    @Test
    void pushReachesEachSubscribedClientOnceAndReportsAcceptance() throws Exception {
        Client both = connect("token=t&clientId=6&topics=push-a&topics=push-b");
        Client other = connect("token=t&clientId=7&topics=push-c");
        EventClientMsg sent = EventClientMsg.builder().content("hello").msgId("m1").type("notice")
                .params(Map.of("k", "v")).timestamp(1L).sourceType("system").clientId(6L).targetUser("u6").build();
        // A JSON round trip copies every EventClientMsg field into a BaseMessage, which has no
        // all-field builder of its own.
        BaseMessage message = JsonMapper.jsonToObject(JsonMapper.objectToJson(sent), BaseMessage.class);
        // The client named both subscribes to two of these topics, and push-none has no
        // subscriber.
        message.setTopics(Set.of("push-a", "push-b", "push-none"));

        assertTrue(pushService.push("token", message));

        String frame = both.received.poll(5, TimeUnit.SECONDS);
        // Equality with the sent message shows that every field survives the push unchanged.
        assertEquals(sent, JsonMapper.jsonToObject(frame, EventClientMsg.class));
        // The delivery topics are not sent on to the client.
        assertFalse(frame.contains("topics"));
        ClientAcceptResult result = accepted.poll(5, TimeUnit.SECONDS);
        assertEquals("m1", result.getMsgId());
        assertTrue(result.getSuccess());
        // No second frame within 500 ms shows that a client on two of the topics still gets one
        // copy.
        assertNull(both.received.poll(500, TimeUnit.MILLISECONDS));
        assertTrue(other.received.isEmpty());
    }

    @Test
    void receiverDropsBadRedisMessagesAndDeliversTheNextGoodOne() throws Exception {
        Client client = connect("token=t&clientId=8&topics=drop");
        // Published straight to the sync channel, bypassing the push service, to feed the receiver
        // malformed input.
        redis.convertAndSend(Constants.SYNC_REDIS_TOPIC, "not json");
        redis.convertAndSend(Constants.SYNC_REDIS_TOPIC, "{\"content\":\"no topics\"}");
        // Blank content is dropped too, since the next assertion expects the good frame to arrive
        // first.
        redis.convertAndSend(Constants.SYNC_REDIS_TOPIC, "{\"topics\":[\"drop\"],\"content\":\" \"}");
        redis.convertAndSend(Constants.SYNC_REDIS_TOPIC, "{\"topics\":[\"drop\"],\"content\":\"good\"}");
        String frame = client.received.poll(5, TimeUnit.SECONDS);
        assertEquals("good", JsonMapper.jsonToObject(frame, EventClientMsg.class).getContent());
    }

    @Test
    void broadcastReachesEveryConnectedClientWhateverItsTopics() throws Exception {
        // Client 10 subscribes to nothing, yet the broadcast still reaches it.
        List<Client> clients = List.of(connect("token=t&clientId=9&topics=cast"), connect("token=t&clientId=10"));
        pushService.broadcast(message("to all"));
        for (Client client : clients) {
            String frame = client.received.poll(5, TimeUnit.SECONDS);
            assertEquals("to all", JsonMapper.jsonToObject(frame, BaseMessage.class).getContent());
        }
    }
}
