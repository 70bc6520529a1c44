/*
 * Iterates the rows of edge 0 of a V5 dataset and works out a display format for each column. The
 * constructor opens a partial dataset and its edge iterator and registers the column formats.
 * hasNext and next then read rows through that iterator. close releases the iterator, the partial
 * dataset and the dataset's result set.
 */
package com.norbevia.xqe.runtree.olap.mdx.v5provider;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.rsapi.RSAPIColumn;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdgeIterator;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIPartialDataset;
import com.norbevia.xqe.rsapi.RSAPIRow;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class V5ProviderQueryResultIterator
{
    /**
	 * Constructor
	 * 
	 * @param dataset the v5 query result 
	 * @param env the execution environment 
	 */
	public V5ProviderQueryResultIterator(RSAPIDataset dataset, ExecutionEnvironment env)
	{
		rsapiDataset = dataset;
		RSAPIEdgeRowset rowset = null;
	    // Requests edge 0 only. The first rowset of that edge supplies the columns, which set the
	    // length and order of the format array.
	    partialDataset = QueryEngine.getInstance().getPartialDataset(rsapiDataset, new int[] { 0 },
	    		new int[] { 0 },  true, false, env);
	    try
	    {
	    	rowset = partialDataset.getMasterDataset().getEdge(0).getRowsets()[0];
	    	it = partialDataset.edgeIterator(0);
	    	RSAPIColumn[] columns = rowset.getColumns();
	    	FormatService formatService = FormatService.getInstance();
	    	formatIds = new FormatId[columns.length];
	    	for (int i=0; i < columns.length; i++)
	    	{
	    		// Chooses a format per column. A non-empty format string is registered as a V5
	    		// format; otherwise numeric columns get DEFAULT_NUMBER_FORMAT_FID and all others
	    		// INVALID_FORMAT_FID. Example: a formatted column, an unformatted numeric column
	    		// and an unformatted text column give a registered id, the default number id and
	    		// the invalid id.
	    		String format = columns[i].getFormat();
	    		if (format != null && format.length() > 0)
	    		{
	    			formatIds[i] = formatService.registerV5Format(format, null);
	    		}
	    		else if (columns[i].getDatatype().isNumeric())
	    		{
	    			formatIds[i] = FormatId.DEFAULT_NUMBER_FORMAT_FID;
	    		}
	    		else
	    		{
	    			formatIds[i] = FormatId.INVALID_FORMAT_FID;
	    		}
	    	}
	    }
	    catch (RuntimeException ex)
	    {
	    	close();
	    	throw ex;
	    }
	    catch (Throwable ex)
	    {
	    	close();
	    	throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, ex);
	    }
	}

	/**
	 * Returns true if there are more rows.
	 * 
	 * @return True if there are more rows, false if no more rows
	 */
	public boolean hasNext()
	{
		return it.hasNext();
	}

	/**
	 * Returns the next row.
	 * 
	 * @return the next row in the result.
	 */
	public RSAPIRow next()
	{
		return it.next();
	}

	/**
	 * returns the column format for the query result.
	 * 
	 * @return the column format
	 */
	public FormatId[] getColumnFormat()
	{
		return formatIds;
	}
	
	/**
	 * Closes the query iterator.
	 */
	public void close()
	{
		// The atomic flag lets only the first call do the work, even across threads; later calls
		// return at once.
		if(!released.compareAndSet(false, true))
		{
			return;
		}
		// The nested finally blocks run each release step even when an earlier one throws.
		try
		{
		    if(it!=null) 
		    {
		    	it.release();
		    	it = null;
		    }
		}
		finally
		{
		    try
		    {
			    if(partialDataset!=null) 
			    {
			    	partialDataset.release();
			    	partialDataset = null;
			    }
		    }
		    finally
		    {
		    	// The environment comes from ExecutionEnvironmentContext, not from the env passed
		    	// to the constructor.
		    	ExecutionEnvironment execEnv = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
		    	rsapiDataset.releaseResultset(execEnv);
		    }
		}
	}

	private final RSAPIDataset rsapiDataset;
	private RSAPIEdgeIterator it = null;
	private RSAPIPartialDataset partialDataset = null;
	/**
	 * Holds one entry per column of the first rowset, in column order; getColumnFormat returns
	 * this array itself.
	 */
	FormatId[] formatIds = null;
	protected final AtomicBoolean released = new AtomicBoolean(false);
}
