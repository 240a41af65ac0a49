/*
 * Turns any idle event from an earlier IdleStateHandler into a channel close.
 */
package com.torrorex.websocket.base;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 心跳检测：IdleStateHandler 触发空闲事件时关闭连接，随后走客户端断开的流程
 */
public class WebSocketHeartbeatHandler extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(WebSocketHeartbeatHandler.class);

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Reader, writer and all-idle states are not told apart; each one closes the connection.
        if (evt instanceof IdleStateEvent) {
            log.debug("客户端空闲超时，关闭连接：{}", ctx.channel().remoteAddress());
            ctx.close();
        } else {
            // Other user events are passed on unchanged so later handlers in the pipeline still
            // receive them.
            super.userEventTriggered(ctx, evt);
        }
    }
}
