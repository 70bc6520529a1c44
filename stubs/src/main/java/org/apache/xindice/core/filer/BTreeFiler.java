// Stand-in for Apache Xindice's org.apache.xindice.core.filer.BTreeFiler (Xindice is not served by
// Maven Central): a Filer whose records (Key -> Value) are kept in a sorted map, read from the file
// when opened and written back to it on flush and close.
package org.apache.xindice.core.filer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.xindice.core.DBException;
import org.apache.xindice.core.data.Key;
import org.apache.xindice.core.data.Record;
import org.apache.xindice.core.data.RecordSet;
import org.apache.xindice.core.data.Value;

public class BTreeFiler extends BTree implements Filer {

    private static final int MAGIC_RECORDS = 0x58424631; // "XBF1": Key -> Value records
    private static final String EXTENSION = ".tbl";

    private String name;
    private final TreeMap<Key, Value> records = new TreeMap<Key, Value>();

    public BTreeFiler() {
    }

    public String getName() {
        return name;
    }

    public void setLocation(File root, String name) {
        this.name = name;
        setFile(root == null ? new File(name + EXTENSION) : new File(root, name + EXTENSION));
    }

    public synchronized Record readRecord(Key key) throws DBException {
        checkOpen();
        Value v = records.get(key);
        return v == null ? null : new Record(key, v);
    }

    public synchronized boolean writeRecord(Key key, Value value) throws DBException {
        checkOpen();
        if (key == null || value == null) {
            throw new DBException("Null key or value");
        }
        records.put(new Key(key), value);
        markDirty();
        return true;
    }

    /** Writes many records at once (keys[i] -> values[i]). */
    public synchronized void bulkLoad(Key[] keys, Value[] values) throws DBException {
        checkOpen();
        if (keys.length != values.length) {
            throw new DBException("Keys and values differ in number");
        }
        for (int i = 0; i < keys.length; i++) {
            writeRecord(keys[i], values[i]);
        }
    }

    public synchronized boolean deleteRecord(Key key) throws DBException {
        checkOpen();
        boolean removed = records.remove(key) != null;
        if (removed) {
            markDirty();
        }
        return removed;
    }

    public synchronized long getRecordCount() throws DBException {
        checkOpen();
        return records.size();
    }

    /** The records as they are now, in key order. */
    public synchronized RecordSet getRecordSet() throws DBException {
        checkOpen();
        List<Record> snapshot = new ArrayList<Record>(records.size());
        for (Map.Entry<Key, Value> e : records.entrySet()) {
            snapshot.add(new Record(e.getKey(), e.getValue()));
        }
        final Iterator<Record> it = snapshot.iterator();
        return new RecordSet() {
            public boolean hasMoreRecords() {
                return it.hasNext();
            }

            public Record getNextRecord() {
                return it.next();
            }

            public Key getNextKey() {
                return it.next().getKey();
            }
        };
    }

    @Override
    protected void clearEntries() {
        super.clearEntries();
        records.clear();
    }

    @Override
    protected int magic() {
        return MAGIC_RECORDS;
    }

    @Override
    protected void writeEntries(DataOutputStream out) throws IOException {
        super.writeEntries(out);
        out.writeInt(records.size());
        for (Map.Entry<Key, Value> e : records.entrySet()) {
            writeBytes(out, e.getKey().getData());
            writeBytes(out, e.getValue().getData());
        }
    }

    @Override
    protected void readEntries(DataInputStream in) throws IOException {
        super.readEntries(in);
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            records.put(new Key(readBytes(in)), new Value(readBytes(in)));
        }
    }
}
