// Stand-in for IBM XCI's com.ibm.xml.xci.adapters.dom.DOMAdapter (not served by Maven Central): its
// DOMCursor is what a stylesheet run returns; getNode() gives a read-only DOM view (Saxon's
// NodeOverNodeInfo) of the result document, whose children are the top-level result nodes.
package com.ibm.xml.xci.adapters.dom;

import org.w3c.dom.Node;

import com.ibm.xml.xci.internal.XdmCursor;

import net.sf.saxon.dom.NodeOverNodeInfo;
import net.sf.saxon.s9api.XdmNode;

public class DOMAdapter {

    private DOMAdapter() {
    }

    public static class DOMCursor extends XdmCursor {

        private final XdmNode node;

        public DOMCursor(XdmNode node) {
            super(node);
            this.node = node;
        }

        /** The DOM view of the node this cursor was made on. */
        public Node getNode() {
            return NodeOverNodeInfo.wrap(node.getUnderlyingNode());
        }
    }
}
