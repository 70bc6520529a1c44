/*
 * Splits the children of one MACNameParts node into leading nodes, a metadata piece, a logical
 * piece after a MACShortArrow and a physical piece after a MACColon, then moves what follows the
 * last MACNamePart of the final piece into a trailing list. The constructor does all of this once,
 * and the accessors only return what it built.
 */
package com.norbevia.xqe.ast.macro.uniqueName;

import com.norbevia.xqe.ast.macro.parser.MACColon;
import com.norbevia.xqe.ast.macro.parser.MACNamePart;
import com.norbevia.xqe.ast.macro.parser.MACNameParts;
import com.norbevia.xqe.ast.macro.parser.MACShortArrow;
import com.norbevia.xqe.ast.macro.parser.Node;
import com.norbevia.xqe.ast.macro.parser.SimpleNode;
import com.norbevia.xqe.ast.macro.parser.Token;

import java.util.ArrayList;
import java.util.List;

public class MACNamePartsPieceSplit implements IMACNamePartsPieces {

    private List<Node> metadata = new ArrayList<Node>();
    /**
     * Stays null unless a MACShortArrow child is seen, and physical likewise stays null without a
     * MACColon, so callers of logical() and physical() must handle null.
     */
    private List<Node> logical = null;
    private List<Node> physical = null;
    private List<Node> leadingNodes = new ArrayList<Node>();
    private List<Node> trailingNodes = new ArrayList<Node>();
    private MACShortArrow shortArrow = null;
    private MACColon colon = null;
    private SimpleNode firstNode = null;

    public MACNamePartsPieceSplit(MACNameParts namePartsNode) {
        // Tracks the piece opened most recently, which is the one trimmed of trailing nodes at the
        // end; it stays metadata when there is no arrow or colon.
        List<Node> lastPiece = metadata;

        for (int childNodeIdx = 0; childNodeIdx < namePartsNode.jjtGetNumChildren(); childNodeIdx++) {
            // Every child must be a SimpleNode or this cast throws ClassCastException.
            SimpleNode childNode = (SimpleNode) namePartsNode.jjtGetChild(childNodeIdx);
            if (0 == childNodeIdx) {
                firstNode = childNode;
            }

            if (childNode instanceof MACShortArrow) {
                shortArrow = (MACShortArrow) childNode;
                logical = new ArrayList<Node>();
                lastPiece = logical;
            } else if (childNode instanceof MACColon) {
                colon = (MACColon) childNode;
                physical = new ArrayList<Node>();
                lastPiece = physical;
            } else if (null != colon) {
                physical.add(childNode);
            } else if (null != shortArrow) {
                logical.add(childNode);
            } else if (childNode instanceof MACNamePart) {
                metadata.add(childNode);
            } else if (metadata.size() == 0 && null == logical && null == physical) {
                // handling initial non-MACNamePart nodes
                leadingNodes.add(childNode);
            } else {
                // Reached only for a non-name-part after at least one metadata name part, so
                // lastPiece here is still metadata.
                lastPiece.add(childNode);
            }
        }

        int lastNamePartIdx = -1;
        for (int lastPieceNodesIdx = 0; lastPieceNodesIdx < lastPiece.size(); lastPieceNodesIdx++) {
            Node node = lastPiece.get(lastPieceNodesIdx);
            if (node instanceof MACNamePart) {
                lastNamePartIdx = lastPieceNodesIdx;
            }
        }

        // With no MACNamePart in the last piece, lastNamePartIdx is -1 and the whole piece moves
        // to trailing; for example, metadata [a, ., b, .] leaves [a, ., b] with trailing [.].
        for (int trailingNodeIdx = lastNamePartIdx + 1; trailingNodeIdx < lastPiece.size(); trailingNodeIdx++) {
            Node trailingNode = lastPiece.get(trailingNodeIdx);
            trailingNodes.add(trailingNode);
        }

        //  now edit the last piece to remove any trailing node(s)
        for (int trailingNodesIdx = 0; trailingNodesIdx < trailingNodes.size(); trailingNodesIdx++) {
            lastPiece.remove(lastPiece.size() - 1);
        }
    }

    @Override
    public List<Node> logical() {
        return logical;
    }

    @Override
    public List<Node> metadata() {
        return metadata;
    }

    @Override
    public List<Node> physical() {
        return physical;
    }

    @Override
    public MACColon colon() {
        return colon;
    }

    @Override
    public List<Node> leading() { return leadingNodes; }

    @Override
    public MACShortArrow shortArrow() {
        return shortArrow;
    }

    @Override
    public List<Node> trailing() {
        return trailingNodes;
    }

    @Override
    public Token leadingTextToken() {
        // Null when the node had no children or the first child has no token.
        Token specialToken = null;
        if (null != firstNode && null != firstNode.myToken) {
            specialToken = firstNode.myToken.specialToken;
        }
        return specialToken;
    }


}
