/*
 * Checks that the two lookups disagree on an unknown id: getById throws, while getNameById returns
 * an empty string.
 */
package com.torrorex.websocket.base;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MsgSendWayEnumTest {

    @Test
    void lookupsFindByIdAndTreatUnknownIdDifferently() {
        assertEquals(MsgSendWayEnum.GROUP, MsgSendWayEnum.getById(1));
        assertEquals("以用户为核心主体", MsgSendWayEnum.getNameById(0));
        assertThrows(RuntimeException.class, () -> MsgSendWayEnum.getById(7));
        assertEquals("", MsgSendWayEnum.getNameById(7));
    }
}
