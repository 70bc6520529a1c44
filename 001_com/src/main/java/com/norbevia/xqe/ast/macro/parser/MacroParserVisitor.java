/*
 * Declares a visitor over the macro parser's syntax tree, with one visit overload per node class;
 * each takes the node plus a caller-supplied data object and returns an Object, so context flows
 * down and results flow up. The MAC types match the names in jjtNodeName, apart from void.
 */
package com.norbevia.xqe.ast.macro.parser;

/**
 * Visitor for the AST produced by the MacroParser.
 */
public interface MacroParserVisitor
{
  /**
   * Java picks an overload by the argument's compile-time type, so a call through a SimpleNode
   * reference lands here even for a more specific MAC node.
   */
  public Object visit(SimpleNode node, Object data);

  public Object visit(MACStart node, Object data);

  public Object visit(MACSyntacticNode node, Object data);

  public Object visit(MACNameParts node, Object data);

  public Object visit(MACNamePart node, Object data);

  public Object visit(MACPeriod node, Object data);

  public Object visit(MACShortArrow node, Object data);

  public Object visit(MACColon node, Object data);

  public Object visit(MACCopyAsIsPieces node, Object data);

  public Object visit(MACCopyAsIsChunk node, Object data);

  public Object visit(MACBlock node, Object data);

  public Object visit(MACCodeBlock node, Object data);

  public Object visit(MACDeclaration node, Object data);

  public Object visit(MACVariableTerm node, Object data);

  public Object visit(MACAssignment node, Object data);

  public Object visit(MACIdentifier node, Object data);

  public Object visit(MACExpression node, Object data);

  public Object visit(MACMacroLiteral node, Object data);

  public Object visit(MACParameterMapRef node, Object data);

  public Object visit(MACParameter node, Object data);

  public Object visit(MACParameterMapEntry node, Object data);

  public Object visit(MACVariableArrayEntry node, Object data);

  public Object visit(MACParameterArray node, Object data);

  public Object visit(MACParameterMapEntryArray node, Object data);

  public Object visit(MACBracketedName node, Object data);

  public Object visit(MACFunction node, Object data);

  public Object visit(MACArrayInitializer node, Object data);

  public Object visit(MACSimpleCase node, Object data);

  public Object visit(MACSimpleWhen node, Object data);

  public Object visit(MACArrayLiteral node, Object data);

  /**
   * This overload matches the last node id, JJTOBJECTLITERAL (30); any new node type needs an
   * overload here and in every implementing class.
   */
  public Object visit(MACObjectLiteral node, Object data);

}
