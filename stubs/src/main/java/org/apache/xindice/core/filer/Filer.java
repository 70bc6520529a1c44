// Stand-in for Apache Xindice's org.apache.xindice.core.filer.Filer (not served by Maven Central): a
// file of records (key -> value); BTreeFiler is the implementation.
package org.apache.xindice.core.filer;

import java.io.File;

import org.apache.xindice.core.DBException;
import org.apache.xindice.core.data.Key;
import org.apache.xindice.core.data.Record;
import org.apache.xindice.core.data.RecordSet;
import org.apache.xindice.core.data.Value;
import org.apache.xindice.util.Configuration;

public interface Filer {

    String getName();

    /** The filer's file is name + ".tbl" in root (in the working directory when root is null). */
    void setLocation(File root, String name);

    Configuration getConfig();

    void setConfig(Configuration config);

    boolean exists() throws DBException;

    /** Makes an empty file (replacing one that is there). */
    boolean create() throws DBException;

    boolean open() throws DBException;

    boolean isOpened();

    /** Writes what changed and closes. */
    boolean close() throws DBException;

    /** Closes and deletes the file. */
    boolean drop() throws DBException;

    void flush() throws DBException;

    /** The record, or null when the key is not there. */
    Record readRecord(Key key) throws DBException;

    boolean writeRecord(Key key, Value value) throws DBException;

    boolean deleteRecord(Key key) throws DBException;

    long getRecordCount() throws DBException;

    RecordSet getRecordSet() throws DBException;
}
