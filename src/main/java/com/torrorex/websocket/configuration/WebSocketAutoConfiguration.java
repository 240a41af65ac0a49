/*
 * Builds the Netty side of the WebSocket server from WsConfig: a bind address, one shared
 * ChannelGroup, the pipeline initializer and the server that ties them together. The server, the
 * initializer and every TextWebSocketFrameHandler get the same group instance, which
 * WebSocketPushService also receives for local broadcasts.
 */
package com.torrorex.websocket.configuration;

import com.torrorex.websocket.base.HttpRequestHandler;
import com.torrorex.websocket.base.TextWebSocketFrameHandler;
import com.torrorex.websocket.base.WebSocketServer;
import com.torrorex.websocket.base.WebSocketServerInitializer;
import com.torrorex.websocket.component.WsConfig;

import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.ImmediateEventExecutor;

import java.net.InetSocketAddress;

import javax.annotation.Resource;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * websocket 自动配置
 */
@Configuration
@EnableConfigurationProperties(WsConfig.class)
public class WebSocketAutoConfiguration {

    @Resource
    private WsConfig wsConfig;

    @Bean
    public InetSocketAddress inetSocketAddress() {
        return new InetSocketAddress(wsConfig.getWsHost(), wsConfig.getWsPort());
    }

    @Bean
    public WebSocketServer webSocketServer() {
        // Calling channelGroup() goes through the @Configuration proxy, so it returns the
        // singleton bean rather than a new group.
        return new WebSocketServer(channelGroup(), webSocketServerInitializer(channelGroup()), inetSocketAddress());
    }

    @Bean
    public ChannelGroup channelGroup() {
        // ImmediateEventExecutor notifies group write futures on the calling thread.
        return new DefaultChannelGroup(ImmediateEventExecutor.INSTANCE);
    }

    @Bean
    @Scope("prototype")
    public TextWebSocketFrameHandler textWebSocketFrameHandler() {
        // Prototype scope yields a new handler each time this bean is requested, yet all of them
        // share the one group.
        return new TextWebSocketFrameHandler(channelGroup());
    }

    @Bean
    @Scope("prototype")
    public HttpRequestHandler httpRequestHandler() {
        return new HttpRequestHandler();
    }

    @Bean
    public WebSocketServerInitializer webSocketServerInitializer(ChannelGroup channelGroup) {
        return new WebSocketServerInitializer(channelGroup);
    }

}
