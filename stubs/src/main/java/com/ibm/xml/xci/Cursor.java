// Stand-in for IBM XCI's com.ibm.xml.xci.Cursor (not served by Maven Central): a position in a
// sequence of XML items (nodes or atomic values). The implementation (internal.XdmCursor) hands on
// to Saxon's XdmValue.
package com.ibm.xml.xci;

import java.util.Map;

public interface Cursor {

    /** The access a caller asks of a result cursor; all cursors here allow random access. */
    final class Profile {
        public static final Profile RANDOM_ACCESS = new Profile("RANDOM_ACCESS");
        public static final Profile MINIMAL_SKIP_STREAMING_NAVIGATION =
                new Profile("MINIMAL_SKIP_STREAMING_NAVIGATION");

        private final String name;

        private Profile(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    Profile RANDOM_ACCESS = Profile.RANDOM_ACCESS;

    /** Item kinds returned by itemKind() (the DOM node type numbers; 0 for an atomic value). */
    short ATOMIC_VALUE = 0;
    short ELEMENT = 1;
    short ATTRIBUTE = 2;
    short TEXT = 3;
    short PROCESSING_INSTRUCTION = 7;
    short COMMENT = 8;
    short DOCUMENT = 9;
    short NAMESPACE = 13;

    short itemKind();

    /** The name of the current node (a QName value), or null when it has none. */
    VolatileCData itemName();

    VolatileCData itemStringValue();

    VolatileCData itemTypedValue();

    /** A new cursor on the current item, or null when there is none. */
    Cursor fork(boolean deep);

    /** Moves to the next item; false (not moved) at the end. */
    boolean toNext();

    /** Moves to the first attribute of the current element; false (not moved) when it has none. */
    boolean toAttributes(Object filter);

    /** Stays on the current item. */
    boolean toSelf();

    /** Serializes every item of the sequence with the given serialization parameters (may be null). */
    VolatileCData serialize(Map<String, Object> parameters);

    void release();
}
