/*
 * Wires the library through constructor injection: the initializer gets query-based authentication
 * and conversion, plus three callbacks that only log.
 */
package com.torrorex.websocket.example;

import com.torrorex.websocket.base.ClientInfo;
import com.torrorex.websocket.base.WebSocketServerInitializer;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例：调用方只需提供认证与回调，服务由自动配置启动。
 * 连接：ws://localhost:9090/websocket?token=t&clientId=1&topics=news
 */
@SpringBootApplication
public class ExampleApplication {

    private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    public ExampleApplication(WebSocketServerInitializer webSocketServerInitializer) {
        webSocketServerInitializer.initAuthentication(
                ExampleApplication::authenticate,
                ExampleApplication::toClientInfo,
                result -> log.info("消息送达结果：{}", result),
                clientMsg -> log.info("收到客户端消息：{}", clientMsg),
                clientId -> log.info("客户端断开：{}", clientId));
    }

    /**
     * token 参数不为空即通过
     */
    public static Boolean authenticate(Map<String, List<String>> params) {
        // Passes only when the first token value is non-blank; token= gives an empty string and
        // fails.
        return params.containsKey("token") && StringUtils.isNotBlank(params.get("token").get(0));
    }

    /**
     * clientId 参数为客户端id，每个 topics 参数为一个订阅的主题
     */
    public static ClientInfo toClientInfo(Map<String, List<String>> params) {
        // A missing clientId throws NullPointerException and a non-numeric one
        // NumberFormatException; topics=a&topics=a collapses to {a}, and no topics gives an empty
        // set.
        return new ClientInfo(Long.valueOf(params.get("clientId").get(0)), new HashSet<>(params.getOrDefault("topics", List.of())));
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

}
