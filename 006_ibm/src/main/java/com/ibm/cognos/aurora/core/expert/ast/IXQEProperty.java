package com.ibm.cognos.aurora.core.expert.ast;

import com.norbevia.xqe.util.xml.XMLWriter;

/**
 * A property value that can write itself as XML; getPropertyValueAsXML in IXQEQueryNode relies on
 * it.
 */
public interface IXQEProperty {

    /**
     * Write value of property as XML to provided stream.
     * @param out
     */
    public void toXMLString(XMLWriter out);
}
