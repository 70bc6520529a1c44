// Stand-in for Apache Xindice's org.apache.xindice.core.data.Key (not served by Maven Central): the
// key of a record in a filer; a Value.
package org.apache.xindice.core.data;

public class Key extends Value {

    public Key(byte[] data) {
        super(data);
    }

    public Key(String data) {
        super(data);
    }

    public Key(Value value) {
        super(value);
    }
}
