package com.torrorex.websocket.message;

import com.torrorex.websocket.base.EventClientMsg;

import lombok.Getter;
import lombok.Setter;

import java.util.Set;

/**
 * 业务推送的消息：客户端收到的字段，加上投递的主题
 */
@Getter
@Setter
public class BaseMessage extends EventClientMsg {

    /**
     * 投递的主题，订阅了其中任一主题的客户端收到一次
     */
    private Set<String> topics;

}
