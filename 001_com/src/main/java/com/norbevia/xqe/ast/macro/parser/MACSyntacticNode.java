/*
 * Generic parse-tree node adding nothing to SimpleNode; the jjtCreate factories build it with or
 * without an owning parser.
 */
package com.norbevia.xqe.ast.macro.parser;

public class MACSyntacticNode extends SimpleNode {
    
    
  public MACSyntacticNode(int id) {
    super(id);
  }

  public MACSyntacticNode(MacroParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(int id) {
    return new MACSyntacticNode(id);
  }

  public static Node jjtCreate(MacroParser p, int id) {
    return new MACSyntacticNode(p, id);
  }


  /** Accept the visitor. **/
  public Object jjtAccept(MacroParserVisitor visitor, Object data) {
    // The static type of this selects the MACSyntacticNode visit overload.
    return visitor.visit(this, data);
  }


}
