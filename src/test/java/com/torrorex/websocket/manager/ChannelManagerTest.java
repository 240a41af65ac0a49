package com.torrorex.websocket.manager;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class ChannelManagerTest {

    private final ChannelManager cm = ChannelManager.getInstance();

    @Test
    void channelIsKeptOnceTopicIsDroppedWithItsLastChannelAndBlankTopicCountsNone() {
        ChannelHandlerContext ctx = new EmbeddedChannel(new ChannelInboundHandlerAdapter()).pipeline().firstContext();
        cm.addChannelCtxToList("manager", ctx, null);
        cm.addChannelCtxToList("manager", ctx, null);
        assertEquals(1, cm.clientCount("manager"));

        cm.removeChannelCtx("manager", ctx.channel().id().asLongText());
        assertFalse(cm.containChannelList("manager"));
        assertEquals(0, cm.clientCount("manager"));
        assertEquals(0, cm.clientCount(" "));
    }
}
