/*
 * Gives each MDX syntax tree node class a fixed integer type in the block 701008 to 701061, and
 * resolves that type in three ways: from a parser tree constant, from a node instance, and from a
 * class name string. The name map is filled once in the static initializer and is then only read,
 * by getTypeByName, which MDXNodeFactory.createNodeByName calls before it builds a node in its
 * matching switch case. The constant list, the map, both lookup chains and the factory switch all
 * run in the same order. A new node type therefore needs a constant, a map entry, a branch in each
 * chain and a factory case; without the case the factory returns null for it.
 */
package com.norbevia.xqe.ast.mdx.parser;

import java.util.HashMap;

/**
 * The types are compile-time int constants, so MDXNodeFactory can use them as case labels in its
 * switch; the class is final and has a private constructor, so it serves only static lookups.
 */
public final class MDXNodeTypeEnum {
	// just reserve some room
	public static final int UNKNOWN                                             =  701008;
	/**
	 * Sits between UNKNOWN and the first node type. No lookup in this class returns it, and the
	 * factory switch has no case for it, so creating a node of this type yields null.
	 */
	public static final int CATEGORY_MDX_AST_NODE                               =  701009;

	/**
	 * Node types run consecutively from 701010 to 701061, one per AST class and 52 in all. Each
	 * value has to stay unique, because duplicate case labels in the factory switch would not
	 * compile.
	 */
	public static final int AXISSPECIFICATION                                   =  701010;
	public static final int BOOLEANFACTOR                                       =  701011;
	public static final int BOOLEANPRIMARY                                      =  701012;
	public static final int BOOLEANTERM                                         =  701013;
	public static final int CASE                                                =  701014;
	public static final int CASEEXPRESSION                                      =  701015;
	public static final int CELLPROPERTY                                        =  701016;
	public static final int CELLPROPS                                           =  701017;
	public static final int CHARACTERSTRINGLITERAL                              =  701018;
	public static final int COMPOP                                              =  701019;
	public static final int COMPOSITE                                           =  701020;
	public static final int CONDITIONALEXPRESSION                               =  701021;
	public static final int CREATEFORMULASTATEMENT                              =  701022;
	public static final int CUBENAME                                            =  701023;
	public static final int CUBESPECIFICATION                                   =  701024;
	public static final int DIMPROPS                                            =  701025;
	public static final int DROPFORMULASTATEMENT                                =  701026;
	public static final int DROPMEMBERSTATEMENT                                 =  701027;
	public static final int DROPSETSTATEMENT                                    =  701028;
	public static final int ELEMENT                                             =  701029;
	public static final int EXPRESSION                                          =  701030;
	public static final int EXPRESSIONLIST                                      =  701031;
	public static final int FACTOR                                              =  701032;
	public static final int FORMULASPECIFICATION                                =  701033;
	public static final int IFEXPRESSION                                        =  701034;
	public static final int INLINENAMEDSET                                      =  701035;
	public static final int MANDATORYPROPERTY                                   =  701036;
	/**
	 * MDX_STATEMENT, MDXNODE and MDXSTATEMENT are three distinct types, 701037, 701038 and 701039,
	 * even though their names differ only by an underscore and the word NODE.
	 */
	public static final int MDX_STATEMENT                                       =  701037;
	public static final int MDXNODE                                             =  701038;
	public static final int MDXSTATEMENT                                        =  701039;
	public static final int MEMBERNAME                                          =  701040;
	public static final int MEMBERPROPERTYDEFINITION                            =  701041;
	public static final int MEMBERSPECIFICATION                                 =  701042;
	public static final int NUMERICVALUEEXPRESSION                              =  701043;
	public static final int PROPERTY                                            =  701044;
	public static final int SCOPE                                               =  701045;
	public static final int SEARCHCONDITION                                     =  701046;
	public static final int SELECTSTATEMENT                                     =  701047;
	/**
	 * SET_EOF (701048) and SET (701049) are separate types with separate classes, so a lookup for
	 * one never yields the other; VALUEEXPRESSION_EOF and VALUEEXPRESSIONPRIMARY are kept apart in
	 * the same way.
	 */
	public static final int SET_EOF                                             =  701048;
	public static final int SET                                                 =  701049;
	public static final int SETSPECIFICATION                                    =  701050;
	public static final int SINGLEFORMULASPECIFICATION                          =  701051;
	public static final int SLICERSPECIFICATION                                 =  701052;
	public static final int STRINGVALUEEXPRESSION                               =  701053;
	public static final int STRINGVALUEEXPRESSIONPRIMARY                        =  701054;
	public static final int TERM                                                =  701055;
	public static final int TUPLE                                               =  701056;
	public static final int UNSIGNEDNUMERICLITERAL                              =  701057;
	public static final int USERDEFINEDPROPERTY                                 =  701058;
	public static final int VALUEEXPRESSION_EOF                                 =  701059;
	public static final int VALUEEXPRESSIONPRIMARY                              =  701060;
	/**
	 * PUSHDOWNQUERYSPECIFICATION has the highest value, 701061, and it comes last in the map, in
	 * both lookup chains and in the factory switch.
	 */
	public static final int PUSHDOWNQUERYSPECIFICATION                          =  701061;

