package com.norbevia.xqe.ast.maExp;

import com.norbevia.xqe.ast.util.BoundedStringReader;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.SoftReferenceObjectPool;

/**
 * This class provides pooling capablity for creation of MA expression parsers.
 */
public final class MAExpressionParserPool
{

    /*
     * static string constants
     */
    private final static String STATUS_MSG_FRAGMENT = ", # of idle: ";

    private final static String NEW_LINE = "\n";

    /*
     * static instance of the class
     */
    private static MAExpressionParserPool instance = new MAExpressionParserPool();

    /*
     * pooled MA expression parsers
     */
    private ObjectPool parserPool;

    /**
     * Factory for parser creation
     */
    private static class MAExpressionParserPoolableFactory implements PoolableObjectFactory
    {

        public void activateObject(Object obj) throws Exception
        {
        }

        public void destroyObject(Object obj) throws Exception
        {
        }

        public Object makeObject() throws Exception
        {
            // Each pooled parser starts on an empty reader; callers must ReInit it with real input
            // before parsing.
            return new MAExpressionParserExt(new BoundedStringReader(""));
        }

        public void passivateObject(Object obj) throws Exception
        {
        }

        /**
         * Always true, so a returned parser is never rejected on the way back into the pool.
         */
        public boolean validateObject(Object obj)
        {
            return true;
        }
    }

    /**
     * Class constructor
     */
    private MAExpressionParserPool()
    {
        // A soft reference pool lets the garbage collector reclaim idle parsers under memory
        // pressure, so the idle count may drop without any call to clear.
        this.parserPool = new SoftReferenceObjectPool(new MAExpressionParserPoolableFactory());
    }

    /**
     * @return the single pool instance
     */
    public static MAExpressionParserPool getInstance()
    {
        return instance;
    }

    /**
     * Borrow a parser from the pool
     * If there is no object available in the factory, it will create one
     *
     * @return an instance of MAExpressionParserExt
     * @throws Exception if error
     */
    public MAExpressionParserExt borrowParser() throws Exception
    {
        // A borrowed parser must be handed back through returnParser, or it stays counted as
        // active.
        return (MAExpressionParserExt) parserPool.borrowObject();
    }

    /**
     * Return a parser to the pool
     *
     * @param aParser the parser being returned
     * @throws Exception if error
     */
    public void returnParser(MAExpressionParserExt aParser) throws Exception
    {
        parserPool.returnObject(aParser);
    }
    
    /**
     * clear all the idle objects in pool
     * @throws Exception
     */
    public void clear() throws Exception
    {
        // Only idle parsers are dropped; parsers currently borrowed are unaffected.
        parserPool.clear();
    }
    
    /**
     * show pool status
     * @param aWriter
     * @throws IOException
     */
    public void showStatus(Writer aWriter) throws IOException
    {
        // write out status information to the writer
        aWriter.write(NEW_LINE);
        aWriter.write("MAExpressionParser pool ->\t# in use: ");
        aWriter.write(String.valueOf(this.parserPool.getNumActive()));
        aWriter.write(STATUS_MSG_FRAGMENT);
        aWriter.write(String.valueOf(this.parserPool.getNumIdle()));
        aWriter.write(NEW_LINE);
        // Flushed here so the status appears even if the caller never flushes the writer.
        aWriter.flush();

    }
}
