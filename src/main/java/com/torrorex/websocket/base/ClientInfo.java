package com.torrorex.websocket.base;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.Set;

/**
 * 认证通过后由 convertAuthenticationToTokenFunc 返回，握手时绑定到 channel
 */
@Data
@AllArgsConstructor
public class ClientInfo {

    /**
     * 客户端id
     */
    private Long clientId;

    /**
     * 客户端订阅的主题
     */
    private Set<String> topics;

}
