// Part of the stand-in for IBM XCI (not served by Maven Central): VolatileCData over a Saxon
// XdmValue, atomizing nodes to their string values.
package com.ibm.xml.xci.internal;

import com.ibm.xml.xci.VolatileCData;

import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;

public class XdmCData implements VolatileCData {

    private final XdmValue value;

    public XdmCData(XdmValue value) {
        this.value = value;
    }

    public XdmValue getValue() {
        return value;
    }

    public int getSize() {
        return value.size();
    }

    private XdmItem item(int position) {
        if (position < 1 || position > value.size()) {
            throw new IndexOutOfBoundsException("position " + position + " of " + value.size());
        }
        return value.itemAt(position - 1);
    }

    public String getString(int position) {
        return item(position).getStringValue();
    }

    public boolean getBoolean(int position) {
        XdmItem i = item(position);
        if (i instanceof XdmAtomicValue) {
            try {
                return ((XdmAtomicValue) i).getBooleanValue();
            } catch (Exception e) {
                // not castable to a boolean: read its text below
            }
        }
        String s = i.getStringValue().trim();
        return "true".equals(s) || "1".equals(s);
    }

    public String getQNameLocalPart(int position) {
        XdmItem i = item(position);
        if (i instanceof XdmAtomicValue) {
            try {
                return ((XdmAtomicValue) i).getQNameValue().getLocalName();
            } catch (Exception e) {
                // not a QName: take the text after the prefix below
            }
        }
        String s = i.getStringValue();
        return s.substring(s.indexOf(':') + 1);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < value.size(); i++) {
            if (i > 0) {
                b.append(' ');
            }
            b.append(value.itemAt(i).getStringValue());
        }
        return b.toString();
    }
}
