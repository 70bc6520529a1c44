package com.norbevia.xqe.data.collators;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.ibm.icu.text.Collator;

import java.util.Locale;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * This implements a simple pool of Collators (actually an ICU Collator) indexed by a key. This implementation is backed by an Apache object keyed pool.
 * 
 */

public final class CollatorPool extends GenericKeyedObjectPool
{

    private static final CollatorPool INSTANCE = new CollatorPool(new CollatorPoolFactory(), GenericKeyedObjectPool.DEFAULT_MAX_TOTAL);
    private static final Locale DEFAULTLOCALE = Locale.getDefault();
    CollatorPoolFactory collatorFactory = null;
    
    private CollatorPool(CollatorPoolFactory inPoolFactory, int maxActive)
    {
        super(inPoolFactory, maxActive);
        collatorFactory = inPoolFactory;
    }

    /**
     * Borrows the underlying collator directly from the pool, without a wrapper.
     * @param key The key to the collator wanted
     * @return A collator!
     * @throws Exception
     */
    public static Collator borrowCollatorImpl(Object key) throws Exception
    {
    	return (Collator)INSTANCE.borrowObject(key);
    }
    
    /**
     * Get a collator to use. Returns a wrapper around an appropriate underlying collator (ICU Collator) matching the key given.
     * @param key The key to the collator wanted.
     * @return A collator.
     * @throws Exception
     */
    public static Collator borrowCollator(Object key) throws Exception
    {
        return new WrapperCollator(INSTANCE.collatorFactory, key);
    }

    /**
     * This will handle a collator that is an instance of the WrapperCollator. You must have obtained this from borrowCollator().
     * @param key
     * @param collator
     */
	public static void returnCollator(Object key, Collator collator)
	{
		try 
		{
			Collator collatorImpl = ((WrapperCollator)collator).getCollatorImpl();
			if (collatorImpl != null)
			{
				INSTANCE.returnObject(key, collatorImpl);
			}
		} 
		
		catch (Exception e) 
		{
			throw XQERuntimeException.wrap(e);
		}
	}
	
    /**
     * This will handle a collator that is an instance of the core Collator. You must have obtained this from borrowCollatorImpl().
     * @param key
     * @param collatorImpl
     */
	public static void returnCollatorImpl(Object key, Collator collatorImpl)
	{
		try 
		{
			if (collatorImpl != null)
			{
				INSTANCE.returnObject(key, collatorImpl);
			}
		} 
		
		catch (Exception e) 
		{
			throw XQERuntimeException.wrap(e);
		}
	}
	
	public static void returnDefaultCollator(Collator collatorImpl)
	{
		returnCollator(DEFAULTLOCALE, collatorImpl);
	}
}
