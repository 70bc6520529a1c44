// Stand-in for Apache Xindice's org.apache.xindice.core.data.Record (not served by Maven Central): a
// key and its value as read from a filer.
package org.apache.xindice.core.data;

public class Record {

    private final Key key;
    private final Value value;

    public Record(Key key, Value value) {
        this.key = key;
        this.value = value;
    }

    public Key getKey() {
        return key;
    }

    public Value getValue() {
        return value;
    }
}
