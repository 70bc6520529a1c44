// Stand-in for the XML Schema type API of IBM's XML4J (com.ibm.xml.xml4j.api.s1.xs), not served by
// Maven Central: a schema type known by namespace and name; the XCI stand-in maps it to Saxon types.
package com.ibm.xml.xml4j.api.s1.xs;

public interface XSTypeDefinition {

    /** The local name of the type, e.g. "string". */
    String getName();

    /** The namespace of the type, e.g. "http://www.w3.org/2001/XMLSchema". */
    String getNamespace();
}
