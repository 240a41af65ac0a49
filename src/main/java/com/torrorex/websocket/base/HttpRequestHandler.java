/*
 * Handles each upgrade request by passing its decoded query parameters first to the authentication
 * function and then, only on success, to the conversion function. The resulting ClientInfo is
 * written to channel attributes and registered in ChannelManager once per topic before the request
 * moves on. initAuthentication must set both functions before the first handshake, since
 * channelRead0 calls them with no null check.
 */
package com.torrorex.websocket.base;

import com.torrorex.websocket.manager.ChannelManager;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 握手认证：升级请求的查询参数交给 authenticationFunc。通过时把 ClientInfo 绑定到 channel 并按主题登记，
 * 再只带路径把请求交给 WebSocketServerProtocolHandler；不通过时返回 401 并关闭连接。
 * 同一个实例加在每个 channel 的 pipeline 中。
 */
@ChannelHandler.Sharable
public class HttpRequestHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

    private static final Logger log = LoggerFactory.getLogger(HttpRequestHandler.class);

    /**
     * A null result counts as rejection, just like false.
     */
    private Function<Map<String, List<String>>, Boolean> authenticationFunc;

    /**
     * Called only after authentication passes; the returned ClientInfo and its topic set must be
     * non-null, as both are dereferenced.
     */
    private Function<Map<String, List<String>>, ClientInfo> convertAuthenticationToTokenFunc;

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
        QueryStringDecoder decoder = new QueryStringDecoder(request.uri());
        Map<String, List<String>> params = decoder.parameters();
        if (!Boolean.TRUE.equals(authenticationFunc.apply(params))) {
            log.warn("客户端认证失败：{}", ctx.channel().remoteAddress());
            // The CLOSE listener shuts the channel only after the 401 has been written.
            ctx.writeAndFlush(new DefaultFullHttpResponse(request.protocolVersion(), HttpResponseStatus.UNAUTHORIZED))
                    .addListener(ChannelFutureListener.CLOSE);
            // Returning without firing the request means the protocol handler never upgrades this
            // connection.
            return;
        }
        ClientInfo clientInfo = convertAuthenticationToTokenFunc.apply(params);
        Channel channel = ctx.channel();
        channel.attr(Constants.CHANNEL_CLIENT_ID).set(clientInfo.getClientId());
        channel.attr(Constants.CHANNEL_TOPIC_KEY).set(clientInfo.getTopics());
        // offLines 按 channel 的 long id 移除，与这里登记的键一致
        ChannelManager cm = ChannelManager.getInstance();
        // A client with an empty topic set is still bound to the channel but registered under no
        // topic.
        clientInfo.getTopics().forEach(topic -> cm.addChannelCtxToList(topic, ctx, null));
        log.debug("客户端认证通过，clientId => {}，主题：{}", clientInfo.getClientId(), clientInfo.getTopics());
        // WebSocketServerProtocolHandler 按 wsUri 全匹配，去掉查询参数
        request.setUri(decoder.path());
        // retain is required because SimpleChannelInboundHandler releases the request after
        // channelRead0 returns: reference count 1 becomes 2, the auto-release brings it back to 1,
        // and the downstream handler owns that last reference.
        ctx.fireChannelRead(request.retain());
    }

    /**
     * @param authenticationFunc               返回true，表示认证通过
     * @param convertAuthenticationToTokenFunc 参数：请求参数，返回值：ClientInfo
     **/
    public void initAuthentication(Function<Map<String, List<String>>, Boolean> authenticationFunc,
                                   Function<Map<String, List<String>>, ClientInfo> convertAuthenticationToTokenFunc) {
        this.authenticationFunc = authenticationFunc;
        this.convertAuthenticationToTokenFunc = convertAuthenticationToTokenFunc;
    }
}
