/*
 * Numbers the tree node kinds; jjtNodeName[i] names kind i, so 1 is CreateFunction.
 */
package com.norbevia.xqe.ast.ddl.parser;


public interface DDLParserTreeConstants
{
  public int JJTVOID = 0;
  public int JJTCREATEFUNCTION = 1;
  public int JJTARGUMENT = 2;


  public String[] jjtNodeName = {
    "void",
    "CreateFunction",
    "Argument",
  };
}
