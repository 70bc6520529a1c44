/*
 * Numbers each kind of syntax-tree node the expression parser builds and gives each number a
 * printable name. The int constants and the jjtNodeName array form one table: a kind's constant is
 * its index into the array, so both must grow together, in the same order, with no gaps. The
 * numbers run densely from 0 to 67, which gives 68 kinds and 68 names.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

public interface V5ExpressionParserTreeConstants
{
  /**
   * Index 0 is named "void"; every other index names an AST class, starting at 1.
   */
  public int JJTVOID = 0;
  /**
   * Literal kinds, from the null literal through special literals, take 1 through 13; inserting a
   * kind here would shift every later number and leave each later name at the wrong index.
   */
  public int JJTASTLITERALNULL = 1;
  public int JJTASTLITERALPROMPT = 2;
  public int JJTASTINTEGERLITERAL = 3;
  public int JJTASTSTRINGLITERAL = 4;
  public int JJTASTDATELITERAL = 5;
  public int JJTASTTIMELITERAL = 6;
  public int JJTASTTIMESTAMPLITERAL = 7;
  /**
   * Identifier and member reference kinds take 14 through 16.
   */
  public int JJTASTTIMEWITHTZLITERAL = 8;
  public int JJTASTTIMESTAMPWITHTZLITERAL = 9;
  public int JJTASTFLOATLITERAL = 10;
  /**
   * Predicate kinds take 17 through 30: logical, pattern, between, missing, null, membership,
   * comparison, row and period tests.
   */
  public int JJTASTLITERALRANGE = 11;
  public int JJTASTINTERVALLITERAL = 12;
  public int JJTASTLITERALSPECIAL = 13;
  public int JJTASTMULTIPARTIDENTIFIER = 14;
  public int JJTASTMEMBERUNIQUENAME = 15;
  public int JJTASTMEMBERPARAMETER = 16;
  public int JJTASTLOGICALEXPRESSION = 17;
  public int JJTASTINTERNALHOLDER = 18;
  public int JJTASTLIKEEXPRESSION = 19;
  public int JJTASTCONTAINSEXPRESSION = 20;
  public int JJTASTSTARTSWITHEXPRESSION = 21;
  public int JJTASTENDSWITHEXPRESSION = 22;
  public int JJTASTBETWEENEXPRESSION = 23;
  public int JJTASTISMISSINGEXPRESSION = 24;
  /**
   * Value, pass-through, case, if and lookup kinds take 31 through 38.
   */
  public int JJTASTISNULLEXPRESSION = 25;
  public int JJTASTINEXPRESSION = 26;
  public int JJTASTINRANGEEXPRESSION = 27;
  public int JJTASTCOMPARISONEXPRESSION = 28;
  public int JJTASTROWVALUECONSTRUCTOR = 29;
  public int JJTASTPERIODPREDICATE = 30;
  public int JJTASTVALUEEXPRESSION = 31;
  public int JJTASTPASSTHROUGH = 32;
  /**
   * Summary, analytic and aggregate clause kinds take 39 through 49.
   */
  public int JJTASTCASEEXPRESSION = 33;
  public int JJTASTCASEWHENCLAUSE = 34;
  public int JJTASTIFEXPRESSION = 35;
  public int JJTASTLOOKUPEXPRESSION = 36;
  public int JJTASTLOOKUPMAPELEMENT = 37;
  public int JJTASTPERIODVALUECONSTRUCTOR = 38;
  public int JJTASTVALUESUMMARYFUNCTION = 39;
  public int JJTASTAGGREGATEBREAKCLAUSE = 40;
  public int JJTASTMEMBERSUMMARYFUNCTION = 41;
  public int JJTASTBINARYSETSUMMARYFUNCTION = 42;
  public int JJTASTMOVINGANDRUNNINGSUMMARYFUNCTION = 43;
  /**
   * Function kinds fill the rest, 50 to 67. A new kind belongs after 67 as 68, with its name
   * appended last in jjtNodeName.
   */
  public int JJTASTMEMBERANALYTICFUNCTION = 44;
  public int JJTASTVALUEANALYTICFUNCTION = 45;
  public int JJTASTORDEREDVALUEEXPRESSION = 46;
  public int JJTASTAGGREGATETUPLECLAUSE = 47;
  public int JJTASTAGGREGATEWITHINCLAUSE = 48;
  public int JJTASTAGGREGATEATCLAUSE = 49;
  public int JJTASTXMLFUNCTION = 50;
  public int JJTASTJSONFUNCTION = 51;
  public int JJTASTVARIABLEARGUMENTLIST = 52;
  public int JJTASTALIAS = 53;
  public int JJTASTOPTION = 54;
  public int JJTASTSTRINGFUNCTION = 55;
  public int JJTASTADDMEMBERTOSETFUNCTION = 56;
  public int JJTASTFUNCTION = 57;
  public int JJTASTCASTTARGET = 58;
  public int JJTASTCURRENTMEASUREFUNCTION = 59;
  public int JJTASTDESCENDANTSFUNCTION = 60;
  public int JJTASTOLAPSETFUNCTION = 61;
  public int JJTASTDRILLDOWNMEMBERFUNCTION = 62;
  public int JJTASTEXTRACTFUNCTION = 63;
  public int JJTASTFORMATFUNCTION = 64;
  public int JJTASTHIERARCHIZEFUNCTION = 65;
  public int JJTASTORDERFUNCTION = 66;
  public int JJTASTTRIMFUNCTION = 67;

  /**
   * A kind's name is found by plain array indexing. For example,
   * jjtNodeName[JJTASTCOMPARISONEXPRESSION] is jjtNodeName[28], which is
   * "ASTComparisonExpression". A number below 0 or above 67 throws ArrayIndexOutOfBoundsException.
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
    "ASTRowValueConstructor",
    "ASTPeriodPredicate",
    "ASTValueExpression",
    "ASTPassThrough",
    "ASTCaseExpression",
    "ASTCaseWhenClause",
    "ASTIfExpression",
    "ASTLookupExpression",
    "ASTLookupMapElement",
    "ASTPeriodValueConstructor",
    "ASTValueSummaryFunction",
    "ASTAggregateBreakClause",
    "ASTMemberSummaryFunction",
    "ASTBinarySetSummaryFunction",
    "ASTMovingAndRunningSummaryFunction",
    "ASTMemberAnalyticFunction",
    "ASTValueAnalyticFunction",
    "ASTOrderedValueExpression",
    "ASTAggregateTupleClause",
    "ASTAggregateWithinClause",
    "ASTAggregateAtClause",
    "ASTXmlFunction",
    "ASTJsonFunction",
    "ASTVariableArgumentList",
    "ASTAlias",
    "ASTOption",
    "ASTStringFunction",
    "ASTAddMemberToSetFunction",
    "ASTFunction",
    "ASTCastTarget",
    "ASTCurrentMeasureFunction",
    "ASTDescendantsFunction",
    "ASTOLAPSetFunction",
    "ASTDrilldownMemberFunction",
    "ASTExtractFunction",
    "ASTFormatFunction",
    "ASTHierarchizeFunction",
    "ASTOrderFunction",
    "ASTTrimFunction",
  };
}
