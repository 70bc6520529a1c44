package com.norbevia.xqe.ast.macro.parser;

/**
 * Tree node for the "->" separator; like MACPeriod, it carries its own token so serialization can
 * emit it.
 */
public class MACShortArrow extends SimpleNode {

    public MACShortArrow() {
        super(MacroParserTreeConstants.JJTSHORTARROW);
        
        // We don't have a "real" token from scanning when we construct a MACShortArrow node,
        // however, when we serialize a tree node to a string, we use the token value
        // (and its preceding hidden tokens) to do the serialization - so we instantiate
        // a token with the literal string value of the short arrow.
        myToken = new Token();
        myToken.image = "->"; //TODO: Promote this literal to a Symbol Table Constant.
    }
    
    /**
     * Parser-built form: no "->" image is set here; the token comes from the parser.
     */
    public MACShortArrow(int id) {
      super(id);
    }

    public MACShortArrow(MacroParser p, int id) {
      super(p, id);
    }

    public static Node jjtCreate(int id) {
      return new MACShortArrow(id);
    }

    public static Node jjtCreate(MacroParser p, int id) {
      return new MACShortArrow(p, id);
    }


  /** Accept the visitor. **/
    public Object jjtAccept(MacroParserVisitor visitor, Object data) {
      return visitor.visit(this, data);
    }


    /**
     * For a node built by the no-argument constructor this is always "->".
     */
    public String getValue() {

        // We use the token text for purposes of saving off scanned "raw text."
        // 
        return super.getTokenText();
    }



}
