// Stand-in for SAP JCo 3 (com.sap.conn.jco), which is not served by Maven Central: only the
// members the ERP client calls, over the in-memory SAP system of InMemorySAPSystem.
package com.sap.conn.jco;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** One field of the current row of a record. */
public class JCoField {
    private final JCoRecord record;
    private final int index;

    JCoField(JCoRecord record, int index) {
        this.record = record;
        this.index = index;
    }

    public String getName() {
        return record.getMetaData().getName(index);
    }

    public int getType() {
        return record.getMetaData().getType(index);
    }

    public String getString() {
        return record.getString(index);
    }

    public BigDecimal getBigDecimal() {
        return record.getBigDecimal(index);
    }

    public Date getDate() {
        return parse("yyyyMMdd");
    }

    public Date getTime() {
        return parse("HHmmss");
    }

    private Date parse(String pattern) {
        String s = getString().trim();
        if (s.isEmpty() || s.matches("0+")) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a value of form " + pattern + ": " + s, e);
        }
    }

    public void setValue(String value) {
        record.setValue(index, value);
    }
}
