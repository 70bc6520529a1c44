/*
 * Holds one token and reads either its image or the special tokens that come before it.
 */
package com.norbevia.xqe.ast.macro.parser;

/**
 * Collects token text helper methods used by macro parser nodes.
 */
public class MACNode {
  public Token myToken;

  public String getTokenText() {
    return myToken.image;
  }

  public void setToken(Token t) {
    myToken = t;
  }

  public String getLeadingTokenText() {
    return getLeadingTokenText(myToken);
  }

  /**
   * Returns "" for a null token or one with no special token; otherwise steps back along
   * specialToken to the first one and then forward along next, so S1 before S2 gives S1.image +
   * S2.image.
   */
  public static String getLeadingTokenText(Token t) {
    if (t == null || t.specialToken == null) {
      return "";
    } else {
      Token tmp_t = t.specialToken;

      while (tmp_t.specialToken != null) {
        tmp_t = tmp_t.specialToken;
      }
      String result = new String();
      while (tmp_t != null) {
        result = result + tmp_t.image;
        tmp_t = tmp_t.next;
      }
      return result;
    }
  }
}
