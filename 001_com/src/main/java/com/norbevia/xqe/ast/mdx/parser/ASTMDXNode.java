package com.norbevia.xqe.ast.mdx.parser;

import com.norbevia.xqe.trace.XQETrace;

public class ASTMDXNode extends SimpleNode { 

  private String text;
  private int intValue;

  //position in query text
  public int beginLine, beginColumn, endLine, endColumn;  

  /**
   * This constructor is package-private, so only the parser package can build these nodes. The
   * factory passes -1 as the parser id.
   */
  ASTMDXNode(int i) {
    super(i);
  }
  
  ASTMDXNode(MDXParser p, int i) {
    super(p, i);
  }

  /**
   * This holds a separate integer that nothing in this class reads. It is independent of the text.
   */
  public void setValue(final int theValue)
  {
      intValue= theValue;
  }

  public int getValue()
  {
      return intValue;
  }

  /**
   * The text is the identifier as read from the query. toString and the trace dump both show it,
   * and either shows "null" if it was never set.
   */
  public void setText(String newText){text = newText;}
  public String getText(){return text;}


  public String toString() {return "Identifier: " + text;}

    /* Override to put extra information into the xml */
  @Override
  public void dumpExtraInfo(XQETrace xqeTrace, boolean astDebug) {
     /* xqeTrace is used to accumulate the tree contents to be dumped */
    xqeTrace.attribute("Identifier", text);
  }

}
