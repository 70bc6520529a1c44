/*
 * Builds a MACStart whose children come from reparsing the source expression after each MACBlock
 * child has been replaced by its expansion, so later passes see the expanded text as ordinary
 * nodes.
 */
package com.norbevia.xqe.ast.macro.uniqueName;

import com.norbevia.xqe.ast.macro.IMacroStringExpander;
import com.norbevia.xqe.ast.macro.parser.MACBlock;
import com.norbevia.xqe.ast.macro.parser.MACStart;
import com.norbevia.xqe.ast.macro.parser.MacroParserNodeSerializer;
import com.norbevia.xqe.ast.macro.parser.Node;
import com.norbevia.xqe.ast.macro.parser.SimpleNode;

public class MACStartExpandedMacros extends MACStart {

    public MACStartExpandedMacros(MACStart sourceExpressionRoot, IMacroStringExpander macroStringExpander) {
        super(0);

        // Expand the macros and rebuild the expression text
        StringBuilder updatedExpressionBuf = new StringBuilder();
        int expandedCount = 0;
        MacroParserNodeSerializer serializer = new MacroParserNodeSerializer();
        for (int childNodeIdx = 0; childNodeIdx < sourceExpressionRoot.jjtGetNumChildren(); childNodeIdx++) {
            SimpleNode childNode = (SimpleNode) sourceExpressionRoot.jjtGetChild(childNodeIdx);

            String nodeValue = null;
            if (childNode instanceof MACBlock) {
                MACBlock macBlock = (MACBlock) childNode;
                // A null result from the expander leaves the block to be serialized unchanged
                // below.
                nodeValue = macroStringExpander.expand(macBlock);
            }
            if (null == nodeValue) {
                nodeValue = serializer.serializeNode(childNode);
            }
            // Write any leading whitespace associated with token
            else if (null != childNode.myToken && null != childNode.myToken.specialToken) {
                // Only expanded text gets the node token's special-token image, such as leading
                // whitespace, put in front of it.
                nodeValue = childNode.myToken.specialToken.image + nodeValue;
            }
            updatedExpressionBuf.append(nodeValue);
            // Counts every child, not only expanded blocks, so the reparse below runs whenever the
            // source root has any children.
            expandedCount++;
        }

        MACStart reparsedRoot = sourceExpressionRoot;
        if (expandedCount > 0) {
            String updatedExpression = updatedExpressionBuf.toString();

            ItemScanner itemScanParser = new ItemScanner();
            // A parse failure of the rebuilt text surfaces as a MacroException from
            // ItemScanner.parse.
            reparsedRoot = itemScanParser.parse(updatedExpression);

        }

        // Replace our child nodes with the children of the reparsed root.
        children = new Node[reparsedRoot.jjtGetNumChildren()];
        for (int reparsedChildIdx = 0; reparsedChildIdx < reparsedRoot.jjtGetNumChildren(); reparsedChildIdx++) {
            Node childNode = reparsedRoot.jjtGetChild(reparsedChildIdx);
            jjtAddChild(childNode, reparsedChildIdx);
            // Reparents each adopted node so its parent is this node rather than the temporary
            // reparsed root.
            childNode.jjtSetParent(this);
        }
    }
}
