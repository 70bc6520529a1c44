package com.norbevia.xqe.ast.macro.uniqueName;

import com.norbevia.xqe.ast.macro.parser.MACColon;
import com.norbevia.xqe.ast.macro.parser.MACNamePart;
import com.norbevia.xqe.ast.macro.parser.MACNameParts;
import com.norbevia.xqe.ast.macro.parser.MACPeriod;
import com.norbevia.xqe.ast.macro.parser.MACShortArrow;
import com.norbevia.xqe.ast.macro.parser.Node;
import com.norbevia.xqe.ast.macro.parser.SimpleNode;
import com.norbevia.xqe.ast.macro.parser.Token;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueName;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePart;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePiece;

import java.util.List;

/**
 * MACNameParts subclass that builds a MACNameParts node from a IV5UniqueName
 * delegate, rebuilding the MACNameParts with MACNamePart and MACPeriod nodes.
 */
public class MACNamePartsV5UniqueName extends MACNameParts {
    
    /** current child node index */
    private int childNodeIdx = -1;
    
    /**
     * Constructor for MACNameParts subclass built from a IV5UniqueName delegate containing
     * updated unique names and a sourceNodePieces delegate representing the structure of the
     * source MACNameParts parse tree node.
     * 
     * @param newUniqueName a IV5UniqueName delegate containing updated unique names.
     * @param sourceNodePieces a delegate representing the structure of the MACNameParts parse tree node.
     */
    public MACNamePartsV5UniqueName(IV5UniqueName newUniqueName, IMACNamePartsPieces sourceNodePieces) {
        // children is replaced below with an array sized by estimateSize, so the parent's own
        // allocation is not relied on.
        super(3);
        
        /* identify the leading and trailing source nodes */
        List<Node> leadingSourceNodes = sourceNodePieces.leading();
        List<Node> trailingSourceNodes = sourceNodePieces.trailing();
        
        /* get the updated unique name metadata, logical, and physical pieces */
        IV5UniqueNamePiece newMetadataPiece = newUniqueName.metadataPiece();
        IV5UniqueNamePiece newLogicalPiece = newUniqueName.logicalPiece();
        IV5UniqueNamePiece newPhysicalPiece = newUniqueName.physicalPiece();
        
        /* allocate the new embedded unique name node estimated size node list */
        int estimatedSize = estimateSize(leadingSourceNodes, trailingSourceNodes, newMetadataPiece, newLogicalPiece, newPhysicalPiece);
        // The estimate counts leading and trailing nodes, separators and name parts, but not
        // periods or non-name nodes copied from source pieces; jjtAddChild is relied on to grow
        // the array when needed.
        children = new Node[estimatedSize];

        /* copy the leading source nodes */
        for (Node leadingNode : leadingSourceNodes) {
            addChild(leadingNode);
        }
        
        /* the unique name metadata node list will always exist, starting from the first MACNamePart node to the optional short arrow */
        IV5UniqueNamePiece metadata = newMetadataPiece;
        List<Node> sourceMetadataPiece = sourceNodePieces.metadata();
        updateNamedReference(metadata, sourceMetadataPiece);
        
        /* if a logical piece exists, add a short arrow node, followed by the logical references delimited by periods */
        IV5UniqueNamePiece logical = newLogicalPiece;
        if (null != logical) {
            MACShortArrow shortArrow = sourceNodePieces.shortArrow();
            // When the source had no short arrow, a new one is created so a logical piece is
            // always preceded by an arrow.
            if (null == shortArrow) {
                shortArrow = new MACShortArrow();
            }
            addChild(shortArrow);
            
            List<Node> sourceLogicalPiece = sourceNodePieces.logical();
            updateNamedReference(logical, sourceLogicalPiece);
        }
        
        /* if a physical piece exists, add a colon node, followed by the physical references delimited by periods */
        IV5UniqueNamePiece physical = newPhysicalPiece;
        if (null != physical) {
            MACColon colon = sourceNodePieces.colon();
            // Likewise a colon is created when the source had none, so a physical piece is always
            // preceded by one.
            if (null == colon) {
                colon = new MACColon();
            }
            addChild(colon);
            
            List<Node> sourcePhysicalPiece = sourceNodePieces.physical();
            updateNamedReference(physical, sourcePhysicalPiece);
        }
        
        /* copy the trailing source nodes */
        for (Node trailingNode : trailingSourceNodes) {
            addChild(trailingNode);
        }
        
        /* set the special token of the first node in the MACNameParts node */
        SimpleNode newNodeFirst = (SimpleNode) jjtGetChild(0);
        newNodeFirst.myToken.specialToken = sourceNodePieces.leadingTextToken();
    }

    /**
     * Add a child node to the super class children list and increment
     * the child node index.
     * 
     * @param childNode - the child node to add.
     */
    private void addChild(Node childNode) {
        // Indices start at -1 and are pre-incremented, so children fill positions 0, 1, 2 in call
        // order.
        jjtAddChild(childNode, ++childNodeIdx);
    }    
    
