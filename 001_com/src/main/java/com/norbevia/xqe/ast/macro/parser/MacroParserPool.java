package com.norbevia.xqe.ast.macro.parser;

import com.norbevia.xqe.ast.util.BoundedStringReader;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.SoftReferenceObjectPool;

/**
 * Pool of MacroParsers
 */
public final class MacroParserPool
{
  private static final String STATUS_MSG_FRAGMENT = ", # of idle: ";
  private static final String NEW_LINE = "\n";

  /**
   * Single shared pool created eagerly at class load; the private constructor keeps it the only
   * one.
   */
  private static MacroParserPool instance = new MacroParserPool();

  /**
   * Soft references let the garbage collector reclaim idle parsers under memory pressure, so the
   * idle count can drop without clear() being called.
   */
  private ObjectPool parserPool = new SoftReferenceObjectPool(new MacroParserPoolableFactory());

  private static class MacroParserPoolableFactory implements PoolableObjectFactory
  {
    /**
     * Lifecycle hooks do nothing, so a returned parser keeps whatever state its last user left in
     * it.
     */
    @Override
    public void activateObject(final Object obj) throws Exception
    {
    }

    @Override
    public void destroyObject(final Object obj) throws Exception
    {
    }

    @Override
    public Object makeObject() throws Exception
    {
      // Each new parser starts on an empty reader; callers must supply real input after borrowing.
      return new MacroParser(new BoundedStringReader(""));
    }

    @Override
    public void passivateObject(final Object obj) throws Exception
    {
    }

    @Override
    public boolean validateObject(final Object obj)
    {
      // Every parser is accepted back into the pool without checks.
      return true;
    }
  }

  private MacroParserPool()
  {
  }

  public static MacroParserPool getInstance()
  {
    return instance;
  }

  /**
   * Borrows a MacroParser instance from the pool.
   *
   * @return MacroParser the parser instance that the client code can use
   */
  public MacroParser borrowParser() throws Exception
  {
    return (MacroParser) this.parserPool.borrowObject();
  }

  /**
   * Returns a MacroParser instance that was borrowed from the pool.
   *
   * @param aParser the parser instance to give back to the pool
   */
  public void returnParser(MacroParser aParser) throws Exception
  {
    // Only parsers obtained from borrowParser should be returned here, and each one only once.
    this.parserPool.returnObject(aParser);
  }

  /**
   * Clears idle parsers from the pool.
   */
  public void clear() throws Exception
  {
    this.parserPool.clear();
  }

  /**
   * Shows the number of parsers in use and idle in the pool.
   *
   * @param aWriter the writer the status is written to
   */
  public void showStatus(Writer aWriter) throws IOException
  {
    aWriter.write(NEW_LINE);
    aWriter.write("MacroParser pool ->\t# in use: ");
    // Active and idle counts are read separately, so under concurrent use they may not describe
    // one consistent moment.
    aWriter.write(String.valueOf(this.parserPool.getNumActive()));
    aWriter.write(STATUS_MSG_FRAGMENT);
    aWriter.write(String.valueOf(this.parserPool.getNumIdle()));
    aWriter.write(NEW_LINE);

    aWriter.flush();
  }

}
