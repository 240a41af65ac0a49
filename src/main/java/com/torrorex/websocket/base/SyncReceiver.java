/*
 * Receives JSON event messages from a Redis subscription and pushes each one as a WebSocket text
 * frame to every local channel registered under any of the message's topics. onMessage hands the
 * text to handleMsg, which validates it, gathers the matching channel contexts from
 * ChannelManager, serializes one client message and writes it to each channel. Each write's
 * outcome is passed to the consumer set by setClientAcceptConsumer, one result per channel.
 */
package com.torrorex.websocket.base;

import com.torrorex.websocket.manager.ChannelManager;
import com.torrorex.websocket.utils.JsonMapper;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.Collection;
import java.util.HashSet;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.util.CollectionUtils;

public class SyncReceiver implements MessageListener {

    private static final Logger log = LoggerFactory.getLogger(SyncReceiver.class);
    /**
     * Fixed reason reported when a channel write completes unsuccessfully; the actual cause of the
     * failure is not included.
     */
    public static final String ERROR_REASON = "targetUser可能不在线";
    /**
     * Null until setClientAcceptConsumer is called; every use checks for null, so delivery results
     * are dropped until then.
     */
    private Consumer<ClientAcceptResult> clientAcceptConsumer;

    @Override
    public void onMessage(Message message, byte[] pattern) {
        final String msg = message.toString();
        log.debug("[redis]收到消息：{}", msg);
        try {
            handleMsg(msg);
        } catch (Exception e) {
            // Any exception from handling ends here and is logged, so it does not propagate to the
            // Redis listener container.
            log.error("消息处理失败：{}", e.getMessage(), e);
        }
    }

    private void handleMsg(String msg) {
        EventRedisMsg redisMsg;
        try {
            // Malformed JSON is logged and dropped, and no delivery result is reported for it.
            redisMsg = JsonMapper.jsonToObject(msg, EventRedisMsg.class);
        } catch (Exception e) {
            log.warn("消息格式不正确，{}", e.getMessage());
            return;
        }
        // Messages with no topics or with blank content are also dropped without reporting a
        // result.
        if (redisMsg.getTopics() == null || redisMsg.getTopics().isEmpty()) {
            log.warn("主题为空");
            return;
        }
        if (StringUtils.isBlank(redisMsg.getContent())) {
            log.warn("内容为空");
            return;
        }
        //本机找到所有相关的channel
        ChannelManager cm = ChannelManager.getInstance();
        // A set, so a channel registered under several of the message's topics is written to once:
        // with topics [a, b] and channel X under both, X gets one write.
        Collection<ChannelHandlerContext> contexts = new HashSet<>();
        redisMsg.getTopics().forEach(topic -> {
            Collection<ChannelHandlerContext> channelCtxList = cm.getChannelCtxList(topic);
            if (channelCtxList != null && !channelCtxList.isEmpty()) {
                contexts.addAll(channelCtxList);
            }
        });
        log.debug("主题：{}, 客户端个数：{}", redisMsg.getTopics(), contexts.size());
        // When no channel on this node matches, nothing is sent and the consumer is not called.
        if (contexts.isEmpty()) return;

        //发送给客户端
        final EventClientMsg eventClientMsg = getClientMsg(redisMsg);
        // Serialized once; the same string is wrapped in a new frame for each channel.
        final String msgBody = JsonMapper.objectToJson(eventClientMsg);
        // A template: each channel's callback gets its own copy, so one channel's result does not
        // overwrite another's.
        final ClientAcceptResult acceptResult = ClientAcceptResult.builder()
                .clientId(eventClientMsg.getClientId())
                .msgId(eventClientMsg.getMsgId())
                .targetUser(eventClientMsg.getTargetUser())
                .build();
        contexts.forEach(ctx -> {
            final ClientAcceptResult channelResult = acceptResult.toBuilder().build();
            try {
                // writeAndFlush is asynchronous, so the listener below runs when the write
                // completes, which may be after handleMsg has returned.
                ChannelFuture future = ctx.writeAndFlush(new TextWebSocketFrame(msgBody));
                future.addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture future) throws Exception {
                        channelResult.setSuccess(future.isSuccess());
                        channelResult.setErrorReason(future.isSuccess() ? null : ERROR_REASON);
                        // Called once per channel from that channel's write listener, so results
                        // for different channels can arrive on different Netty threads.
                        if (clientAcceptConsumer != null) clientAcceptConsumer.accept(channelResult);
                    }
                });
            } catch (Exception e) {
                // A write that throws before returning a future is reported as failed, with the
                // exception's message as the reason.
                channelResult.setSuccess(false);
                channelResult.setErrorReason(e.getMessage());
                if (clientAcceptConsumer != null) clientAcceptConsumer.accept(channelResult);
                log.error("websocket 消息writeAndFlush失败：{}", msgBody, e.fillInStackTrace());
            }
        });
        if (CollectionUtils.isEmpty(contexts) && clientAcceptConsumer != null) {
            acceptResult.setSuccess(false);
            acceptResult.setErrorReason(ERROR_REASON);
            clientAcceptConsumer.accept(acceptResult);
        }
    }

    /**
     * Copies the listed fields one to one; the topics used for routing are not carried into the
     * client message.
     */
    private EventClientMsg getClientMsg(EventRedisMsg redisMsg) {
        return EventClientMsg.builder()
                .clientId(redisMsg.getClientId())
                .targetUser(redisMsg.getTargetUser())
                .content(redisMsg.getContent())
                .msgId(redisMsg.getMsgId())
                .type(redisMsg.getType())
                .params(redisMsg.getParams())
                .timestamp(redisMsg.getTimestamp())
                .sourceType(redisMsg.getSourceType())
                .build();
    }

    /**
     * @param clientAcceptConsumer void (val)
     * @Description: 客户端消息的接受回调，业务中处理消息送达的结果
     **/
    public void setClientAcceptConsumer(Consumer<ClientAcceptResult> clientAcceptConsumer) {
        // Set through WebSocketServerInitializer.initAuthentication.
        this.clientAcceptConsumer = clientAcceptConsumer;
    }
}
