/*
 * Defines the two message send ways, each pairing a numeric id (0 or 1) with a display name, and
 * lets callers look a way or its name up by id.
 */
package com.torrorex.websocket.base;

public enum MsgSendWayEnum {


    USER(0,"以用户为核心主体"),
    GROUP(1,"以组为核心主体");

    private final int typeId;

    private final String typeName;

    MsgSendWayEnum(int typeId, String typeName) {
        this.typeId = typeId;
        this.typeName = typeName;
    }

    public int typeId() {
        return typeId;
    }

    public String typeName() {
        return typeName;
    }

    /**
     * Scans values() in declaration order and returns the first id match, so getById(1) gives
     * GROUP; any id other than 0 or 1 throws RuntimeException.
     */
    public static MsgSendWayEnum getById(int typeId) {
        for (MsgSendWayEnum o : values()) {
            if (o.typeId == typeId) {
                return o;
            }
        }
        throw new RuntimeException("类型不存在：" + typeId);
    }

    /**
     * Unlike getById, an unknown id returns an empty string instead of throwing.
     */
    public static String getNameById(int typeId) {
        for (MsgSendWayEnum o : values()) {
            if (o.typeId == typeId) {
                return o.typeName;
            }
        }
        return "";
    }
}
