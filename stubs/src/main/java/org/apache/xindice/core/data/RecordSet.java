// Stand-in for Apache Xindice's org.apache.xindice.core.data.RecordSet (not served by Maven
// Central): walks the records of a filer in key order.
package org.apache.xindice.core.data;

import org.apache.xindice.core.DBException;

public interface RecordSet {

    boolean hasMoreRecords() throws DBException;

    Record getNextRecord() throws DBException;

    Key getNextKey() throws DBException;

}
