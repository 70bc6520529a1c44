/*
 * Walks a macro parse tree and appends the value of each MACCopyAsIsPieces node it reaches to
 * resText, in visit order. Only the MACStart, MACBlock, MACStatement and MACPeriod visits descend
 * into children, so pieces are collected only when reached through chains of those types, and
 * every other node type ends the descent there. The data argument is passed along unchanged and
 * every method returns null, so callers read the result from resText after the walk.
 */
package com.norbevia.xqe.ast.macro.parser;

public class ReconstructVisitor implements MacroParserVisitor
{
    /**
     * Accumulates across calls, so reusing one instance on a second tree appends to the first
     * tree's text instead of starting fresh.
     */
    public String resText = new String();
    
  public Object visit(SimpleNode node, Object data)
  {
    return null;
  }
  public Object visit(MACPeriod node, Object data)
  {
    // childrenAccept visits children in index order, so pieces are appended left to right as they
    // sit in the tree.
    node.childrenAccept(this, data);
    return null;
  }
  public Object visit(MACStart node, Object data)
  {
    node.childrenAccept(this, data);
    return null;
  }
  public Object visit(MACBlock node, Object data)
  {
    node.childrenAccept(this, data);
    return null;
  }
  public Object visit(MACStatement node, Object data)
  {
    node.childrenAccept(this, data);
    return null;
  }
  /**
   * Returning without visiting children means copy-as-is pieces inside an expression add nothing
   * to resText.
   */
  public Object visit(MACExpression node, Object data)
  {
    return null;
  }
  public Object visit(MACNamePart node, Object data)
  {
    return null;
  }

public Object visit(MACNameParts node, Object data)
{
    return null;
}
  public Object visit(MACParameter node, Object data)
  {
    return null;
  }
  public Object visit(MACParameterMapEntry node, Object data)
  {
    return null;
  }
  public Object visit(MACParameterArray node, Object data)
  {
    return null;
  }
  public Object visit(MACParameterMapEntryArray node, Object data)
  {
    return null;
  }
  public Object visit(MACBracketedName node, Object data)
  {
    return null;
  }
  public Object visit(MACFunction node, Object data)
  {
    return null;
  }
  public Object visit(MACFunctionArguments node, Object data)
  {
    return null;
  }
  public Object visit(MACParameterMapRef node, Object data)
  {
    return null;
  }
  public Object visit(MACMacroLiteral node, Object data)
  {
    return null;
  }
  
  public Object visit(MACCopyAsIsPieces node, Object data)
  {
      // Plain concatenation: resText "a" plus value "b" gives "ab"; this node's own children are
      // not visited.
      resText = resText + node.value;
      return null;
  }
  
  public Object visit(MACShortArrow node, Object data)
  {
      return null;
  }

  public Object visit(MACColon node, Object data)
  {
      return null;
  }
  
public Object visit(MACSyntacticNode node, Object data)
{
    return null;
}
public Object visit(MACCopyAsIsChunk node, Object data)
{
    return null;
}
public Object visit(MACCodeBlock node, Object data)
{
    return null;
}
public Object visit(MACDeclaration node, Object data)
{
    return null;
}
public Object visit(MACVariableTerm node, Object data)
{
    return null;
}
public Object visit(MACAssignment node, Object data)
{
    return null;
}
public Object visit(MACIdentifier node, Object data)
{
    return null;
}
public Object visit(MACVariableArrayEntry node, Object data)
{
    return null;
}
public Object visit(MACArrayInitializer node, Object data)
{
    return null;
}
public Object visit(MACSimpleCase node, Object data)
{
    return null;
}
public Object visit(MACSimpleWhen node, Object data)
{
    return null;
}
public Object visit(MACArrayLiteral node, Object data)
{
    return null;
}
public Object visit(MACObjectLiteral node, Object data)
{
    return null;
}
}
