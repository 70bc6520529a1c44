package com.norbevia.xqe.ast.v5Exp_new2.parser;

/**
 * Thrown by the token manager when the input holds a character no token can start with
 * (LEXICAL_ERROR), or on an internal token manager fault. Besides the message it keeps the
 * position and the offending character, so callers can point the user at the place.
 */
public class TokenMgrError extends Error
{
  /**
   * Error is Serializable, so the version id is fixed.
   */
  private static final long serialVersionUID = 1L;

  /** Lexical error: an unexpected character or end of input inside a token. */
  public static final int LEXICAL_ERROR = 0;

  /** An attempt to create a second instance of a static token manager. */
  public static final int STATIC_LEXER_ERROR = 1;

  /** Tried to change to an invalid lexical state. */
  public static final int INVALID_LEXICAL_STATE = 2;

  /** Detected (and bailed out of) an infinite loop in the token manager. */
  public static final int LOOP_DETECTED = 3;

  /**
   * Package-visible, unlike the position fields, and read through getErrorCode().
   */
  int errorCode;
  private int errorLine;
  private int errorColumn;
  private int curChar;

  /** Replaces unprintable characters by their escaped (or unicode escaped) equivalents. */
  protected static final String addEscapes(String str)
  {
    StringBuilder retval = new StringBuilder();
    for (int i = 0; i < str.length(); i++)
    {
      char ch = str.charAt(i);
      switch (ch)
      {
        case '\b': retval.append("\\b"); break;
        case '\t': retval.append("\\t"); break;
        case '\n': retval.append("\\n"); break;
        case '\f': retval.append("\\f"); break;
        case '\r': retval.append("\\r"); break;
        case '\"': retval.append("\\\""); break;
        case '\'': retval.append("\\\'"); break;
        case '\\': retval.append("\\\\"); break;
        default:
          if (ch < 0x20 || ch > 0x7e)
          {
            // The zero prefix pads short hex strings to at least four digits before the last four
            // are taken.
            String s = "0000" + Integer.toString(ch, 16);
            retval.append("\\u" + s.substring(s.length() - 4, s.length()));
          }
          else
          {
            retval.append(ch);
          }
      }
    }
    return retval.toString();
  }

  /**
   * Builds the message. At end of input the character and its code are left out.
   */
  protected static String LexicalErr(boolean EOFSeen, int lexState, int errorLine, int errorColumn,
      String errorAfter, int curChar)
  {
    return "Lexical error at line " + errorLine + ", column " + errorColumn + ".  Encountered: "
        + (EOFSeen ? "<EOF> " : ("\"" + addEscapes(String.valueOf((char) curChar)) + "\"") + " (" + curChar + "), ")
        + "after : \"" + addEscapes(errorAfter) + "\"";
  }

  /**
   * Leaves the error code at 0, which is LEXICAL_ERROR, and the line, column and character at 0.
   */
  public TokenMgrError()
  {
  }

  /**
   * Sets no position, so getErrorLine(), getErrorColumn() and getCurChar() return 0.
   */
  public TokenMgrError(String message, int reason)
  {
    super(message);
    errorCode = reason;
  }

  public TokenMgrError(boolean EOFSeen, int lexState, int errorLine, int errorColumn, String errorAfter,
      int curChar, int reason)
  {
    // The call to this() must come first, so the message is built from the arguments before the
    // fields are set.
    this(LexicalErr(EOFSeen, lexState, errorLine, errorColumn, errorAfter, curChar), reason);
    this.errorLine = errorLine;
    this.errorColumn = errorColumn;
    this.curChar = curChar;
  }

  /** One of LEXICAL_ERROR, STATIC_LEXER_ERROR, INVALID_LEXICAL_STATE, LOOP_DETECTED. */
  public int getErrorCode()
  {
    return errorCode;
  }

  /**
   * The 1-based line, or 0 when the error was built without a position.
   */
  public int getErrorLine()
  {
    return errorLine;
  }

  /** The 1-based column of the offending character. */
  public int getErrorColumn()
  {
    return errorColumn;
  }

  /** The offending character. */
  public char getCurChar()
  {
    return (char) curChar;
  }
}
