/*
 * Carries the outcome of writing one message to one client, and the reason when the write failed.
 */
package com.torrorex.websocket.base;

import lombok.Builder;
import lombok.Data;

/**
 * 消息发送到客户端的结果
 */
@Data
@Builder(toBuilder = true)
public class ClientAcceptResult {

    private Long clientId;

    private String msgId;

    private String targetUser;

    /**
     * 是否写入成功
     */
    private Boolean success;

    /**
     * 失败原因
     */
    private String errorReason;

}
