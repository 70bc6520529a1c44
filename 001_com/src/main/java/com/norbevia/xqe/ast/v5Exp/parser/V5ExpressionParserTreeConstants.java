/*
 * Gives each kind of tree node a dense integer id from 0 to 127 and pairs it with a printable name
 * in a parallel array. Each id is also the index of its name in jjtNodeName, so finding a name is
 * a plain array read with no search. The names match the node types that V5ExpressionParserVisitor
 * accepts, except id 0, which maps to "void" rather than to a node type.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Fields declared in an interface are implicitly public, static and final, so each id is a
 * compile-time constant that using classes inline; changing a value means those classes must be
 * recompiled before they see it.
 */
public interface V5ExpressionParserTreeConstants
{
  /**
   * Id 0 is the one id with no node type of its own in the visitor interface; its name at index 0
   * is "void".
   */
  public int JJTVOID = 0;
  /**
   * Ids 1 to 13 cover the literal kinds, from the null literal through the special literal, and
   * their names sit at indexes 1 to 13 in the same order.
   */
  public int JJTASTLITERALNULL = 1;
  public int JJTASTLITERALPROMPT = 2;
  public int JJTASTINTEGERLITERAL = 3;
  public int JJTASTSTRINGLITERAL = 4;
  public int JJTASTDATELITERAL = 5;
  public int JJTASTTIMELITERAL = 6;
  public int JJTASTTIMESTAMPLITERAL = 7;
  public int JJTASTTIMEWITHTZLITERAL = 8;
  public int JJTASTTIMESTAMPWITHTZLITERAL = 9;
  public int JJTASTFLOATLITERAL = 10;
  public int JJTASTLITERALRANGE = 11;
  public int JJTASTINTERVALLITERAL = 12;
  public int JJTASTLITERALSPECIAL = 13;
  /**
   * Ids 14 to 16 cover identifiers and member references; each id still equals its position in
   * jjtNodeName, so, for example, index 15 reads back "ASTMemberUniqueName".
   */
  public int JJTASTMULTIPARTIDENTIFIER = 14;
  public int JJTASTMEMBERUNIQUENAME = 15;
  public int JJTASTMEMBERPARAMETER = 16;
  /**
   * Ids 17 to 35 cover the logical, pattern, range, comparison, case, if and lookup expression
   * kinds, along with helper nodes such as the internal holder and the case-when clause.
   */
  public int JJTASTLOGICALEXPRESSION = 17;
  public int JJTASTINTERNALHOLDER = 18;
  public int JJTASTLIKEEXPRESSION = 19;
  public int JJTASTCONTAINSEXPRESSION = 20;
  public int JJTASTSTARTSWITHEXPRESSION = 21;
  public int JJTASTENDSWITHEXPRESSION = 22;
  public int JJTASTBETWEENEXPRESSION = 23;
  public int JJTASTISMISSINGEXPRESSION = 24;
  public int JJTASTISNULLEXPRESSION = 25;
  public int JJTASTINEXPRESSION = 26;
  public int JJTASTINRANGEEXPRESSION = 27;
  public int JJTASTCOMPARISONEXPRESSION = 28;
  public int JJTASTVALUEEXPRESSION = 29;
  public int JJTASTPASSTHROUGH = 30;
  public int JJTASTCASEEXPRESSION = 31;
  public int JJTASTCASEWHENCLAUSE = 32;
  public int JJTASTIFEXPRESSION = 33;
  public int JJTASTLOOKUPEXPRESSION = 34;
  public int JJTASTLOOKUPMAPELEMENT = 35;
  /**
   * Ids 36 to 46 cover the summary, forecast and analytic function kinds, followed by the
   * aggregate tuple, within, at and break clause nodes.
   */
  public int JJTASTMEMBERSUMMARYFUNCTION = 36;
  public int JJTASTVALUESUMMARYFUNCTION = 37;
  public int JJTASTMOVINGANDRUNNINGSUMMARYFUNCTION = 38;
  public int JJTASTMEMBERFORECASTFUNCTION = 39;
  public int JJTASTMEMBERANALYTICFUNCTION = 40;
  public int JJTASTVALUEANALYTICFUNCTION = 41;
  public int JJTASTORDEREDVALUEEXPRESSION = 42;
  public int JJTASTAGGREGATETUPLECLAUSE = 43;
  public int JJTASTAGGREGATEWITHINCLAUSE = 44;
  public int JJTASTAGGREGATEATCLAUSE = 45;
  public int JJTASTAGGREGATEBREAKCLAUSE = 46;
  /**
   * Ids 47 to 55 cover the generic, XML, scalar and string function kinds, plus the
   * variable-argument-list, alias and option nodes.
   */
  public int JJTASTGENERICFUNCTION = 47;
  public int JJTASTXMLFUNCTION = 48;
  public int JJTASTVARIABLEARGUMENTLIST = 49;
  public int JJTASTALIAS = 50;
  public int JJTASTOPTION = 51;
  public int JJTASTREMAINDERSETFUNCTION = 52;
  public int JJTASTFIRSTFROMSETFUNCTION = 53;
  public int JJTASTSCALARFUNCTION = 54;
  public int JJTASTSTRINGFUNCTION = 55;
  /**
   * From id 56 onward, each id names a specific function kind, and the run has no gaps, so every
   * index in jjtNodeName from 0 to 127 is used.
   */
  public int JJTASTADDMEMBERTOSETFUNCTION = 56;
  public int JJTASTANCESTORFUNCTION = 57;
  public int JJTASTANCESTORSFUNCTION = 58;
  public int JJTASTBOTTOMCOUNTFUNCTION = 59;
  public int JJTASTBOTTOMPERCENTFUNCTION = 60;
  public int JJTASTBOTTOMSUMFUNCTION = 61;
  public int JJTASTCAPTIONFUNCTION = 62;
  public int JJTASTCASTFUNCTION = 63;
  /**
   * The cast target has its own id, 64, right after the cast function at 63;
   * jjtNodeName[JJTASTCASTTARGET] reads index 64 and returns "ASTCastTarget".
   */
  public int JJTASTCASTTARGET = 64;
  public int JJTASTCHILDRENFUNCTION = 65;
  public int JJTASTCLOSINGPERIODFUNCTION = 66;
  public int JJTASTCOALESCEFUNCTION = 67;
  public int JJTASTCOUSINFUNCTION = 68;
  public int JJTASTCOMPLETETUPLEFUNCTION = 69;
  public int JJTASTCURRENTMEASUREFUNCTION = 70;
  public int JJTASTCURRENTMEMBERFUNCTION = 71;
  public int JJTASTDEFAULTMEMBERFUNCTION = 72;
  public int JJTASTDESCENDANTSFUNCTION = 73;
  public int JJTASTEMPTYSETFUNCTION = 74;
  public int JJTASTEXCEPTFUNCTION = 75;
  public int JJTASTEXTRACTFUNCTION = 76;
  public int JJTASTFILTERFUNCTION = 77;
  public int JJTASTFIRSTCHILDFUNCTION = 78;
  public int JJTASTFIRSTSIBLINGFUNCTION = 79;
  public int JJTASTFORMATFUNCTION = 80;
  public int JJTASTGENERATEFUNCTION = 81;
  public int JJTASTHEADFUNCTION = 82;
  public int JJTASTHIERARCHIZEFUNCTION = 83;
  public int JJTASTHIERARCHYFUNCTION = 84;
  public int JJTASTINTERSECTFUNCTION = 85;
  public int JJTASTISEMPTYFUNCTION = 86;
  public int JJTASTITEMFUNCTION = 87;
  public int JJTASTLAGFUNCTION = 88;
  public int JJTASTLASTCHILDFUNCTION = 89;
  public int JJTASTLASTPERIODSFUNCTION = 90;
  public int JJTASTLASTSIBLINGFUNCTION = 91;
  public int JJTASTLEADFUNCTION = 92;
  public int JJTASTLEVELFUNCTION = 93;
  public int JJTASTLEVELSFUNCTION = 94;
  public int JJTASTMEMBERFUNCTION = 95;
  public int JJTASTMEMBERSFUNCTION = 96;
  public int JJTASTMTDFUNCTION = 97;
  public int JJTASTNESTEDSETFUNCTION = 98;
  public int JJTASTNEXTMEMBERFUNCTION = 99;
  public int JJTASTNULLIFFUNCTION = 100;
  public int JJTASTOPENINGPERIODFUNCTION = 101;
  public int JJTASTORDERFUNCTION = 102;
  public int JJTASTORDINALFUNCTION = 103;
  public int JJTASTPARALLELPERIODFUNCTION = 104;
  public int JJTASTPARENTFUNCTION = 105;
  public int JJTASTPERIODSTODATEFUNCTION = 106;
  public int JJTASTPREVMEMBERFUNCTION = 107;
  public int JJTASTQTDFUNCTION = 108;
  public int JJTASTROLEVALUEFUNCTION = 109;
  public int JJTASTROOTMEMBERFUNCTION = 110;
  public int JJTASTROOTMEMBERSFUNCTION = 111;
  public int JJTASTSETFUNCTION = 112;
  public int JJTASTSIBLINGSFUNCTION = 113;
  public int JJTASTSUBSETFUNCTION = 114;
  public int JJTASTTAILFUNCTION = 115;
  public int JJTASTTOPCOUNTFUNCTION = 116;
  public int JJTASTTOPPERCENTFUNCTION = 117;
  public int JJTASTTOPSUMFUNCTION = 118;
  public int JJTASTTRIMFUNCTION = 119;
  public int JJTASTTUPLEFUNCTION = 120;
  public int JJTASTUNIONFUNCTION = 121;
  public int JJTASTUNIQUEFUNCTION = 122;
  public int JJTASTVALUEFUNCTION = 123;
  public int JJTASTVALUEPROPERTYFUNCTION = 124;
  public int JJTASTWTDFUNCTION = 125;
  public int JJTASTYTDFUNCTION = 126;
  /**
   * The highest id, 127, comes after the YTD function rather than among the other member
   * functions. Giving a new kind the next free value, 128, and appending its name keeps every
   * existing id and lookup unchanged, while inserting one in the middle would shift later ids away
   * from their names.
   */
  public int JJTASTLINKMEMBERFUNCTION = 127;


