// Stand-in for SAP JCo 3 (com.sap.conn.jco), which is not served by Maven Central: only the
// members the ERP client calls, over the in-memory SAP system of InMemorySAPSystem.
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.List;

/** A table: rows of fields with a current row. */
public class JCoTable extends JCoRecord {
    private final List<Object[]> rows = new ArrayList<Object[]>();
    private int current = -1;

    public JCoTable(JCoMetaData metaData) {
        super(metaData);
    }

    protected Object[] row() {
        if (current < 0 || current >= rows.size()) {
            throw new IllegalStateException("No current row in table " + metaData.getName());
        }
        return rows.get(current);
    }

    public void appendRow() {
        rows.add(new Object[metaData.getFieldCount()]);
        current = rows.size() - 1;
    }

    public int getNumRows() {
        return rows.size();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public void firstRow() {
        current = 0;
    }

    public boolean nextRow() {
        if (current + 1 < rows.size()) {
            current++;
            return true;
        }
        return false;
    }

    public void setRow(int row) {
        current = row;
    }

    public int getRow() {
        return current;
    }

    public void deleteAllRows() {
        rows.clear();
        current = -1;
    }
}
