package com.torrorex.websocket.configuration;

import com.torrorex.websocket.component.WebSocketPushService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * WebSocketPushService自动配置
 */
@Configuration
public class SubListenerAutoConfiguration {

    @Bean
    public WebSocketPushService webSocketPushService() {
        return new WebSocketPushService();
    }

}
