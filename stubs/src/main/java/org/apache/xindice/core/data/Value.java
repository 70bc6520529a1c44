// Stand-in for Apache Xindice's org.apache.xindice.core.data.Value (not served by Maven Central): an
// immutable byte string, ordered by unsigned byte comparison (the order of the BTree stand-in).
package org.apache.xindice.core.data;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Value implements Comparable<Value> {

    private final byte[] data;

    public Value(byte[] data) {
        this.data = data.clone();
    }

    /** The UTF-8 bytes of the string. */
    public Value(String data) {
        this.data = data.getBytes(StandardCharsets.UTF_8);
    }

    public Value(Value value) {
        this.data = value.data;
    }

    /** A copy of the bytes. */
    public byte[] getData() {
        return data.clone();
    }

    public int getLength() {
        return data.length;
    }

    /** A stream over the bytes. */
    public java.io.InputStream getInputStream() {
        return new java.io.ByteArrayInputStream(data);
    }

    public int compareTo(Value other) {
        return Arrays.compareUnsigned(data, other.data);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Value && Arrays.equals(data, ((Value) o).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        return new String(data, StandardCharsets.UTF_8);
    }
}
