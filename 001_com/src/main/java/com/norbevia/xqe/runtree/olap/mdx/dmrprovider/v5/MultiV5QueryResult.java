/*
 * Combines several provider query results into one V5QueryResult. toList exposes the whole list
 * cast to the requested type, the indexed toList is unsupported, and release frees each underlying
 * RSAPI result once and then empties the list.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5;

import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderQueryResult;
import com.norbevia.xqe.util.CollectionCast;

import java.util.List;

public class MultiV5QueryResult extends V5QueryResult
{

    private final List<V5ProviderQueryResult> results;

    /**
     * The list is kept as given; release clears it, so the caller's list is emptied as well.
     */
    public MultiV5QueryResult(List<V5ProviderQueryResult> theResuls)
    {
        this.results = theResuls;
    }

    @Override
    public <T> List<T> toList(Class<T> elementType)
    {
        return CollectionCast.downcast(this.results, V5ProviderQueryResult.class, elementType);
    }

    @Override
    public <T> List<T> toList(Class<T> elementType, int index)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void release()
    {
        // The inherited released flag is switched with compareAndSet, so only the first call frees
        // anything and repeated or concurrent calls return at once.
        if ( !released.compareAndSet(false, true) )
            return;
        
        for (V5ProviderQueryResult result : this.results)
        {
            // Results with no RSAPI result are skipped.
            if (result.getRSAPIQueryResult() != null)
            {
                result.getRSAPIQueryResult().release();
            }
        }
        this.results.clear();
        
    }

}
