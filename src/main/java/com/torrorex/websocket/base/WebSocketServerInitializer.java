/*
 * Builds the pipeline of each new client connection and wires application callbacks into the
 * shared handlers. initAuthentication passes the authentication functions to HttpRequestHandler,
 * the delivery-result consumer to SyncReceiver, and the read and inactive consumers to
 * TextWebSocketFrameHandler. initChannel adds handlers in this order: optional TLS, idle detection
 * and heartbeat, HTTP codec, chunked writing, request aggregation, the HTTP request handler, the
 * WebSocket upgrade and the text frame handler. It then adds the channel to the group.
 */
package com.torrorex.websocket.base;

import com.torrorex.websocket.component.WsConfig;
import com.torrorex.websocket.utils.ResourceUtils;
import com.torrorex.websocket.utils.SslOneFactory;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.group.ChannelGroup;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Resource;
import javax.net.ssl.SSLEngine;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class WebSocketServerInitializer extends ChannelInitializer<Channel> {

    private static final Logger log = LoggerFactory.getLogger(WebSocketServerInitializer.class);

    @Resource
    private WsConfig wsConfig;

    /**
     * This single injected instance is added to every channel's pipeline, which requires the
     * handler class to be marked Sharable.
     */
    @Autowired
    private TextWebSocketFrameHandler textWebSocketFrameHandler;

    /**
     * Also one instance shared by all pipelines.
     */
    @Autowired
    private HttpRequestHandler httpRequestHandler;

    @Autowired
    SyncReceiver syncReceiver;

    private final ChannelGroup group;

    public WebSocketServerInitializer(ChannelGroup group) {
        this.group = group;
    }

    /**
     * @param authenticationFunc             返回true，表示认证通过
     * @param convertAuthenticationToTokenFunc 参数：请求参数，返回值：ClientInfo
     * @param clientAcceptConsumer           参数：ClientAcceptResult， 返回值无 (消息发送到客户端的结果处理)
     * @param clientReadConsumer             参数：ClientMsg，返回值无
     * @param clientInactiveConsumer         参数：客户端id，返回值无
     **/
    public void initAuthentication(Function<Map<String, List<String>>, Boolean> authenticationFunc,
                                   Function<Map<String, List<String>>, ClientInfo> convertAuthenticationToTokenFunc,
                                   Consumer<ClientAcceptResult> clientAcceptConsumer,
                                   Consumer<ClientMsg> clientReadConsumer,
                                   Consumer<Long> clientInactiveConsumer) {
        // The consumers set below are read on each event, so events handled before this call see
        // them as null and are only logged.
        httpRequestHandler.initAuthentication(authenticationFunc, convertAuthenticationToTokenFunc);
        syncReceiver.setClientAcceptConsumer(clientAcceptConsumer);
        textWebSocketFrameHandler.setClientReadConsumer(clientReadConsumer);
        textWebSocketFrameHandler.setClientInactiveConsumer(clientInactiveConsumer);
    }

    /**
     * Runs once per accepted connection. Inbound data passes handlers in the order added, so
     * HttpRequestHandler sees each aggregated request before WebSocketServerProtocolHandler
     * upgrades it. The aggregator accepts up to 8192 * 8 = 65536 bytes per request. The idle
     * handler fires after idleTime seconds with neither reads nor writes, and the event goes on to
     * the heartbeat handler added after it.
     */
    @Override
    protected void initChannel(Channel ch) throws Exception {
        //客户端每次向服务端连接会申请一个channel，该channel贯穿客户端和服务端整个生命周期；
        //客户端之间相互隔离，channel之间相互隔离；
        ChannelPipeline pipeline = ch.pipeline();
        //如果开启了ssl
        if (wsConfig.getSslEnable() && StringUtils.isNotBlank(wsConfig.getSslPath()) && StringUtils.isNotBlank(wsConfig.getStorePass())) {
            // TLS is set up only when it is enabled and both the keystore path and the password
            // are non-blank; otherwise the connection runs without TLS, and the keystore stream is
            // opened again for each new connection.
            InputStream in = ResourceUtils.readToInputStream(wsConfig.getSslPath());
            if (in == null) {
                // Throwing here stops setup of this connection, and Netty's ChannelInitializer
                // then closes the channel.
                throw new RuntimeException("秘钥文件不存在");
            }
            SSLEngine engine = SslOneFactory.getServerContext(in, wsConfig.getStorePass()).createSSLEngine();
            // 以服务端模式工作
            engine.setUseClientMode(false);
            // Added before all other handlers, so every handler after it works on plaintext.
            ch.pipeline().addLast("ssl", new SslHandler(engine));
        }
        // 超过 idleTime 秒没有读写时触发空闲事件
        pipeline.addLast(new IdleStateHandler(0, 0, wsConfig.getIdleTime(), TimeUnit.SECONDS));
        //心跳检测
        pipeline.addLast(new WebSocketHeartbeatHandler());
        //因为基于http协议，使用http的编码和解码器
        pipeline.addLast(new HttpServerCodec());
        //是以块方式写，添加ChunkedWriteHandler处理器
        pipeline.addLast(new ChunkedWriteHandler());
        /**
         * 说明
         * 1、http数据在传输过程中是分段的，HttpObjectAggregator可以将多个段聚合
         */
        pipeline.addLast(new HttpObjectAggregator(8192 * 8));
        /**
         * 说明
         * 1、对应websocket ，它的数据是以 帧(frame) 形式传递
         * 2、WebSocketServerProtocolHandler 核心功能是将 http协议升级为 ws协议 , 保持长连接
         * 3、是通过一个 状态码 101
         */
        //--------------websocket协议---------------
        //拦截http消息
        pipeline.addLast(httpRequestHandler);
        // Requests on the configured URI are upgraded to WebSocket, and after the handshake text
        // frames flow on to textWebSocketFrameHandler.
        pipeline.addLast(new WebSocketServerProtocolHandler(wsConfig.getWsUri()));
        //自定义处理器
        pipeline.addLast(textWebSocketFrameHandler);
        //所有连接的客户端
        group.add(ch);
    }

}
