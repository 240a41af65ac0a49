package com.torrorex.websocket.base;

import com.torrorex.websocket.message.BaseMessage;

/**
 * 从 redis 频道读到的消息，即 WebSocketPushService 发布的 BaseMessage
 */
public class EventRedisMsg extends BaseMessage {

}
