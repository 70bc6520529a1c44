package com.ibm.cognos.aurora.core.pool;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.SoftReferenceObjectPool;
import org.dom4j.io.SAXReader;

/**
 * A singleton pool of SAXReader (dom4J) objects, backed by an Apache Commons Pool
 * SoftReferenceObjectPool.
 */
public final class XQESAXReaderPool
{
    private static final String STATUS_MSG_FRAGMENT = ", # of idle: ";  
private static final String NEW_LINE         = "\n";
    
    /** the singleton instance of this pooling mechanism */
    private static XQESAXReaderPool instance = new XQESAXReaderPool();
    private ObjectPool saxReaderPool = null;
       

    /**
     * Readers need no work on activation, passivation or destruction, and every reader is accepted
     * as valid on return.
     */
    private static class SAXReaderPoolableFactory implements PoolableObjectFactory
    {
        public void activateObject(Object obj) throws Exception
        {
        }

        public void destroyObject(Object obj) throws Exception
        {
        }

        public Object makeObject() throws Exception
        {
            SAXReader reader = new SAXReader();
            // do not resolve external entities
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return reader;
        }

        public void passivateObject(Object obj) throws Exception
        {
        }

        public boolean validateObject(Object obj)
        {
            return true;
        } 
    }

    private XQESAXReaderPool()
    {
        // A soft reference pool lets the garbage collector drop idle readers under memory
        // pressure, so the idle count can shrink on its own.
        saxReaderPool = new SoftReferenceObjectPool(new SAXReaderPoolableFactory());
    }
    
    /**
     * Gets the singleton instance of this SAXReaderPool
     * 
     * @return      this singleton instance of XQESAXReaderPool
     */
    public static XQESAXReaderPool getInstance()
    {
        return instance;
    }
    
    /**
     * borrow a reader from the pool
     *
     * @return      one of the readers from this reader pools
     *
     * @throws Exception
     */
    public SAXReader borrowReader() throws Exception
    {
        // Creates a new reader through the factory when no idle one remains; callers must return
        // it with returnReader.
        return (SAXReader)saxReaderPool.borrowObject();
    }

    /**
     * return a reader to the pool
     *
     * @param aReader   the reader to give back to this reader pool
     *
     * @throws Exception
     */
    public void returnReader(SAXReader aReader) throws Exception
    {
        saxReaderPool.returnObject(aReader);
    }

    /**
     * Clears the objects out of the pool
     *
     * @throws Exception
     */
    public void clear() throws Exception
    {
        // Drops idle readers only; readers still borrowed stay counted as active.
        saxReaderPool.clear();
    }

    public void showStatus(Writer aWriter) throws IOException
    {
   	 aWriter.write(NEW_LINE);
     	 aWriter.write("SAXReader pool ->\t# in use: ");
         aWriter.write(String.valueOf(saxReaderPool.getNumActive()));
         aWriter.write(STATUS_MSG_FRAGMENT);
         aWriter.write(String.valueOf(saxReaderPool.getNumIdle()));
         aWriter.write(NEW_LINE);
      aWriter.flush();
   }
}
