package com.torrorex.websocket.component;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Websocket相关配置
 */
@Data
@Component
@ConfigurationProperties(prefix = "websocket.push.ws")
public class WsConfig {

    /**
     * 与web服务连接路径
     */
    private String wsUri = "/websocket";

    /**
     * 最大允许客户端连接空闲链接间隔时间
     */
    private Long idleTime = 1800L;

    /**
     * ssl证书路径
     */
    private String sslPath;

    /**
     * ssl开关
     */
    private Boolean sslEnable = false;

    /**
     * ssl证书库密码
     */
    private String storePass;

    /**
     * WebSocket服务host
     */
    private String wsHost = "0.0.0.0";

    /**
     * WebSocket用到的port
     */
    private Integer wsPort = 9090;

}
