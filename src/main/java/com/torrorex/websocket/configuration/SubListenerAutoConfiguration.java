/*
 * Wires the Redis side of delivery. SyncSender publishes on Constants.SYNC_REDIS_TOPIC, and the
 * listener container subscribes SyncReceiver to that same topic. Anything one node publishes
 * therefore comes back to every node running this configuration, the sender included.
 */
package com.torrorex.websocket.configuration;

import com.torrorex.websocket.base.Constants;
import com.torrorex.websocket.base.SyncReceiver;
import com.torrorex.websocket.base.SyncSender;
import com.torrorex.websocket.component.WebSocketPushService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;

/**
 * WebSocketPushService自动配置
 */
@Configuration
public class SubListenerAutoConfiguration {

    @Bean
    public WebSocketPushService webSocketPushService() {
        // Although it is created with new, Spring still fills its @Autowired SyncSender and
        // ChannelGroup because the instance is returned as a bean.
        return new WebSocketPushService();
    }

    @Bean
    public SyncSender syncSender(StringRedisTemplate stringRedisTemplate) {
        return new SyncSender(stringRedisTemplate, Constants.SYNC_REDIS_TOPIC);
    }

    @Bean
    public SyncReceiver syncReceiver() {
        return new SyncReceiver();
    }

    /**
     * 监听各节点共用的同步频道，交给 SyncReceiver 推送给本机的客户端
     */
    @Bean
    public RedisMessageListenerContainer pushRedisContainer(RedisConnectionFactory connectionFactory, SyncReceiver syncReceiver) {
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        container.setConnectionFactory(connectionFactory);
        // This topic must match the one given to SyncSender, or published messages never reach the
        // receiver.
        container.addMessageListener(syncReceiver, new ChannelTopic(Constants.SYNC_REDIS_TOPIC));
        return container;
    }

}
