/*
 * Turns a BaseMessage into JSON and delivers it in one of two ways. push hands the string to
 * SyncSender for publishing, while broadcast writes it as a WebSocket text frame straight to the
 * channels in the local ChannelGroup. Both fields are filled by Spring injection, so the class
 * only works as a container-managed bean.
 */
package com.torrorex.websocket.component;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrorex.websocket.base.SyncSender;
import com.torrorex.websocket.message.BaseMessage;

import io.netty.channel.group.ChannelGroup;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * pushService
 */
public class WebSocketPushService {

    private static final Logger log = LoggerFactory.getLogger(WebSocketPushService.class);

    @Autowired
    private SyncSender syncSender;

    /**
     * 本机所有连接的客户端
     */
    @Autowired
    private ChannelGroup channelGroup;

    /**
     * 单例
     */
    private static ObjectMapper mapper = new ObjectMapper();

    /**
     * 序列化消息并交给 SyncSender 发布
     *
     * @param token   token
     * @param message message
     * @return 发布成功返回 true，序列化失败返回 false
     */
    public boolean push(String token, BaseMessage message) {
        // 序列化消息
        String messageStr;
        try {
            // A plain ObjectMapper with default settings, so null fields are written out, unlike
            // the lenient mapper in JsonMapper.
            messageStr = mapper.writeValueAsString(message);
        } catch (JsonProcessingException e) {
            log.error(e.getMessage(), e);
            return false;
        }
        if (null == messageStr) {
            return false;
        }
        // Returning true only means the string reached SyncSender, not that any client received
        // it.
        syncSender.pub(messageStr);
        return true;
    }

    /**
     * 广播
     *
     * @param message message
     */
    public void broadcast(BaseMessage message) {
        try {
            // 与 push 相同的序列化，只发给本机连接的客户端，不经过 redis
            channelGroup.writeAndFlush(new TextWebSocketFrame(mapper.writeValueAsString(message)));
        } catch (JsonProcessingException e) {
            // Failure is only logged; unlike push, the caller gets no signal.
            log.error(e.getMessage(), e);
        }
    }

}
