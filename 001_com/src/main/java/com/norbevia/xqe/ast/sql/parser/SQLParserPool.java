package com.norbevia.xqe.ast.sql.parser;

import com.norbevia.xqe.ast.util.BoundedStringReader;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.SoftReferenceObjectPool;

/**
 * Class SQLParserPool maintains a pool of reusable SQLParser instances.
 *
 */
public final class SQLParserPool
{
    /**
     * Shared by showStatus to label the idle count after the active count.
     */
    private static final String STATUS_MSG_FRAGMENT = ", # of idle: ";

    private static final String NEW_LINE = "\n";

    /**
     * Created eagerly at class load, so every caller shares a single pool.
     */
    private static SQLParserPool instance = new SQLParserPool();
    
    private ObjectPool parserPool;

    /**
     * Poolable object factory.
     *
     */
    private static class SQLParserPoolableFactory implements PoolableObjectFactory
    {
    	public void activateObject(Object p) throws Exception { }

		public void destroyObject(Object p) throws Exception { }

		/**
		 * New parsers start on empty input; callers must ReInit them with their own text before
		 * parsing.
		 */
		public Object makeObject() throws Exception { return new SQLParser(new BoundedStringReader("")); }

		public void passivateObject(Object p) throws Exception { }

		/**
		 * Every returned parser is accepted as reusable, so callers must reset any per-use state,
		 * such as the node factory, before returning it.
		 */
		public boolean validateObject(Object p) { return true; }

    }

    /**
     * Constructor.
     *
     */
    private SQLParserPool()
    {
    	PoolableObjectFactory pof = new SQLParserPoolableFactory();

        /*
         * Pool of soft references to the parsers
         */
        this.parserPool = new SoftReferenceObjectPool(pof);
    }

    public static SQLParserPool getInstance()
    {
        return instance;
    }

    /**
     * Borrow a parser from the pool.
     * @return A SQL parser instance.
     */
    public SQLParser borrowParser() throws Exception
    {
        return (SQLParser) parserPool.borrowObject();
    }

    /**
     * Return a parser instance to the pool.
     * @param aParser The parser instance to return.
     */
    public void returnParser(SQLParser aParser) throws Exception
    {
        parserPool.returnObject(aParser);
    }

    /**
     * Clear the parser pool.
     */
    public void clear() throws Exception
    {
        parserPool.clear();
    }
    
    /**
     * Display the status of the parser pool.
     *
     * @param aWriter A Writer to print the output to.
     */
    public void showStatus(Writer aWriter) throws IOException
    {

        aWriter.write(NEW_LINE);

        aWriter.write("SQLParser pool ->\t");

        aWriter.write("# in use: ");
        // Active and idle counts are read one after the other, so they may not reflect a single
        // moment under concurrent use.
        aWriter.write(String.valueOf(parserPool.getNumActive()));

        aWriter.write(STATUS_MSG_FRAGMENT);
        aWriter.write(String.valueOf(parserPool.getNumIdle()));

        aWriter.write(NEW_LINE);

        aWriter.flush();
    }
}
