// Stand-in for IBM XCI's com.ibm.xml.xci.internal.values.StringCharsCData (not served by Maven
// Central): a single xs:string value, both a Cursor (as passed to bound functions) and its CData.
package com.ibm.xml.xci.internal.values;

import com.ibm.xml.xci.VolatileCData;
import com.ibm.xml.xci.internal.XdmCData;
import com.ibm.xml.xci.internal.XdmCursor;

import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;

public class StringCharsCData extends XdmCursor implements VolatileCData {

    private final String value;

    public StringCharsCData(String value) {
        super(value == null ? XdmEmptySequence.getInstance() : new XdmAtomicValue(value));
        this.value = value;
    }

    private XdmCData data() {
        return new XdmCData(value == null ? XdmEmptySequence.getInstance() : new XdmAtomicValue(value));
    }

    public int getSize() {
        return value == null ? 0 : 1;
    }

    public String getString(int position) {
        return data().getString(position);
    }

    public boolean getBoolean(int position) {
        return data().getBoolean(position);
    }

    public String getQNameLocalPart(int position) {
        return data().getQNameLocalPart(position);
    }

    @Override
    public VolatileCData itemTypedValue() {
        return this;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