	/**
	 * Holds the same value as PUSHDOWNQUERYSPECIFICATION, the highest type above, so a type
	 * appended after it would lie beyond this bound unless the bound is raised as well.
	 */
	public static final int LASTMDXNODETYPE                                     =  701061;


	/**
	 * Maps each AST class's simple name to its type. It is private and is written only in the
	 * static block below, so after class initialisation getTypeByName is its only reader.
	 */
	private static final HashMap<String, Integer> NAME_TO_TYPE_MAP = new HashMap<String, Integer>();

	static {
		// Keys are exact simple class names, so lookups are case-sensitive: "ASTTuple" gives
		// 701056, while "asttuple" or a package-qualified name gives null.
		NAME_TO_TYPE_MAP.put("ASTAxisSpecification",                AXISSPECIFICATION);
		NAME_TO_TYPE_MAP.put("ASTBooleanFactor",                    BOOLEANFACTOR);
		NAME_TO_TYPE_MAP.put("ASTBooleanPrimary",                   BOOLEANPRIMARY);
		NAME_TO_TYPE_MAP.put("ASTBooleanTerm",                      BOOLEANTERM);
		NAME_TO_TYPE_MAP.put("ASTCase",                             CASE);
		NAME_TO_TYPE_MAP.put("ASTCaseExpression",                   CASEEXPRESSION);
		NAME_TO_TYPE_MAP.put("ASTCellProperty",                     CELLPROPERTY);
		NAME_TO_TYPE_MAP.put("ASTCellProps",                        CELLPROPS);
		NAME_TO_TYPE_MAP.put("ASTCharacterStringLiteral",           CHARACTERSTRINGLITERAL);
		NAME_TO_TYPE_MAP.put("ASTCompOp",                           COMPOP);
		NAME_TO_TYPE_MAP.put("ASTComposite",                        COMPOSITE);
		NAME_TO_TYPE_MAP.put("ASTConditionalExpression",            CONDITIONALEXPRESSION);
		NAME_TO_TYPE_MAP.put("ASTCreateFormulaStatement",           CREATEFORMULASTATEMENT);
		NAME_TO_TYPE_MAP.put("ASTCubeName",                         CUBENAME);
		NAME_TO_TYPE_MAP.put("ASTCubeSpecification",                CUBESPECIFICATION);
		NAME_TO_TYPE_MAP.put("ASTDimProps",                         DIMPROPS);
		NAME_TO_TYPE_MAP.put("ASTDropFormulaStatement",             DROPFORMULASTATEMENT);
		NAME_TO_TYPE_MAP.put("ASTDropMemberStatement",              DROPMEMBERSTATEMENT);
		NAME_TO_TYPE_MAP.put("ASTDropSetStatement",                 DROPSETSTATEMENT);
		NAME_TO_TYPE_MAP.put("ASTElement",                          ELEMENT);
		NAME_TO_TYPE_MAP.put("ASTExpression",                       EXPRESSION);
		NAME_TO_TYPE_MAP.put("ASTExpressionList",                   EXPRESSIONLIST);
		NAME_TO_TYPE_MAP.put("ASTFactor",                           FACTOR);
		NAME_TO_TYPE_MAP.put("ASTFormulaSpecification",             FORMULASPECIFICATION);
		NAME_TO_TYPE_MAP.put("ASTIfExpression",                     IFEXPRESSION);
		NAME_TO_TYPE_MAP.put("ASTInlineNamedSet",                   INLINENAMEDSET);
		NAME_TO_TYPE_MAP.put("ASTMandatoryProperty",                MANDATORYPROPERTY);
		// "ASTMDX_statement" and "ASTMDXStatement" are distinct String keys and map to 701037 and
		// 701039 respectively; a name typed with the wrong case or without the underscore finds
		// nothing, or finds the other type.
		NAME_TO_TYPE_MAP.put("ASTMDX_statement",                    MDX_STATEMENT);
		NAME_TO_TYPE_MAP.put("ASTMDXNode",                          MDXNODE);
		NAME_TO_TYPE_MAP.put("ASTMDXStatement",                     MDXSTATEMENT);
		NAME_TO_TYPE_MAP.put("ASTMemberName",                       MEMBERNAME);
		NAME_TO_TYPE_MAP.put("ASTMemberPropertyDefinition",         MEMBERPROPERTYDEFINITION);
		NAME_TO_TYPE_MAP.put("ASTMemberSpecification",              MEMBERSPECIFICATION);
		NAME_TO_TYPE_MAP.put("ASTNumericValueExpression",           NUMERICVALUEEXPRESSION);
		NAME_TO_TYPE_MAP.put("ASTProperty",                         PROPERTY);
		NAME_TO_TYPE_MAP.put("ASTScope",                            SCOPE);
		NAME_TO_TYPE_MAP.put("ASTSearchCondition",                  SEARCHCONDITION);
		NAME_TO_TYPE_MAP.put("ASTSelectStatement",                  SELECTSTATEMENT);
		// "ASTSet_EOF" and "ASTSet" are separate keys, so the two names resolve to different
		// types, 701048 and 701049.
		NAME_TO_TYPE_MAP.put("ASTSet_EOF",                          SET_EOF);
		NAME_TO_TYPE_MAP.put("ASTSet",                              SET);
		NAME_TO_TYPE_MAP.put("ASTSetSpecification",                 SETSPECIFICATION);
		NAME_TO_TYPE_MAP.put("ASTSingleFormulaSpecification",       SINGLEFORMULASPECIFICATION);
		NAME_TO_TYPE_MAP.put("ASTSlicerSpecification",              SLICERSPECIFICATION);
		NAME_TO_TYPE_MAP.put("ASTStringValueExpression",            STRINGVALUEEXPRESSION);
		NAME_TO_TYPE_MAP.put("ASTStringValueExpressionPrimary",     STRINGVALUEEXPRESSIONPRIMARY);
		NAME_TO_TYPE_MAP.put("ASTTerm",                             TERM);
		NAME_TO_TYPE_MAP.put("ASTTuple",                            TUPLE);
		NAME_TO_TYPE_MAP.put("ASTUnsignedNumericLiteral",           UNSIGNEDNUMERICLITERAL);
		NAME_TO_TYPE_MAP.put("ASTUserDefinedProperty",              USERDEFINEDPROPERTY);
		NAME_TO_TYPE_MAP.put("ASTValueExpression_EOF",              VALUEEXPRESSION_EOF);
		NAME_TO_TYPE_MAP.put("ASTValueExpressionPrimary",           VALUEEXPRESSIONPRIMARY);
		// The map ends with 52 entries, one for each node type constant. UNKNOWN and
		// CATEGORY_MDX_AST_NODE have no key, so getTypeByName never returns those two values.
		NAME_TO_TYPE_MAP.put("ASTPushdownQuerySpecification",       PUSHDOWNQUERYSPECIFICATION);
	}

