package com.norbevia.xqe.ast.macro.parser;

/**
 * Tree node for a "." separator; its token image is what serialization writes for it.
 */
public class MACPeriod extends SimpleNode {
    
    public MACPeriod() {
        super(MacroParserTreeConstants.JJTPERIOD);

        // We don't have a "real" token from scanning when we construct a MACPeriod node,
        // however, when we serialize a tree node to a string, we use the token value
        // (and its preceding hidden tokens) to do the serialization - so we instantiate
        // a token with the literal string value of the period.
        myToken = new Token();
        myToken.image = "."; // TODO: Promote this literal to a Symbol Table Constant.
    }
    
    /**
     * Parser-built form: the token is whatever the parser attaches, so no "." image is set here.
     */
    public MACPeriod(int id) {
      super(id);
    }

    public MACPeriod(MacroParser p, int id) {
      super(p, id);
    }

    public static Node jjtCreate(int id) {
      return new MACPeriod(id);
    }

    public static Node jjtCreate(MacroParser p, int id) {
      return new MACPeriod(p, id);
    }


  /** Accept the visitor. **/
    public Object jjtAccept(MacroParserVisitor visitor, Object data) {
      return visitor.visit(this, data);
    }

    /**
     * Returns the token text, so a node built by the no-argument constructor reports ".".
     */
    public String getValue() {

        //
        // We save off scanned - "raw text" for every node instantiated.
        // 
        return super.getTokenText();
    }



    /**
     * Debug line for tree dumps: leading indent, node name, then the token text in quotes.
     */
    public String toString(String aLeadingString) {
        StringBuilder tmp = new StringBuilder();
        tmp.append(aLeadingString);
        tmp.append(this.toString());
        tmp.append(" val='");
        tmp.append(getValue());
        tmp.append("'");

        return tmp.toString();

    }

}
