/*
 * Parses report expressions with V5ExpressionParserUtil under a given locale, dumps the resulting
 * trees as XML, and checks node names, subtypes and attributes in that text. Other cases check two
 * things. A malformed expression must yield the offending token and the text before it. A number
 * concatenated with a string must be typed as a string.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringWriter;
import java.util.Locale;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

import org.junit.jupiter.api.Test;

/** Parses report expressions the way the query engine does and prints the trees back. */
class V5ExpressionParserTest
{
  /**
   * Serializes the parse tree through a StAX writer into a string. The flush comes before reading
   * because the writer may buffer.
   */
  private static String parseAndDump(String expression, Locale locale) throws Exception
  {
    SimpleNode node = V5ExpressionParserUtil.parseExpression(expression, locale);
    StringWriter out = new StringWriter();
    XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
    node.dump(writer);
    writer.flush();
    return out.toString();
  }

  @Test
  void summaryWithForClause() throws Exception
  {
    String xml = parseAndDump("total([Revenue] for [Product line], [Year]) / 2", Locale.US);
    // The tree must open with the value expression node, while the summary function and its for
    // clause may appear anywhere inside.
    assertEquals(true, xml.startsWith("<ASTValueExpression subtype=\"3\""), xml);
    assertEquals(true, xml.contains("<ASTValueSummaryFunction subtype=\"9\""), xml);
    assertEquals(true, xml.contains("<ASTAggregateBreakClause subtype=\"2\""), xml);
    assertEquals(true, xml.contains("nameParts=\"Product line\""), xml);
  }

  @Test
  void memberUniqueNameInCaseWithDecimalComma() throws Exception
  {
    // German expressions write 1,5 for the number and separate arguments with ';'.
    String xml = parseAndDump("case when [Sales].[Products].[Products].[Line]->[all].[Camping] = 1 "
        + "then 1,5 else coalesce([a]; 0) end", Locale.GERMANY);
    assertEquals(true, xml.startsWith("<ASTCaseExpression subtype=\"1\""), xml);
    assertEquals(true, xml.contains("logical=\"[all].[Camping]\""), xml);
    // The member reference splits at the arrow. The part before it becomes the model path and the
    // part after it the logical name.
    assertEquals(true, xml.contains("model=\"[Sales].[Products].[Products].[Line]\""), xml);
    assertEquals(true, xml.contains("value=\"1.5\""), xml);
    assertEquals(true, xml.contains("<ASTFunction ") && xml.contains("nativeName=\"coalesce\""), xml);
  }

  @Test
  void malformedExpressionReportsTheBadToken()
  {
    String expression = "total([Revenue] for ) + ";
    ParseException e = assertThrows(ParseException.class,
        () -> V5ExpressionParserUtil.parseExpression(expression, Locale.US));
    // The first element is the invalid token's text and the second is the expression text before
    // it. Here parsing fails at the ')' right after "for ".
    String[] bad = V5ExpressionParserUtil.getInvalidTokenImageAndValidSyntax(expression, e);
    assertEquals(")", bad[0]);
    assertEquals("total([Revenue] for ", bad[1]);
  }

  @Test
  void malformedExpressionOnItsSecondLineReportsTheTextBeforeTheBadToken()
  {
    String expression = "total([Revenue]\nfor ) + ";
    ParseException e = assertThrows(ParseException.class,
        () -> V5ExpressionParserUtil.parseExpression(expression, Locale.US));
    String[] bad = V5ExpressionParserUtil.getInvalidTokenImageAndValidSyntax(expression, e);
    assertEquals(")", bad[0]);
    // The expected prefix spans the newline, so the reported text must cover both lines, not just
    // the line that failed.
    assertEquals("total([Revenue]\nfor ", bad[1]);
  }

  @Test
  void xmlQueryKeepsItsPassingListAndEmptyOption() throws Exception
  {
    // (query, passing list, option) as the planner and the function read them; a name is the alias of its value.
    String xml = parseAndDump("XMLQuery('$d/p' PASSING [Doc] AS \"d\", [Ctx])", Locale.US);
    // The regex requires, in order, the query string, then an argument list holding the aliased
    // [Doc] and the bare [Ctx], then an EMPTY ON EMPTY option when none is written.
    assertEquals(true, xml.matches("<ASTXmlFunction subtype=\"1\"[^>]*><ASTStringLiteral [^>]*/><ASTVariableArgumentList [^>]*>"
        + "<ASTAlias [^>]*alias=\"d\"><ASTMultiPartIdentifier [^>]*/></ASTAlias><ASTMultiPartIdentifier [^>]*/>"
        + "</ASTVariableArgumentList><ASTOption [^>]*value=\"EMPTY ON EMPTY\"/></ASTXmlFunction>"), xml);
    // Without a PASSING list no argument list node appears, and an explicit NULL ON EMPTY replaces
    // the default option.
    xml = parseAndDump("XMLQuery('1+1' NULL ON EMPTY)", Locale.US);
    assertEquals(true, xml.matches("<ASTXmlFunction [^>]*><ASTStringLiteral [^>]*/><ASTOption [^>]*value=\"NULL ON EMPTY\"/></ASTXmlFunction>"), xml);
  }

  @Test
  void concatenationOfANumberAndAStringIsAString() throws Exception
  {
    SimpleNode node = V5ExpressionParserUtil.parseExpression("2024 || '-Q1'", Locale.US);
    // The type follows the concatenation, not the numeric left operand.
    assertEquals(FDSDataTypeEnum.STRING, node.getFDSDataType());
  }
}
