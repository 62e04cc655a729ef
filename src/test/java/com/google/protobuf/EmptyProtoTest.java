/*
 * Checks the protobuf runtime's EmptyProto descriptor: its first message type is
 * google.protobuf.Empty, it has no fields, and its file is google/protobuf/empty.proto.
 */
package com.google.protobuf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EmptyProtoTest {
    @Test
    public void theDescriptorGivesTheEmptyMessageType() {
        Descriptors.Descriptor empty = EmptyProto.getDescriptor().getMessageTypes().get(0);
        assertEquals("google.protobuf.Empty", empty.getFullName());
        assertEquals(0, empty.getFields().size());
        assertEquals("google/protobuf/empty.proto", EmptyProto.getDescriptor().getName());
    }
}
