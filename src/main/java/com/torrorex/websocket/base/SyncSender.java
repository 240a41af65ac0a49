/*
 * Publishes messages to one Redis topic fixed at construction, using convertAndSend on the given
 * StringRedisTemplate.
 */
package com.torrorex.websocket.base;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

public class SyncSender {

    private static final Logger log = LoggerFactory.getLogger(SyncSender.class);
    /**
     * 用于推送消息的redis模板
     */
    StringRedisTemplate pushStringRedisTemplate;
    /**
     * 同步-接收数据的topic
     */
    String redisTopic;

    public SyncSender(StringRedisTemplate pushStringRedisTemplate, String redisTopic) {
        this.pushStringRedisTemplate = pushStringRedisTemplate;
        this.redisTopic = redisTopic;
    }

    /**
     * @param message void
     * @Description: 发布消息至redis topic
     **/
    public boolean pub(Object message) {
        pushStringRedisTemplate.convertAndSend(redisTopic, message);
        log.debug("[redis]发送消息：{}", message.toString());
        // Returns true whenever convertAndSend does not throw; a publish failure reaches the
        // caller as an exception, not as false.
        return true;
    }

}