    /**
     * Estimate the number of child nodes needed to hold new embedded unique name.
     * 
     * @param leadingSourceNodes - the original MACNameParts node leading child node list.
     * @param trailingSourceNodes - the original MACNameParts node trailing child node list.
     * @param newMetadataPiece - new unique name metadata piece.
     * @param newLogicalPiece - new unique name logical piece or null if none.
     * @param newPhysicalPiece - new unique name physical piece or null if none.
     * 
     * @return the number of child nodes needed to hold new embedded unique name.
     */
    private int estimateSize(List<Node> leadingSourceNodes, List<Node> trailingSourceNodes, IV5UniqueNamePiece newMetadataPiece, IV5UniqueNamePiece newLogicalPiece, IV5UniqueNamePiece newPhysicalPiece) {
        
        /* need to at least cover the original leading and trailing nodes */
        int minChildrenCount = leadingSourceNodes.size();
        minChildrenCount += trailingSourceNodes.size();
        
        /* metadata is always required */
        minChildrenCount += newMetadataPiece.nameParts().size();
        
        /* logical is optional based on unique name string */
        if (null != newLogicalPiece) {
            /* short arrow between */
            minChildrenCount++;
            minChildrenCount += newLogicalPiece.nameParts().size();
        }
  
        /* physical is optional based on unique name string */
        if (null != newPhysicalPiece) {
            /* colon between */
            minChildrenCount++;
            minChildrenCount += newPhysicalPiece.nameParts().size();
        }
        
        return minChildrenCount;
    }
    
    /**
     * Add the nodes for the IV5UniqueNamePart list of the named reference to the MACNameParts node
     * child nodes list, reusing the source piece structure when its name part count matches.
     * 
     * @param namedReference a reference to a IV5UniqueNamePiece instance.
     * @param sourcePieceNodeList the source node list of the corresponding piece, or null.
     */
    private void updateNamedReference(IV5UniqueNamePiece namedReference, List<Node> sourcePieceNodeList) {
        /* set the identifier name parts  */
        List<IV5UniqueNamePart> newNameParts = namedReference.nameParts();
        List<IV5UniqueNamePart> identifierNameParts = newNameParts;
        
        int sourcePieceNamePartNodeCount = namePartNodeCount(sourcePieceNodeList);
        // The source layout, including its periods and other non-name nodes, is reused only when
        // it has exactly as many name parts as the new piece; each name part then gets the new
        // value but keeps its original special token.
        if (null != sourcePieceNodeList && sourcePieceNamePartNodeCount == newNameParts.size()) {
            
            int currentNamePartIndex = 0;
            for (Node sourceChildNode : sourcePieceNodeList) {
                Node addNode = null;
                if (!(sourceChildNode instanceof MACNamePart)) {
                    addNode = sourceChildNode;
                } else {
                    MACNamePart newNamePart = new MACNamePart(4);
                    final MACNamePart sourceNamePart = (MACNamePart)sourceChildNode;
                    Token namePartToken = new Token();
                    namePartToken.image = identifierNameParts.get(currentNamePartIndex).namePartValue();
                    namePartToken.specialToken = sourceNamePart.myToken.specialToken;
                    newNamePart.setToken(namePartToken);
                    addNode = newNamePart; 
                    currentNamePartIndex++;
                }
                addChild(addNode);
            }
        } else {
            /* cannot use the raw text, must generate new text with periods delimited. */
            for (int identifierNamePartsIdx = 0; identifierNamePartsIdx < identifierNameParts.size(); identifierNamePartsIdx++) {
                
                /* add the "." as needed before the current node */
                if (0 != identifierNamePartsIdx) {
                    MACPeriod period = new MACPeriod();
                    addChild(period);
                }
                
                /* add the MACNamePart node for the corresponding identifier name part */
                IV5UniqueNamePart identifierNamePart = identifierNameParts.get(identifierNamePartsIdx);
                MACNamePart namePart = new MACNamePart(4);
                Token namePartToken = new Token();
                namePartToken.image = identifierNamePart.namePartValue();
                namePart.setToken(namePartToken);
                addChild(namePart);
            }
        }
    }
    
    /**
     * Return the count of nodes for the sourcePieceNodeList that are instanceof MACNamePart
     * 
     * @param sourcePieceNodeList - the source node list, or null
     * 
     * @return count of nodes for the sourcePieceNodeList that are instanceof MACNamePart.
     */
    private int namePartNodeCount(List<Node> sourcePieceNodeList) {
        int namePartNodeCount = 0;
        if (null != sourcePieceNodeList) {
            for (Node node : sourcePieceNodeList) {
                if (node instanceof MACNamePart) {
                    namePartNodeCount++;
                }
            }
        }
        
        return namePartNodeCount;
        
    }
    
}
