/*
 * Finds the MACBlock macros that sit directly before and after one MACNameParts child of a
 * MACStart, looking past MACPeriod, MACShortArrow and MACColon siblings but stopping at any other
 * node. The constructor computes both sides once and keeps each one as an AdjacentMacros, or as
 * null when that side has no macros.
 */
package com.norbevia.xqe.ast.macro.uniqueName;

import com.norbevia.xqe.ast.macro.IMacroAdjacency;
import com.norbevia.xqe.ast.macro.IMacroString;
import com.norbevia.xqe.ast.macro.parser.MACBlock;
import com.norbevia.xqe.ast.macro.parser.MACColon;
import com.norbevia.xqe.ast.macro.parser.MACNamePart;
import com.norbevia.xqe.ast.macro.parser.MACNameParts;
import com.norbevia.xqe.ast.macro.parser.MACPeriod;
import com.norbevia.xqe.ast.macro.parser.MACShortArrow;
import com.norbevia.xqe.ast.macro.parser.MACStart;
import com.norbevia.xqe.ast.macro.parser.Node;

import java.util.ArrayList;
import java.util.List;

public class MacroAdjacencyMACNameParts implements IMacroAdjacency {
    private AdjacentMacros leadingMacroAdjacency;
    private AdjacentMacros trailingMacroAdjacency;

    /**
     * namePartsNodeIndex must point at a MACNameParts child of parentNode, otherwise the cast
     * throws ClassCastException.
     */
    public MacroAdjacencyMACNameParts(MACStart parentNode, final int namePartsNodeIndex) {
        MACNameParts nameParts = (MACNameParts) parentNode.jjtGetChild(namePartsNodeIndex);

        // Scan backwards for macros preceding the name parts, passing over separators
        final List<IMacroString> leadingMacros = new ArrayList<>();
        // For example, children [Block A, Period, NameParts, Block B, Text] with index 2 give
        // leading [A] after passing the Period, and trailing [B], with the forward scan stopping
        // at Text.
        int adjacentNodeIndex = namePartsNodeIndex - 1;
        boolean hasSeparator = false;
        while (0 <= adjacentNodeIndex) {
            Node prevNode = parentNode.jjtGetChild(adjacentNodeIndex);
            if ((prevNode instanceof MACBlock) ||
                    (prevNode instanceof MACPeriod) ||
                    (prevNode instanceof MACShortArrow) ||
                    (prevNode instanceof MACColon)) {
                if (prevNode instanceof MACBlock){
                    // Macros are added nearest first, so the leading list runs in reverse document
                    // order while the trailing list runs in document order.
                    leadingMacros.add((MACBlock) prevNode);
                }
                adjacentNodeIndex--;
            } else {
                // Any other node ends the run, so a macro lying beyond such a node is never
                // counted as adjacent.
                adjacentNodeIndex = -1; // finished
            }
        }

        if (leadingMacros.size() > 0) {
            // Check whether the name parts begin with something other than a name part
            Node namePartsChildNode = nameParts.jjtGetChild(0);
            // hasSeparator looks only at the first child of the name parts; separators passed over
            // among the siblings during the scan do not set it.
            hasSeparator = !(namePartsChildNode instanceof MACNamePart);
        }
        leadingMacroAdjacency = adjacentMacros(leadingMacros, hasSeparator);

        // Scan forwards for macros following the name parts, passing over separators
        final List<IMacroString> trailingMacros = new ArrayList<>();
        adjacentNodeIndex = namePartsNodeIndex + 1;
        hasSeparator = false;
        while (adjacentNodeIndex < parentNode.jjtGetNumChildren()) {
            Node nextNode = parentNode.jjtGetChild(adjacentNodeIndex);
            if ((nextNode instanceof MACBlock) ||
                    (nextNode instanceof MACPeriod) ||
                    (nextNode instanceof MACShortArrow) ||
                    (nextNode instanceof MACColon)) {
                if (nextNode instanceof MACBlock){
                    trailingMacros.add((MACBlock) nextNode);
                }
                adjacentNodeIndex++;
            } else {
                // Setting the index to the child count ends the loop, as the leading scan does
                // with -1.
                adjacentNodeIndex = parentNode.jjtGetNumChildren(); // finished
            }
        }

        if (trailingMacros.size() > 0) {
            // Check whether the name parts end with something other than a name part
            Node namePartsChildNode = nameParts.jjtGetChild(nameParts.jjtGetNumChildren() - 1);
            // Mirrors the leading check using the last child of the name parts; it stays false
            // when no trailing macros were found.
            hasSeparator = !(namePartsChildNode instanceof MACNamePart);
        }

        trailingMacroAdjacency = adjacentMacros(trailingMacros, hasSeparator);
    }

    @Override
    public AdjacentMacros leadingMacroAdjacency() {
        return leadingMacroAdjacency;
    }

    @Override
    public AdjacentMacros trailingMacroAdjacency() {
        return trailingMacroAdjacency;
    }

    /**
     * @param hasSeparator If true then the macros have an expression item part separating them, if false there is no separation
     * @return null when no macros are adjacent
     */
    private AdjacentMacros adjacentMacros(List<IMacroString> adjacentMacros, Boolean hasSeparator) {
        // Returns null for an empty list, otherwise an AdjacentMacros that returns this same list
        // object and the hasSeparator value fixed when it was built.
        AdjacentMacros identifierMacroAdjacency = null;

        if (adjacentMacros.size() > 0) {
            identifierMacroAdjacency = new AdjacentMacros() {
                @Override
                public boolean hasSeparator() {
                    return hasSeparator;
                }

                @Override
                public List<IMacroString> macroList() {
                    return adjacentMacros;
                }
            };
        }

        return identifierMacroAdjacency;
    }
}
