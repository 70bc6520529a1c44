/*
 * Keeps one process-wide pool of V5 expression token managers, built on Apache Commons Pool's
 * SoftReferenceObjectPool. A caller borrows a token manager, uses it, and returns it. The pool
 * makes a new one on demand, over an empty character stream, whenever none is idle. Because idle
 * entries are held through soft references, the garbage collector may reclaim them under memory
 * pressure, so the idle count can drop on its own.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.SoftReferenceObjectPool;

/*
 * Pool of V5 expression parser token managers, held through soft references.
 */
public final class V5ExpressionParserPool {
    private static final String STATUS_MSG_FRAGMENT = ", # of idle: ";
    private static final String NEW_LINE = "\n";
    /**
     * Created eagerly when the class loads, and the private constructor blocks any other instance.
     */
    private static V5ExpressionParserPool instance = new V5ExpressionParserPool();
    private ObjectPool parserPool = new SoftReferenceObjectPool(new V5ExpressionParserPoolableFactory());
    
    /* (non-Javadoc)
     * @see org.apache.commons.pool.PoolableObjectFactory
     */
    private static class V5ExpressionParserPoolableFactory implements PoolableObjectFactory {
        public void activateObject(Object obj) throws Exception {
        }
        
        public void destroyObject(Object obj) throws Exception {
        }
        
        /**
         * Each new token manager starts on a JavaCharStream over the empty string, so it holds no
         * expression text when first handed out.
         */
        public Object makeObject() throws Exception {
            return new V5ExpressionParserTokenManager( new JavaCharStream (""));
        }
        
        public void passivateObject(Object obj) throws Exception {
        }
        
        /**
         * Always answers true, so the pool never discards an object for failing validation.
         */
        public boolean validateObject(Object obj) {
            return true;
        }
    }
    
    private V5ExpressionParserPool() {
    }
    
    
    /**
     * Get the only instance of V5ExpressionParserPool
     */
    public static V5ExpressionParserPool getInstance() {
        return instance;
    }
    
    /**
     * Create the pool and initialise it with a single instance
     *
     * @throws Exception
     */
    public static void initialize() throws Exception {
        // Borrowing once and then returning leaves one idle token manager in the pool, so the
        // first real borrow can reuse it instead of building one.
        V5ExpressionParserTokenManager tokenManager = getInstance().borrowTokenManager();
        
        if (tokenManager != null) {
            getInstance().returnTokenManager(tokenManager);
        }
    }
    
    /**
     * Get a parser token manager
     *
     * @throws Exception
     */
    public V5ExpressionParserTokenManager borrowTokenManager() throws Exception {
        return (V5ExpressionParserTokenManager) parserPool.borrowObject();
    }
    
    /**
     * Return a parser token manager
     *
     * @throws Exception
     */
    public void returnTokenManager(V5ExpressionParserTokenManager aTokenManager) throws Exception {
        parserPool.returnObject(aTokenManager);
    }
    
    public void clear() throws Exception {
        parserPool.clear();
    }
    
    /**
     * Writes the active and idle counts on their own line and flushes the writer, but does not
     * close it.
     */
    public void showStatus(Writer aWriter) throws IOException {
        aWriter.write(NEW_LINE);
        aWriter.write("V5ExpressionParser pool ->\t# in use: ");
        aWriter.write(String.valueOf(parserPool.getNumActive()));
        aWriter.write(STATUS_MSG_FRAGMENT);
        aWriter.write(String.valueOf(parserPool.getNumIdle()));
        aWriter.write(NEW_LINE);
        aWriter.flush();
    }
}
