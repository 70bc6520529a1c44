package com.norbevia.xqe.ast.macro.parser;

/**
 * JJTree Constants.
 */
public interface MacroParserTreeConstants
{
  /** Start node. */
  int JJTSTART = 0;
  /** SyntacticNode node. */
  int JJTSYNTACTICNODE = 1;
  /** void node. */
  int JJTVOID = 2;
  /** NameParts node. */
  int JJTNAMEPARTS = 3;
  /** NamePart node. */
  int JJTNAMEPART = 4;
  /** Period node. */
  int JJTPERIOD = 5;
  /** ShortArrow node. */
  int JJTSHORTARROW = 6;
  /** Colon node. */
  int JJTCOLON = 7;
  /** CopyAsIsPieces node. */
  int JJTCOPYASISPIECES = 8;
  /** CopyAsIsChunk node. */
  int JJTCOPYASISCHUNK = 9;
  /** Block node. */
  int JJTBLOCK = 10;
  /** CodeBlock node. */
  int JJTCODEBLOCK = 11;
  /** Declaration node. */
  int JJTDECLARATION = 12;
  /** VariableTerm node. */
  int JJTVARIABLETERM = 13;
  /** Assignment node. */
  int JJTASSIGNMENT = 14;
  /** Identifier node. */
  int JJTIDENTIFIER = 15;
  /** Expression node. */
  int JJTEXPRESSION = 16;
  /** MacroLiteral node. */
  int JJTMACROLITERAL = 17;
  /** ParameterMapRef node. */
  int JJTPARAMETERMAPREF = 18;
  /** Parameter node. */
  int JJTPARAMETER = 19;
  /** ParameterMapEntry node. */
  int JJTPARAMETERMAPENTRY = 20;
  /** VariableArrayEntry node. */
  int JJTVARIABLEARRAYENTRY = 21;
  /** ParameterArray node. */
  int JJTPARAMETERARRAY = 22;
  /** ParameterMapEntryArray node. */
  int JJTPARAMETERMAPENTRYARRAY = 23;
  /** BracketedName node. */
  int JJTBRACKETEDNAME = 24;
  /** Function node. */
  int JJTFUNCTION = 25;
  /** ArrayInitializer node. */
  int JJTARRAYINITIALIZER = 26;
  /** SimpleCase node. */
  int JJTSIMPLECASE = 27;
  /** SimpleWhen node. */
  int JJTSIMPLEWHEN = 28;
  /** ArrayLiteral node. */
  int JJTARRAYLITERAL = 29;
  /** ObjectLiteral node. */
  int JJTOBJECTLITERAL = 30;


  /** Node names. */
  String[] jjtNodeName = {
    "Start",
    "SyntacticNode",
    "void",
    "NameParts",
    "NamePart",
    "Period",
    "ShortArrow",
    "Colon",
    "CopyAsIsPieces",
    "CopyAsIsChunk",
    "Block",
    "CodeBlock",
    "Declaration",
    "VariableTerm",
    "Assignment",
    "Identifier",
    "Expression",
    "MacroLiteral",
    "ParameterMapRef",
    "Parameter",
    "ParameterMapEntry",
    "VariableArrayEntry",
    "ParameterArray",
    "ParameterMapEntryArray",
    "BracketedName",
    "Function",
    "ArrayInitializer",
    "SimpleCase",
    "SimpleWhen",
    "ArrayLiteral",
    "ObjectLiteral",
  };
}
