package com.norbevia.xqe.resultsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

/** Context members as the result set caches write them to their files and read them back. */
class ContextMemberTest
{
    /** A context member without a member reads back as one, and the value written after it stays in step. */
    @Test
    void readsBackAContextMemberWithoutMember() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        new ContextMember().encode(null, out);
        // The int after the member is a sentinel. Reading 42 back shows that decode consumed
        // exactly the bytes encode wrote.
        out.writeInt(42);
        out.flush();

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        ContextMember read = new ContextMember();
        read.decode(null, in);
        // A member that was never set reads back as null.
        assertNull(read.getMember());
        assertEquals(42, in.readInt());
    }
}
