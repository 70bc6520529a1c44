package com.norbevia.xqe.ast.v5Exp.parser;

import com.norbevia.xqe.mib.XqeAgent;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.SoftReferenceObjectPool;

/**
 * Class responsible for managing/pooling of V5ExpressionParser objects
 */
public final class V5ExpressionParserPool
{                    
    // private constants ------------------------------------------------------
    
    private static final String STATUS_MSG_FRAGMENT = ", # of idle: ";
    /**
     * Written around the counts in showStatus; the report ends with this so consecutive reports
     * from different pools stay on separate lines.
     */
    private static final String NEW_LINE = "\n";
    
    // private static nested helper class -------------------------------------
    
    private static class V5ExpressionParserPoolableFactory implements PoolableObjectFactory
    {
        /**
         * Does nothing, so a borrowed parser comes back in whatever state its last user left it.
         */
        public void activateObject(Object anObject) throws Exception
        {
            return;
        }

        /**
         * Does nothing; a parser dropped from the pool is left to the garbage collector.
         */
        public void destroyObject(Object anObject) throws Exception
        {
            return;
        }

        public Object makeObject() throws Exception
        {
            // Built over an empty reader because the pool gets no input; the borrower has to give
            // the parser real input before parsing.
            return new V5ExpressionParser(new StringReader(""));
        }

        /**
         * Does nothing on return, so the pool resets no parser state between users.
         */
        public void passivateObject(Object anObject) throws Exception
        {
           return; 
        }

        /**
         * Always true, so the pool never rejects a parser as invalid.
         */
        public boolean validateObject(Object anObject)
        {
            return true;
        }
    }
    
    // static members ---------------------------------------------------------
    
    private static V5ExpressionParserPool instance = new V5ExpressionParserPool();
    
    
    // instance members -------------------------------------------------------
    
    private ObjectPool parserPool;
    
    
    // constructor ------------------------------------------------------------
    
    private V5ExpressionParserPool()
    {
        // Idle parsers are held through soft references, so the collector may reclaim them under
        // memory pressure and a later borrow then builds a fresh one through makeObject.
        parserPool = new SoftReferenceObjectPool(new V5ExpressionParserPoolableFactory());
    	
    	// register pool in dynamic MIB
    	XqeAgent.registerDynamic(this);
    }
    
    // public static methods --------------------------------------------------
    
    public static V5ExpressionParserPool getInstance()
    {
        // The single instance is built eagerly when the class loads, so the pool is created and
        // registered exactly once.
        return instance;
    }
    
    // public instance methods ------------------------------------------------
    
    // borrow a parser from the pool
    public V5ExpressionParser borrowParser() throws Exception
    {
        // Creates a parser when no idle one is held. Each borrowed parser should be returned
        // through returnParser, or getNumActive keeps counting it as in use.
        return (V5ExpressionParser) parserPool.borrowObject();
    }
    
    // return a parser to the pool 
    public void returnParser(V5ExpressionParser aParser) throws Exception
    {
        // Hands back a parser that was borrowed from this pool; nothing is reset when it comes
        // back.
        parserPool.returnObject(aParser);
    }
    
    // clears the parser pool
    public void clear() throws Exception
    {
        // Drops only the idle parsers; parsers already borrowed stay out and can still be
        // returned.
        parserPool.clear();
    }
    
    // writes the number of active and idle parser instances in the pool to the supplied writer
    public void showStatus(Writer aWriter) throws IOException
    {
    	// A leading newline keeps this report off the end of whatever the writer already holds.
    	aWriter.write(NEW_LINE);
        aWriter.write("V5ExpressionParser pool ->"); 
        aWriter.write("\t");	
        aWriter.write("# in use: ");
        // Active means borrowed and not yet returned.
        aWriter.write(String.valueOf(parserPool.getNumActive()));
        aWriter.write(STATUS_MSG_FRAGMENT); 
        // Idle parsers are soft-referenced, so this count can fall between reports without any
        // call to clear.
        aWriter.write(String.valueOf(parserPool.getNumIdle()));
        aWriter.write(NEW_LINE);
        // Flushed here so the caller need not flush to see the report.
        aWriter.flush();
    }
    
}
