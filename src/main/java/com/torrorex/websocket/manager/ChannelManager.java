package com.torrorex.websocket.manager;

import io.netty.channel.ChannelHandlerContext;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Channel管理
 */
public class ChannelManager {

    /**
     * Maps topic to (channel long id to context). A topic's inner map is created on first add and
     * dropped when its last channel is removed.
     */
    private final ConcurrentMap<String, ConcurrentMap<String, ChannelHandlerContext>> channelCtxMap = new ConcurrentHashMap<>();

    /**
     * Eager singleton. The private constructor keeps it the only instance.
     */
    private static final ChannelManager INSTANCE = new ChannelManager();

    private ChannelManager() {
    }

    public static ChannelManager getInstance() {
        return INSTANCE;
    }

    // <editor-fold defaultstate="collapsed" desc="获取、设置客户端集合">
    /**
     * 查看topic是否存在
     *
     * @param topic topic
     * @return 存在返回 true 否则为 false
     */
    public boolean containChannelList(String topic) {
        return channelCtxMap.containsKey(topic);
    }

    /**
     * 检查是否清空
     *
     * @param topic topic
     * @return 清空返回true 否则为 false
     */
    public boolean isChannelCtxListEmpty(String topic) {
        ConcurrentMap<String, ChannelHandlerContext> map = channelCtxMap.get(topic);
        // A topic with no map counts as empty.
        return map == null || map.isEmpty();
    }

    /**
     * 获取在线的客户端的集合
     *
     * @param topic topic
     * @return 返回指定topic下的客户端，不存在时返回 null
     */
    public Collection<ChannelHandlerContext> getChannelCtxList(String topic) {
        ConcurrentMap<String, ChannelHandlerContext> map = channelCtxMap.get(topic);
        // The values view is live, not a copy, so it reflects later adds and removals.
        return map == null ? null : map.values();
    }

    /**
     * 添加客户端
     *
     * @param topic         topic
     * @param context       连接上下文数据
     * @param perTokenLimit 每token连接数限制
     */
    public void addChannelCtxToList(String topic, ChannelHandlerContext context, Integer perTokenLimit) {
        // Keying by channel id means adding the same channel twice keeps one entry.
        String channelKey = context.channel().id().asLongText();
        // The put runs inside compute, under the topic's lock, so a concurrent removal of the
        // topic's last channel cannot drop the map after this channel went into it.
        channelCtxMap.compute(topic, (x, map) -> {
            ConcurrentMap<String, ChannelHandlerContext> channelMap = map == null ? new ConcurrentHashMap<>() : map;
            channelMap.put(channelKey, context);
            return channelMap;
        });
    }

    /**
     * 移除指定topic下的某个连接
     * @param topic
     * @param channelKey
     */
    public void removeChannelCtx(String topic, String channelKey) {
        ConcurrentMap<String, ChannelHandlerContext> channelMap = channelCtxMap.get(topic);
        if (channelMap != null) {
            channelMap.remove(channelKey);
            // 如果移除后map为空，则移除topic对应的map；在topic的锁内再查一次，并发添加的连接不会丢失
            channelCtxMap.computeIfPresent(topic, (x, map) -> map.isEmpty() ? null : map);
        }
    }

    public ConcurrentMap<String, ConcurrentMap<String, ChannelHandlerContext>> getChannelCtxMap() {
        // Returns the live map, so changes made through it act on this manager.
        return channelCtxMap;
    }

    /**
     * 移除一组连接
     *
     * @param topic
     */
    public void removeTopic(String topic) {
        // Drops every entry for the topic. The channels themselves are not closed here.
        channelCtxMap.remove(topic);
    }

    /**
     * 客户端连接数量
     * @param topic topic
     * @return 长连接数量
     */
    public Integer clientCount(String topic) {
        // Returns before the lookup because ConcurrentHashMap rejects a null key.
        if (StringUtils.isBlank(topic)) {
            return 0;
        }
        ConcurrentMap<String, ChannelHandlerContext> map = channelCtxMap.get(topic);
        return map == null ? 0 : map.size();
    }
    // </editor-fold>

}
