package com.torrorex.websocket.base;

import io.netty.util.AttributeKey;

import java.util.Set;

/**
 * 常量：channel 上的属性键，以及各节点共用的 redis 同步频道
 */
public final class Constants {

    /**
     * 握手时绑定到 channel 的客户端id
     */
    public static final AttributeKey<Long> CHANNEL_CLIENT_ID = AttributeKey.valueOf("clientId");

    /**
     * 握手时绑定到 channel 的主题
     */
    public static final AttributeKey<Set<String>> CHANNEL_TOPIC_KEY = AttributeKey.valueOf("topics");

    /**
     * SyncSender 发布、SyncReceiver 监听的 redis 频道
     */
    public static final String SYNC_REDIS_TOPIC = "websocket:push:sync";

    /**
     * Holds only static constants, so the private constructor keeps the class from being
     * instantiated.
     */
    private Constants() {
    }
}
