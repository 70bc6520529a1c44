/*
 * Assigns each kind of MDX parse-tree node a fixed integer id and keeps a parallel array of node
 * names, so jjtNodeName[id] gives the name for an id. The ids run from 0 to 52 with no gaps, and
 * the array lists the names in the same order, which keeps that lookup aligned. Inserting or
 * removing an entry in one without the other shifts every later name onto the wrong id.
 */
package com.norbevia.xqe.ast.mdx.parser;

/**
 * MDX parser's node type identifiers.
 */
public interface MDXParserTreeConstants {

    /**
     * Each value is the index of its own name in jjtNodeName, so 0 yields
     * "CharacterStringLiteral".
     */
    int JJTCHARACTERSTRINGLITERAL = 0;
    int JJTUNSIGNEDNUMERICLITERAL = 1;
    int JJTEXPRESSION = 2;
    int JJTEXPRESSIONLIST = 3;
    int JJTCOMPOSITE = 4;
    int JJTELEMENT = 5;
    /**
     * Value 6 maps to the name "void" in jjtNodeName.
     */
    int JJTVOID = 6;
    int JJTMDXNODE = 7;
    int JJTCUBENAME = 8;
    int JJTPROPERTY = 9;
    int JJTMANDATORYPROPERTY = 10;
    int JJTUSERDEFINEDPROPERTY = 11;
    int JJTINLINENAMEDSET = 12;
    /**
     * The _EOF variants have ids separate from their plain forms: 13 names Set_EOF and 14 names
     * Set.
     */
    int JJTSET_EOF = 13;
    int JJTSET = 14;
    int JJTTUPLE = 15;
    int JJTVALUEEXPRESSION_EOF = 16;
    int JJTNUMERICVALUEEXPRESSION = 17;
    int JJTTERM = 18;
    int JJTFACTOR = 19;
    int JJTVALUEEXPRESSIONPRIMARY = 20;
    int JJTSTRINGVALUEEXPRESSION = 21;
    int JJTSTRINGVALUEEXPRESSIONPRIMARY = 22;
    int JJTCONDITIONALEXPRESSION = 23;
    int JJTIFEXPRESSION = 24;
    int JJTCASEEXPRESSION = 25;
    int JJTCASE = 26;
    int JJTSEARCHCONDITION = 27;
    int JJTBOOLEANTERM = 28;
    int JJTBOOLEANFACTOR = 29;
    int JJTBOOLEANPRIMARY = 30;
    int JJTCOMPOP = 31;
    /**
     * 32 and 33 are distinct ids whose names differ only by the underscore: MDX_statement and
     * MDXStatement.
     */
    int JJTMDX_STATEMENT = 32;
    int JJTMDXSTATEMENT = 33;
    int JJTSELECTSTATEMENT = 34;
    int JJTFORMULASPECIFICATION = 35;
    int JJTSINGLEFORMULASPECIFICATION = 36;
    int JJTMEMBERSPECIFICATION = 37;
    int JJTMEMBERNAME = 38;
    int JJTMEMBERPROPERTYDEFINITION = 39;
    int JJTSETSPECIFICATION = 40;
    int JJTPUSHDOWNQUERYSPECIFICATION = 41;
    int JJTAXISSPECIFICATION = 42;
    int JJTDIMPROPS = 43;
    int JJTCUBESPECIFICATION = 44;
    int JJTSLICERSPECIFICATION = 45;
    int JJTCELLPROPS = 46;
    int JJTCELLPROPERTY = 47;
    int JJTCREATEFORMULASTATEMENT = 48;
    int JJTDROPFORMULASTATEMENT = 49;
    int JJTDROPMEMBERSTATEMENT = 50;
    int JJTDROPSETSTATEMENT = 51;
    /**
     * This is the highest id, and jjtNodeName has 53 entries, so every id from 0 to 52 indexes it.
     * A new id goes at 53, with its name appended last in the array.
     */
    int JJTSCOPE = 52;

    /** Parser node names array, indexed by jjtId. */
    String[] jjtNodeName = {
        "CharacterStringLiteral",
        "UnsignedNumericLiteral",
        "Expression",
        "ExpressionList",
        "Composite",
        "Element",
        "void",
        "MDXNode",
        "CubeName",
        "Property",
        "MandatoryProperty",
        "UserDefinedProperty",
        "InlineNamedSet",
        "Set_EOF",
        "Set",
        "Tuple",
        "ValueExpression_EOF",
        "NumericValueExpression",
        "Term",
        "Factor",
        "ValueExpressionPrimary",
        "StringValueExpression",
        "StringValueExpressionPrimary",
        "ConditionalExpression",
        "IfExpression",
        "CaseExpression",
        "Case",
        "SearchCondition",
        "BooleanTerm",
        "BooleanFactor",
        "BooleanPrimary",
        "CompOp",
        "MDX_statement",
        "MDXStatement",
        "SelectStatement",
        "FormulaSpecification",
        "SingleFormulaSpecification",
        "MemberSpecification",
        "MemberName",
        "MemberPropertyDefinition",
        "SetSpecification",
        "PushdownQuerySpecification",
        "AxisSpecification",
        "DimProps",
        "CubeSpecification",
        "SlicerSpecification",
        "CellProps",
        "CellProperty",
        "CreateFormulaStatement",
        "DropFormulaStatement",
        "DropMemberStatement",
        "DropSetStatement",
        "Scope"
    };

}
