package com.torrorex.websocket.base;

/**
 * 客户端发来的消息，字段与 EventClientMsg 相同；clientId 由握手时绑定的值覆盖
 */
public class ClientMsg extends EventClientMsg {

}
