// Part of the stand-in for IBM XCI (not served by Maven Central): an XML Schema type known by name,
// with the Saxon item type it stands for.
package com.ibm.xml.xci.internal;

import com.ibm.xml.xml4j.api.s1.xs.XSTypeDefinition;

import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.OccurrenceIndicator;
import net.sf.saxon.s9api.SequenceType;

public final class XsType implements XSTypeDefinition {

    public static final String XS_NS = "http://www.w3.org/2001/XMLSchema";

    private final String name;
    private final ItemType itemType;

    public XsType(String name, ItemType itemType) {
        this.name = name;
        this.itemType = itemType;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return XS_NS;
    }

    /** One optional value of an atomic type; any sequence for xs:untyped. */
    public SequenceType sequenceType() {
        return itemType == ItemType.ANY_ITEM
                ? SequenceType.makeSequenceType(ItemType.ANY_ITEM, OccurrenceIndicator.ZERO_OR_MORE)
                : SequenceType.makeSequenceType(itemType, OccurrenceIndicator.ZERO_OR_ONE);
    }

    /** The sequence type of a declared type, any sequence when it is not one of these. */
    public static SequenceType sequenceType(XSTypeDefinition t) {
        return t instanceof XsType ? ((XsType) t).sequenceType()
                : SequenceType.makeSequenceType(ItemType.ANY_ITEM, OccurrenceIndicator.ZERO_OR_MORE);
    }

    @Override
    public String toString() {
        return "xs:" + name;
    }
}
