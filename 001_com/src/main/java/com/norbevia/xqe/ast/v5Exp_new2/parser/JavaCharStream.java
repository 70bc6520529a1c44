package com.norbevia.xqe.ast.v5Exp_new2.parser;

import java.io.Reader;
import java.io.StringReader;

/**
 * The character stream the token manager reads an expression from, built straight from the
 * expression text (the pooled token managers are re-initialised with one per parse).
 */
public class JavaCharStream extends SimpleCharStream
{
  public JavaCharStream(String text)
  {
    // The whole text is read through a StringReader; a null text throws NullPointerException.
    super(new StringReader(text));
  }

  public JavaCharStream(Reader reader)
  {
    super(reader);
  }
}
