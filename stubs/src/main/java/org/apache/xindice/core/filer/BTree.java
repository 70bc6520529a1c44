// Stand-in for Apache Xindice's org.apache.xindice.core.filer.BTree (Xindice is not served by Maven
// Central): a persistent ordered map from Value to long. The entries are kept in a sorted map in
// memory, read from the file when opened and written back to it on flush and close.
package org.apache.xindice.core.filer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.xindice.core.DBException;
import org.apache.xindice.core.data.Value;
import org.apache.xindice.util.Configuration;

/**
 * Xindice's BTree extends Paged and keeps its nodes in fixed-size pages of its file, but this stub
 * extends nothing and writes its own layout of a magic number and length-prefixed entries. A file
 * made by Xindice therefore cannot be opened here, and Xindice cannot open a file made here.
 */
public class BTree {

    private static final int MAGIC_INDEX = 0x58425431; // "XBT1": Value -> long entries

    private File file;
    private Configuration config;
    private boolean opened;
    private boolean dirty;
    private final TreeMap<Value, Long> index = new TreeMap<Value, Long>();

    public BTree() {
    }

    public BTree(File file) {
        this.file = file;
    }

    protected void setFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public Configuration getConfig() {
        return config;
    }

    /**
     * The configuration is only stored and returned, and no method of this stub reads it, while
     * Xindice's paged filers take settings such as the page size from it.
     */
    public void setConfig(Configuration config) {
        this.config = config;
    }

    public boolean exists() throws DBException {
        return file != null && file.exists();
    }

    public synchronized boolean isOpened() {
        return opened;
    }

    /** Makes an empty file, replacing one that is there, and leaves the tree open on it. */
    public synchronized boolean create() throws DBException {
        checkFile();
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new DBException("Cannot create directory " + dir);
        }
        clearEntries();
        dirty = true;
        writeFile();
        opened = true;
        return true;
    }

    public synchronized boolean open() throws DBException {
        checkFile();
        if (opened) {
            return true;
        }
        if (!file.exists()) {
            throw new DBException("No such file: " + file);
        }
        clearEntries();
        readFile();
        opened = true;
        dirty = false;
        return true;
    }

    public synchronized boolean close() throws DBException {
        if (opened) {
            flush();
            opened = false;
            clearEntries();
        }
        return true;
    }

    public synchronized boolean drop() throws DBException {
        opened = false;
        dirty = false;
        clearEntries();
        return file != null && (!file.exists() || file.delete());
    }

    public synchronized void flush() throws DBException {
        if (opened && dirty) {
            writeFile();
        }
    }

    // ---- Value -> long ----

    public synchronized long findValue(Value value) throws IOException, BTreeException {
        checkOpen();
        Long v = index.get(value);
        if (v == null) {
            throw new BTreeNotFoundException("Value not found: " + value);
        }
        return v.longValue();
    }

    /** Puts the pointer under the value; returns the pointer that was there, or -1. */
    public synchronized long addValue(Value value, long pointer) throws IOException, BTreeException {
        checkOpen();
        Long old = index.put(value, Long.valueOf(pointer));
        dirty = true;
        return old == null ? -1 : old.longValue();
    }

    public synchronized long removeValue(Value value) throws IOException, BTreeException {
        checkOpen();
        Long old = index.remove(value);
        if (old == null) {
            throw new BTreeNotFoundException("Value not found: " + value);
        }
        dirty = true;
        return old.longValue();
    }

    // ---- for subclasses ----

    protected void checkOpen() throws BTreeException {
        if (!opened) {
            throw new BTreeException("BTree is not open: " + file);
        }
    }

    protected void markDirty() {
        dirty = true;
    }

    protected void clearEntries() {
        index.clear();
    }

    /** Writes this tree's entries; subclasses holding other entries override it with readEntries. */
    protected int magic() {
        return MAGIC_INDEX;
    }

    protected void writeEntries(DataOutputStream out) throws IOException {
        out.writeInt(index.size());
        for (Map.Entry<Value, Long> e : index.entrySet()) {
            writeBytes(out, e.getKey().getData());
            out.writeLong(e.getValue().longValue());
        }
    }

    protected void readEntries(DataInputStream in) throws IOException {
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            index.put(new Value(readBytes(in)), Long.valueOf(in.readLong()));
        }
    }

    protected static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    protected static byte[] readBytes(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0) {
            throw new IOException("negative length");
        }
        byte[] b = new byte[len];
        in.readFully(b);
        return b;
    }

    private void checkFile() throws DBException {
        if (file == null) {
            throw new DBException("No location set");
        }
    }

    private void writeFile() throws DBException {
        File tmp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            out.writeInt(magic());
            writeEntries(out);
        } catch (IOException e) {
            throw new DBException("Cannot write " + file, e);
        }
        if (file.exists() && !file.delete() || !tmp.renameTo(file)) {
            throw new DBException("Cannot replace " + file);
        }
        dirty = false;
    }

    private void readFile() throws DBException {
        if (file.length() == 0) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (in.readInt() != magic()) {
                throw new BTreeCorruptException("Not a file of this kind: " + file);
            }
            readEntries(in);
        } catch (EOFException e) {
            throw new BTreeCorruptException("Truncated file: " + file, e);
        } catch (IOException e) {
            throw new DBException("Cannot read " + file, e);
        }
    }
}
