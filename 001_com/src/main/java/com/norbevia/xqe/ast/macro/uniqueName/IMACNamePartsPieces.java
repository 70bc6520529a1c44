package com.norbevia.xqe.ast.macro.uniqueName;

import com.norbevia.xqe.ast.macro.parser.MACColon;
import com.norbevia.xqe.ast.macro.parser.MACShortArrow;
import com.norbevia.xqe.ast.macro.parser.Node;
import com.norbevia.xqe.ast.macro.parser.Token;

import java.util.List;

/**
 * Interface for accessing the pieces of a MACNameParts node that has
 * been split into metadata, logical (as applicable), physical (as applicable),
 * leading nodes (non-MACNamePart nodes preceding the first MACNamePart node),
 * and trailing nodes (non-MACNamePart nodes trailing the last MACNamePart node).
 */
public interface IMACNamePartsPieces {
    /**
     * Returns the metadata piece node list
     * @return metadata piece node list
     */
    List<Node> metadata();
    /**
     * Returns the logical piece node list
     * @return logical piece node list
     */
    List<Node> logical();
    /**
     * Returns the physical piece node list
     * @return physical piece node list
     */
    List<Node> physical();
    /**
     * Returns the leading nodes (non-MACNamePart nodes preceding the first MACNamePart node)
     * @return leading nodes (non-MACNamePart nodes preceding the first MACNamePart node)
     */
    List<Node> leading();
    /**
     * Returns the trailing nodes (non-MACNamePart nodes trailing the last MACNamePart node)
     * @return trailing nodes (non-MACNamePart nodes trailing the last MACNamePart node)
     */
    List<Node> trailing();
    /**
     * Returns the MACShortArrow node that separates the metadata piece from the logical piece
     * @return MACShortArrow node that separates the metadata piece from the logical piece
     */
    MACShortArrow shortArrow();
    /**
     * Returns the MACColon node that separates the logical piece from the physical piece
     * @return MACColon node that separates the logical piece from the physical piece
     */
    MACColon colon();
    /**
     * Returns the special token preceding the text of the first node in the MACNameParts node.
     * @return special token preceding the text of the first node in the MACNameParts node
     */
    Token leadingTextToken();
}
