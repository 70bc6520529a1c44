/*
 * Root node of a parsed macro expression. Its MACNameParts children form the unique-name listing
 * and its MACBlock children form the macro list, both in child order, and expression serializes
 * the whole tree back to text. updateUniqueNames returns a new root that shares unchanged children
 * and repoints their parent links to it. expandMacros hands this root and the expander to
 * MACStartExpandedMacros.
 */
package com.norbevia.xqe.ast.macro.parser;

import com.norbevia.xqe.ast.macro.IMacroAdjacency;
import com.norbevia.xqe.ast.macro.IMacroString;
import com.norbevia.xqe.ast.macro.IMacroStringExpander;
import com.norbevia.xqe.ast.macro.uniqueName.IMACNamePartsPieces;
import com.norbevia.xqe.ast.macro.uniqueName.MACNamePartsPieceSplit;
import com.norbevia.xqe.ast.macro.uniqueName.MACNamePartsV5UniqueName;
import com.norbevia.xqe.ast.macro.uniqueName.MACStartExpandedMacros;
import com.norbevia.xqe.ast.macro.uniqueName.MacroAdjacencyMACNameParts;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5ExpressionUniqueName;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5ExpressionUniqueNameListing;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5ExpressionUniqueNameUpdater;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueName;

import java.util.ArrayList;
import java.util.List;

public class MACStart extends SimpleNode implements IV5ExpressionUniqueNameListing {

  public MACStart(int id) {
    super(id);
  }

  public MACStart(MacroParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(int id) {
    return new MACStart(id);
  }

  public static Node jjtCreate(MacroParser p, int id) {
    return new MACStart(p, id);
  }

  /** Accept the visitor. **/
  @Override
  public Object jjtAccept(MacroParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

  public List<IV5ExpressionUniqueName> uniqueNameList() {
    // The list holds the child nodes themselves, so callers get the live MACNameParts instances,
    // not copies.
    List<IV5ExpressionUniqueName> identifiersList = new ArrayList<IV5ExpressionUniqueName>();
    for (int childNodeIdx = 0; childNodeIdx < this.jjtGetNumChildren(); childNodeIdx++) {
      Node childNode = jjtGetChild(childNodeIdx);
      if (childNode instanceof MACNameParts) {
        MACNameParts macNameParts = (MACNameParts) childNode;
        identifiersList.add(macNameParts);
      }
    }
    return identifiersList;
  }

  /*
   * Builds a new root holding the same children, with every name the updater
   * changes replaced by its updated unique name.
   */
  public IV5ExpressionUniqueNameListing updateUniqueNames(IV5ExpressionUniqueNameUpdater updater) {
    MACStart newRoot = new MACStart(16);
    // The children array is sized up front so jjtAddChild can place each child at its own index.
    newRoot.children = new Node[this.jjtGetNumChildren()];
    for (int childNodeIdx = 0; childNodeIdx < this.jjtGetNumChildren(); childNodeIdx++) {
      Node childNode = jjtGetChild(childNodeIdx);
      if (childNode instanceof MACNameParts) {
        MACNameParts asNameParts = (MACNameParts) childNode;
        IV5UniqueName updated = updater.update(asNameParts);
        // A null update keeps the original child; otherwise a MACNamePartsV5UniqueName replaces
        // it, built from a fresh split of the original node rather than its cached one.
        if (null != updated) {
          IMACNamePartsPieces pieces = new MACNamePartsPieceSplit(asNameParts);
          childNode = new MACNamePartsV5UniqueName(updated, pieces);
        }
      }
      newRoot.jjtAddChild(childNode, childNodeIdx);
      // This also runs for kept children, so an unchanged MACNameParts then reports newRoot as its
      // parent, and its getPosition and macroAdjacency search newRoot instead of this root.
      childNode.jjtSetParent(newRoot);
    }
    return newRoot;
  }

  public String expression() {
    MacroParserNodeSerializer nodeSerializer = new MacroParserNodeSerializer();
    // Unlike MACBlock and MACNameParts, this returns the serialized text without trimming.
    return nodeSerializer.serializeNode(this);
  }

  public List<IMacroString> macroList() {
    List<IMacroString> macroBlockList = new ArrayList<IMacroString>();
    for (int childNodeIdx = 0; childNodeIdx < this.jjtGetNumChildren(); childNodeIdx++) {
      Node childNode = jjtGetChild(childNodeIdx);
      if (childNode instanceof MACBlock) {
        macroBlockList.add((MACBlock) childNode);
      }
    }
    return macroBlockList;
  }

  public IV5ExpressionUniqueNameListing expandMacros(IMacroStringExpander expander)
      throws ParseException {
    // ParseException is declared on this path; the returned listing is built from this root and
    // the expander.
    MACStartExpandedMacros newStartNode = new MACStartExpandedMacros(this, expander);
    return newStartNode;
  }

  public IMacroAdjacency macroAdjacency(IV5ExpressionUniqueName scannedIdentifier) {
    IMacroAdjacency macroAdjacency = null;
    int foundIndex = -1;

    if (scannedIdentifier instanceof MACNameParts) {
      // Searches by identity and stops at the first match; an argument that is not a MACNameParts,
      // or not a direct child of this root, gives a null adjacency.
      for (int childNodeIdx = 0; -1 == foundIndex && childNodeIdx < jjtGetNumChildren(); childNodeIdx++) {
        Node childNode = jjtGetChild(childNodeIdx);
        if (scannedIdentifier == childNode) {
          foundIndex = childNodeIdx;
        }
      }
    }

    if (-1 != foundIndex) {
      macroAdjacency = new MacroAdjacencyMACNameParts(this, foundIndex);
    }

    return macroAdjacency;
  }
}
