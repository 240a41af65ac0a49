/*
 * Checks that JsonMapper reads lenient JSON, accepting unquoted or single-quoted names and
 * ignoring unknown properties, and leaves null fields out when writing.
 */
package com.torrorex.websocket.utils;

import com.torrorex.websocket.base.EventClientMsg;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JsonMapperTest {

    @Test
    void jsonToListParsesLenientJsonIntoBeansAndOutputLeavesOutNullFields() {
        List<EventClientMsg> msgs = JsonMapper.jsonToList("[{msgId: 'a', unknown: 1}, {'msgId': 'b'}]", EventClientMsg.class);
        assertEquals(List.of("a", "b"), List.of(msgs.get(0).getMsgId(), msgs.get(1).getMsgId()));
        // Only msgId is set, so every other field is omitted.
        assertEquals("{\"msgId\":\"a\"}", JsonMapper.objectToJson(EventClientMsg.builder().msgId("a").build()));
    }
}
