/*
 * Checks that ItemScanner parses report expressions containing macros, writes them back unchanged,
 * and extracts the items they reference. One shared helper checks the parsed tree's own text, the
 * rebuilt text, the first macro block's text, and the single item found. Further checks cover the
 * positions of nodes in the tree and an unclosed call.
 */
package com.norbevia.xqe.ast.macro.uniqueName;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.ast.macro.MacroException;
import com.norbevia.xqe.ast.macro.parser.MACBlock;
import com.norbevia.xqe.ast.macro.parser.MACNameParts;
import com.norbevia.xqe.ast.macro.parser.MACStart;
import com.norbevia.xqe.ast.macro.parser.ParseException;

/**
 * Parses report expressions holding macros the way the engine scans them for the items they
 * name: the macro parser in its item scanning state, the tree written back by the rebuild visitor
 * and as the expression text.
 */
class ItemScannerTest
{
  /**
   * The expression must come back exactly, both from the tree and from rebuild. Exactly one item
   * must be extracted, and its toString must end in (valid).
   */
  private static void assertRoundTrip(String expression, String item, String block)
  {
    ItemScanner scanner = new ItemScanner();
    MACStart root = scanner.parse(expression);
    assertEquals(expression, root.expression());
    assertEquals(expression, scanner.rebuild(expression));
    assertEquals(block, root.macroList().get(0).macroBlockText());

    List<ItemReference> items = scanner.extract(expression);
    assertEquals(1, items.size());
    assertEquals(item, items.get(0).toString());
  }

  @Test
  void itemTimesPromptMacro()
  {
    // The prompt macro is not counted as an item, so only the bracketed name before it is found.
    assertRoundTrip("[Sales].[Revenue] * #prompt('Rate', 'decimal', '1.5')#",
        "[Sales].[Revenue](valid)", "#prompt('Rate', 'decimal', '1.5')#");
  }

  @Test
  void caseOnAnItemWithSessionParameterMacro()
  {
    String expression = "case when [Sales].[Products].[Line] = #sq($account.defaultName)# then 1 else 0 end";
    assertRoundTrip(expression, "[Sales].[Products].[Line](valid)", "#sq($account.defaultName)#");
    MACStart root = new ItemScanner().parse(expression);
    // In this expression the item's name parts are child 1 of the root and the macro block is
    // child 3.
    assertInstanceOf(MACNameParts.class, root.jjtGetChild(1));
    assertInstanceOf(MACBlock.class, root.jjtGetChild(3));
  }

  @Test
  void unclosedFunctionCallIsAParseError()
  {
    // The #, counted from 1, is character 28: the bracketed item and " * " take 20 characters, and
    // #sq('x' takes 7 more. The parse failure arrives as the cause of a MacroException.
    MacroException e = assertThrows(MacroException.class,
        () -> new ItemScanner().parse("[Sales].[Revenue] * #sq('x'#"));
    ParseException cause = assertInstanceOf(ParseException.class, e.getCause());
    assertEquals("#", cause.currentToken.next.image);
    assertEquals(28, cause.currentToken.next.beginColumn);
  }
}