	private MDXNodeTypeEnum() {
		// enum pattern: no instances from outside
	}

	// maps the parser's tree node ids to the node types above
	protected static int getTypeForJJTType(int jjtType)
	{
		// Each test compares the id with one parser tree constant and returns on the first match,
		// so a lookup costs up to 52 comparisons in the same order as the constants. For example,
		// the id JJTTUPLE yields TUPLE, 701056.
		if (jjtType == MDXParserTreeConstants.JJTAXISSPECIFICATION)        return AXISSPECIFICATION ;
		if (jjtType == MDXParserTreeConstants.JJTBOOLEANFACTOR)        return BOOLEANFACTOR ;
		if (jjtType == MDXParserTreeConstants.JJTBOOLEANPRIMARY)        return BOOLEANPRIMARY ;
		if (jjtType == MDXParserTreeConstants.JJTBOOLEANTERM)        return BOOLEANTERM ;
		if (jjtType == MDXParserTreeConstants.JJTCASE)        return CASE ;
		if (jjtType == MDXParserTreeConstants.JJTCASEEXPRESSION)        return CASEEXPRESSION ;
		if (jjtType == MDXParserTreeConstants.JJTCELLPROPERTY)        return CELLPROPERTY ;
		if (jjtType == MDXParserTreeConstants.JJTCELLPROPS)        return CELLPROPS ;
		if (jjtType == MDXParserTreeConstants.JJTCHARACTERSTRINGLITERAL)         return CHARACTERSTRINGLITERAL ;
		if (jjtType == MDXParserTreeConstants.JJTCOMPOP)        return COMPOP ;
		if (jjtType == MDXParserTreeConstants.JJTCOMPOSITE)         return COMPOSITE ;
		if (jjtType == MDXParserTreeConstants.JJTCONDITIONALEXPRESSION)        return CONDITIONALEXPRESSION ;
		if (jjtType == MDXParserTreeConstants.JJTCREATEFORMULASTATEMENT)        return CREATEFORMULASTATEMENT ;
		if (jjtType == MDXParserTreeConstants.JJTCUBENAME)         return CUBENAME ;
		if (jjtType == MDXParserTreeConstants.JJTCUBESPECIFICATION)        return CUBESPECIFICATION ;
		if (jjtType == MDXParserTreeConstants.JJTDIMPROPS)        return DIMPROPS ;
		if (jjtType == MDXParserTreeConstants.JJTDROPFORMULASTATEMENT)        return DROPFORMULASTATEMENT ;
		if (jjtType == MDXParserTreeConstants.JJTDROPMEMBERSTATEMENT)        return DROPMEMBERSTATEMENT ;
		if (jjtType == MDXParserTreeConstants.JJTDROPSETSTATEMENT)        return DROPSETSTATEMENT ;
		if (jjtType == MDXParserTreeConstants.JJTELEMENT)         return ELEMENT ;
		if (jjtType == MDXParserTreeConstants.JJTEXPRESSION)         return EXPRESSION ;
		if (jjtType == MDXParserTreeConstants.JJTEXPRESSIONLIST)         return EXPRESSIONLIST ;
		if (jjtType == MDXParserTreeConstants.JJTFACTOR)        return FACTOR ;
		if (jjtType == MDXParserTreeConstants.JJTFORMULASPECIFICATION)        return FORMULASPECIFICATION ;
		if (jjtType == MDXParserTreeConstants.JJTIFEXPRESSION)        return IFEXPRESSION ;
		if (jjtType == MDXParserTreeConstants.JJTINLINENAMEDSET)        return INLINENAMEDSET ;
		if (jjtType == MDXParserTreeConstants.JJTMANDATORYPROPERTY)        return MANDATORYPROPERTY ;
		// JJTMDX_STATEMENT, JJTMDXNODE and JJTMDXSTATEMENT are tested separately and resolve to
		// 701037, 701038 and 701039.
		if (jjtType == MDXParserTreeConstants.JJTMDX_STATEMENT)        return MDX_STATEMENT ;
		if (jjtType == MDXParserTreeConstants.JJTMDXNODE)         return MDXNODE ;
		if (jjtType == MDXParserTreeConstants.JJTMDXSTATEMENT)        return MDXSTATEMENT ;
		if (jjtType == MDXParserTreeConstants.JJTMEMBERNAME)        return MEMBERNAME ;
		if (jjtType == MDXParserTreeConstants.JJTMEMBERPROPERTYDEFINITION)        return MEMBERPROPERTYDEFINITION ;
		if (jjtType == MDXParserTreeConstants.JJTMEMBERSPECIFICATION)        return MEMBERSPECIFICATION ;
		if (jjtType == MDXParserTreeConstants.JJTNUMERICVALUEEXPRESSION)        return NUMERICVALUEEXPRESSION ;
		if (jjtType == MDXParserTreeConstants.JJTPROPERTY)         return PROPERTY ;
		if (jjtType == MDXParserTreeConstants.JJTSCOPE)        return SCOPE ;
		if (jjtType == MDXParserTreeConstants.JJTSEARCHCONDITION)        return SEARCHCONDITION ;
		if (jjtType == MDXParserTreeConstants.JJTSELECTSTATEMENT)        return SELECTSTATEMENT ;
		if (jjtType == MDXParserTreeConstants.JJTSET_EOF)        return SET_EOF ;
		if (jjtType == MDXParserTreeConstants.JJTSET)        return SET ;
		if (jjtType == MDXParserTreeConstants.JJTSETSPECIFICATION)        return SETSPECIFICATION ;
		if (jjtType == MDXParserTreeConstants.JJTSINGLEFORMULASPECIFICATION)        return SINGLEFORMULASPECIFICATION ;
		if (jjtType == MDXParserTreeConstants.JJTSLICERSPECIFICATION)        return SLICERSPECIFICATION ;
		if (jjtType == MDXParserTreeConstants.JJTSTRINGVALUEEXPRESSION)        return STRINGVALUEEXPRESSION ;
		if (jjtType == MDXParserTreeConstants.JJTSTRINGVALUEEXPRESSIONPRIMARY)        return STRINGVALUEEXPRESSIONPRIMARY ;
		if (jjtType == MDXParserTreeConstants.JJTTERM)        return TERM ;
		if (jjtType == MDXParserTreeConstants.JJTTUPLE)        return TUPLE ;
		if (jjtType == MDXParserTreeConstants.JJTUNSIGNEDNUMERICLITERAL)         return UNSIGNEDNUMERICLITERAL ;
		if (jjtType == MDXParserTreeConstants.JJTUSERDEFINEDPROPERTY)        return USERDEFINEDPROPERTY ;
		if (jjtType == MDXParserTreeConstants.JJTVALUEEXPRESSION_EOF)        return VALUEEXPRESSION_EOF ;
		if (jjtType == MDXParserTreeConstants.JJTVALUEEXPRESSIONPRIMARY)        return VALUEEXPRESSIONPRIMARY ;
		// Being last in the chain, the pushdown check runs only after the 51 comparisons before it
		// have all failed.
		if (jjtType == MDXParserTreeConstants.JJTPUSHDOWNQUERYSPECIFICATION)        return PUSHDOWNQUERYSPECIFICATION ;

		// Any id that is not listed falls through to UNKNOWN (701008) instead of throwing, so a
		// caller that needs a real node type has to check for this value.
		return UNKNOWN;
	}

