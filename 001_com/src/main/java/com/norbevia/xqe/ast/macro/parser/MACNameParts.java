/*
 * Name-reference node that exposes its children as a unique name. pieces() lazily splits the
 * children into metadata, logical and physical node lists with MACNamePartsPieceSplit and caches
 * that split until a child is added. Each piece method turns one list into a list of name-part
 * values, and referenceValue joins the three pieces through V5UniqueNamePieces. The node expects a
 * MACStart parent, which macroAdjacency casts to before searching it for this node's index.
 */
package com.norbevia.xqe.ast.macro.parser;

import com.norbevia.xqe.ast.macro.IMacroAdjacency;
import com.norbevia.xqe.ast.macro.uniqueName.IMACNamePartsPieces;
import com.norbevia.xqe.ast.macro.uniqueName.MACNamePartsPieceSplit;
import com.norbevia.xqe.ast.macro.uniqueName.MacroAdjacencyMACNameParts;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5ExpressionUniqueName;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueName;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePart;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePiece;
import com.norbevia.xqe.ast.v5Exp.uniqueName.adapters.V5UniqueNamePartPartValue;
import com.norbevia.xqe.ast.v5Exp.uniqueName.adapters.V5UniqueNamePieceNamePartList;
import com.norbevia.xqe.ast.v5Exp.uniqueName.adapters.V5UniqueNamePieces;

import java.util.ArrayList;
import java.util.List;

public class MACNameParts extends SimpleNode implements IV5ExpressionUniqueName {

  /**
   * Cached split of the children; null until pieces() first runs, and null again after any
   * jjtAddChild.
   */
  MACNamePartsPieceSplit splitPieces = null;
  
  public MACNameParts(int id) {
    super(id);
  }

  public MACNameParts(MacroParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(int id) {
    return new MACNameParts(id);
  }

  public static Node jjtCreate(MacroParser p, int id) {
    return new MACNameParts(p, id);
  }

  /** Accept the visitor. **/
  @Override
  public Object jjtAccept(MacroParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }
  
  public void jjtAddChild(Node n, int i) {
    super.jjtAddChild(n,i);
    // Clearing the cache makes the next pieces() call re-split with the new child; a split kept
    // from before would leave it out.
    splitPieces = null;
  }

  
  public IV5UniqueNamePiece metadataPiece() {
    IMACNamePartsPieces pieces = pieces();
    // The metadata list goes to nameParts with no null check, whereas logicalPiece and
    // physicalPiece return null when their list is missing.
    List<Node> metadata = pieces.metadata();
    IV5UniqueNamePiece uniqueName = nameParts(metadata);
    return uniqueName;
  }
  
  public IV5UniqueNamePiece logicalPiece() {
    IV5UniqueNamePiece uniqueNamePiece = null;
    IMACNamePartsPieces pieces = pieces();
    List<Node> logical = pieces.logical();
    if (null!=logical) {
      uniqueNamePiece = nameParts(logical);
    }
    return uniqueNamePiece;
  }
  
  public IV5UniqueNamePiece physicalPiece() {
    IV5UniqueNamePiece uniqueNamePiece = null;
    IMACNamePartsPieces pieces = pieces();
    List<Node> physical = pieces.physical();
    if (null!=physical) {
      uniqueNamePiece = nameParts(physical);
    }
    return uniqueNamePiece;
  }
  
  public String referenceValue() {
    IV5UniqueNamePiece metadata = metadataPiece(); 
    IV5UniqueNamePiece logical = logicalPiece();
    IV5UniqueNamePiece physical = physicalPiece();
    
    // Logical or physical may be null here when the split found no such list.
    IV5UniqueName identifier = new V5UniqueNamePieces(metadata, logical, physical);
    String referenceValue = identifier.referenceValue();
    return referenceValue;    
  }
    
  public IMACNamePartsPieces pieces() {
    if (null == splitPieces) {
      splitPieces = new MACNamePartsPieceSplit(this);
    }
    return splitPieces;
  }
  
 public String expressionValue() {
  
   MacroParserNodeSerializer serializer = new MacroParserNodeSerializer();
   String serializedValue = serializer.serializeNode(this);
   return serializedValue.trim();
 }

 public IMacroAdjacency macroAdjacency() {
  Node parent = jjtGetParent();
  int position = getPosition();
  // Throws ClassCastException if the parent is not a MACStart; position is -1 if the parent does
  // not hold this exact instance.
  IMacroAdjacency macroAdjacency = new MacroAdjacencyMACNameParts((MACStart)parent,position);
  return macroAdjacency;
}
 
 private IV5UniqueNamePiece nameParts(List<Node> nodes) {
   List<IV5UniqueNamePart> parts = new ArrayList<IV5UniqueNamePart>();
   // Only MACNamePart children contribute, in child order; other nodes are skipped, so a list with
   // none of them yields an empty part list.
   for (Node node : nodes) {
     if (node instanceof MACNamePart) {
       String partValue = ((MACNamePart)node).getValue();
       IV5UniqueNamePart namePart = new V5UniqueNamePartPartValue(partValue);
       parts.add(namePart);
     }
   }
   IV5UniqueNamePiece uniqueNamePiece = new V5UniqueNamePieceNamePartList(parts);
   return uniqueNamePiece;
 }

 private int getPosition() {
   int position = -1;
   Node parent = this.jjtGetParent();
   // Compares by identity and stops at the first match; a null parent throws NullPointerException.
   for (int childIdx=0 ; -1==position && childIdx<parent.jjtGetNumChildren() ; childIdx++) {
     Node childNode = parent.jjtGetChild(childIdx);
     if (childNode == this) {
       position = childIdx;
     }
   }
   return position;
 }
 

}
