/*
 * Handles WebSocket traffic at the end of each channel pipeline. Each text frame is parsed as a
 * ClientMsg, stamped with the client id stored on the channel and passed to the read consumer. A
 * closed connection passes its client id to the inactive consumer. On handler removal or an
 * exception, offLines closes the channel and removes it from the group and from ChannelManager
 * under each topic recorded on the channel.
 */
package com.torrorex.websocket.base;

import com.torrorex.websocket.manager.ChannelManager;
import com.torrorex.websocket.utils.JsonMapper;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;

/**
 * Sharable because WebSocketServerInitializer adds this one instance to every channel's pipeline,
 * so per-channel data lives in channel attributes, not in fields.
 */
@ChannelHandler.Sharable
public class TextWebSocketFrameHandler extends SimpleChannelInboundHandler<TextWebSocketFrame> {

    private static final Logger log = LoggerFactory.getLogger(TextWebSocketFrameHandler.class);

    @Autowired
    @Qualifier("pushRedisContainer")
    private RedisMessageListenerContainer container;

    @Autowired
    private SyncSender syncSender;

    private final ChannelGroup group;

    private Consumer<Long> clientInactiveConsumer;

    private Consumer<ClientMsg> clientReadConsumer;

    public TextWebSocketFrameHandler(ChannelGroup group) {
        this.group = group;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame msg) {
        // Null if the attribute was never set on this channel.
        Long clientId = ctx.channel().attr(Constants.CHANNEL_CLIENT_ID).get();
        String content = msg.text();
        log.debug("收到客户端消息 ======= >客户端 {}，消息内容： {}", clientId, content);
        // With no read consumer, frames are only logged and never parsed.
        if (clientReadConsumer != null) {
            ClientMsg clientMsg;
            try {
                clientMsg = JsonMapper.jsonToObject(content, ClientMsg.class);
            } catch (Exception e) {
                // Unparseable frames are dropped, and the client gets no error reply.
                log.error("客户端消息内容格式不正确：{}", content);
                return;
            }
            // The id always comes from the channel attribute and replaces any clientId carried in
            // the JSON.
            clientMsg.setClientId(clientId);
            clientReadConsumer.accept(clientMsg);
        }
    }


    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        Long clientId = ctx.channel().attr(Constants.CHANNEL_CLIENT_ID).get();
        log.debug("客户端断开连接，clientId => {}", clientId);
        if (clientInactiveConsumer != null) {
            try {
                // Consumer exceptions are logged here, so they do not reach exceptionCaught.
                clientInactiveConsumer.accept(clientId);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        log.debug("Current channel handlerRemoved");
        // offLines can run more than once for a channel, for example after exceptionCaught and
        // again when the closed channel's handlers are removed.
        this.offLines(ctx);
    }

    /**
     * 用户下线
     *
     * @param ctx
     */
    public void offLines(ChannelHandlerContext ctx) {
        Channel channel = ctx.channel();
        // close is asynchronous; the group and topic cleanup below runs without waiting for it.
        ctx.close();
        group.remove(channel);
        //删除本地channel管理中的信息
        Set<String> topics = channel.attr(Constants.CHANNEL_TOPIC_KEY).get();
        if (topics != null && !topics.isEmpty()) {
            final ChannelManager cm = ChannelManager.getInstance();
            topics.forEach(topic -> {
                // Removal is keyed by the channel's long id text under each topic the channel
                // recorded.
                cm.removeChannelCtx(topic, channel.id().asLongText());
            });
        }
    }

    /**
     * 连接异常或者中断的处理，通常用于连接中断后的处理
     *
     * @param ctx
     * @param cause
     * @throws Exception
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Only the message is logged, without the stack trace.
        log.error("=====> {}", cause.getMessage());
        //释放资源
        offLines(ctx);
    }

    /**
     * @param clientInactiveConsumer void
     * @Description: 注册客户端inactive事件
     **/
    public void setClientInactiveConsumer(Consumer<Long> clientInactiveConsumer) {
        this.clientInactiveConsumer = clientInactiveConsumer;
    }

    /**
     * @param clientReadConsumer void (ClientMsg)
     * @Description: 接受客户端消息
     **/
    public void setClientReadConsumer(Consumer<ClientMsg> clientReadConsumer) {
        this.clientReadConsumer = clientReadConsumer;
    }
}
