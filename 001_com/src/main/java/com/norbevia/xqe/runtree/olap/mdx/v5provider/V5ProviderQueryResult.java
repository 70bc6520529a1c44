/*
 * Wraps one query result, either an RSAPI result or a provider iterator depending on which
 * constructor was used, and frees it on release.
 */
package com.norbevia.xqe.runtree.olap.mdx.v5provider;

import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.rsapi.RSAPIQueryResult;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPQueryResultIterator;

public class V5ProviderQueryResult
{
	public V5ProviderQueryResult(RSAPIQueryResult rsapiResult)
	{
	    rsapiResultSet = rsapiResult;
	}

	public V5ProviderQueryResult(IROLAPQueryResultIterator providerResultIter){
		providerQueryResultIter = providerResultIter;
	}

	public IROLAPQueryResultIterator getProviderQueryResultIter(){
		return providerQueryResultIter;
	}

	public RSAPIQueryResult getRSAPIQueryResult()
	{
	    return rsapiResultSet;
	}
	
	public void release()
	{
	    // Each part is released or closed once and then cleared, so a second release call does
	    // nothing.
	    if(rsapiResultSet!=null)
	    {
	        rsapiResultSet.release();
	        rsapiResultSet = null;
	    }
		if(providerQueryResultIter!=null)
		{
			providerQueryResultIter.close();
			providerQueryResultIter = null;
		}
	}

	RSAPIQueryResult rsapiResultSet = null;
	IROLAPQueryResultIterator providerQueryResultIter = null;
}
