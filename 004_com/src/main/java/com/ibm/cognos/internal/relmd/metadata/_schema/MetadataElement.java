/*
 * Lets a metadata object supply its XmlElement form for serialization.
 */
package com.ibm.cognos.internal.relmd.metadata._schema;

import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;

public interface MetadataElement
{
    XmlElement asXml();
}
