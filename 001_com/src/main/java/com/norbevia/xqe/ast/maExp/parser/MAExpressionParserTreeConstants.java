/*
 * Node ids for the JJTree-built expression parser; jjtNodeName is indexed by these ids, so its
 * order must match them, e.g. jjtNodeName[JJTMAPROPERTY], index 2, is "MAProperty".
 */
package com.norbevia.xqe.ast.maExp.parser;

/**
 * Contains JJTree related constants.
 */
public interface MAExpressionParserTreeConstants {

  int JJTVOID = 0;
  int JJTMACOLLECTION = 1;
  int JJTMAPROPERTY = 2;
  int JJTMAFDSCONSTRAINT = 3;
  int JJTMAQUERYHINT = 4;
  int JJTMAINTERNALPROPERTY = 5;
  int JJTMAGLOBALPROPERTY = 6;
  int JJTMACONSTRAINT = 7;
  int JJTMAPLAINPROPERTY = 8;

  String[] jjtNodeName = { "void", "MACollection", "MAProperty",
      "MAFDSConstraint", "MAQueryHint", "MAInternalProperty",
      "MAGlobalProperty", "MAConstraint", "MAPlainProperty", };

}
