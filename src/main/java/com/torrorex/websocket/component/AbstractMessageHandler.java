package com.torrorex.websocket.component;

/**
 * 抽象消息推送
 */
public abstract class AbstractMessageHandler {


}
