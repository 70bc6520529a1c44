// Part of the stand-in for IBM XCI (not served by Maven Central): a Cursor over a Saxon XdmValue
// with a current position; serialization hands on to Saxon's Serializer.
package com.ibm.xml.xci.internal;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.ibm.xml.xci.Cursor;
import com.ibm.xml.xci.VolatileCData;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmValue;

public class XdmCursor implements Cursor {

    /** Namespace of the serialization parameters that only XCI knows (they are not passed on). */
    private static final String XCI_SERIALIZER_NS = "http://ibm.com/xml/xci/serializer";

    private XdmValue sequence;
    private int position;

    public XdmCursor(XdmValue sequence) {
        this.sequence = sequence == null ? XdmEmptySequence.getInstance() : sequence;
    }

    /** The whole sequence this cursor walks. */
    public XdmValue getSequence() {
        return sequence;
    }

    /** The current item, or null when the sequence is empty. */
    public XdmItem current() {
        return position < sequence.size() ? sequence.itemAt(position) : null;
    }

    /** The value a cursor stands for (null stands for the empty sequence). */
    public static XdmValue valueOf(Cursor c) {
        if (c == null) {
            return XdmEmptySequence.getInstance();
        }
        if (c instanceof XdmCursor) {
            return ((XdmCursor) c).getSequence();
        }
        throw new IllegalArgumentException("Not a cursor of this implementation: " + c.getClass().getName());
    }

    public short itemKind() {
        XdmItem i = current();
        if (i == null || !i.isNode()) {
            return ATOMIC_VALUE;
        }
        XdmNodeKind k = ((XdmNode) i).getNodeKind();
        switch (k) {
        case DOCUMENT:
            return DOCUMENT;
        case ELEMENT:
            return ELEMENT;
        case ATTRIBUTE:
            return ATTRIBUTE;
        case TEXT:
            return TEXT;
        case COMMENT:
            return COMMENT;
        case PROCESSING_INSTRUCTION:
            return PROCESSING_INSTRUCTION;
        default:
            return NAMESPACE;
        }
    }

    public VolatileCData itemName() {
        XdmItem i = current();
        if (i == null || !i.isNode() || ((XdmNode) i).getNodeName() == null) {
            return null;
        }
        return new XdmCData(new XdmAtomicValue(((XdmNode) i).getNodeName()));
    }

    public VolatileCData itemStringValue() {
        XdmItem i = current();
        return new XdmCData(i == null ? XdmEmptySequence.getInstance() : new XdmAtomicValue(i.getStringValue()));
    }

    public VolatileCData itemTypedValue() {
        XdmItem i = current();
        if (i == null) {
            return new XdmCData(XdmEmptySequence.getInstance());
        }
        if (i.isNode()) {
            try {
                return new XdmCData(((XdmNode) i).getTypedValue());
            } catch (SaxonApiException e) {
                return new XdmCData(new XdmAtomicValue(i.getStringValue()));
            }
        }
        return new XdmCData(i);
    }

    public Cursor fork(boolean deep) {
        XdmItem i = current();
        return i == null ? null : new XdmCursor(i);
    }

    public boolean toNext() {
        if (position + 1 < sequence.size()) {
            position++;
            return true;
        }
        return false;
    }

    public boolean toAttributes(Object filter) {
        XdmItem i = current();
        if (i == null || !i.isNode()) {
            return false;
        }
        List<XdmNode> attributes = new ArrayList<XdmNode>();
        ((XdmNode) i).axisIterator(Axis.ATTRIBUTE).forEachRemaining(attributes::add);
        if (attributes.isEmpty()) {
            return false;
        }
        sequence = new XdmValue(attributes);
        position = 0;
        return true;
    }

    public boolean toSelf() {
        return current() != null;
    }

    public VolatileCData serialize(Map<String, Object> parameters) {
        StringWriter out = new StringWriter();
        boolean lastAtomic = false;
        try {
            for (int n = 0; n < sequence.size(); n++) {
                XdmItem i = sequence.itemAt(n);
                boolean plain = !i.isNode() || ((XdmNode) i).getNodeKind() == XdmNodeKind.ATTRIBUTE
                        || ((XdmNode) i).getNodeKind() == XdmNodeKind.NAMESPACE;
                if (plain) {
                    // atomic values and attributes are written as their text, atomic neighbours
                    // separated by a space
                    if (lastAtomic) {
                        out.write(' ');
                    }
                    out.write(i.getStringValue());
                } else {
                    Serializer s = XciEngine.processor().newSerializer(out);
                    applyParameters(s, parameters);
                    s.serializeNode((XdmNode) i);
                }
                lastAtomic = plain;
            }
        } catch (SaxonApiException e) {
            throw new XciException(e);
        }
        return new XdmCData(new XdmAtomicValue(out.toString()));
    }

    private static void applyParameters(Serializer s, Map<String, Object> parameters) {
        if (parameters == null) {
            return;
        }
        for (Map.Entry<String, Object> e : parameters.entrySet()) {
            QName name = QName.fromClarkName(e.getKey());
            if (XCI_SERIALIZER_NS.equals(name.getNamespace()) || e.getValue() == null) {
                continue;
            }
            Object v = e.getValue();
            String value = v instanceof Boolean ? (((Boolean) v) ? "yes" : "no") : v.toString();
            s.setOutputProperty(name, value);
        }
    }

    public void release() {
        sequence = XdmEmptySequence.getInstance();
        position = 0;
    }
}
