/*
 * Parse-tree node that also serves as an IMacroString, giving its macro text by serializing itself
 * back to source form.
 */
package com.norbevia.xqe.ast.macro.parser;

import com.norbevia.xqe.ast.macro.IMacroString;

public class MACBlock extends SimpleNode implements IMacroString {

  public MACBlock(int id)
   {
    super(id);
   }

  public MACBlock(MacroParser p, int id)
   {
    super(p, id);
   }

   public static Node jjtCreate(int id)
   {
    return new MACBlock(id);
   }

   public static Node jjtCreate(MacroParser p, int id)
   {
    return new MACBlock(p, id);
   }

  /** Accept the visitor. **/
  @Override
  public Object jjtAccept(MacroParserVisitor visitor, Object data)
  {
    return visitor.visit(this, data);
  }
  
    /*
   * (non-Javadoc)
   * 
   * @see com.norbevia.xqe.ast.macro.IMacroString#macroBlockText()
   */
  public String macroBlockText() {
    // A fresh serializer runs on every call, so the text reflects the children present at call
    // time; nothing is cached, and the result is trimmed of surrounding whitespace.
    MacroParserNodeSerializer nodeSerializer = new MacroParserNodeSerializer();
    String macroBlockText = nodeSerializer.serializeNode(this);
    return macroBlockText.trim();
  } 
}
