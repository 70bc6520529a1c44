package com.norbevia.xqe.ast.macro.parser;

/**
 * Utility to serialize an AST. Nodes only get serialized when they have a parser token.
 */
public class MacroParserNodeSerializer {

    /**
     * Serializes an AST node to plain text.
     *
     * @param node a MacroParser AST node that needs to be serialized to plain text
     *
     * @return a plain text representation of the serialized node
     */
    public String serializeNode(final SimpleNode node) {
        // Builds pre-order text: the node's own leading text and token text come before all of its
        // children, in child order.
        StringBuilder text = new StringBuilder();

        // Nodes without a parser token add no text of their own but still contribute their
        // children's text.
        if (null != node.myToken) {
            String leadingText = node.getLeadingTokenText();
            if (null != leadingText) {
                text.append(leadingText);
            }

            String tokenText = node.getTokenText();
            if (null != tokenText) {
                text.append(tokenText);
            }
        }

        for (int childIdx = 0; childIdx < node.jjtGetNumChildren(); childIdx++) {
            SimpleNode childNode = (SimpleNode) node.jjtGetChild(childIdx);
            String childNodeSerializedValue = serializeNode(childNode);
            text.append(childNodeSerializedValue);
        }

        return text.toString();
    }
}
