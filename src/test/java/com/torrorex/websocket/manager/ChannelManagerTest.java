/*
 * Exercises ChannelManager's per-topic registry directly, using EmbeddedChannel contexts instead
 * of network connections. It covers duplicate adds, removal of a topic's last channel, blank-topic
 * counting, and a race between that removal and a new add.
 */
package com.torrorex.websocket.manager;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.DefaultChannelId;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class ChannelManagerTest {

    private final ChannelManager cm = ChannelManager.getInstance();

    @Test
    void channelIsKeptOnceTopicIsDroppedWithItsLastChannelAndBlankTopicCountsNone() {
        ChannelHandlerContext ctx = new EmbeddedChannel(new ChannelInboundHandlerAdapter()).pipeline().firstContext();
        cm.addChannelCtxToList("manager", ctx, null);
        // Adding the same context twice still counts as one client.
        cm.addChannelCtxToList("manager", ctx, null);
        assertEquals(1, cm.clientCount("manager"));

        cm.removeChannelCtx("manager", ctx.channel().id().asLongText());
        // Removing the last channel drops the topic itself.
        assertFalse(cm.containChannelList("manager"));
        assertEquals(0, cm.clientCount("manager"));
        // A blank topic name counts zero rather than failing.
        assertEquals(0, cm.clientCount(" "));
    }

    @Test
    void channelAddedWhileTheTopicsLastChannelIsRemovedIsKept() throws Exception {
        ChannelHandlerContext last = new EmbeddedChannel(new ChannelInboundHandlerAdapter()).pipeline().firstContext();
        // EmbeddedChannel shares one id unless given its own.
        ChannelHandlerContext added = new EmbeddedChannel(DefaultChannelId.newInstance(), new ChannelInboundHandlerAdapter()).pipeline().firstContext();
        CyclicBarrier barrier = new CyclicBarrier(2);
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            // Many rounds give a real chance for the topic to empty and be dropped just as the add
            // lands.
            for (int i = 0; i < 200000; i++) {
                cm.addChannelCtxToList("race", last, null);
                Future<?> remove = pool.submit(() -> {
                    // The barrier releases both tasks together so that removal and addition
                    // overlap.
                    barrier.await();
                    cm.removeChannelCtx("race", last.channel().id().asLongText());
                    return null;
                });
                Future<?> add = pool.submit(() -> {
                    barrier.await();
                    cm.addChannelCtxToList("race", added, null);
                    return null;
                });
                remove.get();
                add.get();
                // The added channel must survive even if removal emptied and dropped the topic at
                // the same moment.
                assertEquals(1, cm.clientCount("race"), "lost at round " + i);
                // Clears the topic so each round starts with only the channel added at its top.
                cm.removeTopic("race");
            }
        } finally {
            pool.shutdownNow();
        }
    }
}