	/**
	 * Resolves the type from the node's runtime class with instanceof, so an instance of a
	 * subclass of a listed class gets that class's type. If one listed class extended another, the
	 * earlier test in this order would decide. Only the class is inspected, not any type that
	 * setType has stored on the node.
	 */
	public static int getType(Node aNode) {
		// A null node fails every instanceof test and ends at UNKNOWN rather than throwing.
		if (aNode instanceof ASTAxisSpecification)               return AXISSPECIFICATION ;
		if (aNode instanceof ASTBooleanFactor)                   return BOOLEANFACTOR ;
		if (aNode instanceof ASTBooleanPrimary)                  return BOOLEANPRIMARY ;
		if (aNode instanceof ASTBooleanTerm)                     return BOOLEANTERM ;
		if (aNode instanceof ASTCase)                            return CASE ;
		if (aNode instanceof ASTCaseExpression)                  return CASEEXPRESSION ;
		if (aNode instanceof ASTCellProperty)                    return CELLPROPERTY ;
		if (aNode instanceof ASTCellProps)                       return CELLPROPS ;
		if (aNode instanceof ASTCharacterStringLiteral)          return CHARACTERSTRINGLITERAL ;
		if (aNode instanceof ASTCompOp)                          return COMPOP ;
		if (aNode instanceof ASTComposite)                       return COMPOSITE ;
		if (aNode instanceof ASTConditionalExpression)           return CONDITIONALEXPRESSION ;
		if (aNode instanceof ASTCreateFormulaStatement)          return CREATEFORMULASTATEMENT ;
		if (aNode instanceof ASTCubeName)                        return CUBENAME ;
		if (aNode instanceof ASTCubeSpecification)               return CUBESPECIFICATION ;
		if (aNode instanceof ASTDimProps)                        return DIMPROPS ;
		if (aNode instanceof ASTDropFormulaStatement)            return DROPFORMULASTATEMENT ;
		if (aNode instanceof ASTDropMemberStatement)             return DROPMEMBERSTATEMENT ;
		if (aNode instanceof ASTDropSetStatement)                return DROPSETSTATEMENT ;
		if (aNode instanceof ASTElement)                         return ELEMENT ;
		if (aNode instanceof ASTExpression)                      return EXPRESSION ;
		if (aNode instanceof ASTExpressionList)                  return EXPRESSIONLIST ;
		if (aNode instanceof ASTFactor)                          return FACTOR ;
		if (aNode instanceof ASTFormulaSpecification)            return FORMULASPECIFICATION ;
		if (aNode instanceof ASTIfExpression)                    return IFEXPRESSION ;
		if (aNode instanceof ASTInlineNamedSet)                  return INLINENAMEDSET ;
		if (aNode instanceof ASTMandatoryProperty)               return MANDATORYPROPERTY ;
		if (aNode instanceof ASTMDX_statement)                   return MDX_STATEMENT ;
		if (aNode instanceof ASTMDXNode)                         return MDXNODE ;
		if (aNode instanceof ASTMDXStatement)                    return MDXSTATEMENT ;
		if (aNode instanceof ASTMemberName)                      return MEMBERNAME ;
		if (aNode instanceof ASTMemberPropertyDefinition)        return MEMBERPROPERTYDEFINITION ;
		if (aNode instanceof ASTMemberSpecification)             return MEMBERSPECIFICATION ;
		if (aNode instanceof ASTNumericValueExpression)          return NUMERICVALUEEXPRESSION ;
		if (aNode instanceof ASTProperty)                        return PROPERTY ;
		if (aNode instanceof ASTScope)                           return SCOPE ;
		if (aNode instanceof ASTSearchCondition)                 return SEARCHCONDITION ;
		if (aNode instanceof ASTSelectStatement)                 return SELECTSTATEMENT ;
		// ASTSet_EOF is tested before ASTSet, and because instanceof also matches subclasses,
		// swapping adjacent tests like these can change the result whenever the classes are
		// related.
		if (aNode instanceof ASTSet_EOF)                         return SET_EOF ;
		if (aNode instanceof ASTSet)                             return SET ;
		if (aNode instanceof ASTSetSpecification)                return SETSPECIFICATION ;
		if (aNode instanceof ASTSingleFormulaSpecification)      return SINGLEFORMULASPECIFICATION ;
		if (aNode instanceof ASTSlicerSpecification)             return SLICERSPECIFICATION ;
		if (aNode instanceof ASTStringValueExpression)           return STRINGVALUEEXPRESSION ;
		if (aNode instanceof ASTStringValueExpressionPrimary)    return STRINGVALUEEXPRESSIONPRIMARY ;
		if (aNode instanceof ASTTerm)                            return TERM ;
		if (aNode instanceof ASTTuple)                           return TUPLE ;
		if (aNode instanceof ASTUnsignedNumericLiteral)          return UNSIGNEDNUMERICLITERAL ;
		if (aNode instanceof ASTUserDefinedProperty)             return USERDEFINEDPROPERTY ;
		if (aNode instanceof ASTValueExpression_EOF)             return VALUEEXPRESSION_EOF ;
		if (aNode instanceof ASTValueExpressionPrimary)          return VALUEEXPRESSIONPRIMARY ;
		if (aNode instanceof ASTPushdownQuerySpecification)      return PUSHDOWNQUERYSPECIFICATION ;

		// A node whose class is neither one of the 52 listed classes nor a subclass of one of them
		// returns UNKNOWN.
		return UNKNOWN;
	}
	
	/**
	 * Returns null, not UNKNOWN, for a name with no entry, including a null name, since
	 * HashMap.get accepts a null key. Callers that unbox the result have to check it first, as
	 * MDXNodeFactory.createNodeByName does.
	 */
	public static Integer getTypeByName(String aName)
	{
		// The lookup is a single hash probe, in contrast to the linear if chains above, and it
		// returns the boxed constant that was stored when the map was filled.
		return NAME_TO_TYPE_MAP.get(aName);
	}
}
