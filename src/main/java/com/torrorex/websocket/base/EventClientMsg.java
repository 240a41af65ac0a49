package com.torrorex.websocket.base;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * 推送给客户端的消息体
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EventClientMsg {

    /**
     * 消息内容
     */
    private String content;

    /**
     * 消息id
     */
    private String msgId;

    /**
     * 消息类型
     */
    private String type;

    /**
     * 附加参数
     */
    private Map<String, Object> params;

    /**
     * 时间戳
     */
    private Long timestamp;

    /**
     * 消息来源类型
     */
    private String sourceType;

    /**
     * 客户端id
     */
    private Long clientId;

    /**
     * 目标用户
     */
    private String targetUser;

}
