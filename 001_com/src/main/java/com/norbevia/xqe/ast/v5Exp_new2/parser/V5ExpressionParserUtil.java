package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.i18n.NumericFormat;

import java.io.IOException;
import java.util.Locale;

/**
 * Static helpers around the pooled expression parser: parse with a locale-dependent dialect, bind
 * names, turn parse errors into an invalid token and the text before it, and convert locale
 * strings.
 */
public final class V5ExpressionParserUtil
{
  private static final String SEPARATOR_XML = "-";
  private static final String SEPARATOR_JAVA = "_";
  /**
   * Matches either separator, so both "en-US" and "en_US" split the same way.
   */
  private static final String SPLIT_REGEX = "[" + SEPARATOR_XML + SEPARATOR_JAVA + "]";

  private V5ExpressionParserUtil()
  {
  }

  public static SimpleNode parseExpression(String expression, Locale locale) throws Exception, ParseException
  {
    // The locale's decimal separator decides which dialect the token manager reads numbers in.
    NumericFormat f = new NumericFormat(locale);
    char decSP = f.getDecimalSeparator();
    int dialect = 5;
    // locales using a comma (or Arabic decimal separator) parse with the alternate dialect
    if (decSP == ',' || decSP == '\u066B')
    {
      // Any other separator keeps dialect 5.
      dialect = 4;
    }
    JavaCharStream inputStream = new JavaCharStream(expression);
    // The token manager is borrowed from a shared pool. It must always be returned, which the
    // finally block guarantees even when parsing throws.
    V5ExpressionParserTokenManager tm = V5ExpressionParserPool.getInstance().borrowTokenManager();
    SimpleNode node = null;
    try
    {
      // ReInit must run before parsing so the borrowed token manager drops state from its last use
      // and picks up this input and dialect.
      tm.ReInit(inputStream, dialect);
      V5ExpressionParser parser = new V5ExpressionParser(tm);
      node = parser.expression();
    }
    finally
    {
      V5ExpressionParserPool.getInstance().returnTokenManager(tm);
    }
    return node;
  }

  /**
   * Walks the parsed tree and resolves names through bindingImpl. The node must not be null.
   */
  public static void bindExpression(SimpleNode node, INameBinding bindingImpl)
  {
    V5ExpressionBindingVisitor visitor = new V5ExpressionBindingVisitor(bindingImpl);
    node.jjtAccept(visitor, null);
  }

  /**
   * Returns {invalid token text, expression text before it}, or an empty array when the error is
   * at end of input. Callers must check the length before reading either entry.
   */
  public static String[] getInvalidTokenImageAndValidSyntax(String expression, ParseException exception)
  {
    Token t = exception.currentToken.next;
    // kind 0 is end of input: there is no invalid token to report
    if (t.kind == 0)
    {
      return new String[0];
    }
    String invalidTokenImage = exception.currentToken.next.image;
    String validSyntax = "";
    // The token's line and column are mapped back to an offset in the expression; everything
    // before that offset is valid syntax. A token at the very start gives an empty prefix.
    int endIndex = toOffset(expression, t.beginLine, t.beginColumn);
    if (endIndex > 0)
    {
      validSyntax = validSyntax + expression.substring(0, endIndex);
    }
    String[] result = new String[2];
    result[0] = invalidTokenImage;
    result[1] = validSyntax;
    return result;
  }

  /**
   * Replays the expression through a fresh char stream, counting characters until the given
   * line and column, so line breaks and tabs are counted the way the parser counts them.
   */
  private static int toOffset(String expression, int line, int column)
  {
    JavaCharStream stream = new JavaCharStream(expression);
    int offset = 0;
    try
    {
      while (true)
      {
        stream.readChar();
        if (stream.getEndLine() > line || (stream.getEndLine() == line && stream.getEndColumn() >= column))
        {
          return offset;
        }
        offset++;
      }
    }
    catch (IOException e)
    {
      return Math.min(offset, expression.length());
    }
  }

  /**
   * For lexer errors, the offending character stands in as the invalid token. This form always
   * returns two entries.
   */
  public static String[] getInvalidTokenImageAndValidSyntax(String expression, TokenMgrError exception)
  {
    String validSyntax = "";
    // The error's line and column are mapped back to an offset in the expression, which is the
    // length of the prefix before the bad character.
    int endIndex = toOffset(expression, exception.getErrorLine(), exception.getErrorColumn());
    if (endIndex > 0)
    {
      validSyntax = validSyntax + expression.substring(0, endIndex);
    }
    String[] result = new String[2];
    result[0] = String.valueOf(exception.getCurChar());
    result[1] = validSyntax;
    return result;
  }

  /**
   * Turns "en-US" or "en_US" into a Locale with language lower case and country upper case. It
   * returns null for null or empty input.
   */
  public static Locale strToLocale(String aLocale)
  {
    if (aLocale == null || aLocale.length() == 0)
    {
      return null;
    }
    // The limit of 2 keeps everything after the first separator in the country part, so "zh_TW_x"
    // gives country "TW_X".
    String[] codes = aLocale.split(SPLIT_REGEX, 2);
    if(codes.length == 1)
    {
      return new Locale(codes[0].toLowerCase());
    }
    else
    {
      return new Locale(codes[0].toLowerCase(), codes[1].toUpperCase());
    }
  }

}
