/*
 * Binds one Netty server channel on start and tears it down on stop in a fixed order: client
 * channels first, then the listening channel, then both event-loop groups. The ChannelGroup comes
 * from outside, so stop closes whatever connections other code has added to it.
 */
package com.torrorex.websocket.base;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;

/**
 * Netty WebSocket 服务：容器启动时绑定端口，容器关闭时关闭所有连接并释放线程
 */
public class WebSocketServer implements SmartLifecycle {

    private static final Logger log = LoggerFactory.getLogger(WebSocketServer.class);

    private final ChannelGroup group;

    private final WebSocketServerInitializer initializer;

    private final InetSocketAddress address;

    private EventLoopGroup bossGroup;

    private EventLoopGroup workerGroup;

    private Channel serverChannel;

    public WebSocketServer(ChannelGroup group, WebSocketServerInitializer initializer, InetSocketAddress address) {
        this.group = group;
        this.initializer = initializer;
        this.address = address;
    }

    @Override
    public void start() {
        // A single boss thread is enough because it only accepts connections on the one server
        // channel.
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        // syncUninterruptibly blocks start until the port is bound and rethrows a bind failure, so
        // a port already in use surfaces as an exception from start.
        serverChannel = new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(initializer)
                .bind(address)
                .syncUninterruptibly()
                .channel();
        log.info("WebSocket服务已启动：{}", address);
    }

    @Override
    public void stop() {
        group.close().awaitUninterruptibly();
        serverChannel.close().awaitUninterruptibly();
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
        log.info("WebSocket服务已关闭：{}", address);
    }

    @Override
    public boolean isRunning() {
        // False before start and after the listening channel has closed.
        return serverChannel != null && serverChannel.isOpen();
    }
}