  /**
   * Holds 128 names, one for each id from 0 to 127, so the valid indexes match the constants above
   * exactly. An id outside that range, such as 128 before a matching name is appended, throws
   * ArrayIndexOutOfBoundsException on lookup. The entries must follow the constant values one for
   * one, because the array position is the only link between an id and its name.
   */
  public String[] jjtNodeName = {
    "void",
    "ASTLiteralNull",
    "ASTLiteralPrompt",
    "ASTIntegerLiteral",
    "ASTStringLiteral",
    "ASTDateLiteral",
    "ASTTimeLiteral",
    "ASTTimestampLiteral",
    "ASTTimeWithTZLiteral",
    "ASTTimestampWithTZLiteral",
    "ASTFloatLiteral",
    "ASTLiteralRange",
    "ASTIntervalLiteral",
    "ASTLiteralSpecial",
    "ASTMultiPartIdentifier",
    "ASTMemberUniqueName",
    "ASTMemberParameter",
    "ASTLogicalExpression",
    "ASTInternalHolder",
    "ASTLikeExpression",
    "ASTContainsExpression",
    "ASTStartsWithExpression",
    "ASTEndsWithExpression",
    "ASTBetweenExpression",
    "ASTIsMissingExpression",
    "ASTIsNullExpression",
    "ASTInExpression",
    "ASTInRangeExpression",
    "ASTComparisonExpression",
    "ASTValueExpression",
    "ASTPassThrough",
    "ASTCaseExpression",
    "ASTCaseWhenClause",
    "ASTIfExpression",
    "ASTLookupExpression",
    "ASTLookupMapElement",
    "ASTMemberSummaryFunction",
    "ASTValueSummaryFunction",
    "ASTMovingAndRunningSummaryFunction",
    "ASTMemberForecastFunction",
    "ASTMemberAnalyticFunction",
    "ASTValueAnalyticFunction",
    "ASTOrderedValueExpression",
    "ASTAggregateTupleClause",
    "ASTAggregateWithinClause",
    "ASTAggregateAtClause",
    "ASTAggregateBreakClause",
    "ASTGenericFunction",
    "ASTXmlFunction",
    "ASTVariableArgumentList",
    "ASTAlias",
    "ASTOption",
    "ASTRemainderSetFunction",
    "ASTFirstFromSetFunction",
    "ASTScalarFunction",
    "ASTStringFunction",
    "ASTAddMemberToSetFunction",
    "ASTAncestorFunction",
    "ASTAncestorsFunction",
    "ASTBottomCountFunction",
    "ASTBottomPercentFunction",
    "ASTBottomSumFunction",
    "ASTCaptionFunction",
    "ASTCastFunction",
    "ASTCastTarget",
    "ASTChildrenFunction",
    "ASTClosingPeriodFunction",
    "ASTCoalesceFunction",
    "ASTCousinFunction",
    "ASTCompleteTupleFunction",
    "ASTCurrentMeasureFunction",
    "ASTCurrentMemberFunction",
    "ASTDefaultMemberFunction",
    "ASTDescendantsFunction",
    "ASTEmptySetFunction",
    "ASTExceptFunction",
    "ASTExtractFunction",
    "ASTFilterFunction",
    "ASTFirstChildFunction",
    "ASTFirstSiblingFunction",
    "ASTFormatFunction",
    "ASTGenerateFunction",
    "ASTHeadFunction",
    "ASTHierarchizeFunction",
    "ASTHierarchyFunction",
    "ASTIntersectFunction",
    "ASTIsEmptyFunction",
    "ASTItemFunction",
    "ASTLagFunction",
    "ASTLastChildFunction",
    "ASTLastPeriodsFunction",
    "ASTLastSiblingFunction",
    "ASTLeadFunction",
    "ASTLevelFunction",
    "ASTLevelsFunction",
    "ASTMemberFunction",
    "ASTMembersFunction",
    "ASTMTDFunction",
    "ASTNestedSetFunction",
    "ASTNextMemberFunction",
    "ASTNullIfFunction",
    "ASTOpeningPeriodFunction",
    "ASTOrderFunction",
    "ASTOrdinalFunction",
    "ASTParallelPeriodFunction",
    "ASTParentFunction",
    "ASTPeriodsToDateFunction",
    "ASTPrevMemberFunction",
    "ASTQTDFunction",
    "ASTRoleValueFunction",
    "ASTRootMemberFunction",
    "ASTRootMembersFunction",
    "ASTSetFunction",
    "ASTSiblingsFunction",
    "ASTSubsetFunction",
    "ASTTailFunction",
    "ASTTopCountFunction",
    "ASTTopPercentFunction",
    "ASTTopSumFunction",
    "ASTTrimFunction",
    "ASTTupleFunction",
    "ASTUnionFunction",
    "ASTUniqueFunction",
    "ASTValueFunction",
    "ASTValuePropertyFunction",
    "ASTWTDFunction",
    "ASTYTDFunction",
    "ASTLinkMemberFunction",
  };
}
