// Stand-in for IBM XCI's com.ibm.xml.xci.VolatileCData (not served by Maven Central): a sequence of
// atomic values (a string, a name, a typed value) read by 1-based position.
package com.ibm.xml.xci;

public interface VolatileCData {

    /** Number of values. */
    int getSize();

    /** The string form of the value at a 1-based position. */
    String getString(int position);

    /** The value at a 1-based position as a boolean (xs:boolean, or the text "true"/"1"). */
    boolean getBoolean(int position);

    /** The local part of the QName at a 1-based position. */
    String getQNameLocalPart(int position);

    /** All values as text, separated by single spaces. */
    @Override
    String toString();
}
