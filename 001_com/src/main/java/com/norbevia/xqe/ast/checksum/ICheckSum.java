package com.norbevia.xqe.ast.checksum;

import com.norbevia.xqe.util.xml.XMLWriter;

/**
 * Generic interface of all checksum implementations
 *
 */
public interface ICheckSum {

    /**
     * Compute a checksum for the given checksummable
     * @param checkSummable
     */
    void compute(ICheckSummable checkSummable);

    /**
     * A debugging output of the checksum
     *
     * @param writer the writer to use for the output
     */
    void toXMLString(XMLWriter writer);
}
